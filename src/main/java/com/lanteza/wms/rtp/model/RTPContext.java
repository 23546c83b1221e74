/*
 * Holds the RTP state for one virtual host: a registry of RTP sessions, cached RTP streams keyed
 * by stream id, the depacketizer list, default packetizer items keyed by codec id, and RTSP
 * tunneling sessions keyed by id. The constructor creates the session registry, takes the UDP port
 * manager from the Server instance and seeds the default packetizer items. The port,
 * socket-address and lock methods only forward to that port manager. Each packetizer lookup first
 * checks the application's RTP properties for an override string and falls back to the defaults.
 * Each call of doWatchdog shuts down and forgets tunneling sessions that have been closed for more
 * than ten seconds.
 */
package com.lanteza.wms.rtp.model;

import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.depacketizer.IRTPDePacketizer;
import com.lanteza.wms.rtp.depacketizer.RTPDePacketizerList;
import com.lanteza.wms.rtp.transport.UDPTransportManager;
import com.lanteza.wms.rtsp.RTSPTunnelingSession;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.transport.udp.UDPPortManager;
import com.lanteza.wms.vhost.IVHost;

import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RTPContext
{
	/**
	 * Session registry created in the constructor; shutdownRTPSession notifies listeners and
	 * removes sessions through it.
	 */
	private RTPSessions sessions = null;
	private IVHost vHost = null;
	/**
	 * Streams keyed by getStreamId(); every access below synchronizes on this map itself.
	 */
	private Map<String, RTPStream> streams = new HashMap<String, RTPStream>();
	private RTPDePacketizerList dePacketizerList = new RTPDePacketizerList();
	/**
	 * Taken from Server.getInstance() at construction and never replaced; the port, socket-address
	 * and lock methods here only forward to it.
	 */
	private UDPPortManager udpPortManager = null;

	/**
	 * Default packetizer items keyed by codec id, used only when the application's RTP properties
	 * hold no override for that codec; a put with an existing id replaces the earlier item.
	 */
	private Map<Integer, RTPPacketizerItem> audioPacketizerItems = new HashMap<Integer, RTPPacketizerItem>();
	private Map<Integer, RTPPacketizerItem> videoPacketizerItems = new HashMap<Integer, RTPPacketizerItem>();
	private Map<Integer, RTPPacketizerItem> streamPacketizerItems = new HashMap<Integer, RTPPacketizerItem>();

	/**
	 * This map is also the monitor returned by getRTSPTunnelingLock, so code holding that lock
	 * excludes every tunneling-session operation in this class.
	 */
	private Map<String, RTSPTunnelingSession> rtspTunnelingSessions = new HashMap<String, RTSPTunnelingSession>();

	public RTPContext(IVHost vHost)
	{
		this.vHost = vHost;
		sessions = new RTPSessions(vHost);
		udpPortManager = Server.getInstance().getUDPPortManager();
		// The first argument is 8 for audio, 9 for video and 0 for stream items, the same value
		// the getters pass when they build an override item; the second repeats the map key.
		putAudioPacketizerItem(10,new RTPPacketizerItem(8, 10, Base64.lastIndexOf(101 + 79, "")));
		putAudioPacketizerItem(2,new RTPPacketizerItem(8, 2, Base64.lastIndexOf(11 + 25, "")));
		putAudioPacketizerItem(11,new RTPPacketizerItem(8, 11, Base64.lastIndexOf(38 - -39, "")));
		
		putVideoPacketizerItem(7,new RTPPacketizerItem(9, 7, JSON.getChars("", 1212 / 227)));
		putVideoPacketizerItem(9,new RTPPacketizerItem(9, 9, JSON.getChars("", 826 / 216)));
		putVideoPacketizerItem(12,new RTPPacketizerItem(9, 12, JSON.getChars("", 425 / 108)));
		
		putStreamPacketizerItem(0,new RTPPacketizerItem(0, 0, Base64.lastIndexOf(-51 - 54, "")));
	}
	/**
	 * The sessions are copied under the lock and shut down outside it, so session.shutdown() never
	 * runs while the map monitor is held; the lock is taken again for each removal.
	 */
	public void doWatchdog()
	{				
		List<RTSPTunnelingSession> rtspTunnelingSessionsList = null;
		synchronized(rtspTunnelingSessions)
		{
			// When the map is empty the list stays null and the whole scan is skipped, with no
			// allocation.
			if (rtspTunnelingSessions.size() > 0)
			{
				rtspTunnelingSessionsList = new ArrayList<RTSPTunnelingSession>();
				rtspTunnelingSessionsList.addAll(rtspTunnelingSessions.values());
			}
		}
		
		if (rtspTunnelingSessionsList != null)
		{
			long currentTimeMillis = System.currentTimeMillis();
			for(RTSPTunnelingSession session : rtspTunnelingSessionsList)
			{
				// A negative close time means the session is still open and is never removed here;
				// with a close time of 1000, a clock of 11001 gives 10001 and removes it, while
				// 11000 keeps it.
				long closeTime = session.getCloseTime();
				// shut down sessions that have been closed for more than 10 seconds
				if (closeTime >= 0 && currentTimeMillis - closeTime > 10000L)
				{
					String rtspTunnelingSessionId = session.getRTSPTunnelingSessionId();
					session.shutdown();
					synchronized(rtspTunnelingSessions)
					{
						rtspTunnelingSessions.remove(rtspTunnelingSessionId);
					}
				}
			}
		}
	}
	
	public void init()
	{
		
	}
	
	public void shutdown()
	{
		
	}

	/**
	 * The property key is a fixed prefix plus the FLVUtils audio codec name; if it is set, a new
	 * item is built on every call with the property text, otherwise the default map answers, which
	 * gives null for an unseeded codec id.
	 */
	public RTPPacketizerItem getAudioPacketizerItem(IApplicationInstance appInstance, int codecId)
	{
		String audCtxStr = appInstance.getRTPProperties().getPropertyStr(JSON.getChars("", 6 - 23)+FLVUtils.audioCodecToString(codecId),null);
		if (audCtxStr != null)
			return new RTPPacketizerItem(8, codecId,audCtxStr);
		return audioPacketizerItems.get(new Integer(codecId));
	}
	
	public void putAudioPacketizerItem(int codecId, RTPPacketizerItem item)
	{
		audioPacketizerItems.put(new Integer(codecId), item);
	}
	
	/**
	 * Same lookup as for audio, but with its own key prefix, the video codec name and a first
	 * argument of 9.
	 */
	public RTPPacketizerItem getVideoPacketizerItem(IApplicationInstance appInstance, int codecId)
	{
		String vidCtxStr = appInstance.getRTPProperties().getPropertyStr(JSON.getChars("", 79 + 107)+FLVUtils.videoCodecToString(codecId),null);
		if (vidCtxStr != null)
			return new RTPPacketizerItem(9, codecId,vidCtxStr);
		return videoPacketizerItems.get(new Integer(codecId));
	}
	
	public void putVideoPacketizerItem(int codecId, RTPPacketizerItem item)
	{
		videoPacketizerItems.put(new Integer(codecId), item);
	}
	
	/**
	 * Stream variant of the same lookup, using the stream codec name and a first argument of 0.
	 */
	public RTPPacketizerItem getStreamPacketizerItem(IApplicationInstance appInstance, int codecId)
	{
		String vidCtxStr = appInstance.getRTPProperties().getPropertyStr(Base64.lastIndexOf(16 - 5, "")+FLVUtils.streamCodecToString(codecId),null);
		if (vidCtxStr != null)
			return new RTPPacketizerItem(0, codecId, vidCtxStr);
		return streamPacketizerItems.get(new Integer(codecId));
	}
	
	public void putStreamPacketizerItem(int codecId, RTPPacketizerItem item)
	{
		streamPacketizerItems.put(new Integer(codecId), item);
	}

	public RTPSessions getSessions()
	{
		return sessions;
	}

	public IVHost getVHost()
	{
		return this.vHost;
	}

	public UDPTransportManager getUDPTransportManager()
	{
		return this.vHost.getUDPTransportManager();
	}

	/**
	 * Callers that synchronize on this object share the port manager's own lock, not any lock of
	 * this class.
	 */
	public Object getLock()
	{
		return udpPortManager.getLock();
	}
	
	/**
	 * This and the following port methods add nothing; their results and failure values are
	 * whatever the port manager returns.
	 */
	public boolean acquireSocketAddress(SocketAddress socketAddress)
	{
		return udpPortManager.acquireSocketAddress(socketAddress);
	}
	
	public boolean releaseSocketAddress(SocketAddress socketAddress)
	{
		return udpPortManager.releaseSocketAddress(socketAddress);
	}

	public int acquireUDPPortPair(int port)
	{
		return udpPortManager.acquireUDPPortPair(port);
	}

	public int[] expandToPortPair(int port)
	{
		return udpPortManager.expandToPortPair(port);
	}

	public int acquireUDPPortPair()
	{
		return udpPortManager.acquireUDPPortPair();
	}
	
	public void releaseUDPPortPair(int port)
	{
		udpPortManager.releaseUDPPortPair(port);
	}

	/**
	 * A stream cached under an id that is already present replaces the earlier one.
	 */
	public void cacheRTPStream(RTPStream stream)
	{
		synchronized(streams)
		{
			streams.put(stream.getStreamId(), stream);
		}
	}
	
	/**
	 * Returns null when nothing is cached under the id.
	 */
	public RTPStream uncacheRTPStream(String streamId)
	{
		RTPStream stream = null;
		synchronized(streams)
		{
			stream = streams.remove(streamId);
		}
		return stream;
	}

	public RTPDePacketizerList getDePacketizerList()
	{
		return dePacketizerList;
	}
	
	/**
	 * The first name whose item can handle the track wins, in the order getDePacketizerItemNames
	 * yields them; items whose getInstance() is null are skipped, and the result is null when none
	 * matches.
	 */
	public String getDePacketizerName(RTPTrack track)
	{
		String canHandleItemName = null;
		for (String name : dePacketizerList.getDePacketizerItemNames())
		{
			IRTPDePacketizer dePacketizer = dePacketizerList.getDePacketizerItem(name).getInstance();
			if (dePacketizer != null && dePacketizer.canHandle(track))
			{
				canHandleItemName = name;
				break;
			}
		}
		return canHandleItemName;
	}

	public Object getRTSPTunnelingLock()
	{
		return rtspTunnelingSessions;
	}
	
	public RTSPTunnelingSession getRTSPTunnelingSession(String id)
	{
		RTSPTunnelingSession rtspTunnelingSession = null;
		synchronized(rtspTunnelingSessions)
		{
			rtspTunnelingSession = rtspTunnelingSessions.get(id);
		}
		return rtspTunnelingSession;
	}

	public RTSPTunnelingSession removeRTSPTunnelingSession(String id)
	{
		RTSPTunnelingSession rtspTunnelingSession = null;
		synchronized(rtspTunnelingSessions)
		{
			rtspTunnelingSession = rtspTunnelingSessions.remove(id);
		}
		return rtspTunnelingSession;
	}

	public boolean existsRTSPTunnelingSession(String id)
	{
		boolean result = false;
		synchronized(rtspTunnelingSessions)
		{
			result = rtspTunnelingSessions.containsKey(id);
		}
		return result;
	}

	public void putRTSPTunnelingSession(String id, RTSPTunnelingSession rtspTunnelingSession)
	{
		synchronized(rtspTunnelingSessions)
		{
			rtspTunnelingSessions.put(id, rtspTunnelingSession);
		}
	}

	/**
	 * Listeners are notified before the session is shut down and removed. The disconnect is logged
	 * only if a connect was logged, and the flag is then cleared so a repeat call logs nothing. An
	 * exception skips the remaining steps and is logged with the session id, never rethrown.
	 */
	public void shutdownRTPSession(RTPSession rtpSession)
	{
		String sessionId = rtpSession.getSessionId();
		try
		{
			RTPSessions rtpSessions = getSessions();
			rtpSessions.notifySessionDestroy(rtpSession.getAppInstance(), rtpSession);
			rtpSession.shutdown();
			rtpSessions.removeSession(rtpSession);
			if (rtpSession.isLoggedConnect())
			{
				rtpSession.updateLoggingValues();
				// Info entry carries status 200 and the session id.
				WMSLoggerFactory.getLoggerObj(rtpSession.getAppInstance()).info(null, null,
						Base64.lastIndexOf(17 * 37, ""), "", 200, sessionId);
				rtpSession.clearLoggingValues();
				rtpSession.setLoggedConnect(false);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(JSON.getChars("", 31 * 33) + sessionId + Base64.lastIndexOf(-66 - 20, ""), e);
		}		
	}

}
