/*
 * Maps a 32-byte little-endian record to fields and back. FromBytes reads each field at a fixed
 * offset into a new object, and ToBytes writes the same offsets into a caller's buffer. Unsigned
 * 32-bit values are held in long and smaller ones in int.
 */
package com.dormerex.standalone.generated;

import com.dormerex.standalone.struct_code_gen.InvalidStructData;
import com.dormerex.standalone.struct_code_gen.LittleEndian;

public class EncKeyConfig
{
	public static final int TotalSize = 32;

	public long lockSpecID; // 0 bytes  
	public final long[] ids = new long[5]; // 4 bytes  
	public int oldExpYearsSince96; // 24 bytes  
	public int oldExpMon; // 25 bytes  
	public int oldExpDay; // 26 bytes  
	public int canUseOld; // 27 bytes  
	public int future; // 28 bytes  
	public int crc; // 30 bytes  

	public static EncKeyConfig FromBytes(byte[] data, int offset)
	{
		// Needs 32 bytes from offset; a 40-byte array allows offsets up to 8.
		if (data.length-offset < EncKeyConfig.TotalSize)
			throw new InvalidStructData("data too small for EncKeyConfig");

		EncKeyConfig ret = new EncKeyConfig();

		ret.lockSpecID = LittleEndian.readUInt32(data, offset);

		// ids[z] sits at 4+z*4, so ids[4] fills bytes 20 to 23, just before the single-byte
		// fields.
		for (int z=0; z < ret.ids.length; z++)
			ret.ids[z] = LittleEndian.readUInt32(data, offset + 4 + z*4);
		ret.oldExpYearsSince96 = LittleEndian.readUInt8(data, offset + 24);
		ret.oldExpMon = LittleEndian.readUInt8(data, offset + 25);
		ret.oldExpDay = LittleEndian.readUInt8(data, offset + 26);
		ret.canUseOld = LittleEndian.readUInt8(data, offset + 27);
		ret.future = LittleEndian.readUInt16(data, offset + 28);
		ret.crc = LittleEndian.readUInt16(data, offset + 30);

		return ret;
	}

	/**
	 * Does no size check; target needs 32 bytes from offset.
	 */
	public void ToBytes(byte[] target, int offset)
	{
		LittleEndian.writeUInt32(lockSpecID, target, offset);
		// Writes a fixed five, while FromBytes loops over ids.length; both are five here.
		for (int z=0; z<5; z++)
			LittleEndian.writeUInt32(ids[z], target, offset + 4 + z*4);
		LittleEndian.writeUInt8(oldExpYearsSince96, target, offset + 24);
		LittleEndian.writeUInt8(oldExpMon, target, offset + 25);
		LittleEndian.writeUInt8(oldExpDay, target, offset + 26);
		LittleEndian.writeUInt8(canUseOld, target, offset + 27);
		LittleEndian.writeUInt16(future, target, offset + 28);
		LittleEndian.writeUInt16(crc, target, offset + 30);
	}
}
