/*
 * Declares the player-side hooks of a DVR stream: picking a stream version for a quality, building
 * a playlist request from a string map, checking whether a playlist is ready, computing bitrates,
 * and giving the IDvrMbrPlaylistAlignment for a session.
 */
package com.lanteza.wms.dvr;

import com.lanteza.wms.dvr.mbr.IDvrMbrPlaylistAlignment;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import java.util.List;
import java.util.Map;

public interface IDvrPlayerAdapter
{
	public String determineStreamVersion(IDvrStreamManager manager, String quality);
	public boolean isPlaylistReady(IDvrStreamStore store, DvrPlaylistRequest playlistRequest);
	/**
	 * The store-based calls each have a list form that takes several stores.
	 */
	public boolean isPlaylistReady(List<IDvrStreamStore> storeList, DvrPlaylistRequest playlistRequest);
	/**
	 * One form computes the bitrate from a store, a media type and a start offset; the other
	 * computes it from a given list of entries.
	 */
	public int calcBitrate(IDvrStreamStore store, int mediaType, long startOffset);
	public int calcBitrate(List<DvrManifestEntry> entryList);
	public DvrPlaylistRequest getDvrPlaylistRequest(IHTTPStreamerApplicationContext httpCtx, IDvrStreamStore store, Map<String, String> map);
	public DvrPlaylistRequest getDvrPlaylistRequest(IHTTPStreamerApplicationContext httpCtx, List<IDvrStreamStore> storeList, Map<String, String> map);
	public IDvrMbrPlaylistAlignment getPlaylistAlignment(IHTTPStreamerSession httpSession);
}
