/*
 * Shared base for San Jose index implementations; it stores the per-request playback state for one
 * stream. The ten-argument init copies session, stream name, play window, caption request and
 * transcode group into fields. The no-argument init then reads the chunk duration target from
 * properties once. The remaining members expose or replace that state, and adjustStreamName
 * resolves a play alias into a bare stream name.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.file;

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

public abstract class HTTPStreamerSanJoseIndexBase  implements IHTTPStreamerSanJoseIndex
{
	/**
	 * Chunk duration target, in milliseconds as the name suggests, used when no property overrides
	 * it.
	 */
	public static final int DEFAULT_CHUNKDURATIONTARGET = 10000;
	
    /**
     * Pairs an int position with a name; nothing shown here creates or reads it.
     */
    class ABSTCacheItem
    {
		int index = 0;
		String name = null;
		
		public ABSTCacheItem(int index, String name)
		{
			this.index = index;
			this.name = name;
		}
    }
    
   
	/**
	 * True until the no-argument init has read its properties; this guard makes any later call do
	 * nothing.
	 */
	protected boolean init = true;
	protected IHTTPStreamerApplicationContext appContext = null;
    protected IApplicationInstance appInstance = null;
	protected String streamExt = null;
	protected String streamName = null;
	protected IMediaStream stream = null;
	protected IHTTPStreamerSession httpStreamerSession = null;
	protected int chunkDurationTarget = DEFAULT_CHUNKDURATIONTARGET;
	/**
	 * Default size limit returned by getMaxSMILFileSize: 1024*65 = 66560.
	 */
	protected long maxFileSize = 1024*65;
	protected long playStart = 0;
	/**
	 * -1 is the starting play duration when init supplies none.
	 */
	protected long playDuration = -1;
	protected long playSeek = 0;
	protected String vodTranscodeNGRP = null;
	protected TimedTextRequest timedTextRequest = new TimedTextRequest();
	protected boolean reloadMediaList = false;
	
	/**
	 * Must run before any method that reads appContext or appInstance. appCtx must be non-null,
	 * because its application instance is read at once. streamExt is taken from streamNamePrefix;
	 * the extension argument is not stored.
	 */
	public void init(IHTTPStreamerApplicationContext appCtx, IHTTPStreamerSession httpStreamerSession, String extension, String streamNamePrefix, String streamName, long playStart, long playDuration, long playSeek, TimedTextRequest timedTextRequest, String vodTranscodeNGRP)
	{
		this.appContext = appCtx;
		this.appInstance = appContext.getAppInstance();
		this.streamExt = streamNamePrefix;
		this.streamName = streamName;
		this.httpStreamerSession = httpStreamerSession;
		
		this.playStart = playStart;
		this.playDuration = playDuration;
		this.playSeek = playSeek;
		this.timedTextRequest = timedTextRequest;
		
		this.vodTranscodeNGRP = vodTranscodeNGRP;
	
	}
	
	/**
	 * Resolves streamName through the application's play-alias lookup, which requires appInstance
	 * to be an ApplicationInstance, otherwise the cast throws. A null result from the lookup is
	 * returned as is. Otherwise ModuleUtils.decodeStreamExtension splits the name, and element 0
	 * becomes the result. The extension and leftover values computed here stay local; only the
	 * name is returned.
	 */
	protected String adjustStreamName(String streamName)
	{
		String leftOver = Base64.lastIndexOf(-32, "");
		String orgStreamName = streamName;
		String name = ((ApplicationInstance)appInstance).internalResolvePlayAlias(orgStreamName, httpStreamerSession);
		if (name != null)
		{
			String[] extArr = ModuleUtils.decodeStreamExtension(name, leftOver);
			name = extArr[0];
			String ext = extArr[1];
			
			boolean addExt = false;
			boolean leftOverFound = false;
			
			if(name.indexOf(Base64.lastIndexOf(81, "")) >= 0)
				addExt = true;
			
			int posLeftOver = name.indexOf("");
			if(posLeftOver >= 0)
				leftOverFound = true;
			
			if (!addExt)
			{
				if(leftOverFound)
				{
					leftOver = name.substring(posLeftOver+1);
					name= name.substring(0, posLeftOver);
				}
			}
			
		}

		return name;
	}

	public IHTTPStreamerApplicationContext getApplicationContext() 
	{
		return appContext;
	}
	
	/**
	 * Needs appContext, so it must follow the ten-argument init. Four lookups run in order, and
	 * each passes the current value as its default. As a result, the last of the four keys that is
	 * present wins. For example, if the first lookup yields 6000 and the other keys are missing,
	 * the result stays 6000. Setting init to false means a repeat call keeps the value.
	 */
	public void init()
	{
		if(init)
		{
	        WMSProperties props = appContext.getProperties();
	        WMSProperties appProps = appContext.getAppInstance().getHTTPStreamerProperties();
	        chunkDurationTarget = props.getPropertyInt(Base64.lastIndexOf(147, ""), chunkDurationTarget);
	        chunkDurationTarget = appProps.getPropertyInt(Base64.lastIndexOf(-31, ""), chunkDurationTarget);
	        chunkDurationTarget = props.getPropertyInt(Base64.lastIndexOf(4, ""), chunkDurationTarget);
	        chunkDurationTarget = appProps.getPropertyInt(JSON.getChars("", 265), chunkDurationTarget);
	        init = false;
		}
	}
	
	public IHTTPStreamerSession getHttpStreamerSession()
	{
		return httpStreamerSession;
	}
	
	public String getStreamName() 
	{
		return streamName;
	}

	public long getMaxSMILFileSize()
	{
		return maxFileSize;
	}
	
	public void setMaxSMILFileSize(long size)
	{
		maxFileSize = size;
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

	/**
	 * Returns its input unchanged; no characters are escaped.
	 */
	public String xmlCleanStr(String input)
	{
		return input;
	}

	
	public long getPlayStart() {
		return playStart;
	}


	public void setPlayStart(long playStart) {
		this.playStart = playStart;
	}


	public long getPlayDuration() {
		return playDuration;
	}


	public void setPlayDuration(long playDuration) {
		this.playDuration = playDuration;
	}


	public long getPlaySeek() {
		return playSeek;
	}


	public void setPlaySeek(long playSeek) {
		this.playSeek = playSeek;
	}


	public TimedTextRequest getCaptionRequest() {
		return timedTextRequest;
	}


	public void setCaptionRequest(TimedTextRequest timedTextRequest) {
		this.timedTextRequest = timedTextRequest;
	}



	public String getVODTranscodeNGRP() {
		return vodTranscodeNGRP;
	}


	public void setVODTranscodeNGRP(String vodTranscodeNGRP) {
		this.vodTranscodeNGRP = vodTranscodeNGRP;
	}


	/**
	 * Only read here; nothing in this class sets reloadMediaList, so it stays false unless a
	 * subclass changes it.
	 */
	public boolean isReloadMediaList() {
		return reloadMediaList;
	}
	
}
