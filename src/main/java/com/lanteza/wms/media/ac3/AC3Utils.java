/*
 * Turns AC-3 and E-AC-3 bytes into AC3Frame values and back. amfPacketToAC3Frames walks an FLV
 * audio packet one sync frame at a time through decodeAC3Frame. getCodecConfig then builds a dac3
 * box from the first AC-3 frame, or a dec3 box over the distinct independent E-AC-3 substreams.
 * codecConfigToAC3Frame and boxToAC3Frame read such a box back into a frame.
 * ac3FrameToSmoothPrivateData wraps a box in a WAVEFORMATEX header. Every method is static, and
 * the tables are only read.
 */
package com.lanteza.wms.media.ac3;

import com.lanteza.util.BitReader;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * AC-3 / E-AC-3 helpers: sync frame header (bsi) decoding and the dac3/dec3 boxes that serve as codec config.
 */
public class AC3Utils
{
	/**
	 * Indexed by fscod (srCode) 0 to 2. Code 3 is rejected for AC-3; for E-AC-3 it switches to
	 * SAMPLE_RATES_REDUCED, indexed by fscod2.
	 */
	public static final int[] SAMPLE_RATES = {48000, 44100, 32000};
	public static final int[] SAMPLE_RATES_REDUCED = {24000, 22050, 16000};
	/**
	 * In kbit/s, indexed by frmsizecod/2 in a sync frame or by the bit rate code of a dac3 box.
	 * For example, frmsizecod 8 gives index 4, which is 64.
	 */
	public static final int[] BITRATES = {32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320, 384, 448, 512, 576, 640};
	// frame size in 16 bit words by frmsizecod/2, for 48000, 44100 (even code) and 32000
	private static final int[][] FRAME_WORDS = {
		{64, 69, 96}, {80, 87, 120}, {96, 104, 144}, {112, 121, 168}, {128, 139, 192}, {160, 174, 240}, {192, 208, 288}, {224, 243, 336},
		{256, 278, 384}, {320, 348, 480}, {384, 417, 576}, {448, 487, 672}, {512, 557, 768}, {640, 696, 960}, {768, 835, 1152},
		{896, 975, 1344}, {1024, 1114, 1536}, {1152, 1253, 1728}, {1280, 1393, 1920}};
	/**
	 * Full-range channels for each acmod value. The LFE channel is added separately from lfeon.
	 */
	private static final int[] ACMOD_CHANNELS = {2, 1, 2, 3, 3, 4, 4, 5};
	/**
	 * Audio blocks for each numblkscod. At 256 samples per block this gives 256, 512, 768 or 1536
	 * samples per frame.
	 */
	private static final int[] NUM_BLOCKS = {1, 2, 3, 6};

	public static AC3Frame decodeAC3Frame(byte[] buffer, int offset, int len)
	{
		// A frame must start with the 0x0B 0x77 sync word and have at least 7 bytes for the header
		// fields read below.
		if (buffer == null || len < 7 || (buffer[offset] & 0xff) != 0x0b || (buffer[offset + 1] & 0xff) != 0x77)
			return null;
		try
		{
			// In both layouts bsid sits in the top five bits of byte 5, so it can pick the parser
			// before any field is read. 10 or less is parsed as AC-3, 11 to 16 as E-AC-3, and
			// anything else is rejected.
			int bsid = (buffer[offset + 5] >> 3) & 0x1f;
			AC3Frame frame = new AC3Frame();
			// Bit reading starts right after the two sync bytes.
			BitReader br = new BitReader(buffer, offset + 2, len - 2);
			if (bsid <= 10)
			{
				br.skip(16); // crc1
				frame.srCode = br.getInt(2);
				frame.frameSizeIndex = br.getInt(6);
				// FRAME_WORDS has 19 rows, one per pair of frmsizecod values, so codes 38 and up
				// have no size. Sample rate code 3 is reserved in AC-3.
				if (frame.srCode == 3 || frame.frameSizeIndex >= 38)
					return null;
				frame.bsid = br.getInt(5);
				frame.bsmod = br.getInt(3);
				frame.acmod = br.getInt(3);
				// The optional mix-level fields must be consumed to reach lfeon. cmixlev exists
				// when three front channels are coded (odd acmod other than 1), surmixlev when a
				// surround channel is coded, and dsurmod only for acmod 2.
				if ((frame.acmod & 0x01) != 0 && frame.acmod != 1)
					frame.cmixlev = br.getInt(2);
				if ((frame.acmod & 0x04) != 0)
					frame.surmixlev = br.getInt(2);
				if (frame.acmod == 2)
					frame.dsurmod = br.getInt(2);
				frame.lfeon = br.getInt(1);
				frame.sampleRate = SAMPLE_RATES[frame.srCode];
				// Example: frmsizecod 8 at 48 kHz gives row 4, column 0, which is 128 words, so
				// frameSize is 256 bytes at 64 kbit/s.
				int words = FRAME_WORDS[frame.frameSizeIndex / 2][frame.srCode];
				// At 44.1 kHz the odd code of each pair is one word longer, since the frame size
				// is not a whole number of words.
				if (frame.srCode == 1)
					words += frame.frameSizeIndex & 0x01;
				frame.frameSize = words * 2;
				frame.bitrate = BITRATES[frame.frameSizeIndex / 2];
				// AC-3 frames always carry 6 blocks of 256 samples.
				frame.samplesPerFrame = 1536;
				frame.numBlocks = 6;
				frame.numblkscod = 3;
			}
			else if (bsid <= 16)
			{
				frame.eac3 = true;
				frame.frameType = br.getInt(2); // strmtyp
				frame.substreamid = br.getInt(3);
				// frmsiz stores words minus one. A value of 383 gives (383+1)*2 = 768 bytes.
				frame.frameSize = (br.getInt(11) + 1) * 2;
				frame.srCode = br.getInt(2);
				// With fscod 3 the next two bits are fscod2 instead of numblkscod. The rate comes
				// from the reduced table, and the frame has the fixed 6 blocks.
				if (frame.srCode == 3)
				{
					frame.srCode2 = br.getInt(2);
					if (frame.srCode2 == 3)
						return null;
					frame.numblkscod = 3;
					frame.srShift = 1;
					frame.sampleRate = SAMPLE_RATES_REDUCED[frame.srCode2];
				}
				else
				{
					frame.numblkscod = br.getInt(2);
					frame.sampleRate = SAMPLE_RATES[frame.srCode];
				}
				frame.numBlocks = NUM_BLOCKS[frame.numblkscod];
				frame.samplesPerFrame = 256 * frame.numBlocks;
				frame.acmod = br.getInt(3);
				frame.lfeon = br.getInt(1);
				frame.bsid = br.getInt(5);
				// Derived from size and duration. For 768 bytes at 48000 Hz with 1536 samples:
				// 768*8*48000 / 1536000 = 192 kbit/s. The long arithmetic keeps the product from
				// overflowing.
				frame.bitrate = (int)(((long)frame.frameSize * 8L * frame.sampleRate) / (frame.samplesPerFrame * 1000L));
			}
			else
				return null;

			// Example: acmod 7 (five channels) with lfeon 1 gives 6.
			frame.channels = ACMOD_CHANNELS[frame.acmod] + frame.lfeon;
			frame.channelLayout = frame.acmod;
			frame.audioPurposeCSTermID = getAudioPurposeCSTermID(frame);
			return frame;
		}
		catch (Exception e)
		{
			// Any exception while reading, such as running past the buffer, is logged as a warning
			// and gives a null frame.
			WMSLoggerFactory.getLogger(AC3Utils.class).warn("AC3Utils.decodeAC3Frame: " + e.toString());
		}
		return null;
	}

	public static List<AC3Frame> amfPacketToAC3Frames(AMFPacket packet)
	{
		List<AC3Frame> frames = new ArrayList<AC3Frame>();
		byte[] data = packet.getData();
		int size = packet.getSize();
		// one byte FLV audio header
		int pos = 1;
		// Frames are decoded back to back. The loop stops at the first frame that fails to decode,
		// so trailing bytes that do not form a frame are left out of the list.
		while (pos < size)
		{
			AC3Frame frame = decodeAC3Frame(data, pos, size - pos);
			if (frame == null || frame.frameSize <= 0)
				break;
			frames.add(frame);
			pos += frame.frameSize;
		}
		return frames;
	}

	/**
	 * Audio purpose (urn:tva:metadata:cs:AudioPurposeCS:2007) from the bit stream mode.
	 */
	public static int getAudioPurposeCSTermID(AC3Frame frame)
	{
		switch (frame.bsmod)
		{
			case 0: return 6; // main programme
			case 2: return 1; // visually impaired
			case 3: return 2; // hearing impaired
			case 5: return 3; // commentary
		}
		// bsmod values other than 0, 2, 3 and 5 map to 0.
		return 0;
	}

	public static byte[] getCodecConfig(AC3Frame frame)
	{
		return ac3FrameToBox(frame);
	}

	public static byte[] getCodecConfig(List<AC3Frame> frames)
	{
		// An empty or null list has no config.
		if (frames == null || frames.isEmpty())
			return null;
		AC3Frame first = frames.get(0);
		// The first frame decides the box type. An AC-3 stream is described by its first frame
		// alone.
		if (!first.eac3)
			return ac3FrameToBox(first);
		List<AC3Frame> independent = new ArrayList<AC3Frame>();
		for (AC3Frame frame : frames)
		{
			// Frames whose strmtyp is 1 are left out. Among the rest, only the first frame seen
			// for each substreamid is kept, so each substream appears once in the dec3 box.
			if (frame.frameType != 1)
			{
				boolean known = false;
				for (AC3Frame ind : independent)
					known |= ind.substreamid == frame.substreamid;
				if (!known)
					independent.add(frame);
			}
		}
		return eac3FramesToBox(independent);
	}

	/**
	 * The dac3 (AC-3) or dec3 (E-AC-3) box, header included.
	 */
	public static byte[] ac3FrameToBox(AC3Frame frame)
	{
		if (frame.eac3)
		{
			List<AC3Frame> frames = new ArrayList<AC3Frame>();
			frames.add(frame);
			return eac3FramesToBox(frames);
		}
		// Packs 24 bits: fscod in bits 22-23, bsid 17-21, bsmod 14-16, acmod 11-13, lfeon 10, and
		// frmsizecod/2 as the bit rate code in 5-9. The low five bits stay zero.
		int bits = (frame.srCode << 22) | (frame.bsid << 17) | (frame.bsmod << 14) | (frame.acmod << 11) | (frame.lfeon << 10) | ((frame.frameSizeIndex / 2) << 5);
		byte[] box = new byte[11];
		// The box is 11 bytes: a 4-byte size that counts the whole box, the 4-byte type, and the
		// 3-byte payload.
		BufferUtils.intToByteArray(box.length, box, 0, 4);
		System.arraycopy("dac3".getBytes(), 0, box, 4, 4);
		BufferUtils.intToByteArray(bits, box, 8, 3);
		return box;
	}

	private static byte[] eac3FramesToBox(List<AC3Frame> frames)
	{
		// The box's data rate is the sum of the substreams' bitrates in kbit/s.
		int dataRate = 0;
		for (AC3Frame frame : frames)
			dataRate += frame.bitrate;
		// Header, a 2-byte data rate and count field, then 3 bytes per substream. One substream
		// gives 13 bytes.
		byte[] box = new byte[8 + 2 + 3 * frames.size()];
		BufferUtils.intToByteArray(box.length, box, 0, 4);
		System.arraycopy("dec3".getBytes(), 0, box, 4, 4);
		// Data rate in the upper 13 bits, and the substream count minus one in the low 3. For one
		// 192 kbit/s substream this writes 1536.
		BufferUtils.intToByteArray((dataRate << 3) | (frames.size() - 1), box, 8, 2);
		int pos = 10;
		for (AC3Frame frame : frames)
		{
			// fscod, bsid, reserved, asvc, bsmod, acmod, lfeon, reserved, num_dep_sub (0), reserved
			int bits = (frame.srCode << 22) | (frame.bsid << 17) | (frame.bsmod << 12) | (frame.acmod << 9) | (frame.lfeon << 8);
			// Each substream's 3 bytes follow the field order in the comment above. num_dep_sub is
			// always written as 0 here.
			BufferUtils.intToByteArray(bits, box, pos, 3);
			pos += 3;
		}
		return box;
	}

	public static boolean isCodecConfigEAC3(byte[] codecConfig)
	{
		// Tells dec3 from dac3 by the 4-byte box type after the size field.
		return codecConfig != null && codecConfig.length >= 8 && "dec3".equals(BufferUtils.byteArrayToString(codecConfig, 4, 4));
	}

	public static AC3Frame codecConfigToAC3Frame(byte[] codecConfig)
	{
		// The payload starts after the 8-byte size and type header.
		return boxToAC3Frame(codecConfig, 8, codecConfig.length - 8, isCodecConfigEAC3(codecConfig));
	}

	/**
	 * Reads the payload of a dac3 or dec3 box (first independent substream for dec3).
	 */
	public static AC3Frame boxToAC3Frame(byte[] buffer, int offset, int len, boolean isEAC3)
	{
		AC3Frame frame = new AC3Frame();
		frame.eac3 = isEAC3;
		if (isEAC3)
		{
			// The 13-bit data rate sits above the 3-bit substream count. The substream fields are
			// read only for the first substream.
			frame.bitrate = BufferUtils.byteArrayToInt(buffer, offset, 2) >> 3;
			int bits = BufferUtils.byteArrayToInt(buffer, offset + 2, 3);
			frame.srCode = (bits >> 22) & 0x03;
			frame.bsid = (bits >> 17) & 0x1f;
			frame.bsmod = (bits >> 12) & 0x07;
			frame.acmod = (bits >> 9) & 0x07;
			frame.lfeon = (bits >> 8) & 0x01;
			// The block count is not stored in dec3, so 6 blocks (1536 samples) is assumed.
			frame.numBlocks = 6;
			frame.samplesPerFrame = 1536;
		}
		else
		{
			int bits = BufferUtils.byteArrayToInt(buffer, offset, 3);
			frame.srCode = (bits >> 22) & 0x03;
			frame.bsid = (bits >> 17) & 0x1f;
			frame.bsmod = (bits >> 14) & 0x07;
			frame.acmod = (bits >> 11) & 0x07;
			frame.lfeon = (bits >> 10) & 0x01;
			int rateCode = (bits >> 5) & 0x1f;
			// Only the bit rate code is stored, so the even frmsizecod of its pair is rebuilt.
			// Codes beyond the table leave bitrate at 0.
			frame.frameSizeIndex = rateCode * 2;
			if (rateCode < BITRATES.length)
				frame.bitrate = BITRATES[rateCode];
			frame.samplesPerFrame = 1536;
		}
		// Reserved rate code 3 leaves sampleRate at 0. The reduced E-AC-3 rates cannot be
		// expressed through this field.
		frame.sampleRate = frame.srCode < 3 ? SAMPLE_RATES[frame.srCode] : 0;
		frame.channels = ACMOD_CHANNELS[frame.acmod] + frame.lfeon;
		frame.channelLayout = frame.acmod;
		frame.audioPurposeCSTermID = getAudioPurposeCSTermID(frame);
		return frame;
	}

	/**
	 * Smooth Streaming audio CodecPrivateData: WAVEFORMATEX (little endian) followed by the dac3/dec3 box.
	 */
	public static byte[] ac3FrameToSmoothPrivateData(AC3Frame frame, byte[] box)
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] field = new byte[4];
		// Fields follow WAVEFORMATEX order and sizes. The 2+2+4+4+2+2+2 = 18 bytes come before the
		// box.
		writeLE(out, field, frame.eac3 ? 0xfffe : 0x2000, 2); // wFormatTag
		writeLE(out, field, frame.channels, 2);
		writeLE(out, field, frame.sampleRate, 4);
		// kbit/s to bytes per second. For example, 192 gives 24000.
		writeLE(out, field, (frame.bitrate * 1000) / 8, 4); // nAvgBytesPerSec
		writeLE(out, field, 0, 2); // nBlockAlign
		writeLE(out, field, 0, 2); // wBitsPerSample
		int boxLen = box != null ? box.length : 0;
		// cbSize is the number of extra bytes after the header, which is the whole box, or 0 when
		// there is none.
		writeLE(out, field, boxLen, 2); // cbSize
		if (box != null)
			out.write(box, 0, boxLen);
		return out.toByteArray();
	}

	private static void writeLE(ByteArrayOutputStream out, byte[] field, int value, int len)
	{
		// The scratch array is reused for every field, and only its first len bytes are written
		// out.
		BufferUtils.intToByteArray(value, field, 0, len, true);
		out.write(field, 0, len);
	}
}
