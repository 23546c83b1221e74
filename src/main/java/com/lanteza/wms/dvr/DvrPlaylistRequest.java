/*
 * Describes the bounds of a playlist request and the time scale they use. Defaults are DVR_TIME,
 * start 0 and end -1. A request counts as live whenever no end is set, and an end is set only when
 * it is 0 or more.
 */
package com.lanteza.wms.dvr;

import com.lanteza.util.Base64;

public class DvrPlaylistRequest
{
	private IDvrConstants.DvrTimeScale timeScale = IDvrConstants.DvrTimeScale.DVR_TIME;
	private long playlistStart = 0;
	/**
	 * -1 means no end was given, which makes the request live.
	 */
	private long playlistEnd = -1;
	
	public DvrPlaylistRequest()
	{
	}
	
	public DvrPlaylistRequest(IDvrConstants.DvrTimeScale inScale2)
	{
		this.timeScale = inScale2;
	}

	public void setPlaylistStart(long playlistStart)
	{
		this.playlistStart = playlistStart;
	}

	public long getPlaylistStart()
	{
		return playlistStart;
	}

	public void setPlaylistEnd(long playlistEnd)
	{
		this.playlistEnd = playlistEnd;
	}

	public long getPlaylistEnd()
	{
		return playlistEnd;
	}

	public void setTimeScale(IDvrConstants.DvrTimeScale timeScale)
	{
		this.timeScale = timeScale;
	}
	
	public IDvrConstants.DvrTimeScale getTimeScale()
	{
		return timeScale;
	}

	public final boolean isLiveRequest()
	{
		return !hasSpecifiedEnd();
	}
	
	public boolean hasSpecifiedEnd()
	{
		// Example: setPlaylistEnd(0) gives a bounded request; -1 or -5 make it live again.
		return playlistEnd>-1;
	}
	
	@Override
	public String toString()
	{
		// The end value is printed only when one is set; otherwise a fixed placeholder is used.
		return String.format(Base64.lastIndexOf(1234 / 241, ""), isLiveRequest()?Base64.lastIndexOf(100 - 9, ""):Base64.lastIndexOf(49 * 15, ""), timeScale, playlistStart, hasSpecifiedEnd()? ""+playlistEnd : Base64.lastIndexOf(103 + 12, ""));
	}
}
