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
			case 0: return "OK";
            case 1: return "WrongSize";
            case 2: return "InconsistentRead";
            case 3: return "EncKeyNotFound";
            case 4: return "EncKeyCorrupt";
            case 5: return "UnprogrammedLock";
            case 6: return "Denied";
            case 7: return "ChallengeExpired";
            case 8: return "WrongContentType";
            case 9: return "DuplicateMessage";
            case 10: return "WrongMasterKeyID";
            case 11: return "MalformedKeySector";
            case 12: return "NeedTimeFromKnob";
            case 13: return "AuthOutOfDateRange";
            case 14: return "MACFail";
            case 15: return "CommandNotSupported";
            case 16: return "AssertFail";
            case 17: return "WriteEventFail";
            case 18: return "InvalidArgument";
            case 19: return "NoRandKey";
            case 20: return "OldEncKeyExpired";
            case 21: return "InvalidDateTime";
            case 22: return "KnobClockStopped";
            case 23: return "NoKnobSecret";
            case 24: return "ClockAdjustmentDenied";
            case 25: return "LockCommFail";
            case 26: return "DateMovedBackwards";
		    // The int is widened to long before formatting. So 27 gives "unknown 0x1b", while -1
		    // gives "unknown 0xffffffffffffffff" because of sign extension.
		    default: return "unknown 0x" + Long.toHexString(v);
		}
	}
}
