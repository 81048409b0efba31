/*
 * Frames the session messages carried in UPDATE BINARY data and READ BINARY answers: a command
 * code byte, a sequence byte, the payload, then a little-endian CRC16 over the preceding bytes.
 * fromBytes reverses toBytes, and selftest checks the round trip.
 */
package com.dormerex.cyberaccess.nfc.hce_service;

import com.dormerex.cyberaccess.nfc.Assert;
import com.dormerex.cyberaccess.nfc.NfcCmdCode;
import com.dormerex.standalone.Util;

import java.io.IOException;
import java.util.Arrays;

class ReaderMessage {
    public NfcCmdCode code;
    public byte seqNum;
    /**
     * Defaults to empty so that messages without data, such as Finished, serialize to 4 bytes.
     */
    public byte[] payload = new byte[0];

    public byte[] toBytes() {
        // Four bytes of overhead: a 3-byte payload gives a 7-byte frame with the CRC at offsets 5
        // and 6.
        byte[] m = new byte[payload.length + 4];
        m[0] = code.code;
        m[1] = seqNum;
        System.arraycopy(payload, 0, m, 2, payload.length);
        int crc = Util.Crc16(m, 0, 2 + payload.length);
        Util.uint16_to_LE(crc, m, 2 + payload.length);
        return m;
    }

    @Override
    public String toString() {
        // The sequence number is shown unsigned, so byte -1 prints as 255.
        return code.name() + ", seq " + (0xff & seqNum) + ", " + payload.length + " bytes";
    }

    public static ReaderMessage fromBytes(byte[] src) throws IOException {
        if (src.length < 4)
            throw new IOException("ReaderMessage.fromBytes: too small");
        // CRC over the message including its trailing CRC yields zero
        int crc = Util.Crc16(src, 0, src.length);
        // A zero code byte is rejected along with CRC failures.
        if (src[0] == 0 || crc != 0)
            throw new IOException("ReaderMessage.fromBytes: crc fail");
        ReaderMessage m = new ReaderMessage();
        m.code = NfcCmdCode.fromByte(src[0]);
        if (m.code == null)
            throw new IOException("ReaderMessage.fromBytes: unknown code");
        m.seqNum = src[1];
        // The payload is everything between the two header bytes and the two CRC bytes.
        m.payload = new byte[src.length - 4];
        System.arraycopy(src, 2, m.payload, 0, m.payload.length);
        return m;
    }

    public static void selftest() throws Exception {
        ReaderMessage m1 = new ReaderMessage();
        m1.code = NfcCmdCode.TestEcho;
        m1.seqNum = 13;
        m1.payload = new byte[3];
        m1.payload[0] = 3;
        m1.payload[1] = 4;
        m1.payload[2] = 5;
        byte[] src = m1.toBytes();
        Assert.isTrue(src.length == 4 + m1.payload.length);
        ReaderMessage m2 = ReaderMessage.fromBytes(src);
        Assert.isTrue(m2.code == m1.code);
        Assert.isTrue(m2.seqNum == m1.seqNum);
        Assert.isTrue(m2.payload.length == m1.payload.length);
        Assert.isTrue(Arrays.equals(m1.payload, m2.payload));
        Assert.isTrue(Arrays.equals(src, m2.toBytes()));
    }
}
