// Stand-in for the Restlet API: org.restlet.resource.Resource (what server and client resources share: the call they work on)
package org.restlet.resource;

import java.util.Map;

import org.restlet.Context;
import org.restlet.Request;
import org.restlet.Response;
import org.restlet.data.Reference;
import org.restlet.data.Status;

public abstract class Resource
{
	private Context context;
	private Request request;
	private Response response;

	public void init(Context context, Request request, Response response)
	{
		this.context = context;
		this.request = request;
		this.response = response;
	}

	public Context getContext()
	{
		return context;
	}

	public Request getRequest()
	{
		return request;
	}

	public void setRequest(Request request)
	{
		this.request = request;
	}

	public Response getResponse()
	{
		return response;
	}

	public void setResponse(Response response)
	{
		this.response = response;
	}

	public Reference getReference()
	{
		return request == null ? null : request.getResourceRef();
	}

	public Map<String, Object> getRequestAttributes()
	{
		return request == null ? null : request.getAttributes();
	}

	// the status of the response, none while no call is bound
	public Status getStatus()
	{
		return response == null ? null : response.getStatus();
	}

	public void setStatus(Status status)
	{
		if (response != null)
			response.setStatus(status);
	}

	public void setStatus(Status status, String description)
	{
		if (response != null)
			response.setStatus(status, description);
	}
}
