package com.lanteza.wms.pushpublish.model;

/**
 * One chunk as it stands in a sent playlist; marked for delete when it falls out of the window.
 */
public class PushPublishHTTPPlaylistEntry
{
	/**
	 * Id the entry got from its list when it was added.
	 */
	public long chunkListId = 0;
	public String playlistChunkMediaName = null;
	public boolean delete = false;
}
