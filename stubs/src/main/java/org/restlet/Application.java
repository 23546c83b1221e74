// Stand-in for the Restlet API: org.restlet.Application (a named set of routes, created on first call, with its status service)
package org.restlet;

import org.restlet.service.StatusService;

public abstract class Application extends Restlet
{
	private String name;
	private String description;
	private String owner;
	private String author;
	private StatusService statusService = new StatusService();
	private volatile Restlet inboundRoot;

	public Application()
	{
		super(new Context());
	}

	public abstract Restlet createInboundRoot();

	public synchronized Restlet getInboundRoot()
	{
		if (inboundRoot == null)
			inboundRoot = createInboundRoot();
		return inboundRoot;
	}

	// an error status without entity gets the status service's representation
	@Override
	public void handle(Request request, Response response)
	{
		// Calls go straight to the inbound root in this stub, whereas Restlet's Application passes
		// them through its helper and service filters first.
		getInboundRoot().handle(request, response);
		if (response.getStatus().isError() && response.getEntity() == null && statusService != null)
			response.setEntity(statusService.getRepresentation(response.getStatus(), request, response));
	}

	@Override
	public synchronized void start() throws Exception
	{
		getInboundRoot();
		super.start();
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public String getDescription()
	{
		return description;
	}

	public void setDescription(String description)
	{
		this.description = description;
	}

	public String getOwner()
	{
		return owner;
	}

	public void setOwner(String owner)
	{
		this.owner = owner;
	}

	public String getAuthor()
	{
		return author;
	}

	public void setAuthor(String author)
	{
		this.author = author;
	}

	public StatusService getStatusService()
	{
		return statusService;
	}

	public void setStatusService(StatusService statusService)
	{
		this.statusService = statusService;
	}
}
