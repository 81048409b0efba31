/*
 * Throws a RuntimeException with a fixed message whenever the given condition is false.
 */
package com.dormerex.cyberaccess.nfc;

public class Assert
{
    public static void isTrue(boolean condition) {
        if(!condition) {
            throw new RuntimeException("assertion failed");
        }
    }
}
