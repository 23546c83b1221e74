/*
 * Listener told when a push publish session for a stream is created and when it is destroyed,
 * along with the event name.
 */
package com.lanteza.wms.pushpublish.model;

import com.lanteza.wms.stream.IMediaStream;

public interface IPushPublishSessionNotify
{
	public void onPushPublishSessionCreate(String eventName, IMediaStream stream, IPushPublishSession pushPublishSession);
	public void onPushPublishSessionDestroy(String eventName, IMediaStream stream, IPushPublishSession pushPublishSession);
}
