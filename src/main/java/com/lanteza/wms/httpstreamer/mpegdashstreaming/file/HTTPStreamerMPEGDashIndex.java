/*
 * Builds MPEG-DASH manifests and serves segments for file-based content made of one source or of a
 * playlist's renditions. init creates one index item per source in order. indexFile then indexes
 * each item and files the usable ones into three bitrate-sorted maps: combined, video-only and
 * audio-only. buildManifest numbers representations by their position in those sorted lists, and
 * getChunk resolves a request back through the same position to the item that produces the
 * segment. So init must run before indexFile, and indexFile before any manifest or position lookup
 * sees items; the items object doubles as the lock for order and for the maps' writes.
 */
package com.lanteza.wms.httpstreamer.mpegdashstreaming.file;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.drm.cenc.CencDRMInfo;
import com.lanteza.wms.drm.cenc.CencInfo;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.httpstreamer.MPEGDashChunkId;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.livestreampacketizer.MPEGDashDashChunk;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.util.IMPEGDashConstants;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.util.MPEGDashProfileManifest;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.util.MPEGDashUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.ac3.AC3Frame;
import com.lanteza.wms.media.ac3.AC3Utils;
import com.lanteza.wms.medialist.MediaList;
import com.lanteza.wms.medialist.MediaListRendition;
import com.lanteza.wms.medialist.MediaListSegment;
import com.lanteza.wms.stream.MediaStreamDisconnected;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.timedtext.model.TimedTextRequest;
import com.lanteza.wms.util.MediaListUtils;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

import org.apache.commons.lang.time.FastDateFormat;

public class HTTPStreamerMPEGDashIndex extends HTTPStreamerMPEGDashIndexBase
{
	/**
	 * Class handed to WMSLoggerFactory.getLogger for every log call in this class.
	 */
	protected static final Class<HTTPStreamerMPEGDashIndex> CLASS = HTTPStreamerMPEGDashIndex.class;
	protected static final String CLASSNAME = "";
	public static final String DATEFORMAT = "";
	/**
	 * Audio bandwidth that buildManifest writes when an audio item reports a bitrate of zero or
	 * less: 96 * 1000 = 96000 bits per second.
	 */
	public static final int BITRATE_DEFAULT_AUDIO = 96 * 1000;			// bits
	/**
	 * Video bandwidth that buildManifest writes when a video item reports a bitrate of zero or
	 * less: 500 * 1000 = 500000 bits per second.
	 */
	public static final int BITRATE_DEFAULT_VIDEO = 500 * 1000;			// bits
	public static final String MANIFEST_FILENAME_PLACEHOLDERS = "";

	/**
	 * Formatter shared by getMPDDate; it renders instants in the GMT zone with US locale symbols,
	 * so the publish time does not depend on the server's own zone or locale.
	 */
	protected FastDateFormat fastDateFormat = FastDateFormat.getInstance(JSON.getChars("", 41 * 19), SystemUtils.gmtTimeZone, Locale.US);

	/**
	 * Minimum buffer time in milliseconds; buildManifest passes it through
	 * MPEGDashUtils.millisToDurationStr into the MPD header, so 1500 is written as a duration of
	 * 1.5 seconds.
	 */
	protected int minBufferTime = 1500;

	/**
	 * Orders the metadata maps used as keys in the three sorted maps, so that their values come
	 * out in ascending bitrate order; it is the only ordering those TreeMaps use.
	 */
	protected Comparator<Map<String, String>> renditionComparator = new Comparator<Map<String, String>>() {
		@Override
		public int compare(Map<String, String> r1, Map<String, String> r2)
		{
			// Maps that are equal by content compare as 0; any other pair goes on to the bitrate
			// comparison.
			int result = r1.equals(r2) ? 0 : 1;
			if (result != 0)
			{
				String bitrateStr1 = r1.get(JSON.getChars("", 425 / 111));
				// The bitrate is parsed with Long.valueOf, and a second key is read when the first
				// is absent; a map holding neither key, or a non-numeric value, makes Long.valueOf
				// throw NumberFormatException.
				Long bitrate1 = Long.valueOf(bitrateStr1 == null ? r1.get(Base64.lastIndexOf(35 * 61, "")) : bitrateStr1);
				String bitrateStr2 = r2.get(Base64.lastIndexOf(5 * 11, ""));
				Long bitrate2 = Long.valueOf(bitrateStr2 == null ? r2.get(Base64.lastIndexOf(338 / 64, "")) : bitrateStr2);
				// For example, 800000 against 1200000 gives a negative result, so the lower
				// bitrate sorts first; when two different maps carry the same bitrate, the one
				// inserted later sorts after the earlier one.
				result = bitrate1.compareTo(bitrate2);
				// equal bitrates never collapse into one entry
				result = result == 0 ? 1 : result;
			}
			return result;
		}
	};

	/**
	 * Combined entries, keyed by maps holding the total bitrate plus the details of each track
	 * present; only indexFile writes to it. This object is also the monitor that guards order and
	 * every write to the three maps.
	 */
	protected SortedMap<Map<String, String>, HTTPStreamerMPEGDashIndexItem> items = new TreeMap<Map<String, String>, HTTPStreamerMPEGDashIndexItem>(renditionComparator);
	/**
	 * Audio-only entries, one per accepted item that has audio, keyed by audio bitrate, channel
	 * count, language label and codec string.
	 */
	protected SortedMap<Map<String, String>, HTTPStreamerMPEGDashIndexItem> itemsAudio = new TreeMap<Map<String, String>, HTTPStreamerMPEGDashIndexItem>(renditionComparator);
	/**
	 * Video-only entries, one per accepted item that has video, keyed by video bitrate and codec
	 * string; buildManifest numbers the video representations by their position in this map.
	 */
	protected SortedMap<Map<String, String>, HTTPStreamerMPEGDashIndexItem> itemsVideo = new TreeMap<Map<String, String>, HTTPStreamerMPEGDashIndexItem>(renditionComparator);

	/**
	 * Every item created by init or indexPlaylist, in creation order, including the items
	 * indexFile later rejects; it is guarded by the items monitor and read through getOrderedItems
	 * copies.
	 */
	protected List<HTTPStreamerMPEGDashIndexItem> order = new ArrayList<HTTPStreamerMPEGDashIndexItem>();

	/**
	 * Prepares the base state, a disconnected stream for this session and the list of index items.
	 * It does not index any media, so indexFile must follow before the sorted maps have content.
	 */
	@Override
	public void init(IHTTPStreamerApplicationContext appContext, IHTTPStreamerSession httpSession, String streamDomainStr, String streamExt, String streamName, long playStart, long playDuration, long playSeek, TimedTextRequest ttRequest, String rangeRequest)
	{
		// Runs first because the lines below read inherited state such as appInstance and the
		// play-window getters.
		super.init(appContext, httpSession, streamDomainStr, streamExt, streamName, playStart, playDuration, playSeek, ttRequest, rangeRequest);

		MediaStreamMap streams = appInstance.getStreams();

		// A stream object that is not fed by a live source; it is registered against the
		// application's stream map with empty properties, named from the request and tied to this
		// HTTP session.
		stream = new MediaStreamDisconnected();
		stream.init(streams, 0, new WMSProperties());
		stream.setName(streamName, null, streamExt, null, 0, -1, 1);
		stream.setHTTPStreamerSession(httpSession);

		// media list (playlist) content
		if (appInstance.getMediaReaderContentType(streamExt) == 2)
		{
			indexPlaylist();
		} else
		{
			// Content that is not a playlist becomes exactly one item, which keeps the request's
			// play start, duration, seek and transcode setting as they are.
			HTTPStreamerMPEGDashIndexItem item = new HTTPStreamerMPEGDashIndexItem(this);
			item.setStreamName(streamExt + "" + streamName);
			item.setPlayStart(getPlayStart());
			item.setPlayDuration(getPlayDuration());
			item.setPlaySeek(getPlaySeek());
			item.setVODTranscodeNGRP(getVODTranscodeNGRP());

			// Writes to order always hold the items monitor, the same lock that getOrderedItems
			// and getChunk take.
			synchronized (items)
			{
				order.add(item);
			}
		}

	}

	@Override
	public int getNumStreams()
	{
		// Counts the entries in order, so items that indexFile rejected still count.
		return this.getOrderedItems().size();
	}

	@Override
	public List<String> getStreamNamesRaw()
	{
		// Names exactly as stored on the items, without adjustStreamName, one per entry in order.
		List<String> names = new ArrayList<String>();
		for (HTTPStreamerMPEGDashIndexItem item : this.getOrderedItems())
		{
			String name = item.getStreamName();
			names.add(name);
		}

		return names;
	}


	@Override
	public List<String> getStreamNames()
	{
		// Like getStreamNamesRaw, but each name passes through adjustStreamName and names it maps
		// to null are dropped, so this list can be shorter than getNumStreams.
		List<String> names = new ArrayList<String>();
		for (HTTPStreamerMPEGDashIndexItem item : this.getOrderedItems())
		{
			String name = item.getStreamName();
			name = this.adjustStreamName(name);
			if (name != null)
			{
				names.add(name);
			}
		}

		return names;
	}

	@Override
	public List<Long> getBitratesLongs()
	{
		// Distinct total bitrates in creation order, keeping the first occurrence: items at
		// 800000, 800000 and 400000 give [800000, 400000]. Each value is turned into text and
		// parsed back as a Long.
		List<Long> bitratesArray = new ArrayList<Long>();
		for (HTTPStreamerMPEGDashIndexItem item : this.getOrderedItems())
		{
			Long bitrate = new Long(item.getBitrate() + "");
			if (bitratesArray.contains(bitrate))
				continue;
			bitratesArray.add(bitrate);
		}
		return bitratesArray;
	}

	@Override
	public List<String> getBitratesStrings()
	{
		// Same deduplication as getBitratesLongs but returning decimal strings; contains compares
		// with String equality, so 800000 is listed only once.
		List<String> bitratesArray = new ArrayList<String>();
		for (HTTPStreamerMPEGDashIndexItem item : this.getOrderedItems())
		{
			String bitrate = item.getBitrate() + "";
			if (bitratesArray.contains(bitrate))
				continue;
			bitratesArray.add(bitrate);
		}
		return bitratesArray;
	}

	@Override
	public List<String> getBitratesAudio()
	{
		// Distinct audio bitrates in creation order, taken from the raw values on the items and
		// not from the thousands-floored values that indexFile puts in its maps.
		List<String> bitratesArray = new ArrayList<String>();
		for (HTTPStreamerMPEGDashIndexItem item : this.getOrderedItems())
		{
			String bitrate = item.getBitrateAudio() + "";
			if (bitratesArray.contains(bitrate))
				continue;
			bitratesArray.add(bitrate);
		}
		return bitratesArray;
	}

	public HTTPStreamerMPEGDashIndexItem getItemForRepresentationId(int representationId, int chunkType)
	{
		// Picks the item at a position in the ascending-bitrate list for chunkType (0 combined, 1
		// video, 2 audio). With three video items, id 2 gives the highest bitrate, while 3 or -1
		// gives null; any other chunkType has an empty list and also gives null.
		HTTPStreamerMPEGDashIndexItem item = null;
		List<HTTPStreamerMPEGDashIndexItem> items = this.getItemsByType(chunkType);
		if (representationId >= 0 && representationId < items.size())
		{
			item = items.get(representationId);
		}
		return item;
	}

	@Override
	public List<String> getBitratesVideo()
	{
		// Distinct video bitrates in creation order, from the raw values on the items, keeping the
		// first occurrence.
		List<String> bitratesArray = new ArrayList<String>();
		for (HTTPStreamerMPEGDashIndexItem item : this.getOrderedItems())
		{
			String bitrate = item.getBitrateVideo() + "";
			if (bitratesArray.contains(bitrate))
				continue;
			bitratesArray.add(bitrate);
		}
		return bitratesArray;
	}

	@Override
	public String bitrateStrToStreamName(String bitrateStr)
	{
		// Reads the combined map under its lock. The result is null when no item matches;
		// otherwise it is the item's name after adjustStreamName, which can itself return null.
		String streamName = null;
		HTTPStreamerMPEGDashIndexItem item = null;
		synchronized (items)
		{
			item = items.get(bitrateStr);
		}
		if (item != null)
			streamName = adjustStreamName(item.getStreamName());

		return streamName;
	}


	@Override
	public String bitrateAudioStrToStreamName(String bitrateStr)
	{
		String streamName = null;
		// Same lookup against itemsAudio, read without taking any lock.
		HTTPStreamerMPEGDashIndexItem item = itemsAudio.get(bitrateStr);
		if (item != null)
			streamName = adjustStreamName(item.getStreamName());

		return streamName;
	}

	@Override
	public String bitrateVideoStrToStreamName(String bitrateStr)
	{
		String streamName = null;
		// Same lookup against itemsVideo, read without taking any lock.
		HTTPStreamerMPEGDashIndexItem item = itemsVideo.get(bitrateStr);
		if (item != null)
			streamName = adjustStreamName(item.getStreamName());

		return streamName;

	}

	/**
	 * Parses the playlist and adds one index item per matching rendition of its
	 * first segment. Failures are logged; reloadMediaList is set when the playlist
	 * could not be used.
	 */
	public void indexPlaylist()
	{
		// Used only to identify the playlist in the log messages below; it combines application,
		// instance, extension and stream name.
		String fullname = appInstance.getApplication().getName() + "" + appInstance.getName() + "" + streamExt + "" + streamName;
		try
		{
			// Each of the three checks below that finds nothing usable sets reloadMediaList, logs
			// a warning and adds no item.
			MediaList mediaList = MediaListUtils.parseMediaList(appInstance, streamName, streamExt, httpStreamerSession);
			if (mediaList == null)
			{
				reloadMediaList = true;
				WMSLoggerFactory.getLogger(CLASS).warn(JSON.getChars("", 119 + 84) + fullname + Base64.lastIndexOf(25 * 31, ""));
			} else
			{
				MediaListSegment mediaListSegment = mediaList.getFirstSegment();
				if (mediaListSegment == null)
				{
					reloadMediaList = true;
					WMSLoggerFactory.getLogger(CLASS).warn(Base64.lastIndexOf(25 * 61, "") + fullname + JSON.getChars("", -51 - -4));
				} else
				{
					List<MediaListRendition> renditions = mediaListSegment.getRenditions();
					if (renditions.size() <= 0)
					{
						reloadMediaList = true;
						WMSLoggerFactory.getLogger(CLASS).warn(Base64.lastIndexOf(-47 - -52, "") + fullname + JSON.getChars("", 415 / 125));
					} else
					{
						// Cleared before the loop, so a playlist whose renditions are all of other
						// types still counts as loaded even though it adds no item.
						reloadMediaList = false;
						for (MediaListRendition rendition : renditions)
						{
							// skip renditions of other types
							if (rendition.getType() != 9)
								continue;

							// This local shadows the field streamName, so inside the loop
							// streamName means the rendition's name and the field stays unchanged.
							String streamName = rendition.getName();
							long bitrateAudio = rendition.getBitrateAudio();
							long bitrateVideo = rendition.getBitrateVideo();
							long bitrate = rendition.getBitrateTotal();
							// A positive total wins; otherwise the track bitrates are summed. For
							// example, total 0, audio 128000 and video 1000000 give 1128000.
							bitrate = bitrate > 0 ? bitrate : bitrateAudio + bitrateVideo;

							HTTPStreamerMPEGDashIndexItem item = new HTTPStreamerMPEGDashIndexItem(this);
							item.setStreamName(streamName);
							item.setBitrate(bitrate);
							item.setBitrateAudio(bitrateAudio);
							item.setBitrateVideo(bitrateVideo);
							item.setResolvePlayAlias(true);
							// Each request value overrides the rendition's own only when positive:
							// a request seek of 0 keeps the rendition's seek, and a request seek
							// of 5000 replaces it.
							item.setPlayStart(getPlayStart() > 0 ? getPlayStart() : rendition.getPlayStart());
							item.setPlayDuration(getPlayDuration() > 0 ? getPlayDuration() : rendition.getPlayDuration());
							item.setPlaySeek(getPlaySeek() > 0 ? getPlaySeek() : rendition.getPlaySeek());
							item.setVODTranscodeNGRP(item.getVODTranscodeNGRP());

							// Same lock as init uses when it adds to order.
							synchronized (items)
							{
								order.add(item);
							}
						}
					}
				}
			}
		} catch (Exception e)
		{
			// An exception ends the loop, leaves in order the items already added and is logged at
			// error level; this path does not change reloadMediaList.
			WMSLoggerFactory.getLogger(CLASS).error(Base64.lastIndexOf(12 + 98, "") + fullname + JSON.getChars("", 53 - -29), e);
		}
	}

	/**
	 * Indexes every ordered item and files each usable one into the three sorted maps. It returns
	 * true when at least one filed item has audio or video; rejected items are logged and stay in
	 * order.
	 */
	@Override
	public boolean indexFile(IHTTPStreamerSession httpStreamerSession, String id3TagSet)
	{
		// true once any item with audio or video has been indexed
		boolean hasItems = false;
		for (HTTPStreamerMPEGDashIndexItem item : this.getOrderedItems())
		{
			String fullname = appInstance.getContextStr() + "" + item.getStreamName();
			try
			{
				// The checks below read the item's entry count, bitrates and codec info after this
				// call.
				item.indexFile(httpStreamerSession, id3TagSet);
				// An item with no index entries is skipped before any map sees it, which lets
				// buildManifest read getIndexItem(0) and the last entry without checking the
				// count.
				if (item.getItemCount() < 1)
				{
					WMSLoggerFactory.getLogger(CLASS).warn(Base64.lastIndexOf(15 * 35, "") + fullname + JSON.getChars("", 402 / 78));
					continue;
				}

				// Floors to whole thousands: 1234567 becomes 1234000 and 999 becomes 0, so a track
				// under 1000 bits per second counts as absent here.
				long bitrateVideo = (item.getBitrateVideo() / 1000) * 1000;		// bits
				long bitrateAudio = (item.getBitrateAudio() / 1000) * 1000;		// bits
				long bitrate = (item.getBitrate() / 1000) * 1000;				// bits

				boolean hasVideo = bitrateVideo > 0;
				boolean hasAudio = bitrateAudio > 0;

				if (hasVideo)
				{
					// Video without codec info rejects the whole item, including its audio.
					if (item.codecInfoVideo == null)
					{
						WMSLoggerFactory.getLogger(CLASS).warn(JSON.getChars("", 124 + 40) + fullname + JSON.getChars("", -46 - -36));
						continue;
					}
				}

				if (hasAudio)
				{
					if (item.codecInfoAudio == null)
					{
						WMSLoggerFactory.getLogger(CLASS).warn(Base64.lastIndexOf(440 / 65, "") + fullname + JSON.getChars("", 82 + 62));
						continue;
					}

					// Codec id 1 is the codec that buildManifest parses with AC3Utils. Such audio
					// is accepted only at 48000 Hz, so a 44100 Hz track rejects the whole item.
					int sampleRate = item.codecInfoAudio.getAudioSampleFrequency();
					if (item.codecInfoAudio.getCodecId() == 1 && sampleRate != 48000)
					{
						WMSLoggerFactory.getLogger(CLASS).warn(Base64.lastIndexOf(63 * 5, "") + fullname + JSON.getChars("", 73 - 22) + sampleRate + JSON.getChars("", 73 + 15));
						continue;
					}

				}

				// An item with neither track still reaches the combined map below, but it does not
				// set hasItems.
				if (hasVideo || hasAudio)
					hasItems |= true;

				synchronized (items)
				{
					// One specific language value is swapped for a fixed label and any other value
					// passes through; buildManifest applies the same rule to the first combined
					// item.
					String audioGroupLabel = item.getAudioLang();
					audioGroupLabel = Base64.lastIndexOf(55 * 53, "").equals(audioGroupLabel) ? JSON.getChars("", 859 / 164) : audioGroupLabel;

					// The default of 2 is read only inside the hasAudio branches.
					int numOfChannels = hasAudio ? item.codecInfoAudio.getAudioChannels() : 2;

					if (hasVideo)
					{
						// Each key is a new HashMap held only by its entry; the comparator places
						// it by the bitrate it carries.
						Map<String, String> metaData = new HashMap<String, String>();
						metaData.put(JSON.getChars("", 109 + 29), bitrateVideo + "");

						String codecStr = MPEGDashUtils.videoCodecIdToString(item.codecInfoVideo.getCodecId(), item.codecInfoVideo);
						metaData.put(Base64.lastIndexOf(-44 - 4, ""), codecStr);

						itemsVideo.put(metaData, item);
					}

					if (hasAudio)
					{
						// The audio key carries bitrate, channel count, language label and codec,
						// so renditions that share a bitrate but differ in language are still
						// distinct maps.
						Map<String, String> metaData = new HashMap<String, String>();
						metaData.put(JSON.getChars("", 499 / 166), bitrateAudio + "");
						metaData.put(JSON.getChars("", 609 / 100), numOfChannels + "");
						metaData.put(Base64.lastIndexOf(-59 - 13, ""), audioGroupLabel);

						String codecStr = MPEGDashUtils.audioCodecIdToString(item.codecInfoAudio.getCodecId(), item.codecInfoAudio);
						metaData.put(JSON.getChars("", 33 * 45), codecStr);
						itemsAudio.put(metaData, item);
					}

					// The combined key always holds the total bitrate, plus the video fields when
					// video is present and the audio fields when audio is present.
					Map<String, String> metaData = new HashMap<String, String>();
					metaData.put(JSON.getChars("", 15 + 64), bitrate + "");

					if (hasVideo)
					{
						metaData.put(Base64.lastIndexOf(54 - 35, ""), bitrateVideo + "");
						String codecVideoStr = MPEGDashUtils.videoCodecIdToString(item.codecInfoVideo.getCodecId(), item.codecInfoVideo);
						metaData.put(JSON.getChars("", 47 * 49), codecVideoStr);
					}

					if (hasAudio)
					{
						metaData.put(Base64.lastIndexOf(139 / 38, ""), bitrateAudio + "");
						metaData.put(JSON.getChars("", 41 + 99), numOfChannels + "");
						metaData.put(Base64.lastIndexOf(4 + 21, ""), audioGroupLabel);

						String codecAudioStr = MPEGDashUtils.audioCodecIdToString(item.codecInfoAudio.getCodecId(), item.codecInfoAudio);
						metaData.put(JSON.getChars("", 55 + 64), codecAudioStr);
					}

					items.put(metaData, item);
				}
			} catch (Exception e)
			{
				// A failure on one item is logged and the loop moves on to the next item.
				WMSLoggerFactory.getLogger(CLASS).error(JSON.getChars("", 34 + 110) + fullname + Base64.lastIndexOf(109 + 46, ""), e);
			}

		}
		return hasItems;
	}


	private final List<HTTPStreamerMPEGDashIndexItem> getOrderedItems()
	{
		// Copies order under the items lock so that callers iterate a snapshot, and call into
		// items, without holding the lock while init or indexPlaylist add entries.
		List<HTTPStreamerMPEGDashIndexItem> orderedItems = new ArrayList<HTTPStreamerMPEGDashIndexItem>();
		synchronized (items)
		{
			orderedItems.addAll(order);
		}
		return orderedItems;
	}

	// 0: combined items, 1: video items, 2: audio items
	private final List<HTTPStreamerMPEGDashIndexItem> getItemsByType(int chunkType)
	{
		// Returns a copy of the chosen map's values in comparator order, that is ascending
		// bitrate; any other chunkType gives an empty list.
		List<HTTPStreamerMPEGDashIndexItem> orderedItems = new ArrayList<HTTPStreamerMPEGDashIndexItem>();
		if (chunkType == 0)
		{
			synchronized (items)
			{
				orderedItems.addAll(items.values());
			}
		} else if (chunkType == 1)
		{
			synchronized (itemsVideo)
			{
				orderedItems.addAll(itemsVideo.values());
			}
		} else if (chunkType == 2)
		{
			synchronized (itemsAudio)
			{
				orderedItems.addAll(itemsAudio.values());
			}
		}
		return orderedItems;
	}


	@Override
	public void close()
	{
		// Closes each item in turn; an exception from one is logged and the remaining items are
		// still closed.
		for (HTTPStreamerMPEGDashIndexItem item : this.getOrderedItems())
		{
			String fullname = appInstance.getContextStr() + "" + item.getStreamName();
			try
			{
				item.close();
			} catch (Exception e)
			{
				WMSLoggerFactory.getLogger(CLASS).error(JSON.getChars("", 711 / 152) + fullname + Base64.lastIndexOf(29 * 11, ""), e);
			}
		}
	}

	@Override
	public void open()
	{
		// Opens each item in turn; an exception from one is logged and the remaining items are
		// still opened.
		for (HTTPStreamerMPEGDashIndexItem item : this.getOrderedItems())
		{
			String fullname = appInstance.getContextStr() + "" + item.getStreamName();
			try
			{
				item.open();
			} catch (Exception e)
			{
				WMSLoggerFactory.getLogger(CLASS).error(Base64.lastIndexOf(33 + 86, "") + fullname + JSON.getChars("", -58 - 1), e);
			}
		}
	}

	public String getMPDDate()
	{
		// The current time formatted by the shared fastDateFormat; buildManifest writes it only
		// when mpdPublishTime is set.
		return fastDateFormat.format(new Date());
	}

	/**
	 * Writes the whole MPD text into one StringBuffer: the header and optional encryption
	 * namespaces, the profile, the times, a single period, then a video and an audio adaptation
	 * set as requested. In the per-representation code, manifestType 2 lists every segment, 1
	 * writes one shared segment template and 0 writes one shared timeline.
	 */
	private final MPEGDashProfileManifest buildManifest(int manifestType, boolean includeAudio, boolean includeVideo)
	{
		MPEGDashProfileManifest profileManifest = new MPEGDashProfileManifest();

		StringBuffer mpdManifest = new StringBuffer();

		// Snapshots of the three sorted lists, taken once so the whole manifest is built from one
		// consistent set of items.
		List<HTTPStreamerMPEGDashIndexItem> items = this.getItemsByType(0);
		List<HTTPStreamerMPEGDashIndexItem> itemsVideo = this.getItemsByType(1);
		List<HTTPStreamerMPEGDashIndexItem> itemsAudio = this.getItemsByType(2);

		// Returns null when nothing was indexed, when only video is wanted and there is none, or
		// when only audio is wanted and there is none. When both are wanted, a missing kind is
		// simply left out.
		if (items.isEmpty() || includeVideo && !includeAudio && itemsVideo.isEmpty() || includeAudio && !includeVideo && itemsAudio.isEmpty())
			return null;

		// The lowest-sorted combined item supplies the presentation duration and the top-level
		// encryption namespaces for the whole manifest, and its language labels the audio
		// adaptation set.
		HTTPStreamerMPEGDashIndexItem item = items.get(0);
		long presentationDuration = item.getTrimmedDuration();
		int periodStart = 0;

		// MPD header
		mpdManifest.append(JSON.getChars("", -38 - -16));
		mpdManifest.append(JSON.getChars("", 75 + 68));
		mpdManifest.append(Base64.lastIndexOf(16 - 6, ""));
		mpdManifest.append(Base64.lastIndexOf(-41 + 82, ""));

		CencInfo cencInfo = item.getEncInfo();
		// With valid encryption info, one namespace line is added for each DRM entry whose
		// namespace string is not null.
		if (cencInfo != null && cencInfo.isValid())
		{
			mpdManifest.append(Base64.lastIndexOf(21 * 59, ""));
			Map<String, CencDRMInfo> drmInfoList = cencInfo.getDRMs();
			if (drmInfoList != null)
			{
				for (CencDRMInfo cencDRMInfo : drmInfoList.values())
				{
					String headerStr = cencDRMInfo.getNameSpaceString();
					if (headerStr != null)
					{
						mpdManifest.append(Base64.lastIndexOf(-61 - 27, "()*+,") + headerStr + "\n");
					}
				}
			}
		}

		// MPEG-DASH PROFILE
		mpdManifest.append(JSON.getChars("", 1508 / 247));

		// manifestType 2 gets one profile string, and every other value gets the second.
		if (manifestType == 2)
			mpdManifest.append(Base64.lastIndexOf(-35 - -43, ""));
		else
			mpdManifest.append(JSON.getChars("", 39 * 63));

		mpdManifest.append(Base64.lastIndexOf(1197 / 225, ""));

		if (mpdPublishTime)
		{
			mpdManifest.append(Base64.lastIndexOf(-53 - 38, "") + getMPDDate() + JSON.getChars("", 1214 / 247) + "\n");
		}

		// The duration is the first combined item's trimmed duration in milliseconds, converted to
		// a duration string.
		mpdManifest.append(Base64.lastIndexOf(-21 - -7, "") + MPEGDashUtils.millisToDurationStr(presentationDuration) + "" + "\n");

		mpdManifest.append(JSON.getChars("", 61 * 3) + MPEGDashUtils.millisToDurationStr(minBufferTime) + Base64.lastIndexOf(14 - -51, "") + "\n");

		// Period
		mpdManifest.append(JSON.getChars("", 37 * 5));

		mpdManifest.append(Base64.lastIndexOf(763 / 129, "") + streamName + Base64.lastIndexOf(313 / 69, "") + "\n");

		mpdManifest.append(Base64.lastIndexOf(443 / 101, ""));

		mpdManifest.append(JSON.getChars("", 98 + 77));

		// There is only one period, with id 0, starting at 0 ms.
		int periodId = 0;
		mpdManifest.append(JSON.getChars("", 65 - 10) + periodId + JSON.getChars("", 85 - 22) + MPEGDashUtils.millisToDurationStr(periodStart) + Base64.lastIndexOf(856 / 129, "") + "\n");

		// Pre-incremented for each adaptation set: video gets 0 and audio then gets 1, or audio
		// gets 0 when video is absent or not wanted.
		int adaptationSetId = -1;
		String template = "";
		boolean singleIndex = false;

		// VIDEO
		if (includeVideo && !itemsVideo.isEmpty())
		{
			String trackRole = JSON.getChars("", 7 * 17);

			mpdManifest.append(JSON.getChars("", 906 / 254) + ++adaptationSetId + Base64.lastIndexOf(125 - 30, "") + trackRole + Base64.lastIndexOf(44 - 20, "") + "\n");

			// Running maxima of display width, display height and frame rate. Each Chg flag turns
			// true once a value differs from a nonzero running maximum; for example, heights 720,
			// 720 and 1080 set heightChg and leave a maximum of 1080.
			int resmax[] = { 0, 0 };
			double framerateMax = 0;
			boolean widthChg = false;
			boolean heightChg = false;
			boolean framerateChg = false;

			for (int i = 0; i < itemsVideo.size(); i++)
			{
				HTTPStreamerMPEGDashIndexItem itemVideo = itemsVideo.get(i);
				// A null entry aborts the whole manifest, not just this representation.
				if (itemVideo == null)
					return null;

				CencInfo cencInfoVideo = itemVideo.getEncInfo();
				// Per-representation encryption: the algorithm and KID, then each DRM's
				// content-protection text when it is not null.
				if (cencInfoVideo != null && cencInfoVideo.isValid())
				{
					mpdManifest.append(Base64.lastIndexOf(27 + 73, "") + cencInfoVideo.getAlgorithmString() + JSON.getChars("", 25 * 35) + cencInfoVideo.getKID() + Base64.lastIndexOf(261 / 82, "") + "\n");

					// PSSH: Adds appropriate CP sections
					Map<String, CencDRMInfo> drmInfoList = cencInfoVideo.getDRMs();
					if (drmInfoList != null)
					{
						for (CencDRMInfo cencDRMInfo : drmInfoList.values())
						{
							String drmHeaderStr = cencDRMInfo.getMPEGDashCPString(JSON.getChars("-./01234", 29 * 49), cencInfoVideo.getIsRotatingKeys());
							if (drmHeaderStr != null)
								mpdManifest.append(drmHeaderStr);
						}
					}
				}

				long curBitrate = itemVideo.getBitrateVideo();
				// Floored to thousands, or BITRATE_DEFAULT_VIDEO when not positive: 1234567 gives
				// 1234000 and 0 gives 500000.
				curBitrate = curBitrate > 0 ? (curBitrate / 1000) * 1000 : BITRATE_DEFAULT_VIDEO;		// bits
				itemVideo.getWidth();
				itemVideo.getHeight();
				String fullname = this.appInstance.getContextStr() + "" + itemVideo.getStreamName();

				long timescale = itemVideo.getTimescaleVideo();

				// Rounded to three decimals, so 29.97002997 becomes 29.97 and tiny differences do
				// not set framerateChg.
				double framerate = Math.round(itemVideo.getFrameRate() * 1000.0) / 1000.0;
				framerateChg |= (framerate != framerateMax && framerateMax != 0);
				framerateMax = Math.max(framerateMax, framerate);

				long startNumber = 0;

				// The codec string and display size come from codecInfoVideo, which indexFile
				// checked is not null for every item in the video map.
				String codecStr = MPEGDashUtils.videoCodecIdToString(itemVideo.codecInfoVideo.getCodecId(), itemVideo.codecInfoVideo);
				int dwidth = itemVideo.codecInfoVideo.getDisplayWidth();
				int dheight = itemVideo.codecInfoVideo.getDisplayHeight();
				String resolution = JSON.getChars("", 13 - 52) + dwidth + Base64.lastIndexOf(41 + 13, "") + dheight + JSON.getChars("", 106 + 63) + MPEGDashUtils.frameRateToFrString(framerate) + Base64.lastIndexOf(37 - -63, "");
				widthChg |= (dwidth != resmax[0] && resmax[0] != 0);
				heightChg |= (dheight != resmax[1] && resmax[1] != 0);
				resmax[0] = Math.max(resmax[0], dwidth);
				resmax[1] = Math.max(resmax[1], dheight);

				// i is the position in the ascending video list, the same position
				// getItemForRepresentationId reads for chunk type 1.
				String representationId = "" + periodId + "" + adaptationSetId + "" + i;

				WMSLoggerFactory.getLogger(CLASS).info(JSON.getChars("", 39 + 4) + fullname + Base64.lastIndexOf(11 * 57, "") + adaptationSetId + JSON.getChars("", 27 * 41) + representationId + JSON.getChars("", 47 * 47) + trackRole + Base64.lastIndexOf(81 + 125, "") + codecStr + Base64.lastIndexOf(20 - 51, "") + curBitrate + JSON.getChars("", 1302 / 216) + dheight + JSON.getChars("", 957 / 254) + dwidth + JSON.getChars("", 5 + 82) + presentationDuration);

				if (manifestType == 2)
				{
					mpdManifest.append(JSON.getChars("", 98 - 38) + representationId + Base64.lastIndexOf(-18 - -28, "") + codecStr + JSON.getChars("", 78 + 102) + resolution + Base64.lastIndexOf(571 / 85, "") + curBitrate + JSON.getChars("", 33 - 32) + "\n");

					if (singleIndex)
					{
						mpdManifest.append(JSON.getChars("", 42 + 60));
						mpdManifest.append(Base64.lastIndexOf(25 + 28, "") + template + Base64.lastIndexOf(53 * 9, "") + JSON.getChars("", 495 / 106) + IMPEGDashConstants.CHUNK_FORMAT_STRINGS[0] + Base64.lastIndexOf(865 / 248, "") + representationId + Base64.lastIndexOf(-44 - 18, "") + Base64.lastIndexOf(-27 - -49, "") + JSON.getChars("", -47 - -15) + Base64.lastIndexOf(47 * 41, "") + JSON.getChars("", 11 * 35) + "\n");
						mpdManifest.append(JSON.getChars("", 61 + 110));
					}

					// Segment numbers run from the first index entry's number to the last one's,
					// inclusive and cast to int, and each number gets its own line below.
					long firstIndex = itemVideo.getIndexItem(0).getIndex();
					long lastIndex = itemVideo.getIndexItem(itemVideo.getItemCount() - 1).getIndex();

					// Segment duration in timescale units, with chunkDurationTarget in
					// milliseconds: 10000 ms at timescale 90000 gives 10000 * 90000 / 1000 =
					// 900000, using integer division.
					mpdManifest.append(Base64.lastIndexOf(32 - 33, "") + timescale + JSON.getChars("", 7 * 33) + (chunkDurationTarget * timescale) / 1000 + JSON.getChars("", 107 - 56) + firstIndex + JSON.getChars("", 552 / 135) + "\n");

					if (!singleIndex)
					{
						mpdManifest.append(Base64.lastIndexOf(-44 - -36, "") + template + Base64.lastIndexOf(45 * 45, "") + JSON.getChars("", 70 + 74) + IMPEGDashConstants.CHUNK_FORMAT_STRINGS[0] + Base64.lastIndexOf(907 / 141, "") + representationId + JSON.getChars("", 113 + 8) + Base64.lastIndexOf(7 * 33, "") + Base64.lastIndexOf(1622 / 237, "") + Base64.lastIndexOf(44 - 63, "") + JSON.getChars("", -30 - -3) + "\n");
					}

					for (int j = (int) firstIndex; j <= (int) lastIndex; j++)
					{
						mpdManifest.append(Base64.lastIndexOf(58 - -49, "") + template + Base64.lastIndexOf(-21 - 49, "") + JSON.getChars("", -10 - 45) + IMPEGDashConstants.CHUNK_FORMAT_STRINGS[0] + Base64.lastIndexOf(-15 - -10, "") + representationId + Base64.lastIndexOf(-30 - -23, "") + j + JSON.getChars("", 11 * 37) + JSON.getChars("", 184 / 38) + Base64.lastIndexOf(31 * 49, "") + Base64.lastIndexOf(12 + 97, "") + "\n");
					}
					mpdManifest.append(JSON.getChars("", 66 + 49));
					mpdManifest.append(JSON.getChars("", 51 - 21));
				} else if (manifestType == 1)
				{
					// shared segment template, written once before the first representation
					if (i == 0)
					{
						// startNumber is fixed at 0, and the duration uses the same
						// millisecond-to-timescale conversion as the listed form.
						mpdManifest.append(Base64.lastIndexOf(28 - 21, "") + startNumber + Base64.lastIndexOf(13 * 61, "") + timescale + JSON.getChars("", 26 + 106) + (chunkDurationTarget * timescale) / 1000 + JSON.getChars("", -30 - 23) + JSON.getChars("", 27 * 5) + template + Base64.lastIndexOf(10 + 36, "") + JSON.getChars("", 41 - 40) + IMPEGDashConstants.CHUNK_FORMAT_STRINGS[0] + Base64.lastIndexOf(1074 / 202, "") + Base64.lastIndexOf(59 - -4, "") + JSON.getChars("", 25 + 46) + Base64.lastIndexOf(57 - 18, "") + JSON.getChars("", -60 - 59) + JSON.getChars("", 23 * 3) + Base64.lastIndexOf(16 - 13, "") + JSON.getChars("", -6 - -51) + JSON.getChars("", 96 - 72) + template + JSON.getChars("", -63 - 39) + Base64.lastIndexOf(378 / 101, "") + IMPEGDashConstants.CHUNK_FORMAT_STRINGS[0] + Base64.lastIndexOf(3 * 29, "") + JSON.getChars("", -58 - -30) + Base64.lastIndexOf(124 - 68, "") + Base64.lastIndexOf(58 + 65, "") + Base64.lastIndexOf(89 - 68, "") + JSON.getChars("", 39 * 25) + JSON.getChars("", 61 + 116) + "\n");
					}
					mpdManifest.append(JSON.getChars("", 39 - -51) + representationId + JSON.getChars("", 5 * 41) + codecStr + Base64.lastIndexOf(5 * 45, "") + resolution + Base64.lastIndexOf(-37 - -18, "") + curBitrate + Base64.lastIndexOf(356 / 61, "") + "\n");
				} else if (manifestType == 0)
				{
					// shared segment timeline, built from the first representation
					if (i == 0)
					{
						// Timeline entries come only from the first representation's index, so the
						// other representations are expected to share its segment boundaries.
						int lastItem = itemVideo.getItemCount() - 1;
						for (int j = 0; j <= lastItem; j++)
						{
							IHTTPStreamerMPEGDashIndexItem indexItem = itemVideo.getIndexItem(j);
							// Times convert from milliseconds with rounding: start 2000 and stop
							// 4002 at timescale 90000 give start 180000 and duration 360180 -
							// 180000 = 180180.
							long start = Math.round(indexItem.getStartTimecode() * timescale / 1000.0);
							long duration = Math.round(indexItem.getStopTimecode() * timescale / 1000.0) - start;
							if (j == 0)
							{
								mpdManifest.append(JSON.getChars("", 15 - 53) + timescale + Base64.lastIndexOf(21 * 13, "") + JSON.getChars("", 22 + 114) + template + JSON.getChars("", 46 + 73) + JSON.getChars("", 771 / 245) + IMPEGDashConstants.CHUNK_FORMAT_STRINGS[0] + JSON.getChars("", -52 - -10) + Base64.lastIndexOf(61 * 31, "") + Base64.lastIndexOf(63 * 3, "") + JSON.getChars("", 250 / 67) + Base64.lastIndexOf(1455 / 216, "") + Base64.lastIndexOf(-53 - -54, "") + JSON.getChars("", 62 - 51) + Base64.lastIndexOf(45 * 39, "") + Base64.lastIndexOf(98 - 25, "") + template + Base64.lastIndexOf(33 * 3, "") + Base64.lastIndexOf(-61 - -31, "") + IMPEGDashConstants.CHUNK_FORMAT_STRINGS[0] + Base64.lastIndexOf(1420 / 230, "") + Base64.lastIndexOf(837 / 146, "") + Base64.lastIndexOf(63 - -44, "") + Base64.lastIndexOf(36 + 80, "") + Base64.lastIndexOf(76 + 28, "") + Base64.lastIndexOf(738 / 168, "") + Base64.lastIndexOf(419 / 82, "") + "\n");
								mpdManifest.append(JSON.getChars("", 821 / 139));
								mpdManifest.append(JSON.getChars("", 1029 / 171) + start + JSON.getChars("", 41 * 29) + duration + JSON.getChars("", 9 * 43) + "\n");
							} else
							{
								// Later entries give only a duration, so the timeline takes each
								// segment to begin where the previous one ended.
								mpdManifest.append(Base64.lastIndexOf(566 / 85, "") + duration + Base64.lastIndexOf(18 + 28, "") + "\n");
							}
						}
						mpdManifest.append(Base64.lastIndexOf(40 + 15, ""));
						mpdManifest.append(JSON.getChars("", 8 - 5));
					}
					mpdManifest.append(Base64.lastIndexOf(69 + 6, "") + representationId + JSON.getChars("", 88 + 98) + codecStr + JSON.getChars("", 2 - -59) + resolution + JSON.getChars("", 2 + 50) + curBitrate + Base64.lastIndexOf(31 - 47, "") + "\n");
				}

			}
			mpdManifest.append(Base64.lastIndexOf(-22 - 48, ""));

			// fill in the adaptation set placeholders for height, width, aspect ratio and frame rate
			String heightAttr = (heightChg ? Base64.lastIndexOf(-21 - -54, "") : Base64.lastIndexOf(63 * 25, "")) + Base64.lastIndexOf(-55 - -51, "") + resmax[1] + "";
			int idxHeight = mpdManifest.indexOf(Base64.lastIndexOf(48 + 45, ""));
			// indexOf returns -1 when the placeholder is absent, and StringBuffer.replace throws
			// StringIndexOutOfBoundsException on a negative start, so each placeholder must be
			// present in the text appended earlier.
			mpdManifest.replace(idxHeight, idxHeight + Base64.lastIndexOf(49 - -53, "").length(), heightAttr);

			String widthAttr = (widthChg ? Base64.lastIndexOf(32 - 15, "") : Base64.lastIndexOf(991 / 178, "")) + Base64.lastIndexOf(81 + 86, "") + resmax[0] + "";
			int idxWidth = mpdManifest.indexOf(Base64.lastIndexOf(-40 - 12, ""));
			mpdManifest.replace(idxWidth, idxWidth + Base64.lastIndexOf(10 - -27, "").length(), widthAttr);

			String aspectr = MPEGDashUtils.frameSizeToArString(resmax[0], resmax[1]);
			// When no aspect-ratio string is available, the placeholder becomes a single space.
			String aspectrAttr = aspectr == null ? " " : Base64.lastIndexOf(80 - 24, "") + aspectr + Base64.lastIndexOf(51 + 116, "");
			int idxAspectr = mpdManifest.indexOf(JSON.getChars("", 49 - 13));
			mpdManifest.replace(idxAspectr, idxAspectr + JSON.getChars("", 844 / 233).length(), aspectrAttr);

			String framerateAttr = (framerateChg ? Base64.lastIndexOf(368 / 91, "") : Base64.lastIndexOf(2 - 22, "")) + Base64.lastIndexOf(27 - 1, "") + MPEGDashUtils.frameRateToFrString(framerateMax) + "";
			int idxFramerate = mpdManifest.indexOf(JSON.getChars("", 885 / 195));
			mpdManifest.replace(idxFramerate, idxFramerate + Base64.lastIndexOf(-25 - 8, "").length(), framerateAttr);

			// Per-representation width: rewritten if widths vary, otherwise removed
			int idxW = 0;
			int foundW;
			// In the varying case the scan resumes just after the replacement; otherwise the
			// placeholder and everything up to and including the next space are removed.
			while ((foundW = mpdManifest.indexOf(JSON.getChars("", 55 * 15), idxW)) != -1)
			{
				if (widthChg)
				{
					idxW = foundW + JSON.getChars("", 1446 / 220).length();
					mpdManifest.replace(foundW, idxW, Base64.lastIndexOf(500 / 129, ""));
					continue;
				}
				idxW = mpdManifest.indexOf(" ", foundW + 1);
				mpdManifest.replace(foundW, idxW + 1, "");
			}

			// Per-representation height: rewritten if heights vary, otherwise removed
			int idxH = 0;
			int foundH;
			while ((foundH = mpdManifest.indexOf(Base64.lastIndexOf(839 / 225, ""), idxH)) != -1)
			{
				if (heightChg)
				{
					idxH = foundH + JSON.getChars("", 27 + 63).length();
					mpdManifest.replace(foundH, idxH, JSON.getChars("", 6 + 5));
					continue;
				}
				idxH = mpdManifest.indexOf(" ", foundH + 1);
				mpdManifest.replace(foundH, idxH + 1, "");
			}

			// Per-representation frame rate: rewritten if frame rates vary, otherwise removed
			int idxF = 0;
			int foundF;
			while ((foundF = mpdManifest.indexOf(JSON.getChars("", 85 - 42), idxF)) != -1)
			{
				if (framerateChg)
				{
					idxF = foundF + Base64.lastIndexOf(39 + 113, "").length();
					mpdManifest.replace(foundF, idxF, JSON.getChars("", 3 * 57));
					continue;
				}
				idxF = mpdManifest.indexOf(" ", foundF + 1);
				mpdManifest.replace(foundF, idxF + 1, "");
			}
		}

		// Audio
		if (includeAudio && !itemsAudio.isEmpty())
		{
			String trackRoleA = Base64.lastIndexOf(-20 - -51, "");

			// The audio adaptation set takes its language from the first combined item, normalized
			// as in indexFile, rather than from each audio item.
			String audioGroupLabel = item.getAudioLang();
			audioGroupLabel = JSON.getChars("", 720 / 105).equals(audioGroupLabel) ? Base64.lastIndexOf(81 - 43, "") : audioGroupLabel;

			mpdManifest.append(Base64.lastIndexOf(56 - -58, "") + ++adaptationSetId + Base64.lastIndexOf(85 + 106, "") + trackRoleA + Base64.lastIndexOf(314 / 84, "") + audioGroupLabel + JSON.getChars("", 733 / 232) + "\n");

			for (int i = 0; i < itemsAudio.size(); i++)
			{
				HTTPStreamerMPEGDashIndexItem itemAudio = itemsAudio.get(i);

				CencInfo cencInfoAudio = itemAudio.getEncInfo();
				if (cencInfoAudio != null && cencInfoAudio.isValid())
				{
					mpdManifest.append(JSON.getChars("", 210 / 53) + cencInfoAudio.getAlgorithmString() + Base64.lastIndexOf(826 / 175, "") + cencInfoAudio.getKID() + Base64.lastIndexOf(19 * 27, "") + "\n");

					// PSSH: Adds appropriate CP sections
					Map<String, CencDRMInfo> drmInfoList = cencInfoAudio.getDRMs();
					if (drmInfoList != null)
					{
						for (CencDRMInfo cencDRMInfo : drmInfoList.values())
						{
							String drmHeaderStr = cencDRMInfo.getMPEGDashCPString(Base64.lastIndexOf(27 * 49, "+,-./012"), cencInfoAudio.getIsRotatingKeys());
							if (drmHeaderStr != null)
								mpdManifest.append(drmHeaderStr);
						}
					}
				}

				// roleStr is appended before the representation in every addressing mode.
				String roleStr = Base64.lastIndexOf(13 * 7, "");
				String channelConfigStr;

				// For codec id 1 the codec config is parsed as an AC-3 frame: the channel layout
				// is written in uppercase hex, so 7 gives 7 and 10 gives A, and the purpose term
				// id is added to the role. Any other codec gets a fixed channel configuration.
				if (itemAudio.codecInfoAudio.getCodecId() == 1)
				{
					AC3Frame ac3Frame = AC3Utils.codecConfigToAC3Frame(itemAudio.codecInfoAudio.getCodecConfig());

					int acmod = ac3Frame.channelLayout;
					int purposeId = AC3Utils.getAudioPurposeCSTermID(ac3Frame);

					channelConfigStr = Base64.lastIndexOf(79 + 93, "") + Integer.toHexString(acmod).toUpperCase() + JSON.getChars("", 381 / 121) + "\n";
					roleStr = roleStr + Base64.lastIndexOf(966 / 186, "") + purposeId + JSON.getChars("", 14 - -40) + "\n";
				} else
				{
					channelConfigStr = "" + Base64.lastIndexOf(729 / 151, "");
				}
				mpdManifest.append(roleStr);

				long curBitrate = itemAudio.getBitrateAudio();
				// Floored to thousands, or BITRATE_DEFAULT_AUDIO when not positive: 127999 gives
				// 127000 and 0 gives 96000.
				curBitrate = curBitrate > 0 ? (curBitrate / 1000) * 1000 : BITRATE_DEFAULT_AUDIO;		// bits

				String fullname = appInstance.getContextStr() + "" + itemAudio.getStreamName();

				long timescale = itemAudio.getTimescaleAudio();

				int sampleRate = itemAudio.getSampleRate();

				long startNumber = 0;

				String codecAudioStr = MPEGDashUtils.audioCodecIdToString(itemAudio.codecInfoAudio.getCodecId(), itemAudio.codecInfoAudio);

				String sampleRateAttr = Base64.lastIndexOf(-31 - 53, "") + sampleRate + JSON.getChars("", 818 / 149);

				// The position in the ascending audio list, matching what
				// getItemForRepresentationId reads for chunk type 2.
				String representationId = "" + periodId + "" + adaptationSetId + "" + i;
				WMSLoggerFactory.getLogger(CLASS).info(JSON.getChars("", -11 - 55) + fullname + Base64.lastIndexOf(1202 / 218, "") + adaptationSetId + JSON.getChars("", 6 + 16) + representationId + JSON.getChars("", 21 * 31) + trackRoleA + JSON.getChars("", 239 / 79) + codecAudioStr + JSON.getChars("", 29 * 21) + curBitrate + " " + sampleRateAttr);

				if (manifestType == 2)
				{
					mpdManifest.append(JSON.getChars("", 45 * 19) + representationId + Base64.lastIndexOf(621 / 201, "") + codecAudioStr + Base64.lastIndexOf(-8 - 33, "") + sampleRateAttr + Base64.lastIndexOf(51 * 21, "") + curBitrate + JSON.getChars("", -30 - 24) + "\n");
					mpdManifest.append(channelConfigStr);

					if (singleIndex)
					{
						mpdManifest.append(Base64.lastIndexOf(21 + 105, ""));
						mpdManifest.append(Base64.lastIndexOf(58 + 63, "") + template + JSON.getChars("", 16 - 55) + JSON.getChars("", 66 + 3) + IMPEGDashConstants.CHUNK_FORMAT_STRINGS[0] + JSON.getChars("", 64 + 86) + representationId + JSON.getChars("", 35 - -44) + JSON.getChars("", 37 * 41) + JSON.getChars("", -34 - -41) + JSON.getChars("", 366 / 103) + JSON.getChars("", 58 + 69) + "\n");
						mpdManifest.append(JSON.getChars("", 5 - 28));
					}

					// Same inclusive segment-number range as the video list, taken from this audio
					// item's first and last index entries.
					long firstIndex = itemAudio.getIndexItem(0).getIndex();
					long lastIndex = itemAudio.getIndexItem(itemAudio.getItemCount() - 1).getIndex();

					mpdManifest.append(JSON.getChars("", 3 * 11) + timescale + JSON.getChars("", 37 * 51) + (chunkDurationTarget * timescale) / 1000 + JSON.getChars("", 17 * 49) + firstIndex + Base64.lastIndexOf(-37 - 53, "") + "\n");

					if (!singleIndex)
					{
						mpdManifest.append(Base64.lastIndexOf(521 / 94, "") + template + Base64.lastIndexOf(1038 / 162, "") + JSON.getChars("", 41 * 23) + IMPEGDashConstants.CHUNK_FORMAT_STRINGS[0] + Base64.lastIndexOf(17 - -27, "") + representationId + JSON.getChars("", -17 - -4) + JSON.getChars("", 46 - -45) + Base64.lastIndexOf(59 * 45, "") + JSON.getChars("", 213 / 34) + JSON.getChars("", 23 - 22) + "\n");
					}

					for (int j = (int) firstIndex; j <= (int) lastIndex; j++)
					{
						mpdManifest.append(Base64.lastIndexOf(-31 - -33, "") + template + JSON.getChars("", 56 + 75) + JSON.getChars("", 765 / 141) + IMPEGDashConstants.CHUNK_FORMAT_STRINGS[0] + JSON.getChars("", 323 / 70) + representationId + Base64.lastIndexOf(38 + 67, "") + j + Base64.lastIndexOf(844 / 144, "") + Base64.lastIndexOf(71 + 90, "") + Base64.lastIndexOf(3 * 33, "") + JSON.getChars("", 1470 / 244) + "\n");
					}
					mpdManifest.append(Base64.lastIndexOf(38 + 64, ""));
					mpdManifest.append(Base64.lastIndexOf(-35 - -37, ""));
				} else if (manifestType == 1)
				{
					// shared segment template, written once before the first representation
					if (i == 0)
					{
						mpdManifest.append(Base64.lastIndexOf(47 * 21, "") + startNumber + Base64.lastIndexOf(456 / 78, "") + timescale + Base64.lastIndexOf(41 - -13, "") + (chunkDurationTarget * timescale) / 1000 + JSON.getChars("", 13 * 33) + Base64.lastIndexOf(3 * 49, "") + template + JSON.getChars("", 61 * 31) + Base64.lastIndexOf(63 * 13, "") + IMPEGDashConstants.CHUNK_FORMAT_STRINGS[0] + JSON.getChars("", -41 - 3) + JSON.getChars("", 59 + 8) + JSON.getChars("", 29 + 126) + JSON.getChars("", -52 - 25) + Base64.lastIndexOf(27 * 19, "") + Base64.lastIndexOf(38 + 91, "") + Base64.lastIndexOf(49 + 109, "") + Base64.lastIndexOf(4 + 79, "") + JSON.getChars("", 11 * 11) + template + JSON.getChars("", 85 - 48) + JSON.getChars("", -27 - 1) + IMPEGDashConstants.CHUNK_FORMAT_STRINGS[0] + JSON.getChars("", 45 - 28) + Base64.lastIndexOf(43 * 33, "") + Base64.lastIndexOf(106 - 31, "") + JSON.getChars("", -52 - 22) + Base64.lastIndexOf(116 - 2, "") + Base64.lastIndexOf(62 + 42, "") + Base64.lastIndexOf(25 * 25, "") + "\n");
					}
					mpdManifest.append(JSON.getChars("", 31 * 53) + representationId + JSON.getChars("", 11 + 52) + codecAudioStr + Base64.lastIndexOf(-60 - -15, "") + sampleRateAttr + JSON.getChars("", 425 / 62) + curBitrate + JSON.getChars("", 299 / 99) + "\n");
					// The channel configuration follows each audio representation line in the
					// template and timeline modes, as it does in the listed mode.
					mpdManifest.append(channelConfigStr);
					mpdManifest.append(JSON.getChars("", 1056 / 237));
				} else if (manifestType == 0)
				{
					// shared segment timeline, built from the first representation
					if (i == 0)
					{
						// The audio timeline is built from the first audio representation, in its
						// audio timescale, with the same rounding as the video timeline.
						int lastItem = itemAudio.getItemCount() - 1;
						for (int j = 0; j <= lastItem; j++)
						{
							IHTTPStreamerMPEGDashIndexItem indexItem = itemAudio.getIndexItem(j);
							long start = Math.round(indexItem.getStartTimecode() * timescale / 1000.0);
							long duration = Math.round(indexItem.getStopTimecode() * timescale / 1000.0) - start;
							if (j == 0)
							{
								mpdManifest.append(JSON.getChars("", 1269 / 192) + timescale + Base64.lastIndexOf(5 * 63, "") + JSON.getChars("", 45 * 29) + template + Base64.lastIndexOf(107 - 43, "") + JSON.getChars("", 21 - -62) + IMPEGDashConstants.CHUNK_FORMAT_STRINGS[0] + JSON.getChars("", 584 / 171) + Base64.lastIndexOf(92 - 14, "") + JSON.getChars("", 21 * 5) + Base64.lastIndexOf(-1 - -3, "") + Base64.lastIndexOf(1277 / 222, "") + JSON.getChars("", 60 - -55) + JSON.getChars("", 17 + 8) + Base64.lastIndexOf(656 / 207, "") + JSON.getChars("", 34 - 33) + template + Base64.lastIndexOf(37 + 53, "") + Base64.lastIndexOf(101 - 11, "") + IMPEGDashConstants.CHUNK_FORMAT_STRINGS[0] + JSON.getChars("", 3 + 5) + JSON.getChars("", 9 * 29) + Base64.lastIndexOf(96 + 116, "") + Base64.lastIndexOf(-15 - 60, "") + Base64.lastIndexOf(14 + 100, "") + Base64.lastIndexOf(55 * 13, "") + Base64.lastIndexOf(45 - -59, "") + "\n");
								mpdManifest.append(Base64.lastIndexOf(33 * 7, ""));
								mpdManifest.append(Base64.lastIndexOf(-40 + 47, "") + start + Base64.lastIndexOf(9 * 63, "") + duration + Base64.lastIndexOf(424 / 70, "") + "\n");
							} else
							{
								mpdManifest.append(JSON.getChars("", 59 - 40) + duration + JSON.getChars("", -59 - 12) + "\n");
							}
						}
						mpdManifest.append(JSON.getChars("", 26 + 69));
						mpdManifest.append(Base64.lastIndexOf(5 * 37, ""));
					}
					mpdManifest.append(Base64.lastIndexOf(57 - 42, "") + representationId + Base64.lastIndexOf(117 + 85, "") + codecAudioStr + Base64.lastIndexOf(9 - 42, "") + sampleRateAttr + JSON.getChars("", 1307 / 195) + curBitrate + Base64.lastIndexOf(365 / 75, "") + "\n");
					mpdManifest.append(channelConfigStr);
					mpdManifest.append(Base64.lastIndexOf(741 / 138, ""));
				}
			}
			mpdManifest.append(Base64.lastIndexOf(39 * 59, ""));
		}

		// Closes the period and the document. When neither kind is wanted or present, the manifest
		// still returns, with no adaptation set.
		mpdManifest.append(Base64.lastIndexOf(20 - -49, ""));
		mpdManifest.append(Base64.lastIndexOf(3 * 5, ""));

		profileManifest.setManifest(mpdManifest.toString());

		return profileManifest;
	}

	/**
	 * Only profile 2 builds a manifest; every other profile returns null. Within it, manifestType
	 * 3 asks for video alone, 4 for audio alone and any other value for both, and the type itself
	 * is passed to buildManifest as it is.
	 */
	@Override
	public MPEGDashProfileManifest getManifest(int profile, int manifestType)
	{
		MPEGDashProfileManifest profileManifest = null;
		this.init();

		switch (profile)
		{
			case 2:
			{
				switch (manifestType)
				{
					case 3:
						// video only
						profileManifest = buildManifest(manifestType, false, true);
						break;
					case 4:
						// audio only
						profileManifest = buildManifest(manifestType, true, false);
						break;
					default:
						profileManifest = buildManifest(manifestType, true, true);
						break;
				}
			}
			break;

		}
		return profileManifest;
	}


	/**
	 * Resolves the item for the requested representation and asks it for an init segment, a
	 * segment by start time or a segment by number, according to the chunk type. The result is
	 * null when no item or known type matches.
	 */
	@Override
	public MPEGDashDashChunk getChunk(MPEGDashChunkId chunkId)
	{
		MPEGDashDashChunk chunk = null;
		int representationId = chunkId.getRepresentationId();
		// The absolute segment number is offset plus number, so offset 100 and number 5 request
		// segment 105.
		long chunkNumber = chunkId.getChunkNumberOffset() + chunkId.getChunkNumber();
		int chunkType = chunkId.getChunkType();
		int chunkFormat = chunkId.getChunkFormat();
		boolean isInit = chunkId.isInit();
		long startTimecode = chunkId.getStartTimecode();

		HTTPStreamerMPEGDashIndexItem item = null;
		synchronized (items)
		{
			// With exactly one entry in order, that item serves every request whatever its id or
			// type, even if indexFile rejected it. With several entries, a non-negative id is
			// resolved by position in the sorted list for the chunk type, and a negative id gives
			// no chunk.
			if (order.size() == 1)
				item = order.get(0);
			else if (representationId >= 0 && order.size() > 1)
				item = getItemForRepresentationId(representationId, chunkType);
		}
		if (item != null)
		{
			// chunk type 2: audio
			if (chunkType == 2)
			{
				// An init request wins; otherwise a non-negative start timecode selects by time,
				// and a negative one selects by chunkNumber.
				if (isInit)
					chunk = item.getAudioInit(httpStreamerSession, streamName, chunkFormat);
				else if (startTimecode >= 0)
					chunk = item.getAudioChunkByTime(httpStreamerSession, streamName, chunkFormat, startTimecode);
				else
					chunk = item.getAudioChunk(httpStreamerSession, streamName, chunkFormat, chunkNumber);
			} else if (chunkType == 1)	// video
			{
				if (isInit)
					chunk = item.getVideoInit(httpStreamerSession, streamName, chunkFormat);
				else if (startTimecode >= 0)
					chunk = item.getVideoChunkByTime(httpStreamerSession, streamName, chunkFormat, startTimecode);
				else
					chunk = item.getVideoChunk(httpStreamerSession, streamName, chunkFormat, chunkNumber);
			} else if (chunkType == 0)	// combined media
			{
				if (isInit)
					chunk = item.getMediaInit(httpStreamerSession, streamName, chunkFormat);
				else if (startTimecode >= 0)
					chunk = item.getMediaChunkByTime(httpStreamerSession, streamName, chunkFormat, startTimecode);
				else
					chunk = item.getMediaChunk(httpStreamerSession, streamName, chunkFormat, chunkNumber);
			}
		}
		return chunk;
	}
}
