package com.dormerex.standalone.crypto;

/**
 * Whole blocks are chained through the cipher. The final block is masked with a subkey derived
 * from the encryption of an all-zero block.
 */
public class AesCmac
{
    public static final int MACSize = 16;

    private static void xor(byte[] dest, byte[] src2, int offset2, int len)
    {
        for (int i=0; i < len; i++)
            dest[i] ^= src2[offset2+i];
    }

    /**
     * Shifts the whole array left one bit in place. Returns 0x87 if the top bit of a[0] fell off
     * and 0 otherwise, for the caller to xor into the last byte.
     */
    private static byte shiftLeftOneBit(byte[] a)
    {
        int bit = 0;
        // overflow bit needs to be shifted into the next byte to the left,
        // starting at the byte on the right

        for (int i=a.length-1; i >= 0; i--) {
            int b = a[i]&0xff; //isolate as integer
            a[i] = (byte)((bit|(b<<1)));  //overflow bit already assigned
            bit = b>>7;  // isolate overflow bit for next
        }

        return (byte)((bit&1)*0x87); // return 0x87 or 0
    }

    private static byte[] createK0(AesCipher cipher)
    {
        byte[] K0 = new byte[AesCipher.BlockSize];
        // generate K0 sub key - encrypt a buffer of all zeros using our key
        // K0 used directly for last block if complete, K1 if partial
        cipher.encryptBlock(K0);

        // if the high bit (msb) was shifted out, we need to xor in 0x87
        K0[K0.length-1] = (byte)(shiftLeftOneBit(K0) ^ K0[K0.length-1]);

        return K0;
    }

    private static void createK1(byte[] subkey)
    {
        // create K1 subkey from K0
        // K1 used if the last block is partial, K0 if full
        subkey[subkey.length-1] = (byte)(shiftLeftOneBit(subkey) ^ subkey[subkey.length-1]);
    }

    public static byte[] cmac(AesCipher cipher, byte[] message)
    {
        byte[] MAC = new byte[MACSize]; // all zeros, initially. Len = AES block size =16;

        int lastPartialSize, pos=0;
        // Stops while at least one byte lies beyond the block, so the last block, full or partial,
        // always goes to the final step. Example: 32 bytes loops once and leaves 16; 20 bytes
        // loops once and leaves 4.
        while (message.length >= pos+1+AesCipher.BlockSize) {
            xor(MAC, message, pos, AesCipher.BlockSize);  // xor bytes into whole MAC
            cipher.encryptBlock(MAC);
            pos += AesCipher.BlockSize;
        }

        if (pos < message.length) {
            lastPartialSize = message.length-pos;
            xor(MAC, message, pos, lastPartialSize);  // xor bytes into whole MAC
        } else
            lastPartialSize = 0;

        // An empty message gives lastPartialSize 0 and takes the padded K1 path, with 0x80 at
        // MAC[0]. createK1 changes K in place.
        byte[] K = createK0(cipher);

        // now do any remaining block
        if (lastPartialSize < AesCipher.BlockSize) {
            // we have to use the subkey K1
            createK1(K);
            xor(MAC, K, 0, AesCipher.BlockSize);

            // set the terminator bit right after the last message byte
            MAC[lastPartialSize] ^=0x80;
        } else
            // we have to use the subkey K0
            xor(MAC, K, 0, AesCipher.BlockSize);

        // do last encrypt
        cipher.encryptBlock(MAC);

        return MAC;
    }


}
