/*
 * Plain JUnit tests of the byte helpers in Util and related types: CRC-16 and CRC-32 over the
 * ASCII digits 1 to 9 with their fixed check values, little- and big-endian packing, hex round
 * trips, the fob-code scramble, version ordering, and the checksum byte and decoding of
 * DormerexLongId and LockConfigureType.
 */
package com.dormerex.standalone;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dormerex.common.flashbox.LockConfigureType;
import com.dormerex.standalone.struct_code_gen.LittleEndian;

import org.junit.Test;

public class UtilTest {

    @Test
    public void checksums() {
        byte[] check = Util.stringToUTF8("123456789");
        assertEquals(0xBB3D, Util.Crc16(check, 0, 9));
        // Crc16 and CRC16 are two routines expected to give the same value on the same bytes.
        assertEquals(Util.Crc16(check, 0, 9), Util.CRC16(check, 0, 9));
        // Frames carry the CRC little-endian after the data; the CRC over both is then 0.
        byte[] frame = new byte[11];
        System.arraycopy(check, 0, frame, 0, 9);
        Util.uint16_to_LE((short) Util.Crc16(frame, 0, 9), frame, 9);
        assertEquals(0, Util.Crc16(frame, 0, 11));
        // Changing one data byte after the CRC is appended must break the zero result.
        frame[4]++;
        assertTrue(Util.Crc16(frame, 0, 11) != 0);
        // Unsigned, so Long.toHexString gives the 8 digits the server compares.
        assertEquals("cbf43926", Long.toHexString(Util.crc32(check)));
    }

    @Test
    public void byteOrderAndHex() {
        byte[] b = new byte[8];
        // (short) -2 is 0xFFFE, written low byte first as FE FF at offsets 0 and 1.
        Util.uint16_to_LE((short) -2, b, 0);
        // 0x80000001 at offsets 2 to 5 becomes 01 00 00 80; the set top bit checks that reading it
        // back is not sign-extended.
        Util.uint32_to_LE(0x80000001, b, 2);
        // With false and the range 0 to 6, the expected text is upper case with no separators.
        assertEquals("FEFF01000080", Util.bytes2hex(b, false, 0, 6));
        assertEquals(0xFFFE, Util.uint16_from_LE(b));
        assertEquals(0x80000001, Util.uint32_from_LE(b, 2));
        // Reading bytes 0 and 1 big-endian swaps them, so FE FF gives 0xFEFF.
        assertEquals(0xFEFF, Util.uint16BE(b, 0));
        // All eight bytes read big-endian; bytes 6 and 7 are still zero at this point.
        assertEquals(0xFEFF010000800000L, Util.uint64_from_BE(b, 0));
        // Overwrites bytes 4 to 7 with FE FF FF FF, replacing the 00 80 left at bytes 4 and 5.
        LittleEndian.writeUInt32(0xFFFFFFFEL, b, 4);
        assertEquals("FEFF0100FEFFFFFF", Util.bytes2hex(b));
        // parseHex is expected to accept lower and mixed case alike.
        assertArrayEquals(Util.parseHex("feff0100FEFFFFFF"), b);
        assertArrayEquals(Util.parseHex("0100"), Tools.HexStringToBytes("0100"));
        // 32 as 8 bytes, little-endian: 0x20 followed by seven zeros.
        assertArrayEquals(Util.parseHex("2000000000000000"), Util.getBytes(32L));
        // The flash lock undoes the scramble by applying it again with the same key.
        byte[] pw = Util.parseHex("0102030405060708"), key = Util.parseHex("A1B2C3D4");
        Util.scrambleFobCode(8, pw, key);
        assertFalse(Util.bytes2hex(pw).equals("0102030405060708"));
        Util.scrambleFobCode(8, pw, key);
        assertEquals("0102030405060708", Util.bytes2hex(pw));
    }

    @Test
    public void versionCompare() {
        // Parts compare as numbers, not text: 10 is above 6.
        assertTrue(Util.compareVersionStrings("9.10.0", "9.6.0") > 0);
        assertTrue(Util.compareVersionStrings("9.5.9", "9.6.0") < 0);
        // A missing last part is expected to compare as 0, so 9.6 equals 9.6.0.
        assertEquals(0, Util.compareVersionStrings("9.6", "9.6.0"));
    }

    /**
     * Eight bytes: product, major, minor, a 4-byte serial at bytes 3 to 6, and at byte 7 the low
     * byte of Crc16 over bytes 0 to 6.
     */
    private static byte[] longId(int product, int major, int minor, String serialHex) {
        byte[] id = new byte[8];
        id[0] = (byte) product;
        id[1] = (byte) major;
        id[2] = (byte) minor;
        System.arraycopy(Util.parseHex(serialHex), 0, id, 3, 4);
        id[7] = (byte) Util.Crc16(id, 0, 7);
        return id;
    }

    @Test
    public void longIds() {
        DormerexLongId door = new DormerexLongId(longId(0x22, 1, 2, "00001A2F"), 0);
        assertTrue(door.IsCrcOK());
        // The short id is the letter followed by the serial's hex; characters 5 to 8 hold its low
        // 16 bits, 1A2F.
        assertEquals("W00001A2F", door.ToShortId('W'));
        assertEquals(0x1A2F, Integer.parseInt(door.ToShortId('W').substring(5, 9), 16));
        assertFalse(door.isCyberBox() || door.isFlashLockId());
        byte[] bad = longId(0x22, 1, 2, "00001A2F");
        // Flipping one serial bit leaves the stored checksum byte stale.
        bad[5] ^= 1;
        assertFalse(new DormerexLongId(bad, 0).IsCrcOK());
        assertTrue(new DormerexLongId(longId(0x4A, 1, 0, "01020304"), 0).isCyberBox());

        // Flash-lock config: group ids are read from firmware 3.00 on only.
        byte[] config = new byte[92];
        // Byte 60 of the 92-byte config is expected to hold the first group id; the version in the
        // id decides whether it is read.
        config[60] = 7;
        System.arraycopy(longId(DormerexLongId.FLASH_LOCK_PRODUCT_ID, 2, 99, "0A0B0C0D"), 0, config, 0, 8);
        LockConfigureType old = new LockConfigureType(config);
        assertTrue(old.vid.isFlashLockId());
        // With version 2.99 in the id, groupIDs[0] stays 0 although byte 60 is 7.
        assertEquals(0, old.groupIDs[0]);
        System.arraycopy(longId(DormerexLongId.FLASH_LOCK_PRODUCT_ID, 3, 0, "0A0B0C0D"), 0, config, 0, 8);
        assertEquals(7, new LockConfigureType(config).groupIDs[0]);
    }
}
