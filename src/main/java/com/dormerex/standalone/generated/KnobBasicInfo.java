/*
 * Decodes and encodes a 32-byte little-endian knob record: serial and version bytes, two flags, a
 * nested 8-byte LCDateTime at 12, then uptime, battery, pad and a CRC. FromBytes also derives
 * three status booleans from the high byte of pad when the serial passes isCyberBox. ToBytes never
 * writes those booleans, only pad, which still carries the same bits.
 */
package com.dormerex.standalone.generated;

import com.dormerex.standalone.DormerexLongId;
import com.dormerex.standalone.struct_code_gen.InvalidStructData;
import com.dormerex.standalone.struct_code_gen.LittleEndian;

public class KnobBasicInfo
{
	public static final int TotalSize = 32;

	public final byte[] knobSerial = new byte[8]; // 0 bytes  
	public final byte[] lockVer = new byte[2]; // 8 bytes  
	public boolean isPadLock; // 10 bytes  
	public boolean canAdjustDrift; // 11 bytes  
	public LCDateTime clock = new LCDateTime(); // 12 bytes  

	public long upSeconds; // 20 bytes  
	public int batteryMillivolts; // 24 bytes
    public int pad; // 26 bytes  
	public long knobConfigCRC32; // 28 bytes
    // not part of data
    public boolean keyPresent;
    /**
     * These stay false unless FromBytes saw a serial for which isCyberBox held.
     */
    public boolean locked;
    public boolean doorClosed;


	public static KnobBasicInfo FromBytes(byte[] data, int offset)
	{
		// Only the outer size is checked here; LCDateTime.FromBytes repeats its own check at
		// offset 12.
		if (data.length-offset < KnobBasicInfo.TotalSize)
			throw new InvalidStructData("data too small for KnobBasicInfo");

		KnobBasicInfo ret = new KnobBasicInfo();

		System.arraycopy(data, offset, ret.knobSerial, 0 ,ret.knobSerial.length);
		System.arraycopy(data, offset + 8, ret.lockVer, 0, ret.lockVer.length);
		ret.isPadLock = LittleEndian.readBool8(data, offset + 10);
		ret.canAdjustDrift = LittleEndian.readBool8(data, offset + 11);
		ret.clock = LCDateTime.FromBytes(data, offset + 12);
		ret.upSeconds = LittleEndian.readUInt32(data, offset + 20);
		ret.batteryMillivolts = LittleEndian.readUInt16(data, offset + 24);
		ret.pad = LittleEndian.readUInt16(data, offset + 26);
		ret.knobConfigCRC32 = LittleEndian.readUInt32(data, offset + 28);

        // a cyberbox uses the high byte of pad as status bits
        if (new DormerexLongId(ret.knobSerial, 0).isCyberBox()) {
            // Byte 27 is the high byte of the little-endian pad at 26, and sign extension leaves
            // bits 0x10, 0x20 and 0x40 unchanged. For 0x50, keyPresent and doorClosed are true and
            // locked is false.
            int status = data[offset + 27];
            ret.keyPresent = ret.checkForKeyPresent(status);
            ret.locked = ret.checkForLocked(status);
            ret.doorClosed = ret.checkForDoorClosed(status);
        }
		return ret;
	}

	/**
	 * Writes the same offsets FromBytes reads; target needs 32 bytes from offset.
	 */
	public void ToBytes(byte[] target, int offset)
	{
		System.arraycopy(knobSerial, 0, target, offset, 8);
		System.arraycopy(lockVer, 0, target, offset + 8, 2);
        LittleEndian.writeBool8(isPadLock, target, offset + 10);
        LittleEndian.writeBool8(canAdjustDrift, target, offset + 11);
		clock.ToBytes(target, offset + 12);
        LittleEndian.writeUInt32(upSeconds, target, offset + 20);
		LittleEndian.writeUInt16(batteryMillivolts, target, offset + 24);
		LittleEndian.writeUInt16(pad, target, offset + 26);
        LittleEndian.writeUInt32(knobConfigCRC32, target, offset + 28);
	}

	public byte[] ToBytes()
	{
		byte[] out = new byte[TotalSize];
		ToBytes(out, 0);
		return out;
	}

    private boolean checkForDoorClosed(int status) {
        return (status&0x40)!=0;
    }

    private boolean checkForKeyPresent(int status) {
        // aka latched
        return (status&0x10)!=0;
    }

    private boolean checkForLocked(int status) {
        return (status&0x20)!=0;
    }

}
