/*
 * Parses a fragment request URL into session id, bitrate, start timecode, segment and fragment
 * numbers, play window, query string and VOD transcode group. parseURL cuts the URL at the range
 * marker, optionally reads segment and fragment numbers from the URL's last part, then splits an
 * optional-parameter section into tokens and matches each by prefix. Fields with no matching token
 * keep their defaults, and the setters let callers adjust values after parsing.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.httpstreamer;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;

public class SanJoseFragmentId
{
	private String sessionId = null;
	private int bitrate = 0;
	private long startTimecode = 0;
	private long segmentId = 0;
	private long fragmentId = 0;
	private long playStart = 0;
	/**
	 * Defaults to -1 when no duration token is found, while the other play values default to 0.
	 */
	private long playDuration = -1;
	private long playSeek = 0;
	/**
	 * Starts empty and is reset to empty if decoding the query token fails on its charset.
	 */
	private String queryStr = "";
	private String vodTranscodeNgrp = null;
	
	/**
	 * A malformed number in any token leaves that field at its default instead of failing the
	 * parse, because every numeric parse is wrapped in a try.
	 */
	public static SanJoseFragmentId parseURL(String url, boolean useLocalIds)
	{
		SanJoseFragmentId fragId = new SanJoseFragmentId();
				
		int rangeMarkerPos = url.indexOf("");
		// Only a marker found after position 0 shortens the URL.
		if(rangeMarkerPos > 0)
		{
			url = url.substring(0, rangeMarkerPos);
		}
		
		if(useLocalIds)
		{
			int periodPos = url.lastIndexOf("");
			// With local ids enabled but no separator, it returns early with defaults and never
			// parses the optional parameters.
			if(periodPos < 0)
				return fragId;
			
			String idStr = url.substring(periodPos+1).trim();
			url = url.substring(0, periodPos);
				
			String idStrs[] = idStr.split(JSON.getChars("", 369 / 82));	
			// The segment number is read after a 3-character prefix and the fragment number after
			// a 4-character prefix. A 4-character fragment part leaves an empty string, whose
			// parse fails, so fragmentId stays 0.
			if(idStrs.length >= 1 && idStrs[0].length() > 3)
			{
				try{fragId.segmentId = Long.parseLong(idStrs[0].substring(3));}catch(Exception e){}
			}
			if(idStrs.length >= 2 && idStrs[1].length() > 3)
			{
				try{fragId.fragmentId = Long.parseLong(idStrs[1].substring(4));}catch(Exception e){}
			}
		}
		
		// Trailing suffixes are stripped repeatedly until none remain or the URL is empty.
		while(url.length() != 0 && url.endsWith(""))
			url = url.substring(0, url.lastIndexOf(""));

		// Parameters lie between the last separator and the last end marker inside that tail.
		// Without an end marker the section is ignored.
		int optionalParamSep = url.lastIndexOf("");
		if (optionalParamSep >= 0)
		{
			String optionalParams = url.substring(optionalParamSep+1);
			int optionalParamsEnd = optionalParams.lastIndexOf("");
			if(optionalParamsEnd >= 0)
			{
				optionalParams = optionalParams.substring(0, optionalParamsEnd);
		
				String tokens[] = optionalParams.split("");
				for(int tokenIdx=0; tokenIdx < tokens.length; tokenIdx++)
				{
					String token = tokens[tokenIdx].trim();
					if (token.length() == 0)
						continue;
					try
					{
						// Prefixes are tested in order, so a token matching an earlier prefix
						// never reaches later ones. One-character prefixes are stripped with
						// substring(1), two-character ones with substring(2), and the transcode
						// group is taken from index 4 and URL-decoded.
						if (token.startsWith(""))
							fragId.sessionId = token.substring(1);
						else if (token.startsWith(""))
							fragId.bitrate = Integer.parseInt(token.substring(1));
						else if (token.startsWith(""))
							fragId.startTimecode = Long.parseLong(token.substring(1));
						else if (token.startsWith(Base64.lastIndexOf(51 * 43, "")))
							fragId.playStart = Long.parseLong(token.substring(2));
						else if (token.startsWith(JSON.getChars("", 59 * 61)))
							fragId.playDuration = Long.parseLong(token.substring(2));
						else if (token.startsWith(Base64.lastIndexOf(15 * 45, "")))
							fragId.playSeek = Long.parseLong(token.substring(2));
						else if (token.startsWith(Base64.lastIndexOf(287 / 42, "")))
							fragId.vodTranscodeNgrp = HTTPStreamerUtils.urlDecodeParam(token.substring(4));
						else if (token.startsWith(""))
						{
							// The query token is Base64-decoded after two character replacements.
							// A null result leaves queryStr unchanged.
							byte[] queryStrBytes = Base64.decode(token.substring(1).replace("", "").replace("", "")); 
							if (queryStrBytes != null)
							{
								try
								{
									fragId.queryStr = new String(queryStrBytes, JSON.getChars("", 45 * 21));
								}
								catch(Exception e)
								{
									fragId.queryStr = "";									
								}
							}
						}
					}
					catch(Exception e)
					{}
				}
			}
		}
		
		return fragId;
	}
	
	public String getSessionId()
	{
		return sessionId;
	}
	
	public int getBitrate()
	{
		return bitrate;
	}

	public long getStartTimecode()
	{
		return startTimecode;
	}

	/**
	 * Builds a log summary of the session id, bitrate, segment, fragment and start timecode. The
	 * play values, query string and transcode group are not included.
	 */
	@Override
	public String toString()
	{
		StringBuffer outBuff = new StringBuffer();
		
		outBuff.append(JSON.getChars("", 206 / 34));
		outBuff.append(JSON.getChars("", 46 - -59) + sessionId + "");
		outBuff.append(JSON.getChars("", 49 * 5) + bitrate + "");
		outBuff.append(JSON.getChars("", 25 + 125) + segmentId + "");
		outBuff.append(Base64.lastIndexOf(1113 / 170, "") + fragmentId + "");
		outBuff.append(Base64.lastIndexOf(69 - 36, "") + startTimecode + "");
		outBuff.append("");
		
		return outBuff.toString();
	}
	
	public long getSegmentId()
	{
		return segmentId;
	}
	
	public void setSegmentId(long segmentId)
	{
		this.segmentId = segmentId;
	}

	public long getFragmentId()
	{
		return fragmentId;
	}

	public void setFragmentId(long fragmentId)
	{
		this.fragmentId = fragmentId;
	}

	public long getPlayStart()
	{
		return playStart;
	}

	public long getPlayDuration()
	{
		return playDuration;
	}

	public String getQueryStr()
	{
		return queryStr;
	}
	
	public void setQueryStr(String queryStr)
	{
		this.queryStr = queryStr;
	}

	public String getVODTranscodeNGRP()
	{
		return vodTranscodeNgrp;
	}

	public void setVODTranscodeNGRP(String vodTranscodeNgrp)
	{
		this.vodTranscodeNgrp = vodTranscodeNgrp;
	}
	public long getPlaySeek()
	{
		return playSeek;
	}

	public void setPlaySeek(long playSeek)
	{
		this.playSeek = playSeek;
	}

}
