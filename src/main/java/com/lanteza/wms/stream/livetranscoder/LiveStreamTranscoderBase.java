/*
 * Stores what init is given and builds one property set from two sources. The transcoder
 * definition's properties are added first, then the application instance's transcoder properties.
 * Subclasses supply the rest of ILiveStreamTranscoder.
 */
package com.lanteza.wms.stream.livetranscoder;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.stream.IMediaStream;

/**
 * Base of the live stream transcoders: keeps what the transcoder was made for, and its
 * properties (the transcoder definition's, then the application's transcoder properties).
 */
public abstract class LiveStreamTranscoderBase implements ILiveStreamTranscoder
{
	protected String streamName = null;
	protected String sessionName = null;
	protected IApplicationInstance appInstance = null;
	protected LiveStreamTranscoderItem liveStreamTranscoderItem = null;
	/**
	 * Created once per object and only ever added to, so a second init merges on top of what the
	 * first one left.
	 */
	protected WMSProperties properties = new WMSProperties();

	public void init(String streamName, IMediaStream stream, String sessionName, IApplicationInstance appInstance, LiveStreamTranscoderItem streamTranscoder)
	{
		this.streamName = streamName;
		this.sessionName = sessionName;
		this.appInstance = appInstance;
		this.liveStreamTranscoderItem = streamTranscoder;

		if (streamTranscoder != null && streamTranscoder.getProperties() != null)
			properties.putAll(streamTranscoder.getProperties());
		// Added second, so an application property replaces a definition property with the same
		// key; a null definition or application instance just skips its half.
		if (appInstance != null && appInstance.getTranscoderProperties() != null)
			properties.putAll(appInstance.getTranscoderProperties());
	}

	public WMSProperties getProperties()
	{
		return properties;
	}

	public IApplicationInstance getAppInstance()
	{
		return appInstance;
	}

	public String getStreamName()
	{
		return streamName;
	}
}
