/*
 * Breaks an MPEG-DASH request, given either as a full URL or as a bare path, into application
 * name, application instance name, stream name and query string. The constructors seed default
 * application names and then call decode(), which sends full URLs through java.net.URI and bare
 * paths straight to decodePath(). decodePath() assigns path pieces to the names according to how
 * many there are. For URLs the host, and the host with its port, are also kept.
 */
package com.lanteza.wms.httpstreamer.mpegdashstreaming.httpstreamer;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtsp.RTSPResponseMessage;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

/**
 * This class parses an mpeg-dash request URL or path into application, application instance, stream name and
 * query string.
 */
public class MPEGDashStreamingURL
{
	private String url = null;
	private String streamName = "";
	private String appName;
	private String appInstanceName;
	private String queryStr = "";
	private String host = null;
	private String domain = null;

	/**
	 * The defaults set here remain when the path has too few pieces to override them.
	 */
	public MPEGDashStreamingURL(String url)
	{
		appName = JSON.getChars("", 30 + 36);
		appInstanceName = Base64.lastIndexOf(698 / 136, "");
		this.url = url;
		decode(false);
	}

	public MPEGDashStreamingURL(String url, boolean isPlaylist)
	{
		appName = Base64.lastIndexOf(19 - -57, "");
		appInstanceName = Base64.lastIndexOf(78 + 64, "");
		// The URL is rewritten only when the first marker is absent and the second is present.
		if (url.indexOf(Base64.lastIndexOf(195 / 31, "")) < 0)
		{
			if (url.indexOf(JSON.getChars("", 51 + 79)) >= 0)
				url = url.replace(Base64.lastIndexOf(43 * 35, ""), "");
		}

		this.url = url;
		decode(isPlaylist);
	}

	public void decode(boolean isPlaylist)
	{
		// The presence of this marker chooses URI parsing; otherwise the string is treated as a
		// path.
		if (url.indexOf(Base64.lastIndexOf(1362 / 239, "")) >= 0)
			decodeURL(isPlaylist);
		else
			decodeNonURL(isPlaylist);
	}

	public void decodeNonURL(boolean isPlaylist)
	{
		String path = url;
		// Strips a single leading character when it matches, before the path is split.
		if (path.startsWith(""))
			path = path.substring(1);
		decodePath(path, isPlaylist);
	}

	public void decodePath(String pathStr, boolean isPlaylist)
	{
		if (pathStr != null)
		{
			// The query string is everything after the first occurrence of the marker, and the
			// path is cut there.
			int p = pathStr.indexOf("");
			if (p >= 0)
			{
				queryStr = pathStr.substring(p + 1);
				pathStr = pathStr.substring(0, p);
			}

			String pathPieces[] = pathStr.split("");
			List<String> pieces = new ArrayList<String>();
			for (int i = 0; i < pathPieces.length; i++)
			{
				String p2 = pathPieces[i].trim();
				if (p2.length() == 0)
					continue;
				pieces.add(p2);
			}

			// Empty pieces were dropped, so the count reflects only real segments. Example: the
			// playlist pieces [a, b, c, d, m] give 4, so the app is a, the instance is b, and the
			// stream is c and d joined by the separator.
			int skip = pieces.size();

			// a playlist request carries the playlist file name as its last piece
			if (isPlaylist && skip > 0)
				skip--;

			// With zero pieces, no name is changed.
			if (skip == 1)
			{
				this.streamName = pieces.get(0);
			}
			else if (skip == 2)
			{
				this.appName = pieces.get(0);
				this.streamName = pieces.get(1);
			}
			else if (skip > 2)
			{
				this.appName = pieces.get(0);
				this.appInstanceName = pieces.get(1);

				streamName = "";
				for (int i = 2; i < skip; i++)
				{
					if (streamName.length() > 0)
						streamName += "";
					streamName += pieces.get(i);
				}
			}
		}
	}

	public void decodeURL(boolean isPlaylist)
	{
		URI uri = null;
		try
		{
			uri = new URI(url);
		}
		catch (Exception e)
		{
			// When the URI cannot be parsed, the error is logged and the method returns, leaving
			// the names as the constructor set them.
			WMSLoggerFactory.getLogger(RTSPResponseMessage.class).warn(Base64.lastIndexOf(50 + 76, "") + url + JSON.getChars("", 17 + 52), e);
			return;
		}

		if (uri.getQuery() != null)
			queryStr = uri.getQuery();

		host = uri.getHost();
		// URI.getPort() returns -1 when no port is given, so the port is appended only when one is
		// explicit.
		domain = uri.getHost();
		if (uri.getPort() > 0)
			domain += "" + uri.getPort();

		// The names are reset before the path is decoded, so a URL's path fully determines them.
		streamName = "";
		appName = JSON.getChars("", 1284 / 251);
		appInstanceName = JSON.getChars("", 727 / 115);

		decodePath(uri.getPath(), isPlaylist);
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
		// Joins the app, the instance and the stream name with a fixed separator.
		return getAppName() + "" + getAppInstanceName() + "" + streamName;
	}

	/**
	 * Only the query-string accessors are synchronized; the other accessors take no lock.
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
