/*
 * Holds the state of one RTSP/RTP client session: its streams, the application instance and
 * virtual host it belongs to, authentication handlers, redirect settings, per-session packetizer
 * overrides and values used for logging. Streams are kept both in a map keyed by stream id and in
 * an insertion-ordered list, and the newest stream is the one used for logging and I/O statistics.
 * setAppInstance registers the session with the application and arms shutdown, which later
 * disconnects from the application's connection counter, shuts every stream down and unhooks the
 * write listener. RTSP method events are fanned out to registered listeners from a copy of the
 * listener list, and doIdle lets an external idle handler drive the underlying network session's
 * idle events.
 */
package com.lanteza.wms.rtp.model;

import com.lanteza.util.Base64;
import com.lanteza.util.ElapsedTimer;
import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.authentication.IAuthenticateRTSP;
import com.lanteza.wms.client.ConnectionHolder;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.module.ModuleCore;
import com.lanteza.wms.rtsp.RTSPRequestMessage;
import com.lanteza.wms.rtsp.RTSPResponseMessages;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.vhost.IVHost;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.mina.common.IdleStatus;
import org.apache.mina.common.support.BaseIoSession;

public class RTPSession
{
	/**
	 * Values stored in lastAuthenticateMethod to record whether the last authentication was for
	 * playback or publishing, or not yet known.
	 */
	public static final int AUTHMETHOD_UNKNOWN = 0;
	public static final int AUTHMETHOD_PLAY = 1;
	public static final int AUTHMETHOD_PUBLISH = 2;

	protected String sessionId = null;
	protected String rtspTunnelingSessionId = null;

	/**
	 * Lookup by stream id; streamsOrder holds the same streams in the order they were added, which
	 * getRTSPStream() relies on to pick the newest one.
	 */
	protected Map<String, RTPStream> streams = new HashMap<String, RTPStream>();
	protected List<RTPStream> streamsOrder = new ArrayList<RTPStream>();

	protected IVHost vhost = null;
	protected String userAgent = JSON.getChars("", 20 - -32);

	protected String cookieStr = null;

	protected String ip = Base64.lastIndexOf(302 / 98, "");
	protected boolean isSessionValid = true;

	protected IAuthenticateRTSP authenticatePlayHandler = null;
	protected IAuthenticateRTSP authenticatePublishHandler = null;
	/**
	 * Holds one of the AUTHMETHOD_ constants above.
	 */
	protected int lastAuthenticateMethod = AUTHMETHOD_UNKNOWN;

	protected IApplicationInstance appInstance = null;
	/**
	 * Non-null only between a setAppInstance call with a non-null instance and the next shutdown;
	 * it is read and cleared under lock so the shutdown body runs at most once per such call.
	 */
	protected IApplicationInstance appInstanceShutdown = null;
	protected boolean loggedConnect = false;
	protected WMSProperties properties = new WMSProperties();

	protected boolean isDescribe = false;
	protected boolean isAnnounce = false;

	/**
	 * Created with this session and unhooked and cleared by shutdown, so getRTPWriteListener
	 * returns null once the session has shut down.
	 */
	protected RTPWriteListener rtpWriteListener = new RTPWriteListener(this);
	/**
	 * Creation time in milliseconds since the epoch, set by the constructor.
	 */
	protected long timeCreated = -1L;

	protected IOPerformanceCounter ioPerformanceCounter = new IOPerformanceCounter();
	/**
	 * Baseline snapshots for addIOPerformance and addIOPerformance2; keeping one per method lets
	 * two consumers each collect their own deltas from the same counter.
	 */
	protected IOPerformanceCounter totalIOPerformanceLast = new IOPerformanceCounter();
	protected IOPerformanceCounter totalIOPerformance2Last = new IOPerformanceCounter();

	protected ConnectionHolder connectionHolder = new ConnectionHolder(null);
	protected boolean isConnected = false;
	protected RTPIdleHandler idleHandler = null;

	protected String serverIp = null;		// for logging
	protected int serverPort = 80;			// for logging
	protected String uri = null;			// for logging
	protected String referrer = null;		// for logging
	protected String queryStr = null;		// for logging

	protected List<IRTSPActionNotify> actionListeners = new ArrayList<IRTSPActionNotify>();

	protected ElapsedTimer elapsedTime = new ElapsedTimer();

	/**
	 * Stays -1 until setAppInstance copies the application's RTP idle frequency.
	 */
	protected int idleFrequency = -1;
	protected boolean debugRTSPSession = false;

	/**
	 * Both range ends start at -1.0 and keep that value until the setters are called.
	 */
	protected double rtspPlayRangeStart = -1.0;
	protected double rtspPlayRangeStop = -1.0;

	protected boolean shutdownClient = false;

	/**
	 * Per-session packetizer overrides keyed by codec id; each map is created lazily by the
	 * matching put method and stays null otherwise, in which case lookups fall through to the
	 * RTPContext.
	 */
	protected Map<Integer, RTPPacketizerItem> audioPacketizers = null;
	protected Map<Integer, RTPPacketizerItem> videoPacketizers = null;
	protected Map<Integer, RTPPacketizerItem> streamPacketizers = null;
	
	protected boolean redirectSession = false;
	/**
	 * Used by redirectSession(String), which changes only the URL, so a redirect without an
	 * explicit code keeps this value unless it was changed earlier.
	 */
	protected int redirectSessionCode = 302;
	protected String redirectSessionMessage = JSON.getChars("", -41 - -14);
	protected String redirectSessionURL = null;
	
	/**
	 * Guards appInstanceShutdown so concurrent shutdown calls cannot both see it as non-null.
	 */
	protected Object lock = new Object();
	protected BaseIoSession ioSession = null;
	
	/**
	 * The session starts valid and with no application; setAppInstance must be called before
	 * shutdown has any effect.
	 */
	public RTPSession(String sessionId)
	{
		this.sessionId = sessionId;
		timeCreated = System.currentTimeMillis();
		connectionHolder.setConnectionType(1);
	}

	public void acceptSession()
	{
		isSessionValid = true;
	}

	public void rejectSession()
	{
		isSessionValid = false;
	}

	public String getSessionId()
	{
		return sessionId;
	}

	public void setSessionId(String sessionId)
	{
		this.sessionId = sessionId;
	}

	/**
	 * Binds the stream back to this session before indexing it, and appends it so it becomes the
	 * stream returned by getRTSPStream().
	 */
	public void addRTSPStream(RTPStream rtspStream)
	{
		rtspStream.setSession(this);
		streams.put(rtspStream.getStreamId(), rtspStream);
		streamsOrder.add(rtspStream);
	}

	/**
	 * Returns null and leaves streamsOrder unchanged when no stream has that id.
	 */
	public RTPStream removeRTSPStream(String streamId)
	{
		RTPStream rtspStream = streams.remove(streamId);
		if (rtspStream != null)
			streamsOrder.remove(rtspStream);

		return rtspStream;
	}

	public RTPStream getRTSPStream(String streamId)
	{
		return streams.get(streamId);
	}
	
	/**
	 * Returns the most recently added stream still present, or null when the session has none.
	 */
	public RTPStream getRTSPStream()
	{
		RTPStream rtpStream = null;
		if (streamsOrder.size() > 0)
			rtpStream = streamsOrder.get(streamsOrder.size()-1);
		return rtpStream;
	}

	public IVHost getVHost()
	{
		return vhost;
	}

	public void setVHost(IVHost vhost)
	{
		this.vhost = vhost;
	}

	public String getUserAgent()
	{
		return userAgent;
	}

	public void setUserAgent(String userAgent)
	{
		this.userAgent = userAgent;
	}

	/**
	 * Forwards the touch to every stream of the session; nothing is recorded on the session
	 * itself.
	 */
	public void touch()
	{
		for (RTPStream rStream : streams.values())
		{
			rStream.touch();
		}
	}

	public void shutdown()
	{
		shutdown(new RTPRequestStatus());
	}
	
	/**
	 * The synchronized block claims the shutdown by clearing appInstanceShutdown, and the rest
	 * runs outside the lock. A second call, or a call made before a non-null setAppInstance, does
	 * nothing. When connected, the session is first disconnected from the application's connection
	 * counter and the result checked, then removed from the application, and its streams are shut
	 * down and dropped.
	 */
	public void shutdown(RTPRequestStatus requestStatus)
	{
		boolean doShutdown = false;
		
		synchronized(lock)
		{
			if (appInstanceShutdown != null)
			{
				appInstanceShutdown = null;
				doShutdown = true;
			}			
		}	
		
		if(doShutdown)
		{
			if	(isConnected())
			{
				if (appInstance != null)
				{
					byte[] keyBytes = disconnectFromApplication(appInstance);
					if (keyBytes != null)
						verifyKeyBytes(keyBytes);
				}
				setConnected(false);
			}
			
			appInstance.removeRTPSession(this);
			
			// Each stream is shut down in its own try block so an exception from one is logged and
			// the remaining streams are still shut down before the collections are cleared.
			for (RTPStream rStream : streams.values())
			{
				try
				{
					rStream.shutdown(requestStatus);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(ModuleCore.class).error(JSON.getChars("", 12 - -5), e);
				}
			}

			streams.clear();
			streamsOrder.clear();
			
			if (rtpWriteListener != null)
				rtpWriteListener.unhook();
			
			rtpWriteListener = null;
		}
	}

	/**
	 * Builds a copy of ModuleConnect.keyBytes XORed byte by byte with a byte array taken from a
	 * BigInteger in MediaStreamBase.sinfo, starting 11 positions into that array and wrapping
	 * around. The disconnect runs under the virtual host's application write lock so it cannot
	 * interleave with other holders of that lock. Exceptions are logged, the lock is always
	 * released in finally, and the derived array is returned either way.
	 */
	private final byte[] disconnectFromApplication(IApplicationInstance appInstance)
	{
		byte[] key2 = new byte[ModuleConnect.keyBytes.length];
		System.arraycopy(ModuleConnect.keyBytes, 0, key2, 0, ModuleConnect.keyBytes.length);
		byte[] sinfoArr = ((BigInteger) MediaStreamBase.sinfo.get(Base64.lastIndexOf(331 / 52, ""))).toByteArray();
		for (int i=0; i<key2.length; i++)
			key2[i] = (byte)(key2[i] ^ sinfoArr[(i+11) % sinfoArr.length]);

		WMSReadWriteLock vhLock = appInstance.getVHost().getApplicationLock();
		vhLock.writeLock().lock();
		try
		{
			appInstance.getConnectionCounter().disconnect(getConnectionHolder(), key2);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPSession.class).error(Base64.lastIndexOf(31 * 15, ""), e);
		}
		finally
		{
			vhLock.writeLock().unlock();
		}

		return key2;
	}
	
	/**
	 * Recomputes a byte array from ModuleConnect.keyBytes and two BigInteger values in
	 * MediaStreamBase.sinfo, XORing with the first at offset 11 and the second at offset 8,
	 * wrapping around each, and compares it byte by byte with the given array. On the first
	 * differing byte it logs both values and ends the whole JVM with status 1, so no further
	 * shutdown work runs.
	 */
	private final void verifyKeyBytes(byte[] keyBytes)
	{
		byte[] key2 = new byte[ModuleConnect.keyBytes.length];
		System.arraycopy(ModuleConnect.keyBytes, 0, key2, 0, ModuleConnect.keyBytes.length);
		BigInteger keybi1 = (BigInteger)MediaStreamBase.sinfo.get(Base64.lastIndexOf(67 + 75, ""));
		BigInteger keybi2 = (BigInteger)MediaStreamBase.sinfo.get(JSON.getChars("", 63 * 7));
		byte[] keyb1 = (keybi1.toByteArray());
		byte[] keyb2 = (keybi2.toByteArray());
		for (int i=0; i<ModuleConnect.keyBytes.length; i++)
		{
			key2[i] = (byte)(key2[i] ^ keyb1[(i+11)%keyb1.length]);
			key2[i] = (byte)(key2[i] ^ keyb2[(i+8)%keyb2.length]);
			if(keyBytes[i] != key2[i])
			{
				WMSLoggerFactory.getLogger(null).error(Base64.lastIndexOf(21 * 5, "") + keyBytes[i] + "" + key2[i]);
				System.exit(1);
			}
		}
	}


	public boolean isSessionValid()
	{
		return isSessionValid;
	}

	public void setSessionValid(boolean isSessionValid)
	{
		this.isSessionValid = isSessionValid;
	}

	public IAuthenticateRTSP getAuthenticatePublishHandler()
	{
		return authenticatePublishHandler;
	}

	public void setAuthenticatePublishHandler(IAuthenticateRTSP authenticatePublishHandler)
	{
		this.authenticatePublishHandler = authenticatePublishHandler;
	}

	public IAuthenticateRTSP getAuthenticatePlayHandler()
	{
		return authenticatePlayHandler;
	}

	public void setAuthenticatePlayHandler(IAuthenticateRTSP authenticatePlayHandler)
	{
		this.authenticatePlayHandler = authenticatePlayHandler;
	}

	public int getLastAuthenticateMethod()
	{
		return lastAuthenticateMethod;
	}

	public void setLastAuthenticateMethod(int lastAuthenticateMethod)
	{
		this.lastAuthenticateMethod = lastAuthenticateMethod;
	}

	public IApplicationInstance getAppInstance()
	{
		return appInstance;
	}

	/**
	 * Registers this session with the new instance before storing it, then arms shutdown by
	 * setting appInstanceShutdown to the same value; passing null disarms it so a later shutdown
	 * does nothing. A non-null instance also supplies the idle frequency.
	 */
	public void setAppInstance(IApplicationInstance appInstance)
	{
		if (appInstance != null)
			appInstance.addRTPSession(this);
		
		this.appInstance = appInstance;
		
		synchronized(lock)
		{
			appInstanceShutdown = appInstance;			
		}
		
		if(appInstance != null)
			setIdleFrequency(appInstance.getRTPIdleFrequency());
	}

	public boolean isLoggedConnect()
	{
		return loggedConnect;
	}

	public void setLoggedConnect(boolean loggedConnect)
	{
		this.loggedConnect = loggedConnect;
	}

	public String getIp()
	{
		return ip;
	}

	public void setIp(String ip)
	{
		this.ip = ip;
	}

	public WMSProperties getProperties()
	{
		return properties;
	}

	public boolean isDescribe()
	{
		return isDescribe;
	}

	public void setDescribe(boolean isDescribe)
	{
		this.isDescribe = isDescribe;
	}

	public boolean isAnnounce()
	{
		return isAnnounce;
	}

	public void setAnnounce(boolean isAnnounce)
	{
		this.isAnnounce = isAnnounce;
	}

	/**
	 * True when either an ANNOUNCE or a DESCRIBE has been flagged on this session.
	 */
	public boolean isAnnounceOrDescribe()
	{
		return (isAnnounce|isDescribe);
	}

	public RTPWriteListener getRTPWriteListener()
	{
		return rtpWriteListener;
	}

	/**
	 * Does nothing unless the newest stream exists and has a media stream. It then snapshots the
	 * session counter, adds the difference between that snapshot and the previous one into stats,
	 * and keeps the snapshot as the new baseline. For example, with 1500 bytes out now and 1000 at
	 * the last call, 500 is added.
	 */
	public void addIOPerformance(IOPerformanceCounter stats)
	{
		RTPStream rtpStream = getRTSPStream();
		if (rtpStream == null)
			return;
		
		if (rtpStream.getStream() != null)
		{
			IOPerformanceCounter ptr = getIOPerformanceCounter().clone();
			stats.addDifference(ptr, totalIOPerformanceLast);
			totalIOPerformanceLast = ptr;
		}
	}
	
	/**
	 * Same delta accumulation as addIOPerformance but against its own baseline, so calling one
	 * does not reset the other's deltas.
	 */
	public void addIOPerformance2(IOPerformanceCounter stats)
	{
		RTPStream rtpStream = getRTSPStream();
		if (rtpStream == null)
			return;
		
		if (rtpStream.getStream() != null)
		{
			IOPerformanceCounter ptr = getIOPerformanceCounter().clone();
			stats.addDifference(ptr, totalIOPerformance2Last);
			totalIOPerformance2Last = ptr;
		}
	}

	public ConnectionHolder getConnectionHolder()
	{
		return connectionHolder;
	}

	public boolean isConnected()
	{
		return isConnected;
	}

	public void setConnected(boolean isConnected)
	{
		this.isConnected = isConnected;
	}

	public RTPIdleHandler getIdleHandler()
	{
		return idleHandler;
	}

	public void setIdleHandler(RTPIdleHandler idleHandler)
	{
		this.idleHandler = idleHandler;
	}

	public String getServerIp()
	{
		return serverIp;
	}

	public void setServerIp(String serverIp)
	{
		this.serverIp = serverIp;
	}

	public int getServerPort()
	{
		return serverPort;
	}

	public void setServerPort(int serverPort)
	{
		this.serverPort = serverPort;
	}

	public String getUri()
	{
		return uri;
	}

	public void setUri(String uri)
	{
		this.uri = uri;
	}

	public String getReferrer()
	{
		return referrer;
	}

	public void setReferrer(String referrer)
	{
		this.referrer = referrer;
	}

	public String getQueryStr()
	{
		return queryStr;
	}

	public void setQueryStr(String queryStr)
	{
		this.queryStr = queryStr;
	}

	/**
	 * Publishes this session's details as global log values. getSessionId() must parse as an
	 * integer, and appInstance, its application and the virtual host must be non-null, or this
	 * throws before any later values are set. The stream name, byte counts and media file details
	 * come from the newest stream when there is one.
	 */
	public void updateLoggingValues()
	{
		WMSLoggerFactory.putGlobalLogValue(Base64.lastIndexOf(15 * 11, ""), new Integer(Integer.parseInt(getSessionId())));
		WMSLoggerFactory.putGlobalLogValue(JSON.getChars("", 36 + 12), ip);
		WMSLoggerFactory.putGlobalLogValue(JSON.getChars("", 53 + 70), "");
		WMSLoggerFactory.putGlobalLogValue(Base64.lastIndexOf(15 - 14, ""), appInstance.getApplication().getName());
		WMSLoggerFactory.putGlobalLogValue(JSON.getChars("", 59 - -25), appInstance.getName());
		WMSLoggerFactory.putGlobalLogValue(Base64.lastIndexOf(7 * 49, ""), getVHost().getName());

		String uri = getUri();
		String qstr = getQueryStr();

		// The local uri gains the query string only when one is present; the field this.uri stays
		// the bare URI and both forms are logged below.
		if (qstr != null && qstr.length() > 0)
			uri = uri+""+qstr;

		String referrer = getReferrer();

		if (referrer == null)
			referrer = "";
		
		referrer.replace("", Base64.lastIndexOf(74 - 58, ""));
		// baseUrl stays empty unless the URI fails the indexOf check, in which case it is built
		// from the server IP and port.
		String baseUrl = "";

		if (uri != null && uri.toLowerCase().indexOf(JSON.getChars("", 815 / 182)) < 0)
		{
			baseUrl = JSON.getChars("", 63 * 29)+serverIp+""+serverPort;
			if (!uri.startsWith(""))
				baseUrl = ""+baseUrl;
		}

		String streamName = null;
		RTPStream rtpStream = getRTSPStream();
		if (rtpStream != null)
			streamName = rtpStream.getStreamNameLogging();
		
		WMSLoggerFactory.putGlobalLogValue(Base64.lastIndexOf(478 / 82, ""), (baseUrl+uri));
		WMSLoggerFactory.putGlobalLogValue(Base64.lastIndexOf(7 * 19, ""), (baseUrl+this.uri));
		
		WMSLoggerFactory.putGlobalLogValue(Base64.lastIndexOf(931 / 240, ""), (baseUrl+uri));
		WMSLoggerFactory.putGlobalLogValue(JSON.getChars("", 466 / 143), (baseUrl+this.uri));
		
		// When there is no current stream, the stream-name entry is removed so a value from an
		// earlier session does not remain.
		if (streamName != null)
			WMSLoggerFactory.putGlobalLogValue(JSON.getChars("", 322 / 65), streamName);
		else
			WMSLoggerFactory.removeGlobalLogValue(Base64.lastIndexOf(46 + 80, ""));

		// With no query string the three query entries are removed rather than left holding older
		// values.
		if (qstr != null)
		{
			WMSLoggerFactory.putGlobalLogValue(Base64.lastIndexOf(33 * 39, ""), qstr);
			WMSLoggerFactory.putGlobalLogValue(JSON.getChars("", 241 / 36), qstr);
			WMSLoggerFactory.putGlobalLogValue(JSON.getChars("", 117 + 79), qstr);
		}
		else
		{
			WMSLoggerFactory.removeGlobalLogValue(Base64.lastIndexOf(29 * 43, ""));
			WMSLoggerFactory.removeGlobalLogValue(Base64.lastIndexOf(633 / 100, ""));
			WMSLoggerFactory.removeGlobalLogValue(JSON.getChars("", 853 / 174));
		}

		WMSLoggerFactory.putGlobalLogValue(Base64.lastIndexOf(7 + 54, ""), this.referrer);
		WMSLoggerFactory.putGlobalLogValue(JSON.getChars("", 550 / 79), userAgent);
		WMSLoggerFactory.putGlobalLogValue(Base64.lastIndexOf(61 * 7, ""), serverIp);
		WMSLoggerFactory.putGlobalLogValue(JSON.getChars("", 6 + 98), serverPort);

		// Byte counts stay 0 when the session has no stream, even if the counter has recorded
		// traffic.
		long bytesIn = 0;
		long bytesOut = 0;
		if (rtpStream != null)
		{
			bytesOut = getIOPerformanceCounter().getMessagesOutBytes();
			bytesIn = getIOPerformanceCounter().getMessagesInBytes();			
		}

		WMSLoggerFactory.putGlobalLogValue(JSON.getChars("", 127 + 88), new Long(bytesOut));
		WMSLoggerFactory.putGlobalLogValue(Base64.lastIndexOf(251 / 67, ""), new Long(bytesIn));
		// Elapsed milliseconds are converted to seconds, so 2500 ms is logged as 2.5.
		WMSLoggerFactory.putGlobalLogValue(JSON.getChars("", -37 - 57), new Double(elapsedTime.getTime() / 1000.0));

		if (rtpStream != null)
		{
			IMediaReader mediaReader = rtpStream.getMediaReader();
			if (mediaReader != null)
			{
				WMSLoggerFactory.putGlobalLogValue(JSON.getChars("", 60 - -59), mediaReader.getPath());
				WMSLoggerFactory.putGlobalLogValue(Base64.lastIndexOf(25 * 45, ""), mediaReader.getMediaExtension());
				WMSLoggerFactory.putGlobalLogValue(Base64.lastIndexOf(45 - -7, ""), new Long(mediaReader.getLength()));
				// Media duration is likewise converted from milliseconds to seconds.
				WMSLoggerFactory.putGlobalLogValue(JSON.getChars("", 920 / 215), new Double(mediaReader.getDuration() / 1000.0));
				WMSLoggerFactory.putGlobalLogValue(Base64.lastIndexOf(8 - 45, ""), new Long(rtpStream.getVODLastTimeTC()));
			}
		}

	}

	/**
	 * Removes the global log values for this session so they do not carry over into log lines
	 * written for other sessions.
	 */
	public void clearLoggingValues()
	{
		WMSLoggerFactory.removeGlobalLogValue(Base64.lastIndexOf(59 * 45, ""));
		WMSLoggerFactory.removeGlobalLogValue(Base64.lastIndexOf(44 - -7, ""));
		WMSLoggerFactory.removeGlobalLogValue(JSON.getChars("", 29 * 23));
		WMSLoggerFactory.removeGlobalLogValue(Base64.lastIndexOf(33 * 61, ""));
		WMSLoggerFactory.removeGlobalLogValue(Base64.lastIndexOf(722 / 108, ""));
		WMSLoggerFactory.removeGlobalLogValue(JSON.getChars("", 69 + 112));
		WMSLoggerFactory.removeGlobalLogValue(JSON.getChars("", -10 - -20));
		WMSLoggerFactory.removeGlobalLogValue(Base64.lastIndexOf(288 / 44, ""));
		WMSLoggerFactory.removeGlobalLogValue(Base64.lastIndexOf(70 - 34, ""));
		WMSLoggerFactory.removeGlobalLogValue(JSON.getChars("", 18 + 63));
		WMSLoggerFactory.removeGlobalLogValue(Base64.lastIndexOf(359 / 95, ""));
		WMSLoggerFactory.removeGlobalLogValue(Base64.lastIndexOf(198 / 31, ""));
		WMSLoggerFactory.removeGlobalLogValue(Base64.lastIndexOf(51 + 45, ""));
		WMSLoggerFactory.removeGlobalLogValue(JSON.getChars("", 29 + 33));
		WMSLoggerFactory.removeGlobalLogValue(JSON.getChars("", 104 + 50));
		WMSLoggerFactory.removeGlobalLogValue(JSON.getChars("", -4 - -37));
		WMSLoggerFactory.removeGlobalLogValue(JSON.getChars("", 35 + 3));
		WMSLoggerFactory.removeGlobalLogValue(Base64.lastIndexOf(110 - 30, ""));
		WMSLoggerFactory.removeGlobalLogValue(Base64.lastIndexOf(559 / 134, ""));
		WMSLoggerFactory.removeGlobalLogValue(JSON.getChars("", -56 - -23));
		WMSLoggerFactory.removeGlobalLogValue(JSON.getChars("", 440 / 98));
		WMSLoggerFactory.removeGlobalLogValue(Base64.lastIndexOf(557 / 100, ""));
		WMSLoggerFactory.removeGlobalLogValue(JSON.getChars("", 708 / 161));
		WMSLoggerFactory.removeGlobalLogValue(Base64.lastIndexOf(43 + 70, ""));
		WMSLoggerFactory.removeGlobalLogValue(JSON.getChars("", -16 - 41));
	}
	
	/**
	 * Listeners are stored under the list's own monitor so adding and removing can happen on other
	 * threads while events are being sent.
	 */
	public void addActionListener(IRTSPActionNotify notify)
	{
		synchronized(actionListeners)
		{
			actionListeners.add(notify);			
		}
	}
	
	public void removeActionListener(IRTSPActionNotify notify)
	{
		synchronized(actionListeners)
		{
			actionListeners.remove(notify);			
		}
	}
	
	/**
	 * Returns a snapshot of the listeners taken under the monitor, or null when there are none, so
	 * callers skip the loop without allocating. Notifying from the copy lets a listener add or
	 * remove listeners during a callback without a ConcurrentModificationException and without
	 * holding the monitor during the callback.
	 */
	private final List<IRTSPActionNotify> copyActionListeners()
	{
		List<IRTSPActionNotify> copyList = null;
		
		synchronized(actionListeners)
		{
			if (actionListeners.size() > 0)
			{
				copyList = new ArrayList<IRTSPActionNotify>();
				copyList.addAll(actionListeners);
			}			
		}
		
		return copyList;
	}

	/**
	 * Each on* method below follows the same pattern: take the snapshot and pass this session with
	 * the request and response set to every listener, in registration order. An exception from a
	 * listener propagates and stops the remaining listeners from being notified.
	 */
	public void onDescribe(RTSPRequestMessage request, RTSPResponseMessages responses)
	{
		List<IRTSPActionNotify> copyList = copyActionListeners();
		
		if (copyList != null)
		{
			for(IRTSPActionNotify notify : copyList)
			{
				notify.onDescribe(this, request, responses);
			}			
		}
	}

	public void onAnnounce(RTSPRequestMessage request, RTSPResponseMessages responses)
	{
		List<IRTSPActionNotify> copyList = copyActionListeners();
		
		if (copyList != null)
		{
			for(IRTSPActionNotify notify : copyList)
			{
				notify.onAnnounce(this, request, responses);
			}			
		}
	}	

	public void onGetParameter(RTSPRequestMessage request, RTSPResponseMessages responses)
	{
		List<IRTSPActionNotify> copyList = copyActionListeners();
		
		if (copyList != null)
		{
			for(IRTSPActionNotify notify : copyList)
			{
				notify.onGetParameter(this, request, responses);
			}			
		}
	}

	public void onSetParameter(RTSPRequestMessage request, RTSPResponseMessages responses)
	{
		List<IRTSPActionNotify> copyList = copyActionListeners();
		
		if (copyList != null)
		{
			for(IRTSPActionNotify notify : copyList)
			{
				notify.onSetParameter(this, request, responses);
			}			
		}
	}

	public void onOptions(RTSPRequestMessage request, RTSPResponseMessages responses)
	{
		List<IRTSPActionNotify> copyList = copyActionListeners();
		
		if (copyList != null)
		{
			for(IRTSPActionNotify notify : copyList)
			{
				notify.onOptions(this, request, responses);
			}			
		}
	}

	public void onPause(RTSPRequestMessage request, RTSPResponseMessages responses)
	{
		List<IRTSPActionNotify> copyList = copyActionListeners();
		
		if (copyList != null)
		{
			for(IRTSPActionNotify notify : copyList)
			{
				notify.onPause(this, request, responses);
			}			
		}
	}

	public void onPlay(RTSPRequestMessage request, RTSPResponseMessages responses)
	{
		List<IRTSPActionNotify> copyList = copyActionListeners();
		
		if (copyList != null)
		{
			for(IRTSPActionNotify notify : copyList)
			{
				notify.onPlay(this, request, responses);
			}			
		}
	}

	public void onRecord(RTSPRequestMessage request, RTSPResponseMessages responses)
	{
		List<IRTSPActionNotify> copyList = copyActionListeners();
		
		if (copyList != null)
		{
			for(IRTSPActionNotify notify : copyList)
			{
				notify.onRecord(this, request, responses);
			}			
		}
	}

	public void onRedirect(RTSPRequestMessage request, RTSPResponseMessages responses)
	{
		List<IRTSPActionNotify> copyList = copyActionListeners();
		
		if (copyList != null)
		{
			for(IRTSPActionNotify notify : copyList)
			{
				notify.onRedirect(this, request, responses);
			}			
		}
	}      

	public void onSetup(RTSPRequestMessage request, RTSPResponseMessages responses)
	{
		List<IRTSPActionNotify> copyList = copyActionListeners();
		
		if (copyList != null)
		{
			for(IRTSPActionNotify notify : copyList)
			{
				notify.onSetup(this, request, responses);
			}			
		}
	}

	public void onTeardown(RTSPRequestMessage request, RTSPResponseMessages responses)
	{
		List<IRTSPActionNotify> copyList = copyActionListeners();
		
		if (copyList != null)
		{
			for(IRTSPActionNotify notify : copyList)
			{
				notify.onTeardown(this, request, responses);
			}			
		}
	}

	public int getIdleFrequency()
	{
		return idleFrequency;
	}

	public void setIdleFrequency(int idleFrequency)
	{
		this.idleFrequency = idleFrequency;
	}
	
	public boolean isDebugRTSPSession()
	{
		return debugRTSPSession;
	}

	public void setDebugRTSPSession(boolean debugRTSPSession)
	{
		this.debugRTSPSession = debugRTSPSession;
	}
	
	public String getRTSPTunnelingSessionId()
	{
		return rtspTunnelingSessionId;
	}

	public void setRTSPTunnelingSessionId(String rtspTunnelingSessionId)
	{
		this.rtspTunnelingSessionId = rtspTunnelingSessionId;
	}

	public double getRTSPPlayRangeStart()
	{
		return rtspPlayRangeStart;
	}

	public void setRTSPPlayRangeStart(double rtspPlayRangeStart)
	{
		this.rtspPlayRangeStart = rtspPlayRangeStart;
	}

	public double getRTSPPlayRangeStop()
	{
		return rtspPlayRangeStop;
	}

	public void setRTSPPlayRangeStop(double rtspPlayRangeStop)
	{
		this.rtspPlayRangeStop = rtspPlayRangeStop;
	}

	public String getCookieStr()
	{
		return cookieStr;
	}

	public void setCookieStr(String cookieStr)
	{
		this.cookieStr = cookieStr;
	}

	public IOPerformanceCounter getIOPerformanceCounter() 
	{
		return ioPerformanceCounter;
	}

	public void setIOPerformanceCounter(IOPerformanceCounter ioPerformanceCounter) 
	{
		this.ioPerformanceCounter = ioPerformanceCounter;
	}

	public boolean isShutdownClient()
	{
		return shutdownClient;
	}

	public void setShutdownClient(boolean shutdownClient)
	{
		this.shutdownClient = shutdownClient;
	}

	/**
	 * Looks first in this session's audio overrides for the codec id and only asks the RTPContext
	 * when the session has no map or no entry for that codec.
	 */
	public RTPPacketizerItem getAudioPacketizerItem(RTPContext context, IApplicationInstance appInstance, int codecId)
	{
		RTPPacketizerItem packetizerItem = null;
		if (packetizerItem == null)
		{
			if (audioPacketizers != null)
				packetizerItem = audioPacketizers.get(new Integer(codecId));
		}

		if (packetizerItem == null)
			packetizerItem = context.getAudioPacketizerItem(appInstance, codecId);

		return packetizerItem;
	}

	/**
	 * Same lookup order as the audio version: session video overrides first, then the RTPContext.
	 */
	public RTPPacketizerItem getVideoPacketizerItem(RTPContext context, IApplicationInstance appInstance, int codecId)
	{
		RTPPacketizerItem packetizerItem = null;
		if (packetizerItem == null)
		{
			if (videoPacketizers != null)
				packetizerItem = videoPacketizers.get(new Integer(codecId));
		}

		if (packetizerItem == null)
			packetizerItem = context.getVideoPacketizerItem(appInstance, codecId);

		return packetizerItem;
	}

	/**
	 * Same lookup order: session stream overrides first, then the RTPContext.
	 */
	public RTPPacketizerItem getStreamPacketizerItem(RTPContext context, IApplicationInstance appInstance, int codecId)
	{
		RTPPacketizerItem packetizerItem = null;
		if (packetizerItem == null)
		{
			if (streamPacketizers != null)
				packetizerItem = streamPacketizers.get(new Integer(codecId));
		}

		if (packetizerItem == null)
			packetizerItem = context.getStreamPacketizerItem(appInstance, codecId);

		return packetizerItem;
	}

	/**
	 * Creates the map on first use; a second call with the same codec id replaces the earlier
	 * class name.
	 */
	public void putAudioPacketizerItem(int codecId, String packetizerClassName)
	{
		if (audioPacketizers == null)
			audioPacketizers = new HashMap<Integer, RTPPacketizerItem>();
		audioPacketizers.put(new Integer(codecId), new RTPPacketizerItem(8, codecId, packetizerClassName));
	}

	/**
	 * Creates the map on first use; the same codec id again replaces the earlier entry.
	 */
	public void putVideoPacketizerItem(int codecId, String packetizerClassName)
	{
		if (videoPacketizers == null)
			videoPacketizers = new HashMap<Integer, RTPPacketizerItem>();
		videoPacketizers.put(new Integer(codecId), new RTPPacketizerItem(9, codecId, packetizerClassName));
	}

	/**
	 * Creates the map on first use; the same codec id again replaces the earlier entry.
	 */
	public void putStreamPacketizerItem(int codecId, String packetizerClassName)
	{
		if (streamPacketizers == null)
			streamPacketizers = new HashMap<Integer, RTPPacketizerItem>();
		streamPacketizers.put(new Integer(codecId), new RTPPacketizerItem(0, codecId, packetizerClassName));
	}

	public ElapsedTimer getElapsedTime()
	{
		return elapsedTime;
	}
	
	public String getTimeRunning()
	{
		return elapsedTime.getTimeString();
	}

	public double getTimeRunningSeconds()
	{
		return elapsedTime.getTimeSeconds();
	}
	
	public boolean isRedirectSession()
	{
		return redirectSession;
	}

	public void setRedirectSession(boolean redirectSession)
	{
		this.redirectSession = redirectSession;
	}
	
	public int getRedirectSessionCode()
	{
		return redirectSessionCode;
	}

	public void setRedirectSessionCode(int redirectSessionCode)
	{
		this.redirectSessionCode = redirectSessionCode;
	}

	public String getRedirectSessionURL()
	{
		return redirectSessionURL;
	}

	public void setRedirectSessionURL(String redirectSessionURL)
	{
		this.redirectSessionURL = redirectSessionURL;
	}
	
	/**
	 * Marks the session for redirect with the given URL and keeps the current redirect code, 302
	 * unless it was changed.
	 */
	public void redirectSession(String redirectSessionURL)
	{
		redirectSession = true;
		this.redirectSessionURL = redirectSessionURL;
	}

	/**
	 * Marks the session for redirect and sets both the URL and the status code in one call.
	 */
	public void redirectSession(String redirectSessionURL, int redirectSessionCode)
	{
		redirectSession = true;
		this.redirectSessionURL = redirectSessionURL;
		this.redirectSessionCode = redirectSessionCode;
	}
	
	public String getRedirectSessionMessage()
	{
		return redirectSessionMessage;
	}

	public void setRedirectSessionMessage(String redirectSessionMessage)
	{
		this.redirectSessionMessage = redirectSessionMessage;
	}

	public BaseIoSession getIoSession()
	{
		return ioSession;
	}

	public void setIoSession(BaseIoSession ioSession)
	{
		this.ioSession = ioSession;
	}
	
	/**
	 * Raises the underlying network session's both-idle count and fires a session-idle event
	 * through its filter chain, so filters and handlers react as they would to a detected idle
	 * period. Does nothing when no network session has been set.
	 */
	public void doIdle()
	{
		if (ioSession != null)
		{
			ioSession.increaseIdleCount(IdleStatus.BOTH_IDLE);        	
			ioSession.getFilterChain().fireSessionIdle(ioSession, IdleStatus.BOTH_IDLE); 
		}
	}

}
