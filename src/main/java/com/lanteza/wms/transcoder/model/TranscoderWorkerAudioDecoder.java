/*
 * Decodes a live stream's incoming audio packets and hands each decoded frame to the session's
 * audio encoder workers. Packets are queued in the shared session audio object through
 * handlePacket. run pops them under the session lock and decodes them outside it. decodePacket
 * first builds codec info from a codec-config packet or the first data packet. It then creates the
 * native decoder, sets up the encoders, and decodes a first frame to learn the output channels and
 * sample rate, which it uses to initialize the encoders and allocate buffers. Only after that does
 * it decode frames into ring slots. Pass-through encoders get the raw packets instead.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.ac3.AC3Frame;
import com.lanteza.wms.media.ac3.AC3Utils;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.mp3.MP3Utils;
import com.lanteza.wms.media.speex.SpeexUtils;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.stream.IMediaStream;

import java.util.List;

import javazoom.jl.decoder.buffered.MP3BufferedDecoder;
import javazoom.jl.decoder.buffered.MP3HeaderData;

public class TranscoderWorkerAudioDecoder extends TranscoderWorkerBase
{
	private TranscoderStreamSourceAudio streamSourceAudio = null;
	private TranscoderWorkerAudioEncoder audioEncoder = null;
	private TranscoderSessionAudio sessionAudio = null;
	/**
	 * Cleared in decodePacket once the decoder-creation step has run for a parsed packet while the
	 * session reports encoders; until then no data frame is decoded.
	 */
	private boolean decoderInitPending = true;
	/**
	 * Cleared after setupEncoder has been called on every audio encoder worker, which happens
	 * once, on the first parsed packet.
	 */
	private boolean encoderSetupPending = true;
	/**
	 * Set false only when an MP3 stream with implementation 3 has a sample rate outside 32000,
	 * 44100 and 48000; while false, data frames are never decoded.
	 */
	private boolean decoderEnabled = true;
	/**
	 * Used only for MP3: decodePacket overwrites it with the layer from the MP3 frame header, and
	 * createDecoder passes it instead of the transcoder's per-codec choice.
	 */
	private int decoderImplementation = 3;
	/**
	 * MP3 sample frequency taken from the frame header; it stays -1 until an MP3 header is parsed,
	 * and isSupportedSampleRate(-1) is false.
	 */
	private int sampleRate = -1;

	/**
	 * Counts packets rejected by validatePacket; a warning is logged when the count is 0, 250, 500
	 * and so on, i.e. for the 1st, 251st and 501st rejected packet.
	 */
	private long skippedFrameCount = 0;

	public void init(LiveStreamTranscoder liveStreamTranscoder, TranscoderStreamSourceAudio streamSourceAudio)
	{
		// contextStr is set before super.init runs.
		this.contextStr = liveStreamTranscoder.getContextStr();
		super.init(liveStreamTranscoder);
		
		this.sessionAudio = this.transcodingSession.getSessionAudio();
		// The worker's lock is replaced with the session audio lock, so the packet queue, frame
		// counters and this worker's run state are all guarded by one monitor; init must precede
		// handlePacket and run.
		this.lock = sessionAudio.getLock();

		this.streamSourceAudio = streamSourceAudio;
	}
	

	/**
	 * Creates a ring of getDecoderTotalFrames() native frame buffers, then sizes each one for the
	 * codec's largest input frame at the decoded channel count and rate. Each nonzero native
	 * return is logged and stops the allocation.
	 */
	private final void allocateDecoderBuffers(int decoderRTPCodecId, int channelsIn, int sampleRateIn)
	{
		try
		{
			long ret = 0;
			
			ret = nativeSession.audioDecoderBuffersCreate(nativeObj, this.sessionAudio.getDecoderTotalFrames());
			this.doNativeLogging();
			if (ret != 0)
			{
				WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.getChars("", 1226 / 211) + this.getContextStr() + JSON.getChars("", -52 - 17) + ret);
				return;						
			}
			
			// allocate input frame data
			long inFrameMaxSamples = 1024;
			// Codec ids not listed keep the 1024-sample default.
			switch (decoderRTPCodecId)
			{
				case 1: // AC3
					inFrameMaxSamples = 2048;
					break;
				case 2: // MP3
					inFrameMaxSamples = 2048;
					break;
				case 7: // G.711 A-law
				case 8: // G.711 mu-law
					inFrameMaxSamples = 2048;
					break;
				case 10: // AAC
					inFrameMaxSamples = 1024;
					break;
				case 11: // Speex
					inFrameMaxSamples = 2048;
					break;
			}
				
			ret = nativeSession.audioDecoderBuffersAllocate(nativeObj, inFrameMaxSamples, channelsIn, sampleRateIn);
			this.doNativeLogging();
			if (ret != 0)
			{
				WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.lastIndexOf(-45 - -51, "") + this.getContextStr() + JSON.getChars("", 9 * 49) + ret);
				return;						
			}
			
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderWorkerAudioDecoder.class).error(JSON.getChars("", 1263 / 196) + this.getContextStr() + JSON.getChars("", 27 * 49), e);
		}
	}
	
	/**
	 * Only 32000, 44100 and 48000 Hz pass; createDecoder uses this to gate MP3 with implementation
	 * 3.
	 */
	final boolean isSupportedSampleRate(int sampleRate)
	{
		return sampleRate == 32000 || sampleRate == 44100 || sampleRate == 48000;
	}
	
	/**
	 * Runs the native create, apply-parameters and initialize calls in that order, stopping at the
	 * first nonzero return. On success it logs a codec summary and sets log stop on the stream
	 * source. Example: an MP3 header with layer 3 at 22050 Hz logs a warning, sets decoderEnabled
	 * false and creates no native decoder.
	 */
	private final void createDecoder(int decoderRTPCodecId)
	{
		try
		{
			long ret = 0;
			
			int decoderImplementation = this.liveStreamTranscoder.getDecoderAudioImplementation(decoderRTPCodecId);
			if (decoderRTPCodecId == 2) // MP3
			{
				decoderImplementation = this.decoderImplementation;
				if (this.decoderImplementation == 3 && !isSupportedSampleRate(this.sampleRate))
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.getChars("", 9 * 29) + this.getContextStr() + JSON.getChars("", 61 - -63) + this.sampleRate + JSON.getChars("", -39 - -41));
					this.decoderEnabled = false;
					return;
				}
			}

			ret = nativeSession.audioDecoderCreate(nativeObj, decoderRTPCodecId, decoderImplementation);
			this.doNativeLogging();
			if (ret != 0)
			{
				WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.lastIndexOf(98 - 57, "") + this.getContextStr() + JSON.getChars("", 892 / 159) + ret);
				return;						
			}
			
			ret = nativeSession.audioDecoderApplyParameters(nativeObj);
			this.doNativeLogging();
			if (ret != 0)
			{
				WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.lastIndexOf(127 + 55, "") + this.getContextStr() + JSON.getChars("", -32 - -25) + ret);
				return;						
			}
			
			ret = nativeSession.audioDecoderInitialize(nativeObj);
			this.doNativeLogging();
			if (ret != 0)
			{
				WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.getChars("", 35 * 51) + this.getContextStr() + JSON.getChars("", 698 / 114) + ret);
				return;						
			}

			// logging
            MediaCodecInfoAudio codecInfo = sessionAudio.getCodecInfo();
            StringBuffer sb = new StringBuffer();
            
            if (codecInfo != null)
            {
                sb.append(JSON.getChars("", 112 - 83) + FLVUtils.audioCodecToString(codecInfo.getCodecId()) + Base64.lastIndexOf(-63 - -6, ""));
                // For codec ids 10 and 2 the object type is printed as an AAC profile name;
                // otherwise as its number.
                sb.append(Base64.lastIndexOf(45 * 59, "") + (codecInfo.getCodecId() == 10 || codecInfo.getCodecId() == 2 ? AACUtils.profileObjectTypeToString(codecInfo.getAudioObjectType()) : codecInfo.getAudioObjectType() + "") + Base64.lastIndexOf(117 + 40, ""));
                sb.append(JSON.getChars("", 37 * 63) + codecInfo.getAudioSampleFrequency() + Base64.lastIndexOf(10 + 3, ""));
                sb.append(Base64.lastIndexOf(33 * 23, "") + codecInfo.getAudioChannels());
            }
	        WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).info("" + sb.toString() + "", null, JSON.getChars("", 11 * 47), "", 200, liveStreamTranscoder.getStreamName());
            streamSourceAudio.setLogStop(true);

		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderWorkerAudioDecoder.class).error(JSON.getChars("", 1581 / 248) + this.getContextStr() + Base64.lastIndexOf(49 * 49, ""), e);
		}
	}

	@Override
	protected boolean isWorkWaiting()
	{	
		// An inactive worker never reports work; otherwise the session's decoder queue state
		// decides.
		synchronized(this.lock)	
		{
			if (!this.active)
				return false;
			
			return this.sessionAudio.isDecoderWorkWaiting();				
		}
	}
	
	/**
	 * Enqueues under the lock, then runIfNeeded can schedule the worker to drain the queue.
	 */
	public void handlePacket(IMediaStream stream, AMFPacket amfPacket)
	{
		synchronized(this.lock)
		{
			this.sessionAudio.addPacket(new TranscoderAMFPacketHolder(amfPacket));				
			this.runIfNeeded();
		}
	}
	
	/**
	 * An encoder reporting a finished frame may free a ring slot, so the worker is rescheduled in
	 * case it stopped for lack of a free slot.
	 */
	public void markEncoderFrameDone(long encoderNextFrame)
	{
		synchronized(this.lock)	
		{
			this.sessionAudio.markEncoderFrameDone(encoderNextFrame);				
			this.runIfNeeded();
		}
	}
	
	public void incDecoderCurrentFrame()
	{
		synchronized(this.lock)	
		{
			this.sessionAudio.incDecoderCurrentFrame();				
			this.runIfNeeded();
		}
	}

	/**
	 * Each pass picks a packet under the lock and decodes it outside the lock, so producers are
	 * not blocked while decoding runs. The loop ends when the worker is inactive, the cycle limit
	 * is passed, no ring slot is free (getDecoderNextFrame is negative) or the queue is empty.
	 */
	@Override
	public void run()
	{
		AMFPacket amfPacket;
		boolean parsePacket;
		int cycleCount = 0;
		long decoderNextFrame = -1;
		
		while(true)
		{
			try
			{
				amfPacket = null;
				decoderNextFrame = -1;
				parsePacket = true;
					
				synchronized(this.lock)	
				{
					boolean quit = false;
					
					if (!this.active || cycleCount > this.maxCycleCount)
					{ 
						quit = true;
					}
					else
					{
						decoderNextFrame = this.sessionAudio.getDecoderNextFrame();
						if (decoderNextFrame < 0)
						{
							quit = true;
						}
						else
						{
							TranscoderAMFPacketHolder amfPacketHolder = this.sessionAudio.popPacket();
							if (amfPacketHolder != null)
							{
								amfPacket = amfPacketHolder.packet;
								// While the decoder filter is 255, every packet except codec
								// config is popped and dropped without being decoded or counted.
								if (amfPacket != null && (!FLVUtils.isAudioCodecConfig(amfPacket) && (this.sessionAudio.getDecoderFilter() == 255)))
									parsePacket = false;
									
								// cycleCount counts parsed packets only. With maxCycleCount 4,
								// packets are parsed at counts 1 to 5, and the check 5 > 4 then
								// ends the run, so at most maxCycleCount + 1 packets are parsed
								// per run.
								if (parsePacket)
									cycleCount++;
							}
							else
							{
								quit = true;								
							}
						}
					}
					
					if (quit)
					{
						// isRunning is cleared before runIfNeeded, so work that arrived while
						// quitting can start the worker again.
						this.isRunning = false;
						this.runIfNeeded();
						return;
					}
				}

				if (parsePacket)
					this.decodePacket(amfPacket, decoderNextFrame);
				
			}
			catch (Exception e)
			{
				// An exception is logged and the loop carries on with the next packet.
				WMSLoggerFactory.getLogger(TranscoderWorkerAudioDecoder.class).error(Base64.lastIndexOf(23 * 35, "") + this.getContextStr() + Base64.lastIndexOf(25 * 61, ""), e);
			}
		}
	}

	/**
	 * Only Speex payloads (id 11) are checked; for every other codec the packet counts as valid.
	 */
	private final boolean validatePacket(int decoderRTPCodecId, byte[] data, int offset, int size, long ts)
	{
		boolean ret = true;
		
		switch (decoderRTPCodecId)
		{
			case 11: // Speex
				ret = SpeexUtils.validatePacket(data, offset, size);
				break;
		}
			
		return ret;
	}
	
	private final void decodePacket(AMFPacket amfPacket, long decoderNextFrame)
	{
		try
		{
			long ret;
			
			long decoderTotalFrames = this.sessionAudio.getDecoderTotalFrames();
			
			List<TranscoderWorkerAudioEncoder> audioEncoderWorkers = this.transcodingSession.getAudioEncoderWorkers();
			
			// Becomes false only when every audio encoder worker is pass-through; then nothing is
			// decoded.
			boolean bHaveEncoders = true;
			
			// 8: audio data packet
			if (amfPacket != null && amfPacket.getType() == 8)
			{
				// Raw packets are copied to pass-through encoders. If all encoders are
				// pass-through, the frame is counted as sent and all encoder frames are marked
				// done so the ring keeps moving without decoding.
				if (this.sessionAudio.getPassThroughCount() > 0)
				{
					int encoderCount = 0;
					for(TranscoderWorkerAudioEncoder encoderWorker : audioEncoderWorkers)
					{
						if (encoderWorker.isPassThrough())
							encoderWorker.addPassThroughPacket(amfPacket);
						else
							encoderCount++;
					}
					
					if (encoderCount == 0)
					{
				    	synchronized(this.lock)	
						{
						    this.sessionAudio.incDecoderSentFrames();
						    this.sessionAudio.markEncoderAllFramesDone();
						    bHaveEncoders = false;
						}
					}
				}

				
				boolean isAudioCodecConfig = FLVUtils.isAudioCodecConfig(amfPacket);
				byte[] data = amfPacket.getData();
				int size = amfPacket.getSize();
				// Byte 0 is the FLV audio tag header; AAC adds a packet-type byte, so its payload
				// starts at offset 2.
				int o = 1;
				
				// Packets of two bytes or fewer hold no payload past the headers and are ignored.
				if (size <= 2)
					return;
				
				long ts = amfPacket.getAbsTimecode();
				
				int audioCodecId = FLVUtils.getAudioCodec(data[0]);

				if (audioCodecId == 10) // AAC
					o++;
			
				boolean packetParsed = false;
				
				// codec config data				
				if (isAudioCodecConfig)
				{					
					// A config packet always counts as parsed, but only AAC config yields codec
					// info, including the raw config bytes after the two header bytes.
					packetParsed = true;

					if (audioCodecId == 10) // AAC
					{
						AACFrame aacFrame = AACUtils.decodeAACCodecConfig(data, o);
						if (aacFrame != null)
						{
							byte[] codecData = new byte[amfPacket.getSize() - o];
							System.arraycopy(data, o, codecData, 0, codecData.length);

							MediaCodecInfoAudio codecInfo = new MediaCodecInfoAudio();
					        codecInfo.setCodecId(10);
							codecInfo.setAudioObjectType(aacFrame.getProfileObjectType());
							codecInfo.setAudioSamplesPerFrame(aacFrame.getSampleCount());
							codecInfo.setAudioChannels(aacFrame.getChannels());
							codecInfo.setAudioSampleFrequency(aacFrame.getSampleRate());
							codecInfo.setCodecConfig(codecData);
				        	this.sessionAudio.setCodecInfo(codecInfo);
							
							this.liveStreamTranscoder.notifySessionAudioDecodeCodecInfo(codecInfo);
						}
					}

				}
				else if (this.decoderInitPending || this.encoderSetupPending)
				{
					MediaCodecInfoAudio codecInfo;

					switch (audioCodecId)
					{
						case 1: // AC3
						{
							// AC3 needs at least 9 bytes before a frame header is decoded from
							// offset 1; if decoding fails, packetParsed stays false and a later
							// packet is tried.
							if (amfPacket.getSize() < 9)
								break;
							
							data = amfPacket.getData();
							o = 1;
							
							AC3Frame ac3Frame = AC3Utils.decodeAC3Frame(data, o, amfPacket.getSize() - o);
							if (ac3Frame == null)
								break;
							
							codecInfo = new MediaCodecInfoAudio();
					        codecInfo.setCodecId(audioCodecId);
					        codecInfo.setAudioObjectType(0);
							codecInfo.setAudioSamplesPerFrame(ac3Frame.getSamplesPerFrame());
							codecInfo.setAudioChannels(ac3Frame.getChannels());
							codecInfo.setAudioSampleFrequency(ac3Frame.getSampleRate());
							codecInfo.setCodecConfig(AC3Utils.getCodecConfig(ac3Frame));
				        	this.sessionAudio.setCodecInfo(codecInfo);
							
							this.liveStreamTranscoder.notifySessionAudioDecodeCodecInfo(codecInfo);
							packetParsed = true;
							break;
						}
						case 7: // G.711 A-law
						case 8: // G.711 mu-law
						{
							String streamName = this.liveStreamTranscoder.getStreamName();
							// G.711 defaults to 8000 Hz mono; the rate is replaced by the stream's
							// RTP audio track timescale when that track exists.
							int path708SampleRate = 8000;
							int path708Channels = 1;
							if (streamName != null)
							{
								IMediaStream stream = liveStreamTranscoder.getAppInstance().getStreams().getStream(streamName);
								if (stream != null)
								{
									RTPStream rtpStream = stream.getRTPStream();
									if (rtpStream != null)
									{
										RTPTrack rtpTrack = rtpStream.getAudioTrack();
										if (rtpTrack != null)
										{
											path708SampleRate = rtpTrack.getTimescale();
										}
									}
								}
							}

							codecInfo = new MediaCodecInfoAudio();
					        codecInfo.setCodecId(audioCodecId);
					        codecInfo.setAudioObjectType(0);
							codecInfo.setAudioSamplesPerFrame(1024);
							codecInfo.setAudioChannels(path708Channels);
							codecInfo.setAudioSampleFrequency(path708SampleRate);
				        	this.sessionAudio.setCodecInfo(codecInfo);
							
							this.liveStreamTranscoder.notifySessionAudioDecodeCodecInfo(codecInfo);
							packetParsed = true;
					    	break;
						}
						case 11: // Speex
						{
							// Speex gets fixed values: 16000 Hz, mono, 320 samples per frame.
							int defaultSpeexChannels = 1;
							int defaultSpeexSampleRate = 16000;
							
							codecInfo = new MediaCodecInfoAudio();
					        codecInfo.setCodecId(audioCodecId);
					        codecInfo.setAudioObjectType(1);
							codecInfo.setAudioSamplesPerFrame(320);
							codecInfo.setAudioChannels(defaultSpeexChannels);
							codecInfo.setAudioSampleFrequency(defaultSpeexSampleRate);
				        	this.sessionAudio.setCodecInfo(codecInfo);
							
							this.liveStreamTranscoder.notifySessionAudioDecodeCodecInfo(codecInfo);
							packetParsed = true;
					    	break;
						}
						case 2: // MP3
						{
							// MP3 needs the tag byte plus the 4-byte frame header copied from
							// offset 1; a zero sync result leaves packetParsed false so a later
							// packet is tried.
							if (amfPacket.getSize() < 5)
								break;
						
							byte[] headerData = new byte[4];
							MP3HeaderData mp3HeaderData = new MP3HeaderData();
							System.arraycopy(amfPacket.getData(), 1, headerData, 0, headerData.length);
						
							int headerDW = MP3BufferedDecoder.syncHeader((byte)0, headerData, mp3HeaderData);
							if (headerDW == 0)
								break;
						
							MP3BufferedDecoder.decodeHeader(headerDW, 0, mp3HeaderData);				
						
							int channels = 2;
							// Mode 3 is taken as mono and every other mode as stereo.
							switch(mp3HeaderData.h_mode)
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
							
							codecInfo = new MediaCodecInfoAudio();
					        codecInfo.setCodecId(2);
							codecInfo.setAudioObjectType(MP3Utils.layerToObjectType(mp3HeaderData.h_layer));
							codecInfo.setAudioSamplesPerFrame(MP3BufferedDecoder.samples_per_frame(mp3HeaderData));
							codecInfo.setAudioChannels(channels);
							codecInfo.setAudioSampleFrequency(MP3BufferedDecoder.frequency(mp3HeaderData));
							
							// The header layer becomes the decoder implementation passed by
							// createDecoder.
							this.decoderImplementation = mp3HeaderData.h_layer;
							this.sampleRate = MP3BufferedDecoder.frequency(mp3HeaderData);
				        	this.sessionAudio.setCodecInfo(codecInfo);

				        	this.liveStreamTranscoder.notifySessionAudioDecodeCodecInfo(codecInfo);
				        	packetParsed = true;
						}
					}
				}
				    
				if (bHaveEncoders)
				{
					if (packetParsed)
					{
						// After the native decoder is created, an AAC config packet's bytes are
						// fed to it before decoderInitPending is cleared.
						if (this.sessionAudio.getEncoderCount() > 0 && this.decoderInitPending)
						{
							this.createDecoder(audioCodecId);
							
							if (isAudioCodecConfig)
							{
								ret = nativeSession.audioDecoderDecodeCodecConfig(nativeObj, data, o, size-o);
								this.doNativeLogging();
								if (ret != 0)
								{
									WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.lastIndexOf(1147 / 254, "") + this.getContextStr() + JSON.getChars("", 3 * 9) + ret);
									return;						
								}
							}
							this.decoderInitPending = false;
						}

						// Encoders are set up only after a parsed packet has stored codec info in
						// the session.
						if (this.encoderSetupPending)
						{
							// setup all the audio encoders
							for(TranscoderWorkerAudioEncoder encoderWorker : audioEncoderWorkers)
							{
								encoderWorker.setupEncoder();
							}
							this.encoderSetupPending = false;
						}
					}

					// Config packets never reach frame decoding, and neither do data packets while
					// any setup step is pending or the decoder is disabled.
					if (!isAudioCodecConfig && !this.decoderInitPending && !this.encoderSetupPending && this.decoderEnabled)
					{
						if (this.sessionAudio.getEncoderCount() > 0)
						{
							TranscoderLongByReference decoderInitialized = new TranscoderLongByReference();
							// Until the native decoder reports a first decoded frame, this packet
							// is used to decode one so the output format can be learned.
							ret = nativeSession.audioDecoderIsFirstFrameDecoded(nativeObj);
							this.doNativeLogging();
							decoderInitialized.value = ret;
							if (decoderInitialized.value == 0)
							{							
								if (audioCodecId == 7 || audioCodecId == 8)
								{
									// G.711 has no codec config, build one from sample rate and channels
									byte codecConfigFake[] = new byte[9];
									String streamName = this.liveStreamTranscoder.getStreamName();
									int path708SampleRate = 8000;
									int path708Channels = 1;
									if (streamName != null)
									{
										IMediaStream stream = this.liveStreamTranscoder.getAppInstance().getStreams().getStream(streamName);
										if (stream != null)
										{
											RTPStream rtpStream = stream.getRTPStream();
											if (rtpStream != null)
											{
												RTPTrack rtpTrack = rtpStream.getAudioTrack();
												if (rtpTrack != null)
												{
													path708SampleRate = rtpTrack.getTimescale();
												}
											}
										}
									}
											
									int pos = 0;
									codecConfigFake[pos++] = 1;
									BufferUtils.intToByteArray(path708SampleRate, codecConfigFake, pos, 4);
									pos += 4;
									BufferUtils.intToByteArray(path708Channels, codecConfigFake, pos, 4);
									
									ret = nativeSession.audioDecoderDecodeFirstFrame(nativeObj, codecConfigFake, 0, codecConfigFake.length);
								}
								else
									ret = nativeSession.audioDecoderDecodeFirstFrame(nativeObj, data, o, size - o);
								
								this.doNativeLogging();
								if (ret != 0)
								{
									WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.lastIndexOf(66 - 22, "") + this.getContextStr() + JSON.getChars("", 43 * 31) + ret);
									return;
								}
								
								// If the first frame is still not decoded, the packet is dropped
								// and the next data packet retries this path.
								decoderInitialized.value = nativeSession.audioDecoderIsFirstFrameDecoded(nativeObj);
								if (decoderInitialized.value == 0)
									return;
								
								// The decoder's output rate and channel count drive encoder
								// initialization, buffer allocation and the session's decoder
								// audio info, in that order.
								TranscoderLongByReference sampleRateTB = new TranscoderLongByReference();
								nativeSession.audioDecoderGetSampleRate(nativeObj, sampleRateTB);
								this.doNativeLogging();
								long sampleRate = sampleRateTB.value;
								
								TranscoderLongByReference channelsTB = new TranscoderLongByReference();
								nativeSession.audioDecoderGetChannels(nativeObj, channelsTB);
								this.doNativeLogging();
								long channels = channelsTB.value;
								
								for(TranscoderWorkerAudioEncoder audioEncoderWorker : audioEncoderWorkers)
								{
									audioEncoderWorker.initializeEncoder((int)channels, (int)sampleRate);
								}

								this.allocateDecoderBuffers(audioCodecId, (int)channels, (int)sampleRate);
								
								this.sessionAudio.setDecoderAudioInfo((int)channels, (int)sampleRate);
							}
							
							// Once the first frame is decoded, the same packet also goes through
							// the regular decode below.
							if (decoderInitialized.value != 0)
							{
								long decodedFrame = 0;
								
								if (this.validatePacket(audioCodecId, data, o, size - o, ts))
								{
									// The frame goes into ring slot decoderNextFrame %
									// decoderTotalFrames; e.g. frame 19 with 8 slots lands in slot
									// 3.
									decodedFrame = nativeSession.audioDecoderDecodeFrame(nativeObj, data, o, size - o, ts, decoderNextFrame % decoderTotalFrames);									
								}
								else
								{
									// A rejected packet leaves decodedFrame at 0, so the steps
									// below still run for this frame index.
									if (this.skippedFrameCount % 250 == 0)
									{
										WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.getChars("", 56 + 19) + this.getContextStr() + "" + FLVUtils.audioCodecToString(audioCodecId) + JSON.getChars("", 27 + 123) + (this.skippedFrameCount+1));
									}
									this.skippedFrameCount++;
								}
								
								this.doNativeLogging();
								// A nonzero decode result is logged and the frame is not handed to
								// the encoders.
								if (decodedFrame != 0)
								{
									WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.getChars("", 97 + 71) + this.getContextStr() + Base64.lastIndexOf(904 / 137, "") + decodedFrame);
									return;
								}
								
								// offload the frame
						    	synchronized(this.lock)	
								{
								    // Under the lock, each non-pass-through encoder gets a wrapper
								    // holding the frame index. The session then records how many
								    // encoders must finish it before the slot is free; e.g. three
								    // encoders, one of them pass-through, give a count of 2.
								    this.sessionAudio.incDecoderSentFrames();
									
									int encoderCount = 0;

									// offload the encoder
									for(TranscoderWorkerAudioEncoder encoderWorker : audioEncoderWorkers)
									{
										if (!encoderWorker.isPassThrough())
										{
											encoderCount++;
											
											TranscoderDecodedFrame decodedFrameWrapper = new TranscoderDecodedFrame();
											decodedFrameWrapper.decoderNextFrame = decoderNextFrame;
											encoderWorker.addEncoderFrame(decodedFrameWrapper);
										}
									}
									
									if (encoderCount > 0)
									{
										this.sessionAudio.addEncoderFrameCounter(decoderNextFrame, encoderCount);
									}
								}
							}
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.lastIndexOf(15 * 39, "") + this.getContextStr() + Base64.lastIndexOf(47 - -4, ""), e);
		}

	}
	
}
