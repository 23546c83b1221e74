/*
 * Records a stream's FLV-style audio, video and data packets into an MP4/QuickTime file, one batch
 * per call. writePackets hands each batch to writePacketsInternal and then empties the caller's
 * lists. On a new file, writePacketsInternal prepares the output: it continues an existing file
 * when the stream appends, and otherwise versions or deletes it. It then reads the codec from the
 * first packets of each kind to configure tracks held in a shared QTWriterContext, interleaves the
 * batch, and adds each sample to its track with a timecode relative to the first written packet.
 * On the final write it flushes the context, writes the moov atom, removes the temporary file and
 * notifies the application, so a file's batches are expected with newFile on the first and
 * finalWrite on the last.
 */
package com.lanteza.wms.mediawriter.h264;

import com.lanteza.io.WowzaRandomAccessFile;
import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.FileUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.MediaUtils;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediawriter.h264.codecconfig.QTWriterCodecConfigAAC;
import com.lanteza.wms.mediawriter.h264.codecconfig.QTWriterCodecConfigH264;
import com.lanteza.wms.mediawriter.h264.codecconfig.QTWriterCodecConfigMP3;
import com.lanteza.wms.mediawriter.h264.codecconfig.QTWriterCodecConfigSpeex;
import com.lanteza.wms.mediawriter.h264.codecconfig.QTWriterTrackCodecConfigData;
import com.lanteza.wms.mediawriter.h264.util.QTWriterContext;
import com.lanteza.wms.mediawriter.h264.util.QTWriterContextTrack;
import com.lanteza.wms.mediawriter.h264.util.QTWriterUtils;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaWriter;
import com.lanteza.wms.stream.MediaWriterItem;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * This class contains methods to support writing audio/video/data packets to MP4 H264 format
 *
 */
public class MediaWriterH264 implements IMediaWriter
{
	/**
	 * When false, data packets that are onMetaData are dropped even while data recording is on.
	 */
	public static final boolean DEFAULT_RECORDONMETADATA = false;
	/**
	 * When false, every data packet (message types 18 and 15) is dropped before it reaches the
	 * data track.
	 */
	public static final boolean DEFAULT_RECORDDATA = true;

	private IMediaStream stream = null;
	private MediaWriterItem mediaWriterItem = null;
	/**
	 * Filled by putMetaData; setExtraMetadata replaces the whole map rather than merging into it.
	 */
	private Map extraMetadata = new HashMap();
	/**
	 * When true, an existing output file that is not being appended to is versioned through
	 * FileUtils rather than deleted.
	 */
	private boolean versionFile = false;
	/**
	 * Each flag is cleared once its track has been configured, so detection runs only on the first
	 * batch holding a usable packet of that kind.
	 */
	private boolean needAudioConfig = true, needVideoConfig=true, needDataConfig=true;
	/**
	 * First audio and first video samples are forced to timecode zero; firstDataPacket triggers
	 * one extra time-coordinate packet ahead of the first data sample.
	 */
	private boolean firstAudio = true;
	private boolean firstVideo = true;
	private boolean firstDataPacket = true;
	/**
	 * Stays -1 until read from the flag byte of the first packet of that kind.
	 */
	private int audioCodecType = -1;
	private int videoCodecType = -1;
	/**
	 * Leading bytes of each video payload that are not written as sample data: 1 by default, 5 for
	 * codecs 7 and 12.
	 */
	private int videoNalLengthSize = 1;
	/**
	 * Leading bytes of each audio payload that are not written: 1 by default, 2 for codec 10.
	 */
	private int audioHeaderSize = 1;
	private int reserved = 1;
	/**
	 * Shared with QTWriterUtils and the codec-config helpers; it holds the output path, the
	 * temporary output and the tracks.
	 */
	private QTWriterContext context = new QTWriterContext();
	/**
	 * The tracks are fetched from the context lazily, the first time their codec is detected.
	 */
	private QTWriterContextTrack audioTrack = null;
	private QTWriterContextTrack videoTrack = null;
	private QTWriterContextTrack dataTrack = null;
	/**
	 * The same array is passed to interleavePackets on every call, so its contents carry over from
	 * one batch to the next.
	 */
	private long[] interleaveState = new long[3];
	/**
	 * Each unsupported-codec warning is logged at most once over the writer's life.
	 */
	private boolean warnAudioCodec = true;
	private boolean warnVideoCodec = true;
	/**
	 * When on, video is discarded until the first keyframe; skipPackets also holds back audio
	 * during that wait.
	 */
	private boolean waitForVideoKeyFrame = false;
	private boolean skipPackets = false;
	private boolean keyFrameFound = false;
	/**
	 * Absolute timecode of the first written packet, subtracted from every later packet. Example:
	 * first packet at 5000 ms sets the base, so a packet at 5040 ms is written at 40.
	 */
	private long baseTimecode = 0;
	private boolean firstTimecodeSet = false;
	private double unusedValue = 0;
	/**
	 * Largest relative timecode written to any track, in milliseconds.
	 */
	private long duration = 0;
	private boolean debugLogging = false;
	/**
	 * Length of the existing file as reported by the context after an append load; it shifts
	 * cue-point times in data packets.
	 */
	private long appendDurationMillis = 0;

	private boolean recordData = DEFAULT_RECORDDATA;
	private boolean recordOnMetaData = DEFAULT_RECORDONMETADATA;
	/**
	 * Ensures the completion callback fires once per file; it is reset to true at each new file.
	 */
	protected boolean notifyWriteComplete = true;
	/**
	 * True until the stream properties have been read once.
	 */
	private boolean propertiesLoaded = true;

	public MediaWriterH264()
	{
		if (debugLogging)
			WMSLoggerFactory.getLogger(null).info(Base64.lastIndexOf(27 * 11, ""));
	}

	public void setMediaWriterItem(MediaWriterItem mediaWriterItem)
	{
		if (debugLogging)
			WMSLoggerFactory.getLogger(null).info(Base64.lastIndexOf(11 - 40, "")+clientIdForLog()+JSON.getChars("", 118 - 2)+mediaWriterItem);
		this.mediaWriterItem = mediaWriterItem;
	}

	public void setParent(IMediaStream stream)
	{
		this.stream = stream;

		if (debugLogging)
			WMSLoggerFactory.getLogger(null).info(JSON.getChars("", -59 - 47)+clientIdForLog()+JSON.getChars("", 43 - 7)+stream);
	}

	/**
	 * Callers must pass non-null packet and timecode lists; only miscPackets may be null.
	 */
	public void writePackets(List audioPackets, List videoPackets, List totoPackets, List audioTimecodes, List videoTimecodes, List totoTimecodes, List miscPackets, boolean newFile, boolean finalWrite)
	{
		if (debugLogging)
			WMSLoggerFactory.getLogger(null).info(Base64.lastIndexOf(1006 / 194, "")+clientIdForLog()+JSON.getChars("", 43 - 31)+newFile+JSON.getChars("", 59 * 33)+newFile);
		writePacketsInternal(audioPackets, videoPackets, totoPackets, audioTimecodes, videoTimecodes, totoTimecodes, miscPackets, newFile, finalWrite);
		// The lists are emptied after writing, so the caller can refill the same lists for the
		// next batch.
		audioPackets.clear();
		videoPackets.clear();
		totoPackets.clear();
		audioTimecodes.clear();
		videoTimecodes.clear();
		totoTimecodes.clear();
		if (miscPackets != null)
			miscPackets.clear();
	}

	/**
	 * Falls back to a fixed string when there is no stream or no client.
	 */
	private final String clientIdForLog()
	{
		String clientIdForLog = Base64.lastIndexOf(46 + 107, "");
		if (stream != null)
		{
			IClient client = stream.getClient();
			if (client != null)
				clientIdForLog = client.getClientId()+"";
		}
		return clientIdForLog;
	}

	/**
	 * Performs all the work of writePackets but leaves the lists untouched. Errors during the
	 * write loop are logged rather than thrown, and both files are closed either way.
	 */
	public void writePacketsInternal(List<ByteBuffer> audioPackets, List<ByteBuffer> videoPackets, List<ByteBuffer> dataPackets,
			List<Long> audioTimecodes, List<Long> videoTimecodes, List<Long> dataTimecodes, List miscPackets, boolean newFile, boolean finalWrite)
	{
		if (debugLogging)
			WMSLoggerFactory.getLogger(null).info(JSON.getChars("", 9 + 16)+clientIdForLog()+Base64.lastIndexOf(533 / 151, "")+newFile+Base64.lastIndexOf(-15 - -23, "")+newFile+JSON.getChars("", 111 + 60)+stream.isAppend());

		WMSLoggerFactory.getLogger(MediaWriterH264.class).debug(Base64.lastIndexOf(89 + 68, "")+newFile+JSON.getChars("", 36 - 18)+finalWrite+Base64.lastIndexOf(-23 - -2, "")+audioPackets.size()+JSON.getChars("", 112 + 123)+videoPackets.size()+Base64.lastIndexOf(57 * 61, "")+dataPackets.size());

		File streamFileForWrite = stream.getStreamFileForWrite();

		// The temporary file sits beside the target, with a suffix appended to its absolute path.
		File tmpFile = new File(streamFileForWrite.getAbsolutePath()+JSON.getChars("", 72 - 51));

		// stream properties are read once, on the first write
		if (propertiesLoaded)
		{
			// Current field values act as defaults, so a value set through a setter survives
			// unless the stream defines the property.
			if (stream != null)
			{
				WMSProperties properties = stream.getProperties();
				recordData = properties.getPropertyBoolean(Base64.lastIndexOf(25 + 50, ""), recordData);
				recordOnMetaData = properties.getPropertyBoolean(JSON.getChars("", 106 + 59), recordOnMetaData);
			}
			propertiesLoaded = false;
		}

		boolean append = false;
		if (newFile)
		{
			WMSLoggerFactory.getLogger(MediaWriterH264.class).debug(Base64.lastIndexOf(45 * 59, "")+streamFileForWrite.getAbsolutePath() + JSON.getChars("", 465 / 87)+tmpFile.getAbsolutePath());

			// This is a local copy, so a failed append load forces versioning for this file only,
			// leaving the configured setting unchanged.
			boolean versionFile = this.versionFile;

			append = stream.isAppend();

			notifyWriteComplete = true;

			context.setOutPath(streamFileForWrite.getAbsolutePath());

			// A leftover temporary file from an earlier recording is removed before the new one is
			// started.
			if (tmpFile.exists())
			{
				if (debugLogging)
					WMSLoggerFactory.getLogger(null).info(Base64.lastIndexOf(39 * 47, "")+clientIdForLog()+JSON.getChars("", 53 * 9));
				try
				{
					tmpFile.delete();
				}
				catch (Exception e)
				{
				}
			}

			if (streamFileForWrite.exists())
			{
				if (append)
				{
					RandomAccessFile in_raf = null;
					RandomAccessFile tmp_raf = null;

					try
					{
						in_raf = new WowzaRandomAccessFile(streamFileForWrite, JSON.getChars("", 7 * 11));
					}
					catch (Exception e)
					{
					}

					if (in_raf != null)
					{
						try
						{
							tmp_raf = new WowzaRandomAccessFile(tmpFile, JSON.getChars("", 8 + 5));
						}
						catch (Exception e)
						{
						}

						if (tmp_raf != null)
						{
							// Tries to reopen the existing file for continuation; if that fails,
							// the old file is versioned and a fresh file is written instead.
							boolean ret = QTWriterUtils.loadForAppend(in_raf, tmp_raf, context);
							if (ret == false)
							{
								append = false;
								versionFile = true;
							}
							appendDurationMillis = context.getAppendDurationMillis();
						}
					}

					if (tmp_raf != null)
					{
						try
						{
							tmp_raf.close();
						}
						catch (Exception e)
						{
						}
					}
					tmp_raf=null;

					if (in_raf != null)
					{
						try
						{
							in_raf.close();
						}
						catch (Exception e)
						{
						}
					}
					in_raf=null;
				}

				// Reached both when append was never requested and when the append load failed.
				if (append == false)
				{
					if (versionFile)
						FileUtils.versionFile(streamFileForWrite);
					else
					{
						try
						{
							streamFileForWrite.delete();
						}
						catch (Exception e)
						{
						}
					}
				}
			}
			else
			{
				append = false;
			}
		}

		// Looks for an AAC sequence header (codec 10, second byte 0) anywhere in the batch so the
		// AAC config can be built from it; it stays null if there is none.
		if (needAudioConfig && audioPackets.size()>0)
		{
			AMFPacket audioConfigPacket = null;
			int n = audioPackets.size();
			for (int i = 0; i < n; i++)
			{
				ByteBuffer audioBuffer = audioPackets.get(i);
				if (audioBuffer.limit() < 2)
					continue;
				byte audioByte = audioBuffer.get(0);
				byte firstAudioByte = audioBuffer.get(1);

				int audioCodec = FLVUtils.getAudioCodec(audioByte);
				if (audioCodec == 10 && firstAudioByte == 0)
				{
					audioConfigPacket = new AMFPacket();
					audioConfigPacket.setType(8);
					audioConfigPacket.setTimecode(0);
					audioConfigPacket.setAbsTimecode(0);
					audioConfigPacket.setDataBuffer(audioBuffer);
					break;
				}
			}

			// The codec is taken from the first packet only, even if the config packet found above
			// was a later one.
			long firstTimecode = audioTimecodes.get(0);
			ByteBuffer audioBuffer = audioPackets.get(0);
			if (audioBuffer.limit() > 0)
			{
				byte audioByte = audioBuffer.get(0);
				// The upper nibble is the codec id, e.g. a flag byte of 0xAF gives (0xAF >> 4) &
				// 0xf = 10, which selects AAC.
				audioCodecType = (audioByte >> 4) & 0xf;
				String audioCodeStr = MediaUtils.audioCodecTypeToString(audioCodecType);

				WMSLoggerFactory.getLogger(MediaWriterH264.class).debug(Base64.lastIndexOf(19 * 25, "")+firstTimecode+Base64.lastIndexOf(-21 - 28, "")+Integer.toHexString(audioCodecType) + Base64.lastIndexOf(7 * 39, "")+audioCodeStr+Base64.lastIndexOf(3 * 23, "")+audioHeaderSize);

				if (audioCodecType == 10)
				{
					audioHeaderSize = 2;

					if (audioTrack == null)
						audioTrack = context.getAudioTrack();

					QTWriterCodecConfigAAC.extractAACCodecInfoFromStream(stream, audioTrack, firstTimecode, audioConfigPacket);
				}
				else if (audioCodecType == 2)
				{
					// MP3 and Speex read their settings from the whole backing array of the first
					// packet.
					byte[] mp3Header = audioPackets.get(0).array();
					if (audioTrack == null)
						audioTrack = context.getAudioTrack();
					QTWriterCodecConfigMP3.extractMP3CodecInfoFromPacket(mp3Header, audioTrack);
				}
				else if (audioCodecType == 11)
				{
					byte[] speexHeader = audioPackets.get(0).array();
					if (audioTrack == null)
						audioTrack = context.getAudioTrack();
					QTWriterCodecConfigSpeex.extractSpeexCodecInfoFromPacket(speexHeader, audioTrack);
				}
				else if (warnAudioCodec)
				{
					WMSLoggerFactory.getLogger(MediaWriterH264.class).warn(Base64.lastIndexOf(60 - -43, "") + audioCodeStr);
					warnAudioCodec = false;
				}
				// Cleared even for an unsupported codec, so detection is not retried; those
				// packets are then rejected in the write loop.
				needAudioConfig = false;
			}
		}

		if (needVideoConfig && videoPackets.size()>0)
		{
			AMFPacket videoConfigPacket = null;
			int n = videoPackets.size();
			for (int i = 0; i < n; i++)
			{
				ByteBuffer videoBuffer = videoPackets.get(i);
				if (videoBuffer.limit() < 2)
					continue;

				byte videoByte = videoBuffer.get(0);
				byte firstVideoByte = videoBuffer.get(1);

				int codecId = FLVUtils.getVideoCodec(videoByte);

				// Codec 7 or 12 with a second byte of 0 marks the sequence header that carries the
				// decoder configuration.
				if ((codecId == 7 || codecId == 12) && firstVideoByte == 0)
				{
					videoConfigPacket = new AMFPacket();
					videoConfigPacket.setType(9);
					videoConfigPacket.setTimecode(0);
					videoConfigPacket.setAbsTimecode(0);
					videoConfigPacket.setDataBuffer(videoBuffer);
					break;
				}
			}

			long firstTimecode = videoTimecodes.get(0);
			ByteBuffer videoBuffer = videoPackets.get(0);
			if (videoBuffer.limit() > 0)
			{
				byte videoByte = videoBuffer.get(0);
				// Here the codec id is the lower nibble, e.g. 0x17 gives 7.
				videoCodecType = videoByte & 15;
				String videoCodeStr = MediaUtils.videoCodecTypeToString(videoCodecType);

				WMSLoggerFactory.getLogger(MediaWriterH264.class).debug(JSON.getChars("", 27 * 51)+firstTimecode+Base64.lastIndexOf(39 - -23, "")+Integer.toHexString(videoCodecType) + Base64.lastIndexOf(39 * 43, "")+videoCodeStr+Base64.lastIndexOf(68 + 4, "")+videoNalLengthSize);

				if (videoCodecType == 7)
				{
					// Sets the number of leading bytes of each video payload (the flag byte, the
					// packet type and the 3-byte composition offset) that are not written as
					// sample data.
					videoNalLengthSize = 5;
					if (videoTrack == null)
						videoTrack = context.getVideoTrack();

					QTWriterCodecConfigH264.extractH264CodecInfoFromStream(stream, videoTrack, firstTimecode, videoConfigPacket);
				}
				else if (videoCodecType == 12)
				{
					videoNalLengthSize = 5;
					if (videoTrack == null)
						videoTrack = context.getVideoTrack();

					QTWriterCodecConfigH264.extractH265CodecInfoFromStream(stream, videoTrack, firstTimecode, videoConfigPacket);
				}
				else if (warnVideoCodec)
				{
					WMSLoggerFactory.getLogger(MediaWriterH264.class).warn(Base64.lastIndexOf(-15 - 28, "") + videoCodeStr);
					warnVideoCodec = false;
				}

				needVideoConfig = false;
			}
		}

		if (needDataConfig && dataPackets.size()>0)
		{
			if (dataTrack == null)
				dataTrack = context.getDataTrack();

			if (dataTrack != null)
			{
				QTWriterTrackCodecConfigData dataConfig = new QTWriterTrackCodecConfigData();

				dataConfig.addDataType(Base64.lastIndexOf(856 / 174, ""));

				dataConfig.addDataType(JSON.getChars("", 35 * 47));

				dataTrack.addCodecConfig(dataConfig, true);
				// Sample type 3 with a timescale of 1000 ticks per second for data samples.
				dataTrack.setSampleType(3);
				dataTrack.setTimescale(1000L);

				needDataConfig = false;
			}
		}

		// On a new file, skipping starts only when the batch holds more than two video packets; it
		// ends when a keyframe is accepted below.
		if (newFile && waitForVideoKeyFrame)
			skipPackets = videoPackets.size()>2;

		RandomAccessFile in_raf = null;
		RandomAccessFile tmp_raf = null;

		try
		{
			in_raf = new WowzaRandomAccessFile(streamFileForWrite, Base64.lastIndexOf(788 / 192, ""));
			// Both files are positioned at their end so each batch appends after what earlier
			// batches wrote.
			in_raf.seek(in_raf.length());

			tmp_raf = new WowzaRandomAccessFile(tmpFile, Base64.lastIndexOf(-64 - 37, ""));
			tmp_raf.seek(tmp_raf.length());
			context.setTmpOut(tmp_raf);

			// An appended file already has its header, so one is written only for a fresh file.
			if (newFile && !append)
				QTWriterUtils.writeNewFileHeader(in_raf, context);

			List<AMFPacket> packetList = FLVUtils.interleavePackets(audioPackets, videoPackets, dataPackets, audioTimecodes, videoTimecodes, dataTimecodes, miscPackets, interleaveState);

			for (AMFPacket packet : packetList)
			{
				// Timecodes earlier than the base are clamped to 0 rather than written as negative
				// values.
				long packetTimecode = packet.getAbsTimecode() - baseTimecode;

				if (packetTimecode < 0)
					packetTimecode = 0;

				int packetType = packet.getType();
				// Data packets are filtered before the size check so that dropped metadata never
				// sets the base timecode.
				if ((packetType == 18 || packetType == 15) && (recordData == false  || (recordOnMetaData == false && FLVUtils.isOnMetadataPacket(packet))))
					continue;

				byte[] data = packet.getData();
				int size = packet.getSize();
				if (size <= 0) 
					continue;

				int b = packet.getFirstByte();

				if (packetType == 18 || packetType == 15)
				{
					if (firstTimecodeSet == false)
					{
						baseTimecode = packetTimecode;
						packetTimecode = 0;
						firstTimecodeSet = true;
					}
					// dataTrack is only set if needDataConfig handling ran, which it did on the
					// first batch containing data packets.
					if (firstDataPacket)
					{
						byte[] data1 = dataTrack.getOnTimeCoordInfoPacket(0.0);
						if (data1 != null)
							dataTrack.addPacket(in_raf, data1, 0, data1.length, false, dataTrack.millisToTimecode(0));
						firstDataPacket = false;
					}

					// Cue-point times are shifted by the appended file's length. Example: 60000 ms
					// already recorded plus a packet at 2500 gives 62500, while the sample itself
					// is stored at 2500.
					AMFPacket newPacket = FLVUtils.updateOnCuePointTimecode(packet, packetTimecode+appendDurationMillis); 
					if(newPacket != null)
					{
						packet = newPacket;

						data = packet.getData();
						size = packet.getSize();
					}

					dataTrack.addPacket(in_raf, data, 0, size, false, dataTrack.millisToTimecode(packetTimecode));

					if (packetTimecode > duration)
						duration = packetTimecode;
				}
				else if (packetType == 8)
				{
					int codec = FLVUtils.getAudioCodec(b);
					// Only AAC (10), MP3 (2) and Speex (11) are written; other audio is dropped
					// after a single warning.
					if ((codec != 10) && (codec != 2) && (codec != 11))
					{
						if (warnAudioCodec)
						{
							String codecStr = MediaUtils.audioCodecTypeToString(codec);
							WMSLoggerFactory.getLogger(MediaWriterH264.class).warn(Base64.lastIndexOf(1666 / 253, "") + codecStr);
							warnAudioCodec = false;
						}
						continue;
					}
					if (size >= 2)
					{
						int b2 = packet.getSecondByte();
						if (codec == 10)
						{
							// For AAC only raw frames (second byte 1) are written; sequence
							// headers (0) were already used for the track config.
							if (b2 != 1)
								continue;
						}
					}

					// Audio is held back while waiting for the first video keyframe, keeping the
					// file from starting with audio only.
					if (skipPackets)
						continue;

					if (firstTimecodeSet == false)
					{
						baseTimecode = packetTimecode;
						packetTimecode = 0;
						firstTimecodeSet = true;
					}

					if (firstAudio)
					{
						packetTimecode = 0;
						firstAudio = false;
					}

					// Writing starts after the header bytes, so only the codec payload goes into
					// the track.
					audioTrack.addPacket(in_raf, data, audioHeaderSize, size - audioHeaderSize, false, audioTrack.millisToTimecode(packetTimecode));

					if (packetTimecode > duration)
						duration = packetTimecode;
				}
				else if (packetType == 9)
				{
					int codec = FLVUtils.getVideoCodec(b);
					if (codec != 7 && codec != 12)
					{
						if (warnVideoCodec)
						{
							String codecStr = MediaUtils.videoCodecTypeToString(codec);
							WMSLoggerFactory.getLogger(MediaWriterH264.class).warn(JSON.getChars("", 95 + 77) + codecStr);
							warnVideoCodec = false;
						}
						continue;
					}

					if (size >= 2)
					{
						int b2 = packet.getSecondByte();

						// Two-byte packets with bits 0x50 set in the flag byte and a second byte
						// of 0 or 1 carry no sample and are skipped.
						if (size == 2 && ((b & 0x50)==0x50 && (b2 == 0 || b2 == 1)))
							continue;

						// Codec config packets are not samples; their content was consumed when
						// the track was configured.
						if (FLVUtils.isVideoCodecConfig(b, b2))
							continue;
					}

					int frameType = FLVUtils.getFrameType(b);
					boolean isKeyframe = frameType == 1;
					// Until a keyframe is seen, non-keyframes are dropped; the first keyframe also
					// releases audio.
					if (waitForVideoKeyFrame && keyFrameFound == false)
					{
						if (isKeyframe == false)
							continue;
						keyFrameFound = true;
						skipPackets = false;
					}

					if (firstTimecodeSet == false)
					{
						baseTimecode = packetTimecode;
						packetTimecode = 0;
						firstTimecodeSet = true;
					}

					if (firstVideo)
					{
						packetTimecode = 0;
						firstVideo = false;
					}


					long compositionOffset = 0;
					if ((codec == 7 || codec == 12) && size > 5)
					{
						long sampleOffsetMillis = FLVUtils.getVideoTimecodeOffset(data);
						if (sampleOffsetMillis != 0)
							compositionOffset = videoTrack.millisToTimecode(packetTimecode + sampleOffsetMillis) - videoTrack.millisToTimecode(packetTimecode);
					}

					videoTrack.addPacket(in_raf, data, videoNalLengthSize, size - videoNalLengthSize, isKeyframe, videoTrack.millisToTimecode(packetTimecode), compositionOffset);

					if (packetTimecode > duration)
						duration = packetTimecode;
				}
			}

			// Only the final batch completes the file by flushing the context and writing the moov
			// atom; earlier batches leave it unfinished.
			if (finalWrite)
			{
				QTWriterUtils.flush(in_raf, tmp_raf, context);
				QTWriterUtils.writeMOOVAtom(in_raf, context);
			}
		}
		catch (Exception e)
		{
			// Failures are logged together with the file path; the caller is not told about them.
			WMSLoggerFactory.getLogger(MediaWriterH264.class).error(Base64.lastIndexOf(59 + 77, "")+streamFileForWrite.getPath()+"", e);
		}

		if (in_raf != null)
		{
			try
			{
				in_raf.close();
			}
			catch (Exception e)
			{
			}
			in_raf=null;
		}

		if (tmp_raf != null)
		{
			try
			{
				tmp_raf.close();
			}
			catch (Exception e)
			{
			}
			tmp_raf=null;
		}

		// The temporary file is only needed while recording, so it is removed after the final
		// write whether or not that write succeeded.
		if (finalWrite)
		{
			try
			{
				if (tmpFile.exists())
					tmpFile.delete();
			}
			catch (Exception e)
			{
			}
			// Notification happens once per file, because notifyWriteComplete is reset only when a
			// new file starts.
			if (stream != null && notifyWriteComplete)
			{
				stream.getStreams().getAppInstance().notifyMediaWriterOnWriteComplete(stream, streamFileForWrite);
				notifyWriteComplete = false;
			}
		}
	}

	public Map getExtraMetadata()
	{
		return extraMetadata;
	}

	public void setExtraMetadata(Map metaData)
	{
		this.extraMetadata = metaData;
	}

	public boolean isVersionFile()
	{
		if (debugLogging)
			WMSLoggerFactory.getLogger(null).info(Base64.lastIndexOf(114 - 70, "")+clientIdForLog()+"");
		return versionFile;
	}

	public void setVersionFile(boolean versionFile)
	{
		if (debugLogging)
			WMSLoggerFactory.getLogger(null).info(JSON.getChars("", -42 - 1)+clientIdForLog()+JSON.getChars("", 215 / 41)+versionFile);
		this.versionFile = versionFile;
	}

	/**
	 * Adds or replaces a single entry in the current extraMetadata map.
	 */
	public void putMetaData(String name, AMFData value)
	{
		extraMetadata.put(name, value);
	}

	public boolean isWaitForVideoKeyFrame()
	{
		return waitForVideoKeyFrame;
	}

	/**
	 * The per-packet keyframe gate applies at once, but skipPackets is only set again on the next
	 * newFile batch.
	 */
	public void setWaitForVideoKeyFrame(boolean waitForVideoKeyFrame)
	{
		this.waitForVideoKeyFrame = waitForVideoKeyFrame;
	}

	public long getDuration()
	{
		return duration;
	}
	public boolean isRecordData()
	{
		return recordData;
	}

	/**
	 * On the first write, a stream property with the same key overrides the value set here.
	 */
	public void setRecordData(boolean recordData)
	{
		this.recordData = recordData;
	}

	public boolean isRecordOnMetaData()
	{
		return recordOnMetaData;
	}

	public void setRecordOnMetaData(boolean recordOnMetaData)
	{
		this.recordOnMetaData = recordOnMetaData;
	}
}
