package com.dormerex.cyberlib.common;

/**
 * A task that can be cancelled; CancelException is thrown once it is.
 */
public interface ICancellable {

    class CancelException extends com.dormerex.common.exceptions.CancelException {
    }

}
