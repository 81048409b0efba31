/*
 * DeviceCmdFailedEx subtype whose message is always the fixed text "Corrupt response".
 */
package com.dormerex.common.exceptions;

public class DeviceCorruptResponseEx extends DeviceCmdFailedEx {
    public DeviceCorruptResponseEx() {
        super("Corrupt response");
    }
}
