/*
 * Turns one chunk's worth of time-ordered packets into the bytes of a single block on a
 * LiveStreamPacketizerCupertinoChunk. fillChunk drives the steps. startChunk resets the shared
 * buffer, the pending audio and the header flag, and feeds the codec configs into a
 * CupertinoPacketizerLive. addPacket writes the header before the first packet and routes audio
 * and video. endChunk flushes what is left and encrypts. The out buffer, pendingAudio and
 * headerPending are reused across chunks, so one instance must not fill two chunks at once. The
 * PID, baseline-profile, data-event and zero-length settings reach the inner packetizer only in
 * init, so set them before the first startChunk.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.IHTTPStreamerCupertinoIndex;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.IHTTPStreamerCupertinoIndexItem;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.CupertinoStreamingRendition;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerApplicationContextCupertinoStreamer;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoTransportStreamUtils;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.ICupertinoEncryptor;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.media.mp3.model.idtags.ID3Frames;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Packetizes the packets of one file chunk (VOD, DVR) into a chunk: an MPEG-TS chunk (PAT/PMT, video
 * access units, audio in groups of audioGroupCount frames) or a packed audio chunk (ID3 timestamp tag, then
 * the audio elementary stream). Whole-chunk encryption is applied at the end.
 */
public class CupertinoPacketizerVOD
{
	/**
	 * Number of audio packets held before they are packetized together; a video packet or the end
	 * of the chunk flushes a shorter group.
	 */
	private int audioGroupCount = 3;
	private boolean forceH264BaselineProfile = false;
	private boolean enableDataEvents = true;
	private boolean onChunkStartResetCounter = true;
	private boolean packetizeAllStreamsAsTS = false;
	private boolean addTSOffset = false;
	private int videoPID = 0x100;
	private int audioPID = 0x101;
	private int dataPID = 0x102;
	private boolean alwaysSendZeroPacketLen = false;

	protected CupertinoPacketizerLive packetizer = null;
	protected ICupertinoEncryptor encryptor = null;
	protected LiveStreamPacketizerCupertinoChunk chunk = null;
	/**
	 * 1 means MPEG-TS output; 2, 3 and 4 pick the MP3, AAC and AC-3 audio writers in flushAudio.
	 */
	protected int streamMode = 1;
	protected int audioCodec = -1;
	protected int videoCodec = -1;
	protected MediaCodecInfoAudio codecInfoAudio = null;
	protected ByteArrayOutputStream out = new ByteArrayOutputStream();
	protected List<CupertinoPacketHolder> pendingAudio = new ArrayList<CupertinoPacketHolder>();
	/**
	 * True until the header for the current chunk has been written; startChunk sets it back to
	 * true.
	 */
	protected boolean headerPending = true;

	public void init()
	{
		packetizer = new CupertinoPacketizerLive();
		packetizer.setForceH264BaselineProfile(forceH264BaselineProfile);
		packetizer.setEnableDataEvents(enableDataEvents);
		packetizer.setVideoPID(videoPID);
		packetizer.setAudioPID(audioPID);
		packetizer.setDataPID(dataPID);
		packetizer.setAlwaysSendZeroPacketLen(alwaysSendZeroPacketLen);
	}

	/**
	 * Starts a chunk; codec configs (AVCC, AudioSpecificConfig) of the codec infos are fed to the TS packetizer.
	 */
	public void startChunk(LiveStreamPacketizerCupertinoChunk chunk, int streamMode, int videoCodec, MediaCodecInfoVideo codecInfoVideo, int audioCodec, MediaCodecInfoAudio codecInfoAudio, ICupertinoEncryptor encryptor)
	{
		if (packetizer == null)
			init();
		if (onChunkStartResetCounter)
			packetizer.resetCounters();
		this.chunk = chunk;
		// Any video codec, or the all-TS setting, forces mode 1. For example, an audio-only chunk
		// requested as mode 3 stays 3, but the same request with a video codec becomes 1.
		this.streamMode = (packetizeAllStreamsAsTS || videoCodec != -1) ? 1 : streamMode;
		this.videoCodec = videoCodec;
		this.audioCodec = audioCodec;
		this.codecInfoAudio = codecInfoAudio;
		this.encryptor = encryptor;
		// Only a per-sample encryptor goes to the TS packetizer; a chunk encryptor is applied once
		// over all bytes in endChunk.
		packetizer.setEncryptor(encryptor != null && encryptor.isSampleEncryptor() ? encryptor : null);
		out.reset();
		pendingAudio.clear();
		headerPending = true;
		// The effective mode is written back so the chunk records what was actually produced.
		chunk.setStreamMode(this.streamMode);

		byte[] videoConfig = codecInfoVideo == null ? null : codecInfoVideo.getCodecConfig();
		if (videoCodec != -1 && videoConfig != null)
		{
			// Wraps the config as an FLV-style video tag: the high nibble of the first byte is
			// frame type 1 and the codec id sits below it, bytes 1 to 4 stay zero (packet type 0,
			// a sequence header, and composition time 0), and the config follows; codec 7 gives
			// first byte 0x17.
			byte[] data = new byte[5 + videoConfig.length];
			data[0] = (byte)(0x10 | videoCodec);
			System.arraycopy(videoConfig, 0, data, 5, videoConfig.length);
			packetizer.videoCodecConfigIngest(toPacket(9, data));
		}
		byte[] audioConfig = codecInfoAudio == null ? null : codecInfoAudio.getCodecConfig();
		// Only FLV audio codec 10 (AAC) has a config sent here; 0xAF is the matching FLV audio tag
		// byte, and the zero second byte marks a sequence header.
		if (audioCodec == 10 && audioConfig != null)
		{
			byte[] data = new byte[2 + audioConfig.length];
			data[0] = (byte)0xAF;
			System.arraycopy(audioConfig, 0, data, 2, audioConfig.length);
			packetizer.audioCodecConfigIngest(toPacket(8, data));
		}
	}

	private static AMFPacket toPacket(int type, byte[] data)
	{
		AMFPacket packet = new AMFPacket();
		packet.setType(type);
		packet.setDataBuffer(data);
		return packet;
	}

	private void write(byte[] bytes)
	{
		if (bytes != null)
			out.write(bytes, 0, bytes.length);
	}

	private void writeHeader(long timecode90, MediaCodecInfoVideo codecInfoVideo, ID3Frames headerFrames)
	{
		boolean sampleEncrypted = encryptor != null && encryptor.isSampleEncryptor();
		if (streamMode == 1)
		{
			// Emits the TS start bytes for the active codecs before any media; its variant depends
			// on whether samples are encrypted.
			write(packetizer.getTSHeader(videoCodec, codecInfoVideo, audioCodec, codecInfoAudio, sampleEncrypted));
			if (enableDataEvents && headerFrames != null && headerFrames.getSize() > 0)
				write(packetizer.dataPacketsToTS(headerFrames, timecode90));
		}
		else
			write(CupertinoTransportStreamUtils.getAudioID3TagHeader(timecode90, audioCodec, codecInfoAudio, sampleEncrypted));
		headerPending = false;
	}

	private void flushAudio()
	{
		if (pendingAudio.isEmpty())
			return;
		byte[] bytes = null;
		switch (streamMode)
		{
			case 2:
				bytes = packetizer.audioPacketsToMP3(pendingAudio);
				break;
			case 3:
				bytes = packetizer.audioPacketsToAAC(pendingAudio);
				break;
			case 4:
				bytes = packetizer.audioPacketsToAC3(pendingAudio);
				break;
			// Mode 1 and any unlisted mode packetize audio as TS.
			default:
				bytes = packetizer.audioPacketsToTS(pendingAudio);
				break;
		}
		write(bytes);
		pendingAudio.clear();
	}

	/**
	 * Adds one packet (already in time order) to the chunk started by startChunk.
	 */
	public void addPacket(CupertinoPacketHolder holder, MediaCodecInfoVideo codecInfoVideo, ID3Frames headerFrames)
	{
		AMFPacket packet = holder.getPacket();
		if (headerPending)
			writeHeader(holder.getTimecode90(), codecInfoVideo, headerFrames);
		switch (packet.getType())
		{
			case 8:
				// Audio is dropped when the chunk was started with no audio codec.
				if (audioCodec == -1)
					break;
				pendingAudio.add(holder);
				chunk.incAudioCount();
				chunk.incDataSize(packet.getSize());
				// With the default of 3, the third queued audio packet triggers a flush of all
				// three.
				if (pendingAudio.size() >= audioGroupCount)
					flushAudio();
				break;
			case 9:
				// Video goes only into TS chunks; in a packed audio mode it is skipped.
				if (videoCodec == -1 || streamMode != 1)
					break;
				// Pending audio is written first so that earlier audio precedes this frame in the
				// output.
				flushAudio();
				// A second byte of 0 marks an AVC sequence header; it updates the packetizer's
				// config and is neither written nor counted.
				if (packet.getSize() > 1 && packet.getSecondByte() == 0)
				{
					packetizer.videoCodecConfigIngest(packet);
					break;
				}
				write(packetizer.videoPacketToTS(holder));
				chunk.incVideoCount();
				// High nibble 1 is the FLV key-frame type, as in 0x17.
				if ((packet.getFirstByte() & 0xF0) == 0x10)
					chunk.incVideoKeyCount();
				chunk.incDataSize(packet.getSize());
				break;
		}
	}

	/**
	 * Ends the chunk: pending audio and the footer data frames go out, then the bytes (encrypted
	 * as a whole for a chunk encryptor) become the chunk's block.
	 */
	public void endChunk(ID3Frames footerFrames, long timecode90)
	{
		flushAudio();
		// Footer frames are written only for TS chunks, at the last packet's timecode.
		if (streamMode == 1 && enableDataEvents && footerFrames != null && footerFrames.getSize() > 0)
			write(packetizer.dataPacketsToTS(footerFrames, timecode90));
		byte[] bytes = out.toByteArray();
		if (encryptor != null && encryptor.isChunkEncryptor())
		{
			// The whole chunk is encrypted in one call; a null result keeps the plain bytes.
			byte[] encrypted = encryptor.encryptChunk(bytes, 0, bytes.length, true);
			if (encrypted != null)
				bytes = encrypted;
		}
		// An empty output adds no block, leaving the chunk with zero blocks.
		if (bytes.length > 0)
			chunk.addBlock(bytes, 0, bytes.length);
		out.reset();
	}

	public void fillChunk(HTTPStreamerApplicationContextCupertinoStreamer appContext, IHTTPStreamerCupertinoIndex cupertinoIndex, IHTTPStreamerCupertinoIndexItem indexItem, CupertinoStreamingRendition rendition, LiveStreamPacketizerCupertinoChunk chunk, List<CupertinoPacketHolder> packets, int videoCodec, int audioCodec, ID3Frames headerFrames, ID3Frames footerFrames, ICupertinoEncryptor encryptor, boolean keyFrameOnly)
	{
		try
		{
			MediaCodecInfoVideo codecInfoVideo = cupertinoIndex.getCodecInfoVideo();
			// The chunk's own stream mode is passed as the requested mode, which startChunk may
			// still raise to 1.
			startChunk(chunk, chunk.getStreamMode(), videoCodec, codecInfoVideo, audioCodec, cupertinoIndex.getCodecInfoAudio(), encryptor);
			// Fallback timecode for an empty packet list: the item start multiplied by 90, so 2000
			// becomes 180000.
			long lastTimecode90 = indexItem.getStartTimecode() * 90L;
			for (CupertinoPacketHolder holder : packets)
			{
				addPacket(holder, codecInfoVideo, headerFrames);
				lastTimecode90 = holder.getTimecode90();
			}
			// Runs only when no packet was added, so an empty packet list still yields a
			// header-only chunk.
			if (headerPending)
				writeHeader(lastTimecode90, codecInfoVideo, headerFrames);
			endChunk(footerFrames, lastTimecode90);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CupertinoPacketizerVOD.class).error("CupertinoPacketizerVOD.fillChunk: ", e);
			chunk.setFillSuccessful(false);
		}
	}

	public void setAudioGroupCount(int audioGroupCount)
	{
		this.audioGroupCount = audioGroupCount;
	}

	public void setForceH264BaselineProfile(boolean forceH264BaselineProfile)
	{
		this.forceH264BaselineProfile = forceH264BaselineProfile;
	}

	public void setEnableDataEvents(boolean enableDataEvents)
	{
		this.enableDataEvents = enableDataEvents;
	}

	public void setOnChunkStartResetCounter(boolean onChunkStartResetCounter)
	{
		this.onChunkStartResetCounter = onChunkStartResetCounter;
	}

	public void setPacketizeAllStreamsAsTS(boolean packetizeAllStreamsAsTS)
	{
		this.packetizeAllStreamsAsTS = packetizeAllStreamsAsTS;
	}

	public void setAddTSOffset(boolean addTSOffset)
	{
		this.addTSOffset = addTSOffset;
	}

	public void setVideoPID(int videoPID)
	{
		this.videoPID = videoPID;
	}

	public void setAudioPID(int audioPID)
	{
		this.audioPID = audioPID;
	}

	public void setDataPID(int dataPID)
	{
		this.dataPID = dataPID;
	}

	public void setAlwaysSendZeroPacketLen(boolean alwaysSendZeroPacketLen)
	{
		this.alwaysSendZeroPacketLen = alwaysSendZeroPacketLen;
	}

	public boolean getAlwaysSendZeroPacketLen()
	{
		return alwaysSendZeroPacketLen;
	}

	/**
	 * The next startChunk replaces this value with its encryptor argument.
	 */
	public void setEncryptor(ICupertinoEncryptor encryptor)
	{
		this.encryptor = encryptor;
	}
}
