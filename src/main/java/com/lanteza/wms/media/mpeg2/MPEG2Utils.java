/*
 * Parses and splits MPEG-2 video elementary-stream bytes by scanning for 00 00 01 start codes.
 * decodeConfigBytes reads a sequence header (B3) and its extension (B5) into an
 * MPEG2CodecConfigInfo. extractCodecBytes copies those header chunks into one config buffer.
 * formatPacket(RTPPacket, long) cuts a multi-picture packet into one packet per picture with
 * derived timing, and the byte[] overload only tags the frame type. Frame types are 1 for I, 3 for
 * B and 2 otherwise.
 */
package com.lanteza.wms.media.mpeg2;

import com.lanteza.util.Base64;
import com.lanteza.util.BitReader;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.PacketFragment;
import com.lanteza.wms.rtp.depacketizer.RTPPacket;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MPEG2Utils
{
	/**
	 * The table is indexed by the 4-bit aspect ratio code. Entry 0 has numerator 0, which leaves
	 * the display width equal to the frame width, and codes 5 to 15 fall outside the table and are
	 * ignored.
	 */
	public static final int[][] ff_mpeg2_aspect = {
		{0, 1}, {1, 1}, {4, 3}, {16, 9}, {221, 100}
	};

	public static final double[] ff_mpeg1_aspect =
	{
			0.0, 1.0, 0.6735, 0.7031, 0.7615, 0.8055, 0.8437, 0.8935, 0.9157,
			0.9815, 1.0255, 1.0695, 1.095, 1.1575, 1.2015
	};

	/**
	 * Each entry is a numerator/denominator pair indexed by the 4-bit frame rate code, so code 4
	 * gives 30000/1001, about 29.97 fps. Entry 0 is all zero, and callers treat it as unknown.
	 */
	public static final int[][] ff_frame_rate_tab = { {0, 0}, {24000, 1001}, {24, 1}, {25, 1}, {30000, 1001}, {30, 1}, {50, 1}, {60000, 1001}, {60, 1} };

	/**
	 * Parses the bits after every 00 00 01 B3 in the range, so a later header overwrites an
	 * earlier one. The display size is derived after the loop, so when no header is found every
	 * size stays 0.
	 */
	public static MPEG2CodecConfigInfo decodeConfigBytes(byte[] b, int offset, int len)
	{
		MPEG2CodecConfigInfo configInfo = new MPEG2CodecConfigInfo();

		for (int i = 0; i < len - 5; i++)
		{
			if ( b[i + offset + 0] == 0 && b[i + offset + 1] == 0 && b[i + offset + 2] == 1 && b[i + offset + 3] == (byte) 0xB3)
			{
				// Everything after the start code up to the end of the range goes to one bit
				// reader, which is how the following extension start code can be read from the
				// same reader.
				int nalSize = len - (i + 4);

				if (nalSize <= 0)
					break;

				byte nalBytes[] = new byte[nalSize];

				System.arraycopy(b, i + offset + 4, nalBytes, 0, nalBytes.length);

				BitReader extractData = new BitReader(nalBytes);

				// Horizontal frame size
				configInfo.frameWidth = extractData.getInt(12);
				// Vertical frame size
				configInfo.frameHeight = extractData.getInt(12);
				// Aspect ratio
				configInfo.aspect_ratio_info = extractData.getInt(4);

				if (configInfo.aspect_ratio_info < ff_mpeg2_aspect.length)
				{
					configInfo.aspect_num = ff_mpeg2_aspect[configInfo.aspect_ratio_info][0];
					configInfo.aspect_den = ff_mpeg2_aspect[configInfo.aspect_ratio_info][1];
				}

				// Frame rate index
				configInfo.frame_rate_index = extractData.getInt(4);

				if (configInfo.frame_rate_index < ff_frame_rate_tab.length)
				{
					if (ff_frame_rate_tab[configInfo.frame_rate_index][1] > 0)
						configInfo.frameRate = ((double) ff_frame_rate_tab[configInfo.frame_rate_index][0] / ff_frame_rate_tab[configInfo.frame_rate_index][1]);
				}

				// Skip: 18 bits - bitrate_value, 1 bit - marker, 10 bits - buf_size
				extractData.skip(29);
				// 1 bit - constrained parameters flag
				extractData.skip(1);
				// 1 bit - load intra QM
				if (extractData.getInt(1) > 0)
					extractData.skip(512);
				// 1 bit - load non intra QM
				if (extractData.getInt(1) > 0)
					extractData.skip(512);

				// Each loaded quantiser matrix is 64 eight-bit entries, hence the 512-bit skips
				// above.
				if (extractData.remaining() <= 0)
					break;

				// 00 00 01 B5 - start
				extractData.getInt(16);

				// Extensions:
				// 4 bits - extension identifier
				if (extractData.getInt(16) == 0x01B5 && extractData.getInt(4) == 1)
				{
					// This block is reached only when the second 16 bits read equal 0x01B5 and the
					// identifier is 1. The first 16 bits are dropped unchecked, and when the
					// 0x01B5 test fails the identifier is never read.
					configInfo.escx = extractData.getInt(1);
					configInfo.profile = extractData.getInt(3);
					configInfo.level = extractData.getInt(4);
					configInfo.progressive = extractData.getInt(1) > 0;
					extractData.skip(2); // chroma_format

					// additional frame width
					int widthExtension = extractData.getInt(2);
					// The two extension bits become bits 12 and 13 of the size: a 12-bit width of
					// 1920 with extension 1 becomes 4096 | 1920 = 6016.
					if (widthExtension > 0)
						configInfo.frameWidth = widthExtension << 12 | configInfo.frameWidth;

					// additional frame height
					int heightExtension = extractData.getInt(2);
					if (heightExtension > 0)
						configInfo.frameHeight = heightExtension << 12 | configInfo.frameHeight;

					extractData.skip(12); // bitrate extension
					extractData.skip(1);
					extractData.skip(8); // vbv_buf_size_extension
					extractData.skip(1); // low_delay

					// 2 bits - frm rate num, 5 bits - frm rate den
					configInfo.ext_frame_num = extractData.getInt(2) + 1;
					configInfo.ext_frame_den = extractData.getInt(5) + 1;
				}

			}
		}

		configInfo.displayWidth = configInfo.frameWidth;
		configInfo.displayHeight = configInfo.frameHeight;

		// Integer division follows the multiply, so code 3 (16:9) on a 1080-line picture gives
		// 1080 * 16 / 9 = 1920.
		if (configInfo.aspect_num > 0 && configInfo.aspect_den > 0)
			configInfo.displayWidth = (configInfo.displayHeight * configInfo.aspect_num) / configInfo.aspect_den;

		return configInfo;
	}

	public static byte[] extractCodecBytes(RTPPacket rtpPacket)
	{
		rtpPacket.getSize();

		byte[] b = rtpPacket.toArray();

		if (b == null)
			return null;

		return extractCodecBytes(b);
	}

	/**
	 * Splits the buffer at start codes whose fourth byte is 00, 01, AF or B0 to BF. A chunk is
	 * kept if it is a B3 header or the one B5 chunk directly after it, with the last chunk running
	 * to the buffer end. Chunks B3, B5, B5, 00 keep only B3 and the first B5, and the result is
	 * null when no B3 is found.
	 */
	public static byte[] extractCodecBytes(byte[] b)
	{
		if (b == null)
			return null;        // no packet.

		int length = b.length;

		boolean seq = false;

		int seqstart = -1;

		List<PacketFragment> fraglist = new ArrayList<PacketFragment>();

		int totallen = 0;

		boolean wasiframe = false;


		int i = 0;

		while (i < (length - 5))
		{
			if ( b[i + 0] == 0 && b[i + 1] == 0 && b[i + 2] == 1 && ( (b[i + 3] & 0xF0) == 0xB0 || b[i + 3] == 0 || b[i + 3] == 1 || b[i + 3] == (byte) 0xAF ))
			{
				if (seqstart >= 0)
				{
					if (b[seqstart + 0] == 0 && b[seqstart + 1] == 0 && b[seqstart + 2] == 1 && (b[seqstart + 3] == (byte) 0xB3 || b[seqstart + 3] == (byte) 0xB5))
					{
						if (b[seqstart + 3] == (byte) 0xB3) seq = true;

						if (b[seqstart + 3] == (byte) 0xB3 || wasiframe)
						{
							fraglist.add(new PacketFragment(b, seqstart, i - seqstart));
							totallen += i - seqstart;
						}

						wasiframe = (b[seqstart + 3] == ((byte) 0xB3));

					}
					else
						wasiframe = false;


				}

				seqstart = i;

			}

			i++;
		}

		if ((seqstart >= 0) && (b[seqstart + 0] == 0 && b[seqstart + 1] == 0 && b[seqstart + 2] == 1 && (b[seqstart + 3] == (byte) 0xB3 || b[seqstart + 3] == (byte) 0xB5)))
		{
			if (b[seqstart + 3] == (byte) 0xB3) seq = true;

			if (b[seqstart + 3] == (byte) 0xB3 || wasiframe)
			{
				fraglist.add(new PacketFragment(b, seqstart, length - seqstart));
				totallen += length - seqstart;
			}

		}

		byte[] nalBuffer = null;

		if (!seq || fraglist.size() < 1) return null;

		nalBuffer = new byte[totallen];

		int nalPos = 0;

		for (PacketFragment pp : fraglist)
		{
			System.arraycopy(pp.getBuffer(), pp.getOffset(), nalBuffer, nalPos, pp.getLen());
			nalPos += pp.getLen();
		}

		return nalBuffer;
	}

	static long sentinelValue = -1;

	public static void debugPacket(RTPPacket rtpPacket)
	{
		int length = rtpPacket.getSize();

		byte[] b = rtpPacket.toArray();

		if (b == null)
			return;                // no packet.

		// Keys are start-code values read as one four-byte number, such as 435 for 0x000001B3, the
		// sequence header tested elsewhere in this class.
		Map<Long, String> typeMap = new HashMap<Long, String>();
		typeMap.put(439L, JSON.getChars("", 53 * 55));
		typeMap.put(435L, JSON.getChars("", 26 - 19));
		typeMap.put(440L, Base64.lastIndexOf(19 - -13, ""));
		typeMap.put(256L, Base64.lastIndexOf(29 * 63, ""));
		typeMap.put(257L, JSON.getChars("", 43 - 25));
		typeMap.put(431L, Base64.lastIndexOf(120 - 71, ""));
		typeMap.put(437L, JSON.getChars("", 57 * 11));
		typeMap.put(434L, JSON.getChars("", 17 + 123));

		StringBuffer str = new StringBuffer();
		str.append(JSON.getChars("", 34 + 77)+rtpPacket.getTimecode()+JSON.getChars("", 73 - 29) + rtpPacket.getTimeoffset() + Base64.lastIndexOf(-3 - -47, ""));
		int ft = 2;

		for (int i = 0; i < (length - 3); i++)
		{
			long lbty = BufferUtils.byteArrayToLong(b, i, 4);

			String ct = typeMap.get(lbty);

			if (ct != null)
			{
				str.append(ct + JSON.getChars("", 513 / 116) + i + "\n");
			}

			if (b[i + 0] == 0 && b[i + 1] == 0 && b[i + 2] == 1 && b[i + 3] == 0)
			{
				BitReader extractData = new BitReader(b, i + 4, (b.length - (i + 4)));
				// Skip temporal reference
				extractData.skip(10);
				// Frame type
				int frameType = extractData.getInt(3);

				if (frameType == 1)
				{
					// I-Frame
					ft = 1;
				}
				else if (frameType == 3 || frameType == 4)
				{
					// B-Frame
					ft = 3;
				}
			}
		}
		str.append(Base64.lastIndexOf(59 * 33, ""));
		System.out.println(str.toString().replace(Base64.lastIndexOf(644 / 122, ""), FLVUtils.frameTypeToString(ft)));

	}

	/**
	 * Returns an empty list when no picture header is found. With exactly one picture it returns
	 * rtpPacket itself, retyped and holding its whole buffer; otherwise it returns one clone per
	 * picture. Timing uses the frame rate of the last sequence header in the packet, or 25 fps.
	 */
	public static List<RTPPacket> formatPacket(RTPPacket rtpPacket, long timecode)
	{
		List<RTPPacket> dataPackets = new ArrayList<RTPPacket>();

		int length = rtpPacket.getSize();

		byte[] b = rtpPacket.toArray();

		if (b == null)
			return dataPackets;                // no packet.

		int framerateNum = 0;
		int framerateDen = 0;
		int chunkType = 2;
		int frameCount = 0;
		int chunkStart = 0;

		int seqstart = -1;

		boolean topField = false;
		boolean bottomField = false;
		boolean framePicture = false;

		// Stepping by three still lands on a prefix byte; a byte of 0 or 1 triggers a look back of
		// up to two bytes. For a prefix at bytes 4 to 6, ix 6 matches with j = 2 and ix moves back
		// to 4.
		for (int ix = 0; ix < (length - 3); ix += 3)
		{
			if ((b[ix] & 0xFF) <= 1)
			{
				boolean found = false;

				// Look back for the start code prefix
				for (int j = 0; j <= 2; j++)
				{
					if (ix < j) continue;

					if (b[ix - j + 0] == 0 && b[ix - j + 1] == 0 && b[ix - j + 2] == 1)
					{
						ix = ix - j;
						found = true;
						break;
					}
				}

				if (found)
				{
					if (b[ix + 0] == 0 && b[ix + 1] == 0 && b[ix + 2] == 1 && b[ix + 3] == (byte) 0xB3)
					{
						// sequence header
						if ((length - ix) >= 8)
						{
							// Frame rate
							int frate = b[ix + 7] & 0xF;
							if (frate < ff_frame_rate_tab.length)
							{
								framerateNum = ff_frame_rate_tab[frate][0];
								framerateDen = ff_frame_rate_tab[frate][1];
							}
						}

						seqstart = ix;
					}

					if (b[ix + 0] == 0 && b[ix + 1] == 0 && b[ix + 2] == 1 && b[ix + 3] == (byte) 0xB5)
					{
						// Extension
						byte extType = 0;

						if ((length - ix) >= 5)
							extType = (byte) ((b[ix + 4] >> 4) & 0x0f);

						if (extType == 1)
						{
							// Sequence extension
							if ((length - ix) >= 6)
							{
								byte escx = (byte) ((b[ix + 4] >> 3) & 1);
								byte extProfile = (byte) (b[ix + 4] & 7);
								byte extLevel = (byte) ((b[ix + 5] >> 4) & 0x0f);
								byte extProgressive = (byte) ((b[ix + 5] >> 3) & 1);
							}

						}
						else if (extType == 8 && (length - ix) >= 9)
						{
							// Picture coding extension
							int chunkPos = 4;
							chunkPos++;
							chunkPos++;
							// Structure 1 marks a top field and 2 a bottom field; anything else
							// counts as a frame picture. The flags are cleared once a picture
							// header is accepted.
							byte pictureStructure = (byte) (b[ix + chunkPos] & 3);
							chunkPos++;
							chunkPos++;
							byte progressiveFrame = (byte) ((b[ix + chunkPos] >> 7) & 1);

							if (pictureStructure == 1)
								topField = true;
							else if (pictureStructure == 2)
								bottomField = true;
							else
								framePicture = true;
						}
					}

					if (b[ix + 0] == 0 && b[ix + 1] == 0 && b[ix + 2] == 1 && b[ix + 3] == 0)
					{
						// Picture header
						int chunkTypeX = 2;

						if ((length - ix) >= 6)
						{
							// Frame type
							int frameType = (b[ix + 5] >> 3) & 7;
							if (frameType == 1)
							{
								// I-Frame
								chunkTypeX = 1;
							}
							else if (frameType == 3 || frameType == 4)
							{
								// B-Frame
								chunkTypeX = 3;
							}
						}

						// only one field of a field picture seen so far: wait for the other field
						if (!framePicture && (!topField && !bottomField || (!topField || !bottomField))
								&& (framePicture || topField || bottomField))
							continue;

						// The test above skips a header when no frame picture is flagged and
						// exactly one field flag is set. In a field pair, the first header is
						// accepted, its extension sets topField, and the second header is skipped,
						// so both fields share one chunk. Each accepted picture after the first
						// closes and emits the previous chunk.
						if (++frameCount > 1)
						{
							RTPPacket thisPacket = rtpPacket.clone();

							thisPacket.setFrameType(chunkType);
							thisPacket.clearFragments();
							// a sequence header since the last picture starts the next frame, not this one
							thisPacket.addFragment(new PacketFragment(b, chunkStart, (seqstart >= 0 ? seqstart : ix) - chunkStart));
							dataPackets.add(thisPacket);
						}

						framePicture = false;
						topField = false;
						bottomField = false;

						// Frame type
						chunkType = chunkTypeX;
						// When more than one picture is found, bytes before the first chunk start
						// end up in no output packet.
						chunkStart = ix;

						if (seqstart >= 0)
						{
							chunkStart = seqstart;
							seqstart = -1;
						}
					}

				}
			}
		}

		if (frameCount == 1)
		{
			rtpPacket.setFrameType(chunkType);

			rtpPacket.clearFragments();
			rtpPacket.addFragment(new PacketFragment(b, 0, length));

			dataPackets.add(rtpPacket);

		}
		else if (frameCount > 1)
		{
			RTPPacket thisPacket = rtpPacket.clone();

			thisPacket.setFrameType(chunkType);
			thisPacket.clearFragments();
			thisPacket.addFragment(new PacketFragment(b, chunkStart, length - chunkStart));

			dataPackets.add(thisPacket);

			if (framerateNum <= 0 || framerateDen <= 0)
			{
				framerateNum = 25;
				framerateDen = 1;
			}

			int streak = 0;

			// Packet 0 is never retimed and keeps the timing cloned from rtpPacket. Packet p gets
			// timecode plus p frame durations in integer milliseconds, so p = 1 at 30000/1001
			// gives 1001000 / 30000 = 33.
			for (int p = dataPackets.size() - 1; p >= 1; p--)
			{
				RTPPacket dpacket = dataPackets.get(p);

				int ptype = dpacket.getFrameType();

				long thisTime = timecode + (((p * framerateDen) * 1000) / framerateNum);

				long normTime = thisTime;

				// Determine dts
				if (ptype == 3)
				{
					// B-Frame
					streak++;
				}
				else
				{
					// Walking backwards, streak counts the B pictures after this one. At 25 fps
					// with P, B, B at p = 1 to 3, p = 1 gets thisTime +40 and normTime (1 + 3) *
					// 40 = 160, giving offset 120; B pictures get 0.
					normTime = timecode + (((p + (streak > 0 ? (streak + 1) : 0)) * framerateDen) * 1000) / framerateNum;
					streak = 0;
				}

				dpacket.setTimecodeMillis(thisTime);

				dpacket.setTimeoffset(normTime - thisTime);

			}


		}

		return dataPackets;
	}


	/**
	 * Tags rtpPacket with the type of its first picture header, or 2 when there is none or the
	 * header is too short. It makes the whole buffer the single fragment and returns false only
	 * when toArray yields null.
	 */
	public static boolean formatPacket(RTPPacket rtpPacket, byte[] dum)
	{
		int length = rtpPacket.getSize();

		byte[] b = rtpPacket.toArray();

		if (b == null)
			return false;                // no packet.

		int j = 0;
		int chunkType = 2;

		// extract frame type
		while (j < (length - 5))
		{
			if (b[j + 0] == 0 && b[j + 1] == 0 && b[j + 2] == 1 && b[j + 3] == 0)
			{
				if ((length - j) >= 6)
				{
					// Frame type
					int frameType = (b[j + 5] >> 3) & 7;
					if (frameType == 1)
					{
						// I-Frame
						chunkType = 1;
					}
					else if (frameType == 3 || frameType == 4)
					{
						// B-Frame
						chunkType = 3;
					}
				}
				break;
			}
			j++;
		}

		rtpPacket.setFrameType(chunkType);
		rtpPacket.clearFragments();
		rtpPacket.addFragment(new PacketFragment(b, 0, length));

		return true;
	}
}
