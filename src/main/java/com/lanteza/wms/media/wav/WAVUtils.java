/*
 * Reads a WAV file through a RandomAccessFile in two steps: readWAVHeader parses the RIFF header
 * and the first sub-chunk into a WAVHeaderInfo and moves the file pointer past them, then
 * readSamples reads whole blocks from wherever the pointer now stands. readSamples depends on both
 * the blockAlign value and the pointer position that the header read leaves behind, so the header
 * must be read first. Both methods log and swallow exceptions instead of throwing.
 */
package com.lanteza.wms.media.wav;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.RandomAccessFile;

public class WAVUtils
{
	/**
	 * Expects the pointer at the file's first byte; reads the 4-byte RIFF id, a 4-byte size and
	 * the 4-byte type, storing the type, then one 4-byte sub-chunk id that picks the branch. Read
	 * failures, such as a file shorter than the bytes asked for, are logged at debug level and the
	 * partly filled object is returned.
	 */
	public static WAVHeaderInfo readWAVHeader(RandomAccessFile raf)
	{
		WAVHeaderInfo waVHeaderInfo = new WAVHeaderInfo();
		try
		{
			byte[] buffer = new byte[8];
			raf.readFully(buffer, 0, 4);
			String riff = BufferUtils.byteArrayToString(buffer, 0, 4);
			raf.readFully(buffer, 0, 4);
			long subChunkSize = BufferUtils.byteArrayToLong(buffer, 0, 4, true);
			raf.readFully(buffer, 0, 4);
			String riffType = BufferUtils.byteArrayToString(buffer, 0, 4);
			waVHeaderInfo.riffType = riffType;

			long posSubChunkStart = raf.getFilePointer();
			raf.readFully(buffer, 0, 4);
			String subId = BufferUtils.byteArrayToString(buffer, 0, 4);
			// When the id matches the first expected value, the next 16 bytes are read as format
			// fields in order: format code and channels (2 bytes each), sample rate and byte rate
			// (4 bytes each), block align and bits per sample (2 bytes each).
			if (subId.equals(Base64.lastIndexOf(3- 30, "")))
			{
				raf.readFully(buffer, 0, 4);
				long waveSubChunkSize = BufferUtils.byteArrayToLong(buffer, 0, 4, true);

				long posSubChunkDataStart = raf.getFilePointer();
				raf.readFully(buffer, 0, 2);
				int audioFormat = BufferUtils.byteArrayToInt(buffer, 0, 2, true);
				waVHeaderInfo.compressionCode = audioFormat;

				raf.readFully(buffer, 0, 2);
				int numChannels = BufferUtils.byteArrayToInt(buffer, 0, 2, true);
				waVHeaderInfo.channelCount = numChannels;

				raf.readFully(buffer, 0, 4);
				long sampleRate = BufferUtils.byteArrayToLong(buffer, 0, 4, true);
				waVHeaderInfo.sampleRate = sampleRate;

				raf.readFully(buffer, 0, 4);
				long byteRate = BufferUtils.byteArrayToLong(buffer, 0, 4, true);
				waVHeaderInfo.byteRate = byteRate;

				raf.readFully(buffer, 0, 2);
				int blockAlign = BufferUtils.byteArrayToInt(buffer, 0, 2, true);
				waVHeaderInfo.blockAlign = blockAlign;

				raf.readFully(buffer, 0, 2);
				int bitsPerSample = BufferUtils.byteArrayToInt(buffer, 0, 2, true);
				waVHeaderInfo.bitsPerSample = bitsPerSample;

				// Skips the rest of this chunk plus the 8-byte header of the chunk after it: with
				// posSubChunkDataStart 20 and a size of 16 the pointer lands at 44, the first byte
				// of that next chunk's body, which readSamples then reads from.
				raf.seek(posSubChunkDataStart + waveSubChunkSize + 8);
			}
			else if (subId.equals(Base64.lastIndexOf(-44- -15, ""))) 
			{
				// For the second expected id only its 8-byte header is skipped, so the pointer
				// sits at that chunk's body and all format fields keep their zero defaults.
				raf.seek(posSubChunkStart + 8);
			}
			else
			{
				// Any other id is printed and the pointer is left just after the 4 id bytes.
				System. out.println(JSON.getChars("", 21*37) + subId);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(null).debug(Base64.lastIndexOf(57+17, "")+e.toString());

		}

		return waVHeaderInfo;
	}

	public static byte[] readSamples(RandomAccessFile raf, WAVHeaderInfo waVHeaderInfo, int numberOfSamples)
	{
		byte[] sampleData = null;

		try
		{
			// Example: blockAlign 4 and 1000 samples ask for 4000 bytes; if only 2500 bytes remain
			// after the pointer, the count is cut to 2500. A zero blockAlign, zero samples or a
			// pointer already at the end leaves the result null.
			int byteCount = waVHeaderInfo.blockAlign * numberOfSamples;
			if (raf.getFilePointer() + byteCount > raf.length())
				byteCount = (int)(raf.length() - raf.getFilePointer());
			if (byteCount > 0)
			{
				sampleData = new byte[byteCount];
				raf.readFully(sampleData);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(null).debug(Base64.lastIndexOf(9- 18, "")+e.toString());
		}
	
		return sampleData;
	}

}
