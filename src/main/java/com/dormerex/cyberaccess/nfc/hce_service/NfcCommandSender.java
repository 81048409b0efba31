/*
 * One coded command and its payload go in and the reply payload comes out; DormerexHCEThread
 * implements it.
 */
package com.dormerex.cyberaccess.nfc.hce_service;

import com.dormerex.cyberaccess.nfc.NfcCmdCode;

import java.io.IOException;

public interface NfcCommandSender {
    byte[] doNfcCommand(NfcCmdCode reqType, byte[] payload) throws IOException;
}
