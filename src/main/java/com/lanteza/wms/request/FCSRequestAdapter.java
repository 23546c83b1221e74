package com.lanteza.wms.request;

import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;

/**
 * Answers the RTMPT ident request (/fcs/ident...): the server has no ident, so the tunnel
 * client goes on to open its session.
 */
public class FCSRequestAdapter
{
	public static void service(RtmpRequestMessage requestMessage, RtmpResponseMessage responseMessage)
	{
		// No body is written; the status code alone is the whole answer.
		responseMessage.setResponseCode(RtmpResponseMessage.HTTP_STATUS_NOT_FOUND);
	}
}
