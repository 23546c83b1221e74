// Stand-in for the Restlet API: org.restlet.ext.simple.HttpServerHelper (serves a Server's calls through the JDK's com.sun.net.httpserver)
package org.restlet.ext.simple;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.apache.log4j.Logger;
import org.restlet.Message;
import org.restlet.Request;
import org.restlet.Response;
import org.restlet.Server;
import org.restlet.data.ChallengeRequest;
import org.restlet.data.ChallengeResponse;
import org.restlet.data.MediaType;
import org.restlet.data.Method;
import org.restlet.data.Protocol;
import org.restlet.data.Status;
import org.restlet.engine.header.Header;
import org.restlet.representation.Representation;
import org.restlet.representation.StringRepresentation;
import org.restlet.util.Series;

public class HttpServerHelper
{
	private final Server server;
	private HttpServer httpServer;
	private ExecutorService executor;

	public HttpServerHelper(Server server)
	{
		this.server = server;
	}

	public Protocol getProtocol()
	{
		return Protocol.HTTP;
	}

	public Server getServer()
	{
		return server;
	}

	public int getActualPort()
	{
		return httpServer == null ? -1 : httpServer.getAddress().getPort();
	}

	protected HttpServer createServer(InetSocketAddress address) throws Exception
	{
		return HttpServer.create(address, 0);
	}

	public void start() throws Exception
	{
		InetSocketAddress address = server.getAddress() == null ? new InetSocketAddress(server.getPort()) : new InetSocketAddress(server.getAddress(), server.getPort());
		httpServer = createServer(address);
		httpServer.createContext("/", this::handle);
		executor = Executors.newCachedThreadPool();
		httpServer.setExecutor(executor);
		httpServer.start();
	}

	public void stop()
	{
		if (httpServer != null)
			httpServer.stop(0);
		if (executor != null)
			executor.shutdown();
		httpServer = null;
	}

	private void handle(HttpExchange exchange) throws IOException
	{
		try
		{
			Request request = toRequest(exchange);
			Response response = new Response(request);
			try
			{
				server.handle(request, response);
			}
			catch (RuntimeException e)
			{
				Logger.getLogger(HttpServerHelper.class).warn("REST call failed: " + request.getResourceRef(), e);
				response.setStatus(Status.SERVER_ERROR_INTERNAL);
				response.setEntity(null);
			}
			send(exchange, request, response);
		}
		finally
		{
			exchange.close();
		}
	}

	private Request toRequest(HttpExchange exchange) throws IOException
	{
		String host = exchange.getRequestHeaders().getFirst("Host");
		if (host == null)
			host = exchange.getLocalAddress().getHostString() + ":" + exchange.getLocalAddress().getPort();
		String uri = getProtocol().getSchemeName() + "://" + host + exchange.getRequestURI().getRawPath();
		if (exchange.getRequestURI().getRawQuery() != null)
			uri += "?" + exchange.getRequestURI().getRawQuery();
		Request request = new Request(Method.valueOf(exchange.getRequestMethod()), uri);

		Series<Header> headers = new Series<Header>(Header.class);
		for (Map.Entry<String, List<String>> e : exchange.getRequestHeaders().entrySet())
		{
			for (String value : e.getValue())
				headers.add(e.getKey(), value);
		}
		request.getAttributes().put(Message.ATTRIBUTE_HEADERS, headers);

		request.getClientInfo().setAddress(exchange.getRemoteAddress().getAddress().getHostAddress());
		request.getClientInfo().setAgent(headers.getFirstValue("User-Agent"));
		request.getClientInfo().setAccept(headers.getFirstValue("Accept"));
		String authorization = headers.getFirstValue("Authorization");
		if (authorization != null)
			request.setChallengeResponse(ChallengeResponse.parse(authorization));

		InputStream in = exchange.getRequestBody();
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		in.transferTo(body);
		if (body.size() > 0)
		{
			String contentType = headers.getFirstValue("Content-Type");
			// This stub reads the whole body and decodes it as UTF-8 text, whatever charset the
			// Content-Type header names; Restlet instead hands the entity on as a stream of the
			// raw bytes.
			request.setEntity(new StringRepresentation(body.toString(StandardCharsets.UTF_8), contentType == null ? MediaType.APPLICATION_OCTET_STREAM : MediaType.valueOf(contentType)));
		}
		return request;
	}

	@SuppressWarnings("unchecked")
	private void send(HttpExchange exchange, Request request, Response response) throws IOException
	{
		Object extra = response.getAttributes().get(Message.ATTRIBUTE_HEADERS);
		if (extra instanceof Series)
		{
			for (Header h : (Series<Header>)extra)
				exchange.getResponseHeaders().add(h.getName(), h.getValue());
		}
		for (ChallengeRequest cr : response.getChallengeRequests())
			exchange.getResponseHeaders().add("WWW-Authenticate", cr.toHeader());

		byte[] body = null;
		Representation entity = response.getEntity();
		if (entity != null)
		{
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			entity.write(out);
			body = out.toByteArray();
			// Every entity goes out marked charset=UTF-8 in this stub, while Restlet declares the
			// entity's own character set.
			if (entity.getMediaType() != null)
				exchange.getResponseHeaders().set("Content-Type", entity.getMediaType().getName() + "; charset=UTF-8");
		}
		int code = response.getStatus().getCode();
		boolean noBody = body == null || body.length == 0 || code == 204 || request.getMethod() == Method.HEAD;
		exchange.sendResponseHeaders(code, noBody ? -1 : body.length);
		if (!noBody)
		{
			OutputStream os = exchange.getResponseBody();
			os.write(body);
			os.close();
		}
	}
}
