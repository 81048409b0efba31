/*
 * Runs one NfcSession on its own thread and fits its commands to the reader's poll-and-reply
 * rhythm. The service feeds a one-slot mailbox under this object's monitor: READ BINARY polls
 * arrive through readyForNextCommand, UPDATE BINARY messages through handleResponseAsync, and
 * close aborts. The thread waits on that mailbox before sending each frame, and again for the
 * reader's Confirm.
 */
package com.dormerex.cyberaccess.nfc.hce_service;

import com.dormerex.cyberaccess.nfc.NfcCmdCode;
import com.dormerex.cyberaccess.nfc.NfcSession;
import com.dormerex.cyberaccess.nfc.ProcessNfcCommunication;

import java.io.IOException;

class DormerexHCEThread extends java.lang.Thread implements NfcCommandSender {
    public DormerexHCEThread(ReaderMessage m, DormerexHCEService svc, ProcessNfcCommunication pnc) {
        initial = m;
        service = svc;
        communication = pnc;
    }

    /**
     * A mailbox entry is either a reader response from UPDATE BINARY or a poll from READ BINARY
     * that permits one outgoing frame.
     */
    private static class ThreadMsg {
        ReaderMessage response;
        boolean canSendCommand;
    }

    /**
     * Being an IOException lets the abort pass through doNfcCommand and the session code up to
     * run, which drops it silently.
     */
    private static class StopEx extends IOException {
        StopEx() {
            super("session aborted");
        }
    }

    // called by the service; wakes the session thread
    synchronized public void handleResponseAsync(ReaderMessage m) {
        // nextMessage is a single slot, so an unread message is overwritten by the next one.
        nextMessage = new ThreadMsg();
        nextMessage.response = m;
        notify();
    }

    synchronized public void close() {
        stop = true;
        notify();
    }

    synchronized public void readyForNextCommand() {
        nextMessage = new ThreadMsg();
        nextMessage.canSendCommand = true;
        notify();
    }

    /**
     * A stop takes priority over a pending message. A 2000 ms wait that brings neither a message
     * nor a stop also aborts with StopEx, ending the session.
     */
    synchronized private ThreadMsg waitForMessage() throws StopEx {
        while (true) {
            ThreadMsg m = nextMessage;
            if (m != null || stop) {
                if (stop)
                    throw new StopEx();
                nextMessage = null;
                return m;
            }
            try {
                wait(2000L);
                if (nextMessage == null && stop == false)
                    throw new StopEx();
            } catch (InterruptedException ex) {
            }
        }
    }

    // separate thread
    @Override
    public void run() {
        try {
            // Outgoing sequence numbers continue from the reader's first message: initial seq 5
            // makes the first command 6, which the reader must confirm with 6. Byte arithmetic
            // wraps 127 to -128 on both sides.
            lastSeqNum = initial.seqNum;
            NfcSession session = new NfcSession(this, communication);
            session.executeSession(initial.code, initial.payload);
            sendFinished();
        } catch (StopEx ex) {
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    private void sendFinished() throws IOException {
        ReaderMessage m = new ReaderMessage();
        ++lastSeqNum;
        m.code = NfcCmdCode.Finished;
        m.seqNum = lastSeqNum;
        ThreadMsg resp = waitForMessage();
        // If the reader sends a response instead of a poll, Finished is dropped; no confirmation
        // is awaited for Finished.
        if (!resp.canSendCommand)
            return;
        service.sendMessageToReader(m);
    }

    @Override
    public byte[] doNfcCommand(NfcCmdCode reqType, byte[] payload) throws IOException {
        String errPrefix = "when sending " + reqType.name() + ":";
        ReaderMessage m = new ReaderMessage();
        ++lastSeqNum;
        m.code = reqType;
        m.seqNum = lastSeqNum;
        m.payload = payload;
        // Each command needs two messages in order: a poll, then a Confirm carrying the sequence
        // number just sent. Anything else throws IOException.
        ThreadMsg resp = waitForMessage();
        if (!resp.canSendCommand)
            throw new IOException(errPrefix + "out-of-sync while waiting for canSendCommand");
        service.sendMessageToReader(m);
        resp = waitForMessage();
        if (resp.response == null)
            throw new IOException(errPrefix + "out-of-sync while waiting for response");
        if (resp.response.code != NfcCmdCode.Confirm)
            throw new IOException(errPrefix + " expected Confirm but got " + resp.response.code.name());
        if (resp.response.seqNum != lastSeqNum)
            throw new IOException(errPrefix + " resp seqNum mismatch");
        return resp.response.payload;
    }

    private final ProcessNfcCommunication communication;
    private boolean stop;
    private final ReaderMessage initial;
    private ThreadMsg nextMessage;
    private final DormerexHCEService service;
    private byte lastSeqNum;
}
