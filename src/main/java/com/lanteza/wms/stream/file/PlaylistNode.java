package com.lanteza.wms.stream.file;

import java.net.URL;

/**
 * One item of a VOD playlist: the media name and type, where it is, the part to play (start and
 * length in milliseconds as the client asked, reset flags) and the timecodes found for it.
 */
public class PlaylistNode
{
	private String name = null;
	private String streamExt = null;
	private String queryStr = null;
	private URL url = null;
	private double playStart = 0;
	/**
	 * playLen stays -1 until set; both play values are kept as the client asked for them.
	 */
	private double playLen = -1;
	private int playReset = 1;
	/**
	 * -1 means not found yet; the validity checks treat any negative value as unknown and 0 as a
	 * valid timecode.
	 */
	private long startTC = -1;
	private long stopTC = -1;
	private boolean sentStreamNotFound = false;

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public String getStreamExt()
	{
		return streamExt;
	}

	public void setStreamExt(String streamExt)
	{
		this.streamExt = streamExt;
	}

	public String getQueryStr()
	{
		return queryStr;
	}

	public void setQueryStr(String queryStr)
	{
		this.queryStr = queryStr;
	}

	public URL getURL()
	{
		return url;
	}

	public void setURL(URL url)
	{
		this.url = url;
	}

	public double getPlayStart()
	{
		return playStart;
	}

	public void setPlayStart(double playStart)
	{
		this.playStart = playStart;
	}

	public double getPlayLen()
	{
		return playLen;
	}

	public void setPlayLen(double playLen)
	{
		this.playLen = playLen;
	}

	public int getPlayReset()
	{
		return playReset;
	}

	public void setPlayReset(int playReset)
	{
		this.playReset = playReset;
	}

	public long getStartTC()
	{
		return startTC;
	}

	public void setStartTC(long startTC)
	{
		this.startTC = startTC;
	}

	public boolean isStartTCValid()
	{
		return startTC >= 0;
	}

	public long getStopTC()
	{
		return stopTC;
	}

	public void setStopTC(long stopTC)
	{
		this.stopTC = stopTC;
	}

	public boolean isStopTCValid()
	{
		return stopTC >= 0;
	}

	/**
	 * @return the length found for the node (stop minus start timecode), -1 while not known
	 */
	public long getDuration()
	{
		// If either timecode is unknown the result is -1, never a partial length.
		if (!isStartTCValid() || !isStopTCValid())
			return -1;
		// A stop before the start gives 0, not a negative length; for example start 5000 and stop
		// 3000 return 0.
		return Math.max(0, stopTC - startTC);
	}

	public boolean isSentStreamNotFound()
	{
		return sentStreamNotFound;
	}

	public void setSentStreamNotFound(boolean sentStreamNotFound)
	{
		this.sentStreamNotFound = sentStreamNotFound;
	}

	public String toString()
	{
		// The URL and query string are left out of this text.
		return "{name:" + name + ", streamExt:" + streamExt + ", playStart:" + playStart + ", playLen:" + playLen + ", playReset:" + playReset + "}";
	}
}
