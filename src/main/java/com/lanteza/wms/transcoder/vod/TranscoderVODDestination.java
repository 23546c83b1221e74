/*
 * Holds the state for one VOD rendition. The template destination is given at construction, and
 * the frame size holder, audio-only flag and AVCC bytes are filled in later through setters. None
 * of its accessors synchronize, so all hand-off between threads is left to the caller.
 */
package com.lanteza.wms.transcoder.vod;

import com.lanteza.wms.transcoder.model.TranscoderStreamDestination;
import com.lanteza.wms.transcoder.model.TranscoderVideoFrameSizeHolder;

/**
 * One rendition a VOD transcode session makes: its destination in the transcoder template and
 * the frame size worked out for it.
 */
public class TranscoderVODDestination
{
	private TranscoderStreamDestination streamDestination = null;
	/**
	 * Null until setVideoFrameSizeHolder is called.
	 */
	private TranscoderVideoFrameSizeHolder videoFrameSizeHolder = null;
	/**
	 * False unless setAudioOnly(true) is called.
	 */
	private boolean audioOnly = false;
	/**
	 * Null until setVideoAVCCBytes is called; the getter returns the stored reference, not a copy.
	 */
	private byte[] videoAVCCBytes = null;

	public TranscoderVODDestination(TranscoderStreamDestination streamDestination)
	{
		this.streamDestination = streamDestination;
	}

	public TranscoderStreamDestination getStreamDestination()
	{
		return streamDestination;
	}

	public TranscoderVideoFrameSizeHolder getVideoFrameSizeHolder()
	{
		return videoFrameSizeHolder;
	}

	public void setVideoFrameSizeHolder(TranscoderVideoFrameSizeHolder videoFrameSizeHolder)
	{
		this.videoFrameSizeHolder = videoFrameSizeHolder;
	}

	public boolean isAudioOnly()
	{
		return audioOnly;
	}

	public void setAudioOnly(boolean audioOnly)
	{
		this.audioOnly = audioOnly;
	}

	public byte[] getVideoAVCCBytes()
	{
		return videoAVCCBytes;
	}

	public void setVideoAVCCBytes(byte[] videoAVCCBytes)
	{
		this.videoAVCCBytes = videoAVCCBytes;
	}
}
