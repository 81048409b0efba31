/*
 * Decodes two boolean flags from a status buffer: byte 0 is motorLocked and byte 1 is knobHome.
 */
package com.dormerex.common;

import com.dormerex.standalone.struct_code_gen.LittleEndian;

public class PhysicalState {
    public boolean motorLocked;
    public boolean knobHome;

    public PhysicalState(byte[] data) {
        motorLocked = LittleEndian.readBool8(data, 0);
        knobHome = LittleEndian.readBool8(data, 1);
    }
}
