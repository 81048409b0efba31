/*
 * Unchecked exception that only carries a message, passed straight to RuntimeException.
 */
package com.dormerex.common.exceptions;

public class ScriptPacketEx extends RuntimeException {
    public ScriptPacketEx(String msg) {
        super(msg);
    }
}
