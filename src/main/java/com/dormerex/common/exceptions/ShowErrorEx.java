package com.dormerex.common.exceptions;

/**
 * Ошибка для показа в диалоге.
 */
public class ShowErrorEx extends RuntimeException {

    /**
     * Unchecked; the message is passed to RuntimeException unchanged.
     */
    public ShowErrorEx(String msg) {
        super(msg);
    }
}
