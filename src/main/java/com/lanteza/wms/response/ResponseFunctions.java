package com.lanteza.wms.response;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The messages waiting to go out to one client, in order.
 */
public class ResponseFunctions
{
	private List<ResponseFunction> functions = new ArrayList<ResponseFunction>();

	public synchronized void add(ResponseFunction function)
	{
		functions.add(function);
	}

	public synchronized void clear()
	{
		functions.clear();
	}

	public synchronized boolean isPending()
	{
		return functions.size() > 0;
	}

	public synchronized int size()
	{
		return functions.size();
	}

	/**
	 * Writes the waiting messages and forgets them; returns the bytes written.
	 */
	public int output(OutputStream out, int chunkSize)
	{
		List<ResponseFunction> toSend = null;
		// The list is swapped under the lock and written outside it, so add() never waits on I/O.
		// Messages added meanwhile go out on the next call.
		synchronized (this)
		{
			toSend = functions;
			functions = new ArrayList<ResponseFunction>();
		}
		int len = 0;
		for (ResponseFunction function : toSend)
			len += function.write(out, chunkSize);
		return len;
	}
}
