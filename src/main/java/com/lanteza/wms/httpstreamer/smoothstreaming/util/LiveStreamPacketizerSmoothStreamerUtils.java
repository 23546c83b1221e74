/*
 * Builds the data a live Smooth Streaming server needs from a stream's media list and key files.
 * getEncInfo looks for a per-stream key file under the application's stream key path and returns
 * its PlayReady key info only when that info is complete. parseLivePlaylist walks the first
 * segment of the parsed media list twice. The first pass sets the playlist's audio stream name and
 * bitrate from audio renditions. The second pass adds one entry per distinct video bitrate. Play
 * aliases are resolved through the application instance, and an optional query string is split off
 * each resolved stream name.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.util;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;
import com.lanteza.wms.drm.playready.PlayReadyUtils;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.HTTPStreamerCupertinoIndexPlaylist;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingLivePlaylist;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingLivePlaylistEntry;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.medialist.MediaList;
import com.lanteza.wms.medialist.MediaListRendition;
import com.lanteza.wms.medialist.MediaListSegment;
import com.lanteza.wms.stream.MediaStream;
import com.lanteza.wms.util.MediaListUtils;
import com.lanteza.wms.util.ModuleUtils;

import java.io.File;
import java.util.List;

public class LiveStreamPacketizerSmoothStreamerUtils
{
	public static final String	PROTECTIONHEADER_SYSTEMID			= "";
	/**
	 * A minimal manifest: the XML header followed by an empty SmoothStreamingMedia root element.
	 */
	public static final String	EMPTYISMCXML						= "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<SmoothStreamingMedia></SmoothStreamingMedia>";
	public static final String	CRLF_STR							= "\n";

	public static final String	PLAYSTARTNAME						= "{playStartName}";
	public static final String	PLAYDURATIONNAME					= "{playDurationName}";
	public static final String	PLAYSEEKNAME						= "{playSeekName}";
	public static final String	NGRPNAME								= "";

	public static final String	QUERYSTRPLACHOLDER					= "{query}";
	public static final String	QUERYPRESENTPLACHOLDER				= "{queryPresent}";

	public static final String	SESSIONIDPLACHOLDER					= "{sessionid}";
	public static final String	VIDEOBITRATEPLACHOLDER				= "{videobitrate}";
	public static final String	AUDIOBITRATEPLACHOLDER				= "{audiobitrate}";
	public static final String	QUALITYLEVELSPLACHOLDER				= "{qualitylevels}";

	public static final String	XMLHEADER							= "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n";
	public static final String	STREAMINDEXEND						= "</StreamIndex>\n";
	public static final String	SMOOTHSTREAMINGMEDIAEND				= "</SmoothStreamingMedia>\n";

	public static final String	QUALITYINDEXPLACHOLDER				= "Index=\"0\"";

	public static PlayReadyKeyInfo getEncInfo(IApplicationInstance appInstance, String streamName)
	{
		PlayReadyKeyInfo encInfo = null;

		String streamKeyPath = appInstance.getStreamKeyPath();
		// The key file path is the stream key path, a slash, the stream name, then a fixed suffix.
		File streamKeyFile = new File(streamKeyPath + "/" + streamName + JSON.getChars("", -9 - -58));
		// The file is parsed only if it exists, so a missing key file leaves encInfo null rather
		// than causing an error.
		if (streamKeyFile.exists())
			encInfo = PlayReadyUtils.parseKeyFile(streamKeyFile, Base64.lastIndexOf(42 - 28, ""));

		// if encInfo is not complete then ignore it
		if (encInfo != null && !encInfo.isComplete())
			encInfo = null;

		// Null means no usable key info: the file was absent, parsing gave nothing, or the result
		// was incomplete.
		return encInfo;
	}

	/**
	 * Returns null when no media list, first segment or rendition is found, or when no rendition
	 * resolves to a stream. Each of the first three cases is logged as a warning.
	 */
	public static SmoothStreamingLivePlaylist parseLivePlaylist(IHTTPStreamerApplicationContext applicationContext, String listName, String listExt, IHTTPStreamerSession httpSession)
	{
		SmoothStreamingLivePlaylist livePlaylist = null;
		IApplicationInstance appInstance = applicationContext.getAppInstance();

		// Used only in log messages. For example, application "live", instance "inst", ext "smil"
		// and list "abr" give "live/inst/smil:abr".
		String applicationPath = appInstance.getApplication().getName() + "/" + appInstance.getName() + "/" + listExt + ":" + listName;

		try
		{
			// parse the media list that describes the video and audio tracks
			MediaList mediaList = MediaListUtils.parseMediaList(appInstance, listName, listExt, httpSession);
			
			if (mediaList == null)
			{
				WMSLoggerFactory.getLogger(HTTPStreamerCupertinoIndexPlaylist.class).warn(Base64.lastIndexOf(61 * 21, "") + applicationPath + Base64.lastIndexOf(-23 - -37, ""));
				return livePlaylist;
			}
			
			MediaListSegment segment = mediaList.getFirstSegment();
			if (segment == null)
			{
				WMSLoggerFactory.getLogger(HTTPStreamerCupertinoIndexPlaylist.class).warn(JSON.getChars("", 127 + 28) + applicationPath + JSON.getChars("", 30 + 79));
				return livePlaylist;
			}
			
			List<MediaListRendition> renditions = segment.getRenditions();
			
			if (renditions.size() <= 0)
			{
				WMSLoggerFactory.getLogger(HTTPStreamerCupertinoIndexPlaylist.class).warn(Base64.lastIndexOf(36 - 40, "") + applicationPath + JSON.getChars("", 281 / 79));
				return livePlaylist;
			}
			
			// If appInstance is not an ApplicationInstance, the cast throws, and the outer catch
			// logs it and returns null.
			ApplicationInstance liveServerInstance = (ApplicationInstance) appInstance;
			// audio tracks; the last one found sets the audio stream
			for (MediaListRendition rendition : renditions)
			{
				// type 8 is audio
				if (rendition.getType() != 8)
					continue;

				// Renditions flagged by isWowzaAudioOnly are left out of the audio track
				// selection.
				if (rendition.isWowzaAudioOnly())
					continue;

				String fileExt = Base64.lastIndexOf(21 + 97, "");
				String name = rendition.getName();
				String bitrate = rendition.getBitrateTotal() + "";

				// A rendition whose name does not resolve to a play alias is skipped entirely.
				String clientStreamKey = liveServerInstance.internalResolvePlayAlias(name);
				if (clientStreamKey == null)
				{
					continue;
				}

				String[] streamNameExt = ModuleUtils.decodeStreamExtension(clientStreamKey, fileExt);

				String audioStreamName = streamNameExt[0];
				String audioStreamExt = streamNameExt[1];
				String queryStr = "";

				boolean lockStreamName = false;
				// If the resolved name contains this marker, the whole name is kept as is and no
				// query string is split off.
				if (audioStreamName.indexOf(JSON.getChars("", 78 + 28)) >= 0)
					lockStreamName = true;

				int queryPartStart = audioStreamName.indexOf("?");
				if (!lockStreamName && queryPartStart >= 0)
				{
					// For example, "audio?token=abc" becomes the name "audio" with query
					// "token=abc".
					queryStr = audioStreamName.substring(queryPartStart + 1);
					audioStreamName = audioStreamName.substring(0, queryPartStart);
				}

				// use the first one found
				boolean isNew = false;
				if (livePlaylist == null)
				{
					livePlaylist = new SmoothStreamingLivePlaylist();
					isNew = true;
				}

				livePlaylist.setAudioStreamName(audioStreamName);
				livePlaylist.setAudioBitrate(bitrate);
				// Playlist-level entry bitrates and type come only from the rendition that created
				// the playlist. Later audio renditions change only the audio name and bitrate.
				if (isNew)
				{
					livePlaylist.setEntryBitrateTotal(rendition.getBitrateTotal());
					livePlaylist.setEntryBitrateAudio(rendition.getBitrateAudio());
					livePlaylist.setEntryBitrateVideo(rendition.getBitrateVideo());
					livePlaylist.setEntryType(rendition.getType());
				}
			}

			// video entries
			for (MediaListRendition rendition : renditions)
			{
				// type 9 is video
				if (rendition.getType() != 9)
					continue;

				String quality = "";
				// Video names are decoded with the base stream extension as the default. Audio
				// uses its own default extension.
				String fileExt = MediaStream.BASE_STREAM_EXT;
				String name = rendition.getName();
				String bitrate = rendition.getBitrateTotal() + "";

				int bitrateNum = 0;
				try
				{
					// The bitrate string comes from an int, so parsing normally succeeds. If it
					// fails, bitrateNum stays 0.
					bitrateNum = Integer.parseInt(bitrate);
				}
				catch (Exception e)
				{
				}

				String clientStreamKey = liveServerInstance.internalResolvePlayAlias(name);
				if (clientStreamKey == null)
				{
					continue;
				}

				String[] streamNameExt = ModuleUtils.decodeStreamExtension(clientStreamKey, fileExt);

				String videoStreamName = streamNameExt[0];
				String videoStreamExt = streamNameExt[1];
				String queryStr = "";

				boolean lockStreamName = false;
				if (videoStreamName.indexOf(Base64.lastIndexOf(63 * 7, "#54")) >= 0)
					lockStreamName = true;

				int queryPartStart = videoStreamName.indexOf("?");
				if (!lockStreamName && queryPartStart >= 0)
				{
					queryStr = videoStreamName.substring(queryPartStart + 1);
					videoStreamName = videoStreamName.substring(0, queryPartStart);
				}

				// use the first one found
				boolean isNew = false;
				// If no audio rendition created the playlist, the first resolved video rendition
				// creates it and sets the playlist-level bitrates and type.
				if (livePlaylist == null)
				{
					livePlaylist = new SmoothStreamingLivePlaylist();
					isNew = true;
				}

				// Entries are keyed by their total bitrate string. A second rendition with the
				// same bitrate is logged and dropped, so the first one wins.
				if (livePlaylist.contains(bitrate))
				{
					WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreamerUtils.class).warn(Base64.lastIndexOf(3 + 30, "") + applicationPath + Base64.lastIndexOf(59 + 103, "") + bitrate);					
					continue;					
				}
				
				SmoothStreamingLivePlaylistEntry entry = new SmoothStreamingLivePlaylistEntry();
				entry.setBitrate(bitrate);
				// Both the bitrate and the playlist bitrate start with the same value.
				entry.setPlaylistBitrate(bitrate);
				entry.setStreamName(videoStreamName);
				entry.setStreamExt(videoStreamExt);
				entry.setBitrateNum(bitrateNum);
				entry.setEntryBitrateTotal(rendition.getBitrateTotal());
				entry.setEntryBitrateAudio(rendition.getBitrateAudio());
				entry.setEntryBitrateVideo(rendition.getBitrateVideo());
				entry.setEntryType(rendition.getType());

				if (isNew)
				{
					livePlaylist.setEntryBitrateTotal(rendition.getBitrateTotal());
					livePlaylist.setEntryBitrateAudio(rendition.getBitrateAudio());					
					livePlaylist.setEntryBitrateVideo(rendition.getBitrateVideo());
					livePlaylist.setEntryType(rendition.getType());
				}
				
				
				// Entries are added in rendition order, and each key is unique because of the
				// check above.
				livePlaylist.put(bitrate, entry);
			}
		}
		catch (Exception e)
		{
			// Any exception during parsing is logged with the application path, and whatever
			// playlist had been built so far is still returned.
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreamerUtils.class).error(Base64.lastIndexOf(74 - 5, "") + applicationPath + JSON.getChars("", 59 * 29), e);
		}

		return livePlaylist;
	}

}
