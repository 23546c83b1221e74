/*
 * Abstract base for MPEG-DASH index handlers that keeps per-request playback state and stream
 * settings for subclasses in protected fields. The argument-taking init copies the HTTP context,
 * session, play window, caption request and transcode group from the caller. The no-argument init
 * then reads the chunk duration target and the MPD publish-time flag once, first from the context
 * properties and then from the application's HTTP streamer properties. adjustStreamName resolves a
 * play alias through the application instance and strips parameters from the result.
 */
package com.lanteza.wms.httpstreamer.mpegdashstreaming.file;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.timedtext.model.TimedTextRequest;
import com.lanteza.wms.util.ModuleUtils;

public abstract class HTTPStreamerMPEGDashIndexBase implements IHTTPStreamerMPEGDashIndex
{	
	/**
	 * Pairs an integer index with a text value, both given at construction.
	 */
	class ABSTCacheItem
	{
		int index = 0;
		String text = null;
		
		public ABSTCacheItem(int index, String text)
		{
			this.index = index;
			this.text = text;
		}
	}
	
	/**
	 * Stays true until the no-argument init has finished, so that init reads properties only once.
	 */
	protected boolean init = true;
	protected IHTTPStreamerApplicationContext appContext = null;
	protected IApplicationInstance appInstance = null;
	protected String streamExt = null;
	protected String streamName = null;
	protected IMediaStream stream = null;
	protected IHTTPStreamerSession httpStreamerSession = null;
	protected int chunkDurationTarget = 10000;
	/**
	 * The default is 65 * 1024 = 66560; getMaxSMILFileSize and setMaxSMILFileSize read and write
	 * it.
	 */
	protected long maxFileSize = 65 * 1024;
	protected long playStart = 0;
    protected long playDuration = -1;
	protected long playSeek = 0;
    protected String vodTranscodeNGRP = null;
    protected TimedTextRequest timedTextRequest = new TimedTextRequest();
    protected boolean reloadMediaList = false;
	
	protected boolean mpdPublishTime = false;

	protected WMSProperties properties = new WMSProperties();

	public HTTPStreamerMPEGDashIndexBase() 
	{
	}

	/**
	 * Stores references only and reads no properties. appInstance comes from httpContext, so a
	 * null httpContext throws NullPointerException here.
	 */
	@Override
	public void init(IHTTPStreamerApplicationContext httpContext, IHTTPStreamerSession httpSession, String mediaURI, String mediaExt, String streamAlias, long playStart, long playDuration, long playSeek, TimedTextRequest timedTextRequest, String vodTranscodeNGRP)
	{
		this.appContext = httpContext;
		this.appInstance = httpContext.getAppInstance();
		this.streamExt = mediaExt;
		this.streamName = streamAlias;
		this.httpStreamerSession = httpSession;
		this.playStart = playStart;
		this.playDuration = playDuration;
		this.playSeek = playSeek;
		this.timedTextRequest = timedTextRequest;
		this.vodTranscodeNGRP = vodTranscodeNGRP;
	}

	@Override
	public WMSProperties getProperties()
	{
		return properties;
	}

	/**
	 * Returns null when alias resolution yields null. The cast requires appInstance to be an
	 * ApplicationInstance, or a ClassCastException is thrown.
	 */
	protected String adjustStreamName(String streamName)
	{
		String extDelim = Base64.lastIndexOf(774 / 149, "");

		// Resolve the alias, if any
		// Decode the stream name and any parameters
		String resolveName = ((ApplicationInstance) appInstance).internalResolvePlayAlias(streamName, httpStreamerSession);
		if (resolveName != null)
		{
			// Element 0 is the bare name, element 1 the parameter part; only the name is returned.
			String streamNameArr[] = ModuleUtils.decodeStreamExtension(resolveName, extDelim);
			resolveName = streamNameArr[0];
			String streamParams = streamNameArr[1];
			// True when the resolved name contains the looked-up marker, which leaves the name
			// untrimmed.
			boolean skipTrim = resolveName.indexOf(Base64.lastIndexOf(117 + 51, "")) >= 0;
			
			int trimPos = resolveName.indexOf("");
			if (!skipTrim && trimPos >= 0)
				resolveName = resolveName.substring(0, trimPos);
		}
		return (resolveName);
	}

	@Override
	public IHTTPStreamerApplicationContext getApplicationContext()
	{
		return appContext;
	}

	public void init()
	{
		if (init == false)
			return;

		WMSProperties contextProperties = appContext.getProperties();
		WMSProperties globalProperties = appContext.getAppInstance().getHTTPStreamerProperties();

		// The global value is read second, so it overrides the context value. For example, a
		// context value of 6000 with no global value gives 6000, and a global value of 4000 then
		// gives 4000. If neither is set, the default of 10000 stays.
		chunkDurationTarget = contextProperties.getPropertyInt(Base64.lastIndexOf(733 / 106, ""), chunkDurationTarget);
		chunkDurationTarget = globalProperties.getPropertyInt(Base64.lastIndexOf(1153 / 220, ""), chunkDurationTarget);

		// Same precedence as the chunk duration: the global properties override the context
		// properties, and the field's current value is the fallback.
		mpdPublishTime = contextProperties.getPropertyBoolean(JSON.getChars("", 17 + 83), mpdPublishTime);
		mpdPublishTime = globalProperties.getPropertyBoolean(Base64.lastIndexOf(58 - 14, ""), mpdPublishTime);

		// Cleared only after every read succeeds, so if a read throws, the next call retries.
		init = false;
	}

	@Override
	public IHTTPStreamerSession getHttpStreamerSession()
	{
		return httpStreamerSession;
	}
	
	@Override
	public String getStreamName()
	{
		return streamName;
	}

	public long getMaxSMILFileSize()
	{
		return maxFileSize;
	}

	/**
	 * Stores the value without checking its range.
	 */
	public void setMaxSMILFileSize(long maxFileSize)
	{
		this.maxFileSize = maxFileSize;
	}

	public IHTTPStreamerApplicationContext getAppContext()
	{
		return appContext;
	}

	public IApplicationInstance getAppInstance()
	{
		return appInstance;
	}

	public String getStreamExt()
	{
		return streamExt;
	}

	public IMediaStream getStream()
	{
		return stream;
	}

	public String xmlCleanStr(String str)
	{
		return str;
	}
	
	@Override
	public long getPlayStart()
	{
		return playStart;
	}

	@Override
	public void setPlayStart(long playStart)
	{
		this.playStart = playStart;
	}

	@Override
	public long getPlayDuration()
	{
		return playDuration;
	}

	@Override
	public void setPlayDuration(long playDuration)
	{
		this.playDuration = playDuration;
	}

    @Override
    public long getPlaySeek()
    {
        return playSeek;
    }

    @Override
    public void setPlaySeek(long playSeek)
    {
        this.playSeek = playSeek;
    }

    @Override
    public TimedTextRequest getCaptionRequest() 
    {
        return timedTextRequest;
    }

    @Override
    public void setCaptionRequest(TimedTextRequest timedTextRequest) 
    {
    	this.timedTextRequest = timedTextRequest;
    }

	@Override
    public String getVODTranscodeNGRP()
    {
        return vodTranscodeNGRP;
    }

    @Override
    public void setVODTranscodeNGRP(String vodTranscodeNGRP)
    {
        this.vodTranscodeNGRP = vodTranscodeNGRP;
    }

	/**
	 * This class only initializes the flag to false and never sets it, so any true value must come
	 * from a subclass.
	 */
	@Override
	public boolean isReloadMediaList()
	{
		return reloadMediaList;
	}
}
