package com.lanteza.wms.pushpublish.protocol.cupertino;

import com.lanteza.wms.pushpublish.model.PushPublishHTTPPlaylistEntry;

/**
 * A chunk list entry of an HLS rendition: the tags read from the packetizer's chunk list.
 */
public class PushPublishHTTPCupertinoPlaylistEntry extends PushPublishHTTPPlaylistEntry
{
	/**
	 * Every field starts empty, until set from the chunk list: null for the tags and 0.0 for the
	 * duration.
	 */
	public String playlistChunkDescription = null;
	public double playlistDuration = 0.0;
	public String playlistChunkKey = null;
	public String playlistChunkDiscontinuity = null;
	public String playlistChunkMap = null;
	public String playlistChunkByteRange = null;
	public String playlistHeader = null;
}
