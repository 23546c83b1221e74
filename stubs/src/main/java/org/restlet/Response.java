// Stand-in for the Restlet API: org.restlet.Response (status, entity and challenges of the answer to a call)
package org.restlet;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.restlet.data.ChallengeRequest;
import org.restlet.data.Status;

public class Response extends Message
{
	private final Request request;
	private Status status = Status.SUCCESS_OK;
	private final List<ChallengeRequest> challengeRequests = new CopyOnWriteArrayList<ChallengeRequest>();

	public Response(Request request)
	{
		this.request = request;
	}

	public Request getRequest()
	{
		return request;
	}

	public Status getStatus()
	{
		return status;
	}

	public void setStatus(Status status)
	{
		this.status = status;
	}

	public void setStatus(Status status, String description)
	{
		this.status = new Status(status, description);
	}

	public List<ChallengeRequest> getChallengeRequests()
	{
		return challengeRequests;
	}
}
