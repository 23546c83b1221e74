/*
 * Only DESCRIBE is passed on, to the module given at construction. Every other RTSP action handler
 * is empty and leaves the request and responses as they are.
 */
package com.lanteza.wms.pushpublish.protocol.rtp;

import com.lanteza.wms.pushpublish.module.ModulePushPublish;
import com.lanteza.wms.rtp.model.IRTSPActionNotify;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtsp.RTSPRequestMessage;
import com.lanteza.wms.rtsp.RTSPResponseMessages;

/**
 * Hands an RTSP DESCRIBE of an RTP session on to the push publish module, which points a
 * multicast play at the multicast destination its RTP push publisher sends to.
 */
public class PushPublishRTSPActionNotify implements IRTSPActionNotify
{
	/**
	 * Set once by the constructor; a null module makes onDescribe throw NullPointerException.
	 */
	private ModulePushPublish module = null;

	public PushPublishRTSPActionNotify(ModulePushPublish module)
	{
		this.module = module;
	}

	public void onDescribe(RTPSession rtpSession, RTSPRequestMessage rtspRequest, RTSPResponseMessages rtspResponses)
	{
		// The RTP session, the request and the response list go to the module unchanged, so any
		// response it adds ends up in rtspResponses.
		module.onRTPDescribe(rtpSession, rtspRequest, rtspResponses);
	}

	/**
	 * This and the handlers below do nothing, so this listener adds no responses for ANNOUNCE,
	 * GET_PARAMETER, SET_PARAMETER, OPTIONS, PAUSE, PLAY, RECORD, REDIRECT, SETUP or TEARDOWN.
	 */
	public void onAnnounce(RTPSession rtpSession, RTSPRequestMessage rtspRequest, RTSPResponseMessages rtspResponses)
	{
	}

	public void onGetParameter(RTPSession rtpSession, RTSPRequestMessage rtspRequest, RTSPResponseMessages rtspResponses)
	{
	}

	public void onSetParameter(RTPSession rtpSession, RTSPRequestMessage rtspRequest, RTSPResponseMessages rtspResponses)
	{
	}

	public void onOptions(RTPSession rtpSession, RTSPRequestMessage rtspRequest, RTSPResponseMessages rtspResponses)
	{
	}

	public void onPause(RTPSession rtpSession, RTSPRequestMessage rtspRequest, RTSPResponseMessages rtspResponses)
	{
	}

	public void onPlay(RTPSession rtpSession, RTSPRequestMessage rtspRequest, RTSPResponseMessages rtspResponses)
	{
	}

	public void onRecord(RTPSession rtpSession, RTSPRequestMessage rtspRequest, RTSPResponseMessages rtspResponses)
	{
	}

	public void onRedirect(RTPSession rtpSession, RTSPRequestMessage rtspRequest, RTSPResponseMessages rtspResponses)
	{
	}

	public void onSetup(RTPSession rtpSession, RTSPRequestMessage rtspRequest, RTSPResponseMessages rtspResponses)
	{
	}

	public void onTeardown(RTPSession rtpSession, RTSPRequestMessage rtspRequest, RTSPResponseMessages rtspResponses)
	{
	}
}
