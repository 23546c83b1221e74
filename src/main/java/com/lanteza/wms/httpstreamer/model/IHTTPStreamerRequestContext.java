/*
 * Carries one HTTP request and an int request type, each readable and settable.
 */
package com.lanteza.wms.httpstreamer.model;

import com.lanteza.wms.http.IHTTPRequest;

public interface IHTTPStreamerRequestContext
{
	public IHTTPRequest getRequest();
	public void setRequest(IHTTPRequest request);
	public int getRequestType();
	public void setRequestType(int requestType);
}
