/*
 * Drives one door-opening exchange over an NDEF tag. openDoor first checks that a server, a
 * schedule list, a holiday list and a time estimate are available. On a success status in the
 * challenge, it builds a signed reply through ProcessNfcCommunication and hands it to doCommand.
 * doCommand writes the reply as a single record framed with a CRC16, reads the tag's answer back
 * and requires a Confirm code. makeRespondToPacket advances the sequence number in the shared
 * ProcessNfcCommunication, and recvResponse checks that same number, so the packet must be built
 * before the reply is read.
 */
package com.dormerex.cyberaccess.nfc;

import android.nfc.FormatException;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.tech.Ndef;

import com.dormerex.common.data_classes.HolidayData;
import com.dormerex.common.data_classes.ItemData;
import com.dormerex.common.data_classes.ScheduleData;
import com.dormerex.common.data_classes.ServerData;
import com.dormerex.common.should_not_need_edit.I18N;
import com.dormerex.cyberaccess.R;
import com.dormerex.cyberaccess.WorkerThread;
import com.dormerex.standalone.Util;

import java.io.IOException;
import java.time.LocalDateTime;
import java.util.ArrayList;

import org.json.JSONException;

public class NfcDoorCommunication {
    private final ProcessNfcCommunication communication;
    private final String NfcDoorName;
    /**
     * Used for both the write and the read-back, so it must already be connected when openDoor
     * runs, as Ndef I/O requires.
     */
    private final Ndef tag;

    public NfcDoorCommunication(ProcessNfcCommunication communication, String name, Ndef tech) {
        this.communication = communication;
        NfcDoorName = name;
        tag = tech;
    }

    /**
     * Expects the status at byte 0, a four-byte device ID at bytes 4 to 7 and a 16-byte challenge
     * at bytes 16 to 31, so the challenge needs at least 32 bytes. A missing server, schedule
     * list, holiday list or time estimate ends the call with a message and no tag I/O.
     */
    public void openDoor(byte[] challenge, ItemData door) throws IOException, JSONException {

        ServerData currentServer = communication.getServerData(door.server, door.account, door.user);
        if(currentServer == null) {
            communication.showNfcMessage(I18N._T(R.string.could_not_find_server));
            return;
        }
        String CommId = communication.getCommID();
        ArrayList<ScheduleData> schedules = communication.getSchedule(currentServer, door);
        if(schedules == null) {
            communication.showNfcMessage(I18N._T(R.string.schedule_not_found));
            return;
        }
        ArrayList<HolidayData> holidays = communication.getHolidays(currentServer);
        // A null result, for example after a reboot since the last sync, is handled below like
        // missing holidays and reported as expired access.
        LocalDateTime adjustedTime = communication.getAccurateDateTime(currentServer.address, currentServer.accountName, currentServer.issuedName);
        if (holidays != null && adjustedTime != null)
        {

            byte paChallengeStatus = challenge[0];

            switch (paChallengeStatus) {
                case 0: { // success
                    // copy the device ID and the challenge out of the packet
                    byte[] commid = new byte[4];
                    int challenge_len = 16;
                    // Example: a 32-byte packet yields commid from bytes 4..7 and challenge_commid
                    // from bytes 16..31. Bytes 1..3 and 8..15 are not read here.
                    int offset = 16;
                    System.arraycopy(challenge, 4, commid, 0, 4);
                    byte[] challenge_commid = new byte[16];
                    System.arraycopy(challenge, offset, challenge_commid, 0, challenge_len);


                    // Builds the 70-byte framed packet and advances the shared sequence number
                    // that recvResponse later compares against.
                    byte[] response = communication.makeRespondToPacket(commid, challenge_commid, currentServer, CommId, NfcDoorName);

                    doCommand(NfcCmdCode.PaRespondChallenge, response);

                    try {
                        // Waits one second after the confirmed reply before returning; an
                        // interrupt only cuts the wait short.
                        Thread.sleep(1000);
                    }
                    catch (InterruptedException ex) {
                    }
                    break;
                }
                // Status 2 needs no reply, so nothing is sent and no message is shown.
                case 2: { // already verified
                    break;
                }
                default: { // failure
                    // Any other status is passed to PaError, which turns it into readable text for
                    // the message.
                    communication.showNfcMessage(I18N._T(R.string.complete_challenge_failed, WorkerThread.PaError.getErrorString(paChallengeStatus)));
                }
            }
        } else { // expired server
            communication.showNfcMessage(I18N._T(R.string.access_expired));
        }
    }

    /**
     * cmd supplies only the name used in error text; the command byte itself must already be at
     * the start of data. Any reply code other than Confirm becomes an IOException, including the
     * error codes that recvResponse lets through.
     */
    private NfcResponse doCommand(NfcCmdCode cmd, byte[] data) throws IOException {
        String cmdName = cmd.name();
        sendCommand(data);
        NfcResponse response = recvResponse(cmdName);
        if(response.code != NfcCmdCode.Confirm) {
            throw new IOException(cmdName + ": expected confirm but got " + response.code.name());
        }
        return response;
    }

    private void sendCommand(byte[] data) throws IOException{
        // frame = data followed by its CRC16, little-endian
        byte[] frame = new byte[data.length + 2];
        System.arraycopy(data, 0, frame, 0, data.length);
        // Example: 68 bytes of data give a 70-byte frame, with the CRC16 of bytes 0..67 stored low
        // byte first at 68 and 69.
        Util.uint16_to_LE(Util.Crc16(frame, 0, data.length), frame, data.length);
        NdefRecord rec = new NdefRecord(
                NdefRecord.TNF_UNKNOWN,
                null,
                null,
                frame);
        NdefMessage msg = new NdefMessage(rec);
        try {
            tag.writeNdefMessage(msg);
        }
        catch (FormatException ex) {
            throw new IOException(ex);
        }
    }

    /**
     * Expected payload layout is a code byte, a sequence byte, the payload, then a two-byte CRC.
     * The CRC16 computed over the whole buffer, trailer included, must come out zero.
     */
    public static NfcResponse parseResponseRecord(NdefRecord rec, String cmdName) throws IOException {
        short tnf = rec.getTnf();
        if (tnf != NdefRecord.TNF_UNKNOWN)
            throw new IOException(cmdName + ": response record is not TNF_UNKNOWN: " + tnf);

        byte[] buf = rec.getPayload();
        // Four bytes is the smallest accepted reply: code, sequence and CRC, with an empty
        // payload.
        if (buf.length < 4)
            throw new IOException(cmdName + ": response too small");

        byte respCode = buf[0];
        // A code byte of 0 is rejected as corrupt even when the CRC matches.
        if (buf[0] == 0 || Util.Crc16(buf, 0, buf.length) != 0)
            throw new IOException(cmdName + ": corrupt response");

        NfcResponse response = new NfcResponse();
        response.code = NfcCmdCode.fromByte(respCode);
        if (response.code == null) {
            int codeValue = buf[0] & 0xff;
            throw new IOException(cmdName + ": unknown response code 0x" + Integer.toHexString(codeValue));
        }
        response.seqNum = buf[1];
        // Example: a 10-byte buffer gives a 6-byte payload taken from bytes 2..7, leaving out the
        // CRC at 8 and 9.
        response.payload = new byte[buf.length - 4];
        System.arraycopy(buf, 2, response.payload, 0, response.payload.length);

        return response;
    }


    /**
     * Reads whatever NDEF message the tag holds at this moment and requires exactly one record.
     */
    private NfcResponse recvResponse(String cmdName) throws IOException {
        NdefMessage msg = null;
        try {
            msg = tag.getNdefMessage();
        } catch (FormatException e) {
            throw new IOException(e);
        }

        if (msg == null)
            throw new IOException(I18N._T(R.string.could_not_get_ndef));

        NdefRecord recs[] = msg.getRecords();

        if (recs.length != 1)
            throw new IOException(cmdName + ": response has wrong number of NDEF records");

        NfcResponse response = parseResponseRecord(recs[0], cmdName);
        // Only these two errors are thrown here; other error codes are returned, and doCommand
        // rejects them as not Confirm.
        if (response.code == NfcCmdCode.ErrCannotParseCommand || response.code == NfcCmdCode.ErrCorruptCommand) {
            throw new IOException(cmdName + ": command failed: " + response.code.name());
        }
        // Checked after parsing, so a reply with a good CRC but a stale sequence byte still fails.
        communication.verifySequenceNumber(response.seqNum, cmdName);
        return response;
    }
}
