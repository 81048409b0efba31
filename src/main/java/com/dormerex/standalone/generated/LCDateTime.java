/*
 * Reads and writes an 8-byte date and time, one byte per field, with byte 6 as a boolean stopped
 * flag and byte 7 as pad. KnobBasicInfo embeds it at bytes 12 to 19 and KnobAdjustClock at bytes 0
 * to 7.
 */
package com.dormerex.standalone.generated;

import com.dormerex.standalone.struct_code_gen.InvalidStructData;
import com.dormerex.standalone.struct_code_gen.LittleEndian;

public class LCDateTime
{
	public static final int TotalSize = 8;

	// add 1996 to convert to real year, year of zero treated as invalid
	public int yearsSince96; // 0 bytes  
	// 12=dec, zero treated as invalid  
	public int mon; // 1 bytes  
	// zero treated as invalid  
	public int day; // 2 bytes  
	public int hour; // 3 bytes  
	public int min; // 4 bytes  
	public int sec; // 5 bytes  
	public boolean stopped; // 6 bytes  
	public int pad; // 7 bytes  

	public static LCDateTime FromBytes(byte[] data, int offset)
	{
		// Needs 8 bytes from offset; with a 20-byte array, offset 12 is the last that passes.
		if (data.length-offset < LCDateTime.TotalSize)
			throw new InvalidStructData("data too small for LCDateTime");

		LCDateTime ret = new LCDateTime();

		// Each byte becomes an int with no range check, so a month of 13 is stored as read.
		ret.yearsSince96 = LittleEndian.readUInt8(data, offset);
		ret.mon = LittleEndian.readUInt8(data, offset + 1);
		ret.day = LittleEndian.readUInt8(data, offset + 2);
		ret.hour = LittleEndian.readUInt8(data, offset + 3);
		ret.min = LittleEndian.readUInt8(data, offset + 4);
		ret.sec = LittleEndian.readUInt8(data, offset + 5);
		ret.stopped = LittleEndian.readBool8(data, offset + 6);
		ret.pad = LittleEndian.readUInt8(data, offset + 7);

		return ret;
	}

	/**
	 * Does no size check and writes all 8 bytes, pad included.
	 */
	public void ToBytes(byte[] target, int offset)
	{
		LittleEndian.writeUInt8(yearsSince96, target, offset + 0);
		LittleEndian.writeUInt8(mon, target, offset + 1);
		LittleEndian.writeUInt8(day, target, offset + 2);
		LittleEndian.writeUInt8(hour, target, offset + 3);
		LittleEndian.writeUInt8(min, target, offset + 4);
		LittleEndian.writeUInt8(sec, target, offset + 5);
		LittleEndian.writeBool8(stopped, target, offset + 6);
		LittleEndian.writeUInt8(pad, target, offset + 7);
	}
}
