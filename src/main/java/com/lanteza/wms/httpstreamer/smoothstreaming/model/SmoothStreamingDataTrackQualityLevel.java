package com.lanteza.wms.httpstreamer.smoothstreaming.model;

/*
 * One quality level of a data track as the manifest lists it.
 */
public class SmoothStreamingDataTrackQualityLevel
{
	private String fourCC = null;
	/**
	 * Kept as text, the way the manifest writes it.
	 */
	private String bitrate = null;

	public String getFourCC()
	{
		return fourCC;
	}

	public void setFourCC(String fourCC)
	{
		this.fourCC = fourCC;
	}

	public String getBitrate()
	{
		return bitrate;
	}

	public void setBitrate(String bitrate)
	{
		this.bitrate = bitrate;
	}
}
