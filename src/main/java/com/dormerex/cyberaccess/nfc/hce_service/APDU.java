/*
 * Parses a raw command APDU into its class, instruction and P1P2, plus either a data payload or,
 * for an interindustry READ BINARY, a read length. DormerexHCEService builds one for each incoming
 * command and dispatches on these fields.
 */
package com.dormerex.cyberaccess.nfc.hce_service;

import com.dormerex.standalone.Util;

class APDU {
    /**
     * The input needs at least the five header bytes. P1 and P2 are combined big-endian, so 04 00
     * gives 0x0400.
     */
    public APDU(byte[] apdu) {
        Class = apdu[0] & 0xff;
        Instruction = apdu[1] & 0xff;
        p1p2 = Util.uint16BE(apdu, 2);
        int len = apdu[4] & 0xff;
        if (Class == 0 && Instruction == InstrReadBinary) {
            // READ BINARY carries no data, the length byte is the number of bytes to read
            readCount = len;
            payload = new byte[0];
        } else {
            // Other commands need a nonzero length byte that fits the array: for 00 D6 00 00 03
            // the array must hold at least 8 bytes.
            if (len == 0)
                throw new IllegalArgumentException("APDU zero size apdu payload not yet supported");
            if (len + 5 > apdu.length)
                throw new IllegalArgumentException("APDU declared length exceeds given data");
            payload = new byte[len];
            readCount = 0;
            System.arraycopy(apdu, 5, payload, 0, payload.length);
        }
    }

    /**
     * Only a two-byte payload converts; any other length yields -1.
     */
    public int payloadAsUInt16BE() {
        if (payload.length == 2)
            return Util.uint16BE(payload, 0);
        else
            return -1;
    }
    
    public final int Class; // 0 is for interindustry commands
    public final int Instruction;
    public final int p1p2;
    public final byte[] payload;
    public final int readCount;

    public static final int InstrSelect = 0xa4;
    public static final int InstrReadBinary = 0xb0;
    public static final int InstrUpdateBinary = 0xd6;
}
