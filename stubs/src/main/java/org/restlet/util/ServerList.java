// Stand-in for the Restlet API: org.restlet.util.ServerList (the server connectors of a component)
package org.restlet.util;

import java.util.concurrent.CopyOnWriteArrayList;

import org.restlet.Restlet;
import org.restlet.Server;
import org.restlet.data.Protocol;

public class ServerList extends CopyOnWriteArrayList<Server>
{
	private static final long serialVersionUID = 1L;

	private final transient Restlet next;

	public ServerList(Restlet next)
	{
		this.next = next;
	}

	public Server add(Protocol protocol, int port)
	{
		Server server = new Server(protocol, port, next);
		add(server);
		return server;
	}
}
