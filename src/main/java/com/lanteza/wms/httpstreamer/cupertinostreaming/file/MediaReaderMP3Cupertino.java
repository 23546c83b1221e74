/*
 * Turns an MP3 file into segmented HTTP streaming chunks for the Cupertino streamer, building on
 * the MP3 reader it extends. indexFile reads settings once and fills the chunk index with codec
 * details, average bitrate, an optional ID3 picture and a list of fixed-length time ranges.
 * fillChunk later reads the MP3 frames of one such range and hands them to a VOD packetizer that
 * is created on first use. Both methods hold the inherited lock, because they share the reader's
 * bitstream and current sample position. indexFile should run before the first fillChunk, since
 * the packetizer copies its settings from the fields when it is built and keeps them.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.file;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.CupertinoStreamingRendition;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerApplicationContextCupertinoStreamer;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.CupertinoPacketHolder;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.CupertinoPacketizerVOD;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertino;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunk;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.ICupertinoEncryptor;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.LiveStreamPacketizerCupertinoUtils;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerFileInfo;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.mp3.MP3Utils;
import com.lanteza.wms.media.mp3.model.idtags.ID3Frames;
import com.lanteza.wms.media.mp3.model.idtags.ID3V2FrameAttachedPicture;
import com.lanteza.wms.mediareader.mp3.MediaReaderMP3;
import com.lanteza.wms.stream.PlaylistSeekResult;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javazoom.jl.decoder.Header;

public class MediaReaderMP3Cupertino extends MediaReaderMP3 implements IMediaReaderCupertino
{
	private int prefetchMs = 500;
	/**
	 * Length in milliseconds of each index item; fillChunk also uses half of it as the window in
	 * which the current read position is accepted without a seek.
	 */
	private int chunkDurationMs = 10000;
	/**
	 * Handed to the packetizer when it is built.
	 */
	private int audioGroupCount = 3;
	private CupertinoPacketizerVOD vodPacketizer = null;

	/**
	 * Cleared after the first loadConfig even when no application context exists, so settings are
	 * read at most once per reader and a missing context leaves the defaults in place for good.
	 */
	private boolean needsConfig = true;
	private boolean firstFrame = true;

	private boolean enableDataEvents = true;
	private boolean onChunkStartResetCounter = true;
	
	private boolean packetizeAllStreamsAsTS = false;
	private boolean alwaysSendZeroPacketLen = false;
	private boolean addTSOffset = false;
	
	/**
	 * Transport stream PIDs passed to the packetizer; they can be overridden from the context
	 * properties.
	 */
	private int videoPID = 256;
	private int audioPID = 257;
	private int dataPID = 258;
	
	private final void loadConfig(IHTTPStreamerCupertinoIndex chunkIndex)
	{
		if (needsConfig)
		{
			IHTTPStreamerApplicationContext ctx = chunkIndex.getApplicationContext();
			if (ctx != null)
			{
				// The data-event and counter-reset flags come only from a Cupertino streamer
				// context; other context types keep the field defaults for these two.
				if (ctx instanceof HTTPStreamerApplicationContextCupertinoStreamer)
				{
					HTTPStreamerApplicationContextCupertinoStreamer ctxCupertino = (HTTPStreamerApplicationContextCupertinoStreamer)ctx;
					enableDataEvents = ctxCupertino.isEnableDataEvents();
					onChunkStartResetCounter = ctxCupertino.isOnChunkStartResetCounter();
				}
				
				WMSProperties props2 = ctx.getProperties();
				WMSProperties props1 = ctx.getAppInstance().getHTTPStreamerProperties();

				// Each numeric setting is looked up four times, alternating the context properties
				// and the application instance's HTTP streamer properties. Each lookup takes the
				// current value as its default, so the last source that defines the key wins and
				// an undefined key keeps the field default.
				prefetchMs = props2.getPropertyInt(JSON.getChars("", 35 * 41), prefetchMs);
				prefetchMs = props1.getPropertyInt(Base64.lastIndexOf(9 - -9, ""), prefetchMs);
				prefetchMs = props2.getPropertyInt(Base64.lastIndexOf(50 - 7, ""), prefetchMs);
				prefetchMs = props1.getPropertyInt(JSON.getChars("", -48 - -11), prefetchMs);

				chunkDurationMs = props2.getPropertyInt(JSON.getChars("", 7 * 47), chunkDurationMs);
				chunkDurationMs = props1.getPropertyInt(Base64.lastIndexOf(58 - -15, ""), chunkDurationMs);
				chunkDurationMs = props2.getPropertyInt(JSON.getChars("", 344 / 68), chunkDurationMs);
				chunkDurationMs = props1.getPropertyInt(Base64.lastIndexOf(24 - 6, ""), chunkDurationMs);
				
				audioGroupCount = props2.getPropertyInt(JSON.getChars("", 445 / 77), audioGroupCount);
				audioGroupCount = props1.getPropertyInt(Base64.lastIndexOf(14 - 63, ""), audioGroupCount);
				audioGroupCount = props2.getPropertyInt(JSON.getChars("", 720 / 179), audioGroupCount);
				audioGroupCount = props1.getPropertyInt(JSON.getChars("", 3 * 41), audioGroupCount);
				
				// These flags and the PIDs below are read from the context properties only.
				packetizeAllStreamsAsTS = props2.getPropertyBoolean(JSON.getChars("", 1 + 102), packetizeAllStreamsAsTS);
				alwaysSendZeroPacketLen = props2.getPropertyBoolean(Base64.lastIndexOf(169 / 33, ""), alwaysSendZeroPacketLen);
				addTSOffset = props2.getPropertyBoolean(Base64.lastIndexOf(35 * 21, ""), addTSOffset);
				
				videoPID = props2.getPropertyInt(Base64.lastIndexOf(47 * 9, ""), videoPID);
				audioPID = props2.getPropertyInt(Base64.lastIndexOf(34 - 42, ""), audioPID);
				dataPID = props2.getPropertyInt(Base64.lastIndexOf(39 - -14, ""), dataPID);
			}

			needsConfig = false;
		}
	}

	@Override
	public void indexFile(IHTTPStreamerCupertinoIndex chunkIndex)
	{
		loadConfig(chunkIndex);
		
		// Holds the inherited lock because the picture map, duration and stream fields are shared
		// with fillChunk.
		synchronized (lock)
		{
			try
			{
				int streamMode = 2; // 1: TS; 2: Elementary Streams
				if (packetizeAllStreamsAsTS)
					streamMode = 1;
				
				chunkIndex.setStreamMode(streamMode);
				chunkIndex.setAudioCodec(2);

				// Picks one picture: the only one if there is exactly one, otherwise the one keyed
				// 0x10, then the one keyed 0x03, then whichever the map's iterator returns first.
				if (attachedPictures.size() > 0)
				{
					ID3V2FrameAttachedPicture attachedPicture = null;

					if (attachedPictures.size() == 1 && attachedPicture == null)
					{
						Iterator<ID3V2FrameAttachedPicture> it = attachedPictures.values().iterator();
						if (it.hasNext())
							attachedPicture = it.next();
					}

					if (attachedPicture == null)
						attachedPicture = (ID3V2FrameAttachedPicture) attachedPictures.get(new Integer(0x10));
					if (attachedPicture == null)
						attachedPicture = (ID3V2FrameAttachedPicture) attachedPictures.get(new Integer(0x03));
					if (attachedPicture == null)
					{
						Iterator<ID3V2FrameAttachedPicture> it = attachedPictures.values().iterator();
						if (it.hasNext())
							attachedPicture = it.next();
					}

					if (attachedPicture != null)
					{
						ID3Frames id3v2FrameHolder = chunkIndex.getID3FramesHeader();
						if (id3v2FrameHolder != null)
						{
							int pictureFrameSize = attachedPicture.getSize();
							// Pictures of 256 * 1024 = 262144 bytes or more are not added to the
							// ID3 header; only a warning with their size is logged.
							if (pictureFrameSize < 256 * 1024)
							{
								id3v2FrameHolder.putFrame(attachedPicture);
							}
							else
							{
								WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).warn(Base64.lastIndexOf(306 / 48, "") + stream.getContextStr() + JSON.getChars("", 60 + 67) + pictureFrameSize);
							}
						}
					}
				}

				// The inherited duration is in milliseconds; the index works in seconds.
				double duration = super.duration / 1000.00;

				if (duration > 0 && streamSize > 0)
				{
					// Average bits per second over the whole stream; for example 1,200,000 bytes
					// over 60 seconds gives 9,600,000 / 60 = 160000. Skipped when either value is
					// zero, which also avoids dividing by zero.
					int averageBps = (int) Math.round((double) (streamSize * 8) / duration);
					chunkIndex.setAudioBitrate(averageBps);
				}

				chunkIndex.setDuration(duration);

				MediaCodecInfoAudio codecInfoAudio = chunkIndex.getCodecInfoAudio();
				codecInfoAudio.setAudioChannels(channels);
				codecInfoAudio.setAudioSampleFrequency(frequency);
				codecInfoAudio.setAudioSamplesPerFrame(samplesPerFrame);
				codecInfoAudio.setCodecId(2);
				codecInfoAudio.setAudioObjectType(MP3Utils.layerToObjectType(layers));

				String audioCodecString = LiveStreamPacketizerCupertinoUtils.codecInfoAudioToCodecsStr(codecInfoAudio, 1);
				// An object type other than 34 from the layer mapping is logged as a warning,
				// otherwise as info; indexing continues in both cases.
				if (codecInfoAudio.getAudioObjectType() != 34)
				{
					WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).warn(Base64.lastIndexOf(293 / 77, "") + stream.getContextStr() + JSON.getChars("", 31 * 17) + audioCodecString + JSON.getChars("", 115 + 39) + codecInfoAudio.toString());
				}
				else
				{
					WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(JSON.getChars("", 98 - 74) + stream.getContextStr() + Base64.lastIndexOf(13 * 15, "") + audioCodecString + Base64.lastIndexOf(6 + 47, "") + codecInfoAudio.toString());
				}

				long playStart = chunkIndex.getPlayStart();
				long playDuration = chunkIndex.getPlayDuration();
				chunkIndex.getPlaySeek();

				// The play range is clipped to the file: a non-positive start means the beginning
				// and a non-positive duration means the end.
				long ns = 0;
				if (playStart > 0)
					ns = playStart;
				long ne = super.duration;
				if (playDuration > 0)
					ne = Math.min(super.duration, playStart + playDuration);

				// Splits the play range into chunkDurationMs pieces with a shorter last piece.
				// With a 25000 ms file and 10000 ms chunks this gives 0-10000, 10000-20000 and
				// 20000-25000; with play start 5000 and play duration 12000 it gives 5000-15000
				// and 15000-17000.
				int indexNum = 0;
				do
				{
					long nd = chunkDurationMs;

					if (ns + nd > ne)
					{
						nd = ne - ns;
					}

					// Stops before adding anything when the range is empty, for example a play
					// start at or past the end of the file.
					if (nd <= 0)
						break;

					HTTPStreamerCupertinoIndexItemH264 indexItem = new HTTPStreamerCupertinoIndexItemH264();

					indexItem.setIndex(indexNum++);
					indexItem.setStartTimecode(ns);
					indexItem.setStopTimecode(ns + nd);
					indexItem.setStartVideoSample(-1);
					indexItem.setLastVideoSample(-1);
					chunkIndex.addIndexItem(indexItem);

					ns += nd;
				}
				while (ns < ne);

				IHTTPStreamerSession httpSession = chunkIndex.getHttpStreamerSession();
				if (httpSession != null)
				{
					// Records the file length and duration in seconds under the stream name when a
					// session exists.
					HTTPStreamerFileInfo fileInfo = new HTTPStreamerFileInfo(chunkIndex.getStreamName(), length, this.duration / 1000.0);
					httpSession.putFileInfo(chunkIndex.getStreamName(), fileInfo);
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(MediaReaderMP3Cupertino.class).error(JSON.getChars("", 1302 / 221), e);
			}
		}
	}

	/**
	 * Built once with whatever the configuration fields hold at that moment and then reused for
	 * every chunk.
	 */
	private final CupertinoPacketizerVOD getPacketizer()
	{
		if (vodPacketizer == null)
		{
			vodPacketizer = new CupertinoPacketizerVOD();
			vodPacketizer.setAudioGroupCount(this.audioGroupCount);
			vodPacketizer.setEnableDataEvents(enableDataEvents);
			vodPacketizer.setOnChunkStartResetCounter(onChunkStartResetCounter);
			vodPacketizer.setPacketizeAllStreamsAsTS(packetizeAllStreamsAsTS);
			vodPacketizer.setAddTSOffset(addTSOffset);
			vodPacketizer.setVideoPID(videoPID);
			vodPacketizer.setAudioPID(audioPID);
			vodPacketizer.setDataPID(dataPID);
			vodPacketizer.setAlwaysSendZeroPacketLen(alwaysSendZeroPacketLen);
			vodPacketizer.init();
		}

		return vodPacketizer;
	}

	@Override
	public void fillChunk(HTTPStreamerApplicationContextCupertinoStreamer ctxCupertino, IHTTPStreamerCupertinoIndex chunkIndex, IHTTPStreamerCupertinoIndexItem indexItem, LiveStreamPacketizerCupertinoChunk chunk, CupertinoStreamingRendition rendition, long baseTs, ID3Frames id3v2Frames, ID3Frames fileMeta, ICupertinoEncryptor encryptor, boolean useBaseline)
	{
		synchronized (lock)
		{
			try
			{
				CupertinoPacketizerVOD packetizer = getPacketizer();
				 
				long startTimecode = indexItem.getStartTimecode();
				long stopTimecode = indexItem.getStopTimecode();

				chunk.setStartTimecode(startTimecode);
				chunk.setDuration(stopTimecode - startTimecode);
				
				int streamMode = 2; // 1: TS; 2: Elementary Streams
				if (packetizeAllStreamsAsTS)
					streamMode = 1;
				
				chunk.setStreamMode(streamMode);
				
				// currentSample persists between calls, so a request for the next chunk continues
				// from where the previous call stopped reading.
				long currentSampleTC = sample2TC(currentSample);
				long currentSamplePTS = sample290(currentSample);

				// check currentSample tc is in the correct range
				if (currentSampleTC < startTimecode || currentSampleTC >= startTimecode + chunkDurationMs / 2)
				{
					// Seeks only when the read position is outside the start of the chunk. With
					// start 20000 and 10000 ms chunks, positions from 20000 up to but not
					// including 25000 are read from without seeking.
					PlaylistSeekResult seekResult = seek(startTimecode, 3);
					if (seekResult != null)
					{
						setStreamPosition(seekResult.getStreamPos());
						currentSampleTC = sample2TC(currentSample);
						currentSamplePTS = sample290(currentSample);
					}
				}

				List<CupertinoPacketHolder> packetList = new ArrayList<CupertinoPacketHolder>();
				
				Header h = null;
				// Reads frames until the bitstream ends, a frame has no usable size, or the
				// timecode reaches the chunk's stop time.
				while ((h = bitstream.readFrame()) != null)
				{
					int frameSize = bitstream.framesize;
					if (frameSize <= 0)
					{
						// The size error is logged once per reader; reading then stops and the
						// frames gathered so far are still packetized.
						if (!bitrateErrorSent)
							WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(JSON.getChars("", 29 * 35) + frameSize + Base64.lastIndexOf(9 - 33, ""));
						bitrateErrorSent = true;
						break;
					}

					// one packet header byte plus the four byte sync header
					int framePlusHeader = frameSize + 5;

					if (framePlusHeader > 0)
					{
						AMFPacket audioPacket = null;

						if (firstFrame)
						{
							firstFrame = false;
							int objectType = MP3Utils.layerToObjectType(h.layer());
							String fullAudioCodecString = JSON.getChars("", 233 / 40) + objectType;
						}

						audioPacket = new AMFPacket(8, 0, framePlusHeader); // 8: audio
						// The packet keeps the timecode of the frame's first sample; currentSample
						// is advanced only after the frame is copied.
						audioPacket.setAbsTimecode(currentSampleTC);

						packetList.add(new CupertinoPacketHolder(audioPacket, currentSamplePTS));

						byte[] buffer = audioPacket.getData();
						int off = 0;

						// The buffer is filled in the same order as the size computed above: the
						// packet header byte, then the sync header, then the frame bytes.
						h.getSyncHeader(syncHeader);
						buffer[off] = packetHeader[0];
						off++;
						System.arraycopy(syncHeader, 0, buffer, off, syncHeader.length);
						off += syncHeader.length;
						System.arraycopy(bitstream.frame_bytes, 0, buffer, off, bitstream.framesize);
						off += bitstream.framesize;
					}

					bitstream.closeFrame();
					// Each frame advances the position by one frame of samples; for example 1152
					// samples at 44100 Hz is about 26 ms.
					currentSample += samplesPerFrame;

					currentSampleTC = sample2TC(currentSample);
					currentSamplePTS = sample290(currentSample);

					// The last frame kept is the one that starts before the stop time, so a chunk
					// can run slightly past it and the next chunk starts at the following frame
					// without a seek.
					if (currentSampleTC >= stopTimecode)
						break;
				}

				// Any exception while reading or packetizing is logged and the chunk is left as
				// the packetizer or the reader last set it.
				packetizer.fillChunk(ctxCupertino, chunkIndex, indexItem, rendition, chunk, packetList, -1, 2, id3v2Frames, fileMeta, encryptor, useBaseline);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(MediaReaderMP3Cupertino.class).error(JSON.getChars("", 97 + 92), e);
			}
		}
	}

	/**
	 * Changing this flag after the packetizer exists does not change the packetizer, which copied
	 * the value once when it was built.
	 */
	public boolean isOnChunkStartResetCounter()
	{
		return onChunkStartResetCounter;
	}

	public void setOnChunkStartResetCounter(boolean onChunkStartResetCounter)
	{
		this.onChunkStartResetCounter = onChunkStartResetCounter;
	}
}
