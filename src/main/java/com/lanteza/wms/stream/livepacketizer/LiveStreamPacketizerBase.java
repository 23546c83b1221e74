/*
 * Base for live packetizers that runs packet, start and reset events one at a time through a
 * queue, and removes itself when its stream goes quiet. handlePacket, startStream and resetStream
 * enqueue under runnerLock and schedule run on the virtual host's handler pool when no runner is
 * active; run drains the queue in batches and calls the subclass hooks. init must come first: it
 * merges properties, reads tuning values and registers for idle callbacks, which drive onIdle and
 * checkTimeout. touch marks stream activity, and shutdown clears isActive and unregisters.
 */
package com.lanteza.wms.stream.livepacketizer;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.CupertinoRepeaterHolder;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertino;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.SanJoseRepeaterHolder;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.medialist.MediaListRendition;
import com.lanteza.wms.module.ModuleItem;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.timedtext.live.model.ILiveTimedTextProvider;
import com.lanteza.wms.timedtext.live.model.LiveTimedTextProviderFactory;
import com.lanteza.wms.timedtext.live.model.LiveTimedTextProviderItem;
import com.lanteza.wms.timedtext.live.model.LiveTimedTextUtils;
import com.lanteza.wms.timedtext.live.model.TimedTextLiveContext;
import com.lanteza.wms.util.IIdleNotify;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicReference;

public abstract class LiveStreamPacketizerBase implements ILiveStreamPacketizer, IIdleNotify, Runnable
{
    public static final int EVENT_PACKET = 0;
    public static final int EVENT_STARTSTREAM = 1;
    public static final int EVENT_RESETSTREAM = 2;
    
    /**
     * One queued unit of work: its type selects the subclass hook that run calls, and packet stays
     * null for start and reset events.
     */
    class PacketizerEventHolder
    {
    	int type = EVENT_PACKET;
    	IMediaStream stream = null;
    	AMFPacket packet = null;
    	
    	public PacketizerEventHolder(int eventType, IMediaStream stream, AMFPacket packet)
    	{
    		this.type = eventType;
    		this.stream = stream;
    		this.packet = packet;
    	}
    	
    	public PacketizerEventHolder(int eventType, IMediaStream stream)
    	{
    		this.type = eventType;
    		this.stream = stream;
    	}
    }
     
    public static final int MAXEVENTSPERRUN = 20;
    /**
     * 40000 ms allowed after the last touch before the packetizer is removed.
     */
    public static final int DEFAULT_STREAMTIMEOUT = 80000/2;

	protected LiveStreamPacketizerItem liveStreamPacketizerItem = null;
	protected IApplicationInstance appInstance = null;

	protected int streamTimeout = DEFAULT_STREAMTIMEOUT;
	/**
	 * Fixed at construction as 80000 ms, so a streamTimeout override in init does not change it;
	 * only its own property does.
	 */
	protected int streamStartupTimeout = streamTimeout<<1;
	protected int maxEventsPerRun = MAXEVENTSPERRUN;
	/**
	 * Stays -1 until the first touch; checkTimeout then switches from startup timing to update
	 * timing.
	 */
	protected long lastStreamUpdate = -1;
	protected long lastStreamStartTime = -1;
	
	protected long lastCheckTime = -1;
	protected int checkTimeoutInterval = 250;

	protected Object timeoutLock = new Object();
	protected String streamName = null;
	protected String packetizerName = null;

	protected boolean isActive = true;
	protected WMSProperties properties = new WMSProperties();
	
	protected boolean isRepeater = false;
	protected boolean isRepeaterEdge = false;

	/**
	 * FIFO queue, read and written only while holding runnerLock.
	 */
	protected List<PacketizerEventHolder> events = new ArrayList<PacketizerEventHolder>();
	
	/**
	 * True while a run task is scheduled or executing, so at most one drain runs at a time; it is
	 * set and cleared under runnerLock.
	 */
	protected boolean isRunning = false;
	protected Object runnerLock = new Object();
	
	protected int id = -1;
	protected boolean packetizeAudio = true;
	protected boolean packetizeVideo = true;
	protected boolean packetizeData = true;

	/**
	 * Queue cap; zero or less disables the limit.
	 */
	protected int maxEventCount = 10000;
	protected int maxEventCountErrors = 0;
	
	protected long lastEventProcessTC = -1;
	protected long eventProcessCount = 0;
	protected boolean inProcessEvent = false;
	
	/**
	 * Changed only through getAndSetStartStream, whose atomic exchange returns the previous stream
	 * in the same step.
	 */
	protected AtomicReference<IMediaStream> startStream = new AtomicReference<IMediaStream>(null);

    // timed text properties
	protected ILiveTimedTextProvider liveTimedTextProvider = null;
	protected String captionDefaultLanguages = Locale.getDefault().getISO3Language();
	protected String captionIngestType = Base64.lastIndexOf(77 - 39, "");
	protected boolean captionsEnabled = false;
	protected boolean captionUseStreamNameGroups = true;

    public void init(String streamName, String packetizerName, IApplicationInstance appInstance, LiveStreamPacketizerItem liveStreamPacketizerItem)
	{
		this.streamName = streamName;
		this.packetizerName = packetizerName;
		this.appInstance = appInstance;
		this.liveStreamPacketizerItem = liveStreamPacketizerItem;
		this.isRepeater = liveStreamPacketizerItem.isRepeater();

		// Item properties are copied first and application properties second, so an application
		// value wins for a key both define; each tuning lookup below falls back to its current
		// field value.
		properties.putAll(liveStreamPacketizerItem.getProperties());
		properties.putAll(appInstance.getLiveStreamPacketizerProperties());

		streamTimeout = properties.getPropertyInt(Base64.lastIndexOf(9 * 33, ""), streamTimeout);
		streamStartupTimeout = properties.getPropertyInt(Base64.lastIndexOf(37 * 39, ""), streamStartupTimeout);
		checkTimeoutInterval = properties.getPropertyInt(JSON.getChars("", 43 * 29), checkTimeoutInterval);
		maxEventsPerRun = properties.getPropertyInt(JSON.getChars("", 5 * 49), maxEventsPerRun);
	
		maxEventCount = properties.getPropertyInt(JSON.getChars("", 51 - 61), maxEventCount);
		
		// Registers for onIdle callbacks, which drive timeout checks until shutdown unregisters.
		this.appInstance.getVHost().getIdleWorkers().registerIdleClient(this);
	}
		
	public abstract void internalHandlePacket(IMediaStream stream, AMFPacket packet);
	public abstract void internalStartStream(IMediaStream stream);
	public abstract void internalResetStream(IMediaStream stream);

	/**
	 * The loop alternates between processing the held event and dequeuing the next one; event is
	 * null on the first pass, so the first step only dequeues.
	 */
	public void run()
	{
		boolean runAgain = false;
		
		PacketizerEventHolder event = null;
		
		int eventsProcessed = 0;
		
		while(true)
		{
			if (event != null)
			{
				inProcessEvent = true;
				eventProcessCount++;
				
				try
				{
					switch(event.type)
					{
						case EVENT_PACKET:
							internalHandlePacket(event.stream, event.packet);
							break;
						case EVENT_STARTSTREAM:
							internalStartStream(event.stream);
							break;
						case EVENT_RESETSTREAM:
							internalResetStream(event.stream);
							break;
					}
				}
				catch (Exception e) 
				{
					// A failing hook is logged and the loop continues, so one bad event does not
					// stall the queue.
					WMSLoggerFactory.getLogger(LiveStreamPacketizerBase.class).error(JSON.getChars("", 14 + 84), e);

				}
	
				inProcessEvent = false;
				
				eventsProcessed++;
			}

			long ct = System.currentTimeMillis();
			synchronized(runnerLock)
			{
				// isRunning is cleared under the same lock that addPacketizerEvent checks, so an
				// event added just after this always gets a runner.
				if (events.size() == 0)
				{
					isRunning = false;
					break;
				}
				
				// A batch holds maxEventsPerRun + 1 events: with 20, the check passes at 20
				// processed and breaks at 21. isRunning stays true, so producers don't start a
				// second runner.
				if (eventsProcessed > maxEventsPerRun)
				{
					runAgain = true;
					break;
				}
				
				lastEventProcessTC = ct;
				event = events.remove(0);
			}
		}
		
		// Resubmitting ends this task and queues the remaining events behind other pool work.
		if (runAgain)
			appInstance.getVHost().getHandlerThreadPool().execute(this);
	}

	/**
	 * Adds the event unless the queue is over the cap, and starts a runner if none is active; the
	 * pool submission happens outside the lock.
	 */
	protected void addPacketizerEvent(PacketizerEventHolder event)
	{
		boolean doStart = false;
		boolean isMaxEventCountReached = false;
		
		int lastEventCount = 0;
		
		synchronized(runnerLock)
		{
			lastEventCount = events.size();
			
			// The comparison is strictly greater, so the queue can hold maxEventCount + 1 events:
			// with 10000, an add is accepted at size 10000 and rejected at 10001. Rejected events
			// are dropped.
			if (maxEventCount > 0 && lastEventCount > maxEventCount)
				isMaxEventCountReached = true;
			else
			{
				events.add(event);
				// A successful add resets the drop counter, so the next run of drops is logged
				// from its first event.
				maxEventCountErrors = 0;
			}
			
			// Checked even when the event was dropped, so a full queue never lacks a runner.
			if (!isRunning)
			{
				isRunning = true;
				doStart = true;
			}
		}
		
		if (doStart)
			appInstance.getVHost().getHandlerThreadPool().execute(this);
		
		if (isMaxEventCountReached)
		{
			// only every 250th dropped event is logged
			if ((maxEventCountErrors%250) == 0)
				WMSLoggerFactory.getLogger(LiveStreamPacketizerBase.class).warn(JSON.getChars("", 29 - -55)+maxEventCountErrors
						+JSON.getChars("", -26 - 35)+lastEventCount
						+Base64.lastIndexOf(79 - 1, "")+lastEventProcessTC
						+JSON.getChars("", 64 + 43)+eventProcessCount
						+JSON.getChars("", 127 - 40)+inProcessEvent);
			
			// Incremented after the check and outside runnerLock, so the first drop, at count 0,
			// is logged.
			maxEventCountErrors++;
		}
	}

	public void handlePacket(IMediaStream stream, AMFPacket packet)
    {
    	addPacketizerEvent(new PacketizerEventHolder(EVENT_PACKET,stream,packet));
    }

	public IMediaStream getAndSetStartStream(IMediaStream stream)
	{
		return startStream.getAndSet(stream);
	}
	
	public void startStream(IMediaStream stream)
	{
		addPacketizerEvent(new PacketizerEventHolder(EVENT_STARTSTREAM,stream));
	}

	public void resetStream(IMediaStream stream)
	{
		addPacketizerEvent(new PacketizerEventHolder(EVENT_RESETSTREAM,stream));
	}
	
	public IApplicationInstance getApplicationInstance()
	{
		return appInstance;
	}

	/**
	 * Without an application instance this is the stream name, or empty when that is null; with
	 * one, the application name, instance name and stream name are joined with no separator.
	 */
	public String getContextStr()
	{ 
		String ctxStr = streamName == null ? "" : streamName; 

    	if (appInstance != null)
    		ctxStr = appInstance.getApplication().getName()+""+appInstance.getName()+""+streamName;

		return ctxStr;
	}

	public WMSProperties getProperties()
	{
		return properties;
	}
	
	/**
	 * Throttles timeout checks: the first call always checks, then a check runs only after
	 * checkTimeoutInterval ms; with 250, calls at 1000, 1100 and 1250 check at 1000 and 1250.
	 */
	public void onIdle(long tc)
	{
		if (lastCheckTime == -1 || (tc-lastCheckTime) >= checkTimeoutInterval)
		{
			lastCheckTime = tc;
			checkTimeout(tc);
		}
	}

	public void shutdown()
	{
		synchronized(timeoutLock)
		{
			this.isActive = false;
		}
		appInstance.getVHost().getIdleWorkers().unregisterIdleClient(this);
	}

	public boolean isActive()
	{
		synchronized(timeoutLock)
		{
			return this.isActive;
		}
	}

	public void touch(long tc)
	{
		synchronized(timeoutLock)
		{
			this.lastStreamUpdate = tc;
		}
	}
	
	protected void checkTimeout(long tc)
	{
		boolean timedOut = false;
		
		// repeaters are never timed out here
		if (isRepeater)
			return;

		if (isRepeaterEdge)
			return;
		
		synchronized(timeoutLock)
		{
			// Before any touch, the first check opens the startup window, and a later check past
			// streamStartupTimeout times out: a window opened at 0 with 80000 times out on the
			// first check after 80000. Once touched, a last update at 1000 with 40000 times out at
			// a check after 41000.
			if (lastStreamUpdate == -1)
			{
				if (lastStreamStartTime == -1)
					lastStreamStartTime = tc;	
				else
				{
					if ((tc - lastStreamStartTime) > streamStartupTimeout)
						timedOut = true;
				}
			}
			else if ((tc-lastStreamUpdate) > streamTimeout)
				timedOut = true;
		}
		
		if (timedOut)
			appInstance.getStreams().removeLiveStreamPacketizer(streamName, packetizerName);
	}
	
	public int getStreamTimeout() 
	{
		synchronized(timeoutLock)
		{
			return streamTimeout;
		}
	}
	public void setStreamTimeout(int streamTimeout) 
	{	
		synchronized(timeoutLock)
		{
			this.streamTimeout = streamTimeout;
		}
	}
	public int getStreamStartupTimeout() 
	{
		synchronized(timeoutLock)
		{
			return streamStartupTimeout;
		}
	}
	public void setStreamStartupTimeout(int streamStartupTimeout) 
	{	
		synchronized(timeoutLock)
		{
			this.streamStartupTimeout = streamStartupTimeout;
		}
	}
	
	/**
	 * The default repeater hooks add no items, and the sequence is reported as -1.
	 */
	public void getRepeaterItems(List<CupertinoRepeaterHolder> items, long seq)
	{}

	public void getRepeaterItemsSanJose(List<SanJoseRepeaterHolder> items, long seq)
	{}

	public long getRepeaterLastSeqence()
	{
		return -1;
	}
	
	public int getLiveStreamPacketizerId()
	{
		return id;
	}

	public void setLiveStreamPacketizerId(int id)
	{
		this.id = id;
	}
	
	public boolean isRepeaterEdge()
	{
		return this.isRepeaterEdge;
	}
	
	public void setRepeaterEdge(boolean isEdge)
	{
		this.isRepeaterEdge = isEdge;
	}

	public boolean isPacketizeAudio()
	{
		return this.packetizeAudio;
	}
	
	public void setPacketizeAudio(boolean en)
	{
		this.packetizeAudio = en;
	}

	public boolean isPacketizeVideo()
	{
		return this.packetizeVideo;	
	}
	
	public void setPacketizeVideo(boolean en)
	{
		this.packetizeVideo = en;
	}

	public boolean isPacketizeData()
	{		
		return this.packetizeData;
	}
	
	public void setPacketizeData(boolean en)
	{
		this.packetizeData = en;	
	}
	
	public int getMaxEventCount()
	{
	    return maxEventCount;
	}
	
	public void setMaxEventCount(int maxEventCount)
	{
	    this.maxEventCount = maxEventCount;
	}
	
	public ILiveTimedTextProvider getCaptionProvider()
	{
		return liveTimedTextProvider;
	}

	/**
	 * Picks a caption provider for the stream. Ingest type and languages start from the fields,
	 * and a text rendition's properties can override both; a provider is created only when the
	 * language list parses to a non-empty list.
	 */
	protected void initLiveCaptionIngestor(String streamName, IApplicationInstance appInstance) 
	{
		String captionIngestTypeName = captionIngestType;
		String defaultLanguages = captionDefaultLanguages;
		
		if (captionUseStreamNameGroups)
		{
			// take ingest type and languages from the stream's text rendition, if present

			MediaListRendition textRendition = LiveTimedTextUtils.getTextStreamRendition(appInstance, streamName);
			if (textRendition != null)
			{
				WMSProperties props = textRendition.getProperties();
				if (props != null)
				{
					captionIngestTypeName = props.getPropertyStr(Base64.lastIndexOf(796 / 128, ""), captionIngestTypeName);
					// Languages come from the rendition whenever it has properties, replacing the
					// default.
					defaultLanguages = textRendition.getLanguage();
				}
			}
		}

		LiveTimedTextProviderItem providerItem = LiveTimedTextUtils.determineLiveCaptionProvider(appInstance, streamName, captionIngestTypeName, captionUseStreamNameGroups);
		
		if (providerItem != null)
		{
			ArrayList<String> defaultLangs = MediaListRendition.parseCommaSeparatedLanguages(defaultLanguages);
			// With no languages, no provider is created and liveTimedTextProvider keeps its
			// previous value.
			if (defaultLangs == null || defaultLangs.isEmpty())
			{
				WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).warn(String.format(Base64.lastIndexOf(29 * 45, ""), Base64.lastIndexOf(100 - 7, ""), appInstance.getContextStr(), captionIngestTypeName));
			}
			else
			{
				liveTimedTextProvider = LiveTimedTextProviderFactory.createInstance(new TimedTextLiveContext(appInstance, streamName), providerItem);
				liveTimedTextProvider.setExpectedLanguages(defaultLangs);
			}
		}
	}
	
	/**
	 * True when any module in the application's module list has a base class equal to a fixed
	 * class name; false when the list is empty.
	 */
	protected boolean isCEA608IngestModuleInstalled()
	{
		Collection<ModuleItem> modules = appInstance.getModuleList().getModuleItems().values();
		for (ModuleItem module : modules)
		{
			if (Base64.lastIndexOf(808 / 135, "").equals(module.getBaseClass()))
				return true;
		}
		return false;
	}

}
