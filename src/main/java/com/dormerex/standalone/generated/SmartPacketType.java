/*
 * Holds integer packet-type codes as public static constants for other code to compare against or
 * send. The class has no state or behavior of its own.
 */
package com.dormerex.standalone.generated;

public class SmartPacketType {
    public static final int SPT_Confirm=0xFF02;

    public static final int SPT_ErrorMsg=0xFF04;
    public static final int SPT_GetBasicInfo=0xFF20;

    public static final int SPT_PollMortiseState=0xe010;
    public static final int SPT_LockLCError = 0xFF06;
    public static final int SPT_SetKnobClock=0xe008;
    public static final int SPT_AdjustKnobClock=0xe007;
    public static final int SPT_SendTimeToLock=0xe006;
    public static final int SPT_LockCryptoCmdStart = 0xe200;
}
