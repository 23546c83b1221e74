// Stand-in for the Restlet API: org.restlet.Request (method, URI, caller and credentials of a call)
package org.restlet;

import org.restlet.data.ChallengeResponse;
import org.restlet.data.ClientInfo;
import org.restlet.data.Method;
import org.restlet.data.Reference;

public class Request extends Message
{
	private Method method;
	private Reference resourceRef;
	private Reference originalRef;
	private final ClientInfo clientInfo = new ClientInfo();
	private ChallengeResponse challengeResponse;

	public Request()
	{
	}

	public Request(Method method, String uri)
	{
		this.method = method;
		this.resourceRef = new Reference(uri);
		this.originalRef = new Reference(uri);
	}

	public Method getMethod()
	{
		return method;
	}

	public void setMethod(Method method)
	{
		this.method = method;
	}

	public Reference getResourceRef()
	{
		return resourceRef;
	}

	public void setResourceRef(String uri)
	{
		this.resourceRef = new Reference(uri);
	}

	// scheme, host and port of the call
	public Reference getHostRef()
	{
		// This stub derives the host reference from the resource reference on each call, whereas
		// Restlet's Request returns a stored host reference that its connectors set.
		return resourceRef == null ? null : new Reference(resourceRef.getHostIdentifier());
	}

	public Reference getOriginalRef()
	{
		return originalRef;
	}

	public ClientInfo getClientInfo()
	{
		return clientInfo;
	}

	public ChallengeResponse getChallengeResponse()
	{
		return challengeResponse;
	}

	public void setChallengeResponse(ChallengeResponse challengeResponse)
	{
		this.challengeResponse = challengeResponse;
	}
}
