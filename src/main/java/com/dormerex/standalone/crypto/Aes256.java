/*
 * Restricts the AES block cipher wrapper to 32-byte keys.
 */
package com.dormerex.standalone.crypto;

/**
 * Abstraction for simple AES-256 Encryption Only
 */
public class Aes256 extends AesCipher
{
    public static final int KeySize = 32;

    public Aes256(byte[] secretKey)
    {
        super(secretKey);
        // Runs after super, so a 16-byte key builds a cipher, then throws.
        if (secretKey.length != KeySize)
            throw new IllegalArgumentException("wrong aes-256 key size: "+secretKey.length);

    }

}
