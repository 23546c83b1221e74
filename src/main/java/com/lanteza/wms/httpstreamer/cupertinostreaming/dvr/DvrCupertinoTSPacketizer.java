/*
 * Packetizes the packets of DVR chunks into one HLS chunk. init resets the packetizer, remembers
 * the video codec info, sets the starting timecode and opens the chunk. addToChunk appends each
 * packet and records its timecode. flushChunk may add a last packet and, when told the chunk is
 * complete, ends it at the last recorded timecode.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.dvr;

import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.CupertinoPacketHolder;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.CupertinoPacketizerVOD;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunk;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;

/**
 * Packetizes the packets of DVR chunks into one HLS chunk (TS or packed audio).
 */
public class DvrCupertinoTSPacketizer extends CupertinoPacketizerVOD
{
	private MediaCodecInfoVideo codecInfoVideo = null;
	/**
	 * In 90 kHz ticks, this is the timecode that endChunk receives: the start time until a packet
	 * is added, then the latest packet's time.
	 */
	private long lastTimecode90 = 0;

	public void setCupertinoAlwaysSendZeroPacketLen(boolean alwaysSendZeroPacketLen)
	{
		setAlwaysSendZeroPacketLen(alwaysSendZeroPacketLen);
	}

	public boolean getCupertinoAlwaysSendZeroPacketLen()
	{
		return getAlwaysSendZeroPacketLen();
	}

	public void init(LiveStreamPacketizerCupertinoChunk chunk, DvrPlayerAdapterContextCupertino context, int streamMode, int videoCodecId, MediaCodecInfoVideo codecInfoVideo, int audioCodecId, MediaCodecInfoAudio codecInfoAudio, long startTime)
	{
		init();
		this.codecInfoVideo = codecInfoVideo;
		// Multiplying by 90 turns milliseconds into 90 kHz ticks, so a start of 2000 ms gives
		// 180000.
		this.lastTimecode90 = startTime * 90L;
		// The encryptor passed here is the one inherited from the base packetizer, not a parameter
		// of this method.
		startChunk(chunk, streamMode, videoCodecId, codecInfoVideo, audioCodecId, codecInfoAudio, encryptor);
	}

	public void addToChunk(CupertinoPacketHolder holder, int streamMode)
	{
		// Each packet is added with the video codec info saved in init, so init must come before
		// any addToChunk.
		addPacket(holder, codecInfoVideo, null);
		// The holder's 90 kHz timecode replaces the last one, so the order of calls decides the
		// time at which the chunk ends.
		lastTimecode90 = holder.getTimecode90();
	}

	public void flushChunk(CupertinoPacketHolder holder, boolean endOfChunk)
	{
		// The final holder goes through addToChunk using the inherited stream mode, so its
		// timecode is recorded before the chunk ends.
		if (holder != null)
			addToChunk(holder, streamMode);
		// Without endOfChunk, the chunk stays open for more packets. Ending a chunk that got no
		// packets uses the start time set in init.
		if (endOfChunk)
			endChunk(null, lastTimecode90);
	}
}
