/*
 * Defines the 16-bit Smart Packet type codes, which NfcSmartPacketSender writes little-endian.
 * Protocol replies sit in the 0xFFxx range, lock commands are offsets from 0xE000, and crypto
 * commands fall in 0xE200–0xE2FF.
 */
package com.dormerex.cyberaccess.nfc.nfc_cyberlock;

public class NfcSmartPacketType
{
    // NOTE: codes are always uint16 on wire.
    //  this is also how they appear in the Lock

    public static final int SPT_Unknown = 0xff00;
    /**
     * This is the reply validateResponse accepts as success, and reply types it does not handle
     * raise NfcSmartPacketRespEx.
     */
    public static final int SPT_Confirm = 0xff02;
    public static final int SPT_unused1 = 0xff01;
    /**
     * The reply payload is decoded as UTF-8 into the exception message.
     */
    public static final int SPT_ErrorMsg = 0xff04; // utf8 String
    public static final int SPT_unused2 = 0xff03;
    /**
     * Only payload[0] is read, as an unsigned byte printed in hex.
     */
    public static final int SPT_LockLCError = 0xff06; // payload[0]: LC error code
    public static final int SPT_unused3 = 0xff05;
    /**
     * It is sent with no payload and the original seqNum to ask the lock for its response again.
     */
    public static final int SPT_SmartResendResponse = 0xff39;
    public static final int SPT_Echo = 0xff08;
    /**
     * This is accepted only as the reply to SPT_SmartResendResponse, after which sendSmartPacket
     * sends the full request again.
     */
    public static final int SPT_ErrSmartPacketNotReceived = 0xff3a;
    public static final int SPT_ErrSmartResponseCorrupted = 0xff3b;

    /* first CyberLock command */
    public static final int SPT_CyberLockFirst              = 0xE000;

    /**
     * Offsets are not declared in order; for example, SoftReset is +4 and SendLockFw is +5.
     */
    public static final int SPT_ReadSyslogBegin = SPT_CyberLockFirst + 1;
    public static final int SPT_ReadSyslogMore = SPT_CyberLockFirst + 2;

    public static final int SPT_unused4 = SPT_CyberLockFirst + 3;
    public static final int SPT_SendLockFw = SPT_CyberLockFirst + 5;
    public static final int SPT_SendTimeToLock = SPT_CyberLockFirst + 6;
    public static final int SPT_SoftReset = SPT_CyberLockFirst + 4;
    public static final int SPT_SetKnobClock = SPT_CyberLockFirst + 8;

    public static final int SPT_KnobFwBegin = SPT_CyberLockFirst + 9;
    public static final int SPT_KnobFwWrite = SPT_CyberLockFirst + 10;
    public static final int SPT_KnobFwFinish = SPT_CyberLockFirst + 11;

    public static final int SPT_GetKnobConfig = SPT_CyberLockFirst + 12;
    public static final int SPT_SetKnobConfig = SPT_CyberLockFirst + 13;
    public static final int SPT_GetDebugInfo = SPT_CyberLockFirst + 14;

    /**
     * 0xE00F equals SPT_CyberLockFirst + 15, which fills the gap between +14 and +16.
     */
    public static final int SPT_OldLockCommand = 0xE00F;

    public static final int SPT_PollMortiseState = SPT_CyberLockFirst + 16;
    public static final int SPT_SleepNow = SPT_CyberLockFirst + 17;
    public static final int SPT_TestGsensor = SPT_CyberLockFirst + 18;
    public static final int SPT_BluetoothOnNow = SPT_CyberLockFirst + 19;
    public static final int SPT_BeepFlash = SPT_CyberLockFirst + 20;
    /**
     * 0xE00F + 8 is 0xE017, which is SPT_CyberLockFirst + 23.
     */
    public static final int SPT_GetCompactInfo = 0xE00F + 8;

    public static final int SPT_AdjustKnobClock = SPT_CyberLockFirst + 7;
    public static final int SPT_CancelOpen = SPT_CyberLockFirst + 21;

    public static final int SPT_LockCryptoCmdStart = 0xE200;
    public static final int SPT_LockCryptoCmdEnd = 0xE2FF;
    public static final int SPT_GetBasicInfo = 0xff20;
}
