/*
 * Splits a live stream's packets (type 8 audio, 9 video, 18 data) into chunks handed to an
 * ISanJoseChunkWriter. handlePacket can first reorder packets through a LiveReceiverPacketSorter.
 * handlePacketSorted then reads codec config (H.264 AVCC, AAC, MP3 header) and drops out-of-order
 * packets and video before the first key frame. It wraps each kept packet in a SanJosePacketHolder
 * for handleHolder, where handleHolderInternal decides per holder whether to write it now, buffer
 * it in pendingHolders, or break the chunk, and a flush replays the buffered holders in order.
 * setChunkWriter must run before packets arrive, because chunk writing calls the writer without a
 * null check.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer;

import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.h264.H264CodecConfigInfo;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.media.mp3.MP3Utils;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamMetaDataProvider;
import com.lanteza.wms.stream.live.LiveReceiverPacketSorter;

import java.util.ArrayList;
import java.util.List;

import javazoom.jl.decoder.buffered.MP3BufferedDecoder;
import javazoom.jl.decoder.buffered.MP3HeaderData;

public class SanJosePacketHandler
{
	/**
	 * Outcome of handleHolderInternal: shouldBuffer puts the holder on the pending list instead of
	 * writing it now, and shouldFlush makes handleHolder replay the pending list through
	 * handleHolderInternal.
	 */
	class HandlerHolderResult
	{
		boolean shouldBuffer = false;
		boolean shouldFlush = false;
	}

	/**
	 * Set by resetStream; the next video key frame, or the next holder when no codec is known,
	 * treats it as a codec change and breaks the chunk, then clears it.
	 */
	private boolean forceBreak = false;
	/**
	 * While true, video packets are dropped until a key frame arrives; set again by every reset.
	 */
	private boolean waitingForKeyFrame = true;

	/**
	 * Last accepted timecode per packet type, -1 meaning none yet; a later packet with a smaller
	 * timecode is dropped.
	 */
	private long lastAudioTimecode = -1;
	private long lastVideoTimecode = -1;
	private long lastMetaDataTimecode = -1;
	/**
	 * Cleared once the codec config has been parsed; for MP3 it also makes the codec warning fire
	 * only once.
	 */
	private boolean needVideoCodecInfo = true;
	private boolean needAudioCodecInfo = true;

	/**
	 * AAC config from the last AAC sequence header; audioSampleRate and audioSampleTimecode form a
	 * running sample clock that checks AAC timecodes for jitter.
	 */
	private AACFrame aacFrame = null;
	private int audioSampleRate = -1;
	private long audioSampleTimecode = -1;
	private SanJosePacketHolder pendingHolder = null;

	/**
	 * Codec ids stay -1 until read from the stream's published codec ids; which ones are known
	 * picks the branch of handleHolderInternal.
	 */
	private int videoCodecId = -1;
	private int audioCodecId = -1;

	/**
	 * While startDecided is false, holders are only buffered; startTimecode is the first such
	 * holder's timecode, used to time out the codec wait.
	 */
	private boolean startDecided = false;
	private long startTimecode = -1;

	private int chunkSequence = 1;
	/**
	 * Holders waiting to be written, in arrival order; handleHolder replays them on a flush.
	 */
	private List<SanJosePacketHolder> pendingHolders = new ArrayList<SanJosePacketHolder>();

	/**
	 * Longest span of timecodes, in ms, that the start waits for both codec ids.
	 */
	private int waitForCodecTime = 9 * 1000;
	/**
	 * Chunk length in ms; the chunk end PTS is rounded up to the next multiple of this value.
	 */
	private int chunkDurationTarget = 10 * 1000;
	private int chunkDurationTolerance = 500;

	/**
	 * Pending holder count above which buffering stops waiting, both at start and during a pending
	 * break.
	 */
	private int maxSaveHolderSize = 500;
	/**
	 * Key frames allowed in one chunk before a break is forced.
	 */
	private int maxChunkKeyCount = 50;
	
	/**
	 * When true, the video composition offset is added to the timecode before break decisions, so
	 * they use presentation time.
	 */
	private boolean chunkBreakOnPTS = true;
	/**
	 * Reordering window in ms; zero or less bypasses the sorter.
	 */
	private int packetSortTime = 0;
	private boolean debugAACTimecodes = false;

	/**
	 * Per-chunk bookkeeping; handleHolderInternal resets all of these together when it processes a
	 * queued chunk break.
	 */
	private long lastAudioEndTimecode = -1;
	private long keyBreakTimecode = -1;
	private boolean chunkBreakPending = false;
	private long chunkStartTimecode = -1;
	private long chunkStartPts = -1;
	private long keyFrameStartPts = -1;
	private long chunkEndPts = -1;
	private long keyFrameCount = 0;
	private long audioDurationAccum = 0;
	private long audioFrameCount = 0;
	/**
	 * chunkStarted means beginChunk has run for the current chunk. chunkEndPending and
	 * chunkBreakQueued defer the end and the reset to the next holder.
	 */
	private boolean chunkStarted = false;
	private boolean chunkEndPending = false;
	private boolean chunkBreakQueued = false;

	/**
	 * Receives chunk start, end, metadata, codec info and packets; it is dereferenced without null
	 * checks in beginChunk, finishChunk and handleHolderInternal.
	 */
	private ISanJoseChunkWriter chunkWriter = null;
	/**
	 * Per-type packet counts in the current chunk; a zero count makes writeHolderToChunk prepend
	 * the codec config.
	 */
	private int audioPacketsInChunk = 0;
	private int videoPacketsInChunk = 0;
	private int dataPacketsInChunk = 0;
	
	private boolean packetizeEnabled = true;

	/**
	 * Latest parsed codec info, attached to every new holder. The last* fields keep the first
	 * codec info seen in the current chunk, and the *Sent flags make each go to the writer once
	 * per chunk.
	 */
	private MediaCodecInfoAudio audioCodecInfo = null;
	private MediaCodecInfoVideo videoCodecInfo = null;
	private MediaCodecInfoAudio lastAudioCodecInfo = null;
	private boolean audioCodecInfoSent = false;
	private MediaCodecInfoVideo lastVideoCodecInfo = null;
	private boolean videoCodecInfoSent = false;
	private AMFPacket metaDataPacket = null;
	private boolean metaDataSent = false;

	/**
	 * Drop counters count consecutive out-of-order packets and are zeroed by the next accepted
	 * one. The warn flags are true while the out-of-order warning has not yet been logged.
	 */
	private int audioDroppedCount = 0;
	private int videoDroppedCount = 0;
	private boolean warnedAudioOutOfOrder = true;
	private boolean warnedVideoOutOfOrder = true;
	
	private LiveReceiverPacketSorter packetSorter = new LiveReceiverPacketSorter();

	public SanJosePacketHandler()
	{
	}

	/**
	 * Clears drop tracking and the sorter and logs the stream id. Unlike resetStream it leaves
	 * forceBreak alone, so the current chunk continues.
	 */
	public void startStream(IMediaStream stream)
	{
		resetState();
		WMSLoggerFactory.getLogger(SanJosePacketHandler.class).info(Base64.lastIndexOf(35 * 61, "") + buildStreamId(stream) + "");
	}

	/**
	 * Same reset as resetState plus forceBreak, so the next chunk decision starts a new chunk;
	 * handlePacketSorted calls this after more than 10 consecutive drops.
	 */
	public void resetStream(IMediaStream stream)
	{
		audioDroppedCount = 0;
		videoDroppedCount = 0;
		warnedAudioOutOfOrder = true;
		warnedVideoOutOfOrder = true;
		lastAudioTimecode = -1;
		lastVideoTimecode = -1;
		waitingForKeyFrame = true;
		
		forceBreak = true;
		packetSorter = new LiveReceiverPacketSorter();
	}

	private final void resetState()
	{
		audioDroppedCount = 0;
		videoDroppedCount = 0;
		warnedAudioOutOfOrder = true;
		warnedVideoOutOfOrder = true;
		lastAudioTimecode = -1;
		lastVideoTimecode = -1;
		waitingForKeyFrame = true;
		
		packetSorter = new LiveReceiverPacketSorter();
	}
	
	/**
	 * Joins the application name, application instance name and stream name for log messages.
	 */
	private final String buildStreamId(IMediaStream stream)
	{
		return stream.getStreams().getAppInstance().getApplication().getName() + "" + stream.getStreams().getAppInstance().getName() + ""
				+ stream.getName();
	}

	public void handlePacket(IMediaStream stream, AMFPacket packet)
	{
		handlePacket(stream, packet, false);
	}

	/**
	 * With sorting on, the packet is stored with the current wall-clock time, and only packets the
	 * sorter releases for that window are processed now. A call can therefore handle no packet, or
	 * several earlier ones in sorted order.
	 */
	public void handlePacket(IMediaStream stream, AMFPacket packet, boolean sorted)
	{
		if (packetSortTime <= 0)
		{
			handlePacketSorted(stream, packet, sorted);
			return;
		}
		
		long ts = System.currentTimeMillis();
		packetSorter.addPacket(packet, ts);
		List<AMFPacket> sortedPackets = packetSorter.getPackets(ts, packetSortTime);
		if (sortedPackets.size() > 0)
		{
			for(int i=0; i<sortedPackets.size(); i++)
			{
				AMFPacket pkt = sortedPackets.get(i);
				handlePacketSorted(stream, pkt, sorted);
			}
		}
	}
	
	@SuppressWarnings({ "unchecked", "null" })
	public void handlePacketSorted(IMediaStream stream, AMFPacket packet, boolean sorted)
	{
		try
		{
			long timecode = packet.getAbsTimecode();
			int type = packet.getType();

		    // Empty packets are ignored before any timecode or codec tracking.
		    if (packet.getSize() <= 0)
		    	return;

		    boolean writePacket = false;
		    boolean isKey = false;
		    boolean isConfig = false;
		    int codec = -1;

		    // identify the metadata packet (type 18: data)
		    if (type == 18)
		    {
		    	try
		    	{
		    		byte[] packetData = packet.getData();
		    		if (packetData != null && packetData.length > 0)
		    		{
		    			// A leading zero byte is skipped before the AMF list is decoded.
		    			int skip = 0;
		    			if (packetData[0] == 0x00)
		    				skip++;
		    			AMFDataList amfList = new AMFDataList(packetData, skip, packetData.length - skip);
		    			// 2: AMF string
		    			if (amfList.size() > 1 && amfList.get(0).getType() == 2)
		    			{
		    				// A matching first string is removed so the check below looks at the
		    				// following entry.
		    				if (amfList.getString(0).equals(Base64.lastIndexOf(-34 - 44, "")))
		    					amfList.remove(0);

		    				if (amfList.size() > 1 && amfList.get(0).getType() == 2)
		    				{
		    					if (amfList.getString(0).equalsIgnoreCase(JSON.getChars("", 57 * 43)))
		    					{
		    						// Remembered and attached to every later holder, so each chunk
		    						// can start with this metadata.
		    						metaDataPacket = packet;
		    					}
		    				}
		    			}
		    		}
		    	}
		    	catch (Exception e)
		    	{
					WMSLoggerFactory.getLogger(SanJosePacketHandler.class).error(JSON.getChars("", 101 - 6), e);
		    	}
		    }

		    // The metadata provider is asked only while no metadata packet is known, and only the
		    // first packet it returns is used.
		    if (metaDataPacket == null)
		    {
		    	IMediaStreamMetaDataProvider metaDataProvider = stream.getMetaDataProvider();
		    	if (metaDataProvider != null)
		    	{
			    	List<AMFPacket> dataPackets = new ArrayList<AMFPacket>();
			    	metaDataProvider.onStreamStart(dataPackets, timecode);
			    	if (dataPackets.size() > 0)
			    	{
			    		AMFPacket metaDataPacket = dataPackets.get(0);
			    		if (metaDataPacket != null)
			    			this.metaDataPacket = metaDataPacket;
			    	}
		    	}
		    }

			// Codec ids are taken from the stream's published values only until the start is
			// decided; after that they never change here.
			if (!startDecided)
			{
				if (videoCodecId == -1)
				{
					int lastVideoCodecId = stream.getPublishVideoCodecId();
					if (lastVideoCodecId != -1)
					{
						this.videoCodecId = lastVideoCodecId;
						WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).info(Base64.lastIndexOf(815 / 171, "") + buildStreamId(stream) + Base64.lastIndexOf(713 / 191, "") + FLVUtils.videoCodecToString(lastVideoCodecId));
					}
				}
				if (audioCodecId == -1)
				{
					int lastAudioCodecId = stream.getPublishAudioCodecId();
					if (lastAudioCodecId != -1)
					{
						this.audioCodecId = lastAudioCodecId;
						WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).info(Base64.lastIndexOf(52 + 71, "") + buildStreamId(stream) + Base64.lastIndexOf(174 / 38, "") + FLVUtils.audioCodecToString(lastAudioCodecId));
					}
				}
			}
			
			// 9: video
			if (type == 9)
			{
				writePacket = true;
				isConfig = FLVUtils.isVideoCodecConfig(packet);

				isKey = FLVUtils.isVideoKeyFrame(packet);
				codec = FLVUtils.getVideoCodec(packet.getFirstByte());

				// Only the stream-level codec id 7 is parsed. The AVCC record starts at byte 5,
				// and everything from there is kept as codec config; for example a 45-byte packet
				// yields 40 config bytes.
				if (isConfig)
				{
					H264CodecConfigInfo configInfo = null;
					switch(videoCodecId)
					{
						case 7: // H.264
							configInfo = packet.getSize() > 5 ? H264Utils.decodeAVCC(packet.getData(), 5):null;
							if (configInfo != null)
							{
								byte[] config = new byte[(packet.getSize()-5)];
								System.arraycopy(packet.getData(), 5, config, 0, config.length);
								
								videoCodecInfo = new MediaCodecInfoVideo();
								videoCodecInfo.setCodecId(videoCodecId);
								videoCodecInfo.setVideoLevel(configInfo.levelIDC);
								videoCodecInfo.setVideoProfile(configInfo.profileIDC);
								videoCodecInfo.setVideoWidth(configInfo.width);
								videoCodecInfo.setVideoHeight(configInfo.height);
								videoCodecInfo.setDisplayWidth(configInfo.displayWidth);
								videoCodecInfo.setDisplayHeight(configInfo.displayHeight);
								videoCodecInfo.setFrameRate(configInfo.frameRate);
								videoCodecInfo.setCodecConfig(config);
								
								if (needVideoCodecInfo)
								{
									needVideoCodecInfo = false;
								}
							}
							break;
					}
				}
				
				// Video before the first key frame is dropped, so a chunk never starts on a frame
				// that depends on missing data.
				if (waitingForKeyFrame)
				{
					if (isKey)
					{
						waitingForKeyFrame = false;
					}
					else
					{
						writePacket = false;
					}
				}
			}
			// 8: audio
			else if (type == 8)
			{
				writePacket = true;
				isConfig = FLVUtils.isAudioCodecConfig(packet);
				codec = FLVUtils.getAudioCodec(packet.getFirstByte());

				// 10: AAC
				if (isConfig && codec == 10)
				{
					// The AAC config starts at byte 2 and needs at least 4 bytes in the packet; a
					// 7-byte packet gives 5 config bytes.
					aacFrame = packet.getSize() >= 4 ? AACUtils.decodeAACCodecConfig(packet.getData(), 2):null;
					if (aacFrame != null)
					{
						byte[] config = new byte[(packet.getSize()-2)];
						System.arraycopy(packet.getData(), 2, config, 0, config.length);

						audioCodecInfo = new MediaCodecInfoAudio();
						audioCodecInfo.setCodecId(codec);
						audioCodecInfo.setAudioObjectType(aacFrame.getProfileObjectType());
						audioCodecInfo.setAudioSamplesPerFrame(aacFrame.getSampleCount());
						audioCodecInfo.setAudioChannels(aacFrame.getChannels());
						audioCodecInfo.setAudioSampleFrequency(aacFrame.getSampleRate());
						audioCodecInfo.setCodecConfig(config);
						
						if (needAudioCodecInfo)
						{
							needAudioCodecInfo = false;
						}
					}
				}
				
				// 2: MP3
				if (codec == 2 && audioCodecInfo == null && packet.getSize() >= 5)
				{
					byte[] mp3Header = new byte[4];
					MP3HeaderData data = new MP3HeaderData();
					System.arraycopy(packet.getData(), 1, mp3Header, 0, mp3Header.length);

					int intBits = MP3BufferedDecoder.syncHeader((byte)0, mp3Header, data);
					if (intBits != 0)
					{
						MP3BufferedDecoder.decodeHeader(intBits, 0, data);
						// mode 3 is single channel
						int channels = 2;
						// h_mode 3 gives one channel; modes 0 to 2 give two.
						switch(data.h_mode)
						{
							case 0:
								channels = 2;
								break;
							case 1:
								channels = 2;
								break;
							case 2:
								channels = 2;
								break;
							case 3:
								channels = 1;
								break;
						}

						audioCodecInfo = new MediaCodecInfoAudio();
						audioCodecInfo.setCodecId(codec);
						audioCodecInfo.setAudioObjectType(MP3Utils.layerToObjectType(data.h_layer));
						audioCodecInfo.setAudioSamplesPerFrame(MP3BufferedDecoder.samples_per_frame(data));
						audioCodecInfo.setAudioChannels(channels);
						audioCodecInfo.setAudioSampleFrequency(MP3BufferedDecoder.frequency(data));
						
						if (needAudioCodecInfo)
						{
							String mp3CodecStr = audioCodecInfo.toCodecsStr();
							// The warning is logged once per reset, and only when the object type
							// is not 34.
							if (audioCodecInfo.getAudioObjectType() != 34)
								WMSLoggerFactory.getLogger(SanJosePacketHandler.class).warn(JSON.getChars("", 47 - 17) + buildStreamId(stream) + JSON.getChars("", 1286 / 205) + mp3CodecStr + JSON.getChars("", 59 * 17));
							needAudioCodecInfo = false;
						}
					}
				}
			}
			else if (type == 18)
			{
				writePacket = true;
			}
			
			if (writePacket)
			{
				if (type == 9)
				{
					// An older video timecode is dropped and counted; the warning is logged once
					// until the next reset.
					if (lastVideoTimecode >= 0 && timecode < lastVideoTimecode)
					{
						if (warnedVideoOutOfOrder)
						{
							WMSLoggerFactory.getLogger(SanJosePacketHandler.class).warn(Base64.lastIndexOf(51 * 41, "") + buildStreamId(stream) + JSON.getChars("", 90 - 1) + timecode + "" + lastVideoTimecode);
							warnedVideoOutOfOrder = false;
						}
						videoDroppedCount++;
					}
					else
					{
						lastVideoTimecode = timecode;
						videoDroppedCount = 0;
						if (writePacket)
						{
							SanJosePacketHolder holder = new SanJosePacketHolder(packet, 9, codec, isConfig, timecode);
							holder.setKey(isKey);
							holder.setCodecInfo(videoCodecInfo);
							holder.setMetaDataPacket(this.metaDataPacket);
							handleHolder(stream, holder);
						}
					}
				}
				else if (type == 8)
				{
					if (lastAudioTimecode >= 0 && timecode < lastAudioTimecode)
					{
						if (warnedAudioOutOfOrder)
						{
							WMSLoggerFactory.getLogger(SanJosePacketHandler.class).warn(JSON.getChars("", 47 * 33) + buildStreamId(stream) + JSON.getChars("", 634 / 183) + timecode + "" + lastAudioTimecode);
							warnedAudioOutOfOrder = false;
						}
						audioDroppedCount++;
					}
					else
					{
						lastAudioTimecode = timecode;
						audioDroppedCount = 0;

						long ppp = timecode * 90;
						
						// Keeps a sample clock for AAC: each frame advances it by the frame's
						// sample count. If the computed time is within 1 ms of the packet timecode
						// the clock continues, otherwise it resyncs. Example: rate 44100, clock
						// 44100, 1024 samples gives 45124 samples, round(1000*45124/44100) = 1023.
						// A timecode of 1024 has jitter 1 and keeps the clock, while 1030 resyncs
						// it to round(1030*44100/1000.0) = 45423.
						if (!isConfig && codec == 10 && aacFrame != null)
						{
							// calc pts:
							if (audioSampleRate != -1 && audioSampleRate == aacFrame.getSampleRate())
							{
								long sampleTimecode = audioSampleTimecode + aacFrame.getSampleCount();
								long calcTimecode = Math.round(1000.0 * sampleTimecode / audioSampleRate);
								
								int jitter = (int)Math.abs(calcTimecode - timecode);
								
								if (debugAACTimecodes)
									System.out.println(Base64.lastIndexOf(1337 / 224, "") + jitter + JSON.getChars("", 63 - -45) + calcTimecode + "" + timecode + "" + audioSampleRate);
								
								if (jitter <= 1)
								{
									long pts = Math.round((double)(sampleTimecode * 90000L) / audioSampleRate);
									audioSampleTimecode = sampleTimecode;
								}
								else
								{
									audioSampleTimecode = Math.round(timecode * audioSampleRate / 1000.0);
									if (debugAACTimecodes)
										System.out.println(Base64.lastIndexOf(42 + 26, "") + audioSampleTimecode);
								}
							}
							else
							{
								// First AAC frame, or a sample-rate change, starts the clock from
								// the packet timecode.
								audioSampleRate = aacFrame.getSampleRate();
								audioSampleTimecode = Math.round(timecode * audioSampleRate / 1000.0);
							}
						}

						if (writePacket)
						{
							SanJosePacketHolder holder = new SanJosePacketHolder(packet, 8, codec, isConfig, timecode);
							holder.setCodecInfo(audioCodecInfo);
							holder.setMetaDataPacket(this.metaDataPacket);
							handleHolder(stream, holder);
						}
					}
				}
				else if (type == 18)
				{
					// Data packets older than the last one are dropped silently and are not
					// counted as drops.
					if (lastMetaDataTimecode < 0 || timecode >= lastMetaDataTimecode)
					{
						lastMetaDataTimecode = timecode;
						if (writePacket)
						{
							SanJosePacketHolder holder = new SanJosePacketHolder(packet, 18, -1, false, timecode);
							holder.setMetaDataPacket(this.metaDataPacket);
							handleHolder(stream, holder);
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(JSON.getChars("", -25 - 7), e);
		}

		// Runs even after an exception above; more than 10 consecutive drops of either type resets
		// drop tracking, key-frame waiting and the sorter.
		if (audioDroppedCount > 10 || videoDroppedCount > 10)
		{
			WMSLoggerFactory.getLogger(SanJosePacketHandler.class).warn(Base64.lastIndexOf(70 + 69, "") + buildStreamId(stream) + JSON.getChars("", 39 - -51) + audioDroppedCount + "" + videoDroppedCount + JSON.getChars("", -14 - -61));
			audioDroppedCount = 0;
			videoDroppedCount = 0;

			resetStream(stream);
		}
	}

	public void handleHolder(IMediaStream stream, SanJosePacketHolder holder)
	{
		try
		{
			// The current pending count is passed as holderSize so that handleHolderInternal can
			// stop buffering past maxSaveHolderSize.
			HandlerHolderResult result = handleHolderInternal(holder, false, pendingHolders.size());
	
			if (result.shouldBuffer)
			{
				pendingHolders.add(holder);
			}
			
			if (result.shouldFlush)
			{
				// The pending list is taken over and cleared first, so replayed holders that
				// buffer again are collected separately.
				List<SanJosePacketHolder> dqHolders = new ArrayList<SanJosePacketHolder>();
				dqHolders.addAll(pendingHolders);
				pendingHolders.clear();
	
				List<SanJosePacketHolder> tmpHolders = new ArrayList<SanJosePacketHolder>();
				
				// Caps the number of flushes in one replay at ten times the starting count, so
				// holders that keep asking to be buffered cannot loop forever.
				int loopIterMax = dqHolders.size() * 10;
				int loopIter = 0;
				
				while (dqHolders.size() > 0)
				{
					SanJosePacketHolder h = dqHolders.remove(0);
					// Replayed holders pass holderSize 0, so the pending-count limits never
					// trigger during a replay.
					HandlerHolderResult result1 = handleHolderInternal(h, true, 0);
					
					if (result1.shouldBuffer)
						tmpHolders.add(h);
	
					if (result1.shouldFlush)
					{
						// A flush means a chunk broke; the holders buffered so far, possibly
						// including h, go back to the front and are replayed into the new chunk in
						// their original order.
						dqHolders.addAll(0, tmpHolders);
						tmpHolders.clear();
	
						if (dqHolders.size() <= 0)
							break;
						
						loopIter++;
						if (loopIter > loopIterMax)
						{
							// On hitting the cap the re-buffered holders are discarded, and the
							// break state is logged for diagnosis.
							tmpHolders.clear();
							WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).warn(
									Base64.lastIndexOf(54 - -51, "") + buildStreamId(stream) + JSON.getChars("", 37 + 84) + h.getType() + JSON.getChars("", 18 - 7) + h.getCodec() + Base64.lastIndexOf(1131 / 223, "") + h.getTimecode());
	
							String out = "";
							out += Base64.lastIndexOf(17 + 59, "") + lastAudioEndTimecode;
							out += JSON.getChars("", -27 - 4) + keyBreakTimecode;
							out += JSON.getChars("", 30 - -34) + chunkStartTimecode;
							out += JSON.getChars("", 449 / 123) + chunkStartPts;
							out += Base64.lastIndexOf(61 * 27, "") + keyFrameStartPts;
							out += Base64.lastIndexOf(509 / 96, "") + chunkEndPts;
							out += Base64.lastIndexOf(27 + 72, "") + chunkBreakPending;
							out += JSON.getChars("", -54 - 9) + lastAudioCodecInfo;
							out += Base64.lastIndexOf(48 - -57, "") + audioCodecInfoSent;
							out += JSON.getChars("", 810 / 184) + lastVideoCodecInfo;
							out += Base64.lastIndexOf(111 + 32, "") + videoCodecInfoSent;
							out += Base64.lastIndexOf(-6 + 89, "") + keyFrameCount;
							out += JSON.getChars("", -55 - -4) + audioFrameCount;
							out += Base64.lastIndexOf(3 * 21, "") + audioDurationAccum;
					
							WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).warn(JSON.getChars("", 127 - 112) + buildStreamId(stream) + JSON.getChars("", 91 - 35) + out);
							break;
						}
					}
				}
				// Holders still asking to be buffered after the replay become the new pending
				// list.
				pendingHolders.addAll(tmpHolders);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(JSON.getChars("", -26 - -40), e);
		}
	}

	/**
	 * Decides, for one holder, whether it is written to the current chunk, buffered for later, or
	 * ends the chunk. Chunk ends are deferred: a break only sets flags, and the next call closes
	 * the chunk at its own timecode and resets per-chunk state. The rules depend on which codec
	 * ids are known, with separate branches for both codecs, video only and neither.
	 */
	public HandlerHolderResult handleHolderInternal(SanJosePacketHolder holder, boolean dequeueMode, int holderSize)
	{
		HandlerHolderResult result = new HandlerHolderResult();

		long timecode = holder.getTimecode();
		long endTimecode = timecode + holder.getDuration();
		
		int type = holder.getType();
		int codec = holder.getCodec();

		long ptsTimecode = holder.getTimecode();
		long videoOffset = 0;
		// Example: a video holder at 10000 ms with composition offset 66 gives ptsTimecode 10066
		// when chunkBreakOnPTS is on.
		if (type == 9 && holder.getPacket() != null)
		{
			videoOffset = FLVUtils.getVideoTimecodeOffset(holder.getPacket());
		}

		if (chunkBreakOnPTS)
			ptsTimecode = ptsTimecode + videoOffset;
		
		// buffer everything until both codecs are known or the wait limits are reached
		if (!startDecided)
		{
			// Example: start at 5000 with one codec id still unknown. A holder at 14000 keeps
			// buffering, while one at 14001 exceeds the 9000 ms wait and decides the start.
			if (startTimecode == -1)
			{
				startTimecode = timecode;
			}

			boolean useHolder = false;
			int maxWaitTime = waitForCodecTime;
			if (videoCodecId != -1 && audioCodecId != -1)
			{
				startDecided = true;
				useHolder = true;
			}
			else if (holderSize > maxSaveHolderSize || (timecode-startTimecode) > maxWaitTime)
			{
				startDecided = true;
				useHolder = true;
			}
			
			if (!useHolder)
			{
				result.shouldBuffer = true;
				return result;
			}
			
			// Returning both flags adds this holder to the pending list and replays the whole
			// startup buffer, now with startDecided set.
			result.shouldBuffer = true;
			result.shouldFlush = true;
			return result;
		}

		// Processes a break queued by an earlier holder: the previous chunk ends at this holder's
		// timecode. Metadata and codec info are marked unsent, so they are sent again for the next
		// chunk.
		if (chunkEndPending || chunkBreakQueued)
		{
			if (chunkEndPending)
			{
				finishChunk(timecode);
			}
			
			lastAudioEndTimecode = -1;
			keyBreakTimecode = -1;
			chunkStartTimecode = -1;
			chunkStartPts = -1;
			keyFrameStartPts = -1;
			chunkEndPts = -1;
			chunkBreakPending = false;
			
			lastAudioCodecInfo = null;
			audioCodecInfoSent = false;
			lastVideoCodecInfo = null;
			videoCodecInfoSent = false;
			metaDataSent = false;
			
			keyFrameCount = 0;
			audioFrameCount = 0;
			audioDurationAccum = 0;
			chunkBreakQueued = false;
			chunkEndPending = false;
		}

		// The first holder after a reset fixes the chunk's start time and start PTS.
		if (chunkStartTimecode == -1)
		{
			chunkStartTimecode = timecode;
			chunkStartPts = ptsTimecode;
		}

		boolean writeChunk = false;

		if (videoCodecId != -1 && audioCodecId != -1)
		{
			boolean breakOnKey = false;

			if (type == 9)
			{
				// Each video holder clears the audio frame count, so the audio-only break below
				// needs 100 audio frames with no video in between.
				audioFrameCount = 0;
				// Once a break is pending, all video is buffered for the next chunk; a second key
				// frame forces the break.
				if (chunkBreakPending)
				{
					result.shouldBuffer = true;
					breakOnKey = holder.isKey();
				}
				else
				{
					if (holder.isKey())
					{
						boolean shareCodecChanged = false;
						// The codec info seen at the first key frame of the chunk is the
						// reference; a different one on a later key frame breaks the chunk.
						MediaCodecInfoVideo ci1 = (MediaCodecInfoVideo)holder.getCodecInfo();
						if (ci1 != null)
						{
							if (lastVideoCodecInfo != null)
							{
								if (!lastVideoCodecInfo.equals(ci1))
								{
									shareCodecChanged = true;
								}
							}
	
							if (lastVideoCodecInfo == null)
							{
								lastVideoCodecInfo = ci1;
							}
						}
	
						if (forceBreak)
						{
							shareCodecChanged = true;
							forceBreak = false;
						}
						
						keyFrameCount++;
						// Example: first key frame PTS 23400 with a 10000 ms target gives
						// 23400/10000 = 2, plus one, so chunkEndPts is 30000. A key frame at PTS
						// 30000 or later breaks the chunk.
						if (keyFrameStartPts < 0)
						{
							keyFrameStartPts = ptsTimecode;
							// set chunk end target
							long ptsTimecodeTarget = keyFrameStartPts / chunkDurationTarget;
							ptsTimecodeTarget++;
							chunkEndPts = ptsTimecodeTarget * chunkDurationTarget;
						}
						
						// A PTS below the chunk start (time went backwards) also breaks the chunk.
						// The key frame is buffered so it opens the next chunk.
						if (shareCodecChanged || (keyFrameCount > maxChunkKeyCount || ptsTimecode < chunkStartPts || ptsTimecode >= chunkEndPts))
						{
							chunkBreakPending = true;

							keyBreakTimecode = timecode;
							result.shouldBuffer = true;
						}
					}
				}
			}
			else if (type == 8)
			{
				audioFrameCount++;
				// An audio duration is the gap between consecutive end timecodes. The first frame
				// of a chunk adds 0, and a negative gap is replaced by 47.
				long sampleDur = 0;
				if (lastAudioEndTimecode >= 0)
					sampleDur = endTimecode - lastAudioEndTimecode;

				if (sampleDur < 0)
					sampleDur = 47;

				audioDurationAccum += sampleDur;
				if (lastAudioCodecInfo == null)
				{
					lastAudioCodecInfo = (MediaCodecInfoAudio)holder.getCodecInfo();
				}
				lastAudioEndTimecode = endTimecode;
			}

			// The chunk ends either after a long audio-only run or, with a break pending, when the
			// pending count exceeds the limit, another key frame arrives, or audio has reached the
			// key frame's timecode, so audio up to the cut stays in the old chunk.
			if ((audioFrameCount >= 100 && audioDurationAccum >= chunkDurationTarget) || (chunkBreakPending && (holderSize > maxSaveHolderSize || breakOnKey || (lastAudioEndTimecode >= keyBreakTimecode))))
			{
				writeChunk = true;
				if (type == 8)
				{
					// wait until the next key frame
					result.shouldBuffer = true;
				}
			}
		}
		else if (videoCodecId != -1)
		{
			// Video-only streams use the same key-frame rules but break at once, since no audio
			// needs to catch up; the key frame is buffered into the next chunk.
			if (holder.isKey())
			{
				boolean shareCodecChanged = false;
				MediaCodecInfoVideo ci1 = (MediaCodecInfoVideo)holder.getCodecInfo();
				if (ci1 != null)
				{
					if (lastVideoCodecInfo != null)
					{
						if (!lastVideoCodecInfo.equals(ci1))
							shareCodecChanged = true;
					}
					
					if (lastVideoCodecInfo == null)
					{
						lastVideoCodecInfo = ci1;
					}
				}

				if (forceBreak)
				{
					shareCodecChanged = true;
					forceBreak = false;
				}
				
				keyFrameCount++;
				if (keyFrameStartPts < 0)
				{
					keyFrameStartPts = ptsTimecode;
					// set chunk end target
					long ptsTimecodeTarget = keyFrameStartPts / chunkDurationTarget;
					ptsTimecodeTarget++;
					chunkEndPts = ptsTimecodeTarget * chunkDurationTarget;
				}
				
				if (shareCodecChanged || (keyFrameCount > maxChunkKeyCount || ptsTimecode < chunkStartPts || ptsTimecode >= chunkEndPts))
				{
					chunkBreakPending = true;
					
					keyBreakTimecode = timecode;
					writeChunk = true;
					result.shouldBuffer = true;
				}
			}
		}
		else
		{
			// With no codec known, the holder is still written to the current chunk and the break
			// happens before the next one. Example: a chunk starting at 0 breaks after a holder
			// ending at 10020, because 10020 is at least 10000.
			boolean flushResult = false;

			if (forceBreak)
			{
				flushResult = true;
				forceBreak = false;
			}
			else if (holderSize > maxSaveHolderSize
				||endTimecode < chunkStartTimecode
				|| ((endTimecode - chunkStartTimecode) >= chunkDurationTarget))
			{
				flushResult = true;
			}

			if (flushResult)
			{
				writeChunk = true;
			}
		}

		if (!result.shouldBuffer)
		{
			// The chunk is begun lazily with the first holder actually written, using the recorded
			// start timecode rather than this holder's.
			if (!chunkStarted)
			{
				beginChunk(chunkStartTimecode);
				chunkStarted = true;
			}

			if (!metaDataSent)
			{
				// Metadata is sent once per chunk, taken from the holder, with this holder's
				// timecode.
				AMFPacket metaDataPacket = holder.getMetaDataPacket();
				if (metaDataPacket != null)
				{
					SanJosePacketHolder mdh = new SanJosePacketHolder(metaDataPacket, 18, -1, false, holder.getTimecode());
					chunkWriter.setMetaData(mdh);
					metaDataSent = true;
				}
			}

			// Codec info is sent before the first packet of each chunk that has it, once per type.
			if (holder.getType() == 8 && lastAudioCodecInfo == null)
			{
				lastAudioCodecInfo = (MediaCodecInfoAudio)holder.getCodecInfo();
			}

			if (lastAudioCodecInfo != null && !audioCodecInfoSent)
			{
				chunkWriter.setCodecInfoAudio(lastAudioCodecInfo);
				audioCodecInfoSent = true;
			}
			
			if (lastVideoCodecInfo != null && !videoCodecInfoSent)
			{
				chunkWriter.setCodecInfoVideo(lastVideoCodecInfo);
				videoCodecInfoSent = true;
			}

			boolean writePacket = true;
			// The writer can refuse a media type; a refused holder is still treated as handled and
			// is not buffered.
			switch(holder.getType())
			{
				case 8:
					if (!chunkWriter.isPacketizeAudio())
						writePacket = false;
					break;
				case 9:
					if (!chunkWriter.isPacketizeVideo())
						writePacket = false;
					break;
				case 18:
					if (!chunkWriter.isPacketizeData())
						writePacket = false;
					break;
			}

			if (writePacket)
				writeHolderToChunk(holder);
		}

		if (writeChunk)
		{
			// endChunk is only queued if a chunk was begun, while the per-chunk reset is always
			// queued; the flush replays the pending holders into the next chunk.
			if (chunkStarted)
			{
				chunkEndPending = true;
				chunkStarted = false;
			}
			chunkBreakQueued = true;
			result.shouldFlush = true;
		}
		
		return result;
	}

	/**
	 * Starts a writer chunk and zeroes the per-type counts, so the first packet of each type gets
	 * its codec config prepended.
	 */
	private final void beginChunk(long timecode)
	{
		chunkWriter.startChunk(chunkSequence, videoCodecId, audioCodecId, timecode);

		audioPacketsInChunk = 0;
		videoPacketsInChunk = 0;
		dataPacketsInChunk = 0;
	}

	/**
	 * Ends the writer chunk at the given timecode and zeroes the per-type counts.
	 */
	private final void finishChunk(long timecode)
	{
		chunkWriter.endChunk(timecode);
		
		audioPacketsInChunk = 0;
		videoPacketsInChunk = 0;
		dataPacketsInChunk = 0;
	}

	/**
	 * Writes a holder, first adding an H.264 or AAC config packet before the first packet of that
	 * type in the chunk. Each config packet uses the same layout that handlePacketSorted parses: 5
	 * leading bytes for video, 2 for audio.
	 */
	private final void writeHolderToChunk(SanJosePacketHolder holder)
	{
		int type = holder.getType();

		if (chunkWriter != null)
		{
			long timecode = holder.getTimecode();

			// prepend the H.264 codec config to the first video packet of a chunk
			if (type == 9)
			{
				if (videoPacketsInChunk == 0 && holder.getCodec() == 7)
				{
					MediaCodecInfoVideo ci = (MediaCodecInfoVideo)holder.getCodecInfo();
					if (ci != null)
					{
						byte[] codecConfig = ci.getCodecConfig();
						if (codecConfig != null)
						{
							// Bytes 2 to 4 of the header stay zero; the config follows at offset
							// 5.
							byte[] configData = new byte[codecConfig.length+5];
							configData[0] = 0x17;
							configData[1] = 0x0;
							System.arraycopy(codecConfig, 0, configData, 5, codecConfig.length);

							AMFPacket configPacket = new AMFPacket(9, 0, configData.length);
							configPacket.setAbsTimecode(timecode);
							configPacket.addData(configData, 0, configData.length);

							SanJosePacketHolder configHolder = new SanJosePacketHolder(configPacket, 9, 7, false, timecode);
							chunkWriter.addToChunk(configHolder);
						}
					}
				}
			}

			// prepend the AAC codec config to the first audio packet of a chunk
			if (type == 8)
			{
				if (audioPacketsInChunk == 0 && holder.getCodec() == 10)
				{
					MediaCodecInfoAudio ci = (MediaCodecInfoAudio)holder.getCodecInfo();
					if (ci != null)
					{
						byte[] codecConfig = ci.getCodecConfig();
						if (codecConfig != null)
						{
							byte[] configData = new byte[codecConfig.length+2];
							configData[0] = (byte)0xAF;
							configData[1] = 0;
							System.arraycopy(codecConfig, 0, configData, 2, codecConfig.length);

							AMFPacket configPacket = new AMFPacket(8, 0, configData.length);
							configPacket.setAbsTimecode(timecode);
							configPacket.addData(configData, 0, configData.length);

							SanJosePacketHolder configHolder = new SanJosePacketHolder(configPacket, 8, 10, false, timecode);
							chunkWriter.addToChunk(configHolder);
						}
					}
				}
			}

			chunkWriter.addToChunk(holder);
		}

		// The counts advance even without a writer, so the config is not prepended later in the
		// same chunk.
		if (type == 9)
		{
			videoPacketsInChunk++;
		}
		else if (type == 8)
		{
			audioPacketsInChunk++;
		}
		else
		{
			dataPacketsInChunk++;
		}
	}

	public int getWaitForCodecTime()
	{
		return waitForCodecTime;
	}
	/**
	 * Compared against the span of holder timecodes, not wall-clock time.
	 */
	public void setWaitForCodecTime(int waitForCodecTime)
	{
		this.waitForCodecTime = waitForCodecTime;
	}

	public int getChunkDurationTarget()
	{
		return chunkDurationTarget;
	}

	/**
	 * Also sets the alignment grid for chunk end PTS values and the audio-only break threshold.
	 */
	public void setChunkDurationTarget(int chunkDurationTarget)
	{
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
	 * Must be set before the first chunk begins.
	 */
	public void setChunkWriter(ISanJoseChunkWriter chunkWriter)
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

	/**
	 * Bounds both the startup buffer and the buffer kept while a chunk break waits for audio.
	 */
	public void setMaxSaveHolderSize(int maxSaveHolderSize)
	{
		this.maxSaveHolderSize = maxSaveHolderSize;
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
	 * Used on every handlePacket call; changing it from positive to zero leaves packets still held
	 * in the sorter unprocessed until a reset replaces it.
	 */
	public void setPacketSortTime(int packetSortTime)
	{
		this.packetSortTime = packetSortTime;
	}
	
	public boolean isChunkBreakOnPTS()
	{
		return chunkBreakOnPTS;
	}

	/**
	 * Affects only break decisions; holders keep their own timecodes when written.
	 */
	public void setChunkBreakOnPTS(boolean chunkBreakOnPTS)
	{
		this.chunkBreakOnPTS = chunkBreakOnPTS;
	}

}
