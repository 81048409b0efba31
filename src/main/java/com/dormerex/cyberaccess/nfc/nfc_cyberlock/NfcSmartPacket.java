/*
 * One smart packet: a numeric type, a package-private sequence number, and a payload the public
 * constructor never leaves null.
 */
package com.dormerex.cyberaccess.nfc.nfc_cyberlock;

public class NfcSmartPacket {
    public static final int MaxPayload = 2556;

    public int ptype;
    int seqNum;
    public byte[] payload;

    public NfcSmartPacket(int ptype, byte[] payload) {
        this.ptype = ptype;
        if (payload == null) {
            this.payload = new byte[0];
        } else {
            this.payload = payload;
        }
    }

    NfcSmartPacket() {

    }
}
