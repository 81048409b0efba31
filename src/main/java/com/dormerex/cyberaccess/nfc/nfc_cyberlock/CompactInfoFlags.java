/*
 * Distinct single-bit values 1 through 16, so each can be tested or combined with bitwise
 * operators in a flags byte.
 */
package com.dormerex.cyberaccess.nfc.nfc_cyberlock;

public class CompactInfoFlags {
    static public final int cpiFlagIsPadlock = 1;
    static public final int cpiFlagCanAdjustDrift = 2;
    static public final int cpiFlagCanUseOldEncKeys = 4;
    static public final int cpiFlagChallengeIncluded = 8;
    static public final int cpiFlagAlreadySentTimeToLock = 16;
}
