package standin;

import com.dormerex.standalone.DormerexLongId;
import com.dormerex.standalone.Util;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.Base64;

/**
 * Stand-in: a FlashBox, or with flashLock a FlashLock. Its id is "e" + 8 hex digits; a FlashBox
 * advertises "FBX_" + those digits, a FlashLock "e=" + unpadded base64 of its 4-byte serial. It
 * speaks the flash framing: requests [cmd|0x80][status][len][addr][CRC16 of the header with bit 7
 * clear] + payload + CRC16, with 0x05 put before every '$', '-' and 0x05; replies the same way
 * with [cmd][status][len][addr][0 0]. Command 49 status 0 gives its configuration (its 8-byte id
 * with firmware 3.0; the master password is not disclosed there), 49 status 2 with a random addr
 * sets the one-time scramble key (addr LE + CRC16 of {49, 2, 0, 0, addr LE}), and 50 opens when
 * the 8 pass bytes at 24..31, scrambled with that key, are the pass the server handed out for it
 * (answer status 0; otherwise status 1, and the key is used up either way).
 */
public class FlashBox extends BleDevice {
    public final String id;
    private final byte[] longId, pass;
    private final ByteArrayOutputStream frame = new ByteArrayOutputStream();
    private boolean escaped, inFrame;
    private int frameSize;
    private byte[] key;
    public volatile int opened, refused;

    public FlashBox(String address, int serial, boolean flashLock, byte[] pass) {
        super(address, flashLock
                ? "e=" + Base64.getEncoder().withoutPadding().encodeToString(
                        new byte[]{(byte) (serial >> 24), (byte) (serial >> 16), (byte) (serial >> 8), (byte) serial})
                : String.format("FBX_%08X", serial));
        this.id = String.format("e%08X", serial);
        this.longId = longId(flashLock ? DormerexLongId.FLASH_LOCK_PRODUCT_ID : 0x66, 3, 0, serial);
        this.pass = pass;
    }

    @Override
    protected void onConnect() {
        inFrame = false;
        escaped = false;
    }

    @Override
    protected void onBytes(byte[] data) {
        for (byte b : data) {
            if (!inFrame) {
                if ((b & 0x80) == 0)
                    continue; // padding between requests
                inFrame = true;
                frame.reset();
                frameSize = 8;
                frame.write(b & 0x7F);
                continue;
            }
            if (!escaped && b == 0x05) {
                escaped = true;
                continue;
            }
            escaped = false;
            frame.write(b);
            if (frame.size() == 8) {
                byte[] h = frame.toByteArray();
                if (Util.Crc16(h, 0, 6) != Util.uint16_from_LE(h, 6)) {
                    inFrame = false;
                    continue;
                }
                int len = Util.uint16_from_LE(h, 2);
                frameSize = len > 0 ? 8 + len + 2 : 8;
            }
            if (frame.size() == frameSize) {
                inFrame = false;
                byte[] all = frame.toByteArray();
                byte[] payload = Arrays.copyOfRange(all, 8, Math.max(8, frameSize - 2));
                if (payload.length > 0 && Util.Crc16(payload, 0, payload.length) != Util.uint16_from_LE(all, frameSize - 2))
                    continue;
                request(all[0], all[1], Util.uint16_from_LE(all, 4), payload);
            }
        }
    }

    private void request(int cmd, int status, int addr, byte[] payload) {
        if (cmd == 49 && status == 0) {
            byte[] config = new byte[180];
            System.arraycopy(longId, 0, config, 0, 8);
            answer(cmd, 0, addr, config);
        } else if (cmd == 49 && status == 2) {
            byte[] seed = {49, 2, 0, 0, (byte) addr, (byte) (addr >> 8)};
            int crc = Util.Crc16(seed, 0, 6);
            key = new byte[]{seed[4], seed[5], (byte) crc, (byte) (crc >> 8)};
            answer(cmd, status, addr, new byte[0]);
        } else if (cmd == 50 && payload.length >= 32) {
            boolean good = false;
            if (key != null) {
                byte[] expected = pass.clone();
                Util.scrambleFobCode(8, expected, key);
                good = Arrays.equals(Arrays.copyOf(expected, 8), Arrays.copyOfRange(payload, 24, 32));
            }
            key = null;
            if (good)
                opened++;
            else
                refused++;
            answer(cmd, good ? 0 : 1, addr, new byte[0]);
        }
    }

    private void answer(int cmd, int status, int addr, byte[] payload) {
        byte[] out = new byte[payload.length > 0 ? 8 + payload.length + 2 : 8];
        out[0] = (byte) cmd;
        out[1] = (byte) status;
        Util.uint16_to_LE(payload.length, out, 2);
        Util.uint16_to_LE(addr, out, 4);
        if (payload.length > 0) {
            System.arraycopy(payload, 0, out, 8, payload.length);
            Util.uint16_to_LE(Util.Crc16(payload, 0, payload.length), out, 8 + payload.length);
        }
        ByteArrayOutputStream wire = new ByteArrayOutputStream();
        for (byte b : out) {
            if (b == '$' || b == '-' || b == 0x05)
                wire.write(0x05);
            wire.write(b);
        }
        send(wire.toByteArray());
    }
}
