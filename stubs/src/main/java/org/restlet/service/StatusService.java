// Stand-in for the Restlet API: org.restlet.service.StatusService (the entity sent with an error status)
package org.restlet.service;

import org.restlet.Request;
import org.restlet.Response;
import org.restlet.data.Status;
import org.restlet.representation.Representation;

public class StatusService
{
	// none by default: the status line alone
	public Representation getRepresentation(Status status, Request request, Response response)
	{
		return null;
	}
}
