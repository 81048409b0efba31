/*
 * Unchecked exception used for every secure-messaging failure. The static strings are messages
 * callers compare against getMessage().
 */
package com.dormerex.standalone.securemsg;

public class SecureMsgEx extends RuntimeException {
    public static String ErrMACFail = "corrupt message (MAC fail)";
    public static String ErrReplay = "old message rejected";
    public static String ErrWrongState = "wrong state";
    public static String ErrWrongSharedSecret = "wrong shared secret";

    public SecureMsgEx(String msg) {
        super(msg);
    }
}
