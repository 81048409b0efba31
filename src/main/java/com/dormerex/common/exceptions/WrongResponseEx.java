/*
 * DeviceCmdFailedEx whose message joins expected and actual responses with one space, e.g. "OK"
 * and "ERR" give "OK ERR".
 */
package com.dormerex.common.exceptions;

public class WrongResponseEx extends DeviceCmdFailedEx {

    public WrongResponseEx(String expResp, String resp) {
        super(expResp + " " + resp);
    }
}
