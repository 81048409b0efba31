package com.dormerex.standalone.generated;

import com.dormerex.standalone.struct_code_gen.LittleEndian;

public class KnobAdjustClock
{
	public static final int TotalSize = 24;

	// the timeStamp for event
	public LCDateTime clock = new LCDateTime(); // 0 bytes
	// if zeros, no event for this message otherwise this is an event to add
	public byte[] eventData = new byte[14]; // 8 bytes
	// 0 = don't adjust, >=1 apply this many seconds drift
	public int driftCorrectionSec; // 22 bytes

	/**
	 * Writes 24 bytes: the 8-byte clock, eventData at 8..21 and the 2-byte drift at 22. eventData
	 * must hold at least 14 bytes.
	 */
	public void ToBytes(byte[] target, int offset)
	{
		clock.ToBytes(target, offset);
		System.arraycopy(eventData, 0, target, offset + 8,14);
		LittleEndian.writeShort(driftCorrectionSec, target, offset + 22);
	}

	public byte[] ToBytes()
	{
		byte[] out = new byte[TotalSize];
		ToBytes(out, 0);
		return out;
	}
}
