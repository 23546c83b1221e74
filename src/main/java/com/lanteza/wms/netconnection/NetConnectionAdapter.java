/*
 * Drives the client side of an RTMP-style connection as data arrives. A per-connection handshake
 * counter moves from 0 to 1 to 2. After the handshake, each incoming message is parsed and
 * acknowledged. service writes the opening handshake on the first call, then collects the server's
 * reply through readBody until enough bytes have built up. Each call that reaches the end flushes
 * queued response functions and publisher media to the response stream and adds the bytes written
 * to the connection's counters.
 */
package com.lanteza.wms.netconnection;

import com.lanteza.util.Base64;
import com.lanteza.util.IFasterByteArrayOutputStream;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.protocol.wowz.WOWZSession;
import com.lanteza.wms.protocol.wowz.WOWZUtils;
import com.lanteza.wms.request.RequestConnectHandshake;
import com.lanteza.wms.response.ResponseFunction;
import com.lanteza.wms.response.ResponseFunctions;
import com.lanteza.wms.server.IServer;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.server.Server;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.mina.common.ByteBuffer;

public class NetConnectionAdapter
{
	
	public static void service(INetConnection conn, RtmpRequestMessage request, RtmpResponseMessage response)
	{
		try
		{
			int handshake = conn.getHandshake();
			if (handshake == 0)
			{
				OutputStream output = response.getOutputStream();

				byte[] data = new byte[1537];
				// The array holds one version byte followed by the copied handshake constant; any
				// slots past the copied length stay zero.
				data[0] = (byte) 3; // set version

				IServer server = Server.getInstance();
				if (((Server) server).debugWOWZProtocol)
				{
					WMSLoggerFactory.getLogger(RequestConnectHandshake.class).info(Base64.lastIndexOf(37 - 6, "") + server.isInitiateWOWZConnections());
				}

				// copy clientHandshakeRTMPFLASH10
				if (server.isInitiateWOWZConnections())
					System.arraycopy(RequestConnectHandshake.clientHandshakeRTMPFLASH10_wowz1, 0, data, 1, RequestConnectHandshake.clientHandshakeRTMPFLASH10.length);
				else
					System.arraycopy(RequestConnectHandshake.clientHandshakeRTMPFLASH10, 0, data, 1, RequestConnectHandshake.clientHandshakeRTMPFLASH10.length);

				// write client handshake
				output.write(data);

				// State 1 means later calls wait for the server's reply; this call writes nothing
				// more.
				conn.setHandshake(1);
				return;
			}

			// get the request info: content length, header length
			int contentLength = request.getContentLength();
			int headerLength = request.getHeaderLength();

			ByteBuffer reqBuffer = request.getBody();

			((NetConnection) conn).incrementTotalInBytes(contentLength);

			byte[] respData = null;

			// wait for the full server handshake
			// -- once received: send the client handshake (based on the server handshake) & clear out the request content length
			if (handshake == 1)
			{
				if (contentLength == 0)
					return;

				// readBody puts bytes stored by earlier short calls in front of the new ones. For
				// example, 1000 stored plus 2100 new gives 3100, enough to go on; 1000 plus 1500
				// gives 2500, which is stored again and the call returns.
				byte data[] = readBody(conn, reqBuffer, headerLength, contentLength);

				if (data.length < 3073)
				{
					conn.setLeftOverData(data, 0, data.length);
					return;
				}

				OutputStream output = response.getOutputStream();

				// The version is read starting at offset 1. A value of 1 or more switches the
				// connection and this response's stream to protocol 4 with a new session; a lower
				// value keeps the plain handshake reply.
				int serverProtocolVersion = WOWZUtils.getWOWZServerVersion(data, 1);

				IServer server = Server.getInstance();
				if (((Server) server).debugWOWZProtocol)
				{
					WMSLoggerFactory.getLogger(RequestConnectHandshake.class).info(Base64.lastIndexOf(278 / 84, "") + serverProtocolVersion);
				}

				if (serverProtocolVersion >= 1)
				{
					WOWZSession wowzSession = new WOWZSession(serverProtocolVersion, 0);
					
					conn.setProtocol(4);
					
					conn.setWowzSession(wowzSession);
					IFasterByteArrayOutputStream.setProtocol(output, 4);
					IFasterByteArrayOutputStream.setWOWZSession(output, wowzSession);
					output.write(RequestConnectHandshake.generateWOWZClientHandshake(data, 1));
				}
				else
					output.write(RequestConnectHandshake.generateClientHandshake(data, 1));

				conn.setHandshake(2);

				// Zeroing the length skips the message block below, which would otherwise read the
				// request buffer that readBody already released.
				contentLength = 0;

				INetConnectionCallResult handshakeResult = conn.getHandshakeResult();
				if (handshakeResult != null)
					handshakeResult.onResult(conn, null, null);
			}

			if (contentLength > 0)
			{
				// keep track of the last valid hit
				conn.setLastValidateTime(System.currentTimeMillis());

				// processNextRequest adds to this list; any entries left afterwards are only
				// reported by an error log with their count.
				List requestFunctions = new ArrayList();

				// process the incoming packets
				NetConnectionProcessData.processNextRequest(conn, reqBuffer, headerLength, contentLength, requestFunctions);

				if (requestFunctions.size() > 0)
				{
					WMSLoggerFactory.getLogger(NetConnectionAdapter.class).error(Base64.lastIndexOf(1206 / 220, "") + requestFunctions.size());
				}

				conn.packetComplete();

				// check ping timeouts
				conn.checkPingTimeout();

				// check idle ping
				conn.checkLastIdlePing();

				// check for ack
				long totalBytes = conn.getTotalInBytes();
				long confirmBytes = conn.getNextConfirmBytesReceived();
				// Once the bytes received pass the next confirmation threshold, the threshold is
				// advanced and an empty payload is queued as a response function, to go out with
				// the flush below.
				if (totalBytes > confirmBytes)
				{
					conn.incrementNextConfirmBytesReceived();

					respData = new byte[0];
					ResponseFunction respFun = new ResponseFunction(conn);
					respFun.addBytes(respData);
					conn.getRespFunctions().add(respFun);
				}

				// set the last valid hit
				conn.setLastValidateTime(System.currentTimeMillis());
			}

			int totalOutBytes = 0;
			
			// The connection's protocol and session are set on this stream before anything is
			// written, so queued functions and media are encoded the way the handshake chose.
			OutputStream output = response.getOutputStream();
			
			IFasterByteArrayOutputStream.setProtocol(output, conn.getProtocol());
			IFasterByteArrayOutputStream.setWOWZSession(output, conn.getWowzSession());
			
			ResponseFunctions respFunctions = conn.getRespFunctions();
			if (respFunctions.isPending())
				totalOutBytes += respFunctions.output(output, conn.getSendChunkSize());

			INetConnectionPublisher nc = conn.getPublishHandler();
			if (nc != null)
			{
				long[] status = new long[8];
				// Media written by the publish handler counts toward both the media counter and
				// the overall outgoing total.
				int mediaOutBytes = nc.play(conn, output, status);
				totalOutBytes += mediaOutBytes;
				((NetConnection) conn).incrementMediaOutBytes(mediaOutBytes, 1L);
			}
			
			((NetConnection) conn).incrementTotalOutBytes(totalOutBytes);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(NetConnectionAdapter.class).error(Base64.lastIndexOf(21 * 29, ""), e);
		}
	}

	/**
	 * Stored left-over bytes are cleared before use, so they are never joined twice. The request
	 * buffer is released, so callers must not read it after this returns.
	 */
	private static byte[] readBody(INetConnection conn, ByteBuffer req, int headerLength, int contentLength)
	{
		byte[] oldLeftOver = null;
		byte[] body = null;
		byte[] tmpBody = null;
		oldLeftOver = conn.getLeftOverData();
		conn.clearLeftOverData(); // clear pending data
		if (oldLeftOver != null)
		{
			tmpBody = new byte[contentLength + oldLeftOver.length];
			// copy the "extra leftover" to the beginning of the incoming byte array
			System.arraycopy(oldLeftOver, 0, tmpBody, 0, oldLeftOver.length);
			// put the remainder of the byte array after the leftover data
			req.position(headerLength);
			req.get(tmpBody, oldLeftOver.length, contentLength);
			body = tmpBody;

		}
		else
		{
			tmpBody = new byte[contentLength];
			req.position(headerLength);
			req.get(tmpBody);
			body = tmpBody;
		}
		req.release();
		return body;
	}

}
