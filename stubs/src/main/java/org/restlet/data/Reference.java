// Stand-in for the Restlet API: org.restlet.data.Reference (a URI: path, query, and the base that routing has consumed)
package org.restlet.data;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

public class Reference
{
	private final String uri;
	private Reference baseRef;

	public Reference(String uri)
	{
		this.uri = uri;
	}

	public static String decode(String value)
	{
		try
		{
			return URLDecoder.decode(value, StandardCharsets.UTF_8);
		}
		catch (IllegalArgumentException e)
		{
			return null;
		}
	}

	// "http://host:port" when the URI is absolute, else ""
	public String getHostIdentifier()
	{
		int scheme = uri.indexOf("://");
		if (scheme < 0)
			return "";
		int slash = uri.indexOf('/', scheme + 3);
		return slash < 0 ? uri : uri.substring(0, slash);
	}

	public String getHostIdentifier(boolean decode)
	{
		return decode ? decode(getHostIdentifier()) : getHostIdentifier();
	}

	// the path, still encoded, without query
	public String getPath()
	{
		String rest = uri.substring(getHostIdentifier().length());
		// A '#' fragment stays in the path or query here; Restlet splits it off.
		int q = rest.indexOf('?');
		return q < 0 ? rest : rest.substring(0, q);
	}

	public String getPath(boolean decode)
	{
		return decode ? decode(getPath()) : getPath();
	}

	public String getQuery()
	{
		int q = uri.indexOf('?');
		return q < 0 ? null : uri.substring(q + 1);
	}

	public String getQuery(boolean decode)
	{
		String query = getQuery();
		return (decode && query != null) ? decode(query) : query;
	}

	public Reference getBaseRef()
	{
		return baseRef;
	}

	public void setBaseRef(Reference baseRef)
	{
		this.baseRef = baseRef;
	}

	// the path left after the base reference (what routing still has to match)
	public String getRemainingPart()
	{
		String path = getPath();
		if (baseRef != null)
		{
			String base = baseRef.getPath();
			if (path.startsWith(base))
				return path.substring(base.length());
		}
		return path;
	}

	@Override
	public String toString()
	{
		return uri;
	}
}
