/*
 * Joins several request channels and one response channel into a single RTSP conversation. Request
 * channels deliver base64 text in message bodies. handleMessage buffers partial input per channel,
 * decodes it, checks that a whole RTSP request is present and passes it to RTSPRequestAdapter as
 * though it had arrived on the response channel. All mutable state is guarded by one lock. The
 * close methods detach the response channel (also shutting down its RTP session) or a single
 * request channel.
 */
package com.lanteza.wms.rtsp;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPSessions;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.vhost.IVHost;

import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoSession;

public class RTSPTunnelingSession {
	
	/**
	 * Guards every mutable field; exposed through getLock so the static getResponseSession can
	 * synchronize on it.
	 */
	private Object lock = new Object();
	
	private RTPContext rtpContext = null;
	private String sessionId = null;
	/**
	 * Taken from the response channel's session info after the first request that produces an RTSP
	 * session id; closeSessionGET uses it to find the RTP session to shut down.
	 */
	private String rtspSessionId = null;
	/**
	 * Null until setResponseSession, and reset to null by closeSessionGET and shutdown;
	 * handleMessage drops input while it is null.
	 */
	private IoSession responseSession = null;
	private Map<IoSession, RequestSession> requests = new HashMap<IoSession, RequestSession>();
	/**
	 * Stays -1 until closeSessionGET detaches the response channel, then holds the wall-clock time
	 * in milliseconds.
	 */
	private long closeTime = -1;
	
	/**
	 * Per-channel carry-over: undecoded base64 characters or an incomplete request, kept until the
	 * same channel's next message.
	 */
	class RequestSession {
		IoSession session = null;
		byte[] pendingData = null;
		public RequestSession(IoSession rtspChannel) {
			this.session = rtspChannel;
		}
	}
	
	/**
	 * Follows session attribute, then tunneling id, then RTPContext lookup; returns null as soon
	 * as any step yields nothing.
	 */
	public static IoSession  getResponseSession(IVHost vhost, IoSession session) {
		IoSession respSession = null;

		RtmpSessionInfo sessionInfo = (RtmpSessionInfo)session.getAttribute(Base64.lastIndexOf(49 * 19, ""));
		if (sessionInfo != null)
		{
			String sessId = sessionInfo.getRTSPTunnelingSessionId();
			if (sessId != null)
			{
				RTPContext rtpContext = vhost.getRTPContext();
				RTSPTunnelingSession rtspSession = (RTSPTunnelingSession)rtpContext.getRTSPTunnelingSession(sessId);
				if (rtspSession != null)
				{
					// Java monitors are reentrant, so the second acquisition inside
					// getResponseSession does not block.
					synchronized(rtspSession.getLock())
					{
						respSession = rtspSession.getResponseSession();
					}
				}
			}
		}
		
		return respSession;
	}
	
	/**
	 * Builds a lookup key from the client address and a value from the request's RTSP header;
	 * returns null when the body has no parsable header or the header lacks that field.
	 */
	public static String requestToSessionId(RTPContext rtpContext, IoSession session, RtmpRequestMessage request)
	{
		// Used unchanged when the remote address is not an InetSocketAddress.
		String clientAddr = JSON.getChars("", 23 * 59);
		SocketAddress addr = session.getRemoteAddress();
		if (addr instanceof InetSocketAddress)
			clientAddr = ((InetSocketAddress)addr).getAddress().toString().replace("", "");
		String sessionId = null;
		
		byte[] rtspData = request.getBody().array();
		
		if (rtspData != null)
		{
			int[] parseRes = RTSPRequestMessage.quickParseHeader(rtspData, 0, rtspData.length);
			// parseRes[0] is used as the header length, so only the header bytes are fully parsed.
			if (parseRes != null && parseRes[0] > 0)
			{
				Map header = RTSPRequestMessage.fullParseHeader(rtspData, 0, parseRes[0]);
				if (header != null)
				{
					String requestSessionId = (String)header.get(Base64.lastIndexOf(409 / 126, ""));
					if (requestSessionId != null)
						sessionId = requestSessionId;
				}
			}
		}
		
		return sessionId == null ? null : clientAddr + "" + sessionId;
	}
	
	public RTSPTunnelingSession(RTPContext rtpContext, String sessionId)
	{
		this.rtpContext = rtpContext;
		this.sessionId = sessionId;
	}
	
	public Object getLock()
	{
		return lock;
	}
	
	public IoSession getResponseSession()
	{
		synchronized(lock)
		{
			return responseSession;
		}
	}
	
	public void setResponseSession(IoSession responseSession)
	{
		WMSLoggerFactory.getLogger(null).info(Base64.lastIndexOf(33 - -23, "") + sessionId + "");
		
		synchronized(lock)
		{
			this.responseSession = responseSession;
		}
	}
	
	public RTPContext getRTPContext()
	{
		synchronized(lock)
		{
			return rtpContext;
		}
	}
	
	public String getRTSPTunnelingSessionId()
	{
		synchronized(lock)
		{
			return sessionId;
		}
	}
	
	/**
	 * Runs entirely under the lock, so messages from different request channels are processed one
	 * at a time.
	 */
	public void handleMessage(IoSession reqSession, RtmpRequestMessage request, RtmpResponseMessage response, boolean isPost)
	{
		synchronized(lock)
		{
			RequestSession requestSession = requests.get(reqSession);
			if (requestSession == null)
			{
				// The channel is registered even when no response channel exists yet, so
				// closeAllPOSTSessions can still reach it.
				requestSession = new RequestSession(reqSession);
				requests.put(reqSession, requestSession);
				WMSLoggerFactory.getLogger(null).info(JSON.getChars("", 639 / 130) + sessionId + "");
			}
			
			if (responseSession == null)
				return;
			
			byte[] rtspData = request.getBody().array();
			int rtspOfs = 0;
			int rtspLen = request.getContentLength();
			
			// Skips the body's own header. For example, a content length of 120 with a 40-byte
			// header leaves 80 bytes of base64 starting at offset 40.
			if (isPost)
			{
				int[] parseRes = RTSPRequestMessage.quickParseHeader(rtspData, 0, rtspData.length);
				if (parseRes != null)
				{
					rtspOfs = parseRes[0];
					rtspLen -= rtspOfs;
				}
			}
			
			// Negative when the header is longer than the reported content length; nothing is
			// kept.
			if (rtspLen < 0)
				return;
			
			if (requestSession.pendingData != null)
			{
				// For example, 2 pending bytes followed by 10 new ones give 12 bytes starting at
				// offset 0.
				byte[] newData = new byte[requestSession.pendingData.length+rtspLen];
				int newDataOfs = 0;
				System.arraycopy(requestSession.pendingData, 0, newData, newDataOfs, requestSession.pendingData.length);
				newDataOfs += requestSession.pendingData.length;
				System.arraycopy(rtspData, rtspOfs, newData, newDataOfs, rtspLen);
				newDataOfs += rtspLen;
				
				rtspData = newData;
				rtspOfs = 0;
				rtspLen = newDataOfs;
				requestSession.pendingData = null;
			}
			
			if (rtspLen <= 0)
				return;
			
			// only whole 4 character base64 groups are decoded
			int decodeLen = rtspLen;
			// For example, 10 bytes give decodeLen 8; 3 bytes give 0, so all 3 are kept as pending
			// input.
			if (rtspLen % 4 != 0)
			{
				decodeLen = rtspLen - (rtspLen % 4);
				if (decodeLen <= 0)
				{
					requestSession.pendingData = new byte[rtspLen];
					System.arraycopy(rtspData, rtspOfs, requestSession.pendingData, 0, rtspLen);
					return;
				}
			}
			
			byte[] requestBodyDecoded = null;
			try
			{
				requestBodyDecoded = Base64.decode(new String(rtspData, rtspOfs, decodeLen));
			}
			catch (Exception e)
			{
				// On a decode failure requestBodyDecoded stays null, and the input is neither
				// dispatched nor kept.
				WMSLoggerFactory.getLogger(null).warn(JSON.getChars("", -35 - -59) + sessionId + Base64.lastIndexOf(37 * 9, ""), e);
			}
			
			if (requestBodyDecoded != null)
			{
				// we need to make sure that the decoded body is a complete RTSP request
				int decodedLength = requestBodyDecoded.length;
				boolean isComplete = false;
				
				int[] parseRes = RTSPRequestMessage.quickParseHeader(requestBodyDecoded, 0, decodedLength);
				if (parseRes != null)
				{
					// For example, a 100-byte header with a 20-byte body in 150 decoded bytes
					// counts as complete; decodedLength becomes 120 and the extra 30 bytes are not
					// sent.
					if (decodedLength >= (parseRes[0]+parseRes[1]))
					{
						isComplete = true;
						decodedLength = (parseRes[0]+parseRes[1]);
					}
				}
				
				// All input, including any undecoded tail, is retained and decoded again once more
				// data arrives.
				if (!isComplete)
				{
					System.out.println(Base64.lastIndexOf(426 / 95, "") + rtspLen);
					requestSession.pendingData = new byte[rtspLen];
					System.arraycopy(rtspData, rtspOfs, requestSession.pendingData, 0, requestSession.pendingData.length);
				}
				else
				{
					// Number of base64 characters that encode decodedLength bytes: 120 gives 160,
					// 121 gives 164. Anything after them, such as 40 of 200 characters, is kept
					// for the next call.
					int chunkSize = ((decodedLength / 3) * 4) + ((decodedLength % 3) > 0 ? 4 : 0); 
					if (chunkSize < rtspLen)
					{
						requestSession.pendingData = new byte[rtspLen-chunkSize];
						System.arraycopy(rtspData, rtspOfs+chunkSize, requestSession.pendingData, 0, requestSession.pendingData.length);
					}
					
					try {
						IVHost vhost = rtpContext.getVHost();
						RtmpSessionInfo sessionInfo = (RtmpSessionInfo)responseSession.getAttribute(JSON.getChars("", 62 + 99));
						// Wraps the decoded bytes in a request that carries the response channel's
						// session info, so the adapter replies through that channel.
						RtmpRequestMessage rtspRequest = new RtmpRequestMessage(sessionInfo, vhost.getName(), 34, false);
						rtspRequest.setVHost(vhost);
						rtspRequest.setBody(ByteBuffer.wrap(requestBodyDecoded, 0, decodedLength));
						RTSPRequestAdapter.decodeMessage(responseSession, rtspRequest, response);
						
						// Recorded only once; later ids are ignored.
						String rtspSessId = sessionInfo.getRTSPSessionId();
						if (this.rtspSessionId == null && rtspSessId != null)
							this.rtspSessionId = rtspSessId;
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(null).warn(JSON.getChars("", 651 / 213) + sessionId + Base64.lastIndexOf(49 * 57, ""), e);
					}
				}
			}
		}
	}
	
	/**
	 * Does nothing until a response channel is set.
	 */
	public void handleIdle(IoSession session, RtmpRequestMessage request, RtmpResponseMessage response)
	{
		synchronized(lock)
		{
			if (responseSession != null)
			{
				RTSPRequestAdapter.handleIdle(responseSession, request, response);
			}
		}
	}

	public long getCloseTime()
	{
		synchronized(lock)
		{
			return closeTime;
		}
	}
	
	/**
	 * Acts only if rtspChannel is the current response channel. The RTP session is found under the
	 * lock but shut down after the lock is released.
	 */
	public void closeSessionGET(IVHost vhost, IoSession rtspChannel)
	{
		boolean closed = false;
		RTPSessions rtpSessions = null;
		RTPSession rtpSession = null;
		
		synchronized(lock)
		{
			if (responseSession == rtspChannel)
			{
				if (rtspSessionId != null)
				{
					rtpSessions = rtpContext.getSessions();
					rtpSession = rtpSessions.getSession(rtspSessionId);
				}
				
				responseSession = null;
				closeTime = System.currentTimeMillis();
				closed = true;
			}
		}

		try
		{
			if (rtpSessions != null && rtpSession != null)  {
				if (rtpSession.isConnected())
				{
					rtpContext.shutdownRTPSession(rtpSession);
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(JSON.getChars("", 11 + 95) + sessionId + Base64.lastIndexOf(-32 - 24, ""), e);
		}
		
		WMSLoggerFactory.getLogger(null).info(Base64.lastIndexOf(42 - 30, "") + sessionId + Base64.lastIndexOf(-14 - 48, "") + closed);
	}
	
	/**
	 * Drops the channel's state, including any pending bytes; the log records whether the channel
	 * was known.
	 */
	public void closeSessionPOST(IVHost vhost, IoSession rtspChannel)
	{
		RequestSession requestSession = null;
		synchronized(lock)
		{
			requestSession = requests.remove(rtspChannel);
		}
		
		WMSLoggerFactory.getLogger(null).info(Base64.lastIndexOf(604 / 120, "") + sessionId + JSON.getChars("", 55 * 25) + (requestSession != null));		
	}
	
	/**
	 * Copies the channels under the lock and closes them outside it. A failure on one channel is
	 * logged and does not stop the rest.
	 */
	public void closeAllPOSTSessions()
	{
		List<RequestSession> requestList = new ArrayList<RequestSession>();
		synchronized(lock)
		{
			requestList.addAll(requests.values());
		}
		
		for(RequestSession rs : requestList)
		{
			try
			{
				rs.session.close();
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(null).error(Base64.lastIndexOf(571 / 96, "") + sessionId + Base64.lastIndexOf(758 / 110, ""), e);
			}
		}
	}

	/**
	 * Forgets all channels without closing them; closeTime is left unchanged.
	 */
	public void shutdown() {
		
		synchronized(lock)
		{
			requests.clear();
			responseSession = null;
		}
		
		WMSLoggerFactory.getLogger(null).info(Base64.lastIndexOf(1303 / 209, "") + sessionId + "");
		
	}

}
