package com.lanteza.wms.pushpublish.model;

import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;

import java.util.ArrayList;
import java.util.List;

/**
 * What one poll of a packetizer hands to the HTTP output runner: the new chunks, the chunk lists
 * per rendition and the playlists to send.
 */
public class PushPublishHTTPOutputItem
{
	public ILiveStreamPacketizer liveStreamPacketizer = null;
	public String[] chunkLists = null;
	/**
	 * Starts empty and is filled with the chunks of one poll.
	 */
	public List<PushPublishHTTPOutputItemChunk> chunks = new ArrayList<PushPublishHTTPOutputItemChunk>();
	public String playlistStrA = null;
	public String playlistStrB = null;

	/**
	 * The array is kept as given; it is not copied.
	 */
	public PushPublishHTTPOutputItem(String[] chunkLists)
	{
		this.chunkLists = chunkLists;
	}
}
