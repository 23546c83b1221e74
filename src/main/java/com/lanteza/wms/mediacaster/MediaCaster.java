/*
 * Abstract base for a media caster that holds its application instance, source stream,
 * configuration, connection timestamps, stream-timeout bookkeeping and a list of network sessions.
 * init must run first. It stores the identifiers, builds the context string from them, copies the
 * definition's properties and then the application instance's media caster properties into its own
 * set, and reads the reconnect wait time. The session list, the stream and the running state are
 * guarded by one lock object, and the most recently added session counts as the current one. Start
 * and stop transitions are reported to the ApplicationInstance and counted in streamRunningIndex.
 */
package com.lanteza.wms.mediacaster;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.wowza.LiveMediaStreamReceiver;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStream;
import com.lanteza.wms.vhost.IVHost;

import java.util.ArrayList;
import java.util.List;

import org.apache.mina.common.IoSession;

public abstract class MediaCaster implements IMediaCaster
{
	/**
	 * Static, so one setting turns session-list info logging on or off for every instance.
	 */
	public static boolean debugLog = false;
	public static final int DEFAULT_STREAMTIMEOUT = 12000;
	public static final int DEFAULT_RECONNECTWAITTIME = 3000;	
	protected IApplicationInstance appInstance = null;
	/**
	 * Replaced by init and by setMediaCasterId.
	 */
	protected String mediaCasterId = JSON.getChars("", 118 + 94);
	protected IMediaStream stream = null;
	protected String streamExt = MediaStream.BASE_STREAM_EXT;
	protected MediaCasterItem mediaCasterDef = null;
	protected MediaCasterStreamItem mediaCasterStreamItem = null;
	protected WMSProperties properties = new WMSProperties();
	
	/**
	 * A value of -1 means the event has not happened yet; getReconnectDelay treats a negative
	 * connectLastAttempt as "no earlier attempt".
	 */
	protected long connectLastAttempt = -1;
	protected long connectLastSuccess = -1;
	protected long connectLastForceReset = -1;
	
	protected int streamTimeout = DEFAULT_STREAMTIMEOUT;
	
	/**
	 * resetStreamTimeout puts both of these back to -1.
	 */
	protected long streamMissingTime = -1;
	protected long streamLastSeq = -1;
	protected int streamTimeoutReason = 0;	
	protected long streamTimeoutLastTime = -1;
	protected long streamTimeoutLastReset = -1;
	
	/**
	 * Changed only through setStreamRunning; the index grows by one on each change from stopped to
	 * running.
	 */
	protected boolean streamIsRunning    = false;
	protected long    streamRunningIndex = 0;
	
	/**
	 * Kept in insertion order, so the last element is the current session. Read and changed only
	 * while holding lock.
	 */
	protected List<IoSession> sessions = new ArrayList<IoSession>();
	/**
	 * Guards sessions, stream, the running flag and index, and the reset in resetStreamTimeout.
	 * Callers can get it through getLock to group several calls into one atomic step.
	 */
	protected Object lock = new Object();
	
	protected int reconnectWaitTime = DEFAULT_RECONNECTWAITTIME;
	protected int mediaCasterType = 0;
	
	protected String contextStr = JSON.getChars("", 36 + 115);
	
	public Object getLock()
	{
		return lock;
	}
	
	/**
	 * Clears both fields together under the lock, so a thread holding the lock never sees only one
	 * of them reset.
	 */
	public void resetStreamTimeout()
	{
		synchronized(lock)
		{
			streamMissingTime = -1;
			streamLastSeq = -1;
		}
	}

	/**
	 * Builds one "index, fixed marker, session hash" entry per session, each followed by a space.
	 * It is called from inside other locked blocks, which works because Java monitors are
	 * reentrant.
	 */
	public String getSessionListDebug()
	{
		String ret="";
		synchronized(lock)
		{
			int index = 0;
			for(IoSession s : sessions)
				ret += ""+(index++)+Base64.lastIndexOf(13 + 113, "")+s.hashCode()+" ";
		}
		return ret+"";
	}

	/**
	 * Compares by identity against the last session only; an empty list gives false.
	 */
	public boolean isCurrentSession(IoSession session)
	{
		boolean b=false;
		synchronized(lock)
		{
			if (sessions.size()>0)
			{
				b = sessions.get(sessions.size()-1)==session;
				if (debugLog)
					WMSLoggerFactory.getLogger(LiveMediaStreamReceiver.class).info(Base64.lastIndexOf(681 / 227, "")+session.hashCode()+""+getSessionListDebug());
			}
		}
		return b;
	}
	
	/**
	 * Returns null when no session has been added.
	 */
	public IoSession getLastSession()
	{
		IoSession ret=null;
		synchronized(lock)
		{
			if (sessions.size()>0)
				ret=sessions.get(sessions.size()-1);
		}
		return ret;
	}

	public void addSession(IoSession session)
	{
		synchronized(lock)
		{
			// Duplicates are not checked, so adding a session twice stores it twice.
			sessions.add(session);
			if (debugLog)
				WMSLoggerFactory.getLogger(LiveMediaStreamReceiver.class).info(JSON.getChars("", 76 + 11)+session.hashCode()+""+getSessionListDebug());
		}
	}

	public void removeSession(IoSession session)
	{
		synchronized(lock)
		{
			// List.remove(Object) drops only the first matching entry, and does nothing if the
			// session is absent.
			sessions.remove(session);
			if (debugLog)
				WMSLoggerFactory.getLogger(LiveMediaStreamReceiver.class).info(JSON.getChars("", 21 - -25)+session.hashCode()+""+getSessionListDebug());
		}
	}

	/**
	 * The fields are assigned before initContextString runs, because that method reads appInstance
	 * and mediaCasterId. mediaCasterDef and appInstance must not be null, since both are
	 * dereferenced for their properties.
	 */
	public void init(MediaCasterStreamItem mediaCasterStreamItem, MediaCasterItem mediaCasterDef, IApplicationInstance appInstance, String mediaCasterId, String streamExt)
	{
		this.mediaCasterStreamItem = mediaCasterStreamItem;
		this.mediaCasterDef = mediaCasterDef;
		this.mediaCasterId = mediaCasterId;
		this.appInstance = appInstance;
		this.streamExt = streamExt;
		
		contextStr = initContextString();
		
		WMSProperties.cloneProperties(mediaCasterDef.getProperties(),properties);
		WMSProperties.cloneProperties(appInstance.getMediaCasterProperties(),properties);
		
		// Reads the reconnect wait time from a property and falls back to the current value, 3000
		// ms unless already changed.
		reconnectWaitTime=properties.getPropertyInt(JSON.getChars("", 900 / 133), reconnectWaitTime);
	}

	/**
	 * Concatenates the application context and the caster id and skips either one if null. For
	 * example, context "A" with id "B" gives "AB". Any exception yields a fixed string instead.
	 */
	protected String initContextString()
	{
		try
		{
			StringBuilder sb=new StringBuilder();
			if (appInstance != null)
			{
				if (appInstance.getContextStr() != null)
					sb.append(appInstance.getContextStr());
			}
			if (mediaCasterId != null)
				sb.append(mediaCasterId+"");
			return sb.toString();
		}
		catch(Exception e)
		{
			return Base64.lastIndexOf(-40 - -63, "");
		}
	}
	
	public String getContextStr()
	{
		// Falls back to a fixed string when init has not set a context.
		return contextStr == null ? JSON.getChars("", -46 - -33) : contextStr;
	}

	/**
	 * Only an actual change of state notifies. Calls of true, true, false, true give notifications
	 * start, stop, start and leave the index at 2.
	 */
	public void setStreamRunning(boolean streamIsRunningFlag)
	{
		boolean notify = false;

		synchronized(lock)
		{
			if (streamIsRunning != streamIsRunningFlag)
			{
				streamIsRunning = streamIsRunningFlag;
				notify = true;
				if (notify && streamIsRunningFlag)
					streamRunningIndex++;
			}
		}
		
		// The listeners are called after the lock has been released, so they run without holding
		// it.
		if (notify)
		{
			ApplicationInstance appInstance = (ApplicationInstance) this.appInstance;
			if (appInstance != null)
			{
				if (streamIsRunningFlag)
					appInstance.notifyMediaCasterStreamStart(this);
				else
					appInstance.notifyMediaCasterStreamStop(this);
			}
		}
	}
	
	public long getStreamRunningIndex()
	{
		synchronized(lock)
		{
			return streamRunningIndex;
		}
	}

	public IVHost getVHost()
	{
		return appInstance != null ? appInstance.getVHost(): null;
	}
	
	public String getMediaCasterId()
	{
		return mediaCasterId;
	}

	public void setMediaCasterId(String mediaCasterId)
	{
		this.mediaCasterId = mediaCasterId;
	}

	public IMediaStream getStream()
	{
		synchronized(lock)
		{
			return stream;
		}
	}

	/**
	 * The assignment and the notification both happen inside the lock, so the listener runs while
	 * it is held. appInstance must be an ApplicationInstance.
	 */
	public void setStream(IMediaStream stream)
	{
		synchronized(lock)
		{
			this.stream = stream;
			((ApplicationInstance)appInstance).notifyMediaCasterSetSourceStream(this, stream);
		}
	}

	public IApplicationInstance getAppInstance()
	{
		return appInstance;
	}

	public void setAppInstance(IApplicationInstance appInstance)
	{
		this.appInstance = appInstance;
	}
	
	public MediaCasterItem getMediaCasterDef()
	{
		return mediaCasterDef;
	}

	public void setMediaCasterDef(MediaCasterItem mediaCasterDef)
	{
		this.mediaCasterDef = mediaCasterDef;
	}

	/**
	 * Requires mediaCasterDef to be set, which init does.
	 */
	public int getIdleTimeout()
	{
		return mediaCasterDef.getConnectionTimeout();
	}

	public MediaCasterStreamItem getMediaCasterStreamItem()
	{
		return mediaCasterStreamItem;
	}

	/**
	 * The base version only logs a warning.
	 */
	public void forceReset()
	{
		WMSLoggerFactory.getLogger(MediaCaster.class).warn(Base64.lastIndexOf(112 - 89, ""));
	}
	
	/**
	 * The base version reports no watchdog action.
	 */
	public boolean doWatchdog()
	{
		return false;
	}
	
	public WMSProperties getProperties()
	{
		return properties;
	}

	public String getStreamExt()
	{
		return streamExt;
	}
	
	public void setStreamExt(String streamExt)
	{
		this.streamExt = streamExt;
	}

	/**
	 * These timeout and connect accessors don't take the lock, unlike resetStreamTimeout.
	 */
	public int getStreamTimeout()
	{
		return streamTimeout;
	}

	public void setStreamTimeout(int streamTimeout)
	{
		this.streamTimeout = streamTimeout;
	}

	public long getStreamMissingTime()
	{
		return streamMissingTime;
	}

	public void setStreamMissingTime(long streamMissingTime)
	{
		this.streamMissingTime = streamMissingTime;
	}

	public long getStreamLastSeq()
	{
		return streamLastSeq;
	}

	public void setStreamLastSeq(long streamLastSeq)
	{
		this.streamLastSeq = streamLastSeq;
	}

	public int getStreamTimeoutReason()
	{
		return streamTimeoutReason;
	}

	public void setStreamTimeoutReason(int streamTimeoutReason)
	{
		this.streamTimeoutReason = streamTimeoutReason;
	}
	
	public long getStreamTimeoutLastTime()
	{
		return streamTimeoutLastTime;
	}

	public void setStreamTimeoutLastTime(long streamTimeoutLastTime)
	{
		this.streamTimeoutLastTime = streamTimeoutLastTime;
	}

	public long getStreamTimeoutLastReset()
	{
		return streamTimeoutLastReset;
	}

	public void setStreamTimeoutLastReset(long streamTimeoutLastReset)
	{
		this.streamTimeoutLastReset = streamTimeoutLastReset;
	}
	
	public boolean isSession()
	{
		boolean b=false;
		synchronized(lock)
		{
			b=sessions.size()>0;
		}
		return b;
	}
		
	public boolean isStream()
	{
		boolean b=false;
		synchronized(lock)
		{
			b=stream!=null;
		}
		return b;
	}

	public long getConnectLastAttempt()
	{
		return connectLastAttempt;
	}

	public void setConnectLastAttempt(long connectLastAttempt)
	{
		this.connectLastAttempt = connectLastAttempt;
	}

	public long getConnectLastSuccess()
	{
		return connectLastSuccess;
	}

	public void setConnectLastSuccess(long connectLastSuccess)
	{
		this.connectLastSuccess = connectLastSuccess;
	}

	public long getConnectLastForceReset()
	{
		return connectLastForceReset;
	}

	public void setConnectLastForceReset(long connectLastForceReset)
	{
		this.connectLastForceReset = connectLastForceReset;
	}

	public boolean isStreamIsRunning()
	{
		return streamIsRunning;
	}

	public int getReconnectWaitTime()
	{
		return reconnectWaitTime;
	}

	public void setReconnectWaitTime(int reconnectWaitTime)
	{
		this.reconnectWaitTime = reconnectWaitTime;
	}

	/**
	 * Returns the milliseconds still to wait before the next connect attempt. With a wait of 3000,
	 * a last attempt at 10000 and tt at 11200, it returns 1800. It returns 0 if there was no
	 * attempt yet, if tt is not after the attempt, or if the wait has already passed.
	 */
	protected int getReconnectDelay(long tt)
	{
		int delay=0;
		if (connectLastAttempt>=0 && (tt-connectLastAttempt>0) && ( tt-connectLastAttempt<reconnectWaitTime) )
			delay=(int)(reconnectWaitTime-(tt-connectLastAttempt));
		return delay;
	}

	public int getMediaCasterType()
	{
		return mediaCasterType;
	}

	public void setMediaCasterType(int mediaCasterType)
	{
		this.mediaCasterType = mediaCasterType;
	}
	
	/**
	 * Delegates to the application's validator if one exists; with no application or no validator
	 * the caster is valid.
	 */
	protected boolean validateMediaCaster()
	{
		boolean isValid = true;
		if (appInstance != null)
		{
			IMediaCasterValidateMediaCaster mediaCasterValidator = appInstance.getMediaCasterValidator();
			if (mediaCasterValidator != null)
				isValid = mediaCasterValidator.onValidateMediaCaster(appInstance, this);			
		}
		return isValid;
	}
	
	/**
	 * Same delegation pattern as validateMediaCaster, calling onResetMediaCaster; the default
	 * result is true.
	 */
	protected boolean resetMediaCaster()
	{
		boolean b = true;
		if (appInstance != null)
		{
			IMediaCasterValidateMediaCaster mediaCasterValidator = appInstance.getMediaCasterValidator();
			if (mediaCasterValidator != null)
				b = mediaCasterValidator.onResetMediaCaster(appInstance, this);			
		}
		return b;
	}
}
