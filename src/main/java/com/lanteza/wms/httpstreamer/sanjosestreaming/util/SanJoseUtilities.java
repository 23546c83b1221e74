package com.lanteza.wms.httpstreamer.sanjosestreaming.util;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.SanJosePacketHolder;

public class SanJoseUtilities
{
	// a string in a bootstrap (abst) box: its bytes and a closing zero
	public static int getABSTStringLength(String str)
	{
		return (str == null ? 0 : str.getBytes().length) + 1;
	}

	// the packet of a holder as one FLV tag: 11-byte tag header, the packet's body, and the 4-byte size of the tag
	public static byte[] holderToRTMPBlock(SanJosePacketHolder holder)
	{
		AMFPacket packet = holder.getPacket();
		// Returns null when the holder has no packet or the packet has no data, so callers must
		// check for null before writing the block.
		if (packet == null || packet.getData() == null)
			return null;

		// The body length comes from getSize(), not from the data array. The array must hold at
		// least that many bytes, or the copy below throws.
		int bodyLen = packet.getSize();
		long timecode = holder.getTimecode();
		byte[] block = new byte[11 + bodyLen + 4];
		// The holder's type is cut to its low 8 bits.
		block[0] = (byte)holder.getType();
		// The data size is 24-bit big-endian, and higher bits are dropped. A body of 300 bytes
		// (0x00012C) is written as 00 01 2C.
		block[1] = (byte)(bodyLen >> 16);
		block[2] = (byte)(bodyLen >> 8);
		block[3] = (byte)bodyLen;
		// The low 24 bits of the timecode go big-endian into bytes 4 to 6, and bits 24 to 31 go
		// into byte 7. Timecode 0x01020304 is written as 02 03 04 01. Bits above 31 are lost.
		block[4] = (byte)(timecode >> 16);
		block[5] = (byte)(timecode >> 8);
		block[6] = (byte)timecode;
		block[7] = (byte)(timecode >> 24);
		// Bytes 8 to 10 are never written, so they stay zero from the array allocation.
		System.arraycopy(packet.getData(), 0, block, 11, bodyLen);
		// The trailing size counts the 11-byte header and the body but not its own 4 bytes. A
		// 300-byte body gives 311.
		int tagLen = 11 + bodyLen;
		block[11 + bodyLen] = (byte)(tagLen >> 24);
		block[12 + bodyLen] = (byte)(tagLen >> 16);
		block[13 + bodyLen] = (byte)(tagLen >> 8);
		block[14 + bodyLen] = (byte)tagLen;
		return block;
	}
}
