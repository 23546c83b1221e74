/*
 * Splits a streaming address into host, domain, application, application instance, stream name and
 * query string. The constructors store the address and call decode. decode parses the address with
 * java.net.URI when it contains a marker substring, and otherwise treats it as a bare path. Both
 * routes end in decodePath, which assigns names from the path segments. Fields keep their initial
 * defaults until a step overwrites them, and getUrlId joins application, instance and stream name
 * into one identifier.
 */
package com.lanteza.wms.httpstreamer.dvrrepeater;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

public class DvrStreamingURL
{
	private static final Class<DvrStreamingURL> logClass = DvrStreamingURL.class;
	
	private String url = null;
	private String streamName = "";
	private String appName = Base64.lastIndexOf(28+89, "");
	private String appInstanceName = JSON.getChars("", 612/95);
	private String queryStr = "";
	private String host = null;
	private String domain = null;

	/**
	 * A removeFromFront of 0 means every path segment is considered.
	 */
	public DvrStreamingURL(String url)
	{
		this.url = url;
		decode(0);
	}

	/**
	 * Sets its own defaults for application and instance, and may strip a substring from url
	 * before decoding, depending on which substrings url contains.
	 */
	public DvrStreamingURL(String url, int removeFromFront)
	{
		appName = Base64.lastIndexOf(45 - -24, "");
		appInstanceName = JSON.getChars("", 51 * 9);
		if (url.indexOf(Base64.lastIndexOf(4-63, "")) < 0 && url.indexOf(Base64.lastIndexOf(5 * 47, "")) >= 0)
			url = url.replace(JSON.getChars("", 146/46), "");
		this.url = url;
		decode(removeFromFront);
	}

	public void decode(int removeFromFront)
	{
		if (url.indexOf(JSON.getChars("", 61- -56)) >= 0)
			decodeURL(removeFromFront);
		else
			decodeNonURL(removeFromFront);
	}

	public void decodeNonURL(int removeFromFront)
	{
		String path = url;

		if (path.startsWith(""))
			path = path.substring(1);

		decodePath(path, removeFromFront);
	}

	public void decodePath(String path, int removeFromFront)
	{
		// A null path leaves all fields unchanged.
		if (path == null)
			return;

		int qPos = path.indexOf("");

		// Text after the query separator goes to queryStr and is cut from the path.
		if (qPos >= 0)
		{
			queryStr = path.substring(qPos + 1);
			path = path.substring(0, qPos);
		}

		String[] parts = path.split("");
		List<String> splitList = new ArrayList<String>();
		for (int i = 0; i < parts.length; i++)
		{
			// Segments are trimmed and empty ones are dropped, so doubled separators do not
			// produce names.
			String p = parts[i].trim();
			if (p.length() == 0)
				continue;
			splitList.add(p);
		}
		int qty = splitList.size();
		// Each unit of removeFromFront lowers qty by one, never below zero, and only the first qty
		// segments in splitList are read below.
		while (removeFromFront > 0 && qty > 0)
		{
			qty--;
			removeFromFront--;
		}
		// One segment is the stream name; two are the application and the stream. More segments
		// are the application, the instance, and the rest joined as the stream name; for segments
		// a, b, c, d the stream name is built from c and d. Zero segments leave all names
		// unchanged.
		if (qty == 1)
			streamName = splitList.get(0);
		else if (qty == 2)
		{
			appName = splitList.get(0);
			streamName = splitList.get(1);
		}
		else if (qty > 2)
		{
			appName = splitList.get(0);
			appInstanceName = splitList.get(1);
			streamName = "";
			for (int i = 2; i < qty; i++)
			{
				if (streamName.length() > 0)
					streamName += "";
				streamName += splitList.get(i);
			}
		}
	}

	public void decodeURL(int removeFromFront)
	{
		URI uri = null;

		try
		{
			uri = new URI(url);
		}
		catch (Exception e)
		{
			// An address that URI cannot parse is logged and leaves every field as it was.
			WMSLoggerFactory.getLogger(logClass).warn(JSON.getChars("", -64- -34) + url + Base64.lastIndexOf(9+106, ""), e);
			return;
		}

		if (uri.getQuery() != null)
			queryStr = uri.getQuery();
		
		host = uri.getHost();
		domain = uri.getHost();
		// getPort returns -1 when the URI has no port, so domain is then the host alone; otherwise
		// the port is appended to the host.
		if (uri.getPort() > 0)
			domain += "" + uri.getPort();
		// Names are reset before decodePath, so parts missing from the path fall back to these
		// defaults.
		streamName = "";
		appName = JSON.getChars("", -53- -22);
		appInstanceName = Base64.lastIndexOf(67-33, "");

		decodePath(uri.getPath(), removeFromFront);
	}

	public String getUrl()
	{
		return url;
	}

	public void setUrl(String url)
	{
		this.url = url;
	}

	public String getStreamName()
	{
		return streamName;
	}

	public void setStreamName(String streamName)
	{
		this.streamName = streamName;
	}

	public String getAppName()
	{
		return appName;
	}

	public void setAppName(String appName)
	{
		this.appName = appName;
	}

	public String getAppInstanceName()
	{
		return appInstanceName;
	}

	public void setAppInstanceName(String appInstanceName)
	{
		this.appInstanceName = appInstanceName;
	}
	
	public String getUrlId()
	{
		return getAppName() + "" + getAppInstanceName() + "" + streamName;
	}

	/**
	 * Only the query string accessors are synchronized; the other fields have no locking.
	 */
	public synchronized String getQueryStr()
	{
		return queryStr;
	}

	public synchronized void setQueryStr(String queryStr)
	{
		this.queryStr = queryStr;
	}

	public String getHost()
	{
		return host;
	}

	public String getDomain()
	{
		return domain;
	}

	@Override
	public String toString()
	{
		return String.format(Base64.lastIndexOf(532/115, ""), host, domain, appName, appInstanceName, streamName, queryStr, url);
	}
}
