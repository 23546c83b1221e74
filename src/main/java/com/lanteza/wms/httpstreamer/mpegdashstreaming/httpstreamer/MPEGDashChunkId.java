/*
 * Represents the values carried in an MPEG-DASH manifest or chunk file name. parseFilename()
 * splits a request file name into tokens and fills matching fields by prefix, then derives the
 * MIME type from the chunk format and type and fills in manifest defaults. toManifestString() and
 * toChunkString() write a subset of the fields back out as delimited strings for later requests to
 * carry. The getters expose the parsed values, and -1 in a numeric field means the value was not
 * present.
 */
package com.lanteza.wms.httpstreamer.mpegdashstreaming.httpstreamer;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.util.MPEGDashUtils;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;

/**
 * This class defines the structure of the mpeg-dash chunks. It is used to parse information from HTTP requests and
 * to pass information from the playlist file to the media chunks in subsequent requests.
 */
public class MPEGDashChunkId
{
	private String sessionId = "";
	private long bitrate = 0;
	private long playStart = 0;
	private long playDuration = 0;
	private long playSeek = 0;
	private String vodTranscodeNGRP = null;
	private String queryStr = null;
	/**
	 * The format, type, chunk number, start timecode, manifest profile, manifest id and
	 * representation fields start at -1 to mark them as absent from the name.
	 */
	private int chunkFormat = -1;
	private int chunkType = -1;
	private boolean isInit = false;
	private long chunkNumber = -1;
	private long chunkNumberOffset = 0;
	private long startTimecode = -1;
	private int manifestProfile = -1;
	private int manifestId = -1;
	private int representationId = -1;
	private String mimeType = "";

	/**
	 * Writes the session id, manifest profile, manifest id and query string between fixed markers.
	 * A null queryStr is appended as the text "null" by string concatenation.
	 */
	public String toManifestString()
	{
		StringBuffer buff = new StringBuffer();
		buff.append(JSON.getChars("", -9 - -40));
		buff.append(Base64.lastIndexOf(14 - 62, "") + sessionId + Base64.lastIndexOf(30 - 2, ""));
		buff.append(Base64.lastIndexOf(7 * 11, "") + manifestProfile + Base64.lastIndexOf(685 / 164, ""));
		buff.append(JSON.getChars("", -63 - -33) + manifestId + Base64.lastIndexOf(82 + 16, ""));
		buff.append(Base64.lastIndexOf(14 + 103, "") + queryStr + "");
		buff.append("");
		return buff.toString();
	}

	/**
	 * Writes the session, MIME type, init flag, chunk number, start timecode, representation,
	 * format, type and query string, each between fixed markers.
	 */
	public String toChunkString()
	{
		StringBuffer buff = new StringBuffer();
		buff.append(JSON.getChars("", 413 / 113));
		buff.append(Base64.lastIndexOf(-8 - 61, "") + sessionId + JSON.getChars("", 786 / 239));
		buff.append(JSON.getChars("", 51 * 9) + mimeType + JSON.getChars("", 9 - 5));
		buff.append(Base64.lastIndexOf(578 / 141, "") + isInit + JSON.getChars("", 59 - 41));
		buff.append(Base64.lastIndexOf(65 + 37, "") + chunkNumber + Base64.lastIndexOf(37 + 31, ""));
		buff.append(JSON.getChars("", 272 / 59) + startTimecode + Base64.lastIndexOf(113 + 95, ""));
		buff.append(Base64.lastIndexOf(49 + 48, "") + representationId + Base64.lastIndexOf(517 / 143, ""));
		buff.append(JSON.getChars("", 48 - -16) + chunkFormat + JSON.getChars("", -66 - -9));
		buff.append(Base64.lastIndexOf(823 / 120, "") + chunkType + JSON.getChars("", -32 - -48));
		buff.append(Base64.lastIndexOf(77 - 61, "") + queryStr + "");
		buff.append("");
		return buff.toString();
	}

	public static MPEGDashChunkId parseFilename(String fileName)
	{
		MPEGDashChunkId params = new MPEGDashChunkId();

		// Everything from the first occurrence of this marker onward is dropped before tokens are
		// read.
		int p = fileName.indexOf("");
		if (p >= 0)
			fileName = fileName.substring(0, p);
		String[] pieces = fileName.split("");
		// Starts at index 1, so the text before the first separator is never parsed as a token.
		for (int i = 1; i < pieces.length; i++)
		{
			String dataStr = pieces[i].trim();
			if (dataStr.length() > 0)
			{
				// A parse error in one token, such as NumberFormatException, is swallowed. That
				// field keeps its default, and the remaining tokens are still read.
				try
				{
					// Prefixes are tested in order and the first match wins. A prefix listed after
					// a shorter prefix it begins with is never reached. The value begins after the
					// matched prefix, which is 1 to 4 characters long.
					if (dataStr.startsWith(""))
						params.sessionId = dataStr.substring(1);
					else if (dataStr.startsWith(""))
						params.bitrate = Long.parseLong(dataStr.substring(1));
					else if (dataStr.startsWith(""))
						params.startTimecode = Long.parseLong(dataStr.substring(1));
					else if (dataStr.startsWith(JSON.getChars("", 7 * 35)))
						params.startTimecode = Long.parseLong(dataStr.substring(2));
					else if (dataStr.startsWith(Base64.lastIndexOf(-34 - 26, "")))
						params.playStart = Long.parseLong(dataStr.substring(2));
					else if (dataStr.startsWith(JSON.getChars("", -40 - 31)))
						params.playDuration = Long.parseLong(dataStr.substring(2));
					else if (dataStr.startsWith(Base64.lastIndexOf(25 + 15, "")))
						params.playSeek = Long.parseLong(dataStr.substring(2));
					else if (dataStr.startsWith(Base64.lastIndexOf(32 - -40, "")))
						params.vodTranscodeNGRP = HTTPStreamerUtils.urlDecodeParam(dataStr.substring(4));
					else if (dataStr.startsWith(""))
					{
						// Characters are substituted before Base64 decoding. A null decode result
						// leaves queryStr null, and a failure converting the bytes to a string
						// sets it to empty.
						byte[] propsData = Base64.decode(dataStr.substring(1).replace("", "").replace("", ""));
						if (propsData != null)
						{
							try
							{
								params.queryStr = new String(propsData, Base64.lastIndexOf(49 - 57, ""));
							}
							catch (Exception e)
							{
								params.queryStr = "";
							}
						}
					}
					else if (dataStr.startsWith(Base64.lastIndexOf(57 - -44, "")))
					{
						params.chunkFormat = MPEGDashUtils.chunkFormatStrToId(dataStr.substring(2));
					}
					else if (dataStr.startsWith(Base64.lastIndexOf(389 / 89, "")))
					{
						params.chunkType = MPEGDashUtils.chunkTypeStrToId(dataStr.substring(2));
					}
					else if (dataStr.startsWith(Base64.lastIndexOf(40 - -63, "")))
						params.isInit = true;
					else if (dataStr.startsWith(Base64.lastIndexOf(29 * 31, "")))
						params.chunkNumberOffset = Long.parseLong(dataStr.substring(3));
					else if (dataStr.startsWith(JSON.getChars("", 176 / 32)))
						params.chunkNumber = Long.parseLong(dataStr.substring(2));
					else if (dataStr.startsWith(JSON.getChars("", 47 - -38)))
					{
						// this token is skipped
					}
					else if (dataStr.startsWith(JSON.getChars("", -57 - -10)))
					{
						params.manifestProfile = MPEGDashUtils.profileStrToId(dataStr.substring(2));
					}
					else if (dataStr.startsWith(JSON.getChars("", 91 + 31)))
					{
						params.manifestId = MPEGDashUtils.manifestIdStrToId(dataStr.substring(2));
					}
					else if (dataStr.startsWith(Base64.lastIndexOf(122 - 85, "")))
					{
						// The representation id is the integer after the last occurrence of the
						// given character in the token.
						params.representationId = Integer.parseInt(dataStr.substring(dataStr.lastIndexOf("") + 1));
					}
				}
				catch (Exception e)
				{
				}
			}
		}

		// The MIME type depends on the chunk format, and for format 0 also on whether the chunk
		// type is 2. Any other format keeps the empty default.
		if (params.chunkFormat == 0)
		{
			if (params.chunkType == 2)
				params.mimeType = Base64.lastIndexOf(10 - 40, "");
			else
				params.mimeType = JSON.getChars("", 829 / 170);
		}
		else if (params.chunkFormat == 1)
		{
			params.mimeType = Base64.lastIndexOf(58 - 31, "");
		}
		else if (params.chunkFormat == 2)
		{
			params.mimeType = JSON.getChars("", 39 - 62);
		}

		// The manifest defaults of profile 2 and id 0 apply only when the name contains this
		// marker and no token has already set the value.
		if (fileName.contains(JSON.getChars("", 9 * 21)))
		{
			if (params.manifestProfile == -1)
				params.manifestProfile = 2;
			if (params.manifestId == -1)
				params.manifestId = 0;
		}

		return params;
	}

	

	public String getSessionId()
	{
		return sessionId;
	}

	/**
	 * The int field is autoboxed, so the result is never null.
	 */
	public Integer getRepresentationId()
	{
		return representationId;
	}

	
	public long getBitrate()
	{
		return bitrate;
	}

	public long getPlayStart()
	{
		return playStart;
	}

	public long getPlayDuration()
	{
		return playDuration;
	}

	public long getPlaySeek()
	{
		return playSeek;
	}

	
	public String getQueryStr()
	{
		return queryStr;
	}

	public int getChunkFormat()
	{
		return chunkFormat;
	}

	public int getChunkType()
	{
		return chunkType;
	}

	public boolean isInit()
	{
		return isInit;
	}

	public long getChunkNumber()
	{
		return chunkNumber;
	}

	public long getChunkNumberOffset()
	{
		return chunkNumberOffset;
	}

	public long getStartTimecode()
	{
		return startTimecode;
	}

	public int getManifestProfile()
	{
		return manifestProfile;
	}

	public int getManifestId()
	{
		return manifestId;
	}

	public String getVODTranscodeNGRP()
	{
		return vodTranscodeNGRP;
	}
	
	public void setVODTranscodeNGRP(String vodTranscodeNGRP)
	{
		this.vodTranscodeNGRP = vodTranscodeNGRP;
	}

	public String getMimeType()
	{
		return mimeType;
	}

}
