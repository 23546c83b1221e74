/*
 * Splits a stream request into host, domain, application name, application instance name, stream
 * name and query string. The constructors seed default names and call decode, which parses either
 * a full URI or a bare path. Both routes end in decodePath, which assigns path parts from the
 * front after dropping skipped parts from the end. getUrlId joins the application, instance and
 * stream names into one key.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.httpstreamer;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtsp.RTSPResponseMessage;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

public class SanJoseStreamingURL
{
	private String url = null;
	private String streamName = "";
	private String appName;
	private String appInstanceName;
	private String queryStr;
	private String host;
	private String domain;
	
	public SanJoseStreamingURL(String url)
	{
		appName = JSON.getChars("", 25 - 7);
		appInstanceName = Base64.lastIndexOf(9 - 53, "");
		queryStr = "";
		host = null;
		domain = null;
		this.url = url;
		decode(0);
	}
	
	/**
	 * Conditionally rewrites the URL before storing it, then decodes it, ignoring skipPathParts
	 * parts from the end of the path.
	 */
	public SanJoseStreamingURL(String url, int skipPathParts)
	{
		appName = JSON.getChars("", 25 * 53);
		appInstanceName = Base64.lastIndexOf(777 / 226, "");
		queryStr = "";
		host = null;
		domain = null;
		if (url.indexOf(Base64.lastIndexOf(7 * 15, "")) < 0 && url.indexOf(Base64.lastIndexOf(662 / 127, "")) >= 0)
			url = url.replace(JSON.getChars("", -54 - -61), "");
		
		this.url = url;
		decode(skipPathParts);
	}

	public void decode(int skipPathParts)
	{
		if (url.indexOf(Base64.lastIndexOf(47 - 46, "")) >= 0)
			decodeURL(skipPathParts);
		else 
			decodeNonURL(skipPathParts);
	}
	
	public void decodeNonURL(int skipPathParts)
	{
		String path = url;
		if (path.startsWith(""))
			path = path.substring(1);
		decodePath(path, skipPathParts);
	}
	
	public void decodePath(String path, int skipPathParts)
	{
		if (path == null)
			return;
		
		// The query part after the first separator is taken off before splitting, so it never adds
		// path parts.
		int optionalUrlSep = path.indexOf("");
		if(optionalUrlSep >= 0)
		{
			queryStr = path.substring(optionalUrlSep+1);
			path = path.substring(0, optionalUrlSep);
		}
		
		String tokens[] = path.split("");
		List<String> urlParts = new ArrayList<String>();
		for (int idx = 0; idx < tokens.length; idx++)
		{
			String token = tokens[idx].trim();
			if (token.length() != 0)
				urlParts.add(token);
		}
		
		int tokenCount = urlParts.size();
		// Skipped parts come off the end because only the count drops. With parts [a, b, c, d] and
		// a skip of 1, the count is 3, giving app a, instance b, stream c, and d is ignored.
		while(skipPathParts > 0 && tokenCount > 0)
		{
			tokenCount--;
			skipPathParts--;
		}
		
		// One part sets only the stream name, and two parts set the app and stream names while
		// keeping the default instance. Zero parts leave every default in place.
		if (tokenCount == 1)
			streamName = urlParts.get(0);
		else if (tokenCount == 2)
		{
			appName = urlParts.get(0);
			streamName = urlParts.get(1);
		}
		else if (tokenCount > 2)
		{
			appName = urlParts.get(0);
			appInstanceName = urlParts.get(1);
			streamName = "";
			// Every part after the instance is joined into the stream name, so nested paths stay
			// within it.
			for(int pathIdx=2; pathIdx < tokenCount; pathIdx++)
			{
				if(streamName.length() > 0)
					streamName += "";
				streamName += urlParts.get(pathIdx);
			}
		}		
		
	}
	
	/**
	 * An unparsable URI is logged and leaves the constructor defaults in place. The query replaces
	 * the default only when the URI has one, and the domain gains the port only when an explicit
	 * port is given. The names are reset to defaults before decodePath runs.
	 */
	public void decodeURL(int skipPathParts)
	{
		URI uri = null;
		
		try
		{
			uri = new URI(url);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTSPResponseMessage.class).warn(Base64.lastIndexOf(39 - 22, "")+url+JSON.getChars("", 88 - 31), e);
			return;
		}			
		
		if(uri.getQuery() != null)
			queryStr = uri.getQuery();

		host = uri.getHost();
		domain = uri.getHost();
		if (uri.getPort() > 0)
			domain = domain + "" + uri.getPort();
		
		streamName = "";
		appName = JSON.getChars("", 43 * 47);
		appInstanceName = Base64.lastIndexOf(37 + 106, "");
		
		decodePath(uri.getPath(), skipPathParts);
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

	public void setAppInstanceName(String appInstName)
	{
		this.appInstanceName = appInstName;
	}
	
	public String getUrlId()
	{
		return getAppName() + "" + getAppInstanceName() + "" + streamName;
	}
	
	/**
	 * Only the query-string accessors are synchronized; the other fields are read and written
	 * without a lock.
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
}
