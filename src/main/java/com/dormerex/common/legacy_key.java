/*
 * Maps key access error codes to short names: 0 gives null, 31 and 32 both give KEY_GONE, and
 * other codes get a hex suffix, so 21 becomes KEY_CMD_FAIL_0x15.
 */
package com.dormerex.common;

class legacy_key {
    // Error codes
    static public String KeyAccessErrorToStr(int err) {
        switch (err) {
            case 0:
                return null;
            case 3:
                return "KEY_CMD_FAIL";
            case 7:
                return "KEY_WRITE_DENIED";
            case 31:
            case 32:
                return "KEY_GONE";
            default:
                return "KEY_CMD_FAIL_0x" + Integer.toHexString(err);
        }
    }
}
