package com.dormerex.standalone;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.zip.CRC32;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Byte, hex, checksum and text helpers shared by the whole tree. Multi-byte values are
 * little-endian unless the name says BE; hex text is upper case without separators.
 */
public class Util {

    private static final char[] HEX = "0123456789ABCDEF".toCharArray();

    public static byte[] cat(byte[] a, byte[] b) {
        return concatMany(a, b);
    }

    public static byte[] concatMany(byte[]... parts) {
        int len = 0;
        for (byte[] p : parts) len += p.length;
        byte[] ret = new byte[len];
        int pos = 0;
        for (byte[] p : parts) {
            System.arraycopy(p, 0, ret, pos, p.length);
            pos += p.length;
        }
        return ret;
    }

    /** Equal length and content; every byte is looked at, whatever differs first. */
    public static boolean constantTimeCompare(byte[] a, byte[] b) {
        if (a.length != b.length) return false;
        int diff = 0;
        for (int i = 0; i < a.length; i++) diff |= a[i] ^ b[i];
        return diff == 0;
    }

    public static boolean isAllZero(byte[] a) {
        int acc = 0;
        for (byte x : a) acc |= x;
        return acc == 0;
    }

    /** Copy of a[from..to), to exclusive. */
    public static byte[] slice(byte[] a, int from, int to) {
        byte[] ret = new byte[to - from];
        System.arraycopy(a, from, ret, 0, ret.length);
        return ret;
    }

    public static byte[] slice(byte[] a, int from) {
        return slice(a, from, a.length);
    }

    public static byte[] deepCopy(byte[] a) {
        return a.clone();
    }

    /** HMAC-SHA256 of data under key: 32 bytes. */
    public static byte[] hmac_sha256(byte[] key, byte[] data) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key, "HmacSHA256"));
            return mac.doFinal(data);
        } catch (NoSuchAlgorithmException | InvalidKeyException e) {
            throw new RuntimeException(e);
        }
    }

    public static String bytes2hex(byte[] a) {
        return bytes2hex(a, false, 0, a.length);
    }

    /** Hex of a[offset..offset+length); spaced puts a space between bytes. */
    public static String bytes2hex(byte[] a, boolean spaced, int offset, int length) {
        StringBuilder sb = new StringBuilder(length * 3);
        for (int i = offset; i < offset + length; i++) {
            if (spaced && i > offset) sb.append(' ');
            sb.append(HEX[(a[i] >> 4) & 0xF]).append(HEX[a[i] & 0xF]);
        }
        return sb.toString();
    }

    /**
     * Hex dump of a[0..count) (count -1 = all) with perLine bytes on each line, optionally
     * spaced.
     */
    public static String bytes2hex(byte[] a, boolean spaced, int count, int perLine, int maxLines) {
        int n = count < 0 ? a.length : Math.min(count, a.length);
        StringBuilder sb = new StringBuilder();
        for (int line = 0, off = 0; off < n && line < maxLines; line++, off += perLine) {
            if (line > 0) sb.append('\n');
            sb.append(bytes2hex(a, spaced, off, Math.min(perLine, n - off)));
        }
        return sb.toString();
    }

    public static String bytesToHex(byte[] a) {
        return bytes2hex(a);
    }

    /** Even-length hex text, either case, to bytes. */
    public static byte[] parseHex(String s) {
        byte[] ret = new byte[s.length() / 2];
        for (int i = 0; i < ret.length; i++) {
            ret[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
        }
        return ret;
    }

    public static void printHex(byte[] a) {
        System.out.println(bytes2hex(a));
    }

    /**
     * CRC-16/ARC: reflected poly 0xA001, init 0, no final XOR. Appended little-endian, the CRC
     * over data plus its CRC comes out 0.
     */
    public static int Crc16(byte[] a, int off, int len) {
        int crc = 0;
        for (int i = off; i < off + len; i++) {
            crc ^= a[i] & 0xFF;
            for (int b = 0; b < 8; b++) {
                crc = (crc & 1) != 0 ? (crc >>> 1) ^ 0xA001 : crc >>> 1;
            }
        }
        return crc;
    }

    public static int CRC16(byte[] a, int off, int len) {
        return Crc16(a, off, len);
    }

    /** Standard CRC-32, unsigned (0..2^32-1). */
    public static long crc32(byte[] a) {
        CRC32 c = new CRC32();
        c.update(a);
        return c.getValue();
    }

    public static int uint16_from_LE(byte[] a) {
        return uint16_from_LE(a, 0);
    }

    public static int uint16_from_LE(byte[] a, int off) {
        return (a[off] & 0xFF) | (a[off + 1] & 0xFF) << 8;
    }

    /** The raw 32 bits as an int; mask with 0xFFFFFFFFL for the unsigned value. */
    public static int uint32_from_LE(byte[] a, int off) {
        return uint16_from_LE(a, off) | uint16_from_LE(a, off + 2) << 16;
    }

    public static void uint16_to_LE(int v, byte[] dst, int off) {
        dst[off] = (byte) v;
        dst[off + 1] = (byte) (v >> 8);
    }

    public static void uint32_to_LE(int v, byte[] dst, int off) {
        uint16_to_LE(v, dst, off);
        uint16_to_LE(v >> 16, dst, off + 2);
    }

    public static long uint64_from_BE(byte[] a, int off) {
        long v = 0;
        for (int i = 0; i < 8; i++) v = v << 8 | (a[off + i] & 0xFF);
        return v;
    }

    public static int uint8_from_BE(byte[] a, int off) {
        return a[off] & 0xFF;
    }

    public static int uint16BE(byte[] a, int off) {
        return (a[off] & 0xFF) << 8 | (a[off + 1] & 0xFF);
    }

    public static String stringFromUTF8(byte[] a, int off, int len) {
        return new String(a, off, len, StandardCharsets.UTF_8);
    }

    public static byte[] stringToUTF8(String s) {
        return s.getBytes(StandardCharsets.UTF_8);
    }

    /** Compact stack trace: the exception's toString, then one line per frame, then its causes. */
    public static String exceptionToString(Exception e) {
        StringBuilder sb = new StringBuilder();
        for (Throwable t = e; t != null; t = t.getCause()) {
            if (t != e) sb.append("Caused by: ");
            sb.append(t).append('\n');
            for (StackTraceElement f : t.getStackTrace()) sb.append("  at ").append(f).append('\n');
        }
        return sb.toString();
    }

    /** The 8 bytes of v, little-endian. */
    public static byte[] getBytes(long v) {
        byte[] ret = new byte[8];
        for (int i = 0; i < 8; i++) ret[i] = (byte) (v >> (8 * i));
        return ret;
    }

    /** data[i] ^= key4[i % 4] for i < len, in place; applying it again undoes it. */
    public static void scrambleFobCode(int len, byte[] data, byte[] key4) {
        for (int i = 0; i < len; i++) data[i] ^= key4[i % 4];
    }

    /** Unix epoch seconds. */
    public static long currentTimeSeconds() {
        return System.currentTimeMillis() / 1000;
    }

    /**
     * Compares dotted version numbers field by field (missing fields count as 0, each field by
     * its leading digits); returns -1, 0 or 1.
     */
    public static int compareVersionStrings(String a, String b) {
        String[] pa = a.split("\\."), pb = b.split("\\.");
        for (int i = 0; i < Math.max(pa.length, pb.length); i++) {
            int c = Long.compare(versionField(pa, i), versionField(pb, i));
            if (c != 0) return c;
        }
        return 0;
    }

    private static long versionField(String[] parts, int i) {
        if (i >= parts.length) return 0;
        String s = parts[i].trim();
        int end = 0;
        while (end < s.length() && Character.isDigit(s.charAt(end))) end++;
        return end == 0 ? 0 : Long.parseLong(s.substring(0, end));
    }

    public static void copyStream(InputStream in, OutputStream out) throws IOException {
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) != -1) out.write(buf, 0, n);
    }
}
