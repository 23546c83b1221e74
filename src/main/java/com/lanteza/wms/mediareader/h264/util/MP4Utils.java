/*
 * Reads the ES, decoder config and decoder specific info descriptors of an 'esds' body into an
 * ESDSData, one byte at a time through a shared one-byte buffer. When an expected tag is missing,
 * it returns what has been read so far.
 */
package com.lanteza.wms.mediareader.h264.util;

import com.lanteza.io.IRandomAccessReader;
import com.lanteza.wms.mediareader.h264.atom.ESDSData;

/**
 * MPEG-4 descriptor reading (ISO/IEC 14496-1).
 */
public class MP4Utils
{
	public static final int ES_DESCRTAG = 0x03;
	public static final int DECODERCONFIG_DESCRTAG = 0x04;
	public static final int DECODERSPECIFICINFO_DESCRTAG = 0x05;

	private static int readByte(IRandomAccessReader in, byte[] b)
	{
		in.read(b, 0, 1);
		return b[0] & 0xff;
	}

	private static long readUInt(IRandomAccessReader in, byte[] b, int len)
	{
		long value = 0;
		for (int i = 0; i < len; i++)
			value = (value << 8) | readByte(in, b);
		return value;
	}

	// descriptor size: up to four bytes of seven bits, the high bit says another byte follows
	private static int readDescriptorSize(IRandomAccessReader in, byte[] b)
	{
		// Example: the bytes 0x81 0x10 give (1 << 7) | 0x10 = 144.
		int size = 0;
		for (int i = 0; i < 4; i++)
		{
			int v = readByte(in, b);
			size = (size << 7) | (v & 0x7f);
			if ((v & 0x80) == 0)
				break;
		}
		return size;
	}

	// the body of an 'esds' atom, from its version and flags on
	public static ESDSData parseESDS(IRandomAccessReader in)
	{
		ESDSData esdsData = new ESDSData();
		byte[] b = new byte[1];
		// Skips the four bytes of version and flags.
		readUInt(in, b, 4);

		if (readByte(in, b) != ES_DESCRTAG)
			return esdsData;
		readDescriptorSize(in, b);
		esdsData.esId = (int)readUInt(in, b, 2);
		// The flag bits say which optional fields follow: a 2-byte dependent stream id, a
		// length-prefixed URL and a 2-byte OCR stream id; each one present is read past.
		int flags = readByte(in, b);
		if ((flags & 0x80) != 0)
			readUInt(in, b, 2);
		if ((flags & 0x40) != 0)
			readUInt(in, b, readByte(in, b));
		if ((flags & 0x20) != 0)
			readUInt(in, b, 2);

		if (readByte(in, b) != DECODERCONFIG_DESCRTAG)
			return esdsData;
		readDescriptorSize(in, b);
		esdsData.objectTypeIndication = readByte(in, b);
		// The stream type is the upper six bits of its byte.
		esdsData.streamType = readByte(in, b) >> 2;
		esdsData.bufferSizeDB = (int)readUInt(in, b, 3);
		esdsData.maxBitrate = readUInt(in, b, 4);
		esdsData.avgBitrate = readUInt(in, b, 4);

		if (readByte(in, b) != DECODERSPECIFICINFO_DESCRTAG)
			return esdsData;
		int size = readDescriptorSize(in, b);
		esdsData.specData = new byte[size];
		in.read(esdsData.specData, 0, size);
		return esdsData;
	}
}
