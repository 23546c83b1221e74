/*
 * Turns raw bytes arriving on a MINA session into SIP requests and answers them. service first
 * retries any request that was deferred earlier, then either frames new bytes in decodeMessage or
 * runs idle handling. decodeMessage prepends the stored leftover bytes and routes interleaved
 * binary frames to channel handlers. It hands complete text messages to handleMessage, which gets
 * or creates an RTPSession through getSession, authenticates, dispatches by method number to
 * SIPCore, and then either stores the request as pending or serializes the responses. Unconsumed
 * bytes and the pending request live on the shared RtmpSessionInfo between calls. Connection
 * admission uses key arrays checked against the application instance's connection counter under
 * the vhost application lock.
 */
package com.lanteza.wms.sip;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.authentication.AuthenticationFactory;
import com.lanteza.wms.authentication.IAuthenticate;
import com.lanteza.wms.authentication.IAuthenticateRTSP;
import com.lanteza.wms.authentication.IAuthenticateSIP;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.rtp.model.IRTPMessageHandler;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPRequestStatus;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPSessions;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtsp.RTSPTunnelingSession;
import com.lanteza.wms.server.RtmpLeftover;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostWorkerThread;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;

import java.math.BigInteger;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoSession;

/**
 * Has only static methods and no fields of its own; all state sits in RtmpSessionInfo,
 * RTPSessions, the vhost and the stream properties.
 */
public class SIPRequestAdapter
{
	public SIPRequestAdapter()
	{
	}

	/**
	 * Returns an existing session without ever creating one. It returns null as soon as the vhost,
	 * its RTP context or its session table is missing, or when the session info has no RTSP
	 * session id. handleIdle uses it so that idle ticks cannot create sessions.
	 */
	public static RTPSession getSessionNoCreate(RtmpRequestMessage requestMessage)
	{
		RTPSession rtpSession = null;
		IVHost vhost = requestMessage.getVHost();
		if (vhost == null)
			return rtpSession;

		RTPContext rtpContext = vhost.getRTPContext();
		if (rtpContext == null)
			return rtpSession;

		RTPSessions sessions = rtpContext.getSessions();
		if (sessions == null)
			return rtpSession;

		String SessionId = null;

		if (SessionId==null)
		{
			RtmpSessionInfo wmsSessionInfo = requestMessage.getSessionInfo();
			if (wmsSessionInfo != null)
				SessionId = wmsSessionInfo.getRTSPSessionId();
		}

		if (SessionId != null)
			rtpSession = sessions.getSession(SessionId);
		
		return rtpSession;
	}

	/**
	 * Resolves the session for a parsed request. The id comes first from the message itself, then
	 * from a request header, and an id that maps to no live session is dropped. A new session is
	 * created only when no session matches and createNew is true. Returns null when none exists
	 * and none could be made, for example when createNew is false or the application or instance
	 * is not found. Every session it returns is touched.
	 */
	public static RTPSession getSession(IoSession inboundSession,SIPRequestMessage requestMessage, boolean createNew)
	{
		RTPSession rtpSession = null;
		RtmpSessionInfo wmsSessionInfo = requestMessage.getWMSSessionInfo();
		IVHost vhost = requestMessage.getVHost();
		RTPSessions sessions = vhost.getRTPContext().getSessions();

		String SessionId = null;
		// The session id is written back unless it came from the request itself
		boolean updateSessionId = true;
		
		if (SessionId==null)
		{
			SessionId = requestMessage.getSessionId();
			if (SessionId != null)
				updateSessionId = false;
		}
		
		if (SessionId==null)
		{
			// This is the fallback id source. An id found here is still written back at the end,
			// because updateSessionId stays true on this path.
			SessionId = requestMessage.getHeader(Base64.lastIndexOf(21 * 19, ""));
		}
		
		//check if session exist and is still alive in SessionId != null
		if (SessionId != null)
		{
			rtpSession = sessions.getSession(SessionId);
			// An unknown id counts as absent, so the creation branch below can run instead of
			// failing the request.
			if (rtpSession == null)
				SessionId =  null;
		}

		// create session if there is no existing session
		if (SessionId == null && createNew)
		{
			// The application and instance names come from the request's SIP URL header, which
			// getSIPUrl parses; any exception thrown here propagates to handleMessage's catch.
			SIPUrl rtspUrl = getSIPUrl(requestMessage, false);        //check uri from requestMessage.
			String ApplicationName = rtspUrl.getAppName();
			String appInstanceName = rtspUrl.getAppInstanceName();
			IApplicationInstance appInstance = null;
			IAuthenticateSIP authenticatePublish = null;
			IAuthenticateSIP authenticatePlay = null;

			// The lookup runs under the vhost's application write lock, the same lock the key
			// helpers take, and the unlock in finally releases it even when getApplication or
			// getAppInstance throws.
			WMSReadWriteLock applicationLock = vhost.getApplicationLock();
			applicationLock.writeLock().lock();
			try
			{
				IApplication application = vhost.getApplication(ApplicationName);
				if (application != null)
				{
					appInstance = application.getAppInstance(appInstanceName);	
				}
				else
				{
					// An unknown application leaves appInstance null, so no session is created and
					// the method returns null.
					WMSLoggerFactory.getLogger(SIPRequestAdapter.class).warn(Base64.lastIndexOf(29 * 23, "")+ApplicationName+JSON.getChars("", 1176 / 239));
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(SIPRequestAdapter.class).error(JSON.getChars("", 946 / 208), e);
			}
			finally
			{
				applicationLock.writeLock().unlock();
			}

			//set wmesssionInfo values according to appInstance.
			if (appInstance != null)
			{
				// The instance's RTP property overrides the request timeout held on the session
				// info, and the current value is the default when the property is absent. service
				// later compares it with a pending request's age.
				wmsSessionInfo.setRTSPRequestTimeout(appInstance.getRTPProperties().getPropertyInt(JSON.getChars("", -31 - -26), wmsSessionInfo.getRTSPRequestTimeout()));

				String publishAuthenticationMethod = appInstance.getRTPPublishAuthenticationMethod();
				String playAuthenticationMethod = appInstance.getRTPPlayAuthenticationMethod();
				// Handlers are set only when both method names are non-null. Equal names share one
				// authenticator for publish and play. Different names create two instances, and
				// each is kept only if it implements IAuthenticateSIP.
				if ((publishAuthenticationMethod != null) && (playAuthenticationMethod != null))
				{
					IAuthenticate authenticate1 = null;
					if (publishAuthenticationMethod.equals(playAuthenticationMethod))
					{
						IAuthenticate authenticate = AuthenticationFactory.createInstance(appInstance, publishAuthenticationMethod);
						if (authenticate != null)
						{
							authenticatePublish = (IAuthenticateSIP)authenticate;
							authenticatePlay = (IAuthenticateSIP)authenticate;							
						}
					}
					else
					{
						IAuthenticate authenticate = AuthenticationFactory.createInstance(appInstance, publishAuthenticationMethod);
						if (authenticate != null && authenticate instanceof IAuthenticateSIP)
						{
							authenticatePublish = (IAuthenticateSIP)authenticate;
						}

						authenticate1 = AuthenticationFactory.createInstance(appInstance, playAuthenticationMethod);
						if (authenticate1 != null && authenticate1 instanceof IAuthenticateSIP)
						{
							authenticatePlay = (IAuthenticateSIP)authenticate1;
						}
					}
				}
			}
			
			//create session object
			if(appInstance != null)
			{
				// The new id is written back to the request at the end only when the request did
				// not carry its own id. A request-supplied id that was unknown leaves
				// updateSessionId false.
				SessionId = sessions.getNextSessionId();
				rtpSession = new RTPSession(SessionId);
				
				rtpSession.setDebugRTSPSession(appInstance.getRTPProperties().getPropertyBoolean(JSON.getChars("", 53 * 27), rtpSession.isDebugRTSPSession()));
				rtpSession.setRTSPTunnelingSessionId(wmsSessionInfo.getRTSPTunnelingSessionId());
				rtpSession.setAppInstance(appInstance);
				
				
				// Make sure we are allowed to have another client on this app instance 
				byte[] key = buildValidationKey(appInstance,rtpSession);

				// A null key means the connection counter refused the connection or threw. The
				// session is then marked invalid and not connected and a rejection with count 0 is
				// recorded; otherwise an acceptance is recorded. In both cases the session is
				// still registered below.
				if (key == null)
				{
					rtpSession.setSessionValid(false);
					key = buildRejectKey(appInstance,rtpSession,0);
					rtpSession.setConnected(false);
					
					// Verify the key bytes
					verifyKeyDetailed(key);

				}
				else
				{
					// Verify the key bytes
					verifyKey(key);

					// Both key checks call System.exit(1) on the first byte that differs, so these
					// lines can stop the whole process.
					key = buildAcceptKey(appInstance,rtpSession);
					rtpSession.setConnected(true);
					verifyKeyDetailed(key);
				}

				// The referrer comes from one header, with a second header as the fallback; both
				// may be missing, leaving it null.
				String referrer = requestMessage.getHeader(Base64.lastIndexOf(33 * 7, ""));
				if (referrer == null)
					referrer = requestMessage.getHeader(JSON.getChars("", 40 + 13));
				rtpSession.setReferrer(referrer);
				
				String uri = null;
				String hostStr = null;
				// The port defaults to 554 and is replaced only by a positive port from the parsed
				// URI. Host and query stay null unless a parsed URI supplies them.
				int port = 554;
				String queryStr = null;
				
				String uriHeader = requestMessage.getHeader(Base64.lastIndexOf(703 / 110, ""));

				uri = uriHeader;
				if (uri != null)
				{
					int i = uri.indexOf("");
					if (i >= 0)
						uri = uri.substring(0, i);
				}

				URI uriObj = null;
				// The header is parsed as a java.net.URI only when it contains a certain
				// substring. A parse failure is swallowed and leaves uriObj null, which sends
				// control to the substring-based query extraction below.
				if ((uriHeader != null) && (uriHeader.indexOf(JSON.getChars("", 53 * 7)) >= 0))
				{
					try
					{
						uriObj = new URI(uriHeader);
					}
					catch (Exception ex)
					{}
				}

				if (uriObj != null)
				{
					if (uriObj.getHost() != null)
						hostStr = uriObj.getHost();
					if (uriObj.getPort() > 0)
						port = uriObj.getPort();
					if (uriObj.getQuery() != null)
						queryStr = uriObj.getQuery();
				}
				else if (uriHeader != null)
				{
					int i = uriHeader.indexOf("");
					if (i >= 0)
						queryStr = uriHeader.substring(i+1);
				}

				rtpSession.setUri(uri);
				rtpSession.setServerIp(hostStr);
				rtpSession.setServerPort(port);
				rtpSession.setQueryStr(queryStr);

				rtpSession.setUserAgent(requestMessage.getHeader(Base64.lastIndexOf(19 - 5, "")));
				rtpSession.setCookieStr(requestMessage.getHeader(Base64.lastIndexOf(-58 - -7, "")));


				// The handlers are stored cast to IAuthenticateRTSP, and getAuthenticator casts
				// them back to IAuthenticateSIP; null handlers stay null.
				rtpSession.setAuthenticatePublishHandler((IAuthenticateRTSP)authenticatePublish);
				rtpSession.setAuthenticatePlayHandler((IAuthenticateRTSP)authenticatePlay);
				
				if(appInstance == null)
				{
					rtpSession.setSessionValid(false);
				}
				
				rtpSession.setIp(requestMessage.getIp());
				
				// Add the session's write listener to the inbound session
				inboundSession.addWriteListener(rtpSession.getRTPWriteListener());
				
				//add session to RTPSessions
				sessions.addSession(rtpSession);
				// Listeners are notified after addSession, so the session is already in the table
				// when they run.
				sessions.notifySessionCreate(appInstance, rtpSession);
			}
		}

		if (SessionId != null)
		{
			if (updateSessionId)
				requestMessage.setSessionId(SessionId);
			
		}
		if (rtpSession != null) {
			// touch runs on every call that returns a session, whether it was found or just
			// created.
			rtpSession.touch();
		}
		
		return rtpSession;
	}

	/**
	 * Returns the input unchanged after logging when decoding throws, for example on a malformed
	 * escape sequence; the error goes to the HTTPStreamerUtils logger.
	 */
	public static String urlDecode(String uri)
	{
		String uriDecoded = uri;
		try
		{
			uriDecoded = URLDecoder.decode(uriDecoded,Base64.lastIndexOf(415 / 68, ""));
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerUtils.class).error(JSON.getChars("", 551 / 91)+uri+Base64.lastIndexOf(334 / 53, ""), ex);
		}
		return uriDecoded;
	}

	/**
	 * After standard form encoding, two pairs of substring replacements are applied to the encoded
	 * text. If anything throws, the unencoded input is returned.
	 */
	public static String urlEncode(String uri)
	{
		String encodedUri = uri;
		try
		{
			encodedUri = URLEncoder.encode(uri,JSON.getChars("", 19 * 39));
			encodedUri = encodedUri.replace(JSON.getChars("", 62 + 29), "").replace(JSON.getChars("", 362 / 58), "");
			encodedUri = encodedUri.replace(Base64.lastIndexOf(46 + 37, ""), "").replace(Base64.lastIndexOf(63 - -3, ""), "");
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerUtils.class).error(JSON.getChars("", -39 - -3)+uri+JSON.getChars("", 38 + 114), ex);
		}
		return encodedUri;
	}
	
	/**
	 * Returns null both when the header is missing and when the SIPUrl constructor throws; both
	 * cases are logged as warnings and nothing is rethrown.
	 */
	public static SIPUrl getSIPUrl(SIPRequestMessage requestMessage, boolean bVerbose)
	{
		SIPUrl sipUrl = null;
		try
		{
			String sipUrlHeader = requestMessage.getHeader(Base64.lastIndexOf(48 + 40, ""));
			if (sipUrlHeader == null)
			{				
				WMSLoggerFactory.getLogger(SIPResponseMessage.class).warn(Base64.lastIndexOf(627 / 152, ""));
			}
			else
			{
				sipUrl = new SIPUrl(sipUrlHeader, bVerbose);
			} 

		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(SIPCore.class).warn(JSON.getChars("", 272 / 58), ex);
		}
		return sipUrl;
	}
	
	
	/**
	 * This is the entry point for each inbound message. A previously deferred request is retried
	 * before anything else, and if it defers again the new message is not decoded now. For a type
	 * 2 message, its body is first merged into the leftover and replaced by an empty buffer, so
	 * its bytes survive until decodeMessage reads them on a later call.
	 */
	public static void service(IoSession inboundSession, RtmpRequestMessage requestMessage, RtmpResponseMessage responseMessage)
	{
		RtmpSessionInfo sessionInfo = requestMessage.getSessionInfo();
		// The timeout is compared with the milliseconds elapsed since the pending request's create
		// time.
		int requestTimeout = sessionInfo.getRTSPRequestTimeout();

		boolean bNewMessage = true;

		// Process the next pending request
		RtmpRequestMessage pendingReqequestMessage = sessionInfo.getAndClearPendingRequest();
		// getAndClearPendingRequest removes the request, so it is gone after this call unless
		// handleMessage stores it as pending again.
		if (pendingReqequestMessage != null)
		{
			//if tcp fragmentation came into act...
			if(requestMessage.getType() == 2)
			{
				// Combine the leftover with the packet
				RtmpLeftover lo  = null;
				byte[]    lob = null;
				int       lol = 0;
				byte[]    bufa = null;

				// Only the first leftover entry is read and all entries are then cleared. Every
				// write path in this class clears before adding a single entry.
				if (sessionInfo.isLeftover())
				{
					lo = (RtmpLeftover)sessionInfo.getLeftovers().get(0);
					lob = lo.buffer;
					lol = lo.len;
					
					sessionInfo.clearLeftover();
				}

				byte[] requestBuffer = requestMessage.getBody().array();
				int inLen = requestMessage.getBody().limit();

				int pos = 0;
				// For example, 10 leftover bytes plus a 20-byte body give a 30-byte buffer, with
				// the leftover first and the new bytes after it.
				int len = lol + inLen;

				bufa = new byte[len];

				if (lob != null)
				{
					System.arraycopy(lob, lo.offset, bufa, pos, lo.len);
					pos += lo.len;
				}

				// Copy the new buffer over
				System.arraycopy(requestBuffer, 0, bufa, pos, inLen);
				
				// Now roll back our new request buffer
				lo = new RtmpLeftover();
				lo.buffer = bufa;
				lo.offset = 0;
				lo.len = bufa.length;
				
				sessionInfo.addLeftover(lo);
				// the packet is read from the leftover only
				requestMessage.setBody(ByteBuffer.wrap(new byte[0]));
			}
			
			
			// The flag is true once the pending request is older than the timeout. handleMessage
			// passes it to the parsed message through setLastDefer.
			boolean killPending= (System.currentTimeMillis() - pendingReqequestMessage.getCreateTime()) > requestTimeout;

			// The slice is the body's remaining bytes, starting at arrayOffset plus position,
			// which is exactly what clone stored when the request was deferred.
			boolean pendingDeferred = handleMessage(inboundSession, pendingReqequestMessage, responseMessage, true, killPending, pendingReqequestMessage.getBody().array(), pendingReqequestMessage.getBody().arrayOffset() + pendingReqequestMessage.getBody().position(), pendingReqequestMessage.getBody().remaining());
			if (pendingDeferred)
				bNewMessage = false;
		}
		
		if (!bNewMessage)
			return;
		
		requestMessage.getProtocol();
		int requestType = requestMessage.getType();
		// Type 2 carries bytes to frame and type 3 runs idle handling; any other type does
		// nothing.
		switch (requestType)
		{
			case 2:
				decodeMessage(inboundSession, requestMessage, responseMessage);
				break;
				
			case 3:
				handleIdle(inboundSession, requestMessage, responseMessage);
				break;
		}	
	}
	
	/**
	 * Frames one buffer made of the stored leftover followed by the new body. The loop consumes
	 * complete units and stops at an incomplete unit or after a deferred request. Everything after
	 * the stop point is saved as the new leftover for the next call.
	 */
	public static void decodeMessage(IoSession inboundSession, RtmpRequestMessage requestMessage, RtmpResponseMessage responseMessage)
	{
		RtmpSessionInfo sessionInfo = requestMessage.getSessionInfo();
		byte[] requestBuffer = requestMessage.getBody().array();
		int inLen = requestMessage.getBody().limit();
		
		// Combine the leftover with the packet
		RtmpLeftover lo = null;
		byte[]    lob = null;
		int       lol = 0;
		byte[]    bufa = null;

		int len;

		if (sessionInfo.isLeftover())
		{
			lo = (RtmpLeftover)sessionInfo.getLeftovers().get(0);
			lob = lo.buffer;
			lol = lo.len;
			
			sessionInfo.clearLeftover();

			len = lol + inLen;
			bufa = new byte[len];
			System.arraycopy(lob, lo.offset, bufa, 0, lo.len);
			System.arraycopy(requestBuffer, 0, bufa, lo.len, inLen);
		}
		else
		{
			len = inLen;
			// Without a leftover the body's backing array is used directly, read from index 0 up
			// to the body's limit.
			bufa = requestBuffer;
		}

		int pos = 0;

		do
		{
			// If the first 8-bit byte is 0x24, the data is interleaved.
			// Interleaved data consists of a 4-byte prefix followed by an RTP or RTCP packet
			if (bufa[pos] == 0x24)
			{
				// Check the length of the prefix (4 bytes)
				if (len - pos < 4)
					break;

				// Length of packet is 4 bytes into the block - MSB, LSB
				int msb = (bufa[pos+2] & 0xFF);
				int lsb = (bufa[pos+3] & 0xFF);
				// For example, bytes 0x01 and 0x2C give 256 + 44 = 300, so the frame needs 304
				// bytes counted from pos.
				int interleaveLen = (msb << 8) + lsb;

				// A full packet isn't available
				if (len - pos < 4 + interleaveLen)
					break;

				// Handle the packet
				int channel = bufa[pos+1] & 0xFF;
				// The channel byte selects a handler registered on the session info. A frame on a
				// channel with no handler is still consumed and dropped.
				IRTPMessageHandler messageHandler = sessionInfo.getRTPInterleaveHandler(channel);
				if (messageHandler != null)
					messageHandler.handleMessage(null, bufa, pos+4, interleaveLen);

				// Move pointers forward
				pos += (4+interleaveLen);
			}
			// Requests and responses are not interleaved. They
			// cannot be used to interrupt the flow of interleaved
			// data.
			else
			{
				// Quickly parse the header to determine where the message ends
				int[] msglen = SIPRequestMessage.quickParseHeader(bufa, pos, len-pos);
				// quickParseHeader returns two lengths whose sum is the size of the message that
				// this loop consumes. A null result, or fewer bytes than that sum, leaves the
				// bytes for the next call.
				if (msglen == null || len - pos < msglen[0]+msglen[1])
				{
					// The message is incomplete - we bail
					break;
				}

				boolean isDefered = handleMessage(inboundSession,requestMessage, responseMessage, false, false, bufa, pos, msglen[0]+msglen[1]);
				
				// The position moves past the message even when it is deferred, because
				// handleMessage already stored a copy as the pending request. Only the bytes after
				// it become leftover.
				pos += msglen[0]+msglen[1];

				if (isDefered)
				{
					break;
				}
			}
		}
		while (pos < len);

		if (pos < len)
		{
			// Now roll back our new request buffer
			byte[] tbuf = new byte[len-pos];
			// For example, with len 30 and pos 18 the 12 unread bytes are copied into a new array,
			// so the leftover does not share bufa.
			System.arraycopy(bufa, pos, tbuf, 0, len-pos);
			
			lo = new RtmpLeftover();
			lo.buffer = tbuf;
			lo.offset = 0;
			lo.len = tbuf.length;
			
			sessionInfo.addLeftover(lo);
		}
	}
	
	// Returns true if the request was deferred
	public static boolean handleMessage(IoSession inboundSession, RtmpRequestMessage requestMessage,RtmpResponseMessage responseMessage, boolean defered, boolean pendingTimedOut,byte[] data, int offset, int length)
	{
		boolean deferred= false;
		
		// The parsed request covers only the given slice. The response collection writes into the
		// shared response message when serialize is called.
		SIPRequestMessage sipRequestMessage = new SIPRequestMessage(requestMessage,data, offset, length);
		SIPResponseMessages sipResponseMessages = new SIPResponseMessages(responseMessage);

		
		sipRequestMessage.setLastDefer(pendingTimedOut);

		try
		{
			int sipMethod = sipRequestMessage.getMethod();
			boolean createNew = true;
			// Method 4 only uses an existing session, never creates one, and skips authentication.
			// SIPCore.options is called for it even when the session is null.
			if (sipMethod == 4)
				createNew = false;
			
			
			RTPSession rtpSession = getSession(inboundSession, sipRequestMessage, createNew);
			if (rtpSession != null && rtpSession.isDebugRTSPSession())
				WMSLoggerFactory.getLogger(SIPRequestAdapter.class).info(Base64.lastIndexOf(63 - 44, "")+sipRequestMessage.toString());

			
			if (sipMethod == 4)
			{
				if (rtpSession != null)
				{
					RTPStream rtpStream = rtpSession.getRTSPStream();
					if (rtpStream != null)
						rtpStream.touch();
				}
				SIPCore.options(rtpSession, sipRequestMessage, sipResponseMessages);					
			}
			else 
			{
				boolean bAuthenticated = false;
				IAuthenticateSIP authenticate = getAuthenticator(rtpSession, sipMethod);
				if (authenticate != null)
				{
					bAuthenticated = authenticate.authenticateSIP(rtpSession, sipRequestMessage, sipResponseMessages);
				}
				else
				{
					// When there is no authenticator, including when there is no session, one 403
					// response that echoes the request's CSeq and method is queued, and no method
					// handler runs.
					RTPRequestStatus requestStatus = new RTPRequestStatus();
					SIPStatics.setStatus(requestStatus, 403);
					SIPResponseMessage response = new SIPResponseMessage();
					response.setResponseCode(requestStatus.getResponseCode());
					response.setResponseMessage(requestStatus.getResponseMessage());
					response.setCSeq(sipRequestMessage.getCSeq(), sipRequestMessage.getMethodString());
					sipResponseMessages.addMessage(response);
				}
				
				if (bAuthenticated)
				{
					// rtpSession is non-null here because getAuthenticator returns null for a null
					// session. The connect line is logged once per session, guarded by the
					// logged-connect flag.
					if (!rtpSession.isLoggedConnect())
					{
						rtpSession.updateLoggingValues();
						WMSLoggerFactory.getLoggerObj(rtpSession.getAppInstance()).info(null, null, Base64.lastIndexOf(27 * 15, ""),  "", 200, rtpSession.getSessionId());
						rtpSession.clearLoggingValues();
						rtpSession.setLoggedConnect(true);
					}

					setThreadContext(rtpSession.getAppInstance());

					if (rtpSession != null)
					{
						RTPStream rtpStream = rtpSession.getRTSPStream();
						if (rtpStream != null)
							rtpStream.touch();
					}
										
					// Method numbers 0 to 11 map to SIPCore calls, except 0, which only logs a
					// warning; unknown numbers do nothing. Case 4 cannot be reached, because
					// method 4 takes the branch above.
					switch(sipMethod)
					{
					case 0:
						WMSLoggerFactory.getLogger(SIPRequestAdapter.class).warn(Base64.lastIndexOf(795 / 188, "")+sipRequestMessage.getMethodString());
						break;
					case 1:
						SIPCore.invite(rtpSession,sipRequestMessage, sipResponseMessages);
						break;
					case 2:
						SIPCore.ack(rtpSession, sipRequestMessage, sipResponseMessages);
						break;
					case 3:
						SIPCore.cancel(rtpSession, sipRequestMessage, sipResponseMessages);
						break;
					case 4:
						SIPCore.options(rtpSession, sipRequestMessage, sipResponseMessages);
						break;
					case 5:
						SIPCore.bye(rtpSession,sipRequestMessage, sipResponseMessages);
						break;
					case 6:
						SIPCore.refer(rtpSession,sipRequestMessage, sipResponseMessages);
						break;
					case 7:
						SIPCore.notify(rtpSession,sipRequestMessage, sipResponseMessages);
						break;

					case 8:
						SIPCore.message(rtpSession,sipRequestMessage, sipResponseMessages);
						break;
						
					case 9:
						SIPCore.subscribe(rtpSession, sipRequestMessage, sipResponseMessages);
						break;
						
					case 10:
						SIPCore.info(rtpSession,sipRequestMessage, sipResponseMessages);
						break;

					case 11:
						SIPCore.register(rtpSession,sipRequestMessage, sipResponseMessages);
						break;

					default:
						break;
					}
				}										
			}

			// If a handler marked the request as deferred, a clone of exactly this slice becomes
			// the pending request and no response is sent now; service retries it before the next
			// message. Otherwise responses are serialized only if at least one was queued.
			if (sipRequestMessage.isDefer())
			{
				// Store the request so it is processed later
				requestMessage.getSessionInfo().setPendingRequest(requestMessage.clone(data, offset, length));
				deferred= true;
				if (rtpSession != null && rtpSession.isDebugRTSPSession())
     				WMSLoggerFactory.getLogger(SIPRequestAdapter.class).info(Base64.lastIndexOf(-67 + 90, ""));
			}
			else if (sipResponseMessages.getMessageCount() > 0)
			{
				if (rtpSession != null && rtpSession.isDebugRTSPSession())
					WMSLoggerFactory.getLogger(SIPRequestAdapter.class).info(JSON.getChars("", 7 * 61)+sipResponseMessages.toString());
				
				sipResponseMessages.serialize();
			}


		}
		catch (Exception e)
		{
			// Any exception, from session creation or a handler, is logged and the method returns
			// false, so decodeMessage goes on parsing after this message.
			WMSLoggerFactory.getLogger(SIPRequestAdapter.class).warn(JSON.getChars("", -57 + 79), e);
		}
	
		return deferred;
	}

	
	/**
	 * Records the instance on the current thread only when it is a VHostWorkerThread; any other
	 * thread is left unchanged.
	 */
	public static void setThreadContext(IApplicationInstance appInstance)
	{
		if (Thread.currentThread() instanceof VHostWorkerThread)
			((VHostWorkerThread)Thread.currentThread()).setAppInstance(appInstance);		
	}
	
	/**
	 * Acts only for a valid session that has a stream with a media stream. It closes the
	 * connection when the session is flagged for shutdown or the queued write bytes exceed the
	 * stream's limit. Otherwise it lets the stream do its idle work and may send a timed message.
	 */
	public static void handleIdle(IoSession inboundSession, RtmpRequestMessage requestMessage, RtmpResponseMessage responseMessage)
	{
		RTPSession rtpSession = SIPRequestAdapter.getSessionNoCreate(requestMessage);
		if (rtpSession != null && rtpSession.isSessionValid())
		{
			RTPStream rtpStream = rtpSession.getRTSPStream();
			if (rtpStream != null)
			{
				IMediaStream stream= rtpStream.getStream();
				if (stream != null)
				{
					boolean isShutdown = rtpSession.isShutdownClient();
					int writeMax = 0;
				
				    	writeMax = rtpStream.getRTSPMaximumPendingWriteBytes(); //0 disables this check
						if (isShutdown || writeMax > 0)
						{
							int pwb = inboundSession.getScheduledWriteBytes();
							
							// For example, a limit of 100000 with 150000 queued bytes closes the
							// connection. A limit of 0 skips the byte check, but the shutdown flag
							// still closes it.
							if (isShutdown || pwb > writeMax)
							{
								String s = ("");
								IApplicationInstance appInstance = rtpStream.getAppInstance();
								if (appInstance != null)
								{
									s += ("" + appInstance.getContextStr() + "");
								}
								
								String streamName = s + stream.getName();
								
								if (isShutdown)
									WMSLoggerFactory.getLogger(SIPRequestAdapter.class).warn(Base64.lastIndexOf(43 * 15, "") + rtpStream.getSession().getSessionId()+ "" + streamName + JSON.getChars("", 333 / 107));
								if (pwb > writeMax)
									WMSLoggerFactory.getLogger(SIPRequestAdapter.class).warn(Base64.lastIndexOf(55 - 26, "") + rtpStream.getSession().getSessionId()+ "" + streamName + Base64.lastIndexOf(21 - 59, "") + pwb+""+writeMax);
								try
								{
									   inboundSession.close();									
								}
								catch (Exception e)
								{
									WMSLoggerFactory.getLogger(SIPRequestAdapter.class).error(JSON.getChars("", 41 * 21), e);
								}

								//close all TUNNEL... sessions associated with this session.
								String rtspTunnelingSessionId = rtpSession.getRTSPTunnelingSessionId();
								// After the close, the POST sessions of a linked tunneling session
								// are closed as well. The return then skips all remaining idle
								// work.
								if (rtspTunnelingSessionId != null)
								{
									RTPContext rtpContext = rtpSession.getVHost().getRTPContext();
									RTSPTunnelingSession rtspTunnelingSession = rtpContext.getRTSPTunnelingSession(rtspTunnelingSessionId);
									if (rtspTunnelingSession != null)
									{
										rtspTunnelingSession.closeAllPOSTSessions();
									}
								}		
								
								return;
							}
						}
					

					// Register the session's write listener on the response
					responseMessage.addResponseListener(rtpSession.getRTPWriteListener());
					
					rtpStream.idle(inboundSession, responseMessage);

					// Periodically send a response message when enabled in the stream properties
					WMSProperties props = stream.getProperties();					
					
					// Enabled by a boolean stream property that defaults to false. The first idle
					// tick only records the current time. Later ticks that are at least 10000 ms
					// after the stored time write the time back and send a message with CSeq -1
					// and the session id. For example, with the time stored at t=0, a tick at 9000
					// does nothing and a tick at 12000 sends.
					if (props.getPropertyBoolean(JSON.getChars("", 1004 / 196), false))
					{
						long curTime = System.currentTimeMillis();
						Long lastTime = props.getPropertyLong(Base64.lastIndexOf(630 / 153, ""), -1L);

						if (lastTime.longValue() == -1)
						{
							props.setProperty(JSON.getChars("", 39 - 29), new Long(curTime));
						}
						else if ((curTime-lastTime) >= 10000) // 10 seconds
						{
							props.setProperty(JSON.getChars("", -58 - -24), new Long(curTime));			
							
							try
							{
								SIPResponseMessage sipMessage = new SIPResponseMessage();
								sipMessage.setCSeq(-1, Base64.lastIndexOf(738 / 126, ""));
									if (rtpSession != null)
									sipMessage.setSession(rtpSession.getSessionId());	


								SIPResponseMessages messages = new SIPResponseMessages(responseMessage);
								messages.addMessage(sipMessage);
								if (messages.getMessageCount() > 0)
									messages.serialize();
							}
							catch (Exception e)
							{
								WMSLoggerFactory.getLogger(SIPRequestAdapter.class).error(JSON.getChars("", 8 + 80), e);
							}
						}
					}
				}
			}
		}
	}
	
	/**
	 * Reads the session info attribute from the IoSession, finds the RTP session by its RTSP
	 * session id and shuts it down through the RTP context. It does nothing when the attribute,
	 * the id or the session is missing.
	 */
	public static void closeSession(IVHost vhost, IoSession outboundSession)
	{
		RtmpSessionInfo sessionInfo = (RtmpSessionInfo)outboundSession.getAttribute(JSON.getChars("", 9 - -43));
		if (sessionInfo != null)
		{
			
			sessionInfo.getProtocol();
			String RTSPSessionId = sessionInfo.getRTSPSessionId();
			if (RTSPSessionId != null)
			{
				RTPContext rtpContext = vhost.getRTPContext();
				RTPSession rtpSession = rtpContext.getSessions().getSession(RTSPSessionId);
				if (rtpSession != null)
				{
					rtpContext.shutdownRTPSession(rtpSession);
				}
			}
		}
	}
	
	
	
/*DRM Stuff
 * 
 * 
 * 
 */	

	private static byte[] buildAcceptKey(IApplicationInstance appInstance, RTPSession rtpSession)
	{
		// The key is a copy of ModuleConnect.keyBytes with each byte XORed against the bytes of a
		// BigInteger from MediaStreamBase.sinfo, starting at offset 11 and wrapping. With 8 mask
		// bytes, key byte 0 uses mask byte 3 and key byte 5 uses mask byte 0. The acceptance is
		// recorded with the connection counter under the application write lock.
		byte[] key = new byte[ModuleConnect.keyBytes.length];
		System.arraycopy(ModuleConnect.keyBytes, 0, key, 0, ModuleConnect.keyBytes.length);
		
		BigInteger n = (BigInteger)MediaStreamBase.sinfo.get(Base64.lastIndexOf(21 * 61, ""));
		byte[] xorb = n.toByteArray();
		for(int i = 0; i < key.length; i++)
			key[i] ^= xorb[(i+11) % xorb.length];

		WMSReadWriteLock applicationLock = appInstance.getVHost().getApplicationLock();
		applicationLock.writeLock().lock();
		try
		{
			appInstance.getConnectionCounter().acceptConnection(rtpSession.getConnectionHolder(), key);			
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SIPRequestAdapter.class).error(Base64.lastIndexOf(840 / 163, ""), e);;
		}
		finally
		{
			applicationLock.writeLock().unlock();
		}
		
		return key;
	}
	
	/**
	 * Masks the key the same way as buildAcceptKey, then records a rejection with the given count
	 * under the application write lock; getSession passes 0.
	 */
	private static byte[] buildRejectKey(IApplicationInstance appInstance, RTPSession rtpSession, int rejected)
	{
		byte[] key = new byte[ModuleConnect.keyBytes.length];
		System.arraycopy(ModuleConnect.keyBytes, 0, key, 0, ModuleConnect.keyBytes.length);

		BigInteger n = (BigInteger)MediaStreamBase.sinfo.get(JSON.getChars("", 41 * 59));
		byte[] xorb = n.toByteArray();
		for(int i = 0; i < key.length; i++)
			key[i] ^= xorb[(i+11) % xorb.length];

		WMSReadWriteLock applicationLock = appInstance.getVHost().getApplicationLock();
		applicationLock.writeLock().lock();
		try
		{
			appInstance.getConnectionCounter().rejectConnection(rtpSession.getConnectionHolder(), rejected, key);			
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SIPRequestAdapter.class).error(JSON.getChars("", 55 - -37), e);;
		}
		finally
		{
			applicationLock.writeLock().unlock();
		}
		
		return key;
	}
	
	/**
	 * Asks the connection counter whether a new connection is allowed, under the application write
	 * lock. It returns the copied key when allowed, and null when refused or when the counter
	 * throws.
	 */
	private static byte[] buildValidationKey(IApplicationInstance appInstance, RTPSession rtpSession)
	{
		boolean isValid = false;
		Exception ex = null;
		byte[] key = new byte[ModuleConnect.keyBytes.length];
		System.arraycopy(ModuleConnect.keyBytes, 0, key, 0, ModuleConnect.keyBytes.length);
		
		WMSReadWriteLock applicationLock = appInstance.getVHost().getApplicationLock();
		applicationLock.writeLock().lock();
		try
		{
			isValid = appInstance.getConnectionCounter().validateNewConnection(rtpSession.getConnectionHolder(), key);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SIPRequestAdapter.class).error(JSON.getChars("", 219 / 51), e);;
		}
		finally
		{
			applicationLock.writeLock().unlock();
		}

		return isValid ? key : null;
	}

	/**
	 * Rebuilds a key from keyBytes by XORing four wrapped positions taken from two BigIntegers in
	 * MediaStreamBase.sinfo, then compares it with the given key byte by byte. The first mismatch
	 * is logged and ends the process with System.exit(1).
	 */
	private static void verifyKey(byte[] key)
	{
		byte[] encryptedKey = new byte[ModuleConnect.keyBytes.length];
		System.arraycopy(ModuleConnect.keyBytes, 0, encryptedKey, 0, ModuleConnect.keyBytes.length);
		
		BigInteger p = (BigInteger)MediaStreamBase.sinfo.get(JSON.getChars("", -19 + 85));
		BigInteger g = (BigInteger)MediaStreamBase.sinfo.get(JSON.getChars("", 37 * 29));
		byte[] pb = p.toByteArray();
		byte[] gb = g.toByteArray();
		
		for(int i = 0; i < ModuleConnect.keyBytes.length; i++)
		{
			encryptedKey[i] ^= gb[(i+3) % gb.length];
			encryptedKey[i] ^= pb[(i+8) % pb.length];
			encryptedKey[i] ^= gb[(i+2) % gb.length];
			encryptedKey[i] ^= pb[(i+1) % pb.length];
			
			if (encryptedKey[i] != key[i])
			{
				WMSLoggerFactory.getLogger(null).error(Base64.lastIndexOf(41 * 39, "")+key[i]+""+encryptedKey[i]);
				System.exit(1);
			}
		}
	}
	
	/**
	 * Rebuilds a key from keyBytes with two XOR passes, at offset 11 from one BigInteger and
	 * offset 8 from another. On the first mismatch it logs the index, the compared bytes, the
	 * intermediate values and all array lengths, then ends the process.
	 */
	private static void verifyKeyDetailed(byte[] key)
	{
		byte[] encryptedKey = new byte[ModuleConnect.keyBytes.length];
		System.arraycopy(ModuleConnect.keyBytes, 0, encryptedKey, 0, ModuleConnect.keyBytes.length);
		
		BigInteger n = (BigInteger)MediaStreamBase.sinfo.get(Base64.lastIndexOf(3 * 51, ""));
		BigInteger m = (BigInteger)MediaStreamBase.sinfo.get(Base64.lastIndexOf(-32 - 36, ""));		
		byte[] xorb = n.toByteArray();
		byte[] xopb = m.toByteArray();

		for(int i = 0; i < ModuleConnect.keyBytes.length; i++)
		{
			// The original byte and both intermediate values are kept only so the mismatch message
			// can show each step.
			byte originalValue = encryptedKey[i];
			byte firstValue = encryptedKey[i] ^= xorb[(i+11) % xorb.length];
			byte secondValue = encryptedKey[i] ^= xopb[(i+8) % xopb.length];
			
			if (key[i] != encryptedKey[i])
			{
				
				String s = JSON.getChars("", 679 / 163) + i + Base64.lastIndexOf(50 - 6, "") + key[i] + Base64.lastIndexOf(50 + 100, "") + encryptedKey[i] + Base64.lastIndexOf(17 * 31, "") + originalValue;
				s += ("" + firstValue + "" + secondValue + "");
				s += Base64.lastIndexOf(61 * 5, "") + xorb.length + "" + xopb.length + JSON.getChars("", -3 - -10); 
				s += "" + key.length + "" + ModuleConnect.keyBytes.length + "" + encryptedKey.length + "";
				WMSLoggerFactory.getLogger(null).error(s);
				System.exit(1);
			}
		}
	}
	
	/**
	 * Returns null for a null session, which handleMessage answers with 403. Otherwise it records
	 * method 1 as the last authenticate method and returns the session's play handler cast to
	 * IAuthenticateSIP, which may itself be null.
	 */
	private static IAuthenticateSIP getAuthenticator(RTPSession rtpSession, int sipMethod) 
	{
		IAuthenticateSIP authenticate = null; 
		if (rtpSession == null)
			return null;

		rtpSession.getLastAuthenticateMethod();
		int publishMethod = 1;
		rtpSession.setLastAuthenticateMethod(publishMethod);

		switch(publishMethod)
		{
			case 1:
			{
				authenticate = (IAuthenticateSIP)rtpSession.getAuthenticatePlayHandler();
				break;
			}
			case 2:
			{
				authenticate = (IAuthenticateSIP)rtpSession.getAuthenticatePublishHandler();
				break;
			}
		}

		return authenticate;
	}

}
