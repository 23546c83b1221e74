package com.lanteza.wms.transcoder.model;

/**
 * What the audio, video and data tracks of a transcoder source share: the decoder
 * implementation and whether the decoder start was logged.
 */
public class TranscoderStreamSourceBase
{
	protected LiveStreamTranscoder liveStreamTranscoder = null;
	protected int implementation = TranscoderStream.DECODING_IMPLEMENTATION_DEFAULT;
	protected boolean logStop = false;

	public void init(LiveStreamTranscoder liveStreamTranscoder, TranscoderStream transcoderStream)
	{
		this.liveStreamTranscoder = liveStreamTranscoder;
	}

	public int getImplementation()
	{
		return implementation;
	}

	public void setImplementation(int implementation)
	{
		this.implementation = implementation;
	}

	/**
	 * Unlike getAndSetLogStop in TranscoderStreamDestinationBase, reading and setting logStop are
	 * two separate unsynchronized calls.
	 */
	public boolean isLogStop()
	{
		return logStop;
	}

	public void setLogStop(boolean logStop)
	{
		this.logStop = logStop;
	}
}
