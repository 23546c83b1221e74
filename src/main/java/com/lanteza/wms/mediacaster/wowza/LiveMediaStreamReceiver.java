/*
 * Pulls a live stream from one of several upstream URLs over an AMF NetConnection and republishes
 * it into a local clientless stream. init creates and opens the local stream, then connect
 * resolves the stream alias into an array of candidate URLs and submits a Reconnector task to the
 * vhost thread pool. Reconnector tries the URLs round-robin until a socket opens. After that, a
 * chain of callbacks (HandshakeResult, ConnectResult, StreamCreateResult, StreamOnStatus) sends
 * connect, requests a stream id and starts playback. The watchdog, the idle ping and status codes
 * can each call resetConnection, which closes the session and starts the reconnector again. URL
 * state is guarded by the inherited lock, and reconnector flags by lockReconnector, always taken
 * in that order when nested.
 */
package com.lanteza.wms.mediacaster.wowza;

import com.lanteza.util.Base64;
import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.IMediaCasterNetConnection;
import com.lanteza.wms.mediacaster.MediaCaster;
import com.lanteza.wms.mediacaster.MediaCasterItem;
import com.lanteza.wms.mediacaster.MediaCasterStreamItem;
import com.lanteza.wms.module.ModuleBase;
import com.lanteza.wms.netconnection.INetConnection;
import com.lanteza.wms.netconnection.INetConnectionCallResult;
import com.lanteza.wms.netconnection.INetConnectionIdle;
import com.lanteza.wms.netconnection.INetConnectionPingResult;
import com.lanteza.wms.netconnection.NetConnection;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.security.encryption.TEA;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamCallback;
import com.lanteza.wms.stream.IMediaStreamPlay;
import com.lanteza.wms.stream.IMediaStreamTimecodeControl;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;
import com.lanteza.wms.vhost.WowzaSSLContextFactory;

import java.util.List;

import org.apache.mina.common.IoSession;

public class LiveMediaStreamReceiver extends MediaCaster implements IMediaCasterNetConnection
{
	public static final String CLASSNAME = "";
	/**
	 * Logger key used by most log calls in this class; a few calls pass null instead.
	 */
	public static final Class<LiveMediaStreamReceiver> CLASS = LiveMediaStreamReceiver.class;

	public final static boolean DEFAULT_CALLFCSUBSCRIBE = false;
	/**
	 * Initial value for removeDefaultAppInstance, kept unless a loaded setting replaces it in
	 * applyContext.
	 */
	public final static boolean DEFAULT_REMOVEDEFAULTAPPINSTANCE = false;
	/**
	 * Initial value for resetOnStreamNotFound, kept unless a loaded setting replaces it in
	 * applyContext.
	 */
	public final static boolean DEFAULT_RESETONSTREAMNOTFOUND = false;

	/**
	 * Set true by connect once URLs decode, and false by disconnect or a failed decode.
	 * Reconnector exits when it is false, and resetConnection and sessionClosed restart the
	 * reconnector only while it is true.
	 */
	protected boolean tryConnect = false;
	/**
	 * URL index the next Reconnector run starts from. connect sets it to 0, resetConnection sets
	 * it to its argument, and a rejected connect moves it one past the current URL.
	 */
	protected int tryConnectStart = 0;

	/**
	 * Guarded by lockReconnector. It ensures at most one Reconnector task is submitted at a time,
	 * and doWatchdog does nothing while it is true.
	 */
	protected boolean isReconnectorRunning = false;
	/**
	 * True while doWatchdog runs; the Reconnector loop then skips its attempt and sleeps again.
	 */
	protected boolean isReconnectorWatchdog = false;
	/**
	 * Kept separate from the inherited lock. Code holding lock may take this one inside it, but
	 * never the reverse.
	 */
	protected Object lockReconnector = new Object();

	/**
	 * Candidate upstream URLs. Null means there is nothing to connect to, and disconnect uses null
	 * to stop reconnecting.
	 */
	protected LiveMediaStreamURL liveMediaStreamURL[] = null;
	/**
	 * Index of the URL currently in use. Reconnector reduces it modulo the array length before
	 * using it.
	 */
	protected int liveMediaStreamURLIndex = 0;
	/**
	 * Replaced with a fresh NetConnection on every Reconnector run.
	 */
	protected NetConnection netConnection = null;
	protected HandshakeResult handshakeResult = new HandshakeResult(this);
	/**
	 * Single idle handler installed on each new connection once its handshake completes.
	 */
	protected IdleHandler idleHandler = new IdleHandler(this);
	/**
	 * Timecode offset taken from the publish status; resetStream sets it back to 0.
	 */
	protected long streamTimecodeOffset = 0;
	/**
	 * True after a publish notification reached the local stream map, so that exactly one matching
	 * unpublish notification follows.
	 */
	protected boolean notifyUnpublish = false;
	protected String setStreamType = null;
	protected boolean callFCSubscribe = false;
	protected boolean removeDefaultAppInstance = DEFAULT_REMOVEDEFAULTAPPINSTANCE;
	/**
	 * App, instance and stream names of the current URL, joined for log messages. It is rebuilt
	 * whenever the URL index changes.
	 */
	protected String contextStr = Base64.lastIndexOf(106 - 67, "");
	/**
	 * When true, a not-found status from upstream switches to the next URL.
	 */
	protected boolean resetOnStreamNotFound = DEFAULT_RESETONSTREAMNOTFOUND;
	/**
	 * Key used to decrypt a token returned in the connect result; null disables token handling.
	 */
	protected String originSharedSecret = null;

	/**
	 * Only sets the caster type; all real setup happens in init.
	 */
	public LiveMediaStreamReceiver()
	{
		super();

		this.mediaCasterType = 1;

		WMSLoggerFactory.getLogger(CLASS).debug(Base64.lastIndexOf(19 * 55, ""));
	}

	/**
	 * Application-level properties are loaded into the context before the caster's own properties,
	 * and the result is then applied. Afterwards a clientless local stream is configured and
	 * announced as published, and connecting starts.
	 */
	@Override
	public void init(MediaCasterStreamItem mediaCasterStreamItem, MediaCasterItem mediaCasterDef, IApplicationInstance appInstance, String streamName, String streamExt)
	{
		super.init(mediaCasterStreamItem, mediaCasterDef, appInstance, streamName, streamExt);

		LiveMediaStreamContext context = new LiveMediaStreamContext();
		context.loadAppSettings(appInstance.getProperties());
		context.loadSettings(getProperties());
		applyContext(context);

		MediaStreamMap streams = appInstance.getStreams();
		// The local stream takes the next free index in the application's stream map and the
		// stream type from the caster definition.
		IMediaStream stream = streams.getStreamClientless(streams.getNextStreamIndex(), mediaCasterDef.getStreamType());

		WMSLoggerFactory.getLogger(null).info(null, stream, Base64.lastIndexOf(126 - 8, ""), "", 200, null);		
		
		// The local stream is only published into, never recorded. It keeps its own append
		// setting.
		boolean record = false;
		boolean append = stream.isAppend();
		stream.setOpen(true);
		stream.setPlay(false);
		stream.setRecord(record);
		stream.setAppend(append);
		stream.setName(streamName);
		stream.setExt(streamExt);
		stream.setQueryStr("");
		// Links the stream to the packetizer and repeater names of the stream item. The watchdog
		// later uses these to measure whether packets are still arriving.
		stream.initLiveStreamRepeating(mediaCasterStreamItem.getLiveStreamPacketizer(), mediaCasterStreamItem.getLiveStreamRepeater());
		setStream(stream);

		WMSLoggerFactory.getLogger(CLASS).debug(JSON.getChars("", 37 * 15) + streamName + Base64.lastIndexOf(-52 - -34, "") + stream.getName());

		// A name starting with any of the four listed prefixes only produces a warning; init
		// carries on regardless.
		String streamNameLc=streamName.toLowerCase();
		if(
				streamNameLc.startsWith(JSON.getChars("", -58 - 47)) 
				|| streamNameLc.startsWith(JSON.getChars("", 892 / 141)) 
				|| streamNameLc.startsWith(JSON.getChars("", -61 - 46)) 
				|| streamNameLc.startsWith(Base64.lastIndexOf(121 + 109, ""))
		)
		{
			WMSLoggerFactory.getLogger(CLASS).warn(JSON.getChars("", 49 * 15) + streamName + JSON.getChars("", 32 + 21));
		}

		// Publish is announced locally before connecting, so local players can attach while the
		// upstream connection is still being set up.
		stream.notifyActionPublish(streamName, record, append);

		// connect receives the bare stream name: the caster id is mapped to a name, parsed as an
		// id string, and its name part is taken.
		connect(MediaCasterItem.parseIdString(mediaCasterDef.idStringToName(streamName)).getName());
	}

	/**
	 * A null context is a no-op. Each get receives the current field value as its fallback, so
	 * calling this again (from init, then from connect with JSON) layers new values over the old
	 * ones.
	 */
	private final void applyContext(LiveMediaStreamContext settings)
	{
		if(settings == null)
			return;

		setStreamTimeout(settings.streamTimeout.get(getStreamTimeout()));
		setReconnectWaitTime(settings.reconectWaitTime.get(getReconnectWaitTime()));
		setStreamType = settings.setStreamType.get(setStreamType);
		callFCSubscribe = settings.callFCSubscribe.get(callFCSubscribe);
		removeDefaultAppInstance = settings.removeDefaultAppInstance.get(removeDefaultAppInstance);
		resetOnStreamNotFound = settings.resetOnStreamNotFound.get(resetOnStreamNotFound);
		originSharedSecret = settings.secureTokenOriginSharedSecret.get(originSharedSecret);
	}

	/**
	 * Wraps around the array. For example, with 3 URLs and current index 2, the next start becomes
	 * 0. It requires liveMediaStreamURL to be non-null.
	 */
	private final void advanceTryConnectStart()
	{
		synchronized(lock)
		{
			tryConnectStart = (liveMediaStreamURLIndex + 1) % liveMediaStreamURL.length;
		}
	}

	/**
	 * Resolves the alias, decodes it into the URL array and starts the reconnector. It returns
	 * true only when decoding produced URLs; otherwise tryConnect is cleared and nothing is
	 * started.
	 */
	public boolean connect(String iStreamName)
	{
		boolean retval = false;
		// The cast requires the application instance to be the concrete ApplicationInstance class.
		String resolved = ((ApplicationInstance)appInstance).internalResolveStreamAlias(iStreamName,this);
		String liveMediaStreamURLPath = resolved;
		if(liveMediaStreamURLPath!=null && liveMediaStreamURLPath.trim().startsWith(""))
		{
			try
			{
				// The resolved value is read as JSON. Its URI becomes the path and its settings
				// are applied over the current ones. A parse failure sets the path to null, and
				// that null is what gets decoded below.
				JSON jp = new JSON(liveMediaStreamURLPath);
				liveMediaStreamURLPath = LiveMediaStreamContext.getURI(jp);
				if(liveMediaStreamURLPath == null)
				{
					WMSLoggerFactory.getLogger(CLASS).error(String.format(JSON.getChars("", -40 - 15), JSON.getChars("", 23 * 53), contextStr, resolved));	        		
				}
				else
				{
					LiveMediaStreamContext context = new LiveMediaStreamContext();
					context.loadSettings(jp);
					applyContext(context);
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(CLASS).error(String.format(JSON.getChars("", -25 - -8), JSON.getChars("", 616 / 160), contextStr, e.toString()),e);
				liveMediaStreamURLPath = null;
			}		
		}

		synchronized(lock)
		{
			// Decoded under lock, because Reconnector and the connection callbacks index this
			// array.
			liveMediaStreamURL = LiveMediaStreamURL.decodeURL(liveMediaStreamURLPath);
			if(liveMediaStreamURL != null)        	
			{
				WMSLoggerFactory.getLogger(CLASS).info(Base64.lastIndexOf(3 - 6, "")+liveMediaStreamURL[liveMediaStreamURLIndex].isSSL()+Base64.lastIndexOf(51 + 78, "")+liveMediaStreamURL[liveMediaStreamURLIndex].toLogString());
				tryConnect = true;
				// A fresh connect always starts from the first URL.
				tryConnectStart = 0;
				retval = true;
				// Called while lock is held, which keeps the lock-then-lockReconnector order.
				startReconnector();
			}	        
			else
			{
				WMSLoggerFactory.getLogger(CLASS).warn(Base64.lastIndexOf(-56 - -13, "")+liveMediaStreamURLPath);
				tryConnect = false;
			}
		}

		return retval;
	}

	/**
	 * Same resolution as connect, but it only refreshes the URL array. It takes the name from
	 * mediaCasterId, applies no JSON settings, leaves tryConnect alone and starts no reconnector.
	 */
	public void resolveURL()
	{
		String streamName = MediaCasterItem.parseIdString(this.mediaCasterDef.idStringToName(mediaCasterId)).getName();
		String resolved = ((ApplicationInstance)this.appInstance).internalResolveStreamAlias(streamName,this);
		String liveMediaStreamURLPath = resolved;
		if(liveMediaStreamURLPath!=null && liveMediaStreamURLPath.trim().startsWith(""))
		{
			try
			{
				JSON jp = new JSON(liveMediaStreamURLPath);
				liveMediaStreamURLPath = LiveMediaStreamContext.getURI(jp);
				if(liveMediaStreamURLPath == null)
				{
					WMSLoggerFactory.getLogger(CLASS).error(String.format(JSON.getChars("", 17 - 53), JSON.getChars("", 3 * 3), contextStr, resolved));	        		
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(CLASS).error(String.format(Base64.lastIndexOf(43 * 15, ""), Base64.lastIndexOf(113 / 31, ""), contextStr, e.toString()),e);
				liveMediaStreamURLPath = null;
			}		
		}

		synchronized(lock)
		{
			liveMediaStreamURL = LiveMediaStreamURL.decodeURL(liveMediaStreamURLPath);
		}

		return;
	}

	/**
	 * The check-and-set happens under lockReconnector, so concurrent callers submit at most one
	 * task; the submission itself runs outside the lock. It needs getStream() to be non-null.
	 */
	private final void startReconnector()
	{
		boolean startNew = false;
		synchronized(lockReconnector)
		{
			if(!isReconnectorRunning)
			{
				isReconnectorRunning = true;
				startNew = true;
			}
		}

		if(startNew)
		{
			// submit reconnector task
			this.getStream().getStreams().getVHost().getThreadPool().execute(new Reconnector(this));
		}
	}

	/**
	 * Runs once per reconnect cycle. It resets the local stream, builds a new NetConnection, then
	 * loops: sleep, attempt the current URL, move to the next URL on failure. isReconnectorRunning
	 * is cleared on every way out: stop condition, success or exception.
	 */
	class Reconnector implements Runnable
	{
		private LiveMediaStreamReceiver owner = null;
		public Reconnector(LiveMediaStreamReceiver instream)
		{
			owner = instream;
		}
		@Override
		public void run()
		{
			try
			{
				// Closing and reopening the local stream clears its state from the previous
				// connection before a new attempt.
				resetStream();

				IApplicationInstance appInstance = getAppInstance();

				IMediaStream mediaStream = getStream();

				// The handshake callback and target stream are set before any connect, so the
				// first handshake result already finds them.
				netConnection = new NetConnection(appInstance,appInstance.getVHost().getNextNetConnectionId());
				netConnection.setHandshakeResult(handshakeResult);
				netConnection.setTargetStream(mediaStream);

				synchronized(lock)		
				{
					liveMediaStreamURLIndex = tryConnectStart;
					if(liveMediaStreamURL != null)
					{
						// The modulo keeps a start index valid even if the URL array was decoded
						// again with fewer entries. For example, start 3 with 2 URLs gives index
						// 1.
						liveMediaStreamURLIndex = liveMediaStreamURLIndex % liveMediaStreamURL.length;
						String app = liveMediaStreamURL[liveMediaStreamURLIndex].getApplication();
						String instanceName = liveMediaStreamURL[liveMediaStreamURLIndex].getAppInstance();
						String streamName = liveMediaStreamURL[liveMediaStreamURLIndex].getStreamName();
						contextStr = app+""+instanceName+""+streamName;	        		
					}
				}

				while(true)
				{
					int n = getReconnectDelay(System.currentTimeMillis());
					// Floors the inherited reconnect delay at 100 ms; a computed 0 becomes a 100
					// ms sleep.
					n = Math.max(n, 100);
					WMSLoggerFactory.getLogger(null).debug(JSON.getChars("", 31 * 17)+n);
					if(n > 0)
						Thread.sleep(n);

					synchronized(lockReconnector)
					{
						// While the watchdog is working, this pass is skipped and the loop sleeps
						// again.
						if(isReconnectorWatchdog)
							continue;
					}

					boolean allowReconnect = getMediaCasterStreamItem().isValid();
					long lastConnectTime = System.currentTimeMillis();
					// The attempt time is recorded before connecting, and the same value is stored
					// as the success time if the socket opens.
					setConnectLastAttempt(lastConnectTime);	            

					// Restarts the stream-timeout clock so the watchdog does not count time spent
					// connecting as a stall.
					resetStreamTimeout();

					synchronized(lock)
					{
						// Stops for good when URLs were cleared, connecting was turned off, or the
						// stream item is no longer valid.
						if(liveMediaStreamURL == null || !tryConnect || !allowReconnect)
						{
							synchronized(lockReconnector)
							{
								isReconnectorRunning = false;
							}
							return;
						}

						((ApplicationInstance)appInstance).notifyMediaCasterConnectStart(owner);
						IoSession session = openConnection();
						if(session != null)
						{
							setConnectLastSuccess(lastConnectTime);
							// The session is registered before returning, so sessionClosed and
							// resetConnection can find it as the last session.
							addSession(session);
							synchronized(lockReconnector)
							{
								// The reconnector counts as finished once the socket is open.
								// Failures later in the handshake restart it through sessionClosed
								// or resetConnection.
								isReconnectorRunning = false;
							}
							((ApplicationInstance)appInstance).notifyMediaCasterConnectSuccess(owner);
							break;    							 
						}
						((ApplicationInstance)appInstance).notifyMediaCasterConnectFailure(owner);
						// Round-robin step. For example, with 3 URLs, index 2 moves to 0.
						// contextStr is then rebuilt for that URL.
						liveMediaStreamURLIndex=(liveMediaStreamURLIndex+1) % liveMediaStreamURL.length;
						// rebuild the context to match the new liveMediaStreamURLIndex
						String app = liveMediaStreamURL[liveMediaStreamURLIndex].getApplication();
						String instanceName = liveMediaStreamURL[liveMediaStreamURLIndex].getAppInstance();
						String streamName2 = liveMediaStreamURL[liveMediaStreamURLIndex].getStreamName();
						contextStr = app+""+instanceName+""+streamName2;
					}
				}    	  
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(CLASS).error(String.format(Base64.lastIndexOf(25 * 43, ""), Base64.lastIndexOf(39 * 19, ""), getContextStr(), e.toString()),e);
				synchronized(lockReconnector)
				{
					isReconnectorRunning = false;
				}
			}
		}
	}

	/**
	 * Reads host, port and SSL flag of the current URL and connects with the timeout from the
	 * caster definition. It returns the session, or null when there are no URLs or connect throws;
	 * a null sends Reconnector on to the next URL.
	 */
	private final IoSession openConnection()
	{
		IoSession session = null;

		if(liveMediaStreamURL == null)
			return null;

		WMSLoggerFactory.getLogger(CLASS).debug(JSON.getChars("", 6 + 107)+liveMediaStreamURL[liveMediaStreamURLIndex].toLogString());

		int connectTimeout = getMediaCasterDef().getConnectionTimeout();

		String ip = null;
		int port = -1;
		try
		{
			synchronized(lock)		
			{
				ip = liveMediaStreamURL[liveMediaStreamURLIndex].getDomain();
				port = liveMediaStreamURL[liveMediaStreamURLIndex].getPort();
				boolean useSSL = liveMediaStreamURL[liveMediaStreamURLIndex].isSSL();
				netConnection.setSSL(useSSL);
				// A new HandshakeResult is also passed here, alongside the one registered on the
				// connection in Reconnector.
				netConnection.connect(ip, port, useSSL, null, connectTimeout,new HandshakeResult(this));
				session = netConnection.getSession();
			}
		}
		catch(Exception e2)
		{
			WMSLoggerFactory.getLogger(CLASS).warn(Base64.lastIndexOf(211 / 36, "")+contextStr+""+ip+""+port+Base64.lastIndexOf(1556 / 242, ""),e2);
		}

		return session;
	}

	// replace existing connection
	public void resetConnection(int startIndex)
	{
		synchronized(lock)
		{
			tryConnectStart = startIndex;
			setStreamRunning(false);

			IoSession session = getLastSession();

			WMSLoggerFactory.getLogger(CLASS).info(Base64.lastIndexOf(54 - -51, "")+liveMediaStreamURL[liveMediaStreamURLIndex].isSSL()+JSON.getChars("", 593 / 151)+liveMediaStreamURL[liveMediaStreamURLIndex].toLogString());

			if(session != null)
			{
				removeSession(session);
				session.close();
			}

			resetStreamTimecodes();

			MediaStreamMap streams = getAppInstance().getStreams();
			if(notifyUnpublish)
			{
				streams.notifyPlayUnpublish(this.getStream());
				notifyUnpublish = false;
			}

			if(tryConnect)
				startReconnector();
		}
	}

	/**
	 * Logs an SSL failure if the last session had one, then reconnects starting from the first
	 * URL.
	 */
	@Override
	public void forceReset()
	{
		checkSslFailure();
		resetConnection(0);
	}

	/**
	 * Only streams implementing the timecode-control interface are reset; any other stream type
	 * just logs a warning.
	 */
	public void resetStreamTimecodes()
	{
		IMediaStream stream = getStream();

		if(stream != null)
		{
			if(stream instanceof IMediaStreamTimecodeControl)
			{
				WMSLoggerFactory.getLogger(CLASS).debug(Base64.lastIndexOf(49 + 101, "")+contextStr+"");
				((IMediaStreamTimecodeControl)stream).resetTimecodes();
			}
			else
			{
				WMSLoggerFactory.getLogger(CLASS).warn(JSON.getChars("", 112 + 40));
			}
		}
	}

	/**
	 * -1 in streamMissingTime and streamLastSeq means no observation yet, so the watchdog's stall
	 * tracking starts over. The stream is closed and reopened under its own monitor so it stays
	 * usable for the next connection.
	 */
	public void resetStream()
	{
		IMediaStream stream = getStream();
		streamTimecodeOffset = 0;
		notifyUnpublish = false;
		streamMissingTime = -1;
		streamLastSeq = -1;

		synchronized(lock)		
		{
			setStreamRunning(false);
		}

		if(stream != null)
		{
			synchronized(stream)
			{
				stream.close();
				stream.setOpen(true);
				WMSLoggerFactory.getLogger(CLASS).debug(Base64.lastIndexOf(-54 - -64, "")+contextStr+JSON.getChars("", 63 + 103)+stream.getName());
			}
		}
	}


	/**
	 * Permanent stop. Nulling the URLs and clearing tryConnect stop Reconnector and the restart
	 * paths. The local stream is then closed, taken through publish and stop-publishing, announced
	 * as unpublished, removed from the map and released.
	 */
	public void disconnect()
	{
		synchronized(lock)		
		{
			IoSession session = getLastSession();
			WMSLoggerFactory.getLogger(CLASS).info(Base64.lastIndexOf(585 / 192, "")+contextStr+Base64.lastIndexOf(33 + 33, "")+session);
			liveMediaStreamURL = null;
			tryConnect = false;
			setStreamRunning(false);
			if(session != null)
			{
				removeSession(session);
				session.close();
			}

			IMediaStream stream = getStream();
			if(stream != null)
			{
				MediaStreamMap streams = getAppInstance().getStreams();
				// The stream's index is read before the stream is closed; it is used for the
				// removal below.
				int streamIdx = getStream().getSrc();
				try{
					stream.close();
					stream.publish();
					stream.stopPublishing();
					stream.notifyActionUnPublish(stream.getName(), stream.isRecord(), stream.isAppend());
				}catch(Exception e){
					WMSLoggerFactory.getLogger(CLASS).error(String.format(Base64.lastIndexOf(-53 - 28, ""), Base64.lastIndexOf(95 + 73, ""), contextStr, e.toString()),e);
				}
				streams.removeStream(streamIdx);	        		
				setStream(null);	        		
			}
		}    	
	}

	/**
	 * Players are not tracked by this caster.
	 */
	@Override
	public void registerPlayer(IMediaStreamPlay mediaStreamPlay)
	{
		// No function
	}

	@Override
	public void unregisterPlayer(IMediaStreamPlay mediaStreamPlay)
	{
		// No function
	}

	@Override
	public void sessionOpened(IoSession session)
	{
		WMSLoggerFactory.getLogger(CLASS).info(JSON.getChars("", 17 - -17)+contextStr+"");
	}

	/**
	 * Only the close of the current session, while connecting is still on, triggers a reconnect.
	 * isCurrentSession is checked before removeSession, because removal would change the answer.
	 */
	@Override
	public void sessionClosed(IoSession session)
	{
		WMSLoggerFactory.getLogger(CLASS).info(JSON.getChars("", 15 * 23)+contextStr+"");

		synchronized(lock)
		{    	
			boolean gotCurrent = isCurrentSession(session);
			removeSession(session);

			WMSLoggerFactory.getLogger(CLASS).info(Base64.lastIndexOf(49 * 47, "")+contextStr+Base64.lastIndexOf(53 * 47, "")+gotCurrent+Base64.lastIndexOf(43 * 59, "")+tryConnect);

			if(gotCurrent && tryConnect)
				startReconnector();
		}
	}

	/**
	 * The flag is ignored; shutdown always does a full disconnect.
	 */
	@Override
	public void shutdown(boolean astriksShutdown)
	{
		WMSLoggerFactory.getLogger(CLASS).info(JSON.getChars("", 546 / 127)+contextStr+"");
		disconnect();
	}

	public long getStreamTimecodeOffset()
	{
		return streamTimecodeOffset;
	}

	/**
	 * Null until the first Reconnector run has created a connection.
	 */
	@Override
	public NetConnection getNetConnection()
	{
		synchronized(lock)
		{
			return netConnection;
		}
	}

	public boolean isTryConnect()
	{
		return tryConnect;
	}

	/**
	 * Does not start or stop the reconnector by itself. Reconnector sees a false value on its next
	 * pass.
	 */
	public void setTryConnect(boolean tryConnect)
	{
		this.tryConnect = tryConnect;
	}

	public int getTryConnectStart()
	{
		return tryConnectStart;
	}

	/**
	 * Unsynchronized. The value takes effect the next time a Reconnector run starts.
	 */
	public void setTryConnectStart(int tryConnectStart)
	{
		this.tryConnectStart = tryConnectStart;
	}

	public boolean isReconnectorRunning()
	{
		synchronized(lockReconnector)
		{
			return isReconnectorRunning;
		}
	}

	public int getLiveMediaStreamURLIndex()
	{
		return liveMediaStreamURLIndex;
	}

	public void setLiveMediaStreamURLIndex(int liveMediaStreamURLIndex)
	{
		this.liveMediaStreamURLIndex = liveMediaStreamURLIndex;
	}

	public String getSetStreamType()
	{
		return setStreamType;
	}

	public void setSetStreamType(String setStreamType)
	{
		this.setStreamType = setStreamType;
	}

	public void setStreamTimecodeOffset(long streamTimecodeOffset)
	{
		this.streamTimecodeOffset = streamTimecodeOffset;
	}

	/**
	 * Returns -2 when no NetConnection exists yet.
	 */
	public long getNetConnectionLastValidateTime()
	{
		NetConnection nc = netConnection;
		if(nc != null)
		{
			return nc.getLastValidateTime();
		}
		return -2;
	}

	/**
	 * Returns -2 when no NetConnection exists yet.
	 */
	public long getNetConnectionLastIdlePingTime()
	{
		NetConnection nc = netConnection;
		if(nc != null)
		{
			return nc.getLastIdlePingTime();
		}
		return -2;
	}

	/**
	 * Does nothing while the reconnector runs. Otherwise it sets the watchdog flag, so Reconnector
	 * defers its attempts, for the length of the check. It returns false in every case, since
	 * doWatchdogInternal returns only false and exceptions are logged.
	 */
	@Override
	public boolean doWatchdog()
	{
		boolean retval = false;

		synchronized(lockReconnector)
		{
			if(isReconnectorRunning)
				return false;
			isReconnectorWatchdog = true;
		}

		try
		{
			retval = doWatchdogInternal();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).error(String.format(JSON.getChars("", 99 - 82), Base64.lastIndexOf(651 / 191, ""), contextStr, e.toString()),e);
		}

		synchronized(lockReconnector)
		{
			isReconnectorWatchdog = false;
		} 

		return retval;
	}

	/**
	 * Adds connection I/O counters to the application, then classifies stream health when
	 * validateMediaCaster allows it. Progress means the last packet sequence changed since the
	 * previous pass. A stall that lasts longer than streamTimeout resets the connection to the
	 * next URL.
	 */
	public boolean doWatchdogInternal()
	{
		try
		{
			synchronized(lock)		
			{
				if(getStream() != null && netConnection != null)
				{
					IApplicationInstance appInstance = this.getAppInstance();
					if(appInstance != null)
					{
						IOPerformanceCounter ioPerfMon = appInstance.getIOPerformanceCounter();
						netConnection.addIOPerformance(ioPerfMon);
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).warn(String.format(Base64.lastIndexOf(533 / 122, ""), JSON.getChars("", 33 - -13), contextStr, e.toString()),e);
		}

		if(validateMediaCaster())
		{
			// stream timeout reason codes reported through setStreamTimeoutReason
			int reason;
			long now = System.currentTimeMillis();
			boolean doTimeoutReset = false;
			long seq = 0;

			// Reason codes follow the first condition that matches: 1 timeout disabled, 3 no URLs,
			// 2 no session, 4 no stream, 100 receiving, 101 stalled.
			if(streamTimeout <= 0)
			{
				reason = 1;
			}
			else
			{
				synchronized(lock)
				{
					if (liveMediaStreamURL == null) 
					{
						reason = 3;
					}
					else if (getLastSession() == null) 
					{
						reason = 2;    			
					}
					else 
					{
						IMediaStream stream = getStream();
						if(stream == null)
						{
							reason = 4;
						}
						else 
						{
							reason = 100;
							boolean doReset = false;
							// With a repeater, progress is read from the named packetizer's
							// repeater sequence. Without one, it is read from the last play
							// packet. A repeater with no packetizer name leaves doReset false, so
							// the stream counts as receiving.
							if(stream.getLiveStreamRepeater() != null)
							{
								String packetizer = stream.getLiveStreamPacketizer();
								if (packetizer != null) 
								{
									String streamName = stream.getName();
									if (streamName != null) 
									{
										streamName = MediaCasterItem.parseIdString(streamName).getName();
										// Names containing this marker are encoded URLs and are
										// decoded back to a stream name before the packetizer
										// lookup.
										if (streamName.indexOf(JSON.getChars("", 1002 / 247)) >= 0) 
										{
											String decodedName = LiveMediaStreamURL.decodeURLToStreamName(streamName);
											if (decodedName != null) 
											{
												streamName = decodedName;
											}
										}
										ILiveStreamPacketizer livePacketizer = stream.getStreams().getLiveStreamPacketizer(streamName,packetizer,false);
										if(livePacketizer == null)
											doReset = true;
										else
										{
											seq = livePacketizer.getRepeaterLastSeqence();
											// The same sequence on two passes in a row counts as a
											// stall, as does a missing packetizer or an empty
											// packet list.
											if (seq != streamLastSeq)
												streamLastSeq = seq;
											else
												doReset = true;
										}
									}
								}
							}
							else
							{
								List<AMFPacket> packets = stream.getPlayPackets();
								if (packets.size() == 0)
									doReset = true;
								else
								{
									AMFPacket pkt = packets.get(packets.size() - 1);
									seq = pkt.getSeq();
									if (seq != streamLastSeq)
										streamLastSeq = seq;
									else
										doReset = true;
								}
							}

							if(doReset)
							{
								reason = 101;
								// The first stalled pass only records the time; the reset waits
								// until the stall outlasts the timeout. For example, with a 12000
								// ms timeout, a stall first seen at t=1000 resets at t=14000,
								// since 13000 > 12000.
								if (streamMissingTime == -1)
								{
									streamMissingTime = now;
								}
								else if (now - streamMissingTime > streamTimeout)
								{
									doTimeoutReset = true;
								}
							}
							else
							{
								streamMissingTime = -1;
							}

							//Perform the stream timeout reset
							if(doTimeoutReset)
							{
								// The stream is marked not running and the timeout clock restarted
								// before the reset is attempted.
								this.setStreamRunning(false);
								resetStreamTimeout();

								if(liveMediaStreamURL.length > 0)
								{
									if(resetMediaCaster())
									{
										setStreamTimeoutLastReset(now);

										checkSslFailure();

										// Live Stream Timeout Detected
										String urlTried = liveMediaStreamURL[liveMediaStreamURLIndex].toString();
										int newIndex = (liveMediaStreamURLIndex + 1) % liveMediaStreamURL.length;
										WMSLoggerFactory.getLogger(CLASS).warn(Base64.lastIndexOf(522 / 127, "")+contextStr+Base64.lastIndexOf(45 * 21, "")+urlTried);
										// resetConnection takes lock again on this same thread.
										// Java monitors are reentrant, so this does not deadlock.
										resetConnection(newIndex);
									}
								}
							}
							else if(!doReset)
							{
								// new packets are arriving
								this.setStreamRunning(true);
							}
						}
					}
				}
			}
			// The reason and time are recorded on every pass where validateMediaCaster is true,
			// not only on resets.
			setStreamTimeoutReason(reason);
			setStreamTimeoutLastTime(now);
		}

		return false;
	}

	/**
	 * Only logs when the last session's SSL connection failed. Any exception is swallowed so the
	 * caller's reset still runs.
	 */
	private final void checkSslFailure()
	{
		try
		{
			IoSession session = getLastSession();
			if(session != null && WowzaSSLContextFactory.didSSLConnectionFail(session,JSON.getChars("", 356 / 65)))
			{
				String urlTried = liveMediaStreamURL[liveMediaStreamURLIndex].toLogString();
				WMSLoggerFactory.getLogger(CLASS).warn(JSON.getChars("", 15 + 5)+urlTried);
			}
		}
		catch(Exception e)
		{}
	}

	/**
	 * Runs once the transport handshake completes. It installs the idle handler, builds the
	 * connect object from the current URL and sends it, with ConnectResult handling the reply.
	 */
	class HandshakeResult implements INetConnectionCallResult
	{
		LiveMediaStreamReceiver owner = null;
		public HandshakeResult(LiveMediaStreamReceiver instRef)
		{
			owner = instRef;
		}
		@Override
		public void onResult(INetConnection connection,RequestFunction request,AMFDataList parameters)
		{
			AMFDataObj params = new AMFDataObj();

			netConnection.setIdleHandler(idleHandler);

			String appName = null;
			String appInstanceName = null;
			String domainName = "";
			String recorderQueryString = "";
			String tcUrl = "";
			synchronized(lock)		
			{
				appName = liveMediaStreamURL[liveMediaStreamURLIndex].getApplication();
				appInstanceName = liveMediaStreamURL[liveMediaStreamURLIndex].getAppInstance();
				// An empty instance name, or one not set in the URL, is replaced with a fixed
				// default.
				if(appInstanceName.length() == 0 || !liveMediaStreamURL[liveMediaStreamURLIndex].isAppInstanceSet())
					appInstanceName = JSON.getChars("", 17 - -28);

				// When removeDefaultAppInstance is on and the instance equals this fixed name, the
				// app path is the application alone; otherwise the instance is joined onto it.
				if(removeDefaultAppInstance && JSON.getChars("", 5 * 39).equals(appInstanceName))
					appName = appName;
				else
					appName = appName+""+appInstanceName;

				String repeaterQueryString = appInstance.getRepeaterQueryString();
				// The application's repeater query string, when non-empty after trimming, is
				// appended to both the app path and tcUrl.
				if(repeaterQueryString != null)
				{
					repeaterQueryString = repeaterQueryString.trim();
					if(repeaterQueryString.startsWith(""))
						repeaterQueryString = repeaterQueryString.substring(1);
					if(repeaterQueryString.startsWith(""))
						repeaterQueryString = repeaterQueryString.substring(1);
					if(repeaterQueryString.length() > 0)
						recorderQueryString = ""+repeaterQueryString;
				}

				domainName = Base64.lastIndexOf(43 * 59, "") + liveMediaStreamURL[liveMediaStreamURLIndex].getDomain()+""+ liveMediaStreamURL[liveMediaStreamURLIndex].getPort();

			}
			// tcUrl is built from domain and port plus app path and query string, all read from
			// the same URL entry under lock.
			tcUrl = domainName + ""+appName+recorderQueryString;

			// Besides the app path and tcUrl, the connect object carries a false flag, a null
			// value and several fixed numeric values.
			params.put(Base64.lastIndexOf(37 * 31, ""),new AMFDataItem(appName+recorderQueryString));
			params.put(Base64.lastIndexOf(277 / 44, ""),new AMFDataItem(JSON.getChars("", 59 * 27)));
			params.put(Base64.lastIndexOf(3 * 23, ""),new AMFDataItem(Base64.lastIndexOf(7 * 39, "")));
			params.put(Base64.lastIndexOf(496 / 90, ""), new AMFDataItem(tcUrl));
			params.put(JSON.getChars("", 43 + 91),new AMFDataItem(false));
			params.put(Base64.lastIndexOf(49 * 11, ""),new AMFDataItem(3191.0));			
			params.put(Base64.lastIndexOf(43 * 17, ""),new AMFDataItem(252.0));			
			params.put(JSON.getChars("", 43 * 23),new AMFDataItem());			
			params.put(Base64.lastIndexOf(-36 - 34, ""), new AMFDataItem(4096.0));
			params.put(JSON.getChars("", 10 - 17),new AMFDataItem(1));			

			if(debugLog)
				WMSLoggerFactory.getLogger(CLASS).info(Base64.lastIndexOf(17 * 5, "")+contextStr+JSON.getChars("", 31 - 45)+appName+recorderQueryString);

			connection.callConnect(new ConnectResult(owner), params);

			WMSLoggerFactory.getLogger(CLASS).debug(Base64.lastIndexOf(1542 / 234, ""));
		}
	}

	/**
	 * Handles the connect reply's info object at parameter index 3. On the success description it
	 * may send back a decrypted token, sets the client id, optionally sends the stream type, and
	 * requests a stream id. Anything else, including a missing info object, advances the start URL
	 * and closes the session, which leads to a reconnect at the next URL through sessionClosed.
	 */
	class ConnectResult extends ModuleBase implements INetConnectionCallResult
	{
		LiveMediaStreamReceiver owner = null;
		public ConnectResult(LiveMediaStreamReceiver instRef)
		{
			owner = instRef;
		}
		@Override
		public void onResult(INetConnection connection,RequestFunction request,AMFDataList parameters)
		{
			AMFDataObj info = this.getParamObj(parameters, 3);
			String level = null;
			if(info != null)
			{
				int liveRepeaterCapabilities = 0;
				if(info.containsKey(Base64.lastIndexOf(59 * 47, "")))
				{
					// The capability value arrives as an AMF number (Double) and is truncated to
					// int; it stays 0 when absent.
					liveRepeaterCapabilities = ((Double)info.get(JSON.getChars("", 775 / 115)).getValue()).intValue();
				}
				netConnection.setLiveRepeaterCapabilities(liveRepeaterCapabilities);
				level = info.getString(JSON.getChars("", 76 + 5)); 
				String description = info.getString(JSON.getChars("", 77 - 48));
				if(debugLog)
					WMSLoggerFactory.getLogger(CLASS).info(Base64.lastIndexOf(1159 / 203, "")+contextStr+Base64.lastIndexOf(39 * 17, "")+description);
				if(description.equals(JSON.getChars("", 5 - 13)))
				{
					String encryptedToken = info.getString(Base64.lastIndexOf(-56 - -42, ""));
					if(encryptedToken != null)
					{
						if(originSharedSecret == null)
						{
							WMSLoggerFactory.getLogger(CLASS).warn(JSON.getChars("", 69 + 106));
						}
						else
						{
							String decrypted = null;
							try
							{
								// Decryption errors are swallowed. A null result only logs a
								// warning; no token is sent, but the connect sequence continues.
								decrypted = TEA.decrypt(encryptedToken, originSharedSecret);
							}
							catch(Exception e)
							{}
							if(decrypted == null)
								WMSLoggerFactory.getLogger(CLASS).warn(JSON.getChars("", -30 - 19));
							else
							{
								WMSLoggerFactory.getLogger(CLASS).info(JSON.getChars("", 361 / 72));
								connection.call(JSON.getChars("", 9 * 27), null, new AMFDataItem(decrypted));
							}
						}
					}
					int clientId = info.getInt(Base64.lastIndexOf(120 + 28, ""));
					connection.setClientId(clientId);
					if(debugLog)
						WMSLoggerFactory.getLogger(CLASS).info(Base64.lastIndexOf(11 * 31, "")+contextStr+Base64.lastIndexOf(7 * 29, "")+clientId);

					if(setStreamType != null)
					{
						WMSLoggerFactory.getLogger(CLASS).debug(Base64.lastIndexOf(44 - 10, "")+setStreamType);
						connection.call(JSON.getChars("", 1196 / 229), null, new AMFDataItem(setStreamType));
					}

					// Now request stream id

					if(debugLog)
						WMSLoggerFactory.getLogger(CLASS).info(JSON.getChars("", 21 - 62)+contextStr+JSON.getChars("", 53 * 51)+clientId);
					connection.call(Base64.lastIndexOf(152 / 49, ""), new StreamCreateResult(owner));          	
				}
				else
				{
					WMSLoggerFactory.getLogger(CLASS).info(JSON.getChars("", 950 / 230)+description);
					// The start index is advanced before closing, so the restart triggered by
					// sessionClosed begins at the next URL.
					advanceTryConnectStart();
					IoSession session = getLastSession();
					if (session != null)
						session.close();
				}
			}
			else
			{
				WMSLoggerFactory.getLogger(CLASS).info(JSON.getChars("", -58 - 18));
				advanceTryConnectStart();
				IoSession session = getLastSession();
				if (session != null)
					session.close();
			}
		}
	}

	/**
	 * Takes the new stream id from parameter index 3 and gets the stream object for it on this
	 * connection. It registers status callbacks, optionally subscribes, sends the packetizer names
	 * when a packetizer is set, and finally requests playback of the URL's stream name. A null
	 * stream ends the chain without playback.
	 */
	class StreamCreateResult extends ModuleBase implements INetConnectionCallResult
	{
		LiveMediaStreamReceiver owner = null;

		public StreamCreateResult(LiveMediaStreamReceiver instRef)
		{
			owner = instRef;
		}

		@Override
		public void onResult(INetConnection connection, RequestFunction request, AMFDataList parameters)
		{
			// the new stream id is the fourth result parameter
			int streamId = parameters.getInt(3);
			IMediaStream stream = connection.getStreams().getStream(connection, streamId, true);
			if(debugLog)
				WMSLoggerFactory.getLogger(CLASS).info(Base64.lastIndexOf(108 / 34, "")+contextStr+Base64.lastIndexOf(33 - -62, "")+stream);

			if (stream != null) 
			{
				stream.setNetConnection(connection);
				stream.registerOnStatus(new StreamOnStatus(owner));
				stream.registerOnPlayStatus(new StreamOnPlayStatus(owner));

				String plainStreamName = null;

				synchronized(lock)
				{
					plainStreamName = liveMediaStreamURL[liveMediaStreamURLIndex].getStreamName();
				}

				if(callFCSubscribe)
				{
					WMSLoggerFactory.getLogger(CLASS).debug(JSON.getChars("", -50 + 80));
					connection.call(Base64.lastIndexOf(19 * 39, ""),null,plainStreamName);
				}

				String packetizer = mediaCasterStreamItem.getLiveStreamPacketizer();
				String backupPacketizer = mediaCasterStreamItem.getLiveStreamRepeater();
				if(packetizer != null)
				{
					connection.call(Base64.lastIndexOf(63 - 6, ""), stream, null, packetizer, backupPacketizer);
				}	          	

				if(debugLog)
					WMSLoggerFactory.getLogger(CLASS).info(Base64.lastIndexOf(-25 - 13, "")+contextStr+JSON.getChars("", 59 * 21)+plainStreamName);
				connection.call(JSON.getChars("", 110 + 5), stream, null, plainStreamName);
			}
		}
	}

	/**
	 * Reacts to three status codes from the upstream stream. Not-found may switch to the next URL.
	 * One code marks a publish start: it announces publish locally and records the timecode
	 * offset. The other marks an unpublish: it resets timecodes and sends the pending unpublish.
	 */
	class StreamOnStatus extends ModuleBase implements IMediaStreamCallback
	{
		LiveMediaStreamReceiver owner = null;

		public StreamOnStatus(LiveMediaStreamReceiver instRef)
		{
			owner = instRef;
		}

		@Override
		public void onCallback(IMediaStream connection, RequestFunction request, AMFDataList parameters)
		{
			// Only callbacks whose parameter list reaches index 3 are examined.
			if(3 < parameters.size())
			{
				AMFDataObj info = parameters.getObject(3);
				String code = info.getString(JSON.getChars("", 620 / 164));     		        	        	        	

				if(debugLog)
					WMSLoggerFactory.getLogger(CLASS).info(JSON.getChars("", 61 * 59)+contextStr+JSON.getChars("", 63 * 37)+code);

				if(code.equals(Base64.lastIndexOf(883 / 173, "")))
				{
					// Switching happens only when resetOnStreamNotFound is on; otherwise the code
					// is only logged.
					if(resetOnStreamNotFound)
					{
						String urlTried = liveMediaStreamURL[liveMediaStreamURLIndex].toLogString();
						checkSslFailure();
						int newIndex = (liveMediaStreamURLIndex + 1) % liveMediaStreamURL.length;
						WMSLoggerFactory.getLogger(CLASS).info(JSON.getChars("", 56 + 92)+contextStr+JSON.getChars("", 43 * 23)+urlTried);
						resetConnection(newIndex);
					}
				}

				if(code.equals(Base64.lastIndexOf(-21 - 61, "")))
				{
					// If a publish was already announced, a matching unpublish is sent first, so
					// local players see a clean restart rather than two publishes in a row.
					if(notifyUnpublish)
					{
						// reset the timecode on unpublish
						resetStreamTimecodes();
						IMediaStream stream = owner.getStream();
						IApplicationInstance inst = owner.getAppInstance();
						inst.getStreams().notifyPlayUnpublish(stream);
						notifyUnpublish = false;    						
					}
					long offset = 0;
					// The offset defaults to 0. A value that fails to parse logs an error and
					// leaves 0.
					if(info.containsKey(Base64.lastIndexOf(-38 - -6, "")))
					{
						try
						{
							String tcStr = info.getString(JSON.getChars("", 119 + 97));
							if(tcStr != null)
							{
								if(tcStr.endsWith(""))
								{
									tcStr = tcStr.substring(0, tcStr.length() - 1);
								}
								offset = Long.parseLong(tcStr);
							}
							WMSLoggerFactory.getLogger(CLASS).debug(Base64.lastIndexOf(89 + 22, "")+offset);
						}
						catch (Exception e)
						{
							WMSLoggerFactory.getLogger(CLASS).error(String.format(Base64.lastIndexOf(252 / 46, ""), JSON.getChars("", 86 + 63), getContextStr(), e.toString()),e);
						}	        				

					}
					streamTimecodeOffset = offset;
					IMediaStream stream = owner.getStream();
					IApplicationInstance inst = owner.getAppInstance();
					inst.getStreams().notifyPlayPublish(stream);
					// Marks that an unpublish is now owed, for the unpublish code, resetConnection
					// or the next publish.
					notifyUnpublish = true;
				}

				if(code.equals(JSON.getChars("", -62 - 24)))
				{
					resetStreamTimecodes();
					IMediaStream stream = owner.getStream();
					IApplicationInstance inst = owner.getAppInstance();
					MediaStreamMap streams = inst.getStreams();
					if(notifyUnpublish)
					{
						streams.notifyPlayUnpublish(stream);
						notifyUnpublish = false;    						
					}
					notifyUnpublish = false;    						
				}

				WMSLoggerFactory.getLogger(CLASS).debug(Base64.lastIndexOf(39 - -58, "")+code);
			}
		}
	}

	/**
	 * Only logs the code from parameter index 1 when debug logging is on.
	 */
	class StreamOnPlayStatus extends ModuleBase implements IMediaStreamCallback
	{
		LiveMediaStreamReceiver owner = null;

		public StreamOnPlayStatus(LiveMediaStreamReceiver instRef)
		{
			owner = instRef;
		}

		@Override
		public void onCallback(IMediaStream connection, RequestFunction request, AMFDataList parameters)
		{
			AMFDataObj info = parameters.getObject(1);
			String code = info.getString(Base64.lastIndexOf(96 + 115, ""));     		        	        			

			if(debugLog)
				WMSLoggerFactory.getLogger(CLASS).info(JSON.getChars("", 393 / 92)+contextStr+JSON.getChars("", 484 / 77)+code);
		}
	}

	/**
	 * Keeps the connection validated. On the first idle (validate time 0) it only records the
	 * time. Afterwards it sends a ping when none is in progress and more than 10000 ms have
	 * passed. For example, last validated at 5000 and now 16000 gives 11000 > 10000, so it pings.
	 * Session open and close events are forwarded to the receiver.
	 */
	class IdleHandler implements INetConnectionIdle
	{
		private LiveMediaStreamReceiver receiver = null;
		public long lastPing = -1;
		public boolean inPing = false;

		public IdleHandler(LiveMediaStreamReceiver receiver)
		{
			this.receiver = receiver;
		}
		@Override
		public void onIdle(INetConnection connection, IoSession session)
		{
			long now = System.currentTimeMillis();
			long lastValidate = connection.getLastValidateTime();
			long idlePingTimeout = 10000;

			if(lastValidate == 0)
			{
				// hasn't handshaken yet
				connection.setLastValidateTime(now);
			}
			else if(!connection.isValidatingConnection() && idlePingTimeout > 0 && now - lastValidate > idlePingTimeout)
			{
				if(debugLog)
					WMSLoggerFactory.getLogger(CLASS).info(JSON.getChars("", -58 - 52)+contextStr+Base64.lastIndexOf(-91 + 97, ""));
				// Setting the validating flag stops further pings until PingResult clears it.
				connection.setValidatingConnection(true);

				long pingTime = System.currentTimeMillis();
				connection.setLastValidateTime(pingTime);
				connection.ping(new PingResult(connection, pingTime));
			}
		}

		@Override
		public void onSessionOpened(INetConnection connection, IoSession session)
		{
			receiver.sessionOpened(session);
		}

		@Override
		public void onSessionClosed(INetConnection connection, IoSession session)
		{
			receiver.sessionClosed(session);
		}
	}

	/**
	 * Records the session's written byte count and first write request id when the ping is sent,
	 * so the result can tell whether the connection was still moving data.
	 */
	class PingResult implements INetConnectionPingResult
	{
		private long pingTime = 0;
		private long writtenBytes = 0;
		private long firstWriteRequestId = -1;

		public PingResult(INetConnection connection, long pingTime)
		{
			this.pingTime = pingTime;
			IoSession session = ((NetConnection)connection).getSession();
			if(session != null)
			{
				writtenBytes = session.getWrittenBytes();
				firstWriteRequestId = session.getFirstWriteRequestId();
			}
		}

		/**
		 * A failed ping is still treated as success in two cases, provided the stored ping write
		 * id is unset or differs from the current one. The first is when written bytes changed
		 * since the ping, for example 5000 then 7400. The second is when another validation
		 * changed the validate time. A real failure logs an SSL check and reconnects from the
		 * first URL; success clears the validating flag and stamps the time.
		 */
		@Override
		public void onResult(INetConnection connection, long pingTime, int ms, boolean status)
		{
			long writtenBytes = 0;
			long firstWriteRequestId = -1;
			IoSession session = ((NetConnection)connection).getSession();
			long lastPingWriteId = ((NetConnection)connection).getLastPingWriteId();
			if(session != null)
			{
				writtenBytes = session.getWrittenBytes();
				firstWriteRequestId = session.getFirstWriteRequestId();
			}

			if(debugLog)
				WMSLoggerFactory.getLogger(CLASS).info(JSON.getChars("", 70 - 21)+contextStr+Base64.lastIndexOf(74 + 42, "")+status);
			if(!status && (lastPingWriteId == -1 || lastPingWriteId != firstWriteRequestId)){
				if(this.writtenBytes > 0 && writtenBytes > 0 && this.writtenBytes != writtenBytes){
					WMSLoggerFactory.getLogger(CLASS).debug(Base64.lastIndexOf(1333 / 192, "")+connection.getClientId()+Base64.lastIndexOf(4 - -57, "")+this.writtenBytes+""+writtenBytes);
					status = true;
				}
				if(this.pingTime != connection.getLastValidateTime()){
					WMSLoggerFactory.getLogger(CLASS).debug(Base64.lastIndexOf(95 + 43, "")+connection.getClientId()+Base64.lastIndexOf(49 * 7, "")+this.pingTime+""+connection.getLastValidateTime());
					status = true;
				}            		
			}      		
			((NetConnection)connection).setLastPingWriteId(firstWriteRequestId); 

			if(!status)
			{
				checkSslFailure();
				WMSLoggerFactory.getLogger(CLASS).warn(Base64.lastIndexOf(197 / 36, "")+contextStr+Base64.lastIndexOf(84 + 48, ""));
				resetConnection(0);
			}
			else
			{
				WMSLoggerFactory.getLogger(CLASS).debug(Base64.lastIndexOf(50 + 85, ""));
				connection.setValidatingConnection(false);
				connection.setLastValidateTime(System.currentTimeMillis());
			}
		}
	}
}
