package com.dormerex.standalone;

import java.util.Arrays;

/**
 * Base of the plain-main self-tests: helpers that throw AssertionError when a check fails.
 */
public abstract class TestBase {

    public abstract void runAllTests();

    /** len bytes counting up from start: byteSeq(3, 0xA0) is A0 A1 A2. */
    public static byte[] byteSeq(int len, int start) {
        byte[] ret = new byte[len];
        for (int i = 0; i < len; i++) ret[i] = (byte) (start + i);
        return ret;
    }

    public static void assertEqual(byte[] a, byte[] b) {
        if (!Arrays.equals(a, b))
            throw new AssertionError(Util.bytes2hex(a) + " != " + Util.bytes2hex(b));
    }

    public static void assertEqual(int a, int b) {
        if (a != b) throw new AssertionError(a + " != " + b);
    }

    public static void assertEqual(String a, String b) {
        if (a == null ? b != null : !a.equals(b)) throw new AssertionError(a + " != " + b);
    }

    public static void assertTrue(boolean b) {
        if (!b) throw new AssertionError("expected true");
    }

    public static void assertFalse(boolean b) {
        if (b) throw new AssertionError("expected false");
    }

    public static void shouldNotReachHere() {
        throw new AssertionError("should not reach here");
    }
}
