/*
 * Runs one multicast group endpoint on its own thread. Mode 2 sends datagrams queued by other
 * threads; any other mode receives datagrams and passes them to an IUDPMessageHandler. bind only
 * records config, handler, address, port and mode, so it and the setters must run before start.
 * run then opens and joins the socket, opens a session, loops, and finally closes the session and
 * socket. unbind leaves the group and sets stopRequested, which the loop checks after each
 * receive, timeout or wait; sendQueue is guarded by its own monitor and both flags by the thread
 * object.
 */
package com.lanteza.wms.rtp.transport;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.net.SocketAddress;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.mina.common.ByteBuffer;

public class RTPMulticastListener extends Thread
{
	/**
	 * One outgoing datagram as handed to write.
	 */
	class SendMessage
	{
		public byte[] buffer = null;
		public int offset = 0;
		public int len = 0;
		public SocketAddress destination = null;
	}

	/**
	 * Both flags are accessed only under this object's lock; isRunning turns false once run leaves
	 * its loop or finds no socket.
	 */
	private boolean isRunning = true;
	private boolean stopRequested = false;

	private MulticastSocket socket = null;

	private RTPUDPDatagramConfig config = null;
	private IUDPMessageHandler messageHandler = null;

	private String address = null;
	private int port = 0;

	private AtomicLong receivedPacketCount = new AtomicLong();
	private AtomicLong sentPacketCount = new AtomicLong();

	/**
	 * Applied only when run opens the socket, so setTimeToLive has no effect on a listener that is
	 * already running.
	 */
	private int timeToLive = -1;

	/**
	 * Filled by write on caller threads and drained by the run thread; its monitor also wakes the
	 * send-only wait loop.
	 */
	private List<SendMessage> sendQueue = new ArrayList<SendMessage>();
	private UDPRunner udpRunner = new UDPRunner();

	private int mode = 1;

	private InetAddress groupAddress = null;
	private InetAddress interfaceAddress = null;

	private String loggingContextStr = "";

	public RTPMulticastListener()
	{
		timeToLive = 63;
	}

	public synchronized boolean isRunning()
	{
		return isRunning;
	}

	public long getReceivedPacketCount()
	{
		return receivedPacketCount.get();
	}

	public long getSentPacketCount()
	{
		return sentPacketCount.get();
	}

	/**
	 * stopRequested is set in finally so the loop still ends if leaving the group throws; the
	 * socket itself is closed by run, not here.
	 */
	public synchronized void unbind()
	{
		try
		{
			if (socket != null)
				socket.leaveGroup(InetAddress.getByName(address));

			long inPackets = receivedPacketCount.get();
			long outPackets = sentPacketCount.get();

			WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).info(Base64.lastIndexOf(179/34, "") + loggingContextStr + JSON.getChars("", 758/170) + address + "" + port + Base64.lastIndexOf(16 + 121, "") + outPackets + Base64.lastIndexOf(3 - 39, "") + inPackets);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPMulticastListener.class).error(Base64.lastIndexOf(63*39, ""), e);
		}
		finally
		{
			stopRequested = true;
		}
	}

	public int getTimeToLive()
	{
		return timeToLive;
	}

	public void setTimeToLive(int timeToLive)
	{
		this.timeToLive = timeToLive;
	}

	/**
	 * Only stores settings; no socket exists until run calls joinMulticastGroup.
	 */
	public synchronized void bind(RTPUDPDatagramConfig config, Executor executor, IUDPMessageHandler messageHandler, String address, int port, int mode)
	{
		try
		{
			this.config = config;
			this.messageHandler = messageHandler;
			this.address = address;
			this.port = port;
			this.mode = mode;

			udpRunner.setExecutor(executor);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPMulticastListener.class).error(JSON.getChars("", 5*33), e);
		}
	}

	private final void joinMulticastGroup()
	{
		try
		{
			WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).info(Base64.lastIndexOf(45 - 29, "") + loggingContextStr + JSON.getChars("", 61*33) + address + "" + port);

			groupAddress = InetAddress.getByName(address);

			// Each creation attempt swallows its own error. Receive mode tries the group address
			// when configured, then the bare port. If all attempts fail, socket stays null, the
			// next call throws into the outer catch, and run skips straight to cleanup.
			socket = null;
			// mode 2: send-only socket, otherwise bind for receiving
			if (mode == 2)
			{
				if (socket == null)
				{
					try
					{
						socket = new MulticastSocket();
					}
					catch (Exception e)
					{
					}
				}
			}
			else
			{
				if (config.isMulticastBindToAddress() && socket == null)
				{
					try
					{
						socket = new MulticastSocket(new InetSocketAddress(groupAddress, port));
					}
					catch (Exception e)
					{
					}
				}

				if (socket == null)
				{
					try
					{
						socket = new MulticastSocket(port);
					}
					catch (Exception e)
					{
					}
				}
			}

			socket.setTrafficClass(config.getTrafficClass());
			socket.setReceiveBufferSize(config.getReceiveBufferSize());
			socket.setReuseAddress(config.isReuseAddress());
			socket.setSoTimeout(config.getMulticastTimeout());
			socket.setTimeToLive(timeToLive);

			if (interfaceAddress != null)
			{
				WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).info(Base64.lastIndexOf(93 - 62, "") + interfaceAddress.toString());
				socket.setInterface(interfaceAddress);
			}

			String multicastInterfaceAddress = config.getMulticastInterfaceAddress();

			// A configured interface address selects the NetworkInterface to join on; otherwise
			// the system default interface is used.
			if (multicastInterfaceAddress != null)
			{
				NetworkInterface ni = null;
				ni = NetworkInterface.getByInetAddress(InetAddress.getByName(multicastInterfaceAddress));
				InetSocketAddress mcastAddr = new InetSocketAddress(groupAddress, port);
				WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).debug(Base64.lastIndexOf(86 + 121, "") + mcastAddr.toString() + "" + ni.toString());
				socket.joinGroup(mcastAddr, ni);
			}
			else
			{
				WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).debug(JSON.getChars("", 63*29) + groupAddress.toString());
				socket.joinGroup(groupAddress);
			}

		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPMulticastListener.class).error(Base64.lastIndexOf(-48 - 20, ""), e);
		}
	}

	/**
	 * The array is queued by reference, so the caller must leave it unchanged until the run thread
	 * has sent it.
	 */
	public void write(byte[] buffer, int offset, int length, SocketAddress socketAddress)
	{
		SendMessage sendMessage = new SendMessage();
		sendMessage.buffer = buffer;
		sendMessage.offset = offset;
		sendMessage.len = length;
		sendMessage.destination = socketAddress;

		synchronized (sendQueue)
		{
			sendQueue.add(sendMessage);
			sendQueue.notify();
		}
	}

	/**
	 * The queue is copied and cleared under its lock and sent outside it, so write never blocks on
	 * socket I/O; each failed send is skipped on its own.
	 */
	private final void sendPendingMessages()
	{
		List<SendMessage> pendingQueue = null;

		synchronized (sendQueue)
		{
			if (sendQueue.size() > 0)
			{
				pendingQueue = new ArrayList<SendMessage>();
				pendingQueue.addAll(sendQueue);
				sendQueue.clear();
			}
		}

		if (pendingQueue == null)
			return;

		for (SendMessage msg : pendingQueue)
		{
			try
			{
				// Counted before sending, so failed sends are included in sentPacketCount.
				sentPacketCount.incrementAndGet();
				// Every packet is addressed to groupAddress and port.
				DatagramPacket packet = new DatagramPacket(msg.buffer, msg.offset, msg.len, groupAddress, port);
				socket.send(packet);
			}
			catch (Exception e)
			{
			}
		}
	}

	@Override
	public void run()
	{
		joinMulticastGroup();

		RTPMulticastTransportSession session = new RTPMulticastTransportSession();
		session.init(this);

		messageHandler.sessionOpened(session);

		if (socket != null)
		{
			if (mode == 2)
			{
				// Wakes on notify from write or after at most 1000 ms, so a stop request is seen
				// within about a second even with nothing to send.
				while (true)
				{
					try
					{
						synchronized (sendQueue)
						{
							if (sendQueue.size() <= 0)
								sendQueue.wait(1000);
						}
					}
					catch (Exception e)
					{
						// An interrupted wait lands here; without a stop request it falls through
						// and flushes.
						synchronized (this)
						{
							if (stopRequested)
							{
								isRunning = false;
								break;
							}
						}
					}

					sendPendingMessages();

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
			else
			{
				int maxPacketSize = config.getDatagramMaximumPacketSize();

				while (true)
				{
					try
					{
						// A fresh array is needed for each datagram because ByteBuffer.wrap shares
						// the array with the message passed on.
						byte[] buf = new byte[maxPacketSize];

						DatagramPacket packet = new DatagramPacket(buf, maxPacketSize);
						socket.receive(packet);

						int size = packet.getLength();
						if (size > 0)
						{
							ByteBuffer mbuf = ByteBuffer.wrap(buf, 0, size);
							udpRunner.handleMessage(packet.getSocketAddress(), messageHandler, mbuf);

							// Only the first received packet is logged.
							if (receivedPacketCount.incrementAndGet() == 1)
								WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).info(JSON.getChars("", 43 + 1) + address + "" + port);
						}
						sendPendingMessages();

						synchronized (this)
						{
							if (stopRequested)
							{
								isRunning = false;
								break;
							}
						}
					}
					catch (SocketTimeoutException e)
					{
						sendPendingMessages();

						synchronized (this)
						{
							if (stopRequested)
							{
								isRunning = false;
								break;
							}
						}
					}
					catch (Exception e)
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
			}
		}
		else
		{
			synchronized (this)
			{
				isRunning = false;
			}
		}

		// Cleanup runs on every exit path, including when no socket could be opened.
		try
		{
			if (session != null)
				messageHandler.sessionClosed(session);
			session = null;

			if (socket != null)
				socket.close();
		}
		catch (Exception e)
		{
		}

		WMSLoggerFactory.getLogger(RTPMulticastListener.class).info(JSON.getChars("", 1 + 23));
	}

	public InetAddress getInterfaceAddress()
	{
		return interfaceAddress;
	}

	public void setInterfaceAddress(InetAddress interfaceAddress)
	{
		this.interfaceAddress = interfaceAddress;
	}

	public String getLoggingContextStr()
	{
		return loggingContextStr;
	}

	public void setLoggingContextStr(String loggingContextStr)
	{
		this.loggingContextStr = loggingContextStr;
	}
}
