// Stand-in for the Restlet API: org.restlet.Server (a server connector: protocol, address and port, served by a registered helper)
package org.restlet;

import org.restlet.data.Protocol;
import org.restlet.engine.Engine;
import org.restlet.ext.simple.HttpServerHelper;

public class Server extends Restlet
{
	private final Protocol protocol;
	private final int port;
	private String address;
	private final Restlet next;
	private HttpServerHelper helper;

	public Server(Protocol protocol, int port, Restlet next)
	{
		super(new Context());
		this.protocol = protocol;
		this.port = port;
		this.next = next;
	}

	public Protocol getProtocol()
	{
		return protocol;
	}

	public int getPort()
	{
		return port;
	}

	// the port actually bound (differs from getPort() when 0 asked for any free port)
	public int getActualPort()
	{
		return helper == null ? -1 : helper.getActualPort();
	}

	public String getAddress()
	{
		return address;
	}

	public void setAddress(String address)
	{
		this.address = address;
	}

	public Restlet getNext()
	{
		return next;
	}

	@Override
	public void handle(Request request, Response response)
	{
		next.handle(request, response);
	}

	@Override
	public synchronized void start() throws Exception
	{
		// Restlet's Server makes its helper in the constructor, while here start makes it and stop
		// drops it.
		if (helper == null)
			helper = Engine.getInstance().createHelper(this);
		helper.start();
		super.start();
	}

	@Override
	public synchronized void stop() throws Exception
	{
		if (helper != null)
			helper.stop();
		helper = null;
		super.stop();
	}
}
