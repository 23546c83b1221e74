package com.lanteza.wms.rtp.model;

/**
 * What a packetizer tells for the SDP of its track: payload type id, media attributes, clock rate and channels.
 */
public class RTPDescribeInfo
{
	/**
	 * Defaults are dynamic payload type 96, empty attributes, a 90000 Hz clock and 0 channels.
	 */
	private int sdpTypeId = 96;
	private String sdpStr = "";
	private int timescale = 90000;
	private int channels = 0;

	public int getSDPTypeId()
	{
		return sdpTypeId;
	}

	public void setSDPTypeId(int sdpTypeId)
	{
		this.sdpTypeId = sdpTypeId;
	}

	public String getSDPStr()
	{
		return sdpStr;
	}

	public void setSDPStr(String sdpStr)
	{
		this.sdpStr = sdpStr;
	}

	public int getTimescale()
	{
		return timescale;
	}

	public void setTimescale(int timescale)
	{
		this.timescale = timescale;
	}

	/**
	 * describe copies this channel count onto the audio track.
	 */
	public int getChannels()
	{
		return channels;
	}

	public void setChannels(int channels)
	{
		this.channels = channels;
	}
}
