/*
 * Maps a fixed 52-byte little-endian record to fields and back. The knob serial is at 0, the clock
 * at 8, two 32-bit key IDs at 16 and 20, and the core version at 24. Single bytes for flags,
 * battery and the ratchet date fill 26 to 30, the account GUID is at 31 and a 16-byte challenge at
 * 36.
 */
package com.dormerex.cyberaccess.nfc.nfc_cyberlock;

import com.dormerex.standalone.generated.LCDateTime;
import com.dormerex.standalone.struct_code_gen.InvalidStructData;
import com.dormerex.standalone.struct_code_gen.LittleEndian;

public class CompactInfo {
    public byte[] knobSerial = new byte[8];
    public LCDateTime clock = new LCDateTime();
    /**
     * Unsigned 32-bit values are held in long so that values above 0x7FFFFFFF stay positive.
     */
    public long encKeyIDPrimary;
    public long encKeyIDSecondary;
    public byte[] lockCoreVer = new byte[2];
    public int flags;
    public int battMvHigh8bits;
    public int ratchetYearsSince96;
    public int ratchetMonth;
    public int ratchetDay;
    public byte[] accountGUID = new byte[5];
    public byte[] challenge = new byte[16];

    public static CompactInfo FromBytes(final byte[] src, int base) {
        // Only reading checks the size. base is an offset into src, so a 60-byte array allows base
        // up to 8.
        if (src.length - base < TotalSize)
            throw new InvalidStructData("data too small for CompactInfo");
        CompactInfo c = new CompactInfo();
        System.arraycopy(src, base, c.knobSerial, 0, c.knobSerial.length);
        c.clock = LCDateTime.FromBytes(src, base + 8);
        c.encKeyIDPrimary = LittleEndian.readUInt32(src, base + 16);
        c.encKeyIDSecondary = LittleEndian.readUInt32(src, base + 20);
        System.arraycopy(src, base + 24, c.lockCoreVer, 0, c.lockCoreVer.length);
        c.flags = LittleEndian.readUInt8(src, base + 26);
        c.battMvHigh8bits = LittleEndian.readUInt8(src, base + 27);
        c.ratchetYearsSince96 = LittleEndian.readUInt8(src, base + 28);
        c.ratchetMonth = LittleEndian.readUInt8(src, base + 29);
        c.ratchetDay = LittleEndian.readUInt8(src, base + 30);
        System.arraycopy(src, base + 31, c.accountGUID, 0, c.accountGUID.length);
        System.arraycopy(src, base + 36, c.challenge, 0, c.challenge.length);
        return c;
    }

    /**
     * No bounds check here: dest needs 52 bytes from base, and the byte arrays must hold at least
     * their field lengths because fixed counts are copied.
     */
    public void ToBytes(byte[] dest, int base) {
        System.arraycopy(knobSerial, 0, dest, base, 8);
        clock.ToBytes(dest, base + 8);
        LittleEndian.writeUInt32(encKeyIDPrimary, dest, base + 16);
        LittleEndian.writeUInt32(encKeyIDSecondary, dest, base + 20);
        System.arraycopy(lockCoreVer, 0, dest, base + 24, 2);
        LittleEndian.writeUInt8(flags, dest, base + 26);
        LittleEndian.writeUInt8(battMvHigh8bits, dest, base + 27);
        LittleEndian.writeUInt8(ratchetYearsSince96, dest, base + 28);
        LittleEndian.writeUInt8(ratchetMonth, dest, base + 29);
        LittleEndian.writeUInt8(ratchetDay, dest, base + 30);
        System.arraycopy(accountGUID, 0, dest, base + 31, 5);
        System.arraycopy(challenge, 0, dest, base + 36, 16);
    }

    /**
     * Writes at offset 0 of a new 52-byte array.
     */
    public byte[] ToBytes() {
        byte[] tmp = new byte[TotalSize];
        ToBytes(tmp, 0);
        return tmp;
    }

    public static final int TotalSize = 52;
}
