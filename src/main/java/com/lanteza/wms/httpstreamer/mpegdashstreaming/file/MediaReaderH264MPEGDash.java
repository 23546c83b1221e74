/*
 * Turns an MP4 file into MPEG-DASH output: indexFile reads the moov track metadata to fill codec,
 * bitrate and size details on the index item and splits the timeline into segment items.
 * fillChunkFromFile turns one segment item into either an initialization segment (chunk index -1:
 * ftyp plus moov) or a media segment (styp, sidx, moof, then mdat). Samples can optionally be
 * CENC-encrypted along the way. Both methods hold the shared lock, and the AAC timing fields
 * persist between calls. Tuning values are loaded once, on the first indexFile call.
 */
package com.lanteza.wms.httpstreamer.mpegdashstreaming.file;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.IPacketFragment;
import com.lanteza.util.JSON;
import com.lanteza.util.PacketFragment;
import com.lanteza.util.PacketFragmentList;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.drm.cenc.CencDRMInfo;
import com.lanteza.wms.drm.cenc.CencEncryptorFactory;
import com.lanteza.wms.drm.cenc.CencInfo;
import com.lanteza.wms.drm.cenc.ICencEncryptor;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerFileInfo;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerPendingFragment;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.model.MediaReaderH264Chunk;
import com.lanteza.wms.httpstreamer.model.MediaReaderH264HTTPBase;
import com.lanteza.wms.httpstreamer.model.MediaReaderH264Packet;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.livestreampacketizer.MPEGDashDashChunk;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.util.MPEGDashSampleAuxiliaryData;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.util.MPEGDashUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.h264.H264CodecConfigInfo;
import com.lanteza.wms.media.h264.H264CodecConfigParts;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.h265.H265CodecConfigInfo;
import com.lanteza.wms.media.h265.H265CodecConfigParts;
import com.lanteza.wms.media.h265.H265Utils;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.media.mp4.fragment.IMP4MediaPacket;
import com.lanteza.wms.media.mp4.fragment.MP4FragmentWriter;
import com.lanteza.wms.media.mp4.fragment.MP4FragmentWriterContext;
import com.lanteza.wms.media.mp4.fragment.MP4FragmentWriterMedia;
import com.lanteza.wms.media.mp4.fragment.MP4MediaPacket;
import com.lanteza.wms.mediareader.h264.atom.AVCCData;
import com.lanteza.wms.mediareader.h264.atom.ESDSData;
import com.lanteza.wms.mediareader.h264.atom.HVCCData;
import com.lanteza.wms.mediareader.h264.atom.QTAtommoov;
import com.lanteza.wms.mediareader.h264.atom.QTAtomstbl;
import com.lanteza.wms.mediareader.h264.atom.QTAtomtrak;
import com.lanteza.wms.rtp.depacketizer.RTPPacketCodecConfigInfo;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

public class MediaReaderH264MPEGDash extends MediaReaderH264HTTPBase implements IMediaReaderMPEGDash
{
	/**
	 * Tolerance subtracted from chunkDuration when deciding where to cut: a segment closes at the
	 * first keyframe at least chunkDuration - chunkSlack ms after its start, so 10000 - 150 = 9850
	 * ms.
	 */
	private int chunkSlack = 150; //ms
	/**
	 * Target segment length in milliseconds; also copied into each MediaReaderH264Chunk as its
	 * duration target and used as the fixed window size when the file has no keyframes.
	 */
	private int chunkDuration = 10000; //ms
	/**
	 * Maximum distance in ms between the requested play start and the first keyframe at or after
	 * it for that keyframe to become the start; otherwise the keyframe before it is used.
	 */
	private int keyFrameTolerance = 500; //ms
	/**
	 * Guards loadProperties so properties are read only once per reader instance, even if
	 * indexFile runs again.
	 */
	private boolean propertiesPending = true;

	/**
	 * The cursor type is set ahead of super.open so it is already in place when the base class
	 * opens the stream.
	 */
	@Override
	public void open(String streamName, String queryStr)
	{
		this.setCursorType(0);
		super.open(streamName, queryStr);
	}

	/**
	 * Reads the tuning values from configuration on the first call only. Each setting is looked up
	 * first in the application properties and then in the HTTP streamer properties. Because each
	 * lookup uses the current value as its default, an HTTP streamer value overrides an
	 * application value, which overrides the field default. If the application context is null,
	 * the defaults stay and the flag is still cleared, so no later call retries.
	 */
	private final void loadProperties(HTTPStreamerMPEGDashIndexItem indexItem)
	{
		if(propertiesPending)
		{
			IHTTPStreamerApplicationContext applicationContext = indexItem.getIndex().getApplicationContext();
			if (applicationContext != null)
			{
				WMSProperties props = applicationContext.getProperties();
				WMSProperties httpProps = applicationContext.getAppInstance().getHTTPStreamerProperties();

				// Pairs of lookups: the second call's default is the result of the first, giving
				// the HTTP streamer property precedence.
				chunkSlack = props.getPropertyInt(JSON.getChars("", 583 / 124), chunkSlack);
				chunkSlack = httpProps.getPropertyInt(Base64.lastIndexOf(36 + 3, ""), chunkSlack);

				// keyFrameTolerance has only the HTTP streamer lookup, so an application-level
				// property cannot change it.
				keyFrameTolerance = httpProps.getPropertyInt(Base64.lastIndexOf(106 + 75, ""), keyFrameTolerance);

				chunkDuration = props.getPropertyInt(JSON.getChars("", 416 / 74), chunkDuration);
				chunkDuration = httpProps.getPropertyInt(Base64.lastIndexOf(121 + 102, ""), chunkDuration);

				// optimizeFileReads and its buffer size are inherited fields that the base reader
				// uses when reading chunks; the four boolean lookups run in sequence, so the last
				// one found wins.
				optimizeFileReads = props.getPropertyBoolean(Base64.lastIndexOf(18 + 23, ""), optimizeFileReads);
				optimizeFileReads = httpProps.getPropertyBoolean(JSON.getChars("", 62 - 50), optimizeFileReads);

				optimizeFileReads = props.getPropertyBoolean(Base64.lastIndexOf(45 * 25, ""), optimizeFileReads);
				optimizeFileReads = httpProps.getPropertyBoolean(Base64.lastIndexOf(811 / 119, ""), optimizeFileReads);

				optimizeFileReadsBufferSize = props.getPropertyInt(JSON.getChars("", 35 + 108), optimizeFileReadsBufferSize);
				optimizeFileReadsBufferSize = httpProps.getPropertyInt(Base64.lastIndexOf(14 + 14, ""), optimizeFileReadsBufferSize);
			}

			// Cleared whether or not a context was present, so a reader created without one keeps
			// the defaults permanently.
			propertiesPending = false;
		}
	}

	/**
	 * When set, indexFile prints each keyframe and each cut segment to standard output and sums
	 * segment durations for comparison with the file duration.
	 */
	boolean debugLog = false;

	/**
	 * Fills indexItem with stream details and appends one segment item per cut, based on the
	 * file's video keyframes. Runs under the shared lock because it reads the cursor and
	 * container. Any exception is logged and swallowed, so the item can be left partly filled.
	 */
	@Override
	public void indexFile(HTTPStreamerMPEGDashIndexItem indexItem)
	{
		// Properties must load before segmenting, since chunkDuration, chunkSlack and
		// keyFrameTolerance decide the cut points below.
		loadProperties(indexItem);
		synchronized (lock)
		{
			try
			{
				QTAtommoov atomMOOV = container.getMoovAtom();
				QTAtomtrak atomTRAKAudio = atomMOOV.getAudioTrack(trackIndexAudio);
				QTAtomtrak atomTRAKVideo = atomMOOV.getVideoTrack(trackIndexVideo);

				// Sentinels: bitrates stay 0 and sizes and levels stay -1 when a track or atom is
				// absent; the later checks only copy positive values into indexItem.
				int bitrateAudio = 0;
				int bitrateVideo = 0;
				int videoWidth = -1;
				int videoHeight = -1;
				int videoWidthDisplay = -1;
				int videoHeightDisplay = -1;
				int avcLevel = -1;
				int avcProfile = -1;
				String mimeType = JSON.getChars("", 49 * 31);
				// Fallback frame rate recorded when the video track has no AVCC or HVCC data to
				// compute one from.
				double frameRate = 48.0;
				MediaCodecInfoVideo codecInfoVideo = null;
				MediaCodecInfoAudio codecInfoAudio = null;

				if (atomTRAKAudio != null)
				{
					int sampleRate = 48000;
					
					// Duration in seconds is the mdia duration divided by its timescale, e.g.
					// 480000 / 48000 = 10 s.
					long audioTimescale = atomTRAKAudio.getMdiaAtom().getTimescale();
					double audioDuration = (double)atomTRAKAudio.getMdiaAtom().getDuration() / (double)audioTimescale;
					long audioTrackSize = cursor.audioGetTotalTrackSize();
					if (audioDuration >= 0)
					{
						// Bitrate in bits per second: total track bytes times 8 over duration in
						// seconds, e.g. 1,250,000 bytes over 10 s gives 1,000,000.
						bitrateAudio = (int)Math.round(((audioTrackSize * 8) / audioDuration));
						indexItem.setBitrateAudio(bitrateAudio);
					}
					indexItem.setAudioLang(atomTRAKAudio.getLanguageStr());
					
					// Stored on the reader so later reads know whether the audio track carries
					// PlayReady sample information.
					this.isPlayReadyEncryptedAudio = atomTRAKAudio.isPlayReadySampleInfo();
					
					QTAtomstbl audioSTBLAtom = atomTRAKAudio == null ? null : atomTRAKAudio.getMdiaAtom().getMinfAtom().getStblAtom();
					if (audioSTBLAtom != null)
					{
						// The codec info object comes from indexItem and is filled in place, so
						// fillChunkFromFile later reads the same values through
						// indexItem.codecInfoAudio.
						codecInfoAudio = indexItem.getCodecInfoAudio();
						extractCodecInfoAudio(atomTRAKAudio, codecInfoAudio);
		
						ESDSData esdsData = audioSTBLAtom.getESDSData();
						if(esdsData != null)
						{
							byte[] esdsBytes = esdsData.getSpecData();
		
							if (esdsBytes != null)
							{
								codecInfoAudio.setCodecConfig(esdsBytes);
		
								// Codec 10 is decoded as an AAC AudioSpecificConfig; its sample
								// rate replaces the 48000 default, so it is what setSampleRate
								// receives below.
								if (audioCodec == 10)
								{
									AACFrame aacFrame = AACUtils.decodeAACCodecConfig(esdsBytes, 0);
									if (aacFrame != null)
									{
										codecInfoAudio.setAudioObjectType(aacFrame.getProfileObjectType());
										codecInfoAudio.setAudioSamplesPerFrame(aacFrame.getSampleCount());
										codecInfoAudio.setAudioChannels(aacFrame.getChannels());
										sampleRate = aacFrame.getSampleRate();
										codecInfoAudio.setAudioSampleFrequency(sampleRate);
									}
								}
							}
						}
						
						String codecsStr = MPEGDashUtils.codecInfoAudioToCodecsStr(codecInfoAudio, 1);
						WMSLoggerFactory.getLogger(MediaReaderH264MPEGDash.class).info(JSON.getChars("", 3 * 53) + stream.getContextStr() + Base64.lastIndexOf(45 - 35, "") + codecsStr + Base64.lastIndexOf(185 / 44, "") + FLVUtils.audioCodecToString(codecInfoAudio.getCodecId()) + JSON.getChars("", 852 / 145) + codecInfoAudio.toString());
					}
					
					// The audio timescale and sample rate are set even when the stbl atom is
					// missing, in which case the sample rate stays at 48000.
					indexItem.setTimescaleAudio(audioTimescale);
					indexItem.setSampleRate(sampleRate);
				}

				if (atomTRAKVideo != null)
				{
					// Width and height come from the sample table description, while codec level,
					// profile and config come from the AVCC or HVCC record, depending on the
					// codec.
					QTAtomstbl videoSTBLAtom = atomTRAKVideo == null ? null : atomTRAKVideo.getMdiaAtom().getMinfAtom().getStblAtom();

					long videoTimescale = atomTRAKVideo.getMdiaAtom().getTimescale();
					double videoDuration = (double)atomTRAKVideo.getMdiaAtom().getDuration() / (double)videoTimescale;
					long videoTrackSize = cursor.videoGetTotalTrackSize();
					if (videoDuration >= 0)
					{
						bitrateVideo = (int)Math.round(((videoTrackSize * 8) / videoDuration));
						indexItem.setBitrateVideo(bitrateVideo);
					}

					this.isPlayReadyEncryptedVideo = atomTRAKVideo.isPlayReadySampleInfo();

					if (videoSTBLAtom != null)
					{
						videoWidth = videoSTBLAtom.getFrameWidth();
						videoHeight = videoSTBLAtom.getFrameHeight();
						videoWidthDisplay = videoSTBLAtom.getDisplayWidth();
						videoHeightDisplay = videoSTBLAtom.getDisplayHeight();

						// Codec 7 reads an AVCC record and codec 12 an HVCC record; any other
						// video codec leaves codecInfoVideo null and frameRate at its default.
						switch (videoCodec)
						{
							case 7:
							{
								AVCCData avccData = videoSTBLAtom.getAVCCData();
								if (avccData != null)
								{
									avcLevel = avccData.getLevel();
									avcProfile = avccData.getProfile();

									codecInfoVideo = indexItem.getCodecInfoVideo();
									codecInfoVideo.setCodecId(videoCodec);

									codecInfoVideo.setVideoLevel(avccData.getLevel());
									codecInfoVideo.setVideoProfile(avccData.getProfile());
									codecInfoVideo.setVideoWidth(videoWidth);
									codecInfoVideo.setVideoHeight(videoHeight);
									codecInfoVideo.setDisplayWidth(videoWidthDisplay);
									codecInfoVideo.setDisplayHeight(videoHeightDisplay);

									codecInfoVideo.setFrameRate(videoSTBLAtom.getFrameRate());
									
									// Frame rate is sample count over duration in seconds, e.g.
									// 300 samples over 10 s gives 30. It replaces the stbl frame
									// rate only when positive, though frameRate is assigned even
									// if it is not.
									double computedFrameRate = ((double)videoSTBLAtom.getSampleCount()) / videoDuration;
									frameRate = computedFrameRate;
									if(computedFrameRate > 0)
									{
										codecInfoVideo.setFrameRate(computedFrameRate);
									}

									byte[] avccBytes = avccData.getCodecSpecificBytes();
									if(avccBytes != null)
									{
										codecInfoVideo.setCodecConfig(avccBytes);
									}

									String codecsStr = MPEGDashUtils.codecInfoVideoToCodecsStr(codecInfoVideo, 1);
									WMSLoggerFactory.getLogger(MediaReaderH264MPEGDash.class).info(Base64.lastIndexOf(45 * 9, "") + stream.getContextStr() + JSON.getChars("", 43 * 3) + codecsStr + Base64.lastIndexOf(43 * 57, "") + codecInfoVideo.toString());
								}
								break;
							}
							// Same steps as the AVCC case, but from the HVCC record; avcLevel and
							// avcProfile also hold the HEVC level and profile here.
							case 12:
							{
								HVCCData hvccData = videoSTBLAtom.getHVCCData();
								if (hvccData != null)
								{
									avcLevel = hvccData.getLevel();
									avcProfile = hvccData.getProfile();

									codecInfoVideo = indexItem.getCodecInfoVideo();
									codecInfoVideo.setCodecId(videoCodec);

									codecInfoVideo.setVideoLevel(hvccData.getLevel());
									codecInfoVideo.setVideoProfile(hvccData.getProfile());
									codecInfoVideo.setVideoWidth(videoWidth);
									codecInfoVideo.setVideoHeight(videoHeight);
									codecInfoVideo.setDisplayWidth(videoWidthDisplay);
									codecInfoVideo.setDisplayHeight(videoHeightDisplay);

									codecInfoVideo.setFrameRate(videoSTBLAtom.getFrameRate());
									
									double computedFrameRate = ((double)videoSTBLAtom.getSampleCount()) / videoDuration;
									frameRate = computedFrameRate;
									if(computedFrameRate > 0)
									{
										codecInfoVideo.setFrameRate(computedFrameRate);
									}

									byte[] hvccBytes = hvccData.getCodecSpecificBytes();
									if(hvccBytes != null)
									{
										codecInfoVideo.setCodecConfig(hvccBytes);
									}

									String codecsStr = MPEGDashUtils.codecInfoVideoToCodecsStr(codecInfoVideo, 1);
									WMSLoggerFactory.getLogger(MediaReaderH264MPEGDash.class).info(Base64.lastIndexOf(19 * 61, "") + stream.getContextStr() + JSON.getChars("", -35 - 58) + codecsStr + JSON.getChars("", 37 * 5) + codecInfoVideo.toString());
								}
								break;
							}
							default:
								break;
						}
					}

					// Video always uses a 90 kHz timescale in the output, matching the
					// videoTimescale constant in fillChunkFromFile, whatever the file's own track
					// timescale is.
					indexItem.setTimescaleVideo(90000L);
					indexItem.setFrameRate(frameRate);
				}
				else
				{
					// Audio-only files get a MIME type chosen by whether the audio codec is 2;
					// files with video keep the initial default.
					if (audioCodec == 2)
						mimeType = JSON.getChars("", 65 + 50);
					else
						mimeType = Base64.lastIndexOf(53 * 45, "");
				}

				// Duration is in milliseconds, and bitrates are summed over whichever tracks were
				// found.
				indexItem.setDuration(this.duration);
				indexItem.setCalculatedBitrate(bitrateAudio + bitrateVideo);
				indexItem.setBitrate(bitrateAudio + bitrateVideo);

				if (videoWidth > 0)
					indexItem.setWidth(videoWidth);
				if (videoHeight > 0)
					indexItem.setHeight(videoHeight);
				if (videoWidthDisplay > 0)
					indexItem.setDisplayWidth(videoWidthDisplay);
				if (videoHeightDisplay > 0)
					indexItem.setDisplayHeight(videoHeightDisplay);
				if (avcLevel > 0)
					indexItem.setAvcLevel(avcLevel);
				if (avcProfile > 0)
					indexItem.setAvcProfile(avcProfile);
				indexItem.setMimeType(mimeType);

				// playStart and playDuration are in milliseconds; zero or less means start from
				// the beginning and play to the end.
				long playStart = indexItem.getPlayStart();
				long playDuration = indexItem.getPlayDuration();
				indexItem.getPlaySeek();
				
				// Keyframe positions drive segmenting. Without any, the else branch below falls
				// back to fixed-length windows, and a file with a video track logs a warning
				// first.
				int kfCount = cursor.getVideoKeyFrameCount();

				if (kfCount <= 0 && atomTRAKVideo != null)
				{
					WMSLoggerFactory.getLogger(MediaReaderH264MPEGDash.class).warn(JSON.getChars("", 55 + 58) + stream.getContextStr() + Base64.lastIndexOf(3 * 37, ""));
				}
				
				// Keyframe path. Each keyframe is converted to a millisecond time, and a segment
				// closes at the first keyframe far enough from the current segment start, so every
				// segment begins on a keyframe.
				if(kfCount > 0)
				{
					int keyframeOffset = 0;
					boolean foundStart = false;
					// Stays true unless a play-duration end was reached inside the loop; otherwise
					// a final segment running to the end is appended after the loop.
					boolean forceLastSegment = true;

					long tcStart = 0;
					long startVideoSample = 0;
					long tcPrevKF = 0;
					long videoSamplePrevKF = 0;
					long totalDuration = 0;
					
					// Example with keyframes every 2000 ms, chunkDuration 10000 and slack 150: at
					// tc 10000, 10000 - 0 >= 9850, so a segment [0, 10000] is added and the next
					// one starts at 10000.
					for (int kf = 0; kf < kfCount; kf++)
					{
						long sample = cursor.getVideoKeyFrameSample(kf);

						// Negative sample numbers are skipped without affecting the segment state.
						if (sample >= 0)
						{
							long timecode = cursor.videoSampleToTimecode(sample);
							long tc = cursor.videoTimecodeToTimeMillis(timecode);
							
							// Finding the start only applies once, and only when a positive play
							// start was requested.
							if(!foundStart && playStart > 0)
							{
								// Keyframes before the play start are skipped but remembered, so
								// the segment can begin on the last keyframe before the requested
								// start.
								if(tc < playStart)
								{
									tcPrevKF = tc;
									videoSamplePrevKF = sample;
									continue;
								}

								// Example: with playStart 5000, keyframes at 4000 and 6000 and
								// tolerance 500, 6000 - 5000 = 1000 is not under 500, so the start
								// falls back to 4000. With a keyframe at 5200, the start is 5200.
								// If no keyframe preceded it, the fallback is time 0 and sample 0.
								if(Math.abs(tc - playStart) < keyFrameTolerance)
								{
									tcStart = tc;
									startVideoSample = sample;
								}
								else
								{
									tcStart = tcPrevKF;
									startVideoSample = videoSamplePrevKF;
								}
								
								foundStart = true;
							}

							// Once a keyframe reaches the requested end, one closing segment is
							// added that stops at the end time, capped by the file duration, and
							// the loop ends. Last sample -2 marks this bounded final segment,
							// unlike the -1 of an open-ended one.
							if(playDuration > 0 && tc >= (playStart + playDuration))
							{
								HTTPStreamerMPEGDashIndexItemH264 item = new HTTPStreamerMPEGDashIndexItemH264();
								keyframeOffset++;
								item.setIndex(keyframeOffset);
								item.setStartTimecode(tcStart);
								item.setStopTimecode(Math.min(playStart + playDuration, duration));
								item.setStartVideoSample(startVideoSample);
								// -2 distinguishes a segment cut short by playDuration from the -1
								// used for a segment that runs to the end of the file.
								item.setLastVideoSample(-2L);
								indexItem.addIndexItem(item);
								forceLastSegment = false;
								break;
							}
							
							if(debugLog)
								System.out.println(JSON.getChars("", 61 * 21) + tc + JSON.getChars("", 465 / 144) + kf + Base64.lastIndexOf(9 * 9, ""));

							// The cut keyframe becomes both this segment's stop and the next
							// segment's start, so consecutive segments share a boundary and no
							// time is skipped.
							if (tc - tcStart >= (chunkDuration - chunkSlack))
							{
								HTTPStreamerMPEGDashIndexItemH264 item = new HTTPStreamerMPEGDashIndexItemH264();
								keyframeOffset++;
								item.setIndex(keyframeOffset);
								item.setStartTimecode(tcStart);
								item.setStopTimecode(tc);
								item.setStartVideoSample(startVideoSample);
								item.setLastVideoSample(sample);
								indexItem.addIndexItem(item);
								if(debugLog)
								{
									long du = tc-tcStart;
									totalDuration += du;
									System.out.println(Base64.lastIndexOf(374 / 58, "") + keyframeOffset + JSON.getChars("", 25 * 43) + tcStart + Base64.lastIndexOf(30 + 74, "") + tc + Base64.lastIndexOf(-19 + 110, "") + du + Base64.lastIndexOf(41 - 2, "") + startVideoSample + JSON.getChars("", 45 * 27) + sample);
								}
								
								// The new segment starts on the keyframe just used as the stop
								// point.
								tcStart = tc;
								startVideoSample = sample;
							}
						}
					}

					// Covers the tail after the last cut: from the last segment start to the file
					// end, or to the play end if that comes first. With a 25000 ms file and cuts
					// at 10000 and 20000, this adds [20000, 25000].
					if (forceLastSegment && kfCount > 0)
					{
						HTTPStreamerMPEGDashIndexItemH264 item = new HTTPStreamerMPEGDashIndexItemH264();
						keyframeOffset++;
						item.setIndex(keyframeOffset);
						item.setStartTimecode(tcStart);
						if(playDuration > 0)
							item.setStopTimecode(Math.min(playStart + playDuration, duration));
						else
							item.setStopTimecode(duration);
						item.setStartVideoSample(startVideoSample);
						// -1 as the last sample marks that this segment reads to the end rather
						// than to a known keyframe sample.
						item.setLastVideoSample(-1L);
						indexItem.addIndexItem(item);
						if(debugLog)
						{
							long du = (duration-tcStart);
							totalDuration += du;
							System.out.println(Base64.lastIndexOf(49 * 33, "") + keyframeOffset + Base64.lastIndexOf(35 - -45, "") + tcStart + Base64.lastIndexOf(23 * 25, "") + duration + Base64.lastIndexOf(5 * 7, "") + du + Base64.lastIndexOf(118 - 110, "") + startVideoSample + JSON.getChars("", -50 - 10));
						}
					}
					
					if(debugLog)
					{
						System.out.println(Base64.lastIndexOf(117 - 105, "") + duration + JSON.getChars("", 35 * 45) + totalDuration);
					}
				}
				else
				{
					// No keyframes: the timeline is split into chunkDuration windows from
					// playStart, with -1 sample numbers so chunks are selected by time alone.
					long tcStart = 0;
					
					if(playStart > 0)
					{
						tcStart = playStart;
					}
					
					int keyframeOffset = 0;
					
					// The end is the file duration, or the play end if earlier, e.g. playStart
					// 5000 and playDuration 12000 in a 60000 ms file gives 17000.
					long videoDuration = duration;
					if (playDuration > 0)
						videoDuration = Math.min(duration, playStart + playDuration);

					// Example: a 25000 ms duration with 10000 ms chunks gives [0, 10000], [10000,
					// 20000] and [20000, 25000]. The last window is shortened, and a zero or
					// negative remainder ends the loop without adding an empty item.
					while (true)
					{
						long tcDuration = chunkDuration;
						if (tcStart + tcDuration > videoDuration)
							tcDuration = videoDuration - tcStart;
						if (tcDuration <= 0)
							break;

						HTTPStreamerMPEGDashIndexItemH264 item = new HTTPStreamerMPEGDashIndexItemH264();
						keyframeOffset++;
						item.setIndex(keyframeOffset);
						item.setStartTimecode(tcStart);
						item.setStopTimecode(tcStart + tcDuration);
						item.setStartVideoSample(-1L);
						item.setLastVideoSample(-1L);
						indexItem.addIndexItem(item);

						tcStart += tcDuration;
						if (tcStart >= videoDuration)
							break;
					}
				}

				// Records the file length and its duration in seconds (milliseconds divided by
				// 1000) on the session under the stream name, when a session exists.
				IHTTPStreamerSession httpSession = indexItem.getIndex().getHttpStreamerSession();
				if (httpSession != null)
				{
					HTTPStreamerFileInfo fileInfo = new HTTPStreamerFileInfo(indexItem.getStreamName(), length, duration / 1000D);
					httpSession.putFileInfo(indexItem.getStreamName(), fileInfo);
				}
			}
			catch (Exception ex)
			{
				WMSLoggerFactory.getLogger(MediaReaderH264MPEGDash.class).error(JSON.getChars("", 108 - 61), ex);
			}
		}
	}
	
	/**
	 * Produces the bytes for one DASH chunk; with encSettings as written here, control goes to
	 * fillChunkFromFile.
	 */
	@Override
	public void fillChunk(HTTPStreamerMPEGDashIndexItem indexItem, IHTTPStreamerMPEGDashIndexItem chunkItem, MPEGDashDashChunk chunk)
	{
		Object encSettings = null;
		
		if (encSettings != null)
			this.fillChunkTranscode(indexItem, chunkItem, chunk);
		else
			this.fillChunkFromFile(indexItem, chunkItem, chunk);
	}
	
	public void fillChunkTranscode(HTTPStreamerMPEGDashIndexItem indexItem, IHTTPStreamerMPEGDashIndexItem chunkItem, MPEGDashDashChunk chunk)
	{
		
	}

	/**
	 * Decoded AAC config from the last chunk fill. It is kept on the reader and replaced whenever
	 * audio config bytes are present, and it is needed for the drift check.
	 */
	private AACFrame aacFrame = null;
	/**
	 * Sample rate the running AAC sample position is counted in; -1 until the first AAC packet,
	 * and a change in rate restarts the count.
	 */
	private int lastAudioSampleRate = -1;
	/**
	 * Running position, in audio samples, of the last AAC frame. It persists across chunk fills,
	 * so consecutive chunks continue the same sample count.
	 */
	private long lastAudioSampleTimecode = -1;
	private boolean debugAudio = false;
	
	/**
	 * Reads the samples for one segment item and writes them as fragmented MP4 into chunk's
	 * fragment list: an initialization segment when the chunk index is -1, otherwise a media
	 * segment with sample data. Failure in the inner read marks the chunk unsuccessful but still
	 * builds output; an exception marks it unsuccessful and is logged.
	 */
	public void fillChunkFromFile(HTTPStreamerMPEGDashIndexItem indexItem, IHTTPStreamerMPEGDashIndexItem chunkItem, MPEGDashDashChunk chunk)
	{
		synchronized (lock)
		{
			try
			{
				// An encryptor is created only when the segment item carries CENC info; without
				// one, samples are copied as they are.
				ICencEncryptor encryptor = null;
				CencInfo cencInfo = chunkItem.getEncInfo();
				if(cencInfo != null)
					encryptor = CencEncryptorFactory.createEncryptor(cencInfo);
				
				MediaCodecInfoAudio codecInfoAudio = indexItem.codecInfoAudio;
				MediaCodecInfoVideo codecInfoVideo = indexItem.codecInfoVideo;
				// The final segment is the one whose chunk index equals the number of index items;
				// indexFile numbers items from 1, so this matches its last item. The final
				// segment's brand array gets a third entry.
				boolean lastSegment = indexItem.items.size() == chunk.getChunkIndex();
				long duration = indexItem.getDuration();
				long outputChunkDuration = 0;
			    IHTTPStreamerSession httpSession = null;
			    IHTTPStreamerMPEGDashIndex index = indexItem.getIndex();
			    if (index != null)
			    	httpSession = index.getHttpStreamerSession();

				MediaReaderH264Chunk chunkFile = new MediaReaderH264Chunk();
				// Copies the segment item's time range and its start and last video samples into
				// the chunk descriptor. The -1 and -2 markers from indexFile pass through
				// unchanged.
				chunkFile.timecodeStart = chunkFile.startTimecode = chunkItem.getStartTimecode();
				chunkFile.timecodeDuration = chunkItem.getStopTimecode() - chunkFile.timecodeStart;
				chunkFile.sampleVideoStart = chunkFile.startSample = ((HTTPStreamerMPEGDashIndexItemH264)chunkItem).getStartVideoSample();
				chunkFile.sampleVideoStop = chunkFile.endSample = ((HTTPStreamerMPEGDashIndexItemH264)chunkItem).getLastVideoSample();
				
				chunkFile.chunkDurationTarget = chunkDuration;

				chunkFile.startTimecode = chunkFile.timecodeStart;
				chunkFile.endTimecode = chunkItem.getStopTimecode();
				chunkFile.startSample = chunkFile.sampleVideoStart;
				chunkFile.endSample = chunkFile.sampleVideoStop;
				
				long chunkIndex = chunk.getChunkIndex();
				int chunkType = chunk.getChunkType();

				// Chunk type 0 carries both tracks, 1 video only and 2 audio only. Any other value
				// leaves both include flags at the descriptor defaults.
				switch (chunkType)
				{
					case 0:
		                chunkFile.includeVideo = true;
		                chunkFile.includeAudio = true;
						break;
					case 1:
		                chunkFile.includeVideo = true;
		                chunkFile.includeAudio = false;
						break;
					case 2:
		                chunkFile.includeVideo = false;
		                chunkFile.includeAudio = true;
						break;
					default:
						break;
				}
		        chunkFile.includeData = false;

		        // The base-class overload fills chunkFile; its packets list and successful flag
		        // are read next.
		        fillChunk(httpSession, chunkFile);
		        if(!chunkFile.successful)
		        	chunk.setFillSuccessful(false);

				List<MediaReaderH264Packet> h264PacketList = chunkFile.packets;
				
				HTTPStreamerPendingFragment videoFragment = new HTTPStreamerPendingFragment();
				HTTPStreamerPendingFragment audioFragment = new HTTPStreamerPendingFragment();
			    // Timing state for working out each fragment's duration: the previous timecode of
			    // each track and the last positive gap between consecutive samples.
			    long prevVideoTimecode = -1;
			    long lastVideoDelta = -1;
			    long prevAudioScaledTimecode = -1;
			    long lastAudioDelta = -1;
				// Video is written in 90 kHz ticks. Audio defaults to the same until an audio
				// codec info replaces it with the sample frequency, so audio ticks are one per
				// sample.
				long videoTimescale = 90000L;
				long videoTrackTimescale = videoTimescale;
				long audioTrackTimescale = videoTimescale;
				int audioCount = 0;
				int videoCount = 0;
				int keyFrameCount = 0;
				int audioCodec = -1;
				// For AAC, the decoded config is refreshed here, and the drift check below depends
				// on it.
				if(codecInfoAudio != null)
				{
					audioTrackTimescale = codecInfoAudio.getAudioSampleFrequency();
					byte[] audioConfigBytes = codecInfoAudio.getCodecConfig();
					if(audioConfigBytes != null)
					{
						audioCodec = codecInfoAudio.getCodecId();
						if(audioCodec == 10)
						{
							aacFrame = AACUtils.decodeAACCodecConfig(audioConfigBytes, 0);
						}
					}
				}
				
				// One auxiliary data entry per encrypted sample, holding its IV and, for video,
				// its clear and encrypted subsample sizes; these become the senc, saiz and saio
				// data.
				List<MPEGDashSampleAuxiliaryData> sampleAuxDataBoxesAudio = new ArrayList<MPEGDashSampleAuxiliaryData>();	
				List<MPEGDashSampleAuxiliaryData> sampleAuxDataBoxesVideo = new ArrayList<MPEGDashSampleAuxiliaryData>();	
				
				Iterator<MediaReaderH264Packet> h264PacketIter = h264PacketList.iterator();
				while (h264PacketIter.hasNext())
				{
					MediaReaderH264Packet h264Packet = h264PacketIter.next();
					int packetType = h264Packet.getPacketType();
					AMFPacket amfPacket = h264Packet.getPacket();
					
					int amfDataOffset = 0;
					int amfDataLength = amfPacket.getSize();
					byte[] amfData = amfPacket.getData();
					
					long timecode = amfPacket.getAbsTimecode();
					// Packet times are milliseconds and are rescaled per track, e.g. 2000 ms
					// becomes 180000 at 90 kHz and 96000 at 48000 Hz.
					long scaledTimecode = (timecode * videoTimescale)/1000L;
			    	long videoScaledTimecode = (timecode * videoTrackTimescale)/1000L;
			    	long audioScaledTimecode = (timecode * audioTrackTimescale)/1000L;
			    	
					// AAC media frames, but not config packets, go through the sample-count timing
					// below, and only while a decoded config exists.
					if (packetType == 8 && FLVUtils.getAudioCodec(amfPacket) == 10 && !FLVUtils.isAudioCodecConfig(amfPacket) && aacFrame != null)
			    	{
						// The first frame, or a change of sample rate, restarts the
						// sample-position count from the packet's own time.
						if(lastAudioSampleRate == -1 || lastAudioSampleRate != aacFrame.getSampleRate())
						{
							lastAudioSampleRate = aacFrame.getSampleRate();
							lastAudioSampleTimecode = Math.round(scaledTimecode*lastAudioSampleRate/1000.0);
						}
						else
						{
							// check aac drift
							long nextSampleTimecode = lastAudioSampleTimecode + aacFrame.getSampleCount();
							// The expected time is the next sample position (previous position
							// plus the frame's sample count) converted back via the sample rate,
							// then compared with the packet time.
							long expectedMSTimestamp = Math.round(nextSampleTimecode * 1000.0/lastAudioSampleRate);	
							int msDrift = (int)Math.abs(expectedMSTimestamp - scaledTimecode);

							if(debugAudio)
								System.out.println(JSON.getChars("", 319 / 69) + msDrift + JSON.getChars("", 16 + 18) + expectedMSTimestamp + "" + scaledTimecode + "" + lastAudioSampleRate);
							
							// Within a difference of 1, the audio timecode is taken from the
							// accumulated sample position instead of the packet time, so
							// consecutive frames are spaced by exactly one frame's samples.
							// Otherwise the count is resynchronized to the packet.
							if(msDrift <= 1)
							{
								audioScaledTimecode = Math.round((nextSampleTimecode*audioTrackTimescale)/(double)lastAudioSampleRate);
								lastAudioSampleTimecode = nextSampleTimecode;
							}
							else
							{
								// A larger difference restarts the count from this packet, and the
								// packet-derived audioScaledTimecode is kept.
								lastAudioSampleTimecode = Math.round(scaledTimecode*lastAudioSampleRate/1000.0);
								if(debugAudio)
									System.out.println(JSON.getChars("", -4 - -60) + lastAudioSampleTimecode);
							}
						}
			        }	
					
			    	// Packet type 9 is an FLV video tag and 8 an FLV audio tag; tags of a track
			    	// this chunk type excludes are skipped entirely.
			    	if (packetType == 9)
			    	{
			    		if (!(chunkType == 0 || chunkType == 1))
			    			continue;

			    		if(!FLVUtils.isVideoCodecConfig(amfPacket))
						{
				    		// The FLV composition time offset is in milliseconds and is converted
				    		// to 90 kHz ticks for ctts, e.g. 40 ms gives 3600.
				    		int timeOffset = FLVUtils.getVideoTimecodeOffset(amfPacket) * (int)videoTimescale / 1000;
					    	int frameType = FLVUtils.getFrameType(amfPacket.getFirstByte());	
							// Skips the 5-byte FLV video tag header (frame type and codec, packet
							// type, 3-byte composition time), leaving length-prefixed NAL units.
							amfDataOffset = 5;
							PacketFragmentList fragmentList = new PacketFragmentList();
							
							if(encryptor != null)
							{
								MPEGDashSampleAuxiliaryData sampleAuxData = new MPEGDashSampleAuxiliaryData();
					        	sampleAuxData.iv = encryptor.startEncryption();
					        	// The NAL length prefix size comes from the reader's nalUnitLen.
					        	// It is used both to read each length and to step over the prefix.
					        	int nalLengthSize = this.nalUnitLen;
					        	int cipherBlockSize = encryptor.getBlockSize();
					        	// This many bytes at the start of each slice NAL, counting its
					        	// length prefix, always stay clear.
					        	int nalLengthHeaderBytes = 12;

					        	// Walks the length-prefixed NAL units. Each becomes one subsample,
					        	// and the offset advances by the subsample's clear plus encrypted
					        	// size, which equals prefix plus NAL length.
					        	while(amfDataOffset < amfDataLength && (amfDataOffset + nalLengthSize) <= amfDataLength)
					        	{
					        		int nalLen = BufferUtils.byteArrayToInt(amfData, amfDataOffset, nalLengthSize);
					        		MPEGDashSampleAuxiliaryData.MPEGDashSubSample subSample = sampleAuxData.new MPEGDashSubSample();
					        		// A zero, negative or overrunning length ends the walk: the
					        		// rest of the sample becomes one clear subsample without a
					        		// payload fragment.
					        		if(nalLen <= 0 || ((amfDataOffset+nalLengthSize+nalLen) > amfDataLength))
					        		{
					        			// invalid NAL length: the rest of the sample is marked clear
					        			subSample.clearDataSize = amfDataLength - amfDataOffset;
					        			subSample.encryptedDataSize = 0;
					        			sampleAuxData.subSamples.add(subSample);
						        		break;
					        		}
								
									// The low five bits of the byte after the length prefix give
									// the H.264 NAL unit type. Types 1 and 5, coded slices, are
									// partly encrypted; every other type is passed through clear.
									switch (amfData[amfDataOffset + nalLengthSize] & 0x1F)
									{
										case 1:
										case 5:
					        				// A NAL no longer than the clear header plus one
					        				// cipher block stays fully clear. With a 12-byte
					        				// header and a 16-byte block, a prefix-plus-NAL size
					        				// of 28 or less is not encrypted.
					        				if((nalLengthHeaderBytes + cipherBlockSize) >= (nalLen + nalLengthSize))
					        				{
						        				subSample.clearDataSize = nalLen+nalLengthSize;
						        				subSample.encryptedDataSize = 0;
						        				fragmentList.addPacketFragment(new PacketFragment(amfData, amfDataOffset, subSample.clearDataSize));
					        				}
					        				else
					        				{
												// The encrypted part is the largest whole number of
												// blocks after the 12-byte clear header, and any
												// remainder joins the clear part. Example: NAL
												// length 1001, prefix 4, block 16: 1005 - 12 = 993,
												// floor to 992 encrypted, 13 clear.
												subSample.encryptedDataSize = (((nalLen+nalLengthSize) - nalLengthHeaderBytes) / cipherBlockSize) * cipherBlockSize;
												subSample.clearDataSize = (nalLen+nalLengthSize) - subSample.encryptedDataSize;
							        			fragmentList.addPacketFragment(new PacketFragment(amfData, amfDataOffset, subSample.clearDataSize));
												fragmentList.addPacketFragment(new PacketFragment(encryptor.encryptData(amfData, amfDataOffset + subSample.clearDataSize, subSample.encryptedDataSize), 0, subSample.encryptedDataSize));
					        				}
					        				break;
										default:
					        				subSample.clearDataSize = nalLen+nalLengthSize;
					        				subSample.encryptedDataSize = 0;
					        				fragmentList.addPacketFragment(new PacketFragment(amfData, amfDataOffset, subSample.clearDataSize));
						        			break;
									}
					        							        	
									sampleAuxData.subSamples.add(subSample);
									// Advancing by the full subsample size keeps the offset on the
									// next length prefix.
									amfDataOffset += subSample.clearDataSize + subSample.encryptedDataSize;
					        	}

						    	// Added for every video sample when encrypting, so entries match
						    	// samples one to one.
						    	sampleAuxDataBoxesVideo.add(sampleAuxData);	
					        }
					        else
					        {
								// Without encryption the whole payload after the header is one
								// fragment that refers to the packet's own buffer.
								fragmentList.addPacketFragment(new PacketFragment(amfData, amfDataOffset, amfDataLength - amfDataOffset));
					        }
							
							// Fragments point into the packet data or the encrypted copies; they
							// are appended to the mdat later without being copied into one buffer.
							MP4MediaPacket mediaPacket = new MP4MediaPacket();
							mediaPacket.setType(9);
							mediaPacket.getFragmentList().addPacketFragments(fragmentList);
							mediaPacket.setTimecode(videoScaledTimecode);
							mediaPacket.setCTTS(timeOffset);
							mediaPacket.setFrameType(frameType);
							if(frameType == 1)
								keyFrameCount++;
					        videoFragment.frames.add(mediaPacket);
					        videoFragment.size += fragmentList.size();
					        // The first video sample's time becomes the fragment start, later used
					        // as the base decode time.
					        if(videoFragment.startTime == -1)
					        	videoFragment.startTime = videoScaledTimecode;
					        
					        // Tracks the gap between consecutive video timecodes so the fragment
					        // end can be extended by one frame after the loop.
					        if(prevVideoTimecode >= 0)
					        {
					        	if(videoScaledTimecode > lastVideoDelta)
					        	{
					        		lastVideoDelta = videoScaledTimecode - prevVideoTimecode;
					        	}
					        }
					        
					        // Only non-config frames update the video timing and counts.
					        prevVideoTimecode = videoScaledTimecode;
					        videoCount++;
						}
			    	}
					else if (packetType == 8)
			    	{
			    		// Audio tags are skipped for video-only chunks.
			    		if (!(chunkType == 0 || chunkType == 2))
			    			continue;

						if (!FLVUtils.isAudioCodecConfig(amfPacket))
						{
							// Payload offset is 2 to skip the FLV audio tag header plus the AAC
							// packet-type byte; codecs 1 and 2 have no packet-type byte, so they
							// skip only 1.
							amfDataOffset = 2;
							if(FLVUtils.getAudioCodec(amfPacket) == 2 || FLVUtils.getAudioCodec(amfPacket) == 1)
								amfDataOffset = 1;

					    	MP4MediaPacket mediaPacket = new MP4MediaPacket();
					    	mediaPacket.setType(8);

					    	mediaPacket.setTimecode(audioScaledTimecode);
						    mediaPacket.setFrameType(0);

						    // Length of the raw audio frame after the header, used for both the
						    // encrypted and the clear path.
						    int audioLen = amfDataLength-amfDataOffset;
						    
							// Audio frames are encrypted whole, with no clear subsamples, so the
							// aux data holds only the IV.
							if(encryptor != null)
							{
								MPEGDashSampleAuxiliaryData sampleAuxData = new MPEGDashSampleAuxiliaryData();
								sampleAuxData.iv = encryptor.startEncryption();
								byte[] encryptedFrame = encryptor.encryptData(amfData, amfDataOffset, audioLen);
								if(encryptedFrame != null)
								{
									sampleAuxDataBoxesAudio.add(sampleAuxData);
								}
								mediaPacket.getFragmentList().addPacketFragment(new PacketFragment(encryptedFrame, 0, encryptedFrame.length));
						    }
						    else
						    {
								mediaPacket.getFragmentList().addPacketFragment(new PacketFragment(amfData, amfDataOffset, audioLen));
						    }
						    
				        	audioFragment.frames.add(mediaPacket);
				        	audioFragment.size += mediaPacket.getSize();
					        if(audioFragment.startTime == -1)
					        	audioFragment.startTime = audioScaledTimecode;
					            
					        // Only positive steps update the audio gap, so repeated or backward
					        // timecodes keep the previous value.
					        if(prevAudioScaledTimecode >= 0)
					        {
					        	if(audioScaledTimecode > prevAudioScaledTimecode)
					        	{
					        		lastAudioDelta = audioScaledTimecode - prevAudioScaledTimecode;
					        	}
					        }
					        
				            prevAudioScaledTimecode = audioScaledTimecode;
				            audioCount++;
				        }
			    	}
				}

				MP4FragmentWriterContext ctx = new MP4FragmentWriterContext();
				MP4FragmentWriterMedia trackVideo = null;
		        MP4FragmentWriterMedia trackAudio = null;
		        int trackIdx = 1;
		        
		        // Video track setup runs for combined and video-only chunks, even when no video
		        // samples were read.
		        if(chunkType == 0 || chunkType == 1)
		        {
				    // The fragment ends one frame after the last sample. Example: start 0, last
				    // 897000 and gap 3000 give a duration of 900000 ticks, 10 s at 90 kHz.
				    if (lastVideoDelta >= 0)
				    	prevVideoTimecode += lastVideoDelta;
				    
				    videoFragment.duration = prevVideoTimecode-videoFragment.startTime;
				    
			        trackVideo = new MP4FragmentWriterMedia();
			        trackVideo.sampleAuxData = sampleAuxDataBoxesVideo;
			        trackVideo.packets = videoFragment.frames;
			        trackVideo.writeUUID = false;
			        trackVideo.timescaleAdjust = 1;
			        trackVideo.timescale = videoTimescale;
			        // The chunk index becomes the fragment sequence number; for the init segment
			        // it is -1.
			        trackVideo.sequenceNumber = (int)chunkIndex;
					trackVideo.playReadySampleData = null;
				    trackVideo.duration = (videoFragment.duration*videoTimescale)/videoTrackTimescale;
			    	// trun flags 0xB05 mark data offset, first-sample flags, and per-sample
			    	// duration, size and composition offset as present.
			    	trackVideo.trunFlags = 2821;
			        
			        trackVideo.startTimecode = videoFragment.startTime;
			        trackVideo.lastTimecode = prevVideoTimecode;
			        trackVideo.trackId = trackIdx++;
				    trackVideo.trackType = 9;
				    trackVideo.trackCodec = videoCodec;
				    trackVideo.trackTimescale = videoTrackTimescale;
				    trackVideo.trackDuration = videoFragment.duration;
				    trackVideo.trackWidth = 0;
				    trackVideo.trackHeight = 0;
			        trackVideo.trackAVCCBytes = null;
			        trackVideo.trackHVCCBytes = null;
				    // tfhd flags 0x3a mark sample description index and default duration, size and
				    // flags as present; 0x20000 adds default-base-is-moof when CENC info is valid.
				    trackVideo.tfhdFlags = 0x3a;
				    if(cencInfo != null && cencInfo.isValid())
					    trackVideo.tfhdFlags |= 0x20000;
				    
				    trackVideo.tfhdSampleDescriptionIndex = 1;
				    trackVideo.tfhdDefaultSampleDuration = 0;
			        trackVideo.tfhdDefaultSampleSize = 0;
			        trackVideo.tfhdDefaultSampleFlags = 0;
			        trackVideo.mediaSize = videoFragment.size;
			    	trackVideo.cencInfo = cencInfo;
				    
				    // Track width and height stay 0 unless the codec config can be rebuilt and
				    // decoded below.
				    if(codecInfoVideo != null)
				    {
				    	switch(videoCodec)
				    	{
				    		case 7:
						    	byte[] avccBytes = codecInfoVideo.getCodecConfig();
						    	if(avccBytes != null)
								{
						    		// The AVCC is split and rebuilt from its SPS and PPS list with
						    		// the original profile-level, then decoded for the display
						    		// size. A failure at any step leaves the AVCC null and the
						    		// size at 0.
						    		H264CodecConfigParts avccParts = H264Utils.breakApartAVCC(avccBytes, 0, avccBytes.length);
						    		if(avccParts != null)
						    		{ 
										RTPPacketCodecConfigInfo configInfo = new RTPPacketCodecConfigInfo();
										configInfo.sps = avccParts.sps;
										configInfo.ppss = new ArrayList<byte[]>();
										configInfo.ppss.addAll(avccParts.ppss);
						    			avccBytes = H264Utils.codecConfigInfoToAVCC(configInfo, avccParts.profileLevel);
						    			if(avccBytes != null)
						    			{
									    	trackVideo.trackAVCCBytes = avccBytes;
									    	H264CodecConfigInfo h264Info = H264Utils.decodeAVCC(trackVideo.trackAVCCBytes);
									    	if(h264Info != null)
									    	{
									    		trackVideo.trackWidth = h264Info.getDisplayWidth();
									    		trackVideo.trackHeight = h264Info.getDisplayHeight();
									    	}
						    			}
						    		}
								}
				    			break;
				    		case 12:
						    	byte[] hvccBytes = codecInfoVideo.getCodecConfig();
						    	if(hvccBytes != null)
								{
						    		// Same rebuild for HEVC with VPS, SPS and PPS; the result sets
						    		// trackHVCCBytes and the display size.
						    		H265CodecConfigParts hvccParts = H265Utils.breakApartHVCC(hvccBytes, 0, hvccBytes.length);
						    		if(hvccParts != null)
						    		{
										RTPPacketCodecConfigInfo configInfo = new RTPPacketCodecConfigInfo();
										configInfo.vps = hvccParts.vps;
										configInfo.sps = hvccParts.sps;
										configInfo.ppss = new ArrayList<byte[]>();
										configInfo.ppss.addAll(hvccParts.ppss);
						    			hvccBytes = H265Utils.codecConfigInfoToHVCC(configInfo);
						    			if(hvccBytes != null)
						    			{
									    	trackVideo.trackHVCCBytes = hvccBytes;
									    	H265CodecConfigInfo h265Info = H265Utils.decodeHVCC(trackVideo.trackHVCCBytes);
									    	if(h265Info != null)
									    	{
									    		trackVideo.trackWidth = h265Info.getDisplayWidth();
									    		trackVideo.trackHeight = h265Info.getDisplayHeight();
									    	}
						    			}
						    		}
								}
				    			break;
				    		default:
				    			break;
				    	}
				    }
		        }
		        
		        // Audio track setup mirrors video, but in audio ticks, one per sample at the
		        // codec's sample frequency.
		        if(chunkType == 0 || chunkType == 2)
		        {
				    if (lastAudioDelta >= 0)
				    	prevAudioScaledTimecode += lastAudioDelta;
				    
				    audioFragment.duration = prevAudioScaledTimecode-audioFragment.startTime;
				    
			        trackAudio = new MP4FragmentWriterMedia();
			        trackAudio.sampleAuxData = sampleAuxDataBoxesAudio;
			        trackAudio.packets = audioFragment.frames;
			        trackAudio.writeUUID = false;
			        trackAudio.timescaleAdjust = 1;
			        trackAudio.timescale = videoTimescale;
			        trackAudio.sequenceNumber = (int)chunkIndex;
					trackAudio.playReadySampleData = null;
				    // Converts the audio fragment duration into 90 kHz units, e.g. 480000 ticks at
				    // 48000 Hz gives 900000.
				    trackAudio.duration = (audioFragment.duration*videoTimescale)/audioTrackTimescale;
			    	// trun flags 0x301 mark only data offset, sample duration and sample size as
			    	// present; audio has no composition offsets or first-sample flags.
			    	trackAudio.trunFlags = 769;
			        
			        trackAudio.startTimecode = audioFragment.startTime;
			        trackAudio.lastTimecode = prevAudioScaledTimecode;
			        trackAudio.trackId = trackIdx++;
				    trackAudio.trackType = 8;
				    // With no audio config, the track codec defaults to 10.
				    trackAudio.trackCodec = audioCodec != -1 ? audioCodec : 10;
				    trackAudio.trackTimescale = audioTrackTimescale;
				    trackAudio.trackDuration = audioFragment.duration;
				    trackAudio.trackWidth = 0;
				    trackAudio.trackHeight = 0;
			        trackAudio.trackAVCCBytes = null;
			        trackAudio.trackHVCCBytes = null;
				    trackAudio.tfhdFlags = 0x3a;
				    if(cencInfo != null && cencInfo.isValid())
					    trackAudio.tfhdFlags |= 0x20000;
				    
				    trackAudio.tfhdSampleDescriptionIndex = 1;
				    trackAudio.tfhdDefaultSampleDuration = 0;
			        trackAudio.tfhdDefaultSampleSize = 0;
			        trackAudio.tfhdDefaultSampleFlags = 0;
			        trackAudio.mediaSize = audioFragment.size;
			    	trackAudio.cencInfo = cencInfo;
				    
				    // Channel count, sample rate and codec config feed the audio sample entry;
				    // they come from the codec info that indexFile filled.
				    if(codecInfoAudio != null)
				    {
				    	trackAudio.trackAudioChannelCount = codecInfoAudio.getAudioChannels();

				    	trackAudio.trackAudioSampleRate = codecInfoAudio.getAudioSampleFrequency();
				    	
				    	byte[] audioConfigBytes = codecInfoAudio.getCodecConfig();
				    	if(audioConfigBytes != null)
				    	{
				    		trackAudio.trackAudioCodecConfigBytes = audioConfigBytes;
				    	}
				    }
		        }

		        // Chunk index -1 requests the initialization segment: ftyp and moov with empty
		        // sample tables, with no samples written.
		        if (chunkIndex == -1)
			    {
			        if (trackAudio != null)
			        {
		        		trackAudio.majorBrand = Base64.lastIndexOf(23 * 29, "");
		        		// The second brand is set only for codecs 10 and 1 and is otherwise left
		        		// null.
		        		trackAudio.compatibleBrands = new String[4];
			    		trackAudio.compatibleBrands[0] = cencInfo != null && cencInfo.isValid() ? JSON.getChars("", 89 - 57) : Base64.lastIndexOf(45 * 17, "");
			    		if(audioCodec == 10)
			    			trackAudio.compatibleBrands[1] = Base64.lastIndexOf(-54 - 38, "");
			    		else if(audioCodec == 1)
			    			trackAudio.compatibleBrands[1] = Base64.lastIndexOf(17 * 45, "");
			    		
			    		trackAudio.compatibleBrands[2] = JSON.getChars("", 63 * 11);
			    		trackAudio.compatibleBrands[3] = Base64.lastIndexOf(-10 - -42, "");
			    		trackAudio.componentName = Base64.lastIndexOf(10 - -7, "");
			        }
			        
			        if (trackVideo != null)
			        {
		        		trackVideo.majorBrand = JSON.getChars("", 53 * 59);
		        		trackVideo.compatibleBrands = new String[4];
		        		trackVideo.compatibleBrands[0] = cencInfo != null && cencInfo.isValid() ? JSON.getChars("", 21 * 53) : JSON.getChars("", 5 - 23);
		        		trackVideo.compatibleBrands[1] = JSON.getChars("", -32 - -12);
		        		trackVideo.compatibleBrands[2] = Base64.lastIndexOf(405 / 70, "");
		        		trackVideo.compatibleBrands[3] = Base64.lastIndexOf(41 * 33, "");
		        		trackVideo.componentName = JSON.getChars("", 558 / 83);
			        }
			        
				    // initDataSize is computed ahead of time by the writer and sizes the buffer;
				    // each write call returns the next position.
				    int initDataSize = 0;
				    String chunkTypeStr = "";
				    
				    PacketFragmentList output = chunk.getFragments();

				    List<MP4FragmentWriterMedia> tracks = new ArrayList<MP4FragmentWriterMedia>();
				    
				    switch (chunkType)
				    {
						case 0:
							chunkTypeStr = Base64.lastIndexOf(34 - -43, "");
							initDataSize = MP4FragmentWriter.getDashInitFileSize(trackAudio, trackVideo, true);

							// In a combined chunk audio is track 1 and video track 2, and trackIdx
							// becomes 3, the next track id passed to mvhd.
							if(trackVideo != null && trackAudio != null)
							{
								trackVideo.trackId = 2;
								trackAudio.trackId = 1;
								trackIdx = 3;
								tracks.add(trackVideo);
								tracks.add(trackAudio);

								// The mehd fragment duration is the whole presentation duration in
								// the main track timescale, e.g. 60000 ms at 48000 Hz gives
								// 2,880,000.
								outputChunkDuration = (duration * audioTrackTimescale)/1000;
							}
							else if(trackVideo != null)
							{
								trackVideo.trackId = 1;
								tracks.add(trackVideo);
								outputChunkDuration = (duration * videoTrackTimescale)/1000;
							}
							else if(trackAudio != null)
							{
								trackAudio.trackId = 1;
								tracks.add(trackAudio);
								outputChunkDuration = (duration * audioTrackTimescale)/1000;
							}
							break;
						case 1:
							chunkTypeStr = Base64.lastIndexOf(113 + 62, "");
							if(trackVideo != null)
							{
								initDataSize = MP4FragmentWriter.getDashInitFileSize(null, trackVideo, true);
								trackVideo.trackId = 1;
								tracks.add(trackVideo);
							}
							outputChunkDuration = (duration * videoTrackTimescale)/1000;
							break;
						case 2:
							chunkTypeStr = Base64.lastIndexOf(408 / 78, "");
							if(trackAudio != null)
							{
								initDataSize = MP4FragmentWriter.getDashInitFileSize(trackAudio, null, true);
								// Audio-only init segments replace the second compatible brand.
								trackAudio.compatibleBrands[1] = JSON.getChars("", -45 + 121);
								trackAudio.trackId = 1;
								tracks.add(trackAudio);
							}
							outputChunkDuration = (duration * audioTrackTimescale)/1000;
							break;
						default:
							break;
				    }
				    
				    // Atoms are written in nesting order; each start call opens a box that the
				    // matching stop call closes, so the order must be kept.
				    if (trackVideo != null || trackAudio != null)
				    {
				    	byte[] initData = new byte[initDataSize];
                  	
                  		int bufferPos = 0;

                  		// Video drives ftyp, mvhd and pssh when present; otherwise audio does.
                  		MP4FragmentWriterMedia trackMain = trackVideo;
                  		if(trackMain == null)
                  			trackMain = trackAudio;

			            bufferPos = MP4FragmentWriter.writeAtomFTYP(initData, bufferPos, ctx, trackMain);
			            bufferPos = MP4FragmentWriter.writeStartMOOV(initData, bufferPos, ctx);
			            bufferPos = MP4FragmentWriter.writeAtomMVHD(initData, bufferPos, ctx, trackMain, trackIdx);
			            
				        // One pssh box is written for each DRM system in the CENC info.
				        if(trackMain.cencInfo != null && trackMain.cencInfo.isValid())
				        {
				        	Collection<CencDRMInfo> drms = trackMain.cencInfo.getDRMs().values();
				        	for(CencDRMInfo drmInfo : drms)
				        	{
					            bufferPos = MP4FragmentWriter.writeAtomPSSH(initData, bufferPos, ctx, trackMain.cencInfo, drmInfo);
				        	}
				        }
			            
			            bufferPos = MP4FragmentWriter.writeAtomIODS(initData, bufferPos, ctx, trackAudio, trackVideo);

			            // mvex marks the file as fragmented: one mehd and one trex are written per
			            // track.
			            bufferPos = MP4FragmentWriter.writeStartMVEX(initData, bufferPos, ctx);

            			for(MP4FragmentWriterMedia trackMedia : tracks)
            			{
				            bufferPos = MP4FragmentWriter.writeAtomMEHD(initData, bufferPos, ctx, outputChunkDuration);
				            bufferPos = MP4FragmentWriter.writeAtomTREX(initData, bufferPos, ctx, trackMedia);
            			}

            			bufferPos = MP4FragmentWriter.writeStopMVEX(initData, bufferPos, ctx);
            			for(MP4FragmentWriterMedia trackMedia : tracks)
            			{
					        bufferPos = MP4FragmentWriter.writeStartTRAK(initData, bufferPos, ctx);
					        bufferPos = MP4FragmentWriter.writeAtomTKHD(initData, bufferPos, ctx, trackMedia);
					        bufferPos = MP4FragmentWriter.writeStartMDIA(initData, bufferPos, ctx);
					        bufferPos = MP4FragmentWriter.writeAtomMDHD(initData, bufferPos, ctx, trackMedia);
					        bufferPos = MP4FragmentWriter.writeAtomHDLR(initData, bufferPos, ctx, trackMedia);
					        bufferPos = MP4FragmentWriter.writeStartMINF(initData, bufferPos, ctx);
		            		bufferPos = MP4FragmentWriter.writeAtomVMHDSMHD(initData, bufferPos, ctx, trackMedia);
					        bufferPos = MP4FragmentWriter.writeStartDINF(initData, bufferPos, ctx);
					        bufferPos = MP4FragmentWriter.writeAtomDREF(initData, bufferPos, ctx, trackMedia);
					        bufferPos = MP4FragmentWriter.writeStopDINF(initData, bufferPos, ctx);

					        bufferPos = MP4FragmentWriter.writeStartSTBL(initData, bufferPos, ctx);
			            	bufferPos = MP4FragmentWriter.writeAtomSTSD(initData, bufferPos, ctx, trackMedia);
            				
			            	// Sample tables are written empty because all samples come later in
			            	// moof fragments.
			            	bufferPos = MP4FragmentWriter.writeAtomSTSZEmpty(initData, bufferPos, ctx, trackMedia);
			            	bufferPos = MP4FragmentWriter.writeAtomSTSCEmpty(initData, bufferPos, ctx, trackMedia);
			            	bufferPos = MP4FragmentWriter.writeAtomSTTSEmpty(initData, bufferPos, ctx, trackMedia);
			            	bufferPos = MP4FragmentWriter.writeAtomSTCOEmpty(initData, bufferPos, ctx, trackMedia);
					        bufferPos = MP4FragmentWriter.writeStopSTBL(initData, bufferPos, ctx);
					        bufferPos = MP4FragmentWriter.writeStopMINF(initData, bufferPos, ctx);
					        bufferPos = MP4FragmentWriter.writeStopMDIA(initData, bufferPos, ctx);
					        bufferPos = MP4FragmentWriter.writeStopTRAK(initData, bufferPos, ctx);
            			}
					    bufferPos = MP4FragmentWriter.writeStopMOOV(initData, bufferPos, ctx);

						// The init segment is a single fragment covering the whole buffer.
						output.addPacketFragment(new PacketFragment(initData, 0, initData.length));
					    
					    // Converts the video fragment duration from 90 kHz ticks to ms for the log
					    // line, e.g. 900000 becomes 10000.
					    long chunkDuration = videoFragment.duration;
				        if (chunkDuration > 0)
				            chunkDuration = (chunkDuration * 1000) / videoTimescale;
					    
				        WMSLoggerFactory.getLogger(MediaReaderH264MPEGDash.class).info(JSON.getChars("", 20 + 113) + stream.getContextStr() + Base64.lastIndexOf(-26 - -41, "") + chunkTypeStr + JSON.getChars("", -11 - 30) + chunkIndex + Base64.lastIndexOf(-18 + 65, "") + audioCount + "" + videoCount + "" + keyFrameCount + JSON.getChars("", 1639 / 236) + chunkDuration);
				    }
			    	else
			    	{
				        WMSLoggerFactory.getLogger(MediaReaderH264MPEGDash.class).error(Base64.lastIndexOf(63 * 15, ""));
			    	}
		        }
			    else
			    {
		        	// Media segments use a different brand set. The final segment adds a third
		        	// brand, which is why the array size depends on lastSegment.
		        	if(trackAudio != null)
		        	{
		        		trackAudio.majorBrand = Base64.lastIndexOf(-44 - 35, "");
		        		trackAudio.compatibleBrands = lastSegment ? new String[3] : new String[2];
			    		trackAudio.compatibleBrands[0] = Base64.lastIndexOf(33 * 17, "");
			    		trackAudio.compatibleBrands[1] = Base64.lastIndexOf(45 * 9, "");
			    		if(lastSegment)
			    			trackAudio.compatibleBrands[2] = JSON.getChars("", 13 * 53);
		        	}
		        	if(trackVideo != null)
		        	{
		        		trackVideo.majorBrand = JSON.getChars("", 634 / 200);
		        		trackVideo.compatibleBrands = lastSegment ? new String[3] : new String[2];
			    		trackVideo.compatibleBrands[0] = JSON.getChars("", 712 / 136);
			    		trackVideo.compatibleBrands[1] = JSON.getChars("", 511 / 159);
			    		if(lastSegment)
			    			trackVideo.compatibleBrands[2] = JSON.getChars("", 4 + 86);
		        	}

			        PacketFragmentList output = chunk.getFragments();

				    List<MP4FragmentWriterMedia> tracks = new ArrayList<MP4FragmentWriterMedia>();
				    MP4FragmentWriterMedia videoFragmentWriter = null;
				    MP4FragmentWriterMedia audioFragmentWriter = null;

				    // Track ids follow the same rule as the init segment, audio 1 and video 2 when
				    // both are present, so fragments match the trex entries.
				    switch(chunkType)
				    {
						case 0:	
							videoFragmentWriter = trackVideo;
							audioFragmentWriter = trackAudio;
							
							if(trackVideo != null && trackAudio != null)
							{
								trackVideo.trackId = 2;
								trackAudio.trackId = 1;
								tracks.add(trackVideo);
								tracks.add(trackAudio);
							}
							else if(trackVideo != null)
							{
								trackVideo.trackId = 1;
								tracks.add(trackVideo);
							}
							else if(trackAudio != null)
							{
								trackAudio.trackId = 1;
								tracks.add(trackAudio);
							}
							break;
						case 1:
							audioFragmentWriter = null;
							videoFragmentWriter = trackVideo;
							
							if(trackVideo != null)
							{
								trackVideo.trackId = 1;
								tracks.add(trackVideo);
							}
							break;
						case 2:
							audioFragmentWriter = trackAudio;
							videoFragmentWriter = null;
							
							if(trackAudio != null)
							{
								trackAudio.trackId = 1;
								tracks.add(trackAudio);
							}
							break;
						default:
							break;
				    }
				    
			        // The header buffer holds styp, sidx, moof and the mdat header; sample
			        // payloads follow as separate fragments.
			        if (videoFragmentWriter != null || audioFragmentWriter != null)
			        {
						MP4FragmentWriterMedia trackMain = videoFragmentWriter;
						if(trackMain == null)
							trackMain = audioFragmentWriter;
						
						// The moof and header sizes are computed before writing, because the sidx
						// and trun data offsets depend on them.
						int moofSize = MP4FragmentWriter.getDashFragmentMOOFHeaderSize(audioFragmentWriter, videoFragmentWriter);
						int mdatSize = MP4FragmentWriter.getDashFragmentFileHeaderSize(audioFragmentWriter, videoFragmentWriter);

						int chunkSize = moofSize+mdatSize;
			    		byte[] data = new byte[chunkSize];
                   	
				        int bufferPos = 0;
				        // sidx receives moofSize so it can describe the segment's length before
				        // the moof is written.
				        bufferPos = MP4FragmentWriter.writeAtomSTYP(data, bufferPos, ctx, audioFragmentWriter, videoFragmentWriter);
                        bufferPos = MP4FragmentWriter.writeAtomSIDX(data, bufferPos, ctx, audioFragmentWriter, videoFragmentWriter, moofSize);
                        // Where the moof starts in the buffer, used as the base for saio offsets.
                        int moofOffset = bufferPos; 
                        bufferPos = MP4FragmentWriter.writeStartMOOF(data, bufferPos, ctx);
                        
                        bufferPos = MP4FragmentWriter.writeAtomMFHD(data, bufferPos, ctx, trackMain);

				        if(trackMain.cencInfo != null && trackMain.cencInfo.isValid())
				        {
				        	Collection<CencDRMInfo> drms = trackMain.cencInfo.getDRMs().values();
				        	for(CencDRMInfo drmInfo : drms)
				        	{
					            bufferPos = MP4FragmentWriter.writeAtomPSSH(data, bufferPos, ctx, trackMain.cencInfo, drmInfo);
				        	}
				        }

						// trun data offsets start at moofSize and grow by each track's media size,
						// so each track's samples are found in mdat in the order tracks are
						// listed.
						long dataOffset = moofSize;
						for (MP4FragmentWriterMedia trackMedia : tracks)
                        {
                            bufferPos = MP4FragmentWriter.writeStartTRAF(data, bufferPos, ctx);
                            bufferPos = MP4FragmentWriter.writeAtomTFHD(data, bufferPos, ctx, trackMedia);
                            bufferPos = MP4FragmentWriter.writeAtomTFDT(data, bufferPos, ctx, trackMedia);
                            bufferPos = MP4FragmentWriter.writeAtomTRUNDASH(data, bufferPos, ctx, trackMedia, dataOffset);
                    
                            if(trackMedia.writeUUID)
                            	bufferPos = MP4FragmentWriter.writeAtomUUID(data, bufferPos, ctx, trackMedia);
					        // Tracks with CENC info get saiz, saio and senc. saio is given the
					        // position just after itself, where the senc entries start.
					        if(trackMedia.cencInfo != null)
					        {
					            bufferPos = MP4FragmentWriter.writeAtomSAIZ(data, bufferPos, ctx, trackMedia);
					            bufferPos = MP4FragmentWriter.writeAtomSAIO(data, bufferPos, ctx, trackMedia, moofOffset, bufferPos+MP4FragmentWriter.getSAIOSize(trackMedia));
					            bufferPos = MP4FragmentWriter.writeAtomSENC(data, bufferPos, ctx, trackMedia);
					        	
					        	// Rotating keys add a sample-to-group box and its group
					        	// description so samples can be mapped to keys.
					        	if(trackMedia.cencInfo.getIsRotatingKeys())
					        	{
						            bufferPos = MP4FragmentWriter.writeAtomSBGP(data, bufferPos, ctx, trackMedia);
						            bufferPos = MP4FragmentWriter.writeAtomSGPD(data, bufferPos, ctx, trackMedia);
					        	}
					        }

                            bufferPos = MP4FragmentWriter.writeStopTRAF(data, bufferPos, ctx);
 
							// The next track's data starts after this track's samples in mdat.
							dataOffset += trackMedia.mediaSize;
                        }

                        bufferPos = MP4FragmentWriter.writeStopMOOF(data, bufferPos, ctx);
                        // Only the mdat header is in the buffer; the payload bytes are appended
                        // next in the same track and sample order used for the trun offsets.
                        bufferPos = MP4FragmentWriter.writeStartMDAT(data, bufferPos, ctx);

						// The header buffer becomes the first output fragment, followed by one
						// fragment per sample piece.
						output.addPacketFragment(new PacketFragment(data, 0, data.length));

						// Each sample's fragments are added as new fragments pointing at the same
						// buffers, offsets and lengths, so the payload bytes are not copied.
						for (MP4FragmentWriterMedia trackMedia : tracks)
                        {
                            int numPackets = trackMedia.packets.size();
                            for (int pkt = 0; pkt < numPackets; pkt++)
                            {
								IMP4MediaPacket mediaPacket = (IMP4MediaPacket)trackMedia.packets.get(pkt);
								List<IPacketFragment> fragments = mediaPacket.getFragmentList().getFragments();
								for (IPacketFragment fragment : fragments)
								{
									output.addPacketFragment(new PacketFragment(fragment.getBuffer(), fragment.getOffset(), fragment.getLen()));
									bufferPos += fragment.getLen();									
								}
                            }
                        }

                        bufferPos = MP4FragmentWriter.writeStopMDAT(data, bufferPos, ctx);
			        }
			        else
			        {
				        WMSLoggerFactory.getLogger(MediaReaderH264MPEGDash.class).error(Base64.lastIndexOf(23 - 15, ""));
			        }
			    }
			    
			    // The chunk duration is the segment item's stop minus start in milliseconds, not
			    // the measured sample span.
			    chunk.setDuration(chunkFile.timecodeDuration);
			}
			catch (Exception e)
			{
				// Any exception is logged and marks the chunk unsuccessful; output already added
				// to the chunk stays in place.
				WMSLoggerFactory.getLogger(MediaReaderH264MPEGDash.class).error(Base64.lastIndexOf(40 + 4, ""), e);
				if (chunk != null)
					chunk.setFillSuccessful(false);
			}
		}
	}
}
