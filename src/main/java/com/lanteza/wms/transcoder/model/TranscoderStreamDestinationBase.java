package com.lanteza.wms.transcoder.model;

/**
 * What the audio, video and data tracks of a transcoder destination share: the codec (or
 * TranscoderStream.TRANSCODING_PASSTHROUGH / TRANSCODING_DISABLE), the encoder implementation,
 * the bitrate (or a bitrate expression such as ${SourceVideoBitrate}), the GPU and sample rate.
 */
public class TranscoderStreamDestinationBase
{
	protected TranscoderStreamDestination destination = null;
	/**
	 * A destination left unconfigured is disabled. isDisable and isPassThrough compare codec to
	 * fixed values, so any real codec makes both false.
	 */
	protected int codec = TranscoderStream.TRANSCODING_DISABLE;
	protected int implementation = TranscoderStream.ENCODING_IMPLEMENTATION_DEFAULT;
	protected int bitrate = 0;
	protected String bitrateStr = null;
	/**
	 * Stays -1 until setGPUID is called.
	 */
	protected int gpuID = -1;
	protected int sampleRate = 0;
	protected boolean logStop = false;

	public void init(TranscoderStreamDestination destination)
	{
		this.destination = destination;
	}

	public TranscoderStreamDestination getDestination()
	{
		return destination;
	}

	public boolean isPassThrough()
	{
		return codec == TranscoderStream.TRANSCODING_PASSTHROUGH;
	}

	public boolean isDisable()
	{
		return codec == TranscoderStream.TRANSCODING_DISABLE;
	}

	public int getCodec()
	{
		return codec;
	}

	public void setCodec(int codec)
	{
		this.codec = codec;
	}

	public int getImplementation()
	{
		return implementation;
	}

	public void setImplementation(int implementation)
	{
		this.implementation = implementation;
	}

	public int getBitrate()
	{
		return bitrate;
	}

	public void setBitrate(int bitrate)
	{
		this.bitrate = bitrate;
	}

	public String getBitrateStr()
	{
		return bitrateStr;
	}

	public void setBitrateStr(String bitrateStr)
	{
		this.bitrateStr = bitrateStr;
	}

	public int getGPUID()
	{
		return gpuID;
	}

	public void setGPUID(int gpuID)
	{
		this.gpuID = gpuID;
	}

	public int getSampleRate()
	{
		return sampleRate;
	}

	public void setSampleRate(int sampleRate)
	{
		this.sampleRate = sampleRate;
	}

	/**
	 * @return whether the encoder start was logged already; marks it logged
	 */
	public synchronized boolean getAndSetLogStop()
	{
		// Synchronized so that exactly one call, the first, returns false and every later call
		// returns true. If two threads race, only one of them sees false.
		boolean ret = logStop;
		logStop = true;
		return ret;
	}
}
