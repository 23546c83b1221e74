/*
 * Turns a live stream's FLV-style AMF packets into Smooth Streaming fragments. Audio (AAC, MP3,
 * AC3) and H.264 video packets are parsed for codec setup and given timecodes in 100-nanosecond
 * units (milliseconds times 10000). They are then grouped into pending fragments, and timed
 * data-track text becomes fragments of its own. handlePacket can reorder packets through a
 * LiveReceiverPacketSorter, then passes each one to handlePacketSorted, which opens fragments on
 * the packetizer, hands it every media packet, and closes a fragment at a video key frame or an
 * audio duration limit. Closed fragments wait until readAheadSize later fragments exist, because
 * each MP4 moof/mdat header carries the start times and durations of the fragments that follow.
 * init must run before startStream, whose reset clears fragments on the packetizer.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer;

import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.PacketFragment;
import com.lanteza.util.PacketFragmentList;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.drm.playready.PlayReadyEncryptionResult;
import com.lanteza.wms.drm.playready.PlayReadyEncryptor;
import com.lanteza.wms.drm.playready.PlayReadySampleData;
import com.lanteza.wms.drm.playready.PlayReadyUtils;
import com.lanteza.wms.dvr.impl.DvrPacketHandler;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.ac3.AC3Frame;
import com.lanteza.wms.media.ac3.AC3Utils;
import com.lanteza.wms.media.h264.H264CodecConfigInfo;
import com.lanteza.wms.media.h264.H264CodecConfigParts;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.mp3.MP3Utils;
import com.lanteza.wms.media.mp4.fragment.IMP4MediaPacket;
import com.lanteza.wms.media.mp4.fragment.MP4FragmentWriter;
import com.lanteza.wms.media.mp4.fragment.MP4FragmentWriterContext;
import com.lanteza.wms.media.mp4.fragment.MP4FragmentWriterMedia;
import com.lanteza.wms.media.mp4.fragment.MP4TextTrackFragmentWriter;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.live.LiveReceiverPacketSorter;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javazoom.jl.decoder.buffered.MP3BufferedDecoder;
import javazoom.jl.decoder.buffered.MP3HeaderData;

public class SmoothStreamingPacketHandler
{
	/**
	 * AVC parameter sets, taken from the stream's sequence header or fetched from the stream's
	 * stored codec config packet; while this is null, no video frame is packaged.
	 */
	protected H264CodecConfigParts h264CodecConfigPart = null;
	/**
	 * Decoded AVCC details that supply picture size and the NAL length-prefix size used to
	 * normalise frames to 4-byte prefixes.
	 */
	protected H264CodecConfigInfo h264CodecConfigInfo = null;
	/**
	 * Audio description filled from the AAC config or the first MP3/AC3 frame; its wave format
	 * stays null until then, and audio is not packaged before that.
	 */
	protected SmoothStreamingMediaInfoAudio mediaInfoAudio = new SmoothStreamingMediaInfoAudio();
	/**
	 * Samples per audio frame from the codec header; -1 until known, which disables timecode
	 * smoothing.
	 */
	protected int audioSamplesPerFrame = -1;
	protected SmoothStreamingMediaInfoVideo mediaInfoVideo = new SmoothStreamingMediaInfoVideo();
	
	/**
	 * Fragment currently being filled; null between closing one fragment and receiving the next
	 * accepted packet.
	 */
	protected SmoothStreamingPendingFragment pendingVideoFragment = null;
	protected SmoothStreamingPendingFragment pendingAudioFragment = null;
	/**
	 * Closed fragments whose headers cannot be written yet; each stays until readAheadSize newer
	 * fragments follow it.
	 */
	protected List<SmoothStreamingPendingFragment> pendingVideoFragments = new ArrayList<SmoothStreamingPendingFragment>();
	protected List<SmoothStreamingPendingFragment> pendingAudioFragments = new ArrayList<SmoothStreamingPendingFragment>();

	/**
	 * True after startStream until the first video key frame, so every video fragment begins with
	 * a key frame.
	 */
	protected boolean waitingForKeyFrame = true;
	/**
	 * Last accepted audio timecode in 100 ns units, or -1 when none; a packet below it is dropped
	 * and counted as backwards.
	 */
	protected long lastAdjAudioTimecode = -1;
	protected long lastAdjVideoTimecode = -1;
	/**
	 * One-shot warning flags; the timecode ones are re-armed by resetStream, while the codec one
	 * is re-armed only by startStream.
	 */
	protected boolean lastAdjAudioTimecodeWarning = true;
	protected boolean lastAdjVideoTimecodeWarning = true;
	protected boolean lastAudioCodecWarning = true;
	
	/**
	 * Consecutive backwards packets per track; above 10 the handler calls resetStream.
	 */
	protected int lastAdjAudioTimecodeBackwardsCount = 0;
	protected int lastAdjVideoTimecodeBackwardsCount = 0;
	/**
	 * Becomes true on the first H.264 frame and switches audio fragmenting to follow video key
	 * frames when alignAudioWithVideo is set.
	 */
	protected boolean videoExists = false;
	/**
	 * Set by a video key frame and cleared when an audio fragment is closed, so each key frame
	 * triggers at most one audio split.
	 */
	protected boolean videoHitKeyFrame = false;
	/**
	 * Counts key frames that did not split a video fragment because it was still shorter than the
	 * minimum; reset whenever a split happens.
	 */
	protected int videoMinDurationSkipBreakCount = 0;
	
	protected LiveStreamPacketizerSmoothStreaming smoothStreamingPacketizer = null;
	
	protected PlayReadyEncryptor playReadyEncryptorAudio = null;
	protected PlayReadyEncryptor playReadyEncryptorVideo = null;
	
	/**
	 * Durations of the first three video fragments after a reset, which are logged once as
	 * seconds.
	 */
	protected long[] fragmentDurations = new long[3];
	protected int fragmentDurationIndex = 0;
	/**
	 * Holds packets back for packetSortTime so they can be reordered; replaced with an empty
	 * sorter on every reset.
	 */
	protected LiveReceiverPacketSorter packetSorter = new LiveReceiverPacketSorter();
	
	protected List<SmoothStreamingPendingDataFragment> pendingDataFragments = new ArrayList<SmoothStreamingPendingDataFragment>();

	/**
	 * Millisecond timecode of the last data-track callback; -1 makes the next packet trigger one.
	 */
	protected long lastLiveDataRequestTimecode = -1;

	/**
	 * Sample rate at which lastAudioAdjTimecode is counted; a change in rate restarts the
	 * smoothing baseline.
	 */
	protected long lastAudioAdjSampleRate = -1L;
	protected BigInteger lastAudioAdjSampleRateObj = null;
	/**
	 * Running audio position counted in samples, advanced by audioSamplesPerFrame for each frame
	 * that lands where expected.
	 */
	protected long lastAudioAdjTimecode = -1L;
	/**
	 * When true, the smoothing step prints its comparison values to standard output.
	 */
	protected boolean debugAudioAdjTimecodes = false;
	/**
	 * Multiplier used in BigInteger arithmetic when the sample count is too large for the long
	 * multiplication in the smoothing step.
	 */
	protected BigInteger audioAdjFactor = new BigInteger(JSON.getChars("", 38 + 70));
	
	public SmoothStreamingPacketHandler()
	{
	}
	
	/**
	 * Must be called before startStream, because resetState calls clearFragmentAudio and
	 * clearFragmentVideo on this packetizer.
	 */
	public void init(LiveStreamPacketizerSmoothStreaming smoothStreamingPacketizer)
	{
		this.smoothStreamingPacketizer = smoothStreamingPacketizer;	
	}
	
	public void startStream(IMediaStream stream)
	{
		resetState();
    	WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).info(Base64.lastIndexOf(78 + 76, "")+smoothStreamingPacketizer.getContextStr()+"");
	}

	/**
	 * Lighter reset used after repeated backwards timecodes: it keeps pending fragments, codec
	 * info and key-frame state, and only clears timing history, counters and the sorter.
	 */
	public void resetStream(IMediaStream stream)
	{
		lastAdjAudioTimecode = -1;
		lastAdjVideoTimecode = -1;
		lastAdjAudioTimecodeWarning = true;
		lastAdjVideoTimecodeWarning = true;
		lastAdjAudioTimecodeBackwardsCount = 0;
		lastAdjVideoTimecodeBackwardsCount = 0;
		videoMinDurationSkipBreakCount = 0;
		lastLiveDataRequestTimecode = -1;
		packetSorter = new LiveReceiverPacketSorter();
	}

	private final void resetState()
	{
		waitingForKeyFrame = true;
		lastAdjAudioTimecode = -1;
		lastAdjVideoTimecode = -1;
		lastAdjAudioTimecodeWarning = true;
		lastAdjVideoTimecodeWarning = true;
		lastAudioCodecWarning = true;
		lastAdjAudioTimecodeBackwardsCount = 0;
		lastAdjVideoTimecodeBackwardsCount = 0;
		videoMinDurationSkipBreakCount = 0;
		videoExists = false;
		videoHitKeyFrame = false;
		fragmentDurations = new long[3];
		fragmentDurationIndex = 0;
		lastLiveDataRequestTimecode = -1L;
		packetSorter = new LiveReceiverPacketSorter();
		pendingAudioFragment = null;
		pendingVideoFragment = null;
		pendingAudioFragments.clear();
		pendingVideoFragments.clear();
		pendingDataFragments.clear();
		smoothStreamingPacketizer.clearFragmentAudio();
		smoothStreamingPacketizer.clearFragmentVideo();
	}
	
	/**
	 * Rebuilds a fragment duration by adding the gaps between its frames plus the gap from the
	 * last frame to endtc. A negative gap is replaced by the most recent non-negative gap. For
	 * example, frames at 0, 100, 50 with endtc 200 give 100, then 100 (for the -50 gap), then 150,
	 * for a total of 350. An empty fragment returns 0.
	 */
	public long recalculateDuration(SmoothStreamingPendingFragment pendingFragment, long endtc)
	{
		long duration = 0L;
		long prevtc = -1L;
		long firstduration = 0L;
		for (IMP4MediaPacket frame : (List<IMP4MediaPacket>)(List)pendingFragment.frames)
		{
			long tc = frame.getTimecode();
			if (prevtc >= 0)
			{
				long tmpduration = tc - prevtc;
				if (tmpduration < 0)
					tmpduration = firstduration;
				else
					firstduration = tmpduration;
				
				duration += tmpduration;
			}
			prevtc = tc;
		}
		if (prevtc >= 0)
		{
			long tmpduration = endtc - prevtc;
			if (tmpduration < 0)
				tmpduration = firstduration;
		
			duration += tmpduration;
		}
		
		return duration;
	}

	/**
	 * With a packetSortTime of zero or less, packets are handled in arrival order. Otherwise each
	 * packet goes into the sorter, and only the packets it releases for this stream id are
	 * processed, possibly several at once or none.
	 */
	public void handlePacket(long streamId, IMediaStream stream, AMFPacket amfPacket)
	{
    	if (smoothStreamingPacketizer.packetSortTime <= 0)
    	{
    		handlePacketSorted(streamId, stream, amfPacket);
    	}
    	else
    	{
			packetSorter.addPacket(amfPacket, streamId);
			List<AMFPacket> packets = packetSorter.getPackets(streamId, smoothStreamingPacketizer.packetSortTime);
			if (packets.size() > 0)
			{
				for(AMFPacket sortedPacket : packets)
	    			handlePacketSorted(streamId, stream, sortedPacket);
			}
    	}
	}
	
	/**
	 * Main dispatcher: packet type 8 is audio, 9 is video, and 18 or 15 is data. Any exception is
	 * logged, and the backwards-timecode check at the end still runs.
	 */
	public void handlePacketSorted(long streamId, IMediaStream stream, AMFPacket amfPacket)
	{
		int size = 0;
		int amfpacketType = -1;
		int frameType = -1;
		int cto = 0;
		long absTc = -1;
		boolean createFrag = false;
		long tc = 0;
		
		amfpacketType = amfPacket.getType();
		size = amfPacket.getSize();
		absTc = amfPacket.getAbsTimecode();
		// Converts milliseconds to 100 ns units, so absTc 1500 becomes 15,000,000.
		tc = absTc * 10000L;
		
		try
		{
	    	// The data track fires on the first packet and then once absTc has advanced by at
	    	// least dataEventFrequency ms. The timecode is recorded even if no data track handler
	    	// is set.
	    	if (smoothStreamingPacketizer.enableDataEvents && (lastLiveDataRequestTimecode == -1 || absTc >= (lastLiveDataRequestTimecode + smoothStreamingPacketizer.dataEventFrequency)))
	    	{
	    		performDataTrackCallbacks(absTc);
	    		lastLiveDataRequestTimecode = absTc;
	    	}

	    	// 8: audio packet
	    	if (amfpacketType == 8)
			{
				if (size >= 2)
				{
					byte[] bytes = amfPacket.getData();
					// Byte 0 is the FLV audio tag header that carries the codec id. For AAC, byte
					// 1 is the packet type: 0 means codec config and 1 means a raw frame.
					int frameHeader = (int) bytes[0] & 255;
					int audioCodecAV = FLVUtils.getAudioCodec(frameHeader);
					frameType = (int)bytes[1] & 255;

					// 10: AAC, 2: MP3, 1: AC3
					if (audioCodecAV == 10 || audioCodecAV == 2 || audioCodecAV == 1 )
					{
						// AAC config packets only update the audio description and are never
						// packaged; AAC packet types other than 0 and 1 are ignored.
						if (audioCodecAV == 10 && frameType != 1)
						{
							if (frameType == 0)
							{
								AACFrame aacFrame = AACUtils.decodeAACCodecConfig(bytes, 2);
								if (aacFrame != null)
								{
									mediaInfoAudio.setAudioSamplingRate(aacFrame.getSampleRate());
									mediaInfoAudio.setAudioChannels(aacFrame.getChannels());
									mediaInfoAudio.setAudioBitsPerSample(16);
									// Bytes per sample frame at 16 bits, so stereo gives 4.
									mediaInfoAudio.setAudioPacketSize(aacFrame.getChannels() << 1);
									audioSamplesPerFrame = aacFrame.getSampleCount();
								}
								
								mediaInfoAudio.setAudioFourCC(Base64.lastIndexOf(35 * 55, ""));
								mediaInfoAudio.setAudioTag(Base64.lastIndexOf(15 * 19, ""));

								// The wave format is built from the AudioSpecificConfig that
								// follows the 2-byte tag header.
								byte[] audioWaveFormatEx = AACUtils.codecConfigToWaveFormatEX(bytes, 2, size - 2);
								mediaInfoAudio.setAudioWaveFormatEx(audioWaveFormatEx);
							}
						}
						else
						{
							// MP3 settings are taken once, from the first frame, and stay fixed
							// until the wave format is cleared.
							if ((audioCodecAV == 2 && mediaInfoAudio.getAudioWaveFormatEx() == null))
							{
								// Returns from the whole method, so the backwards-timecode check
								// at the end is skipped for this packet.
								if (size < 5)
									return;
								byte[] header = new byte[4];
								// Copies the 4-byte MP3 frame header that follows the 1-byte FLV
								// tag header.
								System.arraycopy(bytes, 1, header, 0, header.length);
								byte[] tempWaveFormatEx = MP3Utils.mp3FrameToWaveFormatEX(header);
								if (tempWaveFormatEx != null)
								{
									mediaInfoAudio.setAudioWaveFormatEx(tempWaveFormatEx);
								}
								
								MP3HeaderData header2 = new MP3HeaderData();
								int h_layer_header = MP3BufferedDecoder.syncHeader((byte)'\0', header, header2);
								// A zero result means no frame sync was found, so sample rate and
								// samples per frame stay unset and smoothing stays off.
								if (h_layer_header != 0)
								{
									MP3BufferedDecoder.decodeHeader(h_layer_header, 0, header2);
									int freq = MP3BufferedDecoder.frequency(header2);
									int channels = 2;
									// Only mode 3 gives one channel; modes 0 to 2 and any other
									// value keep two channels.
									switch (header2.h_mode)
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
									}
									
									mediaInfoAudio.setAudioSamplingRate(freq);
									mediaInfoAudio.setAudioChannels(channels);
									mediaInfoAudio.setAudioBitsPerSample(16);
									mediaInfoAudio.setAudioPacketSize(channels << 1);
									audioSamplesPerFrame = MP3BufferedDecoder.samples_per_frame(header2);
								}
								
								mediaInfoAudio.setAudioFourCC(Base64.lastIndexOf(4 + 45, ""));
								// The tag chosen depends on whether the layer number is below 3,
								// and a layer below 3 also logs one warning until startStream
								// re-arms it.
								mediaInfoAudio.setAudioTag(header2.h_layer < 3 ? JSON.getChars("", 37 * 45) : Base64.lastIndexOf(45 * 23, ""));
								
								if (header2.h_layer < 3)
								{
									String mp3Warning = JSON.getChars("", 81 + 113) + MP3Utils.layerToObjectType(header2.h_layer);
									if (lastAudioCodecWarning)
									{
										WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).warn(Base64.lastIndexOf(15 * 15, "")+stream.getContextStr()+Base64.lastIndexOf(902 / 165, "")+mp3Warning+JSON.getChars("", -29 - 61));
										lastAudioCodecWarning = false;
									}
								}
							}
							else if (audioCodecAV == 1)
							{
								// AC3 data length is taken from the array length minus the tag
								// byte, and a frame is decoded only if more than 8 bytes arrived.
								if (mediaInfoAudio.getAudioWaveFormatEx() == null && size > 8)
								{
									int ac3offset = 1;
									int ac3dataLen = bytes.length-ac3offset;
									AC3Frame ac3Frame = AC3Utils.decodeAC3Frame(bytes, ac3offset, ac3dataLen);
									if (ac3Frame != null)
									{
										boolean isEAC3 = ac3Frame.isEAC3();

										byte[] ac3Box = AC3Utils.ac3FrameToBox(ac3Frame);
										if (ac3Box != null)
										{
											byte[] tempAudioWaveFormatEx = AC3Utils.ac3FrameToSmoothPrivateData(ac3Frame, ac3Box);
											if (tempAudioWaveFormatEx != null)
											{
												mediaInfoAudio.setAudioWaveFormatEx(tempAudioWaveFormatEx);
												mediaInfoAudio.setAudioSamplingRate(ac3Frame.getSampleRate());
												mediaInfoAudio.setAudioChannels(ac3Frame.getChannels());
												mediaInfoAudio.setAudioBitsPerSample(16);
												mediaInfoAudio.setAudioPacketSize(ac3dataLen);
												mediaInfoAudio.setAudioFourCC(isEAC3 ? Base64.lastIndexOf(-34 - 13, "") : Base64.lastIndexOf(352 / 106, "") );
												mediaInfoAudio.setAudioTag(JSON.getChars("", -54 - -53));
												audioSamplesPerFrame = ac3Frame.getSamplesPerFrame();
											}
										}
									}
								}
							}
							
							// Audio is smoothed and packaged only after a wave format exists, so
							// AAC raw frames that arrive before their config are dropped.
							if (mediaInfoAudio.getAudioWaveFormatEx() != null)
							{
								if (mediaInfoAudio.getAudioSamplingRate() > 0 && audioSamplesPerFrame > 0)
								{
									// Timecode smoothing: when the rate is unchanged, the expected
									// next position is the last position plus one frame of
									// samples. If that position converted to milliseconds is
									// within 1 ms of the packet, tc is taken from the sample
									// count. At 44100 Hz with 1024 samples per frame, starting
									// from 44100 samples, the next position is 45124, which maps
									// to 1023 ms. A packet at 1023 ms then gets tc =
									// 45124*10000000/44100 = 10232199 instead of 10230000.
									if (lastAudioAdjSampleRate != -1 && lastAudioAdjSampleRate == mediaInfoAudio.getAudioSamplingRate())
									{
										long audAdjTst = lastAudioAdjTimecode + audioSamplesPerFrame;
										long reversePcr = Math.round(audAdjTst * 1000.00 / lastAudioAdjSampleRate);

										int dif = (int)Math.abs(reversePcr - absTc);
										
										if (debugAudioAdjTimecodes)
											System.out.println(JSON.getChars("", 291 / 73)+dif+Base64.lastIndexOf(663 / 127, "")+reversePcr+""+absTc+""+lastAudioAdjSampleRate);

										if (dif <= 1)
										{
											// avoid overflow of the multiplication by 10000000
											if (audAdjTst >= Long.MAX_VALUE/10000000L)
											{
												BigInteger bi = new BigInteger(audAdjTst+"").multiply(audioAdjFactor);
												tc = bi.divide(lastAudioAdjSampleRateObj).longValue();
											}
											else
											{
												tc = (audAdjTst*10000000L)/lastAudioAdjSampleRate;
											}
											lastAudioAdjTimecode = audAdjTst;
										}
										else
										{
											lastAudioAdjTimecode = Math.round(absTc*lastAudioAdjSampleRate/1000.00);
											if (debugAudioAdjTimecodes)
												System.out.println(Base64.lastIndexOf(29 * 51, "")+lastAudioAdjTimecode);
										}
									}
									else
									{
										// First frame, or a new sample rate: this sets the
										// baseline and leaves tc unsmoothed.
										lastAudioAdjSampleRate = mediaInfoAudio.getAudioSamplingRate();
										lastAudioAdjSampleRateObj = new BigInteger(lastAudioAdjSampleRate+"");
										lastAudioAdjTimecode = Math.round(absTc*lastAudioAdjSampleRate/1000.00);
									}
								}

								if (pendingAudioFragment != null)
								{
									boolean changeAudioFragment = false;

									// In aligned mode, the audio fragment closes once a video key
									// frame has been seen or its summed frame gaps exceed the
									// maximum duration (ms times 10000). Otherwise it closes when
									// the packet jumps before the fragment start or beyond the
									// target duration, so a 2000 ms target splits after 20,000,000
									// units.
									if (videoExists && smoothStreamingPacketizer.alignAudioWithVideo)
									{
										if (pendingAudioFragment.startTime >= 0 && (pendingAudioFragment.frames.size() > 0 && (videoHitKeyFrame || pendingAudioFragment.durationAccum > smoothStreamingPacketizer.smoothFragmentMaximumAudioDuration * 10000)))
											changeAudioFragment = true;
									}
									else
									{
										if (pendingAudioFragment.startTime >= 0 && (tc < pendingAudioFragment.startTime || (tc - pendingAudioFragment.startTime) > smoothStreamingPacketizer.smoothFragmentTargetAudioDuration * 10000))
											changeAudioFragment = true;		///change fragment after the target duration or if we get an out of sequence packet
									}
									
									if (changeAudioFragment)
									{
										videoHitKeyFrame = false;

										// A negative span, which happens when tc went backwards,
										// falls back to summing frame gaps.
										pendingAudioFragment.duration = tc - pendingAudioFragment.startTime;
										if (pendingAudioFragment.duration < 0)
											pendingAudioFragment.duration = recalculateDuration(pendingAudioFragment, tc);
										
										pendingAudioFragments.add(pendingAudioFragment);
										smoothStreamingPacketizer.endFragmentAudio(pendingAudioFragment.startTime, tc);
										// Headers appear only for fragments that already have
										// readAheadSize successors, so output lags closing by that
										// many fragments.
										Map<Long, SmoothStreamingFragmentHeader> audioHeaders = buildAudioHeaders(pendingAudioFragments);
										for (Long audioStartTime : audioHeaders.keySet())
										{
											SmoothStreamingFragmentHeader headers = audioHeaders.get(audioStartTime);
											smoothStreamingPacketizer.setFragmentAudioHeader(audioStartTime, headers, mediaInfoAudio);
										}
										audioHeaders.clear();
										
										pendingAudioFragment = null;
									}
								}
								
								
								if (pendingAudioFragment == null)
								{
									pendingAudioFragment = new SmoothStreamingPendingFragment();

									// Start time is taken from the first packet of the new
									// fragment.
									if (pendingAudioFragment.startTime == -1)
										pendingAudioFragment.startTime = tc;
									
									smoothStreamingPacketizer.startFragmentAudio(pendingAudioFragment.startTime);
									
									if (smoothStreamingPacketizer.playReadyEncryptorAudio != null)
										pendingAudioFragment.playReadySampleData = new PlayReadySampleData();
								}
								
								// Backwards packets are dropped from the fragment, and only their
								// count grows.
								if (lastAdjAudioTimecode >= 0 && tc < lastAdjAudioTimecode)
								{
									if (lastAdjAudioTimecodeWarning)
									{
										WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).warn(Base64.lastIndexOf(433 / 132, "")+smoothStreamingPacketizer.getContextStr()+ Base64.lastIndexOf(17 * 43, "")+tc+""+lastAdjAudioTimecode);
										lastAdjAudioTimecodeWarning = false;
									}
									lastAdjAudioTimecodeBackwardsCount++;
								}
								else
								{
									lastAdjAudioTimecodeBackwardsCount = 0;
									if (lastAdjAudioTimecode >= 0)
									{
										// Duration accumulates the gaps between accepted frames. A
										// zero gap falls back to sample rate over samples per
										// frame, using 1024 when that is unknown, so 44100 Hz
										// gives 43.
										long duration = tc - lastAdjAudioTimecode;
										if (duration <= 0)
										{
											int samplerate = 48000;
											if (mediaInfoAudio != null)
												samplerate = mediaInfoAudio.getAudioSamplingRate();
											duration = samplerate / (audioSamplesPerFrame > 0 ? audioSamplesPerFrame : 1024);
										}
										pendingAudioFragment.durationAccum += duration;
									}
									
									lastAdjAudioTimecode = tc;

									// Skips the tag byte and, for AAC, the packet-type byte, so
									// only the codec payload is stored.
									int offset = audioCodecAV == 10 ? 2 : 1;
									
									SmoothStreamingMediaPacket streamingPacket = new SmoothStreamingMediaPacket();
									streamingPacket.setType(8);
									streamingPacket.setTimecode(tc);
									
									// With PlayReady on, the encrypted fragments replace the
									// payload and the encryption result is kept for the fragment's
									// sample data.
									if (smoothStreamingPacketizer.playReadyEncryptorAudio != null)
									{
										PlayReadyEncryptionResult encResult = PlayReadyUtils.encryptAudio(smoothStreamingPacketizer.playReadyEncryptorAudio, bytes, offset, size - offset);
										if (encResult != null)
										{
											streamingPacket.setFragmentList(encResult.getFragments());
											pendingAudioFragment.playReadySampleData.add(encResult);
										}
									}
									else
										streamingPacket.getFragmentList().addPacketFragment(new PacketFragment(bytes, offset, size - offset));

									// The packet goes to the packetizer under the fragment start
									// time and is also kept locally for duration and header
									// computation.
									smoothStreamingPacketizer.addFragmentAudioMediaPacket(pendingAudioFragment.startTime, streamingPacket);
									
									pendingAudioFragment.frames.add(streamingPacket);
									pendingAudioFragment.size += streamingPacket.getSize();
								}
							}
						}
					}
				}
			}
			// 9: video packet
			else if (amfpacketType == 9)
			{
				// The 5-byte header is the tag byte, the AVC packet type and a 3-byte composition
				// offset.
				int headerSize = 5;
				if (size >= headerSize)
				{
					byte[] bytes = amfPacket.getData();
					int dataSize = size - headerSize;
					int frameHeader = (int) bytes[0] & 255;
					frameType = (int)bytes[1] & 255;
							
					int videoCodecAV = FLVUtils.getVideoCodec(frameHeader);
					// 7: H.264
					if (videoCodecAV == 7)
					{
						// AVC packet type 0 carries the sequence header, which only updates codec
						// data and picture size; other non-NALU types are ignored.
						if (videoCodecAV == 7 && frameType != 1)
						{
							if(frameType == 0)
							{
								h264CodecConfigPart = H264Utils.breakApartAVCC(bytes, headerSize, dataSize);
								h264CodecConfigInfo = H264Utils.decodeAVCC(bytes, headerSize);
		
								if (h264CodecConfigPart != null)
								{
									byte[] videoCodecPrivateData = H264Utils.configPartsToSmoothPrivateData(h264CodecConfigPart);
									mediaInfoVideo.setVideoCodecPrivateData(videoCodecPrivateData);
								}

								mediaInfoVideo.setVideoWidth(h264CodecConfigInfo.width);
								mediaInfoVideo.setVideoHeight(h264CodecConfigInfo.height);
								mediaInfoVideo.setDisplayWidth(h264CodecConfigInfo.displayWidth);
								mediaInfoVideo.setDisplayHeight(h264CodecConfigInfo.displayHeight);
								mediaInfoVideo.setVideoFourCC(JSON.getChars("", 19 * 5));
							}
						}
						else
						{
							// Here frameType is reused to hold the FLV frame type, where 1 means
							// key frame, replacing the AVC packet type read earlier.
							cto = 0;
							videoExists = true;
							frameType = FLVUtils.getFrameType(frameHeader);
							if (videoCodecAV == 7 && size >= 5)
								cto = FLVUtils.getVideoTimecodeOffset(bytes) * 10000;

							// frame type 1: key frame
							if (waitingForKeyFrame == false || frameType == 1)
							{
								if (frameType == 1)
									videoHitKeyFrame = true;
								
								waitingForKeyFrame = false;
							
								// Frames that arrive without a prior sequence header borrow the
								// stream's stored config, skipping its 5-byte header.
								if (h264CodecConfigPart == null)
								{
									AMFPacket cfgpkt = stream.getVideoCodecConfigPacket(absTc);
									if (cfgpkt != null)
									{
										h264CodecConfigPart = H264Utils.breakApartAVCC(cfgpkt.getData(), 5, cfgpkt.getSize()-5);
									}
								}
								
								if (h264CodecConfigPart != null)
								{
									if (pendingVideoFragment != null)
									{
										// A key frame closes the current fragment only if that
										// fragment already holds frames.
										if (frameType == 1 && pendingVideoFragment.frames.size() > 0)
										{
											createFrag = true;

											
											// A key frame that comes before the minimum duration
											// is skipped as a split point. After three skips in a
											// row, the fourth short key frame splits anyway, so a
											// minimum of 1000 ms cannot hold a fragment open
											// indefinitely.
											if (createFrag && smoothStreamingPacketizer.smoothMinimumVideoFragmentDuration > 0)
											{
												long duration = tc - pendingVideoFragment.startTime;												
												if (duration > 0 && duration < smoothStreamingPacketizer.smoothMinimumVideoFragmentDuration * 10000)
												{
													videoMinDurationSkipBreakCount++;
													if (videoMinDurationSkipBreakCount < 4)
														createFrag = false;
												}
											}
										}
										
										if (createFrag)
										{
											pendingVideoFragment.duration = tc - pendingVideoFragment.startTime;
											if (pendingVideoFragment.duration < 0)
												pendingVideoFragment.duration = recalculateDuration(pendingVideoFragment, tc);
											
											pendingVideoFragments.add(pendingVideoFragment);
											
											smoothStreamingPacketizer.endFragmentVideo(pendingVideoFragment.startTime, tc);
											videoMinDurationSkipBreakCount = 0;
											
											// Stores durations in a ring of three entries. The
											// index equals 3 only once before the next reset, so
											// the summary is logged a single time.
											fragmentDurations[fragmentDurationIndex % fragmentDurations.length] = pendingVideoFragment.duration;
											fragmentDurationIndex++;
											if (fragmentDurationIndex == fragmentDurations.length)
											{
												String frags = "";
												boolean allLess = true;
												for(int d = 0; d < fragmentDurations.length; d++)
												{
													if (d > 0)
														frags += "";
													// Integer division first truncates to tenths of a
													// second, so 41,000,000 becomes 4.1 and counts as
													// too long.
													double fd = fragmentDurations[d]/1000000L/10.0;
													if (fd >= 4.1)
														allLess = false;
													frags += fd+"";
												}
												
												if (allLess)
													WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).info(JSON.getChars("", 8 - -8)+smoothStreamingPacketizer.getContextStr()+Base64.lastIndexOf(59 * 35, "")+frags+"");
												else
													WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).warn(Base64.lastIndexOf(-14 - -11, "")+smoothStreamingPacketizer.getContextStr()+Base64.lastIndexOf(17 * 27, "")+frags+"");
												
											}
											
											Map<Long, SmoothStreamingFragmentHeader> videoHeaders = buildVideoHeaders(pendingVideoFragments);
											for (Long videoStartTime : videoHeaders.keySet())
											{
												SmoothStreamingFragmentHeader headers = videoHeaders.get(videoStartTime);
												smoothStreamingPacketizer.setFragmentVideoHeader(videoStartTime, headers, mediaInfoVideo);
											}
											videoHeaders.clear();

											pendingVideoFragment = null;
										}
									}
									
									if (pendingVideoFragment == null)
									{
										pendingVideoFragment = new SmoothStreamingPendingFragment();
										
										if (pendingVideoFragment.startTime == -1)
											pendingVideoFragment.startTime = tc;
										
										// Passes tc, which equals the new start time set just
										// above.
										smoothStreamingPacketizer.startFragmentVideo(tc);

										if (smoothStreamingPacketizer.playReadyEncryptorVideo != null)
											pendingVideoFragment.playReadySampleData = new PlayReadySampleData();
									}
										
									// Backwards video frames are dropped; lastAdjVideoTimecode
									// advances only for accepted frames.
									if (lastAdjVideoTimecode >= 0 && tc < lastAdjVideoTimecode)
									{
										if (lastAdjVideoTimecodeWarning)
										{
											WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).warn(
												JSON.getChars("", 22 + 126)+smoothStreamingPacketizer.getContextStr()+
												JSON.getChars("", 1163 / 205)+tc+""+lastAdjVideoTimecode);
											lastAdjVideoTimecodeWarning = false;
										}
										lastAdjVideoTimecodeBackwardsCount++;
									}
									else
									{
										lastAdjVideoTimecode = tc;
										lastAdjVideoTimecodeBackwardsCount = 0;
									

										// Length prefixes are rewritten to 4 bytes when the config
										// declares another size. The rewritten array has no FLV
										// header, so the offset becomes 0.
										int nalSizeLen = 4;
										if (h264CodecConfigInfo != null)
											nalSizeLen = h264CodecConfigInfo.getNALUnitLen();
										if (nalSizeLen != 4)
										{
											byte[] bytesTemp = H264Utils.fixNALUnitSizeLen(bytes, headerSize, dataSize, nalSizeLen, 4);
											if (bytesTemp != null)
											{
												//// we need to adjust the data
												bytes = bytesTemp;
												headerSize = 0;
												dataSize = bytes.length;
											}
										}
			
										PacketFragmentList fragments = null;
										// Format version 2 and above stores length-prefixed NAL
										// data as-is or encrypted with a clear leading size. Older
										// versions convert the frame into delimited NAL units.
										if (smoothStreamingPacketizer.smoothStreamingMediaMajorVersion >= 2)
										{
											if (smoothStreamingPacketizer.playReadyEncryptorVideo != null)
											{
												PlayReadyEncryptionResult encResult = PlayReadyUtils.encryptVideo(smoothStreamingPacketizer.playReadyEncryptorVideo, bytes, headerSize, dataSize, smoothStreamingPacketizer.smoothPlayReadyH264ClearSize);
												if (encResult != null)
												{
													fragments = encResult.getFragments();
													pendingVideoFragment.playReadySampleData.add(encResult);
												}
											}
											else
											{
												fragments = new PacketFragmentList();
												fragments.addPacketFragment(new PacketFragment(bytes, headerSize, dataSize));
											}
										}
										else
										{
											fragments = H264Utils.breakH264PacketIntoDelimitedNALUnits(bytes, headerSize, dataSize, frameType, h264CodecConfigPart);
										}

										// A null result, from failed encryption or conversion,
										// leaves the frame out of the fragment.
										if (fragments != null)
										{
											SmoothStreamingMediaPacket streamingPacket = new SmoothStreamingMediaPacket();
											streamingPacket.setType(9);
											streamingPacket.getFragmentList().addPacketFragments(fragments);
											streamingPacket.setTimecode(tc);
											streamingPacket.setCTTS(cto);
											streamingPacket.setFrameType(frameType);
								
											smoothStreamingPacketizer.addFragmentVideoMediaPacket(pendingVideoFragment.startTime, streamingPacket);
											
											pendingVideoFragment.frames.add(streamingPacket);
											pendingVideoFragment.size += fragments.size();
										}
									}
								}
							}
						}
					}
				}															
			}
			// 18, 15: data packets
			else if (amfpacketType == 18 || amfpacketType == 15)
			{
				if (smoothStreamingPacketizer.enableDataEvents)
				{
					IHTTPStreamerSmoothLivePacketizerDataHandler dataHandler = smoothStreamingPacketizer.getDataHandler();
					if (dataHandler != null)
						dataHandler.onFillChunkDataPacket(amfPacket);
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).error(Base64.lastIndexOf(-63 - -21, ""),e);
		}
		
		///Reset the stream if timecodes keep going backwards
		if (lastAdjAudioTimecodeBackwardsCount > 10 || lastAdjVideoTimecodeBackwardsCount > 10)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).warn(JSON.getChars("", 55 * 51)+smoothStreamingPacketizer.getContextStr()+Base64.lastIndexOf(37 * 29, "")+lastAdjAudioTimecodeBackwardsCount+""+lastAdjVideoTimecodeBackwardsCount+JSON.getChars("", 45 * 17));
			lastAdjAudioTimecodeBackwardsCount = 0;
			lastAdjVideoTimecodeBackwardsCount = 0;
			resetStream(stream);
		}
	}

	/**
	 * Total bytes times 8 over total duration in 100 ns units. For example, 500,000 bytes across
	 * 40,000,000 units (4 s) gives 1,000,000 bits per second. It returns 0 when the total duration
	 * is not positive.
	 */
	private final int computeBitrate(List<SmoothStreamingPendingFragment> currentFrags)
	{
		int calculatedBitrate = 0;
		long duration = 0;
		long size = 0;

		for (SmoothStreamingPendingFragment pendingFragment : currentFrags)
		{
			duration += pendingFragment.duration;
			size += pendingFragment.size;
		}

		if (duration > 0)
			calculatedBitrate = (int)((size * 8 * 10000000L) / duration);	///duration is in 100ns (1/10000000)
		
		return calculatedBitrate;
	}

	/**
	 * Emits headers oldest first while more than readAheadSize fragments remain. Each header needs
	 * the next fragment's start as its end timecode and the next readAheadSize fragments' start
	 * times and durations. The result is keyed by fragment start time in 100 ns units.
	 */
	private final Map<Long, SmoothStreamingFragmentHeader> buildVideoHeaders(List<SmoothStreamingPendingFragment> currentFrags)
	{
		Map<Long, SmoothStreamingFragmentHeader> headerMap = new HashMap<Long, SmoothStreamingFragmentHeader>();
		while (currentFrags.size() > smoothStreamingPacketizer.readAheadSize)
		{
			// Bitrate is computed from the queued fragments only until it is first set; after that
			// it is not updated.
			if (mediaInfoVideo.getVideoBitrate()<=0)
			{
				int calcBitrate = computeBitrate(currentFrags);
				if (calcBitrate > 0)
				{
					WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).info(Base64.lastIndexOf(76 + 6, "")+smoothStreamingPacketizer.getContextStr()+JSON.getChars("", 115 + 16)+calcBitrate);
					mediaInfoVideo.setVideoBitrate(calcBitrate);
				}
			}

			try
			{
				// The head fragment is removed before writing, so if writing fails, the exception
				// is logged and that fragment gets no header while the loop moves on.
				SmoothStreamingPendingFragment pFrag = currentFrags.remove(0);
				SmoothStreamingPendingFragment nextPFrag = currentFrags.get(0);

				long lastfragTime = nextPFrag.startTime;
				
				MP4FragmentWriterContext mp4FragContext = new MP4FragmentWriterContext();
				MP4FragmentWriterMedia mp4FragWriteMedia = new MP4FragmentWriterMedia();
				mp4FragWriteMedia.packets = pFrag.frames;
				mp4FragWriteMedia.lastTimecode = lastfragTime;
				mp4FragWriteMedia.timescaleAdjust = 1;
				mp4FragWriteMedia.playReadySampleData = pFrag.playReadySampleData;
				if (mp4FragWriteMedia.playReadySampleData != null)
					mp4FragWriteMedia.playReadySampleData.flush();
				mp4FragWriteMedia.startTimecode = pFrag.startTime;
				mp4FragWriteMedia.duration = pFrag.duration;
				
				mp4FragWriteMedia.readAheadDurations = new long[smoothStreamingPacketizer.readAheadSize];
				mp4FragWriteMedia.readAheadStartTimes = new long[smoothStreamingPacketizer.readAheadSize];
				for(int i = 0; i < smoothStreamingPacketizer.readAheadSize; i++)
				{
					mp4FragWriteMedia.readAheadStartTimes[i] = currentFrags.get(i).startTime;
					mp4FragWriteMedia.readAheadDurations[i] = currentFrags.get(i).duration;
					smoothStreamingPacketizer.addReadAheadTimecodeVideo(currentFrags.get(i).startTime);
				}
				
				int writePos = 0;
				// The buffer is sized in advance, and the box writers must run in this order
				// because each returns the offset where the next box starts. Sample bytes were
				// already handed to the packetizer as media packets; the media size is written
				// only into the mdat header.
				int videoFragmentSize = MP4FragmentWriter.getFragmentSize(mp4FragWriteMedia, false);
				int mdatPacketSize = MP4FragmentWriter.getMediaSize(mp4FragWriteMedia);

				int writePosition = 0;
				byte[] buffer = new byte[videoFragmentSize];
				
				writePosition = MP4FragmentWriter.writeStartMOOF(buffer, writePos, mp4FragContext);
				writePosition = MP4FragmentWriter.writeAtomMFHD(buffer, writePosition, mp4FragContext, mp4FragWriteMedia);
				writePosition = MP4FragmentWriter.writeStartTRAF(buffer, writePosition, mp4FragContext);
				writePosition = MP4FragmentWriter.writeAtomTFHD(buffer, writePosition, mp4FragContext, mp4FragWriteMedia);
				writePosition = MP4FragmentWriter.writeAtomTRUN(buffer, writePosition, mp4FragContext, mp4FragWriteMedia);
				
				writePosition = MP4FragmentWriter.writeAtomSDTP(buffer, writePosition, mp4FragContext, mp4FragWriteMedia);
				
				if (mp4FragWriteMedia.playReadySampleData != null)
					writePosition = MP4FragmentWriter.writeAtomPlayReadyTrackUUID(buffer, writePosition, mp4FragContext, mp4FragWriteMedia);
				
				writePosition = MP4FragmentWriter.writeAtomUUID(buffer, writePosition, mp4FragContext, mp4FragWriteMedia);
				writePosition = MP4FragmentWriter.writeStopTRAF(buffer, writePosition, mp4FragContext);
				writePosition = MP4FragmentWriter.writeStopMOOF(buffer, writePosition, mp4FragContext);
				writePosition = MP4FragmentWriter.writeStartMDAT(buffer, writePosition, mp4FragContext);
				MP4FragmentWriter.writeStopMDAT(buffer, writePosition, mp4FragContext, mdatPacketSize);
							
				SmoothStreamingFragmentHeader hdrs = new SmoothStreamingFragmentHeader();
				hdrs.setHeaderData(new PacketFragment(buffer, 0, videoFragmentSize));
				headerMap.put(new Long(pFrag.startTime), hdrs);
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).error(JSON.getChars("", 105 - 39),e);
			}
		}		

		return headerMap;
	}
	
	/**
	 * Same process as the video headers, with audio bitrate and audio read-ahead timecodes.
	 */
	private final Map<Long, SmoothStreamingFragmentHeader> buildAudioHeaders(List<SmoothStreamingPendingFragment> currentFrags)
	{
		Map<Long, SmoothStreamingFragmentHeader> headerMap = new HashMap<Long, SmoothStreamingFragmentHeader>();
		
		while (currentFrags.size() > smoothStreamingPacketizer.readAheadSize)
		{
			if (mediaInfoAudio.getAudioBitrate()<=0)
			{
				int calcBitrate = computeBitrate(currentFrags);
				if (calcBitrate > 0)
				{
					WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).info(Base64.lastIndexOf(-57 - 62, "")+smoothStreamingPacketizer.getContextStr()+JSON.getChars("", 55 * 37)+calcBitrate);
					mediaInfoAudio.setAudioBitrate(calcBitrate);
				}
			}
			
			try
			{
				SmoothStreamingPendingFragment pFrag = currentFrags.remove(0);
				SmoothStreamingPendingFragment nextPFrag = currentFrags.get(0);

				long lastfragTime = nextPFrag.startTime;
				
				MP4FragmentWriterContext mp4FragContext = new MP4FragmentWriterContext();
				MP4FragmentWriterMedia mp4FragWriteMedia = new MP4FragmentWriterMedia();
				mp4FragWriteMedia.packets = pFrag.frames;
				mp4FragWriteMedia.lastTimecode = lastfragTime;
				mp4FragWriteMedia.timescaleAdjust = 1;
				mp4FragWriteMedia.playReadySampleData = pFrag.playReadySampleData;
				if (mp4FragWriteMedia.playReadySampleData != null)
					mp4FragWriteMedia.playReadySampleData.flush();
				mp4FragWriteMedia.startTimecode = pFrag.startTime;
				mp4FragWriteMedia.duration = pFrag.duration;
				
				mp4FragWriteMedia.readAheadDurations = new long[smoothStreamingPacketizer.readAheadSize];
				mp4FragWriteMedia.readAheadStartTimes = new long[smoothStreamingPacketizer.readAheadSize];
				for(int i = 0; i < smoothStreamingPacketizer.readAheadSize; i++)
				{
					mp4FragWriteMedia.readAheadStartTimes[i] = currentFrags.get(i).startTime;
					mp4FragWriteMedia.readAheadDurations[i] = currentFrags.get(i).duration;
					smoothStreamingPacketizer.addReadAheadTimecodeAudio(currentFrags.get(i).startTime);
				}
				
				int writePos = 0;
				int audioFragmentSize = MP4FragmentWriter.getFragmentSize(mp4FragWriteMedia, false);
				int mdatPacketSize = MP4FragmentWriter.getMediaSize(mp4FragWriteMedia);
				
				int writePosition = 0;
				byte[] buffer = new byte[audioFragmentSize];
				writePosition = MP4FragmentWriter.writeStartMOOF(buffer, writePos, mp4FragContext);
				writePosition = MP4FragmentWriter.writeAtomMFHD(buffer, writePosition, mp4FragContext, mp4FragWriteMedia);
				writePosition = MP4FragmentWriter.writeStartTRAF(buffer, writePosition, mp4FragContext);
				writePosition = MP4FragmentWriter.writeAtomTFHD(buffer, writePosition, mp4FragContext, mp4FragWriteMedia);
				writePosition = MP4FragmentWriter.writeAtomTRUN(buffer, writePosition, mp4FragContext, mp4FragWriteMedia);
				
				writePosition = MP4FragmentWriter.writeAtomSDTP(buffer, writePosition, mp4FragContext, mp4FragWriteMedia);

				if (mp4FragWriteMedia.playReadySampleData != null)
					writePosition = MP4FragmentWriter.writeAtomPlayReadyTrackUUID(buffer, writePosition, mp4FragContext, mp4FragWriteMedia);

				writePosition = MP4FragmentWriter.writeAtomUUID(buffer, writePosition, mp4FragContext, mp4FragWriteMedia);
				writePosition = MP4FragmentWriter.writeStopTRAF(buffer, writePosition, mp4FragContext);
				writePosition = MP4FragmentWriter.writeStopMOOF(buffer, writePosition, mp4FragContext);
				writePosition = MP4FragmentWriter.writeStartMDAT(buffer, writePosition, mp4FragContext);
				MP4FragmentWriter.writeStopMDAT(buffer, writePosition, mp4FragContext, mdatPacketSize);
							
				SmoothStreamingFragmentHeader hdrs = new SmoothStreamingFragmentHeader();
				hdrs.setHeaderData(new PacketFragment(buffer, 0, audioFragmentSize));
				headerMap.put(new Long(pFrag.startTime), hdrs);
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).error(Base64.lastIndexOf(25 * 39, ""),e);
			}
		}
		
		return headerMap;
	}

	/**
	 * Text-track version of the headers. The payload is copied into the buffer right after the
	 * mdat header, and the read-ahead times are not reported to the packetizer.
	 */
	private final Map<Long, SmoothStreamingFragmentHeader> buildDataHeaders(List<SmoothStreamingPendingDataFragment> currentFrags)
	{
		SmoothStreamingPendingDataFragment pFrag = null;
		Map<Long, SmoothStreamingFragmentHeader> headerMap = new HashMap<Long, SmoothStreamingFragmentHeader>();

		while (currentFrags.size() > smoothStreamingPacketizer.readAheadSize)
		{
			try
			{
				pFrag = currentFrags.remove(0);
				String pfDataPayload = pFrag.dataPayload;
				// A null payload is written as an empty mdat.
				if (pfDataPayload == null)
					pfDataPayload = "";
				long pfStartTime = pFrag.startTime;
				long pfDuration = pFrag.duration;
				
				MP4FragmentWriterContext mp4FragContext = new MP4FragmentWriterContext();
				MP4FragmentWriterMedia mp4FragWriteMedia = new MP4FragmentWriterMedia();
				mp4FragWriteMedia.timescaleAdjust = 1;
				mp4FragWriteMedia.startTimecode = pfStartTime;
				mp4FragWriteMedia.duration = pfDuration;
				
				mp4FragWriteMedia.readAheadDurations = new long[smoothStreamingPacketizer.readAheadSize];
				mp4FragWriteMedia.readAheadStartTimes = new long[smoothStreamingPacketizer.readAheadSize];
				for(int i = 0; i < smoothStreamingPacketizer.readAheadSize; i++)
				{
					mp4FragWriteMedia.readAheadStartTimes[i] = currentFrags.get(i).startTime;
					mp4FragWriteMedia.readAheadDurations[i] = currentFrags.get(i).duration;
				}
				
				int writePos = 0;
				int textMdatPacketSize = pfDataPayload.length();
				// Buffer size is the box size plus the payload character count, which is also used
				// as the mdat size.
				int videoFragmentSize = MP4TextTrackFragmentWriter.getFragmentSize(mp4FragWriteMedia) + textMdatPacketSize;

				int writePosition = 0;
				byte[] buffer = new byte[videoFragmentSize];
				writePosition = MP4TextTrackFragmentWriter.writeStartMOOF(buffer, writePos, mp4FragContext);
				writePosition = MP4TextTrackFragmentWriter.writeAtomMFHD(buffer, writePosition, mp4FragContext, mp4FragWriteMedia);
				writePosition = MP4TextTrackFragmentWriter.writeStartTRAF(buffer, writePosition, mp4FragContext);
				writePosition = MP4TextTrackFragmentWriter.writeAtomTFHD(buffer, writePosition, mp4FragContext, mp4FragWriteMedia);
				writePosition = MP4TextTrackFragmentWriter.writeAtomTRUN(buffer, writePosition, mp4FragContext, mp4FragWriteMedia);
				
				writePosition = MP4TextTrackFragmentWriter.writeAtomSDTP(buffer, writePosition, mp4FragContext, mp4FragWriteMedia);
				

				writePosition = MP4TextTrackFragmentWriter.writeAtomUUID(buffer, writePosition, mp4FragContext, mp4FragWriteMedia);
				writePosition = MP4TextTrackFragmentWriter.writeStopTRAF(buffer, writePosition, mp4FragContext);
				writePosition = MP4TextTrackFragmentWriter.writeStopMOOF(buffer, writePosition, mp4FragContext);
				writePosition = MP4TextTrackFragmentWriter.writeStartMDAT(buffer, writePosition, mp4FragContext);

				MP4TextTrackFragmentWriter.writeStopMDAT(buffer, writePosition, mp4FragContext, textMdatPacketSize);
				System.arraycopy(pfDataPayload.getBytes(), 0, buffer, writePosition, pfDataPayload.length());
								
				SmoothStreamingFragmentHeader hdrs = new SmoothStreamingFragmentHeader();
				hdrs.setHeaderData(new PacketFragment(buffer, 0, videoFragmentSize));
				headerMap.put(new Long(pFrag.startTime), hdrs);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(DvrPacketHandler.class).error(JSON.getChars("", 215 / 69), e);
			}
		}

		return headerMap;
	}

	/**
	 * Asks the data track handler for text at millisecond tc and queues it as a fragment lasting
	 * dataEventFrequency. With 2000 ms, the fragment starts at tc*10000 and lasts 20,000,000
	 * units. Any fragment that now has readAheadSize successors is written and added to the
	 * packetizer.
	 */
	public void performDataTrackCallbacks(long tc)
	{
		IHTTPStreamerSmoothLivePacketizerDataTrackHandler dataTrackHandler = smoothStreamingPacketizer.getDataTrackHandler();
		if (dataTrackHandler == null)
			return;
		
		String data = dataTrackHandler.getTrackData(tc);
		
		long duration = smoothStreamingPacketizer.dataEventFrequency * 10000;
		
		SmoothStreamingPendingDataFragment pendingDataFragment = new SmoothStreamingPendingDataFragment();
		pendingDataFragment.startTime = tc * 10000L;
		pendingDataFragment.duration = duration;
		pendingDataFragment.dataPayload = data;
		pendingDataFragments.add(pendingDataFragment);

		Map<Long, SmoothStreamingFragmentHeader> dataHeaders = buildDataHeaders(pendingDataFragments);
		for (Long dataStartTime : dataHeaders.keySet())
		{
			SmoothStreamingFragmentHeader headers = dataHeaders.get(dataStartTime);
			smoothStreamingPacketizer.addDataFragment(dataStartTime, duration, headers);
		}
		dataHeaders.clear();
	}
}
