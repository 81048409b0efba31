package com.dormerex.standalone.crypto;

import com.dormerex.standalone.generated.EncMessageHeader;
import com.dormerex.standalone.generated.LCMessageTypes;

public class CryptoMsg {

    private static final int headerSize = EncMessageHeader.totalStructureSize;
    private static final int macSize = AesCmac.MACSize;

    /**
     * The challenge is both the CTR IV and the first 16 header bytes the MAC covers. In the
     * output, the MAC then replaces it.
     */
    public static byte[] createMsg(Aes256 masterKey, byte[] cleartext, int contentType, long extra, byte[] challenge)
    {
        if (challenge.length != AesCmac.MACSize)
            throw new IllegalArgumentException("wrong challenge size");

        if (cleartext.length > 0xffff - headerSize)
            throw new IllegalArgumentException("payload too large");

        // Must fit the 4-byte extra field at header offset 20.
        if (extra < 0 || extra > 0xffffffffL)
            throw new IllegalArgumentException("extra is not 32bit unsigned");

        //alloc full size
        byte[] outFullMsg = new byte[cleartext.length + headerSize];

        EncMessageHeader hdr = new EncMessageHeader();

        // for mac computations, the header begins with the challenge
        System.arraycopy(challenge, 0, hdr.mac, 0, AesCipher.BlockSize);

        hdr.contentType = contentType;

        // however it's encoded in the message as the total including header
        hdr.msgSize = headerSize + cleartext.length;
        hdr.extra = extra;

        // Copy header to out of buffer
        hdr.writeFieldsToExistingArray(outFullMsg, 0);

        // copy clear text as payload
        System.arraycopy(cleartext, 0, outFullMsg, headerSize, cleartext.length);

        // The MAC is computed after this step over the header plus the payload as sent, which is
        // ciphertext when encrypted.
        if (shouldEncrypt(contentType))
        {
            // conditionally encrypt payload, leaving header cleartext
            masterKey.CTR(challenge, outFullMsg, headerSize, cleartext.length);
        }

        // at the last possible minute, we do the mac compute
        byte[] mac = AesCmac.cmac(masterKey, outFullMsg);
        // mac is always cleartext whether encrypted or not
        System.arraycopy(mac, 0, outFullMsg, 0, mac.length);

        return outFullMsg;
    }

    /**
     * Example: 130 (0x82) is encrypted, 5 is not.
     */
    static boolean shouldEncrypt(int contentType)
    {
        // the high bit of the content type marks an encrypted payload
        //noinspection RedundantIfStatement
        if ((contentType & LCMessageTypes.CT_encrypted_) != 0)
            return true;
        return false;
    }
}
