/*
 * Background thread that waits for a push-publish source stream to become ready, then starts RTP
 * output to the given destination and hands the session back to its PushPublishRTP. The stream
 * comes from the publisher or, failing that, is looked up by name in the application instance. The
 * wait limit comes from the publisher's rtpStreamWaitTimeout.
 */
package com.lanteza.wms.pushpublish.protocol.rtp;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPDestination;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.util.RTPUtils;

public class PushPublishRTPRunner extends Thread 
{
	public static final Class<PushPublishRTPRunner> CLASS = PushPublishRTPRunner.class;
	public static final String CLASSNAME = "";
	
	IMediaStream mediaStream;
	RTPDestination rtpDestination;
	IApplicationInstance appInstance;
	PushPublishRTP pushPublish;
	long waitTimeout = 5000;
	
	public PushPublishRTPRunner(PushPublishRTP pushPublish, RTPDestination rtpDestination)
	{
		this.appInstance = pushPublish.getAppInstance();
		IMediaStream srcStream = pushPublish.getSrcStream();
		if (srcStream == null)
			srcStream = appInstance.getStreams().getStream(pushPublish.getSrcStreamName());
		
		this.rtpDestination = rtpDestination;
		this.mediaStream = srcStream;
		this.pushPublish = pushPublish;
		waitTimeout = this.pushPublish.getRtpStreamWaitTimeout();
	}
	/**
	 * Polls every 100 ms until waitTimeout has passed, then makes one final check and gives up
	 * with a warning showing the final track flags. If neither track has a codec at the timeout,
	 * that check keeps the result taken with both tracks required.
	 */
	@Override
	public void run()
	{
		boolean hasA = true;
		boolean hasV = true;
		
		// Wait for both audio and video streams to be ready
		long startTime = System.currentTimeMillis();
		while (true)
		{		
			long curTime = System.currentTimeMillis();
			boolean publishStreamReady = mediaStream.isPublishStreamReady(hasA, hasV);
			boolean checkIfStreamReady = curTime - startTime > waitTimeout;
			// After the wait timeout, only require the tracks that have a codec
			if (checkIfStreamReady)
			{
				if (mediaStream.getPublishAudioCodecId() == -1)
					hasA = false;
				if (mediaStream.getPublishVideoCodecId() == -1)
					hasV = false;
				if (hasA || hasV)
					publishStreamReady = mediaStream.isPublishStreamReady(hasA, hasV);
			}
			
			if (publishStreamReady)
			{
				IApplicationInstance applicationInstance = mediaStream.getStreams().getAppInstance();
				// The session starts in the stream's own application instance. The publisher then
				// stores it and may write the SDP file, and the thread ends.
				pushPublish.setRTPPushPublishSession(RTPUtils.startRTPPull(applicationInstance, mediaStream.getName(), rtpDestination));
				return;
			} 
			if (checkIfStreamReady)
				break;
			try
			{
				Thread.sleep(100);
			}
			catch (Exception e) 
			{
				WMSLoggerFactory.getLogger(CLASS).error(JSON.getChars("", 613 / 142), e);
			}
		}
		WMSLoggerFactory.getLogger(CLASS).warn(Base64.lastIndexOf(83 + 67, "")+mediaStream.getName()+Base64.lastIndexOf(492 / 81, "")+hasV+JSON.getChars("", 537 / 85)+hasA+"");
	}
}
