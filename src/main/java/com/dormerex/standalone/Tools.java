package com.dormerex.standalone;

/**
 * Conversions used by the struct codecs and the lock key handling.
 */
public class Tools {

    /** The low 32 bits of v, little-endian. */
    public static byte[] longToFourLEBytes(long v) {
        return new byte[] {(byte) v, (byte) (v >> 8), (byte) (v >> 16), (byte) (v >> 24)};
    }

    /** Even-length hex text, either case, to bytes. */
    public static byte[] HexStringToBytes(String hex) {
        return Util.parseHex(hex);
    }
}
