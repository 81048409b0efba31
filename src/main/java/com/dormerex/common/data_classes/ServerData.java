/*
 * Plain holder of per-server fields with public mutable state and no behaviour.
 */
package com.dormerex.common.data_classes;

public class ServerData {

    public String id;
    public String address;
    public String accountName;
    public String issuedName;
    public byte[] ch;
    public String last_sync;
    public int last_sync_mono;
    public String token;
}
