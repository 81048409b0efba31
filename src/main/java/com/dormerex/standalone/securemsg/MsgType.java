package com.dormerex.standalone.securemsg;

import static com.dormerex.standalone.securemsg.Session.macSize;

/**
 * Used to differentiate message types before knowing their contents.
 * (We still need to check MAC)
 */
public class MsgType {
    public static final byte Unknown = 0;
    public static final byte Handshake1 = 1;
    public static final byte Handshake2 = 2;
    public static final byte EncryptedMessage = 3;

    /** @return one of the MsgTypes above. Can be Unknown */
    public static byte getMessageType(byte[] raw) {
        // Nothing that is only MAC-sized or shorter can be a message, so it is reported as
        // Unknown.
        if (raw == null || raw.length <= macSize) {
            return Unknown;
        }
        byte msgType = raw[0];
        // Only type bytes 1..3 are recognised. Every other value, including bytes read as
        // negative, maps to Unknown.
        return msgType >= Handshake1 && msgType <= EncryptedMessage ? msgType : Unknown;
    }

    /** Handshake messages are unencrypted, so their metadata can be read before the session
     * processes them. The MAC is not checked here.
     * @return The metadata in the handshake message
     */
    public static byte[] getHandshakeMetadata(byte[] msg) {
        // Only the type byte is checked here. HandshakeMsg.getMetadata still applies its own
        // length check.
        if (msg.length > macSize &&
                (msg[0] == Handshake1 || msg[0] == Handshake2)) {
            return HandshakeMsg.getMetadata(msg);
        }
        throw new SecureMsgEx("not a handshake message");
    }
}
