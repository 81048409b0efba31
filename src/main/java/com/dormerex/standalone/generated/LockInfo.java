/*
 * Maps a 56-byte little-endian lock record to fields and back, nesting a 32-byte EncKeyConfig at
 * bytes 8 to 39. The fields after the config are declared at the end of the class. In the bytes,
 * however, the order is serial, config, lost-fob count and CRC, account bytes, ratchet date, then
 * future.
 */
package com.dormerex.standalone.generated;

import com.dormerex.standalone.struct_code_gen.InvalidStructData;
import com.dormerex.standalone.struct_code_gen.LittleEndian;

public class LockInfo
{
	public static final int TotalSize = 56;

	public final byte[] fullSerial = new byte[8]; // 0 bytes  
	public EncKeyConfig encodedConfig = new EncKeyConfig(); // 8 bytes  

	public int ratchetYearsSince96; // 49 bytes  
	public int ratchetMonth; // 50 bytes  
	public int ratchetDay; // 51 bytes  
	/**
	 * Unsigned 32-bit value at 52 to 55, ending the record at 56.
	 */
	public long future; // 52 bytes  

	public static LockInfo FromBytes(byte[] data, int offset)
	{
		// Checks the full 56 bytes first; EncKeyConfig.FromBytes then checks its own 32 at offset
		// 8.
		if (data.length-offset < LockInfo.TotalSize)
			throw new InvalidStructData("data too small for LockInfo");

		LockInfo ret = new LockInfo();

		System.arraycopy(data, offset, ret.fullSerial, 0 ,ret.fullSerial.length);
		ret.encodedConfig = EncKeyConfig.FromBytes(data, offset + 8);
		ret.numLostFobs = LittleEndian.readUInt16(data, offset + 40);
		ret.lostFobsCrc = LittleEndian.readUInt16(data, offset + 42);
		// Five bytes at 44 to 48, so the ratchet fields start at 49 with no gap.
		System.arraycopy(data, offset + 44, ret.accountGUID, 0, ret.accountGUID.length);
		ret.ratchetYearsSince96 = LittleEndian.readUInt8(data, offset + 49);
		ret.ratchetMonth = LittleEndian.readUInt8(data, offset + 50);
		ret.ratchetDay = LittleEndian.readUInt8(data, offset + 51);
		ret.future = LittleEndian.readUInt32(data, offset + 52);

		return ret;
	}

	/**
	 * No size check; target needs 56 bytes from offset.
	 */
	public void ToBytes(byte[] target, int offset)
	{
		System.arraycopy(fullSerial, 0, target, offset, 8);
		encodedConfig.ToBytes(target, offset + 8);
        LittleEndian.writeUInt16(numLostFobs, target, offset + 40);
        LittleEndian.writeUInt16(lostFobsCrc, target, offset + 42);
		System.arraycopy(accountGUID, 0, target, offset + 44, 5);
		LittleEndian.writeUInt8(ratchetYearsSince96, target,offset + 49);
		LittleEndian.writeUInt8(ratchetMonth, target,offset + 50);
		LittleEndian.writeUInt8(ratchetDay, target,offset + 51);
		LittleEndian.writeUInt32(future, target, offset + 52);
	}

	public byte[] ToBytes()
	{
		byte[] out = new byte[TotalSize];
		ToBytes(out, 0);
		return out;
	}

	public int numLostFobs; // 40 bytes
	public int lostFobsCrc; // 42 bytes
	public final byte[] accountGUID = new byte[5]; // 44 bytes
}
