package standin;

import com.dormerex.standalone.Util;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Stand-in: the framing that the door reader and the CyberLock Blue lock share over the UART. It
 * answers each wake "W$ak" with "rEdY", reads frames of 0xDA + 24-byte header (Cmd, Status,
 * DBytes, Pointer1, Pointer2, Param1, Param2, LastCmd, CRC16, little-endian) + data + data CRC16,
 * drops frames whose checksums fail, and writes its replies with 0xAD before every 0xAD or 0xDA
 * inside the frame. Bytes outside a frame (padding, repeated wakes) are skipped.
 */
public abstract class FramedDevice extends BleDevice {
    private static final int WAKE = ('W' << 24) | ('$' << 16) | ('a' << 8) | 'k';
    private final ByteArrayOutputStream frame = new ByteArrayOutputStream();
    private boolean inFrame;
    private int wake, frameSize;

    /** One request as the phone framed it. */
    protected static class Frame {
        public int cmd, param1, param2;
        public byte[] data;
    }

    protected FramedDevice(String address, String name) {
        super(address, name);
    }

    /** Handles one request; answers with {@link #reply}, once or more. */
    protected abstract void onFrame(Frame f);

    @Override
    protected void onConnect() {
        inFrame = false;
        wake = 0;
    }

    @Override
    protected void onBytes(byte[] data) {
        for (byte b : data) {
            if (!inFrame) {
                if (b == (byte) 0xDA) {
                    inFrame = true;
                    frame.reset();
                    frameSize = 24;
                } else if ((wake = (wake << 8) | (b & 0xFF)) == WAKE) {
                    send("rEdY".getBytes(StandardCharsets.US_ASCII));
                }
                continue;
            }
            frame.write(b);
            if (frame.size() == 24) {
                byte[] h = frame.toByteArray();
                if (Util.Crc16(h, 0, 22) != Util.uint16_from_LE(h, 22)) {
                    inFrame = false;
                    continue;
                }
                int dBytes = Util.uint32_from_LE(h, 4);
                // A request with an empty (not absent) data array also carries 2 zero CRC bytes;
                // they arrive outside the frame and are skipped.
                frameSize = dBytes > 0 ? 24 + dBytes + 2 : 24;
            }
            if (frame.size() == frameSize) {
                inFrame = false;
                byte[] all = frame.toByteArray();
                Frame f = new Frame();
                f.cmd = Util.uint16_from_LE(all, 0);
                f.param1 = Util.uint16_from_LE(all, 16);
                f.param2 = Util.uint16_from_LE(all, 18);
                f.data = new byte[Math.max(0, frameSize - 26)];
                System.arraycopy(all, 24, f.data, 0, f.data.length);
                if (f.data.length > 0 && Util.Crc16(f.data, 0, f.data.length) != Util.uint16_from_LE(all, frameSize - 2))
                    continue;
                onFrame(f);
            }
        }
    }

    /** Sends one frame answering f: Cmd 32, Status 0, Param2 and LastCmd echoed. */
    protected void reply(Frame f, int param1, byte[] data) {
        byte[] out = new byte[data.length > 0 ? 24 + data.length + 2 : 24];
        Util.uint16_to_LE(32, out, 0);
        Util.uint32_to_LE(data.length, out, 4);
        Util.uint16_to_LE(param1, out, 16);
        Util.uint16_to_LE(f.param2, out, 18);
        Util.uint16_to_LE(f.cmd, out, 20);
        Util.uint16_to_LE(Util.Crc16(out, 0, 22), out, 22);
        if (data.length > 0) {
            System.arraycopy(data, 0, out, 24, data.length);
            Util.uint16_to_LE(Util.Crc16(data, 0, data.length), out, 24 + data.length);
        }
        ByteArrayOutputStream wire = new ByteArrayOutputStream();
        wire.write(0xDA);
        for (byte b : out) {
            if (b == (byte) 0xAD || b == (byte) 0xDA)
                wire.write(0xAD);
            wire.write(b);
        }
        send(wire.toByteArray());
    }
}
