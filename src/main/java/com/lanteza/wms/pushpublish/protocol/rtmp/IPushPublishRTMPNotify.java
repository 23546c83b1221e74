/*
 * Listener for one outgoing RTMP push connection; each callback gets the
 * PushPublishRTMPNetConnectionSession holding the net connection, socket session and streams.
 * Callbacks cover the connect attempt (start, success, failure) and server command results with
 * their RequestFunction and AMF data. They also cover the publish handler's play, session open,
 * idle and close, session validation and its result, and creation and destruction of the publisher
 * session.
 */
package com.lanteza.wms.pushpublish.protocol.rtmp;

import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.request.RequestFunction;

import java.io.OutputStream;

public interface IPushPublishRTMPNotify
{
	public void onConnectStart(PushPublishRTMPNetConnectionSession sessionHolder);

	public void onConnectSuccess(PushPublishRTMPNetConnectionSession sessionHolder);

	public void onConnectFailure(PushPublishRTMPNetConnectionSession sessionHolder);

	public void onHandshakeResult(PushPublishRTMPNetConnectionSession sessionHolder, RequestFunction function, AMFDataList dataList);

	public void onAkamaiSetChallenge(PushPublishRTMPNetConnectionSession sessionHolder, RequestFunction function, AMFDataList dataList);

	public void onAkamaiSetOriginConnectionInfo(PushPublishRTMPNetConnectionSession sessionHolder, RequestFunction function, AMFDataList dataList);

	public void onAkamaiClientLogin(PushPublishRTMPNetConnectionSession sessionHolder, RequestFunction function, AMFDataList dataList);

	public void onFCPublish(PushPublishRTMPNetConnectionSession sessionHolder, RequestFunction function, AMFDataList dataList);

	public void onFCAnnounce(PushPublishRTMPNetConnectionSession sessionHolder, RequestFunction function, AMFDataList dataList);

	public void onConnect(PushPublishRTMPNetConnectionSession sessionHolder, RequestFunction function, AMFDataList dataList);

	public void onStreamCreate(PushPublishRTMPNetConnectionSession sessionHolder, RequestFunction function, AMFDataList dataList);

	public void onStreamOnPlayStatus(PushPublishRTMPNetConnectionSession sessionHolder, RequestFunction function, AMFDataList dataList);

	public void onStreamOnStatus(PushPublishRTMPNetConnectionSession sessionHolder, RequestFunction function, AMFDataList dataList);

	/**
	 * The timecode arrives as a long array rather than a single value, so an implementation can
	 * write into it and the caller will see the change.
	 */
	public void onPublishHandlerPlay(PushPublishRTMPNetConnectionSession sessionHolder, OutputStream os, long[] timecode);

	public void onSessionIdle(PushPublishRTMPNetConnectionSession sessionHolder);

	public void onSessionOpened(PushPublishRTMPNetConnectionSession sessionHolder);

	public void onSessionClosed(PushPublishRTMPNetConnectionSession sessionHolder);

	public void onValidateSession(PushPublishRTMPNetConnectionSession sessionHolder);

	public void onValidateSessionResult(PushPublishRTMPNetConnectionSession sessionHolder, boolean success);

	public void onPushPublisherSessionCreate(PushPublishRTMPNetConnectionSession sessionHolder);

	public void onPushPublisherSessionDestroy(PushPublishRTMPNetConnectionSession sessionHolder);
}
