/*
 * Converts FLV-style audio, video and ID3 data packets into MPEG transport stream bytes, or into
 * bare elementary streams, for HTTP segment output. getTSHeader writes the PAT/PMT pair that names
 * the video, audio and data PIDs held here. The TS methods place payloads in PES packets on those
 * PIDs through CupertinoTransportStreamUtils.tsWrap, and the per-PID contexts carry continuity
 * from one call to the next. Codec configuration has to arrive before media: aacFrame drives the
 * ADTS headers, and the AVC/HEVC config kept in videoFrameContext is used by prepareVideoFrame.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer;

import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.PacketFragment;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoTransportStreamPIDContext;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoTransportStreamUtils;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoTransportStreamVideoFrameContext;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoTransportStreamVideoFrameResult;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoTransportStreamWaitingAudio;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.ICupertinoEncryptor;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.h265.H265Utils;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.media.mp3.model.idtags.ID3Frames;
import com.lanteza.wms.media.ts.TransportStreamUtils;

import java.util.ArrayList;
import java.util.List;

public class CupertinoPacketizerLive
{
	/**
	 * getTSHeader writes these PIDs into the PMT, and the wrap methods stamp them on each PES. If
	 * a setter changes one after the header is sent, the PMT still names the old value.
	 */
	private int videoPID = 0x100;
	private int audioPID = 0x101;
	private int dataPID = 0x102;

	/**
	 * Passed to fillPAT and fillPMT for the PSI packets. It advances once per getTSHeader call
	 * whose two fills succeed, and resetCounters sets it back to zero.
	 */
	private long psiPacketCount = 0;

	private boolean forceH264BaselineProfile = false;
	/**
	 * A negative value keeps the profile from the codec config. A value of zero or more is written
	 * into the shared aacFrame before each ADTS header is built.
	 */
	private int forceAACProfile = -1;
	/**
	 * Last decoded AAC codec config, shared by audioPacketsToAAC, audioPacketsToTS and
	 * audioCodecConfigIngest. While it is null, raw AAC frames are dropped.
	 */
	private AACFrame aacFrame = null;

	/**
	 * When false, getTSHeader passes -1 to fillPMT in place of the data PID.
	 */
	private boolean enableDataEvents = true;

	/**
	 * Only the video PID context receives this value; the audio and data PES are always built with
	 * false.
	 */
	private boolean alwaysSendZeroPacketLen = false;

	/**
	 * Optional. When set, audio frames pass through encryptAudioFrame, and videoPacketToTS hands
	 * it to the video frame context.
	 */
	private ICupertinoEncryptor encryptor = null;

	/**
	 * Holds the H.264/H.265 config set by videoCodecConfigIngest and is reused for each video
	 * frame.
	 */
	private CupertinoTransportStreamVideoFrameContext videoFrameContext = new CupertinoTransportStreamVideoFrameContext();
	/**
	 * Before each wrap, the fields of a PID context are overwritten. Continuity state carries
	 * across calls until resetCounters.
	 */
	private CupertinoTransportStreamPIDContext videoPidContext = new CupertinoTransportStreamPIDContext();
	private CupertinoTransportStreamPIDContext audioPidContext = new CupertinoTransportStreamPIDContext();
	private CupertinoTransportStreamPIDContext dataPidContext = new CupertinoTransportStreamPIDContext();

	/**
	 * Zeroes the PSI counter and the continuity of all three PIDs. aacFrame and the video codec
	 * config are kept.
	 */
	public void resetCounters()
	{
		psiPacketCount = 0;
		videoPidContext.resetContinuity();
		audioPidContext.resetContinuity();
		dataPidContext.resetContinuity();
	}

	/**
	 * Uses no instance state, so PIDs and counters have no effect on it.
	 */
	public static byte[] getAudioID3TagHeader(long packetTimecode, int packetFragCount, MediaCodecInfoAudio mediaCodecInfo, boolean shouldAddPadding)
	{
		return CupertinoTransportStreamUtils.getAudioID3TagHeader(packetTimecode, packetFragCount, mediaCodecInfo, shouldAddPadding);
	}

	/**
	 * Calls the full overload with no codec details and no data track.
	 */
	public byte[] getTSHeader(int videoCodecId, int audioCodecId)
	{
		return getTSHeader(videoCodecId, null, audioCodecId, null, false);
	}

	/**
	 * Builds two 188-byte packets in one buffer: the PAT at offset 0 and the PMT at 188. If a fill
	 * throws, the error is logged, the buffer is returned as it stands, and psiPacketCount stays
	 * unchanged.
	 */
	public byte[] getTSHeader(int videoCodecId, MediaCodecInfoVideo mediaCodecInfoVideo, int audioCodecId, MediaCodecInfoAudio mediaCodecInfoAudio, boolean hasDataTrack)
	{
		byte[] tsBufferHeader = null;
		try
		{
			tsBufferHeader = new byte[188 * 2];

			int bufferPos = 0;
			TransportStreamUtils.fillPAT(tsBufferHeader, bufferPos, psiPacketCount);
			int videoStreamType = TransportStreamUtils.videoCodecToStreamType(videoCodecId);
			int audioStreamType = TransportStreamUtils.audioCodecToStreamType(audioCodecId);

			bufferPos += 188;
			TransportStreamUtils.fillPMT(tsBufferHeader, bufferPos, psiPacketCount, false, videoPID, audioPID, enableDataEvents ? dataPID : -1, videoStreamType, audioStreamType, mediaCodecInfoVideo, mediaCodecInfoAudio, hasDataTrack);

			psiPacketCount++;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CupertinoPacketizerLive.class).error(Base64.lastIndexOf(594 / 131, ""), e);
		}

		return tsBufferHeader;
	}

	/**
	 * Returns the serialized ID3 frames with no TS wrapping. Null input, empty input or a failure
	 * gives null.
	 */
	public byte[] dataPacketsToMP3(ID3Frames packets)
	{
		byte[] dataTSPacket = null;

		try
		{
			if (packets != null && packets.getSize() > 0)
				dataTSPacket = packets.serialize(true, false, 0);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CupertinoPacketizerLive.class).error(JSON.getChars("", 1607 / 239), e);
		}

		return dataTSPacket;
	}

	/**
	 * Two passes: the first sums payload sizes so the array is allocated once, and the second
	 * copies each payload. For example, three 418-byte packets give 3 * 417 = 1251 bytes. A total
	 * of zero, as with an empty list, returns null.
	 */
	public byte[] audioPacketsToMP3(List<CupertinoPacketHolder> packets)
	{
		byte[] audioES = null;
		try
		{
			int size = 0;
			for (CupertinoPacketHolder packetHolder : packets)
			{
				AMFPacket packet = packetHolder.getPacket();

				int packetLen = packet.getSize();
				size += packetLen - 1;
			}

			if (size > 0)
			{
				audioES = new byte[size];
				// skip the one-byte FLV audio tag header of each packet
				int offset = 0;
				for (CupertinoPacketHolder packetHolder : packets)
				{
					AMFPacket packet = packetHolder.getPacket();

					int packetLen = packet.getSize();
					System.arraycopy(packet.getData(), 1, audioES, offset, packetLen - 1);
					offset += packetLen - 1;
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CupertinoPacketizerLive.class).error(JSON.getChars("", -40 - 45), e);
		}
		return audioES;
	}

	/**
	 * Same output as dataPacketsToMP3: serialized ID3 bytes, or null.
	 */
	public byte[] dataPacketsToAAC(ID3Frames packets)
	{
		byte[] dataTSPacket = null;

		try
		{
			if (packets != null && packets.getSize() > 0)
				dataTSPacket = packets.serialize(true, false, 0);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CupertinoPacketizerLive.class).error(JSON.getChars("", 575 / 169), e);
		}

		return dataTSPacket;
	}

	/**
	 * Same output as dataPacketsToMP3: serialized ID3 bytes, or null.
	 */
	public byte[] dataPacketsToAC3(ID3Frames packets)
	{
		byte[] dataTSPacket = null;

		try
		{
			if (packets != null && packets.getSize() > 0)
				dataTSPacket = packets.serialize(true, false, 0);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CupertinoPacketizerLive.class).error(JSON.getChars("", 0x5 * 41), e);
		}

		return dataTSPacket;
	}

	/**
	 * Same two-pass concatenation as audioPacketsToMP3, each packet losing its first byte.
	 */
	public byte[] audioPacketsToAC3(List<CupertinoPacketHolder> packets)
	{
		byte[] audioES = null;
		try
		{
			int size = 0;
			for (CupertinoPacketHolder packetHolder : packets)
			{
				AMFPacket packet = packetHolder.getPacket();

				int packetLen = packet.getSize();
				size += packetLen - 1;
			}

			if (size > 0)
			{
				audioES = new byte[size];
				// skip the one-byte FLV audio tag header of each packet
				int offset = 0;
				for (CupertinoPacketHolder packetHolder : packets)
				{
					AMFPacket packet = packetHolder.getPacket();

					int packetLen = packet.getSize();
					System.arraycopy(packet.getData(), 1, audioES, offset, packetLen - 1);
					offset += packetLen - 1;
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CupertinoPacketizerLive.class).error(JSON.getChars("", 81 + 80), e);
		}

		return audioES;
	}

	/**
	 * Builds a bare ADTS stream with no TS or PES wrapping. Each raw AAC packet becomes a 7-byte
	 * header followed by its payload, read from after the 2-byte FLV AAC header. Packets of other
	 * codecs fall through every branch and are dropped.
	 */
	public byte[] audioPacketsToAAC(List<CupertinoPacketHolder> packets)
	{
		byte[] tsBufferPackets = null;

		try
		{
			int packetHeaderSkip = 2;
			int srcLen = 0;

			CupertinoTransportStreamWaitingAudio audio = new CupertinoTransportStreamWaitingAudio();

			for (CupertinoPacketHolder packetHolder : packets)
			{
				AMFPacket packet = packetHolder.getPacket();

				long timecode = packetHolder.getTimecode90();

				int firstByte = packet.getFirstByte();
				int secondByte = packet.getSecondByte();
				byte[] srcbuf = packet.getData();

				srcLen = packet.getSize();
				int ac = FLVUtils.getAudioCodec(firstByte);
				// Codec 10 is AAC in FLV. A second byte of 0 is the sequence header, which is
				// decoded into aacFrame and not emitted. Only 1, raw data, is output; any other
				// value is skipped.
				if (ac == 10 && secondByte != 1)
				{
					if (secondByte == 0)
					{
						aacFrame = AACUtils.decodeAACCodecConfig(srcbuf, packetHeaderSkip);
					}
					continue;
				}
				else if (ac == 10 && aacFrame == null)
				{
					continue;
				}

				if (ac == 10)
				{
					// The ADTS frame length counts the header. A 258-byte packet has 256 payload
					// bytes, giving a length of 263.
					aacFrame.setSize((srcLen - packetHeaderSkip) + 7);

					// 0x10 - 0x9 is 7, the ADTS header size without CRC.
					byte[] aaxTagBuffer = new byte[0x10 - 0x9];
					if (forceAACProfile >= 0)
						aacFrame.setProfileObjectType(forceAACProfile);
					AACUtils.frameToDTSBuffer(aacFrame, aaxTagBuffer, 0);

					byte[] audioFrameData = srcbuf;
					int audioFrameOffset = packetHeaderSkip;
					int audioFrameLen = srcLen - audioFrameOffset;
					if (encryptor != null)
					{
						// The ADTS header length is passed as the last argument. A non-null result
						// replaces the whole frame, read from offset 0.
						byte[] ecs = encryptor.encryptAudioFrame(ac, audioFrameData, audioFrameOffset, audioFrameLen, aaxTagBuffer.length);
						if (ecs != null)
						{
							audioFrameData = ecs;
							audioFrameOffset = 0;
							audioFrameLen = audioFrameData.length;
						}
					}
					// Fragments refer to the source buffers and are copied only once, at the end,
					// each header ahead of its frame.
					audio.fragments.add(new PacketFragment(aaxTagBuffer, 0, aaxTagBuffer.length));
					audio.size += aaxTagBuffer.length;
					audio.fragments.add(new PacketFragment(audioFrameData, audioFrameOffset, audioFrameLen));
					audio.size += audioFrameLen;
					audio.codec = ac;
					audio.count++;
					if (audio.timecode == -1)
						audio.timecode = timecode;
					audio.lastTimecode = timecode;
				}
			}

			if (audio.size > 0)
			{
				tsBufferPackets = new byte[audio.size];
				int dstPos = 0;
				for (PacketFragment fragment : audio.fragments)
				{
					System.arraycopy(fragment.getBuffer(), fragment.getOffset(), tsBufferPackets, dstPos, fragment.getLen());
					dstPos += fragment.getLen();
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CupertinoPacketizerLive.class).error(Base64.lastIndexOf(-58 - 17, ""), e);
		}

		return tsBufferPackets;
	}

	public byte[] dataPacketsToTS(ID3Frames packets, long pts)
	{
		byte[] tsBufferPackets = null;

		try
		{
			if (packets != null && packets.getSize() > 0)
			{
				byte[] dataBuffer = packets.serialize(true, false, 0);
				if (dataBuffer != null)
				{
					List<PacketFragment> output = new ArrayList<PacketFragment>();
					output.add(new PacketFragment(dataBuffer, 0, dataBuffer.length));

					dataPidContext.sendZeroLengthPES = false;
					dataPidContext.pts = pts;
					dataPidContext.dts = -1;
					dataPidContext.pcr = -1;
					dataPidContext.pid = dataPID;
					dataPidContext.streamId = -67;
					dataPidContext.signalSyncFrame = true;

					tsBufferPackets = CupertinoTransportStreamUtils.tsWrap(dataPidContext, output, dataBuffer.length);
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CupertinoPacketizerLive.class).error(Base64.lastIndexOf(195 / 34, ""), e);
		}

		return tsBufferPackets;
	}

	/**
	 * Gathers a batch of audio packets into one PES on the audio PID. AAC frames get ADTS headers
	 * as in audioPacketsToAAC. Codecs 2 and 1 are copied from after their header byte, and any
	 * other codec is dropped.
	 */
	public byte[] audioPacketsToTS(List<CupertinoPacketHolder> packets)
	{
		byte[] tsBufferPackets = null;

		try
		{
			int packetHeaderSkip = 2;
			int srcLen = 0;

			CupertinoTransportStreamWaitingAudio audio = new CupertinoTransportStreamWaitingAudio();

			// Non-AAC FLV audio tags have a single header byte, so their payload starts at offset
			// 1.
			int wowzaHeaderSkip = 1;

			for (CupertinoPacketHolder packetHolder : packets)
			{
				AMFPacket packet = packetHolder.getPacket();

				long timecode = packetHolder.getTimecode90();

				int firstByte = packet.getFirstByte();
				int secondByte = packet.getSecondByte();
				byte[] srcbuf = packet.getData();

				srcLen = packet.getSize();
				int ac = FLVUtils.getAudioCodec(firstByte);
				if (ac == 10 && secondByte != 1)
				{
					if (secondByte == 0)
					{
						aacFrame = AACUtils.decodeAACCodecConfig(srcbuf, packetHeaderSkip);
					}
					continue;
				}
				else if (ac == 10 && aacFrame == null)
				{
					continue;
				}

				if (ac == 10)
				{
					aacFrame.setSize((srcLen - packetHeaderSkip) + 7);

					byte[] aaxTagBuffer = new byte[0x10 - 0x9];
					if (forceAACProfile >= 0)
						aacFrame.setProfileObjectType(forceAACProfile);
					AACUtils.frameToDTSBuffer(aacFrame, aaxTagBuffer, 0);

					byte[] audioFrameData = srcbuf;
					int audioFrameOffset = packetHeaderSkip;
					int audioFrameLen = srcLen - audioFrameOffset;
					if (encryptor != null)
					{
						byte[] ecs = encryptor.encryptAudioFrame(ac, audioFrameData, audioFrameOffset, audioFrameLen, aaxTagBuffer.length);
						if (ecs != null)
						{
							audioFrameData = ecs;
							audioFrameOffset = 0;
							audioFrameLen = audioFrameData.length;
						}
					}

					audio.fragments.add(new PacketFragment(aaxTagBuffer, 0, aaxTagBuffer.length));
					audio.size += aaxTagBuffer.length;
					audio.fragments.add(new PacketFragment(audioFrameData, audioFrameOffset, audioFrameLen));
					audio.size += audioFrameLen;
					audio.codec = ac;
					audio.count++;
					if (audio.timecode == -1)
						audio.timecode = timecode;
					audio.lastTimecode = timecode;
				}
				else if (ac == 2 || ac == 1)
				{
					byte[] audioFrameData = srcbuf;
					int audioFrameOffset = wowzaHeaderSkip;
					int audioFrameLen = srcLen - audioFrameOffset;

					if (encryptor != null)
					{
						// Codecs 2 and 1 have no header before the frame, so the header length
						// passed is 0.
						byte[] ecs = encryptor.encryptAudioFrame(ac, audioFrameData, audioFrameOffset, audioFrameLen, 0);
						if (ecs != null)
						{
							audioFrameData = ecs;
							audioFrameOffset = 0;
							audioFrameLen = audioFrameData.length;
						}
					}

					audio.fragments.add(new PacketFragment(audioFrameData, audioFrameOffset, audioFrameLen));
					audio.size += audioFrameLen;
					audio.codec = ac;
					audio.count++;
					if (audio.timecode == -1)
						audio.timecode = timecode;
					audio.lastTimecode = timecode;

				}
			}

			// The whole batch takes the first kept frame's timecode as its PTS. Frames stamped
			// 90000, 92090 and 94180 yield one PES with PTS 90000. If nothing was kept, the method
			// returns null.
			if (audio.size > 0)
			{
				audioPidContext.sendZeroLengthPES = false;
				audioPidContext.pts = audio.timecode;
				audioPidContext.dts = -1;
				// This audio PES carries no DTS or PCR; the video PID carries the PCR.
				audioPidContext.pcr = -1;
				audioPidContext.pid = audioPID;
				// -64 is stream id 0xC0 as a signed byte, the first MPEG audio stream id.
				audioPidContext.streamId = -64;
				audioPidContext.signalSyncFrame = true;

				tsBufferPackets = CupertinoTransportStreamUtils.tsWrap(audioPidContext, audio.fragments, audio.size);
			}

		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CupertinoPacketizerLive.class).error(Base64.lastIndexOf(51 * 25, ""), e);
		}

		return tsBufferPackets;
	}

	/**
	 * Converts one FLV H.264 packet into TS packets on the video PID, using the codec config in
	 * videoFrameContext. Returns null for packets under 5 bytes, for other codecs, for config
	 * packets, or when prepareVideoFrame gives no fragments.
	 */
	public byte[] videoPacketToTS(CupertinoPacketHolder packetHolder)
	{
		byte[] tsBufferPackets = null;

		try
		{
			AMFPacket inVideoPacket = packetHolder.getPacket();
			// Five bytes is the FLV video header: the codec/frame-type byte, the packet type, and
			// a 3-byte composition time offset.
			if (inVideoPacket.getSize() < 5)
				return tsBufferPackets;

			int firstByte = inVideoPacket.getFirstByte();
			int secondByte = inVideoPacket.getSecondByte();

			// Codec 7 with packet type 1 is an H.264 NAL unit packet. Packets with codec 12 never
			// get past this check, even though videoCodecConfigIngest stores HEVC config.
			int videoCodec = FLVUtils.getVideoCodec(firstByte);
			// only H.264 NAL unit packets are packetized
			if (videoCodec != 7 || secondByte != 1)
			{
				return tsBufferPackets;
			}

			byte[] srcbuf = inVideoPacket.getData();
			long timecode = packetHolder.getTimecode90();
			boolean keyFrame = FLVUtils.isVideoKeyFrame(inVideoPacket);

			// The composition offset is multiplied by 90 to get 90 kHz ticks. An offset of 40
			// gives 3600 ticks, so a frame at DTS 180000 gets PTS 183600.
			int dtsOffset = FLVUtils.getVideoTimecodeOffset(srcbuf) * 90;
			long dts = timecode;
			long pts = dts + dtsOffset;

			// These are copied on every call, so a setter change applies from the next frame.
			videoFrameContext.forceH264BaselineProfile = forceH264BaselineProfile;
			videoFrameContext.encryptor = encryptor;
			CupertinoTransportStreamVideoFrameResult output = CupertinoTransportStreamUtils.prepareVideoFrame(videoFrameContext, inVideoPacket);
			if (output != null && output.fragCount > 0)
			{
				// Only the video PES follows alwaysSendZeroPacketLen.
				videoPidContext.sendZeroLengthPES = alwaysSendZeroPacketLen;
				videoPidContext.pts = pts;
				videoPidContext.dts = dts;
				// The PCR rides on the video PID and equals the DTS.
				videoPidContext.pcr = dts;
				videoPidContext.pid = videoPID;
				// -32 is stream id 0xE0 as a signed byte, the first MPEG video stream id.
				videoPidContext.streamId = -32;
				// Only key frames are flagged as sync points. Audio and data PES are always
				// flagged.
				videoPidContext.signalSyncFrame = keyFrame;

				tsBufferPackets = CupertinoTransportStreamUtils.tsWrap(videoPidContext, output.pendingFragments, output.fragSize);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CupertinoPacketizerLive.class).error(JSON.getChars("", 5 * 19), e);
		}

		return tsBufferPackets;
	}

	/**
	 * Decodes an AAC sequence-header packet into aacFrame, so that later raw frames can get ADTS
	 * headers. Other codecs and other packet types are ignored.
	 */
	public void audioCodecConfigIngest(AMFPacket inPacket)
	{
		try
		{
			// The method needs both the codec byte and the packet-type byte, so packets of one
			// byte or less are ignored.
			if(inPacket.getSize()<=1)
				return;
			
			int firstByte = inPacket.getFirstByte();
			int secondByte = inPacket.getSecondByte();
			int ac = FLVUtils.getAudioCodec(firstByte);

			byte[] srcbuf = inPacket.getData();

			if (ac == 10 && secondByte != 1)
			{
				if (secondByte == 0)
				{
					int packetHeaderSkip = 2;
					aacFrame = AACUtils.decodeAACCodecConfig(srcbuf, packetHeaderSkip);
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CupertinoPacketizerLive.class).error(JSON.getChars("", 11 + 89), e);
		}
	}

	/**
	 * For codec 7 (AVC) or codec 12 (HEVC), stores the split parameter sets and the decoded config
	 * info in videoFrameContext. Other codecs and non-config packets leave that context unchanged.
	 */
	public void videoCodecConfigIngest(AMFPacket inPacket)
	{
		try
		{
			if(inPacket.getSize() <= 1)
				return;

			int firstByte = inPacket.getFirstByte();
			int secondByte = inPacket.getSecondByte();
			int videoCodec = FLVUtils.getVideoCodec(firstByte);

			byte[] srcbuf = inPacket.getData();
			// The config record starts after the 5-byte FLV video header.
			int srcPos = 5;
			int srcLen = inPacket.getSize() - srcPos;

			if (FLVUtils.isVideoCodecConfig(firstByte, secondByte))
			{
				switch (videoCodec)
				{
					case 7:
						videoFrameContext.h264CodecConfigPart = H264Utils.breakApartAVCC(srcbuf, srcPos, srcLen);
						videoFrameContext.h26xCodecConfigInfo = H264Utils.decodeAVCC(srcbuf, srcPos, srcLen);
						break;
					case 12:
						videoFrameContext.h265CodecConfigPart = H265Utils.breakApartHVCC(srcbuf, srcPos, srcLen);
						videoFrameContext.h26xCodecConfigInfo = H265Utils.decodeHVCC(srcbuf, srcPos, srcLen);
						break;
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CupertinoPacketizerLive.class).error(JSON.getChars("", -66 + 108), e);
		}
	}

	public boolean isForceH264BaselineProfile()
	{
		return forceH264BaselineProfile;
	}

	public void setForceH264BaselineProfile(boolean forceH264BaselineProfile)
	{
		this.forceH264BaselineProfile = forceH264BaselineProfile;
	}

	public int getForceAACProfile()
	{
		return forceAACProfile;
	}

	/**
	 * A negative value stops forcing, but a profile already written into aacFrame stays there
	 * until the next codec config is decoded.
	 */
	public void setForceAACProfile(int forceAACProfile)
	{
		this.forceAACProfile = forceAACProfile;
	}

	public boolean isEnableDataEvents()
	{
		return enableDataEvents;
	}

	public void setEnableDataEvents(boolean enableDataEvents)
	{
		this.enableDataEvents = enableDataEvents;
	}

	public ICupertinoEncryptor getEncryptor()
	{
		return encryptor;
	}

	public void setEncryptor(ICupertinoEncryptor encryptor)
	{
		this.encryptor = encryptor;
	}

	/**
	 * Applies from the next getTSHeader or wrap call, so the PMT matches only after a new header
	 * is written.
	 */
	public void setVideoPID(int videoPID)
	{
		this.videoPID = videoPID;
	}

	public void setAudioPID(int audioPID)
	{
		this.audioPID = audioPID;
	}

	public void setDataPID(int dataPID)
	{
		this.dataPID = dataPID;
	}

	public void setAlwaysSendZeroPacketLen(boolean alwaysSendZeroPacketLen)
	{
		this.alwaysSendZeroPacketLen = alwaysSendZeroPacketLen;
	}

	public boolean getAlwaysSendZeroPacketLen()
	{
		return alwaysSendZeroPacketLen;
	}
}
