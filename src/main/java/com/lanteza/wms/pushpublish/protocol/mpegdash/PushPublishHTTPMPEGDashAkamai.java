/*
 * Pushes one rendition of a live MPEG-DASH stream to a remote HTTP ingest and keeps a rolling
 * manifest for it there. createOutputItem takes a snapshot, under the packetizer lock, of the init
 * and media chunks newer than the last sent chunk index. sendOutput writes each chunk, recording
 * it through createPlaylistEntry. It then rebuilds the manifest with createGroupPlaylist, uploads
 * it, and prunes entries that fell out of the playlist window. The playlists, init entries and
 * current packetizer are shared state guarded by the playlistMap lock, while groupLock serializes
 * manifest building against resetNewPacketizer. connect must run before sending, so that the
 * pusher exists, and disconnect releases it.
 */
package com.lanteza.wms.pushpublish.protocol.mpegdash;

import com.lanteza.io.HTTPByteReaderResult;
import com.lanteza.io.HTTPByteWriter;
import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.PacketFragmentList;
import com.lanteza.util.StringUtils;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.drm.cenc.CencDRMInfo;
import com.lanteza.wms.drm.cenc.CencInfo;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.httpstreamer.HTTPStreamerApplicationContextMPEGDashStreamer;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.livestreampacketizer.LiveStreamPacketizerMPEGDash;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.livestreampacketizer.MPEGDashDashChunk;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.util.MPEGDashUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.ac3.AC3Frame;
import com.lanteza.wms.media.ac3.AC3Utils;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.pushpublish.model.IPushPublishHTTPAdaptiveGroup;
import com.lanteza.wms.pushpublish.model.IPushPublishHTTPOutputBuilder;
import com.lanteza.wms.pushpublish.model.PushPublishContext;
import com.lanteza.wms.pushpublish.model.PushPublishHTTPAkamaiBase;
import com.lanteza.wms.pushpublish.model.PushPublishHTTPOutputItem;
import com.lanteza.wms.pushpublish.model.PushPublishHTTPOutputItemChunk;
import com.lanteza.wms.pushpublish.model.PushPublishHTTPPlaylistList;
import com.lanteza.wms.pushpublish.model.PushPublishHTTPPlaylistMap;
import com.lanteza.wms.pushpublish.model.PushPublishHTTPPusher;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.lang.time.FastDateFormat;

/**
 * Each instance owns one rendition's video and audio playlists but also acts as an adaptive-group
 * builder. The group methods cast every member of the group lists to this class, so mixing in
 * another IPushPublishHTTPAdaptiveGroup type ends in a ClassCastException.
 */
public class PushPublishHTTPMPEGDashAkamai extends PushPublishHTTPAkamaiBase implements IPushPublishHTTPAdaptiveGroup, IPushPublishHTTPOutputBuilder
{
	/**
	 * Used as the logger key for every log call in this class.
	 */
	public static final Class<PushPublishHTTPMPEGDashAkamai> CLASS = PushPublishHTTPMPEGDashAkamai.class;

	public static final String CLASSNAME = "";
	public static final String LIVESTREAMPACKETIZER_NAME = "";
	public static final String HTTPADAPTER_NAME = "";
	public static final String PLAYLISTNAME = "";

	/**
	 * Track tags stored in PushPublishHTTPMPEGDashOutputItemChunk.type and in lastChunkType; NONE
	 * means no track has produced a chunk id yet.
	 */
	public static final int NONE = -1;
	public static final int VIDEO = 0;
	public static final int AUDIO = 1;
	
	public static final String TYPEPLACEHOLDER = "";
	public static final String BITRATEKBPSPLACHOLDER = "";
	public static final String BITRATEKBPSSTRING = "";
	public static final String REPRESENTATIONID = "";
	public static final String STARTTIMEPLACHOLDER = "";
	public static final String INITCHUNKFILENAMETEMPLATE = "";
	public static final String INITCHUNKFILENAME = "";
	public static final String MEDIACHUNKFILENAMETEMPLATE = "";
	public static final String MEDIACHUNKFILENAME = "";
	/**
	 * Expected target chunk length in milliseconds. createOutputItem logs a warning when the
	 * packetizer's target differs, and the chunkDuration field starts from this value and is
	 * written into the manifest.
	 */
	public static final int AKAMAIMPEGDASHCHUNKDURATION = 6000; // in milliseconds
	
	public static final String DATEFORMAT = "";

	/**
	 * These match the fallback bitrates that createGroupPlaylist writes when the packetizer
	 * reports a bitrate of zero or less.
	 */
	public static final int BITRATE_DEFAULT_AUDIO = 96000;
	public static final int BITRATE_DEFAULT_VIDEO = 500000;
	/**
	 * Formats manifest wall-clock times (publish time and availability start time) in GMT with a
	 * US locale, so the output does not depend on the server's default time zone or locale.
	 */
	protected FastDateFormat fastDateFormat = FastDateFormat.getInstance(JSON.getChars("", 540 / 97), SystemUtils.gmtTimeZone, Locale.US);
	/**
	 * Written into the manifest as a duration; nothing in this class changes it after
	 * construction.
	 */
	private int chunkDuration = AKAMAIMPEGDASHCHUNKDURATION;

	/**
	 * Created in connect and torn down in disconnect. sendOutput does not use it: it writes
	 * through its own HTTPByteWriter parameter of the same name.
	 */
	private PushPublishHTTPPusher pusher = null;
	/**
	 * When true, sendOutput sends a delete request for each playlist entry it prunes; when false,
	 * pruned entries are only dropped locally.
	 */
	private boolean deleteSentChunks = false;
	/**
	 * Attempt and success counters per request kind. getMessagesAttemptedCount sums the attempts,
	 * and getMessagesFailedCount sums attempts minus successes.
	 */
	private int sendAttempts = 0;
	private int sendSucceeded = 0;
	private int deleteAttempts = 0;
	private int deleteSucceeded = 0;
	private int playlistAttempts = 0;
	private int playlistSucceeded = 0;
    /**
     * Adds fragment counts for written chunks and the character length of each uploaded manifest,
     * so the total mixes the two units.
     */
    private long fragmentsSent = 0;
	/**
	 * Remembers which track getLastChunkId read last, so repeated calls stay on the track that
	 * last yielded a valid chunk id.
	 */
	private int lastChunkType = NONE;
	/**
	 * Held while sendOutput builds the manifest and while resetNewPacketizer changes the playlist
	 * count, so a manifest is never built halfway through a count change.
	 */
	private Object groupLock = new Object();
	/**
	 * When set, replaces the bitrate-derived representation id in chunk media names and in the
	 * manifest's representation entries.
	 */
	private String representationId = null;

	/**
	 * Media-chunk entries per track, oldest first; init segments are not added here but kept in
	 * initVideo and initAudio. playlistPacketizer is replaced on every sendOutput call. All five
	 * fields are read and written under the playlistMap lock.
	 */
	protected PushPublishHTTPPlaylistList playlistVideo = null;
	protected PushPublishHTTPPlaylistList playlistAudio = null;
	protected PushPublishHTTPMPEGDashPlaylistEntry initVideo = null;
	protected PushPublishHTTPMPEGDashPlaylistEntry initAudio = null;
    protected LiveStreamPacketizerMPEGDash playlistPacketizer = null;
	
	/**
	 * Starts false and becomes true only after a chunk write succeeds. Any failed chunk, manifest
	 * or delete request clears it again.
	 */
	private boolean connected = false;
	/**
	 * Counts each failed request and each successful request that needed one or more retries, so a
	 * single request adds at most one.
	 */
	private long retriedCount = 0;

	@Override
	public void init(IApplicationInstance appInstance, String srcStreamName, IMediaStream stream, HashMap<String, String> propertiesMap, HashMap<String, String> pushPublishMap, boolean debugLog)
	{
		// These names are assigned before super.init runs. playlistCrossName is also the key
		// disconnect uses to find the shared cross-session playlist map.
		this.playlistCrossName = JSON.getChars("", 1206 / 188) + appInstance.getContextStr() + "" + srcStreamName;
		this.playlistName = Base64.lastIndexOf(491 / 99, "");
		this.akamaiProtocolName = Base64.lastIndexOf(55 * 41, "");
		super.init(appInstance, srcStreamName, stream, propertiesMap, pushPublishMap, debugLog);
		WMSProperties influx = appInstance.getProperties();
		// Both lookups fall back to the field's current value, so when both properties are set the
		// second one wins, and when neither is set the base class's value stays.
		this.httpIngressDomainSuffix = influx.getPropertyStr(JSON.getChars("", 125 / 37), this.httpIngressDomainSuffix);
		this.httpIngressDomainSuffix = influx.getPropertyStr(JSON.getChars("", 117 - 110), this.httpIngressDomainSuffix);
		this.httpIngressDomainOverride = influx.getPropertyStr(JSON.getChars("", -38 - -40), this.httpIngressDomainOverride);
		this.httpPlaybackDomainOverride = influx.getPropertyStr(Base64.lastIndexOf(33 * 63, ""), this.httpPlaybackDomainOverride);
		this.supportRedundancyManifests = influx.getPropertyBoolean(JSON.getChars("", -22 - 38), this.supportRedundancyManifests);
	}

	/**
	 * Returns true when any member's playlist map was stamped later than nowTime;
	 * createPlaylistEntry stamps it whenever it appends a media entry. An empty group list returns
	 * false. The break leaves only the inner loop, but once needsUpdating is true nothing resets
	 * it.
	 */
	@Override
	public Boolean groupPlaylistNeedsUpdating(long nowTime, List<List<IPushPublishHTTPAdaptiveGroup>> adaptiveGroupStruct, List<List<IPushPublishHTTPAdaptiveGroup>> groupList)
	{
		Boolean needsUpdating = false;
		if(groupList.size() <= 0)
			return false;

		for(List<IPushPublishHTTPAdaptiveGroup> groups : groupList)
		{
			if(groups.size() <= 0)
				continue;
			
			for(IPushPublishHTTPAdaptiveGroup groupPtr : groups)
			{
				PushPublishHTTPMPEGDashAkamai group = (PushPublishHTTPMPEGDashAkamai)groupPtr;
				synchronized(group.playlistMap)
				{
					if(group.playlistMap.lastUpdate > nowTime)
					{
						needsUpdating = true;
						break;
					}
				}
			}
		}

		return needsUpdating;
	}
	
	/**
	 * Snapshot, for one group, of the index range and the first and last entries of each track's
	 * playlist, skipping leading entries already marked for deletion. When neither track is
	 * usable, the entries stay null and the indexes stay 0; only packetizer is filled.
	 */
	class EntryInfo
	{
		protected PushPublishHTTPMPEGDashPlaylistEntry firstEntryVideo = null;
		protected PushPublishHTTPMPEGDashPlaylistEntry firstEntryAudio = null;
		protected PushPublishHTTPMPEGDashPlaylistEntry lastEntryVideo = null;
		protected PushPublishHTTPMPEGDashPlaylistEntry lastEntryAudio = null;
		protected int firstChunkIndexVideo = 0;
		protected int firstChunkIndexAudio = 0;
		protected int lastChunkIndexVideo = 0;
		protected int lastChunkIndexAudio = 0;
		LiveStreamPacketizerMPEGDash packetizer = null;

		public EntryInfo(PushPublishHTTPMPEGDashAkamai group)
		{
			List playlistEntries;
			synchronized(group.playlistMap)
			{
				packetizer = group.playlistPacketizer;
			    // A track counts only if it has a non-empty playlist, a received init segment and
			    // codec info from the packetizer. Without the init entry, a manifest would
			    // reference an initialization segment that was never uploaded.
			    boolean videoValid = ((group.playlistVideo != null) && (!group.playlistVideo.entries.isEmpty()) && (group.initVideo != null) && (packetizer.getCodecInfoVideo() != null));
			    boolean audioValid = ((group.playlistAudio != null) && (!group.playlistAudio.entries.isEmpty()) && (group.initAudio != null) && (packetizer.getCodecInfoAudio() != null));
	
			    if (!videoValid && !audioValid)
			        return;
	
				if (videoValid)
				{
					playlistEntries = group.playlistVideo.entries;
					// skip entries already marked for deletion
					while(firstChunkIndexVideo <= playlistEntries.size()-1)
					{
						if (!((PushPublishHTTPMPEGDashPlaylistEntry)playlistEntries.get(firstChunkIndexVideo)).delete)
						{
							break;
						}
						firstChunkIndexVideo++;
					}
	
					// The last index is the newest entry, because entries are appended in send
					// order.
					lastChunkIndexVideo = playlistEntries.size() - 1;
					firstEntryVideo = (PushPublishHTTPMPEGDashPlaylistEntry)playlistEntries.get(firstChunkIndexVideo);
					lastEntryVideo = (PushPublishHTTPMPEGDashPlaylistEntry)playlistEntries.get(lastChunkIndexVideo);
				}
				
				if (audioValid)
				{
					playlistEntries = group.playlistAudio.entries;
					while(firstChunkIndexAudio <= playlistEntries.size()-1)
					{
						if (!((PushPublishHTTPMPEGDashPlaylistEntry)playlistEntries.get(firstChunkIndexAudio)).delete)
						{
							break;
						}
						firstChunkIndexAudio++;
					}
					
					lastChunkIndexAudio = playlistEntries.size() - 1;
					firstEntryAudio = (PushPublishHTTPMPEGDashPlaylistEntry)playlistEntries.get(firstChunkIndexAudio);
					lastEntryAudio = (PushPublishHTTPMPEGDashPlaylistEntry)playlistEntries.get(lastChunkIndexAudio);
				}
			}
		}

	}
	
	/**
	 * Builds the whole MPD text from the groups: the first member of the first list supplies the
	 * timing, then one adaptation set per inner list for video and one for audio. It returns an
	 * empty string when there are no groups or no usable entries. If an exception occurs, it is
	 * logged and the text built so far is returned.
	 */
	@Override
	public String createGroupPlaylist(String streamName, List<List<IPushPublishHTTPAdaptiveGroup>> adaptiveGroupStruct, List<List<IPushPublishHTTPAdaptiveGroup>> groupList)
	{
		StringBuffer manifest = new StringBuffer();
		String cencURN = null;
		try
		{
			if(groupList.size() <= 0) // empty
				return "";
	
			List<IPushPublishHTTPAdaptiveGroup> groups = groupList.get(0);
	
			if(groups.size() <= 0) // empty
				return "";
			
			PushPublishHTTPMPEGDashAkamai group = (PushPublishHTTPMPEGDashAkamai)groups.get(0);
			EntryInfo entryInfo = new EntryInfo(group);

			// Video wins when both tracks exist; audio-only groups fall back to the audio entries.
			PushPublishHTTPMPEGDashPlaylistEntry firstEntry = (entryInfo.firstEntryVideo != null ? entryInfo.firstEntryVideo : entryInfo.firstEntryAudio);
			PushPublishHTTPMPEGDashPlaylistEntry lastEntry  = (entryInfo.lastEntryVideo != null ? entryInfo.lastEntryVideo : entryInfo.lastEntryAudio);
			if (firstEntry == null || firstEntry.chunk == null || lastEntry == null || lastEntry.chunk == null)
				return "";

			MPEGDashDashChunk firstChunk = firstEntry.chunk;
			MPEGDashDashChunk lastChunk = lastEntry.chunk;
			// Media timecodes and durations are in timescale units and are converted to
			// milliseconds, multiplying before dividing to keep precision. For example, timecode
			// 900000 at timescale 90000 gives 10000 ms, and a duration of 540000 gives 6000 ms.
			long minimDurationStartTime = firstChunk.getTimecode() * 1000 / firstChunk.getTimescale();
			long firstChunkDuration = firstChunk.getDuration() * 1000 / firstChunk.getTimescale();
			// Span from the first chunk's start to the last chunk's end. With the first chunk
			// starting at 10000 ms and the last at 28000 ms lasting 6000 ms, the result is 34000 -
			// 10000 = 24000 ms.
			long mediaPresentationDuration = lastChunk.getTimecode() * 1000 / lastChunk.getTimescale() + lastChunk.getDuration() * 1000 / lastChunk.getTimescale() - minimDurationStartTime;
			// This local flag is false, so startPeriod stays 0, the non-strict profile branch is
			// taken, and the segment timelines below are written.
			boolean strictSpecCompliance = false;
			long startPeriod = 0;
			long availabilityStartTime;
			// The availability start is backed off from the first chunk's wall-clock creation time
			// by its duration. With AST compliance it is also backed off by the chunk's media
			// start. For example, creation time T, 6000 ms duration and 10000 ms start give T -
			// 16000.
			if (entryInfo.packetizer.isStrictSpecComplianceForAST())
			{
				if (!strictSpecCompliance)
					startPeriod = 0;
				else
					startPeriod = minimDurationStartTime;
	
				availabilityStartTime = (firstChunk.getCreationDate().getTime() - firstChunkDuration - minimDurationStartTime);
			}
			else
			{
				availabilityStartTime = (firstChunk.getCreationDate().getTime() - firstChunkDuration);
			}
	
			Date availabilityStartDate = new Date(availabilityStartTime);
	
			int duration = entryInfo.packetizer.getChunkDurationTarget();
			// Time until the next chunk should exist, plus one second. If the last chunk was
			// created 2000 ms ago with a 6000 ms target, the period is 6000 + 1000 - 2000 = 5000
			// ms.
			long minimumUpdatePeriod = (lastChunk.getCreationDate().getTime() + duration + 1000) - (new Date().getTime());
			if(minimumUpdatePeriod <= 0) // 1 second is minimum
				minimumUpdatePeriod = 1000;
	
			long user_minimumUpdatePeriod = entryInfo.packetizer.getMinimumUpdatePeriod();
	
			// A configured period other than -1 replaces the computed value, including the
			// one-second floor.
			if(user_minimumUpdatePeriod != -1)
				minimumUpdatePeriod = user_minimumUpdatePeriod;

			boolean mpdPublishTime = entryInfo.packetizer.getMpdPublishTime();
	
			boolean useHBBTVLiveProfile = entryInfo.packetizer.isHbbtvLiveProfileEnabled();
			String additionalLiveProfiles = entryInfo.packetizer.getAdditionalLiveProfiles();
			
			// 1.5 times the chunk duration target
			int maxSegmentDuration = (duration * 3 / 2);

			manifest.append(JSON.getChars("", 314 / 63));
			manifest.append(JSON.getChars("", 63 + 78));
			manifest.append(Base64.lastIndexOf(1468 / 241, ""));
			manifest.append(JSON.getChars("", 14 + 14));

			// CENC
			CencInfo encInfo = entryInfo.packetizer.getEncInfo();
			// The namespace declarations are written once per DRM system that reports a namespace,
			// before the root element's attributes.
			if (encInfo != null && encInfo.isValid())
			{
				manifest.append(JSON.getChars("", 747 / 108));
				Map drms = encInfo.getDRMs();
				if (drms != null)
				{
					for(CencDRMInfo drm : (Collection<CencDRMInfo>)drms.values())
					{
						String nameSpaceStr = drm.getNameSpaceString();
						if (nameSpaceStr != null)
							manifest.append(Base64.lastIndexOf(11 * 3, "!\"#$%") + nameSpaceStr + "\n");
					}
				}
			}

			manifest.append(JSON.getChars("", 49 * 21));
			String profiles;
			if (strictSpecCompliance)
			{
				profiles = Base64.lastIndexOf(-46 - -14, "");
			}
			else
			{
				if(useHBBTVLiveProfile)
					profiles = Base64.lastIndexOf(75 - 14, "");
				else
					profiles = Base64.lastIndexOf(4 + 104, "");
			}
			
			// Each configured extra profile is trimmed and appended after the built-in profile
			// list.
			if(!StringUtils.isEmpty(additionalLiveProfiles)) // added manually in config
			{
				String profileArgs[] = additionalLiveProfiles.split("");
				for(String profile : profileArgs)
					profiles = profiles + "" + profile.trim();
			}
			
			manifest.append(Base64.lastIndexOf(55 * 35, "") + profiles + "" + "\n");
			manifest.append(JSON.getChars("", 3 * 41));
			manifest.append(Base64.lastIndexOf(5 - 22, "") + MPEGDashUtils.millisToDurationStr(minimumUpdatePeriod) + JSON.getChars("", 31 - -26) + "\n");
			
			// The publish time is the moment the manifest is built, and it is written only when
			// the packetizer enables it.
			if(mpdPublishTime)
			{
				manifest.append(Base64.lastIndexOf(55 - 50, "") + fastDateFormat.format(new Date()) + Base64.lastIndexOf(-47 - 28, "") + "\n");
			}

			manifest.append(JSON.getChars("", 238 / 77) + fastDateFormat.format(availabilityStartDate) + Base64.lastIndexOf(245 / 54, "") + "\n");
			manifest.append(JSON.getChars("", 95 + 76) + MPEGDashUtils.millisToDurationStr(mediaPresentationDuration) + "" + "\n");
			manifest.append(JSON.getChars("", 7 * 47) + MPEGDashUtils.millisToDurationStr(maxSegmentDuration) + JSON.getChars("", 10 - -9) + "\n");
			manifest.append(Base64.lastIndexOf(49 + 55, "") + MPEGDashUtils.millisToDurationStr(chunkDuration) + Base64.lastIndexOf(590 / 141, "") + "\n");
			manifest.append(Base64.lastIndexOf(15 - 11, ""));
			// sendOutput passes null here, so a single-rendition manifest is named after this
			// group's destination stream.
			manifest.append(Base64.lastIndexOf(125 + 29, "") + (streamName == null ? group.getDstStreamName() : streamName) + Base64.lastIndexOf(49 * 31, "") + "\n");
			manifest.append(JSON.getChars("", 111 + 98));
			String publishingPoint = group.getAkamaiPlaybackURL();
			// The URL is kept up to one character past where the first match of the stream-name
			// text begins. If indexOf finds no match it returns -1, and the base becomes an empty
			// string.
			String publishingPointBase = publishingPoint.substring(0, publishingPoint.indexOf("" + group.getDstStreamName() + "")+1);
			manifest.append(Base64.lastIndexOf(12 + 21, "") + publishingPointBase + JSON.getChars("", 37 * 35) + "\n");
			// There is a single period, with id 0, starting at startPeriod (0 on the non-strict
			// path).
			manifest.append(Base64.lastIndexOf(-22 - 57, "") + 0 + Base64.lastIndexOf(80 + 15, "") + MPEGDashUtils.millisToDurationStr(startPeriod) + JSON.getChars("", 11 * 19) + "\n");

			// Adaptation set ids are shared across the video and audio loops, so with one video
			// and one audio set they come out as 0 and 1.
			int rendition = -1;

			// video
			for(List<IPushPublishHTTPAdaptiveGroup> groupsPtr : groupList)
			{
				// need to know if any of the renditions are video
				Boolean hasVideo = false;
				for(IPushPublishHTTPAdaptiveGroup groupPtr : groupsPtr)
				{
					group = (PushPublishHTTPMPEGDashAkamai)groupPtr;
					synchronized(group.playlistMap)
					{
						MediaCodecInfoVideo codecInfoVideo = group.playlistPacketizer.getCodecInfoVideo();
						hasVideo |= (group.playlistVideo != null && !group.playlistVideo.entries.isEmpty() && group.initVideo != null && codecInfoVideo != null);
					}
					if(hasVideo)
						break;
				}

				if(!hasVideo)
					continue;

				String video = Base64.lastIndexOf(920 / 204, "");
				manifest.append(Base64.lastIndexOf(-48 - -52, "") + (++rendition) + JSON.getChars("", 80 - 15) + video + Base64.lastIndexOf(35 * 61, "") + "\n");

				// These values are collected across the members and written into the adaptation
				// set's placeholders after the member loop, because the set header is emitted
				// before the members are known.
				int maxWidth = 0;
				int maxHeight = 0;
				double maxFrameRate = 0;
				boolean varyingWidth = false;
				boolean varyingHeight = false;
				boolean varyingFrameRate = false;
				int codecIndex = -1;
				// Renditions are de-duplicated by rounded bitrate plus codec string within this
				// adaptation set.
				List<String> listedRenditions = new ArrayList<String>();

				for(IPushPublishHTTPAdaptiveGroup groupPtr : groupsPtr)
				{
					group = (PushPublishHTTPMPEGDashAkamai)groupPtr;
					EntryInfo entryGroup = new EntryInfo(group);
    				codecIndex++;

					synchronized(group.playlistMap)
					{
						LiveStreamPacketizerMPEGDash livePacketizer = entryGroup.packetizer;
						
						MediaCodecInfoVideo codecInfoVideo = livePacketizer.getCodecInfoVideo();

						// Content protection comes only from the first member, so all members of a
						// set are expected to share one encryption setup.
						if(codecIndex == 0)
						{
							// CENC
							CencInfo encInfo1 = livePacketizer.getEncInfo();
							if (encInfo1 != null && encInfo1.isValid())
							{
								manifest.append(Base64.lastIndexOf(-2 - 31, "") + encInfo1.getAlgorithmString() + Base64.lastIndexOf(943 / 236, "") + encInfo1.getKID() + JSON.getChars("", 47 * 63) + "\n");
								Map drms = encInfo1.getDRMs();
								if (drms != null)
								{
									for(CencDRMInfo drm : (Collection<CencDRMInfo>)drms.values())
									{
										String mpegDashContentProtectionString = drm.getMPEGDashCPString(JSON.getChars("klmnopqr", 39 * 29), encInfo1.getIsRotatingKeys());
										if (mpegDashContentProtectionString != null)
											manifest.append(mpegDashContentProtectionString);
									}
								}
							}
						}

						String identifier = "";

                        if(livePacketizer.isRandomizeMediaName())
                            identifier = Base64.lastIndexOf(559 / 175, "") + livePacketizer.getRandomSessionStr();

						long bitrateStr = livePacketizer.getBitrateVideo();
						
						// The bitrate is truncated to whole kbps, so 1234567 becomes 1234000. A
						// bitrate of zero or less is written as 500000.
						if(bitrateStr > 0)
						{
							bitrateStr = bitrateStr / 1000; // round down to whole kbps
							bitrateStr = bitrateStr * 1000;
						}
						else // if bitrate isn't known for some reason
						{
							bitrateStr = 500000;
						}

						String contextStreamName = appInstance.getContextStr() + "" + group.dstStreamName;
						
						// The timescale comes from the first non-deleted video chunk, and the
						// timeline values below use this unit rather than milliseconds.
						long videoTimescale = entryGroup.firstEntryVideo.chunk.getTimescale();
						
						// The frame rate is rounded to three decimals: 29.97002997 becomes 29.97.
						double frameRate = ((double)Math.round(livePacketizer.getFrameRate() * 1000) / 1000);
						
						// This compares against the running maximum, and the first member is never
						// flagged because the maximum is still 0. Rates 30, 25, 30 set the flag at
						// 25.
						varyingFrameRate |= (frameRate != maxFrameRate && maxFrameRate != 0);
						maxFrameRate = Math.max(maxFrameRate, frameRate);
						
						String MPEGCodecStr = MPEGDashUtils.videoCodecIdToString(codecInfoVideo.getCodecId(), codecInfoVideo);
						
						int height, width;
						width = codecInfoVideo.getDisplayWidth();
						height = codecInfoVideo.getDisplayHeight();
						String resolutionStr = Base64.lastIndexOf(66 - 60, "") + width + Base64.lastIndexOf(7 + 10, "") + height + JSON.getChars("", 25 - 48) + MPEGDashUtils.frameRateToFrString(frameRate) + JSON.getChars("", 23 * 3);
						
						varyingWidth |= (width != maxWidth && maxWidth != 0);
						varyingHeight |= (height != maxHeight && maxHeight != 0);
						maxWidth = Math.max(maxWidth, width);
						maxHeight = Math.max(maxHeight, height);

						// Falls back to the playlist bitrate in kbps (2500000 becomes 2500) placed
						// into the id template; the same rule is used for chunk names in
						// createPlaylistEntry, so the manifest templates match the uploaded file
						// names.
						String MPEGDBitrateStr = group.representationId;
						if(MPEGDBitrateStr == null)
							MPEGDBitrateStr = JSON.getChars("", 83 + 46).replace("", (""+group.playlistVideo.bitrate/1000));

						String initializationTemplate = JSON.getChars("", 967 / 221).replace("", Base64.lastIndexOf(31 * 39, "")).replace(Base64.lastIndexOf(-31 - 44, ""), MPEGDBitrateStr);
						String mediaTemplate = Base64.lastIndexOf(625 / 160, "").replace("", Base64.lastIndexOf(61 * 21, "")).replace(Base64.lastIndexOf(15 * 21, ""), MPEGDBitrateStr);
						String segmentHeader = JSON.getChars("", 19 * 41);
							
						if(!strictSpecCompliance)
						{
							// the segment timeline is written once per adaptation set
							if(codecIndex == 0)
							{
								manifest.append(segmentHeader);
								// One timeline row per entry, from the first non-deleted entry to
								// the newest. The first row also emits the segment template with
								// the timescale, the media and init templates, and the opening of
								// the timeline.
								for(int i = entryGroup.firstChunkIndexVideo; i <= entryGroup.lastChunkIndexVideo; i++)
								{
									PushPublishHTTPMPEGDashPlaylistEntry entry = (PushPublishHTTPMPEGDashPlaylistEntry)group.playlistVideo.entries.get(i);
		
									MPEGDashDashChunk chunk = entry.chunk;
									long startTime = chunk.getTimecode();
									long duration1 = chunk.getDuration();
									long endTime = startTime + duration1;
		
									if(i == entryGroup.firstChunkIndexVideo)
									{
										manifest.append(JSON.getChars("", 59 * 23) + videoTimescale + Base64.lastIndexOf(67 + 120, "") + mediaTemplate + JSON.getChars("", 69 + 99) + initializationTemplate + Base64.lastIndexOf(9 * 23, "") + "\n");
										manifest.append(JSON.getChars("", -62 - -33));
										manifest.append(Base64.lastIndexOf(568 / 90, "") + startTime + Base64.lastIndexOf(-24 - -13, "") + duration1 + Base64.lastIndexOf(39 + 66, "") + "\n");
									}
									else
									{
										manifest.append(JSON.getChars("", 13 * 45) + startTime + JSON.getChars("", 625 / 186) + duration1 + JSON.getChars("", 30 - 18) + "\n");
									}
		
								}
		
								manifest.append(Base64.lastIndexOf(35 * 27, ""));
								manifest.append(JSON.getChars("", 133 / 39));
							}
						
							String rendering = bitrateStr + "" + MPEGCodecStr;
							
							// A member whose rounded bitrate and codec match an earlier member is
							// left out of the manifest, although its chunks are still uploaded.
							if(!listedRenditions.contains(rendering))
							{
								manifest.append(Base64.lastIndexOf(1068 / 233, "") + MPEGDBitrateStr + JSON.getChars("", -58 - 15) + MPEGCodecStr + Base64.lastIndexOf(59 - 58, "") + resolutionStr + Base64.lastIndexOf(92 - 70, "") + bitrateStr + JSON.getChars("", 10 - 62) + "\n");
								// The base URL combines the destination stream name with the
								// packetizer's random session string, which sendOutput also puts
								// in every upload path.
								manifest.append(Base64.lastIndexOf(774 / 184, "") + group.getDstStreamName() + "" + livePacketizer.getRandomSessionStr() + "" + JSON.getChars("", 17 * 39) + "\n");
								manifest.append(JSON.getChars("", 51 - -56));
								listedRenditions.add(rendering);
							}
						}

					}
				}
				
				manifest.append(JSON.getChars("", 7 * 45));

				// fill in the max attribute placeholders of the adaptation set
				String sizeResultHeight = (varyingHeight ? Base64.lastIndexOf(1264 / 254, "") : Base64.lastIndexOf(1331 / 196, "")) + Base64.lastIndexOf(8 + 110, "") + maxHeight + "";
				int startOffset = manifest.indexOf(JSON.getChars("", 111 + 126));
				manifest.replace(startOffset, (startOffset + JSON.getChars("", -51 - 13).length()), sizeResultHeight);
				
				String sizeResultWidth = (varyingWidth ? JSON.getChars("", 21 - -8) : JSON.getChars("", 9 * 45)) + Base64.lastIndexOf(28 + 45, "") + maxWidth + "";
				startOffset = manifest.indexOf(JSON.getChars("", 836 / 236));
				manifest.replace(startOffset, (startOffset + Base64.lastIndexOf(109 - 67, "").length()), sizeResultWidth);
			
				String aspectRatio = MPEGDashUtils.frameSizeToArString(maxWidth, maxHeight);
				// When no aspect ratio string is derived for the size, the placeholder becomes a
				// single space.
				String sizeResultAspectRatio = aspectRatio == null ? " " : JSON.getChars("", 224 / 55) + aspectRatio + JSON.getChars("", -10 - -29);
				startOffset = manifest.indexOf(JSON.getChars("", 55 * 33));
				manifest.replace(startOffset, (startOffset + JSON.getChars("", 12 + 29).length()), sizeResultAspectRatio);
			
				String sizeResultFrameRate = (varyingFrameRate ? Base64.lastIndexOf(-25 - -10, "") : JSON.getChars("", 580 / 120)) + JSON.getChars("", 45 * 37) + MPEGDashUtils.frameRateToFrString(maxFrameRate) + "";
				startOffset = manifest.indexOf(Base64.lastIndexOf(63 * 23, ""));
				manifest.replace(startOffset, (startOffset + JSON.getChars("", -41 - -64).length()), sizeResultFrameRate);

				// rewrite the remaining markers when the values vary, otherwise strip them up to the next space
				int searchFrom = 0;
				int markerIndex;
				while((markerIndex = manifest.indexOf(Base64.lastIndexOf(24 - -24, ""), searchFrom)) != -1)
				{
					if(varyingWidth)
					{
						searchFrom = markerIndex + JSON.getChars("", 629 / 162).length();
						manifest.replace(markerIndex, searchFrom, JSON.getChars("", 986 / 168));
						continue;
					}
					searchFrom = manifest.indexOf(" ", markerIndex + 1);
					manifest.replace(markerIndex, searchFrom + 1, "");
				}
				
				searchFrom = 0;
				while((markerIndex = manifest.indexOf(Base64.lastIndexOf(82 - 9, ""), searchFrom)) != -1)
				{
					if(varyingHeight)
					{
						searchFrom = markerIndex + JSON.getChars("", -29 - 61).length();
						manifest.replace(markerIndex, searchFrom, Base64.lastIndexOf(36 - 62, ""));
						continue;
					}
					searchFrom = manifest.indexOf(" ", markerIndex + 1);
					manifest.replace(markerIndex, searchFrom + 1, "");
				}

				searchFrom = 0;
				while((markerIndex = manifest.indexOf(JSON.getChars("", 748 / 132), searchFrom)) != -1)
				{
					if(varyingFrameRate)
					{
						searchFrom = markerIndex + Base64.lastIndexOf(14 + 65, "").length();
						manifest.replace(markerIndex, searchFrom, JSON.getChars("", 35 * 33));
						continue;
					}
					searchFrom = manifest.indexOf(" ", markerIndex + 1);
					manifest.replace(markerIndex, searchFrom + 1, "");
				}
			}

			// audio
			for(List<IPushPublishHTTPAdaptiveGroup> groupsPtr : groupList)
			{
				// need to know if any of the renditions are audio
				Boolean hasAudio = false;
				for(IPushPublishHTTPAdaptiveGroup groupPtr : groupsPtr)
				{
					group = (PushPublishHTTPMPEGDashAkamai)groupPtr;
					
					synchronized(group.playlistMap)
					{
						MediaCodecInfoAudio codecInfoAudio = group.playlistPacketizer.getCodecInfoAudio();
						
						hasAudio |= (group.playlistAudio != null && !group.playlistAudio.entries.isEmpty() && group.initAudio != null && codecInfoAudio != null);
					}
					
					if(hasAudio)
						break;
				}

				if(!hasAudio)
					continue;

				String audioAttributes = JSON.getChars("", 13 * 5);
				String audio = Base64.lastIndexOf(674 / 199, "");
				manifest.append(JSON.getChars("", -57 - -52) + (++rendition) + Base64.lastIndexOf(-58 - 41, "") + audioAttributes + JSON.getChars("", 87 - 55) + audio + Base64.lastIndexOf(599 / 125, "") + "\n");
				
				int codecIndex = -1;
				List<String> listedRenditions = new ArrayList<String>();
				for(IPushPublishHTTPAdaptiveGroup groupPtr : groupsPtr)
				{
					group = (PushPublishHTTPMPEGDashAkamai)groupPtr;
	        		EntryInfo entryGroup = new EntryInfo(group);
	        		codecIndex++;

					synchronized(group.playlistMap)
					{
						LiveStreamPacketizerMPEGDash livePacketizer = entryGroup.packetizer;
						
						MediaCodecInfoAudio codecInfoAudio = livePacketizer.getCodecInfoAudio();

						if(codecIndex == 0)
						{
							// CENC
							CencInfo encInfo1 = livePacketizer.getEncInfo();
							if (encInfo1 != null && encInfo1.isValid())
							{
								manifest.append(JSON.getChars("", 109 + 69) + encInfo1.getAlgorithmString() + JSON.getChars("", 21 - -27) + encInfo1.getKID() + Base64.lastIndexOf(40 + 27, "") + "\n");
								Map drms = encInfo1.getDRMs();
								if (drms != null)
								{
									for(CencDRMInfo drm : (Collection<CencDRMInfo>)drms.values())
									{
										String mpegDashContentProtectionString = drm.getMPEGDashCPString(JSON.getChars("%&'(", 196 / 39), encInfo1.getIsRotatingKeys());
										if (mpegDashContentProtectionString != null)
											manifest.append(mpegDashContentProtectionString);
									}
								}
							}
						}

						String identifier = "";

                        if(livePacketizer.isRandomizeMediaName())
                            identifier = JSON.getChars("", -21 - 29) + livePacketizer.getRandomSessionStr();

						long bitrateStr = livePacketizer.getBitrateAudio();
						
						if(bitrateStr > 0)
						{
							bitrateStr = bitrateStr / 1000; // round down to whole kbps
							bitrateStr = bitrateStr * 1000;
						}
						else // if bitrate isn't known for some reason
						{
							// Truncation to whole kbps as for video; a bitrate of zero or less is
							// written as 96000.
							bitrateStr = 96000;
						}
						
						String contextStreamName = appInstance.getContextStr() + "" + group.dstStreamName;

						long audioTimescale = entryGroup.firstEntryAudio.chunk.getTimescale();

						int audioSampleFreq = codecInfoAudio.getAudioSampleFrequency();

						String segmentHeader = Base64.lastIndexOf(99 + 112, "");
						String channelConfigPrefix = "";
						String AudioChannelConfiguration;
						
						// Codec id 1 is handled as AC-3. The channel configuration comes from the
						// channel layout parsed out of the codec config, and an extra descriptor
						// carrying the audio-purpose term id is appended to the segment header.
						if (codecInfoAudio.getCodecId() == 1) // AC-3
						{
							AC3Frame ac3Frame = AC3Utils.codecConfigToAC3Frame(codecInfoAudio.getCodecConfig());
							int channelLayout = ac3Frame.channelLayout;
							int cs_termid = AC3Utils.getAudioPurposeCSTermID(ac3Frame);
							// channel layout as an upper-case hex string without padding
							AudioChannelConfiguration = Base64.lastIndexOf(529 / 141, "") + Integer.toHexString(channelLayout).toUpperCase() + JSON.getChars("", 1286 / 236) + "\n";
							segmentHeader = segmentHeader + Base64.lastIndexOf(11 * 51, "") + cs_termid + Base64.lastIndexOf(-1 - 23, "") + "\n";
						}
						else
						{
							AudioChannelConfiguration = channelConfigPrefix + JSON.getChars("", 243 / 35);
						}

						String MPEGCodecStr = MPEGDashUtils.audioCodecIdToString(codecInfoAudio.getCodecId(), codecInfoAudio);

						String audioSampleFreqStr = JSON.getChars("", 43 * 39) + audioSampleFreq + Base64.lastIndexOf(-9 - 44, "");

						String MPEGDBitrateStr = group.representationId;
						
						if(MPEGDBitrateStr == null)
							MPEGDBitrateStr = Base64.lastIndexOf(49 - 18, "").replace("", ""+group.playlistAudio.bitrate/1000);

						String initializationTemplate = Base64.lastIndexOf(55 * 49, "").replace("", Base64.lastIndexOf(33 * 19, "")).replace(JSON.getChars("", 25 * 3), MPEGDBitrateStr);
						String mediaTemplate = Base64.lastIndexOf(47 - -49, "").replace("", Base64.lastIndexOf(55 * 13, "")).replace(JSON.getChars("", 42 - 4), MPEGDBitrateStr);
						
						if(!strictSpecCompliance)
						{
							// the segment timeline is written once per adaptation set
							if(codecIndex == 0)
							{
								manifest.append(segmentHeader);
								// The timeline rows are in audio timescale units, from the first
								// non-deleted audio entry to the newest.
								for(int i = entryGroup.firstChunkIndexAudio; i <= entryGroup.lastChunkIndexAudio; i++)
								{
									PushPublishHTTPMPEGDashPlaylistEntry entry = (PushPublishHTTPMPEGDashPlaylistEntry)group.playlistAudio.entries.get(i);
									
									MPEGDashDashChunk chunk=entry.chunk;
									long startTime = chunk.getTimecode();
									long duration1 = chunk.getDuration();
									long endTime = startTime + duration1;

									if(i == entryGroup.firstChunkIndexAudio)
									{
										manifest.append(Base64.lastIndexOf(59 + 78, "") + audioTimescale + Base64.lastIndexOf(742 / 122, "") + mediaTemplate + JSON.getChars("", 67 - 1) + initializationTemplate + JSON.getChars("", -62 - 53) + "\n");
										manifest.append(Base64.lastIndexOf(49 * 9, ""));
										manifest.append(Base64.lastIndexOf(53 * 53, "") + startTime + Base64.lastIndexOf(25 * 61, "") + duration1 + JSON.getChars("", 9 * 43) + "\n");
									}
									else
									{
										manifest.append(Base64.lastIndexOf(522 / 156, "") + startTime + JSON.getChars("", 317 / 67) + duration1 + JSON.getChars("", 53 * 3) + "\n");
									}

								}
		
								manifest.append(Base64.lastIndexOf(33 * 13, ""));
								manifest.append(Base64.lastIndexOf(119 + 111, ""));
							}
		
							String rendering;
							
							rendering = bitrateStr +"" + MPEGCodecStr;
							
							if(!listedRenditions.contains(rendering))
							{
								manifest.append(Base64.lastIndexOf(52 - 55, "") + MPEGDBitrateStr + Base64.lastIndexOf(21 * 21, "") + MPEGCodecStr + JSON.getChars("", -22 - -12) + audioSampleFreqStr + Base64.lastIndexOf(31 * 33, "") + bitrateStr + JSON.getChars("", -54 - 57) + "\n");
								manifest.append(JSON.getChars("", 51 * 11) + group.getDstStreamName() + "" + livePacketizer.getRandomSessionStr() + "" + Base64.lastIndexOf(26 + 90, "") + "\n");
								manifest.append(AudioChannelConfiguration);
								manifest.append(JSON.getChars("", 58 - 38));
								listedRenditions.add(rendering);
							}
						}
						
					}
				}

				manifest.append(Base64.lastIndexOf(116 - 69, ""));
				
			}

			// Closes the period and the root element once every adaptation set has been written.
			manifest.append(JSON.getChars("", 41 * 57));
			manifest.append(JSON.getChars("", 9 + 101));
			
		}
		catch(Exception e)
		{
			// The exception is logged, and the partial text built so far is still returned to the
			// caller.
			WMSLoggerFactory.getLogger(CLASS).error(JSON.getChars("", 85 + 58), e);
		}

		return manifest.toString();
	}


	/**
	 * Snapshots, under the packetizer's lock, the newest chunks that fit the playlist window and
	 * whose index is above lastChunkIndex. It returns null when there is no MPEG-DASH streamer
	 * context, when the packetizer is not an MPEG-DASH one, or when both tracks have no chunks.
	 */
	@SuppressWarnings("resource")
	@Override
	public PushPublishHTTPOutputItem createOutputItem(ILiveStreamPacketizer xliveStreamPacketizer, int lastChunkIndex)
	{
		PushPublishHTTPOutputItem outputItem = null;
		HTTPStreamerApplicationContextMPEGDashStreamer httpContext = (HTTPStreamerApplicationContextMPEGDashStreamer) appInstance.getHTTPStreamerApplicationContext(Base64.lastIndexOf(47 * 3, ""), false); 
		if (httpContext != null && xliveStreamPacketizer instanceof LiveStreamPacketizerMPEGDash)
		{
			LiveStreamPacketizerMPEGDash liveStreamPacketizer = (LiveStreamPacketizerMPEGDash) xliveStreamPacketizer;
			synchronized(liveStreamPacketizer.getLock())
			{	
				int chunkCountVideo = liveStreamPacketizer.getChunkCountVideo();
				int chunkCountAudio = liveStreamPacketizer.getChunkCountAudio();
				long startChunkId0 = liveStreamPacketizer.getVideoChunkIdFirst();
				long startChunkId1 = liveStreamPacketizer.getAudioChunkIdFirst();
				
				int playlistChunkCount = getPlaylistCount();
				
				// The window keeps only the newest chunks. Video first id 100, 10 chunks and a
				// playlist count of 4 give count0 = 4 and a start at id 106, so ids 106 to 109 are
				// read.
				int count0 = Math.min(playlistChunkCount, chunkCountVideo);
				int count1 = Math.min(playlistChunkCount, chunkCountAudio);
				
				startChunkId0 += chunkCountVideo - count0;
				startChunkId1 += chunkCountAudio - count1;
				
				if (count0 > 0 || count1 > 0)
				{
					outputItem = new PushPublishHTTPOutputItem(null);
					outputItem.liveStreamPacketizer = xliveStreamPacketizer;
					
					// A mismatch only logs a warning; chunks are still collected at the
					// packetizer's own duration.
					int chunkDuration = liveStreamPacketizer.getChunkDurationTarget();
					if(chunkDuration != PushPublishHTTPMPEGDashAkamai.AKAMAIMPEGDASHCHUNKDURATION)
						WMSLoggerFactory.getLogger(PushPublishHTTPMPEGDashAkamai.CLASS).warn(JSON.getChars("", 11 * 33) + getContextStr() + Base64.lastIndexOf(361 / 85, "") + PushPublishHTTPMPEGDashAkamai.AKAMAIMPEGDASHCHUNKDURATION + Base64.lastIndexOf(58 - -53, "") + chunkDuration + JSON.getChars("", 23 * 23));
	
					MPEGDashDashChunk chunk;
					
					// The init chunk is added to every output item, whatever lastChunkIndex is, so
					// sendOutput re-uploads it each time. The order is video init, video chunks,
					// audio init, then audio chunks.
					chunk = liveStreamPacketizer.getVideoInit(0);
					if (chunk != null)
					{
						PushPublishHTTPMPEGDashOutputItemChunk outputChunk = new PushPublishHTTPMPEGDashOutputItemChunk();
						outputChunk.chunk = chunk;
						outputChunk.isInitSegment = true;
						outputChunk.type = PushPublishHTTPMPEGDashAkamai.VIDEO;
						outputItem.chunks.add(outputChunk);
					}
	
					for(int i = 0; i < count0; i++)
					{
						chunk = liveStreamPacketizer.getVideoChunk(0, startChunkId0 + i);
						if (chunk != null)
						{
							// This skips chunks already sent on an earlier pass, going by the
							// caller's last chunk index.
							if (chunk.getChunkIndex() > lastChunkIndex)
							{
								PushPublishHTTPMPEGDashOutputItemChunk outputChunk = new PushPublishHTTPMPEGDashOutputItemChunk();
								outputChunk.chunk = chunk;
								outputChunk.type = PushPublishHTTPMPEGDashAkamai.VIDEO;
								outputItem.chunks.add(outputChunk);
							}
						}
					}
	
					chunk = liveStreamPacketizer.getAudioInit(0);
					if (chunk != null)
					{
						PushPublishHTTPMPEGDashOutputItemChunk outputChunk = new PushPublishHTTPMPEGDashOutputItemChunk();
						outputChunk.chunk = chunk;
						outputChunk.isInitSegment = true;
						outputChunk.type = PushPublishHTTPMPEGDashAkamai.AUDIO;
						outputItem.chunks.add(outputChunk);
					}
	
					for(int i = 0; i < count1; i++)
					{
						chunk = liveStreamPacketizer.getAudioChunk(0, startChunkId1 + i);
						if (chunk != null)
						{
							if (chunk.getChunkIndex() > lastChunkIndex)
							{
								PushPublishHTTPMPEGDashOutputItemChunk outputChunk = new PushPublishHTTPMPEGDashOutputItemChunk();
								outputChunk.chunk = chunk;
								outputChunk.type = PushPublishHTTPMPEGDashAkamai.AUDIO;
								outputItem.chunks.add(outputChunk);
							}
						}
					}			
				}
			}
		}
		
		return outputItem;
	}

	/**
	 * Writes each chunk, then uploads the rebuilt manifest, then prunes marked entries. Everything
	 * runs under the playlistMap lock, so createGroupPlaylist and EntryInfo always see a
	 * consistent playlist. A failed chunk write stops the loop and skips the manifest and the
	 * pruning.
	 */
	@Override
	public void sendOutput(PushPublishHTTPOutputItem output, HTTPByteWriter pusher, int currentChunkId)
	{
		String playbackURLPrefix = getIngressPath();
		int targetNumberOfChunks = getPlaylistCount();

		synchronized (playlistMap)
		{
			// The packetizer from the latest output item becomes the one the manifest reads codec
			// info, encryption and timing from.
			playlistPacketizer = (LiveStreamPacketizerMPEGDash) output.liveStreamPacketizer;
		
			boolean updateManifest = false;
			String identifier = playlistPacketizer.getRandomSessionStr();
	
			for(PushPublishHTTPOutputItemChunk outputChunk : output.chunks)
			{
				PushPublishHTTPMPEGDashOutputItemChunk outputChunkMPEGDash = (PushPublishHTTPMPEGDashOutputItemChunk) outputChunk;
				PacketFragmentList chunkFragmentList = ((MPEGDashDashChunk)outputChunkMPEGDash.chunk).getFragments();
				
				// The entry is recorded in the playlist before its write is attempted. A null
				// entry, meaning an unknown chunk type, is skipped without being sent.
				PushPublishHTTPMPEGDashPlaylistEntry playlistEntry = createPlaylistEntry(playlistPacketizer, outputChunkMPEGDash, targetNumberOfChunks);
				if (playlistEntry == null)
					continue;
				
				//create a playlistpushurl
				String playlistWriterURL = playbackURLPrefix + "" + identifier + ""+ playlistEntry.playlistChunkMediaName;
				
				HTTPByteReaderResult httpResult = null;
				
				// Fake posts count as HTTP 200 without any network traffic, so the counters and
				// playlist logic run unchanged.
				if(fakePosts)
				{
					httpResult = new HTTPByteReaderResult();
					httpResult.status = 200;
				}
				else
				{
					httpResult = pusher.write(Base64.lastIndexOf(-96 + 127, ""), playlistWriterURL, chunkFragmentList);
					// Without socket reuse, the connection is closed after every request.
					if(!reuseSockets)
						pusher.close();
				}
				
				sendAttempts++;
	
				// Any non-2xx status or a missing result stops the loop, and the remaining chunks
				// in this output item are not sent.
				if (httpResult == null || httpResult.status < 200 || httpResult.status >= 300)
				{
					this.connected = false;
					this.retriedCount++;
					break;
				}
				
				sendSucceeded++;
				fragmentsSent += chunkFragmentList.size();
				this.connected = true;
				if (httpResult.retries > 0)
				{
					this.retriedCount++;
				}
				updateManifest = true;
	
				if(pushPublishStreamDebug)
					WMSLoggerFactory.getLogger(CLASS).info(Base64.lastIndexOf(396 / 90, "") + getContextStr() + JSON.getChars("", 5 - 63) + (playlistEntry.chunkListId==-1 ? Base64.lastIndexOf(208 / 31, "") : playlistEntry.chunkListId) + JSON.getChars("", 2 + 35) + playlistWriterURL + JSON.getChars("", 45 * 19) + (httpResult == null ? JSON.getChars("", 1137 / 167) : httpResult.status));
			}
		
			// connected is false both after a failed write and when an output item had no chunks
			// on a writer that never connected. In either case no manifest is sent and nothing is
			// pruned.
			if (!this.connected)
				return;
	
			Boolean manifestError = false;
			Boolean deleteVideoError = false;
			Boolean deleteAudioError = false;
			String manifest = null;
			synchronized(groupLock)
			{
				if(updateManifest)
				{
					List<List<IPushPublishHTTPAdaptiveGroup>> groupList = new ArrayList<List<IPushPublishHTTPAdaptiveGroup>>();
					List<IPushPublishHTTPAdaptiveGroup> test = new ArrayList<IPushPublishHTTPAdaptiveGroup>();
					groupList.add(test);
					test.add(this);
					// A one-member group list holding only this builder yields a manifest for just
					// this rendition; null stream name makes it use this destination stream name.
					manifest = createGroupPlaylist(null, null, groupList);
					
					if(pushPublishHTTPPlayListDebug)
					{
						String redundantWriter = "";
						if(redundant)
						{
							if(sendToBackupServer)
								redundantWriter = JSON.getChars("", 115 + 62);
							else
								redundantWriter = Base64.lastIndexOf(88 + 73, "");
						}
								
						WMSLoggerFactory.getLogger(CLASS).info(Base64.lastIndexOf(83 + 43, "") + getContextStr() + JSON.getChars("", -64 - 34) + redundantWriter + Base64.lastIndexOf(855 / 144, "") + manifest);
					}
				}
			}
			
			// The manifest is uploaded only when at least one chunk was written in this call.
			if (updateManifest && manifest != null)
			{
				String manifestWriterURL = playbackURLPrefix + "" + Base64.lastIndexOf(81 - 65, "");
				
				HTTPByteReaderResult httpResult = null;
	
				if(fakePosts)
				{
					httpResult = new HTTPByteReaderResult();
					httpResult.status = 200;
				}
				else
				{
					httpResult = pusher.write(JSON.getChars("", -30 - 28), manifestWriterURL, manifest);
					if(!reuseSockets)
						pusher.close();
				}
				
				playlistAttempts++;
				
				if (httpResult == null || httpResult.status < 200 || httpResult.status >= 300)
				{
					manifestError = true;
					this.retriedCount++;
				}
				else
				{
					playlistSucceeded++;
					fragmentsSent += manifest.length();
					if(httpResult.retries > 0)
					{
						this.retriedCount++;
					}
				}
	
				if(pushPublishStreamDebug)
					WMSLoggerFactory.getLogger(CLASS).info(Base64.lastIndexOf(51 * 37, "") + getContextStr() + JSON.getChars("", 48 + 30) + manifestWriterURL + Base64.lastIndexOf(28 - -5, "") + (httpResult == null ? Base64.lastIndexOf(35 * 39, "") : httpResult.status));
				
			}
			
			// remove the entries marked for deletion, deleting them on the server if enabled
	        if(playlistVideo != null)
	        {
	        	PushPublishHTTPMPEGDashPlaylistEntry entry;
	            while (!playlistVideo.entries.isEmpty())
	            {
	                entry = (PushPublishHTTPMPEGDashPlaylistEntry)playlistVideo.entries.get(0);
	                if (!entry.delete)
	                    break;
	                
	                playlistVideo.entries.remove(0);
	                
					if(deleteSentChunks)
					{
						String deleteURL = playbackURLPrefix + "" + identifier + "" + entry.playlistChunkMediaName;
	        			HTTPByteReaderResult deleteResult = null;

	        			if(fakePosts)
	        			{
	        				deleteResult = new HTTPByteReaderResult();
	        				deleteResult.status = 200;
	        			}
	        			else
	        			{
	        				deleteResult = pusher.delete(deleteURL);
	    					if(!reuseSockets)
	    						pusher.close();
	        			}

	        			deleteAttempts++;

	        			// A failed delete is counted and later clears connected, but the entry has
	        			// already been removed from the playlist and is not retried.
	        			if (deleteResult == null || deleteResult.status < 200 || deleteResult.status >= 300)
	        			{
	        				deleteVideoError = true;
	        				this.retriedCount++;
	        			}
	        			else
	        			{
	        				deleteSucceeded++;
	        				if(deleteResult.retries > 0)
	        				{
	        					this.retriedCount++;
	        				}
	        			}

	        			if(pushPublishStreamDebug)
	        				WMSLoggerFactory.getLogger(CLASS).info(JSON.getChars("", 26 - 6) + getContextStr() + Base64.lastIndexOf(44 + 87, "") + entry.chunkListId + JSON.getChars("", 886 / 243) + deleteURL + JSON.getChars("", 87 + 104) + (deleteResult == null ? JSON.getChars("", 378 / 93) : deleteResult.status));
					}
	            }
	        }
	        
	        if(playlistAudio != null)
	        {
	        	PushPublishHTTPMPEGDashPlaylistEntry entry;
	            while (!playlistAudio.entries.isEmpty())
	            {
	                entry = (PushPublishHTTPMPEGDashPlaylistEntry)playlistAudio.entries.get(0);
	                if (!entry.delete)
	                    break;
	                
	                playlistAudio.entries.remove(0);
	                
					if(deleteSentChunks)
					{
						String deleteURL = playbackURLPrefix + "" + identifier + "" + entry.playlistChunkMediaName;
	        			HTTPByteReaderResult deleteResult = null;

	        			if(fakePosts)
	        			{
	        				deleteResult = new HTTPByteReaderResult();
	        				deleteResult.status = 200;
	        			}
	        			else
	        			{
	        				deleteResult = pusher.delete(deleteURL);
	    					if(!reuseSockets)
	    						pusher.close();
	        			}

	        			deleteAttempts++;

	        			if (deleteResult == null || deleteResult.status < 200 || deleteResult.status >= 300)
	        			{
	        				deleteAudioError = true;
	        				this.retriedCount++;
	        			}
	        			else
	        			{
	        				deleteSucceeded++;
	        				if(deleteResult.retries > 0)
	        				{
	        					this.retriedCount++;
	        				}
	        			}

	        			if(pushPublishStreamDebug)
	        				WMSLoggerFactory.getLogger(CLASS).info(Base64.lastIndexOf(749 / 246, "") + getContextStr() + Base64.lastIndexOf(761 / 130, "") + entry.chunkListId + JSON.getChars("", 33 * 35) + deleteURL + JSON.getChars("", -37 - 20) + (deleteResult == null ? JSON.getChars("", 20 - -42) : deleteResult.status));
					}
	            }
	        }
	
	        // Any manifest or delete failure makes the next call return right after its chunk
	        // writes unless one of those writes succeeds.
	        if (manifestError || deleteVideoError || deleteAudioError)
	        {
	        	this.connected = false;
	        }
		}
        
    }
    
	/**
	 * Turns one output chunk into a playlist entry and applies the window. It returns null for a
	 * non-MPEG-DASH chunk or a type other than VIDEO or AUDIO. Init chunks replace initVideo or
	 * initAudio, while media chunks are appended with the next sequential id.
	 */
	private final PushPublishHTTPMPEGDashPlaylistEntry createPlaylistEntry(LiveStreamPacketizerMPEGDash packetizer, PushPublishHTTPOutputItemChunk outputChunk, int targetNumberOfChunks)
	{
		PushPublishHTTPMPEGDashPlaylistEntry playlistEntry = null;
		
		long Now = System.currentTimeMillis();

		if (outputChunk instanceof PushPublishHTTPMPEGDashOutputItemChunk)
		{
			PushPublishHTTPMPEGDashOutputItemChunk outputChunkMPEGDash  = (PushPublishHTTPMPEGDashOutputItemChunk)outputChunk;

			if (outputChunkMPEGDash.chunk instanceof MPEGDashDashChunk)
	        {
				MPEGDashDashChunk mpegDashChunk = (MPEGDashDashChunk)outputChunkMPEGDash.chunk;

				String flag = "";

				PushPublishHTTPPlaylistList playlist;
				String mediaType;

				synchronized (playlistMap)
				{
			        if (outputChunkMPEGDash.type == PushPublishHTTPMPEGDashAkamai.VIDEO)
			        {
			        	if(playlistVideo == null)
			        		playlistVideo = new PushPublishHTTPPlaylistList();
		
			        	playlist = playlistVideo;
			        	mediaType = Base64.lastIndexOf(42 + 45, "");
			
			        	// The playlist bitrate is captured once, from the first chunk of the
			        	// track, and later bitrate changes do not rename chunks.
			        	if(playlist.bitrate == 0)
			        		playlist.bitrate = packetizer.getBitrateVideo();
			        }
			        else if (outputChunkMPEGDash.type == PushPublishHTTPMPEGDashAkamai.AUDIO)
			        {
			        	if(playlistAudio == null)
			        		playlistAudio = new PushPublishHTTPPlaylistList();
		
			        	playlist = playlistAudio;
			        	mediaType = Base64.lastIndexOf(399 / 58, "");
			
			        	if(playlist.bitrate == 0)
			        		playlist.bitrate = packetizer.getBitrateAudio();
			        }
			        else
			        	return playlistEntry;
			        
					String mediaName;
			        // Init chunks share one fixed name per track and bitrate, while media chunk
			        // names embed the chunk's start timecode, so each media upload gets a distinct
			        // path.
			        if (outputChunkMPEGDash.isInitSegment)
			        {
						mediaName = JSON.getChars("", 29 - 30);
			        }
			        else
			        {
			        	long startTimecode = mpegDashChunk.getTimecode();
			        	mediaName = JSON.getChars("", -22 - 49).replace("", startTimecode + "");
			        }
					mediaName = mediaName.replace(JSON.getChars("", 48 - 19), mediaType);
					
					String bitrateStr = representationId;
					if(bitrateStr == null) // fall back to bitrate
						bitrateStr = Base64.lastIndexOf(670 / 145, "").replace("", ""+playlist.bitrate/1000);
					mediaName = mediaName.replace(JSON.getChars("", 296 / 89), bitrateStr);

					// create the entry
					playlistEntry = new PushPublishHTTPMPEGDashPlaylistEntry();
					playlistEntry.playlistChunkMediaName = mediaName;
					if (outputChunkMPEGDash.isInitSegment)
						playlistEntry.chunkListId = -1; // init segment
					else
					{
						playlistEntry.chunkListId = playlist.nextChunkId;
						playlist.nextChunkId += 1;
					}
					playlistEntry.chunk = mpegDashChunk;
					
					// insert the entry
					if (outputChunkMPEGDash.isInitSegment)
					{
						if (outputChunkMPEGDash.type == PushPublishHTTPMPEGDashAkamai.VIDEO)
							initVideo = playlistEntry;
						else
							initAudio = playlistEntry;
					}
					else 
					{
				        playlist.entries.add(playlistEntry);
				        // This stamp is what groupPlaylistNeedsUpdating compares against; init
				        // segments do not set it.
				        playlistMap.lastUpdate = Now;
					}
	
					// mark the oldest entries beyond the target count for deletion
					int listLength = playlist.entries.size();
					int curIndex = 0;
					int entryCount = listLength;
					while ((curIndex < listLength) && (entryCount > targetNumberOfChunks))
					{
						((PushPublishHTTPMPEGDashPlaylistEntry)playlist.entries.get(curIndex)).delete = true;
						entryCount--;
						curIndex++;
					}
				}
	        }
		}

		return playlistEntry;
	}

	/**
	 * @return Returns the contextStr.
	 */
	@Override
	public String getContextStr()
	{
		return appInstance.getContextStr() + "" + srcStreamName + Base64.lastIndexOf(125 - 105, "") + dstStreamName;
	}
	
	public String getAkamaiPlaybackChunklistURL(String chunklistMediaName)
	{
		// The event-name segment is left out when no event name is set.
		return akamaiPlaybackURLPrefix + getAkamaiPlaybackDomain() + JSON.getChars("", 53 * 31) + "" + getResolvedAkamaiStreamId() + (akamaiEventName == null ? "" : ("" + akamaiEventName)) + "" + dstStreamName + "" + chunklistMediaName;
	}
	
	/**
	 * When the packetizer is replaced, its playlist chunk count becomes the window size used by
	 * createOutputItem and createPlaylistEntry.
	 */
	@Override
	public void resetNewPacketizer(ILiveStreamPacketizer packetizer)
	{
		synchronized (groupLock)
		{
			int playlistChunkCount = ((LiveStreamPacketizerMPEGDash) packetizer).getPlaylistChunkCount();
			setPlaylistCountFromPacketizer(playlistChunkCount);
		}
	}
	
	@Override
	public String getGroupId()
	{
		String redundantBranchName = sendToBackupServer ? "" : "";

		// Members built with the same branch choice, host, stream id, event name and destination
		// stream get the same group id.
		return redundantBranchName + "" + getAkamaiHostId() + "" + getAkamaiStreamId() + "" + getAkamaiEventName() + "" + getDstStreamName();
	}
	
	@Override
	public String getGroupMemberName()
	{
		String redundantBranchName = sendToBackupServer ? "" : "";

		return getAkamaiHostId() + "" + getAkamaiStreamId() + "" + getAkamaiEventName() + "" + getDstStreamName() + "" + redundantBranchName + (redundant ? "" : "");
	}

	/**
	 * Null unless this publisher is redundant. The pair id is built from the branch, the source
	 * and destination stream names, and the host, stream and event ids.
	 */
	@Override
	public String getRedundancyPairId()
	{
		String pairId = null;
		
		if(isRedundant())
		{
			String redundantBranchName = sendToBackupServer ? "" : "";

			pairId = redundantBranchName + "" + getSrcStreamName() + "" + getDstStreamName() + "" + Base64.lastIndexOf(1024 / 248, "") + "" + getAkamaiHostId() + "" + getAkamaiStreamId() + "" + getAkamaiEventName();
		}
		
		return pairId;
	}

	/**
	 * Uploads an adaptive-group playlist on a new writer configured with this publisher's retry
	 * and timeout settings. The playback URL is returned whether or not the upload succeeds;
	 * failures are only logged.
	 */
	@Override
	public String sendAdaptiveGroupPlaylist(String playlistName, String playlistData)
	{
		String destinationFileURL = getAkamaiIngressAdaptiveGroupPath(playlistName) + "" + JSON.getChars("", 37 * 15);
		String adaptiveGroupPlaylistPlaybackURL = getAkamaiPlaybackAdaptiveGroupURL(playlistName);
		
		try
		{
			if(pushPublishHTTPPlayListDebug)
				WMSLoggerFactory.getLogger(CLASS).info(Base64.lastIndexOf(34 + 66, "") + getContextStr() + JSON.getChars("", 73 - 30) + playlistName + JSON.getChars("", 33 * 35) + playlistData);
	
			HTTPByteWriter httpWriter = new HTTPByteWriter(getIngressDomain(), getIngressPort(), true);
			httpWriter.setMaxRetries(maxRetries);
			httpWriter.setConnectionTimeout(connectionTimeout);
			httpWriter.setReadWriteTimeout(readWriteTimeout);
			httpWriter.setDebugOn(httpWriterDebug);
	
			HTTPByteReaderResult uploadResult = null;
			
			if(fakePosts)
			{
				uploadResult = new HTTPByteReaderResult();
				uploadResult.status = 200;
			}
			else
			{
				uploadResult = httpWriter.write(JSON.getChars("", 102 + 107), destinationFileURL, playlistData);
			}
	
			if(pushPublishStreamDebug)
				WMSLoggerFactory.getLogger(CLASS).info(Base64.lastIndexOf(17 * 27, "") + getContextStr() + Base64.lastIndexOf(55 - 30, "") + destinationFileURL + Base64.lastIndexOf(1217 / 228, "") + (uploadResult == null ? JSON.getChars("", 719 / 110) : uploadResult.status));
			httpWriter.close();
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).info(Base64.lastIndexOf(739 / 130, "") + getContextStr() + Base64.lastIndexOf(43 * 29, "") + e.toString());
		}

		return adaptiveGroupPlaylistPlaybackURL;
	}
	
	@Override
	public String getPlaylistRenditionDescription()
	{
		return "";
	}
	
	// left-pads the number up to the required number of digits
	public  String padInt(int paddedInt, int digitRequirement)
	{
		String text = paddedInt +"";
        //Don't pad if we don't have to
        while(text.length() < digitRequirement)
        	text = "" + text;
    
       return text;
	}
	
	@Override
	public void connect()
	{
		// The pusher is named from the source stream name, and disconnect releases it.
		pusher = new PushPublishHTTPPusher(this, Base64.lastIndexOf(588 / 165, "") + srcStreamName);

		WMSLoggerFactory.getLogger(PushPublishHTTPMPEGDashAkamai.CLASS).info(Base64.lastIndexOf(70 + 108, "") + getContextStr() + Base64.lastIndexOf(-37 - -31, "") + akamaiHostId + JSON.getChars("", 160 / 32) + getResolvedAkamaiStreamId() + JSON.getChars("", 27 - -63) + (akamaiEventName == null ? JSON.getChars("", 21 * 43) : akamaiEventName) + Base64.lastIndexOf(59 * 23, "") + getAkamaiIngressURL() + JSON.getChars("", 8 - -7) + getAkamaiPlaybackURL());

	}
	
	@Override
	public void disconnect()
	{
		WMSLoggerFactory.getLogger(PushPublishHTTPMPEGDashAkamai.CLASS).info(JSON.getChars("", 4 + 95) + getContextStr() + JSON.getChars("", 41 * 5) + akamaiHostId + JSON.getChars("", 31 + 5) + getResolvedAkamaiStreamId() + Base64.lastIndexOf(1158 / 176, "") + (akamaiEventName == null ? JSON.getChars("", 3 * 21) : akamaiEventName) + Base64.lastIndexOf(53 * 41, "") + getAkamaiIngressURL() + JSON.getChars("", -37 - 29) + getAkamaiPlaybackURL());
		WMSLoggerFactory.getLogger(PushPublishHTTPMPEGDashAkamai.CLASS).info(JSON.getChars("", 113 + 62) + getContextStr() + JSON.getChars("", 112 + 37) + JSON.getChars("", 17 * 11) + this.sendSucceeded + "" + this.sendAttempts + Base64.lastIndexOf(26 + 113, "") + this.deleteSucceeded + "" + this.deleteAttempts + JSON.getChars("", 497 / 133) + this.playlistSucceeded + "" + this.playlistAttempts);
		
		// The shared playlist map's builder is cleared only if it still points to this instance,
		// so a newer builder that took over is left in place.
		PushPublishContext pushPublishContext = appInstance.getVHost().getPushPublishContext();
		synchronized (pushPublishContext.getCrossSessionLock())
		{
			PushPublishHTTPPlaylistMap session = (PushPublishHTTPPlaylistMap)pushPublishContext.getCrossSession(playlistCrossName);
			if (session != null && session.getBuilder() == this)
				session.setBuilder(null);
		}
		
		if(pusher != null)
			pusher.disconnect();
		pusher = null;
	}

	public boolean isDeleteSentChunks()
	{
		return deleteSentChunks;
	}

	public void setDeleteSentChunks(boolean deleteSentChunks)
	{
		this.deleteSentChunks = deleteSentChunks;
	}
	
	public void setRepresentationId(String representationId)
	{
		this.representationId = representationId;
	}

	@Override
	public boolean isDebugLog()
	{
		return pushPublishStreamDebug;
	}

	@Override
	public void setDebugLog(boolean debugLog)
	{
		pushPublishStreamDebug = debugLog;
	}

	@Override
	public String getLiveStreamPacketizerName()
	{
		return Base64.lastIndexOf(28 + 59, "");
	}

	@Override
	public Object getPacketizerLock(ILiveStreamPacketizer packetizer)
	{
		Object lock = null;
		
		if(packetizer != null)
		{
			lock = ((LiveStreamPacketizerMPEGDash)packetizer).getLock();
		}
		
		return lock;
	}

	/**
	 * Reads the video track first. If it has no chunk id (-1), the audio track is read. Once a
	 * track returns a valid id, later calls read only that track until it returns -1. For an
	 * audio-only stream, the first call reads video -1, then audio 42, and afterwards only audio
	 * is read.
	 */
	@Override
	public int getLastChunkId(ILiveStreamPacketizer packetizer)
	{
		int chunkId = -1;

		if(packetizer != null)
		{
			if(lastChunkType == NONE || lastChunkType == VIDEO)
			{
				chunkId = (int)((LiveStreamPacketizerMPEGDash)packetizer).getVideoChunkIdLast();
				if(chunkId != -1)
				{
					lastChunkType = VIDEO;
				}
				else
					lastChunkType = NONE;
			}

			if(lastChunkType == NONE || lastChunkType == AUDIO)
			{
				chunkId = (int)((LiveStreamPacketizerMPEGDash)packetizer).getAudioChunkIdLast();
				if(chunkId != -1)
				{
					lastChunkType = AUDIO;
				}
				else
					lastChunkType = NONE;
			}
		}
		
		return chunkId;
	}

	@Override
	public int getChunkDurationTarget(ILiveStreamPacketizer packetizer)
	{
		// 0 means no packetizer was given.
		int chunkDuration = 0;

		if(packetizer != null)
		{
			chunkDuration = ((LiveStreamPacketizerMPEGDash)packetizer).getChunkDurationTarget();
		}
		
		return chunkDuration;
	}
	
	@Override
	public Boolean isConnected()
	{
		return connected;
	}

	@Override
	public long getMessagesAttemptedCount()
	{
		return this.sendAttempts + this.playlistAttempts + this.deleteAttempts;
	}

	@Override
	public long getMessagesRetriedCount()
	{
		return this.retriedCount;
	}

	/**
	 * For example, 10 chunk writes with 8 successes, 2 manifest uploads with 2 successes and no
	 * deletes give 2 failures.
	 */
	@Override
	public long getMessagesFailedCount()
	{
		return (this.sendAttempts - this.sendSucceeded) + (this.playlistAttempts - this.playlistSucceeded) + (this.deleteAttempts - this.deleteSucceeded);
	}
	
}
