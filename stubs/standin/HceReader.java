// Stand-in: a door's NFC reader that reads the phone as a card. It binds the app's host APDU
// service as the NFC stack does (Messenger, MSG_COMMAND_APDU / MSG_RESPONSE_APDU), selects AID
// AC53956B37C0C2, writes its challenge for a door id (UPDATE BINARY), polls (READ BINARY) for the
// phone's PaRespondChallenge, checks its MAC with the account's key (ch), confirms it and polls
// for Finished.
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.Intent;
import android.nfc.cardemulation.HostApduService;
import android.os.Bundle;
import android.os.IMessenger;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.dormerex.standalone.Util;

import org.robolectric.Robolectric;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Arrays;

public class HceReader {
    private static final byte[] SELECT = {0, (byte) 0xA4, 4, 0, 7, (byte) 0xAC, 0x53, (byte) 0x95, 0x6B, 0x37, (byte) 0xC0, (byte) 0xC2};
    private static final byte[] POLL = {0, (byte) 0xB0, 0, 0, 0};
    private final Messenger service;
    private final Messenger replies;
    private volatile byte[] reply;

    /** What the reader got from the phone. */
    public boolean credentialOk;
    public boolean finished;
    public int serverId;
    public String commSerial;

    public HceReader(Class<? extends Service> hceService) {
        Service svc = Robolectric.buildService(hceService).create().get();
        service = new Messenger(svc.onBind(new Intent(HostApduService.SERVICE_INTERFACE)));
        // The NFC service's end: it takes each answer as it is sent, as a binder call would.
        replies = new Messenger(new IMessenger.Stub() {
            @Override
            public void send(Message m) {
                if (m.what == HostApduService.MSG_RESPONSE_APDU)
                    reply = m.getData().getByteArray(HostApduService.KEY_DATA);
            }
        });
    }

    /** Sends one command APDU and waits up to timeoutMs for the answer; null if none came. */
    public byte[] transmit(byte[] apdu, long timeoutMs) throws RemoteException, InterruptedException {
        reply = null;
        Message m = Message.obtain(null, HostApduService.MSG_COMMAND_APDU);
        Bundle b = new Bundle();
        b.putByteArray(HostApduService.KEY_DATA, apdu);
        m.setData(b);
        m.replyTo = replies;
        service.send(m);
        for (long end = System.currentTimeMillis() + timeoutMs; reply == null && System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            if (reply == null) Thread.sleep(10);
        }
        return reply;
    }

    /** One tap of the phone at a door with this id; key is the account's ch. */
    public void tap(byte[] doorId, byte[] key) throws RemoteException, InterruptedException {
        if (!Arrays.equals(transmit(SELECT, 500), new byte[] {122, 123, 124, 125, (byte) 0x90, 0}))
            return;
        byte[] p = new byte[32], commId = new byte[4], challenge = new byte[16];
        new SecureRandom().nextBytes(commId);
        new SecureRandom().nextBytes(challenge);
        System.arraycopy(commId, 0, p, 4, 4);
        System.arraycopy(doorId, 0, p, 11, 4);
        System.arraycopy(challenge, 0, p, 16, 16);
        byte seq = 40;
        if (!ok(transmit(update(0xAA, seq, p), 500)))
            return;
        byte[] r = message(transmit(POLL, 10000));
        if (r != null && r[0] == 0x02 && r[1] == seq + 1 && r.length == 72) {
            byte[] cred = Arrays.copyOfRange(r, 2, 70);
            byte[] mac = Util.hmac_sha256(key, Util.cat(challenge, Arrays.copyOfRange(cred, 16, 68)));
            credentialOk = Arrays.equals(Arrays.copyOf(mac, 16), Arrays.copyOf(cred, 16))
                    && Arrays.equals(Arrays.copyOfRange(cred, 16, 20), commId)
                    && Arrays.equals(Arrays.copyOfRange(cred, 28, 32), new byte[] {doorId[3], doorId[2], doorId[1], doorId[0]});
            serverId = Util.uint32_from_LE(cred, 24);
            int end = 32;
            while (end < 68 && cred[end] != 0) end++;
            commSerial = new String(cred, 32, end - 32, StandardCharsets.UTF_8);
            if (!credentialOk || !ok(transmit(update(0xC0, r[1], new byte[0]), 500)))
                return;
            Thread.sleep(200);   // the reader's own turnaround before it polls again
            r = message(transmit(POLL, 10000));
        }
        finished = r != null && r[0] == (byte) 0xC1;
    }

    private static boolean ok(byte[] resp) {
        return resp != null && resp.length == 2 && resp[0] == (byte) 0x90 && resp[1] == 0;
    }

    /** UPDATE BINARY carrying [code][seq][payload][crc16 LE]. */
    private static byte[] update(int code, byte seq, byte[] payload) {
        byte[] f = new byte[payload.length + 4];
        f[0] = (byte) code;
        f[1] = seq;
        System.arraycopy(payload, 0, f, 2, payload.length);
        Util.uint16_to_LE(Util.Crc16(f, 0, f.length - 2), f, f.length - 2);
        return Util.cat(new byte[] {0, (byte) 0xD6, 0, 0, (byte) f.length}, f);
    }

    /** The phone's message out of a poll answer (message + 90 00), checked; null otherwise. */
    private static byte[] message(byte[] resp) {
        if (resp == null || resp.length < 6 || resp[resp.length - 2] != (byte) 0x90)
            return null;
        byte[] m = Arrays.copyOf(resp, resp.length - 2);
        return Util.Crc16(m, 0, m.length) == 0 ? m : null;
    }
}
