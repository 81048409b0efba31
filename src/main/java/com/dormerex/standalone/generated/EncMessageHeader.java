package com.dormerex.standalone.generated;

import com.dormerex.standalone.struct_code_gen.LittleEndian;

// Header of an encrypted message. The payload after the header may be encrypted. Bytes 0-15 hold the challenge while the mac is computed and the mac in the final message
public class EncMessageHeader
{
	public final byte[] mac = new byte[16]; // 0 bytes  
	public int contentType; // 16 bytes  
	public int msgSize; // 18 bytes  
	public long extra; // 20 bytes  

	public static final int totalStructureSize = 24;

	/**
	 * Writes 24 bytes. contentType takes a single byte, and byte 17 is never written, so it keeps
	 * whatever target already held.
	 */
	public void writeFieldsToExistingArray(byte[] target, int offset)
	{
		System.arraycopy(mac, 0, target, offset + 0, 16);
		LittleEndian.writeUInt8(contentType, target, offset + 16);
		LittleEndian.writeUInt16(msgSize, target, offset + 18);
		LittleEndian.writeUInt32(extra, target, offset + 20);
	}
}
