// Stand-in for the Restlet API: org.restlet.resource.Finder (makes a new instance of its resource class for each call)
package org.restlet.resource;

import org.restlet.Context;
import org.restlet.Request;
import org.restlet.Response;
import org.restlet.Restlet;
import org.restlet.data.Status;

public class Finder extends Restlet
{
	private final Class<?> targetClass;

	public Finder(Context context, Class<?> targetClass)
	{
		super(context);
		this.targetClass = targetClass;
	}

	public Class<?> getTargetClass()
	{
		return targetClass;
	}

	@Override
	public void handle(Request request, Response response)
	{
		ServerResource resource;
		try
		{
			resource = (ServerResource)targetClass.getDeclaredConstructor().newInstance();
		}
		catch (ReflectiveOperationException e)
		{
			org.apache.log4j.Logger.getLogger(Finder.class).warn("Cannot create resource " + targetClass.getName(), e);
			// This stub answers 500 here, while Restlet's Finder answers 404 Not Found when it
			// gets no resource to hand the call to.
			response.setStatus(Status.SERVER_ERROR_INTERNAL);
			return;
		}
		resource.init(getContext(), request, response);
		try
		{
			if (!response.getStatus().isError())
				resource.handle();
		}
		finally
		{
			resource.release();
		}
	}
}
