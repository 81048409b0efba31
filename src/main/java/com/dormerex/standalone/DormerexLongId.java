package com.dormerex.standalone;

/**
 * 8-byte device id. Layout: byte 0 productId, 1 firmware major, 2 firmware minor, 3..6 serial,
 * 7 the low byte of Util.Crc16 over bytes 0..6.
 */
public class DormerexLongId {
    /** The CyberBox product. */
    public static final int CYBERBOX_PRODUCT_ID = 0x4A;
    /** The flash lock product (the code names no value; 0x65 is 'e', its item id prefix). */
    public static final int FLASH_LOCK_PRODUCT_ID = 0x65;

    public final int productId;
    public final int firmwareMajor;
    public final int firmwareMinor;
    private final byte[] id = new byte[8];

    public DormerexLongId(byte[] data, int offset) {
        System.arraycopy(data, offset, id, 0, 8);
        productId = id[0] & 0xFF;
        firmwareMajor = id[1] & 0xFF;
        firmwareMinor = id[2] & 0xFF;
    }

    public boolean IsCrcOK() {
        return (byte) Util.Crc16(id, 0, 7) == id[7];
    }

    public boolean isCyberBox() {
        return productId == CYBERBOX_PRODUCT_ID;
    }

    public boolean isFlashLockId() {
        return productId == FLASH_LOCK_PRODUCT_ID;
    }

    /** major * 100 + minor, e.g. 3.1 gives 301. */
    public int getFWDecimal() {
        return firmwareMajor * 100 + firmwareMinor;
    }

    /** prefix followed by the serial (bytes 3..6) as 8 hex digits, e.g. "W0000002A". */
    public String ToShortId(char prefix) {
        return prefix + Util.bytes2hex(id, false, 3, 4);
    }
}
