/*
 * Contract for an HTTP streaming handler bound to a virtual host. It carries properties, an
 * HTTPStreamerItem and an ID, and tests URLs with canHandle. It maps a requested stream name to
 * its resolved name, repeater name and extension, and hands out one application context per
 * application, instance and session. Requests come in through service as RTMP-style request and
 * response messages on a MINA IoSession.
 */
package com.lanteza.wms.httpstreamer.model;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.http.IHTTPResponse;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.vhost.IVHost;

import org.apache.mina.common.IoSession;

public interface IHTTPStreamerAdapter
{
	public WMSProperties getProperties();
	public void setProperties(WMSProperties properties);
	public HTTPStreamerItem getHTTPStreamerItem();
	public void setHTTPStreamerItem(HTTPStreamerItem httpStreamerItem);
	public IVHost getVHost();
	public void setVHost(IVHost vhost);
	public void init();
	public String getAdapterName();
	public String getID();
	public void setID(String iD);
	public boolean isLive(IApplicationInstance appInstance);
	public boolean isRepeater(IApplicationInstance appInstance);
	public boolean canHandle(String url);
	public int getIdleFrequency();
	/**
	 * Both name methods take the raw stream name string as requested, paired with the application
	 * instance it is looked up in.
	 */
	public String getRepeaterName(IApplicationInstance appInstance, String streamNameStr);
	public String extractResolvedName(IApplicationInstance appInstance, String streamNameStr);
	public IHTTPStreamerApplicationContext getHTTPStreamerAppContext(IVHost vhost, String appName, String instanceName, String sessionId);
	/**
	 * Same lookup as the four-argument form, plus a forceAppLoad flag chosen by the caller.
	 */
	public IHTTPStreamerApplicationContext getHTTPStreamerAppContext(IVHost vhost, String appName, String instanceName, String sessionId, boolean forceAppLoad);
	public void shutdownSession(IApplicationInstance appInstance, IHTTPStreamerSession httpStreamerSession);
	/**
	 * Returns all name parts at once in an HTTPStreamerStreamNameParts, where the two
	 * single-purpose methods above return one string each; isRepeat is supplied by the caller.
	 */
	public HTTPStreamerStreamNameParts resolveStreamName(IHTTPStreamerSession httpStreamerSession, IApplicationInstance appInstance, boolean isRepeat, String streamNameStr);
	public String getHTTPDate();
	public String getStreamDomainStr(IApplicationInstance appInstance, String streamName);
	public void setThreadContext(IApplicationInstance appInstance);
	public int getSessionProtocol();
	public void setSessionProtocol(int sessionProtocol);
	/**
	 * Takes both the application name and the stream extension along with the name, so the check
	 * can depend on all three and on the session.
	 */
	public boolean doesFileExist(IHTTPStreamerApplicationContext httpStreamerAppContext, String appName, String streamExt, String streamNameStr, IHTTPStreamerSession httpStreamerSession);
	public void setHTTPResponseHeader4xx(IHTTPResponse httpResponse, IHTTPStreamerApplicationContext httpStreamerAppContext);
	/**
	 * Request entry point: the MINA IoSession plus RtmpRequestMessage and RtmpResponseMessage
	 * objects, with nothing returned.
	 */
	public void service(IoSession session, RtmpRequestMessage request, RtmpResponseMessage response);
}
