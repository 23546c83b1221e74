// Stand-in for the Restlet API: org.restlet.resource.ResourceException (a call that ended with an error status)
package org.restlet.resource;

import org.restlet.data.Status;

public class ResourceException extends RuntimeException
{
	private static final long serialVersionUID = 1L;

	private final Status status;

	public ResourceException(Status status)
	{
		this(status, status.getDescription());
	}

	public ResourceException(Status status, String description)
	{
		super(description);
		this.status = status;
	}

	public ResourceException(Throwable cause)
	{
		super(cause);
		this.status = Status.SERVER_ERROR_INTERNAL;
	}

	public Status getStatus()
	{
		return status;
	}
}
