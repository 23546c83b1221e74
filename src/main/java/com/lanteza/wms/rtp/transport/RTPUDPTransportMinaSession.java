/*
 * Wraps one MINA IoSession to write RTP packets and counts each write on the handler adapter it
 * belongs to. If a destination is given and the session is a datagram session, the packet goes to
 * that address; otherwise it goes to the session's own peer. Write failures are logged, not
 * thrown, and a null session makes write do nothing.
 */
package com.lanteza.wms.rtp.transport;

import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.net.SocketAddress;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoSession;
import org.apache.mina.transport.socket.nio.support.DatagramSessionImpl;

public class RTPUDPTransportMinaSession implements IUDPTransportSession
{
	public IoSession session = null;
	public RTPUDPHandler udpHandler = null;
	
	public RTPUDPTransportMinaSession()
	{
		
	}
	
	public void init(IoSession session, RTPUDPHandler udpHandler)
	{
		this.session = session;
		this.udpHandler = udpHandler;
	}
	
	@Override
	public void write(byte[] packet, int offset, int length, SocketAddress remoteSocketAddress)
	{
		try
		{
			if(session != null)
			{
	            // The packet is wrapped in place over the given offset and length, without
	            // copying. The sent count goes up once the write call returns, whether or not the
	            // datagram is actually delivered.
	            if (remoteSocketAddress != null && session instanceof DatagramSessionImpl)
	            {
	            	DatagramSessionImpl udpSession = ((DatagramSessionImpl)session);
	            	udpSession.write(ByteBuffer.wrap(packet, offset, length), remoteSocketAddress);
	            }
	            else
	            {
	            	session.write(ByteBuffer.wrap(packet, offset, length));
	            }
	            if (udpHandler != null)
	            	udpHandler.incSentPacketCount();
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTPUDPTransportMinaSession.class).error(Base64.lastIndexOf(71 + 42,""), e);
		}
	}
}
