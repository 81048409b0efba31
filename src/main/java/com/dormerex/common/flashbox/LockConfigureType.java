/*
 * Parses a raw configuration block into the lock identifier, an 8-byte master password from offset
 * 20 and a 4-byte fob id from offset 56.
 */
package com.dormerex.common.flashbox;

import com.dormerex.standalone.Util;
import com.dormerex.standalone.DormerexLongId;

public class LockConfigureType {
    public final DormerexLongId vid;
    public final byte[] masterPW;
    public final byte[] masterFobIDBytes;
    public final int[] groupIDs = new int[8];

    public LockConfigureType(byte[] configData){
        vid = new DormerexLongId(configData, 0);
        masterPW = new byte[8];
        System.arraycopy(configData, 20, masterPW, 0, masterPW.length);
        masterFobIDBytes = new byte[4];
        System.arraycopy(configData, 56, masterFobIDBytes, 0, masterFobIDBytes.length);

        // Eight little-endian 32-bit group IDs at offsets 60 to 91 are read unless the id is a
        // flash-lock id below firmware 300; otherwise all stay 0.
        if (!vid.isFlashLockId() || vid.getFWDecimal() >= 300) {
            for (int x = 0; x < groupIDs.length; x++) {
                groupIDs[x] = Util.uint32_from_LE(configData, 60 + x * 4);
            }
        }
    }
}
