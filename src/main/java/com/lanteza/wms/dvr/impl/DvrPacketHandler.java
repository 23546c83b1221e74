/*
 * Turns a live stream's FLV-style packets (type 8 audio, 9 video, 18 data) into time-bounded
 * chunks handed to an IDvrPacketWriter. handlePacket can time-sort packets first.
 * handlePacketSorted drops unwanted or out-of-order packets, reads codec details from config
 * frames, smooths AAC and MP3 pts and wraps packets in DvrPacketHolder objects, grouping audio.
 * handleHolder passes each holder to handleHolderInternal, which writes it into the open chunk or
 * keeps it in pendingHolders, and decides when to seal the chunk and replay the pending list into
 * the next one. setChunkWriter must be called before packets arrive, and every call shares the
 * instance fields with no locking.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.dvr.DvrAMFPacket;
import com.lanteza.wms.dvr.DvrPacketHolder;
import com.lanteza.wms.dvr.IDvrPacketWriter;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertino;
import com.lanteza.wms.logging.WMSLogger;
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
import com.lanteza.wms.stream.IMediaStreamMetaDataProvider;
import com.lanteza.wms.stream.live.LiveReceiverPacketSorter;

import java.util.ArrayList;
import java.util.List;

import javazoom.jl.decoder.buffered.MP3BufferedDecoder;
import javazoom.jl.decoder.buffered.MP3HeaderData;

import org.apache.log4j.Level;

public class DvrPacketHandler {

	private static final Class<DvrPacketHandler> loggerClass = DvrPacketHandler.class;

	/**
	 * Outcome for one holder: shouldAdd means the holder was not written and must wait in a
	 * pending list; shouldFlush means the pending list must be replayed now.
	 */
	class HandlerHolderResult {
		boolean shouldAdd = false;
		boolean shouldFlush = false;

		@Override
		public String toString() {
			// Joins both flags with fixed labels for logging.
			return Base64.lastIndexOf(258 / 51, "") + shouldAdd + Base64.lastIndexOf(21 * 37, "") + shouldFlush;
		}
	};

	/**
	 * Static switch for extra info logging, shared by all instances; no setter for it exists in
	 * this class.
	 */
	private static boolean debugLogging = false;

	/**
	 * Set by resetStream. The next sealing point (a video key frame, or any holder in the
	 * non-video branch) is then forced to end the chunk, and the flag clears.
	 */
	private boolean resetPending = false;
	/**
	 * While true, video frames before the first key frame are dropped; it is only true when video
	 * is recorded.
	 */
	private boolean awaitingVideoKeyFrame = true;
	/**
	 * Last accepted timecodes per type, -1 meaning none yet; audio and video use theirs to detect
	 * out-of-order packets, data drops anything older than its own.
	 */
	private long lastAudioTimecode = -1;
	private long lastVideoTimecode = -1;
	private long lastDataTimecode = -1;
	private long lastAudioDataTimecode = -1;
	private long lastVideoDataTimecode = -1;
	/**
	 * Last decoded AAC config, which supplies the sample rate and samples per frame for pts
	 * smoothing.
	 */
	private AACFrame aacConfigFrame = null;
	/**
	 * AAC sample rate and running sample position used to derive exact pts; -1 until the first AAC
	 * frame after a config.
	 */
	private int audioSampleRate = -1;
	private long audioSamplePosition = -1;
	private int mp3SampleRate = -1;
	private long mp3SamplePosition = -1L;
	/**
	 * Collects up to audioGroupCount audio holders, which are handed on together as one holder.
	 */
	private DvrPacketHolder audioChunkHolder = null;
	/**
	 * Codec ids reported by the published stream, -1 until known; the first chunk waits for them.
	 */
	private int videoCodecId = -1;
	private int audioCodecId = -1;
	/**
	 * Codec ids read from the first frames, used only as fallback in startChunk when the stream
	 * reported none.
	 */
	private int videoCodecFromFrames = -1;
	private int audioCodecFromFrames = -1;
	/**
	 * Becomes true once codecs are known or the wait limit is reached; before that every holder is
	 * deferred.
	 */
	private boolean chunkStarted = false;
	/**
	 * Timecode of the first audio or video holder, which starts the codec wait window.
	 */
	private long firstVideoTimecode = -1;
	/**
	 * Passed to the writer on each chunk start; default 1, set to 2, 3 or 4 for MP3, AAC or
	 * codec-1 audio when video is absent.
	 */
	private int chunkErrorCode = 1;
	/**
	 * Deferred holders, in arrival order.
	 */
	private List<DvrPacketHolder> pendingHolders = new ArrayList<DvrPacketHolder>();

	private int audioGroupCount = 3;
	/**
	 * Milliseconds after the first holder at which a chunk may start without all codec ids.
	 */
	private int waitForCodecTime = 8000;
	/**
	 * Minimum span before a video key frame may seal a chunk.
	 */
	private int chunkDurationMinimum = 1500;
	/**
	 * Audio duration sum, and data span, that ends a chunk.
	 */
	private int chunkTargetDuration = 2000;
	/**
	 * Pending-list length beyond which the first chunk starts or the current one seals anyway.
	 */
	private int maxSaveHolderSize = 500;
	/**
	 * Packets whose own getTimecode exceeds this are logged and dropped.
	 */
	private int packetDurationMaximum = 5000;
	private int maxChunkKeyCount = 50;
	private int maxChunkAudioCount = 1000;

	/**
	 * When true, a video holder's composition offset is added to its timecode before boundary
	 * checks.
	 */
	private boolean chunkBreakOnPTS = true;
	private boolean debugAACTimecodes = false;
	private boolean debugMP3Timecodes = false;

	private byte[] mp3HeaderBytes = null;
	private MP3HeaderData mp3Header = null;

	private MediaCodecInfoAudio audioCodecInfo = null;
	private boolean audioCodecInfoSent = false;

	private MediaCodecInfoVideo videoCodecInfo = null;
	private boolean videoCodecInfoSent = false;

	/**
	 * Per-chunk state, cleared by the first holder after a flush.
	 */
	private long lastAudioPacketTimecode = -1;
	private long lastAudioEndTimecode = -1;
	/**
	 * Timecode of the key frame that begins the next chunk; audio up to this point still goes into
	 * the current chunk.
	 */
	private long sealTimecode = -1;
	private boolean chunkSealPending = false;
	private long chunkStartTimecode = -1;
	private long chunkStartPts = -1;
	private long chunkStartUtcTimecode = -1;
	/**
	 * Counts key frames, holders and audio duration within the current chunk for the boundary
	 * tests.
	 */
	private long videoKeyCount = 0;
	private long dataFrameCount = 0;
	private long audioDurationSum = 0;
	private long audioFrameCount = 0;
	/**
	 * chunkPending: the writer has a chunk open. chunkEndPending: that chunk must be ended before
	 * the next holder. chunkWritten: a flush happened and per-chunk state must be reset.
	 */
	private boolean chunkPending = false;
	private boolean chunkEndPending = false;
	private boolean chunkWritten = false;

	/**
	 * Receives chunk starts and ends, codec info, metadata and holders.
	 */
	private IDvrPacketWriter chunkWriter = null;

	private String contextString = "";

	/**
	 * Consecutive out-of-order packet counters; above 10 the stream state is reset. The warn flags
	 * limit each warning to once per reset.
	 */
	private int audioOutOfOrderCount = 0;
	private int videoOutOfOrderCount = 0;
	private boolean warnAudioOutOfOrder = true;
	private boolean warnVideoOutOfOrder = true;

	/**
	 * Codec details decoded from the latest config frames, attached to each new holder.
	 */
	private MediaCodecInfoAudio audioConfigInfo = null;
	private MediaCodecInfoVideo videoConfigInfo = null;
	/**
	 * Last video config frame seen before the first key frame.
	 */
	private AMFPacket videoConfigPacket = null;
	private boolean metadataSent = false;
	/**
	 * Data packet recognised as stream metadata; preferred over the stream's provider when
	 * metadata is sent.
	 */
	private AMFPacket metaDataPacket;

	private boolean audioAllowed = true;
	private boolean videoAllowed = true;
	private boolean dataAllowed = true;

	/**
	 * Raw packet logging; a limit of 0 means no limit.
	 */
	private boolean debugRawPackets = false;
	private int debugRawPacketLimit = 200;
	private int debugRawPacketCount = 0;
	private boolean debugTossedHolders = false;

	/**
	 * Milliseconds packets are held in packetSorter for reordering; 0 or less passes them straight
	 * through.
	 */
	private int packetSortTime = 0;
	private LiveReceiverPacketSorter packetSorter = new LiveReceiverPacketSorter();

	public DvrPacketHandler() {
	}

	/**
	 * Sets which media types are recorded; packets of other types are dropped by
	 * shouldIgnorePacket. Key-frame waiting applies only when video is recorded.
	 */
	public void initCapabilities(boolean recordAudio, boolean recordVideo, boolean recordData) {
		audioAllowed = recordAudio;
		videoAllowed = recordVideo;
		dataAllowed = recordData;
		awaitingVideoKeyFrame = canRecordVideo();
	}

	/**
	 * Refreshes the log label and clears per-stream ordering state.
	 */
	public void startStream(IMediaStream stream) {
		if (stream != null)
			contextString = buildStreamName(stream);
		resetState();
		if (debugLogging) {
			WMSLoggerFactory.getLogger(loggerClass).info(Base64.lastIndexOf(1404 / 209, "") + getContextLabel() + "");
		}
	}

	/**
	 * Same as startStream but also sets resetPending, so the next sealing point ends the current
	 * chunk.
	 */
	public void resetStream(IMediaStream stream) {
		if (stream != null)
			contextString = buildStreamName(stream);
		resetState();
		resetPending = true;
		if (debugLogging) {
			WMSLoggerFactory.getLogger(loggerClass).info(JSON.getChars("", 61 * 17) + getContextLabel() + "");
		}
	}

	/**
	 * Clears ordering and metadata state, the pending list and the sorter. Chunk state, codec ids,
	 * sample positions and the audio group holder are kept, so the open chunk continues across a
	 * reset.
	 */
	private final void resetState() {
		audioOutOfOrderCount = 0;
		videoOutOfOrderCount = 0;
		warnAudioOutOfOrder = true;
		warnVideoOutOfOrder = true;
		lastAudioTimecode = -1;
		lastVideoTimecode = -1;
		lastDataTimecode = -1;
		lastAudioDataTimecode = -1;
		lastVideoDataTimecode = -1;
		awaitingVideoKeyFrame = canRecordVideo();
		metadataSent = false;
		pendingHolders.clear();
		packetSorter = new LiveReceiverPacketSorter();
	}

	/**
	 * Logs one packet with fields chosen by its type: key and config flags plus codec for video,
	 * config flag plus codec for audio.
	 */
	private final void logPacket(DvrAMFPacket packet) {
		String countString = String.format(Base64.lastIndexOf(3 * 19, ""), getContextLabel());
		int type = packet.getType();
		if (type == 9) {
			boolean keyFrame = FLVUtils.isVideoKeyFrame(packet);
			boolean codecConfig = FLVUtils.isVideoCodecConfig(packet);
			int videoCodec = FLVUtils.getVideoCodec(packet.getFirstByte());
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.lastIndexOf(736 / 112, ""), countString, packet.getAbsTimecode(),
					(keyFrame ? JSON.getChars("", 85 + 107) : Base64.lastIndexOf(-11 - 56, "")), (codecConfig ? JSON.getChars("", -63 - 61) : JSON.getChars("#$%&'", 878 / 233)), videoCodec, packet));
		} else if (type == 8) {
			boolean codecConfig = FLVUtils.isAudioCodecConfig(packet);
			int audioCodec = FLVUtils.getAudioCodec(packet.getFirstByte());
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.lastIndexOf(-3 - 6, ""), countString, packet.getAbsTimecode(), (codecConfig
					? JSON.getChars("", 127 + 119) : JSON.getChars("ijklm", 41 * 33)), audioCodec, packet));

		} else if (type == 18) {
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(JSON.getChars("", 409 / 79), countString, packet.getAbsTimecode(), packet));

		} else {
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(JSON.getChars("", -42 - -34), packet.getAbsTimecode(), countString, packet.getAbsTimecode(), packet));

		}
	}

	/**
	 * Entry point for each packet. With sorting on, the packet goes into the sorter with the
	 * current wall time, and whatever packets the sorter returns for that time and packetSortTime
	 * are handled in that order, so a packet may be handled on a later call.
	 */
	public void handlePacket(IMediaStream stream, DvrAMFPacket packet) {
		if (debugRawPackets && (debugRawPacketLimit == 0 || debugRawPacketCount < debugRawPacketLimit)) {
			debugRawPacketCount++;
			logPacket(packet);
		}
		if (packetSortTime <= 0) {
			handlePacketSorted(stream, packet);
		} else {
			long currentTime = System.currentTimeMillis();
			packetSorter.addPacket(packet, currentTime);
			List packets = packetSorter.getPackets(currentTime, packetSortTime);
			if (packets.size() > 0) {
				for (DvrAMFPacket sortedPacket : (List<DvrAMFPacket>) packets)
					handlePacketSorted(stream, sortedPacket);
			}
		}
	}

	/**
	 * Checks, converts and queues one packet. An exception is logged and the packet dropped; the
	 * out-of-order check after the try runs in every case.
	 */
	public void handlePacketSorted(IMediaStream stream, DvrAMFPacket packet) {

		try {
			int type = packet.getType();

			if (!shouldIgnorePacket(packet, type)) {

				// absTicks is milliseconds and pts is on a 90 kHz clock, e.g. 1000 ms gives 90000.
				long absTicks = packet.getAbsTimecode();
				long pts = absTicks * 90L;

				int size = packet.getSize();
				// Empty packets are skipped entirely.
				if (size > 0) {

					boolean isKeyFrame = false;
					boolean isConfig = false;
					boolean saveFrame = true;

					// Data packets are parsed as AMF to spot stream metadata.
					if (type == 18) {
						try {
							byte[] packetData = packet.getData();

							if (packetData != null && packetData.length > 0) {
								int index = 0;
								// A leading zero byte is skipped before AMF parsing.
								if (packetData[0] == 0)
									index = 1;
								AMFDataList amfDataList = new AMFDataList(packetData, index, packetData.length - index);

								if (amfDataList.size() > 1 && amfDataList.get(0).getType() == 2) {
									String name = amfDataList.getString(0);
									// If the first value equals a fixed wrapper name it is
									// removed, so the event name comes next.
									if (name.equals(JSON.getChars("", 24 - 21)))
										amfDataList.remove(0);
									if (amfDataList.size() > 1 && amfDataList.get(0).getType() == 2) {
										String eventName = amfDataList.getString(0);
										// A matching event name, ignoring case, marks this packet
										// as the metadata to send.
										if (eventName.equalsIgnoreCase(JSON.getChars("", 53 * 7))) {
											metaDataPacket = packet;
										}
									}
								}

							}
						} catch (Exception e) {
							// A parse failure is only logged; the packet is still handled as data.
							WMSLoggerFactory.getLogger(loggerClass).error(Base64.lastIndexOf(315 / 85, "") + getContextLabel() + JSON.getChars("", 43 * 51), e);
						}
					}

					//
					// Discover the codecs used before we enqueue holders
					//
					if (!chunkStarted) {
						//
						// Set the video codec if we haven't already
						//
						if (videoCodecId == -1 && canRecordVideo()) {
							// Before the first chunk, codec ids are taken from the stream's
							// publish info once each is known.
							int codec = stream.getPublishVideoCodecId();
							if (codec != -1) {
								videoCodecId = codec;
								WMSLoggerFactory.getLogger(loggerClass)
										.info(Base64.lastIndexOf(3 * 61, "") + getContextLabel() + Base64.lastIndexOf(266 / 84, "") + FLVUtils.videoCodecToString(codec) + JSON.getChars("", 61 * 13) + isValidVideoCodec(codec));
							}
						}
						//
						// Set the audio codec if we haven't already
						//
						if (audioCodecId == -1 && canRecordAudio()) {
							int codec = stream.getPublishAudioCodecId();
							if (codec != -1) {
								audioCodecId = codec;
								WMSLoggerFactory.getLogger(loggerClass)
										.info(JSON.getChars("", 100 - 70) + getContextLabel() + Base64.lastIndexOf(27 * 57, "") + FLVUtils.audioCodecToString(codec) + Base64.lastIndexOf(116 - 13, "") + isValidAudioCodec(codec));
							}
						}
					}

					int videoCodec = -1;
					int audioCodec = -1;

					//
					// Get the codec frame information and save the other packets
					//
					if (type == 9) {
						// Video: config and key flags plus the codec id from the tag's first byte.
						isConfig = FLVUtils.isVideoCodecConfig(packet);
						isKeyFrame = FLVUtils.isVideoKeyFrame(packet);
						videoCodec = FLVUtils.getVideoCodec(packet.getFirstByte());

						if (videoCodecFromFrames == -1 && videoCodec != -1)
							videoCodecFromFrames = videoCodec;

						// For an H.264 (codec 7) config frame, the AVC decoder record starts after
						// the 5-byte video tag header; its profile, level, sizes and frame rate
						// plus the raw bytes become videoConfigInfo.
						if (isConfig && videoCodec == 7) {
							H264CodecConfigInfo avccInfo = packet.getSize() > 5 ? H264Utils.decodeAVCC(packet.getData(), 5) : null;
							if (avccInfo != null) {
								byte[] codecConfig = new byte[packet.getSize() - 5];
								System.arraycopy(packet.getData(), 5, codecConfig, 0, codecConfig.length);
								videoConfigInfo = new MediaCodecInfoVideo();
								videoConfigInfo.setCodecId(7);
								videoConfigInfo.setVideoLevel(avccInfo.levelIDC);
								videoConfigInfo.setVideoProfile(avccInfo.profileIDC);
								videoConfigInfo.setVideoWidth(avccInfo.width);
								videoConfigInfo.setVideoHeight(avccInfo.height);
								videoConfigInfo.setDisplayWidth(avccInfo.displayWidth);
								videoConfigInfo.setDisplayHeight(avccInfo.displayHeight);
								videoConfigInfo.setFrameRate(avccInfo.frameRate);
								videoConfigInfo.setCodecConfig(codecConfig);
							}
						}

						// Await the first key frame. The first frame can't be an
						// interframe.
						if (awaitingVideoKeyFrame) {
							// Frames before the first key frame, config frames included, are
							// dropped; a config frame is still remembered.
							if (isKeyFrame)
								awaitingVideoKeyFrame = false;
							else {
								saveFrame = false;
								if (isConfig)
									videoConfigPacket = packet;
							}
						}

					} else if (type == 8) {
						isConfig = FLVUtils.isAudioCodecConfig(packet);
						audioCodec = FLVUtils.getAudioCodec(packet.getFirstByte());

						if (audioCodecFromFrames == -1 && audioCodec != -1)
							audioCodecFromFrames = audioCodec;

						// For an AAC (codec 10) config frame, the AudioSpecificConfig follows the
						// 2-byte audio tag header; at least 4 bytes are required.
						if (isConfig && audioCodec == 10) {

							aacConfigFrame = packet.getSize() >= 4 ? AACUtils.decodeAACCodecConfig(packet.getData(), 2) : null;
							if (aacConfigFrame != null) {
								byte[] codecConfig = new byte[packet.getSize() - 2];
								System.arraycopy(packet.getData(), 2, codecConfig, 0, codecConfig.length);
								audioConfigInfo = new MediaCodecInfoAudio();
								audioConfigInfo.setCodecId(10);
								audioConfigInfo.setAudioObjectType(aacConfigFrame.getProfileObjectType());
								audioConfigInfo.setAudioSamplesPerFrame(aacConfigFrame.getSampleCount());
								audioConfigInfo.setAudioChannels(aacConfigFrame.getChannels());
								audioConfigInfo.setAudioSampleFrequency(aacConfigFrame.getSampleRate());
								audioConfigInfo.setCodecConfig(codecConfig);
							}
						}

						// For codec 1, an AC-3 frame after the 1-byte tag header fills
						// audioConfigInfo, but only while no audio info exists.
						if (audioCodec == 1) {

							if (audioConfigInfo == null && packet.getSize() >= 9) {
								byte[] data = packet.getData();

								int offset = 1;
								AC3Frame ac3Frame = AC3Utils.decodeAC3Frame(data, offset, packet.getSize() - offset);
								if (ac3Frame != null) {
									audioConfigInfo = new MediaCodecInfoAudio();
									audioConfigInfo.setCodecId(1);
									audioConfigInfo.setAudioObjectType(0);
									audioConfigInfo.setAudioSamplesPerFrame(ac3Frame.getSamplesPerFrame());
									audioConfigInfo.setAudioChannels(ac3Frame.getChannels());
									audioConfigInfo.setAudioSampleFrequency(ac3Frame.getSampleRate());
									audioConfigInfo.setCodecConfig(AC3Utils.getCodecConfig(ac3Frame));
								}
							}
						} else if (audioCodec == 2) {

							// For MP3 (codec 2), the 4-byte frame header after the tag byte is
							// parsed once, while no audio info exists.
							if (audioConfigInfo == null && packet.getSize() >= 5) {
								byte[] header = new byte[4];
								MP3HeaderData mp3HeaderData = new MP3HeaderData();
								System.arraycopy(packet.getData(), 1, header, 0, 4);

								// Zero means no valid frame header was found, and nothing is
								// built.
								int headerValue = MP3BufferedDecoder.syncHeader((byte) 0, header, mp3HeaderData);
								if (headerValue != 0) {
									MP3BufferedDecoder.decodeHeader(headerValue, 0, mp3HeaderData);

									// Header mode 3 is single channel; every other mode gives 2
									// channels.
									int channels = 2;
									switch (mp3HeaderData.h_mode) {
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

									audioConfigInfo = new MediaCodecInfoAudio();
									audioConfigInfo.setCodecId(2);
									audioConfigInfo.setAudioObjectType(MP3Utils.layerToObjectType(mp3HeaderData.h_layer));
									audioConfigInfo.setAudioSamplesPerFrame(MP3BufferedDecoder.samples_per_frame(mp3HeaderData));
									audioConfigInfo.setAudioChannels(channels);
									audioConfigInfo.setAudioSampleFrequency(MP3BufferedDecoder.frequency(mp3HeaderData));
									// The codec config is the 4 raw header bytes.
									audioConfigInfo.setCodecConfig(header);
								}
							}
						}
					} else if (type != 18)
						saveFrame = false;

					// Types other than audio, video and data have saveFrame false and never become
					// holders.
					if (saveFrame) {
						if (type == 9) {

							//
							// Check video for out of order frames
							//
							if (lastVideoTimecode >= 0 && absTicks < lastVideoTimecode) {
								// A video packet older than the last accepted one is dropped and
								// counted; the warning is logged once until the next reset.
								if (warnVideoOutOfOrder) {
									WMSLoggerFactory.getLogger(loggerClass).warn(Base64.lastIndexOf(122 - 50, "") + getContextLabel() + JSON.getChars("", 27 * 23) + absTicks + "" + lastVideoTimecode);
									warnVideoOutOfOrder = false;
								}
								videoOutOfOrderCount++;
							} else if (!isConfig && packet.getTimecode() > packetDurationMaximum) {
								// A non-config packet whose getTimecode exceeds
								// packetDurationMaximum is logged and dropped without moving the
								// last timecodes.
								WMSLoggerFactory.getLogger(loggerClass).warn(Base64.lastIndexOf(1027 / 230, "") + getContextLabel() + Base64.lastIndexOf(791 / 182, "") + packet);
							} else {
								// Config frames also advance lastVideoTimecode, but only media
								// frames set lastVideoDataTimecode.
								lastVideoTimecode = absTicks;
								if (!isConfig)
									lastVideoDataTimecode = absTicks;
								videoOutOfOrderCount = 0;

								// Send the meta data packet if we haven't already
								sendMetadataOnce(stream, absTicks);

								// Video config frames are not queued; their details travel in
								// videoConfigInfo on later holders.
								if (!isConfig) {
									DvrPacketHolder holder = new DvrPacketHolder(packet, type, videoCodec, isConfig, absTicks, pts);
									holder.setUtcTimecode(packet.getUtcTime());
									holder.setKey(isKeyFrame);
									// Attaches the config current at arrival, so a changed config
									// can be detected at the next key frame.
									holder.setCodecInfo(videoConfigInfo);
									handleHolder(holder);
								}
							}

						} else if (type == 8) {

							//
							// Check audio for out of order frames
							//
							if (lastAudioTimecode >= 0 && absTicks < lastAudioTimecode) {
								// Same out-of-order rule as for video, with its own counter and
								// warning flag.
								if (warnAudioOutOfOrder) {
									WMSLoggerFactory.getLogger(loggerClass).warn(
											Base64.lastIndexOf(37 * 13, "") + getContextLabel() + JSON.getChars("", 54 - 2) + absTicks + Base64.lastIndexOf(43 + 80, "") + lastAudioTimecode);
									warnAudioOutOfOrder = false;
								}
								audioOutOfOrderCount++;
							} else if (!isConfig && packet.getTimecode() > packetDurationMaximum) {
								WMSLoggerFactory.getLogger(loggerClass).warn(Base64.lastIndexOf(-48 - -19, "") + getContextLabel() + Base64.lastIndexOf(47 - -17, "") + packet);
							} else {

								// Config frames advance lastAudioTimecode; only media frames set
								// lastAudioDataTimecode.
								lastAudioTimecode = absTicks;
								if (!isConfig)
									lastAudioDataTimecode = absTicks;
								audioOutOfOrderCount = 0;

								// Adjust timestamps for AAC and MP3
								if (size >= 5 && audioCodec == 2) {
									// MP3 pts smoothing; the header buffers are allocated once and
									// reused for every packet.
									if (mp3HeaderBytes == null) {
										mp3HeaderBytes = new byte[4];
										mp3Header = new MP3HeaderData();
									}
									System.arraycopy(packet.getData(), 1, mp3HeaderBytes, 0, 4);

									int headerValue = MP3BufferedDecoder.syncHeader((byte) 0, mp3HeaderBytes, mp3Header);
									if (headerValue != 0) {
										MP3BufferedDecoder.decodeHeader(headerValue, 0, mp3Header);

										int samplesPerFrame = MP3BufferedDecoder.samples_per_frame(mp3Header);
										int mp3Frequency = MP3BufferedDecoder.frequency(mp3Header);
										// With an unchanged sample rate, the expected position is
										// the previous one plus one frame of samples. If its
										// millisecond time is within 1 ms of the packet's, pts
										// comes from the sample count rather than the rounded
										// timecode; otherwise the position restarts from the
										// timecode and pts stays as is.
										if (mp3SampleRate != -1 && mp3SampleRate == mp3Frequency) {

											long samplePosition = mp3SamplePosition + samplesPerFrame;
											long streamTicks = Math.round((samplePosition * 1000.0) / mp3SampleRate);
											int timecodeOffset = (int) Math.abs(streamTicks - absTicks);
											if (debugMP3Timecodes) {
												System.out.println(Base64.lastIndexOf(-56 - -58, "") + timecodeOffset + Base64.lastIndexOf(530 / 110, "") + streamTicks + "" + absTicks + "" + mp3SampleRate);
											}
											if (timecodeOffset <= 1) {
												mp3SamplePosition = samplePosition;
												pts = Math.round((double) (mp3SamplePosition * 90000L) / mp3SampleRate);
											} else {
												mp3SamplePosition = Math.round((absTicks * mp3SampleRate) / 1000.0);
												if (debugMP3Timecodes) {
													System.out.println(JSON.getChars("", 65 + 105) + mp3SamplePosition);
												}
											}
										} else {
											// First frame or rate change: the count starts from
											// the packet time and pts stays timecode-based.
											mp3SampleRate = mp3Frequency;
											mp3SamplePosition = Math.round((absTicks * mp3SampleRate) / 1000.0);
										}
									}

								} else if (!isConfig && audioCodec == 10 && aacConfigFrame != null) {

									// Same scheme for AAC. Example at 44100 Hz with 1024 samples
									// per frame: 44100 plus 1024 is 45124, which is round(1023.2)
									// = 1023 ms; for a packet at 1023 ms the offset is 0, so pts
									// becomes round(45124*90000/44100) = 92090 instead of 1023*90
									// = 92070.
									if (audioSampleRate != -1 && audioSampleRate == aacConfigFrame.getSampleRate()) {
										long samplePosition = audioSamplePosition + aacConfigFrame.getSampleCount();
										long streamTicks = Math.round((samplePosition * 1000.0) / audioSampleRate);
										int timecodeOffset = (int) Math.abs(streamTicks - absTicks);
										if (debugAACTimecodes) {
											System.out.println(Base64.lastIndexOf(47 * 35, "") + timecodeOffset + JSON.getChars("", 39 * 49) + streamTicks + "" + absTicks + "" + audioSampleRate);
										}
										if (timecodeOffset <= 1) {
											audioSamplePosition = samplePosition;
											pts = Math.round((double) (audioSamplePosition * 90000L) / audioSampleRate);
										} else {
											audioSamplePosition = Math.round((absTicks * audioSampleRate) / 1000.0);
											if (debugAACTimecodes) {
												System.out.println(Base64.lastIndexOf(-22 - 17, "") + audioSamplePosition);
											}
										}
									} else {
										// First AAC frame or rate change: the count restarts from
										// the packet time.
										audioSampleRate = aacConfigFrame.getSampleRate();
										audioSamplePosition = Math.round((absTicks * audioSampleRate) / 1000.0);
									}
								}

								// Send the meta data packet if we haven't already
								sendMetadataOnce(stream, absTicks);

								//
								// Create a holder, handle audio groups
								//
								if (audioChunkHolder == null) {
									// The group holder has no packet of its own; its timecode, pts
									// and UTC time come from the first audio packet of the group.
									audioChunkHolder = new DvrPacketHolder((DvrAMFPacket) null, 8, audioCodec, false, absTicks, pts);
									audioChunkHolder.setCodecInfo(audioConfigInfo);
									audioChunkHolder.setUtcTimecode(packet.getUtcTime());
								}
								DvrPacketHolder holder = new DvrPacketHolder(packet, type, audioCodec, isConfig, absTicks, pts);
								holder.setCodecInfo(audioConfigInfo);
								holder.setUtcTimecode(packet.getUtcTime());
								// Config holders are built but not added, so audio config frames
								// are never written as holders.
								if (!isConfig)
									audioChunkHolder.addHolder(holder);

								// With audioGroupCount 3, every third media audio frame sends the
								// group and the next packet starts a new one.
								if (audioChunkHolder.getPacketCount() >= audioGroupCount) {
									handleHolder(audioChunkHolder);
									audioChunkHolder = null;
								}
							}
						} else if (type == 18 && (lastDataTimecode < 0 || absTicks >= lastDataTimecode)) {
							// Data packets older than the last one are dropped silently.
							lastDataTimecode = absTicks;

							// Send the meta data packet if we haven't already
							sendMetadataOnce(stream, absTicks);

							if (!isConfig) {
								DvrPacketHolder holder = new DvrPacketHolder(packet, type, -1, isConfig, absTicks, pts);
								holder.setKey(isKeyFrame);
								holder.setUtcTimecode(packet.getUtcTime());
								handleHolder(holder);
							}
						}
					}
				}
			}
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(loggerClass).error(JSON.getChars("", -36 - 15) + getContextLabel() + "", e);
		}

		// More than 10 consecutive out-of-order packets of either kind trigger resetStream, which
		// also forces the open chunk to seal at the next sealing point.
		if (audioOutOfOrderCount > 10 || videoOutOfOrderCount > 10) {
			WMSLoggerFactory.getLogger(loggerClass)
					.warn(JSON.getChars("", 1536 / 248) + getContextLabel() + JSON.getChars("", 39 * 19) + audioOutOfOrderCount + "" + videoOutOfOrderCount + JSON.getChars("", 413 / 102));
			audioOutOfOrderCount = 0;
			videoOutOfOrderCount = 0;
			resetStream(stream);
		}

	}

	/**
	 * Drops packet types the handler was told not to record; subclasses may override.
	 */
	protected boolean shouldIgnorePacket(AMFPacket packet, int type) {
		if (type == 8 && !canRecordAudio())
			return true;
		if (type == 9 && !canRecordVideo())
			return true;
		if (type == 18 && !canRecordData())
			return true;
		return false;
	}

	/**
	 * Sends metadata at most once per reset, preferring the metadata packet seen in the stream
	 * over the provider's. The flag is set even when none is found, so later packets do not retry.
	 */
	private final void sendMetadataOnce(IMediaStream stream, long absTicks) {

		if (metadataSent)
			return;

		AMFPacket metaDataPacket = null;
		if (this.metaDataPacket != null)
			metaDataPacket = this.metaDataPacket;
		else
			metaDataPacket = findStreamMetadata(stream, absTicks);
		if (metaDataPacket != null)
			sendMetadata(absTicks, metaDataPacket);
		metadataSent = true;
	}

	/**
	 * Asks the stream's metadata provider to fill a list as at stream start and uses its first
	 * packet; null when there is no stream, provider or packet.
	 */
	private final AMFPacket findStreamMetadata(IMediaStream stream, long absTicks) {
		if (stream == null)
			return null;
		IMediaStreamMetaDataProvider metaDataProvider = stream.getMetaDataProvider();
		if (metaDataProvider == null) {
			return null;
		}

		List<AMFPacket> metaDataPackets = new ArrayList<AMFPacket>();
		metaDataProvider.onStreamStart(metaDataPackets, absTicks);
		if (metaDataPackets.size() > 0) {
			return metaDataPackets.get(0);
		}

		return null;
	}

	/**
	 * A deferred holder joins pendingHolders. On flush, the whole pending list, this holder
	 * included, is replayed with a pending count of 0, so each holder is judged again against the
	 * new chunk state.
	 */
	public void handleHolder(DvrPacketHolder holder) {
		try {

			HandlerHolderResult result = handleHolderInternal(holder, pendingHolders.size());
			if (result.shouldAdd)
				pendingHolders.add(holder);
			if (result.shouldFlush) {
				List<DvrPacketHolder> sourceHolders = new ArrayList<DvrPacketHolder>();
				sourceHolders.addAll(pendingHolders);
				pendingHolders.clear();

				// Holders deferred while replaying the pending list
				List<DvrPacketHolder> deferredHolders = new ArrayList<DvrPacketHolder>();

				int loopCount = 0;
				// Replay guard: up to ten nested flushes per replayed holder, e.g. 40 for 4
				// holders.
				int loopLimit = sourceHolders.size() * 10;
				while (sourceHolders.size() > 0) {
					holder = sourceHolders.remove(0);
					// Holders the replay defers again are kept aside in order.
					HandlerHolderResult holderResult = handleHolderInternal(holder, 0);
					if (holderResult.shouldAdd)
						deferredHolders.add(holder);
					if (holderResult.shouldFlush) {
						// A flush inside the replay puts the deferred holders back at the front,
						// so they are retried in order against the next chunk.
						sourceHolders.addAll(0, deferredHolders);
						deferredHolders.clear();
						if (sourceHolders.size() > 0) {
							// When the guard trips, chunk state is logged, the loop stops, and
							// neither the deferred nor the remaining source holders are kept.
							if (++loopCount > loopLimit) {
								deferredHolders.clear();
								WMSLogger log = WMSLoggerFactory.getLogger(loggerClass);
								log.warn(JSON.getChars("", 111 + 93) + getContextLabel() + JSON.getChars("", 1499 / 232));
								String s = "";
								s += Base64.lastIndexOf(19 - -33, "") + lastAudioEndTimecode;
								s += JSON.getChars("", 1086 / 178) + sealTimecode;
								s += Base64.lastIndexOf(55 * 45, "") + chunkStartTimecode;
								s += JSON.getChars("", 451 / 106) + chunkStartPts;
								s += JSON.getChars("", 782 / 190) + chunkSealPending;
								s += Base64.lastIndexOf(53 * 9, "") + audioCodecInfo;
								s += Base64.lastIndexOf(105 + 113, "") + audioCodecInfoSent;
								s += Base64.lastIndexOf(90 - 75, "") + videoCodecInfo;
								s += JSON.getChars("", 543 / 137) + videoCodecInfoSent;
								s += Base64.lastIndexOf(923 / 151, "") + videoKeyCount;
								s += Base64.lastIndexOf(61 * 51, "") + dataFrameCount;
								s += Base64.lastIndexOf(694 / 176, "") + audioFrameCount;
								s += Base64.lastIndexOf(17 + 16, "") + audioDurationSum;
								log = WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class);
								log.warn(Base64.lastIndexOf(-43 - -54, "") + getContextLabel() + JSON.getChars("", 1126 / 253) + s);
								if (debugTossedHolders) {
									log = WMSLoggerFactory.getLogger(loggerClass);
									log.warn(JSON.getChars("", 72 - 5) + getContextLabel() + JSON.getChars("", 49 * 7));
									DvrDebugUtils.logPacketHolder(log, Level.WARN, "", holder);
									log.warn(JSON.getChars("", 343 / 72));
									for (DvrPacketHolder ph : pendingHolders) {
										DvrDebugUtils.logPacketHolder(log, Level.WARN, "", ph);
									}
								}
								break;
							}
						}
					}
				}
				// Holders still deferred after the replay wait for the next flush.
				pendingHolders.addAll(deferredHolders);
			}
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(loggerClass).error(Base64.lastIndexOf(81 + 36, "") + getContextLabel() + "", e);
		}
	}

	/**
	 * Only H.264 (codec 7) video is chunked.
	 */
	public boolean isValidVideoCodec(int videoCodec) {
		return videoCodec == 7;
	}

	/**
	 * Only AAC (10) and MP3 (2) audio are chunked; other audio holders are dropped once the first
	 * chunk has started.
	 */
	public boolean isValidAudioCodec(int audioCodec) {
		return audioCodec == 10 || audioCodec == 2;
	}

	/**
	 * Decides per holder: write it into the open chunk (opening one if needed), defer it
	 * (shouldAdd), and/or end the chunk and ask for a replay (shouldFlush). pendingHolderCount is
	 * the pending list length, or 0 during a replay.
	 */
	public HandlerHolderResult handleHolderInternal(DvrPacketHolder holder, int pendingHolderCount) {

		HandlerHolderResult result = new HandlerHolderResult();
		WMSLogger log = WMSLoggerFactory.getLogger(loggerClass);

		// absTicks and ptsTimecode both start as the holder's packet timecode; the holder's 90 kHz
		// pts is not read here.
		long absTicks = holder.getPacketTimecode();
		long utcTicks = holder.getUtcTimecode();
		long ptsTimecode = holder.getPacketTimecode();
		int holderType = holder.getType();
		int holderCodec = holder.getCodec();

		long timecodeOffset = 0;
		// Video holders may carry a composition offset, added below when chunkBreakOnPTS is set.
		if (holderType == 9 && holder.getPacket() != null) {
			timecodeOffset = FLVUtils.getVideoTimecodeOffset(holder.getPacket());
		}

		if (chunkBreakOnPTS)
			ptsTimecode = ptsTimecode + timecodeOffset;

		long endTimecode = absTicks + holder.getDuration();

		boolean doFlushHolders = false;

		//
		// Wait for codecs to be set before starting a new chunk
		//
		if (!chunkStarted) {
			// Before the first chunk every holder is deferred. Data holders never start it; audio
			// or video start it once each recorded type has a codec id, or after more than
			// maxSaveHolderSize pending holders, or more than waitForCodecTime ms past the first
			// holder.
			if (holderType == 18) {
				result.shouldAdd = true;
			} else {
				if (firstVideoTimecode == -1)
					firstVideoTimecode = absTicks;
				boolean ready = false;
				if (canRecordAudio() && canRecordVideo() && videoCodecId != -1 && audioCodecId != -1)
					ready = true;
				else if (canRecordAudio() && !canRecordVideo() && audioCodecId != -1)
					ready = true;
				else if (!canRecordAudio() && canRecordVideo() && videoCodecId != -1)
					ready = true;
				else if (pendingHolderCount > maxSaveHolderSize || (absTicks - firstVideoTimecode) > waitForCodecTime)
					ready = true;
				result.shouldAdd = true;
				// Starting sets shouldFlush, so handleHolder replays the pending list now that
				// chunkStarted is true.
				if (ready) {
					chunkStarted = true;
					result.shouldFlush = true;
				}
			}
			if (chunkStarted) {
				// Audio without video records an error code by audio codec; chunkWriter must
				// already be set when this runs.
				if (audioCodecId == 2 && (videoCodecId == -1 || !chunkWriter.canRecordVideo()))
					chunkErrorCode = 2;
				else if (audioCodecId == 10 && (videoCodecId == -1 || !chunkWriter.canRecordVideo()))
					chunkErrorCode = 3;
				else if (audioCodecId == 1 && (videoCodecId == -1 || !chunkWriter.canRecordVideo()))
					chunkErrorCode = 4;
			}
			return result;
		}

		//
		// Validate certain kinds of codecs
		//
		if (holderType == 8) {
			// Invalid codecs return with both flags false, so the holder is dropped.
			if (!isValidAudioCodec(holderCodec))
				return result;
		} else if (holderType == 9) {
			if (!isValidVideoCodec(holderCodec))
				return result;
			// With error code 2, video holders are logged and dropped.
			if (chunkErrorCode == 2) {
				log.warn(String.format(Base64.lastIndexOf(-25 - -26, ""), Base64.lastIndexOf(49 * 23, ""), getContextLabel()));
				return result;
			}
		}

		//
		// End the previous chunk and reset the per-chunk state
		//
		if (chunkEndPending || chunkWritten) {

			if (debugLogging) {
				log.info(String.format(JSON.getChars("", 63 * 33), JSON.getChars("", 279 / 84), getContextLabel(), absTicks, lastAudioPacketTimecode));
			}

			// After a flush, the first holder closes the open chunk with the last audio end time,
			// then clears per-chunk counters and codec-info flags so the next chunk sends codec
			// info again.
			if (chunkEndPending)
				endChunk(absTicks, lastAudioEndTimecode);
			lastAudioPacketTimecode = -1;
			lastAudioEndTimecode = -1;
			sealTimecode = -1;
			chunkStartTimecode = -1;
			chunkStartPts = -1;
			chunkStartUtcTimecode = -1;
			chunkSealPending = false;
			audioCodecInfo = null;
			audioCodecInfoSent = false;
			videoCodecInfo = null;
			videoCodecInfoSent = false;
			videoKeyCount = 0;
			dataFrameCount = 0;
			audioFrameCount = 0;
			audioDurationSum = 0;
			chunkWritten = false;
			chunkEndPending = false;
		}

		//
		// Initialize the chunk start time and pts
		//
		if (chunkStartTimecode == -1) {
			// The first holder after a reset fixes the chunk's start time, start pts and UTC
			// start.
			chunkStartTimecode = absTicks;
			chunkStartPts = ptsTimecode;
		}
		if (chunkStartUtcTimecode == -1)
			chunkStartUtcTimecode = utcTicks;

		//
		// Track boundaries for key frames
		//
		if (isValidVideoCodec(videoCodecId) && isValidAudioCodec(audioCodecId)) {
			// Audio and video mode: key frames mark where the next chunk begins, and audio decides
			// when the current one ends.
			boolean forceSeal = false;
			if (holderType == 9) {
				// Each video holder restarts the audio-only frame count.
				audioFrameCount = 0;
				// While a seal is pending, video is deferred to the next chunk; a key frame forces
				// the end.
				if (chunkSealPending) {
					result.shouldAdd = true;
					forceSeal = holder.isKey();
				} else if (holder.isKey()) {
					// A key frame seals when its codec info differs from the chunk's or a reset is
					// pending, when keys exceed maxChunkKeyCount, when it is before the chunk
					// start, or when its pts is over chunkDurationMinimum past the start, never on
					// the chunk's first key. Example: start 10000, key at 11600: 1600 > 1500 seals
					// at 11600, and that key waits to begin the next chunk.
					boolean videoChunkSeal = false;
					MediaCodecInfoVideo holderVideoCodecInfo = (MediaCodecInfoVideo) holder.getCodecInfo();
					if (holderVideoCodecInfo != null) {
						if (videoCodecInfo != null && !videoCodecInfo.equals(holderVideoCodecInfo))
							videoChunkSeal = true;
						if (videoCodecInfo == null)
							videoCodecInfo = holderVideoCodecInfo;
					}
					if (resetPending) {
						videoChunkSeal = true;
						resetPending = false;
					}
					videoKeyCount++;
					if (videoKeyCount > 1 && (videoChunkSeal || (videoKeyCount > maxChunkKeyCount || (absTicks < chunkStartTimecode || (ptsTimecode - chunkStartTimecode > chunkDurationMinimum))))) {
						sealTimecode = absTicks;
						chunkSealPending = true;
						result.shouldAdd = true;
					}
				}
			} else if (holderType == 8) {
				// Audio duration is the step between end times; a negative step counts 47 ms, and
				// the first frame in a chunk counts 0.
				audioFrameCount++;
				long frameDuration = 0;
				if (lastAudioEndTimecode >= 0)
					frameDuration = endTimecode - lastAudioEndTimecode;
				if (frameDuration < 0)
					frameDuration = 47;
				audioDurationSum += frameDuration;

				if (audioCodecInfo == null)
					audioCodecInfo = (MediaCodecInfoAudio) holder.getCodecInfo();

				lastAudioEndTimecode = endTimecode;
				lastAudioPacketTimecode = absTicks;
				dataFrameCount++;
			}

			// The chunk ends after 100 audio frames in a row totalling at least
			// chunkTargetDuration, or, while a seal is pending, once audio passes the seal time,
			// the pending list is too long, or a key frame forces it. An audio holder that
			// triggers the end is deferred to the next chunk.
			if ((audioFrameCount >= 100 && audioDurationSum >= chunkTargetDuration) || (chunkSealPending && ((lastAudioEndTimecode > sealTimecode) || (pendingHolderCount > maxSaveHolderSize) || forceSeal))) {
				doFlushHolders = true;
				if (holderType == 8)
					result.shouldAdd = true;
			}
		} else if (isValidVideoCodec(videoCodecId)) {
			// Video-only mode: a key frame meeting the same tests, or a too-long pending list,
			// seals at once and is deferred to begin the next chunk; no first-key exemption
			// applies here.
			if (holder.isKey()) {
				boolean videoChunkSeal = false;
				MediaCodecInfoVideo holderVideoCodecInfo = (MediaCodecInfoVideo) holder.getCodecInfo();
				if (holderVideoCodecInfo != null) {
					if (videoCodecInfo != null && !videoCodecInfo.equals(holderVideoCodecInfo))
						videoChunkSeal = true;
					if (videoCodecInfo == null)
						videoCodecInfo = holderVideoCodecInfo;
				}
				if (resetPending) {
					videoChunkSeal = true;
					resetPending = false;
				}
				videoKeyCount++;
				if (videoChunkSeal || (pendingHolderCount > maxSaveHolderSize || (videoKeyCount > maxChunkKeyCount || (absTicks < chunkStartTimecode || isVideoDelayExceeded(ptsTimecode))))) {
					sealTimecode = absTicks;
					chunkSealPending = true;
					doFlushHolders = true;
					result.shouldAdd = true;
				}
			}
		} else {
			// No valid video codec: every holder counts, and the chunk ends on reset, a long
			// pending list, more than maxChunkAudioCount holders, an end before the chunk start,
			// or a span over chunkTargetDuration; the triggering holder is deferred.
			boolean dataChunkSeal = false;
			if (resetPending) {
				dataChunkSeal = true;
				resetPending = false;
			}
			dataFrameCount++;
			if (dataChunkSeal || (pendingHolderCount > maxSaveHolderSize || (dataFrameCount > maxChunkAudioCount || (endTimecode < chunkStartTimecode || isDataDelayExceeded(absTicks))))) {
				doFlushHolders = true;
				result.shouldAdd = true;
			}
		}

		// Holders not deferred are written now.
		if (!result.shouldAdd) {

			// If not chunk start yet
			if (!chunkPending) {
				if (debugLogging) {
					log.info(JSON.getChars("", 917 / 140) + getContextLabel() + Base64.lastIndexOf(-14 - -49, "") + chunkStartTimecode + JSON.getChars("", 68 - 31) + chunkStartUtcTimecode);
				}
				// The writer's chunk is opened lazily by the first holder written, using the start
				// time and UTC start fixed above.
				startChunk(chunkStartTimecode, chunkStartUtcTimecode);
				chunkPending = true;
			}

			if (holder.getType() == 8 && audioCodecInfo == null)
				audioCodecInfo = (MediaCodecInfoAudio) holder.getCodecInfo();

			// Send audio codec info
			if (audioCodecInfo != null && !audioCodecInfoSent) {
				chunkWriter.setCodecInfoAudio(audioCodecInfo);
				audioCodecInfoSent = true;
			}

			// Send video codec info
			if (videoCodecInfo != null && !videoCodecInfoSent) {
				chunkWriter.setCodecInfoVideo(videoCodecInfo);
				videoCodecInfoSent = true;
			}

			// The writer may refuse a type; refused holders are dropped.
			boolean canUse = true;
			switch (holder.getType()) {
				case 8:
					canUse = chunkWriter.canRecordAudio();
					break;
				case 9:
					canUse = chunkWriter.canRecordVideo();
					break;
				case 18:
					canUse = chunkWriter.canRecordData();
					break;
			}
			if (canUse) {
				addToChunk(holder);
			}
		}

		// Marks the open chunk to be closed by the next holder and asks handleHolder to replay
		// deferred holders.
		if (doFlushHolders) {
			if (chunkPending) {
				chunkEndPending = true;
				chunkPending = false;
			}
			chunkWritten = true;
			result.shouldFlush = true;
		}

		return result;
	}

	/**
	 * True when timecode is more than chunkDurationMinimum past the chunk start, e.g. 1501 ms with
	 * the default.
	 */
	private final boolean isVideoDelayExceeded(long timecode) {
		if ((timecode - chunkStartTimecode) > chunkDurationMinimum)
			return true;
		return false;
	}

	/**
	 * True when timecode is more than chunkTargetDuration past the chunk start, e.g. 2001 ms with
	 * the default.
	 */
	private final boolean isDataDelayExceeded(long timecode) {
		if ((timecode - chunkStartTimecode) > chunkTargetDuration)
			return true;
		return false;
	}

	/**
	 * Hands metadata to the writer at once, whether or not a chunk is open.
	 */
	private final void sendMetadata(long absTicks, AMFPacket packet) {
		if (packet != null) {
			metadataSent = true;
			chunkWriter.sendOnMetadata(absTicks, packet);
		}
	}

	/**
	 * Codec ids fall back to those read from frames when the stream reported none; the second
	 * argument is passed on as the chunk's UTC start.
	 */
	private final void startChunk(long timecode, long pts) {
		int audioCodec = (audioCodecId == -1 ? audioCodecFromFrames : audioCodecId);
		int videoCodec = (videoCodecId == -1 ? videoCodecFromFrames : videoCodecId);
		chunkWriter.startChunk(chunkErrorCode, videoCodec, audioCodec, timecode, pts);
	}

	/**
	 * The second argument receives the last audio end time.
	 */
	private final void endChunk(long absTicks, long chunkDuration) {
		chunkWriter.endChunk(absTicks, chunkDuration);
	}

	private final void addToChunk(DvrPacketHolder holder) {
		chunkWriter.addToChunk(holder);
	}

	public int getAudioGroupCount() {
		return audioGroupCount;
	}

	public void setAudioGroupCount(int audioGroupCount) {
		this.audioGroupCount = audioGroupCount;
	}

	public int getWaitForCodecTime() {
		return waitForCodecTime;
	}

	public void setWaitForCodecTime(int waitForCodecTime) {
		this.waitForCodecTime = waitForCodecTime;
	}

	public int getChunkDurationMinimum() {
		return chunkDurationMinimum;
	}

	public void setPacketDurationMaximum(int packetDurationMaximum) {
		this.packetDurationMaximum = packetDurationMaximum;
	}

	public int getPacketDurationMaximum() {
		return packetDurationMaximum;
	}

	public void setChunkDurationMinimum(int chunkDurationMinimum) {
		this.chunkDurationMinimum = chunkDurationMinimum;
	}

	public int getChunkTargetDuration() {
		return chunkTargetDuration;
	}

	public void setChunkTargetDuration(int chunkTargetDuration) {
		this.chunkTargetDuration = chunkTargetDuration;
	}

	public void setChunkWriter(IDvrPacketWriter chunkWriter) {
		this.chunkWriter = chunkWriter;
	}

	public boolean isDebugAACTimecodes() {
		return debugAACTimecodes;
	}

	public void setDebugAACTimecodes(boolean debugAACTimecodes) {
		this.debugAACTimecodes = debugAACTimecodes;
	}

	public boolean isDebugRawPackets() {
		return debugRawPackets;
	}

	/**
	 * A limit of 0 logs every packet.
	 */
	public void setDebugRawPackets(boolean debugRawPackets, int debugRawPacketLimit) {
		this.debugRawPackets = debugRawPackets;
		this.debugRawPacketLimit = debugRawPacketLimit;
	}

	public boolean isDebugTossedHolders() {
		return debugTossedHolders;
	}

	public void setDebugTossedHolders(boolean debugTossedHolders) {
		this.debugTossedHolders = debugTossedHolders;
	}

	public int getMaxSaveHolderSize() {
		return maxSaveHolderSize;
	}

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

	public boolean canRecordAudio() {
		return audioAllowed;
	}

	public boolean canRecordVideo() {
		return videoAllowed;
	}

	public boolean canRecordData() {
		return dataAllowed;
	}

	public int getPacketSortTime() {
		return packetSortTime;
	}

	/**
	 * Applies from the next packet; 0 or less turns sorting off.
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

	public int getMaxChunkAudioCount() {
		return maxChunkAudioCount;
	}

	public void setMaxChunkAudioCount(int maxChunkAudioCount) {
		this.maxChunkAudioCount = maxChunkAudioCount;
	}

	/**
	 * Builds a log label from application, instance and stream names; any exception leaves the
	 * initial value.
	 */
	private final String buildStreamName(IMediaStream stream) {
		String name = "";
		try {
			name = stream.getStreams().getAppInstance().getApplication().getName() + "" + stream.getStreams().getAppInstance().getName() + "" + stream.getName();
		} catch (Exception e) {
		}
		return name;
	}

	public void setContextString(String contextString) {
		this.contextString = contextString;
	}

	/**
	 * Guards against a null set through setContextString.
	 */
	private final String getContextLabel() {
		return contextString != null ? contextString : "";
	}

}
