/*
 * Maps each one-byte NFC protocol code to a named constant and back. Each constant carries its
 * byte value, and fromByte looks that value up in a table filled once when the enum class loads.
 */
package com.dormerex.cyberaccess.nfc;

import java.util.EnumSet;
import java.util.HashMap;

public enum NfcCmdCode
{
    // command failures
    ErrCannotParseCommand(0xe1),
    ErrCorruptCommand(0xe2),
    ErrUnsupportedCmd(0xe3),
    ErrPayloadWrongSize(0xe4),
    ErrAssertFail(0xe5),
    ErrInvalidSmartPacket(0xe6),

    // "pseudo" responses (indicate specific response packets)
    InitialPersonAuthenticationChallenge(0xaa),
    Confirm(0xc0),
    Finished(0xc1),
    DormerexID(0xc2),
    Busy(0xc3),

    // commands (in-bound)
    TestEcho(1),
    PaRespondChallenge(2),
    PaFetchResult(3),
    TestSend(4),
    TestRecv(5),
    TestDelay(6),
    SmartPacketBegin(0x30),
    SmartPacketMore(0x31),
    SmartPacketGetResp(0x32),
    SmartPacketRestartResp(0x33);


    /**
     * Keys are signed byte values, so 0xe1 is stored as -31 and matches a raw byte taken from a
     * buffer. All codes are distinct, so no entry overwrites another.
     */
    private static final HashMap<Byte, NfcCmdCode> byteToCode;
    static {
        byteToCode = new HashMap<>(16);
        for(NfcCmdCode code : EnumSet.allOf(NfcCmdCode.class)) {
            byteToCode.put(code.code, code);
        }
    }

    public final byte code;

    private NfcCmdCode(int code) {

        this.code = (byte)code;
    }

    /**
     * Returns null for a byte that matches no constant.
     */
    public static NfcCmdCode fromByte(byte code) {
        return byteToCode.get(code);
    }
}
