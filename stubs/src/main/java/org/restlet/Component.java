// Stand-in for the Restlet API: org.restlet.Component (server connectors in front of a virtual host that routes to applications)
package org.restlet;

import org.restlet.routing.VirtualHost;
import org.restlet.util.ServerList;

public class Component extends Restlet
{
	private final VirtualHost defaultHost = new VirtualHost(new Context());
	private final ServerList servers = new ServerList(this);

	public Component()
	{
		super(new Context());
	}

	public ServerList getServers()
	{
		return servers;
	}

	public VirtualHost getDefaultHost()
	{
		return defaultHost;
	}

	@Override
	public void handle(Request request, Response response)
	{
		defaultHost.handle(request, response);
	}

	// applications first, then the connectors; a port in use throws java.net.BindException
	@Override
	public synchronized void start() throws Exception
	{
		// Restlet starts connectors before hosts, while this stub starts the host first.
		defaultHost.start();
		for (Server server : servers)
			server.start();
		super.start();
	}

	@Override
	public synchronized void stop() throws Exception
	{
		for (Server server : servers)
			server.stop();
		defaultHost.stop();
		super.stop();
	}
}
