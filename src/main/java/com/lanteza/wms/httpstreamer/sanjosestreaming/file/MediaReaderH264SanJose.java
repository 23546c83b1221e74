/*
 * Reads an H.264 MP4 file for the SanJose HTTP streamer. indexFile reads the audio and video
 * tracks from the moov atom and works out bitrates, frame sizes and metadata. It then splits the
 * play window into numbered chunk index items, either at video key frames or, when there are none,
 * at fixed time steps. fillChunk later turns one of those items into a chunk: the base reader
 * collects the packets for that item's time and sample range, and each packet is written into the
 * chunk with RTMP header and footer framing. Properties load once, on the first indexFile call;
 * captions are set up after indexing, and insertCaptions splices AMF caption packets into a packet
 * list at their timecodes. indexFile and fillChunk both synchronize on this.lock.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.file;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerFileInfo;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.model.MediaReaderH264Chunk;
import com.lanteza.wms.httpstreamer.model.MediaReaderH264HTTPBase;
import com.lanteza.wms.httpstreamer.model.MediaReaderH264Packet;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJoseChunk;
import com.lanteza.wms.httpstreamer.sanjosestreaming.util.SanJoseHTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediareader.h264.atom.QTAtommoov;
import com.lanteza.wms.mediareader.h264.atom.QTAtomstbl;
import com.lanteza.wms.mediareader.h264.atom.QTAtomtrak;
import com.lanteza.wms.timedtext.amf.ITimedTextProviderAMF;
import com.lanteza.wms.timedtext.amf.TimedTextAMF;
import com.lanteza.wms.timedtext.amf.TimedTextAMFDataSet;
import com.lanteza.wms.timedtext.amf.TimedTextLanguageRenditionAMF;
import com.lanteza.wms.timedtext.model.IVODTimedTextProvider;
import com.lanteza.wms.timedtext.model.TimedTextRequest;
import com.lanteza.wms.timedtext.vod.model.TimedTextMediaReaderContext;
import com.lanteza.wms.timedtext.vod.model.VODTimedTextDelegateFactory;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class MediaReaderH264SanJose extends MediaReaderH264HTTPBase implements IMediaReaderSanJose 
{
	private static final Class<MediaReaderH264SanJose> logClass = MediaReaderH264SanJose.class;
	private static final Object captionsWarningFormat = JSON.getChars("",106+45);
	
	/**
	 * Milliseconds taken off chunkDurationTarget when deciding a key-frame chunk is long enough.
	 * With 10000 and 150, a chunk closes at the first key frame at least 9850 ms after its start.
	 */
	private int chunkDurationMargin = 150;
	/**
	 * Target chunk length in milliseconds. It is also the fixed step used when the file has no key
	 * frames, and it is passed into every MediaReaderH264Chunk.
	 */
	private int chunkDurationTarget = 10000;
	/**
	 * A key frame within this many milliseconds of playStart becomes the first chunk's start;
	 * otherwise the last key frame before playStart is used.
	 */
	private int playStartTolerance = 500;
	/**
	 * Cleared by the first loadProperties call, so later index calls keep the values already read.
	 */
	private boolean propertiesPending = true;
	protected String captionsDelegateClass = JSON.getChars("",2+112);
	
	/**
	 * Language and AMF provider picked by initTimedTextDelegates; insertCaptions does nothing
	 * while the provider is null.
	 */
	private String captionLanguageId = null;
	private ITimedTextProviderAMF captionProvider = null;

	@Override
	public void open(String basePath, String mediaName)
	{
		// The cursor type is set before super.open, so it is in place when the base reader opens
		// the file.
		setCursorType(0);

		super.open(basePath, mediaName);
	}

	/**
	 * Each setting is read first from the application properties and then from the HTTP streamer
	 * or timed text properties. Each read uses the previous value as its default, so the second
	 * source wins when both define it, and the field initializer stays when neither does. Without
	 * an application context nothing is read, but the pending flag is still cleared.
	 */
	private final void loadProperties(HTTPStreamerSanJoseIndexItem httpStreamerSanJoseIndexItem)
	{
		if (propertiesPending)
		{
			IHTTPStreamerApplicationContext appContext = httpStreamerSanJoseIndexItem.getIndex().getApplicationContext();
			if (appContext != null)
			{
				WMSProperties props = appContext.getProperties();
				WMSProperties timedTextProps = appContext.getAppInstance().getTimedTextProperties();
				WMSProperties httpStreamerProperties = appContext.getAppInstance().getHTTPStreamerProperties();

				chunkDurationMargin = props.getPropertyInt(Base64.lastIndexOf(-52-(-18),""), chunkDurationMargin);
				chunkDurationMargin = httpStreamerProperties.getPropertyInt(JSON.getChars("",475/107), chunkDurationMargin);

				playStartTolerance = httpStreamerProperties.getPropertyInt(Base64.lastIndexOf(-47-28,""), playStartTolerance);

				chunkDurationTarget = props.getPropertyInt(JSON.getChars("",12-13), chunkDurationTarget);
				chunkDurationTarget = httpStreamerProperties.getPropertyInt(JSON.getChars("",74+14), chunkDurationTarget);

				// Two keys feed the same flag in turn, so a value found under the second key
				// overrides one found under the first, whichever property source supplied it.
				optimizeFileReads = props.getPropertyBoolean(JSON.getChars("",25-(-8)), optimizeFileReads);
				optimizeFileReads = httpStreamerProperties.getPropertyBoolean(Base64.lastIndexOf(63*45,""), optimizeFileReads);

				optimizeFileReads = props.getPropertyBoolean(JSON.getChars("",712/134), optimizeFileReads);
				optimizeFileReads = httpStreamerProperties.getPropertyBoolean(Base64.lastIndexOf(55*21,""), optimizeFileReads);

				optimizeFileReadsBufferSize = props.getPropertyInt(JSON.getChars("",50-(-14)), optimizeFileReadsBufferSize);
				optimizeFileReadsBufferSize = httpStreamerProperties.getPropertyInt(JSON.getChars("",57*25), optimizeFileReadsBufferSize);

				captionsEnabled = props.getPropertyBoolean(Base64.lastIndexOf(420/62,""), captionsEnabled);
				captionsEnabled = timedTextProps.getPropertyBoolean(JSON.getChars("",20-14), captionsEnabled);

				// As with optimizeFileReads, the second key's value wins over the first.
				captionsEnabled = props.getPropertyBoolean(JSON.getChars("",92-63), captionsEnabled);
				captionsEnabled = timedTextProps.getPropertyBoolean(JSON.getChars("",39-49), captionsEnabled);
				
				captionsDelegateClass = props.getPropertyStr(JSON.getChars("",561/177),captionsDelegateClass);
				captionsDelegateClass = timedTextProps.getPropertyStr(Base64.lastIndexOf(37*47,""), captionsDelegateClass);
				
			}

			propertiesPending = false;
		}
	}
	
	/**
	 * Does nothing unless captions are enabled, and builds the delegate only while it is still
	 * null. If the factory returns null, a warning is logged and the delegate stays null, so a
	 * later call tries again. Otherwise timed text is indexed, and the first language in the map's
	 * iteration order whose provider is an ITimedTextProviderAMF is kept.
	 */
	protected void initTimedTextDelegates(TimedTextRequest captionRequest)
	{
    	System.out.println(JSON.getChars("",51+93));
		if (!captionsEnabled)
			return;

		if (this.captionsDelegate == null)
		{
			this.captionsDelegate = VODTimedTextDelegateFactory.createInstance(this,new TimedTextMediaReaderContext(this, this.randomAccessReaderClass, this.appInstance, this.basePath, this.mediaName, this.mediaExtension, this.stream,captionRequest),captionsDelegateClass);
			if (this.captionsDelegate == null)
			{
				WMSLoggerFactory.getLogger(logClass).warn(String.format(JSON.getChars("",809/237), captionsWarningFormat, captionsDelegateClass));
				return;
			}

			this.captionsDelegate.indexTimedText();
			
			Map<String, IVODTimedTextProvider> languageMap = captionsDelegate.determineCaptionLanguages(captionRequest, ITimedTextProviderAMF.class);
			// With no matching language, captionProvider stays null and insertCaptions returns
			// early for every chunk.
			if (languageMap == null || languageMap.isEmpty())
				return;
			
			for(String languageId : languageMap.keySet())
			{
				IVODTimedTextProvider captionProvider = languageMap.get(languageId);

				if (captionProvider instanceof ITimedTextProviderAMF)
				{
					this.captionProvider = (ITimedTextProviderAMF)captionProvider;
					this.captionLanguageId = languageId;
					break;
				}
			}
		}
	}

	@Override
	public void indexFile(HTTPStreamerSanJoseIndexItem httpStreamerSanJoseIndexItem) 
	{
		// Loaded before the lock is taken, because the chunk target, margin and start tolerance
		// drive the chunking below.
		loadProperties(httpStreamerSanJoseIndexItem);
		
		synchronized (this.lock)
		{
			try 
			{					                    
				QTAtommoov moovAtom = this.container.getMoovAtom();
				// Either track may be null; audio and video are handled separately below.
				QTAtomtrak trackAtomAudio = moovAtom.getAudioTrack(this.trackIndexAudio);
				QTAtomtrak trackAtomVideo = moovAtom.getVideoTrack(this.trackIndexVideo);

				int avcProfile = -1;
				int avcLevel = -1;
				String mimeType = JSON.getChars("",29*57);

				int width = -1;
				int height = -1;

				int displayWidth = -1;
				int displayHeight = -1;
				
				int audioBitrate = 0;
				int videoBitrate = 0;

				if (trackAtomAudio != null)
				{
					double audioDuration = 0;

					long audioTrackTimeScale = trackAtomAudio.getMdiaAtom().getTimescale();
					// Duration in seconds is the media duration divided by the timescale. For
					// example, 900000 at timescale 90000 is 10 s, and 12,500,000 bytes over 10 s
					// gives 12,500,000*8/10 = 10,000,000 bits per second.
					audioDuration = (double)trackAtomAudio.getMdiaAtom().getDuration()/(double)audioTrackTimeScale;

					long totalAudioSize = cursor.audioGetTotalTrackSize();

					if (audioDuration >= 0)
						audioBitrate = (int)Math.round((double)(totalAudioSize*8)/audioDuration);
					
					isPlayReadyEncryptedAudio = trackAtomAudio.isPlayReadySampleInfo();
					extractCodecInfoAudio(trackAtomAudio, httpStreamerSanJoseIndexItem.getCodecInfoAudio());
				}

				// The stbl atom exists only with a video track; it supplies the coded and display
				// frame sizes.
				QTAtomstbl stblAtom = trackAtomVideo == null ? null : trackAtomVideo.getMdiaAtom().getMinfAtom().getStblAtom();
				if (trackAtomVideo != null)
				{
					double videoDuration = 0;

					long videoTrackTimeScale = trackAtomVideo.getMdiaAtom().getTimescale();
					videoDuration = (double)trackAtomVideo.getMdiaAtom().getDuration()/(double)videoTrackTimeScale;

					long totalVideoSize = cursor.videoGetTotalTrackSize();

					if (videoDuration >= 0)
						videoBitrate = (int)Math.round((double)(totalVideoSize*8)/videoDuration);
					
					isPlayReadyEncryptedVideo = trackAtomVideo.isPlayReadySampleInfo();
					extractCodecInfoVideo(trackAtomVideo, httpStreamerSanJoseIndexItem.getCodecInfoVideo());

					if (stblAtom != null)
					{
						width = stblAtom.getFrameWidth();
						height = stblAtom.getFrameHeight();
						
						displayWidth = stblAtom.getDisplayWidth();
						displayHeight = stblAtom.getDisplayHeight();
					}
				}
				else
				{
					// Audio-only files get a mime type chosen by whether audioCodec is 2.
					if (audioCodec == 2)
						mimeType = JSON.getChars("",738/206);
					else
						mimeType = Base64.lastIndexOf(1311/232,"");
				}

				byte[] metaDataBytes = SanJoseHTTPStreamerUtils.extractMetaDataBytes(this);
				if (metaDataBytes != null)
				{
					httpStreamerSanJoseIndexItem.setMetaDataBytes(metaDataBytes);
					// The metadata is stored both as raw bytes and as Base64 text.
					httpStreamerSanJoseIndexItem.setMetaData(Base64.encodeBytes(metaDataBytes, 8));
				}
				
				httpStreamerSanJoseIndexItem.setDuration(this.duration);
				httpStreamerSanJoseIndexItem.setAudioBitrate(audioBitrate);			
				httpStreamerSanJoseIndexItem.setVideoBitrate(videoBitrate);
				// A missing track adds 0 to the total.
				httpStreamerSanJoseIndexItem.setCalculatedBitrate(audioBitrate + videoBitrate);
				
				// The -1 defaults mean "unknown", so the index item's own values are left as they
				// are.
				if (width > 0)
					httpStreamerSanJoseIndexItem.setWidth(width);
				
				if (height > 0)
					httpStreamerSanJoseIndexItem.setHeight(height);
				
				if (displayWidth > 0)
					httpStreamerSanJoseIndexItem.setDisplayWidth(displayWidth);

				if (displayHeight > 0)
					httpStreamerSanJoseIndexItem.setDisplayHeight(displayHeight);
				
				if (avcLevel > 0)
					httpStreamerSanJoseIndexItem.setAvcLevel(avcLevel);
				
				if (avcProfile > 0)
					httpStreamerSanJoseIndexItem.setAvcProfile(avcProfile);
				
				httpStreamerSanJoseIndexItem.setMimeType(mimeType);
				
				long playStart = httpStreamerSanJoseIndexItem.getPlayStart();
				long playDuration = httpStreamerSanJoseIndexItem.getPlayDuration();
				long playSeek = httpStreamerSanJoseIndexItem.getPlaySeek();
	
				// The key-frame count decides the chunking mode: key-frame boundaries when
				// positive, fixed time steps otherwise.
				int totalKeyFrames = cursor.getVideoKeyFrameCount();
				boolean indexLastChunk = true;
			
				if (totalKeyFrames <= 0 && trackAtomVideo != null)
				{
					WMSLoggerFactory.getLogger(logClass).warn(Base64.lastIndexOf(209/67,"")+stream.getContextStr()+JSON.getChars("",-37-(-43)));
				}
				
				// Key-frame mode. Suppose key frames fall every 2000 ms, the target is 10000, the
				// margin is 150 and there is no play window. The key frame at 10000 closes chunk 1
				// (0..10000), the one at 20000 closes chunk 2, and a trailing chunk runs to the
				// file duration.
				if (totalKeyFrames > 0)
				{
					int chunkIndex= 0;
					// set once the first key frame at or after playStart has been handled
					boolean startFound = false;

					long rememberLastTimecode = 0;
					long startTimecode = 0;
					long lastTimecode = 0;
					
					long rememberStartSample = 0;
					long startSample = 0;
					long lastSample = 0;

					long timecode = 0;
					long sample = 0;
					
					for(int i = 0; i < totalKeyFrames; i++)
					{
						sample = cursor.getVideoKeyFrameSample(i);
						if (sample >= 0)
						{
							timecode = cursor.videoSampleToTimecode(sample);
							timecode = cursor.videoTimecodeToTimeMillis(timecode);
							// Example with playStart 15000 and tolerance 500. A key frame at 14000
							// is remembered. A key frame at 16000 misses by 1000, so the first
							// chunk starts at 14000; a key frame at 15200 would have started it at
							// 15200 instead.
							if (!startFound && playStart > 0)
							{
								if (timecode<playStart)
								{
									rememberLastTimecode = timecode;
									rememberStartSample = sample;
									continue;
								}
								
								if (Math.abs(timecode-playStart)<playStartTolerance)
								{
									lastTimecode = timecode;
									startTimecode = lastTimecode;
									
									lastSample = sample;
									startSample = lastSample;
								}
								else
								{
									lastTimecode = rememberLastTimecode;
									startTimecode = lastTimecode;

									lastSample = rememberStartSample;
									startSample = lastSample;
									
								}
							}
							
							// From here on, each key frame is a candidate end for the current
							// chunk.
							startFound = true;
							
							lastTimecode = timecode;
							lastSample = sample;

							// Once a key frame reaches the end of the play window, a final chunk
							// is emitted with its stop clipped to the file duration. Its last
							// sample is marked -2, and the trailing chunk below is suppressed.
							if (playDuration > 0 && timecode>=playStart + playDuration)
							{
								HTTPStreamerSanJoseIndexItemH264 httpStreamerSanJoseIndexItemH264 = new HTTPStreamerSanJoseIndexItemH264();

								chunkIndex++;
								httpStreamerSanJoseIndexItemH264.setIndex(chunkIndex);
								httpStreamerSanJoseIndexItemH264.setStartTimecode(startTimecode);
								httpStreamerSanJoseIndexItemH264.setStopTimecode(Math.min((playStart + playDuration),duration));
								httpStreamerSanJoseIndexItemH264.setStartVideoSample(startSample);
								httpStreamerSanJoseIndexItemH264.setLastVideoSample(-2);
								
								httpStreamerSanJoseIndexItem.addIndexItem(httpStreamerSanJoseIndexItemH264);

								indexLastChunk = false;
								break;
							}
							
							// A chunk closes at the first key frame at least target minus margin
							// after its start.
							if ((lastTimecode - startTimecode) >= (chunkDurationTarget - chunkDurationMargin))
							{
								HTTPStreamerSanJoseIndexItemH264 httpStreamerSanJoseIndexItemH264 = new HTTPStreamerSanJoseIndexItemH264();

								chunkIndex++;
								httpStreamerSanJoseIndexItemH264.setIndex(chunkIndex);
								httpStreamerSanJoseIndexItemH264.setStartTimecode(startTimecode);
								httpStreamerSanJoseIndexItemH264.setStopTimecode(lastTimecode);
								httpStreamerSanJoseIndexItemH264.setStartVideoSample(startSample);
								httpStreamerSanJoseIndexItemH264.setLastVideoSample(lastSample);

								httpStreamerSanJoseIndexItem.addIndexItem(httpStreamerSanJoseIndexItemH264);

								// The next chunk starts at the key frame that closed this one, so
								// neighbouring chunks share a boundary timecode and sample.
								startTimecode = lastTimecode;
								startSample = lastSample;
								
							}
						}
					}

					// The remainder from the last boundary to the window end or the file duration
					// becomes one trailing chunk, with last sample -1.
					if (indexLastChunk && totalKeyFrames > 0)
					{
						HTTPStreamerSanJoseIndexItemH264 httpStreamerSanJoseIndexItemH264 = new HTTPStreamerSanJoseIndexItemH264();

						chunkIndex++;
						httpStreamerSanJoseIndexItemH264.setIndex(chunkIndex);

						httpStreamerSanJoseIndexItemH264.setStartTimecode(startTimecode);
						if (playDuration > 0)
							httpStreamerSanJoseIndexItemH264.setStopTimecode(Math.min((playStart + playDuration),duration));
						else
							httpStreamerSanJoseIndexItemH264.setStopTimecode(duration);
						
						httpStreamerSanJoseIndexItemH264.setStartVideoSample(startSample);
						httpStreamerSanJoseIndexItemH264.setLastVideoSample(-1);

						httpStreamerSanJoseIndexItem.addIndexItem(httpStreamerSanJoseIndexItemH264);
					}
				}
				else
				{
					// No key frames: the window is cut into fixed steps with sample fields set to
					// -1. For example, a duration of 25000 with target 10000 gives 0-10000,
					// 10000-20000 and 20000-25000, then timecode reaches 25000 and the loop stops.
					long timecode = 0;
					
					if (playStart>0)
						timecode = playStart;

					int chunkIndex = 0;
					long maxTimecode = duration;
					
					if (playDuration > 0)
						maxTimecode = Math.min(duration,playStart + playDuration);
					
					while(true)
					{
						long wantedDuration = chunkDurationTarget;
						
						if ((timecode + wantedDuration) > maxTimecode)
							wantedDuration = maxTimecode-timecode;
					
						// wantedDuration is zero or negative when the start is already at or past
						// maxTimecode, for example a playStart beyond the duration, and then no
						// chunk is added.
						if (wantedDuration > 0)
						{
							HTTPStreamerSanJoseIndexItemH264 httpStreamerSanJoseIndexItemH264 = new HTTPStreamerSanJoseIndexItemH264();

							chunkIndex++;
							httpStreamerSanJoseIndexItemH264.setIndex(chunkIndex);
							httpStreamerSanJoseIndexItemH264.setStartTimecode(timecode);
							httpStreamerSanJoseIndexItemH264.setStopTimecode(timecode+wantedDuration);
							httpStreamerSanJoseIndexItemH264.setStartVideoSample(-1);
							httpStreamerSanJoseIndexItemH264.setLastVideoSample(-1);

							httpStreamerSanJoseIndexItem.addIndexItem(httpStreamerSanJoseIndexItemH264);             
						}
						else
							break;
						
						timecode+=wantedDuration;
					
						if (timecode >= maxTimecode)
							break;
					}
				}
			
				IHTTPStreamerSession httpSession = httpStreamerSanJoseIndexItem.getIndex().getHttpStreamerSession();
				if (httpSession != null)
				{
					// File info is registered under the stream name, with the duration converted
					// from milliseconds to seconds.
					HTTPStreamerFileInfo hsfi = new HTTPStreamerFileInfo(httpStreamerSanJoseIndexItem.getStreamName(), this.length, duration/1000.0);
					httpSession.putFileInfo(httpStreamerSanJoseIndexItem.getStreamName(), hsfi);
				}
			}
			catch (Exception e) 
			{
				// An exception is logged, and any index items added before it remain on the index
				// item.
				WMSLoggerFactory.getLogger(MediaReaderH264SanJose.class).error(JSON.getChars("",-62-(-34)),e);   
			}
		}
		
		// Caption setup runs outside the lock, after indexing, and keeps the index's caption
		// request on the reader.
		if (captionsEnabled)
		{
			this.captionRequest = httpStreamerSanJoseIndexItem.getIndex().getCaptionRequest();
			this.initTimedTextDelegates(httpStreamerSanJoseIndexItem.getIndex().getCaptionRequest());
		}
	}
	
	/**
	 * The index item is cast to HTTPStreamerSanJoseIndexItemH264, so it has to be one built by
	 * indexFile. Any exception, including a failed cast, is logged and marks the chunk as failed.
	 */
	@Override
	public void fillChunk(HTTPStreamerSanJoseIndexItem httpStreamerSanJoseIndexItem, IHTTPStreamerSanJoseIndexItem indexItem, LiveStreamPacketizerSanJoseChunk chunk, int bitrate)
	{
		synchronized (this.lock) 
		{
			try
			{                    
				IHTTPStreamerSession httpSession = null;
				IHTTPStreamerSanJoseIndex httpStreamerSanJoseIndexItemH264 = httpStreamerSanJoseIndexItem.getIndex();
				if (httpStreamerSanJoseIndexItemH264 != null)
					httpSession = httpStreamerSanJoseIndexItemH264.getHttpStreamerSession();

				MediaReaderH264Chunk mediaChunk = new MediaReaderH264Chunk();
				
				mediaChunk.timecodeStart = indexItem.getStartTimecode();
				// Duration is stop minus start; for example, 10000 to 20000 gives 10000.
				mediaChunk.timecodeDuration = indexItem.getStopTimecode() - mediaChunk.timecodeStart;
				mediaChunk.sampleVideoStart = ((HTTPStreamerSanJoseIndexItemH264)indexItem).getStartVideoSample();
				mediaChunk.sampleVideoStop = ((HTTPStreamerSanJoseIndexItemH264)indexItem).getLastVideoSample();
				mediaChunk.chunkDurationTarget = chunkDurationTarget;
				mediaChunk.bitrate = bitrate;

				// The base reader fills the packets and the successful flag. On failure the chunk
				// is marked unsuccessful, but the packets already collected are still written.
				this.fillChunk(httpSession, mediaChunk);
				if (!mediaChunk.successful)
					chunk.setFillSuccessful(false);
				
				for(int i=0; i < mediaChunk.packets.size(); i++)
				{
					MediaReaderH264Packet mediaPacket = (MediaReaderH264Packet)mediaChunk.packets.get(i);
					int packetType = mediaPacket.getPacketType();
					AMFPacket packet = mediaPacket.getPacket();
					long timecode = packet.getAbsTimecode();
					byte[] data = packet.getData();
					// Each packet is written whole, from offset 0 for its full length, and its
					// header carries the packet type, size and absolute timecode.
					int startIndex = 0;
					int bufferLength = data.length-startIndex;

					chunk.addRTMPHeader(packetType, bufferLength, timecode);
					chunk.addBlock(data, startIndex, bufferLength);
					chunk.addRTMPFooter(bufferLength);
				}
				
				// Chunk timing is set after the packets, using the media chunk's values.
				chunk.setStartTimecode(mediaChunk.timecodeStart);
				chunk.setDuration(mediaChunk.timecodeDuration);
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(MediaReaderH264SanJose.class).error(JSON.getChars("",55*57),e);
				if (chunk != null)
					chunk.setFillSuccessful(false);
			}
		}

	}

	/**
	 * Fetches caption entries for the chunk's start-to-stop range and takes them in ascending key
	 * order. While walking the packets in order, it records the packet index where each caption
	 * belongs. Captions are then inserted into the list at those positions, so each one precedes
	 * the packet it was matched to.
	 */
	protected void insertCaptions(List<MediaReaderH264Packet> packetsList, MediaReaderH264Chunk mediaChunk)
	{
		if (captionsDelegate == null)
			return;

		if (captionProvider == null)
			return;

		long startTimecode = mediaChunk.timecodeStart;
		long stopTimecode = mediaChunk.timecodeStart + mediaChunk.timecodeDuration;

		// Track index used when the provider has no rendition for the language.
		int trackIndex = 99;
		TimedTextLanguageRenditionAMF renditionAMF = captionProvider.getLanguageRenditionAMF(captionLanguageId);
		if (renditionAMF != null)
			trackIndex = renditionAMF.getTrackIndex();

		TimedTextAMFDataSet dataSet = captionProvider.getTimedTextAMF(captionLanguageId, startTimecode, stopTimecode);
		if (dataSet == null)
			return;

		// Copied into a TreeMap, so entries come out in ascending key order and removing them
		// leaves the data set's own map untouched.
		TreeMap<Long, TimedTextAMF> timedTextMap = new TreeMap<Long, TimedTextAMF>();
		timedTextMap.putAll(dataSet.getTimedTextMap());
		if (timedTextMap.isEmpty())
			return;

		TimedTextAMF timedTextAMF = timedTextMap.remove(timedTextMap.firstKey());
		long timecodeStartNext = timedTextAMF.getStartTime();
		TreeMap<Integer, MediaReaderH264Packet> captionPackets = new TreeMap<Integer, MediaReaderH264Packet>();
		
		int index = 0;
		long lastTimecode = -1;
		for (MediaReaderH264Packet mediaPacket: packetsList)
		{
			AMFPacket packet = mediaPacket.getPacket();
			long timecode = packet.getAbsTimecode();
			// A caption goes before the first packet whose timecode is at or after its start time,
			// given that the previous packet's timecode is at or below that start. With packets at
			// 0, 40 and 80 and a caption at 50, the match is at packet 80 (index 2). A caption at
			// or before the first packet's timecode lands at index 0.
			if ((lastTimecode == -1 && timecodeStartNext <= timecode) || (timecodeStartNext >= lastTimecode && timecodeStartNext <= timecode))
			{
				MediaReaderH264Packet captionPacket = createCaptionPacket(timedTextAMF, timecodeStartNext, trackIndex);
				captionPackets.put(index, captionPacket);

				timedTextAMF = null;
				if (timedTextMap.isEmpty())
					break;

				timedTextAMF = timedTextMap.remove(timedTextMap.firstKey());
				timecodeStartNext = timedTextAMF.getStartTime();
			}
		
			lastTimecode = timecode;
			index++;
		}

		// The caption still pending when the walk ends is placed after the last packet.
		if (timedTextAMF != null)
		{
			MediaReaderH264Packet captionPacket = createCaptionPacket(timedTextAMF, timecodeStartNext, trackIndex);
			captionPackets.put(index, captionPacket);
		}

		// Inserting from the highest index down keeps the lower recorded indices valid; inserting
		// a lower one first would shift every later position by one.
		while(!captionPackets.isEmpty())
		{
			Integer captionIndex = captionPackets.lastKey();
			MediaReaderH264Packet captionPacket = captionPackets.remove(captionIndex);

			packetsList.add(captionIndex, captionPacket);
		}
	}
	
	/**
	 * Wraps the caption AMF in a type 18 packet at the caption's timecode. The media packet gets
	 * that timecode multiplied by 90, so 1000 ms becomes 90000.
	 */
	private final MediaReaderH264Packet createCaptionPacket(TimedTextAMF timedTextAMF, long timecode, int trackIndex)
	{
		AMFDataList dataList = createCaptionAMF(timedTextAMF, trackIndex);

		byte[] data = dataList.serialize(0);
		AMFPacket packet = new AMFPacket();
		packet.setType(18);
		packet.setAbsTimecode(timecode);
		packet.setDataBuffer(data);

		return new MediaReaderH264Packet(packet, timecode*90L, -1, 0, false);
	}
	
	/**
	 * The list holds the text type first, then an object carrying the caption text, track index
	 * and language id under three keys.
	 */
	private final AMFDataList createCaptionAMF(TimedTextAMF timedTextAMF, int trackIndex)
	{
		AMFDataList dataList = new AMFDataList();

		AMFDataObj metObj = new AMFDataObj();
		dataList.add(new AMFDataItem(timedTextAMF.getTextType()));
		dataList.add(metObj);

		metObj.put(Base64.lastIndexOf(593/90,""), new AMFDataItem(timedTextAMF.getText()));
		metObj.put(Base64.lastIndexOf(30-(-40),""), new AMFDataItem(trackIndex));
		metObj.put(Base64.lastIndexOf(1011/176,""), new AMFDataItem(timedTextAMF.getLanguageId()));

		return dataList;
	}

}
