/*
 * Encodes a 24-byte request: an 8-byte date range at 0, 14 event bytes at 8, then flags and pad
 * bytes.
 */
package com.dormerex.standalone.generated;

import com.dormerex.standalone.struct_code_gen.LittleEndian;

public class PhoneOpenReq
{
	public static final int TotalSize = 24;

	public LCDateRange range = new LCDateRange(); // 0 bytes
	public byte[] eventData = new byte[14]; // 8 bytes
	public int flags; // 22 bytes
	public int pad; // 23 bytes

	public void ToBytes(byte[] target, int offset)
	{
		range.ToBytes(target, offset);
		// eventData is not final, so a replacement array must still hold 14 bytes.
		System.arraycopy(eventData, 0, target, offset + 8,14);
		LittleEndian.writeUInt8(flags, target, offset + 22);
		LittleEndian.writeUInt8(pad, target, offset + 23);
	}

	public byte[] ToBytes()
	{
		byte[] out = new byte[TotalSize];
		ToBytes(out, 0);
		return out;
	}
}
