/*
 * handleMessage copies the bytes and queues them; the running flag, guarded by the queue lock,
 * keeps at most one run task submitted, and run drains the queue until it is empty and then clears
 * the flag.
 */
package com.lanteza.wms.transport.udp;

import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.LinkedList;
import java.util.concurrent.Executor;

/**
 * Sends queued messages of its connections in order, one task at a time on the executor.
 */
public class UDPSender implements Runnable
{
	class Message
	{
		IUDPSender sender = null;
		byte[] data = null;

		Message(IUDPSender sender, byte[] data)
		{
			this.sender = sender;
			this.data = data;
		}
	}

	private Executor executor = null;
	private LinkedList<Message> queue = new LinkedList<Message>();
	private boolean running = false;

	public UDPSender(Executor executor)
	{
		this.executor = executor;
	}

	public void handleMessage(IUDPSender sender, byte[] buffer, int offset, int len)
	{
		// Copied so the caller may reuse its buffer once this returns.
		byte[] data = new byte[len];
		System.arraycopy(buffer, offset, data, 0, len);
		boolean start = false;
		synchronized(queue)
		{
			queue.add(new Message(sender, data));
			if (!running)
			{
				running = true;
				start = true;
			}
		}
		if (start)
			executor.execute(this);
	}

	public void run()
	{
		while (true)
		{
			Message message = null;
			synchronized(queue)
			{
				message = queue.poll();
				// The flag is cleared under the same lock as the poll, so a message queued right
				// after sees running false and submits a new task.
				if (message == null)
				{
					running = false;
					return;
				}
			}
			// A failing send is logged, and the loop goes on to the next message.
			try
			{
				message.sender.handleSendMessage(message.data, 0, message.data.length);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(UDPSender.class).error("UDPSender.run: ", e);
			}
		}
	}
}
