/*
 * Encodes and decodes the two unencrypted handshake messages of a secure session and authenticates
 * them with a truncated AES-CMAC keyed by the shared key. A message is one type byte, then
 * variable-length metadata, then a 16-byte random value, then a 12-byte MAC. The metadata length
 * is whatever remains after the fixed parts. Session fills the fields and calls create to send,
 * and it calls verify on what it receives. getMetadata reads the metadata without any MAC check.
 */
package com.dormerex.standalone.securemsg;

import com.dormerex.standalone.crypto.AesCipher;
import com.dormerex.standalone.crypto.AesCmac;

import static com.dormerex.standalone.Util.cat;
import static com.dormerex.standalone.Util.concatMany;
import static com.dormerex.standalone.Util.constantTimeCompare;
import static com.dormerex.standalone.Util.isAllZero;
import static com.dormerex.standalone.Util.slice;
import static com.dormerex.standalone.securemsg.Session.macSize;
import static com.dormerex.standalone.securemsg.Session.minMetaSize;

/*---[ Internal ]------------------------------------------------------------------------------------------------------*/

class HandshakeMsg {
    /**
     * Size of the random value each side contributes; Session derives its keys from two of these.
     */
    private static final int randSize = 16;

    byte msgType;
    byte[] metadata, rand;

    /**
     Decode a handshake message and verify the CMAC.
     Layout: type byte + metadata + 16-byte rand + 12-byte MAC

     @throws SecureMsgEx if the signature doesn't match
     */
    static HandshakeMsg verify(byte[] raw, byte[] key) throws SecureMsgEx {
        // Rejects null and anything shorter than the type byte plus one metadata byte plus the
        // rand and the MAC.
        if (raw == null || raw.length < 1 + minMetaSize + randSize + macSize) {
            throw new SecureMsgEx("malformed handshake message");
        }

        // Metadata length is inferred from the total. For a 42-byte message the MAC starts at 30
        // and the rand at 14, so the metadata is bytes 1..13.
        final int macSizeStart = raw.length - macSize;
        final int msgBodySize = macSizeStart - randSize;
        final int metadataSize = msgBodySize - 1;

        final int metadataStart = 1;
        final int randStart = metadataStart + metadataSize;
        final int randEnd = randStart + randSize;

        HandshakeMsg msg = new HandshakeMsg();
        msg.msgType = raw[0];
        msg.metadata = slice(raw, metadataStart, randStart);
        msg.rand = slice(raw, randStart, randEnd);

        // The MAC covers everything before it: the type byte, the metadata and the rand.
        byte[] signedMsg = slice(raw, 0, randEnd);
        byte[] mac = slice(raw, randEnd);

        // Checked before the MAC, so an all-zero rand is rejected even when it is correctly
        // signed.
        if (isAllZero(msg.rand)) {
            throw new SecureMsgEx("begin rand is all zeros");
        }
        if (!constantTimeCompare(mac, aesCmacTruncated(new AesCipher(key), signedMsg))) {
            throw new SecureMsgEx(SecureMsgEx.ErrWrongSharedSecret);
        }
        return msg;
    }

    static byte[] getMetadata(byte[] raw) {
        if (raw == null || raw.length < 1 + minMetaSize + randSize + macSize) {
            throw new SecureMsgEx("malformed handshake message");
        }

        final int macSizeStart = raw.length - macSize;
        final int msgBodySize = macSizeStart - randSize;
        final int metadataSize = msgBodySize - 1;

        final int metadataStart = 1;
        final int randStart = metadataStart + metadataSize;

        return slice(raw, metadataStart, randStart);
    }

    byte[] create(byte[] key) {
        // Rejects fields that verify could not split back correctly: metadata under one byte or a
        // rand that is not 16 bytes. Type Unknown is also refused.
        if (msgType == MsgType.Unknown || metadata.length < minMetaSize || rand.length != randSize) {
            throw new SecureMsgEx("invalid fields");
        }
        byte[] signedMsg = concatMany(new byte[]{msgType}, metadata, rand);
        AesCipher aesCipher = new AesCipher(key);
        byte[] mac = aesCmacTruncated(aesCipher, signedMsg);
        return cat(signedMsg, mac);
    }

    /**
     * Handshakes carry only the first 12 bytes of the CMAC.
     */
    static byte[] aesCmacTruncated(AesCipher cipher, byte[] msg) {
        byte[] cmac = AesCmac.cmac(cipher, msg);
        return slice(cmac, 0, macSize);
    }
}
