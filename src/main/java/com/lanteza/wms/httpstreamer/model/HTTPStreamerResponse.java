/*
 * HTTP response that starts with minimal headers. Marking it as a HEAD response also tells the
 * underlying message not to send a body, and clearing the mark turns body sending back on.
 */
package com.lanteza.wms.httpstreamer.model;

import com.lanteza.wms.http.HTTPResponse;
import com.lanteza.wms.server.RtmpResponseMessage;

public class HTTPStreamerResponse extends HTTPResponse
{
	private boolean headResponse = false;

	public HTTPStreamerResponse(RtmpResponseMessage resp)
	{
		super(resp);
	}

	@Override
	protected void initHeaders()
	{
		resp.initHeadersMinimal();
	}

	public boolean isHeadResponse()
	{
		return headResponse;
	}

	public void setHeadResponse(boolean headResponse)
	{
		this.headResponse = headResponse;
		resp.setSendBody(!headResponse);
	}
}
