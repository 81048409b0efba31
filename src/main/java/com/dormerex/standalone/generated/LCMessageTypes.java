package com.dormerex.standalone.generated;

/**
 * Types 1..17 lack the 0x80 bit, so createMsg leaves their payload in clear. 128 is the bit
 * itself, and 129..131 carry it. Example: 131 = 0x80 | 3, so shouldEncrypt is true.
 */
public class LCMessageTypes
{
	// we should be reading from a LockInfo struct over our data area
	public static final int CT_GetLockInfo = 1;
	public static final int CT_GetLockChallenge = 2;
	// we expect a DormerexRecordHeader struct
	public static final int CT_FobOpenRequest = 3;
	// ask lock for its current date and time
	public static final int CT_TimeFromKnob = 4;
	public static final int CT_SyncKnobSecret = 5;
	// See PhoneOpenReq. This is a challenge/response style message. Response may be an encoded record with reason of DeniedDateRange
	public static final int CT_PhoneOpenRequest = 6;
	public static final int CT_Unlock = 7;
	// allows lock or physical knock to adjust your knob clock to be consistent with the lock, once
	public static final int CT_SetKnobClock = 8;
	public static final int CT_unused1 = 9;
	public static final int CT_GetEventInfo = 10;
	public static final int CT_ReadEventData = 11;
	public static final int CT_AddKnobEvent = 12;
	// echo. given byte array is returned
	public static final int CT_Echo = 13;
	public static final int CT_FallbackReset = 14;
	public static final int CT_GetPhysicalState = 15;
	// nuke the current date ratchet
	public static final int CT_ResetDateRatchet = 16;
	public static final int CT_KnobConfig = 17;
	// high bit of the content type: payload is encrypted
	public static final int CT_encrypted_ = 128;
	public static final int CT_SyncKnobSecretResp = 129;
	public static final int CT_ChangeSecrets = 130;
	public static final int CT_ChangeRandKey = 131;

	/**
	 * Names drop the CT_ prefix. Values without a case print as hex, e.g. 18 gives "unknown 0x12".
	 */
	public static String ToString(int v)
	{
		switch (v) {
            case CT_GetLockInfo: return "GetLockInfo";
            case CT_GetLockChallenge: return "GetLockChallenge";
            case CT_FobOpenRequest: return "FobOpenRequest";
            case CT_TimeFromKnob: return "TimeFromKnob";
            case CT_SyncKnobSecret: return "SyncKnobSecret";
            case CT_PhoneOpenRequest: return "PhoneOpenRequest";
            case CT_Unlock: return "Unlock";
            case CT_SetKnobClock: return "SetKnobClock";
            case CT_unused1: return "unused1";
            case CT_GetEventInfo: return "GetEventInfo";
            case CT_ReadEventData: return "ReadEventData";
            case CT_AddKnobEvent: return "AddKnobEvent";
            case CT_Echo: return "Echo";
            case CT_FallbackReset: return "FallbackReset";
            case CT_GetPhysicalState: return "GetPhysicalState";
            case CT_ResetDateRatchet: return "ResetDateRatchet";
            case CT_KnobConfig: return "KnobConfig";
            case CT_encrypted_: return "encrypted_";
            case CT_SyncKnobSecretResp: return "SyncKnobSecretResp";
            case CT_ChangeSecrets: return "ChangeSecrets";
            case CT_ChangeRandKey: return "ChangeRandKey";
		    default: return "unknown 0x" + Long.toHexString(v);
		}
	}
}
