/*
 * Turns profile keys into ingest settings and builds every ingest and playback address from the
 * host id, the resolved stream id, the optional event name, the destination stream name and the
 * playlist name. init runs the base init first. Then, under the context's cross-session lock, it
 * attaches a playlist map. The playlist count can come from the profile or from the packetizer,
 * and a positive profile value takes precedence.
 */
package com.lanteza.wms.pushpublish.model;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.util.PushPublishUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Base of the HTTP push publishers (HLS, HDS, DASH) to an HTTP ingest entry point: the ingest and
 * playback addresses built from the host id, stream id and event name, the redundancy and adaptive
 * group settings, the HTTP writer settings, and the playlist map shared through the push publish
 * context, so that a restarted publisher of the same source stream carries its playlists on.
 */
public abstract class PushPublishHTTPAkamaiBase extends PushPublishBase
{
	/**
	 * getIngressDomain and getAkamaiPlaybackDomain replace this token in an override domain with
	 * the host id; for example, "${hostId}.example.net" with host id 123 becomes
	 * "123.example.net".
	 */
	public static final String HOSTID_PLACEHOLDER = "${hostId}";

	protected String akamaiHostId = "";
	protected String akamaiStreamId = "";
	/**
	 * Null means no event segment appears in any path or URL; load turns a blank value into null.
	 */
	protected String akamaiEventName = null;
	protected String akamaiProtocolName = "";
	protected String akamaiPlaybackURLPrefix = "http://";

	/**
	 * Default domain suffixes, used only while the matching override below is null.
	 */
	protected String httpIngressDomainSuffix = ".i.akamaientrypoint.net";
	protected String httpPlaybackDomainSuffix = "-i.akamaihd.net";
	protected String httpIngressDomainOverride = null;
	protected String httpPlaybackDomainOverride = null;

	protected String playlistCrossName = null;
	protected String playlistName = "";
	protected PushPublishHTTPPlaylistMap playlistMap = null;
	/**
	 * -1 until the profile or the packetizer sets it; playlistCountFromProfile blocks later
	 * packetizer values.
	 */
	protected int playlistCount = -1;
	protected boolean playlistCountFromProfile = false;

	protected boolean redundant = false;
	protected boolean sendToBackupServer = false;
	protected boolean supportRedundancyManifests = false;
	protected List<String> adaptiveGroupItems = new ArrayList<String>();

	protected boolean fakePosts = false;
	protected boolean reuseSockets = true;
	protected boolean httpWriterDebug = false;
	protected boolean pushPublishHTTPPlayListDebug = false;
	protected int maxRetries = 3;
	protected int connectionTimeout = 5000;
	protected int readWriteTimeout = 5000;

	public PushPublishHTTPAkamaiBase()
	{
		super();
		// Default ingest port; getIngressPort and the ingest URL both use it.
		this.port = 80;
	}

	@Override
	public void init(IApplicationInstance appInstance, String streamName, IMediaStream srcStream, HashMap<String,String> mainMap, HashMap<String,String> otherMap, boolean debugLog)
	{
		super.init(appInstance, streamName, srcStream, mainMap, otherMap, debugLog);

		PushPublishContext pushPublishContext = appInstance.getVHost().getPushPublishContext();
		// Holding the lock makes the look-up and the insert a single step, so two publishers
		// starting together cannot each create a map under the same name.
		synchronized(pushPublishContext.getCrossSessionLock())
		{
			// The cast expects whatever is stored under playlistCrossName to be a
			// PushPublishHTTPPlaylistMap; any other type throws ClassCastException.
			PushPublishHTTPPlaylistMap crossSession = (PushPublishHTTPPlaylistMap)pushPublishContext.getCrossSession(playlistCrossName);
			if (crossSession == null)
			{
				crossSession = new PushPublishHTTPPlaylistMap();
				pushPublishContext.putCrossSession(playlistCrossName, crossSession);
			}
			else if (crossSession.getBuilder() != null)
				crossSession = new PushPublishHTTPPlaylistMap();
			// When the stored map already has a builder, this publisher gets a fresh map that is
			// not put into the context, so the current owner keeps the shared one. In either case
			// this publisher becomes the builder of the map it holds.
			crossSession.setBuilder(this);
			playlistMap = crossSession;
		}
	}

	@Override
	public void load(HashMap<String, String> map)
	{
		super.load(map);

		String value = null;
		// Each key is read with PushPublishUtils.removeMapString, and a null result keeps the
		// field's default. Values are trimmed before use.
		if ((value = PushPublishUtils.removeMapString(map, "akamai.hostId")) != null)
			akamaiHostId = value.trim();
		if ((value = PushPublishUtils.removeMapString(map, "akamai.streamId")) != null)
			akamaiStreamId = value.trim();
		// A blank event name becomes null, so the paths never contain an empty "//" segment.
		if ((value = PushPublishUtils.removeMapString(map, "akamai.eventName")) != null)
			akamaiEventName = value.trim().length() > 0 ? value.trim() : null;
		if ((value = PushPublishUtils.removeMapString(map, "http.ingressDomain")) != null)
			httpIngressDomainOverride = value.trim();
		if ((value = PushPublishUtils.removeMapString(map, "http.playbackDomain")) != null)
			httpPlaybackDomainOverride = value.trim();
		// Boolean.parseBoolean gives true only for "true" in any letter case; any other text sets
		// false.
		if ((value = PushPublishUtils.removeMapString(map, "akamai.sendToBackupServer")) != null)
			sendToBackupServer = Boolean.parseBoolean(value.trim());
		if ((value = PushPublishUtils.removeMapString(map, "akamai.redundant")) != null)
			redundant = Boolean.parseBoolean(value.trim());
		// Comma-separated list. Blank items are skipped, and the items are added to those already
		// in the list, duplicates included; for example, "hi, ,lo" adds "hi" and "lo".
		if ((value = PushPublishUtils.removeMapString(map, "adaptiveGroups")) != null)
		{
			for(String item : value.split(","))
			{
				if (item.trim().length() > 0)
					addAdaptiveGroupItem(item.trim());
			}
		}
		if ((value = PushPublishUtils.removeMapString(map, "http.playlistCount")) != null)
		{
			// Only a count above zero is marked as coming from the profile; 0 or a negative value
			// leaves the packetizer free to replace it.
			playlistCount = getNumberFromString(value.trim());
			playlistCountFromProfile = playlistCount > 0;
		}
		if ((value = PushPublishUtils.removeMapString(map, "http.fakePosts")) != null)
			fakePosts = Boolean.parseBoolean(value.trim());
		if ((value = PushPublishUtils.removeMapString(map, "http.reuseSockets")) != null)
			reuseSockets = Boolean.parseBoolean(value.trim());
		if ((value = PushPublishUtils.removeMapString(map, "http.writerDebug")) != null)
			httpWriterDebug = Boolean.parseBoolean(value.trim());
		if ((value = PushPublishUtils.removeMapString(map, "http.playlistDebug")) != null)
			pushPublishHTTPPlayListDebug = Boolean.parseBoolean(value.trim());
		if ((value = PushPublishUtils.removeMapString(map, "http.maxRetries")) != null)
			maxRetries = getNumberFromString(value.trim());
		if ((value = PushPublishUtils.removeMapString(map, "http.connectionTimeout")) != null)
			connectionTimeout = getNumberFromString(value.trim());
		if ((value = PushPublishUtils.removeMapString(map, "http.readWriteTimeout")) != null)
			readWriteTimeout = getNumberFromString(value.trim());
	}

	@Override
	public void resetConnection()
	{
		disconnect();
		connect();
	}

	public String getAkamaiHostId()
	{
		return akamaiHostId;
	}

	public String getAkamaiStreamId()
	{
		return akamaiStreamId;
	}

	public String getAkamaiEventName()
	{
		return akamaiEventName;
	}

	/**
	 * The stream id as the entry point knows it: a backup publisher sends to the stream id with "-b".
	 */
	public String getResolvedAkamaiStreamId()
	{
		// For example, stream id "1234" becomes "1234-b" when sending to the backup server and
		// stays "1234" otherwise.
		return sendToBackupServer ? akamaiStreamId + "-b" : akamaiStreamId;
	}

	public String getIngressDomain()
	{
		// An override replaces the whole domain, so no primary or backup prefix is added to it.
		if (httpIngressDomainOverride != null)
			return httpIngressDomainOverride.replace(HOSTID_PLACEHOLDER, akamaiHostId);
		// For example, with host id 5678 the primary gets "p.ep5678" followed by the ingress
		// suffix, and the backup gets "b.ep5678" followed by the same suffix.
		return (sendToBackupServer ? "b.ep" : "p.ep") + akamaiHostId + httpIngressDomainSuffix;
	}

	public int getIngressPort()
	{
		return port;
	}

	public String getIngressPath()
	{
		// For example, stream id "1234", event "ev" and destination "cam1" give "/1234/ev/cam1";
		// with no event the path is "/1234/cam1".
		return "/" + getResolvedAkamaiStreamId() + (akamaiEventName == null ? "" : "/" + akamaiEventName) + "/" + dstStreamName;
	}

	public String getAkamaiIngressAdaptiveGroupPath(String adaptiveGroupName)
	{
		// Same shape as getIngressPath, with the group name in place of the destination stream
		// name.
		return "/" + getResolvedAkamaiStreamId() + (akamaiEventName == null ? "" : "/" + akamaiEventName) + "/" + adaptiveGroupName;
	}

	public String getAkamaiIngressURL()
	{
		return "http://" + getIngressDomain() + ":" + getIngressPort() + getIngressPath() + "/" + playlistName;
	}

	public String getAkamaiPlaybackDomain()
	{
		if (httpPlaybackDomainOverride != null)
			return httpPlaybackDomainOverride.replace(HOSTID_PLACEHOLDER, akamaiHostId);
		// Without an override, the domain is the protocol name (empty by default), then the host
		// id, then the playback suffix.
		return akamaiProtocolName + akamaiHostId + httpPlaybackDomainSuffix;
	}

	public String getAkamaiPlaybackURL()
	{
		return akamaiPlaybackURLPrefix + getAkamaiPlaybackDomain() + "/" + getResolvedAkamaiStreamId() + (akamaiEventName == null ? "" : "/" + akamaiEventName) + "/" + dstStreamName + "/" + playlistName;
	}

	public String getAkamaiPlaybackAdaptiveGroupURL(String adaptiveGroupName)
	{
		return akamaiPlaybackURLPrefix + getAkamaiPlaybackDomain() + "/" + getResolvedAkamaiStreamId() + (akamaiEventName == null ? "" : "/" + akamaiEventName) + "/" + adaptiveGroupName + "/" + playlistName;
	}

	/**
	 * How many chunks the sent playlists keep: the profile's count, else the packetizer's.
	 */
	public int getPlaylistCount()
	{
		return playlistCount;
	}

	public void setPlaylistCountFromPacketizer(int count)
	{
		// Ignored once the profile has set a positive count, so the profile value takes precedence
		// over the packetizer's.
		if (!playlistCountFromProfile)
			playlistCount = count;
	}

	public boolean isRedundant()
	{
		return redundant;
	}

	public boolean isInRedundancyPair()
	{
		// Returns the same flag as isRedundant.
		return redundant;
	}

	public boolean isSendToBackupServer()
	{
		return sendToBackupServer;
	}

	public boolean supportsRedundancyPlaylists()
	{
		return supportRedundancyManifests;
	}

	public void addAdaptiveGroupItem(String item)
	{
		adaptiveGroupItems.add(item);
	}

	public List<String> getAdaptiveGroupItems()
	{
		return adaptiveGroupItems;
	}

	public boolean isInAdaptiveGroup()
	{
		// True once load has added at least one adaptive group item.
		return adaptiveGroupItems.size() > 0;
	}

	public boolean isHttpWriterDebug()
	{
		return httpWriterDebug;
	}

	public int getConnectionTimeout()
	{
		return connectionTimeout;
	}

	public int getReadWriteTimeout()
	{
		return readWriteTimeout;
	}

	public int getMaxRetries()
	{
		return maxRetries;
	}
}
