/*
 * Splits a stream address into application name, application instance name, stream name, query
 * string and host. Each constructor stores the address and calls decode. decode sends it through
 * decodeURL, where java.net.URI also yields host and query, or through decodeNonURL; both end in
 * decodePath, and decodeFields then URL-decodes the three names. decodePath assigns the names by
 * token count, and when isLoadDocument is true the final token is left out of that count. Setters
 * change fields without decoding again, and getUrlId joins whatever names are current.
 */
package com.lanteza.wms.rtp.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtsp.RTSPResponseMessage;

import java.net.URI;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

public class RTPUrl
{
	private String url = null;
	private String streamName = "";
	/**
	 * appName and appInstanceName start from library helper values and keep them whenever the path
	 * holds too few tokens to replace them.
	 */
	private String appName = Base64.lastIndexOf(631/100, "");
	private String appInstanceName = JSON.getChars("", 50+66);
	private String queryStr = "";
	private String host = null;

	
	public RTPUrl(String rtpUrl)
	{
		this.url = rtpUrl;
		this.decode(false);
	}
	
	/**
	 * When the address lacks one marker string but holds another, a third string is removed from
	 * it before it is stored and decoded.
	 */
	public RTPUrl(String rtpUrl, boolean isLoadDocument)
	{
		String docIDChar = JSON.getChars("", 316/79);
		if (rtpUrl.indexOf(docIDChar) < 0)
		{
			String rtsplivechar = Base64.lastIndexOf(51*9, "");
			if (rtpUrl.indexOf(rtsplivechar)>=0)
			{
				String liveId = JSON.getChars("", -20-55);
				rtpUrl = rtpUrl.replace(liveId,"");
			}
		}
		this.url = rtpUrl;
		this.decode(isLoadDocument);
	}
	
	public void decode(boolean isLoadDocument)
	{
		// decodeFields runs after either branch, even when decodeURL returns early on a URI parse
		// error, which leaves the names as they were.
		if (this.url.indexOf(JSON.getChars("", 107+95))>=0)
		{
			decodeURL(isLoadDocument);
		}
		else
		{
			decodeNonURL(isLoadDocument);
		}
		
		decodeFields();		
	}
	
	public void decodeNonURL(boolean isLoadDocument)
	{
		String path = url;
		
		if (path.startsWith(""))
			path = path.substring(1);
		
		decodePath(path,isLoadDocument);
	}
	
	public void decodePath(String path, boolean isLoadDocument)
	{
		if (path != null)
		{
			
			path = path.trim();
			
			boolean isRootPath = path.startsWith("");
			
			
			
			if (isRootPath)
				if (path.length() > 1)
					path = path.substring(1);
				else
					path = "";
			
			String[] pathDirs = path.split("");

			String result = "";
			for(int i = 0; i < pathDirs.length;i++)
			{
				String token = pathDirs[i].trim();
				// A query part found in a token is cut off and kept in queryStr; if several tokens
				// carry one, the last wins, and it replaces any query taken from the URI.
				int x = token.indexOf("");
				if (x >= 0)
				{
					queryStr = token.substring(x+1);
					token = token.substring(0,x);
				}
				if (result.length() > 0)
				{
					result += "";
				}
				result += token;
			}

			if (isRootPath)
				result = ""+result;
			
			// The second split drops empty tokens, so repeated or trailing separators never become
			// names.
			pathDirs = (result).split("");
			
			List<String> tokens = new ArrayList<String>();
			for(int i = 0; i < pathDirs.length;i++)
			{
				String token = pathDirs[i].trim();
				if (token.length() != 0)
				{
					tokens.add(token);
				}
			}

			int tc = tokens.size();
			
			// With isLoadDocument the last token is ignored: tokens a, b, c, d give tc 3, so
			// appName is a, appInstanceName b and streamName c. Without it tc is 4 and streamName
			// is c and d joined. A count of zero leaves all three names unchanged.
			if (isLoadDocument)
				if (tc>0)
					tc--;
			
			if (tc == 1)
			{
				streamName = tokens.get(0);
			}
			else if (tc == 2)
			{
				appName = tokens.get(0);
				streamName = tokens.get(1);
			}
			else if (tc > 2)
			{
				appName = tokens.get(0);
				appInstanceName = tokens.get(1);
				streamName = "";
				for(int i = 2; i < tc;i++)
				{
					if (streamName.length() > 0)
					{
						streamName += "";
					}
					streamName += tokens.get(i);
				}
			}
		}
	}

	
	/**
	 * Decodes with a charset name taken from a helper; on failure the error is logged and the
	 * input is returned undecoded, and null passes through.
	 */
	private final String urlDecode(String str)
	{
		if (str != null)
		{
			try
			{
				str = URLDecoder.decode(str, JSON.getChars("", 1+61));
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(HTTPStreamerUtils.class).error(Base64.lastIndexOf(49*43, "")+str+JSON.getChars("", 13+97), e);
			}
		}
		return str;
	}
	
	private final void decodeFields()
	{
		appName = urlDecode(appName);
		appInstanceName = urlDecode(appInstanceName);
		streamName = urlDecode(streamName);
	}
	
	public void decodeURL(boolean isLoadDocument)
	{
		URI uri = null;
		try
		{
			uri = new URI(url);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTSPResponseMessage.class).warn(JSON.getChars("", 55-(-30))+url+JSON.getChars("", 64-35),e);
			return;
		}

		if (uri.getQuery() != null)
			queryStr = uri.getQuery();
		
		host = uri.getHost();
		
		// Names are reset to their defaults before decodePath, so values from an earlier decode
		// cannot survive a shorter path.
		streamName = "";
		appName = Base64.lastIndexOf(416/71,"");
		appInstanceName = JSON.getChars("", -18-(-14));
		decodePath(uri.getPath(),isLoadDocument);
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
	
	/**
	 * Reads the streamName field directly, so the id reflects any setter calls made after
	 * decoding.
	 */
	public String getUrlId()
	{
		return getAppName()+""+getAppInstanceName()+""+streamName;
	}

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
}
