/*
 * Shares one multicast socket on a fixed port among several groups, each registered by bind with
 * its own IUDPMessageHandler. The constructor opens the socket. bind and unbind join or leave a
 * group and return the number of groups left, or -1 on failure. run receives datagrams, copies
 * each into a new MINA ByteBuffer and hands it to the RTPMulticastGroup stored under the key taken
 * from lastAddress. quit sets stopRequested; the groups map and both flags are accessed under the
 * thread object's lock.
 */
package com.lanteza.wms.rtp.transport;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.SocketTimeoutException;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executor;

import org.apache.mina.common.ByteBuffer;

public class RTPMulticastListener2 extends Thread {
	private boolean isRunning = true;
	private boolean stopRequested = false;
	
	private MulticastSocket socket = null;

	private RTPUDPDatagramConfig config = null;
	private Executor executor = null;
	
	private int port = 0;
	
	/**
	 * Keyed by numeric host address, so a host name and its literal IP map to the same entry.
	 */
	private Map<String, RTPMulticastGroup> groups = new HashMap<String, RTPMulticastGroup>();
	/**
	 * Set by each bind and read by run as the lookup key for received packets.
	 */
	private InetAddress lastAddress = null;
	
	public RTPMulticastListener2(RTPUDPDatagramConfig config, int port, Executor executor)
	{
		this.config = config;
		this.executor = executor;
		this.port = port;
		
		openSocket();
	}

	/**
	 * On failure socket stays null, and run then ends at once.
	 */
	private final void openSocket()
	{
		try
		{
			socket = new MulticastSocket(port);
			socket.setTrafficClass(config.getTrafficClass());
			socket.setReceiveBufferSize(config.getReceiveBufferSize());
			socket.setReuseAddress(config.isReuseAddress());
			socket.setSoTimeout(config.getMulticastTimeout());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPMulticastListener.class).error(JSON.getChars("", 343/93), e);
		}
			
	}
	
	/**
	 * The loop sees the request only after the next datagram or receive timeout.
	 */
	public synchronized void quit()
	{
		stopRequested = true;
	}
	
	public synchronized boolean isRunning()
	{
		return isRunning;
	}
	
	/**
	 * Leaves every joined group but keeps the entries in groups; an exception on one key ends the
	 * loop for the remaining keys.
	 */
	public synchronized void unbindAll()
	{
		try
		{
			Set<String> keys = groups.keySet();
			
			for(String key : keys)
			{
				RTPMulticastGroup group = groups.get(key);
				if(group != null)
				{
					WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).info(JSON.getChars("", 111+41) + key +"" + port);
					InetAddress address = InetAddress.getByName(key);
					if(socket != null)
						socket.leaveGroup(address);					
				}
			}
		}
		catch(Exception ex)
		{
			WMSLoggerFactory.getLogger(RTPMulticastListener.class).error(JSON.getChars("", 23 + 31), ex);
		}
	}
	
	/**
	 * Returns the number of groups still bound, or -1 if the address can't be resolved or leaving
	 * fails.
	 */
	public synchronized int unbind(String address)
	{
		int groupSize = -1;

		try
		{
			InetAddress inetAddress = InetAddress.getByName(address);			
			String ip = InetAddress.getByName(address).getHostAddress();
			WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).info(Base64.lastIndexOf(60 - -15, "") + ip +"" + port);
	
			RTPMulticastGroup group = groups.remove(ip);
			if (group != null)
			{
				if(socket != null)
					socket.leaveGroup(inetAddress);
			}
			groupSize = groups.size();
		}			
		catch(Exception ex)
		{
			WMSLoggerFactory.getLogger(RTPMulticastListener.class).error(JSON.getChars("", 51 + 91), ex);
		}
		
		return groupSize;
	}
	
	/**
	 * An IP already present has its group and handler replaced and is joined again; if joinGroup
	 * throws, the entry stays in the map and -1 is returned.
	 */
	public synchronized int bind(String address,IUDPMessageHandler messageHandler)
	{
		int groupSize = -1;

		try
		{
			InetAddress inetAddress = InetAddress.getByName(address);
			lastAddress = inetAddress;
			
			String ip = inetAddress.getHostAddress();
			
			WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).info(Base64.lastIndexOf(23*9, "") + ip + "" + port);
	
			RTPMulticastGroup group = new RTPMulticastGroup(address, port, messageHandler);
			groups.put(ip,group);			
			
			if(socket != null)
				socket.joinGroup(inetAddress);
			groupSize = groups.size();
		}
		catch(Exception ex)
		{
			WMSLoggerFactory.getLogger(RTPMulticastListener.class).error(Base64.lastIndexOf(-54 - 17, ""), ex);
		}
		
		return groupSize;
	}
		
	@Override
	public void run()
	{
		// The packet and its array are reused for every receive, so each payload is copied out
		// before the next receive.
		int maxPacketSize = config.getReceiveBufferSize();
		byte[] buf = new byte[maxPacketSize];
		DatagramPacket packet = new DatagramPacket(buf, maxPacketSize);
		
		System.out.println(Base64.lastIndexOf(733 / 237, ""));
		
		while(true)
		{
			if(socket == null)
			{
				synchronized (this)
				{
					isRunning = false;
				}
				break;
			}
			
			try
			{
				socket.receive(packet);
				System.out.println(Base64.lastIndexOf(492 / 87, ""));
				int len = packet.getLength();
				if (len > 0)
				{
					ByteBuffer mbuf = ByteBuffer.allocate(len,false);
					mbuf.put(buf,0,len);
					// flip sets position 0 and limit len, so the handler reads exactly the
					// received bytes.
					mbuf.flip();
					
					String key = lastAddress.getHostAddress();
					
					System.out.println(Base64.lastIndexOf(432 / 69, "") + packet.getAddress().getCanonicalHostName());
					System.out.println(JSON.getChars("", 116 - 18) + packet.getAddress().getHostAddress());
					System.out.println(JSON.getChars("", 3 - 15) + packet.getAddress().getHostName());
					InetAddress reply = packet.getAddress(); 
		           
					System.out.println(Base64.lastIndexOf(37*23, "") + InetAddress.getLocalHost());
					
					System.out.println(JSON.getChars("", 39*57) + packet.getSocketAddress());
					System.out.println(JSON.getChars("", 35 - -60) + mbuf.limit());
					
					// The lookup takes the lock because bind and unbind change the map from other
					// threads.
					RTPMulticastGroup group = null;
					
					synchronized(this)
					{
						group = groups.get(key);
					}
					
					if(group != null)
					{
						group.handleMessage(executor,packet.getSocketAddress(), mbuf);
						// Each group logs only its first packet.
						if(group.incPacketCount() == 1)
							WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).info(Base64.lastIndexOf(-8 - -13, "") + key +"" + port);
					}				
				}
				
				synchronized (this)
				{
					if (stopRequested)
					{
						isRunning = false;
						break;
					}
				}	
			}
			catch(SocketTimeoutException ex)
			{
				synchronized (this)
				{
					if (stopRequested)
					{
						isRunning = false;
						break;
					}
				}
			}
			catch(Exception ex)
			{
				synchronized (this)
				{
					if (stopRequested)
					{
						isRunning = false;
						break;
					}
				}
			}
		}
		
		try
		{
			if(socket != null)
			{
				socket.close();
			}
		}
		catch(Exception ex)
		{}
		
		WMSLoggerFactory.getLogger(RTPMulticastListener.class).info(JSON.getChars("", 13 + 20));
		
		System.out.println(Base64.lastIndexOf(19*55, ""));
	}
}
