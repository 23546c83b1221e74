package com.lanteza.wms.pushpublish.model;

/**
 * One packetizer chunk to send, with the rendition it belongs to and its playlist entry.
 */
public class PushPublishHTTPOutputItemChunk
{
	public Object chunk = null;
	/**
	 * Stays 0 when the no-argument constructor is used.
	 */
	public int renditionIndex = 0;
	public PushPublishHTTPPlaylistEntry playlistEntry = null;

	public PushPublishHTTPOutputItemChunk()
	{
	}

	public PushPublishHTTPOutputItemChunk(int renditionIndex)
	{
		this.renditionIndex = renditionIndex;
	}
}
