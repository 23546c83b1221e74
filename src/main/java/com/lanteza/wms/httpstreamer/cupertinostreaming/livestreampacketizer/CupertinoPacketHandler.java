/*
 * Turns a live stream's audio, video and data packets into chunks written through an
 * ICupertinoChunkWriter. handlePacket can reorder packets through a LiveReceiverPacketSorter. It
 * then parses codec configuration for H.264, AAC, AC-3 and MP3, drops out-of-order packets,
 * derives 90 kHz timestamps and wraps packets in CupertinoPacketHolder objects, with audio
 * grouped. handleHolder sends each holder to handleHolderInternal, which writes it into the
 * current chunk, holds it in pendingHolders, or ends the chunk; held holders are replayed once a
 * chunk break happens. All of this state sits in plain instance fields with no locking and follows
 * one stream's timeline.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer;

import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.LiveStreamPacketizerCupertinoUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.ac3.AC3Frame;
import com.lanteza.wms.media.ac3.AC3Utils;
import com.lanteza.wms.media.h264.H264CodecConfigInfo;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.media.mp3.MP3Utils;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.live.LiveReceiverPacketSorter;

import java.util.ArrayList;
import java.util.List;

import javazoom.jl.decoder.buffered.MP3BufferedDecoder;
import javazoom.jl.decoder.buffered.MP3HeaderData;

public class CupertinoPacketHandler
{
	private static final Class<CupertinoPacketHandler> selfClass = CupertinoPacketHandler.class;
	
	/**
	 * Outcome of handleHolderInternal: shouldAdd means the holder was not written and must wait in
	 * pendingHolders for a later replay; shouldFlush means the current chunk is finished and the
	 * waiting holders should be replayed into the next one.
	 */
	class HandlerHolderResult
	{
		boolean shouldAdd = false;
		boolean shouldFlush = false;
	}
	
	// private class variables
	private boolean firstHolderPending = false;
	/**
	 * Video packets are discarded until the first key frame arrives; a codec config packet seen
	 * while waiting is kept in pendingVideoConfigPacket.
	 */
	private boolean awaitingKeyFrame = true;


	/**
	 * Last accepted timecode per packet type, used to drop packets that go backwards; -1 means
	 * nothing accepted yet.
	 */
	private long lastAudioTimecode = -1;
	private long lastVideoTimecode = -1;
	private long lastDataTimecode = -1;


	/**
	 * These flags limit the codec-config log line to the first config of each kind, while the
	 * stored config info is still refreshed.
	 */
	private boolean videoConfigPending = true;
	private boolean audioConfigPending = true;
	private AACFrame aacFrame = null;
	private int aacSampleRate = -1;
	/**
	 * Running sample counts per audio codec, used to derive sample-accurate 90 kHz timestamps
	 * instead of the millisecond timecode times 90.
	 */
	private long aacAccumulatedSamples = -1;

	private int mp3SampleRate = -1;
	private long mp3AccumulatedSamples = -1;

	private int ac3SampleRate = -1;
	private long ac3AccumulatedSamples = -1;
	/**
	 * Collects audio holders until audioGroupCount of them are present; it then goes to
	 * handleHolder as one unit.
	 */
	private CupertinoPacketHolder audioGroupHolder = null;
	
	/**
	 * Codec ids read from the stream's publish info, polled until known; the first* ids come from
	 * the packets themselves and serve as fallbacks in startChunk.
	 */
	private int videoCodecId = -1;
	private int audioCodecId = -1;
	private int firstVideoCodecId = -1;
	private int firstAudioCodecId = -1;
	/**
	 * While false, handleHolderInternal only queues holders, waiting for codec ids and configs.
	 */
	private boolean codecsResolved = false;
	private long firstPacketTimecode = -1;
	
	/**
	 * 1 is audio/video output; handleHolderInternal switches to 2, 3 or 4 for MP3, AAC or AC-3
	 * audio-only output when there is no video codec id or the writer does not packetize video,
	 * and startChunk switches back to 1 when valid video appears.
	 */
	private int chunkMode = 1;
	/**
	 * Holders held back by handleHolderInternal; replayed in order when a chunk break occurs.
	 */
	private List<CupertinoPacketHolder> pendingHolders = new ArrayList<CupertinoPacketHolder>();
	
	/**
	 * Tunables: waitForCodecTime is measured in packet timecode milliseconds from the first audio
	 * or video holder, chunkDurationTarget sets chunk boundaries at multiples of that many
	 * milliseconds, and chunkBreakOnPTS adds the video composition offset to the timecode used for
	 * boundary checks.
	 */
	private int audioGroupCount = 3;
	/**
	 * Upper limit, in packet timecode milliseconds from the first audio or video holder, on how
	 * long holders are queued while codec information is missing.
	 */
	private int waitForCodecTime = 9000;
	/**
	 * Chunk boundaries fall on multiples of this value in milliseconds; it is used as a divisor,
	 * so it must be above zero.
	 */
	private int chunkDurationTarget = 10000;
	private int chunkDurationTolerance = 500;
	private int maxSaveHolderSize = 500;
	private int maxChunkKeyCount = 50;
	private int maxChunkAudioCount = 1000;
	private boolean chunkBreakOnPTS = true;
	/**
	 * Zero or less sends packets straight through; a positive value routes them through
	 * packetSorter first.
	 */
	private int packetSortTime = 0;
	private boolean debugAACTimecodes = false;
	private boolean debugMP3Timecodes = false;
	private boolean debugAC3Timecodes = false;
	/**
	 * Reusable buffers for reading MP3 frame headers, allocated on the first MP3 packet.
	 */
	private byte[] mp3HeaderBytes = null;
	private MP3HeaderData mp3Header = null;
	private boolean enableDataEvents = true;
	
	/**
	 * Per-chunk state from here through chunkReady, except chunkStarted, is reset by
	 * handleHolderInternal each time a new chunk begins.
	 */
	private MediaCodecInfoAudio audioCodecInfo = null;
	private boolean audioInfoSent = false;
	private MediaCodecInfoVideo videoCodecInfo = null;
	private boolean videoInfoSent = false;
	private long lastAudioEndTime = -1;
	/**
	 * Timecode at which the pending chunk break should happen; set by the key frame that asked for
	 * the break.
	 */
	private long nextChunkTimecode = -1;
	private boolean chunkPending = false;
	private long chunkStartTimecode = -1;
	private long chunkStartPts = -1;
	private long chunkStartTimecode90 = -1;
	/**
	 * groupStartPts and groupEndPts bound the current chunk: the end is the next multiple of
	 * chunkDurationTarget above the first boundary-checked timecode.
	 */
	private long groupStartPts = -1;
	private long groupEndPts = -1;
	private long videoKeyCount = 0;
	private long audioOnlyCount = 0;
	private long audioDurationSum = 0;
	private long audioPacketCount = 0;
	/**
	 * chunkStarted means the writer has an open chunk; chunkEndPending means that chunk must be
	 * ended before the next holder is placed; chunkReady means a break occurred and per-chunk
	 * state must be reset even if no chunk was open.
	 */
	private boolean chunkStarted = false;
	private boolean chunkEndPending = false;
	private boolean chunkReady = false;
	
	/**
	 * Called without null checks once codecs resolve, so it must be set before audio or video
	 * holders get past the codec wait.
	 */
	private ICupertinoChunkWriter chunkWriter = null;
	/**
	 * Last video config packet seen before the first key frame; it is sent just ahead of that key
	 * frame.
	 */
	private AMFPacket pendingVideoConfigPacket = null;
	private boolean started = true;
	private String streamId = null;
	/**
	 * Counts of consecutive out-of-order packets and warn-once flags; more than 10 in a row
	 * triggers resetStream.
	 */
	private int videoLateCount = 0;
	private int audioLateCount = 0;
	private boolean warnVideoLate = true;
	private boolean warnAudioLate = true;
	private MediaCodecInfoAudio audioConfigInfo = null;
	private MediaCodecInfoVideo videoConfigInfo = null;
	private LiveReceiverPacketSorter packetSorter = new LiveReceiverPacketSorter();
	/**
	 * When the codec wait runs out with no video codec id, treat the stream as H.264 video.
	 */
	private boolean assumeStreamHasVideo = false; 
	/**
	 * When set, a new chunk starts at the timecode that asked for the break instead of the first
	 * holder's timecode.
	 */
	private boolean customChunkId = false;
	
	public CupertinoPacketHandler()
	{
	}
	
	/**
	 * Resets late-packet tracking and the sorter and logs the stream id; unlike resetStream it
	 * does not arm firstHolderPending.
	 */
	public void startStream(IMediaStream stream)
	{
		resetPacketState();
		WMSLoggerFactory.getLogger(CupertinoPacketHandler.class).info(JSON.getChars("", 6 + 47)+buildStreamId(stream)+"");
	}
	
	/**
	 * Used after too many late packets: besides clearing late-packet state it sets
	 * firstHolderPending so the next key frame starts a new chunk, and it replaces the sorter,
	 * dropping any packets it still held.
	 */
	public void resetStream(IMediaStream stream)
	{
		audioLateCount = 0;
		videoLateCount = 0;
		warnVideoLate = true;
		warnAudioLate = true;
		lastAudioTimecode = -1;
		lastVideoTimecode = -1;
		awaitingKeyFrame = true;
		firstHolderPending = true;

		packetSorter = new LiveReceiverPacketSorter();
	}
	
	private final void resetPacketState()
	{
		audioLateCount = 0;
		videoLateCount = 0;
		warnVideoLate = true;
		warnAudioLate = true;
		lastAudioTimecode = -1;
		lastVideoTimecode = -1;
		awaitingKeyFrame = true;

		packetSorter = new LiveReceiverPacketSorter();
	}
	
	/**
	 * Joins application, instance and stream names with empty separators; used for log lines and
	 * streamId.
	 */
	private final String buildStreamId(IMediaStream stream)
	{
		return stream.getStreams().getAppInstance().getApplication().getName()+""+stream.getStreams().getAppInstance().getName()+""+stream.getName();
	}
	
	/**
	 * Entry point for each packet; with sorting off the packet is handled at once.
	 */
	public void handlePacket(IMediaStream stream, AMFPacket amfPacket)
	{
		if (packetSortTime <= 0)
		{
			handlePacketSorted(stream, amfPacket);
		}
		else
		{
			// The sorter is given the arrival time and packetSortTime, and any packets it releases
			// are processed in the returned order.
			long now = System.currentTimeMillis();
			packetSorter.addPacket(amfPacket, now);
		
			List<AMFPacket> packets = packetSorter.getPackets(now, packetSortTime);
			if (packets.size() > 0)
			{
				AMFPacket curAMFPacket;
				for(int i=0; i<packets.size(); i++)
				{
					curAMFPacket = packets.get(i);
					handlePacketSorted(stream, curAMFPacket);
				}
			}
		}
	}

	/**
	 * streamId is refreshed on every packet because the codec-wait log lines in
	 * handleHolderInternal read it.
	 */
	public void handlePacketSorted(IMediaStream stream, AMFPacket amfPacket) {
		streamId = buildStreamId(stream);
		if (started)
		{
			handlePacket(stream,amfPacket,false);
		}
	}
	
	/**
	 * Parses codec information, drops invalid, pre-key-frame and out-of-order packets, computes
	 * timestamps and passes holders to handleHolder. Exceptions are logged so a bad packet does
	 * not stop the stream, and the late-packet limit is checked after the try block in every case.
	 */
	public void handlePacket(IMediaStream stream, AMFPacket amfPacket, boolean sorted)
	{
		try
		{
			long timecode = amfPacket.getAbsTimecode();
			int type = amfPacket.getType();
			int size = amfPacket.getSize();
			if (size <= 0)
				return;
			
			boolean isCodecConfig = false;
			boolean isKey = false;
			boolean validChunk = true;
			
			// Publish codec ids are polled on each packet until both are known, each logged once
			// together with whether this handler supports it.
			if (!codecsResolved)
			{
				if (videoCodecId == -1)
				{
					videoCodecId = stream.getPublishVideoCodecId();
					if (videoCodecId != -1)
						WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(JSON.getChars("", 39 * 9)+buildStreamId(stream)+JSON.getChars("", 117 + 69)+FLVUtils.videoCodecToString(videoCodecId)+JSON.getChars("", 1127 / 178)+isValidVideoCodec(videoCodecId));
				}
				if (audioCodecId == -1)
				{
					audioCodecId = stream.getPublishAudioCodecId();
					if (audioCodecId != -1)
						WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(JSON.getChars("", 854 / 222)+buildStreamId(stream)+JSON.getChars("", 697 / 182)+FLVUtils.audioCodecToString(audioCodecId)+JSON.getChars("", 124 - 92)+isValidAudioCodec(audioCodecId));
				}
			}
			
			int videoCodec = -1;
			int audioCodec = -1;
			// Type 9 is video, 8 is audio and 18 is data, as the codec-config checks and writer
			// flags below use them.
			if (type == 9)
			{
				isCodecConfig = FLVUtils.isVideoCodecConfig(amfPacket);
				isKey = FLVUtils.isVideoKeyFrame(amfPacket);
				// The codec id comes from the packet's first byte; the first non -1 value is
				// remembered as a fallback for startChunk.
				videoCodec = FLVUtils.getVideoCodec(amfPacket.getFirstByte());
				if (firstVideoCodecId == -1 && videoCodec != -1)
					firstVideoCodecId = videoCodec;

				if (isCodecConfig)
				{
					
					switch(videoCodec)
					{
						case 7:
						{
							// The AVC configuration record starts at byte 5, after the FLV video
							// header bytes; those same bytes become the stored codec config.
							H264CodecConfigInfo codecInfo = amfPacket.getSize()>5?H264Utils.decodeAVCC(amfPacket.getData(),5):null;
							if (codecInfo != null)
							{
								byte[] config = new byte[amfPacket.getSize()-5];
								System.arraycopy(amfPacket.getData(), 5, config, 0, config.length);
								
								videoConfigInfo = new MediaCodecInfoVideo();
								videoConfigInfo.setCodecId(7);
								videoConfigInfo.setVideoLevel(codecInfo.levelIDC);
								videoConfigInfo.setVideoProfile(codecInfo.profileIDC);
								videoConfigInfo.setVideoWidth(codecInfo.width);
								videoConfigInfo.setVideoHeight(codecInfo.height);
								videoConfigInfo.setDisplayWidth(codecInfo.displayWidth);
								videoConfigInfo.setDisplayHeight(codecInfo.displayHeight);
								videoConfigInfo.setFrameRate(codecInfo.frameRate);
								videoConfigInfo.setCodecConfig(config);
								
								if (videoConfigPending)
								{
									String codecStr = LiveStreamPacketizerCupertinoUtils.codecInfoVideoToCodecsStr(videoConfigInfo, 1);
									// The codec string is logged once, with one of two log lines
									// chosen by whether profile is above 77 or level is above 31.
									if (videoConfigInfo.getVideoProfile() > 77 || videoConfigInfo.getVideoLevel() > 31) {
										WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(JSON.getChars("", 13 * 15)+buildStreamId(stream)+Base64.lastIndexOf(528 / 151, "")+codecStr+JSON.getChars("", 11 - 33)+codecInfo.toString());
									} else {
										WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(Base64.lastIndexOf(46 + 5, "")+buildStreamId(stream)+JSON.getChars("", 49 * 35)+codecStr+Base64.lastIndexOf(28 + 69, "")+codecInfo.toString());
									}
									videoConfigPending = false;
								}
							}
						}
						break;
					}
				}

				// Until a key frame arrives every video packet, config packets included, is marked
				// invalid and dropped; only the latest config is kept.
				if (awaitingKeyFrame)
				{
					if (isKey)
						awaitingKeyFrame = false;
					else
					{
						validChunk = false;
						if (isCodecConfig)
							pendingVideoConfigPacket = amfPacket;
					}
				}
			}
			else if (type == 8)
			{
				isCodecConfig = FLVUtils.isAudioCodecConfig(amfPacket);
				audioCodec = FLVUtils.getAudioCodec(amfPacket.getFirstByte());
				
				if (firstAudioCodecId == -1 && audioCodec != -1)
					firstAudioCodecId = audioCodec;
				
				// AAC audio
				if (isCodecConfig && audioCodec==10)
				{
					// The AAC config begins after the two-byte audio header, so at least 4 bytes
					// are needed; each AAC config packet replaces audioConfigInfo and aacFrame.
					aacFrame = amfPacket.getSize()>=4?AACUtils.decodeAACCodecConfig(amfPacket.getData(),2):null;
					if (aacFrame != null)
					{
						byte[] config = new byte[amfPacket.getSize()-2];
						System.arraycopy(amfPacket.getData(), 2, config, 0, config.length);
						
						audioConfigInfo = new MediaCodecInfoAudio();
						audioConfigInfo.setCodecId(10);
						audioConfigInfo.setAudioObjectType(aacFrame.getProfileObjectType());
						audioConfigInfo.setAudioSamplesPerFrame(aacFrame.getSampleCount());
						audioConfigInfo.setAudioChannels(aacFrame.getChannels());
						audioConfigInfo.setAudioSampleFrequency(aacFrame.getSampleRate());
						audioConfigInfo.setCodecConfig(config);
						
						if (audioConfigPending)
						{
							String codecStr = LiveStreamPacketizerCupertinoUtils.codecInfoAudioToCodecsStr(audioConfigInfo, 1);
							if (aacFrame.getChannels() > 2 || aacFrame.getSampleRate() > 48000) {
								WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(Base64.lastIndexOf(77 + 9, "")+buildStreamId(stream)+Base64.lastIndexOf(-13 - 56, "")+codecStr+Base64.lastIndexOf(-31 - -14, "")+aacFrame.toString());	
							} else {
								WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(JSON.getChars("", 73 + 87)+buildStreamId(stream)+JSON.getChars("", 55 * 59)+codecStr+Base64.lastIndexOf(500 / 78, "")+aacFrame.toString());
							}
							audioConfigPending = false;
						}
					}
				}
				
				// AC-3 audio
				if (audioCodec==1)
				{
					// AC-3 config is built once, from the first frame of the first packet that
					// decodes, and is never replaced afterwards.
					if (audioConfigInfo == null)
					{
						List<AC3Frame> ac3Frames = AC3Utils.amfPacketToAC3Frames(amfPacket);
						if (ac3Frames != null && ac3Frames.size()>0)
						{
							audioConfigInfo = new MediaCodecInfoAudio();
							AC3Frame ac3Frame = ac3Frames.get(0);
							audioConfigInfo.setCodecId(1);
							audioConfigInfo.setAudioObjectType(0);
							audioConfigInfo.setAudioSamplesPerFrame(ac3Frame.getSamplesPerFrame());
							audioConfigInfo.setAudioChannels(ac3Frame.getChannels());
							audioConfigInfo.setAudioSampleFrequency(ac3Frame.getSampleRate());
							audioConfigInfo.setCodecConfig(AC3Utils.getCodecConfig(ac3Frames));

							if (audioConfigPending)
							{
								String codecStr = LiveStreamPacketizerCupertinoUtils.codecInfoAudioToCodecsStr(audioConfigInfo, 1);
								WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(JSON.getChars("", 43 * 45)+buildStreamId(stream)+JSON.getChars("", 5 * 17)+codecStr+JSON.getChars("", 226 / 38)+ac3Frame.toString());
								audioConfigPending = false;
							}
						}
					}
				}
				// MP3 audio
				else if (audioCodec==2)
				{
					// MP3 config is built once from the 4-byte frame header after the first byte;
					// channel mode 3 means one channel and every other mode means two.
					if (audioConfigInfo == null && amfPacket.getSize() >= 5)
					{
						byte[] mp3Header2 = new byte[4];
						MP3HeaderData tmpMP3Header = new MP3HeaderData();
						System.arraycopy(amfPacket.getData(), 1, mp3Header2, 0, 4);
						int mp3headerInt2 = MP3BufferedDecoder.syncHeader((byte)0, mp3Header2, tmpMP3Header);
						if (mp3headerInt2!=0)
						{
							MP3BufferedDecoder.decodeHeader(mp3headerInt2,0, tmpMP3Header);
							int audioChannels = 2;
							switch(tmpMP3Header.h_mode)
							{
								case 0:
									audioChannels = 2;
									break;
								case 1:
									audioChannels = 2;
									break;
								case 2:
									audioChannels = 2;
									break;
								case 3:
									audioChannels = 1;
									break;
							}
							
							audioConfigInfo = new MediaCodecInfoAudio();
							audioConfigInfo.setCodecId(2);
							audioConfigInfo.setAudioObjectType(MP3Utils.layerToObjectType(tmpMP3Header.h_layer));
							audioConfigInfo.setAudioSamplesPerFrame(MP3BufferedDecoder.samples_per_frame(tmpMP3Header));
							audioConfigInfo.setAudioChannels(audioChannels);
							audioConfigInfo.setAudioSampleFrequency(MP3BufferedDecoder.frequency(tmpMP3Header));
						
							if (audioConfigPending)
							{
								String codecStr = audioConfigInfo.toCodecsStr();
								// Object type 34 gets an info line; any other layer gets a
								// warning.
								if (audioConfigInfo.getAudioObjectType() != 34)
									WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).warn(JSON.getChars("", 49 * 9)+buildStreamId(stream)+JSON.getChars("", 31 - -44)+codecStr+Base64.lastIndexOf(53 * 9, ""));
								else
									WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(Base64.lastIndexOf(45 - 20, "")+buildStreamId(stream)+Base64.lastIndexOf(43 + 103, "")+codecStr+Base64.lastIndexOf(63 * 15, ""));
								audioConfigPending = false;
							}
						}
					}
				}

			}
			else if (type != 18)
				validChunk = false;

			if (!validChunk)
				return;

			if (type == 9)
			{
				// Out-of-order video is dropped and counted in audioLateCount, with warnAudioLate
				// limiting the warning to one until reset; the audio branch mirrors this with
				// videoLateCount.
				if (lastVideoTimecode >= 0 && timecode < lastVideoTimecode)
				{
					if (warnAudioLate)
					{
						WMSLoggerFactory.getLogger(CupertinoPacketHandler.class).warn(Base64.lastIndexOf(21 * 17, "")+buildStreamId(stream)+Base64.lastIndexOf(-64 - 60, "")+timecode+""+lastVideoTimecode);
						warnAudioLate = false;
					}
					audioLateCount++;
				}
				else
				{
					lastVideoTimecode = timecode;
					audioLateCount = 0;

					// The held config packet goes out first, stamped with the key frame's
					// timecode, so the writer sees the config before the frame that needs it.
					if (pendingVideoConfigPacket!=null)
					{
						CupertinoPacketHolder configHolder = new CupertinoPacketHolder(pendingVideoConfigPacket,type,videoCodec,true,timecode,timecode*90L);
						pendingVideoConfigPacket = null;
						handleHolder(stream, configHolder);
					}

					// Video holders carry the key flag and the latest decoded H.264 config;
					// timestamps are milliseconds times 90.
					CupertinoPacketHolder holder = new CupertinoPacketHolder(amfPacket,type,videoCodec,isCodecConfig,timecode,timecode*90L);
					holder.setKey(isKey);
					holder.setCodecInfo(videoConfigInfo);
					handleHolder(stream,holder);
				}
			}
			else if (type == 8)
			{
				if (lastAudioTimecode >= 0 && timecode < lastAudioTimecode)
				{
					if (warnVideoLate)
					{
						WMSLoggerFactory.getLogger(CupertinoPacketHandler.class).warn(Base64.lastIndexOf(93 + 58, "")+buildStreamId(stream)+Base64.lastIndexOf(-26 - -21, "")+timecode+""+lastAudioTimecode);
						warnVideoLate = false;
					}
					videoLateCount++;
				}
				else
				{
					lastAudioTimecode = timecode;
					videoLateCount = 0;

					long timecode90 = timecode*90L;
					
					// derive the 90kHz timecode from the accumulated sample count while it stays within 1ms of the packet timecode
					if (size >= 9 && audioCodec == 1) {
						
						byte[] data = amfPacket.getData();
						AC3Frame ac3Frame = AC3Utils.decodeAC3Frame(data,1,amfPacket.getSize()-1);
						if (ac3Frame != null)
						{
							int timecodeSampleRate = ac3Frame.getSampleRate();
							int samplesPerFrame = ac3Frame.getSamplesPerFrame();
							if (ac3SampleRate == -1 || ac3SampleRate != timecodeSampleRate) {
								ac3SampleRate = timecodeSampleRate;
								ac3AccumulatedSamples = Math.round(timecode * ac3SampleRate / 1000.0);
							} else {
								long nextAc3AccumulatedSamples = ac3AccumulatedSamples + samplesPerFrame;
								long nextAc3Timecode = Math.round((double)nextAc3AccumulatedSamples * (double)1000 / ac3SampleRate);
								int diff = (int)Math.abs(nextAc3Timecode - timecode);
								if (debugAC3Timecodes)
									System.out.println(Base64.lastIndexOf(-41 - -55, "")+diff+JSON.getChars("", 35 * 47)+nextAc3Timecode+""+timecode+""+ac3SampleRate);
								// When drift exceeds 1 ms the count is resynchronised to the
								// packet timecode and timecode90 keeps its millisecond-based
								// value.
								if (diff <= 1) {
									timecode90 = Math.round((double)(nextAc3AccumulatedSamples * 90000L) / ac3SampleRate);
									ac3AccumulatedSamples = nextAc3AccumulatedSamples;
								} else {
									ac3AccumulatedSamples = Math.round(timecode * ac3SampleRate / 1000.0);
									if (debugAC3Timecodes)
										System.out.println(JSON.getChars("", 1362 / 228)+ac3AccumulatedSamples);
								}
							}
						}
					} else if (size >= 5 && audioCodec == 2) {
						// MP3 packets need at least 5 bytes so that the 4 header bytes after the
						// first byte can be read.
						if (mp3HeaderBytes == null)
						{
							mp3HeaderBytes = new byte[4];
							mp3Header = new MP3HeaderData();
						}
						System.arraycopy(amfPacket.getData(), 1, mp3HeaderBytes, 0, 4);
						int mp3headerInt = MP3BufferedDecoder.syncHeader((byte)0, mp3HeaderBytes, mp3Header);
						if (mp3headerInt!=0)
						{
							MP3BufferedDecoder.decodeHeader(mp3headerInt,0, mp3Header);
							int samples_per_frame = MP3BufferedDecoder.samples_per_frame(mp3Header);
							int h_frequency = MP3BufferedDecoder.frequency(mp3Header);
							if (mp3SampleRate == -1 || mp3SampleRate != h_frequency) {
								mp3SampleRate = h_frequency;
								mp3AccumulatedSamples = Math.round(timecode * mp3SampleRate / 1000.0);
							} else {
								long nextMp3AccumulatedSamples = mp3AccumulatedSamples + samples_per_frame;
								long nextMp3Timecode = Math.round((double)nextMp3AccumulatedSamples * (double)1000 / mp3SampleRate);
								int diff = (int)Math.abs(nextMp3Timecode - timecode);
								if (debugMP3Timecodes)
									System.out.println(Base64.lastIndexOf(-23 + 35, "")+diff+Base64.lastIndexOf(53 * 21, "")+nextMp3Timecode+""+timecode+""+mp3SampleRate);
								if (diff <= 1) {
									timecode90 = Math.round((double)(nextMp3AccumulatedSamples * 90000L) / mp3SampleRate);
									mp3AccumulatedSamples = nextMp3AccumulatedSamples;
								} else {
									mp3AccumulatedSamples = Math.round(timecode * mp3SampleRate / 1000.0);
									if (debugMP3Timecodes)
										System.out.println(Base64.lastIndexOf(38 - -12, "")+mp3AccumulatedSamples);
								}
							}
						}
					} else if (!isCodecConfig && (audioCodec == 10 && aacFrame != null)) {
						
						// AAC uses the sample count and rate from the last config for every
						// packet. Example at 44100 Hz and 1024 samples: timecode 1000 sets the
						// count to 44100; at 1023 the next count is 45124, which is 1023 ms, so
						// diff is 0 and timecode90 is round(45124*90000/44100) = 92090 instead of
						// 92070.
						if (aacSampleRate == -1 || aacSampleRate != aacFrame.getSampleRate()) {
							aacSampleRate = aacFrame.getSampleRate();
							aacAccumulatedSamples = Math.round(timecode * aacSampleRate / 1000.0);
						} else {
							long nextAacAccumulatedSamples = aacAccumulatedSamples + aacFrame.getSampleCount();
							long nextAacTimecode = Math.round((double)nextAacAccumulatedSamples * (double)1000 / aacSampleRate);
							int diff = (int)Math.abs(nextAacTimecode - timecode);
							if (debugAACTimecodes)
								System.out.println(JSON.getChars("", 17 * 23)+diff+Base64.lastIndexOf(-16 - 9, "")+nextAacTimecode+""+timecode+""+aacSampleRate);
							if (diff <= 1) {
								timecode90 = Math.round((double)(nextAacAccumulatedSamples * 90000L) / aacSampleRate);
								aacAccumulatedSamples = nextAacAccumulatedSamples;
							} else {
								aacAccumulatedSamples = Math.round(timecode * aacSampleRate / 1000.0);
								if (debugAACTimecodes)
									System.out.println(Base64.lastIndexOf(3 + 19, "")+aacAccumulatedSamples);
							}
						}
					}
					
					CupertinoPacketHolder holder = new CupertinoPacketHolder(amfPacket,type,audioCodec,isCodecConfig,timecode,timecode90);
					holder.setCodecInfo(audioConfigInfo);
					
					// audio packets are passed on in groups of audioGroupCount
					if (audioGroupHolder == null)
					{
						// The group holder carries no packet of its own and takes the first
						// grouped packet's timecodes and the current audio config.
						audioGroupHolder = new CupertinoPacketHolder(null,type,audioCodec,false,timecode,timecode90);
						audioGroupHolder.setCodecInfo(audioConfigInfo);
					}
					
					audioGroupHolder.addHolder(holder);
					// With the default of 3, every third in-order audio packet sends the group on;
					// a partial group waits for more audio, and a value of 1 or less passes each
					// packet alone.
					if (audioGroupHolder.getPacketCount() >= audioGroupCount)
					{
						handleHolder(stream,audioGroupHolder);
						audioGroupHolder = null;
					}
				}
			}
			else if (type == 18)
			{
				// Data packets that go backwards are dropped silently and do not count toward the
				// late-packet limit.
				if (lastDataTimecode < 0 || timecode >= lastDataTimecode)
				{
					lastDataTimecode = timecode;

					CupertinoPacketHolder holder = new CupertinoPacketHolder(amfPacket,type,-1,isCodecConfig,timecode,timecode*90L);
					holder.setKey(isKey);
					handleHolder(stream,holder);
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error(Base64.lastIndexOf(-45 - -54, ""), e);
		}
		
		// More than 10 consecutive out-of-order packets of one type, for example 11 late video
		// frames in a row, reset the stream state; any in-order packet of that type sets its
		// counter back to zero.
		if (videoLateCount > 10 || audioLateCount > 10)
		{
			WMSLoggerFactory.getLogger(CupertinoPacketHandler.class).warn(Base64.lastIndexOf(-45 - 40, "")+buildStreamId(stream)+Base64.lastIndexOf(126 + 103, "")+videoLateCount+""+audioLateCount+Base64.lastIndexOf(25 * 17, ""));
			videoLateCount = 0;
			audioLateCount = 0;
			resetStream(stream);
		}
	}
	
	/**
	 * Runs a holder through the chunk logic and, on a break, replays every held holder so those
	 * that were deferred land in the new chunk in arrival order.
	 */
	public void handleHolder(IMediaStream stream, CupertinoPacketHolder holder)
	{
		try {
			// The current backlog size is passed so handleHolderInternal can force a break when
			// the backlog grows past maxSaveHolderSize.
			HandlerHolderResult result = handleHolderInternal(stream, holder, false, pendingHolders.size());
			if (result.shouldAdd) {
				pendingHolders.add(holder);
			}
			
			if (result.shouldFlush) {
				// The backlog is moved to a local list and cleared, because replayed holders may
				// be held again and must not mix with the list being replayed.
				List<CupertinoPacketHolder> tmp = new ArrayList<CupertinoPacketHolder>();
				tmp.addAll(pendingHolders);
				pendingHolders.clear();
				List<CupertinoPacketHolder> pendingHolders2 = new ArrayList<CupertinoPacketHolder>();
				
				CupertinoPacketHolder curHolder = null;
				int loopCount = 0;
				int maxLoopCount = tmp.size() * 10;
				while(tmp.size() > 0) {
					curHolder = tmp.remove(0);
					// Replays pass a backlog count of 0, so the size limits cannot retrigger while
					// the backlog drains.
					result = handleHolderInternal(stream, curHolder, true, 0);
					if (result.shouldAdd) {
						pendingHolders2.add(curHolder);
					}
					
					if (result.shouldFlush) {
						// A break during the replay puts the holders held in this pass back at the
						// front, so they are replayed into the chunk that just opened, still in
						// order.
						tmp.addAll(0,pendingHolders2);
						pendingHolders2.clear();
						
						if (tmp.size() > 0) {
							loopCount++;
							// Guard against endless re-holding: after ten breaks per originally
							// queued holder the state is logged and the loop stops, and the
							// holders still in tmp are not kept.
							if (loopCount > maxLoopCount) {
								pendingHolders2.clear();
								WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).warn(JSON.getChars("", 13 + 106)+buildStreamId(stream)+JSON.getChars("", 2 - -25)+curHolder.getType()+JSON.getChars("", 89 + 84)+curHolder.getCodec()+Base64.lastIndexOf(107 - 11, "")+curHolder.getTimecode());
								String debugStr = "";
								debugStr+=JSON.getChars("", 124 - 94)+lastAudioEndTime;
								debugStr+=Base64.lastIndexOf(61 * 17, "")+nextChunkTimecode;
								debugStr+=Base64.lastIndexOf(515 / 94, "")+chunkStartTimecode;
								debugStr+=JSON.getChars("", 121 + 18)+chunkStartPts;
								debugStr+=Base64.lastIndexOf(37 * 27, "")+chunkStartTimecode90;
								debugStr+=Base64.lastIndexOf(946 / 200, "")+groupStartPts;
								debugStr+=JSON.getChars("", -3 - -56)+groupEndPts;
								debugStr+=Base64.lastIndexOf(-25 - 31, "")+chunkPending;
								debugStr+=Base64.lastIndexOf(2 + 3, "")+audioCodecInfo;
								debugStr+=JSON.getChars("", -16 - -51)+audioInfoSent;
								debugStr+=Base64.lastIndexOf(33 * 53, "")+videoCodecInfo;
								debugStr+=JSON.getChars("", 108 / 33)+videoInfoSent;
								debugStr+=JSON.getChars("", 542 / 84)+videoKeyCount;
								debugStr+=Base64.lastIndexOf(1054 / 206, "")+audioOnlyCount;
								debugStr+=JSON.getChars("", 45 * 19)+audioPacketCount;
								debugStr+=JSON.getChars("", 7 * 39)+audioDurationSum;
								WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).warn(Base64.lastIndexOf(681 / 162, "")+buildStreamId(stream)+JSON.getChars("", 1 + 77)+debugStr);
								break;
							}
						}
					}
				}
				
				// Whatever the replay held back becomes the new backlog.
				pendingHolders.addAll(pendingHolders2);
			}
		}
		catch (Exception e) {
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error(JSON.getChars("", 178 / 42)+buildStreamId(stream)+Base64.lastIndexOf(715 / 164, ""), e);
		}
	}
	
	/**
	 * H.264 is the only video codec accepted.
	 */
	public boolean isValidVideoCodec(int videoCodecId) {
		return videoCodecId == 7;
	}

	/**
	 * AAC, MP3 and AC-3 are the accepted audio codecs.
	 */
	public boolean isValidAudioCodec(int audioCodecId) {
		return audioCodecId == 10 || audioCodecId == 2 || audioCodecId == 1;
	}

	/**
	 * Decides what to do with one holder: queue it during the codec wait, drop it for an
	 * unsupported codec, or apply the chunk-break rules for audio/video, video-only or audio-only
	 * streams. It then writes the holder into the current chunk unless it was held. The chunk end
	 * itself is deferred: a break only marks state, and the next call ends the chunk and resets
	 * per-chunk fields.
	 */
	public HandlerHolderResult handleHolderInternal(IMediaStream stream, CupertinoPacketHolder holder, boolean isHolderFlush, int pendingHolderCount) {
		HandlerHolderResult result = new HandlerHolderResult();
		long timecode = holder.getTimecode();
		long timecode90 = holder.getTimecode90();
		// Boundary checks use segmentTimecode, which for video with chunkBreakOnPTS is the decode
		// timecode plus the composition offset; chunk starts use the plain timecode.
		long segmentTimecode = holder.getTimecode();
		int holderType = holder.getType();
		long timecodeOffset = 0;
		if (holderType == 9 && holder.getPacket()!=null) {
			timecodeOffset = FLVUtils.getVideoTimecodeOffset(holder.getPacket());
		}
		if (chunkBreakOnPTS) {
			segmentTimecode+=timecodeOffset;
		}
		// For audio groups the duration covers the grouped packets, so endTimecode marks where the
		// audio ends.
		long endTimecode = timecode + holder.getDuration();
		int codec = holder.getCodec();
		if (!codecsResolved)
		{
			boolean addEntered = false;
			// Delay holder until codec information is collected
			if (holderType == 9 || holderType == 8)
			{
				if (firstPacketTimecode == -1)
					firstPacketTimecode = timecode;
				// Codecs count as resolved when both ids are known and H.264 and AAC also have
				// their configuration.
				if ((videoCodecId != -1 && audioCodecId != -1) && ((videoCodecId != 7 || videoConfigInfo != null) && (audioCodecId != 10 || audioConfigInfo != null)))
				{
					codecsResolved = true;
					result.shouldAdd = true;
					result.shouldFlush = true;
					addEntered = true;
				}
				else if (pendingHolderCount > maxSaveHolderSize || timecode - firstPacketTimecode > waitForCodecTime)
				{
					codecsResolved = true;
					result.shouldAdd = true;
					result.shouldFlush = true;
					if (assumeStreamHasVideo && videoCodecId == -1) {
						videoCodecId = 7;
						WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).warn(String.format(JSON.getChars("", 46 - -14), Base64.lastIndexOf(50 - -63, ""), StringUtils.valueOf(streamId), FLVUtils.videoCodecToString(videoCodecId)));						
					}
					addEntered = true;
				}
				else
				{
					result.shouldAdd = true;
					addEntered = true;
				}
			}
			else
			{
				result.shouldAdd = true;
				addEntered = true;

			}

			// Every path in the wait phase returns here, so the resolving holder is itself queued
			// and then replayed by handleHolder's flush along with the backlog.
			if (addEntered) {
				
				if (codecsResolved) {
					
					if (videoCodecId != -1 && videoCodecId != 7) {
						WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).warn(String.format(JSON.getChars("", 19 + 18), Base64.lastIndexOf(-51 - -24, ""), StringUtils.valueOf(streamId), FLVUtils.videoCodecToString(videoCodecId)));
					}
					if (videoCodecId == 7 && audioCodecId != -1 && !isValidAudioCodec(audioCodecId)) {
						WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).warn(String.format(Base64.lastIndexOf(47 * 21, ""), JSON.getChars("", 400 / 90), StringUtils.valueOf(streamId), FLVUtils.videoCodecToString(videoCodecId)+JSON.getChars("", 11 * 37)+FLVUtils.audioCodecToString(audioCodecId)));
					}
					if (audioCodecId != -1 && !isValidAudioCodec(audioCodecId)) {
						WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).warn(String.format(Base64.lastIndexOf(35 * 9, ""), Base64.lastIndexOf(182 / 37, ""), StringUtils.valueOf(streamId), FLVUtils.audioCodecToString(audioCodecId)));
					}
					
					// Audio-only output modes are chosen only at resolution time; they read
					// chunkWriter, so it must already be set.
					if (audioCodecId == 2 && (videoCodecId == -1 || !chunkWriter.isPacketizeVideo())) {
						chunkMode = 2;
					} else if (audioCodecId == 10 && (videoCodecId == -1 || !chunkWriter.isPacketizeVideo())) {
						chunkMode = 3;
					} else if (audioCodecId == 1 && (videoCodecId == -1 || !chunkWriter.isPacketizeVideo())) {
						chunkMode = 4;
					}
				}
				
				return result;				
			}
		} 
		
		// Holders with an unsupported codec are neither written nor queued; data holders pass
		// because only types 8 and 9 are checked.
		if (holderType == 8 && !isValidAudioCodec(codec)) {
			return result;
		}
		
		if (holderType == 9 && !isValidVideoCodec(codec)) {
			return result;
		}

		long startTimecode = timecode;
		long startPts = segmentTimecode;
		long startTimecode90 = timecode90;
		boolean configChanged = false;
		boolean newChunkRequired = false;

		// Starting new chunk?
		if (chunkEndPending || chunkReady)
		{
			// with custom chunk ids the next chunk starts at the timecode that triggered the break
			if (customChunkId && nextChunkTimecode >= 0) {
				startTimecode = nextChunkTimecode;
				startPts = nextChunkTimecode;
				startTimecode90 = nextChunkTimecode * 90L;
			}
			if (chunkEndPending)
				endChunk(startTimecode);
			
			lastAudioEndTime = -1;
			nextChunkTimecode = -1;
			chunkStartTimecode = -1;
			chunkStartPts = -1;
			chunkStartTimecode90 = -1;
			groupStartPts = -1;
			groupEndPts = -1;
			chunkPending = false;
			audioCodecInfo = null;
			audioInfoSent = false;
			videoCodecInfo = null;
			videoInfoSent = false;
			videoKeyCount = 0;
			audioOnlyCount = 0;
			audioPacketCount = 0;
			audioDurationSum = 0;
			chunkReady = false;
			chunkEndPending = false;
		}

		// The first holder that arrives after a reset fixes the chunk's start timecodes, which
		// startChunk uses when the writer opens the chunk.
		if (chunkStartTimecode == -1) {
			chunkStartTimecode = startTimecode;
			chunkStartPts = startPts;
			chunkStartTimecode90 = startTimecode90;
		}
		
		// Audio/video mode: a key frame decides that a break is due, but audio keeps flowing into
		// the old chunk until it reaches the break point.
		if (isValidVideoCodec(videoCodecId) && isValidAudioCodec(audioCodecId)) {
			if (holderType == 9)
			{
				// Any video resets this count, so the audio-only cutoff below applies only to long
				// runs of audio without video.
				audioPacketCount = 0;
				// Once a break is pending all video is held for the next chunk, and a second key
				// frame forces the break right away.
				if (chunkPending)
				{
					result.shouldAdd = true;
					newChunkRequired = holder.isKey();
				}
				else
				{
					if (holder.isKey())
					{
						MediaCodecInfoVideo holderVideoCodecInfo = (MediaCodecInfoVideo)holder.getCodecInfo();
						if (holderVideoCodecInfo != null)
						{
							if (videoCodecInfo!=null && !videoCodecInfo.equals(holderVideoCodecInfo))
								configChanged = true;
							if (videoCodecInfo==null)
								videoCodecInfo=holderVideoCodecInfo;
						}
						
						if (firstHolderPending) {
							configChanged = true;
							firstHolderPending = false;
						}
						
						videoKeyCount++;
						
						if (groupStartPts < 0) {
							groupStartPts = segmentTimecode;
							// Example: with the 10000 ms target and a first key frame at 23500,
							// groupEndPts is (2+1)*10000 = 30000, so the first key frame at or
							// after 30000 asks for a break.
							groupEndPts = (groupStartPts/chunkDurationTarget+1)*chunkDurationTarget;
						}

						// A break is also requested on a config change, on more than
						// maxChunkKeyCount key frames, or when the timecode jumps back before the
						// chunk start.
						if (configChanged || videoKeyCount > maxChunkKeyCount || (segmentTimecode < chunkStartPts || segmentTimecode >= groupEndPts))
						{
							nextChunkTimecode = segmentTimecode;
							chunkPending = true;
							result.shouldAdd = true;
						}
					}
				}
			}
			else if (holderType == 8)
			{
				audioPacketCount++;
				
				long audioPacketLength = 0;
				// Audio length is the gap between successive end times, so the first audio of a
				// chunk adds 0; a negative gap is replaced by a fixed 47.
				if (lastAudioEndTime >= 0)
					audioPacketLength = endTimecode - lastAudioEndTime;
				if (audioPacketLength < 0) {
					audioPacketLength = 47;	
				}
				audioDurationSum+=audioPacketLength;
				
				if (audioCodecInfo == null)
				{
					audioCodecInfo = (MediaCodecInfoAudio)holder.getCodecInfo();
				}

				lastAudioEndTime = endTimecode;

				audioOnlyCount++;
			}
			
			// The break happens once audio reaches nextChunkTimecode, on a second key frame, or on
			// a large backlog, with the audio holder that triggers it held for the new chunk; 100
			// audio packets totalling the target duration also force a break.
			if ((audioPacketCount >= 100 && audioDurationSum >= chunkDurationTarget) || (chunkPending && (pendingHolderCount > maxSaveHolderSize || newChunkRequired || (lastAudioEndTime >= nextChunkTimecode))))
			{
				if (holderType == 8)
				{
					result.shouldAdd = true;
				}
				
				result.shouldFlush = true;
			}
		} else if (isValidVideoCodec(videoCodecId)) {
			if (holder.isKey())
			{
				MediaCodecInfoVideo holderVideoCodecInfo = (MediaCodecInfoVideo)holder.getCodecInfo();
				if (holderVideoCodecInfo != null)
				{
					if (videoCodecInfo!=null && !videoCodecInfo.equals(holderVideoCodecInfo))
						configChanged = true;
					if (videoCodecInfo==null)
						videoCodecInfo=holderVideoCodecInfo;
				}
				
				if (firstHolderPending) {
					configChanged = true;
					firstHolderPending = false;
				}
				
				videoKeyCount++;
				
				if (groupStartPts < 0) {
					groupStartPts = segmentTimecode;
					groupEndPts = (groupStartPts/chunkDurationTarget+1)*chunkDurationTarget;
				}
				
				if (configChanged || videoKeyCount > maxChunkKeyCount || (segmentTimecode < chunkStartPts || segmentTimecode >= groupEndPts))
				{
					nextChunkTimecode = segmentTimecode;
					chunkPending = true;
					result.shouldFlush = true;
					result.shouldAdd = true;
				}
			}
		} else {

			if (firstHolderPending) {
				configChanged = true;
				firstHolderPending = false;
			}
			
			audioOnlyCount++;
			
			if (groupStartPts < 0) {
				groupStartPts = segmentTimecode;
				groupEndPts = (groupStartPts/chunkDurationTarget+1)*chunkDurationTarget;
			}

			// endTimecode earlier than the chunk start means the timeline went backwards, which
			// also forces a break.
			if (configChanged || pendingHolderCount > maxSaveHolderSize || (audioOnlyCount > maxChunkAudioCount || endTimecode < chunkStartTimecode) || (segmentTimecode >= groupEndPts))
			{
				result.shouldFlush = true;
			}
		}

		if (!result.shouldAdd) {
			if (!chunkStarted)
			{
				// The writer's chunk is opened lazily by the first holder that is actually
				// written, using the start timecodes saved for this chunk.
				startChunk(stream, chunkStartTimecode, chunkStartTimecode90);
				chunkStarted = true;
			}
			
			if (holder.getType() == 8 && audioCodecInfo == null) {
				audioCodecInfo = (MediaCodecInfoAudio)holder.getCodecInfo();
			}
			
			// Codec info goes to the writer once per chunk, after the chunk is opened.
			if (audioCodecInfo != null && !audioInfoSent)
			{
				chunkWriter.setCodecInfoAudio(audioCodecInfo);
				audioInfoSent = true;
			}
			if (videoCodecInfo != null && !videoInfoSent)
			{
				chunkWriter.setCodecInfoVideo(videoCodecInfo);
				videoInfoSent = true;
			}
	
			boolean writeHolder = true;
			// The writer's flags decide which packet types it accepts; rejected holders are still
			// counted in the break logic above.
			switch (holder.getType())
			{
			case 8:
				if (!chunkWriter.isPacketizeAudio()) {
					writeHolder = false;
				}
				break;
			case 9:
				if (!chunkWriter.isPacketizeVideo()) {
					writeHolder = false;
				}
				break;
			case 18:
				if (!chunkWriter.isPacketizeData()) {
					writeHolder = false;
				}
				break;
			}
			
			if (writeHolder) {
				addToChunk(holder);
			}
		}
		

		// chunkEndPending is set only when a chunk was opened; the end itself happens at the start
		// of the next call, which knows the new chunk's start timecode.
		if (result.shouldFlush)
		{
			if (chunkStarted)
			{
				chunkEndPending = true;
				chunkStarted = false;
			}

			chunkReady = true;
		}

		return result;
	}

	/**
	 * Uses the publish codec ids, falling back to the first ids seen in packets, and returns to
	 * audio/video mode once valid video is known, storing that id as videoCodecId.
	 */
	private final void startChunk(IMediaStream stream,long startTimecode, long startTimecode90) {
		int currentAudioCodecId = this.audioCodecId;
		if (currentAudioCodecId == -1) {
			currentAudioCodecId = firstAudioCodecId;
		}
		int currentVideoCodecId = this.videoCodecId;
		if (currentVideoCodecId == -1) {
			currentVideoCodecId = firstVideoCodecId;
		}

		// switch back to audio/video mode once valid video shows up
		if (chunkMode != 1 && isValidVideoCodec(currentVideoCodecId))
		{
			chunkMode = 1;
			videoCodecId = currentVideoCodecId;
			WMSLoggerFactory.getLogger(CupertinoPacketHandler.class).info(Base64.lastIndexOf(21 * 13, "")+buildStreamId(stream)+Base64.lastIndexOf(94 + 111, ""));
		}
		chunkWriter.startChunk(chunkMode,currentVideoCodecId,videoConfigInfo,currentAudioCodecId,audioConfigInfo,startTimecode, startTimecode90);
	}

	private final void endChunk(long timecode) {
		chunkWriter.endChunk(timecode);
	}
	
	private final void addToChunk(CupertinoPacketHolder holder) {
		chunkWriter.addToChunk(holder);
	}
	
	
	public int getAudioGroupCount() {
		return audioGroupCount;
	}

	/**
	 * Number of audio packets grouped into one holder; 1 or less sends each audio packet on its
	 * own.
	 */
	public void setAudioGroupCount(int audioGroupCount) {
		this.audioGroupCount = audioGroupCount;
	}
	
	public int getWaitForCodecTime() {
		return waitForCodecTime;
	}

	public void setWaitForCodecTime(int waitForCodecTime) {
		this.waitForCodecTime = waitForCodecTime;
	}

	public int getChunkDurationTarget() {
		return chunkDurationTarget;
	}

	/**
	 * Used as a divisor when computing chunk boundaries, so it must stay above zero.
	 */
	public void setChunkDurationTarget(int chunkDurationTarget) {
		this.chunkDurationTarget = chunkDurationTarget;
	}

	public int getChunkDurationTolerance() {
		return chunkDurationTolerance;
	}

	public void setChunkDurationTolerance(int chunkDurationTolerance) {
		this.chunkDurationTolerance = chunkDurationTolerance;
	}

	/**
	 * Must be set before any holder gets past the codec wait.
	 */
	public void setChunkWriter(ICupertinoChunkWriter chunkWriter) {
		this.chunkWriter = chunkWriter;
	}
	
	public boolean isDebugAACTimecodes() {
		return debugAACTimecodes;
	}

	public void setDebugAACTimecodes(boolean debugAACTimecodes) {
		this.debugAACTimecodes = debugAACTimecodes;
	}
	
	public int getMaxSaveHolderSize() {
		return maxSaveHolderSize;
	}

	/**
	 * Backlog size above which the codec wait ends or a pending chunk break is forced.
	 */
	public void setMaxSaveHolderSize(int maxSaveHolderSize) {
		this.maxSaveHolderSize = maxSaveHolderSize;
	}

	public boolean isDebugMP3Timecodes() {
		return debugMP3Timecodes;
	}

	public void setDebugMP3Timecodes(boolean debugMP3Timecodes) {
		this.debugMP3Timecodes = debugMP3Timecodes;
	}

	public int getMaxChunkKeyCount() {
		return maxChunkKeyCount;
	}

	public void setMaxChunkKeyCount(int maxChunkKeyCount) {
		this.maxChunkKeyCount = maxChunkKeyCount;
	}

	public int getPacketSortTime() {
		return packetSortTime;
	}

	/**
	 * A positive value turns on packet reordering through the sorter.
	 */
	public void setPacketSortTime(int packetSortTime) {
		this.packetSortTime = packetSortTime;
	}

	public boolean isChunkBreakOnPTS() {
		return chunkBreakOnPTS;
	}

	public void setChunkBreakOnPTS(boolean chunkBreakOnPTS) {
		this.chunkBreakOnPTS = chunkBreakOnPTS;
	}

	public boolean isEnableDataEvents() {
		return enableDataEvents;
	}

	public void setEnableDataEvents(boolean enableDataEvents) {
		this.enableDataEvents = enableDataEvents;
	}

	public boolean isAssumeStreamHasVideo() {
		return assumeStreamHasVideo;
	}

	public void setAssumeStreamHasVideo(boolean assumeStreamHasVideo) {
		this.assumeStreamHasVideo = assumeStreamHasVideo;
	}

	public int getMaxChunkAudioCount() {
		return maxChunkAudioCount;
	}

	public void setMaxChunkAudioCount(int maxChunkAudioCount) {
		this.maxChunkAudioCount = maxChunkAudioCount;
	}

	public boolean isCustomChunkId() {
		return customChunkId;
	}

	/**
	 * When true, a new chunk starts at the timecode of the key frame that requested the break.
	 */
	public void setCustomChunkId(boolean customChunkId) {
		this.customChunkId = customChunkId;
	}

}
