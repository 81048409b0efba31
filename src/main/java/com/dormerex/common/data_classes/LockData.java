/*
 * Plain holder of string fields for a lock record, including cache expiration kept as text.
 */
package com.dormerex.common.data_classes;

public class LockData {
    public String id;
    public String guid;
    public String name;
    public String key;
    public String start;
    public String end;
    public String cacheExpiration;
}
