// Stand-in for the Restlet API: org.restlet.engine.Engine (the registered connector helpers and converters)
package org.restlet.engine;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.restlet.Server;
import org.restlet.engine.converter.ConverterHelper;
import org.restlet.ext.httpclient.HttpClientHelper;
import org.restlet.ext.jackson.JacksonConverter;
import org.restlet.ext.simple.HttpServerHelper;
import org.restlet.ext.simple.HttpsServerHelper;

public class Engine
{
	private static final Engine instance = new Engine();

	/**
	 * Filled only by explicit adds; Restlet's Engine also discovers helpers on the classpath.
	 */
	private final List<HttpServerHelper> registeredServers = new CopyOnWriteArrayList<HttpServerHelper>();
	private final List<HttpClientHelper> registeredClients = new CopyOnWriteArrayList<HttpClientHelper>();
	private final List<ConverterHelper> registeredConverters = new CopyOnWriteArrayList<ConverterHelper>();

	public static Engine getInstance()
	{
		return instance;
	}

	public List<HttpServerHelper> getRegisteredServers()
	{
		return registeredServers;
	}

	public List<HttpClientHelper> getRegisteredClients()
	{
		return registeredClients;
	}

	public List<ConverterHelper> getRegisteredConverters()
	{
		return registeredConverters;
	}

	// a new helper, of the registered kind for the server's protocol, that serves the server
	public HttpServerHelper createHelper(Server server) throws Exception
	{
		for (HttpServerHelper helper : registeredServers)
		{
			if (helper.getProtocol() == server.getProtocol())
				return helper.getClass().getConstructor(Server.class).newInstance(server);
		}
		// Where no registered helper matches, this stub builds a default helper; Restlet's Engine
		// logs a warning and returns null.
		return server.getProtocol() == org.restlet.data.Protocol.HTTPS ? new HttpsServerHelper(server) : new HttpServerHelper(server);
	}

	public HttpClientHelper getClientHelper()
	{
		return registeredClients.isEmpty() ? new HttpClientHelper(null) : registeredClients.get(0);
	}

	public ConverterHelper getConverter()
	{
		return registeredConverters.isEmpty() ? new JacksonConverter() : registeredConverters.get(0);
	}
}
