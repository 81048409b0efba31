// Stand-in: a CyberLock reached over NFC-V (ISO 15693 with NXP SRAM commands). It keeps the sync
// block (16) and the SRAM chunk area (17..), runs the smart-packet exchange of the phone's
// NfcSmartPacketSender, and answers GetCompactInfo, knob info 0xFF20 and lock info 0xE201 (as
// CyberLockBlue), AdjustKnobClock, SetKnobClock (the server's signed clock message, checked as
// CyberLockBlue does), SendTimeToLock, GetChallenge and PhoneOpen. The open request must carry a
// valid AES-256 CMAC under the lock's key over the current challenge; then the lock opens.
package standin;

import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.Tag;
import android.nfc.TransceiveResult;
import android.nfc.tech.NfcV;
import android.nfc.tech.TagTechnology;
import android.os.Bundle;

import com.dormerex.cyberaccess.nfc.nfc_cyberlock.CompactInfo;
import com.dormerex.standalone.Util;
import com.dormerex.standalone.generated.LCDateTime;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.time.LocalDateTime;
import java.util.Arrays;

public class NfcVLockTag extends TagStandin {
    private final byte[] uid = {(byte) 0xE0, 4, 1, 2, 3, 4, 5, 6};
    private final byte[] serial;
    private final long keyId;
    private final byte[] key;
    public LocalDateTime clock;
    public int batteryMv = 3000;
    private boolean timeSent;
    private byte[] challenge;
    private final byte[] sync = new byte[4];
    private final byte[] sram = new byte[128];
    private final byte[] rx = new byte[2048];
    private byte[] lastReply;
    /** How many times the lock opened. */
    public int opens;

    public NfcVLockTag(byte[] serial, long keyId, byte[] key, LocalDateTime clock) {
        this.serial = serial;
        this.keyId = keyId;
        this.key = key;
        this.clock = clock;
    }

    public Tag tag() {
        NdefMessage cached = new NdefMessage(NdefRecord.createUri("https://lock.invalid/nfc"),
                NdefDoorTag.record(0xC2, 1, serial));
        Bundle v = new Bundle();
        v.putByte(NfcV.EXTRA_RESP_FLAGS, (byte) 0);
        v.putByte(NfcV.EXTRA_DSFID, (byte) 0);
        return makeTag(uid, new int[] {TagTechnology.NFC_V, TagTechnology.NDEF},
                new Bundle[] {v, ndefExtras(cached, 102)});
    }

    @Override
    public TransceiveResult transceive(int handle, byte[] r, boolean raw) {
        boolean nxp = r.length > 2 && r[2] == 4 && ((r[1] & 0xff) == 0xD2 || (r[1] & 0xff) == 0xD3);
        int at = nxp ? 3 : 2;
        // A request whose UID does not match gets an error answer here, whereas an ISO 15693 tag
        // in addressed mode does not answer a request addressed to another UID, so the reader
        // would see no response.
        if (r.length < at + 9 || r[0] != 0x20 || !Arrays.equals(Arrays.copyOfRange(r, at, at + 8), uid))
            return answer(1, 0x0F);
        int block = r[at + 8] & 0xff;
        switch (r[1] & 0xff) {
            case 0x20:
                return block == 16 ? answer(0, sync) : answer(1, 0x10);
            case 0x21:
                if (block != 16) return answer(1, 0x10);
                System.arraycopy(r, at + 9, sync, 0, 4);
                onSyncWritten();
                return answer(0, new byte[0]);
            case 0xD2:
                return block == 17 ? answer(0, Arrays.copyOf(sram, 4 * (r[at + 9] + 1))) : answer(1, 0x10);
            case 0xD3:
                if (block != 17) return answer(1, 0x10);
                System.arraycopy(r, at + 10, sram, 0, 4 * (r[at + 9] + 1));
                return answer(0, new byte[0]);
            default:
                return answer(1, 0x01);
        }
    }

    private static TransceiveResult answer(int flags, int errCode) {
        return new TransceiveResult(0, new byte[] {(byte) flags, (byte) errCode});
    }

    private static TransceiveResult answer(int flags, byte[] data) {
        return new TransceiveResult(0, Util.cat(new byte[] {(byte) flags}, data));
    }

    private static byte crc8(byte[] b) {
        return (byte) (Util.Crc16(b, 0, 3) >> 4);
    }

    /** The phone wrote the sync block: a whole command, or one chunk of a smart packet. */
    private void onSyncWritten() {
        if (sync[3] != crc8(sync)) return;   // not a phone block (e.g. its 'A' acknowledgement)
        if (sync[0] != 0) {
            handle(Util.uint16_from_LE(sync, 1), sync[0] & 0xff, new byte[0]);
            return;
        }
        int off = (sync[1] & 0xff) * 32, len = (sync[2] & 0x7f) + 1;
        System.arraycopy(sram, 0, rx, off, len);
        if ((sync[2] & 0x80) == 0) return;
        int n = off + len;
        if (Util.Crc16(rx, 0, n) != 0) return;   // corrupt: the phone asks for a resend
        handle(Util.uint16_from_LE(rx, 0), rx[2] & 0xff, Arrays.copyOfRange(rx, 4, n - 2));
    }

    private void handle(int ptype, int seq, byte[] p) {
        if (ptype == 0xFF39) {   // SmartResendResponse
            if (lastReply != null && (lastReply[2] & 0xff) == seq) post(lastReply);
            else reply(0xFF3A, seq, new byte[0]);
            return;
        }
        switch (ptype) {
            case 0xE017: reply(0xFF02, seq, compactInfo()); break;
            case 0xE007: {   // AdjustKnobClock: absolute time on a stopped clock, else drift
                LCDateTime t = LCDateTime.FromBytes(p, 0);
                int drift = (short) Util.uint16_from_LE(p, 22);
                clock = drift == 0 ? LocalDateTime.of(t.yearsSince96 + 1996, t.mon, t.day, t.hour, t.min, t.sec)
                        : clock.plusSeconds(drift);
                timeSent = false;
                reply(0xFF02, seq, new byte[0]);
                break;
            }
            case 0xFF20: reply(0xFF02, seq, CyberLockBlue.knobInfo(serial, true, clock, batteryMv)); break;
            case 0xE201: reply(0xFF02, seq, CyberLockBlue.lockInfo(serial, keyId, new byte[5])); break;
            case 0xE008: {   // SetKnobClock: the server's clock message, signed over the challenge
                int err = CyberLockBlue.checkSigned(p, 8, challenge, keyId, key);
                challenge = null;
                if (err != 0) {
                    reply(0xFF06, seq, new byte[] {(byte) err});
                    break;
                }
                clock = CyberLockBlue.signedClock(p);
                timeSent = false;
                reply(0xFF02, seq, new byte[0]);
                break;
            }
            case 0xE006: timeSent = true; challenge = null; reply(0xFF02, seq, new byte[0]); break;
            case 0xE202:
                challenge = new byte[16];
                new SecureRandom().nextBytes(challenge);
                reply(0xFF02, seq, challenge);
                break;
            case 0xE206:
                if (CyberLockBlue.checkSigned(p, 6, challenge, keyId, key) == 0) {
                    opens++;
                    challenge = null;
                    reply(0xFF02, seq, new byte[0]);
                } else {
                    reply(0xFF04, seq, "open request rejected".getBytes(StandardCharsets.UTF_8));
                }
                break;
            default: reply(0xFF04, seq, "unsupported".getBytes(StandardCharsets.UTF_8));
        }
    }

    private byte[] compactInfo() {
        CompactInfo ci = new CompactInfo();
        ci.knobSerial = serial;
        ci.clock.yearsSince96 = clock.getYear() - 1996;
        ci.clock.mon = clock.getMonthValue();
        ci.clock.day = clock.getDayOfMonth();
        ci.clock.hour = clock.getHour();
        ci.clock.min = clock.getMinute();
        ci.clock.sec = clock.getSecond();
        ci.clock.pad = batteryMv & 0xff;
        ci.battMvHigh8bits = batteryMv >> 8;
        ci.encKeyIDPrimary = keyId;
        ci.flags = 2 | (timeSent ? 0x10 : 0) | (challenge != null ? 8 : 0);
        ci.ratchetYearsSince96 = 24;   // 2020-01-01
        ci.ratchetMonth = 1;
        ci.ratchetDay = 1;
        if (challenge != null) ci.challenge = challenge;
        return ci.ToBytes();
    }

    private void reply(int ptype, int seq, byte[] payload) {
        byte[] pk = new byte[payload.length + 6];
        Util.uint16_to_LE(ptype, pk, 0);
        pk[2] = (byte) seq;
        System.arraycopy(payload, 0, pk, 4, payload.length);
        Util.uint16_to_LE(Util.Crc16(pk, 0, pk.length - 2), pk, pk.length - 2);
        lastReply = pk;
        post(pk);
    }

    /** Puts a one-chunk reply in SRAM and signals 'R' with the lock's (inverted) check byte. */
    private void post(byte[] pk) {
        System.arraycopy(pk, 0, sram, 0, pk.length);
        sync[0] = 'R';
        sync[1] = 0;
        sync[2] = (byte) ((pk.length - 1) | 0x80);
        sync[3] = (byte) ~crc8(sync);
    }
}
