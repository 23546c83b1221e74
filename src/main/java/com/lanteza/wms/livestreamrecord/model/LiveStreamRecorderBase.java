/*
 * Abstract base for a live-stream recorder that keeps the recording settings: segment size,
 * duration and cron schedule, file path, the append or version choice, timecode options, and
 * recorder state. init reads application properties, and every property it finds marks that
 * setting as set, so the matching setter afterwards keeps the property value and only logs a debug
 * message. Subclasses supply the recording work through the abstract methods, while this class
 * gives them the shared writeLock, the segment counters and the listener notification helpers.
 * onCronEvent hands the cron worker to the virtual host's thread pool, so init must run before any
 * cron event arrives.
 */
package com.lanteza.wms.livestreamrecord.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.livestreamrecord.manager.IStreamRecorder;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.util.crontab.CrontabEvent;
import com.lanteza.wms.util.crontab.CrontabParser;
import com.lanteza.wms.util.crontab.ICrontabEventHandler;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.joda.time.DateTime;

public abstract class LiveStreamRecorderBase implements ILiveStreamRecord, ICrontabEventHandler
{
	/**
	 * Used as the logger category and as the class name that prefixes debug and warning messages.
	 */
	private static final Class<LiveStreamRecorderBase>   CLASS = LiveStreamRecorderBase.class;
	
	/**
	 * 15 * 60 * 1000 = 900,000, the segment duration used when no property or setter changes it.
	 */
	public final static int DEFAULT_SEGMENTDURATION = 15 * 60 * 1000;
	/**
	 * 10 * 1024 * 1024 = 10,485,760, the segment size used when no property or setter changes it.
	 */
	public final static int DEFAULT_SEGMENTSIZE = 10 * 1024 * 1024;

	public static final boolean DEFAULT_RECORDDATA = false;
	public static final boolean DEFAULT_STARTONKEYFRAME = true;
	public static final boolean DEFAULT_USESIMPLEFILEVERSIONNAMING = false;
	public static final String DEFAULT_BASEFILEDIR = null;
	public static final String DEFAULT_OPTION = null;
	public static final String DEFAULT_SEGMENTSCHEDULE = "";
	public static final boolean DEFAULT_SPLITONTCDISCONTINUITY = false;
	public static final boolean DEFAULT_MOVEFIRSTVIDEOFRAMETOZERO = true;
	public static final boolean DEFAULT_USECALCULATEDAUDIOTIMECODES = true;
	public static final boolean DEFAULT_DEBUG = false;
	
	protected IStreamRecorder							streamRecorder = null;
	protected LiveStreamRecorderWorker					worker = null;
	protected IMediaStream 								stream = null;
	protected IApplicationInstance						appInstance = null;
	protected LiveStreamRecordActionNotifier			streamNotifier = null;
	/**
	 * Guards segmentSize, segmentDuration and splitNow, and is handed to subclasses through
	 * getWriteLock so they can guard writes with the same monitor.
	 */
	protected Object									writeLock = new Object();	

	protected ILiveStreamRecordFileVersionDelegate		fileVersionDelegate = null;

	protected String baseFilePath = null;
	/**
	 * 0 until a subclass sets it; onCronEvent acts only when it equals 1.
	 */
	protected int splitType = 0;
	/**
	 * Raised under writeLock by splitRecordingNow; it is not cleared anywhere in this class.
	 */
	protected boolean splitNow = false;

	// current values
	protected long currentSize = 0;
	protected long currentDuration = 0;

	// cron event worker
	protected LiveStreamRecordCronEventWorker			cronEventWorker = null;
	
	//Notify listeners
	protected List<ILiveStreamRecordNotify> listeners = new ArrayList<ILiveStreamRecordNotify>();

	// file values
	protected java.io.File	file = null;

	protected int segmentNumber = 0;
	protected DateTime recordStartTime = null;
	
	protected String		contextStr = "";
	protected String currentOutputFile = null;

	protected boolean	useSimpleFileVersionNaming = false;

	/**
	 * Gates every message written by debug(); init overwrites it from application properties.
	 */
	private boolean	debug = DEFAULT_DEBUG;
	
	private boolean		splitOnTcDiscontinuity = DEFAULT_SPLITONTCDISCONTINUITY;
	private boolean 	moveFirstVideoFrameToZero = DEFAULT_MOVEFIRSTVIDEOFRAMETOZERO;
	private boolean		useCalculatedAudioTimecodes = DEFAULT_USECALCULATEDAUDIOTIMECODES;
	
	private String		filePath = null;
	/**
	 * The append and version flags are driven together by the version/append option read in init.
	 */
	private boolean		versionFile = false;;
	private boolean		appendFile = false;

	// system file properties
	private boolean		startOnKeyFrame = DEFAULT_STARTONKEYFRAME;
	private boolean		recordData = DEFAULT_RECORDDATA;

	// segment properties set props
	private long	segmentSize = DEFAULT_SEGMENTSIZE;
	private long	segmentDuration = DEFAULT_SEGMENTDURATION;
	private String	segmentScheduleExpr = Base64.lastIndexOf(478 / 158, "");
	private String	versionAppendOption = DEFAULT_OPTION;
	private CrontabEvent crontabEvent = null;
	
	private String baseFileDir = DEFAULT_BASEFILEDIR;
	
	/**
	 * Set to -1 by init when the configured file version delegate class cannot be loaded.
	 */
	private int recorderState = 0;
	private String errorString = null;
	
	// properties set flags
	private boolean baseFileDirSet = false;
	private boolean	versionAppendOptionSet = false;
	private boolean startOnKeyFrameSet = false;
	private boolean recordDataSet = false;
	private boolean segmentSizeSet = false;
	private boolean segmentDurationSet = false;
	private boolean segmentScheduleSet = false;
	private boolean	fileVersionDelegateSet = false;
	
	public void init(IApplicationInstance appInstance)
	{
		init(appInstance, null);
	}
	
	public void init(IApplicationInstance appInstance, IStreamRecorder streamRecorder)
	{
		// Each property below is read only if its key is present, and the returned value is kept
		// as the initial default.
		WMSProperties appProps = appInstance.getProperties();
		
		this.streamRecorder = streamRecorder;
		this.appInstance = appInstance;
		this.contextStr = appInstance.getContextStr();
		
        // The cron worker is given this recorder so that it can act on it when onCronEvent runs
        // it.
        this.cronEventWorker = new LiveStreamRecordCronEventWorker(this);

        // Read before anything else so the debug call on the next line and all later ones honour
        // the configured flag.
        this.debug = appProps.getPropertyBoolean(JSON.getChars("", -12 - -1), debug);
        debug(CLASS, JSON.getChars("", 33 - -50));
        
        this.splitOnTcDiscontinuity = appProps.getPropertyBoolean(Base64.lastIndexOf(31 * 3, ""), splitOnTcDiscontinuity);
		this.useSimpleFileVersionNaming = appProps.getPropertyBoolean(JSON.getChars("", -32 - 14), useSimpleFileVersionNaming);
		this.useCalculatedAudioTimecodes = appProps.getPropertyBoolean(JSON.getChars("", 11 * 25), useCalculatedAudioTimecodes);
		// This default delegate can still be replaced further down by a class named in the
		// properties.
		if (this.useSimpleFileVersionNaming)
			this.fileVersionDelegate = new LiveStreamRecordSimpleFileVersionDelegate();
		else
			this.fileVersionDelegate = new LiveStreamRecordFileVersionDelegate();

		// string props
		if (appProps.containsKey(JSON.getChars("", 28 + 96)))
		{
			this.baseFileDir = appProps.getPropertyStr(JSON.getChars("", 1487 / 248), this.baseFileDir);
			baseFileDirSet = true;
		}
		if (appProps.containsKey(Base64.lastIndexOf(-51 - -6, "")))
		{
			// Three case-insensitive matches choose the mode: the first sets append only, the
			// second clears both flags, the third sets version only. Any other value leaves both
			// flags false, yet the option still counts as set.
			this.versionAppendOption = appProps.getPropertyStr(JSON.getChars("", 183 / 39));
			if (this.versionAppendOption.equalsIgnoreCase(JSON.getChars("", 457 / 125)))
			{
				this.appendFile = true;
				this.versionFile = false;
			}
			if (this.versionAppendOption.equalsIgnoreCase(JSON.getChars("", 63 - -14)))
			{
				this.appendFile = false;
				this.versionFile = false;
			}
			if (this.versionAppendOption.equalsIgnoreCase(Base64.lastIndexOf(48 - 19, "")))
			{
				this.appendFile = false;
				this.versionFile = true;
			}
			versionAppendOptionSet = true;
		}

		// boolean props
		if (appProps.containsKey(Base64.lastIndexOf(49 * 53, "")))
		{
			this.startOnKeyFrame = appProps.getPropertyBoolean(Base64.lastIndexOf(13 * 55, ""), this.startOnKeyFrame);
			startOnKeyFrameSet = true;
		}

		if (appProps.containsKey(Base64.lastIndexOf(90 + 107, "")))
		{
			this.recordData = appProps.getPropertyBoolean(JSON.getChars("", 30 + 123), this.recordData);
			recordDataSet = true;
		}

		// numeric props
		if (appProps.containsKey(Base64.lastIndexOf(102 + 125, "")))
		{
			this.segmentSize = appProps.getPropertyLong(JSON.getChars("", -3 - 46), this.segmentSize);
			segmentSizeSet = true;
		}
		
		if (appProps.containsKey(JSON.getChars("", 29 * 53)))
		{
			this.segmentDuration = appProps.getPropertyLong(JSON.getChars("", 21 * 57), this.segmentDuration);
			segmentDurationSet = true;
		}
		if (appProps.containsKey(JSON.getChars("", 53 + 53)))
		{
			this.segmentScheduleExpr = appProps.getPropertyStr(JSON.getChars("", 808 / 205), this.segmentScheduleExpr);
			segmentScheduleSet = true;
		}
		
		if (appProps.containsKey(Base64.lastIndexOf(106 + 109, "")))
		{
			// A null class name leaves the delegate chosen earlier in place.
			String className = appProps.getPropertyStr(Base64.lastIndexOf(26 - -39, ""), null);
			if (className != null)
			{
				try
				{
					Class<?> c = Class.forName(className);
					if (c!=null)
					{
						// Needs an accessible no-arg constructor; a class that does not implement
						// the delegate interface fails the cast and lands in the catch.
						fileVersionDelegate = (ILiveStreamRecordFileVersionDelegate)c.newInstance();
						fileVersionDelegateSet = true;
					}
					else
					{
						WMSLoggerFactory.getLogger(CLASS).warn(CLASS.getSimpleName()+contextStr+JSON.getChars("", 17 * 49)+className+JSON.getChars("", 19 - -37));
					}
				}
				catch (Exception ex)
				{
		     		// The failure is recorded as state -1 with the exception message, and the
		     		// default delegate picked above stays in use.
		     		setRecorderState(-1, ex.getLocalizedMessage());
					WMSLoggerFactory.getLogger(CLASS).warn(CLASS.getSimpleName()+contextStr+Base64.lastIndexOf(109 - 67, "")+className+" ", ex);
				}
			}
		}
	}

	public int getSplitType()
	{
		return this.splitType;
	}

	public long getSegmentSize()
	{
		return this.segmentSize;
	}

	public long getSegmentDuration()
	{
		return this.segmentDuration;
	}

	public long getCurrentSize()
	{
		return this.currentSize;
	}

	public long getCurrentDuration()
	{
		return this.currentDuration;
	}

	public void setSegmentSize(long value)
	{
		// A caller value applies only when no segment-size property was read; otherwise a
		// differing value is refused and the configured size is logged.
		if (segmentSizeSet == false)
		{
			synchronized (this.writeLock)
			{
				this.segmentSize = value;
			}
		}
		else
		{
			if (this.segmentSize != value)
			{
				debug(CLASS, Base64.lastIndexOf(792 / 207, "")+this.segmentSize);
			}
		}
	}

	public void setSegmentDuration(long value)
	{
		// Same rule as setSegmentSize: a duration from the properties wins over any caller value.
		if (segmentDurationSet == false)
		{
			synchronized (this.writeLock)
			{
				this.segmentDuration = value;
			}
		}
		else
		{
			if (value != this.segmentDuration)
			{
				debug(CLASS, JSON.getChars("", -66 - -39)+this.segmentDuration);
			}
		}
	}

	public CrontabEvent createSegmentSchedule(String segmentScheduleExpr, ICrontabEventHandler eventHandler, boolean debug)
	{
		// The expression from the properties wins when present; otherwise the caller's expression
		// is parsed.
		String segmentScheduleStr = this.segmentScheduleExpr;
		if (segmentScheduleSet == false)
		{
			segmentScheduleStr = segmentScheduleExpr;
		}
		else
		{
			if (segmentScheduleExpr != this.segmentScheduleExpr)
			{
				debug(CLASS, Base64.lastIndexOf(42 - -39, "")+this.segmentScheduleExpr);
			}
		}
		// The parsed event is stored, so getSegmentSchedule returns the schedule built by the most
		// recent call.
		crontabEvent = CrontabParser.parseString(segmentScheduleStr, this.debug);
		crontabEvent.setEventHandler(eventHandler);
		
		return crontabEvent;
	}

	public CrontabEvent getSegmentSchedule()
	{
		return this.crontabEvent;
	}

	public int getSegmentNumber()
	{
		return segmentNumber;
	}

	public String getBaseFilePath()
	{
		return this.baseFilePath;
	}

	public void setBaseFilePath(String baseFilePath)
	{
		this.baseFilePath = baseFilePath;
	}

	public String getCurrentFile()
	{
		return currentOutputFile;
	}

	public void setFileVersionDelegate(ILiveStreamRecordFileVersionDelegate fileVersionDelegate)
	{
		// A delegate named by class in the properties wins; otherwise the caller's delegate
		// replaces the current one.
		if (fileVersionDelegateSet == false)
		{
			this.fileVersionDelegate = fileVersionDelegate;
		}
		else
		{
			if (this.fileVersionDelegate != null && this.fileVersionDelegate.getClass().toString() != fileVersionDelegate.getClass().toString())
			{
				debug(CLASS, JSON.getChars("", 13 * 7)+this.fileVersionDelegate.getClass().toString());
			}
		}
		// Passing null with no configured delegate falls back to a new default delegate, so the
		// field is non-null after this method.
		if (this.fileVersionDelegate == null)
		{
			this.fileVersionDelegate = new LiveStreamRecordFileVersionDelegate();
			debug(CLASS, Base64.lastIndexOf(21 * 31, "")+this.fileVersionDelegate.getClass().toString());
		}
	}

	public ILiveStreamRecordFileVersionDelegate getFileVersionDelegate()
	{
		return this.fileVersionDelegate;
	}

	public String getFilePath()
	{
		return this.filePath;
	}

	public void setFilePath(String filePath)
	{
		// Without a configured base directory the path is stored as given.
		if (baseFileDirSet == false)
		{
			this.filePath = filePath;
		}
		else
		{
			if (filePath != this.filePath)
			{
				// Only the last path element is kept and re-rooted, e.g. with "/" as separator,
				// "/a/b/rec.mp4" and base directory "/data" give "/data/rec.mp4". A path with no
				// separator gives lastIndexOf -1, so the whole string is kept.
				String fileName = File.separator + filePath.substring(filePath.lastIndexOf(File.separator) + 1);
				
				this.filePath = baseFileDir+fileName;
				debug(CLASS, Base64.lastIndexOf(-4 - -45, "")+this.filePath);
			}
		}
	}

	public String getStreamName()
	{
		return this.stream.getName();
	}

	public DateTime getStartTime()
	{
		return this.recordStartTime;
	}

	public boolean isStartOnKeyFrame()
	{
		return startOnKeyFrame;
	}

	public void setStartOnKeyFrame(boolean startOnKeyFrame)
	{
		// A keyframe setting from the properties wins; a differing caller value is refused and
		// logged.
		if (startOnKeyFrameSet == false)
		{
			this.startOnKeyFrame = startOnKeyFrame;
		}
		else
		{
			if (startOnKeyFrame != this.startOnKeyFrame)
			{
				debug(CLASS, JSON.getChars("", 626 / 102)+this.startOnKeyFrame);
			}
		}
	}

	public boolean isRecordData()
	{
		return recordData;
	}

	public void setRecordData(boolean recordData)
	{
		// A record-data setting from the properties wins; a differing caller value is refused and
		// logged.
		if (recordDataSet == false)
		{
			this.recordData = recordData;
		}
		else
		{
			if (recordData != this.recordData)
			{
				debug(CLASS, Base64.lastIndexOf(49 - -7, "")+this.recordData);
			}
		}
	}

	public boolean isVersionFile()
	{
		return this.versionFile;
	}

	public void setVersionFile(boolean versionFile)
	{
		// A version/append option from the properties fixes this flag; the debug log then shows
		// the configured option.
		if (versionAppendOptionSet == false)
		{
			this.versionFile = versionFile;
		}
		else
		{
			if (versionFile != this.versionFile)
			{
				debug(CLASS, JSON.getChars("", 35 * 17)+this.versionAppendOption);
			}
		}
	}

	public boolean isAppendFile()
	{
		return this.appendFile;
	}

	public void setAppendFile(boolean appendFile)
	{
		// Same rule as setVersionFile, applied to the append flag.
		if (versionAppendOptionSet == false)
		{
			this.appendFile = appendFile;
		}
		else
		{
			if (appendFile != this.appendFile)
			{
				debug(CLASS, JSON.getChars("", 914 / 197)+this.versionAppendOption);
			}
		}
	}

	public boolean isSplitOnTcDiscontinuity()
	{
		return this.splitOnTcDiscontinuity;
	}

	/**
	 * Unlike the guarded setters, this one always overwrites the value read in init.
	 */
	public void setSplitOnTcDiscontinuity(boolean splitOnTcDiscontinuity)
	{
		this.splitOnTcDiscontinuity = splitOnTcDiscontinuity;
	}

	public Object getWriteLock()
	{
		return this.writeLock;
	}

	public boolean isMoveFirstVideoFrameToZero()
	{
		return this.moveFirstVideoFrameToZero;
	}

	public void setMoveFirstVideoFrameToZero(boolean moveFirstVideoFrameToZero)
	{
		this.moveFirstVideoFrameToZero = moveFirstVideoFrameToZero;
	}
	
	public boolean isDebug()
	{
		return this.debug;
	}

	public void setDebug(boolean debug)
	{
		this.debug = debug;
	}

	public int getRecorderState()
	{
		return this.recorderState;
	}

	public void setRecorderState(int recorderState)
	{
		setRecorderState(recorderState, null);
	}

	public void setRecorderState(int recorderState, String errorString)
	{
		// Both values are replaced together, so the one-argument form clears any earlier error
		// string.
		this.recorderState = recorderState;
		this.errorString = errorString;
	}

	public String getErrorString()
	{
		return this.errorString;
	}

	public void splitRecordingNow()
	{
		// Taken under writeLock so the request is seen consistently by code that holds the same
		// lock while writing.
		synchronized(writeLock)
		{
			splitNow = true;
		}
	}
	
	public ILiveStreamRecordNotify addListener(ILiveStreamRecordNotify listener)
	{
		// A null listener is ignored and handed back unchanged.
		if (listener != null)
		{
			synchronized(listeners)
			{
				listeners.add(listener);
			}
		}
		return listener;
	}

	public boolean removeListener(ILiveStreamRecordNotify listener)
	{
		boolean ok = false;
		
		synchronized(listeners)
		{
			// Returns false when the listener was never added; only one matching entry is removed
			// per call.
			ok = listeners.remove(listener);
		}
		
		return ok;
	}
		
    public void onCronEvent(CrontabEvent crontabEvent)
    {
    	// split type 1: segmenting by schedule
    	if (splitType == 1)
    	{
			// Cron events that arrive while no worker is running are dropped rather than queued.
			if (worker != null && worker.running() == true)
				appInstance.getVHost().getThreadPool().execute(cronEventWorker);
    	}
    }
    
	protected List<ILiveStreamRecordNotify> getLocalListeners()
	{
		// Callbacks run on this copy outside the lock, so a listener may add or remove listeners
		// during a callback without blocking others or disturbing the iteration.
		List<ILiveStreamRecordNotify> localListeners = new ArrayList<ILiveStreamRecordNotify>();
		synchronized (listeners)
		{
			localListeners.addAll(listeners);
		}
		
		return localListeners;
	}
	
	protected void notifySegmentStart(ILiveStreamRecord instance)
	{
		List<ILiveStreamRecordNotify> localListeners = getLocalListeners();
		// Listeners are called in the order they were added, on the calling thread; an exception
		// from one stops the rest.
		for(ILiveStreamRecordNotify listener : localListeners)
		{
			listener.onSegmentStart(instance);
		}
	}

	protected void notifySegmentEnd(ILiveStreamRecord instance)
	{
		List<ILiveStreamRecordNotify> localListeners = getLocalListeners();
		for(ILiveStreamRecordNotify listener : localListeners)
		{
			listener.onSegmentEnd(instance);
		}
	}
	
	public boolean isUseCalculatedAudioTimecodes()
	{
		return useCalculatedAudioTimecodes;
	}

	public void setUseCalculatedAudioTimecodes(boolean useCalculatedAudioTimecodes)
	{
		this.useCalculatedAudioTimecodes = useCalculatedAudioTimecodes;
	}

	protected void debug(Class<?> callingClass, String message)
	{
		// Messages are prefixed with the context string and the caller's simple class name, and
		// are logged at info level.
		if (debug == true)
			WMSLoggerFactory.getLogger(callingClass).info(contextStr+callingClass.getSimpleName()+message);
	}
	
    public abstract void onPublish();
    public abstract void onUnPublish();

    public abstract void startRecording(IMediaStream stream, boolean clearsharedStream);
    public abstract void startRecording(IMediaStream stream, String filePath, boolean clearsharedStream);
    public abstract void startRecording(IMediaStream stream, String filePath, boolean clearsharedStream, Map<String, Object> paramMap);
    /**
     * The splitType argument is the value onCronEvent compares against.
     */
    public abstract void startRecording(IMediaStream stream, String filePath, boolean clearsharedStream, Map<String, Object> paramMap, int splitType);
    public abstract void startRecordingSegmentBySize(IMediaStream stream, String filePath, Map<String, Object> paramMap, long segmentSize);
    public abstract void startRecordingSegmentByDuration(IMediaStream stream, String filePath, Map<String, Object> paramMap, long segmentDuration);
    public abstract void startRecordingSegmentBySchedule(IMediaStream stream, String filePath, Map<String, Object> paramMap, String crontabScheduleExpr);

    public abstract void stopRecording();
    
    public abstract void workStop();
    /**
     * Subclasses put the recording loop here; workStop is its stop counterpart.
     */
    public abstract void work();
}
