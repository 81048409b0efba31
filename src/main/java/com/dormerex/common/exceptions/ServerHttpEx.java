package com.dormerex.common.exceptions;

/**
 * Ошибка при взаимодествим по HTTP с сервером.
 */
public class ServerHttpEx extends RuntimeException {

    public final int status;

    /**
     * A status of -1 marks that no HTTP status was given.
     */
    public ServerHttpEx(String msg) {
        super(msg);
        status = -1;
    }

    public ServerHttpEx(String msg, int status) {
        super(msg);
        this.status = status;
    }
}
