/*
 * Builds a serial string by prefixing "c" to the upper-cased hex of four SecureRandom bytes.
 */
package com.dormerex.common;

import com.dormerex.standalone.Util;

import java.security.SecureRandom;

public class Misc {
    public static String genRandomSerial() {
        SecureRandom rnd = new SecureRandom();
        byte[] rndBytes = new byte[4];
        rnd.nextBytes(rndBytes);
        return "c" + Util.bytes2hex(rndBytes).toUpperCase();
    }
}
