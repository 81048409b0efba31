package com.dormerex.standalone.generated;

import com.dormerex.standalone.struct_code_gen.LittleEndian;

/**
 * 8 bytes, one per field, with start at 0..3 and end at 4..7. Each value is written as a single
 * byte, so years since 1996 top out at 255.
 */
public class LCDateRange
{
	// years since 1996 of date range - start, 0=unlimited
	public int startYearSince96; // 0 bytes
	// 12=dec, only valid is start is valid - start
	public int startMon; // 1 bytes
	// only if month is valid - start
	public int startDay; // 2 bytes
	// 0-23 to be valid - start
	public int startHour; // 3 bytes
	// years since 1996 of date range - end, 0=unlimited
	public int endYearSince96; // 4 bytes
	// 12=dec, only valid is end is valid - end
	public int endMon; // 5 bytes
	// only if month is valid - end
	public int endDay; // 6 bytes
	// 0-23 to be valid - end
	public int endHour; // 7 bytes

	/**
	 * No size check, so target needs 8 bytes from offset.
	 */
	public void ToBytes(byte[] target, int offset)
	{
		LittleEndian.writeUInt8(startYearSince96, target, offset + 0);
		LittleEndian.writeUInt8(startMon, target, offset + 1);
		LittleEndian.writeUInt8(startDay, target, offset + 2);
		LittleEndian.writeUInt8(startHour, target, offset + 3);
		LittleEndian.writeUInt8(endYearSince96, target, offset + 4);
		LittleEndian.writeUInt8(endMon, target, offset + 5);
		LittleEndian.writeUInt8(endDay, target, offset + 6);
		LittleEndian.writeUInt8(endHour, target, offset + 7);
	}
}
