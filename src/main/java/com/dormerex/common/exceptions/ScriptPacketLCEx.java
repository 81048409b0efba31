package com.dormerex.common.exceptions;

public class ScriptPacketLCEx extends RuntimeException {

    /**
     * Сообщение об ошибке.
     */
    public final String msg;
    /**
     * Код ошибки.
     * Может быть <b>null</b>.
     */
    public final Integer keyErrorCode;

    /**
     * msg is kept only in the field; super is not given it, so getMessage() returns null.
     */
    public ScriptPacketLCEx(String msg, Integer keyErrorCode) {
        this.msg = msg;
        this.keyErrorCode = keyErrorCode;
    }
}
