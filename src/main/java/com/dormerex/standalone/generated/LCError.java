package com.dormerex.standalone.generated;

/**
 * Status codes are plain ints, with 0 for success. ToString repeats each value in its switch. A
 * new constant needs a matching case there, or it prints as unknown.
 */
public class LCError
{
	// aka nothing
	public static final int LCE_OK = 0;
	// data size did not make sense
	public static final int LCE_WrongSize = 1;
	// reading a write-blocked-region of non atomic data so returned data may be corrupt
	public static final int LCE_InconsistentRead = 2;
	// could not find enckey
	public static final int LCE_EncKeyNotFound = 3;
	// Encoded key present but crc bad, cannot decode
	public static final int LCE_EncKeyCorrupt = 4;
	// Could not find SetupKey
	public static final int LCE_UnprogrammedLock = 5;
	// See knob event records for reasons
	public static final int LCE_Denied = 6;
	// The challenge expired before it was used. Get a new challenge.
	public static final int LCE_ChallengeExpired = 7;
	// We need a diff content type here
	public static final int LCE_WrongContentType = 8;
	// sequence number does not increase. possible replay
	public static final int LCE_DuplicateMessage = 9;
	// Possible decryption failure
	public static final int LCE_WrongMasterKeyID = 10;
	// If can be corrupt if magic number does not match
	public static final int LCE_MalformedKeySector = 11;
	// We need time from a knob age
	public static final int LCE_NeedTimeFromKnob = 12;
	// Lock found the user auth record date ranges not in play, see KnobEventRecord for details
	public static final int LCE_AuthOutOfDateRange = 13;
	// Message authentication code (Cipher-based Message Authentication Code) out of compare. Possible key or clear text problem during encode
	public static final int LCE_MACFail = 14;
	// Feature not supported. Lock or API misunderstanding
	public static final int LCE_CommandNotSupported = 15;
	// API failure
	public static final int LCE_AssertFail = 16;
	public static final int LCE_WriteEventFail = 17;
	// Something we need sent as an arg was bad
	public static final int LCE_InvalidArgument = 18;
	// Generally, cannot make a user key without knowing the master key
	public static final int LCE_NoRandKey = 19;
	// A key configuration seems to have somehow expired. This may mean someone changed your clock on purpose or you have a bad clock in the app or lock.
	public static final int LCE_OldEncKeyExpired = 20;
	// lock given an invalid date/time, see added reasons for detail
	public static final int LCE_InvalidDateTime = 21;
	// knob does not have a valid clock or it has stopped its clock during add
	public static final int LCE_KnobClockStopped = 22;
	// This knob does not have a secret required to change the encryption keys or sync to another knob
	public static final int LCE_NoKnobSecret = 23;
	// Changing the time would make the current event hard to understand, so we deny. This is a control to prevent forging events with bad time but it can annoy users
	public static final int LCE_ClockAdjustmentDenied = 24;
	public static final int LCE_LockCommFail = 25;
	// time can only move forward, so you cannot change your time to match a 2nd device with a behind clock if already used one device
	public static final int LCE_DateMovedBackwards = 26;

	/**
	 * Returns the constant's name without the LCE_ prefix, e.g. 14 gives "MACFail".
	 */
	public static String ToString(int v)
	{
		switch (v) {
			case LCE_OK: return "OK";
            case LCE_WrongSize: return "WrongSize";
            case LCE_InconsistentRead: return "InconsistentRead";
            case LCE_EncKeyNotFound: return "EncKeyNotFound";
            case LCE_EncKeyCorrupt: return "EncKeyCorrupt";
            case LCE_UnprogrammedLock: return "UnprogrammedLock";
            case LCE_Denied: return "Denied";
            case LCE_ChallengeExpired: return "ChallengeExpired";
            case LCE_WrongContentType: return "WrongContentType";
            case LCE_DuplicateMessage: return "DuplicateMessage";
            case LCE_WrongMasterKeyID: return "WrongMasterKeyID";
            case LCE_MalformedKeySector: return "MalformedKeySector";
            case LCE_NeedTimeFromKnob: return "NeedTimeFromKnob";
            case LCE_AuthOutOfDateRange: return "AuthOutOfDateRange";
            case LCE_MACFail: return "MACFail";
            case LCE_CommandNotSupported: return "CommandNotSupported";
            case LCE_AssertFail: return "AssertFail";
            case LCE_WriteEventFail: return "WriteEventFail";
            case LCE_InvalidArgument: return "InvalidArgument";
            case LCE_NoRandKey: return "NoRandKey";
            case LCE_OldEncKeyExpired: return "OldEncKeyExpired";
            case LCE_InvalidDateTime: return "InvalidDateTime";
            case LCE_KnobClockStopped: return "KnobClockStopped";
            case LCE_NoKnobSecret: return "NoKnobSecret";
            case LCE_ClockAdjustmentDenied: return "ClockAdjustmentDenied";
            case LCE_LockCommFail: return "LockCommFail";
            case LCE_DateMovedBackwards: return "DateMovedBackwards";
		    // The int is widened to long before formatting. So 27 gives "unknown 0x1b", while -1
		    // gives "unknown 0xffffffffffffffff" because of sign extension.
		    default: return "unknown 0x" + Long.toHexString(v);
		}
	}
}
