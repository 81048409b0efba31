/*
 * Holds integer codes for script packet types: the error and response codes sit in the range
 * 0xFF01 to 0xFF3B, and the three flash reader codes use 0xEE02 to 0xEE04.
 */
package com.dormerex.common;

class ScriptPacketType {
    public static final int SPT_ErrSmartPacketNotReceived = 0xFF3A;
    public static final int SPT_ErrSmartResponseCorrupted = 0xFF3B;

    public static final int SPT_BadPacket = 0xFF01;
    public static final int SPT_Confirm = 0xFF02;
    public static final int SPT_ErrorCode = 0xFF03;
    public static final int SPT_ErrorMsg = 0xFF04;
    public static final int SPT_UndefinedResponse = 0xFF05;

    public static final int SPT_SmartResendResponse = 0xFF39;

    public static final int SPT_GetBasicInfo = 0xFF20;
    public static final int SPT_FlashReaderGetChallenge = 0xee02;
    public static final int SPT_FlashReaderRespondChallenge = 0xee03;
    public static final int SPT_FlashReaderFetchResult = 0xee04;
}
