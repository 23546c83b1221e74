/*
 * Reads an H.264/MP4 file through the base reader's container and cursor and serves it as
 * segmented transport-stream chunks. The expected order is `indexFile` first, then `fillChunk` for
 * each index item. `indexFile` loads tuning properties once, estimates audio and video bitrates
 * from track sizes, and splits the timeline into index items. For video it cuts at keyframes, and
 * for audio-only files it uses fixed-length slices. `fillChunk` reads each item's packets through
 * the base class and hands them to a lazily built VOD packetizer that uses the settings loaded
 * during indexing. `insertCaptions`, `alignCaptionsToFrames`, `getFrameType` and
 * `buildCEA608SeiBytes` work together to inject CEA-608 caption commands into the SEI messages of
 * outgoing H.264 frames.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.file;

import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.TreeMapUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.CupertinoStreamingRendition;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerApplicationContextCupertinoStreamer;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.CupertinoPacketHolder;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.CupertinoPacketizerVOD;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunk;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoTransportStreamUtils;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.ICupertinoEncryptor;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.LiveStreamPacketizerCupertinoUtils;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerFileInfo;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.model.MediaReaderH264Chunk;
import com.lanteza.wms.httpstreamer.model.MediaReaderH264HTTPBase;
import com.lanteza.wms.httpstreamer.model.MediaReaderH264Packet;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.h264.H264CodecConfigParts;
import com.lanteza.wms.media.h264.H264SEIMessage;
import com.lanteza.wms.media.h264.H264SEIMessages;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.media.mp3.model.idtags.ID3Frames;
import com.lanteza.wms.mediareader.h264.atom.AVCCData;
import com.lanteza.wms.mediareader.h264.atom.QTAtommoov;
import com.lanteza.wms.mediareader.h264.atom.QTAtomstbl;
import com.lanteza.wms.mediareader.h264.atom.QTAtomtrak;
import com.lanteza.wms.timedtext.cea608.CEA608Command;
import com.lanteza.wms.timedtext.cea608.CEA608SEIMessageUtils;
import com.lanteza.wms.timedtext.cea608.ClosedCaptionCEA608Utils;
import com.lanteza.wms.timedtext.cea608.ITimedTextProviderCEA608;
import com.lanteza.wms.timedtext.cea608.TimedTextCEA608;
import com.lanteza.wms.timedtext.cea608.TimedTextCEA608Set;
import com.lanteza.wms.timedtext.model.ITimedTextProvider;
import com.lanteza.wms.timedtext.model.IVODTimedTextProvider;
import com.lanteza.wms.timedtext.model.TimedTextRequest;
import com.lanteza.wms.timedtext.vod.model.TimedTextMediaReaderContext;
import com.lanteza.wms.timedtext.vod.model.VODTimedTextDelegateFactory;
import com.lanteza.wms.timedtext.webvtt.ITimedTextProviderWebVTT;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class MediaReaderH264Cupertino extends MediaReaderH264HTTPBase implements IMediaReaderCupertino
{
	public static final boolean DEFAULT_USEWEBVTTFORCAPTION = false;

	private static final Class<MediaReaderH264Cupertino> LOG_CLASS = MediaReaderH264Cupertino.class;

	/**
	 * Used only as the first argument when formatting the warning logged if the caption delegate
	 * cannot be created.
	 */
	private static final Object delegateWarningArg = Base64.lastIndexOf(-50 - 34, "");

	public static final boolean DEFAULT_PACKEKTIZEALLSTREAMSASTS = false;

	private int chunkDurationOffset = 500; // tolerance subtracted from the chunk duration target
	private int chunkDurationTarget = 10000; // target duration for each chunk
	private int keyFrameOnlyDuration = 2000; // minimum duration for each key-frame only chunk
	/**
	 * Milliseconds around the requested play start within which a keyframe is accepted as the
	 * first chunk's start; otherwise indexing snaps back to the last keyframe before play start.
	 */
	private int playStartTolerance = 500;
	/**
	 * Number of audio frames grouped per packet; it feeds both the audio bitrate estimate in
	 * indexFile and the packetizer built in getPacketizer.
	 */
	private int audioGroupCount = 3;
	/**
	 * Built on first use by getPacketizer and reused for every later chunk, so settings changed
	 * after that first call do not reach it.
	 */
	private CupertinoPacketizerVOD packetizer = null;
	/**
	 * Cleared after the first property load, even when no application context was present, so
	 * properties are read at most once per reader.
	 */
	private boolean needsPropertyLoad = true;
	private boolean reportAudioChannels = true;
	private boolean reportAudioSampleSize = true;
	private boolean forceH264BaselineProfile = false;
	private boolean enableDataEvents = true;
	private boolean onChunkStartResetCounter = true;
	private boolean packetizeAllStreamsAsTS = DEFAULT_PACKEKTIZEALLSTREAMSASTS;
	private boolean alwaysSendZeroPacketLen = false;
	private boolean addTSOffset = false;
	
	//captions properties
	protected String captionsDelegateClass = Base64.lastIndexOf(95 + 28, "");
	/**
	 * Upper bound on CEA-608 commands written into a single frame's SEI; insertCaptions and
	 * alignCaptionsToFrames both use it. With the default of 31, a 70-command caption spans 3
	 * frames.
	 */
	protected int captionMaxCommandsPerFrame = 31;
	
	private String captionLanguageID = null;
	private ITimedTextProviderCEA608 cea608Provider = null;
	private String captionTrackName = null;
	private ITimedTextProviderWebVTT webVTTProvider = null;
	private boolean alwaysInsertCaptions = false;
	private boolean useWebVTTForCaption = DEFAULT_USEWEBVTTFORCAPTION;

	/**
	 * Default transport-stream PIDs handed to the packetizer; applyApplicationProperties can
	 * replace each one from the stream properties.
	 */
	private int videoPID = 256;
	private int audioPID = 257;
	private int dataPID = 258;

	/**
	 * Fixes the cursor type before delegating to the base open, so the base open always runs with
	 * cursor type 0.
	 */
	@Override
	public void open(String name, String extension) {
		setCursorType(0);
		super.open(name, extension);
	}

	/**
	 * Loads tuning values from the stream, HTTP streamer and timed-text property sets, guarded by
	 * needsPropertyLoad. Each lookup passes the value found so far as its fallback, so later
	 * lookups in a chain can replace earlier ones. Must run before getPacketizer first builds the
	 * packetizer, or the packetizer keeps the field defaults.
	 */
	private final void applyApplicationProperties(IHTTPStreamerCupertinoIndex cupertinoIndex)
	{
		if (needsPropertyLoad)
		{
			IHTTPStreamerApplicationContext appContext = cupertinoIndex.getApplicationContext();
			if (appContext != null)
			{
				// The data-event and counter-reset flags come only from a Cupertino-specific
				// context; any other context type leaves their defaults in place.
				if (appContext instanceof HTTPStreamerApplicationContextCupertinoStreamer)
				{
					enableDataEvents = ((HTTPStreamerApplicationContextCupertinoStreamer) appContext).isEnableDataEvents();
					onChunkStartResetCounter = ((HTTPStreamerApplicationContextCupertinoStreamer) appContext).isOnChunkStartResetCounter();
				}
				WMSProperties streamProperties = appContext.getProperties();
				WMSProperties appProperties = appContext.getAppInstance().getHTTPStreamerProperties();
				WMSProperties captionProperties = appContext.getAppInstance().getTimedTextProperties();

				// The amount of time before or after the chunk duration for keyframes
				chunkDurationOffset = streamProperties.getPropertyInt( Base64.lastIndexOf(37 * 25, ""), chunkDurationOffset);
				chunkDurationOffset = appProperties.getPropertyInt( JSON.getChars("", 15 * 41), chunkDurationOffset);
				chunkDurationOffset = streamProperties.getPropertyInt( JSON.getChars("", 600 / 162), chunkDurationOffset);
				chunkDurationOffset = appProperties.getPropertyInt( Base64.lastIndexOf(46 + 57, ""), chunkDurationOffset);
				
				// The amount of time between keyframe only chunks in cupertino streaming 
				keyFrameOnlyDuration = streamProperties.getPropertyInt( Base64.lastIndexOf(521 / 111, ""), keyFrameOnlyDuration);
				keyFrameOnlyDuration = appProperties.getPropertyInt( Base64.lastIndexOf(47 * 47, ""), keyFrameOnlyDuration);

				// The amount of time to look for a keyframe when starting playback with a seek command
				playStartTolerance = streamProperties.getPropertyInt( JSON.getChars("", 410 / 126), playStartTolerance);
				playStartTolerance = appProperties.getPropertyInt( Base64.lastIndexOf(249 / 66, ""), playStartTolerance);
				
				// The duration between chunks in cupertino streaming
				chunkDurationTarget = streamProperties.getPropertyInt( Base64.lastIndexOf(115 + 88, ""), chunkDurationTarget);
				chunkDurationTarget = appProperties.getPropertyInt( Base64.lastIndexOf(1108 / 195, ""), chunkDurationTarget);
				chunkDurationTarget = streamProperties.getPropertyInt( JSON.getChars("", 23 + 2), chunkDurationTarget);
				chunkDurationTarget = appProperties.getPropertyInt( JSON.getChars("", 53 * 49), chunkDurationTarget);

				//audio frame grouping
				audioGroupCount = streamProperties.getPropertyInt( Base64.lastIndexOf(805 / 239, ""), audioGroupCount);
				audioGroupCount = appProperties.getPropertyInt( Base64.lastIndexOf(-30 - -61, ""), audioGroupCount);
				audioGroupCount = streamProperties.getPropertyInt( Base64.lastIndexOf(102 + 104, ""), audioGroupCount);
				audioGroupCount = appProperties.getPropertyInt( JSON.getChars("", 885 / 175), audioGroupCount);
				
				//property to force H.264 Baseline Profile
				forceH264BaselineProfile = streamProperties.getPropertyBoolean( Base64.lastIndexOf(20 - 54, ""), forceH264BaselineProfile);
				forceH264BaselineProfile = streamProperties.getPropertyBoolean( Base64.lastIndexOf(5 * 59, ""), forceH264BaselineProfile);
				forceH264BaselineProfile = appProperties.getPropertyBoolean( JSON.getChars("", 1108 / 218), forceH264BaselineProfile);
				forceH264BaselineProfile = appProperties.getPropertyBoolean( Base64.lastIndexOf(-50 - -61, ""), forceH264BaselineProfile);

				//Debug flag for AAC timecodes
				debugAACTimecodes = streamProperties.getPropertyBoolean( JSON.getChars("", 57 * 3), debugAACTimecodes);
				debugAACTimecodes = appProperties.getPropertyBoolean( Base64.lastIndexOf(33 - -35, ""), debugAACTimecodes);

				//Debug flag for MP3 timecodes
				debugMP3Timecodes = streamProperties.getPropertyBoolean( Base64.lastIndexOf(120 - 30, ""), debugMP3Timecodes);
				debugMP3Timecodes = appProperties.getPropertyBoolean( JSON.getChars("", -32 - -11), debugMP3Timecodes);

				//optimizations
				optimizeFileReads = streamProperties.getPropertyBoolean( Base64.lastIndexOf(21 * 37, ""), optimizeFileReads);
				optimizeFileReads = appProperties.getPropertyBoolean( Base64.lastIndexOf(-33 - 13, ""), optimizeFileReads);
				optimizeFileReads = streamProperties.getPropertyBoolean( JSON.getChars("", 1237 / 240), optimizeFileReads);
				optimizeFileReads = appProperties.getPropertyBoolean( JSON.getChars("", 45 * 61), optimizeFileReads);
				
				optimizeFileReadsBufferSize = streamProperties.getPropertyInt( Base64.lastIndexOf(63 * 9, ""), optimizeFileReadsBufferSize);
				optimizeFileReadsBufferSize = appProperties.getPropertyInt( JSON.getChars("", 7 * 5), optimizeFileReadsBufferSize);

				// These settings, the PIDs and addTSOffset are read only from the stream
				// properties, with no application-level override.
				packetizeAllStreamsAsTS = streamProperties.getPropertyBoolean( JSON.getChars("", -15 + 56), packetizeAllStreamsAsTS);

				alwaysSendZeroPacketLen = streamProperties.getPropertyBoolean( Base64.lastIndexOf(7 - 38, ""), alwaysSendZeroPacketLen);

				// Caption settings alternate between stream and timed-text properties rather than
				// the HTTP streamer properties used above.
				captionsEnabled = streamProperties.getPropertyBoolean( Base64.lastIndexOf(45 * 21, ""), captionsEnabled);
				captionsEnabled = captionProperties.getPropertyBoolean( JSON.getChars("", 24 - -40), captionsEnabled);
				captionsEnabled = streamProperties.getPropertyBoolean( JSON.getChars("", 1003 / 249), captionsEnabled);
				captionsEnabled = captionProperties.getPropertyBoolean( JSON.getChars("", 31 * 13), captionsEnabled);

				captionsDelegateClass = streamProperties.getPropertyStr( JSON.getChars("", 277 / 83), captionsDelegateClass);
				captionsDelegateClass = captionProperties.getPropertyStr( Base64.lastIndexOf(46 - -31, ""), captionsDelegateClass);
				
				alwaysInsertCaptions = streamProperties.getPropertyBoolean( JSON.getChars("", 25 + 23), alwaysInsertCaptions);
				alwaysInsertCaptions = captionProperties.getPropertyBoolean( Base64.lastIndexOf(4 - -11, ""), alwaysInsertCaptions);

				useWebVTTForCaption = streamProperties.getPropertyBoolean( JSON.getChars("", 5 * 59), useWebVTTForCaption);
				useWebVTTForCaption = captionProperties.getPropertyBoolean( Base64.lastIndexOf(98 - 17, ""), useWebVTTForCaption);

				addTSOffset = streamProperties.getPropertyBoolean( Base64.lastIndexOf(721 / 215, ""), addTSOffset);
				captionMaxCommandsPerFrame = captionProperties.getPropertyInt( JSON.getChars("", 188 / 55), captionMaxCommandsPerFrame);

				// PID properties
				videoPID = streamProperties.getPropertyInt( JSON.getChars("", 31 - -56), videoPID);
				audioPID = streamProperties.getPropertyInt( JSON.getChars("", 5 + 114), audioPID);
				dataPID = streamProperties.getPropertyInt( Base64.lastIndexOf(51 + 52, ""), dataPID);
			}
			// Reached whether or not a context was found, so a missing context means the defaults
			// are kept for the reader's lifetime.
			needsPropertyLoad = false;
		}
	}
	
	/**
	 * Creates the caption delegate once, only when captions are enabled and none exists yet. It
	 * indexes the timed text, then picks the first language whose provider matches the wanted
	 * interface: WebVTT when useWebVTTForCaption is set, CEA-608 otherwise. The chosen provider
	 * goes into webVTTProvider or cea608Provider, and its language key into captionLanguageID. If
	 * no provider matches, both provider fields stay null and insertCaptions returns without
	 * changes.
	 */
	protected void initTimedTextDelegates(TimedTextRequest ttReq){
		if( this.captionsEnabled  && this.captionsDelegate == null){
			this.captionsDelegate = VODTimedTextDelegateFactory.createInstance(this, new TimedTextMediaReaderContext(this, this.randomAccessReaderClass, this.appInstance, this.basePath, this.mediaName, this.mediaExtension, this.stream, ttReq), captionsDelegateClass);
			if(this.captionsDelegate != null)
			{
				this.captionsDelegate.indexTimedText();

				Class<? extends ITimedTextProvider> providerClass = ITimedTextProviderCEA608.class;
				if(useWebVTTForCaption){
					providerClass = ITimedTextProviderWebVTT.class;
				}
				// Iteration order of the returned map decides which language wins when several
				// match, since the loop below stops at the first match.
				Map<String, IVODTimedTextProvider> providers = this.captionsDelegate.determineCaptionLanguages(ttReq, providerClass);
				IVODTimedTextProvider provider = null;
				if( providers != null && !providers.isEmpty() ){
					Iterator<String> itr = providers.keySet().iterator();
					while(itr.hasNext()){
						String ln = itr.next();
						IVODTimedTextProvider ttp = providers.get(ln);
						if( providerClass.isInstance( ttp)){
							provider = ttp;
							this.captionLanguageID = ln;
							break;
						}
					}
				}
				
				if(provider != null){
					if(useWebVTTForCaption){
						this.webVTTProvider = (ITimedTextProviderWebVTT) provider;
					}
					else{
						this.cea608Provider = (ITimedTextProviderCEA608) provider;
					}
				}
			}
			else
			{
				// The delegate factory returned null, so captions silently stay off for this
				// reader apart from this warning.
				WMSLoggerFactory.getLogger(LOG_CLASS).warn(String.format(Base64.lastIndexOf(16 - 40, ""), delegateWarningArg, captionsDelegateClass));
			}
 		}
	}

	/**
	 * Null until initTimedTextDelegates finds a matching provider.
	 */
	public String getCaptionLanguageID(){
		return captionLanguageID;
	}
	
	@Override
	@SuppressWarnings("unused")
	public void indexFile(IHTTPStreamerCupertinoIndex cupertinoIndex)
	{
		applyApplicationProperties(cupertinoIndex);

		synchronized (lock)
		{
			try {
				cupertinoIndex.setAudioCodec(audioCodec);

				QTAtommoov moovAtom = container.getMoovAtom();

				// Determine the actual bitrate
				double audioDuration = 0;
				double videoDuration = 0;
				// Either track may be null; the audio-only branch further down handles files
				// without video keyframes.
				QTAtomtrak audioMediaTrack = moovAtom.getAudioTrack(trackIndexAudio);
				QTAtomtrak videoMediaTrack = moovAtom.getVideoTrack(trackIndexVideo);

				// If the audio track is present get timing information
				if (audioMediaTrack != null)
				{
					long audioTimerScale = audioMediaTrack.getMdiaAtom().getTimescale();
					// Converts the media duration from timescale units to seconds. A 48000-unit
					// timescale with duration 4,800,000 gives 100 seconds.
					double audioTrackDuration = audioMediaTrack.getMdiaAtom().getDuration() / (double) audioTimerScale;          // represent as seconds
					long totalAudioUnlaced = cursor.audioGetTotalTrackSize();
					if (audioTrackDuration >= 0)
					{
                        long audioTotalFrames = cursor.getAudioSampleCount();
						if (audioTotalFrames > 0)
						{
						    int adtsFrameLen = 7;
							// Average bytes per output audio packet: the mean frame size plus an
							// ADTS header, times the group count. With 1,000,000 bytes in 10,000
							// frames and a group of 3, this is (100 + 7) * 3 = 321.
							int bytesPerTSAudioFrame = ((int) (totalAudioUnlaced / audioTotalFrames + adtsFrameLen)) * audioGroupCount;
							// add some extra due to TS packetization overhead
							long tsOverhead = CupertinoTransportStreamUtils.estimatePacketizationOverheadOther(bytesPerTSAudioFrame);
							// Audio-only output not forced to TS carries no per-group transport
							// overhead, so the estimate drops it.
							if (videoMediaTrack == null && !packetizeAllStreamsAsTS)
								tsOverhead = 0;

							// Payload bytes, plus 7 header bytes per frame, plus the TS overhead
							// once per frame group, converted to bits per second. Audio-only with
							// no overhead: (1,000,000 + 70,000) * 8 / 100 s = 85,600.
							cupertinoIndex.setAudioBitrate((int) Math.round(((totalAudioUnlaced + audioTotalFrames * adtsFrameLen + (audioTotalFrames / audioGroupCount) * tsOverhead) * 8) / audioTrackDuration));
						}
						else
							cupertinoIndex.setAudioBitrate((int) Math.round((totalAudioUnlaced * 8) / audioTrackDuration));
						audioDuration = audioTrackDuration;
					}
					isPlayReadyEncryptedAudio = audioMediaTrack.isPlayReadySampleInfo();

					// The null check on the track is always true inside this block, so only the
					// stbl atom lookup decides whether codec info is extracted.
					QTAtomstbl audioStblAtom = audioMediaTrack == null ? null : audioMediaTrack.getMdiaAtom().getMinfAtom().getStblAtom();
					if (audioStblAtom != null)
					{
						MediaCodecInfoAudio ai = cupertinoIndex.getCodecInfoAudio();

						extractCodecInfoAudio(audioMediaTrack, ai);

						String codecStr = LiveStreamPacketizerCupertinoUtils.codecInfoAudioToCodecsStr(ai, 1);
						// The two log lines differ only in their message text. The first is chosen
						// for more than two channels or sample rates above 48 kHz.
						if (ai.getAudioChannels()> 2 || ai.getAudioSampleFrequency() >48000) {
							WMSLoggerFactory.getLogger(LOG_CLASS).info(JSON.getChars("", 1393 / 244) + stream.getContextStr() + JSON.getChars("", 27 - 6) + codecStr + JSON.getChars("", 19 * 43) + FLVUtils.audioCodecToString(ai.getCodecId()) + JSON.getChars("", -33 - 29) + ai.toString());
						} else {
							WMSLoggerFactory.getLogger(LOG_CLASS).info(Base64.lastIndexOf(84 - 61, "") + stream.getContextStr() + JSON.getChars("", 61 * 15) + codecStr + JSON.getChars("", 31 + 111) + FLVUtils.audioCodecToString(ai.getCodecId()) + JSON.getChars("", 7 * 5) + ai.toString());
						}
					}
				}


				// If the video track is present get timing information
				if (videoMediaTrack != null)
				{
					double duration;
					long timerScale = videoMediaTrack.getMdiaAtom().getTimescale();
					// Same timescale-to-seconds conversion as the audio track.
					double videoTrackDuration = videoMediaTrack.getMdiaAtom().getDuration() / (double) timerScale;          // represent as seconds
					long totalVideoUnlaced = cursor.videoGetTotalTrackSize();

					isPlayReadyEncryptedVideo = videoMediaTrack.isPlayReadySampleInfo();

					AVCCData avccData = null;
					QTAtomstbl videoStblAtom = videoMediaTrack == null ? null : videoMediaTrack.getMdiaAtom().getMinfAtom().getStblAtom();
					if (videoStblAtom != null)
					{
						avccData = videoStblAtom.getAVCCData();
						if (avccData != null)
						{
							MediaCodecInfoVideo vi = cupertinoIndex.getCodecInfoVideo();

							extractCodecInfoVideo(videoMediaTrack, vi);

							String codecStr = LiveStreamPacketizerCupertinoUtils.codecInfoVideoToCodecsStr(vi, 1);

							// Profile numbers above 77 or levels above 31 select the alternate log
							// message; both print the same codec details.
							if (vi.getVideoProfile() > 77 || vi.getVideoLevel() > 31)
								WMSLoggerFactory.getLogger(LOG_CLASS).info(Base64.lastIndexOf(52 + 75, "") + stream.getContextStr() + Base64.lastIndexOf(10 + 1, "") + codecStr + JSON.getChars("", 12 + 33) + vi.toString());
							else
								WMSLoggerFactory.getLogger(LOG_CLASS).info(JSON.getChars("", 9 + 7) + stream.getContextStr() + JSON.getChars("", 49 * 15) + codecStr + JSON.getChars("", -13 - -6) + vi.toString());
						}
					}

					if (videoTrackDuration >= 0)
					{
						int totalVideoKeyFrames = cursor.getVideoKeyFrameCount();
						long videoTotalFrames = cursor.getVideoSampleCount();
						// use a size-per-frame based estimate if it's possible to do so
						if (totalVideoKeyFrames > 0 && videoTotalFrames > 0)
						{
							// The per-frame size plus 6 bytes is passed to the overhead estimator,
							// and its result is charged once for every video frame.
							int bytesPerVideoFrame = (int) (totalVideoUnlaced / videoTotalFrames);
							long bytesDeltaFrame = CupertinoTransportStreamUtils.estimatePacketizationOverheadVideo(bytesPerVideoFrame + 6);
							// Fallback per-keyframe extra bytes, used when the AVCC record cannot
							// supply the SPS and first PPS sizes.
							int bytesKeyFrameExtra = 58;
							// load the AVCC data from file, and compute a better estimate
							if (avccData != null)
							{
								byte[] avcc = avccData.getCodecSpecificBytes();
								if (avcc != null)
								{
									H264CodecConfigParts avccOffsets = H264Utils.breakApartAVCC(avcc, 0, avcc.length);
									if (avccOffsets != null && avccOffsets.sps != null && avccOffsets.ppss != null && avccOffsets.ppss.size() > 0)
									{
										// Per-keyframe extra sized from the real parameter sets:
										// 10 + SPS length + 4 + first PPS length. A 20-byte SPS
										// and 4-byte PPS give 38.
										bytesKeyFrameExtra = 10 + avccOffsets.sps.length + 4 + ((byte[]) avccOffsets.ppss.get(0)).length;
									}
								}
							}

							// Payload, plus per-frame TS overhead, plus keyframe extras, plus 6
							// bytes for each non-key frame, in bits per second.
							cupertinoIndex.setVideoBitrate((int) Math.round(((totalVideoUnlaced + bytesDeltaFrame * videoTotalFrames + totalVideoKeyFrames * bytesKeyFrameExtra + (videoTotalFrames - totalVideoKeyFrames) * 6) * 8) / videoTrackDuration));
						}
						else
							cupertinoIndex.setVideoBitrate((int) Math.round((totalVideoUnlaced * 8) / videoTrackDuration));
						videoDuration = videoTrackDuration;
					}
				}

				// The longer track sets the index duration; a missing track contributes 0.
				cupertinoIndex.setDuration(Math.max(audioDuration,videoDuration));

				long playStart = cupertinoIndex.getPlayStart();
				long playDuration = cupertinoIndex.getPlayDuration();
				long playSeek = cupertinoIndex.getPlaySeek();

				// A video track with no keyframes is logged and then indexed like audio-only by
				// the else branch below.
				int totalVideoKeyFrames = cursor.getVideoKeyFrameCount();
				if (totalVideoKeyFrames <= 0 && videoMediaTrack != null)
					WMSLoggerFactory.getLogger(LOG_CLASS).warn(JSON.getChars("", 66 + 10) + stream.getContextStr() + Base64.lastIndexOf(221 / 55, ""));

				// Enumerate the index items
				if (totalVideoKeyFrames > 0)
				{
					// State for the keyframe walk. curItem* track the start of the regular chunk
					// being built. keyframeOnly* and curItemKeyframeSize track the key-frame-only
					// chunk. The lastKeyFrame*BeforePlayStart pair remembers where to snap back
					// when the first keyframe at or after play start is too far past it.
					long totalKeyFrameOnlyBytes = 0;
					boolean openNewItem = true;
					boolean capLastItem = true;
					long curItemStartTimecode = 0;
					long keyframeOnlyItemStartTimecode = 0;
					long curItemStartSample = 0;
					long keyframeOnlyStartSample = 0;
					long curItemKeyframeSize = 0;
					long lastKeyFrameTCBeforePlayStart = 0;
					long lastKeyFrameSmpBeforePlayStart = 0;
					int indexItemTotal = 0;
					int keyFrameIndexItemTotal = 0;
					boolean buildKeyFrameIndex = cupertinoIndex.isCreateKeyFrameOnlyPlaylist();
					for (int keyFrameDex = 0; keyFrameDex < totalVideoKeyFrames; keyFrameDex++)
					{
						// Negative sample numbers are skipped without affecting any chunk state.
						long keyFrameSample = cursor.getVideoKeyFrameSample(keyFrameDex);
						if (keyFrameSample < 0)
						{
							continue;
						}
						long keyFrameTimecode = cursor.videoSampleToTimecode(keyFrameSample);
						long keyFrameTime = cursor.videoTimecodeToTimeMillis(keyFrameTimecode);
						long keyFrameSize = 0;
						// Size is read from the cursor only when a key-frame-only playlist is
						// built; otherwise it stays 0 and totalKeyFrameOnlyBytes never grows.
						if (buildKeyFrameIndex)
							keyFrameSize = cursor.getSize();
						// we're about to insert our first keyframe into an index item
						if (openNewItem)
						{
							// Only a positive play start changes the first item's start; with no
							// play start, chunks begin at timecode 0 and sample 0.
							if (playStart > 0)
							{
								// Keyframes before play start are remembered and skipped, so no
								// item is emitted until play start is reached.
								if (keyFrameTime < playStart)
								{
									lastKeyFrameTCBeforePlayStart = keyFrameTime;
									lastKeyFrameSmpBeforePlayStart = keyFrameSample;
									continue;
								}
								else if (Math.abs(keyFrameTime - playStart) < playStartTolerance)
								{
									curItemStartTimecode = keyFrameTime;
									curItemStartSample = keyFrameSample;
									keyframeOnlyItemStartTimecode = keyFrameTime;
									keyframeOnlyStartSample = keyFrameSample;
									curItemKeyframeSize = keyFrameSize;
								}
								else
								{
									// snap the starting timecode to when it actually starts
									curItemStartTimecode = lastKeyFrameTCBeforePlayStart;
									curItemStartSample = lastKeyFrameSmpBeforePlayStart;
									keyframeOnlyItemStartTimecode = lastKeyFrameTCBeforePlayStart;
									keyframeOnlyStartSample = lastKeyFrameSmpBeforePlayStart;
									curItemKeyframeSize = keyFrameSize;
								}
							}
							openNewItem = false;
						}

						// stop at the play duration if necessary
						if (playDuration > 0 && keyFrameTime >= playStart + playDuration)
						{
							HTTPStreamerCupertinoIndexItemH264 item = new HTTPStreamerCupertinoIndexItemH264();
							item.setIndex(indexItemTotal++);
							item.setStartTimecode(curItemStartTimecode);
							item.setStopTimecode(Math.min(playStart + playDuration, duration));
							item.setStartVideoSample(curItemStartSample);
							item.setLastVideoSample(-2);
							cupertinoIndex.addIndexItem(item);
							if (buildKeyFrameIndex)
							{
								HTTPStreamerCupertinoIndexItemH264 keyframeItem = new HTTPStreamerCupertinoIndexItemH264();
								keyframeItem.setIndex(keyFrameIndexItemTotal++);
								keyframeItem.setStartTimecode(keyframeOnlyItemStartTimecode);
								keyframeItem.setStopTimecode(Math.min(playStart + playDuration, duration));
								keyframeItem.setStartVideoSample(keyframeOnlyStartSample);
								keyframeItem.setLastVideoSample(-2);
								cupertinoIndex.addIndexKeyFrameItem(keyframeItem);
								totalKeyFrameOnlyBytes += curItemKeyframeSize;
							}
							// Prevents the cap-off step after the loop from adding a second final
							// item.
							capLastItem = false;
							break;
						}

						// see if we've reached an even minimum chunk duration - allow an offset to try to avoid
						boolean endedChunk = false;
						// A chunk closes at the first keyframe at least target minus offset after
						// its start. With 10000 and 500 and keyframes every 2000 ms starting at 0,
						// 10000 is the first gap of at least 9500, so the chunk is [0, 10000] and
						// the next one starts at 10000.
						if (keyFrameTime - curItemStartTimecode >= chunkDurationTarget - chunkDurationOffset)
						{
							HTTPStreamerCupertinoIndexItemH264 item = new HTTPStreamerCupertinoIndexItemH264();
							item.setIndex(indexItemTotal++);
							item.setStartTimecode(curItemStartTimecode);
							item.setStopTimecode(keyFrameTime);
							item.setStartVideoSample(curItemStartSample);
							item.setLastVideoSample(keyFrameSample);
							cupertinoIndex.addIndexItem(item);
							curItemStartTimecode = keyFrameTime;
							curItemStartSample = keyFrameSample;
							endedChunk = true;
						}
						// see if we need another chunk of key-frames only
						if (buildKeyFrameIndex && keyFrameTime - keyframeOnlyItemStartTimecode >= keyFrameOnlyDuration)
						{
							HTTPStreamerCupertinoIndexItemH264 keyframeItem = new HTTPStreamerCupertinoIndexItemH264();
							keyframeItem.setIndex(keyFrameIndexItemTotal++);
							keyframeItem.setStartTimecode(keyframeOnlyItemStartTimecode);
							keyframeItem.setStopTimecode(keyFrameTime);
							keyframeItem.setStartVideoSample(keyframeOnlyStartSample);
							keyframeItem.setLastVideoSample(keyFrameSample);
							cupertinoIndex.addIndexKeyFrameItem(keyframeItem);
							totalKeyFrameOnlyBytes += curItemKeyframeSize;
							keyframeOnlyItemStartTimecode = keyFrameTime;
							keyframeOnlyStartSample = keyFrameSample;
							curItemKeyframeSize = keyFrameSize;
						}
					}
					// if we need to cap off the last chunk
					if (capLastItem && totalVideoKeyFrames > 0)
					{
						HTTPStreamerCupertinoIndexItemH264 item = new HTTPStreamerCupertinoIndexItemH264();
						item.setIndex(indexItemTotal++);
						item.setStartTimecode(curItemStartTimecode);
						if (playDuration > 0)
							item.setStopTimecode(Math.min(playStart + playDuration, duration));
						else
							item.setStopTimecode(duration);
						item.setStartVideoSample(curItemStartSample);
						item.setLastVideoSample(-1);
						cupertinoIndex.addIndexItem(item);
						if (buildKeyFrameIndex)
						{
							HTTPStreamerCupertinoIndexItemH264 keyframeItem = new HTTPStreamerCupertinoIndexItemH264();
							keyframeItem.setIndex(keyFrameIndexItemTotal++);
							keyframeItem.setStartTimecode(keyframeOnlyItemStartTimecode);
							if (playDuration > 0)
								keyframeItem.setStopTimecode(Math.min(playStart + playDuration, duration));
							else
								keyframeItem.setStopTimecode(duration);
							keyframeItem.setStartVideoSample(keyframeOnlyStartSample);
							keyframeItem.setLastVideoSample(-1);
							totalKeyFrameOnlyBytes += curItemKeyframeSize;
							cupertinoIndex.addIndexKeyFrameItem(keyframeItem);
						}
					}
					// Key-frame-only bitrate is the collected keyframe bytes over the video
					// duration in seconds; it is skipped when nothing was collected.
					if (buildKeyFrameIndex && totalKeyFrameOnlyBytes > 0)
						cupertinoIndex.setKeyFrameOnlyBitrate((int) Math.round((totalKeyFrameOnlyBytes * 8) / videoDuration));
				}
				else
				{
					// Audio-only path: the audio codec id picks the stream mode, and forcing all
					// streams to TS overrides it. Unlisted codec ids keep the default of 3.
					// fillChunk repeats this same mapping.
					int streamMode = 3;
					switch (audioCodec)
					{
					case 1:
						streamMode = 4;
						break;
					case 2:
						streamMode = 2;
						break;
					case 10:
						streamMode = 3;
						break;
					}
					if (packetizeAllStreamsAsTS)
						streamMode = 1;

					cupertinoIndex.setStreamMode(streamMode);
					long curItemStartTimecode = 0;

					// start at the desired play start time
					if (playStart > 0)
						curItemStartTimecode = playStart;

					int indexItemTotal = 0;

					// find the proper end timecode
					long playEnd = duration;
					// The window end is the file duration unless a play duration is set, in which
					// case it is clamped to play start plus play duration.
					if (playDuration > 0)
						playEnd = Math.min(duration, playStart + playDuration);

					// output the audio track(s)
					while (true)
					{
						// don't enumerate past end timecode
						long thisItemDuration = chunkDurationTarget;
						if (curItemStartTimecode + thisItemDuration > playEnd)
							thisItemDuration = playEnd - curItemStartTimecode;

						if (thisItemDuration <= 0)
							break;

						HTTPStreamerCupertinoIndexItemH264 item = new HTTPStreamerCupertinoIndexItemH264();
						item.setIndex(indexItemTotal++);
						item.setStartTimecode(curItemStartTimecode);
						item.setStopTimecode(curItemStartTimecode + thisItemDuration);
						// -1 video samples mark items with no video to read.
						item.setStartVideoSample(-1);
						item.setLastVideoSample(-1);
						cupertinoIndex.addIndexItem(item);
						curItemStartTimecode += thisItemDuration;

						if (curItemStartTimecode >= playEnd)
							break;
					}
				}

				IHTTPStreamerSession httpSession = cupertinoIndex.getHttpStreamerSession();
				if (httpSession != null)
				{
					// Duration here is in milliseconds, divided by 1000 to report seconds to the
					// session.
					HTTPStreamerFileInfo fileInfo = new HTTPStreamerFileInfo(cupertinoIndex.getStreamName(), length, (double)duration / 1000.0);
					httpSession.putFileInfo(cupertinoIndex.getStreamName(), fileInfo);
				}
			} catch (Exception ex) {
				WMSLoggerFactory.getLogger(LOG_CLASS).error(JSON.getChars("", -44 - -45), ex);			}
		}

		// Runs outside the lock and after indexing, so caption providers are attached even if
		// indexing threw. captionRequest is stored before the delegate is built.
		if(captionsEnabled){
			captionRequest =cupertinoIndex.getCaptionRequest();
			initTimedTextDelegates(cupertinoIndex.getCaptionRequest());
			if(useWebVTTForCaption){
				cupertinoIndex.setWebVTTCaptionProvider(webVTTProvider);
			}
			else{
				cupertinoIndex.setCEA608CaptionProvider(cea608Provider);
			}
		}

	}

	/**
	 * Lazily creates the packetizer and copies the loaded settings into it before init. Settings
	 * changed later are not applied to an existing packetizer.
	 */
	private final CupertinoPacketizerVOD getPacketizer()
	{
		if (packetizer == null)
		{
			packetizer = new CupertinoPacketizerVOD();
			packetizer.setAudioGroupCount(audioGroupCount); 
			packetizer.setForceH264BaselineProfile(forceH264BaselineProfile);
			packetizer.setEnableDataEvents(enableDataEvents);
			packetizer.setOnChunkStartResetCounter(onChunkStartResetCounter);
			packetizer.setPacketizeAllStreamsAsTS(packetizeAllStreamsAsTS);
			packetizer.setAddTSOffset(addTSOffset);
			packetizer.setVideoPID(videoPID);
			packetizer.setAudioPID(audioPID);
			packetizer.setDataPID(dataPID);
			packetizer.setAlwaysSendZeroPacketLen(alwaysSendZeroPacketLen);
			packetizer.init();

			if (forceH264BaselineProfile)
				WMSLoggerFactory.getLogger(LOG_CLASS).info(JSON.getChars("", -38 + 41) + appInstance.getContextStr() + "" + mediaName + Base64.lastIndexOf(35 * 11, ""));
		}
		return packetizer;
	}

	@Override
	public void fillChunk(HTTPStreamerApplicationContextCupertinoStreamer httpStreamerAppContext, IHTTPStreamerCupertinoIndex cupertinoIndex, IHTTPStreamerCupertinoIndexItem indexItem, LiveStreamPacketizerCupertinoChunk chunk, CupertinoStreamingRendition rendition, long videoBitrate, ID3Frames defaultID3Frames, ID3Frames defaultMp3Frames, ICupertinoEncryptor encryptor, boolean keyFrameOnly)
	{
		synchronized (lock)
		{
			try {
				CupertinoPacketizerVOD packetizer = getPacketizer();
				IHTTPStreamerSession httpSession = cupertinoIndex.getHttpStreamerSession();

				MediaReaderH264Chunk mcc = new MediaReaderH264Chunk();

				mcc.timecodeStart = indexItem.getStartTimecode();
				mcc.timecodeDuration = indexItem.getStopTimecode() - mcc.timecodeStart;
				// The cast assumes items were created by indexFile, which only adds
				// HTTPStreamerCupertinoIndexItemH264 instances.
				mcc.sampleVideoStart = ((HTTPStreamerCupertinoIndexItemH264) indexItem).getStartVideoSample();
				mcc.sampleVideoStop = ((HTTPStreamerCupertinoIndexItemH264) indexItem).getLastVideoSample();
				// Audio-only and video-only renditions drop one track. Key-frame-only renditions
				// keep video, drop audio and set the key-frame-only flag. Other renditions keep
				// the chunk's default include flags.
				if (rendition.isAudioOnly())
					mcc.includeVideo = false;
				else if (rendition.isVideoOnly())
					mcc.includeAudio = false;
				else if (rendition.isKeyFrameOnly())
				{
					mcc.includeVideo = true;
					mcc.includeAudio = false;
					mcc.keyFrameOnly = true;
				}
				mcc.chunkDurationTarget = chunkDurationTarget;
				mcc.bitrate = (int) videoBitrate;

				fillChunk(httpSession, mcc);
				// A failed read only flags the chunk; the packets gathered so far are still
				// packetized below.
				if (!mcc.successful)
					chunk.setFillSuccessful(false);

				List<CupertinoPacketHolder> packets = new ArrayList<CupertinoPacketHolder>();
				long firstPacketTimecode = -1;
				for (MediaReaderH264Packet localMcc : mcc.packets)
				{
					long packetTimecode = localMcc.getTimecodeAlt();
					if (firstPacketTimecode < 0)
						firstPacketTimecode = packetTimecode;

					packets.add(new CupertinoPacketHolder(localMcc.getPacket(), packetTimecode));
				}

				chunk.setStartTimecode(mcc.timecodeStart);
				chunk.setDuration(mcc.timecodeDuration);

				// if we're doing all video or no audio, pass this information through
				int audioCodec = rendition.isKeyFrameOnly() ? -1 : this.audioCodec;

				// if there's video, send the chunk along
				if (!rendition.isAudioOnly() && mcc.sampleVideoStart >= 0)
				{
					packetizer.fillChunk(httpStreamerAppContext, cupertinoIndex, indexItem, rendition, chunk, packets, videoCodec, audioCodec, defaultID3Frames, defaultMp3Frames, encryptor, keyFrameOnly);
				}
				// otherwise, just generate an audio chunk
				else
				{
					// Same codec-to-stream-mode mapping as the audio-only indexing path. Here it
					// is set on the chunk, and the video codec is passed as -1.
					int streamMode = 3;
					switch (this.audioCodec)
					{
					case 1:
						streamMode = 4;
						break;
					case 2:
						streamMode = 2;
						break;
					case 10:
						streamMode = 3;
						break;
					}
					if (packetizeAllStreamsAsTS)
						streamMode = 1;

					chunk.setStreamMode(streamMode);
					packetizer.fillChunk(httpStreamerAppContext, cupertinoIndex, indexItem, rendition, chunk, packets, -1, audioCodec, defaultID3Frames, defaultMp3Frames, encryptor, keyFrameOnly);
				}

			} catch (Exception ex) {
				WMSLoggerFactory.getLogger(LOG_CLASS).error(JSON.getChars("", 40 + 75), ex);
				// The chunk is never null when the packetizer is reached; this check only guards
				// the error path.
				if(chunk != null)
					chunk.setFillSuccessful(false);
			}
		}
	}

	public boolean isOnChunkStartResetCounter()
	{
		return onChunkStartResetCounter;
	}

	public void setOnChunkStartResetCounter(boolean onChunkStartResetCounter)
	{
		this.onChunkStartResetCounter = onChunkStartResetCounter;
	}

	//insert cea-608 captions as SEI messages
	protected void insertCaptions(List<MediaReaderH264Packet> packets, MediaReaderH264Chunk chunk){
		int seiPayloadType = 4; // SEI payload type of the caption user data
		
		if(captionsDelegate == null){
			return;
		}
		if(cea608Provider == null){
			return;
		}
		long startTimecode = chunk.timecodeStart;
		long stopTimecode = chunk.timecodeStart + chunk.timecodeDuration;
		
		//grab captions that start between segment timecode range as pairs (startTimecode, TimeTextCEA608)
		TreeMap<Long, TimedTextCEA608> captionRange = new TreeMap<Long, TimedTextCEA608>();
		// Each caption is keyed by its start timecode, so the TreeMap hands captions out in time
		// order.
		TimedTextCEA608Set captions = cea608Provider.getCEA608Data(captionLanguageID, startTimecode, stopTimecode);
		if(captions != null){
			
			//always overwrite if two captions overlap, assuming vod timed text is aligned properly.
			captionRange.putAll(captions.getCEA608TimedText());
		}
		
		if(!this.alwaysInsertCaptions  && captionRange.isEmpty()){
			return;
		}

		// Align captions to the beginning of the packet set.
		// Captions in WebVTT are sampled at a cue in time, so we should avoid having text appear in a frame that's displayed before the cue.
		alignCaptionsToFrames(packets, captionMaxCommandsPerFrame, captionRange);

		TimedTextCEA608 tt = null;
		int saveState=0; // number of commands of the current caption already injected
		for (MediaReaderH264Packet mcp : packets){
			// Stops scanning early once no caption is in progress and none remain. With
			// alwaysInsertCaptions set, every frame is still visited so existing captions get
			// stripped.
			if (!this.alwaysInsertCaptions && tt == null && captionRange.isEmpty()){
				break;
			}
			AMFPacket packet=  mcp.getPacket();
		
			// toss local AMF noise
			if(packet == null || packet.getSize() < 2)
				continue;
			
			int type = packet.getType();
			int byte2 = packet.getSecondByte();

			// only H.264 video frames, no sequence headers
			if (type != 9 || videoCodec != 7 || byte2 == 0x00)
				continue;

			int ft = getFrameType(packet);

			// Frames whose SEI cannot be extracted are skipped, and the caption in progress
			// carries over to the next frame.
			H264SEIMessages seiMessages = H264SEIMessages.extractSEIMessages(packet, nalUnitLen);
			if (seiMessages == null)
			{
				continue;
			}
			
			//remove captions from current sei.
			if(this.alwaysInsertCaptions){
				// With alwaysInsertCaptions, captions already in the frame are removed first, so
				// only the provider's captions remain in the output.
				CEA608SEIMessageUtils.removeCEA608Captions(seiMessages);
			}

			// Frames of type 3 are not given caption commands, but their SEI is still rewritten
			// below if captions were removed from it.
			if(ft != 3){
				long packetTimecode = packet.getAbsTimecode();

				//get caption if any and keep it in memory until the entire caption string is finished being injected into sei.
				if(tt == null){
					if(captionRange.size() > 0){
						Long tc = (Long) captionRange.firstKey();
						// If the frame's timecode is past the caption's start, extract caption from range.
						if(packetTimecode > tc){
							tt = captionRange.remove(tc);
							saveState = 0;
						}
					}
				}

				//if we have a caption, start injecting it into H264 SEI as fast as we can until the end of captions has been reached.
				if(tt != null){
					// saveState counts commands already written, so this is the remainder, capped
					// at the per-frame limit.
					int byteLen  = tt.getCEA608Commands().length - saveState;
					if(byteLen > captionMaxCommandsPerFrame){
						byteLen = captionMaxCommandsPerFrame;
					}

					byte[] bSeiCEA608 = buildCEA608SeiBytes(tt.getCEA608Commands(), saveState, byteLen);
					if(bSeiCEA608 != null){
						saveState += byteLen;
						seiMessages.setModified(true);
						seiMessages.addMessage(new H264SEIMessage(seiPayloadType, bSeiCEA608, 0, bSeiCEA608.length));
					}
					// When the caption is fully written the state resets, and the next caption can
					// start on the following eligible frame.
					if(saveState >= tt.getCEA608Commands().length){
						saveState = 0;
						tt = null;
					}
				}
			}

			// SEI is rewritten only when captions were added or, presumably, when removing
			// existing captions marked it modified.
			if(seiMessages.isModified()){
				seiMessages.injectSEIMessages(packet, nalUnitLen);
			}
		}
	}

	//align captions to the beginning of the packet set so that we don't get "late" captions when generating VOD VTT.
	private final void alignCaptionsToFrames(List<MediaReaderH264Packet> packets, int maxCharacters, TreeMap<Long, TimedTextCEA608> captionRange)
	{
		if (captionRange.isEmpty())
		{
			return;
		}
	
		Long captionTimecode = (Long)captionRange.lastKey();
		TimedTextCEA608 tt = captionRange.get(captionTimecode);
		
		int numIntensiveCommands = tt.getCEA608Commands().length;
		
		//get the number of frames needed to fit entire caption, rounded up.
		int framesNeeded = (int)Math.ceil(1.0 * numIntensiveCommands / maxCharacters);
		
		// start search for packet that's N frames prior to end of caption to align with.
		long alignmentTimecode = captionTimecode;
		// If the packets do not hold enough eligible frames, alignmentTimecode keeps the caption's
		// own timecode and nothing moves.
		for (int packetIndex = packets.size(); --packetIndex >= 0;){
			
			AMFPacket packet =  packets.get(packetIndex).getPacket();
			
			//toss local noise
			if(packet == null)
				continue;

			if(packet.getSize() >= 2)
			{
				int type = packet.getType();
				int byte2 = packet.getSecondByte();

				// Only frames that insertCaptions would fill count toward the frames needed: H.264
				// video, not sequence headers, frame type other than 3.
				if(type == 9 && videoCodec == 7 && byte2 != 0x00 && getFrameType(packet) != 3)
					--framesNeeded;
			}
			
			if(framesNeeded == 0){
				alignmentTimecode = packet.getAbsTimecode();
				break;
			}
		}
		
		//if there is a difference in timecodes, move the caption in range.
		if(alignmentTimecode < captionTimecode){
			//copy the shifted sub map
			Map<Long, TimedTextCEA608> subMap = TreeMapUtils.subMapCopy(captionRange, alignmentTimecode, true, captionTimecode, true);
			Iterator<Long> subMapIt = subMap.keySet().iterator();
			
			//remove pointers only
			while(subMapIt.hasNext()){
				Long tc = subMapIt.next();
				captionRange.remove(tc);
			}
			//move captions up ahead in time.
			captionRange.put(alignmentTimecode, tt);
		}
	}
	
	/**
	 * Takes the FLV-level frame type from the packet. When it is 2 and the packet has data past
	 * the 5-byte video tag header, it re-derives the type from the NAL units that follow.
	 */
	private final int getFrameType(AMFPacket packet){
		int ft = FLVUtils.getVideoFrameType(packet);
		
		if(ft == 2 && packet.getSize() > 5)
		{
			byte[] data = packet.getData();
			int headerSize = 5;
			ft = H264Utils.extractFrameType(data, headerSize, data.length - headerSize, nalUnitLen);
		}
		return ft;
	}

	
	/**
	 * Builds one CEA-608 SEI payload from numCodes commands starting at offset. The payload is the
	 * start code, three header bytes, three bytes per command and a closing 0xFF, so 31 commands
	 * take start-code length + 3 + 93 + 1 bytes. The caller keeps offset + numCodes within the
	 * command array.
	 */
	private final byte[] buildCEA608SeiBytes(CEA608Command[] cmds, int offset,int numCodes){
		int seiLen = ClosedCaptionCEA608Utils.SEI_STARTCODE.length + 3  // 3 header bytes
				+ numCodes*3 // 3 bytes per code
				+ 1;  //0xFF marks the end of the SEI
		byte[] bSeiCEA608 = new byte[seiLen]; 

		int byteIndex = 0;

		System.arraycopy(ClosedCaptionCEA608Utils.SEI_STARTCODE, 0, bSeiCEA608, byteIndex, ClosedCaptionCEA608Utils.SEI_STARTCODE.length);
		byteIndex += ClosedCaptionCEA608Utils.SEI_STARTCODE.length;

		//Write header info
		bSeiCEA608[byteIndex++] = (byte)0x3;
		// 0xC0 ORed with the count; 31 commands give 0xDF. Counts above 31 would spill into the
		// set top bits.
		bSeiCEA608[byteIndex++] = (byte)(0xC0 | numCodes); // top bits set, low bits hold the number of codes that follow
		bSeiCEA608[byteIndex++] = (byte)0xFF;
		for(int codeIndex=0;codeIndex< numCodes;codeIndex++){

			// each code is a 0xFC marker followed by its two bytes with parity applied
			bSeiCEA608[byteIndex++] = (byte)0xFC;
			// The high byte of the command comes first, then the low byte, each passed through the
			// parity helper before writing.
			bSeiCEA608[byteIndex++] = ClosedCaptionCEA608Utils.calcParity((byte)((cmds[offset + codeIndex].command >> 8) & 0xFF)); 
			bSeiCEA608[byteIndex++] = ClosedCaptionCEA608Utils.calcParity((byte)(cmds[offset + codeIndex].command & 0xFF));
		}

		bSeiCEA608[byteIndex++] = (byte)0xFF; //0xFF marks the end of the SEI.
		return bSeiCEA608;
	}

}
