/*
 * Moves raw bytes between the phone and the lock over an ISO15693 connection that uses 4-byte
 * blocks. Block 16 is a single sync block used for signaling. Chunk data sits in SRAM starting at
 * block 17, so the two areas never overlap. Writes are size-checked: a chunk may be up to 128
 * bytes, and a sync write must be exactly one block. The public lockData field is shared with
 * callers; NfcLockCommands reads the account, server and user from it.
 */
package com.dormerex.cyberaccess.nfc.nfc_cyberlock;

import android.nfc.tech.NfcV;

import com.dormerex.common.data_classes.ItemData;

import java.io.IOException;

public class NfcCyberLockComm {

    public ItemData lockData;

    private static final byte Type5_NDEF_Message_TLV = 0x03; // per Type 5 Tag spec
    private static final int BlockSize = 4;
    private final static int syncBlockIndex = 16; // first block is for signaling reception from the lock
    private static final byte Type5_TLV_BlockIndex = 0x01;

    private final ISO15693 conn;

    public NfcCyberLockComm(NfcV tag, ItemData lockData, NfcFreshTagWaiter freshTagWaiter) {
        this.lockData = lockData;
        conn = new ISO15693(tag, BlockSize, freshTagWaiter);
    }

    void setDebug(boolean enabled) { conn.DEBUG = enabled; }

    public void reconnect() throws IOException {
        conn.reconnect();
    }

    public void close() {
        conn.close();
    }

    void writeChunkData(byte[] data) throws NfcIOException {
        // 128 bytes is 32 blocks of 4 bytes.
        if (data.length > 128) {
            throw new IllegalArgumentException("chunk too large");
        }

        int block = syncBlockIndex + 1; // data follows the sync block
        conn.nxpWriteSRAM(block, data);
    }
    byte[] readChunkData(int arrLen) throws NfcIOException {
        int block = syncBlockIndex + 1;
        // The caller passes a byte length, which conn.getNumBlocks converts into the number of
        // blocks to read.
        return conn.nxpReadSRAM(block, conn.getNumBlocks(arrLen));
    }

    void writeSyncBlock(byte[] data) throws NfcIOException {
        if (data.length != BlockSize) {
            throw new IllegalArgumentException("invalid signal block");
        }

        conn.writeSingleBlock(syncBlockIndex, data);
    }

    byte[] readSyncBlock() throws NfcIOException {
        return conn.readSingleBlock(syncBlockIndex);
    }
}
