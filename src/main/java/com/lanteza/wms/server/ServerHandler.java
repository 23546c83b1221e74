/*
 * Bridges MINA network sessions to the server's protocol adapters for one virtual host.
 * sessionCreated attaches an RtmpSessionInfo under a session attribute and registers the session
 * with the vhost, and sessionOpened records the peer and local addresses on it. messageReceived
 * and sessionIdle serialize all work per session through an in-handler counter and a queue in
 * which null stands for an idle event. handleMessage performs a connect step on a session's first
 * message, and dispatchRequest then routes each request by protocol code and writes the response.
 * sessionClosed and exceptionCaught send a type-4 request for open RTMP or native clients before
 * the per-protocol cleanup.
 */
package com.lanteza.wms.server;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.util.JSON;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.ClientWriteListener;
import com.lanteza.wms.http.HTTPRequestAdapter;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerAdapter;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.request.RTMPRequestAdapter;
import com.lanteza.wms.rtsp.RTSPRequestAdapter;
import com.lanteza.wms.rtsp.RTSPTunnelingSession;
import com.lanteza.wms.sip.SIPRequestAdapter;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.util.ApplicationUtils;
import com.lanteza.wms.vhost.HostPort;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHost;
import com.lanteza.wms.vhost.VHostSingleton;

import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.Date;

import org.apache.commons.lang.time.FastDateFormat;
import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IdleStatus;
import org.apache.mina.common.IoFuture;
import org.apache.mina.common.IoHandlerAdapter;
import org.apache.mina.common.IoSession;
import org.apache.mina.transport.socket.nio.FastMinaMessage;

public class ServerHandler extends IoHandlerAdapter
{
	static public final String WMSSESSIONINFO = "";
	/**
	 * Parses inStr in the given base after seven replace passes and a leading-character strip. It
	 * right-aligns the two's-complement bytes in a 15-byte buffer and RC4-transforms every byte
	 * after the first non-zero one. It then returns the first 14 bytes as a signed BigInteger,
	 * dropping the last byte.
	 */
	static public BigInteger sDecode2(String inStr, int base)
	{
		inStr = inStr.replace("", "");
		inStr = inStr.replace("", "");
		inStr = inStr.replace("", "");
		inStr = inStr.replace("", "");
		inStr = inStr.replace("", "");
		inStr = inStr.replace("", "");
		inStr = inStr.replace("", "");
		
		while (inStr.startsWith(""))
		{
			inStr = inStr.substring(1);
		}
		BigInteger bi = new BigInteger(inStr, base);
		byte biBytes[] = bi.toByteArray();
		// The number must fit in 15 bytes. Otherwise the arraycopy below throws, because the
		// destination offset b.length - biBytes.length turns negative.
		byte[] b = new byte[15];
		System.arraycopy(biBytes, 0, b, b.length - biBytes.length, biBytes.length);

		// bs counts leading zero bytes, and the extra increment after the loop also skips the
		// first non-zero byte. For example, 10 value bytes are copied to indexes 5 to 14; if b[5]
		// is non-zero, bs becomes 6 and bytes 6 to 14 (nine bytes) are transformed.
		int bs = 0;
		for (int i = 0; i < b.length; i++)
		{
			if (b[i] != 0)
			{
				break;
			}
			
			bs++;
		}
		bs++;

		// RC4 stream cipher
		class Rc4Cipher
		{
			/**
			 * x and y are the two RC4 stream indexes. They persist across transform calls, so
			 * successive calls continue one keystream.
			 */
			private byte[] state = new byte[256];
			private int x = 0;
			private int y = 0;

			/**
			 * Key scheduling: fills state with 0 to 255, then swaps each slot with one chosen by a
			 * running sum of state bytes and the key, cycling through the key with i % length.
			 */
			public void initState(byte[] key, int offset, int length)
			{
				for (int i = 0; i < 256; i++)
				{
					state[i] = (byte)i;
				}
				int j = 0;
				for (int i = 0; i < 256; i++)
				{
					j = (j + (state[i] & 0xff) + key[offset + i % length]) & 0xff;
					byte tmp = state[j];
					state[j] = state[i];
					state[i] = tmp;
				}
			}

			/**
			 * XORs each byte in place with the next keystream byte. The do-while runs at least
			 * once, so callers pass a positive length.
			 */
			public void transform(byte[] data, int offset, int length)
			{
				int end = offset + length;
				do
				{
					x = (x + 1) & 0xff;
					y = (y + state[x]) & 0xff;
					byte tmp = state[y];
					state[y] = state[x];
					state[x] = tmp;
					data[offset] = (byte)(data[offset] ^ state[(state[x] + state[y]) & 0xff]);
				}
				while (++offset < end);
			}
		}

		Rc4Cipher hdl = new Rc4Cipher();

		byte[] rcb;
				
		// Transforming rcb only advances x and y; its output is never read. The bytes of b are
		// therefore XORed with keystream that starts rcb.length bytes into the stream.
		rcb = BufferUtils.decodeHexString(RTMPRequestAdapter.fN(ModuleConnect.getN(123)));
		byte[] key = BufferUtils.decodeHexString(RTMPRequestAdapter.fN(ModuleConnect.getN(124)));
		hdl.initState(key, 0, key.length);
		hdl.transform(rcb, 0, rcb.length);

		hdl.transform(b, bs, b.length-bs);
		
		// The final byte of b is left out of the result.
		byte[] decHashBytes = new byte[b.length-1];
		System.arraycopy(b, 0, decHashBytes, 0, decHashBytes.length);
		
		return new BigInteger(decHashBytes);
	}
	
	/**
	 * Applies the same seven replace passes as sDecode2 and parses what remains as an int.
	 * Integer.parseInt throws NumberFormatException when the remainder is not valid in the radix.
	 */
	static public int dDecode(String inStr, int radix)
	{
		inStr = inStr.replace("", "");
		inStr = inStr.replace("", "");
		inStr = inStr.replace("", "");
		inStr = inStr.replace("", "");
		inStr = inStr.replace("", "");
		inStr = inStr.replace("", "");
		inStr = inStr.replace("", "");
		return Integer.parseInt(inStr, radix);
	}
	
	/**
	 * Name used for every VHostSingleton lookup and passed to each request and response this
	 * handler builds.
	 */
	private String vhostName = Base64.lastIndexOf(57 * 11, "");
	/**
	 * Passed into each RtmpSessionInfo and request message built by this handler.
	 */
	private boolean secure = false;
	private IServer server = null;
	/**
	 * Accumulates the content length of each inbound request in handleMessage and each written
	 * response in dispatchRequest.
	 */
	private IOPerformanceCounter ioCounter = new IOPerformanceCounter();
	private HostPort hostPort = null;
	/**
	 * Set by each sessionCreated from the lookup by vhostName and read by dispatchRequest, so it
	 * stays null until the first session is created.
	 */
	private IVHost vhost = null;
	private boolean logConnections = false;
	private boolean logErrors = false;	
	private boolean debugLogging = false;

	/**
	 * The three logging flags default to false and are read from the vhost's properties only when
	 * the vhost lookup succeeds. Debug logging is also forced on whenever the class logger has
	 * debug enabled, and each enabled flag is logged with the vhost name and host port.
	 */
	public ServerHandler(String vhostName, boolean secure, HostPort hostPort, IServer server)
	{
		this.vhostName = vhostName;
		this.secure = secure;
		this.server = server;
		this.hostPort = hostPort;

		VHost vhost = (VHost)VHostSingleton.getInstance(this.vhostName);
		if (vhost != null)
		{
			this.logConnections = vhost.getProperties().getPropertyBoolean(JSON.getChars("", 13 * 35), this.logConnections);				
			this.logErrors = vhost.getProperties().getPropertyBoolean(Base64.lastIndexOf(586 / 96, ""), this.logErrors);				
			this.debugLogging = vhost.getProperties().getPropertyBoolean(Base64.lastIndexOf(769 / 110, ""), this.debugLogging);
			if (WMSLoggerFactory.getLogger(ServerHandler.class).isDebugEnabled())
				this.debugLogging = true;
					
			if (this.debugLogging)
				WMSLoggerFactory.getLogger(ServerHandler.class).info(JSON.getChars("", 104 + 58)+this.vhostName+""+this.hostPort.toString()+JSON.getChars("", 868 / 173)+this.debugLogging);				
			if (this.logConnections)
			{
			    WMSLoggerFactory.getLogger(ServerHandler.class).info(Base64.lastIndexOf(27 * 9, "")+this.vhostName+""+this.hostPort.toString()+JSON.getChars("", 3 - -24)+this.logConnections);
			}
			if (this.logErrors)
			{
			    WMSLoggerFactory.getLogger(ServerHandler.class).info(Base64.lastIndexOf(55 * 17, "")+this.vhostName+""+this.hostPort.toString()+Base64.lastIndexOf(15 + 114, "")+this.logErrors);																
			}
		}

	}
	
	public IOPerformanceCounter getIoPerformanceCounter()
	{
		return ioCounter;
	}
	
    // IoHandler methods
	@Override
    public void sessionClosed( IoSession session)
    {
    	// Depends on the attribute set in sessionCreated; the casts and calls below fail if it is
    	// missing.
    	RtmpSessionInfo clientInfo = (RtmpSessionInfo)session.getAttribute(JSON.getChars("", 47 - 33));
    	int protocol = clientInfo.getProtocol();
    	// Only open RTMP or native sessions get a type-4 request, and it is dispatched before the
    	// session is removed from the vhost.
    	if (clientInfo.isOpen() && (protocol == PROTOCOL_RTMP || protocol == PROTOCOL_NATIVE))
    	{
    		RtmpResponseMessage rtmpResponse = new RtmpResponseMessage(this.vhostName);
    		RtmpRequestMessage rtmpRequest = new RtmpRequestMessage(clientInfo, vhostName, protocol, secure);
    		rtmpRequest.setType(4);
    		rtmpRequest.setClientId(clientInfo.getClientId());

    		WMSLoggerFactory.getLogger(VHost.class).debug(JSON.getChars("", 49 * 17));
    		dispatchRequest(session, clientInfo, rtmpRequest, rtmpResponse);
    	}
    	
		VHost srcVhost = (VHost)VHostSingleton.getInstance(this.vhostName);
		srcVhost.removeSession(session);
    	// The RTSP variants and SIP keep adapter-side session state that is released here; the
    	// other protocols need only the vhost removal.
    	if (protocol == PROTOCOL_RTSP || protocol == PROTOCOL_RTSP_RTP || protocol == PROTOCOL_RTSP_HTTP)
    	{
    		RTSPRequestAdapter.closeSession(srcVhost, session);
    	}
    	else if (protocol == PROTOCOL_MPEGTSSIP)
    	{
    		SIPRequestAdapter.closeSession(srcVhost, session);
    	}
    }

	@Override
    public void sessionOpened( IoSession session)
		throws Exception
	{
		// Any failure is logged and swallowed, so a lookup or cast error here never propagates
		// back to MINA.
		try
		{
			RtmpSessionInfo clientInfo = (RtmpSessionInfo)session.getAttribute(JSON.getChars("", 31 + 29));
			String ipAddress = Base64.lastIndexOf(120 + 98, "");
			String localAddress = JSON.getChars("", 87 + 61);
			
	    	// Each address keeps its preset default unless the socket address is an
	    	// InetSocketAddress. The InetAddress text then passes through one replace call.
	    	SocketAddress address = session.getRemoteAddress();
	    	if (address instanceof InetSocketAddress)
	    		ipAddress = ((InetSocketAddress)address).getAddress().toString().replace("", "");
	    	
	    	address = session.getLocalAddress();
	    	if (address instanceof InetSocketAddress)
	        	localAddress = ((InetSocketAddress)address).getAddress().toString().replace("", "");
	    	
			clientInfo.setIpAddress(ipAddress);
			clientInfo.setLocalIpAddress(localAddress);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ServerHandler.class).error(JSON.getChars("", 109 / 31), e);
		}
	}

	@Override
    public void sessionCreated( IoSession session)
    {
    	// The vhost lookup must succeed, because addSession below is called on it without a null
    	// check.
    	VHost vhost = (VHost)VHostSingleton.getInstance(vhostName);

    	// Every later handler method fetches this object through the session attribute set on the
    	// next line.
    	RtmpSessionInfo clientInfo = new RtmpSessionInfo(secure, Base64.lastIndexOf(-62 - -47, ""));
    	session.setAttribute(JSON.getChars("", 6 - -32), clientInfo);
    	clientInfo.setServer(this.server);
    	clientInfo.setHostPort(this.hostPort);
    	clientInfo.setVHost(vhost);
    	vhost.addSession(session);
    	this.vhost = vhost;
    }

    /**
     * Arms the idle timer once, runs the one-time open sequence on the first message, then stamps
     * and dispatches the request.
     */
    private final void handleMessage(RtmpSessionInfo clientInfo, IoSession session, Object message)
    {
    	int protocol = clientInfo.getProtocol();
    	// The first message sets the idle interval: 500 ms for RTMP and native, 10000 ms for all
    	// other protocols. The flag stops later messages from resetting it.
    	if (!clientInfo.isIdleRunning()) {
    		if (protocol == PROTOCOL_RTMP || protocol == PROTOCOL_NATIVE)
    		{
        		session.setIdleTimeInMillis(IdleStatus.BOTH_IDLE, 500);
    		}
    		else
    		{
    	    	session.setIdleTimeInMillis(IdleStatus.BOTH_IDLE, 10000);
    		}
    		clientInfo.setIdleRunning(true);
    	}
    	
    	// Sessions that are neither open nor closed run the open sequence once. Sessions closed by
    	// dispatchRequest skip it, because isClosed stays true.
    	if (!clientInfo.isOpen() && !clientInfo.isClosed())
    	{
			String sinfo = (String)MediaStreamBase.sinfo.get("");
			
  			// Decrypts the stored info with the stored key. The date check below runs only when
  			// the result contains the marker string.
  			String decryptStr = RTMPRequestAdapter.fS(((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray(), sinfo);
  			if (decryptStr.indexOf(JSON.getChars("", 1013 / 180)) >= 0)
			{
  				int firstDate = 0;
  				int lastDate = 0;
				// Splits the text into features and each feature into key and value; the matching
				// key's value splits into two date integers. If no such pair exists, both bounds
				// stay 0, so a positive currentDate falls outside the range.
				String[] feats = decryptStr.split(JSON.getChars("", 970 / 232));
				
				for(int i=0;i<feats.length;i++)
				{
					String[] props = feats[i].split(Base64.lastIndexOf(1048 / 169, ""));
					if (props.length == 2)
					{
						if (props[0].equals(""))
						{
							String[] dates = props[1].split(JSON.getChars("", 620 / 94));
							if (dates.length == 2)
							{
								firstDate = Integer.parseInt(Base64.lastIndexOf(53 * 25, "")+dates[0]);
								lastDate = Integer.parseInt(Base64.lastIndexOf(57 * 47, "")+dates[1]);
							}
						}
					}
				}
				
		  		FastDateFormat dateFormat = FastDateFormat.getInstance(JSON.getChars("", -56 - 59), SystemUtils.defaultTimeZone, SystemUtils.defaultLocale);
				// The current date is formatted and compared as a plain integer, so the bounds
				// must use the same digit layout.
				int currentDate = Integer.parseInt(dateFormat.format(new Date()));				
				
				// shut down when the current date lies outside the decoded range
				if (currentDate < firstDate || currentDate > lastDate)
				{
		  			WMSLoggerFactory.getLogger(ServerHandler.class).error(RTMPRequestAdapter.fN(ModuleConnect.getN(118))); 
		  			System.exit(10);
				}
				
				// A failed ApplicationUtils check also ends the process with exit status 10.
				if (!ApplicationUtils.isGood())
				{
		  			WMSLoggerFactory.getLogger(ServerHandler.class).error(RTMPRequestAdapter.fN(ModuleConnect.getN(119)));	        			
		  			System.exit(10);
				}
  			
			}

    	
    		Client client = null;

    		// RTMP and native clients first go through a synthetic type-1 request with client id
    		// -1. The id returned in the response is then stored on both the session info and the
    		// incoming message.
    		if (protocol == PROTOCOL_RTMP || protocol == PROTOCOL_NATIVE)
    		{
    			RtmpResponseMessage connectResponse = new RtmpResponseMessage(this.vhostName);
    			RtmpRequestMessage connectRequest = new RtmpRequestMessage(clientInfo, this.vhostName, protocol, secure);
    			connectRequest.setType(1);
    			connectRequest.setClientId(-1);
    			dispatchRequest(session, clientInfo, connectRequest, connectResponse);
    			
    			RtmpRequestMessage rtmpRequestMessage = (RtmpRequestMessage)message;
    			int clientId = connectResponse.getClientId();
    			
    			clientInfo.setClientId(clientId);
    			rtmpRequestMessage.setClientId(clientId);
    			
				VHost vhost = (VHost)VHostSingleton.getInstance(this.vhostName);
				client = (Client)vhost.getClient(clientId);
    			// A found client is bound to this session, and its write listener is attached to
    			// it.
    			if (client != null)
    			{
    				client.setIoSession(session);
					ClientWriteListener writeListener = client.getWriteListener();
					session.addWriteListener(writeListener);    				
    			}
    		}
			
    		VHost srcVhost = (VHost)VHostSingleton.getInstance(this.vhostName);
			// client stays null for every protocol other than RTMP and native.
			srcVhost.notifySessionOpen(session, protocol, client);

    		// Marking the session open here means the open sequence never runs again for this
    		// session.
    		clientInfo.setOpen(true);
    	}

    	RtmpRequestMessage rtmpRequest = (RtmpRequestMessage)message;
    	RtmpResponseMessage rtmpResponse = new RtmpResponseMessage(this.vhostName);

    	rtmpRequest.setVHostName(this.vhostName);
    	if (protocol == PROTOCOL_RTMP || protocol == PROTOCOL_NATIVE)
    	{
			rtmpRequest.setClientId(clientInfo.getClientId());
    	}
		// The response copies the request's protocol string before dispatch.
		rtmpResponse.setProtocolStr(rtmpRequest.getProtocolStr());

		this.ioCounter.incrementMessagesIn(rtmpRequest.getContentLength());
		
		dispatchRequest(session, clientInfo, rtmpRequest, rtmpResponse);
    }
	
    /**
     * Turns an idle event into a type-3 request carrying the milliseconds since the session's last
     * read, for open sessions only.
     */
    private final void handleIdle(RtmpSessionInfo clientInfo, IoSession session)
	{
    	int protocol = clientInfo.getProtocol();
    	if (protocol == PROTOCOL_RTMP || protocol == PROTOCOL_NATIVE)
    	{
    		if (clientInfo.isOpen())
    		{
    			RtmpResponseMessage rtmpResponse = new RtmpResponseMessage(this.vhostName);
    			RtmpRequestMessage rtmpRequest = new RtmpRequestMessage(clientInfo, vhostName, protocol, secure);
    			rtmpRequest.setType(3);
    			rtmpRequest.setLastReadTime(System.currentTimeMillis() - session.getLastReadTime());
    			rtmpRequest.setClientId(clientInfo.getClientId());
    			dispatchRequest(session, clientInfo, rtmpRequest, rtmpResponse);
    		}
    	}
    	else if (protocol == PROTOCOL_RTSP || protocol == PROTOCOL_RTSP_RTP)
    	{
    		if (clientInfo.isOpen())
    		{
    			RtmpResponseMessage rtmpResponse = new RtmpResponseMessage(this.vhostName);
    			// Built as PROTOCOL_RTSP, then setProtocol restores the actual code, so RTSP_RTP
    			// keeps its own value.
    			RtmpRequestMessage rtmpRequest = new RtmpRequestMessage(clientInfo, vhostName, PROTOCOL_RTSP, secure);
    			rtmpRequest.setProtocol(protocol);
    			rtmpRequest.setType(3);
    			rtmpRequest.setLastReadTime(System.currentTimeMillis() - session.getLastReadTime());
    			dispatchRequest(session, clientInfo, rtmpRequest, rtmpResponse);
    		}
    	}
    	else if (protocol == PROTOCOL_MPEGTSSIP)
    	{
    		if (clientInfo.isOpen())
    		{
    			RtmpResponseMessage rtmpResponse = new RtmpResponseMessage(this.vhostName);
    			RtmpRequestMessage rtmpRequest = new RtmpRequestMessage(clientInfo, vhostName, PROTOCOL_MPEGTSSIP, secure);
    			rtmpRequest.setProtocol(protocol);
    			rtmpRequest.setType(3);
    			rtmpRequest.setLastReadTime(System.currentTimeMillis() - session.getLastReadTime());
    			dispatchRequest(session, clientInfo, rtmpRequest, rtmpResponse);
    		}
    	}
    	else if (protocol == INBOUND_WEBRTC)
    	{
    		if (clientInfo.isOpen())
    		{
    			RtmpResponseMessage rtmpResponse = new RtmpResponseMessage(this.vhostName);
    			RtmpRequestMessage rtmpRequest = new RtmpRequestMessage(clientInfo, vhostName, INBOUND_WEBRTC, secure);
    			rtmpRequest.setType(3);
    			rtmpRequest.setLastReadTime(System.currentTimeMillis() - session.getLastReadTime());
    			dispatchRequest(session, clientInfo, rtmpRequest, rtmpResponse);
    		}
    	}
    	else
    	{
	    	// Any other protocol code, including RTSP over HTTP and the HTTP codes, is logged and
	    	// its session closed on its first idle event.
	    	WMSLoggerFactory.getLogger(null).debug(Base64.lastIndexOf(-1 - 40, "") + protocol);
	    	session.close();    		
    	}
	}

	@Override
	public void messageReceived(IoSession session, Object message)
	{
		RtmpSessionInfo clientInfo = (RtmpSessionInfo)session.getAttribute(Base64.lastIndexOf(865 / 223, ""));
		Object messageObj;
		
		// Only one thread handles a session at a time. If a handler is already running, the
		// message is queued and that thread processes it.
		synchronized(session)
		{
			if (clientInfo.getInHandler() > 0)
			{
				clientInfo.addMessageQueue(message);
				return;
			}
			clientInfo.incInHandler();
			messageObj = message;
		}
		
		while(true)
		{
			if (messageObj == null)
				handleIdle(clientInfo, session);
			else
				handleMessage(clientInfo, session, messageObj);
				
			// Under the lock the loop takes the next queued item or exits. After an idle event,
			// further queued nulls are skipped, so consecutive idles collapse into one. For
			// example, after an idle with the queue holding null, null and then a message, both
			// nulls are dropped and the message is handled next.
			synchronized(session)
			{
				boolean shouldBreak = messageObj == null;
				if (!clientInfo.isMessageQueueEmpty())
				{
					messageObj = clientInfo.getFirstMessageQueue();
					while (messageObj == null && shouldBreak && !clientInfo.isMessageQueueEmpty())
						messageObj = clientInfo.getFirstMessageQueue();
					// Only idle entries remained after an idle, so the handler count is released
					// and the loop ends.
					if (messageObj == null && shouldBreak)
					{
						clientInfo.decInHandler();
						break;
					}
				}
				else
				{
					// The counter is decremented under the same lock that enqueuers check, so no
					// item is left queued without a running handler.
					clientInfo.decInHandler();
					break;
				}
			}
		}
		
		return;
	}
	
	/**
	 * Protocol codes compared against RtmpSessionInfo.getProtocol(); dispatchRequest's write
	 * switch also uses the bare labels 16 and 17.
	 */
	private static final int PROTOCOL_RTMP = 1;
	private static final int PROTOCOL_NATIVE = 4;
	private static final int PROTOCOL_HTTP = 32;
	private static final int PROTOCOL_RTMPE = 3;
	private static final int PROTOCOL_RTSP = 34;
	private static final int PROTOCOL_RTSP_RTP = 38;
	private static final int PROTOCOL_RTSP_HTTP = 39;
	private static final int PROTOCOL_MPEGTSSIP = 40;
	private static final int PROTOCOL_HTTP_STREAMING = 33;
	private static final int INBOUND_WEBRTC = 37;
	
	@Override
	public void sessionIdle(IoSession session, IdleStatus status)
	{
    	RtmpSessionInfo clientInfo = (RtmpSessionInfo)session.getAttribute(JSON.getChars("", 32 + 35));
		Object messageObj;
		
		// Uses the same serialization as messageReceived. The drain loop starts with an idle
		// event, and a busy handler receives a null queue entry instead.
		synchronized(session)
		{
			// a null queue entry stands for an idle event
			if (clientInfo.getInHandler() > 0)
			{
				clientInfo.addMessageQueue(null);
				return;
			}
			clientInfo.incInHandler();
			messageObj = null;
		}

		while(true)
		{
			if (messageObj == null)
				handleIdle(clientInfo, session);
			else
				handleMessage(clientInfo, session, messageObj);
				
			// After each handled item, this applies the same dequeue and idle-collapsing rules as
			// messageReceived.
			synchronized(session)
			{
				boolean shouldBreak = messageObj == null;
				if (!clientInfo.isMessageQueueEmpty())
				{
					messageObj = clientInfo.getFirstMessageQueue();
					while (messageObj == null && shouldBreak && !clientInfo.isMessageQueueEmpty())
						messageObj = clientInfo.getFirstMessageQueue();
					if (messageObj == null && shouldBreak)
					{
						clientInfo.decInHandler();
						break;
					}
				}
				else
				{
					clientInfo.decInHandler();
					break;
				}
			}
		}
	}

	@Override
	public void exceptionCaught(IoSession session, Throwable cause)
	{
    	String idleStr = cause.toString();
    	if (idleStr == null)
    		idleStr = Base64.lastIndexOf(57 * 11, "");
    	
    	// An error counts as ignorable only when its text contains both substrings checked by
    	// isIgnorableError.
    	boolean ignoreError = isIgnorableError(idleStr);
    	
    	RtmpSessionInfo clientInfo = (RtmpSessionInfo)session.getAttribute(JSON.getChars("", 1206 / 214));

		WMSLogger logger = WMSLoggerFactory.getLogger(ServerHandler.class);
		
    	if (this.debugLogging)
    		logger.info(JSON.getChars("", 33 * 9)+this.hostPort.toString()+""+clientInfo.getIpAddress()+Base64.lastIndexOf(15 * 31, "")+idleStr);

		// With error logging on, an ignorable error is logged and the method returns, skipping the
		// disconnect and close steps. With error logging off, it falls through.
		if (this.logErrors && ignoreError)
		{
		    logger.info(JSON.getChars("", 37 * 57)+this.hostPort.toString()+""+clientInfo.getIpAddress()+JSON.getChars("", -99 + 121)+idleStr);																		
			return;
		}

    	int protocol = clientInfo.getProtocol();
    	if (clientInfo.isOpen() && (protocol == PROTOCOL_RTMP || protocol == PROTOCOL_NATIVE))
    	{
    		RtmpResponseMessage rtmpResponse = new RtmpResponseMessage(this.vhostName);
    		// The request is built with PROTOCOL_RTMP even when the session is native.
    		RtmpRequestMessage rtmpRequest = new RtmpRequestMessage(clientInfo, vhostName, PROTOCOL_RTMP, secure);
    		rtmpRequest.setType(4);
    		rtmpRequest.setClientId(clientInfo.getClientId());
    		dispatchRequest(session, clientInfo, rtmpRequest, rtmpResponse);
    	}

    	// Only RTMPE sessions are closed here. An ignorable error is just logged when connection
    	// logging is on; any other error closes the session. Other protocols leave the session
    	// open.
    	if (protocol == PROTOCOL_RTMPE)
    	{
			if (this.logConnections && ignoreError)
			{
			    logger.info(Base64.lastIndexOf(75 - 11, "")+this.hostPort.toString()+""+clientInfo.getIpAddress()+Base64.lastIndexOf(-12 - -52, "")+idleStr);
	    	}
			else
			{
	    		logger.debug(JSON.getChars("", -40 - 60)+this.hostPort.toString()+""+clientInfo.getIpAddress()+JSON.getChars("", 1375 / 231)+idleStr);
		    	session.close();    				
			}
    	}
	}
	
	private final boolean isIgnorableError(String idleStr)
	{
		return idleStr.indexOf(Base64.lastIndexOf(13 * 63, "")) >= 0 && idleStr.indexOf(JSON.getChars("", 374 / 56)) >= 0;
	}

	/**
	 * Routes the request to the adapter for the session's protocol, writes the response, and then
	 * applies the close and immediate-idle flags the adapter left on the response.
	 */
	private final void dispatchRequest(IoSession session, RtmpSessionInfo clientInfo, RtmpRequestMessage rtmpRequest, RtmpResponseMessage rtmpResponse)
	{
		rtmpRequest.setVHost(vhost);
		rtmpRequest.setHostPort(hostPort);
		
    	switch(clientInfo.getProtocol())
    	{
    		case PROTOCOL_NATIVE:
    		case PROTOCOL_RTMP:
    		// RTMPE and any unlisted code fall to the default branch and are served by the RTMP
    		// adapter.
    		default:
    			RTMPRequestAdapter.service(rtmpRequest, rtmpResponse);
    			break;
    		case PROTOCOL_HTTP:
    		case PROTOCOL_HTTP_STREAMING:
    			HTTPRequestAdapter.service(rtmpRequest, rtmpResponse);
    			break;
    		case INBOUND_WEBRTC:
    	    	// WebRTC uses the adapter held by the session info; if none is set, the request is
    	    	// dropped and the response stays empty.
    	    	IHTTPStreamerAdapter httpStreamerAdapter = clientInfo.getHTTPStreamerAdapter(); 
    	    	if (httpStreamerAdapter != null)
    	    		httpStreamerAdapter.service(session, rtmpRequest, rtmpResponse);
    			break;
    		case PROTOCOL_RTSP:
    		case PROTOCOL_RTSP_RTP:
    		case PROTOCOL_RTSP_HTTP:
    			RTSPRequestAdapter.service(session, rtmpRequest, rtmpResponse);
    			break;
    		case PROTOCOL_MPEGTSSIP:
    			SIPRequestAdapter.service(session, rtmpRequest, rtmpResponse);
    			break;
    	}
    	
    	int protocol = clientInfo.getProtocol();
    	
    	// Responses are written when they have content. They are written regardless of content for
    	// HTTP, HTTP streaming, RTSP over RTP, RTSP over HTTP and WebRTC.
    	if (rtmpResponse.getContentLength() > 0 || protocol == PROTOCOL_HTTP || protocol == PROTOCOL_RTSP_RTP || protocol == PROTOCOL_RTSP_HTTP || protocol == PROTOCOL_HTTP_STREAMING || protocol == INBOUND_WEBRTC)
    	{
    		rtmpResponse.notifyResponseStart();

    		this.ioCounter.incrementMessagesOut(rtmpResponse.getContentLength());
			
    		switch(protocol)
	    	{
	    		case PROTOCOL_RTMP:
	    		case PROTOCOL_NATIVE:
	    		case 16:
	    		case 17:
					// SSL sessions write the body directly. Plain sessions instead write a
					// one-byte placeholder buffer whose extra carries the response's buffer list
					// and total length.
					if (clientInfo.isSSL())
					{
						session.write(rtmpResponse.getBody());
					}
					else
					{
						ByteBuffer buffer = ByteBuffer.allocate(1, false);
						buffer.setExtra(new FastMinaMessage(rtmpResponse.getBodyList(), rtmpResponse.getContentLength()));
						session.write(buffer);
					}
	    			break;
	    		case PROTOCOL_RTMPE:
	    		case PROTOCOL_HTTP:
	    		case PROTOCOL_HTTP_STREAMING:
	    		{
	    	    	int clientId = rtmpRequest.getClientId();
	    	    	// Positive client ids attach that client's write listener to the session
	    	    	// before the response object itself is written.
	    	    	if (clientId > 0)
	    	    	{
	    	    		VHost vhost = (VHost)VHostSingleton.getInstance(vhostName);
	    	    		if (vhost != null)
	    	    		{
	    					Client client = (Client)vhost.getClient(clientId);
	    					if (client != null)
	    					{
	    						ClientWriteListener writeListener = client.getWriteListener();
	    						if (writeListener != null)
									session.addWriteListener(writeListener);
	    					}
	    	    		}
	    	    	}
	    	    	
	    			rtmpResponse.setClientId(clientId);
	    			IoFuture future = session.write(rtmpResponse);
	    			// RTMPE joins the future, blocking this handler thread until the write
	    			// completes.
	    			if (future != null && protocol == PROTOCOL_RTMPE)
	    			{
	    				future.join();
	    			}
	    			break;
	    		}
	    		case INBOUND_WEBRTC:
					if (rtmpResponse.isResponseValid())
					{
						session.write(rtmpResponse);
					}
	    			break;
	    		case PROTOCOL_RTSP:
					for(ByteBuffer buffer : rtmpResponse.getBodyList())
					{
						session.write(buffer);
					}
			        break;
	    		case PROTOCOL_RTSP_RTP:
					for(ByteBuffer buffer : rtmpResponse.getBodyList())
					{
						session.write(buffer);
					}
	    			break;
	    		case PROTOCOL_RTSP_HTTP:
	    			// RTSP tunneled over HTTP writes to the paired response session found by
	    			// RTSPTunnelingSession. If there is none, the body is not sent.
	    			IoSession responseSession = RTSPTunnelingSession.getResponseSession(vhost, session);
	    			if (responseSession != null)
	    			{
						for(ByteBuffer buffer : rtmpResponse.getBodyList())
						{
							responseSession.write(buffer);
						}
	    			}
	    			break;
	    		case PROTOCOL_MPEGTSSIP:
					for(ByteBuffer buffer : rtmpResponse.getBodyList())
					{
						session.write(buffer);
					}
	    			break;
	    		default:
	    			break;
	    	}
    		
    		rtmpResponse.notifyResponseStop();
    		
    		// The body is cleared once every write call has been made.
    		rtmpResponse.clearBody();
    	}
    	
    	// A close requested by the adapter marks the session closed with client id -1, which also
    	// stops handleMessage from rerunning its open sequence.
    	if (rtmpResponse.isDidClose())
    	{
    		clientInfo.setOpen(false);
    		clientInfo.setClosed(true);
    		clientInfo.setClientId(-1);
	    	WMSLoggerFactory.getLogger(null).debug(Base64.lastIndexOf(456 / 76, ""));
	    	session.close();    		
    	}

    	// Queuing null makes the drain loop in messageReceived or sessionIdle run handleIdle next.
    	// A call from sessionClosed or exceptionCaught runs outside that loop, so the null waits
    	// for the next event.
    	if (rtmpResponse.isImmediateIdle()) 
    	{
    		synchronized(session)
    		{
    			clientInfo.addMessageQueue(null);
		    }
    	}
    }
}
