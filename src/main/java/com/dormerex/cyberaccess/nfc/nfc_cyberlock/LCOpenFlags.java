/*
 * Bit flags for lock open requests; openLock sets LCOF_AsyncUnlock on PhoneOpenReq.
 */
package com.dormerex.cyberaccess.nfc.nfc_cyberlock;

public class LCOpenFlags {
    public LCOpenFlags() {}

    public static final int LCOF_OnlyReadEvents = 0x01;
    public static final int LCOF_MasterKey = 0x02;
    public static final int LCOF_AsyncUnlock = 0x04;
}
