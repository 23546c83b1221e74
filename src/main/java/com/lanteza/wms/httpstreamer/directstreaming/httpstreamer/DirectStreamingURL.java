package com.lanteza.wms.httpstreamer.directstreaming.httpstreamer;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtsp.RTSPResponseMessage;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

/**
 * The Class DirectStreamingURL.
 */
public class DirectStreamingURL
{

	/** The url. */
	private String url = null;
	
	/** The stream name. */
	private String streamName = "";
	
	/** The app name. */
	private String appName;
	
	/** The app instance name. */
	private String appInstanceName;
	
	/** The query str. */
	private String queryStr = "";
	
	/** The host. */
	private String host = null;
	
	/** The domain. */
	private String domain = null;
	
	/**
	 * Instantiates a new DirectStreamingURL.
	 *
	 * @param inUrl the url
	 */
	
	public DirectStreamingURL(String inUrl)
	{
		appName = Base64.lastIndexOf(276 / 56, "");
		appInstanceName = JSON.getChars("", 907 / 252);
		this.url = inUrl;
		decode(false);
	}

	public DirectStreamingURL(String inUrl, boolean chkInnfileFile)
	{
		appName = Base64.lastIndexOf(43 * 53, "");
		appInstanceName = JSON.getChars("", 43 * 59);
    	if (inUrl.indexOf(Base64.lastIndexOf(3 * 39, "")) < 0)
    	{
	    	if (inUrl.indexOf(JSON.getChars("", 813 / 203)) >= 0)
	    		inUrl = inUrl.replace(JSON.getChars("", -40 - -31), "");
    	}

		this.url = inUrl;
		decode(chkInnfileFile);
	}
	
	public void decode(boolean chkInnfileFile)
	{
		if (url.indexOf(Base64.lastIndexOf(655 / 185, "")) >= 0)
			decodeURL(chkInnfileFile);
		else
			decodeNonURL(chkInnfileFile);
	}
	
	public void decodeNonURL(boolean chkInnfileFile)
	{
		String path = this.url;
		if (path.startsWith(""))
			path = path.substring(1);
		decodePath(path, chkInnfileFile);
	}
	
	public void decodePath(String pathStr, boolean chkInnfileFile)
	{
		if (pathStr != null)
		{
			int qm = pathStr.indexOf("");
			if (qm >= 0)
			{
				queryStr = pathStr.substring(qm+1);
				pathStr = pathStr.substring(0, qm);
			}
			
			String[] parts = pathStr.split("");
			List<String> fileParts = new ArrayList<String>();
			for(int i=0; i<parts.length; i++)
			{
				String ppart = parts[i].trim();
				if (ppart.length() == 0)
					continue;
				fileParts.add(ppart);
			}
			
			int fileParts_size = fileParts.size();
			if (chkInnfileFile && fileParts_size > 0)
				fileParts_size--;
			
			if (fileParts_size == 1)
			{
				streamName = (String)fileParts.get(0);
			}
			else if (fileParts_size == 2)
			{
				appName = (String)fileParts.get(0);
				streamName = (String)fileParts.get(1);
			}
			else if (fileParts_size > 2)
			{
				appName = (String)fileParts.get(0);
				appInstanceName = (String)fileParts.get(1);
				streamName = "";
				for(int i=2; i<fileParts_size; i++)
				{
					if (streamName.length() > 0)
						streamName += "";
					streamName += (String)fileParts.get(i);
				}
			}
		}
		
	}


	/**
	 * Decode URL.
	 *
	 * @param chkInnfileFile true to leave the last path part out of the stream name
	 */
	public void decodeURL(boolean chkInnfileFile)
	{
		URI uri = null;
		try 
		{
			uri = new URI(url);
		}
		catch (Exception e) 
		{
			WMSLoggerFactory.getLogger(RTSPResponseMessage.class).warn(Base64.lastIndexOf(-40 - -21, "")+url+Base64.lastIndexOf(15 + 30, ""), e);
			return;
		}
		
		if (uri.getQuery() != null)
			queryStr = uri.getQuery();
		
		host = uri.getHost();
		domain = uri.getHost();
		if (uri.getPort() > 0)
			domain += ""+uri.getPort();

		streamName = "";
		appName = Base64.lastIndexOf(35 * 27, "");
		appInstanceName = JSON.getChars("", 21 - -38);
		
		decodePath(uri.getPath(), chkInnfileFile);
	}

	/**
	 * Gets the url.
	 *
	 * @return the url
	 */
	public String getUrl() 
	{
		return url;
	}

	/**
	 * Sets the url.
	 *
	 * @param url the new url
	 */
	public void setUrl(String url) 
	{
		this.url = url;
	}

	/**
	 * Gets the stream name.
	 *
	 * @return the stream name
	 */
	public String getStreamName() 
	{
		return streamName;
	}

	/**
	 * Sets the stream name.
	 *
	 * @param streamName the new stream name
	 */
	public void setStreamName(String streamName) 
	{
		this.streamName = streamName;
	}

	/**
	 * Gets the app name.
	 *
	 * @return the app name
	 */
	public String getAppName() 
	{
		return appName;
	}

	/**
	 * Sets the app name.
	 *
	 * @param appName the new app name
	 */
	public void setAppName(String appName) 
	{
		this.appName = appName;
	}

	/**
	 * Gets the app instance name.
	 *
	 * @return the app instance name
	 */
	public String getAppInstanceName() 
	{
		return appInstanceName;
	}

	/**
	 * Sets the app instance name.
	 *
	 * @param appInstanceName the new app instance name
	 */
	public void setAppInstanceName(String appInstanceName) 
	{
		this.appInstanceName = appInstanceName;
	}

	/**
	 * Gets the url id.
	 *
	 * @return the url id
	 */
	public String getUrlId()
	{
		return getAppName()+""+getAppInstanceName()+""+streamName;
	}

	/**
	 * Gets the query str.
	 *
	 * @return the query str
	 */
	synchronized public String getQueryStr() 
	{
		return queryStr;
	}

	/**
	 * Sets the query str.
	 *
	 * @param queryStr the new query str
	 */
	synchronized public void setQueryStr(String queryStr) 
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
