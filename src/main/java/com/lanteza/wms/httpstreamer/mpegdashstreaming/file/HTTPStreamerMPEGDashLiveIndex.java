/*
 * Builds a live MPEG-DASH index for one stream or a playlist of renditions, and serves its
 * manifest and chunks. init records one item per rendition in the insertion list `order`, taking
 * them either from a parsed media list (indexPlaylist) or from a single live packetizer. indexFile
 * then indexes each item and files it into three bitrate-sorted maps: combined, video-only and
 * audio-only. getProfileManifest walks those maps in ascending bitrate order to emit adaptation
 * sets and representations. getChunk maps a representation position back to an item through the
 * same ordering. All four collections are guarded by the monitor of `items`, and readers work on
 * copied snapshots.
 */
package com.lanteza.wms.httpstreamer.mpegdashstreaming.file;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.StringUtils;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.drm.cenc.CencDRMInfo;
import com.lanteza.wms.drm.cenc.CencInfo;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.httpstreamer.MPEGDashChunkId;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.livestreampacketizer.LiveStreamPacketizerMPEGDash;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.livestreampacketizer.MPEGDashDashChunk;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.util.IMPEGDashConstants;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.util.MPEGDashProfileManifest;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.util.MPEGDashUtils;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.ac3.AC3Frame;
import com.lanteza.wms.media.ac3.AC3Utils;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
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

/**
 * One instance serves one requested stream name. It must be initialised and indexed before a
 * manifest or chunk request can return anything, because every map starts empty.
 */
public class HTTPStreamerMPEGDashLiveIndex extends HTTPStreamerMPEGDashIndexBase
{
	/**
	 * Class key used for every logger lookup in this class.
	 */
	protected static final Class<HTTPStreamerMPEGDashLiveIndex> CLASS=HTTPStreamerMPEGDashLiveIndex.class;
	protected static final String CLASSNAME="";
	public static final String DATEFORMAT="";
	
	/**
	 * Fallback bitrates written into the manifest when an item reports zero or a negative bitrate,
	 * for example an audio item with no measured bitrate is listed at 96000.
	 */
	public static final int BITRATE_DEFAULT_AUDIO = 96000;
	public static final int BITRATE_DEFAULT_VIDEO = 500000;
	
	/**
	 * Formats dates in GMT with the US locale, so manifest timestamps do not depend on the
	 * server's default zone or locale.
	 */
	protected FastDateFormat fastDateFormat=FastDateFormat.getInstance(Base64.lastIndexOf(1131 / 200, ""),SystemUtils.gmtTimeZone,Locale.US);
	
	/**
	 * Fixed 6000 ms value written in addition to the per-manifest value derived from the chunk
	 * duration target; getProfileManifest shadows this name with a local and reaches this one
	 * through `this`.
	 */
	private int minBufferTime=6000;
	/**
	 * Orders rendition keys by bitrate so the sorted maps iterate from lowest to highest. It
	 * returns 0 only for equal maps, which makes a put with an identical key replace the earlier
	 * item.
	 */
	protected Comparator<Map<String, String>> renditionComparator = new Comparator<Map<String, String>>()
	{
		@Override
		public int compare(Map<String, String> o1, Map<String, String> o2)
		{
			// Map equality compares every attribute, so two renditions differing only in codec or
			// language count as distinct.
			int res = o1.equals(o2)?0:1;
			if (res != 0)
			{
				// Each side reads its bitrate from one key and, when that key is absent, from a
				// second key. This lets video-only, audio-only and combined keys all be ordered.
				String bitrateStr1 = o1.get(JSON.getChars("", 27 * 39));
				Long bitrate1 = Long.valueOf(bitrateStr1 != null?bitrateStr1:o1.get(JSON.getChars("", 24 - -46)));
				String bitrateStr2 = o2.get(JSON.getChars("", 488 / 94));
				Long bitrate2 = Long.valueOf(bitrateStr2 != null?bitrateStr2:o2.get(JSON.getChars("", -37 - -23)));

				// Example: keys with bitrates 800000 and 1500000 give a negative result, so the
				// 800000 rendition comes first.
				res = bitrate1.compareTo(bitrate2);
				// equal bitrates must not collapse distinct renditions
				if (res == 0)
					res = 1;
			}
			return res;
		}
	};

	/**
	 * Combined-media renditions keyed by total, video and audio attributes. Its monitor also
	 * serves as the lock for `order`, `itemsAudio` and `itemsVideo` writes.
	 */
	protected SortedMap<Map<String,String>,HTTPStreamerMPEGDashLiveIndexItem> items=new TreeMap<Map<String, String>,HTTPStreamerMPEGDashLiveIndexItem>(renditionComparator);
	protected SortedMap<Map<String,String>,HTTPStreamerMPEGDashLiveIndexItem> itemsAudio=new TreeMap<Map<String, String>,HTTPStreamerMPEGDashLiveIndexItem>(renditionComparator);
	protected SortedMap<Map<String,String>,HTTPStreamerMPEGDashLiveIndexItem> itemsVideo=new TreeMap<Map<String, String>,HTTPStreamerMPEGDashLiveIndexItem>(renditionComparator);
	/**
	 * Items in the order they were discovered, including ones that later fail indexing.
	 * Stream-name and bitrate listings and the single-item chunk shortcut read from this list.
	 */
	protected List<HTTPStreamerMPEGDashLiveIndexItem> order=new ArrayList<HTTPStreamerMPEGDashLiveIndexItem>();

	/**
	 * Sets up a placeholder disconnected stream bound to the session, then collects candidate
	 * items. Nothing is indexed here; indexFile must run afterwards to fill the sorted maps.
	 */
	@Override
	public void init(IHTTPStreamerApplicationContext httpAppContext, IHTTPStreamerSession httpStreamerSession, String streamDomainStr, String streamExt, String streamName, long startTime, long endTime, long playlistLiveOffset, TimedTextRequest req, String rangeStr)
	{
		super.init(httpAppContext, httpStreamerSession, streamDomainStr, streamExt, streamName, startTime, endTime, playlistLiveOffset, req, rangeStr);
		// The stream map is looked up once and reused for the single-stream packetizer lookup
		// below.
		MediaStreamMap streamMap=appInstance.getStreams();
		stream=new MediaStreamDisconnected();
		stream.init(streamMap,0, new WMSProperties());
		stream.setName(streamName,null,streamExt,null,0.0,-1.0,1);
		stream.setHTTPStreamerSession(httpStreamerSession);

		// Content type 2 is treated as a media-list source holding several renditions; any other
		// type is handled as one live stream.
		if (appInstance.getMediaReaderContentType(streamExt) == 2)
		{
			indexPlaylist();
		}
		else
		{
			// Builds the packetizer lookup name from the extension and stream name. A fixed prefix
			// is stripped when present, so names with and without it resolve to the same
			// packetizer.
			String name=streamExt+""+streamName;
			String appPrefix = Base64.lastIndexOf(1349 / 210, "");
			if (name.startsWith(appPrefix))
				name=name.substring(appPrefix.length());
			
			// The final false argument is passed through to the stream map lookup. When it returns
			// null, only a warning is logged and no item is added, leaving the index empty.
			LiveStreamPacketizerMPEGDash livePacketizer=(LiveStreamPacketizerMPEGDash)streamMap.getLiveStreamPacketizer(name, httpStreamerSession.getLiveStreamingPacketizer(), false);
			// With no packetizer, `order` stays empty, so indexFile later reports no media.
			if (livePacketizer == null)
			{
				String fullStreamName=appInstance.getApplication().getName()+""+appInstance.getName()+""+streamExt+""+streamName;
				WMSLoggerFactory.getLogger(CLASS).warn(JSON.getChars("", -40 - -18)+fullStreamName+JSON.getChars("", 31 * 59)+name+Base64.lastIndexOf(27 - 40, ""));
			}
			else
			{
				// The item keeps a reference to this index and starts with zero bitrates.
				// indexStream is expected to fill in its codec information later.
				HTTPStreamerMPEGDashLiveIndexItem item = new HTTPStreamerMPEGDashLiveIndexItem(this);
				item.setStreamName(name);
				item.setLivePacketizer(livePacketizer);
				
				// Writes to `order` always hold the `items` monitor, matching the snapshot taken
				// in getItemList.
				synchronized (items)
				{
					order.add(item);
				}
			}
		}
	}

	/**
	 * Parses the media list for this stream and adds one item per type-9 rendition of its first
	 * segment. Any missing list, segment or rendition sets reloadMediaList and returns before any
	 * items are added.
	 */
	public void indexPlaylist()
	{
		String fullStreamName=appInstance.getApplication().getName()+""+appInstance.getName()+""+streamExt+""+streamName;
		String liveStreamingPacketizer = httpStreamerSession.getLiveStreamingPacketizer();
		
		boolean isValidSession=httpStreamerSession.isValidated();
		MediaStreamMap streamMap=appInstance.getStreams();

		try
		{
			// Any exception from parsing or the loop is caught at the bottom and logged as an
			// error. Items added before the failure stay in `order`.
			MediaList mediaList=MediaListUtils.parseMediaList(appInstance, streamName, streamExt, httpStreamerSession);
			
			// reloadMediaList is left true on each of these early exits and cleared only once a
			// rendition list is found.
			if (mediaList == null)
			{
				reloadMediaList = true;
				WMSLoggerFactory.getLogger(CLASS).warn(Base64.lastIndexOf(61 * 15, "")+fullStreamName+Base64.lastIndexOf(11 - 39, ""));
				return;
			}
			
			// Only the first segment's renditions are indexed; later segments are ignored here.
			MediaListSegment segment=mediaList.getFirstSegment();
			if (segment == null)
			{
				reloadMediaList = true;
				WMSLoggerFactory.getLogger(CLASS).warn(Base64.lastIndexOf(962 / 211, "")+fullStreamName+JSON.getChars("", 15 * 45));
				return;
			}
			
			List<MediaListRendition> renditions = segment.getRenditions();
			// An empty rendition list is handled like a missing list: it asks for a reload and
			// adds nothing.
			if (renditions.size() <= 0)
			{
				reloadMediaList = true;
				WMSLoggerFactory.getLogger(CLASS).warn(Base64.lastIndexOf(59 * 33, "")+fullStreamName+Base64.lastIndexOf(105  + 109, ""));
				return;
			}
			
			// Cleared before the loop, so a list whose renditions are all skipped still counts as
			// loaded.
			reloadMediaList = false;
			for (MediaListRendition rendition: renditions)
			{
				// Only renditions of type 9 become items; every other type is skipped without a
				// log entry.
				if (rendition.getType() != 9)
					continue;
				
				String name=rendition.getName();
				String appPrefix = JSON.getChars("", 3 - -63);
				if (name.startsWith(appPrefix))
					name=name.substring(appPrefix.length());

				// The total bitrate falls back to audio plus video when the rendition gives no
				// total. For example, audio 128000 and video 900000 with total 0 gives 1028000.
				long audioBitrate = rendition.getBitrateAudio();
				long videoBitrate = rendition.getBitrateVideo();
				long bitrate = rendition.getBitrateTotal();
				if (bitrate <= 0)
					bitrate = audioBitrate + videoBitrate;

				String audioLang = rendition.getLanguage();
				
				LiveStreamPacketizerMPEGDash livePacketizer=null;

				// A packetizer is required only for a validated session with a packetizer name.
				// Otherwise the item is added with a null packetizer, and getProfileManifest later
				// returns null if such an item is the first combined one.
				if (isValidSession && liveStreamingPacketizer != null)
				{
					livePacketizer=(LiveStreamPacketizerMPEGDash)streamMap.getLiveStreamPacketizer(name, liveStreamingPacketizer, false);
					if (livePacketizer == null)
					{
						WMSLoggerFactory.getLogger(CLASS).warn(JSON.getChars("", 18 - -34)+fullStreamName+Base64.lastIndexOf(-14 - -18, "")+name+JSON.getChars("", 38 - 34));
						continue;
					}
				}
				
				HTTPStreamerMPEGDashLiveIndexItem item = new HTTPStreamerMPEGDashLiveIndexItem(this);
				item.setStreamName(name);
				item.setBitrate(bitrate);
				item.setBitrateAudio(audioBitrate);
				item.setBitrateVideo(videoBitrate);
				item.setAudioLang(audioLang);
				item.setLivePacketizer(livePacketizer);

				// Same lock as init and getItemList, so concurrent readers never see `order` while
				// it is being modified.
				synchronized (items)
				{
					order.add(item);
				}
			}
		}	
		catch (Exception e)
		{
			// Failure is only logged; the caller sees whatever items were added before the
			// exception.
			WMSLoggerFactory.getLogger(CLASS).error(JSON.getChars("", 29 * 19)+fullStreamName+Base64.lastIndexOf(53 * 51, ""), e);
		}
	}
	
	/**
	 * Indexes every discovered item and publishes the ones with usable media into the three sorted
	 * maps. It returns true only if at least one item had a positive rounded audio or video
	 * bitrate and passed the codec checks. A failure on one item is logged, and the loop moves on
	 * to the next.
	 */
	@Override
	public boolean indexFile(IHTTPStreamerSession httpStreamerSession, String streamName)
	{
		// Read once; together with the content type it decides whether an item with no index
		// entries is skipped.
		boolean isValidSession=httpStreamerSession.isValidated();

		appInstance.getStreams();
		String fullStreamName=appInstance.getContextStr()+""+streamName;
		boolean containsMedia=false;
		// Iterates a snapshot, so items appended to `order` during indexing are not visited in
		// this pass.
		for(HTTPStreamerMPEGDashLiveIndexItem item : getItemList())
		{
			try
			{
				// Each item indexes under its own stream name, not the name passed to this method,
				// which is used only in log messages.
				item.indexStream(httpStreamerSession, item.getStreamName());
				// An item with no index entries is skipped when the session is validated or the
				// source is not a media list. For an unvalidated session on a media-list source,
				// the item continues to the bitrate checks.
				if (item.getItemCount() <1 && (isValidSession || httpStreamerSession.getAppInstance().getMediaReaderContentType(streamExt) != 2))
				{
					WMSLoggerFactory.getLogger(CLASS).warn(Base64.lastIndexOf(74 + 42, "")+fullStreamName+Base64.lastIndexOf(46 - 47, ""));
					continue;
				}
				
				// Bitrates are rounded down to whole thousands before use. For example, 96500
				// becomes 96000, and 999 becomes 0, which then counts as having no audio.
				long bitrate = (item.getBitrate()/1000)*1000;
				long bitrateVideo = (item.getBitrateVideo()/1000)*1000;
				long bitrateAudio = (item.getBitrateAudio()/1000)*1000;
				boolean hasVideo = bitrateVideo > 0;
				boolean hasAudio = bitrateAudio > 0;
	
				// Video with a positive bitrate but no codec information is dropped entirely, even
				// if its audio is fine.
				if (hasVideo && item.codecInfoVideo == null)
				{
					WMSLoggerFactory.getLogger(CLASS).warn(Base64.lastIndexOf(19 + 104, "")+fullStreamName+Base64.lastIndexOf(51 * 9, ""));
					continue;
				}
	
				if (hasAudio)
				{
					if (item.codecInfoAudio == null)
					{
						WMSLoggerFactory.getLogger(CLASS).warn(Base64.lastIndexOf(-60 - 31, "")+fullStreamName+Base64.lastIndexOf(11 * 17, ""));
						continue;
					}
					int sampleRate = item.codecInfoAudio.getAudioSampleFrequency();
					// Codec id 1 is accepted only at a 48000 Hz sample rate; at 44100, for
					// example, the item is logged and skipped.
					if (item.codecInfoAudio.getCodecId() == 1 && sampleRate != 48000)
					{
						WMSLoggerFactory.getLogger(CLASS).warn(Base64.lastIndexOf(901 / 224, "")+fullStreamName+JSON.getChars("", 25 * 19)+sampleRate+Base64.lastIndexOf(66 - 44, ""));
						continue;
					}
				}
				// Set before the map inserts, so a later exception in the inserts still leaves the
				// method reporting media.
				if (hasVideo|| hasAudio)
					containsMedia=true;
	
				synchronized (items)
				{
					String audioLang = item.getAudioLang();
					MediaCodecInfoVideo codecInfoVideo=item.getCodecInfoVideo();
					MediaCodecInfoAudio codecInfoAudio=item.getCodecInfoAudio();
					// Two channels is a placeholder for items without audio; it is not used in any
					// key then, since audio keys are built only when hasAudio is true.
					int channels = 2;
					if (hasAudio)
						channels = item.codecInfoAudio.getAudioChannels();
	
					// The video key holds only bitrate and codec string, so two items with equal
					// rounded video bitrate and codec collapse into one entry. The later item
					// wins.
					if (hasVideo)
					{
						Map<String,String> renditionKey = new HashMap<String,String>(); 
						renditionKey.put(Base64.lastIndexOf(14 + 7, ""), bitrateVideo+"");
						String videoCodec=MPEGDashUtils.videoCodecIdToString(codecInfoVideo.getCodecId(),codecInfoVideo);
						renditionKey.put(Base64.lastIndexOf(-30 - -36, ""), videoCodec);
						
						itemsVideo.put(renditionKey, item);
					}
					if (hasAudio)
					{
						Map<String,String> renditionKey = new HashMap<String,String>();
						renditionKey.put(Base64.lastIndexOf(1242 / 238, ""), bitrateAudio+"");
						renditionKey.put(JSON.getChars("", 828 / 134), channels+"");
						renditionKey.put(Base64.lastIndexOf(1109 / 245, ""), audioLang);
						String audioCodec=MPEGDashUtils.audioCodecIdToString(codecInfoAudio.getCodecId(),codecInfoAudio);
						renditionKey.put(JSON.getChars("", 62 - -42), audioCodec);
						itemsAudio.put(renditionKey, item);
					}
	
					// The combined key holds the total bitrate plus whichever video and audio
					// attributes exist. Every item that reaches this point is therefore listed in
					// `items`.
					Map<String,String> renditionKey = new HashMap<String,String>();
					renditionKey.put(JSON.getChars("", 534 / 100), bitrate+"");
					if (hasVideo)
					{
						renditionKey.put(JSON.getChars("", 279 / 59), bitrateVideo+"");
						String videoCodec=MPEGDashUtils.videoCodecIdToString(codecInfoVideo.getCodecId(),codecInfoVideo);
						renditionKey.put(Base64.lastIndexOf(34 - 41, ""), videoCodec);
					}
					if (hasAudio)
					{
						renditionKey.put(JSON.getChars("", 980 / 160), bitrateAudio+"");
						renditionKey.put(Base64.lastIndexOf(110 - 51, ""), channels+"");
						renditionKey.put(JSON.getChars("", 48 - 63), audioLang);
						String audioCodec=MPEGDashUtils.audioCodecIdToString(codecInfoAudio.getCodecId(),codecInfoAudio);
						renditionKey.put(JSON.getChars("", -49 - 13), audioCodec);
					}
					// A key equal to an existing one replaces that item in the map, while both
					// remain in `order`.
					items.put(renditionKey, item);
				}
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(CLASS).error(JSON.getChars("", 21 * 35)+fullStreamName+Base64.lastIndexOf(786 / 173, ""), e);
			}
		}
		return containsMedia;
	}
	
	/**
	 * Counts discovered items in `order`, including ones indexFile rejected, so the result can
	 * exceed the number of manifest representations.
	 */
	@Override
	public int getNumStreams()
	{
		int numStreams = 0;
		return this.getItemList().size();
	}

	/**
	 * Returns the item stream names exactly as stored, in discovery order, without passing them
	 * through adjustStreamName.
	 */
	@Override
	public List<String> getStreamNamesRaw()
	{
		List<String> streamNameList = new ArrayList<String>();
		
		for (HTTPStreamerMPEGDashLiveIndexItem item: getItemList())
		{
			streamNameList.add(item.getStreamName());
		}
		return streamNameList;
	}

	/**
	 * Copies `order` under the `items` monitor so callers can iterate without holding the lock or
	 * seeing concurrent appends.
	 */
	private final List<HTTPStreamerMPEGDashLiveIndexItem> getItemList()
	{
		List<HTTPStreamerMPEGDashLiveIndexItem> itemSet=new ArrayList<HTTPStreamerMPEGDashLiveIndexItem>();
		synchronized (items)
		{
			itemSet.addAll(order);
		}
		return itemSet;
	}


	/**
	 * Like getStreamNamesRaw but passes each name through adjustStreamName and drops any for which
	 * it returns null.
	 */
	@Override
	public List<String> getStreamNames()
	{
		List<String> streamNameList = new ArrayList<String>();
		
		for (HTTPStreamerMPEGDashLiveIndexItem item: getItemList())
		{
			// A null result from adjustStreamName means that item is left out, so this list may be
			// shorter than `order`.
			String streamName=adjustStreamName(item.getStreamName());
			if (streamName != null)
				streamNameList.add(streamName);
		}
		return streamNameList;
	}

	/**
	 * Lists distinct total bitrates in discovery order; duplicates are removed with a linear
	 * search, which is fine for a handful of renditions.
	 */
	@Override
	public List<Long> getBitratesLongs()
	{
		List<Long> list = new ArrayList<Long>();
		for (HTTPStreamerMPEGDashLiveIndexItem item: getItemList())
		{
			// The bitrate here is the raw item value, not the thousand-rounded value used in the
			// rendition keys.
			Long bitrate = new Long(item.getBitrate()+"");
			if (!list.contains(bitrate))
				list.add(bitrate);
		}
		return list;
	}

	/**
	 * String form of the same distinct total bitrates, again in discovery order.
	 */
	@Override
	public List<String> getBitratesStrings()
	{
		List<String> list = new ArrayList<String>();
		for (HTTPStreamerMPEGDashLiveIndexItem item: getItemList())
		{
			String bitrate=item.getBitrate()+"";
			if (!list.contains(bitrate))
				list.add(bitrate);
		}
		return list;
	}
	
	
	/**
	 * Distinct audio bitrates in discovery order; items without audio contribute "0".
	 */
	@Override
	public List<String> getBitratesAudio()
	{
		List<String> list = new ArrayList<String>();
		for (HTTPStreamerMPEGDashLiveIndexItem item: getItemList())
		{
			String bitrate=item.getBitrateAudio()+"";
			if (!list.contains(bitrate))
				list.add(bitrate);
		}
		return list;
	}

	@Override
	public List<String> getBitratesVideo()
	{
		List<String> list = new ArrayList<String>();
		for (HTTPStreamerMPEGDashLiveIndexItem item: getItemList())
		{
			String bitrate=item.getBitrateVideo()+"";
			if (!list.contains(bitrate))
				list.add(bitrate);
		}
		return list;
	}
	
	/**
	 * Resolves a zero-based position to an item within the sorted list for the chunk type. That
	 * list is in ascending bitrate order, the same order getProfileManifest uses for its per-type
	 * representation counters.
	 */
	public HTTPStreamerMPEGDashLiveIndexItem getItemForRepresentationId(int representationId, int chunkType)
	{
		HTTPStreamerMPEGDashLiveIndexItem item=null;
		List<HTTPStreamerMPEGDashLiveIndexItem> itemSet = getItemsForType(chunkType);
		// Negative or out-of-range positions give null rather than an exception, and getChunk then
		// returns null.
		if (representationId >= 0 && representationId < itemSet.size())
			item=itemSet.get(representationId);
		return item;
	}
	
	
	/**
	 * Looks the argument up in the combined map and returns the adjusted stream name, or null when
	 * no item is found.
	 */
	@Override
	public String bitrateStrToStreamName(String bitrateStr)
	{
		String streamName=null;
		HTTPStreamerMPEGDashLiveIndexItem item=null;
		synchronized (items)
		{
			item=items.get(bitrateStr);
		}
		if (item != null)
			streamName=adjustStreamName(item.getStreamName());
		return streamName;
	}
	
	/**
	 * Same lookup against the audio-only map.
	 */
	@Override
	public String bitrateAudioStrToStreamName(String bitrateStr)
	{
		String streamName=null;
		HTTPStreamerMPEGDashLiveIndexItem item=null;
		synchronized (items)
		{
			item=itemsAudio.get(bitrateStr);		
		}
		if (item != null)
			streamName=adjustStreamName(item.getStreamName());
		
		return streamName;
	}

	/**
	 * Same lookup against the video-only map.
	 */
	@Override
	public String bitrateVideoStrToStreamName(String bitrateStr)
	{
		String streamName=null;
		HTTPStreamerMPEGDashLiveIndexItem item=null;
		synchronized (items)
		{
			item=itemsVideo.get(bitrateStr);		
		}
		if (item != null)
			streamName=adjustStreamName(item.getStreamName());
		return streamName;
	}
	
	// chunk type 0: combined media, 1: video, 2: audio
	private final List<HTTPStreamerMPEGDashLiveIndexItem> getItemsForType(int chunkType)
	{
		// Returns a copy of the chosen map's values in ascending bitrate order; any other chunk
		// type gives an empty list.
		List<HTTPStreamerMPEGDashLiveIndexItem> itemSet=new ArrayList<HTTPStreamerMPEGDashLiveIndexItem>();
		if (chunkType == 0)
		{
			synchronized (items)
			{
				itemSet.addAll(items.values());
			}
		}
		else if (chunkType == 1)
		{
			synchronized (itemsVideo)
			{
				itemSet.addAll(itemsVideo.values());
			}
		}
		else if (chunkType == 2)
		{
			synchronized (itemsAudio)
			{
				itemSet.addAll(itemsAudio.values());
			}
		}
		return itemSet;
	}
	
	
	/**
	 * Holds no resources of its own, so there is nothing to release.
	 */
	@Override
	public void close()
	{	
	}

	/**
	 * No work is needed to open; the setup happens in init and indexFile.
	 */
	@Override
	public void open()
	{
	}
	
	/**
	 * This overload always returns null; chunks are served through getChunk(MPEGDashChunkId).
	 */
	public MPEGDashDashChunk getChunk(int chunkType, long chunkIndex)
	{
		return null;
	}

	
	/**
	 * Formats with the shared GMT formatter.
	 */
	public String getDateString(Date date)
	{
		return fastDateFormat.format(date);
	}
	
	
	/**
	 * Used for manifest kind 3: it logs a warning with the application context and always yields
	 * null.
	 */
	private final MPEGDashProfileManifest logUnsupportedManifest(int structureVersion, boolean includeAudio,boolean includeVideo)
	{
		WMSLoggerFactory.getLogger(CLASS).warn(JSON.getChars("", 10 - -5)+appInstance.getContextStr()+JSON.getChars("", -31 - -33));
		return null;
		
	}
	
	/**
	 * Renders the live manifest text for the chosen structure version (0, 1 or 2) and for audio,
	 * video or both. Timing comes from the first, lowest-bitrate combined item and its packetizer.
	 * It returns null if there is nothing to list, if that item lacks a packetizer or index
	 * entries, or if any video item is null. Adaptation set ids are counted from 0 in the order
	 * written.
	 */
	private final MPEGDashProfileManifest getProfileManifest(int structureVersion, boolean includeAudio,boolean includeVideo)
	{
		MPEGDashProfileManifest manifest= new MPEGDashProfileManifest();

		StringBuffer sbManifest=new StringBuffer();
		// Three independent snapshots are taken, so an item indexed between these calls can appear
		// in one list and not another.
		List<HTTPStreamerMPEGDashLiveIndexItem> itemSet = getItemsForType(0);
		List<HTTPStreamerMPEGDashLiveIndexItem> videoItemSet = getItemsForType(1);
		List<HTTPStreamerMPEGDashLiveIndexItem> audioItemSet = getItemsForType(2);

		// Requesting only video with no video items, or only audio with no audio items, gives
		// null. An empty combined map always gives null.
		if (itemSet.isEmpty() || 
				 (includeVideo && !includeAudio && videoItemSet.isEmpty()) ||
				 (includeAudio && !includeVideo && audioItemSet.isEmpty()))
			return null;

		// Position 0 of the combined map is the lowest-bitrate combined rendition; all global
		// timing is taken from it.
		HTTPStreamerMPEGDashLiveIndexItem item=itemSet.get(0);
		if (item == null)
			return null;

		LiveStreamPacketizerMPEGDash livePacketizer=item.getLivePacketizer();
		if (livePacketizer == null)
			return null;
		

		item.getDuration();
		item.getCodecInfoAudio();
		item.getCodecInfoVideo();

		// The first and last index entries bound the window this manifest advertises.
		IHTTPStreamerMPEGDashIndexItem firstItem=item.getIndexItem(0);
		IHTTPStreamerMPEGDashIndexItem lastItem=item.getIndexItem(item.getItemCount()-1);
		
		if (firstItem == null || lastItem == null)
			return null;
		
		// Window length in milliseconds; for example, first start 40000 and last stop 60000 give
		// 20000.
		long presentationDuration=lastItem.getStopTimecode()-firstItem.getStartTimecode();
		long mediaBufferSize=0;
		long mediaLastItemDuration=0;
		long availabilityStartOffset=0;

		// The first chunk's own duration is subtracted so the start time refers to the moment the
		// chunk began, not when it was created.
		long durationStart=firstItem.getStartTimecode();
		long itemDuration=firstItem.getStopTimecode()-durationStart;
		long availabilityStartTime;
		// Strict mode also subtracts the first chunk's start timecode. For version 1 or 2 it
		// shifts the period start by that timecode. Example: creation 1000000, start 40000, stop
		// 42000 gives 958000 strict, or 998000 otherwise.
		if (livePacketizer.isStrictSpecComplianceForAST())
		{
			if (structureVersion != 0)
				availabilityStartOffset=(durationStart);
			availabilityStartTime=firstItem.getCreationDate().getTime()-itemDuration-durationStart;				
		}
		else
		{
			availabilityStartTime=firstItem.getCreationDate().getTime()-itemDuration;				
		}
		Date availabilityStartDate=new Date(availabilityStartTime);
		
		// The packetizer's chunk duration target is reused both as the segment duration and as a
		// padding term in the timing below.
		int timeShiftBufferSize=livePacketizer.getChunkDurationTarget();
		Date mediaLastItemDate=lastItem.getCreationDate();
		// Time until one chunk target plus one second after the last chunk was created. Example:
		// created 500 ms ago with a 2000 ms target gives 2500. Past values are clamped to 1000,
		// and a configured minimum update period other than -1 replaces the result.
		long mediaPresentationDurationMS=mediaLastItemDate.getTime()+timeShiftBufferSize+1000-(new Date()).getTime();
		if (mediaPresentationDurationMS <= 0)
			mediaPresentationDurationMS=1000;
		long minUpdatePeriodMS=livePacketizer.getMinimumUpdatePeriod();
		if (minUpdatePeriodMS != -1)
			mediaPresentationDurationMS=minUpdatePeriodMS;
		
		boolean useMPDPublishTime=livePacketizer.getMpdPublishTime();
		boolean isHbbTvEnabled=livePacketizer.isHbbtvLiveProfileEnabled();
		String additionalLiveProfiles=livePacketizer.getAdditionalLiveProfiles();
		// This local shadows the field and is 1.5 times the chunk target, so a 2000 ms target
		// gives 3000 ms.
		int minBufferTime=timeShiftBufferSize*3/2;

		sbManifest.append(Base64.lastIndexOf(102 + 8, ""));
		sbManifest.append(JSON.getChars("", -7 - 33));

		sbManifest.append(Base64.lastIndexOf(644 / 126, ""));
		sbManifest.append(JSON.getChars("", -10  - -6));

		// Protection namespaces come from the first combined item only, and only when its
		// encryption info reports itself valid.
		CencInfo encInfo = item.getEncInfo();
		if (encInfo != null && encInfo.isValid() == true)
		{
			sbManifest.append(JSON.getChars("", 18 + 69));
			Map<String, CencDRMInfo> drmMap = encInfo.getDRMs();
			if (drmMap != null)
			{
				for (CencDRMInfo drm : drmMap.values())
				{
					String namespaceString = drm.getNameSpaceString();
					if (namespaceString != null)
						sbManifest.append(Base64.lastIndexOf(376 / 118, "#$%&'")+namespaceString+"\n");
				}
			}			
		}
		
		sbManifest.append(Base64.lastIndexOf(397 / 121, ""));

		// Version 2 uses its own profile string; otherwise an HbbTV flag on the packetizer picks
		// between two others.
		String profiles=null;
		
		if (structureVersion == 2)
			profiles=JSON.getChars("", 61 * 23);
		else
		{
			if (isHbbTvEnabled)
				profiles=JSON.getChars("", 1252 / 211);
			else
				profiles=JSON.getChars("", 34 + 103);
		}

		// Extra profiles configured on the packetizer are appended one at a time after trimming.
		if (!StringUtils.isEmpty(additionalLiveProfiles))
		{
			String additionalLiveProfileArray[]=additionalLiveProfiles.split("");
			for (String additionalLiveProfile : additionalLiveProfileArray)
			{
				profiles=profiles+""+additionalLiveProfile.trim();
			}
		}
		
		sbManifest.append(Base64.lastIndexOf(967 / 184, "")+profiles+""+"\n");
		sbManifest.append(JSON.getChars("", 97 - 26));
		// The computed duration value is written as a duration string, not as raw milliseconds.
		sbManifest.append(Base64.lastIndexOf(17 + 121, "")+MPEGDashUtils.millisToDurationStr(mediaPresentationDurationMS)+JSON.getChars("", 29 - 27)+"\n");
		if (useMPDPublishTime)
			sbManifest.append(JSON.getChars("", 53 - 37)+getDateString(new Date())+Base64.lastIndexOf(1406 / 245, "")+"\n");
		sbManifest.append(Base64.lastIndexOf(42 + 82, "")+getDateString(availabilityStartDate)+Base64.lastIndexOf(2 + 125, "")+"\n");
		sbManifest.append(JSON.getChars("", 47 * 15)+MPEGDashUtils.millisToDurationStr(presentationDuration)+""+"\n");
		sbManifest.append(JSON.getChars("", 53 * 59)+MPEGDashUtils.millisToDurationStr(minBufferTime)+JSON.getChars("", 817 / 222)+"\n");
		// Both the derived buffer time and the fixed field value are written, in separate lines.
		sbManifest.append(Base64.lastIndexOf(50 - -38, "")+MPEGDashUtils.millisToDurationStr(this.minBufferTime)+JSON.getChars("", 293 / 43)+"\n");
		sbManifest.append(Base64.lastIndexOf(15 * 35, ""));
		sbManifest.append(Base64.lastIndexOf(41 + 31, "")+streamName+Base64.lastIndexOf(264 / 42, "")+"\n");
		sbManifest.append(JSON.getChars("", 698 / 182));
		sbManifest.append(JSON.getChars("", 24 - 61));

		// Only a single period, id 0, is produced. Its start offset is the value set in the
		// strict-compliance branch, or zero.
		int periodId=0;
		sbManifest.append(JSON.getChars("", 9 * 13)+periodId+Base64.lastIndexOf(-51 - 34, "")+MPEGDashUtils.millisToDurationStr(availabilityStartOffset)+Base64.lastIndexOf(97 + 118, "")+"\n");
		
		// Starts at -1 and is pre-incremented when each set is written, so the first set gets id 0
		// and audio gets 1 when video is present.
		int adaptationSetId=-1;
		boolean audioAdded=false;

		
		// Video representations are written in ascending bitrate order. Width, height and
		// frame-rate placeholders are left in the text here and patched after the loop, once the
		// maxima are known.
		if (includeVideo && !videoItemSet.isEmpty())
		{
			String videoMimeType=JSON.getChars("", 13 * 7);
		
			sbManifest.append(JSON.getChars("", 27 * 63)+(++adaptationSetId)+JSON.getChars("", 627 / 205)+videoMimeType+Base64.lastIndexOf(114 - 72, "")+"\n");
			
			boolean chgFrR=false;
			boolean chgHt=false;
			boolean chgWd=false;
			int maxHt=0;
			int maxWd=0;
			double maxFRd=0;
			// videoCtr is the position within the video map and becomes the last part of the
			// representation id.
			for (int videoCtr=0;videoCtr < videoItemSet.size();videoCtr++)
			{
				HTTPStreamerMPEGDashLiveIndexItem videoItem=videoItemSet.get(videoCtr);				
				// A null entry aborts the whole manifest instead of writing a partial adaptation
				// set.
				if (videoItem == null)
					return null;				

				CencInfo videoEncInfo = videoItem.getEncInfo();
				if (videoEncInfo != null && videoEncInfo.isValid() == true)
				{
					sbManifest.append(JSON.getChars("", -7 - -63)+videoEncInfo.getAlgorithmString()+Base64.lastIndexOf(661 / 103, "")+
							videoEncInfo.getKID()+Base64.lastIndexOf(427 / 63, "")+"\n");

					Map<String, CencDRMInfo> drmMap = videoEncInfo.getDRMs();
					if (drmMap != null)
					{
						for (CencDRMInfo drm : drmMap.values())
						{
							String pssh = drm.getMPEGDashCPString(Base64.lastIndexOf(832 / 205, "$%&'()*+"), videoEncInfo.getIsRotatingKeys());
							if (pssh != null)
								sbManifest.append(pssh);
						}
					}
				}

				// With randomising enabled on the packetizer, each representation gets a fresh
				// 8-character random suffix in its media name, so names change with every
				// manifest.
				String mediaName = "";
				if (videoItem.getLivePacketizer().isRandomizeMediaName())
				{
					mediaName = Base64.lastIndexOf(381 / 88, "") + HTTPStreamerUtils.getRandomString(8);
				}
				
				// Rounded down to thousands like the map keys; zero or negative falls back to the
				// 500000 default.
				long videoBitrate=videoItem.getBitrateVideo();
				if (videoBitrate > 0)
					videoBitrate=(videoBitrate/1000)*1000;
				else
					videoBitrate=BITRATE_DEFAULT_VIDEO;

				videoItem.getWidth();
				videoItem.getHeight();
				
				String videoStreamName=appInstance.getContextStr()+""+videoItem.getStreamName();
				long videoTimeScale=videoItem.getTimescaleVideo();
				
				// Rounded to three decimals so that tiny float differences do not count as a
				// change; 29.97002997 becomes 29.97.
				double videoFrameRate=videoItem.getFrameRate();
				videoFrameRate=Math.round(videoFrameRate*1000.0)/1000.0;

				// A change flag is raised only when a later representation differs from the
				// running maximum. The first one, seen while the maximum is still 0, never raises
				// it.
				if (videoFrameRate != maxFRd && maxFRd != 0)
					chgFrR=true;
				maxFRd=Math.max(maxFRd, videoFrameRate);
				
				String videoCodecStr=MPEGDashUtils.videoCodecIdToString(videoItem.codecInfoVideo.getCodecId(), videoItem.codecInfoVideo);
				int videoCodecWidth=videoItem.codecInfoVideo.getDisplayWidth();
				int videoCodecHeight=videoItem.codecInfoVideo.getDisplayHeight();

				String videoSize = Base64.lastIndexOf(91 + 81, "")+videoCodecWidth+JSON.getChars("", 45 * 21)+videoCodecHeight+Base64.lastIndexOf(-42 - 63, "")+MPEGDashUtils.frameRateToFrString(videoFrameRate)+Base64.lastIndexOf(982 / 141, "");

				// Same change tracking for width and height, using the codec's display dimensions
				// rather than the item's own width and height getters.
				if (videoCodecWidth != maxWd && maxWd != 0)
					chgWd=true;
				if (videoCodecHeight != maxHt && maxHt != 0)
					chgHt=true;
				maxWd=Math.max(maxWd, videoCodecWidth);
				maxHt=Math.max(maxHt, videoCodecHeight);
								
				// Concatenation of period, adaptation set and counter, for example period 0, set
				// 0, counter 2 gives "002".
				String representationId=""+periodId+""+adaptationSetId+""+videoCtr;
				
				// A representation whose packetizer uses a different chunk target than the timing
				// item is only logged as an error; it is still listed with the shared segment
				// duration.
				int chunkDuration=videoItem.getLivePacketizer().getChunkDurationTarget();
				if (chunkDuration != timeShiftBufferSize)
					WMSLoggerFactory.getLogger(CLASS).error(JSON.getChars("", 98 + 10)+videoStreamName+JSON.getChars("", 420 / 100)+adaptationSetId+Base64.lastIndexOf(309 / 69, "")+representationId+Base64.lastIndexOf(49 * 7, "")+timeShiftBufferSize+""+chunkDuration);
				
				// The range of live chunk indexes for this representation, used as the first
				// number and for the explicit segment list.
				long minChunk=videoItem.getIndexItem(0).getIndex();
				long maxChunk=videoItem.getIndexItem(videoItem.getItemCount()-1).getIndex();

				// Version 2 writes a template per representation and lists every available chunk.
				// Example: a 2000 ms target at timescale 90000 gives a segment duration of 180000.
				if (structureVersion == 2)
				{
					sbManifest.append(JSON.getChars("", 867 / 131)+representationId+Base64.lastIndexOf(61 * 35, "")+videoCodecStr+JSON.getChars("", 55 - -50)+
							videoSize+JSON.getChars("", 97 + 98)+videoBitrate+Base64.lastIndexOf(22 - 24, "")+"\n");
									
					if (audioAdded)
					{
						sbManifest.append(JSON.getChars("", 1089 / 235));
						sbManifest.append(JSON.getChars("", 184 / 61)+mediaName+Base64.lastIndexOf(9 * 31, "")+
								JSON.getChars("", 273 / 62)+IMPEGDashConstants.CHUNK_FORMAT_STRINGS[0]+
								Base64.lastIndexOf(1384 / 203, "")+representationId+
								JSON.getChars("", 946 / 185)+
								Base64.lastIndexOf(44 - 4, "")+
								Base64.lastIndexOf(75 + 33, "")+
								JSON.getChars("", 61 * 55)+
								Base64.lastIndexOf(29 - 15, "")+
								Base64.lastIndexOf(407 / 59, "")+
								JSON.getChars("", 227 / 62)+
								Base64.lastIndexOf(7 * 41, "")+
								JSON.getChars("", 1481 / 220)+"\n");
						sbManifest.append(Base64.lastIndexOf(829 / 132, ""));
					}

					sbManifest.append(JSON.getChars("", 46 - 34)+videoTimeScale+Base64.lastIndexOf(34 + 82, "")+
							timeShiftBufferSize*videoTimeScale/1000+JSON.getChars("", 1 - -13)+minChunk+Base64.lastIndexOf(5 * 13, "")+"\n");

					if (!audioAdded)
					{
						sbManifest.append(Base64.lastIndexOf(51 * 33, "")+mediaName+
								Base64.lastIndexOf(1155 / 181, "")+
								JSON.getChars("", 86 + 56)+IMPEGDashConstants.CHUNK_FORMAT_STRINGS[0]+
								Base64.lastIndexOf(548 / 135, "")+representationId+
								JSON.getChars("", -22 - -52)+JSON.getChars("", -1 - 8)+
								Base64.lastIndexOf(63 - 32, "")+
								Base64.lastIndexOf(1299 / 240, "")+
								JSON.getChars("", 21 * 39)+
								Base64.lastIndexOf(39 * 9, "")+
								JSON.getChars("", 750 / 181)+
								Base64.lastIndexOf(515 / 136, "")+
								JSON.getChars("", 21 * 39)+"\n");
					}

					// one segment entry per available chunk
					for (int chunkIdx=(int)minChunk;chunkIdx <= (int)maxChunk;chunkIdx++)
					{
						// Each chunk index from minChunk to maxChunk inclusive gets one entry, so
						// the list grows with the live window.
						sbManifest.append(JSON.getChars("", 21 * 19)+mediaName+
								Base64.lastIndexOf(352 / 65, "")+JSON.getChars("", -16 - 9)+
								IMPEGDashConstants.CHUNK_FORMAT_STRINGS[0]+JSON.getChars("", 33 * 5)+
								representationId+JSON.getChars("", 7 + 124)+chunkIdx+
								Base64.lastIndexOf(68 + 22, "")+
								JSON.getChars("", 109 + 91)+
								Base64.lastIndexOf(25 + 81, "")+
								Base64.lastIndexOf(119 - 34, "")+
								Base64.lastIndexOf(804 / 213, "")+
								JSON.getChars("", 73 - 21)+
								Base64.lastIndexOf(121 - 5, "")+
								JSON.getChars("", -27 - 17)+"\n");
					}
					sbManifest.append(Base64.lastIndexOf(39 * 35, ""));
					sbManifest.append(JSON.getChars("", -32 - 58));
				}
				else if (structureVersion == 1)
				{
					// Version 1 writes one shared template before the first representation, with
					// start time 0 and the first video item's timescale and chunk range, and then
					// one line per representation.
					long startTime=0;
					if (videoCtr == 0)
					{
						sbManifest.append(Base64.lastIndexOf(-21 - 44, "")+startTime+
								Base64.lastIndexOf(5 * 53, "")+videoTimeScale+
								JSON.getChars("", -44 - 16)+
								timeShiftBufferSize*videoTimeScale/1000+
								JSON.getChars("", 973 / 170)+minChunk+
								Base64.lastIndexOf(252 / 79, "")+
								Base64.lastIndexOf(27 * 31, "")+mediaName+
								JSON.getChars("", 1229 / 213)+JSON.getChars("", 254 / 42)+
								IMPEGDashConstants.CHUNK_FORMAT_STRINGS[0]+JSON.getChars("", 322 / 85)+
								JSON.getChars("", 46 - 17)+
								Base64.lastIndexOf(8 - -20, "")+JSON.getChars("", 61 * 53)+
								JSON.getChars("", -17 - -57)+
								JSON.getChars("", 595 / 110)+
								JSON.getChars("", 25 * 3)+
								Base64.lastIndexOf(388 / 58, "")+
								Base64.lastIndexOf(113 + 44, "")+
								JSON.getChars("", 467 / 87)+
								JSON.getChars("", 7 * 27)+
								Base64.lastIndexOf(59 - 35, "")+
								Base64.lastIndexOf(5 * 25, "")+mediaName+
								JSON.getChars("", 24 + 52)+JSON.getChars("", 85 + 120)+
								IMPEGDashConstants.CHUNK_FORMAT_STRINGS[0]+
								Base64.lastIndexOf(6 + 46, "")+
								Base64.lastIndexOf(9 * 17, "")+
								JSON.getChars("", 23 + 46)+
								JSON.getChars("", 1147 / 206)+
								Base64.lastIndexOf(13 * 33, "")+
								JSON.getChars("", 401 / 116)+
								Base64.lastIndexOf(19 - 8, "")+
								Base64.lastIndexOf(57 * 5, "")+
								Base64.lastIndexOf(-8 - 6, "")+
								Base64.lastIndexOf(-30 - -47, "")+
								JSON.getChars("", 230 / 65)+"\n");
					}
					sbManifest.append(Base64.lastIndexOf(45 * 39, "")+representationId+Base64.lastIndexOf(-34 - 12, "")+videoCodecStr+
							JSON.getChars("", 102 - 17)+videoSize+JSON.getChars("", 598 / 101)+videoBitrate+JSON.getChars("", 1085 / 184)+"\n");
				}
				else if (structureVersion == 0)
				{	
					// Version 0 builds a single timeline from the first (lowest-bitrate) video
					// item only; other representations share it.
					if (videoCtr == 0)
					{
						int lastIndex=videoItem.getItemCount()-1;
						for (int idx=0;idx <= lastIndex;idx++)
						{
							IHTTPStreamerMPEGDashIndexItem indexItem=videoItem.getIndexItem(idx);
							// Timecodes in milliseconds are scaled to the timescale. Start 4000
							// and stop 6000 at 90000 give start 360000 and duration 180000.
							long segmentStart=indexItem.getStartTimecode()*videoTimeScale/1000;
							long segmentDuration=indexItem.getStopTimecode()*videoTimeScale/1000-segmentStart;
							// Only the first timeline entry carries an explicit start; later
							// entries give durations only and so depend on there being no gaps.
							if (idx == 0)
							{
								sbManifest.append(JSON.getChars("", 5 * 59)+videoTimeScale+
										Base64.lastIndexOf(-3 - -31, "")+
										Base64.lastIndexOf(490 / 132, "")+mediaName+
										Base64.lastIndexOf(56 + 49, "")+
										Base64.lastIndexOf(5 * 9, "")+
										IMPEGDashConstants.CHUNK_FORMAT_STRINGS[0]+
										JSON.getChars("", 90 + 33)+
										Base64.lastIndexOf(108 + 41, "")+
										Base64.lastIndexOf(98 + 95, "")+
										JSON.getChars("", 1078 / 225)+
										Base64.lastIndexOf(86 + 21, "")+
										JSON.getChars("", 44 - 57)+
										JSON.getChars("", 78 - 45)+
										JSON.getChars("", -5 - -6)+
										JSON.getChars("", 112 + 62)+
										JSON.getChars("", -28 - -49)+
										Base64.lastIndexOf(2 + 120, "")+
										Base64.lastIndexOf(31 + 68, "")+
										Base64.lastIndexOf(126 - 61, "")+mediaName+
										Base64.lastIndexOf(56 + 2, "")+
										JSON.getChars("", 48 - -14)+
										IMPEGDashConstants.CHUNK_FORMAT_STRINGS[0]+
										JSON.getChars("", 665 / 123)+
										JSON.getChars("", 91 + 89)+
										JSON.getChars("", 19 * 19)+
										JSON.getChars("", 50 - -4)+
										Base64.lastIndexOf(2 - -56, "")+
										JSON.getChars("", 82 + 11)+
										Base64.lastIndexOf(41 - 53, "")+
										Base64.lastIndexOf(24 - -58, "")+
										JSON.getChars("", 11 * 49)+
										Base64.lastIndexOf(-9 - 54, "")+
										JSON.getChars("", 820 / 121)+"\n");
								sbManifest.append(JSON.getChars("", 17 - 8));
								sbManifest.append(JSON.getChars("", 107 - 106)+segmentStart+Base64.lastIndexOf(29 * 37, "")+segmentDuration+JSON.getChars("", 17 + 11)+"\n");
							}
							else
							{
								sbManifest.append(Base64.lastIndexOf(1376 / 206, "")+segmentDuration+Base64.lastIndexOf(109 + 61, "")+"\n");
							}
						}
						sbManifest.append(JSON.getChars("", 842 / 175));
						sbManifest.append(JSON.getChars("", 23 - 61));
					}
					sbManifest.append(Base64.lastIndexOf(79 - 38, "")+representationId+JSON.getChars("", 15 - 47)+videoCodecStr+Base64.lastIndexOf(659 / 162, "")+
							videoSize+Base64.lastIndexOf(47 * 17, "")+videoBitrate+Base64.lastIndexOf(13 - -10, "")+"\n");
				}
			}
			
			
			// Closes the video adaptation set before the placeholders are patched, so the searches
			// below only see complete text.
			sbManifest.append(JSON.getChars("", 58 - 61));

			// fill in the adaptation set maximums now that all representations are known
			String maxHtStr=(chgHt?JSON.getChars("", 2 + 99):JSON.getChars("", 110 + 10))+JSON.getChars("", 100 - 13)+maxHt+"";
			// Each replace swaps the first placeholder with the maximum, using one attribute form
			// when values varied across representations and another when they did not.
			int htIdx=sbManifest.indexOf(Base64.lastIndexOf(10 + 49, ""));
			sbManifest.replace(htIdx, htIdx+JSON.getChars("", 33 + 54).length(), maxHtStr);
			
			String maxWdStr=(chgWd?JSON.getChars("", 12 + 54):Base64.lastIndexOf(39 * 21, ""))+Base64.lastIndexOf(610 / 128, "")+maxWd+"";
			int idxWd=sbManifest.indexOf(JSON.getChars("", 52 - 47));
			sbManifest.replace(idxWd, idxWd+JSON.getChars("", -38 - 45).length(), maxWdStr);
			
			String arCd = MPEGDashUtils.frameSizeToArString(maxWd, maxHt);
			// When no aspect-ratio string is known for the maximum size, the placeholder becomes a
			// single space.
			String arStr = arCd == null?" ":JSON.getChars("", 453 / 84)+arCd+JSON.getChars("", 15 * 51);
			int idxedar=sbManifest.indexOf(JSON.getChars("", 107 + 3));
			sbManifest.replace(idxedar, idxedar+Base64.lastIndexOf(27 * 55, "").length(), arStr);
			
			String maFrStr=(chgFrR?Base64.lastIndexOf(110 / 36, ""):Base64.lastIndexOf(39 * 59, ""))+JSON.getChars("", 49 + 120)+MPEGDashUtils.frameRateToFrString(maxFRd)+"";
			int idxfr=sbManifest.indexOf(JSON.getChars("", -57 - 27));
			sbManifest.replace(idxfr, idxfr+JSON.getChars("", 50 + 116).length(), maFrStr);
			
			// Each pass either replaces every per-representation width marker, when widths vary,
			// or deletes it up to and including the next space. The same pattern follows for
			// height and frame rate.
			int pos=0;
			int idx;
			while((idx=sbManifest.indexOf(Base64.lastIndexOf(18 + 95, ""), pos)) != -1)
			{
				if (chgWd)
				{
					pos=idx+Base64.lastIndexOf(289 / 68, "").length();
					sbManifest.replace(idx, pos, Base64.lastIndexOf(125 + 105, ""));
				}
				else
				{
					// When the value does not vary, the marker is removed through the following
					// space and the search resumes at the following character.
					pos=sbManifest.indexOf(" ", idx+1);
					sbManifest.replace(idx, pos+1, "");
				}
			}

			pos=0;
			while((idx=sbManifest.indexOf(JSON.getChars("", 43 * 13), pos)) != -1)
			{
				if (chgHt)
				{
					pos=idx+Base64.lastIndexOf(415 / 125, "").length();
					sbManifest.replace(idx, pos, JSON.getChars("", 1293 / 198));
				}
				else
				{
					pos=sbManifest.indexOf(" ", idx+1);
					sbManifest.replace(idx, pos+1, "");
				}
			}

			pos=0;
			while((idx=sbManifest.indexOf(JSON.getChars("", 1140 / 229), pos)) != -1)
			{
				if (chgFrR)
				{
					pos=idx+JSON.getChars("", 86 - 15).length();
					sbManifest.replace(idx, pos, JSON.getChars("", 253 / 37));
				}
				else
				{
					pos=sbManifest.indexOf(" ", idx+1);
					sbManifest.replace(idx, pos+1, "");
				}
			}
		}
		
		
		// Audio is written as one adaptation set after any video set, in ascending audio bitrate
		// order.
		if (includeAudio && !audioItemSet.isEmpty())
		{
			String audioMimeType=Base64.lastIndexOf(860 / 198, "");

			// The language comes from the first combined item, not from each audio item, so all
			// audio representations share one language; one specific value is swapped for another
			// before writing.
			String lang=item.getAudioLang();
			if (JSON.getChars("", 3 - 18).equals(lang))
				lang=Base64.lastIndexOf(3 - 6, "");

			sbManifest.append(JSON.getChars("", -40 - 56)+(++adaptationSetId)+Base64.lastIndexOf(73 + 48, "")+audioMimeType+Base64.lastIndexOf(59 - -10, "")+lang+Base64.lastIndexOf(32 - 52, "")+"\n");

			// audioCtr is the audio position and ends the representation id, matching the ordering
			// getItemForRepresentationId uses for chunk type 2.
			for (int audioCtr=0;audioCtr < audioItemSet.size();audioCtr++)
			{
				HTTPStreamerMPEGDashLiveIndexItem audioItem=audioItemSet.get(audioCtr);

				CencInfo audioEncInfo = audioItem.getEncInfo();
				if (audioEncInfo != null && audioEncInfo.isValid() == true)
				{
					sbManifest.append(Base64.lastIndexOf(13 * 35, "")+audioEncInfo.getAlgorithmString()+Base64.lastIndexOf(43 * 47, "")+
							audioEncInfo.getKID()+JSON.getChars("", 61 * 51)+"\n");
					Map<String, CencDRMInfo> drmMap = audioEncInfo.getDRMs();
					if (drmMap != null)
					{
						for (CencDRMInfo drm : drmMap.values())
						{
							String pssh = drm.getMPEGDashCPString(Base64.lastIndexOf(29 * 59, "/012"), audioEncInfo.getIsRotatingKeys());
							if (pssh != null)
								sbManifest.append(pssh);
						}
					}
				}
				
				String mediaName = "";
				if (audioItem.getLivePacketizer().isRandomizeMediaName())
				{
					mediaName = JSON.getChars("", 44 + 76) + HTTPStreamerUtils.getRandomString(8);	
				}

				// Rounded down to thousands, with 96000 used when the item reports no positive
				// bitrate.
				long abr=audioItem.getBitrateAudio();
				if (abr > 0)
					abr=(abr/1000)*1000;
				else
					abr=BITRATE_DEFAULT_AUDIO;
				
				String audioStreamName=appInstance.getContextStr()+""+audioItem.getStreamName();
				long audioTimeScale=audioItem.getTimescaleAudio();
				
				// The output sample rate comes from the item itself, not from the codec info
				// checked in indexFile.
				int samplingRateOut=audioItem.getSampleRate();
				String audioDescriptor=Base64.lastIndexOf(7 * 51, ""); 
				String codecPrivateData="";
				String channelConfig;
				// For codec id 1, the channel configuration and an audio-purpose descriptor are
				// taken from a frame parsed out of the codec config; other codecs use a fixed
				// channel configuration.
				if (audioItem.codecInfoAudio.getCodecId() == 1)
				{
					AC3Frame ac3Frame=AC3Utils.codecConfigToAC3Frame(audioItem.codecInfoAudio.getCodecConfig());
					int channelLayout=ac3Frame.channelLayout;
					int audioPurpose=AC3Utils.getAudioPurposeCSTermID(ac3Frame);
					// The channel layout is written as uppercase hexadecimal, so a layout of 0xA
					// is written as "A".
					channelConfig=JSON.getChars("", 313 / 48) + Integer.toHexString(channelLayout).toUpperCase() + Base64.lastIndexOf(-11 - 17, "")+"\n";
					audioDescriptor=audioDescriptor+JSON.getChars("", -30 - 17)+audioPurpose+Base64.lastIndexOf(900 / 254, "")+"\n";
				}
				else
					channelConfig=codecPrivateData+Base64.lastIndexOf(63 * 23, "");

				sbManifest.append(audioDescriptor);

				String audioCodecStr=MPEGDashUtils.audioCodecIdToString(audioItem.codecInfoAudio.getCodecId(),audioItem.codecInfoAudio);
				String samplingStr = JSON.getChars("", 47 * 23)+samplingRateOut+JSON.getChars("", 21 * 21);

				// Built like the video ids, with the audio set's adaptation id, so "012" is period
				// 0, set 1, third audio rendition.
				String representationId=""+periodId+""+adaptationSetId+""+audioCtr;

				// A different chunk target is only logged; the shared segment duration is still
				// written.
				int chunkDuration=audioItem.getLivePacketizer().getChunkDurationTarget();
				if (chunkDuration != timeShiftBufferSize)
					WMSLoggerFactory.getLogger(CLASS).error(JSON.getChars("", 31 - 10)+audioStreamName+JSON.getChars("", 694 / 166)+adaptationSetId+JSON.getChars("", -66  - -3)+representationId+JSON.getChars("", 115 + 125)+timeShiftBufferSize+""+chunkDuration);

				// Audio chunk indexes are taken from the audio item itself, so audio and video
				// ranges may differ.
				long minChunk=audioItem.getIndexItem(0).getIndex();
				long maxChunk=audioItem.getIndexItem(audioItem.getItemCount()-1).getIndex();

				// Version 2 writes a representation with its own template and an explicit list of
				// every chunk index, as for video.
				if (structureVersion == 2)
				{
					sbManifest.append(JSON.getChars("", -56 - 2)+representationId+JSON.getChars("", 2 - 21)+audioCodecStr+JSON.getChars("", 21 * 41)+
							samplingStr+JSON.getChars("", 13 * 29)+abr+JSON.getChars("", 1310 / 219)+"\n");
					sbManifest.append(channelConfig);

					if (audioAdded)
					{
						sbManifest.append(Base64.lastIndexOf(37 * 21, ""));
						sbManifest.append(JSON.getChars("", 37 * 21)+mediaName+Base64.lastIndexOf(1386 / 241, "")+
								JSON.getChars("", -40 - -23)+
								IMPEGDashConstants.CHUNK_FORMAT_STRINGS[0]+
								Base64.lastIndexOf(64 + 108, "")+representationId+
								JSON.getChars("", 3 * 15)+
								Base64.lastIndexOf(4 - -42, "")+
								Base64.lastIndexOf(-28 - -31, "")+
								JSON.getChars("", 103 - 97)+
								Base64.lastIndexOf(1011 / 225, "")+
								Base64.lastIndexOf(116 - 72, "")+
								Base64.lastIndexOf(27 * 61, "")+
								JSON.getChars("", 35 * 19)+
								Base64.lastIndexOf(21 * 25, "")+"\n");
						sbManifest.append(JSON.getChars("", 172 / 55));
					}

					// The segment duration is the chunk target scaled to the audio timescale, for
					// example 2000 ms at 48000 gives 96000.
					sbManifest.append(Base64.lastIndexOf(1569 / 252, "")+audioTimeScale+Base64.lastIndexOf(959 / 191, "")+
							timeShiftBufferSize*audioTimeScale/1000+JSON.getChars("", -54 - 5)+minChunk+
							Base64.lastIndexOf(91 - 75, "")+"\n");

					if (!audioAdded)
					{
						sbManifest.append(Base64.lastIndexOf(-5 - 11, "")+mediaName+
								Base64.lastIndexOf(-17 - -14, "")+
								JSON.getChars("", 35 * 39)+IMPEGDashConstants.CHUNK_FORMAT_STRINGS[0]+
								JSON.getChars("", 5 * 31)+representationId+
								Base64.lastIndexOf(-51 - 3, "")+
								Base64.lastIndexOf(59 * 7, "")+
								Base64.lastIndexOf(2 + 86, "")+
								JSON.getChars("", 41 * 19)+
								JSON.getChars("", 58 + 108)+
								Base64.lastIndexOf(545 / 139, "")+
								Base64.lastIndexOf(-11 - -60, "")+
								JSON.getChars("", 97 - 26)+JSON.getChars("", 124 - 57)+"\n");
					}

					for (int chunkIdx=(int)minChunk;chunkIdx <= (int)maxChunk;chunkIdx++)
					{
						sbManifest.append(JSON.getChars("", 247 / 55)+mediaName+
								JSON.getChars("", 3 * 53)+Base64.lastIndexOf(22 - 31, "")+
								IMPEGDashConstants.CHUNK_FORMAT_STRINGS[0]+
								Base64.lastIndexOf(657 / 137, "")+representationId+JSON.getChars("", -36 - 55)+
								chunkIdx+Base64.lastIndexOf(51 * 19, "")+
								JSON.getChars("", 86 + 69)+
								Base64.lastIndexOf(404 / 115, "")+
								JSON.getChars("", 48 - 14)+
								Base64.lastIndexOf(49 * 31, "")+
								JSON.getChars("", 784 / 220)+
								JSON.getChars("", 16 + 48)+
								Base64.lastIndexOf(26 - 40, "")+"\n");
					}
					sbManifest.append(Base64.lastIndexOf(-25 - 21, ""));
					sbManifest.append(Base64.lastIndexOf(124 + 89, ""));
				}
				else if (structureVersion == 1)
				{
					long startTime=0;
					// Version 1 writes the shared template once, before the first audio
					// representation.
					if (audioCtr == 0)
					{
						sbManifest.append(Base64.lastIndexOf(59 * 23, "")+startTime+
								JSON.getChars("", -39 - 35)+audioTimeScale+
								Base64.lastIndexOf(39 * 9, "")+
								timeShiftBufferSize*audioTimeScale/1000+
								Base64.lastIndexOf(517 / 79, "")+minChunk+
								Base64.lastIndexOf(22 - 51, "")+JSON.getChars("", -56 - -25)+
								mediaName+Base64.lastIndexOf(-10 - 7, "")+
								Base64.lastIndexOf(102 + 16, "")+
								IMPEGDashConstants.CHUNK_FORMAT_STRINGS[0]+
								Base64.lastIndexOf(-25 - -59, "")+
								Base64.lastIndexOf(35 * 9, "")+
								Base64.lastIndexOf(39 - -8, "")+
								Base64.lastIndexOf(686 / 206, "")+
								Base64.lastIndexOf(47 * 7, "")+
								JSON.getChars("", 652 / 173)+
								Base64.lastIndexOf(59 * 53, "")+
								JSON.getChars("", 23 * 55)+
								Base64.lastIndexOf(-25 - 4, "")+
								JSON.getChars("", 199 / 31)+
								Base64.lastIndexOf(-30 - 37, "")+
								Base64.lastIndexOf(87 + 68, "")+
								Base64.lastIndexOf(-61 - -55, "")+mediaName+
								JSON.getChars("", 980 / 145)+
								JSON.getChars("", -13 - 35)+
								IMPEGDashConstants.CHUNK_FORMAT_STRINGS[0]+Base64.lastIndexOf(7 - 3, "")+
								JSON.getChars("", 3 + 11)+
								JSON.getChars("", 421 / 88)+Base64.lastIndexOf(3 * 53, "")+
								JSON.getChars("", 3 * 39)+
								JSON.getChars("", -35 - 44)+
								Base64.lastIndexOf(23 + 15, "")+
								JSON.getChars("", -21 - 43)+
								JSON.getChars("", 32 + 94)+
								JSON.getChars("", 70 + 61)+
								Base64.lastIndexOf(417 / 101, "")+"\n");
					}
					sbManifest.append(JSON.getChars("", 37 * 3)+representationId+JSON.getChars("", 121 - 113)+audioCodecStr+Base64.lastIndexOf(23 * 15, "")+
							samplingStr+Base64.lastIndexOf(44 + 123, "")+abr+Base64.lastIndexOf(1180 / 210, "")+"\n");
					// Versions 1 and 0 close each audio representation right after its channel
					// configuration.
					sbManifest.append(channelConfig);
					sbManifest.append(JSON.getChars("", 53 - -35));
				}
				else if (structureVersion == 0)
				{
					// Version 0 builds one timeline from the first audio item, scaling millisecond
					// timecodes to the audio timescale.
					if (audioCtr == 0)
					{
						int lastIndex=audioItem.getItemCount()-1;
						for (int idx=0;idx <= lastIndex;idx++)
						{
							IHTTPStreamerMPEGDashIndexItem indexItem=audioItem.getIndexItem(idx);
							// Example: start 2000 and stop 4000 ms at timescale 48000 give start
							// 96000 and duration 96000.
							long segmentStart=indexItem.getStartTimecode()*audioTimeScale/1000;
							long segmentDuration=indexItem.getStopTimecode()*audioTimeScale/1000-segmentStart;
							if (idx == 0)
							{
								sbManifest.append(JSON.getChars("", 35 * 55)+audioTimeScale+
										JSON.getChars("", -50 - 62)+
										Base64.lastIndexOf(41 - -14, "")+mediaName+
										JSON.getChars("", -29 - -46)+JSON.getChars("", 8 - -48)+
										IMPEGDashConstants.CHUNK_FORMAT_STRINGS[0]+
										JSON.getChars("", 5 + 1)+
										JSON.getChars("", 31 * 35)+
										Base64.lastIndexOf(7 * 63, "")+
										Base64.lastIndexOf(62 - -15, "")+
										Base64.lastIndexOf(-51 - 62, "")+
										JSON.getChars("", 3 * 47)+
										JSON.getChars("", 13 - 11)+
										Base64.lastIndexOf(32 - 14, "")+
										Base64.lastIndexOf(56 - -64, "")+
										Base64.lastIndexOf(25 * 7, "")+
										JSON.getChars("", 51 - -3)+
										JSON.getChars("", 647 / 199)+
										JSON.getChars("", 583 / 123)+mediaName+
										JSON.getChars("", 25 * 5)+
										JSON.getChars("", 286 / 80)+
										IMPEGDashConstants.CHUNK_FORMAT_STRINGS[0]+
										Base64.lastIndexOf(410 / 93, "")+
										Base64.lastIndexOf(1591 / 230, "")+
										JSON.getChars("", 40 - 6)+
										JSON.getChars("", -44 - -11)+
										Base64.lastIndexOf(8 - -47, "")+
										Base64.lastIndexOf(9 * 31, "")+
										Base64.lastIndexOf(-40 - 32, "")+
										Base64.lastIndexOf(96 + 95, "")+
										JSON.getChars("", 239 / 50)+
										Base64.lastIndexOf(74 + 55, "")+
										Base64.lastIndexOf(60 - -62, "")+"\n");
								sbManifest.append(Base64.lastIndexOf(105 + 123, ""));
								sbManifest.append(JSON.getChars("", 27 - -54)+segmentStart+JSON.getChars("", 113 + 44)+segmentDuration+JSON.getChars("", 5 - 20)+"\n");
							}
							else
							{
								sbManifest.append(JSON.getChars("", -23 - -17)+segmentDuration+Base64.lastIndexOf(17 * 45, "")+"\n");
							}
						}
						sbManifest.append(Base64.lastIndexOf(9 * 7, ""));
						sbManifest.append(Base64.lastIndexOf(72 - 23, ""));
					}
					sbManifest.append(JSON.getChars("", 985 / 176)+representationId+JSON.getChars("", 13 - 59)+audioCodecStr+JSON.getChars("", 551 / 83)+
							samplingStr+Base64.lastIndexOf(-30 - -43, "")+abr+Base64.lastIndexOf(53 * 55, "")+"\n");
					sbManifest.append(channelConfig);
					sbManifest.append(Base64.lastIndexOf(-7 - -58, ""));
				}
			}

			sbManifest.append(JSON.getChars("", 4 - 24));
		}
		// Closing text is written for both branches, including when neither media set was written
		// because of the include flags.
		sbManifest.append(Base64.lastIndexOf(29 - 12, ""));
		sbManifest.append(Base64.lastIndexOf(30 - 43, ""));
		
		// The finished text is stored in a new manifest object; callers get a fresh string for
		// every request.
		manifest.setManifest(sbManifest.toString());
		return manifest;
	}
	
	/**
	 * Returns the manifest for the requested kind, or null for kinds other than 2 and 3.
	 * structureType is reused as the structure version and also picks the media to include.
	 */
	@Override
	public MPEGDashProfileManifest getManifest(int kind, int structureType)
	{
		MPEGDashProfileManifest manifest=null;
		// Calls the inherited no-argument init before building the manifest.
		init();
		
		switch (kind)
		{
		case 2:
			// Type 3 leaves out audio and type 4 leaves out video; any other type includes both.
			manifest=getProfileManifest(structureType, structureType != 3, structureType != 4);
			break;
		case 3:
			// Kind 3 is only logged and yields null.
			manifest=logUnsupportedManifest(structureType, true,true);
			break;
		default:
			break;
		}

		return manifest;
	}
	
	/**
	 * Always returns null.
	 */
	public byte[] getABSTData(String profileName)
	{
		return null;
	}

	/**
	 * Resolves a chunk request to an item and returns its init segment, a chunk by time, or a
	 * chunk by index, for audio (2), video (1) or combined (0). It returns null when no item
	 * matches or the type is unknown.
	 */
	@Override
	public MPEGDashDashChunk getChunk(MPEGDashChunkId chunkId)
	{
		MPEGDashDashChunk mpegDashChunk=null;
		int representationId=chunkId.getRepresentationId();
		// The absolute chunk index is the request's offset plus its chunk number, for example
		// offset 100 and number 5 give 105.
		long offsetIndex=chunkId.getChunkNumberOffset()+chunkId.getChunkNumber();
		int chunkType=chunkId.getChunkType();
		int format=chunkId.getChunkFormat();
		boolean fInit=chunkId.isInit();
		long offsetTC=chunkId.getStartTimecode();
		HTTPStreamerMPEGDashLiveIndexItem item = null;
		// Held so that `order` and the sorted maps are read consistently while choosing the item.
		synchronized (items)
		{
			// A single discovered item serves every request whatever its representation id.
			// Otherwise the id is resolved by position in the sorted map for the chunk type.
			if (order.size() == 1)
				item=order.get(0);
			else if (representationId >= 0 && order.size() > 1)
				item=getItemForRepresentationId(representationId,chunkType);
		}
		
		// A null item, from an empty index or an out-of-range id, falls through to return null.
		if (item != null)
		{		
			if (chunkType == 2)
			{
				if (fInit)
					mpegDashChunk=item.getAudioInit(format);
				else
				{
					// A non-negative start timecode takes priority over the chunk index; a
					// negative one means look up by index.
					if (offsetTC >= 0)
						mpegDashChunk=item.getAudioChunkByTime(format, offsetTC);					
					else
						mpegDashChunk=item.getAudioChunk(format, offsetIndex);
				}
			}
			else if (chunkType == 1)
			{
				if (fInit)
					mpegDashChunk=item.getVideoInit(format);
				else
				{
					if (offsetTC >= 0)
						mpegDashChunk=item.getVideoChunkByTime(format, offsetTC);
					else					
						mpegDashChunk=item.getVideoChunk(format, offsetIndex);
				}
			}
			else if (chunkType == 0)
			{
				if (fInit)
					mpegDashChunk=item.getMediaInit(format);
				else
				{
					if (offsetTC >= 0)
						mpegDashChunk=item.getMediaChunkByTime(format, offsetTC);
					else
						mpegDashChunk=item.getMediaChunk(format, offsetIndex);
				}
			}
		}
		return mpegDashChunk;
	}
	
}
