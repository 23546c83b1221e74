package com.lanteza.wms.rtp.model;

/**
 * An RTP session the server started itself to send a stream to a destination (push publish), with its SDP.
 */
public class RTPPushPublishSession
{
	/**
	 * Both fields stay null until they are set.
	 */
	private RTPSession rtpSession = null;
	private String sdpData = null;

	public RTPSession getRTPSession()
	{
		return rtpSession;
	}

	public void setRTPSession(RTPSession rtpSession)
	{
		this.rtpSession = rtpSession;
	}

	public String getSDPData()
	{
		return sdpData;
	}

	public void setSDPData(String sdpData)
	{
		this.sdpData = sdpData;
	}
}
