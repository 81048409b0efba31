/*
 * Single-method callback that takes a timeout and returns an Ndef.
 */
package com.dormerex.cyberaccess.nfc.nfc_cyberlock;

import android.nfc.tech.Ndef;

public interface NfcFreshTagWaiter {
    Ndef waitFreshTag(long timeout);
}
