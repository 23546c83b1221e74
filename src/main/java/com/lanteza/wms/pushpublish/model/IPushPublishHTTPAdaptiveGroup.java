/*
 * Describes a publisher's place in an adaptive rendition group and in a possible redundancy pair.
 * It also covers the group playlist: checking at a given time whether the playlist needs
 * rebuilding, building its text, and sending it.
 */
package com.lanteza.wms.pushpublish.model;

import java.util.List;

public interface IPushPublishHTTPAdaptiveGroup
{
	/**
	 * Each group is passed as a list of members, and the second list holds the staging groups.
	 */
	Boolean groupPlaylistNeedsUpdating(long timeNow, List<List<IPushPublishHTTPAdaptiveGroup>> adaptiveGroups, List<List<IPushPublishHTTPAdaptiveGroup>> adaptiveStagingGroups);

	String createGroupPlaylist(String playlistFilename, List<List<IPushPublishHTTPAdaptiveGroup>> adaptiveGroups, List<List<IPushPublishHTTPAdaptiveGroup>> adaptiveStagingGroups);

	String sendAdaptiveGroupPlaylist(String playlistFilename, String playlistData);

	String getPlaylistRenditionDescription();

	void addAdaptiveGroupItem(String item);

	List<String> getAdaptiveGroupItems();
	
	boolean isInAdaptiveGroup();
	
	boolean isSendToBackupServer();

	boolean supportsRedundancyPlaylists();

	boolean isInRedundancyPair();
	
	String getGroupId();

	String getGroupMemberName();
	
	String getRedundancyPairId();

	String getSrcStreamName();

	String getDstStreamName();

	boolean isDebugLog();

}
