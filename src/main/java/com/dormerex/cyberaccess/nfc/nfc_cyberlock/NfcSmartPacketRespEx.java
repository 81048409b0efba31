/*
 * IOException subtype that carries only a message string.
 */
package com.dormerex.cyberaccess.nfc.nfc_cyberlock;

import java.io.IOException;

public class NfcSmartPacketRespEx extends IOException {
    public NfcSmartPacketRespEx(String s) {
        super(s);
    }
}
