/*
 * Encodes and decodes a 24-byte little-endian packet header protected by a CRC16, optionally
 * followed by a data payload and the payload's own CRC16. ToBytes serializes the fields and
 * recomputes DBytes and CRC16 on the object; FromBytes checks the header CRC and parses the fields
 * back, leaving data unset.
 */
package com.dormerex.common;

import com.dormerex.standalone.Util;

public class WebHeadType {
    public int /*WORD*/ Cmd;      // Command code
    public int /*WORD*/ Status;   // Status of command
    public int /*DWORD*/ DBytes;    // Number of data bytes in Data-field
    public int /*DWORD*/ Pointer1;   // 4byte ArbitraryNumericData
    public int /*DWORD*/ Pointer2;   // 4byte ArbitraryNumericData
    public int /*WORD*/ Param1;    // 2byte ArbitraryNumericData
    public int /*WORD*/ Param2;    // 2byte ArbitraryNumericData
    public int /*WORD*/ LastCmd;   // For server response purpose
    public int /*WORD*/ CRC16;     // 2byte Checksum value (exception this field)
    public byte[] data;

    public WebHeadType(int cmd) {
        Cmd = cmd;
    }

    public static final int WIRE_SIZE = 24;

    static public WebHeadType FromBytes(byte[] from, int index) {
        // The CRC covers the first 22 bytes and is stored in the last two, so from needs at least
        // index + 24 bytes.
        final int crcOff = WIRE_SIZE - 2;
        int wireCRC = Util.uint16_from_LE(from, index + crcOff);
        int actualCRC = Util.Crc16(from, index, crcOff);
        if (wireCRC != actualCRC)
            return null;

        WebHeadType header = new WebHeadType(0);
        int offset = index;
        header.Cmd = Util.uint16_from_LE(from, offset);
        offset += 2;
        header.Status = Util.uint16_from_LE(from, offset);
        offset += 2;
        header.DBytes = Util.uint32_from_LE(from, offset);
        offset += 4;
        header.Pointer1 = Util.uint32_from_LE(from, offset);
        offset += 4;
        header.Pointer2 = Util.uint32_from_LE(from, offset);
        offset += 4;
        header.Param1 = Util.uint16_from_LE(from, offset);
        offset += 2;
        header.Param2 = Util.uint16_from_LE(from, offset);
        offset += 2;
        header.LastCmd = Util.uint16_from_LE(from, offset);
        header.CRC16 = wireCRC;

        // A zero command code is rejected like a CRC mismatch, and both return null.
        if (header.Cmd == 0)
            return null;

        return header;
    }

    public byte[] ToBytes() {
        return ToBytes(false);
    }

    public byte[] ToBytes(boolean setResponseFlag) {
        byte[] result;
        // Null data gives a bare 24-byte header, while a data array, even an empty one, adds a
        // 2-byte trailer; 10 data bytes give a 36-byte result with the payload CRC at bytes 34 and
        // 35.
        if (data == null) { // Very likely request pkt
            DBytes = 0;
            result = new byte[WIRE_SIZE];
        } else {
            DBytes = data.length;
            result = new byte[2 + WIRE_SIZE + DBytes];
        }

        // setResponseFlag sets bit 0x8000 only in the encoded bytes, and the Cmd field keeps its
        // value.
        Util.uint16_to_LE(setResponseFlag ? Cmd | 0x8000 : Cmd, result, 0);
        Util.uint16_to_LE(Status, result, 2);
        Util.uint32_to_LE(DBytes, result, 4);
        Util.uint32_to_LE(Pointer1, result, 8);
        Util.uint32_to_LE(Pointer2, result, 12);
        Util.uint16_to_LE(Param1, result, 16);
        Util.uint16_to_LE(Param2, result, 18);
        Util.uint16_to_LE(LastCmd, result, 20);

        CRC16 = Util.Crc16(result, 0, WIRE_SIZE - 2);
        Util.uint16_to_LE(CRC16, result, WIRE_SIZE - 2);

        // With an empty array DBytes is 0, so the two trailer bytes stay zero.
        if (DBytes > 0) {
            System.arraycopy(data, 0, result, WIRE_SIZE, DBytes);
            Util.uint16_to_LE(Util.Crc16(data, 0, data.length), result, WIRE_SIZE + DBytes);
        }

        return result;
    }
}
