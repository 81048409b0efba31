/*
 * Sends ISO 15693 block read and write requests to an NfcV tag, plus the nxpReadSRAM and
 * nxpWriteSRAM requests, which carry the NXP manufacturer code. Each request is built in a shared
 * buffer. cmdBegin writes the flags byte, the command code, an optional manufacturer code and,
 * unless selectTag has succeeded, the 8-byte tag UID. cmdAdd appends arguments, and cmdSend
 * transmits, checks the response flags and size, and returns the data without its flag byte.
 * Lost-tag failures close the connection and mark the exception, and reconnect then provides a new
 * connection in addressed mode.
 */
package com.dormerex.cyberaccess.nfc.nfc_cyberlock;

import android.nfc.TagLostException;
import android.nfc.tech.Ndef;
import android.nfc.tech.NfcV;

import java.io.IOException;

public class ISO15693 {
    private static final byte REQ_FLAG_SUB_CARRIER = 0x01;
    private static final byte REQ_FLAG_HIGH_DATA = 0x02;
    private static final byte REQ_FLAG_INVENTORY = 0x04;
    private static final byte REQ_FLAG_EXTENDED = 0x08;

    private static final byte REQ_FLAG_SELECT = 0x10;
    private static final byte REQ_FLAG_ADDRESSED = 0x20;
    private static final byte REQ_FLAG_OPTION = 0x40;

    private static final byte RESP_FLAG_EXTENDED = 0x08;

    private static final byte RESP_FLAG_NO_ERROR = 0x00;

    private static final byte NXP_ManufacturerCode = 0x04;

    boolean DEBUG;

    /**
     * Bytes per block, supplied by the caller; read sizes, write length checks and padding all
     * derive from it.
     */
    public final int BlockSize;
    private final byte[] tagUID;

    private final NfcFreshTagWaiter freshTagWaiter;
    private NfcV conn;
    /**
     * True only after selectTag succeeds, when requests carry the select flag instead of the UID.
     * reconnect and a failed selectTag leave it false.
     */
    private boolean selectedMode;

    private boolean closed;

    public ISO15693(NfcV c, int blockSize, NfcFreshTagWaiter waiter) {
        conn = c;
        BlockSize = blockSize;
        // A whole request must fit in 512 bytes, or building it throws an index exception.
        cmdBuf = new byte[512];
        tagUID = c.getTag().getId();
        freshTagWaiter = waiter;
        // Addressed-mode requests embed this UID, so exactly 8 bytes are required.
        if (tagUID.length != 8)
            throw new RuntimeException("NfcV tag UID wrong length " + tagUID.length);
    }

    // precondition: may be connected
    // postcondition: either connected or throws
    public void reconnect() throws IOException {
        close();
        Ndef freshTag = freshTagWaiter.waitFreshTag(500L);
        if (freshTag != null) {
            debugPrint("reconnect: fresh NFC Intent was delivered");
            // A fresh tag replaces the connection; otherwise the existing NfcV object is
            // reconnected, which fails if an earlier SecurityException set it to null.
            conn = NfcV.get(freshTag.getTag());
        }
        if (conn == null)
            throw new IOException("tag reconnect failed");
        // connect() may throw SecurityException when the tag was lost
        try {
            conn.connect();
        }
        catch (SecurityException e) {
            conn = null;
            throw new IOException("tag reconnect failed");
        }
        closed = false;
        // A new connection is not selected, so requests fall back to addressed mode with the UID.
        selectedMode = false;
    }

    public void close() {
        if (closed)
            return;
        try {
            // Set before conn.close so that repeated calls do nothing, even when closing throws.
            closed = true;
            conn.close();
        } catch (IOException e) {
            debugPrint("ISO15693 close fail: " + e.toString());
        } catch (SecurityException e) {
            conn = null;
            debugPrint("close SecurityException: " + e.getMessage());
        }
    }

    private void debugPrint(String s) {
        if (DEBUG)
            System.out.println("ISO15693 DEBUG: " + s);
    }

    public void selectTag() throws NfcIOException {
        // Cleared first so that the select request itself is addressed by UID; it is set again
        // only if the tag answers without error.
        selectedMode = false;
        cmdBegin(0x25);
        cmdSend("selectTag", 0);
        selectedMode = true;
    }

    private void cmdBegin(int cmd) {
        cmdBegin(cmd, (byte) 0);
    }

    private void cmdBegin(int cmd, byte manufacturerCode) {
        int flags = selectedMode ? REQ_FLAG_SELECT : REQ_FLAG_ADDRESSED;
        cmdBuf[0] = (byte) flags;
        cmdBuf[1] = (byte) (cmd & 0xff);
        cmdLen = 2;
        // A nonzero manufacturer code follows the command byte and comes ahead of the UID.
        if (manufacturerCode != 0) {
            cmdLen++;
            cmdBuf[2] = manufacturerCode;
        }
        if (selectedMode == false) {
            cmdAdd(tagUID);
        }
    }

    /**
     * Single-byte arguments must be 0 to 255, which also bounds block numbers and encoded block
     * counts.
     */
    private void cmdAdd(int val) {
        if (val < 0 || val > 255)
            throw new IllegalArgumentException("integer is not unsigned 8bit");
        cmdBuf[cmdLen++] = (byte) val;
    }

    private void cmdAdd(byte[] val) {
        System.arraycopy(val, 0, cmdBuf, cmdLen, val.length);
        cmdLen += val.length;
    }

    private byte[] cmdSend(String debug, int expectedSize) throws NfcIOException {
        byte[] cmd = new byte[cmdLen];
        System.arraycopy(cmdBuf, 0, cmd, 0, cmdLen);
        // Resetting to -1 makes a cmdAdd without a new cmdBegin fail with an index error instead
        // of appending to a request already sent.
        cmdLen = -1;
        byte[] ret;
        try {
            ret = conn.transceive(cmd);
        } catch (TagLostException e) {
            close();
            NfcIOException ex = new NfcIOException("tag connection lost");
            ex.connectionLost = true;
            throw ex;
        } catch (IOException ex) {
            throw new NfcIOException("nfc transceive fail: " + ex.toString());
        } catch (SecurityException e) {
            // thrown when the tag was lost
            close();
            conn = null;
            NfcIOException ex = new NfcIOException("tag connection expired");
            ex.connectionLost = true;
            throw ex;
        }
        if (ret.length == 0)
            throw new NfcIOException(debug + ": zero length response");
        // A nonzero flags byte marks an error whose code, in the second byte, is exposed as
        // isoErrCode.
        if (ret[0] != RESP_FLAG_NO_ERROR) {
            if (ret.length < 2)
                throw new NfcIOException(debug + ": response error but no code provided");
            int errCode = ret[1] & 0xff;
            NfcIOException ex = new NfcIOException(debug + ": response error 0x" + Integer.toHexString(errCode));
            ex.isoErrCode = errCode;
            throw ex;
        }
        // expectedSize counts the data after the flag byte. Writes and select pass 0, so only the
        // flag byte may come back; a negative value skips the check.
        if (expectedSize >= 0 && (ret.length - 1) != expectedSize)
            throw new NfcIOException(debug + ": response is wrong size");
        byte[] tmp;
        if (ret.length > 1) {
            tmp = new byte[ret.length - 1];
            System.arraycopy(ret, 1, tmp, 0, tmp.length);
        } else
            tmp = new byte[0];
        return tmp;
    }

    public void writeSingleBlock(int blockNo, byte[] data) throws NfcIOException {
        if (blockNo < 0 || blockNo > 255)
            throw new IllegalArgumentException("invalid block index");
        if (data.length != BlockSize)
            throw new IllegalArgumentException("block size must be " + BlockSize);
        cmdBegin(0x21);
        cmdAdd(blockNo);
        cmdAdd(data);
        cmdSend("writeSingleBlock", 0);
    }

    public void writeMultipleBlocks(int blockStart, byte[] data) throws NfcIOException {
        if (blockStart < 0 || blockStart > 255)
            throw new IllegalArgumentException("invalid block index");
        if (data.length == 0)
            throw new IllegalArgumentException("empty data");
        // Counts are sent minus one: with BlockSize 4, 10 bytes need 3 blocks, so 2 is sent and
        // two zero bytes pad the last block.
        int numBlocks = getNumBlocks(data.length);
        cmdBegin(0x24);
        cmdAdd(blockStart);
        cmdAdd(numBlocks - 1);
        cmdAdd(data);
        cmdAddBlockPadding(data);
        cmdSend("writeMultipleBlocks", 0);
    }

    public byte[] readSingleBlock(int blockNo) throws NfcIOException {
        if (blockNo < 0 || blockNo > 255)
            throw new IllegalArgumentException("invalid block index");
        cmdBegin(0x20);
        cmdAdd(blockNo);
        return cmdSend("readSingleBlock", BlockSize);
    }

    // if result would be too long, then exception will be thrown
    public byte[] readMultipleBlocks(int blockStart, int numBlocks) throws NfcIOException {
        if (blockStart < 0 || blockStart > 255)
            throw new IllegalArgumentException("invalid block index");
        if (numBlocks <= 0)
            throw new IllegalArgumentException("invalid numBlocks");
        cmdBegin(0x23);
        cmdAdd(blockStart);
        cmdAdd(numBlocks - 1);
        // With BlockSize 4, reading 2 blocks expects a 9-byte response and returns 8 bytes.
        return cmdSend("readMultipleBlocks", numBlocks * BlockSize);
    }

    // if result would be too long, then exception will be thrown
    public byte[] nxpReadSRAM(int blockStart, int numBlocks) throws NfcIOException {
        if (blockStart < 0 || blockStart > 255)
            throw new IllegalArgumentException("invalid block index");
        if (numBlocks <= 0)
            throw new IllegalArgumentException("invalid numBlocks");
        // Same layout as readMultipleBlocks, with the NXP manufacturer code inserted after the
        // command byte.
        cmdBegin(0xd2, NXP_ManufacturerCode);
        cmdAdd(blockStart);
        cmdAdd(numBlocks - 1);
        return cmdSend("nxpReadSRAM", numBlocks * BlockSize);
    }

    /**
     * Ceiling division: size 8 gives 2 blocks, size 9 gives 3 and size 0 gives 0.
     */
    public int getNumBlocks(int size) {
        int numBlocks = size / BlockSize;
        if (numBlocks * BlockSize < size)
            numBlocks++;
        return numBlocks;
    }

    private void cmdAddBlockPadding(byte[] data) {
        // Zero-fills from the end of the data to the next block boundary, e.g. 2 bytes for 10
        // bytes in 4-byte blocks.
        int pad = getNumBlocks(data.length) * BlockSize - data.length;
        while (pad-- > 0)
            cmdAdd(0);
    }

    public void nxpWriteSRAM(int blockStart, byte[] data) throws NfcIOException {
        if (blockStart < 0 || blockStart > 255)
            throw new IllegalArgumentException("invalid block index");
        if (data.length == 0)
            throw new IllegalArgumentException("empty data");
        int numBlocks = getNumBlocks(data.length);
        cmdBegin(0xd3, NXP_ManufacturerCode);
        cmdAdd(blockStart);
        cmdAdd(numBlocks - 1);
        cmdAdd(data);
        cmdAddBlockPadding(data);
        cmdSend("nxpWriteSRAM", 0);
    }
    
    private final byte[] cmdBuf;
    private int cmdLen;
}
