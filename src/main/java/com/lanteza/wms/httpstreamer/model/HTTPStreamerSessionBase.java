/*
 * Abstract base holding the per-client state of an HTTP streaming session: request details,
 * timeout bookkeeping, play-logging flags, stream-domain strings, per-stream file info, redirect
 * settings and transcoder VOD index references. The single monitor `lock` guards the timeout,
 * active, validated, play-logged, user-header and file-info state, while streamNamePartMap and
 * streamDomainStrSet are each synchronized on themselves. Request fields are filled by
 * extractHTTPRequestInfo, activity is tracked through touch and isTimeout, and teardown runs
 * through shutdown (repeater locks, transcoder, play log, stream close and stream-map removal) and
 * shutdownLocked (adapter and application-instance removal). updateLoggingValues and
 * clearLoggingValues bracket logger calls by setting and then removing global log values.
 */
package com.lanteza.wms.httpstreamer.model;

import com.lanteza.util.Base64;
import com.lanteza.util.ElapsedTimer;
import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.util.JSON;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.ConnectionHolder;
import com.lanteza.wms.http.IHTTPRequest;
import com.lanteza.wms.http.IHTTPResponse;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.transcoder.vod.TranscoderVODSession;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostWorkerThread;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.lang.time.FastDateFormat;

/**
 * Fields are protected, so subclasses can read and write them directly; only the accessors shown
 * here take `lock` or the collection monitors.
 */
public abstract class HTTPStreamerSessionBase implements IHTTPStreamerSession
{

	public static final String DATEFORMAT = "";
	/**
	 * Built once per session from a pattern returned by Base64.lastIndexOf, in the GMT zone with
	 * the US locale; getHTTPDate formats the current time with it.
	 */
	protected FastDateFormat fastDateFormat = FastDateFormat.getInstance(
			Base64.lastIndexOf(25 * 23, ""),
			SystemUtils.gmtTimeZone, Locale.US);

	/**
	 * Private, so subclasses change it only through setValidated; both accessors read and write it
	 * under lock.
	 */
	private boolean validated = false;

	protected String sessionId = null;
	protected int sessionType = 0;
	protected int sessionProtocol = -1;

	protected IVHost vhost = null;
	protected IApplicationInstance appInstance = null;

	/**
	 * isTimeout reports expiry only while this is true; it is false at construction, so a session
	 * never times out until setTimeoutSession(true) is called.
	 */
	protected boolean timeoutSession = false;
	/**
	 * Compared against differences of the cts values passed to touch and isTimeout, so it must use
	 * the same time unit as those callers.
	 */
	protected int sessionTimeout = 20000;
	/**
	 * A value of -1 means touch has not been called yet, which makes isTimeout measure idle time
	 * from firstCheck instead.
	 */
	protected long lastRequest = -1;
	/**
	 * Set by the first isTimeout call and never reset afterwards; -1 only before that first call.
	 */
	protected long firstCheck = -1;
	/**
	 * Monitor shared by the synchronized accessors below; shutdown and shutdownLocked hold it only
	 * long enough to copy stream and appInstance, then work outside it.
	 */
	protected Object lock = new Object();
	/**
	 * True at construction; shutdownLocked clears it before notifying the adapter.
	 */
	protected boolean isActive = true;

	/**
	 * Toggled by rejectSession, acceptSession and setAcceptSession without taking lock.
	 */
	protected boolean acceptSession = true;
	
	protected IMediaStream stream = null;
	
	protected boolean isPlayLogged = false;
	/**
	 * Baseline for addIOPerformance; addIOPerformance2 keeps its own baseline, so the two methods
	 * can report deltas into different counters without either one consuming the other's progress.
	 */
	protected IOPerformanceCounter totalIOPerformanceLast = new IOPerformanceCounter();
	protected IOPerformanceCounter totalIOPerformance2Last = new IOPerformanceCounter();
	protected ConnectionHolder connectionHolder = new ConnectionHolder(null);

	protected IHTTPStreamerAdapter httpStreamerAdapter = null;

	protected String liveStreamingPacketizer = null;
	protected String ipAddress = null;
	
	/**
	 * Keyed by stream extension and synchronized on the map itself rather than on lock.
	 */
	protected Map<String, HTTPStreamerStreamNameParts> streamNamePartMap = new HashMap<String, HTTPStreamerStreamNameParts>();
	protected String streamName = null;
	protected String streamExt = null;
	protected String serverIp = null;
	protected int serverPort = 80;
	protected String userAgent = null;
	protected String uri = null;
	protected String referrer = null;
	protected String queryStr = null;
	protected String userQueryStr = null;
	/**
	 * Headers copied onto every response that passes through addUserHTTPHeaders, including
	 * redirects; guarded by lock.
	 */
	protected Map<String, String> userHTTPHeaders = new HashMap<String, String>();

	protected String cookieStr = null;
	/**
	 * Filled by extractHTTPRequestInfo through putAll, so repeated calls overwrite matching keys
	 * and keep older ones; accessed without any lock.
	 */
	protected Map<String, String> httpHeaders = new HashMap<String, String>();
	
	/**
	 * Records the repeater streams locked through lockRepeaterStreams; shutdown releases them via
	 * unlockMediaCasterStreams.
	 */
	protected HTTPStreamerMediaCasterStreamLock mediaCasterStreamLock = new HTTPStreamerMediaCasterStreamLock();
	
	protected long streamPosition = 0;
	protected IOPerformanceCounter ioPerformanceCounter = new IOPerformanceCounter();
	
	/**
	 * Synchronized on the set itself; order of iteration is the HashSet's, not insertion order.
	 */
	protected Set<String> streamDomainStrSet = new HashSet<String>();
	
	protected WMSProperties properties = new WMSProperties();
	
	protected ElapsedTimer elapsedTime = new ElapsedTimer();
	
	/**
	 * Keyed by stream name and guarded by lock; updateLoggingValues reads the entry for the
	 * current streamName.
	 */
	protected Map<String, HTTPStreamerFileInfo> fileInfoMap = new HashMap<String, HTTPStreamerFileInfo>();

	protected long playStart = 0;
	protected long playDuration = -1;
	protected long playSeek = 0;
	
	protected String vodTranscodeNGRP = null;
	
	protected boolean redirectSession = false;
	/**
	 * Used when redirectSession(String) is called without a code or setRedirectSessionCode was
	 * never called.
	 */
	protected int redirectSessionCode = 302;
	protected String redirectSessionURL = null;
	/**
	 * doSessionRedirect writes these bytes to the response after the status code; null means no
	 * body is written.
	 */
	protected byte[] redirectSessionBody = null;
	protected String redirectSessionContentType = null;
	
	protected TranscoderVODSession transcoderVODSession = null;
	protected List<String> transcoderVODIndexDestinationsOrder = new ArrayList<String>();
	/**
	 * Read by getTranscoderVODIndex(String) while holding the transcoder session's lock, not this
	 * session's lock.
	 */
	protected Map<String,IHTTPStreamerTranscoderVODDestinationIndex> transcoderVODIndexDestinationsMap = new HashMap<String,IHTTPStreamerTranscoderVODDestinationIndex>();
	protected IHTTPStreamerTranscoderVODIndex transcoderVODIndex = null;

	private DvrSessionInfo dvrSessionInfo;

	protected boolean isHTTPOrigin = false;
	
	/**
	 * Starts true; getAndClearNotifyCreate atomically swaps it to false, so exactly one caller
	 * ever receives true.
	 */
	protected AtomicBoolean notifyCreate = new AtomicBoolean(true);
	
	/**
	 * Joins the vhost name, the application context string and the client id in that order;
	 * addStreamDomainStrs builds its set entries with this method.
	 */
	public String getStreamDomainStr(IApplicationInstance appInstance, String clientId)
	{
		return appInstance.getVHost().getName() + "" + appInstance.getContextStr() + "" + clientId;
	}

	@Override
	public void lockRepeaterStreams(List<String> vhostNameList, String appName, String appInstanceName, String streamName)
	{
		// Passes this session's current appInstance along with the caller's names so the lock
		// holder can later release against the same instance.
		mediaCasterStreamLock.lockRepeaterStreams(vhostNameList, appInstance, appName, appInstanceName, streamName);
	}

	/**
	 * Called only from shutdown, which catches and logs anything it throws.
	 */
	private final void unlockMediaCasterStreams()
	{
		mediaCasterStreamLock.unlockRepeaterStreams(appInstance);
	}

	
	@Override
	public ConnectionHolder getConnectionHolder()
	{
		return connectionHolder;
	}

	@Override
	public Object getLock()
	{
		return lock;
	}

	@Override
	public String getSessionId()
	{
		return sessionId;
	}

	@Override
	public void setSessionId(String val)
	{
		sessionId = val;
	}

	@Override
	public IVHost getVHost()
	{
		return vhost;
	}

	@Override
	public void setVHost(IVHost vhost)
	{
		this.vhost = vhost;
	}

	@Override
	public void touch(long cts)
	{
		// Written under lock so isTimeout, which reads lastRequest under the same lock, sees the
		// latest value.
		synchronized (lock)
		{
			lastRequest = cts;
		}
	}

	@Override
	public long getLastRequest()
	{
		return lastRequest;
	}

	/**
	 * With timeoutSession true and sessionTimeout 20000: if touch(1000) was the last call,
	 * isTimeout(21000) gives 21000-1000=20000, not greater, so false; isTimeout(21001) gives
	 * 20001, so true. If touch was never called and the first isTimeout ran at 5000, a later call
	 * at 25001 returns true. The comparison is strict, so a difference equal to sessionTimeout
	 * never expires.
	 */
	@Override
	public boolean isTimeout(long cts)
	{
		boolean ret = false;
		synchronized (lock)
		{
			// Recorded even when timeoutSession is false, so a never-touched session's idle window
			// starts at the first check, not at construction or at the moment timeouts are
			// enabled.
			if (firstCheck == -1)
				firstCheck = cts;

			if (timeoutSession)
			{
				if (lastRequest >= 0)
				{
					if ((cts - lastRequest) > sessionTimeout)
						ret = true;
				}
				else
				{
					if ((cts - firstCheck) > sessionTimeout)
						ret = true;
				}
			}
		}
		return ret;
	}

	@Override
	public void setActive(boolean isActive)
	{
		synchronized (lock)
		{
			this.isActive = isActive;
		}
	}

	@Override
	public boolean isActive()
	{
		boolean ret = false;
		synchronized (lock)
		{
			ret = isActive;
		}
		return ret;
	}

	/**
	 * Binds the application instance only when the current thread is a VHostWorkerThread; on any
	 * other thread this does nothing.
	 */
	public void setThreadContext(IApplicationInstance appInstance)
	{
		if (Thread.currentThread() instanceof VHostWorkerThread)
		{
			VHostWorkerThread vwt = (VHostWorkerThread) Thread.currentThread();
			vwt.setAppInstance(appInstance);
		}
	}

	/**
	 * Copies appInstance under lock, then works outside it. The session is marked inactive before
	 * the adapter is told, and removed from the application instance last. Each step catches and
	 * logs its own exception, so a failing adapter still lets removal run. The adapter is called
	 * even when appInstance is null, receiving null.
	 */
	public void shutdownLocked()
	{
		IApplicationInstance appInstance = null;
		synchronized (lock)
		{
			appInstance = this.appInstance;
		}
		if (appInstance != null)
		{
			setThreadContext(appInstance);
		}

		setActive(false);

		try
		{
			if (httpStreamerAdapter != null)
				httpStreamerAdapter.shutdownSession(appInstance, this);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerSessionBase.class).error(JSON.getChars("", 1222 / 211));
		}

		if (appInstance != null)
		{
			try
			{
				appInstance.removeHTTPStreamerSession(this);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(HTTPStreamerSessionBase.class).error(Base64.lastIndexOf(-28 - 54, ""));
			}
		}
	}

	
	/**
	 * Tears down playback in a fixed order: release repeater locks, shut down the transcoder for
	 * this stream, write the play log entry, detach and close the stream, remove it from the
	 * stream map, then clear its session link. Every step that can throw is wrapped separately so
	 * later steps still run.
	 */
	@Override
	public void shutdown()
	{
		IApplicationInstance appInstance = null;
		IMediaStream stream = null;
		MediaStreamMap streamMap = null;
		TranscoderVODSession transcoderVODSession = null;

		synchronized (lock)
		{
			stream = this.stream;
			appInstance = this.appInstance;
		}
		
		// streamMap and the transcoder session are fetched only when appInstance is set, so
		// without one the transcoder shutdown and stream-map removal are both skipped.
		if (appInstance != null)
		{
			streamMap = appInstance.getStreams();		
			transcoderVODSession = getTranscoderVODSession();
			setThreadContext(appInstance);
		}

		try
		{
			unlockMediaCasterStreams();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerSessionBase.class).error(Base64.lastIndexOf(11 * 19, ""));
		}

		if (stream != null && transcoderVODSession != null)
		{
			try
			{
				transcoderVODSession.shutdown(stream);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(HTTPStreamerSessionBase.class).error(Base64.lastIndexOf(26 - 9, ""));
			}
		}

		try
		{
			// The entry is written only once per played stream: setPlayLogged(false) follows it.
			// updateLoggingValues runs Integer.parseInt on the session id, which throws
			// NumberFormatException for a non-numeric id; the catch below keeps shutdown going in
			// that case.
			if (stream != null && isPlayLogged())
			{
				updateLoggingValues();
				WMSLoggerFactory.getLogger(HTTPStreamerSessionBase.class).info(null, stream, JSON.getChars("", 631 / 134), "", 200, stream.getName());
				clearLoggingValues();
				setPlayLogged(false);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerSessionBase.class).error(Base64.lastIndexOf(672 / 111, ""));
		}

		// The field is cleared under lock before close, so later reads through getStream no longer
		// return the stream being closed.
		synchronized (lock)
		{
			this.stream = null;
		}

		if (stream != null)
		{
			try
			{
				stream.close();
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(HTTPStreamerSessionBase.class).error(Base64.lastIndexOf(1405 / 220, ""));
			}
		}

		if (stream != null)
		{
			if (streamMap != null)
			{
				try
				{
					// Logging values are set around removeStream so log lines it emits carry this
					// session's details, and cleared afterwards.
					updateLoggingValues();
					streamMap.removeStream(stream.getSrc());
					clearLoggingValues();
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(HTTPStreamerSessionBase.class).error(JSON.getChars("", 31 + 98));
				}
			}

			// Runs even without a stream map, so the stream never keeps a link back to this
			// session once shutdown reaches here.
			stream.setHTTPStreamerSession(null);
		}
	}

	@Override
	public IMediaStream getStream()
	{
		return stream;
	}

	@Override
	public void setStream(IMediaStream stream)
	{
		this.stream = stream;
	}

	@Override
	public boolean isTimeoutSession()
	{
		boolean timeoutSession;
		synchronized (lock)
		{
			timeoutSession = this.timeoutSession;
		}
		return timeoutSession;
	}

	@Override
	public void setTimeoutSession(boolean timeoutSession)
	{
		synchronized (lock)
		{
			this.timeoutSession = timeoutSession;
		}
	}

	@Override
	public int getSessionTimeout()
	{
		int sessionTimeout;
		synchronized (lock)
		{
			sessionTimeout = this.sessionTimeout;
		}
		return sessionTimeout;
	}

	@Override
	public void setSessionTimeout(int sessionTimeout)
	{
		synchronized (lock)
		{
			this.sessionTimeout = sessionTimeout;
		}
	}

	@Override
	public boolean isValidated()
	{
		boolean validated;
		synchronized (lock)
		{
			validated = this.validated;
		}
		return validated;
	}

	protected void setValidated(boolean validated)
	{
		synchronized (lock)
		{
			this.validated = validated;
		}
	}

	/**
	 * Test-and-set under lock that returns the previous value: the first caller gets false and the
	 * flag becomes true; every later caller gets true until setPlayLogged(false) resets it.
	 */
	@Override
	public boolean checkAndSetPlayLogged()
	{
		boolean old = false;
		synchronized (lock)
		{
			old = isPlayLogged;
			if (!old)
				isPlayLogged = true;
		}
		return old;
	}

	@Override
	public boolean isPlayLogged()
	{
		boolean ret;
		synchronized (lock)
		{
			ret = isPlayLogged;
		}
		return ret;
	}

	@Override
	public void setPlayLogged(boolean isPlayLogged)
	{
		synchronized (lock)
		{
			this.isPlayLogged = isPlayLogged;
		}
	}

	/**
	 * Takes the stream's cumulative media counter, lets addDifference apply the change since
	 * totalIOPerformanceLast to the caller's counter, then stores the new snapshot as the
	 * baseline. The first call measures against the counter created at construction. Does nothing
	 * while no stream is set.
	 */
	@Override
	public void addIOPerformance(IOPerformanceCounter ioPerformance)
	{
		if (stream != null)
		{
			IOPerformanceCounter totalIOPerformance = stream.getMediaIOPerformance().clone();
			ioPerformance.addDifference(totalIOPerformance, totalIOPerformanceLast);
			totalIOPerformanceLast = totalIOPerformance;
		}
	}

	@Override
	public void addIOPerformance2(IOPerformanceCounter ioPerformance)
	{
		if (stream != null)
		{
			IOPerformanceCounter totalIOPerformance = stream.getMediaIOPerformance().clone();
			ioPerformance.addDifference(totalIOPerformance, totalIOPerformance2Last);
			totalIOPerformance2Last = totalIOPerformance;
		}
	}

	@Override
	public IHTTPStreamerAdapter getHTTPStreamerAdapter()
	{
		return httpStreamerAdapter;
	}

	@Override
	public void setHTTPStreamerAdapter(IHTTPStreamerAdapter adapter)
	{
		httpStreamerAdapter = adapter;
	}

	@Override
	public IApplicationInstance getAppInstance()
	{
		return appInstance;
	}

	@Override
	public void setAppInstance(IApplicationInstance appInstance)
	{
		this.appInstance = appInstance;
	}

	@Override
	public int getSessionType()
	{
		return sessionType;
	}

	@Override
	public void setSessionType(int sessionType)
	{
		this.sessionType = sessionType;
	}

	@Override
	public String getLiveStreamingPacketizer()
	{
		return liveStreamingPacketizer;
	}

	@Override
	public void setLiveStreamingPacketizer(String liveStreamingPacketizer)
	{
		this.liveStreamingPacketizer = liveStreamingPacketizer;
	}

	@Override
	public String getIpAddress()
	{
		return ipAddress;
	}

	@Override
	public void setIpAddress(String val)
	{
		ipAddress = val;
	}

	/**
	 * Throws NumberFormatException if the session id is not a decimal integer, and fails on a null
	 * appInstance or vhost, since it dereferences both. Values are set globally on the logger
	 * factory, so callers pair it with clearLoggingValues after the log call.
	 */
	@Override
	public void updateLoggingValues()
	{
		
		WMSLoggerFactory.putGlobalLogValue(JSON.getChars("", 338 / 68), Integer.valueOf(Integer.parseInt(getSessionId())));
		WMSLoggerFactory.putGlobalLogValue(JSON.getChars("", 651 / 212), getIpAddress());

		WMSLoggerFactory.putGlobalLogValue(Base64.lastIndexOf(41 * 29, ""), "");
		WMSLoggerFactory.putGlobalLogValue(Base64.lastIndexOf(52 - 50, ""), appInstance.getApplication().getName());
		WMSLoggerFactory.putGlobalLogValue(Base64.lastIndexOf(60 - 50, ""), appInstance.getName());
		WMSLoggerFactory.putGlobalLogValue(JSON.getChars("", 434 / 69), getVHost().getName());

		// When the query string is non-empty it is appended to the URI stem; a null or empty query
		// leaves the stem as the bare URI.
		String cs_uriStem = getUri();
		String cs_uriQuery = getQueryStr();
		String cs_query = cs_uriQuery;

		if (cs_uriQuery != null && cs_uriQuery.length() > 0)
			cs_uriStem += "" + cs_uriQuery;

		String cs_referer = getReferrer();
		if (cs_referer == null)
			cs_referer = "";
		cs_referer.replace("", Base64.lastIndexOf(-57 - 17, ""));

		// Base URL built from a prefix, serverIp and serverPort; it is combined with both the stem
		// (URI plus query) and the bare URI below.
		String http_url = Base64.lastIndexOf(11 * 21, "") + serverIp + "" + serverPort + "";

		
		WMSLoggerFactory.putGlobalLogValue(JSON.getChars("", 1546 / 241), http_url + cs_uriStem);
		
		WMSLoggerFactory.putGlobalLogValue(JSON.getChars("", 61 * 59), http_url + getUri());
		
		WMSLoggerFactory.putGlobalLogValue(JSON.getChars("", -44 - 40), http_url + cs_uriStem);
		
		WMSLoggerFactory.putGlobalLogValue(JSON.getChars("", 73 - 7), http_url + getUri());
		
		WMSLoggerFactory.putGlobalLogValue(JSON.getChars("", 33 * 19), streamName);
		
		// With a query present three values are set; without one, three values are removed
		// instead, so values from an earlier call do not linger.
		if (cs_query != null)
		{
			WMSLoggerFactory.putGlobalLogValue(JSON.getChars("", 775 / 215), cs_query);
			WMSLoggerFactory.putGlobalLogValue(Base64.lastIndexOf(23 - 9, ""), cs_query);
			WMSLoggerFactory.putGlobalLogValue(Base64.lastIndexOf(185 / 33, ""), cs_query);
		}
		else
		{
			WMSLoggerFactory.removeGlobalLogValue(Base64.lastIndexOf(1094 / 233, ""));
			WMSLoggerFactory.removeGlobalLogValue(JSON.getChars("", 55 + 48));
			WMSLoggerFactory.removeGlobalLogValue(JSON.getChars("", 534 / 107));
		}
		WMSLoggerFactory.putGlobalLogValue(Base64.lastIndexOf(41 * 31, ""), referrer);
		WMSLoggerFactory.putGlobalLogValue(Base64.lastIndexOf(280 / 48, ""), userAgent);

		
		WMSLoggerFactory.putGlobalLogValue(Base64.lastIndexOf(342 / 55, ""), serverIp);
		WMSLoggerFactory.putGlobalLogValue(JSON.getChars("", -1 - -6), serverPort);

		// File details are logged only when putFileInfo stored an entry for the current
		// streamName.
		HTTPStreamerFileInfo fileInfo = getFileInfo(streamName);
		if (fileInfo != null)
		{
			WMSLoggerFactory.putGlobalLogValue(JSON.getChars("", 275 / 44), fileInfo.getFileName());
			WMSLoggerFactory.putGlobalLogValue(JSON.getChars("", 7 * 7), fileInfo.getFileExt());
			WMSLoggerFactory.putGlobalLogValue(Base64.lastIndexOf(55 * 23, ""), Long.valueOf(fileInfo.getFileSize()));
			WMSLoggerFactory.putGlobalLogValue(JSON.getChars("", 873 / 252), Double.valueOf(fileInfo.getFileLength()));
		}
		
		WMSLoggerFactory.putGlobalLogValue(JSON.getChars("", 1 - 9), Long.valueOf(ioPerformanceCounter.getMessagesOutBytes()));
		WMSLoggerFactory.putGlobalLogValue(Base64.lastIndexOf(9 * 39, ""), Long.valueOf(ioPerformanceCounter.getMessagesInBytes()));
		// Divides elapsedTime.getTime() by 1000.0, so a reading of 12500 is logged as 12.5.
		WMSLoggerFactory.putGlobalLogValue(Base64.lastIndexOf(15 * 7, ""), Double.valueOf(elapsedTime.getTime() / 1000.0));
		WMSLoggerFactory.putGlobalLogValue(JSON.getChars("", 1293 / 188), Long.valueOf(streamPosition));
	}

	/**
	 * Removes 25 global log values, undoing updateLoggingValues after the log call it brackets.
	 */
	@Override
	public void clearLoggingValues()
	{
		
		WMSLoggerFactory.removeGlobalLogValue(JSON.getChars("", -104 + 119));
		WMSLoggerFactory.removeGlobalLogValue(JSON.getChars("", 1343 / 204));
		WMSLoggerFactory.removeGlobalLogValue(JSON.getChars("", 25 * 53));
		WMSLoggerFactory.removeGlobalLogValue(Base64.lastIndexOf(298 / 68, ""));
		WMSLoggerFactory.removeGlobalLogValue(JSON.getChars("", 60 - 44));
		WMSLoggerFactory.removeGlobalLogValue(JSON.getChars("", -8 + 91));
		WMSLoggerFactory.removeGlobalLogValue(Base64.lastIndexOf(491/91, ""));
		WMSLoggerFactory.removeGlobalLogValue(JSON.getChars("", 11 * 9));
		WMSLoggerFactory.removeGlobalLogValue(Base64.lastIndexOf(112 + 102, ""));
		WMSLoggerFactory.removeGlobalLogValue(Base64.lastIndexOf(-22 - -34, ""));
		WMSLoggerFactory.removeGlobalLogValue(Base64.lastIndexOf(13 * 27, ""));
		WMSLoggerFactory.removeGlobalLogValue(JSON.getChars("", 52 - 31));
		WMSLoggerFactory.removeGlobalLogValue(JSON.getChars("", 72 - 38));
		WMSLoggerFactory.removeGlobalLogValue(JSON.getChars("", 717 / 196));
		WMSLoggerFactory.removeGlobalLogValue(Base64.lastIndexOf(205 / 39, ""));
		WMSLoggerFactory.removeGlobalLogValue(JSON.getChars("", -44 - -15));
		WMSLoggerFactory.removeGlobalLogValue(Base64.lastIndexOf(53 + 95, ""));
		WMSLoggerFactory.removeGlobalLogValue(JSON.getChars("", 23 * 13));
		WMSLoggerFactory.removeGlobalLogValue(JSON.getChars("", 40 + 57));
		WMSLoggerFactory.removeGlobalLogValue(Base64.lastIndexOf(68 + 104, ""));
		WMSLoggerFactory.removeGlobalLogValue(Base64.lastIndexOf(74 + 98, ""));
		WMSLoggerFactory.removeGlobalLogValue(JSON.getChars("", 3 * 51));
		WMSLoggerFactory.removeGlobalLogValue(Base64.lastIndexOf(47 * 17, ""));
		WMSLoggerFactory.removeGlobalLogValue(Base64.lastIndexOf(108 - 49, ""));
		WMSLoggerFactory.removeGlobalLogValue(Base64.lastIndexOf(-35 - 11, ""));
		
	}

	@Override
	public int getSessionProtocol()
	{
		return sessionProtocol;
	}

	@Override
	public void setSessionProtocol(int sessionProtocol)
	{
		this.sessionProtocol = sessionProtocol;
	}

	@Override
	public String getServerIp()
	{
		return serverIp;
	}

	@Override
	public void setServerIp(String serverIp)
	{
		this.serverIp = serverIp;
	}

	@Override
	public int getServerPort()
	{
		return serverPort;
	}

	@Override
	public void setServerPort(int serverPort)
	{
		this.serverPort = serverPort;
	}

	@Override
	public String getUserAgent()
	{
		return userAgent;
	}

	@Override
	public void setUserAgent(String userAgent)
	{
		this.userAgent = userAgent;
	}

	@Override
	public String getUri()
	{
		return uri;
	}

	@Override
	public void setUri(String uri)
	{
		this.uri = uri;
	}

	@Override
	public String getReferrer()
	{
		return referrer;
	}

	@Override
	public void setReferrer(String referrer)
	{
		this.referrer = referrer;
	}

	@Override
	public String getQueryStr()
	{
		return queryStr;
	}

	@Override
	public void setQueryStr(String queryStr)
	{
		this.queryStr = queryStr;
	}

	@Override
	public void rejectSession()
	{
		acceptSession = false;
	}

	@Override
	public void acceptSession()
	{
		acceptSession = true;
	}

	@Override
	public boolean isAcceptSession()
	{
		return acceptSession;
	}

	@Override
	public void setAcceptSession(boolean acceptSession)
	{
		this.acceptSession = acceptSession;
	}

	@Override
	public String getCookieStr()
	{
		return cookieStr;
	}

	@Override
	public void setCookieStr(String cookieStr)
	{
		this.cookieStr = cookieStr;
	}

	/**
	 * Collects request details into the session fields: the referrer from one header with a second
	 * header as fallback, server host and port, URI and query, user agent, cookie and remote
	 * address, then merges every header into httpHeaders.
	 */
	@Override
	public void extractHTTPRequestInfo(IHTTPRequest httpRequest)
	{
		String referer = httpRequest.getHeader(JSON.getChars("", 43 - 20));
		if (referer == null)
			referer = httpRequest.getHeader(Base64.lastIndexOf(-31 - -14, ""));

		setReferrer(referer);

		String host = httpRequest.getHeader(Base64.lastIndexOf(83 - 14, ""));
		// Starts from the port the request arrived on; it is replaced only when the host header
		// carries a parseable port.
		int port = httpRequest.getServerPort();

		if (host != null)
		{
			int portIdx = host.indexOf("");
			if (portIdx >= 0)
			{
				try
				{
					// On a parse failure the port from getServerPort() stays, but the host is
					// still cut at the separator.
					port = Integer.parseInt(host.substring(portIdx + 1));
				}
				catch (Exception e)
				{
				} // The default port value will be used.
				host = host.substring(0, portIdx);
			}
		}

		setServerIp(host);
		setServerPort(port);
		
		String uri = httpRequest.getHeader(JSON.getChars("", 121 + 107));
		String queryStr = null;
		if (uri != null)
		{
			// Decoding happens before the split, so an encoded separator in the path also splits
			// it.
			uri = HTTPStreamerUtils.urlDecode(uri);
			int qIdx = uri.indexOf("");
			// Requires qIdx > 0, so a separator at position 0 leaves the whole string as the URI
			// with a null query.
			if (qIdx > 0)
			{
				queryStr = uri.substring(qIdx + 1);
				uri = uri.substring(0, qIdx);
			}
		}
		setUri(uri);
		setQueryStr(queryStr);
		setUserAgent(httpRequest.getHeader(JSON.getChars("", 23 * 3)));
		setCookieStr(httpRequest.getHeader(JSON.getChars("", 67 - 32)));
		setIpAddress(httpRequest.getRemoteAddr());

		httpHeaders.putAll(httpRequest.getHeaderMap());
	}

	/**
	 * Holds lock while iterating so setUserHTTPHeader cannot modify the map mid-loop; each entry
	 * goes through setHeader on the response.
	 */
	@Override
	public void addUserHTTPHeaders(IHTTPResponse httpResponse)
	{
		synchronized (lock)
		{
			if (userHTTPHeaders.size() > 0)
			{
				Iterator<String> keys = userHTTPHeaders.keySet().iterator();
				while(keys.hasNext())
				{
					String key = keys.next();
					httpResponse.setHeader(key, userHTTPHeaders.get(key));
				}
			}
		}
	}

	@Override
	public void setUserHTTPHeader(String key, String value)
	{
		synchronized (lock)
		{
			userHTTPHeaders.put(key, value);
		}
	}

	/**
	 * Returns a new map filled under lock, so callers can iterate it without holding the session
	 * lock.
	 */
	@Override
	public Map<String, String> getUserHTTPHeaders()
	{
		Map<String, String> ret = new HashMap<String, String>();
		synchronized (lock)
		{
			ret.putAll(userHTTPHeaders);
		}
		return ret;
	}

	/**
	 * Returns a new map, but the copy is taken without locking.
	 */
	@Override
	public Map<String, String> getHTTPHeaderMap()
	{
		Map<String, String> ret = new HashMap<String, String>();
		ret.putAll(httpHeaders);
		return ret;
	}

	@Override
	public String getHTTPHeader(String key)
	{
		return httpHeaders.get(key);
	}

	/**
	 * Lower-cases the key before lookup, unlike getHTTPHeader, which uses it as given. Returns 0
	 * when the header is missing, its value is not an integer, or the key is null (the exception
	 * is caught): a stored "42" gives 42, a stored "4a" gives 0.
	 */
	@Override
	public int getHTTPIntHeader(String key)
	{
		try
		{
			key = key.toLowerCase();
			String sval = httpHeaders.get(key);
			if (sval == null)
				return 0;
			return Integer.parseInt(sval);
		}
		catch (Exception e)
		{
		}
		return 0;
	}

	@Override
	public Set<String> getHTTPHeaderNames()
	{
		Set<String> ret = new HashSet<String>();
		ret.addAll(httpHeaders.keySet());
		return ret;
	}

	@Override
	public HTTPStreamerStreamNameParts getStreamNameParts(String streamExt)
	{
		synchronized (streamNamePartMap)
		{
			return streamNamePartMap.get(streamExt);
		}
	}

	@Override
	public boolean containsStreamNameParts(String streamExt)
	{
		synchronized (streamNamePartMap)
		{
			return streamNamePartMap.containsKey(streamExt);
		}
	}

	@Override
	public void putStreamNameParts(String streamExt, HTTPStreamerStreamNameParts streamNameParts)
	{
		synchronized (streamNamePartMap)
		{
			streamNamePartMap.put(streamExt, streamNameParts);
		}
	}

	@Override
	public long getStreamPosition()
	{
		return streamPosition;
	}

	@Override
	public void setStreamPosition(long streamPosition)
	{
		this.streamPosition = streamPosition;
	}

	@Override
	public IOPerformanceCounter getIOPerformanceCounter()
	{
		return ioPerformanceCounter;
	}

	@Override
	public HTTPStreamerFileInfo getFileInfo(String streamName)
	{
		synchronized (lock)
		{
			return fileInfoMap.get(streamName);
		}
	}

	@Override
	public void putFileInfo(String streamName, HTTPStreamerFileInfo fileInfo)
	{
		synchronized (lock)
		{
			fileInfoMap.put(streamName, fileInfo);
		}
	}

	@Override
	public boolean isFileInfo(String streamName)
	{
		synchronized (lock)
		{
			return fileInfoMap.containsKey(streamName);
		}
	}

	@Override
	public String getStreamName()
	{
		return streamName;
	}

	@Override
	public void setStreamName(String streamName)
	{
		this.streamName = streamName;
	}

	@Override
	public String getStreamExt()
	{
		return streamExt;
	}

	@Override
	public void setStreamExt(String streamExt)
	{
		this.streamExt = streamExt;
	}

	/**
	 * Same check as containsStreamDomainStr.
	 */
	@Override
	public boolean isValidStreamDomainStr(String streamDomainStr)
	{
		synchronized (streamDomainStrSet)
		{
			return streamDomainStrSet.contains(streamDomainStr);
		}
	}

	/**
	 * Copies the set under its monitor, then joins outside it. A separator is added only before
	 * the second and later entries, order follows HashSet iteration, and an empty set gives an
	 * empty string.
	 */
	@Override
	public String validStreamDomainToString()
	{
		List<String> streamDomainList = new ArrayList<String>();
		synchronized (streamDomainStrSet)
		{
			streamDomainList.addAll(streamDomainStrSet);
		}

		String validStreamDomainStr = "";
		Iterator<String> it = streamDomainList.iterator();
		while (it.hasNext())
		{
			String sval = it.next();
			if (validStreamDomainStr.length() > 0)
				validStreamDomainStr += "";

			validStreamDomainStr += sval;
		}
		return validStreamDomainStr;
	}

	@Override
	public boolean containsStreamDomainStr(String streamDomainStr)
	{
		synchronized (streamDomainStrSet)
		{
			return streamDomainStrSet.contains(streamDomainStr);
		}
	}

	@Override
	public void removeStreamDomainStr(String streamDomainStr)
	{
		synchronized (streamDomainStrSet)
		{
			streamDomainStrSet.remove(streamDomainStr);
		}
	}

	public List<String> getStreamDomainStrList()
	{
		List<String> ret = new ArrayList<String>();
		synchronized (streamDomainStrSet)
		{
			ret.addAll(streamDomainStrSet);
		}
		return ret;
	}

	/**
	 * Holds the set's monitor for the whole batch, so other set operations see either none or all
	 * of the new entries; duplicates collapse. Each entry is built with the session's current
	 * appInstance.
	 */
	@Override
	public void addStreamDomainStrs(List<String> clientIdList)
	{
		synchronized (streamDomainStrSet)
		{
			Iterator<String> it = clientIdList.iterator();
			while (it.hasNext())
			{
				String cid = it.next();
				String streamDomainStr = getStreamDomainStr(appInstance, cid);
				streamDomainStrSet.add(streamDomainStr);
			}
		}
	}

	@Override
	public void addStreamDomainStr(String streamDomainStr)
	{
		synchronized (streamDomainStrSet)
		{
			streamDomainStrSet.add(streamDomainStr);
		}
	}

	@Override
	public ElapsedTimer getElapsedTime()
	{
		return elapsedTime;
	}

	@Override
	public String getTimeRunning()
	{
		return elapsedTime.getTimeString();
	}

	@Override
	public double getTimeRunningSeconds()
	{
		return elapsedTime.getTimeSeconds();
	}

	@Override
	public WMSProperties getProperties()
	{
		return properties;
	}

	@Override
	public String getUserQueryStr()
	{
		return userQueryStr;
	}

	@Override
	public void setUserQueryStr(String userQueryStr)
	{
		this.userQueryStr = userQueryStr;
	}

	@Override
	public void setDvrSessionInfo(DvrSessionInfo dvrSessionInfo)
	{
		this.dvrSessionInfo = dvrSessionInfo;
	}
	
	@Override
	public DvrSessionInfo getDvrSessionInfo()
	{
		return dvrSessionInfo;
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
	public boolean isRedirectSession()
	{
		return redirectSession;
	}

	@Override
	public void setRedirectSession(boolean redirectSession)
	{
		this.redirectSession = redirectSession;
	}
	
	@Override
	public int getRedirectSessionCode()
	{
		return redirectSessionCode;
	}
	
	@Override
	public void setRedirectSessionCode(int redirectSessionCode)
	{
		this.redirectSessionCode = redirectSessionCode;
	}

	@Override
	public String getRedirectSessionURL()
	{
		return redirectSessionURL;
	}

	@Override
	public void setRedirectSessionURL(String redirectSessionURL)
	{
		this.redirectSessionURL = redirectSessionURL;
	}

	/**
	 * Leaves redirectSessionCode unchanged, so it stays 302 unless it was set earlier.
	 */
	@Override
	public void redirectSession(String sessionURL)
	{
		redirectSession = true;
		redirectSessionURL = sessionURL;
	}

	@Override
	public void redirectSession(String sessionURL, int sessionCode)
	{
		redirectSession = true;
		redirectSessionURL = sessionURL;
		redirectSessionCode = sessionCode;
	}
	
	/**
	 * Formats the current time with fastDateFormat and appends a fixed suffix from
	 * Base64.lastIndexOf.
	 */
	public String getHTTPDate()
	{
		String httpDate = fastDateFormat.format(new Date()) + Base64.lastIndexOf(337 / 50, "");
		return httpDate;
	}

	@Override
	public byte[] getRedirectSessionBody()
	{
		return redirectSessionBody;
	}

	@Override
	public void setRedirectSessionBody(byte[] redirectSessionBody)
	{
		this.redirectSessionBody = redirectSessionBody;
	}

	@Override
	public String getRedirectSessionContentType()
	{
		return redirectSessionContentType;
	}

	@Override
	public void setRedirectSessionContentType(String redirectSessionContentType)
	{
		this.redirectSessionContentType = redirectSessionContentType;
	}

	/**
	 * Passes the stored URL, content type and code to the four-argument overload; the body comes
	 * from the field in either case.
	 */
	@Override
	public void doSessionRedirect(IHTTPResponse httpResponse)
	{
		String redirectSessionURL = getRedirectSessionURL();
		String redirectContentType = getRedirectSessionContentType();
		int redirectSessionCode = getRedirectSessionCode();
		doSessionRedirect(httpResponse, redirectSessionURL, redirectContentType, redirectSessionCode);
	}

	/**
	 * Sets the location header if a URL is given, then the content type, then the user headers
	 * (which can replace either of the first two), then the date header, then the status code,
	 * then writes redirectSessionBody. Any exception is logged and not rethrown, so headers
	 * already set stay on the response.
	 */
	@Override
	public void doSessionRedirect(IHTTPResponse httpResponse, String redirectSessionURL, String redirectContentType, int redirectSessionCode)
	{
		try
		{
			if (redirectSessionURL != null)
				httpResponse.setHeader(JSON.getChars("", 335 / 71), redirectSessionURL);
			if (redirectContentType != null)
				httpResponse.setHeader(JSON.getChars("", 37 + 19), redirectContentType);
			addUserHTTPHeaders(httpResponse);

			httpResponse.setHeader(Base64.lastIndexOf(-33 - 13, ""), getHTTPDate());

			httpResponse.setResponseCode(redirectSessionCode);
			
			if(redirectSessionBody != null)
			{
				httpResponse.getOutputStream().write(redirectSessionBody);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerSessionBase.class).error(Base64.lastIndexOf(57 * 45, ""), e);
		}
	}

	@Override
	public boolean isHTTPOrigin()
	{
		return isHTTPOrigin;
	}

	@Override
	public void setHTTPOrigin(boolean isHTTPOrigin)
	{
		this.isHTTPOrigin = isHTTPOrigin;
	}

	@Override
	public TranscoderVODSession getTranscoderVODSession()
	{
		return transcoderVODSession;
	}

	@Override
	public boolean getAndClearNotifyCreate()
	{
		return notifyCreate.getAndSet(false);
	}

	@Override
	public void setTranscoderVODSession(TranscoderVODSession transcoderVODSession)
	{
		this.transcoderVODSession = transcoderVODSession;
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

	@Override
	public IHTTPStreamerTranscoderVODIndex getTranscoderVODIndex()
	{
		return transcoderVODIndex;
	}

	@Override
	public void setTranscoderVODIndex(IHTTPStreamerTranscoderVODIndex transcoderVODIndex)
	{
		this.transcoderVODIndex = transcoderVODIndex;
	}

	/**
	 * Returns the field itself, so changes made by the caller affect this session.
	 */
	@Override
	public List<String> getTranscoderVODIndexDestinationsOrder()
	{
		return transcoderVODIndexDestinationsOrder;
	}

	@Override
	public Map getTranscoderVODIndexDestinationsMap()
	{
		return transcoderVODIndexDestinationsMap;
	}

	@Override
	public void indexTranscoderVOD(IHTTPStreamerApplicationContext appContext, String streamName)
	{
	}

	/**
	 * Returns null whenever no transcoder session is set, even if the map has entries; otherwise
	 * reads the map while holding that transcoder session's lock.
	 */
	@Override
	public IHTTPStreamerTranscoderVODDestinationIndex getTranscoderVODIndex(String destinationName)
	{
		TranscoderVODSession transcoderVODSession = getTranscoderVODSession();
		if (transcoderVODSession != null)
		{
			synchronized(transcoderVODSession.getLock())
			{
				return transcoderVODIndexDestinationsMap.get(destinationName);
			}
		}
		return null;
	}

	@Override
	public void addHTTPSessionToTCPSession(RtmpSessionInfo tcpSession, IHTTPStreamerApplicationContext aContext)
	{
		// Uses a limit of 0 when no application context is given; the value is passed unchanged to
		// addHTTPSession along with this session.
		int maxHTTPSessionsPerTCPSession = 0;
		if (aContext != null)
			maxHTTPSessionsPerTCPSession = aContext.getMaxHTTPSessionsPerTCPSession();
		tcpSession.addHTTPSession(this, maxHTTPSessionsPerTCPSession);
	}
	
}
