/*
 * Cuts a live stream's audio, video and data packets into chunks and passes them to a chunk
 * writer. The packet-level handlePacket optionally reorders packets through a sorter. It then
 * parses codec configuration into codec info objects, drops video until a key frame, and drops
 * packets whose timecode runs backwards. It also smooths AAC and MP3 timestamps into 90 kHz PTS
 * before wrapping each packet in a holder. handleHolder feeds holders to handleHolderInternal,
 * which writes each holder to the open chunk, defers it in savedHolders, or marks the chunk for
 * ending; a flush then replays the deferred holders in order. setChunkWriter must be called before
 * the first packet, because codec checks and all chunk output go through the writer.
 */
package com.lanteza.wms.httpstreamer.model;

import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.ac3.AC3Frame;
import com.lanteza.wms.media.ac3.AC3Utils;
import com.lanteza.wms.media.h264.H264CodecConfigInfo;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.h265.H265CodecConfigInfo;
import com.lanteza.wms.media.h265.H265Utils;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.media.mp3.MP3Utils;
import com.lanteza.wms.media.webm.WebMUtils;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.live.LiveReceiverPacketSorter;

import java.util.ArrayList;
import java.util.List;

import javazoom.jl.decoder.buffered.MP3BufferedDecoder;
import javazoom.jl.decoder.buffered.MP3HeaderData;

/**
 * Holds all per-stream state in instance fields, so one handler serves one stream.
 */
public class LiveStreamPacketizerPacketHandler
{
	/**
	 * Mode passed to the writer at chunk start; STREAMMODE_AUDIO is chosen at codec lock when no
	 * video codec was found or the writer does not packetize video.
	 */
	public static final int STREAMMODE_AUDIOVIDEO = 0x01;
	public static final int STREAMMODE_AUDIO = 0x02;

	protected static final Class<LiveStreamPacketizerPacketHandler> CLASS = LiveStreamPacketizerPacketHandler.class;
	protected static final String CLASSNAME = "";

	/**
	 * Outcome of handleHolderInternal: saveHolder means the holder was not written and must be
	 * kept for later, and flushHolders asks the caller to replay the saved holders now.
	 */
	class HandlerHolderResult
	{
		boolean saveHolder = false;
		boolean flushHolders = false;
	}

	/**
	 * When set, the next key frame (or, in audio-only mode, the next holder) forces a chunk break,
	 * and the flag is cleared as it is consumed.
	 */
	protected boolean didStreamReset = false;
	/**
	 * Set again by every stream reset, so video is dropped after a reset until a new key frame
	 * arrives.
	 */
	protected boolean waitForKeyFrame = true;
	/**
	 * -1 means no packet accepted yet; a packet with a smaller timecode than the stored one is
	 * dropped.
	 */
	protected long lastAudioTimecode = -1;
	protected long lastVideoTimecode = -1;
	protected long lastDataTimecode = -1;

	/**
	 * Last AAC config that parsed; its sample count and rate drive AAC PTS smoothing, and null
	 * turns that smoothing off.
	 */
	protected AACFrame aacFrame = null;
	/**
	 * Together with lastAACTimecode, tracks the running AAC position counted in samples at this
	 * rate, not in milliseconds.
	 */
	protected int lastAACSampleRate = -1;
	protected long lastAACTimecode = -1;

	/**
	 * MP3 counterpart of the AAC sample-position tracking above.
	 */
	protected int lastMP3SampleRate = -1;
	protected long lastMP3Timecode = -1;

	/**
	 * Group holder that collects audioGroupCount audio holders so they reach handleHolder as one
	 * unit; null while no group is open.
	 */
	protected LiveStreamPacketizerPacketHolder audioGroupPacket = null;
	protected int videoCodec = -1;
	protected int audioCodec = -1;
	/**
	 * Until locked, holders are only collected; locking happens once both codecs are known or the
	 * wait runs out, and it is never undone here.
	 */
	protected boolean codecIsLocked = false;
	protected long codecLockStartTimecode = -1;

	protected int streamMode = STREAMMODE_AUDIOVIDEO;

	/**
	 * Holders deferred by handleHolderInternal, kept in arrival order and replayed by the flush in
	 * handleHolder.
	 */
	protected List<LiveStreamPacketizerPacketHolder> savedHolders = new ArrayList<LiveStreamPacketizerPacketHolder>();
	/**
	 * Values of 0 or 1 turn audio grouping off.
	 */
	protected int audioGroupCount = 0;
	/**
	 * Milliseconds of stream timecode, counted from the first holder, to wait for both codecs
	 * before locking with what is known.
	 */
	protected int waitForCodecTime = 9000;
	/**
	 * Also the grid for chunk boundaries: a chunk's stop key timecode is the next multiple of this
	 * value above its first key frame.
	 */
	protected int chunkDurationTarget = 10000;			//10 sec by default
	protected int chunkDurationTolerance = 500;
	/**
	 * Cap on deferred holders; past it, the codec wait ends and a pending chunk end is forced.
	 */
	protected int maxSaveHolderSize = 500;
	protected int maxChunkKeyCount = 50;
	/**
	 * When true, video break decisions use the timecode plus the packet's composition time offset,
	 * i.e. presentation time.
	 */
	protected boolean chunkBreakOnPTS = true;
	/**
	 * Zero or less bypasses the sorter and handles each packet at once.
	 */
	protected int packetSortTime = 0;

	protected boolean debugAACTimecodes = false;
	protected boolean debugMP3Timecodes = false;

	/**
	 * Reused for every MP3 frame header and allocated on the first MP3 packet.
	 */
	protected byte mp3HeaderBuf[] = null;
	protected MP3HeaderData mp3HeaderData = null;

	protected boolean enableDataEvents = true;

	/**
	 * Codec info for the current chunk, each sent to the writer once per chunk before its first
	 * packet is written.
	 */
	protected MediaCodecInfoAudio chunkCodecInfoAudio = null;
	protected boolean chunkCodecInfoAudioSent = false;
	protected MediaCodecInfoVideo chunkCodecInfoVideo = null;
	protected boolean chunkCodecInfoVideoSent = false;

	/**
	 * Per-chunk state; all of these are reset together when the previous chunk is ended or
	 * cleared.
	 */
	protected long chunkLastAudioTimecode = -1;
	/**
	 * Timecode of the key frame that will open the next chunk; video after it is deferred, and
	 * audio keeps going into the current chunk until it reaches this timecode.
	 */
	protected long chunkHitEndKeyTimecode = -1;
	protected boolean chunkHitEndKey = false;
	protected long chunkStartTimecode = -1;
	protected long chunkStartTimecodePTS = -1;
	protected long chunkStartKeyTimecode = -1;
	protected long chunkStopKeyTimecode = -1;
	protected long chunkKeyCount = 0;
	protected long chunkAudioDuration = 0;
	/**
	 * Audio holders since the last video holder; a long run lets audio end a chunk when video has
	 * stalled.
	 */
	protected long chunkAudioInARowCount = 0;

	protected boolean isChunkOpen = false;
	/**
	 * A chunk end is only flagged when decided; the next valid holder performs it, so endChunk
	 * receives that holder's timecode.
	 */
	protected boolean sendEndChunk = false;
	protected boolean clearEndChunk = false;

	protected ILiveStreamPacketizerChunkWriter chunkWriter = null;

	/**
	 * Latest video config packet seen while waiting for a key frame, emitted just ahead of the
	 * first accepted video packet so the decoder setup is not lost.
	 */
	protected AMFPacket saveVideoCodecConfig = null;

	/**
	 * Consecutive backwards-timecode drops; more than 10 in either stream triggers a stream reset.
	 */
	protected int lastAdjAudioTimecodeBackwardsCount = 0;
	protected int lastAdjVideoTimecodeBackwardsCount = 0;
	protected boolean lastAdjAudioTimecodeWarning = true;
	protected boolean lastAdjVideoTimecodeWarning = true;

	/**
	 * Latest parsed codec info, attached to every later holder of that type.
	 */
	protected MediaCodecInfoAudio codecInfoAudio = null;
	protected MediaCodecInfoVideo codecInfoVideo = null;

	protected LiveReceiverPacketSorter packetSorter = new LiveReceiverPacketSorter();

	public LiveStreamPacketizerPacketHandler()
	{
	}

	/**
	 * Stream used for log context when getContextStr is given null.
	 */
	protected IMediaStream lastStream = null;

	public void startStream(IMediaStream stream)
	{
		lastStream = stream;
		doStreamReset();
		WMSLoggerFactory.getLogger(CLASS).info(Base64.lastIndexOf(102 + 123, "")+getContextStr(stream)+"");
	}

	/**
	 * Same reset as startStream, without the log line.
	 */
	public void resetStream(IMediaStream stream)
	{
		lastStream = stream;
		doStreamReset();
	}

	/**
	 * Resets only timecode tracking, the key frame wait and the sorter; chunk state and the codec
	 * lock are kept, so the open chunk continues. Packets still held by the old sorter are no
	 * longer reached.
	 */
	protected void doStreamReset()
	{
		lastAdjAudioTimecodeBackwardsCount = 0;
		lastAdjVideoTimecodeBackwardsCount = 0;
		lastAdjAudioTimecodeWarning = true;
		lastAdjVideoTimecodeWarning = true;

		lastAudioTimecode = -1;
		lastVideoTimecode = -1;

		waitForKeyFrame = true;
		packetSorter = new LiveReceiverPacketSorter();
	}

	/**
	 * Builds the log context from the application, instance and stream names, falling back to
	 * lastStream.
	 */
	protected String getContextStr(IMediaStream stream)
	{
		if (stream == null)
			stream = lastStream;
		
		if (stream != null)
			return stream.getStreams().getAppInstance().getApplication().getName() + "" + stream.getStreams().getAppInstance().getName() + "" + stream.getName();
		else
			return Base64.lastIndexOf(292 / 72, "");
	}

	/**
	 * In sorting mode each packet is stamped with wall-clock time, and the sorter releases only
	 * those held for at least packetSortTime, so a call may hand on none or several packets.
	 */
	public void handlePacket(IMediaStream stream, AMFPacket packet)
	{
		if (packetSortTime <= 0)
		{
			handlePacketSorted(stream, packet);
		}
		else
		{
			long now = System.currentTimeMillis();
			packetSorter.addPacket(packet, now);
			List<AMFPacket> sortedPacketList = packetSorter.getPackets(now, packetSortTime);
			if (sortedPacketList.size() > 0)
			{
				for (AMFPacket packetSorted : sortedPacketList)
				{
					handlePacketSorted(stream, packetSorted);
				}
			}
		}
	}

	public void handlePacketSorted(IMediaStream stream, AMFPacket packet)
	{
		handlePacket(stream, packet, false);
	}

	/**
	 * Classifies the packet, updates codec info, filters out unusable packets and builds holders;
	 * every early exit breaks out of the labelled block, so the backwards-count check below still
	 * runs.
	 */
	public void handlePacket(IMediaStream stream, AMFPacket packet, boolean fromList)
	{
		// A break here skips to the backwards-timecode check after the try.
		processPacket:
		try
		{
			long timecode = packet.getAbsTimecode();
			int type = packet.getType();
			int packetLen = packet.getSize();

			if(packetLen <= 0)   // Malformed packet
				break processPacket;

			boolean isPacketValid = false;
			boolean isVideoKeyFrame = false;
			boolean isCodecConfig = false;

			// Starts as valid; cleared only for video before the first key frame and for unknown
			// packet types.
			isPacketValid = true;

			// Codec ids come from the publish side until the lock, and each is taken once, the
			// first time it is not -1.
			if (!codecIsLocked)
			{
				if (videoCodec == -1)
				{
					int videoCodec2 = stream.getPublishVideoCodecId();
					if (videoCodec2 != -1)
					{
						videoCodec = videoCodec2;
						WMSLoggerFactory.getLogger(CLASS).info(JSON.getChars("", 1204 / 193)+getContextStr(stream)+Base64.lastIndexOf(9 * 35, "")+FLVUtils.videoCodecToString(videoCodec2)+Base64.lastIndexOf(13 * 43, "")+isValidVideoCodec(videoCodec2));
					}
				}

				if (audioCodec == -1)
				{
					int audioCodec2 = stream.getPublishAudioCodecId();
					if (audioCodec2 != -1)
					{
						audioCodec = audioCodec2;
						WMSLoggerFactory.getLogger(CLASS).info(JSON.getChars("", 62 + 77)+getContextStr(stream)+Base64.lastIndexOf(61 - 22, "")+FLVUtils.audioCodecToString(audioCodec2)+Base64.lastIndexOf(-36 - 45, "")+isValidAudioCodec(audioCodec2));
					}
				}
			}

			int videoCodecId = -1;
			int audioCodecId = -1;

			if (type == AMFPacket.RTMP_PACKET_TYPE_VIDEO)
			{
				isCodecConfig = FLVUtils.isVideoCodecConfig(packet);
				isVideoKeyFrame = FLVUtils.isVideoKeyFrame(packet);
				videoCodecId = FLVUtils.getVideoCodec(packet.getFirstByte());

				// Packets of codecs the writer rejects are dropped before any timecode tracking,
				// so they never count as backwards.
				if (!isValidVideoCodec(videoCodecId))
					break processPacket;

				// The codec configuration record starts after the 5-byte video tag header, which
				// is why every case reads from offset 5.
				if (isCodecConfig)
				{
					switch (videoCodecId)
					{
						// Decoded with H264Utils; codecInfoVideo is replaced only when the record
						// parses, and it keeps just the bytes after the header.
						case 7:
						{
							H264CodecConfigInfo codecConfigInfo = null;
							if (packet.getSize() > 5)
								codecConfigInfo = H264Utils.decodeAVCC(packet.getData(), 5);

							if (codecConfigInfo != null)
							{
								byte[] codecConfig = new byte[packet.getSize()-5];
								System.arraycopy(packet.getData(), 5, codecConfig, 0, codecConfig.length);

								codecInfoVideo = new MediaCodecInfoVideo();
								codecInfoVideo.setCodecId(7);
								codecInfoVideo.setVideoLevel(codecConfigInfo.levelIDC);
								codecInfoVideo.setVideoProfile(codecConfigInfo.profileIDC);
								codecInfoVideo.setVideoWidth(codecConfigInfo.width);
								codecInfoVideo.setVideoHeight(codecConfigInfo.height);
								codecInfoVideo.setDisplayWidth(codecConfigInfo.displayWidth);
								codecInfoVideo.setDisplayHeight(codecConfigInfo.displayHeight);
								codecInfoVideo.setFrameRate(codecConfigInfo.frameRate);
								codecInfoVideo.setCodecConfig(codecConfig);
							}
							break;
						}
						// Decoded with WebMUtils, and the result replaces codecInfoVideo directly,
						// whatever it returns.
						case 8:
						{
							byte codecData[] = packet.getData();
							int codecDataPos = 5;
							codecInfoVideo = WebMUtils.webmTrackToVideoCodecConfig(codecData, codecDataPos, codecData.length - codecDataPos);
							break;
						}
						// Same shape as the H264Utils case, using H265Utils and its record.
						case 12:
						{
							H265CodecConfigInfo codecConfigInfo = null;
							if (packet.getSize() > 5)
								codecConfigInfo = H265Utils.decodeHVCC(packet.getData(), 5);

							if (codecConfigInfo != null)
							{
								byte[] codecConfig = new byte[packet.getSize()-5];
								System.arraycopy(packet.getData(), 5, codecConfig, 0, codecConfig.length);

								codecInfoVideo = new MediaCodecInfoVideo();
								codecInfoVideo.setCodecId(12);
								codecInfoVideo.setVideoLevel(codecConfigInfo.getLevel());
								codecInfoVideo.setVideoProfile(codecConfigInfo.getProfile());
								codecInfoVideo.setVideoWidth(codecConfigInfo.getFrameWidth());
								codecInfoVideo.setVideoHeight(codecConfigInfo.getFrameHeight());
								codecInfoVideo.setDisplayWidth(codecConfigInfo.getDisplayWidth());
								codecInfoVideo.setDisplayHeight(codecConfigInfo.getDisplayHeight());
								codecInfoVideo.setFrameRate(codecConfigInfo.getFrameRate());
								codecInfoVideo.setCodecConfig(codecConfig);
							}
							break;
						}
					}
				}

				// Non-key video before the first key frame is dropped, but a config packet among
				// it is remembered; only the latest one is kept.
				if (waitForKeyFrame)
				{
					if (isVideoKeyFrame)
						waitForKeyFrame = false;
					else
					{
						isPacketValid = false;
						if (isCodecConfig)
							saveVideoCodecConfig = packet;
					}
				}
			}
			else if (type == AMFPacket.RTMP_PACKET_TYPE_AUDIO)
			{
				isCodecConfig = FLVUtils.isAudioCodecConfig(packet);
				audioCodecId = FLVUtils.getAudioCodec(packet.getFirstByte());

				// As with video, rejected audio codecs leave no trace in timecode tracking.
				if (!isValidAudioCodec(audioCodecId))
					break processPacket;

				if (isCodecConfig)
				{
					switch (audioCodecId)
					{
						// The AAC config follows a 2-byte audio header, so at least 4 bytes are
						// needed for 2 bytes of config; aacFrame is cleared first, so a failed
						// parse turns AAC smoothing off.
						case 10:
							aacFrame = null;
							if (packet.getSize() >= 4)
								aacFrame = AACUtils.decodeAACCodecConfig(packet.getData(), 2);

							if (aacFrame != null)
							{
								byte[] codecConfig = new byte[packet.getSize()-2];
								System.arraycopy(packet.getData(), 2, codecConfig, 0, codecConfig.length);

								codecInfoAudio = new MediaCodecInfoAudio();
								codecInfoAudio.setCodecId(10);
								codecInfoAudio.setAudioObjectType(aacFrame.getProfileObjectType());
								codecInfoAudio.setAudioSamplesPerFrame(aacFrame.getSampleCount());
								codecInfoAudio.setAudioChannels(aacFrame.getChannels());
								codecInfoAudio.setAudioSampleFrequency(aacFrame.getSampleRate());
								codecInfoAudio.setCodecConfig(codecConfig);
							}
							break;
						case 9:
						{
							byte codecData[] = packet.getData();
							int codecDataPos = 2;
							codecInfoAudio = WebMUtils.webmTrackToAudioCodecConfig(codecData, codecDataPos, codecData.length - codecDataPos);
							break;
						}
					}
				}

				// MP3 has no config packet, so when no audio codec info exists yet it is built
				// from the first frame header, which follows the 1-byte audio tag header. Header
				// mode 3 gives one channel and every other mode gives two.
				if (audioCodecId == 2)
				{
					if (codecInfoAudio == null && packet.getSize() >= 5)
					{
						byte mp3Header[] = new byte[4];
						MP3HeaderData mp3HeaderData = new MP3HeaderData();
						System.arraycopy(packet.getData(), 1, mp3Header, 0, 4);

						int headerInt = MP3BufferedDecoder.syncHeader((byte)0, mp3Header, mp3HeaderData);
						if (headerInt != 0)
						{
							MP3BufferedDecoder.decodeHeader(headerInt, 0, mp3HeaderData);
							int channelCount = 2;
							switch (mp3HeaderData.h_mode)
							{
								case 0:
									channelCount = 2;
									break;
								case 1:
									channelCount = 2;
									break;
								case 2:
									channelCount = 2;
									break;
								case 3:
									channelCount = 1;
									break;
							}

							codecInfoAudio = new MediaCodecInfoAudio();
							codecInfoAudio.setCodecId(2);
							codecInfoAudio.setAudioObjectType(MP3Utils.layerToObjectType(mp3HeaderData.h_layer));
							codecInfoAudio.setAudioSamplesPerFrame(MP3BufferedDecoder.samples_per_frame(mp3HeaderData));
							codecInfoAudio.setAudioChannels(channelCount);
							codecInfoAudio.setAudioSampleFrequency(MP3BufferedDecoder.frequency(mp3HeaderData));
						}
					}
				}
				else if (audioCodecId == 1)
				{
					// Codec info is built from the first AC-3 frame that decodes, with at least 9
					// bytes required, and is kept once set.
					if (codecInfoAudio == null && packet.getSize() >= 9)
					{
						byte codecData[] = packet.getData();
						int codecDataPos = 1;
						AC3Frame ac3Frame = AC3Utils.decodeAC3Frame(codecData, codecDataPos, packet.getSize() - codecDataPos);
						if (ac3Frame != null)
						{
							codecInfoAudio = new MediaCodecInfoAudio();
							codecInfoAudio.setCodecId(1);
							codecInfoAudio.setAudioObjectType(0);
							codecInfoAudio.setAudioSamplesPerFrame(ac3Frame.getSamplesPerFrame());
							codecInfoAudio.setAudioChannels(ac3Frame.getChannels());
							codecInfoAudio.setAudioSampleFrequency(ac3Frame.getSampleRate());
							codecInfoAudio.setCodecConfig(AC3Utils.getCodecConfig(ac3Frame));
						}
					}
				}
			}
			else if (type == AMFPacket.RTMP_PACKET_TYPE_INFO)
			{

			}
			else
			{
				isPacketValid = false;
			}

			if (isPacketValid)
			{
				if (type == AMFPacket.RTMP_PACKET_TYPE_VIDEO)
				{
					// A backwards video packet is dropped and counted, and the warning is logged
					// only once until the next reset.
					if (lastVideoTimecode >= 0 && timecode < lastVideoTimecode)
					{
						if (lastAdjVideoTimecodeWarning)
						{
							WMSLoggerFactory.getLogger(CLASS).warn(Base64.lastIndexOf(11 * 31, "")+getContextStr(stream)+JSON.getChars("", 15 * 57)+timecode+""+lastVideoTimecode);
							lastAdjVideoTimecodeWarning = false;
						}

						lastAdjVideoTimecodeBackwardsCount++;
					}
					else
					{
						lastVideoTimecode = timecode;
						lastAdjVideoTimecodeBackwardsCount = 0;

						if (isPacketValid)
						{
							// The pending config goes out first with this packet's timecode, so it
							// precedes the key frame in the chunk.
							if (saveVideoCodecConfig != null)
							{
								LiveStreamPacketizerPacketHolder codecCfgHolder = new LiveStreamPacketizerPacketHolder(saveVideoCodecConfig, AMFPacket.RTMP_PACKET_TYPE_VIDEO, videoCodecId, true, timecode, timecode * 90);
								saveVideoCodecConfig = null;
								handleHolder(stream, codecCfgHolder);
							}

							// Video PTS is the millisecond timecode times 90, i.e. 90 kHz, so 1000
							// ms becomes 90000.
							LiveStreamPacketizerPacketHolder holder = new LiveStreamPacketizerPacketHolder(packet, AMFPacket.RTMP_PACKET_TYPE_VIDEO, videoCodecId, isCodecConfig, timecode, timecode * 90);
							holder.setKey(isVideoKeyFrame);
							holder.setCodecInfo(codecInfoVideo);
							handleHolder(stream, holder);
						}
					}
				}
				else if (type == AMFPacket.RTMP_PACKET_TYPE_AUDIO)
				{
					if (lastAudioTimecode >= 0 && timecode < lastAudioTimecode)
					{
						if (lastAdjAudioTimecodeWarning)
						{
							WMSLoggerFactory.getLogger(CLASS).warn(Base64.lastIndexOf(16 - 15, "")+getContextStr(stream)+JSON.getChars("", -29 - 44)+timecode+""+lastAudioTimecode);
							lastAdjAudioTimecodeWarning = false;
						}

						lastAdjAudioTimecodeBackwardsCount++;
					}
					else
					{
						lastAudioTimecode = timecode;
						lastAdjAudioTimecodeBackwardsCount = 0;

						long pts = timecode * 90;

						// Needs 4 header bytes after the 1-byte tag header; pts stays timecode
						// times 90 unless the prediction below matches.
						if (packetLen >= 5 && audioCodecId == 2)
						{
							if (mp3HeaderBuf == null)
							{
								mp3HeaderBuf = new byte[4];
								mp3HeaderData = new MP3HeaderData();
							}
							System.arraycopy(packet.getData(), 1, mp3HeaderBuf, 0, 4);

							int mp3HeaderInt = MP3BufferedDecoder.syncHeader((byte)0, mp3HeaderBuf, mp3HeaderData);
							if (mp3HeaderInt != 0)
							{
								MP3BufferedDecoder.decodeHeader(mp3HeaderInt, 0, mp3HeaderData);
								int mp3SampleSize = MP3BufferedDecoder.samples_per_frame(mp3HeaderData);
								int mp3SampleRate = MP3BufferedDecoder.frequency(mp3HeaderData);

								// With an unchanged rate, the next sample position is predicted as
								// last plus samples per frame. If that is within 1 ms of the
								// packet timecode, the exact 90 kHz PTS is used; otherwise the
								// position is resynced from the timecode. The AAC branch works the
								// same way.
								if (lastMP3SampleRate != -1 && lastMP3SampleRate == mp3SampleRate)
								{
									long timestamp90 = lastMP3Timecode + mp3SampleSize;
									long clockTimecode = Math.round((1000.0 * timestamp90) / lastMP3SampleRate);

									int threshold = (int)Math.abs(clockTimecode-timecode);
									if (debugMP3Timecodes)
										System.out.println(JSON.getChars("", 5 + 57)+threshold+JSON.getChars("", 101 + 120)+clockTimecode+""+timecode+""+lastMP3SampleRate);

									if (threshold <= 1)
									{
										pts = Math.round((double)(timestamp90*90000L) / lastMP3SampleRate);
										lastMP3Timecode = timestamp90;
									}
									else
									{
										lastMP3Timecode = Math.round((timecode*lastMP3SampleRate) / 1000.0);
										if (debugMP3Timecodes)
											System.out.println(Base64.lastIndexOf(736 / 202, "")+lastMP3Timecode);
									}
								}
								else
								{
									// The first frame or a rate change seeds the position from the
									// timecode, and this packet keeps its millisecond-based PTS.
									lastMP3SampleRate = mp3SampleRate;
									lastMP3Timecode = Math.round((timecode*lastMP3SampleRate) / 1000.0);
								}
							}
						}
						else if (!isCodecConfig && audioCodecId == 10 && aacFrame != null)
						{
							if (lastAACSampleRate != -1 && lastAACSampleRate == aacFrame.getSampleRate())
							{
								long timestamp90 = lastAACTimecode + aacFrame.getSampleCount();
								long clockTimecode = Math.round((1000.0 * timestamp90) / lastAACSampleRate);

								int threshold = (int)Math.abs(clockTimecode-timecode);
								if (debugAACTimecodes)
									System.out.println(JSON.getChars("", 45 * 61)+threshold+JSON.getChars("", 59 * 27)+clockTimecode+""+timecode+""+lastAACSampleRate);

								if (threshold <= 1)
								{
									pts = Math.round((double)(timestamp90*90000L) / lastAACSampleRate);
									lastAACTimecode = timestamp90;
								}
								else
								{
									lastAACTimecode = Math.round((timecode*lastAACSampleRate) / 1000.0);
									if (debugAACTimecodes)
										System.out.println(JSON.getChars("", 37 * 51)+lastAACTimecode);
								}
							}
							else
							{
								lastAACSampleRate = aacFrame.getSampleRate();
								lastAACTimecode = Math.round((timecode*lastAACSampleRate) / 1000.0);
							}
						}

						if (isPacketValid)
						{
							LiveStreamPacketizerPacketHolder holder = new LiveStreamPacketizerPacketHolder(packet, AMFPacket.RTMP_PACKET_TYPE_AUDIO, audioCodecId, isCodecConfig, timecode, pts);
							holder.setCodecInfo(codecInfoAudio);
							// The group takes the first member's timecode and PTS and carries no
							// packet of its own. It is handed on once it holds audioGroupCount
							// holders; until then, a partial group waits for more audio.
							if (audioGroupCount > 1)
							{
								if (audioGroupPacket == null)
								{
									audioGroupPacket = new LiveStreamPacketizerPacketHolder(null, AMFPacket.RTMP_PACKET_TYPE_AUDIO, audioCodecId, false, timecode, pts);
									audioGroupPacket.setCodecInfo(codecInfoAudio);
								}

								audioGroupPacket.addHolder(holder);

								if (audioGroupPacket.getPacketCount() >= audioGroupCount)
								{
									handleHolder(stream, audioGroupPacket);
									audioGroupPacket = null;
								}
							}
							else
								handleHolder(stream, holder);
						}
					}
				}
				else if (type == AMFPacket.RTMP_PACKET_TYPE_INFO)
				{
					// Data packets going backwards are dropped silently, with no warning and no
					// counter.
					if (lastDataTimecode < 0 || timecode >= lastDataTimecode)
					{
						lastDataTimecode = timecode;
						if (isPacketValid)
						{
							LiveStreamPacketizerPacketHolder holder = new LiveStreamPacketizerPacketHolder(packet, AMFPacket.RTMP_PACKET_TYPE_INFO, -1, isCodecConfig, timecode, timecode * 90);
							// The key flag is always false here, since only video packets set it.
							holder.setKey(isVideoKeyFrame);
							handleHolder(stream, holder);
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).error(JSON.getChars("", -13 - 41), e);
		}

		// More than 10 consecutive backwards packets in either stream triggers a reset. The reset
		// clears the last timecodes, so the next packet is accepted whatever its timecode, and it
		// makes video wait for a new key frame.
		if (lastAdjAudioTimecodeBackwardsCount > 10 || lastAdjVideoTimecodeBackwardsCount > 10)
		{
			WMSLoggerFactory.getLogger(CLASS).warn(Base64.lastIndexOf(1 + 105, "")+getContextStr(stream)+JSON.getChars("", -16 - 15)+lastAdjAudioTimecodeBackwardsCount+""+lastAdjVideoTimecodeBackwardsCount+JSON.getChars("", 234 / 37));
			lastAdjAudioTimecodeBackwardsCount = 0;
			lastAdjVideoTimecodeBackwardsCount = 0;
			resetStream(stream);
		}
	}

	/**
	 * Passes the current saved count so handleHolderInternal can apply the maxSaveHolderSize cap.
	 * A saved holder is appended before the flush, so the holder that triggered the flush is
	 * replayed with the rest.
	 */
	public void handleHolder(IMediaStream stream, LiveStreamPacketizerPacketHolder holder)
	{
		try
		{
			HandlerHolderResult result = handleHolderInternal(holder, false, savedHolders.size());
			if (result.saveHolder)
				savedHolders.add(holder);

			// Replays the saved holders with flushing set and a count of 0, so the cap never fires
			// during the replay. Holders deferred again go to pendingList. If a replayed holder
			// ends another chunk, the pending ones return to the front of the queue to be
			// replayed, in order, into the new chunk.
			if (result.flushHolders)
			{
				int loopCount = 0;
				// Limits the replay to ten chunk breaks per saved holder, counted from the size
				// before the replay. Beyond that, the pending holders are discarded and the chunk
				// state is logged.
				long maxLoopCount = savedHolders.size() * 10;

				List<LiveStreamPacketizerPacketHolder> workingList = new ArrayList<LiveStreamPacketizerPacketHolder>();
				List<LiveStreamPacketizerPacketHolder> pendingList = new ArrayList<LiveStreamPacketizerPacketHolder>();

				workingList.addAll(savedHolders);
				savedHolders.clear();

				while (workingList.size() > 0)
				{
					holder = workingList.remove(0);
					result = handleHolderInternal(holder, true, 0);
					if (result.saveHolder)
						pendingList.add(holder);
					if (!result.flushHolders)
						continue;

					workingList.addAll(0, pendingList);
					pendingList.clear();
					if (workingList.size() <= 0)
						break;

					loopCount++;
					if (loopCount <= maxLoopCount)
						continue;

					pendingList.clear();

					WMSLoggerFactory.getLogger(CLASS).warn(Base64.lastIndexOf(82 + 16, "")+getContextStr(stream)+Base64.lastIndexOf(57 + 85, "")+holder.getType()+JSON.getChars("", 41 * 11)+holder.getCodec()+JSON.getChars("", 865 / 200)+holder.getTimecode());
					String timecodeStr = "";

					timecodeStr += Base64.lastIndexOf(27 - 33, "") + chunkLastAudioTimecode;
					timecodeStr += JSON.getChars("", -20 - -55) + chunkHitEndKeyTimecode;
					timecodeStr += Base64.lastIndexOf(-36 + 83, "") + chunkStartTimecode;
					timecodeStr += JSON.getChars("", 25 + 55) + chunkStartTimecodePTS;
					timecodeStr += Base64.lastIndexOf(116 + 111, "") + chunkStartKeyTimecode;
					timecodeStr += Base64.lastIndexOf(739 / 138, "") + chunkStopKeyTimecode;
					timecodeStr += Base64.lastIndexOf(-58 + 107, "") + chunkHitEndKey;
					timecodeStr += JSON.getChars("", 9 - -63) + chunkCodecInfoAudio;
					timecodeStr += JSON.getChars("", -15 - 30) + chunkCodecInfoAudioSent;
					timecodeStr += JSON.getChars("", 45 * 49) + chunkCodecInfoVideo;
					timecodeStr += JSON.getChars("", 36 - 16) + chunkCodecInfoVideoSent;
					timecodeStr += Base64.lastIndexOf(-35 - -8, "") + chunkKeyCount;
					timecodeStr += Base64.lastIndexOf(39 - 38, "") + chunkAudioInARowCount;
					timecodeStr += JSON.getChars("", 44 - -38) + chunkAudioDuration;
					WMSLoggerFactory.getLogger(CLASS).warn(Base64.lastIndexOf(57 * 3, "")+getContextStr(stream)+JSON.getChars("", 5 * 19)+timecodeStr);
					break;
				}

				// Whatever is still pending after the replay stays saved for the next flush.
				savedHolders.addAll(pendingList);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).error(JSON.getChars("", 106 + 3)+getContextStr(stream)+JSON.getChars("", 126 + 117), e);
		}
	}

	/**
	 * Decides, for one holder, whether to write it, defer it or end the chunk. It keeps the rule
	 * that a chunk starts on the holder that follows an end decision, and in audio-and-video mode
	 * that holder is the key frame.
	 */
	public HandlerHolderResult handleHolderInternal(LiveStreamPacketizerPacketHolder holder, boolean flushing, int savedHolderCount)
	{
		HandlerHolderResult result = new HandlerHolderResult();
		long timecode = holder.getTimecode();
		// Break timecode: with chunkBreakOnPTS, video adds its composition offset, so key frame
		// breaks follow presentation time.
		long timecode2 = holder.getTimecode();
		int type = holder.getType();
		long timecodeOffsetCTS = 0;
		if (type == AMFPacket.RTMP_PACKET_TYPE_VIDEO && (holder.getPacket() != null))
		{
			timecodeOffsetCTS = FLVUtils.getVideoTimecodeOffset(holder.getPacket());
		}
		if (chunkBreakOnPTS)
			timecode2 += timecodeOffsetCTS;
		long timecodeEnd = timecode + holder.getDuration();
		int codec = holder.getCodec();

		if (!codecIsLocked)
		{
			// wait for both audio and video codecs
			int videoCodecWaitTime = 0;

			boolean doReturn = false;

			// The codec wait is measured from the first holder after construction. Example: first
			// holder at 5000 ms with the default 9000 ms wait; holders up to 14000 ms are saved,
			// and the one at 14001 ms locks and flushes.
			if (codecLockStartTimecode == -1)
				codecLockStartTimecode = timecode;

			if (videoCodec != -1 && audioCodec != -1)
			{
				codecIsLocked = true;
				result.saveHolder = true;
				result.flushHolders = true;
				doReturn = true;
			}
			else
			{
				if (savedHolderCount <= maxSaveHolderSize && (timecode - codecLockStartTimecode) <= waitForCodecTime)
				{
					result.saveHolder = true;
					doReturn = true;
				}
				else
				{
					codecIsLocked = true;
					result.saveHolder = true;
					result.flushHolders = true;
					doReturn = true;
				}
			}

			if (doReturn)
			{
				// The mode is fixed at lock time, before the flush replays the saved holders.
				if (codecIsLocked)
				{
					if (videoCodec == -1 || !chunkWriter.isPacketizeVideo())
						streamMode = STREAMMODE_AUDIO;
				}

				return result;
			}
		}

		// return here if the holder isn't a valid type for the packetizer
		boolean validHolderType = true;
		// Data holders are always valid; video is rejected in audio-only mode. A rejected holder
		// is neither written nor saved, so it is lost.
		if (type == AMFPacket.RTMP_PACKET_TYPE_AUDIO)
			validHolderType = isValidAudioCodec(codec);
		else if (type == AMFPacket.RTMP_PACKET_TYPE_VIDEO)
		{
			if (!isValidVideoCodec(codec) || streamMode == STREAMMODE_AUDIO)
				validHolderType = false;
			else
				validHolderType = true;
		}

		if (!validHolderType)
			return result;

		boolean doEndChunk = false;

		// Completes a chunk end decided earlier. An open chunk is closed at this holder's
		// timecode, then all per-chunk state is cleared; with no open chunk, only the clearing
		// happens.
		if (sendEndChunk || clearEndChunk)
		{
			if (sendEndChunk)
				endChunk(timecode);

			chunkLastAudioTimecode = -1;
			chunkHitEndKeyTimecode = -1;
			chunkStartTimecode = -1;
			chunkStartTimecodePTS = -1;
			chunkStartKeyTimecode = -1;
			chunkStopKeyTimecode = -1;
			chunkHitEndKey = false;
			chunkCodecInfoAudio = null;
			chunkCodecInfoAudioSent = false;
			chunkCodecInfoVideo = null;
			chunkCodecInfoVideoSent = false;
			chunkKeyCount = 0;
			chunkAudioInARowCount = 0;
			chunkAudioDuration = 0;

			clearEndChunk = false;
			sendEndChunk = false;
		}

		// The first valid holder after a reset of chunk state defines the chunk's start, in both
		// plain and break timecode.
		if (chunkStartTimecode == -1)
		{
			chunkStartTimecode = timecode;
			chunkStartTimecodePTS = timecode2;
		}

		// Used when both codecs are known to the writer. A video key frame marks the break, and
		// the end waits until audio catches up to it, so audio near the boundary lands in the
		// right chunk.
		if (isValidVideoCodec(videoCodec) && isValidAudioCodec(audioCodec))
		{
			boolean audioPacket = false;
			boolean videoKeyFrame = false;

			if (type == AMFPacket.RTMP_PACKET_TYPE_VIDEO)
			{
				chunkAudioInARowCount = 0;

				// Once the end key is seen, all later video is deferred into the next chunk.
				if (chunkHitEndKey)
				{
					// we already hit the key packet
					videoKeyFrame = holder.isKey();
					result.saveHolder = true;
				}
				else if (holder.isKey())
				{
					boolean codecInfoChanged = false;
					MediaCodecInfoVideo codecInfoVideo = (MediaCodecInfoVideo)holder.getCodecInfo();
					if (codecInfoVideo != null)
					{
						if (chunkCodecInfoVideo != null && !chunkCodecInfoVideo.equals(codecInfoVideo))
							codecInfoChanged = true;

						// Only the first key frame's codec info is kept for the chunk, and a later
						// key frame with different info forces a break.
						if (chunkCodecInfoVideo == null)
							chunkCodecInfoVideo = codecInfoVideo;
					}

					if (didStreamReset)
					{
						codecInfoChanged = true;
						didStreamReset = false;
					}

					chunkKeyCount++;

					if (chunkStartKeyTimecode < 0)
					{
						chunkStartKeyTimecode = timecode2;
						// The stop point is the next multiple of the target strictly above the
						// first key frame. For example, target 10000 and timecode2 23400 give
						// 30000, aligning chunk boundaries to a 10 s grid.
						chunkStopKeyTimecode = (1 + (timecode2 / chunkDurationTarget)) * chunkDurationTarget;
					}

					// A break also happens when the break timecode falls below the chunk start,
					// i.e. presentation time went backwards; the key frame is deferred to open the
					// next chunk.
					if (codecInfoChanged || chunkKeyCount > maxChunkKeyCount || timecode2 < chunkStartTimecodePTS || timecode2 >= chunkStopKeyTimecode)
					{
						chunkHitEndKeyTimecode = timecode;
						chunkHitEndKey = true;
						result.saveHolder = true;
					}
				}
			}
			else if (type == AMFPacket.RTMP_PACKET_TYPE_AUDIO)
			{
				chunkAudioInARowCount++;

				long audioDuration = 0;
				// The first audio of a chunk adds no duration; a negative gap is replaced by the
				// fixed 47.
				if (chunkLastAudioTimecode >= 0)
					audioDuration = timecodeEnd - chunkLastAudioTimecode;
				if (audioDuration < 0)
					audioDuration = 47;
				chunkAudioDuration += audioDuration;

				if (chunkCodecInfoAudio == null)
					chunkCodecInfoAudio = (MediaCodecInfoAudio)holder.getCodecInfo();

				chunkLastAudioTimecode = timecodeEnd;
				audioPacket = true;
			}

			// Ends the chunk either after 100 audio holders in a row covering the target duration,
			// or, once the end key is seen, when the saved cap is passed, another key frame
			// arrives or audio reaches the key frame's timecode. Audio that triggers the end is
			// deferred into the new chunk.
			if ((chunkAudioInARowCount >= 100 && chunkAudioDuration >= chunkDurationTarget) || (chunkHitEndKey && (savedHolderCount > maxSaveHolderSize || videoKeyFrame || chunkLastAudioTimecode >= chunkHitEndKeyTimecode)))
			{
				doEndChunk = true;
				if (audioPacket)
					result.saveHolder = true;
			}
		}
		else if (isValidVideoCodec(videoCodec))
		{
			if (holder.isKey())
			{
				boolean codecInfoChanged = false;
				MediaCodecInfoVideo codecInfoVideo = (MediaCodecInfoVideo)holder.getCodecInfo();
				if (codecInfoVideo != null)
				{
					if (chunkCodecInfoVideo != null && !chunkCodecInfoVideo.equals(codecInfoVideo))
						codecInfoChanged = true;

					if (chunkCodecInfoVideo == null)
						chunkCodecInfoVideo = codecInfoVideo;
				}

				if (didStreamReset)
				{
					codecInfoChanged = true;
					didStreamReset = false;
				}

				chunkKeyCount++;

				if (chunkStartKeyTimecode < 0)
				{
					chunkStartKeyTimecode = timecode2;
					chunkStopKeyTimecode = (1 + (timecode2 / chunkDurationTarget)) * chunkDurationTarget;
				}

				if (codecInfoChanged || chunkKeyCount > maxChunkKeyCount || timecode2 < chunkStartTimecodePTS || timecode2 >= chunkStopKeyTimecode)
				{
					chunkHitEndKeyTimecode = timecode;
					chunkHitEndKey = true;
					doEndChunk = true;
					result.saveHolder = true;		// Save the key frame.  It'll get processed later.
				}
			}
		}
		else
		{
			// sending audio packets only
			boolean createChunk = false;

			if (didStreamReset)
			{
				createChunk = true;
				didStreamReset = false;
			}

			if (createChunk || savedHolderCount> maxSaveHolderSize || timecodeEnd < chunkStartTimecode || (timecodeEnd-chunkStartTimecode) >= chunkDurationTarget)
				doEndChunk = true;
		}

		// The chunk is opened lazily at chunkStartTimecode, which may be earlier than this holder.
		if (!result.saveHolder)
		{
			if (!isChunkOpen)
			{
				startChunk(chunkStartTimecode);
				isChunkOpen = true;
			}

			if (holder.getType() == AMFPacket.RTMP_PACKET_TYPE_AUDIO && chunkCodecInfoAudio == null)
				chunkCodecInfoAudio = (MediaCodecInfoAudio)holder.getCodecInfo();

			if (chunkCodecInfoAudio != null && !chunkCodecInfoAudioSent)
			{
				chunkWriter.setCodecInfoAudio(chunkCodecInfoAudio);
				chunkCodecInfoAudioSent = true;
			}

			if (chunkCodecInfoVideo != null && !chunkCodecInfoVideoSent)
			{
				chunkWriter.setCodecInfoVideo(chunkCodecInfoVideo);
				chunkCodecInfoVideoSent = true;
			}

			// Types the writer does not packetize are skipped here but not saved, so they are
			// dropped.
			boolean saveHolder = true;
			switch (holder.getType())
			{
				case AMFPacket.RTMP_PACKET_TYPE_AUDIO:
					if (!chunkWriter.isPacketizeAudio())
						saveHolder = false;
					break;
				case AMFPacket.RTMP_PACKET_TYPE_VIDEO:
					if (!chunkWriter.isPacketizeVideo())
						saveHolder = false;
					break;
				case AMFPacket.RTMP_PACKET_TYPE_INFO:
					if (!chunkWriter.isPacketizeData())
						saveHolder = false;
					break;
			}

			if (saveHolder)
				addToChunk(holder);
		}

		// The end is only flagged here and completed by the next valid holder; the flush request
		// makes handleHolder replay the deferred holders into the new chunk.
		if (doEndChunk)
		{
			if (isChunkOpen)
			{
				sendEndChunk = true;
				isChunkOpen = false;
			}

			clearEndChunk = true;
			result.flushHolders = true;
		}

		return result;
	}

	/**
	 * The mode and codecs reported are those in force when the chunk opens.
	 */
	protected void startChunk(long startTimecode)
	{
		chunkWriter.startChunk(streamMode, videoCodec, audioCodec, startTimecode, null, null);
	}

	protected void endChunk(long endTimecode)
	{
		chunkWriter.endChunk(endTimecode);

	}

	protected void addToChunk(LiveStreamPacketizerPacketHolder holder)
	{
		chunkWriter.addToChunk(holder);
	}

	public int getAudioGroupCount()
	{
		return audioGroupCount;
	}

	/**
	 * Takes effect for the next audio group; a group already open fills to the new count.
	 */
	public void setAudioGroupCount(int audioGroupCount)
	{
		this.audioGroupCount = audioGroupCount;
	}

	public int getWaitForCodecTime()
	{
		return waitForCodecTime;
	}

	public void setWaitForCodecTime(int waitForCodecTime)
	{
		this.waitForCodecTime = waitForCodecTime;
	}

	public int getChunkDurationTarget()
	{
		return chunkDurationTarget;
	}

	public void setChunkDurationTarget(int chunkDurationTarget)
	{
		// Used for stop key timecodes when a chunk takes its first key frame, and by the
		// audio-driven end checks.
		this.chunkDurationTarget = chunkDurationTarget;
	}

	public int getChunkDurationTolerance()
	{
		return chunkDurationTolerance;
	}

	public void setChunkDurationTolerance(int chunkDurationTolerance)
	{
		this.chunkDurationTolerance = chunkDurationTolerance;
	}

	/**
	 * Required before packets are handled, since codec checks and chunk output go through it.
	 */
	public void setChunkWriter(ILiveStreamPacketizerChunkWriter chunkWriter)
	{
		this.chunkWriter = chunkWriter;
	}

	public boolean isDebugAACTimecodes()
	{
		return debugAACTimecodes;
	}

	public void setDebugAACTimecodes(boolean debugAACTimecodes)
	{
		this.debugAACTimecodes = debugAACTimecodes;
	}

	public int getMaxSaveHolderSize()
	{
		return maxSaveHolderSize;
	}

	public void setMaxSaveHolderSize(int maxSaveHolderSize)
	{
		this.maxSaveHolderSize = maxSaveHolderSize;
	}

	public boolean isDebugMP3Timecodes()
	{
		return debugMP3Timecodes;
	}

	public void setDebugMP3Timecodes(boolean debugMP3Timecodes)
	{
		this.debugMP3Timecodes = debugMP3Timecodes;
	}

	public int getMaxChunkKeyCount()
	{
		return maxChunkKeyCount;
	}

	public void setMaxChunkKeyCount(int maxChunkKeyCount)
	{
		this.maxChunkKeyCount = maxChunkKeyCount;
	}

	public int getPacketSortTime()
	{
		return packetSortTime;
	}

	/**
	 * Changing this between calls switches between direct and sorted handling, and packets already
	 * in the sorter stay there until a later sorted call releases them.
	 */
	public void setPacketSortTime(int packetSortTime)
	{
		this.packetSortTime = packetSortTime;
	}

	public boolean isChunkBreakOnPTS()
	{
		return chunkBreakOnPTS;
	}

	public void setChunkBreakOnPTS(boolean chunkBreakOnPTS)
	{
		this.chunkBreakOnPTS = chunkBreakOnPTS;
	}

	public boolean isEnableDataEvents()
	{
		return enableDataEvents;
	}

	public void setEnableDataEvents(boolean enableDataEvents)
	{
		this.enableDataEvents = enableDataEvents;
	}

	////////////////////////////////////////////////////////////////////////////////
	protected boolean isValidAudioCodec(int codec)
	{
		return chunkWriter.isValidAudioCodec(codec);
	}

	protected boolean isValidVideoCodec(int codec)
	{
		return chunkWriter.isValidVideoCodec(codec);
	}

	////////////////////////////////////////////////////////////////////////////////
	// Private variables

	private long reservedTimecodeA = 0;
	private long reservedTimecodeB = 0;
	private long reservedTimecodeC = 0;
}
