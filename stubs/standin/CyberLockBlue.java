package standin;

import com.dormerex.standalone.DormerexLongId;
import com.dormerex.standalone.Util;
import com.dormerex.standalone.crypto.Aes256;
import com.dormerex.standalone.crypto.AesCmac;

import java.security.SecureRandom;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.Arrays;

/**
 * Stand-in: a CyberLock Blue lock, or with cyberBox a CyberBox (product 0x4A). It advertises its
 * id "L" + 8 hex digits as is when that starts with "L74", else "CybLock" + the id without "L",
 * and answers script packets (Cmd 85, packet type in Param1; answer Param1 0xFF02 + data, or
 * 0xFF06 + LCError code): knob info 0xFF20 (its clock, battery, CyberBox status bits), lock info
 * 0xE201 (its id, key id, account GUID), time to lock 0xE006, clock adjust 0xE007 (drift
 * applied) and set 0xE008 (the server's signed clock message, checked like an open request),
 * challenge 0xE202 (16 random bytes, good for one open request), the
 * open request 0xE206 (checked: key id, AES-CMAC with the lock's AES-256 key over the message
 * with the challenge in place of the MAC, the date range against its clock), open 0xE207 (only
 * after an accepted request; answers the battery in mV), physical state 0xE20F and lock state
 * 0xE010. A lock is a padlock; a CyberBox, once opened, reports its knob turned on the next
 * two polls and then locked again with the key inside.
 */
public class CyberLockBlue extends FramedDevice {
    public final String id;
    private final byte[] longId;
    private final long keyId;
    private final byte[] aesKey, guid;
    private final boolean cyberBox;
    private final SecureRandom random = new SecureRandom();
    /** Seconds the lock's clock runs ahead of UTC. */
    public volatile long clockOffset;
    public volatile int opened;
    private byte[] challenge;
    private boolean granted;
    private int knobTurned;

    public CyberLockBlue(String address, int serial, boolean cyberBox, long keyId, byte[] aesKey, byte[] guid) {
        this(address, String.format("L%08X", serial), serial, cyberBox, keyId, aesKey, guid);
    }

    private CyberLockBlue(String address, String id, int serial, boolean cyberBox, long keyId, byte[] aesKey, byte[] guid) {
        super(address, id.startsWith("L74") ? id : "CybLock" + id.substring(1));
        this.id = id;
        this.longId = longId(cyberBox ? DormerexLongId.CYBERBOX_PRODUCT_ID : 0x4C, 1, 0, serial);
        this.cyberBox = cyberBox;
        this.keyId = keyId;
        this.aesKey = aesKey;
        this.guid = guid;
    }

    private LocalDateTime clock() {
        return LocalDateTime.now(ZoneOffset.UTC).plusSeconds(clockOffset);
    }

    @Override
    protected void onFrame(Frame f) {
        if (f.cmd != 85)
            return;
        byte[] out;
        switch (f.param1) {
            case 0xFF20:
                out = knobInfo(longId, !cyberBox, clock(), cyberBox ? 6000 : 3000);
                if (cyberBox)
                    out[27] = (byte) (knobTurned > 0 ? 0 : 0x70); // key in, locked, door closed
                break;
            case 0xE201:
                out = lockInfo(longId, keyId, guid);
                break;
            case 0xE007:
                clockOffset += (short) Util.uint16_from_LE(f.data, 22);
                out = new byte[0];
                break;
            case 0xE006:
                out = new byte[0];
                break;
            case 0xE008: {
                // The server's clock message: signed like an open request, content type 8, with a
                // KnobAdjustClock (its LCDateTime first) as the body.
                int err = checkSigned(f.data, 8, challenge, keyId, aesKey);
                challenge = null;
                if (err != 0) {
                    reply(f, 0xFF06, new byte[]{(byte) err});
                    return;
                }
                clockOffset = java.time.Duration.between(LocalDateTime.now(ZoneOffset.UTC), signedClock(f.data)).getSeconds();
                out = new byte[0];
                break;
            }
            case 0xE202:
                challenge = new byte[16];
                random.nextBytes(challenge);
                out = challenge.clone();
                break;
            case 0xE206: {
                int err = checkSigned(f.data, 6, challenge, keyId, aesKey);
                if (err == 0)
                    err = inRange(f.data);
                challenge = null;
                if (err != 0) {
                    reply(f, 0xFF06, new byte[]{(byte) err});
                    return;
                }
                granted = true;
                out = new byte[0];
                break;
            }
            case 0xE207:
                if (!granted) {
                    reply(f, 0xFF06, new byte[]{6});
                    return;
                }
                granted = false;
                opened++;
                knobTurned = cyberBox ? 2 : 0;
                out = new byte[2];
                Util.uint16_to_LE(cyberBox ? 6000 : 3000, out, 0);
                break;
            case 0xE20F: // motor locked, knob home
                out = knobTurned > 0 ? new byte[]{0, 0} : new byte[]{1, 1};
                if (knobTurned > 0)
                    knobTurned--;
                break;
            case 0xE010:
                out = new byte[]{0};
                break;
            default:
                reply(f, 0xFF06, new byte[]{15});
                return;
        }
        reply(f, 0xFF02, out);
    }

    /** Knob info 0xFF20 (also NfcVLockTag's): long id, padlock flag, clock, battery in mV. */
    static byte[] knobInfo(byte[] longId, boolean padLock, LocalDateTime c, int batteryMv) {
        byte[] out = new byte[32];
        System.arraycopy(longId, 0, out, 0, 8);
        out[8] = 1;
        out[10] = (byte) (padLock ? 1 : 0);
        out[11] = 1;
        byte[] t = {(byte) (c.getYear() - 1996), (byte) c.getMonthValue(), (byte) c.getDayOfMonth(),
                (byte) c.getHour(), (byte) c.getMinute(), (byte) c.getSecond(), 0, 0};
        System.arraycopy(t, 0, out, 12, 8);
        Util.uint16_to_LE(batteryMv, out, 24);
        return out;
    }

    /** Lock info 0xE201 (also NfcVLockTag's): long id, key id, account GUID. */
    static byte[] lockInfo(byte[] longId, long keyId, byte[] guid) {
        byte[] out = new byte[56];
        System.arraycopy(longId, 0, out, 0, 8);
        Util.uint32_to_LE(1, out, 8);
        Util.uint32_to_LE((int) keyId, out, 12);
        System.arraycopy(guid, 0, out, 44, 5);
        out[49] = 24; // ratchet 2020-01-01
        out[50] = 1;
        out[51] = 1;
        return out;
    }

    /** The time a checked set-clock message 0xE008 carries (its KnobAdjustClock's LCDateTime). */
    static LocalDateTime signedClock(byte[] d) {
        return LocalDateTime.of(1996 + d[24], d[25], d[26], d[27], d[28], d[29]);
    }

    /** 0 or the LCError code: 7 no challenge, 1 size, 8 content type, 10 other key, 14 MAC. */
    static int checkSigned(byte[] msg, int contentType, byte[] challenge, long keyId, byte[] aesKey) {
        if (challenge == null)
            return 7;
        if (msg == null || msg.length != 48 || Util.uint16_from_LE(msg, 18) != 48)
            return 1;
        if ((msg[16] & 0xFF) != contentType)
            return 8;
        if ((Util.uint32_from_LE(msg, 20) & 0xFFFFFFFFL) != keyId)
            return 10;
        byte[] signed = msg.clone();
        System.arraycopy(challenge, 0, signed, 0, 16);
        if (!Arrays.equals(AesCmac.cmac(new Aes256(aesKey), signed), Arrays.copyOf(msg, 16)))
            return 14;
        return 0;
    }

    /** 0, or 13 when the open request's date range leaves out the lock's clock hour. */
    private int inRange(byte[] msg) {
        LocalDateTime now = clock().withMinute(0).withSecond(0).withNano(0);
        LocalDateTime start = LocalDateTime.of(1996 + msg[24], msg[25], msg[26], msg[27], 0);
        LocalDateTime end = LocalDateTime.of(1996 + msg[28], msg[29], msg[30], msg[31], 0);
        return now.isBefore(start) || now.isAfter(end) ? 13 : 0;
    }
}
