/*
 * Maps one-byte protocol codes to message kinds and back through a lookup table filled once when
 * the enum class loads.
 */
package com.dormerex.cyberaccess;

import java.util.EnumSet;
import java.util.HashMap;

public enum VaultCode {

    ShowMessage         (1),
    ShowError           (2),
    RequestPin          (3),
    ShowListOptions     (4),
    EndSession          (5),
    /**
     * 200 is stored as the signed byte -56, and fromByte finds it under that value.
     */
    Heartbeat           ((byte)200);

    public final byte code;
    private static final HashMap<Byte, VaultCode> byteToCode = new HashMap<>(5);

    static {
        for (VaultCode v : EnumSet.allOf(VaultCode.class))
            byteToCode.put(v.code, v);
    }

    // values above 127 wrap to negative bytes
    VaultCode(int b) {
        this.code = (byte)b;
    }

    /**
     * Returns null for any byte with no matching constant.
     */
    public static VaultCode fromByte(byte b) {
        return byteToCode.get(b);
    }
}
