/*
 * Builds lock command frames and parses response frames. Each frame is a command code, a sequence
 * number, the payload and a little-endian CRC16 trailer, and outgoing frames are wrapped in a
 * single TNF_UNKNOWN NDEF record. Responses can arrive as raw NDEF bytes, an NdefMessage or a
 * record, and each form narrows down to the byte-array overload, which checks length, code and
 * CRC.
 */
package com.dormerex.cyberaccess.nfc.nfc_cyberlock;

import android.nfc.FormatException;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;

import com.dormerex.cyberaccess.nfc.NfcCmdCode;
import com.dormerex.cyberaccess.nfc.NfcResponse;
import com.dormerex.standalone.Util;

import java.io.IOException;

public class DormerexNdefBuilder {

    public static NdefMessage makeCommandNDEF(final NfcCmdCode cmdCode, final byte seqNum, final byte[] payLoad)
    {
        final byte[] payload = makeCommand(cmdCode, seqNum, payLoad);
        final NdefRecord r = new NdefRecord(NdefRecord.TNF_UNKNOWN, null, null, payload);
        return new NdefMessage(r);
    }

    public static byte[] makeCommand(final NfcCmdCode cmdCode, final byte seqNum, final byte[] payLoad)
    {
        // Four bytes of framing surround the payload; for example, a 3-byte payload gives a 7-byte
        // frame with the payload at 2..4 and the CRC at 5..6.
        final byte[] cmd = new byte[payLoad.length + 4];
        cmd[0] = cmdCode.code;
        cmd[1] = seqNum;

        System.arraycopy(payLoad, 0, cmd, 2, payLoad.length);
        // The CRC covers every byte before the trailer, so it is computed after the payload copy.
        Util.uint16_to_LE(Util.Crc16(cmd, 0, cmd.length - 2), cmd, cmd.length - 2);

        return cmd;
    }

    public static NfcResponse parseResponse(final byte[] rawResponse) throws IOException
    {
        if (rawResponse.length < 4) throw new IOException("response too small");
        // Util.Crc16 over the whole frame, trailer included, must give zero, as it does for a
        // frame built like makeCommand's; a zero code byte is rejected too.
        if ((rawResponse[0] == 0) || (Util.Crc16(rawResponse, 0, rawResponse.length) != 0))
        {
            System.out.println(Util.bytesToHex(rawResponse));
            throw new IOException("corrupt response");
        }

        final NfcResponse response = new NfcResponse();
        response.code = NfcCmdCode.fromByte(rawResponse[0]);
        if (response.code == null) throw new IOException("unknown response code 0x" + Integer.toHexString(rawResponse[0] & 0xFF));
        response.seqNum = rawResponse[1];

        // The payload excludes the two header bytes and the two CRC bytes, so a 4-byte frame
        // yields an empty payload.
        response.payload = new byte[rawResponse.length - 4];
        System.arraycopy(rawResponse, 2, response.payload, 0, response.payload.length);
        return response;
    }

    public static NfcResponse parseResponse(final NdefMessage ndefMsg) throws IOException
    {
        // Only the first TNF_UNKNOWN record is parsed, and any later records are ignored.
        for (final NdefRecord r : ndefMsg.getRecords())
            if (r.getTnf() == NdefRecord.TNF_UNKNOWN) return parseResponse(r);
        throw new IOException("NdefMessage contains no TNF_UNKNOWN records");
    }

    public static NfcResponse parseResponse(final NdefRecord ndefRecord) throws IOException
    {
        final short tnf = ndefRecord.getTnf();
        if (tnf != NdefRecord.TNF_UNKNOWN) throw new IOException("response record is not TNF_UNKNOWN: " + tnf);
        return parseResponse(ndefRecord.getPayload());
    }

    public static NfcResponse parseResponseFromNDEF(final byte[] rawBytes) throws IOException
    {
        final NdefMessage resp;
        try {
            resp = new NdefMessage(rawBytes);
        } catch (final FormatException e) {
            // FormatException is rewrapped so that every parse path fails with IOException.
            throw new IOException("malformed NDEF message bytes:" + e.toString());
        }
        return parseResponse(resp);
    }

}
