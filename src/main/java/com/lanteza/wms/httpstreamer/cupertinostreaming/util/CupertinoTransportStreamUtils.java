/*
 * Turns media payloads into transport stream bytes. tsWrap builds a PES packet with pesWrap, which
 * uses writeTimestamp, and then splits it into 188 byte packets, advancing the continuity counter
 * held in the caller's per-PID context. prepareVideoFrame turns the length-prefixed NAL units of a
 * video packet into start-code fragments and puts an access unit delimiter and parameter sets
 * ahead of them when the frame lacks them. getAudioID3TagHeader assembles its tag from PRIV
 * frames. The two estimators only compute sizes and write nothing.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.util;

import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.PacketFragment;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.media.h264.H264CodecConfigParts;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.mp3.model.idtags.ID3V2Utils;

import java.nio.charset.StandardCharsets;
import java.util.List;

/**
 * MPEG-2 transport stream writing for HLS chunks: PES wrapping and 188 byte packets (PCR, random access
 * flag, stuffing), H.264/H.265 access units in Annex B form, and the ID3 timestamp tag of packed audio.
 */
public class CupertinoTransportStreamUtils
{
	public static final int TS_PACKETLEN = 188;
	public static final int TS_PAYLOADLEN = 184;
	public static final String TIMESTAMP_OWNER = "com.apple.streaming.transportStreamTimestamp";
	public static final String AUDIODESCRIPTION_OWNER = "com.apple.streaming.audioDescription";

	private static final byte[] STARTCODE = {0x00, 0x00, 0x00, 0x01};

	/**
	 * Assumes a 14 byte PES header and rounds up to whole packets. Example: a payload of 1000
	 * gives 1014 bytes, which need 6 packets, so 6*188-1000 = 128.
	 */
	public static long estimatePacketizationOverheadOther(long payloadLen)
	{
		long pesLen = payloadLen + 14;
		long packets = (pesLen + TS_PAYLOADLEN - 1) / TS_PAYLOADLEN;
		return packets * TS_PACKETLEN - payloadLen;
	}

	/**
	 * Adds 19 + 8 bytes before rounding up to whole packets. Example: a payload of 157 gives
	 * exactly 184 bytes, one packet, so the overhead is 188-157 = 31.
	 */
	public static long estimatePacketizationOverheadVideo(long payloadLen)
	{
		long pesLen = payloadLen + 19 + 8;
		long packets = (pesLen + TS_PAYLOADLEN - 1) / TS_PAYLOADLEN;
		return packets * TS_PACKETLEN - payloadLen;
	}

	/**
	 * Packs a 33 bit timestamp into 5 bytes: the 4 bit prefix with bits 32..30, then bits 29..15,
	 * then bits 14..0, each group followed by a marker bit of 1. The mask makes larger values
	 * wrap. Returns the position after the field.
	 */
	private static int writeTimestamp(byte[] b, int pos, int prefix, long ts)
	{
		ts &= 0x1FFFFFFFFL;
		b[pos] = (byte)((prefix << 4) | (int)(((ts >> 30) & 0x07) << 1) | 1);
		b[pos + 1] = (byte)((ts >> 22) & 0xff);
		b[pos + 2] = (byte)((((ts >> 15) & 0x7f) << 1) | 1);
		b[pos + 3] = (byte)((ts >> 7) & 0xff);
		b[pos + 4] = (byte)(((ts & 0x7f) << 1) | 1);
		return pos + 5;
	}

	private static byte[] pesWrap(CupertinoTransportStreamPIDContext ctx, List<PacketFragment> fragments, int size)
	{
		// A DTS is written only next to a PTS and only when it differs from it, so a DTS without a
		// PTS is dropped.
		boolean hasPts = ctx.pts >= 0;
		boolean hasDts = hasPts && ctx.dts >= 0 && ctx.dts != ctx.pts;
		int headerDataLen = (hasPts ? 5 : 0) + (hasDts ? 5 : 0);
		// There are 9 fixed header bytes before the optional timestamps. Bytes 0 and 1 stay zero
		// from the array's initial values.
		int pesLen = 9 + headerDataLen + size;
		byte[] pes = new byte[pesLen];
		pes[2] = 0x01;
		pes[3] = (byte)ctx.streamId;
		int packetLen = pesLen - 6;
		// The 16 bit length field counts the bytes after the first 6. It is set to 0, meaning
		// unbounded, when that is asked for or when the length would not fit, for example a frame
		// over 64 KB.
		if (ctx.sendZeroLengthPES || packetLen > 0xFFFF)
			packetLen = 0;
		pes[4] = (byte)((packetLen >> 8) & 0xff);
		pes[5] = (byte)(packetLen & 0xff);
		// Marker bits '10' with the data alignment indicator set.
		pes[6] = (byte)0x84;
		// PTS_DTS_flags: 0xC0 when both are present, 0x80 for PTS only.
		pes[7] = (byte)(hasDts ? 0xC0 : (hasPts ? 0x80 : 0x00));
		pes[8] = (byte)headerDataLen;
		int pos = 9;
		if (hasPts)
			pos = writeTimestamp(pes, pos, hasDts ? 0x3 : 0x2, ctx.pts);
		if (hasDts)
			pos = writeTimestamp(pes, pos, 0x1, ctx.dts);
		// Fragments are copied in list order. size has to equal the sum of their lengths: a larger
		// sum overruns the array, and a smaller one leaves zero bytes at the end.
		for (PacketFragment fragment : fragments)
		{
			System.arraycopy(fragment.getBuffer(), fragment.getOffset(), pes, pos, fragment.getLen());
			pos += fragment.getLen();
		}
		return pes;
	}

	public static byte[] tsWrap(CupertinoTransportStreamPIDContext ctx, List<PacketFragment> fragments, int size)
	{
		byte[] pes = pesWrap(ctx, fragments, size);
		int packetCount = 0;
		// The first pass only plans each packet's payload. The guess pes.length/100+2 is more than
		// the 184 bytes per packet needs, and the array doubles if it ever runs out.
		int[] payloads = new int[pes.length / 100 + 2];
		int remaining = pes.length;
		boolean first = true;
		while (remaining > 0)
		{
			// Only the first packet gets a base adaptation field. PCR needs 8 bytes (length,
			// flags, 6 PCR bytes), and a random access flag alone needs 2.
			int afLen = first ? afBaseLen(ctx) : 0;
			// Example: a 200 byte PES with a PCR sends 176 bytes in the first packet and 24 in the
			// second.
			int payload = Math.min(TS_PAYLOADLEN - afLen, remaining);
			if (packetCount >= payloads.length)
			{
				int[] tmp = new int[payloads.length * 2];
				System.arraycopy(payloads, 0, tmp, 0, payloads.length);
				payloads = tmp;
			}
			payloads[packetCount++] = payload;
			remaining -= payload;
			first = false;
		}

		byte[] out = new byte[packetCount * TS_PACKETLEN];
		int src = 0;
		for (int i = 0; i < packetCount; i++)
		{
			int p = i * TS_PACKETLEN;
			boolean isFirst = (i == 0);
			int payload = payloads[i];
			int afLen = isFirst ? afBaseLen(ctx) : 0;
			// A short packet is filled to 188 bytes by growing the adaptation field. Both branches
			// add the stuffing count to afLen. In the example above, the second packet gets afLen
			// 160.
			int stuffing = TS_PAYLOADLEN - afLen - payload;
			if (stuffing > 0 && afLen == 0)
				afLen = stuffing;
			else
				afLen += stuffing;

			out[p] = 0x47;
			// 0x40 is payload_unit_start_indicator, set only on the packet that starts the PES.
			// The 13 bit PID is split across bytes 1 and 2.
			out[p + 1] = (byte)((isFirst ? 0x40 : 0x00) | ((ctx.pid >> 8) & 0x1F));
			out[p + 2] = (byte)(ctx.pid & 0xff);
			// 0x30 means an adaptation field plus payload, 0x10 means payload only. The counter
			// lives in ctx, so every packet of one PID must go through the same context to keep
			// the sequence.
			out[p + 3] = (byte)((afLen > 0 ? 0x30 : 0x10) | (ctx.continuityCounter & 0x0F));
			ctx.continuityCounter = (ctx.continuityCounter + 1) & 0x0F;
			int pos = p + 4;
			if (afLen > 0)
			{
				// The length byte does not count itself. When stuffing is exactly 1, afLen is 1
				// and only this zero length byte is written, with no flags byte.
				out[pos] = (byte)(afLen - 1);
				int afEnd = pos + afLen;
				pos++;
				if (afLen > 1)
				{
					int flags = 0;
					// 0x40 is the random access indicator and 0x10 the PCR flag. Both are set on
					// the first packet only.
					if (isFirst && ctx.signalSyncFrame)
						flags |= 0x40;
					if (isFirst && ctx.pcr >= 0)
						flags |= 0x10;
					out[pos++] = (byte)flags;
					if ((flags & 0x10) != 0)
					{
						// The 33 bit PCR base is spread over 5 bytes, its lowest bit landing in
						// bit 7 of the fifth byte. 0x7E fills the six reserved bits, and the 9 bit
						// extension is written as zero.
						long base = ctx.pcr & 0x1FFFFFFFFL;
						out[pos++] = (byte)(base >> 25);
						out[pos++] = (byte)(base >> 17);
						out[pos++] = (byte)(base >> 9);
						out[pos++] = (byte)(base >> 1);
						out[pos++] = (byte)(((base & 1) << 7) | 0x7E);
						out[pos++] = 0;
					}
					while (pos < afEnd)
						out[pos++] = (byte)0xFF;
				}
			}
			// The payload goes straight after the header and any adaptation field, so each packet
			// ends exactly at 188 bytes.
			System.arraycopy(pes, src, out, pos, payload);
			src += payload;
		}
		return out;
	}

	private static int afBaseLen(CupertinoTransportStreamPIDContext ctx)
	{
		if (ctx.pcr >= 0)
			return 8;
		if (ctx.signalSyncFrame)
			return 2;
		return 0;
	}

	/**
	 * Each NAL unit gets the shared 4 byte start code as a fragment of its own. fragCount rises by
	 * one for the pair, and fragSize counts both.
	 */
	private static void addNAL(CupertinoTransportStreamVideoFrameResult result, byte[] buf, int offset, int len)
	{
		result.pendingFragments.add(new PacketFragment(STARTCODE, 0, STARTCODE.length));
		result.pendingFragments.add(new PacketFragment(buf, offset, len));
		result.fragSize += STARTCODE.length + len;
		result.fragCount++;
	}

	/**
	 * Parsing starts 5 bytes into the packet. When no codec config is present, length prefixes are
	 * taken as 4 bytes long.
	 */
	public static CupertinoTransportStreamVideoFrameResult prepareVideoFrame(CupertinoTransportStreamVideoFrameContext ctx, AMFPacket packet)
	{
		CupertinoTransportStreamVideoFrameResult result = new CupertinoTransportStreamVideoFrameResult();
		byte[] data = packet.getData();
		int firstByte = packet.getFirstByte();
		int videoCodec = FLVUtils.getVideoCodec(firstByte);
		// Codec id 12 follows the H.265 rules; any other id is treated as H.264.
		boolean isH265 = (videoCodec == 12);
		H264CodecConfigParts parts = isH265 ? ctx.h265CodecConfigPart : ctx.h264CodecConfigPart;
		int nalUnitLen = parts != null ? parts.nalUnitLen : 4;
		boolean keyFrame = FLVUtils.getFrameType(firstByte) == FLVUtils.FLV_KFRAME;

		boolean sawAUD = false;
		boolean sawSPS = false;
		int pos = 5;
		int end = packet.getSize();
		// The frame's own NAL units are gathered apart so the delimiter and parameter sets can be
		// placed before them in result.
		CupertinoTransportStreamVideoFrameResult nals = new CupertinoTransportStreamVideoFrameResult();
		while (pos + nalUnitLen <= end)
		{
			int nalLen = BufferUtils.byteArrayToInt(data, pos, nalUnitLen);
			pos += nalUnitLen;
			// The first length that is zero, negative or runs past the packet ends parsing, and
			// the rest of the packet is dropped.
			if (nalLen <= 0 || pos + nalLen > end)
				break;
			// The NAL type is the low 5 bits of the first byte for H.264 and bits 1..6 for H.265.
			// 9/35 are access unit delimiters and 7/33 are SPS.
			int nalType = isH265 ? ((data[pos] >> 1) & 0x3F) : (data[pos] & 0x1F);
			if (nalType == (isH265 ? 35 : 9))
				sawAUD = true;
			if (nalType == (isH265 ? 33 : 7))
				sawSPS = true;
			byte[] nalBuf = data;
			int nalOffset = pos;
			int nalSize = nalLen;
			// Only H.264 NAL units go through a sample encryptor. A null result keeps the clear
			// bytes.
			if (ctx.encryptor != null && ctx.encryptor.isSampleEncryptor() && !isH265)
			{
				byte[] enc = ctx.encryptor.encryptVideoNALUnit(data, pos, nalLen);
				if (enc != null)
				{
					nalBuf = enc;
					nalOffset = 0;
					nalSize = enc.length;
				}
			}
			addNAL(nals, nalBuf, nalOffset, nalSize);
			pos += nalLen;
		}

		if (!sawAUD)
		{
			// A fixed access unit delimiter for the codec is added only when the frame has none.
			byte[] aud = isH265 ? new byte[]{0x46, 0x01, 0x50} : new byte[]{0x09, (byte)0xF0};
			addNAL(result, aud, 0, aud.length);
		}
		// Only keyframes without an in-band SPS get parameter sets from the codec config, in the
		// order VPS, SPS, PPS.
		if (keyFrame && !sawSPS && parts != null)
		{
			if (isH265 && ctx.h265CodecConfigPart.vps != null)
				addNAL(result, ctx.h265CodecConfigPart.vps, 0, ctx.h265CodecConfigPart.vps.length);
			// H.265 uses its psps list when present. Otherwise parts.sps is used, for H.265 as
			// well.
			if (isH265 && ctx.h265CodecConfigPart.psps != null)
			{
				for (byte[] sps : ctx.h265CodecConfigPart.psps)
					addNAL(result, sps, 0, sps.length);
			}
			else if (parts.sps != null)
			{
				byte[] sps = parts.sps;
				// The SPS is cloned so the shared config stays unchanged, and profile_idc (the
				// byte after the NAL header) is set to 66, Baseline.
				if (ctx.forceH264BaselineProfile && !isH265 && sps.length > 1)
				{
					sps = sps.clone();
					sps[1] = 66;
				}
				addNAL(result, sps, 0, sps.length);
			}
			if (parts.ppss != null)
			{
				for (byte[] pps : parts.ppss)
					addNAL(result, pps, 0, pps.length);
			}
		}
		// Final order: delimiter, parameter sets, then the frame's NAL units.
		result.pendingFragments.addAll(nals.pendingFragments);
		result.fragSize += nals.fragSize;
		result.fragCount += nals.fragCount;
		return result;
	}

	/**
	 * ID3v2 syncsafe integer: 4 bytes carrying 7 bits each.
	 */
	private static int putSyncSafe(byte[] b, int pos, int value)
	{
		ID3V2Utils.intToByteArraySafeSync(value, b, pos, 4);
		return pos + 4;
	}

	/**
	 * Frame layout: "PRIV", a 4 byte syncsafe size, 2 flag bytes left zero, the owner, one zero
	 * terminator, then the data. The size excludes the 10 byte frame header. The terminator is the
	 * array's initial zero, skipped over by owner.length + 1.
	 */
	private static int putPrivFrame(byte[] b, int pos, byte[] owner, byte[] data)
	{
		b[pos++] = 'P';
		b[pos++] = 'R';
		b[pos++] = 'I';
		b[pos++] = 'V';
		pos = putSyncSafe(b, pos, owner.length + 1 + data.length);
		pos += 2;
		System.arraycopy(owner, 0, b, pos, owner.length);
		pos += owner.length + 1;
		System.arraycopy(data, 0, b, pos, data.length);
		return pos + data.length;
	}

	/**
	 * Any codec other than 10 or 1 maps to "zach".
	 */
	private static String audioCodecToSampleEncryptedFourCC(int audioCodec)
	{
		switch (audioCodec)
		{
			case 10: return "zaac";
			case 1: return "zac3";
		}
		return "zach";
	}

	/**
	 * ID3 tag that starts a packed audio chunk: a PRIV frame with the 33 bit timestamp (90 kHz) of the
	 * first audio frame, and for sample-encrypted audio a PRIV frame with the audio description.
	 */
	public static byte[] getAudioID3TagHeader(long timecode90, int audioCodec, MediaCodecInfoAudio codecInfoAudio, boolean sampleEncrypted)
	{
		byte[] tsOwner = TIMESTAMP_OWNER.getBytes(StandardCharsets.ISO_8859_1);
		byte[] tsData = new byte[8];
		// The timestamp is masked to 33 bits and written into 8 bytes.
		BufferUtils.longToByteArray(timecode90 & 0x1FFFFFFFFL, tsData, 0, 8);

		byte[] descOwner = null;
		byte[] descData = null;
		if (sampleEncrypted)
		{
			byte[] setup = codecInfoAudio != null ? codecInfoAudio.getCodecConfig() : null;
			if (setup == null)
				setup = new byte[0];
			descOwner = AUDIODESCRIPTION_OWNER.getBytes(StandardCharsets.ISO_8859_1);
			// Description data: a 4 byte code, two zero bytes, a 1, the setup length in a single
			// byte (only its low 8 bits are kept), then the setup bytes. A missing config gives an
			// empty setup.
			descData = new byte[8 + setup.length];
			System.arraycopy(audioCodecToSampleEncryptedFourCC(audioCodec).getBytes(StandardCharsets.ISO_8859_1), 0, descData, 0, 4);
			descData[6] = 1;
			descData[7] = (byte)setup.length;
			System.arraycopy(setup, 0, descData, 8, setup.length);
		}

		// Each PRIV frame takes 10 + owner + 1 + data bytes. The 44 character timestamp owner
		// makes its frame 63 bytes, so a tag without a description is 73 bytes.
		int framesLen = 10 + tsOwner.length + 1 + tsData.length;
		if (descData != null)
			framesLen += 10 + descOwner.length + 1 + descData.length;
		byte[] tag = new byte[10 + framesLen];
		tag[0] = 'I';
		tag[1] = 'D';
		tag[2] = '3';
		// Version byte 4, with revision and flags left zero. The syncsafe size at offset 6
		// excludes the 10 byte tag header.
		tag[3] = 0x04;
		putSyncSafe(tag, 6, framesLen);
		int pos = putPrivFrame(tag, 10, tsOwner, tsData);
		if (descData != null)
			putPrivFrame(tag, pos, descOwner, descData);
		return tag;
	}
}
