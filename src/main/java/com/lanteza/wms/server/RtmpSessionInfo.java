package com.lanteza.wms.server;

import com.lanteza.wms.httpstreamer.model.IHTTPStreamerAdapter;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.rtp.model.IRTPMessageHandler;
import com.lanteza.wms.vhost.HostPort;
import com.lanteza.wms.vhost.IVHost;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

// The state of one TCP session on a host port (RTMP, HTTP, RTSP, SIP): kept as a session attribute
// by ServerHandler, filled by the request decoder (protocol, HTTP header of the current request,
// chunked body), and used by the protocol adapters (pending request, leftover bytes, RTP interleave).
public class RtmpSessionInfo
{
	/**
	 * Starting value of rtspRequestTimeout for every session.
	 */
	public static final int DEFAULT_RTSP_REQUEST_TIMEOUT = 12000;

	private boolean ssl = false;
	private String name = null;
	private int protocol = 0;

	private IServer server = null;
	private HostPort hostPort = null;
	private IVHost vhost = null;
	private String ipAddress = null;
	private String localIpAddress = null;
	/**
	 * -1 until a client id is set.
	 */
	private int clientId = -1;

	private boolean open = false;
	private boolean closed = false;
	private boolean idleRunning = false;
	private boolean didNotifySessionOpen = false;
	private boolean closeOnIdle = false;

	private int inHandler = 0;
	/**
	 * First in, first out: added at the end, taken from the front.
	 */
	private LinkedList<Object> messageQueue = new LinkedList<Object>();

	// header of the current HTTP request
	private boolean gotHeader = false;
	private int headerLength = 0;
	private int contentLength = 0;
	private String path = null;
	private String userAgent = null;
	private String protocolStr = null;
	private String contentType = null;
	private String accept = null;
	private String method = null;
	private RtmpChunkedInfo chunkedInfo = null;
	private boolean chunkedMsgDone = false;

	private IHTTPStreamerAdapter httpStreamerAdapter = null;
	private Set<IHTTPStreamerSession> httpSessions = new LinkedHashSet<IHTTPStreamerSession>();
	/**
	 * Both -1 until set.
	 */
	private long lastBytesToWriteBytes = -1;
	private long lastBytesToWriteTimecode = -1;

	private String rtspSessionId = null;
	private String rtspTunnelingSessionId = null;
	private int rtspRequestTimeout = DEFAULT_RTSP_REQUEST_TIMEOUT;
	private RtmpRequestMessage pendingRequest = null;
	private List<RtmpLeftover> leftovers = new ArrayList<RtmpLeftover>();
	private Map<Integer, IRTPMessageHandler> rtpInterleaveHandlers = new HashMap<Integer, IRTPMessageHandler>();

	public RtmpSessionInfo(boolean ssl, String name)
	{
		this.ssl = ssl;
		this.name = name;
	}

	public boolean isSSL()
	{
		return ssl;
	}

	public String getName()
	{
		return name;
	}

	public int getProtocol()
	{
		return protocol;
	}

	public void setProtocol(int protocol)
	{
		this.protocol = protocol;
	}

	public IServer getServer()
	{
		return server;
	}

	public void setServer(IServer server)
	{
		this.server = server;
	}

	public HostPort getHostPort()
	{
		return hostPort;
	}

	public void setHostPort(HostPort hostPort)
	{
		this.hostPort = hostPort;
	}

	public IVHost getVHost()
	{
		return vhost;
	}

	public void setVHost(IVHost vhost)
	{
		this.vhost = vhost;
	}

	public String getIpAddress()
	{
		return ipAddress;
	}

	public void setIpAddress(String ipAddress)
	{
		this.ipAddress = ipAddress;
	}

	public String getLocalIpAddress()
	{
		return localIpAddress;
	}

	public void setLocalIpAddress(String localIpAddress)
	{
		this.localIpAddress = localIpAddress;
	}

	public int getClientId()
	{
		return clientId;
	}

	public void setClientId(int clientId)
	{
		this.clientId = clientId;
	}

	public boolean isOpen()
	{
		return open;
	}

	public void setOpen(boolean open)
	{
		this.open = open;
	}

	public boolean isClosed()
	{
		return closed;
	}

	public void setClosed(boolean closed)
	{
		this.closed = closed;
	}

	public boolean isIdleRunning()
	{
		return idleRunning;
	}

	public void setIdleRunning(boolean idleRunning)
	{
		this.idleRunning = idleRunning;
	}

	public boolean isDidNotifySessionOpen()
	{
		return didNotifySessionOpen;
	}

	public void setDidNotifySessionOpen(boolean didNotifySessionOpen)
	{
		this.didNotifySessionOpen = didNotifySessionOpen;
	}

	public boolean isCloseOnIdle()
	{
		return closeOnIdle;
	}

	public void setCloseOnIdle(boolean closeOnIdle)
	{
		this.closeOnIdle = closeOnIdle;
	}

	// messages that arrive while a handler thread works on this session wait here (callers hold the session lock)
	public int getInHandler()
	{
		return inHandler;
	}

	public void incInHandler()
	{
		inHandler++;
	}

	public void decInHandler()
	{
		inHandler--;
	}

	public void addMessageQueue(Object message)
	{
		messageQueue.add(message);
	}

	public boolean isMessageQueueEmpty()
	{
		return messageQueue.isEmpty();
	}

	/**
	 * Returns null when empty instead of letting removeFirst throw.
	 */
	public Object getFirstMessageQueue()
	{
		return messageQueue.isEmpty() ? null : messageQueue.removeFirst();
	}

	public boolean gotHeader()
	{
		return gotHeader;
	}

	public int getHeaderLength()
	{
		return headerLength;
	}

	/**
	 * Setting any length, 0 included, marks the header as read; only resetHeader clears that.
	 */
	public void setHeaderLength(int headerLength)
	{
		this.headerLength = headerLength;
		this.gotHeader = true;
	}

	public int getContentLength()
	{
		return contentLength;
	}

	/**
	 * Does not change gotHeader.
	 */
	public void setContentLength(int contentLength)
	{
		this.contentLength = contentLength;
	}

	// bytes the current request needs before it can be decoded: its header and its body
	public int getReqSize()
	{
		// A header of 120 bytes and a body of 300 make 420.
		return headerLength + contentLength;
	}

	// ends the current request: the next bytes start a new header, or go on with a chunked body
	public void resetHeader()
	{
		gotHeader = false;
		headerLength = 0;
		contentLength = 0;
		// A chunked body still in progress survives the reset. Its chunk info is dropped only
		// after setChunkedMsgDone(true).
		if (chunkedMsgDone)
		{
			chunkedInfo = null;
			chunkedMsgDone = false;
		}
	}

	public String getPath()
	{
		return path;
	}

	public void setPath(String path)
	{
		this.path = path;
	}

	public String getUserAgent()
	{
		return userAgent;
	}

	public void setUserAgent(String userAgent)
	{
		this.userAgent = userAgent;
	}

	public String getProtocolStr()
	{
		return protocolStr;
	}

	public void setProtocolStr(String protocolStr)
	{
		this.protocolStr = protocolStr;
	}

	public String getContentType()
	{
		return contentType;
	}

	public void setContentType(String contentType)
	{
		this.contentType = contentType;
	}

	public String getAccept()
	{
		return accept;
	}

	public void setAccept(String accept)
	{
		this.accept = accept;
	}

	public String getMethod()
	{
		return method;
	}

	public void setMethod(String method)
	{
		this.method = method;
	}

	/**
	 * True from a non-null setChunkedInfo until a reset after the chunked message is done.
	 */
	public boolean inChunkedMessage()
	{
		return chunkedInfo != null;
	}

	public RtmpChunkedInfo getChunkedInfo()
	{
		return chunkedInfo;
	}

	public void setChunkedInfo(RtmpChunkedInfo chunkedInfo)
	{
		// A new chunk info always starts as not done.
		this.chunkedInfo = chunkedInfo;
		this.chunkedMsgDone = false;
	}

	public void setChunkedMsgDone(boolean chunkedMsgDone)
	{
		this.chunkedMsgDone = chunkedMsgDone;
	}

	public IHTTPStreamerAdapter getHTTPStreamerAdapter()
	{
		return httpStreamerAdapter;
	}

	public void setHTTPStreamerAdapter(IHTTPStreamerAdapter httpStreamerAdapter)
	{
		this.httpStreamerAdapter = httpStreamerAdapter;
	}

	// HTTP streaming sessions served over this TCP session; beyond maxSessions (when > 0) the oldest are dropped
	public synchronized void addHTTPSession(IHTTPStreamerSession httpSession, int maxSessions)
	{
		// Remove, then add, moves a known session to the newest place. With maxSessions 2 and A, B
		// held, adding A gives B, A; adding C then drops B.
		httpSessions.remove(httpSession);
		httpSessions.add(httpSession);
		// A limit of 0 or less means no limit.
		if (maxSessions > 0)
		{
			Iterator<IHTTPStreamerSession> iter = httpSessions.iterator();
			while (httpSessions.size() > maxSessions && iter.hasNext())
			{
				iter.next();
				iter.remove();
			}
		}
	}

	public synchronized Set<IHTTPStreamerSession> getHTTPSession()
	{
		// A copy, so callers can iterate it without holding the lock.
		return new LinkedHashSet<IHTTPStreamerSession>(httpSessions);
	}

	public long getLastBytesToWriteBytes()
	{
		return lastBytesToWriteBytes;
	}

	public void setLastBytesToWriteBytes(long lastBytesToWriteBytes)
	{
		this.lastBytesToWriteBytes = lastBytesToWriteBytes;
	}

	public long getLastBytesToWriteTimecode()
	{
		return lastBytesToWriteTimecode;
	}

	public void setLastBytesToWriteTimecode(long lastBytesToWriteTimecode)
	{
		this.lastBytesToWriteTimecode = lastBytesToWriteTimecode;
	}

	public String getRTSPSessionId()
	{
		return rtspSessionId;
	}

	public void setRTSPSessionId(String rtspSessionId)
	{
		this.rtspSessionId = rtspSessionId;
	}

	public String getRTSPTunnelingSessionId()
	{
		return rtspTunnelingSessionId;
	}

	public void setRTSPTunnelingSessionId(String rtspTunnelingSessionId)
	{
		this.rtspTunnelingSessionId = rtspTunnelingSessionId;
	}

	public int getRTSPRequestTimeout()
	{
		return rtspRequestTimeout;
	}

	public void setRTSPRequestTimeout(int rtspRequestTimeout)
	{
		this.rtspRequestTimeout = rtspRequestTimeout;
	}

	public synchronized boolean isPendingRequest()
	{
		return pendingRequest != null;
	}

	public synchronized void setPendingRequest(RtmpRequestMessage pendingRequest)
	{
		this.pendingRequest = pendingRequest;
	}

	public synchronized RtmpRequestMessage getAndClearPendingRequest()
	{
		// Read and clear happen under one lock, so a pending request is handed out at most once.
		RtmpRequestMessage ret = pendingRequest;
		pendingRequest = null;
		return ret;
	}

	public boolean isLeftover()
	{
		return !leftovers.isEmpty();
	}

	/**
	 * The live list, not synchronized, unlike the pending request.
	 */
	public List<RtmpLeftover> getLeftovers()
	{
		return leftovers;
	}

	public void addLeftover(RtmpLeftover leftover)
	{
		leftovers.add(leftover);
	}

	public void clearLeftover()
	{
		leftovers.clear();
	}

	public synchronized void addRTPInterleaveHandler(int channel, IRTPMessageHandler handler)
	{
		// One handler per channel; adding again on a channel replaces the handler.
		rtpInterleaveHandlers.put(Integer.valueOf(channel), handler);
	}

	public synchronized IRTPMessageHandler getRTPInterleaveHandler(int channel)
	{
		// Null for a channel with no handler.
		return rtpInterleaveHandlers.get(Integer.valueOf(channel));
	}

	public synchronized void clearRTPInterleaveHandler()
	{
		rtpInterleaveHandlers.clear();
	}
}
