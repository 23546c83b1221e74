/*
 * Base class for a DVR recorder tied to one live stream. It merges recorder and application DVR
 * properties, finds a DVR-capable live packetizer for the recording name, and starts or controls
 * recording through it. Packets and start/reset notices are queued as events. run() drains them on
 * the vhost handler thread pool, in arrival order, into the subclass's abstract handlers. Idle
 * workers call onIdle, which throttles checkTimeout; without touch() calls the recorder has itself
 * removed from the stream map. init must run first, since it sets appInstance and names that the
 * rest relies on.
 */
package com.lanteza.wms.stream.livedvr;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.LicenseHolder;
import com.lanteza.wms.dvr.DvrAMFPacket;
import com.lanteza.wms.dvr.DvrApplicationContext;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.request.RTMPRequestAdapter;
import com.lanteza.wms.server.LicensingException;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerBase;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerList;
import com.lanteza.wms.util.IIdleNotify;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

public abstract class LiveStreamDvrRecorderBase implements ILiveStreamDvrRecorder, IIdleNotify, Runnable
{
	/**
	 * Queue entry pairing an event type with its stream; the two-argument constructor leaves
	 * packet null, so only EVENT_PACKET entries carry one.
	 */
	class DvrRecorderEventHolder
	{
		int eventType = EVENT_PACKET;
		IMediaStream stream = null;
		DvrAMFPacket packet = null;
		
		public DvrRecorderEventHolder(int eventType, IMediaStream stream, DvrAMFPacket packet)
		{
			this.eventType = eventType;
			this.stream = stream;
			this.packet = packet;
		}
		
		public DvrRecorderEventHolder(int eventType, IMediaStream stream)
		{
			this.eventType = eventType;
			this.stream = stream;
		}
	}
	
	
	public static final boolean DEFAULT_CANRECORDAUDIO = true;
	public static final boolean DEFAULT_CANRECORDVIDEO = true;
	public static final boolean DEFAULT_CANRECORDDATA = true;

	public static final int EVENT_PACKET = 0;
	public static final int EVENT_STARTSTREAM = 1;
	public static final int EVENT_RESETSTREAM = 2;
	/**
	 * Default cap checked in run(); the check comes before each dequeue, so a pass actually
	 * handles one more event than this value.
	 */
	public static final int MAXEVENTSPERRUN = 20;
	
	protected DvrRecorderItem dvrRecorderItem = null;
	protected IApplicationInstance appInstance = null;

	/**
	 * Five minutes (300000 ms) allowed between touch() calls once the stream has been heard from.
	 */
	protected int streamTimeout = 5 * 60 * 1000;
	/**
	 * One minute (60000 ms) allowed before the first touch(), counted from the first timeout
	 * check.
	 */
	protected int streamStartupTimeout = 60 * 1000;
	
	protected int maxEventsPerRun = MAXEVENTSPERRUN;

	/**
	 * Stays -1 until touch() is first called; while -1, checkTimeout applies the startup timeout
	 * instead of streamTimeout.
	 */
	protected long lastStreamUpdate = -1;
	protected long lastStreamStartTime = -1;
	protected long lastCheckTime = -1;
	/**
	 * Minimum milliseconds between checkTimeout calls made from onIdle.
	 */
	protected int checkTimeoutInterval = 250;

	private static final Class<LiveStreamDvrRecorderBase> logClass = LiveStreamDvrRecorderBase.class;
	/**
	 * Guards isActive, lastStreamUpdate, lastStreamStartTime and both timeouts, which the idle
	 * thread and callers touch concurrently.
	 */
	protected Object timeoutLock = new Object();
	
	/**
	 * Name used to look up the packetizer; init defaults it to streamName only if setRecordingName
	 * has not already set it.
	 */
	protected String recordingStreamName = null;
	
	protected String streamName = null;
	protected String recorderName = null;
	protected boolean isActive = true;
	protected WMSProperties properties = new WMSProperties();
    
	/**
	 * FIFO of pending events, guarded by runnerLock together with isRunning; isRunning is true
	 * while a run() is queued or executing, so at most one runner drains the list.
	 */
	protected List<DvrRecorderEventHolder> events = new ArrayList<DvrRecorderEventHolder>();
	/**
	 * When positive, an add is refused once the list already holds more than this many. With
	 * 10000, an add at size 10000 succeeds (giving 10001) and the next is dropped. Zero or
	 * negative disables the cap.
	 */
	protected int maxEventCount = 10000;
	protected int maxEventCountErrors = 0;
	protected long lastEventProcessTC = -1;
	protected long eventProcessCount = 0;
	protected boolean inProcessEvent = false;
	protected boolean isRunning = false;
	protected Object runnerLock = new Object();
	
	protected int id = 0;

	protected boolean canRecordAudio = DEFAULT_CANRECORDAUDIO;
	protected boolean canRecordVideo = DEFAULT_CANRECORDVIDEO;
	protected boolean canRecordData = DEFAULT_CANRECORDDATA;
	
	protected boolean shouldStartRecordingOnStartup = true;

    /**
     * Latest stream passed to startStream or resetStream; atomic so getStream can read it without
     * a lock.
     */
    protected AtomicReference<IMediaStream> startStream = new AtomicReference<IMediaStream>(null);
    
    public boolean debugDVRShutdown = false;
    protected IDvrStreamManager dvrManager;

	
	/**
	 * Runs license checks against MediaStreamBase.sinfo. Any failed check, or any exception raised
	 * while checking, surfaces as LicensingException, so no subclass instance can be built unless
	 * they pass.
	 */
	public LiveStreamDvrRecorderBase() throws LicensingException
	{
        try
		{
        	String seed = (String)MediaStreamBase.sinfo.get("");
			String lic = RTMPRequestAdapter.fS(((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray(), seed);
			if (lic.indexOf("" + (String)MediaStreamBase.sinfo.get(JSON.getChars("", 58-0x10)) + "" + RTMPRequestAdapter.decodeString(ModuleConnect.getN(135))) < 0)
				throw new LicensingException(RTMPRequestAdapter.decodeString(ModuleConnect.getN(0)));
			if (lic.indexOf("" + (String)MediaStreamBase.sinfo.get(JSON.getChars("",444/(481-372))) + "" + RTMPRequestAdapter.decodeString(ModuleConnect.getN(141))) < 0)
				throw new LicensingException(RTMPRequestAdapter.decodeString(ModuleConnect.getN(0)));
		}
		catch(Exception ex)
		{
			throw new LicensingException(RTMPRequestAdapter.decodeString(ModuleConnect.getN(0)));
		}
	}

	/**
	 * Names are assigned before checkStoreConfig so its log lines get a full context string.
	 * Recorder-item properties are merged first and application DVR properties second.
	 */
	@Override
	public void init(String streamName, String recorderName, IApplicationInstance appInstance, DvrRecorderItem dvrRecorderItem)
	{
        WMSLogger logger = WMSLoggerFactory.getLogger(logClass);

		this.streamName = streamName;
		if (recordingStreamName == null)
			recordingStreamName = streamName;
		this.recorderName = recorderName;
		this.appInstance = appInstance;
		this.dvrRecorderItem = dvrRecorderItem;
		
		checkStoreConfig();

		properties.putAll(dvrRecorderItem.getProperties());
		properties.putAll(appInstance.getDvrProperties());
		
		logger.info(String.format(Base64.lastIndexOf(437/80, ""),Base64.lastIndexOf(60-2, ""),getContextStr(),properties));

		// Each setting falls back to the current field value when its key is absent, so the field
		// initializers act as defaults.
		streamTimeout = properties.getPropertyInt(JSON.getChars("",723/212), streamTimeout);
		streamStartupTimeout = properties.getPropertyInt(Base64.lastIndexOf(102-57, ""), streamStartupTimeout);
		checkTimeoutInterval = properties.getPropertyInt(Base64.lastIndexOf(27-53, ""), checkTimeoutInterval);
		maxEventsPerRun = properties.getPropertyInt(Base64.lastIndexOf(39-28, ""), maxEventsPerRun);

		maxEventCount = properties.getPropertyInt(Base64.lastIndexOf(573/128, ""), maxEventCount);
        
        // Unlike the settings above, this flag is read only from the application DVR properties,
        // not the merged set.
        debugDVRShutdown = appInstance.getDvrProperties().getPropertyBoolean(Base64.lastIndexOf(25*47, ""), debugDVRShutdown);

        shouldStartRecordingOnStartup = properties.getPropertyBoolean(Base64.lastIndexOf(2 - -44, ""), shouldStartRecordingOnStartup);

        // Must follow the assignments above, because startRecording needs appInstance and
        // recordingStreamName to find a manager.
        if (shouldStartRecordingOnStartup())
        	startRecording();
		
		// This registers this instance to be called by the IdleWorkers thread when it runs. If this didn't
		// register it, the checkTimeout() wouldn't automatically shutdown recorders when there's no activity.
		this.appInstance.getVHost().getIdleWorkers().registerIdleClient(this);
	}
	
	/**
	 * Returns the manager, or null when no DVR-capable packetizer exists. A repeat call while
	 * already recording only logs a warning. If the recording name changed since the manager was
	 * found, the old manager is dropped without being stopped and a fresh lookup runs.
	 */
	@Override
    public IDvrStreamManager startRecording()
	{
        if (dvrManager != null && !recordingStreamName.equals(dvrManager.getStreamBaseName()))
        {
    		// if the recordingStreamName has been set to a different value then
    		// clear the dvrManager so we create a new one with that name
        	dvrManager = null;
        }
		
        // Java monitors are reentrant, so createDvrManager can lock the same object again from
        // inside this block.
        synchronized(lock)
        {
        	if (dvrManager == null)
        		createDvrManager();
        	
	        if (dvrManager != null)
	        {
		        if (dvrManager.isRecording())
		        {
		        	WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.lastIndexOf(41*13, ""),JSON.getChars("",201/52),getContextStr()));
		        }
		        else
		        {
		        	dvrManager.startRecording();
		        }
	        }
	        else
	        {
	        	WMSLoggerFactory.getLogger(logClass).warn(String.format(JSON.getChars("",33*31),JSON.getChars("",94-12), getContextStr()));
	        }
        }
        return dvrManager;
	}

	/**
	 * Only logs errors and never aborts init. It reports a missing store name, a store name not
	 * defined in the vhost's DVR store list, or an empty storage directory.
	 */
	final private void checkStoreConfig()
	{
        WMSLogger logger = WMSLoggerFactory.getLogger(logClass);
		
		DvrApplicationContext dvrApplicationContext = appInstance.getDvrApplicationContext();

		String storeName = dvrApplicationContext.getStoreName();
		if (StringUtils.isEmpty(storeName))
		{
			logger.error(String.format(Base64.lastIndexOf(22+67, ""),JSON.getChars("",985/(542-322)),getContextStr()));
		}
		else
		{
			if (!appInstance.getVHost().getDvrStoreList().containsDvrStoreDef(storeName))
				logger.error(String.format(JSON.getChars("",39+10),Base64.lastIndexOf(53*13, ""), getContextStr(),storeName));
		}
		
		if (StringUtils.isEmpty(dvrApplicationContext.getStorageDir()))
				logger.error(String.format(Base64.lastIndexOf(9*43, ""), Base64.lastIndexOf(90-21, ""), getContextStr()));
	}

	/**
	 * Gets the individual names of the packetizers used on this application. This info will be used to decide if one of them is DVR capable.
	 * @return The list of names of the packetizers used on this application
	 */
	final private ArrayList<String> getPacketizerNames()
	{
		// A null packetizer list yields an empty result; entries are trimmed and blank ones are
		// dropped.
		ArrayList<String> packetizerNames = new ArrayList<String>();
		
		String list = appInstance.getLiveStreamPacketizerList();
		if (list != null)
		{
			list = list.replace("", "");
			list = list.replace("", "");
			String[] names = list.split(Base64.lastIndexOf(-63 - -9, ""));
			for(int i=0; i<names.length; i++)
			{
				String name = names[i].trim();
				if (name.length() > 0)
					packetizerNames.add(name);
			}
		}
			
		return packetizerNames;
	}
	
	/**
	 * Create the DVR manager instance for the stream/recorder.
	 */
	protected void createDvrManager()
	{
		if (appInstance == null || streamName == null || recordingStreamName == null)
			return;
		
		// if already created, then just leave
		if (dvrManager != null)
		{
			WMSLoggerFactory.getLogger(logClass).warn(String.format(JSON.getChars("",26 - -3),Base64.lastIndexOf(51*17, ""), getContextStr()));
			return;
		}

		synchronized(lock)
		{
			try
			{
				// we already know that the manager hasn't been created (checked above)
				// so go find one using the packetizers...
				MediaStreamMap streams = appInstance.getStreams();
				LiveStreamPacketizerList packetizers = appInstance.getVHost().getLiveStreamPacketizerList();
				// get the packetizer names used on this app
				List<String> packetizerNames = getPacketizerNames();
				// The loop never breaks on a match, so when several listed packetizers are
				// DVR-capable, the last one in list order becomes the manager.
				for(String packetizerName : packetizerNames)
				{
					// Names listed for the application but not defined on the vhost are skipped.
					if (packetizers.getLiveStreamPacketizerDef(packetizerName) == null)
						continue;
						
					// search packetizers
			        IDvrStreamManager absm = null;
			        ILiveStreamPacketizer lsp = streams.getLiveStreamPacketizer(recordingStreamName, packetizerName, true);
			        if (lsp instanceof IDvrStreamManager)
			        	absm = (IDvrStreamManager)lsp;
			
			        if (absm != null)
			        {
			        	dvrManager = absm;
			        }
				}
			}
			catch(Exception ex)
			{
		        WMSLoggerFactory.getLogger(logClass).error(JSON.getChars("",53*25), ex);
			}
		}
		
		if (dvrManager == null)
			WMSLoggerFactory.getLogger(logClass).error(String.format(JSON.getChars("",35*35),Base64.lastIndexOf(653/(122+12), ""), getContextStr()));
	}

	
    /**
     * Alternates between handling the event taken on the previous turn and taking the next one
     * under runnerLock. Handler exceptions are logged so one bad event does not stop the drain.
     */
    @Override
	public void run()
	{
		boolean runAgain = false;
		int processCount = 0;
		DvrRecorderEventHolder event = null;
		
		while(true)
		{
			if (event != null)
			{
				inProcessEvent = true;
				eventProcessCount++;
				try
				{
					switch(event.eventType)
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
				catch(Exception ex)
				{
					WMSLoggerFactory.getLogger(LiveStreamPacketizerBase.class).error(JSON.getChars("",466/73), ex);
				}

				inProcessEvent = false;
				
				processCount++;
				event = null;
			}
			
			long tc = System.currentTimeMillis();
			synchronized(runnerLock)
			{
				// The empty check and clearing isRunning share one lock hold, so a concurrent
				// addRecorderEvent either sees isRunning true and its event is taken here, or sees
				// false and schedules a new run; no event is left behind.
				if (events.size() > 0)
				{
					// processCount counts handled events, so with maxEventsPerRun 20 the break
					// comes when it reaches 21, after 21 events.
					if (processCount > maxEventsPerRun)
					{
						runAgain = true;
						break;
					}
					
					lastEventProcessTC = tc;
					
					event = events.remove(0);
				}
				else
				{
					isRunning = false;
					break;
				}
			}
		}
		
		// Resubmitting rather than looping frees the pool thread for other work; isRunning stays
		// true, so no second runner is started meanwhile.
		if (runAgain)
		{
			appInstance.getVHost().getHandlerThreadPool().execute(this);
		}
	}
	
	/**
	 * Even when the event is dropped, a runner is scheduled if none is active, so the backlog
	 * keeps draining.
	 */
	protected void addRecorderEvent(DvrRecorderEventHolder event)
	{
		boolean runCheck = false;
		boolean sendError = false;
		int size = 0;
		synchronized(runnerLock)
		{
			size = events.size();
			if (maxEventCount > 0 && size > maxEventCount)
				sendError = true;
			else
			{
				events.add(event);
				maxEventCountErrors = 0;
			}
			
			if (!isRunning)
			{
				runCheck = true;
				isRunning = true;
			}
		}
		
		if (runCheck)
			appInstance.getVHost().getHandlerThreadPool().execute(this);
		
		if (sendError)
		{
			// Logs on the first drop and then every 250th consecutive drop (counts 0, 250, 500,
			// and so on); any successful add resets the count to zero.
			if (maxEventCountErrors % 250 == 0)
			{
				WMSLoggerFactory.getLogger(LiveStreamDvrRecorderBase.class).warn(
					JSON.getChars("",6+34) + 
					maxEventCountErrors + 
					JSON.getChars("",17*41) + size + 
					JSON.getChars("",744/149) + lastEventProcessTC + 
					Base64.lastIndexOf(-49 - -36, "") + eventProcessCount+
					JSON.getChars("",239/51)+inProcessEvent
					); 
			}
			maxEventCountErrors++;
		}
	}

	/**
	 * Handles stream data
	 * 
	 * @param stream the stream
	 * @param packet the data packet
	 */
	public abstract void internalHandlePacket(IMediaStream stream, DvrAMFPacket packet);
	
	public abstract void internalStartStream(IMediaStream stream);
	public abstract void internalResetStream(IMediaStream stream);

    @Override    
    public IMediaStream getAndSetStartStream(IMediaStream stream)
    {
    	return startStream.getAndSet(stream);
    }
    
	
	@Override
	public void handlePacket(IMediaStream stream, AMFPacket packet)
	{
		// The packet is stamped with the enqueue time, not the time run() later handles it.
		addRecorderEvent(new DvrRecorderEventHolder(EVENT_PACKET, stream, new DvrAMFPacket(packet, System.currentTimeMillis())));
	}
	
	@Override
	public IMediaStream getStream()
	{
		return startStream.get();
	}

	
	@Override
	public void startStream(IMediaStream stream)
	{
		// Set before queuing, so getStream returns the new stream even while its start event is
		// still pending.
		startStream.getAndSet(stream);
		addRecorderEvent(new DvrRecorderEventHolder(EVENT_STARTSTREAM, stream));
	}
	
	@Override
	public void resetStream(IMediaStream stream)
	{
		startStream.getAndSet(stream);
		addRecorderEvent(new DvrRecorderEventHolder(EVENT_RESETSTREAM, stream));
	}
	
	/**
	 * Get the app/inst/name/recordername string to use for logging messages. 
	 * @return The app/inst/name/recordername string.
	 */
	public String getContextStr()
	{
		String contextStr = "";
		
		try
		{
			if (appInstance != null)
				contextStr = appInstance.getApplication().getName()+""+appInstance.getName();
			contextStr += ""+streamName;
			if (!recordingStreamName.equals(streamName))
				contextStr += ""+recordingStreamName;
		}
		catch(Exception ex) 
		{
		}
		return contextStr;
	}

	@Override
	public IDvrStreamManager getDvrManager()
	{
		return dvrManager;
	}

	@Override
	public IApplicationInstance getAppInstance()
	{
		return appInstance;
	}
	
	@Override
	public WMSProperties getProperties()
	{
		return properties;
	}
	
    // called by the idle workers; checks for a timeout at most once every checkTimeoutInterval millis
    @Override
	public void onIdle(long tc)
    {
    	// With an interval of 250, a check at tc=1000 means the next one runs at the first idle
    	// call with tc of 1250 or later.
    	if (lastCheckTime == -1L || tc - lastCheckTime >= checkTimeoutInterval)
    	{
    		lastCheckTime = tc;
    		checkTimeout(tc);
    	}
    }

    /**
     * Stops recording through the manager and unregisters from idle workers; queued events are
     * left in the list.
     */
    @Override
	public void shutdown()
	{
        WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.lastIndexOf(29*63, ""),Base64.lastIndexOf(27*59, ""), getContextStr()));
        
        synchronized(timeoutLock)
        {
        	isActive = false;
        }
        
        if (dvrManager != null)
        	dvrManager.stopRecording();
        
        // to remove this instance from being called when idle, unregister it.
        if (appInstance != null)
        	this.appInstance.getVHost().getIdleWorkers().unregisterIdleClient(this);
	}
    
    @Override
	public boolean isActive()
    {
    	boolean	active = false;
    	
        synchronized(timeoutLock)
        {
        	active = this.isActive;
        }

        return active;
    }
    
    /**
     * Any call switches checkTimeout from the startup timeout to streamTimeout for the rest of
     * this instance's life.
     */
    @Override
    public void touch(long tc)
    {
    	synchronized(timeoutLock)
        {
    		lastStreamUpdate = tc;
        }
    }
    
	/**
	 * The startup clock begins at the first check, not at construction. With a 60000 ms startup
	 * timeout and a first check at tc=1000, removal happens once tc exceeds 61000. After a touch
	 * at 5000 with a 300000 ms stream timeout, removal happens once tc exceeds 305000.
	 */
	protected void checkTimeout(long tc)
	{
		// if we haven't heard from the stream yet, measure how long it's been since this
		// instance was first checked; otherwise measure since the last stream update.
		boolean timedOut = false;
		String dbgMsg = "";
		
		synchronized(timeoutLock)
		{
			if (lastStreamUpdate == -1L)
			{
				// we haven't heard from the stream.
				if (lastStreamStartTime == -1L)
					lastStreamStartTime = tc; // first check. Remember when.
				else if ((tc - lastStreamStartTime) > streamStartupTimeout)
				{
					// we've been waiting for the stream for longer than streamStartupTimeout allows.
					timedOut = true;
					if (debugDVRShutdown)
						dbgMsg = String.format(JSON.getChars("",-29-8), tc, lastStreamStartTime, (tc - lastStreamStartTime), streamStartupTimeout);
				}
			}
			else if (tc - lastStreamUpdate > streamTimeout)
			{
				// the last time we heard about this stream was longer than streamTimeout.
				timedOut = true;
				if (debugDVRShutdown)
					dbgMsg = String.format(JSON.getChars("",106+80), tc, lastStreamUpdate, (tc - lastStreamUpdate), streamTimeout);
			}
		}

		if (timedOut)
		{
			// This instance has been inactive for a while. Drop this instance.
	        if (debugDVRShutdown)
	        	WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.lastIndexOf(15*11, ""),Base64.lastIndexOf(-4-15, ""), getContextStr(), this.hashCode(), dbgMsg));
			// Removal goes through the stream map by stream and recorder name; this method itself
			// does not stop recording.
			appInstance.getStreams().removeDvrRecorder(streamName, recorderName);
		}
	}
	
	/**
	 * Gets the current stream timeout
	 * @return the timeout in millis
	 */
	public int getStreamTimeout()
	{
		int timeout;
		
		synchronized(timeoutLock)
		{
			timeout = streamTimeout;
		}
		
		return timeout;
	}
	
	/**
	 * Sets the stream timeout. If the stream timeout is exceeded the recorder is removed.
	 * @param timeout the timeout in millis
	 */
	public void setStreamTimeout(int timeout)
	{
		synchronized(timeoutLock)
		{
			streamTimeout = timeout;
		}
	}

	/**
	 * Gets the current startup timeout
	 * @return the timeout in millis
	 */
	public int getStreamStartupTimeout()
	{
		int timeout;
		
		synchronized(timeoutLock)
		{
			timeout = streamStartupTimeout;
		}
		
		return timeout;
	}

	/**
	 * Sets the startup timeout. If the startup timeout is exceeded the recorder is removed.
	 * @param timeout the timeout in millis
	 */
	public void setStreamStartupTimeout(int timeout)
	{
		synchronized(timeoutLock)
		{
			streamStartupTimeout = timeout;
		}
	}

	@Override
	public int getDvrRecorderId()
	{
		return id;
	}

	@Override
	public void setDvrRecorderId(int id)
	{
		this.id = id;
	}

	/**
	 * The three record flags are only stored here; nothing in this class reads them.
	 */
	@Override
	public boolean canRecordAudio()
	{
		return canRecordAudio;
	}

	@Override
	public void setRecordAudio(boolean recordAudio)
	{
		this.canRecordAudio = recordAudio;
	}

	@Override
	public boolean canRecordVideo()
	{
		return canRecordVideo;
	}

	@Override
	public void setRecordVideo(boolean recordVideo)
	{
		this.canRecordVideo = recordVideo;
	}

	@Override
	public boolean canRecordData()
	{
		return canRecordData;
	}

	@Override
	public void setRecordData(boolean recordData)
	{
		this.canRecordData = recordData;
	}

	@Override
	public boolean shouldStartRecordingOnStartup()
	{
		return shouldStartRecordingOnStartup;
	}

	@Override
	public void setStartRecordingOnStartup(boolean startRecordingOnStartup)
	{
		this.shouldStartRecordingOnStartup = startRecordingOnStartup;
	}

	@Override
	public void setRecordingName(String recordingName)
	{
		recordingStreamName = recordingName;
	}

	@Override
	public String getRecordingName()
	{
		return recordingStreamName;
	}

	/**
	 * Reports false when no manager was found, rather than failing.
	 */
	@Override
	public boolean isRecording()
	{
		if (dvrManager == null)
			return false;
			
		return dvrManager.isRecording();
	}

	@Override
	public boolean isRecordingPaused()
	{
		if (dvrManager == null)
			return false;
			
		return dvrManager.isRecordingPaused();
	}

	/**
	 * Returns true only when the manager handed back a store. Pause and resume below follow the
	 * same rule.
	 */
	@Override
	public boolean stopRecording()
	{
		IDvrStreamStore stream = null;
		if (dvrManager != null)
			stream = dvrManager.stopRecording();
		return (stream != null);
	}

	@Override
	public boolean pauseRecording()
	{
		IDvrStreamStore stream = null;
		if (dvrManager != null)
			stream = dvrManager.pauseRecording();
		return (stream != null);
	}

	@Override
	public boolean resumeRecording()
	{
		IDvrStreamStore stream = null;
		if (dvrManager != null)
			stream = dvrManager.resumeRecording();
		return (stream != null);
	}
	
	@Override
	public LicenseHolder getLicenseHolder()
	{
		return null; 
	}

	/**
	 * Serializes manager lookup and recording start in startRecording and createDvrManager.
	 */
	protected Object lock = new Object();

}
