// Stand-in for the Restlet API: org.restlet.ext.httpclient.HttpClientHelper (sends a call through the JDK's HttpURLConnection)
package org.restlet.ext.httpclient;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import org.restlet.Message;
import org.restlet.Request;
import org.restlet.Response;
import org.restlet.Restlet;
import org.restlet.data.ChallengeRequest;
import org.restlet.data.MediaType;
import org.restlet.data.Status;
import org.restlet.engine.header.Header;
import org.restlet.representation.Representation;
import org.restlet.representation.StringRepresentation;
import org.restlet.util.Series;

public class HttpClientHelper
{
	public HttpClientHelper(Restlet client)
	{
	}

	@SuppressWarnings("unchecked")
	public void handle(Request request, Response response)
	{
		try
		{
			HttpURLConnection conn = (HttpURLConnection)new URL(request.getResourceRef().toString()).openConnection();
			conn.setRequestMethod(request.getMethod().getName());
			// Always asks for any type; Restlet's connector builds Accept from the request's
			// client preferences.
			conn.setRequestProperty("Accept", "*/*");
			if (request.getChallengeResponse() != null)
			{
				String authorization = request.getChallengeResponse().toHeader(request);
				if (authorization != null)
					conn.setRequestProperty("Authorization", authorization);
			}
			Object extra = request.getAttributes().get(Message.ATTRIBUTE_HEADERS);
			if (extra instanceof Series)
			{
				for (Header h : (Series<Header>)extra)
					conn.addRequestProperty(h.getName(), h.getValue());
			}
			Representation entity = request.getEntity();
			if (entity != null)
			{
				conn.setDoOutput(true);
				if (entity.getMediaType() != null)
					conn.setRequestProperty("Content-Type", entity.getMediaType().getName() + "; charset=UTF-8");
				try (OutputStream out = conn.getOutputStream())
				{
					entity.write(out);
				}
			}
			int code = conn.getResponseCode();
			response.setStatus(Status.valueOf(code));
			// Only WWW-Authenticate is read back; Restlet's connector keeps every response header
			// in the response attributes.
			for (Map.Entry<String, List<String>> e : conn.getHeaderFields().entrySet())
			{
				if (!"WWW-Authenticate".equalsIgnoreCase(e.getKey()))
					continue;
				for (String c : e.getValue())
				{
					ChallengeRequest cr = ChallengeRequest.parse(c);
					if (cr != null)
						response.getChallengeRequests().add(cr);
				}
			}
			InputStream in = code >= 400 ? conn.getErrorStream() : conn.getInputStream();
			if (in != null)
			{
				ByteArrayOutputStream body = new ByteArrayOutputStream();
				in.transferTo(body);
				in.close();
				if (body.size() > 0)
				{
					String type = conn.getContentType();
					// The whole body is read and decoded as UTF-8 whatever its charset; Restlet's
					// connector streams it instead.
					response.setEntity(new StringRepresentation(body.toString(StandardCharsets.UTF_8), type == null ? MediaType.APPLICATION_OCTET_STREAM : MediaType.valueOf(type)));
				}
			}
		}
		catch (IOException e)
		{
			response.setStatus(new Status(1001));
			response.setEntity(new StringRepresentation(e.toString()));
		}
	}
}
