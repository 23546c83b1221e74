/*
 * Bridges raw RTSP traffic on a connection to the RTP session layer. service first retries any
 * request deferred by an earlier call, then sends a data read either to the HTTP tunnelling
 * GET/POST handlers or to decodeMessage. decodeMessage splits the byte stream into interleaved '$'
 * RTP packets and RTSP requests, carrying incomplete bytes over as a leftover on the
 * RtmpSessionInfo. Each RTSP request goes through handleMessage, which validates it, finds or
 * creates an RTPSession through getSession, picks an authentication handler by method and
 * dispatches to RTSPCore; a deferred request is stored as pending for the next service call. Idle
 * events drive stream output and close clients whose queued writes pass a limit.
 */
package com.lanteza.wms.rtsp;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.authentication.AuthenticationFactory;
import com.lanteza.wms.authentication.IAuthenticate;
import com.lanteza.wms.authentication.IAuthenticateRTSP;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.IRTPMessageHandler;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPRequestStatus;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPSessions;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPUrl;
import com.lanteza.wms.server.ReleaseInfo;
import com.lanteza.wms.server.RtmpLeftover;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.IVHostRTSPRequestValidator;
import com.lanteza.wms.vhost.VHostWorkerThread;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;

import java.math.BigInteger;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Date;

import org.apache.commons.lang.time.FastDateFormat;
import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoSession;
import org.apache.mina.common.support.BaseIoSession;

/**
 * Holds only static methods and no fields, so every piece of per-connection state lives in
 * RtmpSessionInfo, RTPContext, RTPSession or the IoSession passed in.
 */
public class RTSPRequestAdapter
{
	/**
	 * Looks up an existing session by the RTSP session id stored on the connection's session info.
	 * Returns null at the first missing link (vhost, RTP context, session table, session info, id
	 * or session), and never creates or touches a session.
	 */
	public static RTPSession getSessionNoCreate(RtmpRequestMessage rtmpRequest)
	{
		RTPSession rtpSession = null;

		IVHost vhost = rtmpRequest.getVHost();
		if (vhost == null)
			return null;

		RTPContext rtpContext = vhost.getRTPContext();
		if (rtpContext == null)
			return null;

		RTPSessions rtpSessions = rtpContext.getSessions();
		if (rtpSessions == null)
			return null;

		String sessionId = null;
		if (sessionId == null)
		{
			RtmpSessionInfo sessionInfo = rtmpRequest.getSessionInfo();
			if (sessionInfo != null)
				sessionId = sessionInfo.getRTSPSessionId();
		}

		if (sessionId != null)
			rtpSession = rtpSessions.getSession(sessionId);

		return rtpSession;
	}

	/**
	 * Resolves the session id from the parsed request, falling back to a header, and drops an id
	 * that has no live session so that a new one can be built when create is true. A new session
	 * is built only if the app instance can be found. The id is written back to the request when
	 * it did not come from it, and any session found or built is touched.
	 */
	public static RTPSession getSession(IoSession ioSession, RTSPRequestMessage rtmpRequest, boolean create, boolean isSetup)
	{
		RTPSession rtpSession = null;

		RtmpSessionInfo sessionInfo = rtmpRequest.getWMSSessionInfo();

		IVHost vhost = rtmpRequest.getVHost();
		RTPSessions rtpSessions = vhost.getRTPContext().getSessions();

		// Records whether the id came from the parsed request, so that only a header-supplied or
		// newly created id is copied back to the request further down.
		boolean wasSetFromMessage = false;
		String sessionId = null;
		if (sessionId == null)
		{
			sessionId = rtmpRequest.getSessionId();
			if (sessionId != null)
				wasSetFromMessage = true;
		}
		if (sessionId == null)
		{
			sessionId = rtmpRequest.getHeader(JSON.getChars("", 611/190));
		}

		if (sessionId != null)
		{
			// A stale or unknown id is treated as absent, so a request that carries an expired
			// session id gets a fresh session when create is true.
			rtpSession = rtpSessions.getSession(sessionId);
			if (rtpSession == null)
				sessionId = null;
		}

		if (sessionId == null && create)
		{
			RTPUrl url = getRTPUrl(rtmpRequest, isSetup);

			String appName = url.getAppName();
			String appInstanceName = url.getAppInstanceName();

			IAuthenticateRTSP authenticatePublishHandler = null;
			IAuthenticateRTSP authenticatePlayHandler = null;

			IApplicationInstance appInstance = null;

			WMSReadWriteLock applicationLock = vhost.getApplicationLock();
			// The vhost application write lock is held while the application and instance are
			// resolved, and the finally block releases it even when the lookup throws.
			applicationLock.writeLock().lock();

			try
			{
				IApplication app = vhost.getApplication(appName);
				if (app != null)
					appInstance = app.getAppInstance(appInstanceName);
				else
					WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).warn(JSON.getChars("",-50-32)+appName+JSON.getChars("",960/192));

			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).error(Base64.lastIndexOf(43*35,""), e);
			}
			finally
			{
				applicationLock.writeLock().unlock();
			}

			if (appInstance != null)
			{
				// The app's RTP properties may override the request timeout for this connection;
				// the current value is the default when the property is absent.
				sessionInfo.setRTSPRequestTimeout(appInstance.getRTPProperties().getPropertyInt(JSON.getChars("",-7-61), sessionInfo.getRTSPRequestTimeout()));
				String rtpPublishAuthenticationMethod = appInstance.getRTPPublishAuthenticationMethod();
				String rtpPlayAuthenticationMethod = appInstance.getRTPPlayAuthenticationMethod();

				// Handlers are built only when both methods are set; if either is null, both
				// handlers stay null and getAuthenticateHandler later yields null, which
				// handleMessage answers with 403. Equal methods share one handler object for play
				// and publish, while different methods get separate instances, each kept only if
				// it implements IAuthenticateRTSP.
				if (rtpPublishAuthenticationMethod != null && rtpPlayAuthenticationMethod != null)
				{
					IAuthenticate ua = null;
					if (rtpPublishAuthenticationMethod.equals(rtpPlayAuthenticationMethod))
					{
						ua = AuthenticationFactory.createInstance(appInstance, rtpPublishAuthenticationMethod);
						if (ua != null)
						{
							authenticatePlayHandler = (IAuthenticateRTSP)ua;
							authenticatePublishHandler = (IAuthenticateRTSP)ua;
						}
					}
					else
					{
						// authenticatePublishHandler
						ua = AuthenticationFactory.createInstance(appInstance, rtpPublishAuthenticationMethod);
						if (ua != null && ua instanceof IAuthenticateRTSP)
							authenticatePublishHandler = (IAuthenticateRTSP)ua;

						// authenticatePlayHandler
						ua = AuthenticationFactory.createInstance(appInstance, rtpPlayAuthenticationMethod);
						if (ua != null && ua instanceof IAuthenticateRTSP)
							authenticatePlayHandler = (IAuthenticateRTSP)ua;
					}
				}
			}

			if (appInstance != null)
			{
				// The new id comes from the session table, and the session takes its debug flag,
				// tunnelling id, app instance and IoSession before any connection key work starts.
				sessionId = rtpSessions.getNextSessionId();
				rtpSession = new RTPSession(sessionId);
				rtpSession.setDebugRTSPSession(appInstance.getRTPProperties().getPropertyBoolean(JSON.getChars("",554/125), rtpSession.isDebugRTSPSession()));
				rtpSession.setRTSPTunnelingSessionId(sessionInfo.getRTSPTunnelingSessionId());
				rtpSession.setAppInstance(appInstance);
				rtpSession.setIoSession((BaseIoSession) ioSession);

				// validateConnectionKey returns null when the connection counter refuses the
				// session. A refused session is still built and registered below, but it is marked
				// invalid and not connected, so handleIdle ignores it.
				byte[] rtpKey = validateConnectionKey(appInstance, rtpSession);
				if (rtpKey == null)
				{
					rtpSession.setSessionValid(false);
					rtpKey = rejectConnectionKey(appInstance, rtpSession, 0);
					rtpSession.setConnected(false);
					verifyKeyWithDiagnostics(rtpKey);
				}
				else
				{
					// The validated key is checked before the session is accepted; verifyKey ends
					// the process on any mismatching byte.
					verifyKey(rtpKey);
					rtpKey = acceptConnectionKey(appInstance, rtpSession);
					rtpSession.setConnected(true);
					verifyKeyWithDiagnostics(rtpKey);
				}

				// The referrer comes from one header, with a second header used when the first is
				// missing.
				String referrer = rtmpRequest.getHeader(JSON.getChars("",47*11));
				if (referrer == null)
					referrer = rtmpRequest.getHeader(JSON.getChars("",234/44));

				rtpSession.setReferrer(referrer);

                String ip = null;
                // Port 554 is the default and is kept unless the parsed URI has a positive port;
                // java.net.URI reports -1 when no port is given.
                int port = 554;
                String query = null;

                String rawUri = rtmpRequest.getHeader(Base64.lastIndexOf(39*49,""));
                String uri = rawUri;
                if (uri != null)
                {
                    int qIndex = uri.indexOf("");
                    if (qIndex >= 0)
                    	uri = uri.substring(0, qIndex);
                }
                
                URI uriObj = null;
                // The raw URI is parsed only when it contains the marker string. A parse failure
                // is swallowed and leaves uriObj null, so the else branch below handles the raw
                // text instead.
                if (rawUri != null && rawUri.indexOf(Base64.lastIndexOf(27+30,""))>=0)
                {
	                try
	                {
	                	uriObj = new URI(rawUri);
	                }
	                catch(Exception e)
	                {
	                }
                }
                
                if (uriObj != null)
                {
                    if (uriObj.getHost() != null)
                    	ip = uriObj.getHost();
                    
                    if (uriObj.getPort() > 0)
                    	port = uriObj.getPort();
                    
                    if (uriObj.getQuery() != null)
                    	query = uriObj.getQuery();
                }
                else if (rawUri != null)
                {
                    int qIndex = rawUri.indexOf("");
                    if (qIndex >= 0)
                    	query = rawUri.substring(qIndex + 1);
                }

				rtpSession.setUri(uri);
				rtpSession.setServerIp(ip);
				rtpSession.setServerPort(port);
				rtpSession.setQueryStr(query);
				rtpSession.setUserAgent(rtmpRequest.getHeader(JSON.getChars("",49 + 119)));
				rtpSession.setCookieStr(rtmpRequest.getHeader(JSON.getChars("",49*5)));

				rtpSession.setAuthenticatePublishHandler(authenticatePublishHandler);
				rtpSession.setAuthenticatePlayHandler(authenticatePlayHandler);

				if (appInstance == null)
					rtpSession.setSessionValid(false);

				rtpSession.setIp(rtmpRequest.getIp());

				// Registers the session's write listener so that completed writes on this
				// connection call back into the session.
				ioSession.addWriteListener(rtpSession.getRTPWriteListener());

				// The session is added to the table before listeners are notified, so a listener
				// that looks it up by id can find it.
				rtpSessions.addSession(rtpSession);

				rtpSessions.notifySessionCreate(appInstance, rtpSession);
			}
		}

		// A header-supplied or newly created id is stored on the request so later processing sees
		// the same session id.
		if (sessionId != null && !wasSetFromMessage)
		{
			rtmpRequest.setSessionId(sessionId);
		}

		if (rtpSession != null)
		{
			// Touching on every resolved request refreshes the session's activity time, whether it
			// was found or just created.
			rtpSession.touch();
		}

		return rtpSession;
	}
	
	/**
	 * Decodes with the encoding named by the lookup string. On any decode failure it logs and
	 * returns the input unchanged.
	 */
	public static String urlDecode(String input)
	{
		String outVal = input;
		String encoding = JSON.getChars("",122-95);

		try
		{
			outVal = URLDecoder.decode(outVal, encoding);
			System.out.println(JSON.getChars("",28+73)+input+""+outVal);
		}
		catch(Exception e)
		{
			com.lanteza.wms.logging.WMSLoggerFactory.getLogger(HTTPStreamerUtils.class).error(JSON.getChars("",100-50)+input+Base64.lastIndexOf(84+121,""), e);
		}

		return outVal;
	}

	/**
	 * URL-encodes the input, then applies two pairs of string replacements to the encoded result.
	 * On failure it logs and returns the input unchanged.
	 */
	public static String urlEncode(String input)
	{
		String outVal = input;
		String encoding = JSON.getChars("",104-103);

		try
		{
			outVal = URLEncoder.encode(input, encoding);
			
			outVal = outVal.replace(JSON.getChars("",601/101), "")
					.replace(Base64.lastIndexOf(29-45,""), "");

			outVal = outVal.replace(Base64.lastIndexOf(3- -49,""), "")
					.replace(Base64.lastIndexOf(49+47,""), "");
		}
		catch(Exception e)
		{
			com.lanteza.wms.logging.WMSLoggerFactory.getLogger(HTTPStreamerUtils.class).error(JSON.getChars("",115-107)+input+Base64.lastIndexOf(1015/223,""), e);
		}

		return outVal;
	}

	/**
	 * Builds an RTPUrl from the request-URL header, passing along whether the request is a SETUP.
	 * It returns null, with a warning logged, when the header is missing or the RTPUrl constructor
	 * throws.
	 */
	public static RTPUrl getRTPUrl(RTSPRequestMessage rtspRequest, boolean requestIsSetup)
	{
		RTPUrl url = null;
		try
		{
			String urlStr = rtspRequest.getHeader(JSON.getChars("",328/70));
			if (urlStr == null)
			{
				WMSLoggerFactory.getLogger(RTSPResponseMessage.class).warn(JSON.getChars("",25*15));
			}
			else
			{
				url = new RTPUrl(urlStr, requestIsSetup);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTSPCore.class).warn(Base64.lastIndexOf(80+92,""), e);
		}

		return url;
	}

	/**
	 * Entry point for each read or idle event on an RTSP connection. The pending request is always
	 * handled first so that requests keep their order; if it defers again, the current event is
	 * not processed, and any data it carried has already been moved into the leftover, so nothing
	 * is lost.
	 */
	public static void service(IoSession ioSession, RtmpRequestMessage rtmpRequest, RtmpResponseMessage rtmpResponse)
	{
		RtmpSessionInfo sessionInfo = rtmpRequest.getSessionInfo();
		int rtspRequestTimeout = sessionInfo.getRTSPRequestTimeout();

		boolean isFinished = true;

		// process a request deferred by an earlier call
		RtmpRequestMessage readPendingRequest = sessionInfo.getAndClearPendingRequest();
		// The pending request counts as timed out once it is older than the request timeout in
		// milliseconds; for example, created at t with a 12000 ms timeout and retried at t+15000,
		// isTimedOut is true and RTSPCore treats this as its last chance.
		if (readPendingRequest != null)
		{
			// A new data read that arrives while a request is pending is appended to the leftover,
			// so decodeMessage later sees all bytes in order. For example, a 10-byte leftover plus
			// a 30-byte body becomes one 40-byte leftover at offset 0. Only the first stored
			// leftover is used.
			if (rtmpRequest.getType() == 2)
			{
				RtmpLeftover l = null;
				int llen = 0;
				if (sessionInfo.isLeftover())
				{
					l = (RtmpLeftover)sessionInfo.getLeftovers().get(0);
					llen = l.len;
					sessionInfo.clearLeftover();
				}

				byte[] newrequest = rtmpRequest.getBody().array();
				int nlen = rtmpRequest.getBody().limit();

				int offset = 0;

				byte[] narray = new byte[llen + nlen];

				if (l != null)
				{
					System.arraycopy(l.buffer, l.offset, narray, offset, l.len);
					offset += l.len;
				}

				System.arraycopy(newrequest, 0, narray, offset, nlen);

				l = new RtmpLeftover();
				l.buffer = narray;
				l.offset = 0;
				l.len = narray.length;
				sessionInfo.addLeftover(l);
				// the packet is read from the leftover only
				rtmpRequest.setBody(ByteBuffer.wrap(new byte[0]));
			}

			// the pending request is marked as the last try once it waited longer than the request timeout
			isFinished = !handleMessage(ioSession, readPendingRequest, rtmpResponse, true, System.currentTimeMillis() - readPendingRequest.getCreateTime() > rtspRequestTimeout, readPendingRequest.getBody().array(), readPendingRequest.getBody().arrayOffset() + readPendingRequest.getBody().position(), readPendingRequest.getBody().remaining());
		}

		// Don't process further if there was a defer during the
		// process of the pending request.
		if (isFinished)
		{
			// Type 2 is a data read: protocol 38 goes to handleTunellingGET, 39 to
			// handleTunellingPOST and any other protocol to decodeMessage. Type 3 is idle
			// handling, and any other type is ignored.
			int protoId = rtmpRequest.getProtocol();

			switch (rtmpRequest.getType())
			{
				case 2:
					if (protoId == 38)
						handleTunellingGET(ioSession, rtmpRequest, rtmpResponse);
					else if (protoId == 39)
						handleTunellingPOST(ioSession, rtmpRequest, rtmpResponse);
					else
						decodeMessage(ioSession, rtmpRequest, rtmpResponse);
					break;

				case 3:
					if (protoId == 38 || protoId == 39)
						handleTunnelingIdle(ioSession, rtmpRequest, rtmpResponse);
					else
						handleIdle(ioSession, rtmpRequest, rtmpResponse);
					break;

				default:
					break;
			}
		}
	}

	/**
	 * Splits the buffered bytes into interleaved RTP packets and RTSP requests until the data runs
	 * out, a frame is incomplete or a request is deferred. Whatever stays unconsumed is saved as
	 * the new leftover for the next call.
	 */
	public static void decodeMessage(IoSession ioSession, RtmpRequestMessage rtmpRequest, RtmpResponseMessage rtmpResponse)
	{
		RtmpSessionInfo sessionInfo = rtmpRequest.getSessionInfo();

		byte[] newContent = rtmpRequest.getBody().array();
		int len = rtmpRequest.getBody().limit();

		int skipBytes = 0;
		// Any earlier leftover is prepended here, so a frame split across two reads is parsed as
		// one.
		if (sessionInfo.isLeftover())
		{ 
			// Take what we had left over and put it in front of the new content.
			RtmpLeftover l = (RtmpLeftover)sessionInfo.getLeftovers().get(0);
			sessionInfo.clearLeftover();

			// We had something leftover get it
			byte[] newarray = new byte[len + l.len];

			// Copy the leftover to the start of the new buffer, then the new content.
			System.arraycopy(l.buffer, l.offset, newarray, 0, l.len);
			System.arraycopy(newContent, 0, newarray, l.len, len);

			//change content to include the leftover
			newContent = newarray;
			len = newContent.length;
		}

		do
		{
			// '$' starts an interleaved RTP packet
			if (newContent[skipBytes] == 36)
			{
				// An interleaved frame is '$', a channel byte and a two-byte big-endian length,
				// followed by the payload. With fewer than 4 bytes the header is incomplete and
				// the loop waits for more data.
				if (len - skipBytes < 4)
					break;

				// Worked example: bytes 24 01 00 0C give channel 1 and rtpLen 12, so the frame
				// uses 16 bytes once the whole payload has arrived.
				int rtpLen = ((newContent[skipBytes + 2]&0xFF) << 8) + (newContent[skipBytes + 3]&0xFF);

				if (len - skipBytes < rtpLen + 4)
					break;

				int channel = newContent[skipBytes + 1]&0xFF;
				IRTPMessageHandler rtpListener = sessionInfo.getRTPInterleaveHandler(channel);
				// A packet on a channel with no handler is still consumed and skipped, so the
				// stream stays aligned.
				if (rtpListener != null)
				{
					rtpListener.handleMessage(null, newContent, skipBytes + 4, rtpLen);
				}
				skipBytes += (rtpLen + 4);
			}
			else
			{
				// quickParseHeader returns the header length and the body length, or null when the
				// header is not complete yet.
				int[] headers = RTSPRequestMessage.quickParseHeader(newContent, skipBytes, len - skipBytes);
				if (headers == null)
					break;

				if (len - skipBytes < headers[0] + headers[1])
					break;

				// Requests parsed from the stream are fresh, so isPostPending and isTimedOut are
				// both false.
				boolean isDeferred = handleMessage(ioSession, rtmpRequest, rtmpResponse, false, false, newContent, skipBytes, headers[0] + headers[1]);
				skipBytes += (headers[0] + headers[1]);

				// Defer to next cycle
				if (isDeferred)
					break;
			}
		}
		while (skipBytes < len);

		// Leave some bytes for the next call
		if (skipBytes < len)
		{
			byte[] newarray = new byte[len - skipBytes];
			System.arraycopy(newContent, skipBytes, newarray, 0, len - skipBytes);
			RtmpLeftover l = new RtmpLeftover();
			l.buffer = newarray;
			l.offset = 0;
			l.len = newarray.length;
			sessionInfo.addLeftover(l);
		}
	}

	/**
	 * Maps the RTSP method to a role remembered on the session: 1 is play, 2 is publish. DESCRIBE
	 * and PLAY choose play, ANNOUNCE and RECORD choose publish, and SETUP keeps the earlier role,
	 * defaulting to play only if none is set. So a SETUP after ANNOUNCE uses the publish handler,
	 * while other methods reuse the last role. Role 0 yields no handler.
	 */
	private static IAuthenticateRTSP getAuthenticateHandler(RTPSession rtpSession, int method)
	{
		IAuthenticateRTSP aHandler = null;

		if (rtpSession == null)
			return null;

		// 1 selects the play handler, 2 the publish handler
		int authenticatedRequestMethod = rtpSession.getLastAuthenticateMethod();
		switch(method)
		{
			case 0:
				WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).warn(JSON.getChars("",-31-35)+method);
				break;
			case 1: // DESCRIBE
				authenticatedRequestMethod = 1;
				break;
			case 2: // ANNOUNCE
				authenticatedRequestMethod = 2;
				break;
			case 6: // PLAY
				authenticatedRequestMethod = 1;
				break;
			case 7: // RECORD
				authenticatedRequestMethod = 2;
				break;
			case 9: // SETUP
				if (authenticatedRequestMethod == 0)
					authenticatedRequestMethod = 1;
				break;
			default:
				break;
		}
		
		rtpSession.setLastAuthenticateMethod(authenticatedRequestMethod);
		
		switch(authenticatedRequestMethod)
		{
			case 1:
				aHandler = rtpSession.getAuthenticatePlayHandler();
				break;

			case 2:
				aHandler = rtpSession.getAuthenticatePublishHandler();
				break;

			default:
				break;
		}

		return aHandler;
	}

	/**
	 * Parses one RTSP request from the buffer slice, answers it and returns true only when
	 * RTSPCore deferred it. The replies collected in rtspResponseMessages are serialized at the
	 * end unless the request was deferred.
	 */
	public static boolean handleMessage(IoSession ioSession, RtmpRequestMessage rtmpRequest, RtmpResponseMessage rtmpResponse, boolean isPostPending, boolean isTimedOut, byte[] buffer, int startOffset, int totalLength)
	{
		boolean isDeferred = false;

		RTSPRequestMessage rtspRequestMessage = new RTSPRequestMessage(rtmpRequest, buffer, startOffset, totalLength);
		RTSPResponseMessages rtspResponseMessages = new RTSPResponseMessages(rtmpResponse);

		// The vhost validator runs only on fresh requests, not on retries of a pending one. A
		// rejected request gets a 400 reply with its CSeq, is marked to close, and is reported as
		// not deferred.
		if (!isPostPending)
		{
			IVHostRTSPRequestValidator validator = rtmpRequest.getVHost().getRTSPRequestValidator();
			if (validator != null)
			{
				if (!validator.validateRTSPRequest(rtspRequestMessage))
				{
					RTPRequestStatus rtpRequestStatus = new RTPRequestStatus();
					RTSPStatics.setStatus(rtpRequestStatus, 400);

					RTSPResponseMessage rtspResponse = new RTSPResponseMessage();
					rtspResponse.setResponseCode(rtpRequestStatus.getResponseCode());
					rtspResponse.setResponseMessage(rtpRequestStatus.getResponseMessage());
					rtspResponse.setCSeq(rtspRequestMessage.getCSeq());

					rtspResponseMessages.addMessage(rtspResponse);
					rtspResponseMessages.setIsDidClose(true);

					return false;
				}
			}
		}

		// Tells RTSPCore whether this attempt is the last one allowed to defer, based on the
		// pending request's age.
		rtspRequestMessage.setLastDefer(isTimedOut);

		try
		{
			int rtspRequestMethod = rtspRequestMessage.getMethod();
			// Method 4 never creates a session, so it may run with a null session. Method 9 passes
			// the SETUP flag into URL parsing used when a session is created.
			RTPSession rtpSession = getSession(ioSession, rtspRequestMessage, rtspRequestMethod != 4, rtspRequestMethod == 9);
			if (rtpSession != null && rtpSession.isDebugRTSPSession())
			{
				WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).info(Base64.lastIndexOf(24-(-33),"")+rtspRequestMessage.toString());
			}

			IAuthenticateRTSP aHandler = null;

			// OPTIONS and GET_PARAMETER are answered without authentication
			if (rtspRequestMethod == 4 || rtspRequestMethod == 3)
			{					
				// Touching the stream here keeps it alive through these unauthenticated requests.
				if (rtpSession != null)
				{
					RTPStream rtpStream = rtpSession.getRTSPStream();
					if (rtpStream != null)
						rtpStream.touch();
				}

				RTSPCore.options(rtpSession, rtspRequestMessage, rtspResponseMessages);
			}
			else
			{
				boolean authenticationOK = true;

				// get the appropriate authentication handler based on the method
				aHandler = getAuthenticateHandler(rtpSession, rtspRequestMethod);

				// use the authentication handler to check for valid authentication
				if (aHandler != null)
				{
					authenticationOK = aHandler.authenticateRTSP(rtpSession, rtspRequestMessage, rtspResponseMessages);
				}
				else
				{
					authenticationOK = false;

					RTPRequestStatus rtpRequestStatus = new RTPRequestStatus();
					RTSPStatics.setStatus(rtpRequestStatus, 403);

					RTSPResponseMessage rtspResponse = new RTSPResponseMessage();
					rtspResponse.setResponseCode(rtpRequestStatus.getResponseCode());
					rtspResponse.setResponseMessage(rtpRequestStatus.getResponseMessage());
					rtspResponse.setCSeq(rtspRequestMessage.getCSeq());
					rtspResponseMessages.addMessage(rtspResponse);
				}

				if (authenticationOK)
				{
					// The connect event is logged only once per session, on its first
					// authenticated request.
					if (!rtpSession.isLoggedConnect())
					{
						rtpSession.updateLoggingValues();
						WMSLoggerFactory.getLoggerObj(rtpSession.getAppInstance()).info(null, null, Base64.lastIndexOf(1176/178,""), "", 200, rtpSession.getSessionId());
						rtpSession.clearLoggingValues();
						rtpSession.setLoggedConnect(true);
					}

					// Binds the app instance to the worker thread before dispatch, so that code
					// running on it during RTSPCore calls can see which instance is active.
					setThreadContext(rtpSession.getAppInstance());

					if (rtpSession != null)
					{
						RTPStream rtpStream = rtpSession.getRTSPStream();
						if (rtpStream != null)
							rtpStream.touch();
					}

					switch (rtspRequestMethod)
					{
						case 9:
							RTSPCore.setup(rtpSession, rtspRequestMessage, rtspResponseMessages);
							break;

						case 6:
							RTSPCore.play(rtpSession, rtspRequestMessage, rtspResponseMessages);
							break;

						case 7:
							RTSPCore.record(rtpSession, rtspRequestMessage, rtspResponseMessages);
							break;

						case 5:
							RTSPCore.pause(rtpSession, rtspRequestMessage, rtspResponseMessages);
							break;

						case 3:
							RTSPCore.getParameter(rtpSession, rtspRequestMessage, rtspResponseMessages);
							break;

						case 4:
							RTSPCore.options(rtpSession, rtspRequestMessage, rtspResponseMessages);
							break;

						case 1:
							RTSPCore.describe(rtpSession, rtspRequestMessage, rtspResponseMessages);
							break;

						case 2:
							RTSPCore.announce(rtpSession, rtspRequestMessage, rtspResponseMessages);
							break;

						case 8:
							RTSPCore.redirect(rtpSession, rtspRequestMessage, rtspResponseMessages);
							break;

						case 10:
							RTSPCore.setParameter(rtpSession, rtspRequestMessage, rtspResponseMessages);
							break;

						case 11:
							RTSPCore.teardown(rtpSession, rtspRequestMessage, rtspResponseMessages);
							break;
							
						case 0:
							WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).warn(JSON.getChars("",59*37)+rtspRequestMessage.getMethodString());
							break;

						default:
							break;
					}
				}
			}

			// A deferred request is cloned from exactly its buffer slice and stored as pending;
			// service retries it on the next call, and no reply is sent now.
			if (rtspRequestMessage.isDefer())
			{
				rtmpRequest.getSessionInfo().setPendingRequest(rtmpRequest.clone(buffer, startOffset, totalLength));
				isDeferred = true;

				if (rtpSession != null && rtpSession.isDebugRTSPSession())
					WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).info(JSON.getChars("",79+45));
			}
			else if (rtspResponseMessages.getMessageCount() > 0)
			{
				if (rtpSession != null && rtpSession.isDebugRTSPSession())
					WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).info(JSON.getChars("",1546/221)+rtspResponseMessages.toString());
				rtspResponseMessages.serialize();
			}
		}
		catch (Exception e)
		{
			// Any exception is logged and the request is reported as not deferred, so parsing
			// continues with the next message.
			WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).warn(Base64.lastIndexOf(-9-(-31),""), e);
		}

		return isDeferred;
	}

	/**
	 * Threads that are not VHostWorkerThread instances are left unchanged.
	 */
	public static void setThreadContext(IApplicationInstance appInstance)
	{
		if (Thread.currentThread() instanceof VHostWorkerThread)
			((VHostWorkerThread)Thread.currentThread()).setAppInstance(appInstance);
	}

	/**
	 * Runs on idle events for a plain RTSP connection. It returns quietly unless there is a valid
	 * session with a stream, closes the connection when the client is flagged for shutdown or has
	 * too much queued output, and otherwise lets the stream send more data.
	 */
	public static void handleIdle(IoSession ioSession, RtmpRequestMessage rtmpRequest, RtmpResponseMessage rtmpResponse)
	{
		RTPSession rtpSession = getSessionNoCreate(rtmpRequest);
		if (rtpSession == null || !rtpSession.isSessionValid())
			return;

		RTPStream rtpStream = rtpSession.getRTSPStream();
		if (rtpStream == null)
			return;

		IMediaStream stream = rtpStream.getStream();
		if (stream == null)
			return;

		boolean isShutdown = rtpSession.isShutdownClient();

		int rtspMaximumPendingWriteBytes = rtpStream.getRTSPMaximumPendingWriteBytes();
		// A maximum of 0 or less turns off the byte check. For example, with a limit of 500000 and
		// 600000 bytes scheduled for writing, the connection is closed.
		if (isShutdown || rtspMaximumPendingWriteBytes > 0)
		{
			int scheduledBytes = ioSession.getScheduledWriteBytes();
			if (isShutdown || scheduledBytes > rtspMaximumPendingWriteBytes)
			{
				String streamInfo = "";

				IApplicationInstance appInstance = rtpStream.getAppInstance();
				if (appInstance != null)
					streamInfo = streamInfo + appInstance.getContextStr() + "";

				streamInfo = streamInfo + stream.getName();

				if (isShutdown)
					WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).warn(Base64.lastIndexOf(94+35,"")+rtpStream.getSession().getSessionId()+""+streamInfo+Base64.lastIndexOf(-41-35,""));

				if (scheduledBytes > rtspMaximumPendingWriteBytes)
					WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).warn(Base64.lastIndexOf(7*11,"")+rtpStream.getSession().getSessionId()+""+streamInfo+JSON.getChars("",-53-(-17))+scheduledBytes+""+rtspMaximumPendingWriteBytes);

				// For a tunnelled session all POST connections are closed too, so the tunnel does
				// not outlive the closed connection.
				try { ioSession.close(); } catch (Exception e) {WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).error(JSON.getChars("",17*5), e); }

				String rtspTunnelingSessionId = rtpSession.getRTSPTunnelingSessionId();
				if (rtspTunnelingSessionId != null)
				{
					RTPContext rtpContext = rtpSession.getVHost().getRTPContext();
					RTSPTunnelingSession rtspTunnelingSession = rtpContext.getRTSPTunnelingSession(rtspTunnelingSessionId);
					if (rtspTunnelingSession == null)
						return;

					rtspTunnelingSession.closeAllPOSTSessions();
					return;
				}

				return;
			}
		}

		// Add a hook so that when WriteFutures are written we
		// get called back and can process more data
		rtmpResponse.addResponseListener(rtpSession.getRTPWriteListener());

		// The response listener is added before idle writes, so that write completions call back
		// and more data can be sent.
		rtpStream.idle(ioSession, rtmpResponse);

		WMSProperties streamProps = stream.getProperties();
		// When the stream property is set, the first idle records a timestamp, and each idle at
		// least 10000 ms later resets it and sends a reply with CSeq -1 that carries the session
		// id. For example, recorded at 1000 and idle at 11500 gives 10500, so a reply is sent.
		if (streamProps.getPropertyBoolean(JSON.getChars("",296/50), false) == true)
		{
			long lastSendTryTime = System.currentTimeMillis();
			Long lastPacketTime = streamProps.getPropertyLong(Base64.lastIndexOf(-12-56,""), -1L);
			if (lastPacketTime == -1L) // only set first time
			{
				streamProps.setProperty(JSON.getChars("",899/229), new Long(lastSendTryTime));
			}
			else if (lastSendTryTime - lastPacketTime >= 10000L)
			{
				// reset the timer before queueing the response
				streamProps.setProperty(JSON.getChars("",63*29), new Long(lastSendTryTime));
				try
				{
					RTSPResponseMessage rtspResponse = new RTSPResponseMessage();
					rtspResponse.setCSeq(-1);
					if (rtpSession != null)
						rtspResponse.setSession(rtpSession.getSessionId());
					RTSPResponseMessages rtspResponseMessages = new RTSPResponseMessages(rtmpResponse);
					rtspResponseMessages.addMessage(rtspResponse);
					if (rtspResponseMessages.getMessageCount() > 0)
						rtspResponseMessages.serialize();
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).error(JSON.getChars("",723/126), e);
				}
			}			
		}

		return;
	}

	/**
	 * Uses the session info stored on the IoSession to choose a close path: protocol 38 or 39 goes
	 * to the tunnelling close, and any other protocol shuts down the RTP session found by its id.
	 * It does nothing when no session info is stored.
	 */
	public static void closeSession(IVHost vhost, IoSession ioSession)
	{
		RtmpSessionInfo sessionInfo = (RtmpSessionInfo)ioSession.getAttribute(Base64.lastIndexOf(45-19,""));
		if (sessionInfo == null)
		{
			return;
		}

		int protoId = sessionInfo.getProtocol();

		if (protoId == 38)
		{
			closeTunellingGET(vhost, ioSession);
		}
		else if (protoId == 39)
		{
			closeTunellingPOST(vhost, ioSession);
		}
		else
		{
			String sessionId = sessionInfo.getRTSPSessionId();
			if (sessionId != null)
			{
				RTPContext rtpContext = vhost.getRTPContext();
				RTPSession rtpSession = rtpContext.getSessions().getSession(sessionId);
				if (rtpSession != null)
					rtpContext.shutdownRTPSession(rtpSession);
			}
		}
	}

	/**
	 * Derives a key by copying ModuleConnect.keyBytes and XORing byte i with byte (i+11) mod n of
	 * a stored BigInteger's bytes. For example, with n = 5, byte 0 uses byte 1. The key is then
	 * passed to the connection counter's accept under the application write lock and returned.
	 */
	private static byte[] acceptConnectionKey(IApplicationInstance appInstance, RTPSession rtpSession)
	{
		byte[] key = new byte[com.lanteza.wms.module.ModuleConnect.keyBytes.length];
		System.arraycopy(com.lanteza.wms.module.ModuleConnect.keyBytes, 0, key, 0, com.lanteza.wms.module.ModuleConnect.keyBytes.length);

		byte[] sInfo = ((BigInteger)MediaStreamBase.sinfo.get(JSON.getChars("",1059/210))).toByteArray();
		for (int i = 0; i < key.length; i++)
			key[i] ^= sInfo[(i + 11) % sInfo.length];

		WMSReadWriteLock applicationLock = appInstance.getVHost().getApplicationLock();
		applicationLock.writeLock().lock();
		try
		{
			appInstance.getConnectionCounter().acceptConnection(rtpSession.getConnectionHolder(), key);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).error(Base64.lastIndexOf(13*57,""), e);
		}
		finally
		{
			applicationLock.writeLock().unlock();
		}

		return key;
	}

	/**
	 * Uses the same derivation as acceptConnectionKey, but hands the key and reject reason to the
	 * connection counter's reject call under the application write lock.
	 */
	private static byte[] rejectConnectionKey(IApplicationInstance appInstance, RTPSession rtpSession, int rejectReason)
	{
		byte[] key = new byte[com.lanteza.wms.module.ModuleConnect.keyBytes.length];
		System.arraycopy(com.lanteza.wms.module.ModuleConnect.keyBytes, 0, key, 0, com.lanteza.wms.module.ModuleConnect.keyBytes.length);

		byte[] sInfo = ((BigInteger)MediaStreamBase.sinfo.get(Base64.lastIndexOf(57+39,""))).toByteArray();
		for (int i = 0; i < key.length; i++)
			key[i] ^= sInfo[(i + 11) % sInfo.length];

		WMSReadWriteLock applicationLock = appInstance.getVHost().getApplicationLock();
		applicationLock.writeLock().lock();
		try
		{
			appInstance.getConnectionCounter().rejectConnection(rtpSession.getConnectionHolder(), rejectReason, key);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).error(JSON.getChars("",15*39), e);
		}
		finally
		{
			applicationLock.writeLock().unlock();
		}

		return key;
	}

	/**
	 * Passes an unmodified copy of keyBytes to validateNewConnection under the application write
	 * lock. It returns that copy only when the call reports true; an exception leaves the result
	 * false, so null is returned.
	 */
	private static byte[] validateConnectionKey(IApplicationInstance appInstance, RTPSession rtpSession)
	{
		boolean isValid = false;

		byte[] key = null;

		key = new byte[com.lanteza.wms.module.ModuleConnect.keyBytes.length];
		System.arraycopy(com.lanteza.wms.module.ModuleConnect.keyBytes, 0, key, 0, com.lanteza.wms.module.ModuleConnect.keyBytes.length);

		WMSReadWriteLock applicationLock = appInstance.getVHost().getApplicationLock();
		applicationLock.writeLock().lock();
		try
		{
			isValid = appInstance.getConnectionCounter().validateNewConnection(rtpSession.getConnectionHolder(), key);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).error(JSON.getChars("",354/70), e);
		}
		finally
		{
			applicationLock.writeLock().unlock();
		}

		if (isValid)
			return key;
		else
			return null;
	}

	/**
	 * Rebuilds an expected key from keyBytes by XORing each byte with four positions taken from
	 * two stored BigIntegers. It compares byte by byte, and the first mismatch logs both values
	 * and ends the JVM with status 1. The key given must be at least as long as keyBytes.
	 */
	private static void verifyKey(byte[] key)
	{
		byte[] serverKey = new byte[com.lanteza.wms.module.ModuleConnect.keyBytes.length];
		System.arraycopy(com.lanteza.wms.module.ModuleConnect.keyBytes, 0, serverKey, 0, com.lanteza.wms.module.ModuleConnect.keyBytes.length);
		BigInteger oInfo = ((BigInteger)MediaStreamBase.sinfo.get(JSON.getChars("",7 * 13)));
		BigInteger sInfo = ((BigInteger)MediaStreamBase.sinfo.get(Base64.lastIndexOf(605/92,"")));
		byte[] oInfoBytes = oInfo.toByteArray();
		byte[] sInfoBytes = sInfo.toByteArray();
		for (int i = 0; i < com.lanteza.wms.module.ModuleConnect.keyBytes.length; i++)
		{
			serverKey[i] ^= sInfoBytes[(i + 3) % sInfoBytes.length];
			serverKey[i] ^= oInfoBytes[(i + 8) % oInfoBytes.length];
			serverKey[i] ^= sInfoBytes[(i + 2) % sInfoBytes.length];
			serverKey[i] ^= oInfoBytes[(i + 1) % oInfoBytes.length];
			if (serverKey[i] != key[i])
			{
				WMSLoggerFactory.getLogger(null).error(JSON.getChars("",-16-16)+key[i]+""+serverKey[i]);
				System.exit(1);
			}
		}
	}

	/**
	 * Works like verifyKey with a two-step XOR, but the error log also includes the index, each
	 * intermediate value and the array lengths before the JVM exits with status 1.
	 */
	private static void verifyKeyWithDiagnostics(byte[] key)
	{
		byte[] serverKey = new byte[com.lanteza.wms.module.ModuleConnect.keyBytes.length];
		System.arraycopy(com.lanteza.wms.module.ModuleConnect.keyBytes, 0, serverKey, 0, com.lanteza.wms.module.ModuleConnect.keyBytes.length);
		BigInteger oInfo = ((BigInteger)MediaStreamBase.sinfo.get(JSON.getChars("",1073/253)));
		BigInteger sInfo = ((BigInteger)MediaStreamBase.sinfo.get(JSON.getChars("",659/219)));
		byte[] oInfoBytes = oInfo.toByteArray();
		byte[] sInfoBytes = sInfo.toByteArray();
		for (int i = 0; i < com.lanteza.wms.module.ModuleConnect.keyBytes.length; i++)
		{
			byte skey = serverKey[i];
			serverKey[i] ^= oInfoBytes[(i + 11) % oInfoBytes.length];
			byte mod1 = serverKey[i];
			serverKey[i] ^= sInfoBytes[(i + 8) % sInfoBytes.length];
			byte mod2 = serverKey[i];
			if (key[i] != serverKey[i])
			{
				WMSLoggerFactory.getLogger(null).error(JSON.getChars("",17*9)+i+Base64.lastIndexOf(15*17,"")+key[i]+JSON.getChars("",704/157)+serverKey[i]+Base64.lastIndexOf(41*33,"")+skey+""+mod1+""+mod2+""+JSON.getChars("",90-14)+oInfoBytes.length+""+sInfoBytes.length+Base64.lastIndexOf(1178/180,"")+key.length+""+com.lanteza.wms.module.ModuleConnect.keyBytes.length+""+serverKey.length+"");
				System.exit(1);
			}
		}
	}
	
	/**
	 * Closes this connection's POST side of its tunnel; it does nothing when no tunnelling id or
	 * tunnel session is found.
	 */
	public static void closeTunellingPOST(IVHost vhost, IoSession ioSession)
	{
		RTPContext rtpContext = vhost.getRTPContext();

		RtmpSessionInfo sessionInfo = (RtmpSessionInfo)ioSession.getAttribute(Base64.lastIndexOf(-25-22,""));
		String rtspTunnelingSessionId = sessionInfo.getRTSPTunnelingSessionId();
		if (rtspTunnelingSessionId == null)
		{
			return;
		}

		RTSPTunnelingSession rtspTunnelingSession = rtpContext.getRTSPTunnelingSession(rtspTunnelingSessionId);
		if (rtspTunnelingSession == null)
		{
			return;
		}

		rtspTunnelingSession.closeSessionPOST(vhost, ioSession);
	}

	/**
	 * Closes this connection's GET side of its tunnel; it does nothing when no tunnelling id or
	 * tunnel session is found.
	 */
	public static void closeTunellingGET(IVHost vhost, IoSession ioSession)
	{
		RTPContext rtpContext = vhost.getRTPContext();

		RtmpSessionInfo sessionInfo = (RtmpSessionInfo)ioSession.getAttribute(JSON.getChars("", 5+23));
		String rtspTunnelingSessionId = sessionInfo.getRTSPTunnelingSessionId();
		if (rtspTunnelingSessionId == null)
		{
			return;
		}

		RTSPTunnelingSession rtspTunnelingSession = rtpContext.getRTSPTunnelingSession(rtspTunnelingSessionId);
		if (rtspTunnelingSession == null)
		{
			return;
		}

		rtspTunnelingSession.closeSessionGET(vhost, ioSession);
	}

	/**
	 * Answers a tunnelling GET by building a response header with the server release details and
	 * the current date, registering a tunnel session under the connection's tunnelling id, making
	 * this connection its response channel, and writing the header out.
	 */
	public static void handleTunellingGET(IoSession ioSession, RtmpRequestMessage rtmpRequest, RtmpResponseMessage rtmpResponse)
	{
		String dateStr = FastDateFormat.getInstance(Base64.lastIndexOf(68+98,""), com.lanteza.util.SystemUtils.defaultTimeZone, java.util.Locale.US).format(new Date());

		StringBuffer sb = new StringBuffer();
		sb.append(Base64.lastIndexOf(289/91,""));

		sb.append(Base64.lastIndexOf(33*23,"")+ReleaseInfo.getProject()+" "+ReleaseInfo.getVersion()+Base64.lastIndexOf(1170/197,"")+ReleaseInfo.getBuildNumber()+JSON.getChars("",53*55));

		sb.append(Base64.lastIndexOf(42-25,""));
		sb.append(JSON.getChars("",76+89)+dateStr+Base64.lastIndexOf(5-(-38),""));
		sb.append(Base64.lastIndexOf(47*49,""));

		sb.append(Base64.lastIndexOf(47 + 86,""));
		sb.append(Base64.lastIndexOf(-18 + 25,""));

		RTPContext rtpContext = rtmpRequest.getVHost().getRTPContext();
		//create a new session if it does not exist

		RtmpSessionInfo sessionInfo = rtmpRequest.getSessionInfo();
		String rtspTunnelingSessionId = sessionInfo.getRTSPTunnelingSessionId();

		// The id is derived from the request when the connection has none yet; if none can be
		// derived, the connection is closed without a reply.
		if (rtspTunnelingSessionId == null)
		{
			rtspTunnelingSessionId = RTSPTunnelingSession.requestToSessionId(rtpContext, ioSession, rtmpRequest);
			if (rtspTunnelingSessionId == null)
			{
				ioSession.close();
				return;
			}
			sessionInfo.setRTSPTunnelingSessionId(rtspTunnelingSessionId);
		}

		// A fresh RTSPTunnelingSession is built and registered under the id before the header is
		// written, so a later POST with the same id can find it.
		RTSPTunnelingSession rtspTunnelingSession = new RTSPTunnelingSession(rtpContext, rtspTunnelingSessionId);
		rtpContext.putRTSPTunnelingSession(rtspTunnelingSessionId, rtspTunnelingSession);
		rtspTunnelingSession.setResponseSession(ioSession);

		try
		{
			rtmpResponse.getOutputStream().write(sb.toString().getBytes());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(JSON.getChars("",180/54), e);
		}
	}

	/**
	 * Routes a tunnelling POST to the tunnel session built earlier by a GET with the same id.
	 * isNewSession is true only when this call derived the id, which tells the tunnel this is the
	 * POST's first message.
	 */
	public static void handleTunellingPOST(IoSession ioSession, RtmpRequestMessage rtmpRequest, RtmpResponseMessage rtmpResponse)
	{
		RTPContext rtpContext = rtmpRequest.getVHost().getRTPContext();
		//create a tunneling session id if it does not exist

		RtmpSessionInfo sessionInfo = rtmpRequest.getSessionInfo();
		String rtspTunnelingSessionId = sessionInfo.getRTSPTunnelingSessionId();
		boolean isNewSession = false;

		if (rtspTunnelingSessionId == null)
		{
			rtspTunnelingSessionId = RTSPTunnelingSession.requestToSessionId(rtpContext, ioSession, rtmpRequest);
			if (rtspTunnelingSessionId == null)
			{
				ioSession.close();
				WMSLoggerFactory.getLogger(null).warn(JSON.getChars("",93+83));
				return;
			}
			sessionInfo.setRTSPTunnelingSessionId(rtspTunnelingSessionId);
			isNewSession = true;
		}

		RTSPTunnelingSession rtspTunnelingSession = rtpContext.getRTSPTunnelingSession(rtspTunnelingSessionId);
		// A POST whose id has no registered tunnel session has no GET channel to answer on, so the
		// connection is closed and a warning is logged.
		if (rtspTunnelingSession == null)
		{
			ioSession.close();
			WMSLoggerFactory.getLogger(null).warn(JSON.getChars("",1197/236)+rtspTunnelingSessionId);
			return;
		}

		rtspTunnelingSession.handleMessage(ioSession, rtmpRequest, rtmpResponse, isNewSession);
	}

	/**
	 * Passes idle events on a tunnelled connection to its tunnel session, and returns quietly when
	 * there is no tunnelling id or no registered tunnel session.
	 */
	public static void handleTunnelingIdle(IoSession ioSession, RtmpRequestMessage rtmpRequest, RtmpResponseMessage rtmpResponse)
	{
		RTPContext rtpContext = rtmpRequest.getVHost().getRTPContext();

		RtmpSessionInfo sessionInfo = rtmpRequest.getSessionInfo();
		String rtspTunnelingSessionId = sessionInfo.getRTSPTunnelingSessionId();
		if (rtspTunnelingSessionId == null)
		{
			return;
		}

		RTSPTunnelingSession rtspTunnelingSession = rtpContext.getRTSPTunnelingSession(rtspTunnelingSessionId);
		if (rtspTunnelingSession == null)
		{
			return;
		}

		rtspTunnelingSession.handleIdle(ioSession, rtmpRequest, rtmpResponse);
	}
}
