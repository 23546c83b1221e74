/*
 * Reads MP4 samples for HTTP streaming chunks and turns each sample into an AMFPacket with an
 * FLV-style tag header. fillChunk walks the video track from sampleVideoStart, then the audio
 * track over the same millisecond window, and merges the two lists by 90 kHz time. fillChunkAudio
 * and fillChunkVideo instead read one track by sample numbers and stamp 100 ns times. Every path
 * reads through readSample, which seeks the shared videoFileStream, so fills on one reader must
 * run one at a time. Failures do not throw: they set chunk.successful to false and keep the
 * packets already gathered.
 */
package com.lanteza.wms.httpstreamer.model;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.h264.H264CodecConfigInfo;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.mediareader.h264.MediaReaderH264;
import com.lanteza.wms.mediareader.h264.atom.AVCCData;
import com.lanteza.wms.mediareader.h264.atom.ESDSData;
import com.lanteza.wms.mediareader.h264.atom.QTAtomstbl;
import com.lanteza.wms.mediareader.h264.atom.QTAtomtrak;
import com.lanteza.wms.mediareader.h264.atom.QTMediaCursor;

import java.util.ArrayList;
import java.util.List;

/**
 * MP4 reader base of the HTTP streamers: reads the samples of one chunk (a span of video samples and the
 * audio of the same time span) into FLV-style packets, and fills codec info from the sample descriptions.
 */
public abstract class MediaReaderH264HTTPBase extends MediaReaderH264
{
	protected boolean optimizeFileReads = false;
	/**
	 * 256 * 1024 = 262144 bytes.
	 */
	protected int optimizeFileReadsBufferSize = 256 * 1024;
	protected boolean isPlayReadyEncryptedAudio = false;
	protected boolean isPlayReadyEncryptedVideo = false;
	protected boolean debugAACTimecodes = false;
	protected boolean debugMP3Timecodes = false;
	/**
	 * Byte length of each NAL unit's size prefix; starts at 4 and extractCodecInfoVideo overwrites
	 * it from the decoded avcC.
	 */
	protected int nalUnitLen = 4;

	/**
	 * Leaves codecInfo untouched when the track has no stbl or no avcC config bytes. Once the
	 * bytes exist, it sets the codec id and raw config. Sizes, profile and level are added only if
	 * decodeAVCC parses them.
	 */
	protected void extractCodecInfoVideo(QTAtomtrak trak, MediaCodecInfoVideo codecInfo)
	{
		QTAtomstbl stbl = trak.getMdiaAtom().getMinfAtom().getStblAtom();
		AVCCData avcc = stbl == null ? null : stbl.getAVCCData();
		if (avcc == null || avcc.getCodecSpecificBytes() == null)
			return;
		byte[] config = avcc.getCodecSpecificBytes();
		codecInfo.setCodecId(videoCodec);
		codecInfo.setCodecConfig(config);
		H264CodecConfigInfo info = H264Utils.decodeAVCC(config);
		if (info == null)
			return;
		// Reader-wide state: the last video track whose config decodes sets the value every later
		// user of nalUnitLen sees.
		nalUnitLen = info.getNALUnitLen();
		codecInfo.setVideoWidth(info.getFrameWidth());
		codecInfo.setVideoHeight(info.getFrameHeight());
		codecInfo.setDisplayWidth(info.getDisplayWidth());
		codecInfo.setDisplayHeight(info.getDisplayHeight());
		codecInfo.setVideoProfile(info.getProfile());
		codecInfo.setVideoLevel(info.getLevel());
	}

	/**
	 * Unlike the video side, the codec id is set even when there is no stbl or esds data.
	 */
	protected void extractCodecInfoAudio(QTAtomtrak trak, MediaCodecInfoAudio codecInfo)
	{
		QTAtomstbl stbl = trak.getMdiaAtom().getMinfAtom().getStblAtom();
		ESDSData esds = stbl == null ? null : stbl.getESDSData();
		codecInfo.setCodecId(audioCodec);
		if (esds == null || esds.getSpecData() == null)
			return;
		byte[] config = esds.getSpecData();
		codecInfo.setCodecConfig(config);
		// Only codec id 10 gets its config run through the AAC decoder; other codecs keep just the
		// raw config bytes.
		if (audioCodec != 10)
			return;
		AACFrame frame = AACUtils.decodeAACCodecConfig(config, 0);
		if (frame == null)
			return;
		codecInfo.setAudioSampleFrequency(frame.getSampleRate());
		codecInfo.setAudioChannels(frame.getChannels());
		codecInfo.setAudioObjectType(frame.getProfileObjectType());
	}

	/**
	 * Builds one packet: a tag header, then the sample's bytes from the file. Video (type 9) gets
	 * 5 header bytes: 0x10 for a key frame or 0x20 otherwise, OR'd with videoCodec (key with
	 * videoCodec 7 gives 0x17), then 0x01, then the composition offset in milliseconds as 24 bits
	 * big-endian. Audio gets audioExtraSize header bytes. Returns null if the file ends before the
	 * sample is complete.
	 */
	private final AMFPacket readSample(int type, QTMediaCursor c, boolean keyFrame) throws Exception
	{
		int size = (int)c.getSize();
		int headerLen = (type == 9) ? 5 : audioExtraSize;
		byte[] data = new byte[headerLen + size];
		if (type == 9)
		{
			data[0] = (byte)((keyFrame ? 0x10 : 0x20) | videoCodec);
			data[1] = 0x01;
			// Only the low 24 bits are kept, high byte first; e.g. 1000 ms is 0x0003E8, giving
			// bytes 0x00, 0x03, 0xE8.
			int cts = (int)c.getCTTSMillis();
			data[2] = (byte)((cts >> 16) & 0xff);
			data[3] = (byte)((cts >> 8) & 0xff);
			data[4] = (byte)(cts & 0xff);
		}
		else
		{
			data[0] = (byte)audioType;
			// The 0x01 second byte is written only when the audio header has room for it; with
			// audioExtraSize 1 only audioType is written.
			if (headerLen > 1)
				data[1] = 0x01;
		}
		// Seeks to the sample's own file offset on every call, so samples can be read in any
		// order.
		videoFileStream.seek(c.getFileLoc());
		int pos = headerLen;
		// Loops because read may return fewer bytes than asked; a return of zero or less drops the
		// sample as null.
		while (pos < data.length)
		{
			int n = videoFileStream.read(data, pos, data.length - pos);
			if (n <= 0)
				return null;
			pos += n;
		}
		AMFPacket packet = new AMFPacket();
		packet.setType(type);
		packet.setAbsTimecode(c.getTimeMillis());
		packet.setDataBuffer(data);
		return packet;
	}

	/**
	 * Converts the cursor's time to a 90 kHz clock as timecode * 90000 / timescale; e.g. 48000 at
	 * timescale 48000 gives 90000. Without a positive timescale it uses milliseconds * 90.
	 * Multiplying first keeps precision, but the product must fit in a long.
	 */
	private static long timecode90(QTMediaCursor c)
	{
		long timescale = c.getTimescale();
		return timescale > 0 ? (c.getTimecode() * 90000L) / timescale : c.getTimeMillis() * 90L;
	}

	/**
	 * Reads the packets of one chunk into chunk.packets, video and audio merged in time order.
	 */
	public void fillChunk(IHTTPStreamerSession httpSession, MediaReaderH264Chunk chunk)
	{
		List<MediaReaderH264Packet> videoPackets = new ArrayList<MediaReaderH264Packet>();
		List<MediaReaderH264Packet> audioPackets = new ArrayList<MediaReaderH264Packet>();
		// End of the window in milliseconds. Audio always stops here; video stops here only when
		// sampleVideoStop is -2.
		long endMillis = chunk.timecodeStart + chunk.timecodeDuration;
		try
		{
			// Video is read only when there is a cursor, a video track and a start sample of 0 or
			// more.
			if (chunk.includeVideo && cursor != null && cursor.videoTrackAtom != null && chunk.sampleVideoStart >= 0)
			{
				QTMediaCursor vc = new QTMediaCursor(cursor.videoTrackAtom);
				vc.moveToSample(chunk.sampleVideoStart);
				while (!vc.isAtEnd())
				{
					long sample = vc.getSample();
					// A stop of 0 or more is an exclusive sample bound; -1 matches neither test
					// and reads to the end of the track.
					if (chunk.sampleVideoStop >= 0 && sample >= chunk.sampleVideoStop)
						break;
					if (chunk.sampleVideoStop == -2 && vc.getTimeMillis() >= endMillis)
						break;
					boolean key = vc.isKeyFrame();
					// With keyFrameOnly, non-key samples are skipped but the cursor still advances
					// past them.
					if (!chunk.keyFrameOnly || key)
					{
						AMFPacket packet = readSample(9, vc, key);
						if (packet == null)
						{
							// A failed read ends only the video loop; audio is still read
							// afterwards.
							chunk.successful = false;
							break;
						}
						// Video data starts after the 5-byte header, and the packet sorts by its
						// 90 kHz time.
						MediaReaderH264Packet mediaPacket = new MediaReaderH264Packet(packet, timecode90(vc), sample, 5, key);
						mediaPacket.setSampleDesc(vc.getSampleDesc());
						videoPackets.add(mediaPacket);
					}
					vc.moveNextSample();
				}
			}

			if (chunk.includeAudio && cursor != null && cursor.audioTrackAtom != null)
			{
				QTMediaCursor ac = new QTMediaCursor(cursor.audioTrackAtom);
				// Seeks to the sample at timecodeStart, then steps past any still earlier, so
				// audio starts at the first sample at or after the window start.
				ac.moveToSample(ac.timecodeToSample(ac.timeMillisToTimecode(chunk.timecodeStart)));
				while (!ac.isAtEnd() && ac.getTimeMillis() < chunk.timecodeStart)
					ac.moveNextSample();
				// Takes samples whose time is below endMillis; e.g. start 10000 and duration 2000
				// take times 10000 through 11999.
				while (!ac.isAtEnd() && ac.getTimeMillis() < endMillis)
				{
					AMFPacket packet = readSample(8, ac, false);
					if (packet == null)
					{
						chunk.successful = false;
						break;
					}
					MediaReaderH264Packet mediaPacket = new MediaReaderH264Packet(packet, timecode90(ac), ac.getSample(), audioExtraSize, false);
					mediaPacket.setSampleDesc(ac.getSampleDesc());
					audioPackets.add(mediaPacket);
					ac.moveNextSample();
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaReaderH264HTTPBase.class).error("MediaReaderH264HTTPBase.fillChunk[" + mediaName + "]: ", e);
			chunk.successful = false;
		}

		// Merges the two time-ordered lists by 90 kHz time, and video wins ties: video 90000 and
		// audio 90000 give video then audio. Packets are appended, so anything already in
		// chunk.packets stays in front.
		int v = 0;
		int a = 0;
		while (v < videoPackets.size() || a < audioPackets.size())
		{
			if (a >= audioPackets.size() || (v < videoPackets.size() && videoPackets.get(v).getTimecodeAlt() <= audioPackets.get(a).getTimecodeAlt()))
				chunk.packets.add(videoPackets.get(v++));
			else
				chunk.packets.add(audioPackets.get(a++));
		}
	}

	/**
	 * Reads the audio (fillChunkAudio) or video (fillChunkVideo) samples chunk.startSample up to chunk.endSample
	 * (exclusive; -1: to the end of the track) into chunk.packets, timecodeAlt in 100 ns units (Smooth Streaming time).
	 */
	public void fillChunkAudio(IHTTPStreamerSession httpSession, MediaReaderH264Chunk chunk)
	{
		// With no cursor a null track is passed, which fillChunkTrack treats as nothing to read.
		fillChunkTrack(8, cursor == null ? null : cursor.audioTrackAtom, chunk);
	}

	public void fillChunkVideo(IHTTPStreamerSession httpSession, MediaReaderH264Chunk chunk)
	{
		fillChunkTrack(9, cursor == null ? null : cursor.videoTrackAtom, chunk);
	}

	/**
	 * Returns without change for a null track or a negative startSample. Otherwise it appends
	 * straight to chunk.packets with no time window, so endSample is the only bound.
	 */
	private final void fillChunkTrack(int type, QTAtomtrak trak, MediaReaderH264Chunk chunk)
	{
		if (trak == null || chunk.startSample < 0)
			return;
		try
		{
			QTMediaCursor c = new QTMediaCursor(trak);
			c.moveToSample(chunk.startSample);
			while (!c.isAtEnd() && (chunk.endSample < 0 || c.getSample() < chunk.endSample))
			{
				// Audio samples are never flagged as key frames.
				boolean key = type == 9 && c.isKeyFrame();
				AMFPacket packet = readSample(type, c, key);
				if (packet == null)
				{
					chunk.successful = false;
					break;
				}
				long timescale = c.getTimescale();
				// 100 ns clock: timecode * 10000000 / timescale; e.g. 3003 at timescale 30000
				// gives 1001000. Without a positive timescale it uses milliseconds * 10000.
				long timecodeSL = timescale > 0 ? (c.getTimecode() * 10000000L) / timescale : c.getTimeMillis() * 10000L;
				MediaReaderH264Packet mediaPacket = new MediaReaderH264Packet(packet, timecodeSL, c.getSample(), type == 9 ? 5 : audioExtraSize, key);
				mediaPacket.setSampleDesc(c.getSampleDesc());
				chunk.packets.add(mediaPacket);
				c.moveNextSample();
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaReaderH264HTTPBase.class).error("MediaReaderH264HTTPBase.fillChunkTrack[" + mediaName + "]: ", e);
			chunk.successful = false;
		}
	}
}
