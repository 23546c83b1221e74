/*
 * One UDP endpoint of an RTP track, holding its incoming and outgoing addresses and ports. bind
 * registers the port with the stream's unicast or multicast transport. Incoming datagrams are
 * forwarded to the IRTPMessageHandler, and sendResponse writes through the transport session. The
 * session arrives and leaves through sessionOpened and sessionClosed, and the first send decides
 * once whether UDP output or interleaved delivery is used.
 */
package com.lanteza.wms.rtp.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.NetworkUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.transport.IUDPMessageHandler;
import com.lanteza.wms.rtp.transport.IUDPTransport;
import com.lanteza.wms.rtp.transport.IUDPTransportSession;
import com.lanteza.wms.rtp.transport.RTPUDPDatagramConfig;
import com.lanteza.wms.rtp.transport.RTPUDPTransportMinaSession;
import com.lanteza.wms.transport.udp.IUDPTransportOutgoingConnection;
import com.lanteza.wms.vhost.IVHost;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;

import org.apache.mina.common.ByteBuffer;

public class RTPPort implements IUDPMessageHandler
{
	private RTPTrack track = null;

	
	private String inIpAddress = JSON.getChars("", 60 + 114);
	private String outIpAddress = JSON.getChars("", 66 + 45);
	private int inPort = -1;
	private int outPort = -1;

	private IRTPMessageHandler handler = null;
	
	private boolean inMulticast = false;
	private boolean outMulticast = false;
	/**
	 * Selects the multicast or unicast transport, independently of whether the addresses
	 * themselves are multicast.
	 */
	private boolean multicast = false;
	private int ttl = 63;
	private int addressCount = 1;
	
	private InetSocketAddress boundAddress = null;
	
	private IUDPTransportSession session = null;
	private IUDPTransportOutgoingConnection outgoingConnection = null;
	
	/**
	 * 0 means undecided, 1 means interleaved (UDP writes skipped) and -1 means UDP. Once it leaves
	 * 0, the shown code never sets it back.
	 */
	private int interleaveMode = 0;
	private boolean blockUDPOut = false;
	
			
	public RTPPort(String inIpAddress, int inPort, String outIpAddress, int outPort, boolean multicast)
	{
		this.inIpAddress = inIpAddress;
		this.inPort = inPort;
		this.outIpAddress = outIpAddress;
		this.outPort = outPort;
		this.multicast = multicast;
		// Derived once from the constructor addresses.
		inMulticast = NetworkUtils.isAddressMulticast(this.inIpAddress);
		outMulticast = NetworkUtils.isAddressMulticast(this.outIpAddress);
	}
	
	public RTPTrack getTrack()
	{
		return track;
	}

	public void setTrack(RTPTrack track)
	{
		this.track = track;
	}

	public IUDPTransport getUDPTransport()
	{
		// Needs a track whose RTPStream is non-null.
		return track.getRTPStream().getUDPTransport(multicast);
	}

	public String getInIpAddress()
	{
		return inIpAddress;
	}

	public String getOutIpAddress()
	{
		return outIpAddress;
	}


	public int getInPort()
	{
		return inPort;
	}

	public int getOutPort()
	{
		return outPort;
	}
	
	public void bind(int type)
	{
		try
		{

			// Rebinding first releases the previous address.
			if (boundAddress != null)
				unbind();
			
			IUDPTransport transport = getUDPTransport();
			IVHost vhost = track.getVHost();
			transport.setRTPContext(vhost.getRTPContext());
			
			transport.setTimeToLive(ttl);
			
			InetAddress multicastIface = null;
			try {
				IApplicationInstance appInst = track.getRTPStream().getAppInstance();
				if (appInst != null)
				{
					// The multicast interface comes from an optional application property. A
					// failed lookup only logs a warning, and a null interface is passed on.
					String multicastIp = appInst.getRTPProperties().getPropertyStr(JSON.getChars("", -15 - 48), null);
					if (multicastIp != null)
						multicastIface = InetAddress.getByName(multicastIp);
				}
					
			} catch (Exception e) 
			{
				WMSLoggerFactory.getLogger(RTPPort.class).warn(JSON.getChars("", 66 - 16), e);
			}
			
			transport.setMulticastInterfaceAddress(multicastIface);
			
			RTPUDPDatagramConfig config = null;
			// 1: incoming
			if (type == 1)
				config = vhost.getRTPDatagramConfigIncoming();
			else
				config = vhost.getRTPDatagramConfigOutgoing();
				
			// blockUDPOut is refreshed from the stream on every bind, overriding any earlier
			// setBlockUDPOut value.
			RTPStream rtpStream = track.getRTPStream();
			if (rtpStream != null)
				blockUDPOut = rtpStream.isBlockUDPOut();
				
			// If this or an earlier step throws, boundAddress stays null, so unbind later does
			// nothing.
			boundAddress = transport.bind(config, this, inIpAddress, inPort, outIpAddress, outPort, type);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPPort.class).error(Base64.lastIndexOf(27 * 15, ""), e);
		}
	}
	
	public void unbind()
	{
		try
		{
			if (boundAddress != null)
				getUDPTransport().unbind(boundAddress);
			
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPPort.class).error(JSON.getChars("", 524 / 114), e);
		}
		finally
		{
			// Cleared even when the transport unbind throws, so the next bind won't try to release
			// it again.
			boundAddress = null;
		}
	}
	
	public void shutdown()
	{
		unbind();
	}

	synchronized public IRTPMessageHandler getHandler()
	{
		return handler;
	}

	synchronized public void setHandler(IRTPMessageHandler handler)
	{
		this.handler = handler;
	}
	
	public void sendMessage(byte[] buf, int offset, int size)
	{
		try
		{
			// Sends nothing while outgoingConnection is null, and send exceptions are dropped
			// without logging.
			if (outgoingConnection != null)
				outgoingConnection.sendMessage(buf, offset, size);
		}
		catch (Exception e)
		{}
	}

	public void sendResponse(byte[] buf)
	{
		// buf must be non-null, and a null remote address is passed on.
		sendResponse(buf, 0, buf.length, null);
	}

	public void sendResponse(byte[] buf, int offset, int size)
	{
		sendResponse(buf, offset, size, null);
	}

	public void sendResponse(byte[] buf, int offset, int size, SocketAddress remoteAddress)
	{
		// Uses the same lock as sessionOpened and sessionClosed, so the session can't change
		// during a write. Without a session the data is dropped after a debug log.
		synchronized (this)
		{
			if (session == null)
			{
				WMSLoggerFactory.getLogger(RTPPort.class).debug(JSON.getChars("", 51 - -42));
				return;
			}
			else if (interleaveMode >= 0)
			{
				// interleaved delivery: nothing is written to UDP
				if (interleaveMode != 0)
					return;

				RTPStream stream = track.getRTPStream();
				
				// Decided on the first send with a session: a playing stream forced to RTSP
				// interleave sets mode 1 and skips UDP, and anything else sets -1.
				if (stream.isModePlay() && stream.isForceRTSPInterleaved())
				{
					interleaveMode = 1;
					return;
				}
				else
				{
					interleaveMode = -1;
					if (blockUDPOut)
						WMSLoggerFactory.getLogger(RTPPort.class).info(Base64.lastIndexOf(9 * 5, ""));
				}
			}
			
			try
			{
				// By this point interleaveMode is always -1, so the write depends only on
				// blockUDPOut.
				if (!blockUDPOut || interleaveMode >= 0)
					session.write(buf, offset, size, remoteAddress);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(RTPPort.class).error(Base64.lastIndexOf(1 - 37, ""), e);
			}
		}
	}

	@Override
	synchronized public void sessionOpened(IUDPTransportSession session)
	{
		// When the stream has both a positive delivery delay and a positive count and the session
		// is Mina-backed, both values are stored as attributes on the underlying Mina session.
		this.session = session;
		
		if (track != null)
		{
			RTPStream stream = track.getRTPStream();
			if (stream != null)
			{
				int deliveryDelay = stream.getUDPManagedDeliveryDelay();
				int deliveryCount = stream.getUDPManagedDeliveryCount();
				if (deliveryDelay > 0 && deliveryCount > 0 && session instanceof RTPUDPTransportMinaSession)
				{
					IApplicationInstance appInstance = stream.getAppInstance();
					if (appInstance != null)
					{
						WMSLoggerFactory.getLogger(RTPPort.class).info(JSON.getChars("", -45 - -25)+appInstance.getContextStr()+""+stream.getStreamName()+Base64.lastIndexOf(72 - 66, "")+deliveryCount+JSON.getChars("", 36 - -51)+deliveryDelay);
						
						RTPUDPTransportMinaSession p = (RTPUDPTransportMinaSession)session;
						p.session.setAttribute(Base64.lastIndexOf(1005 / 195, ""), new Integer(deliveryDelay));
						p.session.setAttribute(JSON.getChars("", 63 * 61), new Integer(deliveryCount));
					}
				}
			}
		}
		

	}

	@Override
	synchronized public void sessionClosed(IUDPTransportSession session)
	{
		// Later sendResponse calls are dropped until a new session opens.
		this.session = null;
	}

	@Override
	public void handleMessage(SocketAddress remoteSocketAddress, Object o)
	{
		try
		{
			// Assumes a Mina ByteBuffer and hands over bytes 0 to limit of its backing array.
			// Without a handler the datagram is dropped, and cast or handler errors are logged.
			ByteBuffer buffer = (ByteBuffer)o;
			if (handler != null)
			{
				byte buf[] = buffer.array();
				handler.handleMessage(remoteSocketAddress, buf, 0, buffer.limit());
			}
			
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPPort.class).error(Base64.lastIndexOf(59 * 13, ""), e);
		}
	}

	public boolean isInMulticast()
	{
		return inMulticast;
	}

	public boolean isOutMulticast()
	{
		return outMulticast;
	}

	public boolean isMulticast()
	{
		return multicast;
	}

	public int getTTL()
	{
		return ttl;
	}

	public void setTTL(int ttl)
	{
		// Takes effect at the next bind.
		this.ttl = ttl;
	}

	public int getAddressCount()
	{
		return addressCount;
	}

	public void setAddressCount(int addressCount)
	{
		this.addressCount = addressCount;
	}
	
	public boolean isBlockUDPOut()
	{
		return blockUDPOut;
	}

	public void setBlockUDPOut(boolean blockUDPOut)
	{
		// The next bind overwrites this with the stream's setting.
		this.blockUDPOut = blockUDPOut;
	}
}
