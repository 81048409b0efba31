/*
 * Wraps a FlashLockError in a ServerHttpEx built from the error's message and 526, and getMessage
 * reads the message from the wrapped error.
 */
package com.dormerex.common.flash_access.exceptions;

import com.dormerex.common.exceptions.ServerHttpEx;
import com.dormerex.common.flash_access.classes.FlashLockError;

public class FlashLockEx extends ServerHttpEx {
    private final FlashLockError error;
    public FlashLockEx(FlashLockError error) {
        super(error.getMessage(), 526);
        this.error = error;
    }

    public FlashLockError getFlashLockError() {
        return this.error;
    }

    @Override
    public String getMessage() {
        return this.error.getMessage();
    }
}
