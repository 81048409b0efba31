/*
 * Unchecked exception carrying a message, extended by the timeout, corrupt-response and
 * wrong-response exceptions.
 */
package com.dormerex.common.exceptions;

public class DeviceCmdFailedEx extends RuntimeException {
    public DeviceCmdFailedEx(String msg) {
        super(msg);
    }
}
