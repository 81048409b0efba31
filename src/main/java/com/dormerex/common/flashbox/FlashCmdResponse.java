/*
 * Serializes a command response into a byte frame: an eight-byte header protected by its own
 * CRC16, then the payload followed by a second CRC16 when the payload is non-empty.
 */
package com.dormerex.common.flashbox;

import com.dormerex.standalone.Util;

public class FlashCmdResponse {
    public int cmd;
    public int status;
    public int addr;
    public byte[] payload;

    public int confirmStatus;

    public byte[] toBytes() {
        int pl_len = 0;
        if (payload != null) {
            pl_len = payload.length;
        }
        int bi = 8;   // header size, plus a payload CRC when there is a payload
        if (pl_len > 0) {
            bi += 2;
        }

        // Example: a 4-byte payload gives 4 + 10 = 14 bytes, while a null or empty payload gives
        // only the 8-byte header.
        byte[] resp = new byte[pl_len + bi];

        resp[0] = (byte)cmd;
        resp[1] = (byte)status;
        Util.uint16_to_LE(pl_len, resp, 2);
        Util.uint16_to_LE(addr, resp, 4);
        int crc = Util.Crc16(resp, 0, 6);
        Util.uint16_to_LE(crc, resp, 6);

        if (payload != null && pl_len > 0) {
            System.arraycopy(payload, 0, resp, 8, pl_len);
            crc = Util.Crc16(payload, 0, pl_len);
            Util.uint16_to_LE(crc, resp, 8+pl_len);
        }

        return resp;
    }
}
