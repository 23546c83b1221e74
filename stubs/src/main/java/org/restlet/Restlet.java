// Stand-in for the Restlet API: org.restlet.Restlet (something that handles a call)
package org.restlet;

public abstract class Restlet
{
	private Context context;
	private volatile boolean started = false;

	public Restlet()
	{
		this(null);
	}

	public Restlet(Context context)
	{
		this.context = context;
	}

	public Context getContext()
	{
		return context;
	}

	public void setContext(Context context)
	{
		this.context = context;
	}

	/**
	 * Does nothing here; Restlet's own handle also starts a stopped Restlet.
	 */
	public void handle(Request request, Response response)
	{
	}

	public synchronized void start() throws Exception
	{
		started = true;
	}

	public synchronized void stop() throws Exception
	{
		started = false;
	}

	public boolean isStarted()
	{
		return started;
	}
}
