/*
 * Holds two confirm status codes: 0 for OK and 2 for not supported.
 */
package com.dormerex.common;

public class WFKCmdConfirmStatus {
    static final int cWCSCmdOK = 0;
    static final int cWCSCmdNotSupport = 2;
}
