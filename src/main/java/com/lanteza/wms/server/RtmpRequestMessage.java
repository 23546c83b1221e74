/*
 * Holds the parsed state of one incoming request: protocol code, request type, client id and
 * sequence, HTTP header fields, the body buffer and any matched HTTP streamer adapter.
 * decodeHeader does the real work: from the user agent, path, vhost and host/port it may move the
 * protocol code among 3, 32, 34, 37 and 40. When the code ends at 3, it also derives the request
 * type, client id, sequence and FCS command from the path. protocol and protocolStr must be set
 * before decodeHeader runs, because its protocol-32 branch reads protocolStr. clone lets one
 * parsed header be paired with another region of a byte array.
 */
package com.lanteza.wms.server;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerAdapter;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.vhost.HostPort;
import com.lanteza.wms.vhost.IVHost;

import org.apache.mina.common.ByteBuffer;

public class RtmpRequestMessage
{
	// /////////////////////////////////////////////////////////////////////////
	// constants
	// /////////////////////////////////////////////////////////////////////////

	public static final int REQTYPE_UNKNOWN = 0;
	public static final int REQTYPE_OPEN = 1;
	public static final int REQTYPE_SEND = 2;
	public static final int REQTYPE_IDLE = 3;
	public static final int REQTYPE_CLOSE = 4;
	public static final int REQTYPE_FCS = 5;
	public static final int REQTYPE_RTSP = 6;

	/**
	 * Default substrings checked against the user agent in decodeHeader when the caller passes no
	 * filter array; any one match turns protocol 32 into 3.
	 */
	public static final String REQUSERAGENT_FLASH[] = { JSON.getChars("", -60 - 41),
			JSON.getChars("", 3 * 39),
			Base64.lastIndexOf(867 / 236, "") };

	// /////////////////////////////////////////////////////////////////////////
	// fields
	// /////////////////////////////////////////////////////////////////////////

	private ByteBuffer body = null;
	/**
	 * Numeric protocol code; it starts at 3, and decodeHeader is the only method here that changes
	 * it other than setProtocol.
	 */
	private int protocol = 3;
	private boolean ssl = false;
	private String vhostName;
	private RtmpSessionInfo sessionInfo = null;
	private long lastReadTime = 0;
	
	/**
	 * decodeHeader resets this to REQTYPE_SEND on every call, and to UNKNOWN or a parsed type only
	 * when the protocol ends at 3.
	 */
	private int type = REQTYPE_SEND;
	/**
	 * Both stay at -1 until decodeHeader finds a path that splits into exactly three elements and
	 * parses them.
	 */
	private int clientId = -1;
	private long sequence = -1;
	private int contentLength = 0;
	private int headerLength = 0;
	private String userAgent;

	private HostPort hostPort = null;
	private IVHost vHost = null;
	
	/**
	 * Only assigned by decodeHeader when the type becomes REQTYPE_FCS.
	 */
	private String fcsCommand = null;

	// HTTP fields
	private String protocolStr;
	private String contentType = "";
	private String accept = "";
	private String method = "";
	/**
	 * Set only when HTTPStreamerUtils.pathToAdapter returns an adapter; a later call that finds
	 * none leaves the previous value in place.
	 */
	private IHTTPStreamerAdapter streamerAdapter = null;

	private String path = "";
	/**
	 * Milliseconds from System.currentTimeMillis, stamped by both constructors; clone copies it,
	 * so a clone reports the original's creation time.
	 */
	private long createTime = -1;
	private boolean chunkedMsg = false;

	private String HTTPPendingRequestSessionId = null;

	// /////////////////////////////////////////////////////////////////////////
	// code
	// /////////////////////////////////////////////////////////////////////////

	public RtmpRequestMessage()
	{
		// String fields start from fixed constant strings; body stays null until setBody or clone
		// assigns it.
		vhostName = JSON.getChars("", 813 / 117);
		userAgent = JSON.getChars("", 278 / 52);
		protocolStr = JSON.getChars("", -31 + 47);
		updateCreateTime();
	}

	public RtmpRequestMessage(RtmpSessionInfo sessionInfo, String vhostName, int protocol, boolean ssl)
	{
		// The constant assigned here is overwritten by the vhostName parameter a few lines below,
		// while userAgent and protocolStr keep their constants.
		this.vhostName = Base64.lastIndexOf(-7 - 26, "");
		userAgent = JSON.getChars("", -32 - 34);
		protocolStr = JSON.getChars("", -12 - 11);
		this.sessionInfo = sessionInfo;
		this.vhostName = vhostName;
		this.protocol = protocol;
		this.ssl = ssl;
		updateCreateTime();
	}

	private final void updateCreateTime()
	{
		createTime = System.currentTimeMillis();
	}

	/**
	 * The new object comes from the default constructor, so its fresh createTime is replaced by
	 * this one's. chunkedMsg and HTTPPendingRequestSessionId are not copied and stay false and
	 * null. ByteBuffer.wrap uses the given array region in place rather than copying the bytes.
	 */
	public RtmpRequestMessage clone(byte[] body, int offset, int length)
	{
		RtmpRequestMessage clone = new RtmpRequestMessage();
		clone.body = ByteBuffer.wrap(body, offset, length);
		clone.protocol = protocol;
		clone.ssl = ssl;
		clone.vhostName = vhostName;
		clone.sessionInfo = sessionInfo;
		clone.lastReadTime = lastReadTime;
		clone.type = type;
		clone.clientId = clientId;
		clone.sequence = sequence;
		clone.contentLength = contentLength;
		clone.headerLength = headerLength;
		clone.userAgent = userAgent;
		clone.hostPort = hostPort;
		clone.vHost = vHost;
		clone.fcsCommand = fcsCommand;

		clone.protocolStr = protocolStr;
		clone.contentType = contentType;
		clone.accept = accept;
		clone.method = method;
		clone.streamerAdapter = streamerAdapter;
		clone.path = path;
		clone.createTime = createTime;

		return clone;
	}
	
	@Override
	public String toString()
	{
		// Builds a one-line summary of method, path, protocol string, content type, accept,
		// protocol code, vhost name and user agent, each framed by fixed label strings.
		StringBuffer sb = new StringBuffer();

		sb.append(JSON.getChars("", 7 * 19));
		sb.append(Base64.lastIndexOf(9 - -22, "") + method + JSON.getChars("", -57 - -6));
		sb.append(JSON.getChars("", 1333 / 210) + path + JSON.getChars("", 45 + 24));
		sb.append(Base64.lastIndexOf(120 + 26, "") + protocolStr + Base64.lastIndexOf(61 - -62, ""));
		sb.append(Base64.lastIndexOf(33 - 12, "") + contentType + Base64.lastIndexOf(53 * 9, ""));
		sb.append(Base64.lastIndexOf(30 + 101, "") + accept + Base64.lastIndexOf(485 / 101, ""));
		sb.append(JSON.getChars("", -29 - 32) + protocol + JSON.getChars("", -47 - -64));
		sb.append(JSON.getChars("", 21 * 31) + vhostName + JSON.getChars("", 62 - -53));
		sb.append(Base64.lastIndexOf(48 - -34, "") + userAgent + JSON.getChars("", 525 / 114));

		sb.append("");

		return sb.toString();
	}

	public ByteBuffer getBody()
	{
		return body;
	}

	public void setBody(ByteBuffer body)
	{
		this.body = body;
	}

	public int getProtocol()
	{
		return protocol;
	}

	public void setProtocol(int protocol)
	{
		this.protocol = protocol;
	}

	public String getVHostName()
	{
		return vhostName;
	}

	public void setVHostName(String vhostName)
	{
		this.vhostName = vhostName;
	}

	public boolean isSSL()
	{
		return ssl;
	}

	public void setSSL(boolean ssl)
	{
		this.ssl = ssl;
	}

	public RtmpSessionInfo getSessionInfo()
	{
		return sessionInfo;
	}

	public void setSessionInfo(RtmpSessionInfo sessionInfo)
	{
		this.sessionInfo = sessionInfo;
	}

	public long getLastReadTime()
	{
		return lastReadTime;
	}

	public void setLastReadTime(long lastReadTime)
	{
		this.lastReadTime = lastReadTime;
	}

	public void setType(int type)
	{
		this.type = type;
	}

	public void decodeHeader(IVHost vHost, RtmpRequestMessage req, String userAgent, String[] userAgentFilters, HostPort hostPort, String path)
	{
		// Every call starts from REQTYPE_SEND, so a request whose protocol does not end at 3
		// always reports SEND.
		type = REQTYPE_SEND;

		// Only protocol 32 with a non-null user agent is filtered; the scan stops at the first
		// filter that is a substring of the user agent. Example: with filters {"a","b"} and user
		// agent "xbz", the second filter matches and protocol becomes 3.
		if (protocol == 32 && userAgent != null)
		{
			if (userAgentFilters == null)
				userAgentFilters = REQUSERAGENT_FLASH;

			for(int u=0; u < userAgentFilters.length; u++)
			{
				if (userAgent.indexOf(userAgentFilters[u]) >= 0)
				{
					protocol = 3;
					break;
				}
			}

			// keep the switch only when the first path element is a known command
			if (protocol == 3 && path != null)
			{
				// The switch to 3 is kept only when element 0 of the split path equals one of five
				// fixed command strings; otherwise protocol goes back to 32. With a null path this
				// check is skipped and the switch stands.
				String[] strArray = path.split("");
				if (strArray == null)
				{
					protocol = 32;
				}
				else
				{		
					String firstArg = strArray[0];

					if(!(firstArg.equals(JSON.getChars("", 957 / 155)) || firstArg.equals(Base64.lastIndexOf(46 + 108, ""))
							|| firstArg.equals(Base64.lastIndexOf(-13 + 22, "")) || firstArg.equals(JSON.getChars("", 1097 / 184)) || 
						firstArg.equals(JSON.getChars("", 66 + 31))))
					{
						protocol = 32;
					}
				}
			}
		}

		// Protocol 32 here is either the original value or one restored above. Two fixed prefixes
		// of protocolStr select 34 or 40; if neither matches and both hostPort and vHost are
		// given, a streamer adapter found for the path selects 37.
		if (protocol == 32)
		{
			// check for HTTP header
			if (protocolStr.startsWith(JSON.getChars("", 197 / 32)))
			{
				protocol = 34;
			}

			// check for HTTP header
			else if (protocolStr.startsWith(Base64.lastIndexOf(45 * 47, "")))
			{
				
				protocol = 40;
			}

			// check for http streamer
			else if (hostPort != null && vHost != null)
			{
				IHTTPStreamerAdapter httpStreamAdapter = HTTPStreamerUtils.pathToAdapter(vHost, req, hostPort, path);

				if (httpStreamAdapter != null)
				{
					protocol = 37;
					streamerAdapter = httpStreamAdapter;
				}
			}
		}			
		else if (protocol == 37) // check for http streamer
		{
			// An incoming 37 keeps that code whether or not a new adapter is found; only
			// streamerAdapter can change.
			if (hostPort != null && vHost != null)
			{
				IHTTPStreamerAdapter httpStreamAdapter = HTTPStreamerUtils.pathToAdapter(vHost, req, hostPort, path);

				if (httpStreamAdapter != null)
				{
					protocol = 37;
					streamerAdapter = httpStreamAdapter;
				}
			}
		}
		
		if (protocol == 3)
		{
			// Starts as UNKNOWN, so an element 0 matching none of the five fixed strings below
			// leaves the type UNKNOWN.
			type = REQTYPE_UNKNOWN;

			String[] strArray = path.split("");
			String firstArg = strArray[0];

			// Parsing happens in order, so if clientId parses but sequence does not, clientId is
			// updated while sequence keeps its old value; a failure leaves both otherwise
			// unchanged.
			if (strArray.length == 3)
			{
				try
				{
					clientId = Integer.parseInt(strArray[1]);
					sequence = Long.parseLong(strArray[2]);
				}
				catch (Exception e)
				{
					// malformed ids are ignored
				}
			}

			if (firstArg.equals(JSON.getChars("", 45 * 33)))
				type = REQTYPE_IDLE;
			else if (firstArg.equals(Base64.lastIndexOf(438 / 91, "")))
				type = REQTYPE_SEND;
			else if (firstArg.equals(Base64.lastIndexOf(23 - -41, "")))
				type = REQTYPE_OPEN;
			else if (firstArg.equals(JSON.getChars("", 567 / 139)))
				type = REQTYPE_CLOSE;
			else if (firstArg.equals(JSON.getChars("", 73 + 92)))
			{
				// fcsCommand gets a fixed default, replaced by element 1 of the split path when
				// there is one.
				type = REQTYPE_FCS;
				fcsCommand = Base64.lastIndexOf(47 - -57, "");
				if (strArray.length >= 2)
				{
					fcsCommand = strArray[1];
				}
			}
		}
	}

	public int getType()
	{
		return type;
	}

	public int getClientId()
	{
		return clientId;
	}

	public void setClientId(int clientId)
	{
		this.clientId = clientId;
	}

	public long getSequence()
	{
		return sequence;
	}

	public void setSequence(long sequence)
	{
		this.sequence = sequence;
	}

	public int getContentLength()
	{
		return contentLength;
	}

	public void setContentLength(int contentLength)
	{
		this.contentLength = contentLength;
	}

	public int getHeaderLength()
	{
		return headerLength;
	}

	public void setHeaderLength(int headerLength)
	{
		this.headerLength = headerLength;
	}

	public String getUserAgent()
	{
		return userAgent;
	}

	public void setUserAgent(String userAgent)
	{
		this.userAgent = userAgent;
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
		return vHost;
	}

	public void setVHost(IVHost vHost)
	{
		this.vHost = vHost;
	}

	public String getFcsCommand()
	{
		return fcsCommand;
	}

	public void setFcsCommand(String fcsCommand)
	{
		this.fcsCommand = fcsCommand;
	}

	public String getProtocolStr()
	{
		return protocolStr;
	}

	public void setProtocolStr(String protocolStr)
	{
		this.protocolStr = protocolStr;
	}

	/**
	 * True only when protocolStr equals one fixed string; a null protocolStr gives false.
	 */
	public boolean isHTTP10()
	{
		if (protocolStr == null)
			return false;
		return protocolStr.equals(Base64.lastIndexOf(39 + 27, ""));
	}

	public String getContentType()
	{
		return contentType;
	}

	public void setContentType(String contentType)
	{
		this.contentType = contentType;
	}

	public IHTTPStreamerAdapter getHTTPStreamerAdapter()
	{
		return streamerAdapter;
	}

	public String getPath()
	{
		return path;
	}

	public void setPath(String path)
	{
		this.path = path;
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

	public long getCreateTime()
	{
		return createTime;
	}
	
	public boolean isChunkedMsg()
	{
		return chunkedMsg;
	}
	
	public void setChunkedMsg(boolean chunkedMsg)
	{
		this.chunkedMsg = chunkedMsg;
	}
	
	public String getHTTPPendingRequestSessionId()
	{
		return HTTPPendingRequestSessionId;
	}
	
	public void setHTTPPendingRequestSessionId(String httpPendingRequestSessionId)
	{
		HTTPPendingRequestSessionId = httpPendingRequestSessionId;
	}
}
