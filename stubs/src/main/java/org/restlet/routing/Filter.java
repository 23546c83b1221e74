// Stand-in for the Restlet API: org.restlet.routing.Filter (checks a call before handing it on to the next Restlet)
package org.restlet.routing;

import org.restlet.Context;
import org.restlet.Request;
import org.restlet.Response;
import org.restlet.Restlet;
import org.restlet.data.Status;
import org.restlet.resource.Finder;
import org.restlet.resource.ServerResource;

public abstract class Filter extends Restlet
{
	public static final int CONTINUE = 0;
	public static final int SKIP = 1;
	public static final int STOP = 2;

	private volatile Restlet next;

	public Filter()
	{
		this(null);
	}

	public Filter(Context context)
	{
		this(context, null);
	}

	public Filter(Context context, Restlet next)
	{
		super(context);
		this.next = next;
	}

	public Restlet getNext()
	{
		return next;
	}

	public void setNext(Restlet next)
	{
		this.next = next;
	}

	public void setNext(Class<? extends ServerResource> targetClass)
	{
		this.next = new Finder(getContext(), targetClass);
	}

	protected int beforeHandle(Request request, Response response)
	{
		return CONTINUE;
	}

	protected int doHandle(Request request, Response response)
	{
		if (next == null)
			response.setStatus(Status.SERVER_ERROR_INTERNAL, "The filter has no next Restlet");
		else
			next.handle(request, response);
		return CONTINUE;
	}

	protected void afterHandle(Request request, Response response)
	{
	}

	// CONTINUE: next, then afterHandle; SKIP: afterHandle only; STOP: nothing more
	@Override
	public void handle(Request request, Response response)
	{
		switch (beforeHandle(request, response))
		{
			case CONTINUE:
				doHandle(request, response);
				afterHandle(request, response);
				break;
			case SKIP:
				afterHandle(request, response);
				break;
			default:
				break;
		}
	}

	@Override
	public synchronized void start() throws Exception
	{
		if (next != null)
			next.start();
		super.start();
	}
}
