/*
 * Mutable holder of public fields for one item: naming and type strings, server and account
 * scoping, a doorState, flags, integer ids and readings, and a CacheCodes reference, all unset
 * until assigned.
 */
package com.dormerex.common.data_classes;

import com.dormerex.common.flash_access.classes.CacheCodes;

public class ItemData {
    public String id;
    public String alias;
    public String publicName;
    public String type;
    public String credTypes;
    public String server;
    public String account;
    public String user;
    public String lockType;
    public String schedule;
    public doorState state;
    public boolean flashAccess;
    public int proximity;
    public int itemId;
    public int groupId;
    public boolean auto_open;
    public boolean auto_prefs;
    public int tzIndex;
    public CacheCodes cache;
    public int rssi;

}
