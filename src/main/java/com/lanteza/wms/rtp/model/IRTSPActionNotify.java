/*
 * Every method takes the same three arguments: the RTP session the request belongs to, the parsed
 * RTSP request, and the RTSPResponseMessages that collects the replies. An implementation may
 * therefore read the request and add or inspect responses; RTSPResponseMessages.serialize later
 * writes them in the order they were added.
 */
package com.lanteza.wms.rtp.model;

import com.lanteza.wms.rtsp.RTSPRequestMessage;
import com.lanteza.wms.rtsp.RTSPResponseMessages;

/**
 * Told of each RTSP request of an RTP session, with the responses being built for it.
 */
public interface IRTSPActionNotify
{
	public void onDescribe(RTPSession rtpSession, RTSPRequestMessage rtspRequest, RTSPResponseMessages rtspResponses);

	public void onAnnounce(RTPSession rtpSession, RTSPRequestMessage rtspRequest, RTSPResponseMessages rtspResponses);

	public void onGetParameter(RTPSession rtpSession, RTSPRequestMessage rtspRequest, RTSPResponseMessages rtspResponses);

	public void onSetParameter(RTPSession rtpSession, RTSPRequestMessage rtspRequest, RTSPResponseMessages rtspResponses);

	public void onOptions(RTPSession rtpSession, RTSPRequestMessage rtspRequest, RTSPResponseMessages rtspResponses);

	public void onPause(RTPSession rtpSession, RTSPRequestMessage rtspRequest, RTSPResponseMessages rtspResponses);

	public void onPlay(RTPSession rtpSession, RTSPRequestMessage rtspRequest, RTSPResponseMessages rtspResponses);

	public void onRecord(RTPSession rtpSession, RTSPRequestMessage rtspRequest, RTSPResponseMessages rtspResponses);

	public void onRedirect(RTPSession rtpSession, RTSPRequestMessage rtspRequest, RTSPResponseMessages rtspResponses);

	/**
	 * SETUP is the RTSP method that sets up transport for a single track, so it may arrive more
	 * than once for a session that has several tracks.
	 */
	public void onSetup(RTPSession rtpSession, RTSPRequestMessage rtspRequest, RTSPResponseMessages rtspResponses);

	public void onTeardown(RTPSession rtpSession, RTSPRequestMessage rtspRequest, RTSPResponseMessages rtspResponses);
}
