/*
 * Cancellation check callback, with or without a millisecond wait time.
 */
package com.dormerex.common.interfaces;

public interface CancelChecker {
    void CheckCancel();
    void CheckCancel(int wait_time_ms);
}
