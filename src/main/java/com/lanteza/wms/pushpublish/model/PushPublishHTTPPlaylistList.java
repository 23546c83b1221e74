package com.lanteza.wms.pushpublish.model;

import java.util.ArrayList;
import java.util.List;

/**
 * The entries of one rendition's playlist and the id the next added chunk gets.
 */
public class PushPublishHTTPPlaylistList
{
	public List<PushPublishHTTPPlaylistEntry> entries = new ArrayList<PushPublishHTTPPlaylistEntry>();
	/**
	 * Id given to the next added entry; starts at 0.
	 */
	public long nextChunkId = 0;
	public long bitrate = 0;
	public boolean markEntryAsDiscontinuity = false;
}
