/*
 * Same shape as the RTSP check, for a SIP request of an RTP session with its response messages.
 */
package com.lanteza.wms.authentication;

import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.sip.SIPRequestMessage;
import com.lanteza.wms.sip.SIPResponseMessages;

/**
 * An authentication method for SIP requests.
 */
public interface IAuthenticateSIP
{
	public boolean authenticateSIP(RTPSession rtpSession, SIPRequestMessage sipRequestMessage, SIPResponseMessages sipResponseMessages);
}
