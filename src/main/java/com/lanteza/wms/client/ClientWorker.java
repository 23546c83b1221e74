/*
 * A worker drains the client's request queue until the queue is empty or the running flag is
 * cleared, handing each buffer to the static processNextReq. processNextReq parses the messages,
 * touches the client, and then runs the function calls it collected. The running flag and the
 * thread reference are shared between threads under the worker's own lock. setRunning(true) must
 * come before run, because run exits at once while the flag is false.
 */
package com.lanteza.wms.client;

import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.request.RequestData;
import com.lanteza.wms.request.RequestProcessData;
import com.lanteza.wms.request.RequestProcessFunctions;
import com.lanteza.wms.vhost.IVHost;

import java.util.ArrayList;
import java.util.List;

import org.apache.mina.common.ByteBuffer;

/**
 * Runs a client's incoming RTMP bytes: the messages are parsed (RequestProcessData) and the
 * functions among them run (RequestProcessFunctions). As a Runnable it works off the
 * client's queued request data.
 */
public class ClientWorker implements Runnable
{
	private Client client = null;
	private IVHost vhost = null;
	private boolean running = false;
	private Thread thread = null;

	public ClientWorker(IVHost vhost, Client client)
	{
		this.vhost = vhost;
		this.client = client;
	}

	public static void processNextReq(IVHost vhost, Client client, ByteBuffer request, int offset, int length)
	{
		// Function calls found while parsing are gathered here and run only after the whole buffer
		// is parsed and client.touch() is called.
		List functions = new ArrayList();
		RequestProcessData.processNextRequest(vhost, client, request, offset, length, functions);
		client.touch();
		RequestProcessFunctions.processFunctions(vhost, client, functions);
	}

	public void run()
	{
		synchronized (this)
		{
			thread = Thread.currentThread();
		}
		try
		{
			while (isRunning())
			{
				RequestData requestData = client.getNextRequestData();
				// An empty queue ends the loop, and finally clears the thread and the running
				// flag, so later data needs a new run.
				if (requestData == null)
					break;
				processNextReq(vhost, client, requestData.buffer, 0, requestData.length);
			}
		}
		catch (Exception e)
		{
			// Any exception stops the whole worker, not only the failing request, and finally
			// still resets its state.
			WMSLoggerFactory.getLogger(ClientWorker.class).error("ClientWorker.run: ", e);
		}
		finally
		{
			synchronized (this)
			{
				thread = null;
				running = false;
			}
		}
	}

	public synchronized Thread getThread()
	{
		return thread;
	}

	public synchronized boolean isRunning()
	{
		return running;
	}

	public synchronized void setRunning(boolean running)
	{
		this.running = running;
	}
}
