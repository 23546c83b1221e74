/*
 * Holds the parameters of one AAC frame as plain get/set properties. AACUtils fills them from a
 * parsed header. getSampleCount derives the frame's sample count from rdb, and toString renders
 * the profile through AACUtils.
 */
package com.lanteza.wms.media.aac;

/**
 * Parameters of one AAC frame, as an ADTS header or an AudioSpecificConfig gives them (see AACUtils).
 */
public class AACFrame
{
	// samples in one raw AAC frame
	public static final int SAMPLES_PER_FRAME = 1024;

	/**
	 * Defaults to AAC LC until a header says otherwise.
	 */
	private int profileObjectType = AACUtils.OBJECTTYPE_AAC_LC;
	/**
	 * Index into the sampling frequency table. sampleRate holds the resolved rate in Hz.
	 */
	private int rateIndex = 0;
	private int sampleRate = 0;
	/**
	 * Channel configuration code. channels holds the resolved channel count.
	 */
	private int channelIndex = 0;
	private int channels = 0;
	private int size = 0;
	/**
	 * Number of raw data blocks minus one, as stored in the ADTS header.
	 */
	private int rdb = 0;
	private boolean errorBitsAbsent = true;

	public AACFrame()
	{
	}

	public int getProfileObjectType()
	{
		return profileObjectType;
	}

	public void setProfileObjectType(int profileObjectType)
	{
		this.profileObjectType = profileObjectType;
	}

	public int getRateIndex()
	{
		return rateIndex;
	}

	public void setRateIndex(int rateIndex)
	{
		this.rateIndex = rateIndex;
	}

	public int getSampleRate()
	{
		return sampleRate;
	}

	public void setSampleRate(int sampleRate)
	{
		this.sampleRate = sampleRate;
	}

	public int getChannelIndex()
	{
		return channelIndex;
	}

	public void setChannelIndex(int channelIndex)
	{
		this.channelIndex = channelIndex;
	}

	public int getChannels()
	{
		return channels;
	}

	public void setChannels(int channels)
	{
		this.channels = channels;
	}

	public int getSize()
	{
		return size;
	}

	public void setSize(int size)
	{
		this.size = size;
	}

	public int getRdb()
	{
		return rdb;
	}

	public void setRdb(int rdb)
	{
		this.rdb = rdb;
	}

	public boolean isErrorBitsAbsent()
	{
		return errorBitsAbsent;
	}

	public void setErrorBitsAbsent(boolean errorBitsAbsent)
	{
		this.errorBitsAbsent = errorBitsAbsent;
	}

	/**
	 * With rdb 0 this gives 1024 samples; with rdb 1, 2048.
	 */
	public int getSampleCount()
	{
		// raw_data_blocks of an ADTS frame: number_of_raw_data_blocks_in_frame (rdb) + 1
		return SAMPLES_PER_FRAME * (rdb + 1);
	}

	public String toString()
	{
		return "{AACFrame: profile:" + AACUtils.profileObjectTypeToString(profileObjectType) + " sampleRate:" + sampleRate + " channels:" + channels + " size:" + size + "}";
	}
}
