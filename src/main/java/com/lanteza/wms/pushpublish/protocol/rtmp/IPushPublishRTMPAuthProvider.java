/*
 * Authentication plug-in for an RTMP push publisher. init binds it to a publisher; it then adds
 * its parameters to the connect query string and handles the connect response, using a stored user
 * name and password.
 */
package com.lanteza.wms.pushpublish.protocol.rtmp;

import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.request.RequestFunction;

public interface IPushPublishRTMPAuthProvider
{
	public void init(PushPublishRTMP publisher);

	public String addAuthQueryString(String query);

	public void handleConnectResponse(RequestFunction function, AMFDataList params);

	public String getUserName();

	public void setUserName(String userName);

	public String getPassword();

	public void setPassword(String password);

	public PushPublishRTMP getPublisher();
}
