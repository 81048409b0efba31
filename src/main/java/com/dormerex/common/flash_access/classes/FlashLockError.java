package com.dormerex.common.flash_access.classes;

/**
 * The code and message of a Flash Access error, as sent in the body of an HTTP 526.
 */
public class FlashLockError {
    private final String code;
    private final String message;

    public FlashLockError(String code, String message) {
        this.code = code;
        this.message = message;
    }

    public String getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }
}
