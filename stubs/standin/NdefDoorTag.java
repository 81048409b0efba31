// Stand-in: a door's NDEF tag. Its cached message offers a challenge for the door id; the phone
// writes back a signed PaRespondChallenge, which the door checks with the account's key (ch) and
// answers with Confirm, or with ErrCorruptCommand when the frame or the MAC is wrong.
package standin;

import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.Tag;
import android.nfc.tech.TagTechnology;

import com.dormerex.standalone.Util;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Arrays;

public class NdefDoorTag extends TagStandin {
    private final byte[] doorId;
    private final byte[] key;
    private final byte[] commId = new byte[4];
    private final byte[] challenge = new byte[16];
    private NdefMessage current;

    /** What the door got from the phone once the reply checked out. */
    public boolean opened;
    public int serverId;
    public String commSerial;

    public NdefDoorTag(byte[] doorId, byte[] key) {
        this.doorId = doorId;
        this.key = key;
        SecureRandom r = new SecureRandom();
        r.nextBytes(commId);
        r.nextBytes(challenge);
    }

    public Tag tag() {
        byte[] p = new byte[32];   // [0] status 0 = challenge follows
        System.arraycopy(commId, 0, p, 4, 4);
        System.arraycopy(doorId, 0, p, 11, 4);
        System.arraycopy(challenge, 0, p, 16, 16);
        NdefMessage cached = new NdefMessage(NdefRecord.createUri("https://door.invalid/nfc"),
                record(0xAA, 1, p));
        current = cached;
        return makeTag(new byte[] {4, 1, 2, 3, 4, 5, 6}, new int[] {TagTechnology.NDEF},
                new android.os.Bundle[] {ndefExtras(cached, 4)});
    }

    static NdefRecord record(int code, int seq, byte[] payload) {
        byte[] f = new byte[payload.length + 4];
        f[0] = (byte) code;
        f[1] = (byte) seq;
        System.arraycopy(payload, 0, f, 2, payload.length);
        Util.uint16_to_LE(Util.Crc16(f, 0, f.length - 2), f, f.length - 2);
        return new NdefRecord(NdefRecord.TNF_UNKNOWN, null, null, f);
    }

    @Override
    public NdefMessage ndefRead(int handle) {
        return current;
    }

    @Override
    public int ndefWrite(int handle, NdefMessage msg) {
        byte[] f = msg.getRecords()[0].getPayload();
        boolean ok = f.length == 72 && f[0] == 0x02 && Util.Crc16(f, 0, f.length) == 0
                && Arrays.equals(Arrays.copyOfRange(f, 18, 22), commId)
                && Arrays.equals(Arrays.copyOfRange(f, 30, 34),
                        new byte[] {doorId[3], doorId[2], doorId[1], doorId[0]});
        if (ok) {
            byte[] mac = Util.hmac_sha256(key, Util.cat(challenge, Arrays.copyOfRange(f, 18, 70)));
            ok = Arrays.equals(Arrays.copyOfRange(mac, 0, 16), Arrays.copyOfRange(f, 2, 18));
        }
        if (ok) {
            opened = true;
            serverId = Util.uint16_from_LE(f, 26) | Util.uint16_from_LE(f, 28) << 16;
            int end = 34;
            while (end < 70 && f[end] != 0) end++;
            commSerial = new String(f, 34, end - 34, StandardCharsets.UTF_8);
        }
        current = new NdefMessage(record(ok ? 0xC0 : 0xE2, f.length > 1 ? f[1] : 0, new byte[0]));
        return 0;
    }
}
