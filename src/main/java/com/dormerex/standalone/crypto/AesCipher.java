package com.dormerex.standalone.crypto;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

/**
 * Abstraction for simple AES Encryption Only.
 * Enforces 16-byte blocks for AES
 */
public class AesCipher
{
    public static final int BlockSize = 16;

    private final Cipher cipher;

    /**
     * Uses AES/ECB/NoPadding in encrypt mode only, with each 16-byte block encrypted on its own.
     * CTR and CMAC are built on top of it. A key length the provider rejects surfaces as a
     * RuntimeException.
     */
    public AesCipher(byte[] secretKey)
    {
        SecretKeySpec key = new SecretKeySpec(secretKey, "AES");

        try {
            cipher = Cipher.getInstance("AES/ECB/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, key);
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        } catch (NoSuchPaddingException e) {
            throw new RuntimeException(e);
        } catch (InvalidKeyException e) {
            throw new RuntimeException(e);
        }

    }

    /**
     * Encrypts exactly one 16-byte block in place. Any other length throws
     * IllegalArgumentException, and the single Cipher instance is reused for every block.
     */
    public void encryptBlock(byte[] block)
    {
        if (block.length != BlockSize)
            throw new IllegalArgumentException("given block is wrong size");

        try {
            byte[] out = cipher.doFinal(block);
            if (out.length != BlockSize)
                throw new AssertionError("aes write output size");

            // Arrays copy out to original
            System.arraycopy(out, 0, block, 0, BlockSize);

        } catch (IllegalBlockSizeException e) {
            throw new RuntimeException(e);
        } catch (BadPaddingException e) {
            throw new RuntimeException(e);
        }
    }


    /**
     * Example: ...05 ff ff becomes ...06 00 00. An all-0xff block wraps to all zeros.
     */
    static void incrementCounter(byte[] ctrBlock)
    {
        // big-endian increment of the counter block, carrying into the bytes on the left
        for (int x=ctrBlock.length-1; x >= 0; x--)
            if (ctrBlock[x] != (byte)0xff)
            {
                ctrBlock[x] = (byte)(ctrBlock[x]+1); // increment, overflow will look negative
                return;
            } else
                ctrBlock[x]=0;
    }

    /**
     * @param CTR   iv
     * @param out   inplace in/out
     * @param offset start of the data within out
     * @param size   number of bytes to process
     */
    @SuppressWarnings("ConstantConditions")
    public void CTR(byte[] CTR, byte[] out, int offset, int size)
    {
        // The IV is copied, so the caller's CTR array is left unchanged, and it must hold at least
        // 16 bytes. Only out[offset..offset+size) is changed, and the same call both encrypts and
        // decrypts.
        byte[] CTR_temp = new byte[BlockSize];
        byte[] keyStream = new byte[BlockSize];

        // Starting at BlockSize forces a fresh key-stream block before the first byte. With size
        // 0, no block is encrypted.
        int keystreamPos=BlockSize;  // always assume we need a new keyStream block

        System.arraycopy(CTR, 0, CTR_temp, 0, BlockSize);

        for (int i=0; i < size; i++)
        {
            if (keystreamPos==BlockSize)
            {
                // Phase 1: fill keyStream with the current IV
                System.arraycopy(CTR_temp, 0, keyStream, 0, BlockSize);

                //Phase 2: Encrypt the IV in place to get the next key-stream block
                encryptBlock(keyStream);

                //Phase 3: increment IV
                incrementCounter(CTR_temp);
                keystreamPos = 0; // start at the beginning of the new key-stream block
            }

            // xor to encrypt or decrypt
            out[offset+i] ^= keyStream[keystreamPos++];

        }
    }
}
