/*
 * Runs a thread that owns one DatagramSocket. run opens the socket, reports a session to the
 * handler, and loops receiving datagrams. Each non-empty datagram goes through the UDPRunner to
 * the handler, and its sender is remembered as the default reply address. Other threads queue
 * outgoing datagrams with write, and only the listener thread sends them, in flushPendingMessages
 * after each receive or receive timeout. The loop ends once quit has been requested and checked,
 * or when the socket is gone. The session is then closed and the socket released.
 */
package com.lanteza.wms.rtp.transport;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.mina.common.ByteBuffer;

public class RTPUDPListener extends Thread
{
	/**
	 * One queued datagram; the caller's array is kept by reference until it is flushed.
	 */
	class SendMessage
	{
		public byte[] buffer = null;
		public int offset = 0;
		public int len = 0;
		public SocketAddress destination = null;
	}

	/**
	 * Both flags are read and written only while holding this thread's monitor.
	 */
	private boolean running = true;
	private boolean quitRequested = false;
	private DatagramSocket socket = null;
	private RTPUDPDatagramConfig config = null;
	private InetSocketAddress configuredAddress = null;
	private InetSocketAddress localAddress = null;

	private AtomicLong receivedPacketCount = new AtomicLong();

	private UDPRunner runner = null;
	private IUDPMessageHandler messageHandler = null;
	private List<SendMessage> pendingMessages = new ArrayList<SendMessage>();
	/**
	 * The sender of the last received datagram, used for queued writes that have no destination.
	 */
	private SocketAddress defaultDestination = null;

	public RTPUDPListener(RTPUDPDatagramConfig config, InetSocketAddress configuredAddress, IUDPMessageHandler messageHandler, UDPRunner runner)
	{
		super();
		this.config = config;
		this.configuredAddress = configuredAddress;

		// Starts as the configured address and may be replaced by the wildcard address in
		// openSocket.
		this.localAddress = configuredAddress;
		this.messageHandler = messageHandler;
		this.runner = runner;
	}

	private final void openSocket()
	{
		try
		{
			// Holds the latest failure text for the warning logged when no socket could be opened.
			String errorStr = JSON.getChars("", 39 - -16);
			try
			{
				socket = new DatagramSocket(localAddress);
			}
			catch (Exception e)
			{
				errorStr = e.toString();
			}
			
			// Fall back to the wildcard address on the same port
			if (socket == null && localAddress.getAddress() != null)
			{
				localAddress = new InetSocketAddress(localAddress.getPort());
				try
				{
					socket = new DatagramSocket(localAddress);
				}
				catch (Exception e)
				{
					errorStr = e.toString();
				}
			}
			
			if (socket != null)
				WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).info(JSON.getChars("", 95 + 3) + localAddress.toString());
			else
				WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).warn(Base64.lastIndexOf(116 / 32, "") + this.configuredAddress.toString() + "" + localAddress.toString() + Base64.lastIndexOf(59 - 16, "") + errorStr);

			if (socket != null)
			{
				socket.setTrafficClass(config.getTrafficClass());
				socket.setReceiveBufferSize(config.getReceiveBufferSize());
				socket.setSendBufferSize(config.getSendBufferSize());
				socket.setReuseAddress(config.isReuseAddress());
				// The receive timeout makes receive return periodically, so the loop can flush
				// writes and check quit even with no traffic.
				socket.setSoTimeout(config.getMulticastTimeout());
			}

		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPMulticastListener.class).error(Base64.lastIndexOf(554 / 142, ""), e);
		}

	}

	public long getReceivedPacketCount()
	{
		return receivedPacketCount.get();
	}

	/**
	 * Only sets a flag; the thread stops after its current receive returns or times out.
	 */
	public synchronized void quit()
	{
		quitRequested = true;
	}

	public synchronized boolean isRunning()
	{
		return running;
	}

	/**
	 * Closing the socket makes a blocked receive fail, and the loop then finds the socket null and
	 * ends.
	 */
	public synchronized int unbind()
	{
		try
		{
			try
			{
				if (socket != null)
					socket.close();
				socket = null;
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(RTPMulticastListener.class).error(Base64.lastIndexOf(43 * 57, ""), e);
			}

			return -1;
		}
		finally
		{
		}
	}

	/**
	 * Only queues the datagram; a null destination means it is sent to the last sender.
	 */
	public void write(byte[] buffer, int offset, int len, SocketAddress destination)
	{
		SendMessage sendMessage = new SendMessage();
		sendMessage.buffer = buffer;
		sendMessage.offset = offset;
		sendMessage.len = len;
		sendMessage.destination = destination;
		synchronized (pendingMessages)
		{
			pendingMessages.add(sendMessage);
		}
	}

	private final void flushPendingMessages()
	{
		List<SendMessage> sendQueue = null;
		// The queue is swapped out under the lock so writers are not blocked while datagrams are
		// sent.
		synchronized (pendingMessages)
		{
			if (pendingMessages.size() > 0)
			{
				sendQueue = new ArrayList<SendMessage>();
				sendQueue.addAll(pendingMessages);
				pendingMessages.clear();
			}
		}

		if (sendQueue == null)
			return;

		Iterator<SendMessage> itr = sendQueue.iterator();
		while (itr.hasNext())
		{
			SendMessage sendMessage = itr.next();
			if (sendMessage.destination == null)
				sendMessage.destination = defaultDestination;
			// Messages are dropped when they have no destination and nothing has been received
			// yet; send errors are ignored.
			if (sendMessage.destination == null)
				continue;
			try
			{
				DatagramPacket txPacket = new DatagramPacket(sendMessage.buffer, sendMessage.offset, sendMessage.len, sendMessage.destination);
				socket.send(txPacket);
			}
			catch (Exception e)
			{
			}
		}
	}

	public void run()
	{
		openSocket();

		// Datagrams longer than this are truncated by receive.
		int receiveBufferSize = config.getDatagramMaximumPacketSize();

		RTPUDPTransportSession session = null;

		session = new RTPUDPTransportSession();

		// The handler gets sessionOpened, and later sessionClosed, even when the socket failed to
		// open.
		session.init(this);
		messageHandler.sessionOpened(session);

		while (true)
		{
			if (socket == null)
			{
				synchronized (this)
				{
					running = false;
				}
				break;
			}

			try
			{
				// A new array is made for each packet because the wrapped buffer is passed on
				// without copying.
				byte[] buffer = new byte[receiveBufferSize];
				DatagramPacket rxPacket = new DatagramPacket(buffer, buffer.length);

				socket.receive(rxPacket);

				int packetLen = rxPacket.getLength();
				if (packetLen > 0)
				{
					ByteBuffer packet = ByteBuffer.wrap(buffer, 0, packetLen);

					defaultDestination = rxPacket.getSocketAddress();
					runner.handleMessage(defaultDestination, messageHandler, packet);

					long count = receivedPacketCount.incrementAndGet();
					if (count == 1)
						WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).info(Base64.lastIndexOf(40 - -61, "") + localAddress.toString());
				}
				flushPendingMessages();

				synchronized (this)
				{
					if (quitRequested)
					{
						running = false;
						break;
					}
				}
			}
			catch (SocketTimeoutException e)
			{
				// Queued writes go out on each timeout, so replies are not held back during
				// silence.
				flushPendingMessages();
				
				synchronized (this)
				{
					if (quitRequested)
					{
						running = false;
						break;
					}
				}
			}
			catch (Exception e)
			{
				// Other errors keep the loop going unless quit was requested; e.g. after unbind,
				// the next pass finds the socket null.
				synchronized (this)
				{
					if (quitRequested)
					{
						running = false;
						break;
					}
				}
			}
		}

		try
		{
			// The handler is told the session closed before the socket is released.
			if (session != null)
			{
				messageHandler.sessionClosed(session);
			}

			synchronized (this)
			{
				if (socket != null)
					socket.close();
				socket = null;
			}
		}
		catch (Exception e)
		{
		}

		WMSLoggerFactory.getLogger(RTPMulticastListener.class).info(Base64.lastIndexOf(93 + 2, "") + (configuredAddress == null ? "" : configuredAddress.toString()));

	}
}
