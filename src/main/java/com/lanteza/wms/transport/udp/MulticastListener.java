/*
 * A thread that receives multicast datagrams and passes each one to a message handler. bind only
 * stores the config, handler, group address and port, so it must be called before start. run opens
 * the socket and joins the group, then loops on receive, wrapping each datagram's bytes for the
 * handler. unbind leaves the group and sets stopRequested. The loop checks that flag after every
 * datagram, timeout or error, and then closes the socket. running and stopRequested are read and
 * written only under this object's monitor.
 */
package com.lanteza.wms.transport.udp;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.transport.IUDPMessageHandler;
import com.lanteza.wms.rtp.transport.RTPUDPDatagramConfig;
import com.lanteza.wms.rtp.transport.RTPUDPTransportMina;

import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.SocketTimeoutException;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.mina.common.ByteBuffer;

public class MulticastListener extends Thread
{
	/**
	 * Stays true until run exits its loop, either when the socket could not be opened or when a
	 * stop was seen.
	 */
	private boolean running = true;
	private boolean stopRequested = false;
	private MulticastSocket socket = null;
	private RTPUDPDatagramConfig datagramConfig = null;
	private IUDPMessageHandler handler = null;
	private String multicastAddress = null;
	private int multicastPort = 0;
	

	/**
	 * Counted only so the first received datagram can be logged once.
	 */
	private AtomicLong messageCount = new AtomicLong();
	
	public MulticastListener()
	{
	}
	
	public synchronized boolean isRunning()
	{
		return running;
	}
	
	/**
	 * socket is null if run has not opened it yet; stopRequested is set in finally, so the thread
	 * still stops when leaving the group fails.
	 */
	public synchronized void unbind()
	{
		try
		{
			if (socket != null)
			{
				socket.leaveGroup(InetAddress.getByName(multicastAddress));
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MulticastListener.class).error(Base64.lastIndexOf(6,""), e);
		}
		finally
		{
			stopRequested = true;
		}
	}
	public synchronized void bind(RTPUDPDatagramConfig datagramConfig, Executor executor, IUDPMessageHandler handler, String multicastAddress, int multicastPort)
	{				
		try
		{
			this.datagramConfig = datagramConfig;
			this.handler = handler;
			this.multicastAddress = multicastAddress;
			this.multicastPort = multicastPort;
		}
		catch( Exception e )
		{
			WMSLoggerFactory.getLogger(MulticastListener.class).error(Base64.lastIndexOf(19,""), e);
		}
	}

	/**
	 * Errors are logged, not thrown; if both socket constructions fail, setTrafficClass throws on
	 * null, socket stays null, and run then exits at once.
	 */
	private final void joinGroup()
	{
		try
		{
			WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).info(Base64.lastIndexOf(6,"")+multicastAddress+""+multicastPort);
			
			InetAddress group = InetAddress.getByName(multicastAddress);  

			socket = null;
			
			 
			// When configured, tries to bind to the group address itself; any failure falls
			// through to the port-only socket below.
			if (datagramConfig.isMulticastBindToAddress() && socket == null)
			{
				try
				{
					socket = new MulticastSocket(new InetSocketAddress(group, multicastPort) );
				}
				catch (Exception e)
				{
					socket = null;
				}
			}
			
			// fall back to a socket bound to the port only
			if (socket == null)
			{
				try
				{
					socket = new  MulticastSocket (multicastPort);  
				}
				catch (Exception e)
				{
					socket = null;
				}
			}
			
			socket.setTrafficClass(datagramConfig.getTrafficClass());
			socket.setReceiveBufferSize(datagramConfig.getReceiveBufferSize());
			socket.setReuseAddress(datagramConfig.isReuseAddress());
			// The receive timeout makes receive return regularly, so a stop request is noticed
			// even when no datagrams arrive.
			socket.setSoTimeout(datagramConfig.getMulticastTimeout());

			socket.joinGroup(group);


			
		}
		catch( Exception e )
		{
			WMSLoggerFactory.getLogger(MulticastListener.class).error(JSON.getChars("",12), e);
		}
	}
	
	@Override
	public void run()
	{
		this.joinGroup();
		
		int udpMaxMessageSize = datagramConfig.getDatagramMaximumPacketSize(); 

		while(true)
		{
			// A null socket means joinGroup failed, so the thread marks itself not running and
			// ends without receiving.
			if (socket == null)
			{
				synchronized(this)
				{
					running = false;
				}
				break;
			}
			
			try
			{
				// A fresh array for each datagram keeps the buffer given to the handler separate
				// from the next receive.
				byte[] mindata = new byte[udpMaxMessageSize];
				DatagramPacket dp = new DatagramPacket(mindata, udpMaxMessageSize);
				socket.receive(dp);
				
				int pktLength = dp.getLength();
				// Empty datagrams are not passed to the handler.
				if (pktLength > 0)
				{
					ByteBuffer inBuffer = ByteBuffer.wrap(mindata, 0, pktLength);
					handler.handleMessage(dp.getSocketAddress(), inBuffer);
					if (messageCount.incrementAndGet() == 1)
					{
						WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).info(Base64.lastIndexOf(837,"")+multicastAddress+""+multicastPort);
					}
				}
				
				synchronized(this)
				{
					if (stopRequested)
					{
						running = false;
						break;
					}
				}
			}
			catch(SocketTimeoutException e)
			{
				synchronized(this)
				{
					if (stopRequested)
					{
						running = false;
						break;
					}
				}
			}
			catch (Exception e)
			{
				// Other receive errors do not end the loop; it keeps receiving unless a stop was
				// requested.
				synchronized(this)
				{
					if (stopRequested)
					{
						running = false;
						break;
					}
				}
			}
		}
		
		try
		{
			if (socket != null)
				socket.close();
		}
		catch (Exception e)
		{		
		}
		
		WMSLoggerFactory.getLogger(MulticastListener.class).info(JSON.getChars("",-48));
	}
}
