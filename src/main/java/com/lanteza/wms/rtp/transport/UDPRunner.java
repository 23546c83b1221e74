/*
 * Producers may call handleMessage from any thread. Each message goes onto a lock-free queue, and
 * the running flag ensures at most one run task is scheduled at a time, so handlers are called
 * serially. Without an executor, the handler is called directly on the caller's thread and the
 * queue is bypassed.
 */
package com.lanteza.wms.rtp.transport;

import com.lanteza.wms.logging.WMSLoggerFactory;

import java.net.SocketAddress;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Hands received datagrams to their message handlers on an executor, one at a time and in the order received.
 */
public class UDPRunner implements Runnable
{
	class Message
	{
		SocketAddress remoteAddress;
		IUDPMessageHandler handler;
		Object message;

		Message(SocketAddress remoteAddress, IUDPMessageHandler handler, Object message)
		{
			this.remoteAddress = remoteAddress;
			this.handler = handler;
			this.message = message;
		}
	}

	private Executor executor = null;
	private ConcurrentLinkedQueue<Message> queue = new ConcurrentLinkedQueue<Message>();
	private AtomicBoolean running = new AtomicBoolean(false);

	public void setExecutor(Executor executor)
	{
		this.executor = executor;
	}

	public Executor getExecutor()
	{
		return executor;
	}

	public void handleMessage(SocketAddress remoteAddress, IUDPMessageHandler handler, Object message)
	{
		if (executor == null)
		{
			handler.handleMessage(remoteAddress, message);
			return;
		}

		queue.add(new Message(remoteAddress, handler, message));
		// Only the caller that flips the flag from false to true schedules run; every other caller
		// just leaves its message for that task to drain.
		if (running.compareAndSet(false, true))
			executor.execute(this);
	}

	@Override
	public void run()
	{
		while (true)
		{
			Message message;
			while ((message = queue.poll()) != null)
			{
				try
				{
					message.handler.handleMessage(message.remoteAddress, message.message);
				}
				catch (Exception e)
				{
					// A failing handler is logged and the loop continues with the next message, so
					// one bad datagram does not stop delivery.
					WMSLoggerFactory.getLogger(UDPRunner.class).error("UDPRunner.run: " + e.toString(), e);
				}
			}
			running.set(false);
			// a message queued after the poll and before the flag was cleared
			if (queue.isEmpty() || !running.compareAndSet(false, true))
				break;
		}
	}
}
