/*
 * IOException that also carries an ISO error code and a connection-lost flag.
 */
package com.dormerex.cyberaccess.nfc.nfc_cyberlock;

import java.io.IOException;

public class NfcIOException extends IOException {
    public int isoErrCode;
    public boolean connectionLost;

    public NfcIOException(String err) { super(err); }
}
