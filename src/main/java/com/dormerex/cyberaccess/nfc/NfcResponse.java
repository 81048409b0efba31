/*
 * Parsed reply: its code, sequence byte and payload without the CRC.
 */
package com.dormerex.cyberaccess.nfc;

public class NfcResponse {
    public NfcCmdCode code;
    public byte seqNum;
    public byte[] payload;
}
