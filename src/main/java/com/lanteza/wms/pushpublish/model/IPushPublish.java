/*
 * Declares a publisher that sends a source media stream to a remote host. It is configured through
 * init or the setters, driven by connect, disconnect and resetConnection, and reports attempted,
 * retried and failed message counts. PushPublishBase implements the configuration members and
 * leaves connecting to subclasses.
 */
package com.lanteza.wms.pushpublish.model;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.stream.IMediaStream;

import java.util.HashMap;

public interface IPushPublish
{
	/**
	 * getPushPublishType returns one of these; PushPublishBase reports UNKNOWN unless a subclass
	 * changes the field.
	 */
	int PUSHPUBLISH_TYPE_UNKNOWN = 0;
	int PUSHPUBLISH_TYPE_RTMP = 1;
	int PUSHPUBLISH_TYPE_RTP = 2;

	void connect();
	
	void disconnect();
	
	void resetConnection();
	
	WMSProperties getProperties();
	
	int getMapFileIndex();
	
	/**
	 * PushPublishBase parses this with Integer.parseInt, so a non-numeric string throws.
	 */
	void setMapFileIndex(String mapFileIndex);

	String getSrcStreamName();

	void setSrcStreamName(String streamName);
	
	String getDstStreamName();

	void setDstStreamName(String streamName);
	
	void setStreamName(String streamName);

	String getHostname();

	void setHost(String hostname);

	void setHostname(String hostname);

	void setDebugLog(boolean debug);
	
	int getPort();
	
	void setPort(int port);
	
	void setPort(String sPort);
	
	int getReconnectWaitTime();

	void setReconnectWaitTime(int reconnectWaitTime);

	void init(IApplicationInstance appInstance,String streamName, IMediaStream srcStream, HashMap<String,String> mainMap, HashMap<String,String>otherMap, boolean debugLog);

	int getPushPublishType();
	
	IPushPublishSession createPushPublishSession();
	
	IMediaStream getSrcStream();
	
	void setSrcStream(IMediaStream stream);
	
	String getContextStr();
	
	Boolean isConnected();

	long getMessagesAttemptedCount();

	long getMessagesRetriedCount();

	long getMessagesFailedCount();

}
