/*
 * Keeps the request and its type behind the IHTTPStreamerRequestContext accessors as plain
 * protected fields that subclasses build on. No setter checks its value.
 */
package com.lanteza.wms.httpstreamer.model;

import com.lanteza.wms.http.IHTTPRequest;

public abstract class HTTPStreamerRequestContextBase implements IHTTPStreamerRequestContext
{
	protected IHTTPRequest request = null;
	protected int requestType = 0;

	@Override
	public IHTTPRequest getRequest()
	{
		return request;
	}

	@Override
	public void setRequest(IHTTPRequest request)
	{
		this.request = request;
	}

	@Override
	public int getRequestType()
	{
		return requestType;
	}

	@Override
	public void setRequestType(int requestType)
	{
		this.requestType = requestType;
	}
}
