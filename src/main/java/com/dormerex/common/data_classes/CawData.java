/*
 * Plain data holder with no behaviour: public fields for account, sync, PIN and company details,
 * all at Java defaults until a caller assigns them.
 */
package com.dormerex.common.data_classes;

public class CawData {

    public int cacheExpiration;

    public String accountName;
    public String address;
    public String issuedName;
    public String events;

    public String last_sync;
    public long last_sync_mono;

    public boolean pin_required;
    public boolean new_pin_required;
    public String pin_crc;

    public String companyPhone;
    public String companyEmail;
    public String companyLink;
    public String companyName;
    public String companyPhoto;
}
