/*
 * Reads, writes and inspects FLV data: a 9-byte file header, then tags, each made of an 11-byte
 * header, a payload and a 4-byte trailing size, plus a script-data metadata tag. Writers start
 * with writeShortHeader or writeHeader and then emit tags through writeChunk. The packet writers
 * call writeChunk after merging separate audio, video and data queues into timecode order,
 * carrying each stream's running timecode between calls in a caller-owned three-element tcOffset
 * array (audio, video, data). Readers either walk a stream with readHeader then readChunk, or seek
 * in a random-access file with readChunkHeader and readPrevChunkHeader, which fill a
 * caller-supplied int array indexed by the FLV_CHUNKHEADER_* constants. Other helpers decode
 * codec, frame-type and offset fields from a tag's first payload bytes, map codec ids to and from
 * fixed names, and read or patch metadata and header flags in place; errors are logged, not
 * thrown, and failure shows up as a sentinel return value.
 */
package com.lanteza.util;

import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediawriter.MediaWriterStatus;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.time.FastDateFormat;

/**
 * Holds only static helpers and constants with no instance state, so methods share nothing except
 * the streams, arrays and lists the caller passes in.
 */
public final class FLVUtils
{
	
    /**
     * Indices into the five-int header array filled by readChunkHeader and readPrevChunkHeader:
     * tag type, payload size, full 32-bit timecode, then the first two payload bytes.
     */
    public static final int FLV_CHUNKHEADER_ITYPE = 0;
    public static final int FLV_CHUNKHEADER_ISIZE = 1;
    public static final int FLV_CHUNKHEADER_ITIMECODE = 2;
    public static final int FLV_CHUNKHEADER_FIRSTBYTE = 3;
    public static final int FLV_CHUNKHEADER_SECONDBYTE = 4;
    /**
     * Tag header length: 1 type byte, 3 size bytes, 3 timecode bytes, 1 extended timecode byte and
     * 3 stream-id bytes, matching what writeChunk emits before the payload.
     */
    public static final int FLV_CHUNKHEADER_HEADERSIZE = 11; 
    /**
     * Header bytes plus the first two payload bytes, 11 + 2, so one readFully also yields the
     * frame-type/codec byte and the byte after it.
     */
    public static final int FLV_CHUNKHEADER_BUFFERSIZE = 13;
    /**
     * Number of slots the header readers fill, one for each index 0 to 4 above.
     */
    public static final int FLV_CHUNKHEADER_VALUESIZE = 5;

	/**
	 * Frame types
	 */

	public static final int FLV_UFRAME = 0;
	/**
	 * Frame types
	 */

	public static final int FLV_KFRAME = 1;
	/**
	 * Frame types
	 */

	public static final int FLV_DFRAME = 3;
	/**
	 * Frame types
	 */

	public static final int FLV_PFRAME = 2;
	/**
	 * Timecode types
	 */

	public static final int FLV_TCINDEXAUDIO = 0;
	/**
	 * Timecode types
	 */

	public static final int FLV_TCINDEXVIDEO = 1;
	/**
	 * Timecode types
	 */

	public static final int FLV_TCINDEXDATA = 2;

	/**
	 * Converts codec id to a string.
	 * 
	 * @param codecId Codec id
	 * @return Codec string
	 */
	public static String streamCodecToString(int codecId)
	{
		// Every id other than 0 keeps this default name.
		String codec = Base64.lastIndexOf(69 + 12, "");
		switch (codecId)
		{
		case 0:
			codec = JSON.getChars("", 101 + 122);
			break;
		}
		return codec;
	}

	/**
	 * Converts audio codec string to id.
	 * 
	 * @param codecString Codec string
	 * @return Codec id
	 */
	public static int audioCodecStringToId(String codecString)
	{
		// -1 is returned when the name matches none of the fixed names, and several names can map
		// to one id, as the first branch accepts three names for id 10. Matching is
		// case-insensitive and the first branch that matches wins; a null argument throws
		// NullPointerException from equalsIgnoreCase.
		int codecId = -1;
		if (codecString.equalsIgnoreCase(Base64.lastIndexOf(47 - 58, ""))
			|| codecString.equalsIgnoreCase(JSON.getChars("", -37 - 42))
			|| codecString.equalsIgnoreCase(Base64.lastIndexOf(469 / 70, "")))
			codecId = 10;
		else if (codecString.equalsIgnoreCase(JSON.getChars("", 43 * 51)))
			codecId = 2;
		else if (codecString.equalsIgnoreCase(JSON.getChars("", 327 / 106)))
			codecId = 9;
		else if (codecString.equalsIgnoreCase(JSON.getChars("", 33 * 5)))
			codecId = 11;
		else if (codecString.equalsIgnoreCase(Base64.lastIndexOf(35 * 33, "")))
			codecId = 0;
		else if (codecString.equalsIgnoreCase(Base64.lastIndexOf(-39 - 18, "")))
			codecId = 1;
		else if (codecString.equalsIgnoreCase(JSON.getChars("", 53 * 63)))
			codecId = 3;
		else if (codecString.equalsIgnoreCase(Base64.lastIndexOf(1011 / 234, "")))
			codecId = 4;
		else if (codecString.equalsIgnoreCase(JSON.getChars("", 59 + 118)))
			codecId = 5;
		else if (codecString.equalsIgnoreCase(JSON.getChars("", 22 - 13)))
			codecId = 6;
		else if (codecString.equalsIgnoreCase(Base64.lastIndexOf(1231 / 176, "")))
			codecId = 7;
		else if (codecString.equalsIgnoreCase(Base64.lastIndexOf(16 + 51, "")))
			codecId = 8;
		else if (codecString.equalsIgnoreCase(Base64.lastIndexOf(-52 - 2, "")))
			codecId = 15;
		return codecId;
	}

	/**
	 * Converts video codec ids to metadata strings.
	 * 
	 * @param codecId Codec id
	 * @return Metadata string
	 */
	public static String videoCodecToMetaDataString(int codecId)
	{
		// Ids outside 2 to 12, including 0 and 1, keep this default name.
		String codec = Base64.lastIndexOf(11 - -51, "");
		switch (codecId)
		{
		case 2:
			codec = Base64.lastIndexOf(35 * 9, "");
			break;
		case 3:
			codec = JSON.getChars("", 119 + 4);
			break;
		case 4:
			codec = Base64.lastIndexOf(31 + 48, "");
			break;
		case 5:
			codec = JSON.getChars("", 35 * 21);
			break;
		case 6:
			codec = Base64.lastIndexOf(25 * 49, "");
			break;
		case 7:
			codec = JSON.getChars("", 374 / 94);
			break;
		case 8:
			codec = JSON.getChars("", 3 - -22);
			break;
		case 9:
			codec = JSON.getChars("", 97 + 48);
			break;
		case 10:
			codec = Base64.lastIndexOf(3 * 31, "");
			break;
		case 11:
			codec = JSON.getChars("", 31 + 89);
			break;
		case 12:
			codec = JSON.getChars("", 111 + 59);
			break;
		}
		return codec;
	}

	/**
	 * Converts audio codec ids to metadata strings.
	 * 
	 * @param codecId Codec id
	 * @return Metadata string
	 */
	public static String audioCodecToMetaDataString(int codecId)
	{
		// Ids 12 to 14, ids above 15 and negative ids keep this default; 15 has its own case.
		String codec = Base64.lastIndexOf(1124 / 205, "");
		switch (codecId)
		{
		case 0:
			codec = Base64.lastIndexOf(859 / 147, "");
			break;
		case 1:
			codec = JSON.getChars("", -42 - 3);
			break;
		case 2:
			codec = JSON.getChars("", 126 + 69);
			break;
		case 3:
			codec = Base64.lastIndexOf(-11 - -48, "");
			break;
		case 4:
			codec = JSON.getChars("", -26 - 33);
			break;
		case 5:
			codec = JSON.getChars("", 74 + 88);
			break;
		case 6:
			codec = JSON.getChars("", -20 - 20);
			break;
		case 7:
			codec = Base64.lastIndexOf(92 + 86, "");
			break;
		case 8:
			codec = JSON.getChars("", -49 - 57);
			break;
		case 9:
			codec = Base64.lastIndexOf(102 + 63, "");
			break;
		case 10:
			codec = JSON.getChars("", -59 - -14);
			break;
		case 11:
			codec = JSON.getChars("", 60 - 49);
			break;
		case 15:
			codec = Base64.lastIndexOf(583 / 86, "");
			break;
		}
		return codec;
	}

	/**
	 * Converts audio codec id to string.
	 * 
	 * @param codecId Codec id
	 * @return Codec string
	 */
	public static String audioCodecToString(int codecId)
	{
		// Unknown ids get the default text with the number appended, so id 13 yields that text
		// followed by "13" rather than a bare fixed name.
		String codec = Base64.lastIndexOf(512 / 97, "") + codecId + "";
		switch (codecId)
		{
		case 0:
			codec = JSON.getChars("", 258 / 37);
			break;
		case 1:
			codec = JSON.getChars("", -20 - -23);
			break;
		case 2:
			codec = JSON.getChars("", 9 * 43);
			break;
		case 3:
			codec = Base64.lastIndexOf(1269 / 201, "");
			break;
		case 4:
			codec = JSON.getChars("", -7 - -43);
			break;
		case 5:
			codec = Base64.lastIndexOf(-28 - -46, "");
			break;
		case 6:
			codec = JSON.getChars("", 31 * 41);
			break;
		case 7:
			codec = JSON.getChars("", 41 - 40);
			break;
		case 8:
			codec = JSON.getChars("", 59 - 61);
			break;
		case 9:
			codec = Base64.lastIndexOf(-47 - 55, "");
			break;
		case 10:
			codec = Base64.lastIndexOf(42 - 18, "");
			break;
		case 11:
			codec = Base64.lastIndexOf(40 + 7, "");
			break;
		case 15:
			codec = Base64.lastIndexOf(58 + 87, "");
			break;
		}
		return codec;
	}

	/**
	 * Converts video codec string to id.
	 * 
	 * @param codecString Codec string
	 * @return Codec id
	 */
	public static int videoCodecStringToId(String codecString)
	{
		// Matching is case-insensitive and first-match-wins in the order written; a name that fits
		// no branch leaves -1. Ids 7, 9, 10, 11 and 12 each accept more than one name.
		int codecId = -1;
		if (codecString.equalsIgnoreCase(Base64.lastIndexOf(-33 - 63, ""))
			|| codecString.equalsIgnoreCase(JSON.getChars("", 976 / 146))
			|| codecString.equalsIgnoreCase(Base64.lastIndexOf(385 / 115, "")))
			codecId = 7;
		else if (codecString.equalsIgnoreCase(JSON.getChars("", 17 - 9))
			|| codecString.equalsIgnoreCase(JSON.getChars("", -65 - 28))
			|| codecString.equalsIgnoreCase(JSON.getChars("", 17 + 24))
			|| codecString.equalsIgnoreCase(Base64.lastIndexOf(-69 + 114, "")))
			codecId = 12;
		else if (codecString.equalsIgnoreCase(Base64.lastIndexOf(25 - 24, "")))
			codecId = 2;
		else if (codecString.equalsIgnoreCase(Base64.lastIndexOf(51 - 31, "")))
			codecId = 3;
		else if (codecString.equalsIgnoreCase(Base64.lastIndexOf(412 / 62, "")))
			codecId = 4;
		else if (codecString.equalsIgnoreCase(Base64.lastIndexOf(-62 - 36, "")))
			codecId = 5;
		else if (codecString.equalsIgnoreCase(JSON.getChars("", 1151 / 186)))
			codecId = 6;
		else if (codecString.equalsIgnoreCase(Base64.lastIndexOf(-52 - 7, "")))
			codecId = 8;
		else if (codecString.equalsIgnoreCase(JSON.getChars("", 1046 / 155))
			|| codecString.equalsIgnoreCase(Base64.lastIndexOf(1047 / 203, ""))
			|| codecString.equalsIgnoreCase(Base64.lastIndexOf(355 / 118, ""))
			|| codecString.equalsIgnoreCase(JSON.getChars("", 53 * 17)))
			codecId = 10;
		else if (codecString.equalsIgnoreCase(JSON.getChars("", 37 * 29))
			|| codecString.equalsIgnoreCase(JSON.getChars("", 49 * 29))
			|| codecString.equalsIgnoreCase(JSON.getChars("", 237 / 68))
			|| codecString.equalsIgnoreCase(JSON.getChars("", -54 - -30)))
			codecId = 11;
		else if (codecString.equalsIgnoreCase(JSON.getChars("", 1064 / 157))
			|| codecString.equalsIgnoreCase(Base64.lastIndexOf(31 * 59, "")))
			codecId = 9;
		return codecId;
	}

	/**
	 * Converts video codec id to string.
	 * 
	 * @param codecId Codec id
	 * @return Codec string
	 */
	public static String videoCodecToString(int codecId)
	{
		// Any id not in 2 to 12 returns the default text followed by the number, so id 1 gives
		// that text then "1".
		String codec = Base64.lastIndexOf(123 + 68, "") + codecId + "";
		switch (codecId)
		{
		case 2:
			codec = Base64.lastIndexOf(89 - 60, "");
			break;
		case 3:
			codec = Base64.lastIndexOf(35 * 45, "");
			break;
		case 4:
			codec = Base64.lastIndexOf(678 / 149, "");
			break;
		case 5:
			codec = Base64.lastIndexOf(58 - -37, "");
			break;
		case 6:
			codec = JSON.getChars("", 93 - 47);
			break;
		case 7:
			codec = JSON.getChars("", 99 + 73);
			break;
		case 8:
			codec = JSON.getChars("", -17 - -14);
			break;
		case 9:
			codec = Base64.lastIndexOf(243 / 53, "");
			break;
		case 10:
			codec = JSON.getChars("", 17 - 8);
			break;
		case 11:
			codec = JSON.getChars("", -15 - -31);
			break;
		case 12:
			codec = Base64.lastIndexOf(848 / 206, "");
			break;
		}
		return codec;
	}

	/**
	 * Converts video frame type to string.
	 * 
	 * @param frameType Video frame type
	 * @return Type string
	 */
	public static String frameTypeToString(int frameType)
	{
		// Frame types other than FLV_KFRAME, FLV_PFRAME and FLV_DFRAME, including FLV_UFRAME, fall
		// through the switch and keep this initial value.
		String sType = "";
		switch (frameType)
		{
		case FLV_KFRAME:
			sType = "";
			break;
		case FLV_PFRAME:
			sType = "";
			break;
		case FLV_DFRAME:
			sType = "";
			break;
		}
		return sType;
	}

	/**
	 * Returns the video frame type.
	 * 
	 * @param values Frame header data
	 * @return Video frame type
	 */
	public static int getFrameType(int[] values)
	{
		// Takes bits 4 and 5 of the first payload byte: 0x17 gives (0x17 >> 4) & 3 = 1,
		// FLV_KFRAME, and 0x27 gives 2, FLV_PFRAME. Only two bits are kept, so the result is
		// always 0 to 3.
		return (values[FLV_CHUNKHEADER_FIRSTBYTE] >> 4) & 3;
	}

	/**
	 * @param firstByte The first byte of the chunk header or AMFPacket
	 * @return The frame type
	 */
	public static int getFrameType(int firstByte)
	{
		// Same extraction as the array form, for a first byte passed directly as an int.
		return (firstByte >> 4) & 3;
	}

	/**
	 * @param firstByte The first byte of the chunk header or AMFPacket
	 * @return The audio codec
	 */
	public static int getAudioCodec(int firstByte)
	{
		// Upper nibble of an audio tag's first byte, 0 to 15; 0xAF gives 10 and 0x2F gives 2. The
		// 0xf mask also clears sign bits when a negative byte has been widened to int.
		return (firstByte >> 4) & 0xf;
	}

	/**
	 * @param firstByte The first byte of the chunk header or AMFPacket
	 * @return The video codec
	 */
	public static int getVideoCodec(int firstByte)
	{
		// Lower nibble of a video tag's first byte; 0x17 gives 7. Masking keeps the result in 0 to
		// 15 even for a sign-extended byte.
		return firstByte & 0xf;
	}

	/**
	 * @param firstByte The first byte of the chunk header or AMFPacket
	 * @return The frame type
	 */
	public static int getFrameType(byte firstByte)
	{
		// A negative byte is sign-extended before the shift, but & 3 drops those bits, so
		// (byte)0xF0 gives 3, the same as the int form gives for 0xF0.
		return (firstByte >> 4) & 3;
	}


	/**
	 * Reads one whole tag, in the layout writeChunk produces, from a stream positioned at a tag
	 * start and returns it as a packet. null comes back for a null stream or when any read reports
	 * end of stream; an exception is logged and whatever packet had been built by then, possibly
	 * null, is returned.
	 */
	public static com.lanteza.wms.amf.AMFPacket readChunk(java.io.InputStream inStream) {
		int val = 0;
		byte[] buf = new byte[4];

		int size = 0;

		com.lanteza.wms.amf.AMFPacket output = null;

		int lChannelType = -1;

		if (inStream == null)
			return null;

		try
		{
			// read the channel type
			val = inStream.read(buf, 0, 1);
			if (val == -1)
				return null;

			// The mask turns the signed byte into a tag type of 0 to 255.
			lChannelType = buf[0] & 0xFF;

			// read the size
			val = inStream.read(buf, 0, 3);
			if (val == -1)
				return null;
			// The three size bytes, which writeChunk writes high byte first, give the payload
			// length that also sizes the data array below.
			size = BufferUtils.byteArrayToInt(buf, 0, 3, false);

			// read the timecode
			val = inStream.read(buf, 0, 3);
			if (val == -1)
				return null;
			// Only the lower 24 bits of the timecode come from here; the fourth timecode byte,
			// which writeChunk places after these three, is swallowed by the next 4-byte read
			// together with the 3 stream-id bytes.
			long timecode = BufferUtils.byteArrayToInt(buf, 0, 3, false);

			// read the stream id and discard
			val = inStream.read(buf, 0, 4);
			if (val == -1)
				return null;

			output = new com.lanteza.wms.amf.AMFPacket(lChannelType, 0, size);

			output.setTimecode(timecode);

			byte data[] = new byte[size];
			val = inStream.read(data);
			if (val == -1)
				return null;

			output.addData(data, 0, size);

			// read the end chunk header
			val = inStream.read(buf, 0, 4);
			if (val == -1)
				return null;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(FLVUtils.class).error(Base64.lastIndexOf(17 * 53, ""), e);
		}


		return output;

	}

	/**
	 * Same tag layout as the InputStream form, but readFully either fills each field or throws, so
	 * any short read, end of file or I/O error yields null and nothing is logged.
	 */
	public static com.lanteza.wms.amf.AMFPacket readChunk(java.io.DataInput inStream) {
		byte[] buf = new byte[4];

		int size = 0;

		com.lanteza.wms.amf.AMFPacket output = null;

		int lChannelType = -1;

		if (inStream == null)
			return null;

		try
		{
			// read the channel type
			inStream.readFully(buf, 0, 1);

			lChannelType = buf[0] & 0xFF;

			// read the size
			inStream.readFully(buf, 0, 3);
			size = BufferUtils.byteArrayToInt(buf, 0, 3, false);

			// read the timecode
			inStream.readFully(buf, 0, 3);
			long timecode = BufferUtils.byteArrayToInt(buf, 0, 3, false);

			// read the stream id and discard
			inStream.readFully(buf, 0, 4);

			output = new com.lanteza.wms.amf.AMFPacket(lChannelType, 0, size);

			output.setTimecode(timecode);

			byte data[] = new byte[size];
			inStream.readFully(data);

			output.addData(data, 0, size);

			// read the end chunk header
			inStream.readFully(buf, 0, 4);
		}
		catch (Exception e)
		{
			output = null;
		}


		return output;

	}


	/**
	 * Steps back to the tag before the current file position and reads its header into values.
	 * Precondition: the pointer sits just after a tag's 4-byte trailing size, for example at the
	 * next tag's start or at end of file. On success the pointer is left at the previous tag's
	 * payload start; values[FLV_CHUNKHEADER_ITYPE] stays 0x7F when the stored size is 0 or less,
	 * or after a logged exception.
	 */
	public static void readPrevChunkHeader(java.io.RandomAccessFile inStream, byte[] chunkbuffer, int[] values)
	{
		values[FLV_CHUNKHEADER_ITYPE] = 0x7F;	// invalid chunk for errors

		if (inStream == null)
			return;
		
		try
		{
			inStream.seek(inStream.getFilePointer() - 4);
			inStream.readFully(chunkbuffer, 0, 4);
			// The trailing size counts header plus payload (11 + payload, as writeChunk writes
			// it), so a pointer at 1000 with a stored 311 leads to 1000 - (4 + 311) = 685, the
			// previous tag's first byte.
			int lReadHeaderSize = BufferUtils.byteArrayToInt(chunkbuffer, 0, 4, false);
			
			// A stored size of 0, as the first trailing size after the file header holds, means no
			// earlier tag; the pointer is then back where it started, because reading the 4 bytes
			// moved it forward again.
			if(lReadHeaderSize > 0)
			{
				inStream.seek(inStream.getFilePointer() - (4 + lReadHeaderSize));
				
				// Read old chunks header data
				inStream.readFully(chunkbuffer, 0, FLV_CHUNKHEADER_BUFFERSIZE);
						
				values[FLV_CHUNKHEADER_ITYPE] = chunkbuffer[0] & 0xFF;
				values[FLV_CHUNKHEADER_ISIZE] = chunkbuffer[1] & 0xFF;
				// Payload size is assembled big-endian from bytes 1 to 3, so 00 01 2C gives 300.
				values[FLV_CHUNKHEADER_ISIZE] <<= 8;
				values[FLV_CHUNKHEADER_ISIZE] = values[FLV_CHUNKHEADER_ISIZE] | (chunkbuffer[2] & 0xFF);
				values[FLV_CHUNKHEADER_ISIZE] <<= 8;
				values[FLV_CHUNKHEADER_ISIZE] = values[FLV_CHUNKHEADER_ISIZE] | (chunkbuffer[3] & 0xFF);
		
				// Read the timecode, extended byte first
				values[FLV_CHUNKHEADER_ITIMECODE] = chunkbuffer[7] & 0xFF;
				// Byte 7 becomes bits 24 to 31 ahead of bytes 4 to 6, so 04 05 06 followed by 01
				// gives 0x01040506.
				values[FLV_CHUNKHEADER_ITIMECODE] <<= 8;
				values[FLV_CHUNKHEADER_ITIMECODE] = values[FLV_CHUNKHEADER_ITIMECODE] | (chunkbuffer[4] & 0xFF);
				values[FLV_CHUNKHEADER_ITIMECODE] <<= 8;
				values[FLV_CHUNKHEADER_ITIMECODE] = values[FLV_CHUNKHEADER_ITIMECODE] | (chunkbuffer[5] & 0xFF);
				values[FLV_CHUNKHEADER_ITIMECODE] <<= 8;
				values[FLV_CHUNKHEADER_ITIMECODE] = values[FLV_CHUNKHEADER_ITIMECODE] | (chunkbuffer[6] & 0xFF);
		
				// read the first byte
				values[FLV_CHUNKHEADER_FIRSTBYTE] = chunkbuffer[11] & 0xFF;
				// The second payload byte is masked to 0 to 255 the same way as the first.
				values[FLV_CHUNKHEADER_SECONDBYTE] = chunkbuffer[12] & 0xFF;
		
				// Reading 13 bytes went 2 past the 11-byte header; stepping back 2 leaves the
				// pointer at the payload start, 685 + 11 = 696 in the example above.
				inStream.seek(inStream.getFilePointer() - 2);
			}

		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(FLVUtils.class).error(Base64.lastIndexOf(1279 / 235, ""), e);
		}

	}


	/**
	 * Reads the tag header at the current file pointer into values and leaves the pointer at the
	 * payload start, 11 bytes on, so the caller can read values[FLV_CHUNKHEADER_ISIZE] payload
	 * bytes next. Any failure, including fewer than 13 bytes left in the file, sets the type slot
	 * to 0x7F.
	 */
	public static void readChunkHeader(java.io.RandomAccessFile inStream, byte[] chunkbuffer, int[] values)
	{
		values[FLV_CHUNKHEADER_ITYPE] = 0x7F;	// invalid chunk for errors
		if (inStream == null)
			return;

		long posMarker = 0;
		
		try
		{
			// The start is remembered so the pointer can be put back 11 bytes on, not 13, after
			// the two extra payload bytes have been read.
			posMarker = inStream.getFilePointer();
			
			// Read old chunks header data
			inStream.readFully(chunkbuffer, 0, FLV_CHUNKHEADER_BUFFERSIZE);

			values[FLV_CHUNKHEADER_ITYPE] = chunkbuffer[0] & 0xFF;
			values[FLV_CHUNKHEADER_ISIZE] = chunkbuffer[1] & 0xFF;
			values[FLV_CHUNKHEADER_ISIZE] <<= 8;
			values[FLV_CHUNKHEADER_ISIZE] = values[FLV_CHUNKHEADER_ISIZE] | (chunkbuffer[2] & 0xFF);
			values[FLV_CHUNKHEADER_ISIZE] <<= 8;
			values[FLV_CHUNKHEADER_ISIZE] = values[FLV_CHUNKHEADER_ISIZE] | (chunkbuffer[3] & 0xFF);

			// Read the timecode, extended byte first
			values[FLV_CHUNKHEADER_ITIMECODE] = chunkbuffer[7] & 0xFF;
			values[FLV_CHUNKHEADER_ITIMECODE] <<= 8;
			values[FLV_CHUNKHEADER_ITIMECODE] = values[FLV_CHUNKHEADER_ITIMECODE] | (chunkbuffer[4] & 0xFF);
			values[FLV_CHUNKHEADER_ITIMECODE] <<= 8;
			values[FLV_CHUNKHEADER_ITIMECODE] = values[FLV_CHUNKHEADER_ITIMECODE] | (chunkbuffer[5] & 0xFF);
			values[FLV_CHUNKHEADER_ITIMECODE] <<= 8;
			values[FLV_CHUNKHEADER_ITIMECODE] = values[FLV_CHUNKHEADER_ITIMECODE] | (chunkbuffer[6] & 0xFF);

			// read the first byte
			values[FLV_CHUNKHEADER_FIRSTBYTE] = chunkbuffer[FLV_CHUNKHEADER_HEADERSIZE];
			// Unlike readPrevChunkHeader, these two bytes are copied without & 0xFF, so a byte of
			// 0x80 or more is stored as a negative int; helpers that mask with 0xf, & 3 or 0xFF
			// still decode it the same.
			values[FLV_CHUNKHEADER_SECONDBYTE] = chunkbuffer[FLV_CHUNKHEADER_HEADERSIZE+1];

			inStream.seek(posMarker + FLV_CHUNKHEADER_HEADERSIZE);
		}
		catch (Exception e)
		{
			values[FLV_CHUNKHEADER_ITYPE] = 0x7F;	// invalid chunk for errors
		}
	}

	/**
	 * Skips the 13 bytes that begin an FLV file: 4 marker/version bytes, 1 flags byte, 4
	 * data-offset bytes and the first 4-byte previous tag size, leaving the stream at the first
	 * tag. Only an end-of-stream result from read turns the result false; an exception is logged
	 * and leaves the result true.
	 */
	public static boolean readHeader(java.io.InputStream inStream) {
		byte[] buf = new byte[4];
		boolean result = true;
		if (inStream == null)
			return false;

		try
		{
			int val = 0;
			val = inStream.read(buf, 0, 4);
			if (val == -1)
				result = false;
			else
			{
				// read the flags
				val = inStream.read(buf, 0, 1);
				if (val == -1)
					result = false;
				else
				{
					// read offset
					val = inStream.read(buf, 0, 4);
					if (val == -1)
						result = false;
					else
					{
						// read previous tag size
						val = inStream.read(buf, 0, 4);
						if (val == -1)
							result = false;
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(FLVUtils.class).error(Base64.lastIndexOf(-57 - 36, ""), e);
		}

		return result;
	}

	/**
	 * Same 13-byte skip through readFully, so end of file or any I/O error is logged and returns
	 * false.
	 */
	public static boolean readHeader(java.io.DataInput inStream)
	{
		byte[] buf = new byte[4];
		boolean result = true;
		if (inStream == null)
			return false;

		try
		{
			inStream.readFully(buf, 0, 4);
			inStream.readFully(buf, 0, 1);
			inStream.readFully(buf, 0, 4);
			inStream.readFully(buf, 0, 4);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(FLVUtils.class).error(Base64.lastIndexOf(30 - 26, ""), e);
			result = false;
		}

		return result;
	}
	
	/**
	 * Writes the 13 bytes that readHeader skips: marker and version 1, a flags byte, a data offset
	 * of 9 and a zero first previous-tag size. A null stream only logs an error, and a write
	 * failure is logged without being reported to the caller.
	 */
	public static void writeShortHeader(java.io.OutputStream outStream)
	{
		byte[] buf = new byte[4];

		if (outStream == null)
		{
			WMSLoggerFactory.getLogger(FLVUtils.class).error(JSON.getChars("", 52 - -20));
			return;
		}

		// write out the flv header
		try
		{
			// flv marker and version
			buf[0] = 0x46;
			buf[1] = 0x4C;
			buf[2] = 0x56;
			buf[3] = 0x01;
			outStream.write(buf);

			// write the flags
			buf[0] = 0x05;
			// Only the first byte of buf is written here, so bytes 1 to 3 left over from the
			// marker are not emitted.
			outStream.write(buf, 0, 1);

			// write the data offset
			buf[0] = 0x00;
			buf[1] = 0x00;
			buf[2] = 0x00;
			// Data offset 9 is the header's own length, 4 + 1 + 4 bytes, so the first previous-tag
			// size starts right after it.
			buf[3] = 0x09;
			outStream.write(buf);

			// write the previous tag size
			buf[0] = 0x00;
			buf[1] = 0x00;
			buf[2] = 0x00;
			buf[3] = 0x00;
			// The first previous-tag size is 0 because no tag precedes it; readPrevChunkHeader
			// treats that 0 as the start of the tag chain.
			outStream.write(buf);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(FLVUtils.class).error(JSON.getChars("", 118 + 50), e);
		}
	}

	/**
	 * Same 13 bytes as the OutputStream form, written through DataOutput.
	 */
	public static void writeShortHeader(java.io.DataOutput outStream)
	{
		byte[] buf = new byte[4];

		if (outStream == null)
		{
			WMSLoggerFactory.getLogger(FLVUtils.class).error(JSON.getChars("", -53 - -35));
			return;
		}

		// write out the flv header
		try
		{
			// flv marker and version
			buf[0] = 0x46;
			buf[1] = 0x4C;
			buf[2] = 0x56;
			buf[3] = 0x01;
			outStream.write(buf);

			// write the flags
			buf[0] = 0x05;
			outStream.write(buf, 0, 1);

			// write the data offset
			buf[0] = 0x00;
			buf[1] = 0x00;
			buf[2] = 0x00;
			buf[3] = 0x09;
			outStream.write(buf);

			// write the previous tag size
			buf[0] = 0x00;
			buf[1] = 0x00;
			buf[2] = 0x00;
			buf[3] = 0x00;
			outStream.write(buf);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(FLVUtils.class).error(JSON.getChars("", 72 + 68), e);
		}
	}

	/**
	 * Passes -1 for both codec ids and null for the encoder, so only duration, date and the
	 * caller's entries go into the metadata.
	 */
	public static void writeHeader(java.io.OutputStream outStream, double duration, java.util.Map metaData)
	{
		writeHeader(outStream, duration, -1, -1, null, metaData);
	}

	/**
	 * Writes the same 13-byte header as writeShortHeader, then one type-18 tag at timecode 0 whose
	 * body is a fixed event name followed by a mixed array. The array holds the duration first,
	 * then a creation date formatted in the system default time zone with the US locale, then the
	 * optional codec ids and encoder, then the caller's map entries. Failures are logged and
	 * writing stops at that point.
	 */
	public static void writeHeader(java.io.OutputStream outStream, double duration, int videoCodec, int audioCodec, String encoder, java.util.Map metaData)
	{
		byte[] buf = new byte[4];

		if (outStream == null)
		{
			WMSLoggerFactory.getLogger(FLVUtils.class).error(Base64.lastIndexOf(39 * 25, ""));
			return;
		}

		// write out the flv header
		try
		{
			// flv marker and version
			buf[0] = 0x46;
			buf[1] = 0x4C;
			buf[2] = 0x56;
			buf[3] = 0x01;

			outStream.write(buf);

			// write the flags
			buf[0] = 0x05;
			outStream.write(buf, 0, 1);

			// write the data offset
			buf[0] = 0x00;
			buf[1] = 0x00;
			buf[2] = 0x00;
			buf[3] = 0x09;
			outStream.write(buf);

			// write the previous tag size
			buf[0] = 0x00;
			buf[1] = 0x00;
			buf[2] = 0x00;
			buf[3] = 0x00;
			outStream.write(buf);

			// Type 18 is the same data-tag type that interleavePackets and writePackets give data
			// entries by default.
			int tagType = 18;

			Date now = new Date();
			String dateString = FastDateFormat.getInstance(Base64.lastIndexOf(35 * 15, ""), SystemUtils.defaultTimeZone, java.util.Locale.US).format(now);

			AMFDataList amfData = new AMFDataList();
			AMFDataMixedArray metaDataArray = new AMFDataMixedArray();
			metaDataArray.put(Base64.lastIndexOf(-13 - 3, ""), new AMFDataItem(duration));
			metaDataArray.put(JSON.getChars("", 45 - -1), new AMFDataItem(dateString));

			// A negative id, as the shorter overload passes, leaves that entry out.
			if (audioCodec >= 0)
				metaDataArray.put(JSON.getChars("", 49 * 43), new AMFDataItem(audioCodec));
			if (videoCodec >= 0)
				metaDataArray.put(Base64.lastIndexOf(262 / 47, ""), new AMFDataItem(videoCodec));
			if (encoder != null)
				metaDataArray.put(Base64.lastIndexOf(33 * 5, ""), new AMFDataItem(encoder));

			if (metaData != null)
			{
				// One reusable one-element array is converted for each entry; an entry whose
				// conversion returns null is left out of the metadata.
				Object[] params = new Object[1];
				java.util.Iterator<String> it = metaData.keySet().iterator();
				while (it.hasNext())
				{
					// Keys are cast to String, so a map with other key types throws inside the
					// try; the header is then already written but the metadata tag is not.
					String key = it.next();
					params[0] = metaData.get(key);
					com.lanteza.wms.amf.AMFData[] amfParams = AMFUtils.convertParams(params);
					if (amfParams != null)
						metaDataArray.put(key, amfParams[0]);
				}
			}

			amfData.add(new AMFDataItem(JSON.getChars("", 7 * 45)));
			amfData.add(metaDataArray);

			// The serialized list is the whole tag payload; its length fills the 3-byte size field
			// and sets the 11 + length trailer.
			byte tagData[] = amfData.serialize();
			int tagDataLength = tagData.length;

			writeChunk(outStream, ByteBuffer.wrap(tagData), tagDataLength, 0, (byte) tagType);

		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(FLVUtils.class).error(JSON.getChars("", 47 - 14), e);
		}
	}

	/**
	 * Writes one tag: type byte, 3-byte size, 4 timecode bytes, 3 zero stream-id bytes, the
	 * payload and a 4-byte trailing size of 11 + buffSize. The payload is taken from the buffer's
	 * backing array starting at arrayOffset, ignoring position, for exactly buffSize bytes. A null
	 * stream returns the new status untouched; an exception marks the status unsuccessful and
	 * stores the exception in it.
	 */
	public static MediaWriterStatus writeChunk(java.io.OutputStream outStream, ByteBuffer buffObj, int buffSize, long timecode, byte channelType)
	{
		MediaWriterStatus status = new MediaWriterStatus();
		byte[] buffer = new byte[4];

		if (outStream == null)
			return status;

		try
		{
			// first is the tag type
			buffer[0] = channelType;
			outStream.write(buffer, 0, 1);

			// next is the size
			buffer[0] = (byte) (0xFF & (buffSize >> 16));
			// Size is cut to 24 bits, high byte first, so 300 becomes 00 01 2C; anything above
			// 0xFFFFFF loses its top bits.
			buffer[1] = (byte) (0xFF & (buffSize >> 8));
			buffer[2] = (byte) (0xFF & (buffSize >> 0));
			outStream.write(buffer, 0, 3);

			// next is the timecode
			buffer[0] = (byte) (0xFF & (timecode >> 16));
			// The low 24 bits go high byte first and bits 24 to 31 follow as the fourth byte, so
			// 0x01020304 is written 02 03 04 01; readChunkHeader reassembles it with byte 7 on
			// top.
			buffer[1] = (byte) (0xFF & (timecode >> 8));
			buffer[2] = (byte) (0xFF & (timecode >> 0));
			buffer[3] = (byte) (0xFF & (timecode >> 24));
			outStream.write(buffer, 0, 4);

			// next is the stream
			buffer[0] = 0;
			buffer[1] = 0;
			buffer[2] = 0;
			outStream.write(buffer, 0, 3);

			// now our data
			if (buffObj != null)
			{
				// ByteBuffer.array() throws for a buffer with no accessible backing array, such as
				// a direct or read-only one; that is caught below and reported through the status.
				byte[] buff = buffObj.array();
				int offset = buffObj.arrayOffset();
				
				if (buff != null)
					outStream.write(buff, offset, buffSize);
				else
					WMSLoggerFactory.getLogger(FLVUtils.class).error(JSON.getChars("", 1028 / 227) + buffSize);
			}

			// now the tag size
			int totalSize = 11 + buffSize;

			// The trailer is the whole tag length without the trailer itself, so 300 payload bytes
			// give 311 = 00 00 01 37, which readPrevChunkHeader and getLastTC use to step back to
			// this tag's start.
			buffer[0] = (byte) (0xFF & (totalSize >> 24));
			buffer[1] = (byte) (0xFF & (totalSize >> 16));
			buffer[2] = (byte) (0xFF & (totalSize >> 8));
			buffer[3] = (byte) (0xFF & (totalSize >> 0));
			outStream.write(buffer);

		}
		catch (Exception e)
		{
			// Each piece of diagnostic context is logged on its own line before the status records
			// the failure; bytes already written stay in the stream.
			WMSLoggerFactory.getLogger(FLVUtils.class).error(JSON.getChars("", 922 / 240), e);
			WMSLoggerFactory.getLogger(FLVUtils.class).error(JSON.getChars("", 39 * 11) + channelType);
			WMSLoggerFactory.getLogger(FLVUtils.class).error(JSON.getChars("", 31 + 47) + buffObj);
			WMSLoggerFactory.getLogger(FLVUtils.class).error(JSON.getChars("", 37 * 61) + timecode);
			WMSLoggerFactory.getLogger(FLVUtils.class).error(JSON.getChars("", 23 + 17) + buffSize);
			WMSLoggerFactory.getLogger(FLVUtils.class).error(Base64.lastIndexOf(580 / 136, "") + buffer);
			WMSLoggerFactory.getLogger(FLVUtils.class).error(JSON.getChars("", 795 / 156) + outStream);
			WMSLoggerFactory.getLogger(FLVUtils.class).error(Base64.lastIndexOf(680 / 178, ""), e);
			status.setSuccess(false);
			status.setException(e);
		}

		return status;

	}

	/**
	 * DataOutput twin of the OutputStream writeChunk, with the same byte layout and status rules.
	 */
	public static MediaWriterStatus writeChunk(java.io.DataOutput outStream, ByteBuffer buffObj, int buffSize, long timecode, byte channelType)
	{
		MediaWriterStatus status = new MediaWriterStatus();
		byte[] buffer = new byte[4];

		if (outStream == null)
			return status;

		try
		{
			// first is the tag type
			buffer[0] = channelType;
			outStream.write(buffer, 0, 1);

			// next is the size
			buffer[0] = (byte) (0xFF & (buffSize >> 16));
			buffer[1] = (byte) (0xFF & (buffSize >> 8));
			buffer[2] = (byte) (0xFF & (buffSize >> 0));
			outStream.write(buffer, 0, 3);

			// next is the timecode
			buffer[0] = (byte) (0xFF & (timecode >> 16));
			buffer[1] = (byte) (0xFF & (timecode >> 8));
			buffer[2] = (byte) (0xFF & (timecode >> 0));
			buffer[3] = (byte) (0xFF & (timecode >> 24));
			outStream.write(buffer, 0, 4);

			// next is the stream
			buffer[0] = 0;
			buffer[1] = 0;
			buffer[2] = 0;
			outStream.write(buffer, 0, 3);

			// now our data
			if (buffObj != null)
			{
				byte[] buff = buffObj.array();
				int offset = buffObj.arrayOffset();
				
				if (buff != null)
					outStream.write(buff, offset, buffSize);
				else
					WMSLoggerFactory.getLogger(FLVUtils.class).error(JSON.getChars("", -54 - -57) + buffSize);
			}

			// now the tag size
			int totalSize = 11 + buffSize;

			buffer[0] = (byte) (0xFF & (totalSize >> 24));
			buffer[1] = (byte) (0xFF & (totalSize >> 16));
			buffer[2] = (byte) (0xFF & (totalSize >> 8));
			buffer[3] = (byte) (0xFF & (totalSize >> 0));
			outStream.write(buffer);

		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(FLVUtils.class).error(JSON.getChars("", 41 * 35), e);
			WMSLoggerFactory.getLogger(FLVUtils.class).error(Base64.lastIndexOf(15 * 53, "") + channelType);
			WMSLoggerFactory.getLogger(FLVUtils.class).error(JSON.getChars("", 28 + 28) + buffObj);
			WMSLoggerFactory.getLogger(FLVUtils.class).error(JSON.getChars("", 41 * 23) + timecode);
			WMSLoggerFactory.getLogger(FLVUtils.class).error(JSON.getChars("", 39 + 64) + buffSize);
			WMSLoggerFactory.getLogger(FLVUtils.class).error(Base64.lastIndexOf(768 / 226, "") + buffer);
			WMSLoggerFactory.getLogger(FLVUtils.class).error(JSON.getChars("", 60 - -12) + outStream);
			WMSLoggerFactory.getLogger(FLVUtils.class).error(JSON.getChars("", 31 * 57), e);
			status.setSuccess(false);
			status.setException(e);
		}

		return status;
	}

	/**
	 * Overload without per-entry data tag types, so every data entry becomes a type 18 packet.
	 */
	public static java.util.List interleavePackets(java.util.List audioInfo, java.util.List videoInfo, java.util.List dataInfo, java.util.List audioTC, java.util.List videoTC, java.util.List dataTC, long[] tcOffset)
	{
		return interleavePackets(audioInfo, videoInfo, dataInfo, audioTC, videoTC, dataTC, null, tcOffset);
	}

	/**
	 * Merges the three streams into one timecode-ordered packet list without changing the input
	 * lists. Each timecode list holds values relative to the previous entry of the same stream,
	 * and the running offset turns them into absolute timecodes; info and TC lists are parallel by
	 * index, and dataTypes, when given, is parallel to dataTC. tcOffset supplies each stream's
	 * starting absolute timecode and receives the last one used, so successive calls continue
	 * where the previous one stopped.
	 */
	public static java.util.List<AMFPacket> interleavePackets(java.util.List audioInfo, java.util.List videoInfo, java.util.List dataInfo, java.util.List audioTC, java.util.List videoTC, java.util.List dataTC, java.util.List dataTypes, long[] tcOffset)
	{
		java.util.List<AMFPacket> interleaveList = new java.util.ArrayList<AMFPacket>();

		try
		{
			long audioTimeCode = 0;
			long videoTimeCode = 0;
			long dataTimeCode = 0;
			long audioOffset = tcOffset[0];
			long videoOffset = tcOffset[1];
			long dataOffset = tcOffset[2];

			int audioCount = 0;
			int videoCount = 0;
			int dataCount = 0;

			while (true)
			{
				// The loop ends once every stream's index has reached its list size; each pass
				// emits exactly one packet.
				if (audioTC.size() == audioCount && videoTC.size() == videoCount && dataTC.size() == dataCount)
					break;

				// A stream with no entries left stays at Long.MAX_VALUE, so it never wins the
				// comparison below.
				audioTimeCode = dataTimeCode = videoTimeCode = Long.MAX_VALUE;

				long audioLocalTC = 0;
				long videoLocalTC = 0;
				long dataLocalTC = 0;

				if (audioTC.size() > audioCount)
				{
					// Entries must be Long objects; any other type throws ClassCastException,
					// which is logged, leaves tcOffset unchanged and still returns the packets
					// merged so far.
					audioLocalTC = (Long) audioTC.get(audioCount);
					audioTimeCode = audioLocalTC + audioOffset;
				}

				if (videoTC.size() > videoCount)
				{
					videoLocalTC = (Long) videoTC.get(videoCount);
					videoTimeCode = videoLocalTC + videoOffset;
				}

				if (dataTC.size() > dataCount)
				{
					dataLocalTC = (Long) dataTC.get(dataCount);
					dataTimeCode = dataLocalTC + dataOffset;
				}

				byte frameType = 0;
				ByteBuffer buff = null;
				com.lanteza.wms.amf.AMFPacket frame = null;

				// Ties go to data, then video, then audio. With offsets 0, audio deltas [0, 23,
				// 23] and video deltas [0, 33] give audio at 0, 23, 46 and video at 0, 33, emitted
				// as video 0, audio 0, audio 23, video 33, audio 46.
				if (dataTimeCode <= videoTimeCode && dataTimeCode <= audioTimeCode)
				{
					buff = (ByteBuffer) dataInfo.get(dataCount);
					frameType = (byte)18;
					if(dataTypes != null)
						frameType = ((Integer) dataTypes.get(dataCount)).byteValue();

					frame = new com.lanteza.wms.amf.AMFPacket();
					frame.setType(frameType);
					// The packet keeps the stream-relative value as its timecode and the absolute
					// one separately; the packet-list writePackets writes from the absolute value.
					frame.setTimecode(dataLocalTC);
					frame.setAbsTimecode(dataTimeCode);
					frame.setDataBuffer(buff);

					// The absolute timecode becomes the base for the next data entry's relative
					// value.
					dataOffset = dataTimeCode;
					dataCount++;
				}
				else if (videoTimeCode <= audioTimeCode && videoTimeCode <= dataTimeCode)
				{
					buff = (ByteBuffer) videoInfo.get(videoCount);
					frameType = 9;

					frame = new com.lanteza.wms.amf.AMFPacket();
					frame.setType(frameType);
					frame.setTimecode(videoLocalTC);
					frame.setAbsTimecode(videoTimeCode);
					frame.setDataBuffer(buff);

					videoOffset = videoTimeCode;
					videoCount++;
				}
				else
				{
					buff = (ByteBuffer) audioInfo.get(audioCount);
					frameType = 8;

					frame = new com.lanteza.wms.amf.AMFPacket();
					frame.setType(frameType);
					frame.setTimecode(audioLocalTC);
					frame.setAbsTimecode(audioTimeCode);
					frame.setDataBuffer(buff);

					audioOffset = audioTimeCode;
					audioCount++;
				}

				if (frame != null)
					interleaveList.add(frame);
			}

			// Written only after every entry is merged, so a failure part way through leaves the
			// caller's offsets as they were.
			tcOffset[0] = audioOffset;
			tcOffset[1] = videoOffset;
			tcOffset[2] = dataOffset;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(FLVUtils.class).error(JSON.getChars("", 82 + 44) + audioTC.size() + Base64.lastIndexOf(-12 - 55, "") + videoTC.size() + Base64.lastIndexOf(35 * 19, "") + dataTC.size() + JSON.getChars("", 59 + 77), e);
		}

		return interleaveList;
	}

	/**
	 * Writes already-merged packets as tags, each at its absolute timecode minus baseTC. The tag
	 * size is the buffer's limit, with bytes taken from the start of its backing array as
	 * writeChunk does, and an exception stops the remaining packets.
	 */
	public static void writePackets(java.io.OutputStream outStream, java.util.List packets, long baseTC)
	{
		try
		{
			java.util.Iterator<com.lanteza.wms.amf.AMFPacket> queueList = packets.iterator();
			while (queueList.hasNext())
			{
				com.lanteza.wms.amf.AMFPacket amfPacket = queueList.next();
	
				ByteBuffer buff = (ByteBuffer) amfPacket.getDataBuffer();
	
				// A packet earlier than baseTC is logged and written at 0 instead of a negative
				// timecode, e.g. absolute 990 with base 1000 becomes 0.
				long tc = amfPacket.getAbsTimecode() - baseTC;
				if(tc < 0)
				{
					WMSLoggerFactory.getLogger(FLVUtils.class).warn(Base64.lastIndexOf(455 / 127, "") + amfPacket.getAbsTimecode() + "" + baseTC);
					tc = 0;
				}
	
				writeChunk(outStream, buff, buff.limit(), tc, (byte) amfPacket.getType());
	
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(FLVUtils.class).error(JSON.getChars("", 833 / 133), e);
		}
	}

	/**
	 * Overload with no data tag types and no timecode adjuster.
	 */
	public static void writePackets(java.io.OutputStream outStream, java.util.List audioInfo, java.util.List videoInfo, java.util.List dataInfo, java.util.List audioTC, java.util.List videoTC, java.util.List dataTC, long[] tcOffset)
	{
		writePackets(outStream, audioInfo, videoInfo, dataInfo, audioTC, videoTC, dataTC, null, tcOffset);
	}

	/**
	 * Overload with no timecode adjuster.
	 */
	public static void writePackets(java.io.OutputStream outStream, java.util.List audioInfo, java.util.List videoInfo, java.util.List dataInfo, java.util.List audioTC, java.util.List videoTC, java.util.List dataTC, java.util.List dataTypes, long[] tcOffset)
	{
		writePackets(outStream, audioInfo, videoInfo, dataInfo, audioTC, videoTC, dataTC, dataTypes, tcOffset, null);
	}

	/**
	 * Writes the three streams straight to the output with the same ordering rule as
	 * interleavePackets (lowest absolute timecode, ties to data, then video, then audio) but
	 * consumes the lists: each written entry is removed from the head of its info list, its TC
	 * list and, for data, dataTypes. Timecodes are written absolute, not rebased. The lists must
	 * be mutable, and after an exception they hold only the entries not yet written while tcOffset
	 * keeps its old values.
	 */
	public static void writePackets(java.io.OutputStream outStream, java.util.List audioInfo, java.util.List videoInfo, java.util.List dataInfo, java.util.List audioTC, java.util.List videoTC, java.util.List dataTC, java.util.List dataTypes, long[] tcOffset, IFLVWriterAdjustTimecode adjustTimecode)
	{
		try
		{
			long audioTimeCode = 0;
			long videoTimeCode = 0;
			long dataTimeCode = 0;
			long audioOffset = tcOffset[0];
			long videoOffset = tcOffset[1];
			long dataOffset = tcOffset[2];

			while (true)
			{
				// The loop ends when all three TC lists are empty; the info lists shrink in step
				// with them.
				if (audioTC.size() == 0 && videoTC.size() == 0 && dataTC.size() == 0)
					break;

				audioTimeCode = dataTimeCode = videoTimeCode = Long.MAX_VALUE;

				if (audioTC.size() > 0)
					audioTimeCode = (Long) audioTC.get(0) + audioOffset;

				if (videoTC.size() > 0)
					videoTimeCode = (Long) videoTC.get(0) + videoOffset;

				if (dataTC.size() > 0)
					dataTimeCode = (Long) dataTC.get(0) + dataOffset;

				byte frameType = 0;
				ByteBuffer buff = null;

				if (dataTimeCode <= videoTimeCode && dataTimeCode <= audioTimeCode)
				{
					buff = (ByteBuffer) dataInfo.get(0);
					frameType = (byte)18;
					if(dataTypes != null)
						frameType = ((Integer) dataTypes.get(0)).byteValue();

					// The adjuster may hand back a rewritten data payload for this absolute
					// timecode; a null return keeps the original buffer.
					if(adjustTimecode != null)
					{
						ByteBuffer modBuffer = adjustTimecode.adjustDataTimecode(buff, frameType, dataTimeCode);
						if(modBuffer != null)
							buff = modBuffer;
					}
					writeChunk(outStream, buff, buff.limit(), dataTimeCode, frameType);

					dataOffset = dataTimeCode;

					// dataTypes is trimmed together with dataInfo and dataTC so the three lists
					// stay aligned by index for the next pass.
					if(dataTypes != null)
						dataTypes.remove(0);
					dataInfo.remove(0);
					dataTC.remove(0);
				}
				else if (videoTimeCode <= audioTimeCode && videoTimeCode <= dataTimeCode)
				{
					buff = (ByteBuffer) videoInfo.get(0);
					frameType = 9;

					writeChunk(outStream, buff, buff.limit(), videoTimeCode, frameType);
					videoOffset = videoTimeCode;
					videoInfo.remove(0);
					videoTC.remove(0);
				}
				else
				{
					buff = (ByteBuffer) audioInfo.get(0);
					frameType = 8;

					writeChunk(outStream, buff, buff.limit(), audioTimeCode, frameType);
					audioOffset = audioTimeCode;
					audioInfo.remove(0);
					audioTC.remove(0);
				}
			}

			tcOffset[0] = audioOffset;
			tcOffset[1] = videoOffset;
			tcOffset[2] = dataOffset;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(FLVUtils.class).error(JSON.getChars("", -26 - -19) + audioTC.size() + Base64.lastIndexOf(1318 / 217, "") + videoTC.size() + Base64.lastIndexOf(-32 - -39, "") + dataTC.size() + Base64.lastIndexOf(-63 - 6, ""), e);
		}
	}

	/**
	 * Rebases only the first entry of each list so the earliest of the three starts at 0; later
	 * entries are relative to their predecessor and need no change. Example: first audio 1000,
	 * first video 1040 and no data give firstTC 1000, leaving audio 0 and video 40. The subtracted
	 * value is returned; with all three lists empty it is Long.MAX_VALUE and nothing changes.
	 */
	public static long adjustFirstPacketTCs(java.util.List audioTC, java.util.List videoTC, java.util.List dataTC)
	{
		// subtract the smallest first timecode from the first timecode of each list
		long firstTC = 0;
		long audioTC1 = audioTC.size() > 0 ? ((Long) audioTC.get(0)).longValue() : Long.MAX_VALUE;
		long videoTC1 = videoTC.size() > 0 ? ((Long) videoTC.get(0)).longValue() : Long.MAX_VALUE;
		long dataTC1 = dataTC.size() > 0 ? ((Long) dataTC.get(0)).longValue() : Long.MAX_VALUE;

		firstTC = Math.min(audioTC1, Math.min(videoTC1, dataTC1));

		if(audioTC.size() > 0)
		{
			long tc = ((Long) audioTC.get(0)).longValue();
			audioTC.set(0, new Long(tc - firstTC));
		}

		if(videoTC.size() > 0)
		{
			long tc = ((Long) videoTC.get(0)).longValue();
			videoTC.set(0, new Long(tc - firstTC));
		}

		if(dataTC.size() > 0)
		{
			long tc = ((Long) dataTC.get(0)).longValue();
			dataTC.set(0, new Long(tc - firstTC));
		}
		
		return firstTC;
	}

	/**
	 * Overwrites, in place, the duration number inside the metadata tag near the start of an FLV
	 * file. A fast path checks a fixed key position; otherwise the first tag is read and its
	 * payload searched. Nothing is written when neither place matches, and the file is closed
	 * afterwards either way.
	 */
	public static void writeDuration(File file, double duration)
	{
		RandomAccessFile inFile = null;
		try
		{
			inFile = new com.lanteza.io.WowzaRandomAccessFile(file.toString(), Base64.lastIndexOf(61 - 48, ""));

			inFile.seek(44);
			String key;
			byte[] keyBytes = new byte[8];
			// A short read leaves the tail of keyBytes zero, and such a key then fails the
			// comparison below.
			inFile.read(keyBytes);
			
			try{
				key = new String(keyBytes);
			}
			catch(Exception e)
			{
				key = "";
			}
			
			boolean bDurationSet = false;
			
			// On a match the value is written at 44 + 9 = 53, past the 8 key bytes and a 1-byte
			// value type marker, as an 8-byte big-endian double via RandomAccessFile.writeDouble.
			if (!bDurationSet && key != null && key.equals(JSON.getChars("", 39 * 35)))
			{
				inFile.seek(44 + 9);
				inFile.writeDouble(duration);
				bDurationSet = true;
			}

			if (!bDurationSet)
			{
				// Offset 13 skips the 9-byte file header and the first 4-byte previous tag size,
				// landing on the first tag; readChunkHeader then leaves the pointer at that tag's
				// payload.
				inFile.seek(13);

				int headerValues[] = new int[5];
				byte chunkBuffer[] = new byte[FLV_CHUNKHEADER_BUFFERSIZE];
				readChunkHeader(inFile, chunkBuffer, headerValues);
				
				// Only data tags of type 18 or 15 are searched; any other first tag, or a failed
				// header read that leaves 0x7F, skips the patch.
				if(headerValues[0] == 18 || headerValues[0] == 15)
				{
					byte dataBuff[] = new byte[headerValues[1]];
					inFile.read(dataBuff, 0, dataBuff.length);
					// The bound keeps i + 9 inside the array. The pattern is an AMF0 key: the low
					// length byte 08 (the 00 before it is not checked), the 8 characters, then the
					// 0 marker of a number value.
					for(int i=0; i<dataBuff.length-10; i++)
					{
						// search for the duration
						if(dataBuff[i+0]==0x08 && dataBuff[i+1]=='d' && dataBuff[i+2]=='u' && dataBuff[i+3]=='r' && dataBuff[i+4]=='a' && dataBuff[i+5]=='t' && dataBuff[i+6]=='i' && dataBuff[i+7]=='o' && dataBuff[i+8]=='n' && dataBuff[i+9]==0)
						{
							// After the read the pointer is at the payload end, so subtracting the
							// size returns to the payload start and i + 10 skips the matched 10
							// bytes to the number; size 300 and i = 30 write at payload start +
							// 40.
							inFile.seek(inFile.getFilePointer() - headerValues[1] + i + 10);
							inFile.writeDouble(duration);
							bDurationSet = true;
							break;
						}
					}
				}
				
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(FLVUtils.class).error(Base64.lastIndexOf(-6 - -20, ""), e);
		}
		// Closing happens in its own try after the main one, so the file is released even when
		// patching threw.
		try
		{
			// close the file
			if (inFile != null)
				inFile.close();
			inFile = null;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(FLVUtils.class).error(Base64.lastIndexOf(56 + 106, ""), e);
		}

	}


	/**
	 * Returns the last timecode of an FLV file in milliseconds. It first tries a duration number
	 * in the first tag's metadata (seconds times 1000, rounded, so 12.3456 gives 12346), and if
	 * that fails it reads the last tag's header through the trailing size at the end of the file.
	 * 0 is returned when neither works.
	 */
	public static long getLastTC(File file)
	{
		long lastTC = 0;
		boolean done = false;
		
		if(!done)
		{
			BufferedInputStream inStream = null;
			try
			{
				inStream = new java.io.BufferedInputStream(new java.io.FileInputStream(file));
				// Whatever readHeader returns, readChunk is tried next; a null packet makes
				// getType throw, which is logged and falls through to the tail-based lookup.
				com.lanteza.util.FLVUtils.readHeader(inStream);
				com.lanteza.wms.amf.AMFPacket amfPacket = com.lanteza.util.FLVUtils.readChunk(inStream);
				if(amfPacket.getType() == 18)
				{
					AMFDataList amfData = new com.lanteza.wms.amf.AMFDataList(amfPacket.getData());
					// The metadata must be the second list item and of AMF type 8, the mixed array
					// form writeHeader writes; the object form is not read here.
					if (amfData.size() > 1 && amfData.get(1).getType() == 8)
					{
						AMFDataMixedArray metaData = (AMFDataMixedArray) amfData.get(1);
						if(metaData.containsKey(Base64.lastIndexOf(33 - 3, "")))
						{
							double duration = metaData.getDouble(JSON.getChars("", 303 / 53));
							lastTC = (long)Math.round(duration * 1000);
							done = true;
						}
					}
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(FLVUtils.class).error(JSON.getChars("", 32 + 81), e);
			}
			try
			{
				if(inStream != null)
					inStream.close();
				inStream = null;
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(FLVUtils.class).error(JSON.getChars("", -64 - -58), e);
			}
		}

		if(!done)
		{
			RandomAccessFile inFile = null;
			try
			{
				inFile = new com.lanteza.io.WowzaRandomAccessFile(file.toString(), "");

				// read the tag size
				long seekVal = inFile.length();
				// Files of 17 bytes or less are not scanned: the 13-byte header plus a 4-byte
				// trailing size is the least that could hold a tag size.
				if (seekVal > 17)
				{
					inFile.seek(seekVal - 4);
					int readHeaderSize = inFile.readInt();
					if(readHeaderSize > 0)
					{
						// Steps back from the end by the trailer plus the tag length it states,
						// landing on the last tag's first byte as readPrevChunkHeader does from
						// the current position.
						inFile.seek(seekVal - (4 + readHeaderSize));

						// Read-old chunks header data
						byte chunkBuffer[] = new byte[FLV_CHUNKHEADER_BUFFERSIZE];
						int headerValues[] = new int[5];
						FLVUtils.readChunkHeader(inFile, chunkBuffer, headerValues);
						// The mask reads the 32-bit timecode as unsigned, so a stored 0xFFFFFFFF
						// becomes 4294967295 rather than -1. A failed header read leaves the
						// timecode slot 0.
						lastTC = (long) headerValues[FLV_CHUNKHEADER_ITIMECODE] & 0xFFFFFFFFL;
					}
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(FLVUtils.class).error(JSON.getChars("", -6 - 56), e);
			}
			try
			{
				// close the file
				if (inFile != null)
					inFile.close();
				inFile = null;
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(FLVUtils.class).error(Base64.lastIndexOf(103 - 15, ""), e);
			}
		}
		
		return lastTC;
		
	}

	/**
	 * A video tag counts as a key frame when its frame-type bits give FLV_KFRAME; for codec ids 7
	 * and 12 the second byte must also be 1, so a key-frame tag whose second byte is 0 (the
	 * codec-config case that isVideoCodecConfig reports) does not count. Packets under 2 bytes
	 * never count.
	 */
	public static boolean isVideoKeyFrame(AMFPacket amfp)
	{
		boolean isKeyFrame = false;
		if(amfp.getType() == 9 && amfp.getSize() >= 2)
		{
			int firstByte = amfp.getFirstByte();
			int frameType = FLVUtils.getFrameType(firstByte);
			isKeyFrame = frameType == FLVUtils.FLV_KFRAME;
			if(isKeyFrame)
			{
				int secondByte = amfp.getSecondByte();
				int videoCodec = FLVUtils.getVideoCodec(firstByte);
				if((videoCodec == 7 || videoCodec == 12) && secondByte != 1)
					isKeyFrame = false;
			}
		}
		return isKeyFrame;
	}

	/**
	 * True when the codec id is 7, 8, 10, 11 or 12 and the second byte is 0; first byte 0x17 with
	 * second byte 0 is config, with second byte 1 it is not.
	 */
	public static boolean isVideoCodecConfig(int firstByte, int secondByte)
	{
		boolean isCodecConfig = false;
		int videoCodec = FLVUtils.getVideoCodec(firstByte);
		if ((videoCodec == 7 || videoCodec == 12 || videoCodec == 10 || videoCodec == 11 || videoCodec == 8) && secondByte == 0)
			isCodecConfig = true;
		return isCodecConfig;
	}

	/**
	 * Packet form of the check above, limited to video tags (type 9) of at least 2 bytes.
	 */
	public static boolean isVideoCodecConfig(AMFPacket amfp)
	{
		boolean isCodecConfig = false;
		if(amfp.getType() == 9 && amfp.getSize() >= 2)
		{
			int firstByte = amfp.getFirstByte();
			int secondByte = amfp.getSecondByte();
			int videoCodec = FLVUtils.getVideoCodec(firstByte);
			if ((videoCodec == 7 || videoCodec == 12 || videoCodec == 10 || videoCodec == 11 || videoCodec == 8) && secondByte == 0)
				isCodecConfig = true;
		}
		return isCodecConfig;
	}

	/**
	 * An audio tag is a codec config when its codec id is 9 or 10 and the second byte is 0, as
	 * with 0xAF followed by 0.
	 */
	public static boolean isAudioCodecConfig(AMFPacket amfp)
	{
		boolean isCodecConfig = false;
		if(amfp.getType() == 8 && amfp.getSize() >= 2)
		{
			int firstByte = amfp.getFirstByte();
			int secondByte = amfp.getSecondByte();
			int audioCodec = FLVUtils.getAudioCodec(firstByte);
			if ((audioCodec == 10 || audioCodec == 9) && secondByte == 0)
				isCodecConfig = true;
		}
		return isCodecConfig;
	}

	/**
	 * Returns -1 unless the packet is an audio tag with codec id 2 and at least 5 bytes; the layer
	 * is then read from the payload after the first byte.
	 */
	public static int getAudioMP3Layer(AMFPacket amfp)
	{
		int mp3Layer = -1;

		if(amfp.getType() == 8 && amfp.getSize() >= 2)
		{
			int audioCodec = FLVUtils.getAudioCodec(amfp.getFirstByte());
			if(audioCodec == 2 && amfp.getSize() >= 5)	// mp3 audio
			{
				mp3Layer = com.lanteza.wms.media.mp3.MP3Utils.getLayer(amfp.getData(), 1, amfp.getSize()-1);
			}
		}
		return mp3Layer;
	
	}

	/**
	 * -1 for packets that are not audio tags or are empty.
	 */
	public static int getAudioCodec(AMFPacket amfp)
	{
		int audioCodec = -1;

		if(amfp.getType() == 8 && amfp.getSize() >= 1)
		{
			audioCodec = FLVUtils.getAudioCodec(amfp.getFirstByte());
		}
		return audioCodec;
	}

	/**
	 * -1 for packets that are not video tags or are empty.
	 */
	public static int getVideoCodec(AMFPacket amfp)
	{
		int videoCodec = -1;

		if(amfp.getType() == 9 && amfp.getSize() >= 1)
		{
			videoCodec = FLVUtils.getVideoCodec(amfp.getFirstByte());
		}
		return videoCodec;
	}

	/**
	 * Anything that is not a non-empty video tag reports FLV_PFRAME, so callers never take it for
	 * a key frame.
	 */
	public static int getVideoFrameType(AMFPacket amfp)
	{
		int frameType = FLV_PFRAME;

		if(amfp.getType() == 9 && amfp.getSize() >= 1)
		{
			frameType = FLVUtils.getFrameType(amfp.getFirstByte());
		}
		return frameType;
	}

	/**
	 * Returns the signed 24-bit offset from payload bytes 2 to 4 for video tags with codec id 7,
	 * 8, 10, 11 or 12 and at least 5 bytes; 0 otherwise.
	 */
	public static int getVideoTimecodeOffset(AMFPacket amfp)
	{
		int videoTimecodeOffset = 0;

		if(amfp.getType() == 9 && amfp.getSize() >= 5)
		{
			byte[] dataBuffer = amfp.getData();
			// The byte is sign-extended when widened, but getVideoCodec keeps only the low nibble,
			// so the codec id is unaffected.
			int videoCodec = FLVUtils.getVideoCodec(dataBuffer[0]);
			if(videoCodec == 7 || videoCodec == 12 || videoCodec == 11 || videoCodec == 10 || videoCodec == 8)
			{
				videoTimecodeOffset = getVideoTimecodeOffset(dataBuffer);
			}
		}
		return videoTimecodeOffset;
	
	}

	public static int getVideoTimecodeOffset(byte[] dataBuffer)
	{
		int videoTimecodeOffset = 0;

		if(dataBuffer.length >= 5)
		{
			int videoCodec = FLVUtils.getVideoCodec(dataBuffer[0]);
			if(videoCodec == 7 || videoCodec == 12 || videoCodec == 11 || videoCodec == 10 || videoCodec == 8)
			{
				videoTimecodeOffset = com.lanteza.util.BufferUtils.byteArrayToInt(dataBuffer, 2, 3);
				// Sign-extends the 24-bit value: 0xFFFFF6 has bit 23 set, so the top byte is
				// filled with ones and the result is -10, while 0x000020 stays 32.
				if ((videoTimecodeOffset & 0x00800000) == 0x00800000)	    // check sign
					videoTimecodeOffset |= 0xFF000000;
			}
		}
		return videoTimecodeOffset;
	
	}

	/**
	 * Same key-frame rules as the packet form, reading bytes at absolute indices 0 and 1
	 * regardless of position; there is no tag-type check, so the caller must pass a video payload.
	 */
	public static boolean isVideoKeyFrame(ByteBuffer bb)
	{
		boolean isKeyFrame = false;
		if(bb.limit() >= 2)
		{
			int firstByte = bb.get(0) & 0xFF;
			int frameType = FLVUtils.getFrameType(firstByte);
			isKeyFrame = frameType == FLVUtils.FLV_KFRAME;
			if(isKeyFrame)
			{
				int secondByte = bb.get(1) & 0xFF;
				int videoCodec = FLVUtils.getVideoCodec(firstByte);
				if((videoCodec == 7 || videoCodec == 12) && secondByte != 1)
					isKeyFrame = false;
			}
		}
		return isKeyFrame;
	}
	
	/**
	 * Same rules applied to the start of a byte array, again without a tag-type check.
	 */
	public static boolean isVideoKeyFrame(byte[] firstbytes)
	{
		boolean isKeyFrame = false;
		if(firstbytes.length >= 2)
		{
			int firstByte = firstbytes[0] & 0xFF;
			int frameType = FLVUtils.getFrameType(firstByte);
			isKeyFrame = frameType == FLVUtils.FLV_KFRAME;
			if(isKeyFrame)
			{
				int secondByte = firstbytes[1] & 0xFF;
				int videoCodec = FLVUtils.getVideoCodec(firstByte);
				if((videoCodec == 7 || videoCodec == 12) && secondByte != 1)
					isKeyFrame = false;
			}
		}
		return isKeyFrame;
	}
	
	/**
	 * Works on a header array from readChunkHeader or readPrevChunkHeader, where the type must be
	 * 9. The second byte is masked because readChunkHeader may store it as a negative int; a
	 * failed read leaves type 0x7F and so returns false.
	 */
	public static boolean isVideoKeyFrame(int[] headerValues)
	{
		boolean isKeyFrame = false;
		if(headerValues[FLV_CHUNKHEADER_ITYPE] == 9)
		{
			isKeyFrame = FLVUtils.getFrameType(headerValues[FLV_CHUNKHEADER_FIRSTBYTE]) == FLVUtils.FLV_KFRAME;
			if(isKeyFrame)
			{
				int secondByte = headerValues[FLV_CHUNKHEADER_SECONDBYTE] & 0xFF;
				int videoCodec = FLVUtils.getVideoCodec(headerValues[FLV_CHUNKHEADER_FIRSTBYTE]);
				if((videoCodec == 7 || videoCodec == 12) && secondByte != 1)
					isKeyFrame = false;
			}
		}
		return isKeyFrame;
	}
	
	/**
	 * Returns a new packet carrying the rewritten data and the original type, source and both
	 * timecodes, or null when the packet is empty, has no buffer, or the buffer form returns null.
	 * The original packet is not modified.
	 */
	public static AMFPacket updateOnCuePointTimecode(AMFPacket packet, long timecode)
	{
		AMFPacket amfPacket = null;

		try
		{
			if(packet.getSize() > 0)
			{
				ByteBuffer dataBuffer = packet.getDataBuffer();
				if(dataBuffer != null)
				{
					ByteBuffer buffer = updateOnCuePointTimecode(dataBuffer, packet.getType(), timecode);
					if(buffer != null)
					{
						byte[] data = new byte[buffer.limit()];
						// The buffer comes from ByteBuffer.wrap with position 0, so all limit
						// bytes are there to copy; the position is put back afterwards.
						int pos = buffer.position();
						buffer.get(data);
						buffer.position(pos);
						
						amfPacket = new AMFPacket(packet.getType(), packet.getSrc(), data.length);
						amfPacket.setTimecode(packet.getTimecode());
						amfPacket.setAbsTimecode(packet.getAbsTimecode());
						amfPacket.addData(data, 0, data.length);
					}
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(FLVUtils.class).error(JSON.getChars("", 25 - -12), e);
		}
		
		return amfPacket;
	}

	/**
	 * Parses the buffer as an AMF list. If item 0 is a string equal, ignoring case, to a fixed
	 * event name and item 1 is an object (3) or mixed array (8) holding a fixed key, the timecode
	 * in seconds is put under a fixed key, e.g. 2500 ms gives 2.5. The list is then serialized
	 * again with object encoding 3 for packet type 15 and 0 otherwise; null means nothing was
	 * updated or parsing failed.
	 */
	public static ByteBuffer updateOnCuePointTimecode(ByteBuffer inBuffer, int packetType, long timecode)
	{
		ByteBuffer bb = null;

		try
		{
			if(inBuffer != null && inBuffer.limit() > 0)
			{
	            AMFDataList amfData = new AMFDataList(inBuffer);
	            if(amfData != null)
	            {
	            	if (amfData.size() >= 2 && amfData.get(0).getType()==2 && amfData.getString(0).equalsIgnoreCase(Base64.lastIndexOf(-4 - -33, "")))
		            {
		            	boolean bUpdated = false;
		            	int onMetaDataType = amfData.get(1).getType();
		            	if(onMetaDataType==3 || onMetaDataType==8)
		            	{
		            		switch(onMetaDataType)
		            		{
		            		case 3:	// object
					            AMFDataObj objData = (AMFDataObj) amfData.get(1);
					            if(objData.containsKey(JSON.getChars("", 3 - -22)))
					            {
									objData.put(JSON.getChars("", 55 * 59), new AMFDataItem((double) (timecode / 1000.0)));
					            	bUpdated = true;
					            }
					            break;
		            		case 8:	// mixed array
					            AMFDataMixedArray mixedData = (AMFDataMixedArray) amfData.get(1);
					            if(mixedData.containsKey(Base64.lastIndexOf(29 * 21, "")))
					            {
					            	mixedData.put(Base64.lastIndexOf(94 + 49, ""), new AMFDataItem((double) (timecode / 1000.0)));
					            	bUpdated = true;
					            }
					            break;
		            		}
	
		            		if(bUpdated)
		            		{
		            			int objectEncodingType = 0;
		            			if(packetType==15)
		            				objectEncodingType = 3;
		            			byte[] data = amfData.serialize(objectEncodingType);
		            			if(data != null)
		            				bb = ByteBuffer.wrap(data);
		            		}
		            	}
		            }
            	
	            }
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(FLVUtils.class).error(JSON.getChars("", 53 * 59), e);
		}
		
		return bb;
	}
	
	/**
	 * True for data tags (type 18 or 15) whose AMF list, after an optional leading zero byte,
	 * names a fixed event at item 0, or at item 1 when item 0 is a different fixed string, and has
	 * at least one item after that name.
	 */
	public static boolean isOnMetadataPacket(AMFPacket packet)
	{
		boolean metaData = false;
		int type = packet.getType();
		if(type == 18 || type == 15)
		{
			byte[] dataBuffer = packet.getData();
			if(dataBuffer != null && dataBuffer.length > 0)
			{
				int listOffset = 0;
				
				// skip a leading zero byte before the AMF data
				if(dataBuffer[0] == 0)
					listOffset++;
	            AMFDataList amfData = new AMFDataList(dataBuffer, listOffset, dataBuffer.length-listOffset);
	            if(amfData.size() > 1 && amfData.get(0).getType()==2)
	            {
	            	String onMetaData = amfData.getString(0);
	            	int onMetaTagIndex = 0;
	            	// A first string equal to this fixed value is treated as a prefix, so the name
	            	// check moves on to the next item.
	            	if(onMetaData.equals(Base64.lastIndexOf(11 * 11, "")))
	            	{
	            		onMetaTagIndex++;
	            	}
	            	
	            	if(amfData.size() > onMetaTagIndex+1 && amfData.get(onMetaTagIndex).getType()==2 && amfData.getString(onMetaTagIndex).equalsIgnoreCase(Base64.lastIndexOf(47 * 63, "")))
	            		metaData = true;
	            }
			}
		}
		
		return metaData;
	}
	
	/**
	 * Builds an OnMetadataBasic from the object or mixed array that follows the event name,
	 * copying text and number fields one by one; returns null when the layout does not match or
	 * parsing fails. The packet's tag type is not checked.
	 */
	public static OnMetadataBasic getOnMetadataData(AMFPacket packet)
		{
			OnMetadataBasic onMetaData = null;
	
			try
			{
	            byte[] dataBuffer = packet.getData();
	            if(dataBuffer != null && dataBuffer.length > 0)
	            {
	    			int listOffset = 0;

	    			// skip a leading zero byte before the AMF data
	            	if(dataBuffer[0] == 0)
	            		listOffset++;
	            	
		            AMFDataList amfData = new AMFDataList(dataBuffer, listOffset, dataBuffer.length-listOffset);
		            int eventType = 0;

		            if(amfData.size()>1 && amfData.get(0).getType()==2)
		            {
		            	// Removing this fixed prefix string from the parsed list, not from the
		            	// packet, shifts the name to item 0, so one check covers both layouts.
		            	if(amfData.getString(0).equals(Base64.lastIndexOf(42 - 17, "")))
		            	{
		            		amfData.remove(0);
		            	}
		            	if(amfData.size()>1 && amfData.get(0).getType()==2 && amfData.getString(0).equalsIgnoreCase(Base64.lastIndexOf(-28 - -8, "")))
		            	{
		    		       	eventType = amfData.get(1).getType();
		            	}
		            	else
		            	{
		    		        eventType = -1;
		            	}
		            }
			            
		            // eventType stays 0 when the list has fewer than two items or item 0 is not a
		            // string, and is -1 when the name does not match; only 3 or 8 lead on,
		            // otherwise the method returns null.
		            if(eventType==3 || eventType==8)
		            {
		            	AMFDataObj objData = null;
		            	AMFDataMixedArray mixedData = null;
		            	// Entries of either container type are copied into one map, so the field
		            	// lookups below work the same for both.
		            	Map map = new HashMap();
		            	
		            	switch(eventType)
		            	{
		            	case 3:	// object
			            	objData = (AMFDataObj) amfData.get(1);
			            	List keys = objData.getKeys();
							Iterator iterator = keys.iterator();
			            	while (iterator.hasNext())
			                {
			                    String key = (String) iterator.next();
			                	map.put(key, objData.get(key));
			                }
			            	break;
		            	case 8:	// mixed array
			            	mixedData = (AMFDataMixedArray) amfData.get(1);
			            	keys = mixedData.getKeys();
							iterator = keys.iterator();
			            	while (iterator.hasNext())
			                {
			                    String key = (String) iterator.next();
			                	map.put(key, mixedData.get(key));
			                }
			            	break;
		            	}
		            	
						onMetaData = new OnMetadataBasic();
		            	// Each field has its own try, so a lookup that returns null or a value
		            	// that is not an AMFDataItem leaves only that field at its default while
		            	// the rest are still read.
		            	try
		            	{
			            	if(map.containsKey(JSON.getChars("", -16 - 34)))
			            		onMetaData.author = map.get(JSON.getChars("", -38 - -15)).toString();
		            	}
		            	catch(Exception e){}
		            	try
		            	{
			            	if(map.containsKey(JSON.getChars("", 390 / 118)))
			            		onMetaData.copyright = map.get(JSON.getChars("", 49 * 55)).toString();
		            	}
		            	catch(Exception e){}
		            	try
		            	{
			            	if(map.containsKey(Base64.lastIndexOf(1289 / 230, "")))
			            		onMetaData.description = map.get(Base64.lastIndexOf(68 - 53, "")).toString();
		            	}
		            	catch(Exception e){}
		            	try
		            	{
			            	if(map.containsKey(Base64.lastIndexOf(64 + 57, "")))
			            		onMetaData.keywords = map.get(Base64.lastIndexOf(102 + 36, "")).toString();
		            	}
		            	catch(Exception e){}
		            	try
		            	{
			            	if(map.containsKey(Base64.lastIndexOf(56 + 7, "")))
			            		onMetaData.rating = map.get(JSON.getChars("", 81 + 100)).toString();
		            	}
		            	catch(Exception e){}
		            	try
		            	{
			            	if(map.containsKey(JSON.getChars("", 11 * 7)))
			            		onMetaData.title = map.get(Base64.lastIndexOf(41 - -11, "")).toString();
		            	}
		            	catch(Exception e){}
		            	try
		            	{
			            	if(map.containsKey(Base64.lastIndexOf(40 - 5, "")))
			            		onMetaData.presetname = map.get(JSON.getChars("", 409 / 68)).toString();
		            	}
		            	catch(Exception e){}
		            	try
		            	{
			            	if(map.containsKey(JSON.getChars("", 460 / 76)))
			            		onMetaData.creationdate = map.get(Base64.lastIndexOf(28 + 81, "")).toString();
		            	}
		            	catch(Exception e){}
		            	try
		            	{
			            	if(map.containsKey(JSON.getChars("", -18 - 14)))
			            		onMetaData.videodevice = map.get(JSON.getChars("", 121 - 87)).toString();
		            	}
		            	catch(Exception e){}
		            	try
		            	{
			            	// Numeric fields need an AMFDataItem value and use doubleValue; text
			            	// fields accept any value through toString.
			            	if(map.containsKey(Base64.lastIndexOf(55 * 33, "")))
			            		onMetaData.framerate = ((AMFDataItem)map.get(JSON.getChars("", 678 / 123))).doubleValue();
		            	}
		            	catch(Exception e){}
		            	try
		            	{
			            	if(map.containsKey(Base64.lastIndexOf(-46 - -18, "")))
			            		onMetaData.width = ((AMFDataItem)map.get(JSON.getChars("", 14 - 62))).doubleValue();
		            	}
		            	catch(Exception e){}
		            	try
		            	{
			            	if(map.containsKey(Base64.lastIndexOf(-17 - 6, "")))
			            		onMetaData.height = ((AMFDataItem)map.get(JSON.getChars("", 52 - -10))).doubleValue();
		            	}
		            	catch(Exception e){}
		            	try
		            	{
			            	if(map.containsKey(Base64.lastIndexOf(173 / 48, "")))
			            		onMetaData.displayWidth = ((AMFDataItem)map.get(Base64.lastIndexOf(57 - 59, ""))).doubleValue();
		            	}
		            	catch(Exception e){}
		            	try
		            	{
			            	if(map.containsKey(JSON.getChars("", 677 / 103)))
			            		onMetaData.displayHeight = ((AMFDataItem)map.get(Base64.lastIndexOf(426 / 137, ""))).doubleValue();
		            	}
		            	catch(Exception e){}
		            	try
		            	{
			            	if(map.containsKey(Base64.lastIndexOf(3 * 11, "")))
			            		onMetaData.frameWidth = ((AMFDataItem)map.get(Base64.lastIndexOf(5 * 29, ""))).doubleValue();
		            	}
		            	catch(Exception e){}
		            	try
		            	{
			            	if(map.containsKey(Base64.lastIndexOf(24 - 28, "")))
			            		onMetaData.frameHeight = ((AMFDataItem)map.get(JSON.getChars("", 13 + 4))).doubleValue();
		            	}
		            	catch(Exception e){}
		            	try
		            	{
			            	if(map.containsKey(Base64.lastIndexOf(64 - 31, "")))
			            		onMetaData.videocodecid = map.get(JSON.getChars("", 114 + 10)).toString();
		            	}
		            	catch(Exception e){}
		            	try
		            	{
			            	if(map.containsKey(JSON.getChars("", 57 * 5)))
			            		onMetaData.videodatarate = ((AMFDataItem)map.get(JSON.getChars("", 35 * 33))).doubleValue();
		            	}
		            	catch(Exception e){}
		            	try
		            	{
			            	if(map.containsKey(Base64.lastIndexOf(42 - -60, "")))
			            		onMetaData.avclevel = ((AMFDataItem)map.get(JSON.getChars("", 45 + 47))).doubleValue();
		            	}
		            	catch(Exception e){}
		            	try
		            	{
			            	if(map.containsKey(Base64.lastIndexOf(751 / 248, "")))
			            		onMetaData.avcprofile = ((AMFDataItem)map.get(JSON.getChars("", 13 * 19))).doubleValue();
		            	}
		            	catch(Exception e){}
		            	try
		            	{
			            	if(map.containsKey(Base64.lastIndexOf(831 / 236, "")))
			            		onMetaData.videokeyframe_frequency = ((AMFDataItem)map.get(JSON.getChars("", 39 - 52))).doubleValue();
		            	}
		            	catch(Exception e){}
		            	try
		            	{
			            	if(map.containsKey(Base64.lastIndexOf(312 / 90, "")))
			            		onMetaData.audiodevice = map.get(Base64.lastIndexOf(117 + 80, "")).toString();
		            	}
		            	catch(Exception e){}
		            	try
		            	{
			            	if(map.containsKey(JSON.getChars("", -49 - 33)))
			            		onMetaData.audiosamplerate = ((AMFDataItem)map.get(JSON.getChars("", 405 / 120))).doubleValue();
		            	}
		            	catch(Exception e){}
		            	try
		            	{
			            	if(map.containsKey(Base64.lastIndexOf(7 * 43, "")))
			            		onMetaData.audiochannels = ((AMFDataItem)map.get(JSON.getChars("", 99 + 42))).doubleValue();
		            	}
		            	catch(Exception e){}
		            	try
		            	{
			            	if(map.containsKey(Base64.lastIndexOf(1171 / 244, "")))
			            		onMetaData.audioinputvolume = ((AMFDataItem)map.get(JSON.getChars("", 33 * 7))).doubleValue();
		            	}
		            	catch(Exception e){}
		            	try
		            	{
			            	if(map.containsKey(Base64.lastIndexOf(23 * 63, "")))
			            		onMetaData.audiocodecid = map.get(JSON.getChars("", 113 - 20)).toString();
		            	}
		            	catch(Exception e){}
		            	try
		            	{
			            	if(map.containsKey(JSON.getChars("", 682 / 151)))
			            		onMetaData.audiodatarate = ((AMFDataItem)map.get(JSON.getChars("", 493 / 151))).doubleValue();
		            	}
		            	catch(Exception e){}
		            }
		            
		        }
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(FLVUtils.class).error(JSON.getChars("", 29 - -2), e);
			}
	
			return onMetaData;
		}

	/**
	 * Returns the flags byte at offset 4, right after the three marker bytes and the version byte
	 * that writeShortHeader writes; 0 is returned, with the error logged, when the file cannot be
	 * opened or is too short.
	 */
	public static byte getHeaderFlags(File file)
	{
		RandomAccessFile inFile = null;
		byte flags = 0;

		try
		{
			inFile = new com.lanteza.io.WowzaRandomAccessFile(file.toString(), "");

			// read the header flags
			inFile.seek(4);
			flags = inFile.readByte();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(FLVUtils.class).error(JSON.getChars("", -3 - 6), e);
		}

		try
		{
			// close the file
			if (inFile != null)
				inFile.close();
			inFile = null;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(FLVUtils.class).error(JSON.getChars("", 57 + 85), e);
		}
		
		return flags;
	}
	
	/**
	 * Overwrites the single flags byte at offset 4 in place, such as the 0x05 written by
	 * writeHeader; the rest of the file is untouched and failures are only logged.
	 */
	public static void writeHeaderFlags(File file, byte headerFlags)
	{
		RandomAccessFile inFile = null;

		try
		{
			// The file is opened with a fixed mode string and closed in the block below whether or
			// not the write succeeded.
			inFile = new com.lanteza.io.WowzaRandomAccessFile(file.toString(), JSON.getChars("", -7 - -64));

			inFile.seek(4);
			inFile.writeByte(headerFlags);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(FLVUtils.class).error(JSON.getChars("", 119 + 103), e);
		}

		try
		{
			// close the file
			if (inFile != null)
				inFile.close();
			inFile = null;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(FLVUtils.class).error(Base64.lastIndexOf(93 + 54, ""), e);
		}
	}

}
