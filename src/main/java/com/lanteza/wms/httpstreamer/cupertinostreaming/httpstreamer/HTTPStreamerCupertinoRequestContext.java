/*
 * Extends the base HTTP streamer request context with two boolean settings, relativePlaylistItems
 * and relativePlaylistPlaylists; each stays true until its setter changes it.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer;

import com.lanteza.wms.httpstreamer.model.HTTPStreamerRequestContextBase;

public class HTTPStreamerCupertinoRequestContext extends HTTPStreamerRequestContextBase
{
	private boolean relativePlaylistItems = true;
	private boolean relativePlaylistPlaylists = true;

	public boolean isRelativePlaylistItems()
	{
		return relativePlaylistItems;
	}

	public void setRelativePlaylistItems(boolean relativePlaylistItems)
	{
		this.relativePlaylistItems = relativePlaylistItems;
	}

	public boolean isRelativePlaylistPlaylists()
	{
		return relativePlaylistPlaylists;
	}

	public void setRelativePlaylistPlaylists(boolean relativePlaylistPlaylists)
	{
		this.relativePlaylistPlaylists = relativePlaylistPlaylists;
	}
}
