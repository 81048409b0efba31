/*
 * Shared constants: a PIN guess limit and string codes for granted or denied access and for
 * expired cache, schedule or session states.
 */
package com.dormerex.common;

public class Constants {

    public static final int PIN_GUESSES = 3;
    public static final String GRANTED = "GRANTED";
    public static final String DENIED = "DENIED";
    public static final String CACHE_EXPIRED = "expired_cache";
    public static final String OUT_OF_SCHEDULE = "out_of_schedule";
    public static final String SCHEDULE_EXPIRED = "expired_schedule";
    public static final String SESSION_TIMEOUT = "session_timeout";

}
