/*
 * Server error codes, where each ordinal is the numeric code a server reply carries; _LAST marks
 * the end of the valid range.
 */
package com.dormerex.common;

public enum ErrorCode {
    CELLNODE_ALREADY_EXISTS,
    CELLNODE_DOES_NOT_EXIST,
    UNKNOWN_ACCOUNT,
    CLIENT_ID_NOT_EXIST,
    SERVER_ERROR, // unexpected error - to report
    WRONG_AUTH_TOKEN,
    _LAST;

    // @param n = ErrorCode's ordinal
    public static ErrorCode from(int n)
    {
        // Linear search by ordinal that returns null when nothing matches, e.g. from(6) gives
        // _LAST and from(7) gives null.
        for (ErrorCode ec : values()) {
            if (ec.ordinal() == n)
                return ec;
        }
        return null;
    }
}
