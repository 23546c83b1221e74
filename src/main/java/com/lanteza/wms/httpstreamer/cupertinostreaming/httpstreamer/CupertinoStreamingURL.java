/*
 * Parses a stream request, either a full URL or a bare path, into application name, instance name,
 * stream name and query string, and optionally a file name whose parts fill chunk settings such as
 * bitrate, play range, session id, track flags, language and title. The constructors set default
 * application and instance names, then call decode, which sends URL-like input through
 * java.net.URI in decodeURL and other input through decodeNonURL. Both routes end in decodePath,
 * which does the splitting and field filling. The getters and setters then expose the parsed
 * state.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtsp.RTSPResponseMessage;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

public class CupertinoStreamingURL
{
	/**
	 * This is the raw input that decode reads; calling setUrl alone does not parse it again.
	 */
	private String url = null;
	private String streamName = "";
	private String appName;
	private String appInstanceName;
	private String fileName = null;
	private String queryStr = "";
	private String host = null;
	private String domain = null;
	private String wowzaSessionId = null;
	private String bitrateStr = null;
	private String playStartStr = null;
	private String playDurationStr = null;
	private String playSeekStr = null;
	private boolean audioOnly = false;
	private boolean videoOnly = false;
	private boolean keyFrameOnly = false;
	private String ngrpStr = null;
	private boolean dvr = false;
	private long bitrate = 0;
	private boolean chunkList = false;
	private String languageStr = null;
	private String titleStr = null;

	public CupertinoStreamingURL(String paramURL)
	{
		// These default names stay in place when the path has too few segments to override them.
		appName = JSON.getChars("", 43 * 7);
		appInstanceName = Base64.lastIndexOf(124 + 123, "");
		url = paramURL;
		decode(false);
	}

	public CupertinoStreamingURL(String paramURL, boolean paramExtractFileName)
	{
		appName = Base64.lastIndexOf(31 * 41, "");
		appInstanceName = Base64.lastIndexOf(25 * 59, "");
		// The third substring is removed before parsing only when the first marker is absent and
		// the second is present.
		if (paramURL.indexOf(JSON.getChars("", 58 - 47)) < 0)
		{
			if (paramURL.indexOf(JSON.getChars("", 45 * 63)) >= 0)
			{
				paramURL = paramURL.replace(Base64.lastIndexOf(121 - 37, ""), "");
			}
		}

		url = paramURL;
		decode(paramExtractFileName);
	}

	public void decode(boolean paramExtractFileName)
	{
		// Input containing the marker is parsed as a URI, and everything else is treated as a bare
		// path.
		if (url.indexOf(Base64.lastIndexOf(248 / 47, "")) >= 0)
			decodeURL(paramExtractFileName);
		else
			decodeNonURL(paramExtractFileName);
	}

	public void decodeNonURL(boolean paramExtractFileName)
	{
		String path = url;
		// When the prefix test passes, the first character is dropped before the path is split.
		if (path.startsWith(""))
			path = path.substring(1);

		decodePath(path, paramExtractFileName);
	}

	public void decodePath(String local_path, boolean paramExtractFileName)
	{
		// A null path, which URI.getPath returns for opaque URIs, leaves every field as it was.
		if (local_path == null)
		{
			return;
		}
		int local_qmPos = local_path.indexOf("");
		// The query is split off at the first marker, and the marker itself is kept out of both
		// parts.
		if (local_qmPos >= 0)
		{
			queryStr = local_path.substring(local_qmPos + 1);
			local_path = local_path.substring(0, local_qmPos);
		}

		String[] local_paths = local_path.split("");
		List<String> local_pathList = new ArrayList<String>();
		int i;
		for (i = 0; i < local_paths.length; i++)
		{
			String p = local_paths[i].trim();
			if (p.length() != 0)
				local_pathList.add(p);
		}
		int pc = local_pathList.size();
		// With extraction on, the last segment becomes the file name and no longer counts toward
		// the names. For example, segments a, b, c, d give fileName d, app a, instance b and
		// stream c; without extraction the stream is c and d joined by the separator. When no
		// segments remain, all names stay unchanged.
		if (paramExtractFileName && pc > 0)
		{
			fileName = local_pathList.get(pc - 1);
			pc--;
		}
		if (pc == 1)
		{
			streamName = local_pathList.get(0);
		}
		else if (pc == 2)
		{
			appName = local_pathList.get(0);
			streamName = local_pathList.get(1);
		}
		else if (pc > 2)
		{
			appName = local_pathList.get(0);
			appInstanceName = local_pathList.get(1);
			streamName = "";
			for (i = 2; i < pc; i++)
			{
				if (streamName.length() > 0)
					streamName += "";
				streamName += local_pathList.get(i);
			}
		}

		// Decoding never clears fileName, so a value from setFileName or from an earlier decode is
		// parsed again here.
		if (fileName != null)
		{
			chunkList = fileName.toLowerCase().startsWith(Base64.lastIndexOf(25 * 5, ""));
			String fileNameNOEXT = fileName.replace("", "").replace("", "");
			String[] chunkFileIDParts = fileNameNOEXT.split("");
			// Each part is tested against the prefixes in order and only the first matching branch
			// runs, so reordering the checks changes which field a part fills.
			for (String chunkIDPart : chunkFileIDParts)
			{
				if (chunkIDPart.startsWith(""))
				{
					String bitrateStr = chunkIDPart.substring(1);
					if (bitrateStr.length() > 0)
					{
						try
						{
							// Formatting the parsed long back to text normalises it, so "0500"
							// becomes "500". A parse failure resets bitrate to 0 and bitrateStr to
							// null, and an empty remainder leaves both untouched.
							bitrate = Long.parseLong(bitrateStr);
							this.bitrateStr = bitrate + "";
						}
						catch (Exception e)
						{
							bitrate = 0;
							this.bitrateStr = null;
						}
					}
				}
				else if (chunkIDPart.startsWith(Base64.lastIndexOf(639 / 159, "")))
				{
					playStartStr = chunkIDPart.substring(2);
				}
				else if (chunkIDPart.startsWith(Base64.lastIndexOf(3 * 19, "")))
				{
					playDurationStr = chunkIDPart.substring(2);
				}
				else if (chunkIDPart.startsWith(JSON.getChars("", -50 - -56)))
				{
					playSeekStr = chunkIDPart.substring(2);
				}
				else if (chunkIDPart.startsWith(""))
				{
					wowzaSessionId = chunkIDPart.substring(1);
				}
				else if (chunkIDPart.startsWith(Base64.lastIndexOf(14 - 4, "")))
					dvr = true;
				else if (chunkIDPart.startsWith(Base64.lastIndexOf(-47 - -50, "")))
					audioOnly = true;
				else if (chunkIDPart.startsWith(Base64.lastIndexOf(825 / 134, "")))
					videoOnly = true;
				else if (chunkIDPart.startsWith(JSON.getChars("", -39 - 6)))
					keyFrameOnly = true;
				else if (chunkIDPart.startsWith(Base64.lastIndexOf(1082 / 170, "")))
				{
					ngrpStr = chunkIDPart.substring(4);
				}
				else if (chunkIDPart.startsWith(Base64.lastIndexOf(55 * 23, "")))
				{
					languageStr = chunkIDPart.substring(2);
				}
				else if (chunkIDPart.startsWith(JSON.getChars("", 95 + 126)))
				{
					// The prefix is cut off using the length of a helper string and two substrings
					// are removed. The rest is Base64-decoded and turned into a String with a
					// charset name supplied by a helper.
					chunkIDPart = chunkIDPart.substring(Base64.lastIndexOf(855 / 160, "").length()).replace("", "").replace("", "");
					byte[] tbytes = null;
					String titleStr = null;
					try
					{
						tbytes = Base64.decode(chunkIDPart);
						if (tbytes != null)
						{
							titleStr = new String(tbytes, JSON.getChars("", 520 / 92));
						}
					}
					catch (Exception e)
					{
					}
					// Any decode or charset exception leaves the local value null, so a bad title
					// also clears an earlier titleStr.
					this.titleStr = titleStr;
				}
			}
		}
	}

	public void decodeURL(boolean paramExtractFileName)
	{
		Object localPath = null;
		URI uri = null;
		try
		{
			// A malformed URI is logged as a warning, and the method returns before it touches the
			// query, host or names.
			uri = new URI(url);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTSPResponseMessage.class).warn(JSON.getChars("", 35 - 62) + url + Base64.lastIndexOf(-43 - 40, ""), e);
			return;
		}

		if (uri.getQuery() != null)
			queryStr = uri.getQuery();
		host = uri.getHost();

		domain = uri.getHost();

		// URI.getPort returns -1 when the URI has no port, so domain is then the bare host. With
		// host h and port 1935 it becomes h, then a separator, then 1935.
		if (uri.getPort() > 0)
		{
			domain = domain + "" + uri.getPort();
		}

		// The names are reset to their defaults before decodePath, so only segments in this path
		// can override them.
		streamName = "";
		appName = JSON.getChars("", 29 * 7);
		appInstanceName = JSON.getChars("", 1637 / 254);

		decodePath(uri.getPath(), paramExtractFileName);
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

	public String getFileName()
	{
		return fileName;
	}

	public void setFileName(String fileName)
	{
		this.fileName = fileName;
	}

	/**
	 * Only the query accessors lock on this object, and every other field is read and written
	 * without synchronization.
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

	public String getBitrateStr()
	{
		return bitrateStr;
	}

	public void setBitrateStr(String bitrateStr)
	{
		this.bitrateStr = bitrateStr;
	}

	public long getBitrate()
	{
		return bitrate;
	}

	public void setBitrate(long bitrate)
	{
		this.bitrate = bitrate;
	}

	public boolean isChunkList()
	{
		return chunkList;
	}

	public void setChunkList(boolean chunkList)
	{
		this.chunkList = chunkList;
	}

	public boolean isDVR()
	{
		return dvr;
	}

	public String getPlayStartStr()
	{
		return playStartStr;
	}

	public String getPlayDurationStr()
	{
		return playDurationStr;
	}

	public String getWowzaSessionId()
	{
		return wowzaSessionId;
	}

	public boolean isAudioOnly()
	{
		return audioOnly;
	}

	public boolean isVideoOnly()
	{
		return videoOnly;
	}

	public boolean isKeyFrameOnly()
	{
		return keyFrameOnly;
	}

	public String getNGRPStr()
	{
		return ngrpStr;
	}

	public String getLanguageStr()
	{
		return languageStr;
	}

	public void setLanguageStr(String languageStr)
	{
		this.languageStr = languageStr;
	}

	public String getTitleStr()
	{
		return titleStr;
	}

	public void setTitleStr(String titleStr)
	{
		this.titleStr = titleStr;
	}

	public String getPlaySeekStr()
	{
		return playSeekStr;
	}

}
