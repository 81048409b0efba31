/*
 * Subtype of DeviceCmdFailedEx, so any handler catching that type also catches this one.
 */
package com.dormerex.common.exceptions;

public class DeviceCmdTimeoutEx extends DeviceCmdFailedEx {
    public DeviceCmdTimeoutEx(String msg) {
        super(msg);
    }
}
