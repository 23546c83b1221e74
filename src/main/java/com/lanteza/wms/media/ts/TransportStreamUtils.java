/*
 * Builds PSI packets in place: each fill method writes one full 188-byte packet at pos. Every
 * packet is built in the same order: startPSIPacket's header, then writeSectionHeader, the table
 * body, and finally endSection, which sets section_length and appends the crc32 value. The PMT
 * lists video, audio and data streams in that order. A -1 from the codec mapping methods makes
 * fillPMT leave that track out. The caller owns the continuity counter and passes it in for each
 * packet.
 */
package com.lanteza.wms.media.ts;

import com.lanteza.util.BufferUtils;
import com.lanteza.wms.media.ac3.AC3Utils;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;

/**
 * MPEG-2 transport stream PSI writing: one 188 byte packet with the PAT, one with the PMT (program 1).
 */
public class TransportStreamUtils
{
	public static final int TS_PACKETLEN = 188;
	public static final int PAT_PID = 0x0000;
	public static final int PMT_PID = 0x1000;
	public static final int PROGRAM_NUMBER = 1;
	/**
	 * Written as the PCR PID when no track carries the PCR.
	 */
	public static final int NULL_PID = 0x1FFF;

	public static final int STREAMTYPE_MPEG2VIDEO = 0x02;
	public static final int STREAMTYPE_MP3 = 0x03;
	public static final int STREAMTYPE_AAC = 0x0F;
	public static final int STREAMTYPE_MPEG4VIDEO = 0x10;
	public static final int STREAMTYPE_METADATA = 0x15;
	public static final int STREAMTYPE_H264 = 0x1B;
	public static final int STREAMTYPE_H265 = 0x24;
	public static final int STREAMTYPE_AC3 = 0x81;
	public static final int STREAMTYPE_EAC3 = 0x87;

	/**
	 * Twelve bytes copied unchanged into both metadata descriptors; the descriptor lengths 15 and
	 * 13 depend on it staying 12 bytes long.
	 */
	private static final byte[] ID3_FORMAT = {(byte)0xFF, (byte)0xFF, 'I', 'D', '3', ' ', (byte)0xFF, 'I', 'D', '3', ' ', 0x00};

	public static int videoCodecToStreamType(int videoCodec)
	{
		switch (videoCodec)
		{
			case 7: return STREAMTYPE_H264;
			case 12: return STREAMTYPE_H265;
			case 10: return STREAMTYPE_MPEG4VIDEO;
			case 11: return STREAMTYPE_MPEG2VIDEO;
		}
		// Unknown codecs give -1, which fillPMT treats as no track because it requires a positive
		// stream type.
		return -1;
	}

	public static int audioCodecToStreamType(int audioCodec)
	{
		switch (audioCodec)
		{
			case 10: return STREAMTYPE_AAC;
			case 2: return STREAMTYPE_MP3;
			case 14: return STREAMTYPE_MP3;
			case 1: return STREAMTYPE_AC3;
		}
		return -1;
	}

	/**
	 * The object type is not used, so every call gives the same result as the one-argument form.
	 */
	public static int audioCodecToStreamType(int audioCodec, int audioObjectType)
	{
		// every AAC object type travels as ADTS
		return audioCodecToStreamType(audioCodec);
	}

	/**
	 * CRC-32/MPEG-2 (polynomial 0x04C11DB7, no reflection) of a PSI section.
	 */
	public static int crc32(byte[] b, int offset, int len)
	{
		// Starts from all ones, works through the bits most significant first, and applies no
		// final inversion; endSection writes the result big-endian after the section.
		int crc = 0xFFFFFFFF;
		for (int i = offset; i < offset + len; i++)
		{
			// Puts the byte in the top eight bits, so each round can test bit 31 before shifting.
			crc ^= (b[i] & 0xff) << 24;
			for (int bit = 0; bit < 8; bit++)
				crc = (crc & 0x80000000) != 0 ? (crc << 1) ^ 0x04C11DB7 : (crc << 1);
		}
		return crc;
	}

	/**
	 * Fills all 188 bytes with 0xFF first, so everything after the section is stuffing. It returns
	 * pos + 5, where the section begins because pointer_field is 0.
	 */
	private static int startPSIPacket(byte[] b, int pos, int pid, long continuityCounter)
	{
		for (int i = 0; i < TS_PACKETLEN; i++)
			b[pos + i] = (byte)0xFF;
		b[pos] = 0x47;
		b[pos + 1] = (byte)(0x40 | ((pid >> 8) & 0x1F)); // payload unit start
		b[pos + 2] = (byte)(pid & 0xFF);
		// Only the low four bits of the counter are used; for example, 17 becomes 1.
		b[pos + 3] = (byte)(0x10 | (continuityCounter & 0x0F)); // payload only
		b[pos + 4] = 0; // pointer_field
		return pos + 5;
	}

	/**
	 * Ends the section begun at sectionStart (table_id): fills in section_length and appends the CRC.
	 */
	private static void endSection(byte[] b, int sectionStart, int end)
	{
		// Counts the bytes from just after the length field through the 4-byte CRC; for the PAT,
		// an end 12 bytes past sectionStart gives 9 + 4 = 13.
		int sectionLength = (end - (sectionStart + 3)) + 4;
		// 0xB0 sets the syntax indicator and the reserved bits around the top four bits of the
		// length.
		b[sectionStart + 1] = (byte)(0xB0 | ((sectionLength >> 8) & 0x0F));
		b[sectionStart + 2] = (byte)(sectionLength & 0xFF);
		// The CRC covers table_id up to end, including the length bytes, so the length must be
		// written before the CRC is computed.
		BufferUtils.intToByteArray(crc32(b, sectionStart, end - sectionStart), b, end, 4);
	}

	private static int writeSectionHeader(byte[] b, int pos, int tableId, int tableIdExtension)
	{
		// Bytes 1 and 2 are left for endSection, which knows the section's final size.
		b[pos] = (byte)tableId;
		// section_length written by endSection
		BufferUtils.intToByteArray(tableIdExtension, b, pos + 3, 2);
		b[pos + 5] = (byte)0xC1; // version 0, current_next 1
		b[pos + 6] = 0; // section_number
		b[pos + 7] = 0; // last_section_number
		return pos + 8;
	}

	/**
	 * One program entry maps program 1 to PMT_PID; 0xE000 sets the three reserved bits above the
	 * PID.
	 */
	public static void fillPAT(byte[] b, int pos, long continuityCounter)
	{
		int sectionStart = startPSIPacket(b, pos, PAT_PID, continuityCounter);
		int p = writeSectionHeader(b, sectionStart, 0x00, 1);
		BufferUtils.intToByteArray(PROGRAM_NUMBER, b, p, 2);
		BufferUtils.intToByteArray(0xE000 | PMT_PID, b, p + 2, 2);
		p += 4;
		endSection(b, sectionStart, p);
	}

	/**
	 * Passes a data PID of -1 and no codec info, so the PMT has no metadata entries and AC-3 is
	 * never upgraded to E-AC-3.
	 */
	public static void fillPMT(byte[] b, int pos, long continuityCounter, boolean disablePCRPID, int videoPID, int audioPID, int videoStreamType, int audioStreamType)
	{
		fillPMT(b, pos, continuityCounter, disablePCRPID, videoPID, audioPID, -1, videoStreamType, audioStreamType, null, null, false);
	}

	public static void fillPMT(byte[] b, int pos, long continuityCounter, boolean disablePCRPID, int videoPID, int audioPID, int dataPID, int videoStreamType,
			int audioStreamType, MediaCodecInfoVideo codecInfoVideo, MediaCodecInfoAudio codecInfoAudio, boolean hasDataTrack)
	{
		// A track is listed only with a non-negative PID and a positive stream type; the data
		// track also needs hasDataTrack.
		boolean hasVideo = videoPID >= 0 && videoStreamType > 0;
		boolean hasAudio = audioPID >= 0 && audioStreamType > 0;
		boolean hasData = dataPID >= 0 && hasDataTrack;
		// AC-3 is declared as E-AC-3 when the audio configuration bytes mark it as E-AC-3.
		if (hasAudio && audioStreamType == STREAMTYPE_AC3 && codecInfoAudio != null && AC3Utils.isCodecConfigEAC3(codecInfoAudio.getCodecConfig()))
			audioStreamType = STREAMTYPE_EAC3;

		int sectionStart = startPSIPacket(b, pos, PMT_PID, continuityCounter);
		int p = writeSectionHeader(b, sectionStart, 0x02, PROGRAM_NUMBER);
		int pcrPID = NULL_PID;
		// The PCR goes on video if present, else audio, else NULL_PID; disablePCRPID always forces
		// NULL_PID.
		if (!disablePCRPID)
			pcrPID = hasVideo ? videoPID : (hasAudio ? audioPID : NULL_PID);
		BufferUtils.intToByteArray(0xE000 | pcrPID, b, p, 2);
		p += 2;

		if (hasData)
		{
			// metadata_pointer_descriptor: ID3 timed metadata of program 1
			BufferUtils.intToByteArray(0xF000 | 17, b, p, 2);
			p += 2;
			b[p++] = 0x25;
			b[p++] = 15;
			System.arraycopy(ID3_FORMAT, 0, b, p, 12);
			p += 12;
			b[p++] = 0x1F; // no locator record, no carriage flags
			BufferUtils.intToByteArray(PROGRAM_NUMBER, b, p, 2);
			p += 2;
		}
		else
		{
			// Program info length 0, with the reserved bits set.
			BufferUtils.intToByteArray(0xF000, b, p, 2);
			p += 2;
		}

		if (hasVideo)
			p = writeStream(b, p, videoStreamType, videoPID);
		if (hasAudio)
			p = writeStream(b, p, audioStreamType, audioPID);
		if (hasData)
		{
			b[p++] = (byte)STREAMTYPE_METADATA;
			BufferUtils.intToByteArray(0xE000 | dataPID, b, p, 2);
			p += 2;
			// ES info length 15 is 2 header bytes plus a body of 13: the 12 format bytes and 1
			// flag byte.
			BufferUtils.intToByteArray(0xF000 | 15, b, p, 2);
			p += 2;
			// metadata_descriptor: ID3, decoder_config_flags 0
			b[p++] = 0x26;
			b[p++] = 13;
			System.arraycopy(ID3_FORMAT, 0, b, p, 12);
			p += 12;
			b[p++] = 0x0F;
		}
		// With all three tracks the packet uses 68 of its 188 bytes, so the PMT always fits in one
		// packet.
		endSection(b, sectionStart, p);
	}

	/**
	 * Each entry takes 5 bytes: the stream type, the PID with reserved bits, and a zero ES info
	 * length.
	 */
	private static int writeStream(byte[] b, int p, int streamType, int pid)
	{
		b[p++] = (byte)streamType;
		BufferUtils.intToByteArray(0xE000 | pid, b, p, 2);
		p += 2;
		BufferUtils.intToByteArray(0xF000, b, p, 2); // no ES descriptors
		return p + 2;
	}
}
