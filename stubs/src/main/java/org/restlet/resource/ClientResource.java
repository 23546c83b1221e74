// Stand-in for the Restlet API: org.restlet.resource.ClientResource (calls a remote resource; an error status throws ResourceException)
package org.restlet.resource;

import java.util.List;

import org.restlet.Request;
import org.restlet.Response;
import org.restlet.data.ChallengeRequest;
import org.restlet.data.ChallengeResponse;
import org.restlet.data.ChallengeScheme;
import org.restlet.data.Method;
import org.restlet.engine.Engine;
import org.restlet.representation.Representation;

public class ClientResource extends Resource
{
	private final String uri;

	public ClientResource(String uri)
	{
		this.uri = uri;
		setRequest(createRequest());
	}

	public Request createRequest()
	{
		return new Request(Method.GET, uri);
	}

	public void setMethod(Method method)
	{
		getRequest().setMethod(method);
	}

	public void setChallengeResponse(ChallengeScheme scheme, String identifier, String secret)
	{
		getRequest().setChallengeResponse(new ChallengeResponse(scheme, identifier, secret));
	}

	public void setChallengeResponse(ChallengeResponse challengeResponse)
	{
		getRequest().setChallengeResponse(challengeResponse);
	}

	// the challenges of the last response
	public List<ChallengeRequest> getChallengeRequests()
	{
		return getResponse().getChallengeRequests();
	}

	public Representation getResponseEntity()
	{
		return getResponse() == null ? null : getResponse().getEntity();
	}

	public Representation get()
	{
		return handle(Method.GET, null);
	}

	public Representation delete()
	{
		return handle(Method.DELETE, null);
	}

	public Representation put(Object entity)
	{
		return handle(Method.PUT, entity);
	}

	public Representation post(Object entity)
	{
		return handle(Method.POST, entity);
	}

	private Representation handle(Method method, Object entity)
	{
		Request request = getRequest();
		request.setMethod(method);
		if (entity == null || entity instanceof Representation)
			request.setEntity((Representation)entity);
		else
			request.setEntity(Engine.getInstance().getConverter().toRepresentation(entity));
		Response response = new Response(request);
		setResponse(response);
		// This stub makes a single attempt; Restlet's ClientResource by default also follows
		// redirects and retries some failed calls.
		Engine.getInstance().getClientHelper().handle(request, response);
		if (response.getStatus().isError())
			throw new ResourceException(response.getStatus());
		return response.getEntity();
	}
}
