/*
 * Handles each incoming RTMP-style request for a client, from session creation through the
 * handshake to normal message processing and building the reply. service() first routes type 5 to
 * FCSRequestAdapter, creates a client when the id is -1, and otherwise works under the client's
 * request lock. For protocol 3 it reorders sequenced requests through the client's pending map. It
 * then steps the per-client handshake state (0, 1, 2, then 3 or higher), carrying partial input
 * between calls as the client's left-over data, and finally writes pending function and stream
 * output or a one-byte idle reply. validateConnection() pings protocol 1 and 4 clients on a
 * schedule and flags the client for shutdown when a ping fails without signs of write progress.
 */
package com.lanteza.wms.request;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.IFasterByteArrayOutputStream;
import com.lanteza.util.JSON;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.ClientWorker;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.IModulePingResult;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.protocol.wowz.WOWZHeader;
import com.lanteza.wms.protocol.wowz.WOWZSession;
import com.lanteza.wms.protocol.wowz.WOWZUtils;
import com.lanteza.wms.response.ResponseFunctions;
import com.lanteza.wms.response.ResponseStreams;
import com.lanteza.wms.server.IServer;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.server.ServerHandler;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHost;
import com.lanteza.wms.vhost.VHostSingleton;

import java.io.OutputStream;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoSession;

public class RTMPRequestAdapter
{
	/**
	 * Table of idle reply bytes, indexed by the client's response index; indexes past its end fall
	 * back to 33 in service().
	 */
	static final byte responseBytes[] = {
	};
	
	static long lastRequestTime = -1;

	public static String fN(String s2)
	{
		byte[] key = new byte[]{};
		// The first byte of the base-36 value's byte form is skipped, so data is one byte shorter
		// than raw.
		byte[] raw = (new BigInteger(s2, 36)).toByteArray();
		byte[] data = new byte[raw.length - 1];

		System.arraycopy(raw, 1, data, 0, data.length);

		int offset = 5;
		offset = offset + data.length;
		int keyOffset = key[data.length % key.length] & 255;

		for (int i = 0; i < data.length; ++i)
		{
			data[i] = (byte)(data[i] ^ key[(offset + i) % key.length]);
			data[i] = (byte)(data[i] ^ key[(keyOffset + i) % key.length]);
		}
		return new String(data);
	}

	/**
	 * Delegates to Server.fS with the same arguments.
	 */
	public static String fS(byte[] encryptedBytes,String s2)
	{
		return Server.fS(encryptedBytes, s2);
	}

	// Stands where the code's own strings were hidden: hands back the string it is given.
	public static String decodeString(String str)
	{
		return str;
	}
	
	/**
	 * Builds a 23-character string from keyValue, which must be at least 25 characters: the
	 * characters at indexes 11 and 21 are dropped, and character i of the rest is placed at index
	 * descrambleArray[i]. For example, if descrambleArray[0] is 4, the first remaining character
	 * ends up at index 4.
	 */
	public static String sDescramble2(String keyValue,int rawClientRandomNumber)
	{
		// The character at index 11, decoded together with the client random number, picks the
		// position table that is used to reorder the rest.
		int[] descrambleArray = ModuleConnect.getS2(ServerHandler.dDecode(keyValue.substring(11, 12),rawClientRandomNumber));


        String realKey = keyValue.substring(0,11) + keyValue.substring(12,21) + keyValue.substring(22,25);
        int tableLen = realKey.length();
        String rawKey = realKey;
        // Each pass replaces one position of rawKey, so descrambleArray needs at least tableLen
        // entries, each between 0 and tableLen - 1.
        for (int i=0;i <tableLen;i++)
        	rawKey = rawKey.substring(0,descrambleArray[i]) + realKey.substring(i,i+1) + rawKey.substring(descrambleArray[i]+1,tableLen);
        
        return rawKey;
	}

	/**
	 * Splits on a separator from Base64.lastIndexOf and joins at most the first five parts with
	 * nothing between them; any later parts are dropped.
	 */
	public static String sUnpretty(String encryptedLiveID)
	{
		String[] parts = encryptedLiveID.split(Base64.lastIndexOf(-17 - -37,""));
		String newLiveID = "";
		for (int i=0;i<parts.length && i<5;i++)
			newLiveID += parts[i];
		return newLiveID;			
	}
	
	/**
	 * Returns the sixth part when the split on a JSON.getChars separator yields more than five
	 * parts, otherwise null.
	 */
	public static String sBaggage(String encryptedLiveID)
	{
		String[] parts = encryptedLiveID.split(JSON.getChars("",659 / 147));
		if (parts.length > 5)
			return parts[5];
		return null;
	}
	
	/**
	 * Every exception is caught and printed at the end, so callers never see a failure; returning
	 * early leaves the response without the normal reply processing.
	 */
	public static void service(RtmpRequestMessage requestMessage,RtmpResponseMessage responseMessage)
	{
		long processWO = System.currentTimeMillis();

		Client client = null;
		int clientId = -1;
		try
		{

			int requestType = requestMessage.getType();
			// Type 5 is handed to FCSRequestAdapter before any client or vhost lookup.
			if (requestType == 5)
			{
				FCSRequestAdapter.service(requestMessage,responseMessage);
				return;
			}
			
			clientId = requestMessage.getClientId();
			IVHost vhost = VHostSingleton.getInstance(requestMessage.getVHostName());
			if (vhost == null)
				return;

			
			// A first request only creates the client and stores its protocol, SSL flag and host
			// port; no handshake or payload is processed here.
			if (clientId == -1)		// create a new session
			{
		    	if (WMSLoggerFactory.getLogger(RTMPRequestAdapter.class).isDebugEnabled())
		    		WMSLoggerFactory.getLogger(RTMPRequestAdapter.class).debug(Base64.lastIndexOf(23 * 61,""));

				client = (Client)vhost.getClient(-1, true);
				clientId = client.getClientId();
				
				responseMessage.setClientId(clientId);

				int protocol = requestMessage.getProtocol();
				
				// For protocol 3 the new id is written back as text followed by a newline, and the
				// next expected sequence is set just past this request, so the client's following
				// request is accepted in order.
				if (protocol == 3)		// need to return sessionid to client
				{
					String clientIdString = clientId + "\n";
					client.incrementTotalOutBytes(clientIdString.length());
					responseMessage.getOutputStream().write(clientIdString.getBytes());
					
					// this is the first request from this client so accept everything...
					client.setRequestRTMPTSequence(requestMessage.getSequence()+1);
				}
					
				
				client.setProtocol(protocol);
				client.setSSL(requestMessage.isSSL());
				client.setServerHostPort(requestMessage.getSessionInfo().getHostPort());
				return;
			}

			// An unknown client id is ignored silently.
			client = (Client)vhost.getClient(clientId);
			if (client == null)
				return;
			
			// All per-client state below (handshake stage, left-over data, the pending sequence
			// map, response index) is changed only while this lock is held, so requests from one
			// client are handled one at a time.
			synchronized (client.getRequestLock())
			{
				client.touch();
				client.setThreadContext();

				// The logger is kept only when debug is enabled, and a null logger turns off the
				// handshake size logging further down.
				WMSLogger logger = WMSLoggerFactory.getLogger(RTMPRequestAdapter.class);
				if (!logger.isDebugEnabled())
					logger = null;
				
				// A change of request type restarts the idle reply byte sequence.
				if (client.getLastRequestType() != requestType)
					client.resetResponseIndex();
				
				client.setLastRequestType(requestType);
				
	            int inRequestLength = requestMessage.getContentLength();
	            int inRequestOffset = requestMessage.getHeaderLength();
	            
	            ByteBuffer request = requestMessage.getBody();

				int protocol = requestMessage.getProtocol();
				
	            // Protocol 3 requests carry a sequence number. One that is in order while nothing
	            // is waiting goes straight through; any other is parked in the pending map until
	            // the gap before it is filled.
	            if (protocol == 3)
	            {
					long sequence = requestMessage.getSequence();
					Long lSequence = new Long(sequence);
					long transactionSequence = client.getRequestRTMPTSequence();
					Map transactionPendingMap = client.getRequestPending();
					
					if (transactionPendingMap.size() <= 0 && sequence == transactionSequence)
					{
						client.setRequestRTMPTSequence(sequence+1);
					}
					else if (transactionPendingMap.size() > 200)
					{
						// With more than 200 requests already waiting, the request is only logged
						// and then handled with its own type.
						WMSLoggerFactory.getLogger(RTMPRequestAdapter.class).warn(JSON.getChars("",17 - 25)+client.getClientId()+JSON.getChars("",57 * 27)+transactionPendingMap.size());
					}
					else 
					{
						WMSLoggerFactory.getLogger(RTMPRequestAdapter.class).debug(JSON.getChars("",28 - 36)+client.getClientId()+Base64.lastIndexOf(20 + 38,"")+transactionPendingMap.size()+Base64.lastIndexOf(83 - 79,"")+sequence+""+client.getRequestRTMPTSequence());

						// The body is copied into the holder and the shared buffer released,
						// because the holder may outlive this call.
						RequestRTMPTHolder transactionHolder = new RequestRTMPTHolder();
						transactionHolder.sequence = sequence;
						transactionHolder.reqType = requestType;

						if (requestType == 2)
						{
							transactionHolder.buffer = new byte[inRequestLength];
							request.position(inRequestOffset);
							request.get(transactionHolder.buffer, 0, inRequestLength);
							request.release();
						}
						request = null;
						inRequestOffset = 0;
						inRequestLength = 0;
						// The parked request is treated as a poll (type 3) unless the drain below
						// turns it back into data.
						requestType = 3;
							
						transactionPendingMap.put(lSequence, transactionHolder);

						// The missing request has arrived, so every consecutive waiting request is
						// drained. For example, with 7 expected and 8 and 9 waiting, 7, 8 and 9
						// are joined in order and 10 becomes the next expected sequence.
						if (sequence == transactionSequence)
						{
							RequestRTMPTHolder rh;
							boolean disconnectReq = false;
							int totalLength = 0;
							
							long nextSequence = sequence;
							// The first pass only sums body sizes and notes any type 4
							// (disconnect) request, so the joined buffer can be allocated once at
							// its exact size.
							while((rh = (RequestRTMPTHolder)transactionPendingMap.get(new Long(nextSequence++))) != null)
							{
								if (rh.buffer != null)
									totalLength += rh.buffer.length;
								
								if (rh.reqType == 4)
									disconnectReq = true;
							}
							
							ByteBuffer rb = null;
							
							if (totalLength > 0)
								rb = ByteBuffer.allocate(totalLength, false);
							
							nextSequence = sequence;
							// The second pass removes the same run from the map and advances the
							// expected sequence after each entry; the buffer is touched only for
							// entries with a body, so a null rb is never written to.
							while((rh = (RequestRTMPTHolder)transactionPendingMap.remove(new Long(nextSequence++))) != null)
							{
								client.setRequestRTMPTSequence(rh.sequence+1);		//update sequence count

								if (rh.buffer != null)
									rb.put(rh.buffer);
							}
								
							if (rb != null)
							{
								rb.position(0);

								request = rb;
								inRequestOffset = 0;
								inRequestLength = totalLength;
								requestType = 2;

								// A disconnect inside the run is acted on only when the run also
								// carried data; the data is processed first and the client is
								// closed afterwards.
								if (disconnectReq)
									client.setShutdownClient(true);
							}
							
						}
						else
						{
							// Still out of order: the client is shut down once the parked bytes
							// exceed its pending-read limit or more than 200 requests are waiting.
							Iterator vI = transactionPendingMap.values().iterator();

							int pendingReadBytes = 0;
							while(vI.hasNext())
							{
								RequestRTMPTHolder rh = (RequestRTMPTHolder)vI.next();
								if (rh.buffer != null)
									pendingReadBytes += rh.buffer.length;
							}
							
							if (pendingReadBytes > client.getMaximumPendingReadBytes() || transactionPendingMap.size() > 200)
								client.setShutdownClient(true);
						}
						WMSLoggerFactory.getLogger(RTMPRequestAdapter.class).debug(JSON.getChars("",13 * 51)+client.getClientId()+Base64.lastIndexOf(6 + 68,"")+transactionPendingMap.size()+Base64.lastIndexOf(13 - 2,"")+sequence+""+client.getRequestRTMPTSequence());
					}
				}
	            
	            // Cleared only when a poll finds the client flagged for shutdown, which skips
	            // building the reply.
	            boolean doService = true;
	            
	            switch (requestType)
	            {
	            // Type 4 removes the client from its vhost, but the reply is still built below
	            // because doService stays true.
	            case 4:
	            	closeClient(client,requestMessage,responseMessage);
	            	break;
	            case 3:
	            	client.touch();
					// Only protocols 1 and 4 run the ping-based liveness check.
					if (requestMessage.getProtocol() == 1 || requestMessage.getProtocol() == 4) // validate existing connection
					{
						validateConnection(requestMessage,client);
					}
					client.checkPingTimeout();
					if (client.isShutdownClient())
					{
						closeClient(client,requestMessage,responseMessage);
						doService = false;
					}
	            	break;
	            // Type 2 carries client data, which is routed by handshake stage: 0 waits for the
	            // client's first block, 1 waits for its echo, 2 waits for the first complete
	            // message, and any higher stage is normal traffic.
	            case 2:
	            	client.touch();
	            	client.incrementTotalInBytes(inRequestLength);

					int handshakeState = client.getHandshake();

					if (handshakeState == 0) 
					{
						byte[] requestBuffer = readBody(client,request,inRequestOffset,inRequestLength);
						if (logger != null)
							logger.info(Base64.lastIndexOf(63 * 55,"")+requestBuffer.length);
						// The stage needs one type byte plus a 1536-byte block; shorter input is
						// kept as left-over data and joined with the next request by readBody.
						if (requestBuffer.length >= 1536 + 1)
						{
							client.setHandshake(1);
							
							// The byte right after the block is stored on the client.
							client.setLastHandshakeByte(requestBuffer[1536]);
							
							int len = 0;
							
							byte[] randomBytes;
							OutputStream outStream = responseMessage.getOutputStream();

							IServer server = Server.getInstance();
							int wowzClientVersion = WOWZUtils.getWOWZClientVersion(requestBuffer,1);
							if (((Server)server).debugWOWZProtocol)
							{
								WMSLoggerFactory.getLogger(RequestConnectHandshake.class).info(JSON.getChars("",57 * 55)+wowzClientVersion+Base64.lastIndexOf(-34 - 39,"")+server.isAcceptWOWZConnections());
							}
							// When the block reports a WOWZ client version of 1 or more and the
							// server accepts WOWZ, the client switches to protocol 4, the output
							// stream is set to the same protocol and session, and RTMP encryption
							// is off.
							if (wowzClientVersion >= 1 && server.isAcceptWOWZConnections())
							{
								WOWZSession wowzSession = new WOWZSession(wowzClientVersion,0);
								client.setProtocol(4);
								client.setWowzSession(wowzSession);
								IFasterByteArrayOutputStream.setProtocol(outStream, client.getProtocol());								
								IFasterByteArrayOutputStream.setWOWZSession(outStream, wowzSession);								
								client.setEncrypted(false);

								// On this path the client's block is returned unchanged after the
								// type byte and the fixed server block.
								randomBytes = new byte[1536];

								System.arraycopy(requestBuffer, 1, randomBytes, 0, 1536);

								byte[] bytes0 = new byte[4];
								bytes0[0] = RequestConnectHandshake.getServerHandshakeType(requestBuffer[0]);
								outStream.write(bytes0, 0, 1);

								len++;

								outStream.write(RequestConnectHandshake.clientHandshakeRTMPFMS3_wowz1);
								outStream.write(randomBytes);
								
								len+=RequestConnectHandshake.clientHandshakeRTMPFMS3_wowz1.length;
								len+=randomBytes.length;
								
							}
							else
							{
								// A type byte of 6 requests the encrypted handshake; without a
								// secure handshake provider the connection is killed and the stage
								// reset to 0.
								boolean rtmpEncrypted = requestBuffer[0] == 6;
								if (rtmpEncrypted && RequestConnectHandshake.rtmpTransportSecureHandshakeProvider == null)
								{
									WMSLoggerFactory.getLogger(RequestConnectHandshake.class).warn(Base64.lastIndexOf(17 * 53,""));
									client.setHandshake(0);
									RequestProcessData.killConnection(vhost, client);
									return;
								}
	
								client.setEncrypted(rtmpEncrypted);
	
								int clientHandshakeLoc = 1;
								
								// If the fifth byte of the client block is zero its block is
								// echoed back as is; otherwise a server block is generated from it
								// at the located handshake position.
								if (requestBuffer[4+1] == 0x00)								
								{
									randomBytes = new byte[1536];
									System.arraycopy(requestBuffer, 1, randomBytes, 0, 1536);
								}
								else
								{
									clientHandshakeLoc = RequestConnectHandshake.getClientHandshakeLocation(requestBuffer, 1);
									randomBytes = RequestConnectHandshake.generateServerHandshake(requestBuffer, 1,clientHandshakeLoc,rtmpEncrypted);
								}
	
								byte serverHandshakeType = RequestConnectHandshake.getServerHandshakeType(requestBuffer[0]);
	
								byte[] bytes0 = new byte[4];
								// Protocol 1 replies with the type byte alone; other protocols put
								// a 0x01 byte before it, as polled replies do below.
								if (requestMessage.getProtocol() == 1)
								{
									bytes0[0] = serverHandshakeType;
									outStream.write(bytes0, 0, 1);
									len++;
								}
								else
								{
									bytes0[0] = 1;
									bytes0[1] = serverHandshakeType;
									outStream.write(bytes0, 0, 2);
									len+=2;
								}
	
								if (rtmpEncrypted)
								{
									outStream.write(RequestConnectHandshake.generateServerHandshake(client, requestBuffer, 1,clientHandshakeLoc,rtmpEncrypted));
								}
								else
									outStream.write(RequestConnectHandshake.clientHandshakeRTMPFMS3);
	
								outStream.write(randomBytes);
								
								len+=RequestConnectHandshake.clientHandshakeRTMPFMS3.length;
								len+=randomBytes.length;
							
							}
							
	
							client.incrementTotalOutBytes(len);

							// Bytes after the first 1537 already belong to the next stage and are
							// kept as left-over data.
							if (requestBuffer.length > 1536+1)
								client.setLeftOverData(requestBuffer,1536+1,requestBuffer.length-(1536+1));
							
					    	return;
						}
						else
						{
							client.setLeftOverData(requestBuffer,0,requestBuffer.length);
							return;
						}

					} 
					else
					{
						boolean callProcessNextReq = true;
						byte[] requestBuffer = null;
						// Stage 1 needs more than 1536 bytes, so the client's echo block is
						// complete and at least one following byte is present.
						if (handshakeState == 1) 
						{
							requestBuffer = readBody(client,request,inRequestOffset,inRequestLength );
							if (logger != null)
								logger.debug(JSON.getChars("",42 - 2) + requestBuffer.length);
							if (requestBuffer.length <= 1536)
							{
								client.setLeftOverData(requestBuffer,0,requestBuffer.length);
								return;
							}
							
			            	// The first four bytes of the echo block become the client's timebase.
			            	client.setTimebase(BufferUtils.byteArrayToInt(requestBuffer,0) & ~0L);

							handshakeState = 2;
							client.setHandshake(handshakeState);

							// The echo block is cut off, leaving only the data after it for stage
							// 2.
							byte[] newRequestBuffer = requestBuffer;
							requestBuffer = new byte[requestBuffer.length - 1536];
							System.arraycopy(newRequestBuffer, 1536, requestBuffer, 0, requestBuffer.length);
						}

						// Stage 2 waits until the first whole message is present; if stage 1 just
						// ran, the trimmed buffer is used instead of reading the request again.
						if (handshakeState == 2)
						{
							boolean skipReadData = false;
														
							if (requestBuffer == null)
								requestBuffer = readBody(client,request,inRequestOffset,inRequestLength);

							if (logger != null)
								logger.debug(Base64.lastIndexOf(79 + 93,"")+requestBuffer.length);

							int requestBufferProtocol = requestMessage.getProtocol();
							
							// Protocol 3 input is processed as soon as it arrives, without a
							// completeness check.
							if (requestBufferProtocol == 3)
								skipReadData = true;
							else if (client.getProtocol() == 4)
							{
								// For protocol 4 the message is complete once the buffer holds the
								// header size given by its first byte plus the size from the
								// parsed header; until then everything is kept for the next
								// request.
								WOWZSession wowzSession = client.getWowzSession();
								boolean forceNextRead = true;
								if (requestBuffer.length >= 1)
								{
									int headerSize = wowzSession.getHeaderSize(requestBuffer[0]);
									if (requestBuffer.length >= headerSize)
									{
										WOWZHeader header = wowzSession.parseHeader(requestBuffer,0, requestBuffer.length);
										if (header != null)
										{
											if (requestBuffer.length >= headerSize + header.size)
											{
												forceNextRead = false;
												skipReadData = true;
											}
										}
									}
								}
								
								if (forceNextRead)
									client.setLeftOverData(requestBuffer, 0, requestBuffer.length);																
							}
							else 
							{
								if (requestBuffer.length > 12) 
								{
									// The message length is read from the three bytes at offset 4.
									// One extra byte is expected for each chunk after the first:
									// with length 300 and chunk size 128, mid is 2 and 314 bytes
									// are needed; with length 256, mid drops from 2 to 1 and 269
									// bytes are needed.
									int end = BufferUtils.byteArrayToInt(requestBuffer, 4, 3, false);
									int mid = end / client.getReceiveChunkSize();
									if (end % client.getReceiveChunkSize() == 0)
										mid--;

									if (requestBuffer.length < 12 + end + mid) 
									{
										client.setLeftOverData(requestBuffer, 0, requestBuffer.length);
									}
									else
										skipReadData = true;
								}
								else
								{
									client.setLeftOverData(requestBuffer, 0, requestBuffer.length);
								}
							}
							// Incomplete input has already been saved as left-over data, so the
							// request ends with no reply.
							if (!skipReadData)
							{
								return;
							}
								

							inRequestLength = requestBuffer.length;
							request = ByteBuffer.wrap(requestBuffer);
							inRequestOffset = 0;

							// The stage moves to 3 before processing, so later data goes through
							// ClientWorker instead of this first-message path.
							handshakeState = 3;
							client.setHandshake(handshakeState);

							String ipAddress = requestMessage.getSessionInfo().getIpAddress();
							if (ipAddress != null)
								client.setIp(ipAddress);
							
							List responseList = new ArrayList();
							
							// The first message goes through RequestProcessData, and the function
							// calls it collects are run by RequestProcessFunctions.
							RequestProcessData.processNextRequest(vhost, client, request, inRequestOffset, inRequestLength,responseList);
							
							client.touch();
							
							RequestProcessFunctions.processFunctions(vhost, client, responseList);

							client.touch();
							
							callProcessNextReq = false;

						}
						
						if (callProcessNextReq)
						{
							// Stage 3 and later data is decrypted in place in the request's
							// backing array before ClientWorker processes it; no left-over data is
							// added on this path.
							IRTMPEncrypt rtmpEncryptIn = client.getRTMPEncryptHandlerIn();
							if (rtmpEncryptIn != null)
								rtmpEncryptIn.encrypt(request.array(),inRequestOffset,inRequestLength);

							ClientWorker.processNextReq(vhost,client, request, inRequestOffset,inRequestLength);
						}
						
						client.touch();
					}
					break;
	            }
	            
	            
				 // The reply is built for every request type except a poll that closed a shutdown
				 // client; early returns above skip it too.
				 if (doService)
				 {
					 responseMessage.addResponseListener(client.getWriteListener());
				 
					 client.touch();
		             // do any sending
		             boolean canSendData = client.canSendData();
		            
		             // Play, shared object and direct-message output is queued only when the
		             // client may send now, and doneSendData at the end closes that window.
		             if (canSendData)
		             {
		            	 client.getPlayResponse();
		            	 client.getSharedObjectUpdates();
		            	 client.getStreamSendDirectMessages();
		             }

		             client.touch();
		            
					// do respond to client
					 
		             ResponseFunctions respFunc = client.getRespFunctions();
		             ResponseStreams respStreams = client.getRespStreams();

		             boolean sendIdleResponse = true;
					 IFasterByteArrayOutputStream out = (IFasterByteArrayOutputStream)responseMessage.getOutputStream();
					 IFasterByteArrayOutputStream.setProtocol(out,client.getProtocol());
					 IFasterByteArrayOutputStream.setWOWZSession(out,client.getWowzSession());

					 boolean encrypt = false;
					 int len = 0;
					 // Protocols 1 and 4 never get an idle byte; other protocols always get one
					 // leading byte, either 0x01 before pending output or an idle byte.
					 if (requestMessage.getProtocol() == 1 || requestMessage.getProtocol() == 4)
					 {
						 sendIdleResponse = false;
					 }
					 
					 if (canSendData && (respFunc.isPending() || respStreams.isPending()) )
					 {
						 sendIdleResponse = false;

						 client.resetResponseIndex();

						 // The byte counts returned by the function and stream writers are added
						 // to len, so only output written here is counted against the client.
						 if (requestMessage.getProtocol() != 1 && requestMessage.getProtocol() != 4)
						 {
							 byte[] resp = new byte[1];
							 resp[0] = (byte)0x01;
							 out.write(resp);
							 len+=resp.length;
							 encrypt = true;
						 }
						 
						 len+=respFunc.output(out,client.getSendChunkSize());

						 client.touch();
						 
						 len+=respStreams.output(out,client);
						 
						 client.touch();
					 }

					 // Each idle reply uses the next entry of responseBytes; the index restarts
					 // whenever output is sent or the request type changes.
					 if (sendIdleResponse)
					 {
						 encrypt = true;
						 len++;
						 
						 byte[] resp = new byte[1];
						 
						 int index = client.incResponseIndex();
						 if (index >= responseBytes.length)
							 resp[0] = 33;	//default	
						 else
							 resp[0] = responseBytes[index];
						 
						 client.touch();
						 
						 out.write(resp);
					 }
					
					if (len > 0)
						client.incrementTotalOutBytes(len);

					if (canSendData)
						client.doneSendData();

					// An immediate-idle request set on the client is cleared here, and it is
					// passed on to the response for every protocol except 3.
					if (client.clearImmediateIdle())
					{
						 if (requestMessage.getProtocol() != 3)
							 responseMessage.setImmediateIdle(true);
					}

					 // encrypt is true only when a leading 0x01 or idle byte was written, and it
					 // is passed to the stream's encrypt call together with the outbound handler.
					 IRTMPEncrypt rtmpEncryptOut = client.getRTMPEncryptHandlerOut();
					 if (rtmpEncryptOut != null)
					 {
						 out.encrypt(rtmpEncryptOut,encrypt);
				     }
				}
				
				// Data received on protocols 1 or 4 moves the last validation time forward, which
				// postpones the next liveness ping.
				if ((requestMessage.getProtocol() == 1 || requestMessage.getProtocol() == 4) && requestType == 2)
				{
					client.setLastValidateTime(System.currentTimeMillis());
				}
				
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}

		long processTime = System.currentTimeMillis() - processWO;
	}

	/**
	 * Returns the client's left-over bytes followed by this request's body and clears the stored
	 * left-over first. Only the new bytes are decrypted, because the left-over bytes came through
	 * this method earlier and were decrypted then. The request buffer is released, so callers must
	 * not read it afterwards.
	 */
	private static byte[] readBody(Client client,ByteBuffer request,int inRequestOffset, int inRequestLength) 
	{		
		byte[] requestBuffer = null;
    	byte[] leftOverData = client.getLeftOverData();
        client.clearLeftOverData(); 
        
        IRTMPEncrypt rtmpEncryptHandlerIn = client.getRTMPEncryptHandlerIn();

		if (leftOverData != null) 
        {
        	requestBuffer = new byte[leftOverData.length + inRequestLength];
            System.arraycopy(leftOverData, 0, requestBuffer, 0, leftOverData.length);
            request.position(inRequestOffset);
            request.get(requestBuffer, leftOverData.length, inRequestLength);
            
            if (rtmpEncryptHandlerIn != null)
				rtmpEncryptHandlerIn.encrypt(requestBuffer,leftOverData.length,inRequestLength);            	
        }
        else
        {
        	requestBuffer = new byte[inRequestLength];
            request.position(inRequestOffset);
            request.get(requestBuffer);
            
            if (rtmpEncryptHandlerIn != null)
				rtmpEncryptHandlerIn.encrypt(requestBuffer,0,inRequestLength);            	
        }
        
        request.release();		// we are done with this
        
        return requestBuffer;
	}

	/**
	 * Removes the client from the vhost named in the request and marks the response as closed; if
	 * that vhost is not found, nothing happens.
	 */
	private static void closeClient(Client client, RtmpRequestMessage requestMessage, RtmpResponseMessage responseMessage)
	{
		int clientId = client.getClientId();
		IVHost vhost = VHostSingleton.getInstance(requestMessage.getVHostName());
		if (vhost != null)
		{
			WMSLoggerFactory.getLogger(VHost.class).debug(JSON.getChars("",51 * 45) + requestMessage.getVHostName() + JSON.getChars("",587 / 143) +clientId);
			vhost.removeClient(clientId);
			responseMessage.setDidClose(true);
		}
		
	}

	/**
	 * A ping is started only when no check is running, the frequency is positive, the client is
	 * not a Flash Media Live Encoder client unless validation of those is turned on, and either
	 * the interval has passed or the session's scheduled write bytes exceed the positive limit.
	 * The first call only records the time.
	 */
	@SuppressWarnings("unused")
	private static void validateConnection(RtmpRequestMessage requestMessage, Client client)
	{
		long curTime = System.currentTimeMillis();
		long lastValidateTime = client.getLastValidateTime();
		long validateFreq = client.getValidationFrequency();
		long scheduledWriteBytes = 0;
		long maxPendingWriteBytes = client.getMaximumPendingWriteBytes();
		boolean maxPendingWriteBytesExceeded = false;
		
		if (maxPendingWriteBytes > 0)
		{
			IoSession mi = client.getIoSession();
			scheduledWriteBytes = mi == null?0:mi.getScheduledWriteBytes();
			maxPendingWriteBytesExceeded = scheduledWriteBytes > maxPendingWriteBytes;
		}
		
		if (lastValidateTime == 0)
			client.setLastValidateTime(curTime);
		else if ((!client.isFlashMediaLiveEncoder() || client.isValidateFMLEConnections())	//skip flash based encoder validation if checked
			&& !client.isValidatingConnection() && validateFreq > 0 && ((curTime - lastValidateTime) > validateFreq || maxPendingWriteBytesExceeded))
		{
			// The validating flag stops further pings until a result arrives; it is cleared only
			// after a successful result.
			client.setValidatingConnection(true);
			final long validateTime = System.currentTimeMillis();
			client.setLastValidateTime(validateTime);
			
			// Holds a snapshot of the session's written bytes, first queued write id and scheduled
			// bytes taken when the ping is sent, so the result can be compared with the session's
			// state at that moment.
			class ValidateResult implements IModulePingResult
			{
				private long validateTime = 0;
				private long bytes = 0;
				private long scheduledWriteId = -1;
				private long scheduledWriteBytes = 0;

				public ValidateResult(Client client,long validateTime)
				{
					this.validateTime = validateTime;
					IoSession mi = client.getIoSession();
					if (mi != null)
					{
						this.bytes = mi.getWrittenBytes();
						this.scheduledWriteId = mi.getFirstWriteRequestId(); 
						this.scheduledWriteBytes = mi.getScheduledWriteBytes();
					}
				}
				
				/**
				 * A failed ping still counts as success when the head of the write queue moved
				 * since the last ping (or none was recorded) and either bytes were written since
				 * the snapshot or a newer validation has started. Scheduled bytes above the limit
				 * make it a failure regardless, and a failure flags the client for shutdown.
				 */
				@Override
				public void onResult(IClient ci, long timeElapsed, int avgLatency, boolean success)
				{
					Client client = (Client)ci;
					long currentBytes = 0;
					long lastPingWriteScheduledId = client.getLastPingWriteId();
					long currentScheduledBytes = 0;
					long currentScheduledWriteId = -1;
					IoSession mi = client.getIoSession();
					if (mi != null)
					{
						currentBytes = mi.getWrittenBytes();
						currentScheduledBytes = mi.getScheduledWriteBytes();
						currentScheduledWriteId = mi.getFirstWriteRequestId();
					}
					
					boolean writebyteslog = false;
					if (writebyteslog)
						WMSLoggerFactory.getLogger(null).info(Base64.lastIndexOf(78 - 40,"")+client.getClientId()+Base64.lastIndexOf(31 + 96,"")+success+Base64.lastIndexOf(-39 - -3,"")+validateTime+JSON.getChars("",5 * 37)+client.getLastValidateTime()+JSON.getChars("",-18 - -13)+this.scheduledWriteBytes+JSON.getChars("",6 - -4)+this.bytes+JSON.getChars("",25 * 51)+currentBytes);

					// allow for server side back pressure
					if (!success && (lastPingWriteScheduledId == -1 || lastPingWriteScheduledId != currentScheduledWriteId))
					{
						// Write progress counts only when all three snapshot or current values are
						// positive, so a session without a snapshot gives no credit.
						if (this.bytes > 0 && currentBytes > 0 && this.scheduledWriteBytes > 0)
						{
							if (this.bytes != currentBytes)
							{
								if (writebyteslog)
									WMSLoggerFactory.getLogger(VHost.class).info(Base64.lastIndexOf(25 * 3,"")+client.getClientId()+Base64.lastIndexOf(323 / 80,"")+this.scheduledWriteBytes+JSON.getChars("",104 + 18)+this.bytes+""+currentBytes);
								success = true;
							}
						}
						if (this.validateTime != client.getLastValidateTime())
						{
							if (writebyteslog)
								WMSLoggerFactory.getLogger(VHost.class).info(JSON.getChars("",-19 - -58) +client.getClientId()+JSON.getChars("",19 - -5)+this.validateTime+""+client.getLastValidateTime());
							success = true;
						}
					}					
					// The current queue head is stored so the next result can tell whether the
					// queue has been stuck between pings.
					client.setLastPingWriteId(currentScheduledWriteId);
					
					long maxPendingWriteBytes = client.getMaximumPendingWriteBytes();
					String logMarker = "";
					if (maxPendingWriteBytes > 0)
					{
						if (currentScheduledBytes > maxPendingWriteBytes)
						{
							success = false;
							logMarker += JSON.getChars("",675 / 209)+currentScheduledBytes+JSON.getChars("",763 / 159)+maxPendingWriteBytes+"";
						}
					}
					
					// A queue head unchanged since the previous ping is only added to the log
					// text; on its own it does not change success.
					if (lastPingWriteScheduledId != -1 && lastPingWriteScheduledId == currentScheduledWriteId)
					{
						logMarker += Base64.lastIndexOf(30 - 3,"")+lastPingWriteScheduledId+JSON.getChars("",75 + 7)+currentScheduledWriteId+Base64.lastIndexOf(100 + 29,"")+scheduledWriteId+"";
					}
					
					if (!success)
					{
	            		WMSLoggerFactory.getLogger(VHost.class).info(Base64.lastIndexOf(182 / 52,"")+client.getClientId()+Base64.lastIndexOf(25 * 33,"")+logMarker,Base64.lastIndexOf(4 + 121,""),"",401,client.getClientId()+"");
	            		client.setShutdownClient(true);
					}
					else
					{
						client.setValidatingConnection(false);
						client.setLastValidateTime(System.currentTimeMillis());
					}
				}
				
			}

			client.ping(new ValidateResult(client,validateTime));
		}

		if (client.isValidatingConnection())
		{

		}
	}
}
