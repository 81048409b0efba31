package com.dormerex.cyberaccess.nfc.nfc_cyberlock;

import com.dormerex.standalone.Util;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/*
 Provides the send-receive mechanics for Smart Packets

 Implementation notes:

    (1) Smart Packet:
            ncPktType (16bit) LE
            seqnum    (8bit, wraps at 255,1)
            reserved  (8bit)
            <smart packet's payload>
            crc16 of all prior fields, CRC-LE appended to the end

*/

class NfcSmartPacketSender
{
    /** The NfcCyberLockComm object for send/receive operations.
     */
    private final NfcCyberLockComm lockComm;

    /** The sequence number of the previous Smart Packet sent.
     *  seqnum can be any value besides 0; it is incremented with each sendSmartPacket()
     */
    private int lastSeqNum;

    /**
     * The same flag is passed to lockComm.setDebug in the constructor, so it switches logging on
     * at both layers.
     */
    private static final boolean DEBUG = false;

    /** Poll interval while waiting for a response.
     */
    private final static int pollRateMillis = 10;

    /** 128 bytes max for a single chunk
     * */
    private final static int chunkMaxSize = 128;

    /** Buffer collecting the chunks of a response; pre-allocated once.
     */
    private final byte[] recvBuf;
    /** Num bytes received in the total response so-far.
     *  The next to-be received chunks will be appended at this offset into recvBuf.
     *  Updated by readResponse() and readResponseChunk().
     */
    private int nReceived;


    NfcSmartPacketSender(final NfcCyberLockComm _lockComm)
    {
        lockComm = _lockComm;

        // seqnum can be any byte besides 0x0; start from the clock
        lastSeqNum = (byte)(System.currentTimeMillis() & 0xFF);

        // A single response can hold at most 4096 bytes; readResponseChunk throws "response too
        // large" past that.
        recvBuf = new byte[4096];
        lockComm.setDebug(DEBUG);
    }

    private static void sleep(final int millis)
    {
        // The interrupt is swallowed, so polling loops still run until their own timeouts.
        try { Thread.sleep(millis); }
        catch (final InterruptedException e) { }
    }

    /** Increment seqnum, skipping 0x0.
     */
    private void incrementSeqNum()
    {
        // Wraps 255 to 0 and then bumps it to 1, so the sequence runs 254, 255, 1, 2 and 0 is
        // never sent.
        lastSeqNum = (lastSeqNum + 1) & 0xFF;
        if (lastSeqNum == 0x00) lastSeqNum = 1;
    }

    private void debugPrint(final String s)
    {
        if (DEBUG) System.out.println(s);
    }

    /************** SEND SEQUENCE *****************/

    /** Use a simple 8-bit crc.
     * */
    private byte quickCrc8(final byte[] data)
    {
        // Only bytes 0..2 are covered, and byte 3 receives the result. This lets a sync block be
        // built in place and checked the same way when read.
        final int crc16 = Util.Crc16(data, 0, 3);
        // Keeps bits 4..11 of the 16-bit CRC, so 0xABCD gives 0xBC.
        return (byte) ((crc16 >> 4) & 0xFF);
    }

    private byte invertCrc(final byte crc8)
    {
        // Blocks written by the lock carry the inverted CRC. readSyncBlock tells the writer apart
        // by whether byte 3 matches the plain or the inverted value.
        return (byte)((~crc8) & 0xFF);
    }

    /** Write one chunk of the Smart Packet to the wire
     */
    private void sendChunk(final byte[] chunkByteArray, final int chunkOffset,
                           final boolean lastChunk) throws NfcIOException
    {
        // Phase 1: Write chunk data to the 'chunk area' in the lock's RX Buffer
        int chunkIndex = chunkOffset / 32;
        // The offset travels as a one-byte index of 32-byte units. It must be a multiple of 32, no
        // higher than 255 * 32 = 8160.
        if (((chunkOffset % 32) != 0) || (chunkIndex > 255))
            throw new IllegalArgumentException("invalid chunk offset");
        if (chunkByteArray.length == 0)
            throw new IllegalArgumentException("empty chunk");
        lockComm.writeChunkData(chunkByteArray);

        // Phase 2: Write Sync Block to the lock
        final byte[] syncBlock = new byte[4];
        syncBlock[0] = 0x00; /*  syncCmdCode */
        syncBlock[1] = (byte)(chunkIndex & 0xFF);
        // The size is sent minus one in the low 7 bits so that 1..128 fits, and bit 7 flags the
        // last chunk. A full last chunk of 128 bytes encodes as 0xFF.
        syncBlock[2] = (byte)(chunkByteArray.length - 1);
        if (lastChunk) syncBlock[2] |= (byte)0x80;
        // The plain, non-inverted CRC marks this block as written by this side.
        syncBlock[3] = quickCrc8(syncBlock);

        lockComm.writeSyncBlock(syncBlock);

        // The delay scales at about 0.13 ms per byte, so 128 bytes waits 16 ms. Chunks of up to 38
        // bytes fall under the 5 ms floor.
        final int waitMillis = (int) (chunkByteArray.length * 0.13f);
        sleep((waitMillis < 5) ? 5 : waitMillis);
    }

    // cmd alone, no payload
    private void doSendNoPayload(final NfcSmartPacket pkt) throws IOException
    {
        // Byte 0 must be nonzero, because readSyncBlock reads a zero there as a chunk sync ('C')
        // instead of a no-payload command ('N').
        if (pkt.seqNum == 0) throw new IllegalArgumentException("zero seqNum");

        // payload is never sent
        final byte[] rawSpket = new byte[4];
        // The whole command fits in the 4-byte sync block: seqNum in byte 0, ptype LE in bytes
        // 1..2, CRC in byte 3. No chunk data is written.
        rawSpket[0] = (byte) pkt.seqNum;

        // Phase 1: Write commandBytes[] to the lock's RX Buffer
        // not needed

        // Phase 2: Write Sync Block to the lock
        Util.uint16_to_LE(pkt.ptype, rawSpket, 1);
        // quickCrc8 reads bytes 0..2, so ptype must already be in place.
        rawSpket[3] = quickCrc8(rawSpket);

        lockComm.writeSyncBlock(rawSpket);
    }

    // cmd with payload
    private void doSendWithPayload(final NfcSmartPacket pkt) throws IOException
    {
        // this is a Smart Packet
        final byte[] rawSpket = new byte[6 + pkt.payload.length];
        // Layout is ptype LE (0..1), seqNum (2), reserved (3, left 0), payload, then CRC16 LE. A
        // 10-byte payload gives 16 bytes.
        Util.uint16_to_LE(pkt.ptype, rawSpket, 0);
        rawSpket[2] = (byte) pkt.seqNum;

        System.arraycopy(pkt.payload, 0, rawSpket, 4, pkt.payload.length);

        // crc over header and payload
        int crcOffset = 4 + pkt.payload.length;
        // The CRC covers header and payload. readResponse checks responses framed this way by
        // expecting a CRC of zero over everything, trailing CRC included.
        int crc16 = Util.Crc16(rawSpket, 0, crcOffset);
        Util.uint16_to_LE(crc16, rawSpket, crcOffset);

        // One chunk suffices when the payload is at most 122 bytes (122 + 6 = 128).
        if (rawSpket.length <= chunkMaxSize)
        {
            sendChunk(rawSpket, 0, true);
        }
        else
        {
            // chunk the dataSlice
            int cOffset = 0;
            // The buffer is reused for full 128-byte chunks, and only a shorter final chunk gets a
            // new array. For example, 300 bytes go out as 128, 128, 44 at offsets 0, 128, 256.
            byte[] b = new byte[chunkMaxSize];
            while (cOffset < rawSpket.length)
            {
                int chunkLen = Math.min(rawSpket.length - cOffset, chunkMaxSize);
                if (b.length != chunkLen)
                    b = new byte[chunkLen];
                System.arraycopy(rawSpket, cOffset, b, 0, chunkLen);
                final boolean isLast = (cOffset + chunkLen == rawSpket.length);
                // cOffset advances by 128, so it stays a multiple of 32 as sendChunk requires.
                sendChunk(b, cOffset, isLast);
                cOffset += chunkLen;
            }
        }
    }


    /************** READ SEQUENCE *****************/

    private static class SyncBlock
    {

        /**
         * 'N' and 'C' are never read from byte 0. They are inferred from a plain-CRC block,
         * meaning this side's own block has not been replaced yet.
         */
        private final static char synInvalid = '!';
        private final static char synCmdNoPayload = 'N';
        private final static char synCmdChunk = 'C';
        private final static char synRespChunk = 'R';
        private final static char synProcessing = 'p';
        private final static char synRespChunkConsumed = 'A';

        // valid syncblock types
        char type;

        /* Response Chunk fields
         */
        int chunkOffset;
        int chunkSize;
        boolean isLast;

    }; // internal class SyncBlock

    /** throws NfcIOException if
     *   (a) connection is lost
     *   (b) somehow otherwise cannot read a syncblock
     *
     * returns
     *   a SyncBlock with the parsed type; '!' if it is invalid or corrupted
     *
     */
    private SyncBlock readSyncBlock() throws NfcIOException
    {
        final SyncBlock chunkBlock = new SyncBlock();

        // read the 4-byte syncblock
        final byte[] rawSyncblock = lockComm.readSyncBlock();

        // Byte 3 shows who wrote the block: an inverted CRC means the lock, a plain CRC means this
        // side.
        final byte crc8 = quickCrc8(rawSyncblock);
        final byte invcrc8 = invertCrc(crc8);

        // validate crc
        if (rawSyncblock[3] == invcrc8)
        {
            // parse fields
            switch ((char) (rawSyncblock[0] & 0xFF))
            {
                case SyncBlock.synProcessing:
                    chunkBlock.type = SyncBlock.synProcessing;
                    break;
                case SyncBlock.synRespChunk:
                    chunkBlock.type = SyncBlock.synRespChunk;
                    // This mirrors sendChunk's encoding: a 32-byte offset index, size minus one in
                    // bits 0..6, and the last flag in bit 7.
                    chunkBlock.chunkOffset = (rawSyncblock[1] & 0xFF) * 32; // chunkOffset is some multiple of 32 bytes
                    chunkBlock.chunkSize = (rawSyncblock[2] & 0x7F) + 1;
                    chunkBlock.isLast = ((rawSyncblock[2] & 0x80) != 0);
                    break;
                case SyncBlock.synRespChunkConsumed:
                    chunkBlock.type = SyncBlock.synRespChunkConsumed;
                    break;
                default:
                    chunkBlock.type = SyncBlock.synInvalid;
            }
        }
        else if (rawSyncblock[3] == crc8)
        {
            if (rawSyncblock[0] == 0x00)
                chunkBlock.type = SyncBlock.synCmdChunk;
            else
                chunkBlock.type = SyncBlock.synCmdNoPayload;
        }
        else
        {
            // corrupted syncblock
            chunkBlock.type = SyncBlock.synInvalid;
        }

        return chunkBlock;
    }

    private void acknowledgeResponseChunk() throws NfcIOException
    {
        final byte[] sync = new byte[4];
        // It is written with the inverted CRC, so if it is read back before the lock overwrites
        // it, readSyncBlock parses it as 'A'.
        sync[0] = 'A';
        sync[1] = 'A';
        sync[2] = 'A';
        sync[3] = invertCrc(quickCrc8(sync));

        lockComm.writeSyncBlock(sync);
    }


    /** This obtains the chunkData by reading the response chunk bytes and appending them to
     *    recvBuf
     * */
    private void readResponseChunk(final SyncBlock rlBlock) throws NfcIOException
    {
        // read the next response chunk
        if (rlBlock.chunkOffset != nReceived)
            throw new NfcIOException("wrong chunk offset in response");
        // Chunks must arrive in order with no gaps (checked just above) and must fit in recvBuf.
        if (nReceived + rlBlock.chunkSize > recvBuf.length)
            throw new NfcIOException("response too large");

        final byte[] rlData = lockComm.readChunkData(rlBlock.chunkSize);

        System.arraycopy(rlData, 0, recvBuf, nReceived, rlBlock.chunkSize);
        nReceived += rlBlock.chunkSize;
    }


    /**
     * The first chunk after a command may take 1250 ms, but the lock must report 'p' within 250
     * ms. The clock restarts at the first 'p'. Later chunks get 500 ms.
     */
    private SyncBlock waitForResponseChunk(final boolean waitForProcessing) throws NfcIOException
    {
        final int waitMillis;
        boolean isProcessing = false;
        NfcIOException lastEx = null;
        SyncBlock rsBlock = null;

        long startTimeMillis = System.currentTimeMillis();
        if (waitForProcessing)
        {
            // wait for response to start after command is sent
            waitMillis = 1250;
        }
        else
        {
            // wait for remaining chunks to arrive in response (after the first chunk has arrived)
            waitMillis = 500;
        }
        for(;;)
        {
            sleep(pollRateMillis);
            try
            {
                rsBlock = readSyncBlock();
            }
            catch (final NfcIOException nfcIOException)
            {
                lastEx = nfcIOException;

                // A connection loss aborts right away so that sendSmartPacket can reconnect. Other
                // read errors keep polling until the timeout.
                if (lastEx.connectionLost) throw lastEx;
                debugPrint("waitForResponseChunk: " + lastEx.toString());
                rsBlock = null;
            }

            final long elapsedMillis = System.currentTimeMillis() - startTimeMillis;
            if (rsBlock != null)
            {
                if (rsBlock.type == SyncBlock.synRespChunk)
                {
                    // success
                    debugPrint("waitForResponseChunk: success after " + elapsedMillis + "ms");
                    return rsBlock;
                }
                if (rsBlock.type == SyncBlock.synProcessing)
                {
                    // the lock has started processing the command;
                    //   restart the timeout from here
                    if ((!isProcessing) && (waitForProcessing)) {
                        debugPrint("processing took " + elapsedMillis);
                        startTimeMillis = System.currentTimeMillis();
                    }
                    isProcessing = true;
                }
            }

            // check for timeout
            if (waitForProcessing && !isProcessing && (elapsedMillis > 250))
                throw new NfcIOException("command did not start processing");

            if (elapsedMillis >= waitMillis) break;
        }

        debugPrint("waitForResponseChunk: timeout");

        // On timeout, the last read error is reported in preference to the generic message.
        if (lastEx != null) throw lastEx;

        // invalid or unexpected chunk seen
        throw new NfcIOException("wrong SyncBlock observed: " + rsBlock.type);
    }

    /** We have already sent the command to the lock; waiting for the reply...
     *
     */
    private NfcSmartPacket readResponse() throws NfcIOException
    {
        // Resets for each response, so chunks from an earlier exchange are never reused.
        nReceived = 0;
        boolean expectProcessing = true; // after sending the command; the first response that comes back is expected to be synProcessing

        for(;;)
        {
            final SyncBlock rsBlock = waitForResponseChunk(expectProcessing);
            readResponseChunk(rsBlock);

            // A chunk that is not the last gets acknowledged below so the lock moves on to the
            // next one.
            if (rsBlock.isLast)
            {
                // CRC over the data together with its trailing LE CRC comes out as zero when the
                // data is intact.
                if (Util.Crc16(recvBuf, 0, nReceived) != 0)
                {
                    Util.printHex(Arrays.copyOfRange(recvBuf, 0, nReceived));
                    throw new NfcIOException("response crc fail");
                }

                // dispatch
                final NfcSmartPacket recvPacket = new NfcSmartPacket();
                recvPacket.ptype = Util.uint16_from_LE(recvBuf, 0);
                recvPacket.seqNum = recvBuf[2] & 0xFF;
                if (recvPacket.seqNum == 0) throw new NfcIOException("zero response seqNum");
                // Drops the 4-byte header and the 2-byte CRC.
                recvPacket.payload = new byte[nReceived - 6];
                System.arraycopy(recvBuf, 4, recvPacket.payload, 0, recvPacket.payload.length);
                return recvPacket;
            }

            // still waiting for next chunk
            acknowledgeResponseChunk();

            expectProcessing = false; // setup for waiting for remaining response (which may or may not come)
        }
    }

    private NfcSmartPacket validateResponse(final NfcSmartPacket responsePkt, final NfcSmartPacket requestPkt) throws NfcSmartPacketRespEx
    {
        // A resend reply must carry the original request's seqNum as well.
        if (responsePkt.seqNum != requestPkt.seqNum) throw new NfcSmartPacketRespEx("smart packet seqNum mismatch");
        switch (responsePkt.ptype)
        {
            case NfcSmartPacketType.SPT_Confirm:
                break;

            case NfcSmartPacketType.SPT_ErrorMsg:
                final String s = new String(responsePkt.payload, StandardCharsets.UTF_8);
                throw new NfcSmartPacketRespEx(String.format("SPT 0x%X failed: %s", requestPkt.ptype, s));

            case NfcSmartPacketType.SPT_LockLCError:
                // The payload's first byte holds the LC error code.
                final int errCode = responsePkt.payload[0] & 0xFF;
                throw new NfcSmartPacketRespEx(
                        String.format("SPT 0x%X failed: LCError 0x%02X", requestPkt.ptype, errCode));

            // Falls through to the error in default unless the request was a resend request. In
            // that case it is returned, and sendSmartPacket then sends the full packet again.
            case NfcSmartPacketType.SPT_ErrSmartPacketNotReceived:
                if (requestPkt.ptype == NfcSmartPacketType.SPT_SmartResendResponse)
                    break;

            default:
                throw new NfcSmartPacketRespEx(
                        String.format("SPT 0x%X failed: wrong response ptype 0x%X", requestPkt.ptype, responsePkt.ptype));
        }

        return responsePkt;
    }

    private NfcSmartPacket sendSmartPacketNoRetry(final NfcSmartPacket pkt) throws IOException
    {
        // An empty payload is sent as the sync block alone; anything else goes through chunks.
        if (pkt.payload.length == 0)
            doSendNoPayload(pkt);
        else
            doSendWithPayload(pkt);

        final NfcSmartPacket response = readResponse();
        validateResponse(response, pkt);

        return response;
    }

    /** Send a Smart Packet to the lock; through the NfcCyberLockComm object.
     *
     *  This supports retries for connection loss (if possible) and ignoring Smart Read errors
     *  I.e. this does a simplified kind of "session stream".
     *
     */
    NfcSmartPacket sendSmartPacket(final NfcSmartPacket pkt) throws IOException
    {
        // The seqNum is assigned once per call. Every retry reuses it so the lock can match resend
        // requests to the original command.
        incrementSeqNum();
        pkt.seqNum = lastSeqNum;

        debugPrint(String.format("sendSmartPacket 0x%X, seq 0x%X, paylen %d",
                pkt.ptype, pkt.seqNum, pkt.payload.length));

        // by default, on the first try we send a new. if that fails, we from then
        //   on send a SPT_SmartResendResponse based on "no payload"
        boolean doSendNext = true;
        boolean doConnect = false;
        IOException lastEx = null;
        // Allows five attempts in total, counting the first. A failed reconnect also uses one up.
        final int numRetries = 5;
        for (int i = 0; i < numRetries; i++) {
            if (i > 0) debugPrint("attempt " + (i+1) + "; lastEx " + lastEx);

            /* reconnect first if the last failure was a connection loss;
               then either send the command itself or ask the lock to
               resend its response with SPT_SmartResendResponse.
            */

            if (doConnect) {
                try
                {
                    sleep(100);
                    lockComm.reconnect();
                    doConnect = false;
                } catch (final IOException x) {
                    lastEx = x;
                    continue;
                }
            }

            try {
                if (doSendNext)
                {
                    // Cleared before sending, so any failure turns the next attempt into a resend
                    // request instead of a duplicate command.
                    doSendNext = false;
                    return sendSmartPacketNoRetry(pkt);
                }

                // retry
                final NfcSmartPacket srrPkt = new NfcSmartPacket(NfcSmartPacketType.SPT_SmartResendResponse, null);
                srrPkt.seqNum = pkt.seqNum;
                final NfcSmartPacket resentPkt = sendSmartPacketNoRetry(srrPkt);

                // SPT_ErrSmartPacketNotReceived indicates that we need to do a full
                //   send again ("doSendNext") because the lock hasn't received the request yet.
                if (resentPkt.ptype == NfcSmartPacketType.SPT_ErrSmartPacketNotReceived)
                {
                    doSendNext = true;  // send the full request again
                    continue;
                }

                return resentPkt;
            }
            catch (final NfcIOException nfcIOException) {
                lastEx = nfcIOException;
            }

            debugPrint(lastEx.toString());
            // Only a connection loss triggers a reconnect on the next attempt.
            doConnect = ((NfcIOException) lastEx).connectionLost;
        }

        // exhausted the attempts
        throw lastEx;
    }
}
