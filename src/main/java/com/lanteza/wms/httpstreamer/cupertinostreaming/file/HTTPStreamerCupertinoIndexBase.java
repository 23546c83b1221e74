/*
 * Abstract base for a per-stream chunk index that turns a file's chunk list into playlist text and
 * serves the chunks named in that playlist. Subclasses append items with addIndexItem and
 * addIndexKeyFrameItem, and implement fillChunk to load a chunk's media. getChunk maps a chunk
 * filename back to its list position and hands that item to fillChunk. getPlaylistStr walks the
 * same list to build the media playlist, and getSubtitlelistStr and getSubtitleChunk group items
 * into caption segments. init(appContext, ...) must run first, because nearly every method uses
 * appContext and most cast it to HTTPStreamerApplicationContextCupertinoStreamer; the no-argument
 * init() then loads timing settings once, when the first playlist is built.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.file;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.TimeUtils;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.CupertinoStreamingRendition;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerAdapterCupertinoStreamer;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerApplicationContextCupertinoStreamer;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunk;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncInfo;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.LiveStreamPacketizerCupertinoUtils;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.media.mp3.model.idtags.ID3Frames;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.timedtext.cea608.ITimedTextProviderCEA608;
import com.lanteza.wms.timedtext.model.TimedTextConversionUtils;
import com.lanteza.wms.timedtext.model.TimedTextRequest;
import com.lanteza.wms.timedtext.webvtt.ITimedTextProviderWebVTT;
import com.lanteza.wms.timedtext.webvtt.TimedTextWebVTT;
import com.lanteza.wms.timedtext.webvtt.TimedTextWebVTTDataSet;
import com.lanteza.wms.util.ModuleUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Holds the shared state of one stream's index: the two item lists, encryption info, codec info,
 * bitrates, play range and caption settings. Subclasses add items and fill chunks; this class
 * renders the text output.
 */
public abstract class HTTPStreamerCupertinoIndexBase implements IHTTPStreamerCupertinoIndex
{
	
	public static final int KEYFRAMEONLY_REQUESTLEN = 1000000;

	/**
	 * Regular chunk items in playback order. A chunk's index in its filename is its position here,
	 * which is why addIndexItem returns size-1.
	 */
	protected List<IHTTPStreamerCupertinoIndexItem> items = new ArrayList<IHTTPStreamerCupertinoIndexItem>();
	/**
	 * Items for the key-frame-only rendition, indexed the same way but independently of items.
	 */
	protected List<IHTTPStreamerCupertinoIndexItem> itemKeyFrames = new ArrayList<IHTTPStreamerCupertinoIndexItem>();
	protected String titleStr = "";

	protected CupertinoEncInfo encInfo = null;
	protected CupertinoEncInfo encKeyFrameInfo = null;

	protected IHTTPStreamerApplicationContext appContext = null;
	protected IApplicationInstance appInstance = null;
	protected String streamExt = null;
	protected String streamName = null;
	protected IMediaStream stream = null;

	protected IHTTPStreamerSession httpStreamerSession = null;
	/**
	 * Target chunk length in milliseconds, divided by 1000 when written into playlists. init() can
	 * override it from properties.
	 */
	protected int chunkDurationTarget = 500;
	/**
	 * Target segment length in milliseconds for the key-frame-only playlist.
	 */
	protected int keyFrameOnlyDurationTarget = 2000;
	/**
	 * True until init() has loaded the timing properties. Cleared afterwards so later playlist
	 * requests skip the lookups.
	 */
	protected boolean init = true;

	protected boolean relativePlaylistItems = true;
	protected boolean relativePlaylistPlaylists = true;

	/**
	 * Default stream mode, used to choose each playlist entry's file extension unless the
	 * rendition is audio-only.
	 */
	protected int streamMode = 1;

	protected int audioBitrate = -1;				// -1 = unknown
	/**
	 * Starts at 10, the same value init sets as the audio codec id and one of the cases
	 * getPlaylistStr maps for audio-only entries.
	 */
	protected int audioCodec = 10;
	protected int videoBitrate = -1;				// -1 = unknown
	protected int keyFrameOnlyBitrate = -1;		// -1 = unknown
	protected double duration = 0;

	protected WMSProperties properties = new WMSProperties();
	protected long playStart   = 0;
	protected long playDuration = -1;
	protected long playSeek = 0;

	protected String vodTranscodeNGRP = null;

	protected boolean reloadMediaList = false;

	protected MediaCodecInfoVideo 	codecInfoVideo = new MediaCodecInfoVideo();
	protected MediaCodecInfoAudio 	codecInfoAudio = new MediaCodecInfoAudio();

	protected TimedTextRequest 		timedTextRequest = new TimedTextRequest();
	protected ITimedTextProviderWebVTT captionProviderWebVTT;
	protected ITimedTextProviderCEA608 captionProviderCEA608;
	
	/**
	 * Number of consecutive index items merged into one caption segment by getSubtitlelistStr and
	 * getSubtitleChunk.
	 */
	protected int numberGroupedCaptionChunks = 25;
	protected boolean useWebVTTForVODCaptions = false;
	protected boolean useWebVTTForLiveCaptions = false;

	protected boolean createKeyFrameOnlyPlaylist = false;

	protected boolean addTSOffset = false;
	
	/**
	 * Implemented by subclasses to load the media for one index item into the chunk. getChunk
	 * calls it after resolving the filename to an item.
	 */
	@Override
	public abstract void fillChunk(IHTTPStreamerCupertinoIndexItem item, LiveStreamPacketizerCupertinoChunk chunk, CupertinoStreamingRendition rendition, long offset, boolean doNotSplitAtRAPs);
	
	/**
	 * Stores the request-specific values, then reads configuration. Each property lookup passes
	 * the field's current value as its fallback, so when several sources define a key, the last
	 * one read wins, and an unset key keeps the field default.
	 */
	@Override
	public void init(IHTTPStreamerApplicationContext appContext, IHTTPStreamerSession httpSession, String uri, String ext, String streamName, long playStart, long playDuration, long playSeek, TimedTextRequest captionRequest, String vodTranscodeNGRP)
	{
		this.appContext = appContext;
		this.appInstance = appContext.getAppInstance();
		this.streamExt = ext;
		this.streamName = streamName;
		this.httpStreamerSession = httpSession;
		this.playStart   = playStart;
		this.playDuration = playDuration;
		this.playSeek = playSeek;
		this.timedTextRequest = captionRequest;
		this.vodTranscodeNGRP = vodTranscodeNGRP;

		// Sets fixed default codec ids on the codec info objects that getCodecsStr and
		// getResolutionStr later read. Subclasses may overwrite them.
		this.codecInfoVideo.setCodecId(7);
		this.codecInfoAudio.setCodecId(10);

		// Three property sources are read: application context, application instance, and the
		// instance's timed-text properties, which apply only to the caption flags.
		WMSProperties wmsAppContextProperties = appContext.getProperties();
		WMSProperties wmsAppInstanceProperties = appInstance.getProperties();
		WMSProperties wmscaptionProps = appContext.getAppInstance().getTimedTextProperties();

		this.relativePlaylistItems = wmsAppContextProperties.getPropertyBoolean(Base64.lastIndexOf(1188 / 238, ""), this.relativePlaylistItems);
		this.relativePlaylistItems = wmsAppInstanceProperties.getPropertyBoolean(JSON.getChars("", 1067 / 226), this.relativePlaylistItems);
		this.relativePlaylistItems = wmsAppContextProperties.getPropertyBoolean(JSON.getChars("", 33 * 41), this.relativePlaylistItems);
		this.relativePlaylistItems = wmsAppInstanceProperties.getPropertyBoolean(JSON.getChars("", 28 - 12), this.relativePlaylistItems);

		this.relativePlaylistPlaylists = wmsAppContextProperties.getPropertyBoolean(JSON.getChars("", 45 - -54), this.relativePlaylistPlaylists);
		this.relativePlaylistPlaylists = wmsAppInstanceProperties.getPropertyBoolean(JSON.getChars("", 33 - -3), this.relativePlaylistPlaylists);
		this.relativePlaylistPlaylists = wmsAppContextProperties.getPropertyBoolean(Base64.lastIndexOf(33 * 51, ""), this.relativePlaylistPlaylists);
		this.relativePlaylistPlaylists = wmsAppInstanceProperties.getPropertyBoolean(Base64.lastIndexOf(-29 - 63, ""), this.relativePlaylistPlaylists);

		this.useWebVTTForVODCaptions = wmsAppContextProperties.getPropertyBoolean(JSON.getChars("", -58 - -61), this.useWebVTTForVODCaptions);
		this.useWebVTTForVODCaptions = wmscaptionProps.getPropertyBoolean(JSON.getChars("", 58 - 41), this.useWebVTTForVODCaptions);

		this.useWebVTTForLiveCaptions = wmsAppContextProperties.getPropertyBoolean(Base64.lastIndexOf(58 + 62, ""), this.useWebVTTForLiveCaptions);
		this.useWebVTTForLiveCaptions = wmscaptionProps.getPropertyBoolean(Base64.lastIndexOf(27 * 57, ""), this.useWebVTTForLiveCaptions);

		// Requires the context to be an HTTPStreamerApplicationContextCupertinoStreamer; any other
		// context type throws ClassCastException here.
		this.createKeyFrameOnlyPlaylist = ((HTTPStreamerApplicationContextCupertinoStreamer)appContext).isCreateKeyFrameOnlyPlaylist();
		
		this.addTSOffset = wmsAppContextProperties.getPropertyBoolean(Base64.lastIndexOf(494 / 99, ""), this.addTSOffset);		
	}

	@Override
	public String getStreamNameByBitrate(long bitrate)
	{
		return getStreamNameByBitrate(bitrate, null, null);
	}

	/**
	 * Ignores all three arguments and always returns the stream name stored by init, so both
	 * overloads give the same result.
	 */
	@Override
	public String getStreamNameByBitrate(long targetBitrate, String streamName, String streamExt)
	{
		return this.streamName;
	}

	/**
	 * Resolves a play alias for this session and splits a stream extension off the result. It
	 * returns null when alias resolution returns null, and getStreamNames then leaves that name
	 * out.
	 */
	protected String adjustStreamName(String name)
	{
		String streamName = "";
		String splitStr = JSON.getChars("", 42 + 104);
		
		streamName = ((ApplicationInstance)appInstance).internalResolvePlayAlias(name, this.httpStreamerSession);
		if (streamName != null)
		{
			String[] splitName = ModuleUtils.decodeStreamExtension(streamName, splitStr);
			streamName = splitName[0];
			String q = splitName[1];
			boolean markerFound = streamName.indexOf(JSON.getChars("", 11 * 19)) >= 0;
			int splitIndex = streamName.indexOf("");
			if (markerFound == false && splitIndex >= 0)
			{
				q = streamName.substring(splitIndex+1);
				streamName = streamName.substring(0, splitIndex);
			}
		}
		return streamName;
	}
	
	@Override
	public void close()
	{
	}

	@Override
	public void open()
	{		
	}
	
	@Override
	public IHTTPStreamerApplicationContext getApplicationContext()
	{
		return appContext;
	}

	@Override
	public List<String> getStreamNamesRaw()
	{
		// Returns a one-element list holding the name as passed to init, without alias resolution.
		List<String> streamNames = new ArrayList<String>();
		streamNames.add(streamName);
		return streamNames;		
	}
	
	@Override
	public List<String> getStreamNames()
	{
		List<String> adjustedStreamNames = new ArrayList<String>();
		
		// Wraps adjustStreamName, so the list is empty when alias resolution fails.
		String adjustedStreamName = adjustStreamName(streamName);
		if (adjustedStreamName != null)
			adjustedStreamNames.add(adjustedStreamName);
		return adjustedStreamNames;
	}

	@Override
	public List<Long> getStreamBitrates()
	{
		List<Long> bitrates = new ArrayList<Long>();
		// Sums the video and audio bitrate fields as the single bitrate for this stream.
		bitrates.add(Long.valueOf(videoBitrate + audioBitrate));			
		return bitrates;
	}
	
	/**
	 * Returns null when the filename gives a negative index or an index past the end of the list
	 * selected by the rendition. Otherwise it builds a chunk carrying that index and lets
	 * fillChunk populate it.
	 */
	@Override
	public LiveStreamPacketizerCupertinoChunk getChunk(String chunkFileName, CupertinoStreamingRendition rendition, long offset, boolean doNotSplitChunk)
	{
		LiveStreamPacketizerCupertinoChunk chunk = null;		
		
		int chunkIndex = (int) LiveStreamPacketizerCupertinoUtils.chunkFilenameToIndex(chunkFileName);
		if (chunkIndex >= 0)
		{
			IHTTPStreamerCupertinoIndexItem chunkIndexItem = null;
			// Key-frame-only renditions index into itemKeyFrames, others into items. The same
			// chunk number can therefore name different items in the two playlists.
			if (rendition.isKeyFrameOnly())
				chunkIndexItem = (chunkIndex<this.itemKeyFrames.size())?this.itemKeyFrames.get(chunkIndex):null;
			else
				chunkIndexItem = (chunkIndex<this.items.size())?this.items.get(chunkIndex):null;

			if (chunkIndexItem != null)
			{
				chunk = new LiveStreamPacketizerCupertinoChunk(chunkIndex);
				fillChunk(chunkIndexItem, chunk, rendition, offset, doNotSplitChunk);
			}
		}
		return chunk;
	}
	
	/**
	 * Loads chunk and caption timing once per index, from the application context, the HTTP
	 * streamer properties and, for the caption grouping, the timed-text properties. Later sources
	 * override earlier ones through the fallback argument.
	 */
	public void init()
	{
		if (init)
		{
			WMSProperties wmsAppContextProperties = appContext.getProperties();
			WMSProperties wmsHttpStreamerProperties = appContext.getAppInstance().getHTTPStreamerProperties();
			WMSProperties wmscaptionProps = appContext.getAppInstance().getTimedTextProperties();

			this.chunkDurationTarget = wmsAppContextProperties.getPropertyInt(JSON.getChars("", 39 * 27), this.chunkDurationTarget);
			this.chunkDurationTarget = wmsHttpStreamerProperties.getPropertyInt(Base64.lastIndexOf(49 - 10, ""), this.chunkDurationTarget);
			this.chunkDurationTarget = wmsAppContextProperties.getPropertyInt(JSON.getChars("", -10 - 51), this.chunkDurationTarget);
			this.chunkDurationTarget = wmsHttpStreamerProperties.getPropertyInt(Base64.lastIndexOf(57 - -14, ""), this.chunkDurationTarget);

			this.keyFrameOnlyDurationTarget = wmsAppContextProperties.getPropertyInt(JSON.getChars("", -13 - 24), this.keyFrameOnlyDurationTarget);
			this.keyFrameOnlyDurationTarget = wmsHttpStreamerProperties.getPropertyInt(JSON.getChars("", 766 / 124), this.keyFrameOnlyDurationTarget);
			
			this.numberGroupedCaptionChunks = wmsAppContextProperties.getPropertyInt(Base64.lastIndexOf(81 - 28, ""), this.numberGroupedCaptionChunks);
			this.numberGroupedCaptionChunks = wmsHttpStreamerProperties.getPropertyInt(Base64.lastIndexOf(139 / 44, ""), this.numberGroupedCaptionChunks);
			this.numberGroupedCaptionChunks = wmscaptionProps.getPropertyInt(Base64.lastIndexOf(37 + 89, ""), this.numberGroupedCaptionChunks);
			
			this.init = false;
		}
	}
	
	
	/**
	 * Builds the key or PlayReady tag for an item's encryption info, or returns null when the item
	 * has no info or its method is not reported in playlists.
	 */
	private final String buildEncryptionKeyTag(IHTTPStreamerCupertinoIndexItem encryptionEncInfo)
	{
		String encryptionKeyTag = null;
		CupertinoEncInfo encInfo = encryptionEncInfo.getEncInfo();
		if (encInfo != null)
		{
			int encMethod = encInfo.getEncMethod();
			if(CupertinoEncInfo.isMethodReportedInPlaylist(encMethod))
			{
	
				if(CupertinoEncInfo.isMethodReportedWithKeyHeader(encMethod))
				{
					String encURL = encInfo.getEncUrl();
					// A key-header method without a URL returns null at once, so the PlayReady
					// branch below is never reached for that item.
					if(encURL == null)
						return encryptionKeyTag;
					
					String extraAttributesStr = "";
					
					// Optional attributes are appended only when present, and the IV bytes are
					// written as a hex string.
					byte[] encIVBytes = encInfo.getEncIVBytes();
					if (encIVBytes!=null)
						extraAttributesStr += JSON.getChars("", 62 + 100) + BufferUtils.encodeHexString(encIVBytes);
					
					if (encInfo.getEncKeyFormat() != null)
						extraAttributesStr += JSON.getChars("", 1346 / 252) + encInfo.getEncKeyFormat()+"";
					
					if (encInfo.getEncKeyFormatVersion() != null)
						extraAttributesStr += JSON.getChars("", 850 / 176) + encInfo.getEncKeyFormatVersion()+"";
												
					encryptionKeyTag = JSON.getChars("", -25 - -6).replace("", CupertinoEncInfo.encMethodToString(encInfo.getEncMethod())) + extraAttributesStr + "\n";

					String urlInsert = "";
					if(encURL.indexOf("") >= 0)
						urlInsert = "";

					encryptionKeyTag = encryptionKeyTag.replace(Base64.lastIndexOf(21 - -35, ""), encURL + urlInsert + Base64.lastIndexOf(809 / 117, "") + "" + JSON.getChars("", 55 * 23));
				}
		
				// A method reported both ways gets a PlayReady tag, which replaces the key-header
				// tag built above, but only when a PlayReady header exists.
				if(CupertinoEncInfo.isMethodReportedWithPlayReadyHeader(encMethod))
				{
			
					String encPlayReadyHeader = encInfo.getEncPlayReadyHeader();
			
					if(encPlayReadyHeader != null)
					{
						String extraAttributesStr = "";
						
						byte[] encIVBytes = encInfo.getEncIVBytes();
						if (encIVBytes!=null)
							extraAttributesStr += JSON.getChars("", 57 * 39) + BufferUtils.encodeHexString(encIVBytes) + "\n";
										
						encryptionKeyTag = extraAttributesStr + JSON.getChars("", -21 - -17).replace("", encPlayReadyHeader) + "\n";
					}
				}	
			}
		}		
		return encryptionKeyTag;		
	}


	/**
	 * Builds the media playlist for the rendition in two passes over the same item list. The first
	 * pass finds the target duration, which must appear in the header before any entry. The second
	 * writes the encryption tags, durations and URIs of the entries.
	 */
	@Override
	public String getPlaylistStr(CupertinoStreamingRendition rendition)
	{
		boolean keyFrameOnly = rendition.isKeyFrameOnly();
		
		// Loads the timing targets before they are read below.
		init();

		StringBuffer sb = new StringBuffer();
		int extXVersion = ((HTTPStreamerApplicationContextCupertinoStreamer)appContext).getExtXVersion();
		((HTTPStreamerApplicationContextCupertinoStreamer)appContext).getCodecStringFormatId();
		boolean floatingPointDurations = ((HTTPStreamerApplicationContextCupertinoStreamer)appContext).isFloatingPointDurations();
		boolean packetizeAllStreamsAsTS = ((HTTPStreamerApplicationContextCupertinoStreamer)appContext).isPacketizeAllStreamsAsTS();
		int recPlaylistAllowCaching = ((HTTPStreamerApplicationContextCupertinoStreamer)appContext).getVODPlaylistAllowCaching();
		String recPlaylistType = ((HTTPStreamerApplicationContextCupertinoStreamer)appContext).getVODPlaylistType();
		
		sb.append(JSON.getChars("", 15 * 55));
		if (extXVersion>0)
			sb.append(Base64.lastIndexOf(72 - 41, "").replace("", extXVersion+"")+"\n");	
				
		// Target duration is the longest chunk duration, at least the configured target
		long duration = 10L;		
		String durationStr = "";

		List<IHTTPStreamerCupertinoIndexItem> cupertinoItems = null;
		if(keyFrameOnly)			
		{
			cupertinoItems = itemKeyFrames;
			// Integer division truncates before rounding: a keyFrameOnlyDurationTarget of 2000
			// gives "2", and the default chunkDurationTarget of 500 gives "0". The target then
			// grows from that value in the loop.
			durationStr = ""+Math.round(keyFrameOnlyDurationTarget / 1000);
		}
		else
		{
			cupertinoItems = items;
			durationStr = ""+Math.round(chunkDurationTarget / 1000);
		}
		try
		{
			duration = Long.parseLong(durationStr);
		}
		catch(Exception e){}

		long totalTime = 0;
		Iterator<IHTTPStreamerCupertinoIndexItem> itemsIter = cupertinoItems.iterator();
		// Durations are measured from the first item's start timecode, so a list that does not
		// start at zero still gets correct segment lengths.
		if (cupertinoItems.size()>0)
			totalTime = cupertinoItems.get(0).getStartTimecode();
		
		while(itemsIter.hasNext())
		{
			IHTTPStreamerCupertinoIndexItem tmpItem = itemsIter.next();
			// Each duration runs from the running total to the item's stop timecode. In
			// whole-second mode the total advances by the rounded seconds, which carries rounding
			// error into the next item. Example: stops at 2400 and 4800 give 2s (total 2000), then
			// 2800 ms rounds to 3s.
			int durationTmp = (int)(tmpItem.getStopTimecode() - totalTime);
			// Floating-point mode uses ceil here, so 2.4s counts as 3s for the target even though
			// the entry itself is written as 2.4.
			int durationTmpSec = (int) ((floatingPointDurations)?Math.ceil(durationTmp/1000.0):Math.round(durationTmp/1000.0));
			
			// Segments that round to zero or less count as 1 second, in both the target and the
			// entries.
			if (durationTmpSec <= 0)
				durationTmpSec = 1;
			if (durationTmpSec > duration)
				duration = durationTmpSec;
			
			totalTime += (floatingPointDurations?durationTmp:(durationTmpSec*1000));
		}

		long mediaSequenceIndex = 0;
		
		// Positive, negative and zero settings give three outcomes: one tag value for positive,
		// another for negative, and no caching tag at all for zero.
		if (recPlaylistAllowCaching != 0)
			sb.append(JSON.getChars("", 207 / 35)+((recPlaylistAllowCaching>0)?Base64.lastIndexOf(29 * 35, ""):JSON.getChars("", 59 * 61))+"\n");
		
		if (recPlaylistType != null)
			sb.append(JSON.getChars("", -41 - 17)+recPlaylistType+"\n");
		
		sb.append(""+JSON.getChars("", 34 + 25)+duration+""+"\n");
		sb.append(Base64.lastIndexOf(39 + 16, "")+mediaSequenceIndex+"\n");

		if(keyFrameOnly)
			sb.append(Base64.lastIndexOf(29 * 59, ""));
		// Despite its name, this holds the last encryption tag written. A tag is emitted only when
		// it differs from the previous one, so runs of items with the same key share one tag.
		String lastEncURL = "";
		String chunkPart = JSON.getChars("", 31 * 61);
		
		// Second pass: the iterator and running total are reset so durations are recomputed
		// exactly as in the first pass.
		itemsIter = cupertinoItems.iterator();
		if (cupertinoItems.size()>0)
			totalTime = cupertinoItems.get(0).getStartTimecode();
		
		while(itemsIter.hasNext())
		{
			IHTTPStreamerCupertinoIndexItem tmpItem = itemsIter.next();
			String encTag = buildEncryptionKeyTag(tmpItem);
			if(encTag != null && !encTag.equals(lastEncURL))
			{
				sb.append(encTag);
				lastEncURL = encTag;
			}								
			
			String durationStr2 = "";
			if (floatingPointDurations)
			{
				long chunkTimeMS = tmpItem.getStopTimecode()-totalTime;
				durationStr2 = chunkTimeMS/1000.0 + "";
				totalTime += chunkTimeMS;
			}
			else
			{
				int durationTmp2 = (int) Math.round((tmpItem.getStopTimecode() - totalTime)/1000.0);
		
				if (durationTmp2 <= 0)
					durationTmp2 = 1;
				totalTime += (durationTmp2 * 1000);
				durationStr2 = durationTmp2 + "";
			}

			String itemHttpPath = null;
			if (relativePlaylistItems)
				itemHttpPath = JSON.getChars("", 94 - 46);
			else
				itemHttpPath = JSON.getChars("", 1127 / 203);

			int streamExtId = this.streamMode;
			// Audio-only renditions pick an extension id from the audio codec: codec 1 maps to 4,
			// 2 to 2 and 10 to 3, and any other codec keeps streamMode. packetizeAllStreamsAsTS
			// forces 1 regardless of the codec.
			if (rendition.isAudioOnly())
			{
				switch (audioCodec)
				{
					case 1:
						streamExtId = 4;
						break;
					case 2:
						streamExtId = 2;
						break;
					case 10:
						streamExtId = 3;
						break;
				}
				if (packetizeAllStreamsAsTS)
					streamExtId = 1;
			}

			sb.append(Base64.lastIndexOf(5 * 17, "")+durationStr2+""+titleStr+"\n");
			if(keyFrameOnly)
				sb.append(Base64.lastIndexOf(-66 - 2, "")+titleStr+"\n");
			// The URI comes from a template whose placeholders receive the chunk name part, the
			// running sequence index and the extension. Because mediaSequenceIndex starts at 0 and
			// increments per entry, it matches the list position that getChunk resolves.
			sb.append(itemHttpPath.replace(JSON.getChars("", 121 + 27), "".replace(JSON.getChars("", 407 / 70), chunkPart).replace(Base64.lastIndexOf(53 - -60, ""), mediaSequenceIndex + "")).replace(Base64.lastIndexOf(7 - 4, ""), LiveStreamPacketizerCupertinoUtils.streamModeToFileExtension(streamExtId))+"\n");
			mediaSequenceIndex++;
		}

		sb.append(JSON.getChars("", 790 / 185));
		
		return sb.toString();
	}

	/**
	 * Appends to the regular list and returns the new item's index, which becomes its chunk number
	 * in the playlist.
	 */
	@Override
	public int addIndexItem(IHTTPStreamerCupertinoIndexItem item)
	{
		items.add(item);
		return items.size() -1;
	}
	
	/**
	 * Key-frame-only counterpart of addIndexItem, numbering within itemKeyFrames.
	 */
	@Override
	public int addIndexKeyFrameItem(IHTTPStreamerCupertinoIndexItem item)
	{
		this.itemKeyFrames.add(item);
		return this.itemKeyFrames.size() - 1;
	}

	@Override
	public int getIndexCount()
	{
		return items.size();
	}
	
	@Override
	public int getIndexKeyFrameCount()
	{
		return this.itemKeyFrames.size();
	}
	
	/**
	 * Only the upper bound is checked, so callers must pass a non-negative index; a negative one
	 * makes ArrayList.get throw.
	 */
	@Override
	public IHTTPStreamerCupertinoIndexItem getIndexItem(int index)
	{
		if(index < items.size())
			return items.get(index);
		return null;
	}

	@Override
	public IHTTPStreamerCupertinoIndexItem getIndexKeyFrameItem(int index)
	{
		if (index < this.itemKeyFrames.size())
			return this.itemKeyFrames.get(index);
		return null;
	}

	@Override
	public String getTitleStr()
	{
		return titleStr;
	}

	@Override
	public void setTitleStr(String titleStr)
	{
		this.titleStr = titleStr;
	}
	
	@Override
	public boolean isDoEncryption()
	{
		// Encryption is on exactly when encryption info has been set for regular chunks.
		return encInfo != null;
	}
	
	@Override
	public boolean isDoKeyFrameEncryption()
	{
		return encKeyFrameInfo != null;
	}
	
	@Override
	public CupertinoEncInfo getEncInfo()
	{
		return encInfo;
	}
	
	@Override
	public CupertinoEncInfo getEncKeyFrameInfo()
	{
		return encKeyFrameInfo;
	}
	
	@Override
	public String getEncURL()
	{
		return (encInfo==null)?null:encInfo.getEncUrl();
	}
	
	@Override
	public String getEncKeyFrameURL()
	{
		return (encKeyFrameInfo==null)?null:encKeyFrameInfo.getEncUrl();
	}

	@Override
	public IHTTPStreamerSession getHttpStreamerSession()
	{
		return httpStreamerSession;
	}

	@Override
	public String getStreamName()
	{
		return this.streamName;
	}

	@Override
	public int getStreamMode()
	{
		return this.streamMode;
	}

	@Override
	public void setStreamMode(int streamMode)
	{
		this.streamMode = streamMode;
	}

	@Override
	public int getAudioBitrate()
	{
		return this.audioBitrate;	
	}

	@Override
	public int getID3Bitrate(CupertinoStreamingRendition curRendition)
	{
		// Always returns 0 here.
		return 0;
	}

	@Override
	public void setAudioBitrate(int audioBitrate)
	{
		this.audioBitrate = audioBitrate;
	}

	@Override
	public int getVideoBitrate()
	{
		return this.videoBitrate;
	}

	@Override
	public void setVideoBitrate(int videoBitrate)
	{
		this.videoBitrate = videoBitrate;
	}

	@Override
	public int getAudioCodec()
	{
		return this.audioCodec;
	}

	@Override
	public void setAudioCodec(int audioCodec)
	{
		this.audioCodec = audioCodec;
	}

	@Override
	public ID3Frames getID3FramesHeader()
	{
		// Always returns null here; the same holds for the other three ID3 frame getters below.
		return null;
	}
	@Override
	public ID3Frames getID3FramesFooter()
	{
		return null;
	}

	@Override
	public ID3Frames getID3FramesHeaderAudio()
	{
		return null;
	}
	@Override
	public ID3Frames getID3FramesFooterAudio()
	{
		return null;
	}
	
	@Override
	public MediaCodecInfoVideo getCodecInfoVideo()
	{
		return codecInfoVideo;
	}
	
	@Override
	public MediaCodecInfoAudio getCodecInfoAudio()
	{
		return codecInfoAudio;
	}
	
	/**
	 * Joins the video and audio codec strings when both exist. If only one exists it is returned
	 * alone, and the result is null when neither does.
	 */
	@Override
	public String getCodecsStr(int codecStringFormatId)
	{
		String codecsStr = null;
		String codecsVideoStr = null;
		String codecsAudioStr = null;
		codecsAudioStr = LiveStreamPacketizerCupertinoUtils.codecInfoAudioToCodecsStr(codecInfoAudio, codecStringFormatId);
		codecsVideoStr = LiveStreamPacketizerCupertinoUtils.codecInfoVideoToCodecsStr(codecInfoVideo, codecStringFormatId);
		
		if (codecsVideoStr != null && codecsAudioStr != null)
			codecsStr = codecsVideoStr + "" + codecsAudioStr;
		else if (codecsVideoStr != null)
			codecsStr = codecsVideoStr;
		else if (codecsAudioStr != null)
			codecsStr = codecsAudioStr;
		return codecsStr;
	}
	
	@Override
	public String getCodecsAudioStr(int codecStringFormatId)
	{
		return LiveStreamPacketizerCupertinoUtils.codecInfoAudioToCodecsStr(codecInfoAudio, codecStringFormatId);
	}

	@Override
	public String getCodecsVideoStr(int codecStringFormatId)
	{
		return LiveStreamPacketizerCupertinoUtils.codecInfoVideoToCodecsStr(codecInfoVideo, codecStringFormatId);
	}
	
	@Override
	public String getResolutionStr()
	{
		return buildResolution(this.codecInfoVideo);
	}
	
	/**
	 * Returns null unless both the display width and height are positive, so an unset size adds no
	 * resolution.
	 */
	private final String buildResolution (MediaCodecInfoVideo codecInfoVideo)
	{
		String resolutionStr = null;
		if (codecInfoVideo != null)
		{
			int videoWidth = codecInfoVideo.getDisplayWidth();
			int videoHeight = codecInfoVideo.getDisplayHeight();
			if (videoWidth > 0 && videoHeight > 0)
				resolutionStr = videoWidth + "" + videoHeight;
		}
		return resolutionStr;
	}

	@Override
	public double getDuration()
	{
		return this.duration;
	}

	@Override
	public void setDuration(double duration)
	{
		this.duration = duration;
	}

	@Override
	public WMSProperties getProperties()
	{
		return properties;
	}
	
	@Override
	public long getPlayStart()
	{
		return playStart;
	}
	
	@Override
	public void setPlayStart(long playStart)
	{
		this.playStart = playStart;
	}	
	
	@Override
	public long getPlayDuration()
	{
		return playDuration;
	}
	
	@Override
	public void setPlayDuration(long playDuration)
	{
		this.playDuration = playDuration;
	}

	@Override
	public TimedTextRequest getCaptionRequest()
	{
		return timedTextRequest;
	}

	@Override
	public void setCaptionRequest(TimedTextRequest captionRequest)
	{
		this.timedTextRequest = captionRequest;
	}
	
	@Override
	public void setWebVTTCaptionProvider(ITimedTextProviderWebVTT captionProvider)
	{
		this.captionProviderWebVTT = captionProvider;
	}
	
	@Override
	public ITimedTextProviderWebVTT getWebVTTCaptionProvider()
	{
		return this.captionProviderWebVTT;
	}	
	
	@Override
	public void setCEA608CaptionProvider(ITimedTextProviderCEA608 captionProviderCEA608)
	{
		this.captionProviderCEA608 = captionProviderCEA608;
	}	

	@Override
	public ITimedTextProviderCEA608 getCEA608CaptionProvider()
	{
		return this.captionProviderCEA608;
	}	

	@Override
	public String getVODTranscodeNGRP()
	{
		return vodTranscodeNGRP;
	}
	
	@Override
	public void setVODTranscodeNGRP(String vodTranscodeRendition)
	{
		this.vodTranscodeNGRP = vodTranscodeRendition;
	}

	/**
	 * Builds the caption playlist by grouping every numberGroupedCaptionChunks index items into
	 * one segment. The body is written first, because the target duration is known only after all
	 * groups are measured, and the header is then put in front of it.
	 */
	@Override
	public String getSubtitlelistStr(String streamName, HTTPStreamerAdapterCupertinoStreamer.RequestInfo reqInfo)
	{
		init();
		
		// Initial target in seconds: with the defaults, 25 * 500 = 12500, and integer division by
		// 1000 gives 12. Each group's rounded length can raise it.
		String duration = Math.round(this.numberGroupedCaptionChunks * this.chunkDurationTarget / 1000) + "";
		int extXVersion = ((HTTPStreamerApplicationContextCupertinoStreamer)appContext).getExtXVersion();
		boolean floatingPointDurations = ((HTTPStreamerApplicationContextCupertinoStreamer)appContext).isFloatingPointDurations();

		long durationMS = 250;
		try
		{
			durationMS = Long.parseLong(duration);
		}
		catch(Exception e){}
	    
	    String captionStreamName = ((HTTPStreamerApplicationContextCupertinoStreamer)appContext).getSubtitleChunkListName() + "" + "" + streamName;

	    // Target duration grows to the longest caption chunk group
		long totalTime = 0;
		long actualTime = 0;
		
		boolean keyframeOnly = reqInfo.rendition.isKeyFrameOnly();
		@SuppressWarnings("unused")
		int totalChunks = 0;

		int indexItemCount = 0;
		// The count follows the rendition, but the timecodes below are always read from items.
		if (keyframeOnly)
			indexItemCount = itemKeyFrames.size();
		else
			indexItemCount = items.size();
		
		StringBuffer sb = new StringBuffer();
		
		int totalChunkGroups = 0;
		// With no items, only a warning is logged and the playlist has a header but no entries.
		if (indexItemCount<=0)
			WMSLoggerFactory.getLogger(HTTPStreamerCupertinoIndexBase.class).warn(JSON.getChars("", 7 - -13)+this.streamName+Base64.lastIndexOf(733 / 124, ""));
		else
		{
			totalTime = items.get(0).getStartTimecode();
			// Ceiling division: 60 items in groups of 25 give (60 + 24) / 25 = 3 groups, starting
			// at items 0, 25 and 50.
			totalChunkGroups = (indexItemCount + this.numberGroupedCaptionChunks - 1) / this.numberGroupedCaptionChunks;
		}
		int chunkIdx = 0;
		for(int i=0; i<totalChunkGroups; i++)
		{
			int chunkStart = chunkIdx;
			// The last group is cut at the final item. For 60 items the ends are 24, 49 and 59.
			int chunkEnd = Math.min(indexItemCount-1, chunkIdx+this.numberGroupedCaptionChunks-1);
			actualTime = items.get(chunkEnd).getStopTimecode() - totalTime;
			int actualTimeSec = (int) Math.round(actualTime/1000.0);
			// The unclamped rounded length is compared here, so a group rounding to 0 does not
			// raise the target even though its entry is written as 1.
			durationMS = Math.max(durationMS, actualTimeSec);
		    
		    String durationStr = "";
			if (floatingPointDurations)
			{
				durationStr = actualTime/1000.0 + "";
				totalTime += actualTime;
			}
			else
			{
				if (actualTimeSec <= 0)
					actualTimeSec = 1;
				totalTime += (actualTimeSec * 1000);
				durationStr = actualTimeSec + "";
			}
		    
			String languageAttrStr = "";
			if (reqInfo.languageStr != null)
				languageAttrStr = Base64.lastIndexOf(53 * 17, "")+reqInfo.languageStr;

			String xTitleStr = "";
			if (reqInfo.titleStr != null)
			{
				try
				{
					// The title is Base64-encoded into an attribute. If encoding throws, for
					// example on an unsupported charset, the title attribute is left empty rather
					// than failing the playlist.
					xTitleStr = Base64.encodeBytes(reqInfo.titleStr.getBytes(Base64.lastIndexOf(28 - 22, "")), 8).replace("", "").replace("", "");
					xTitleStr = JSON.getChars("", 712 / 149)+xTitleStr;
				}
				catch(Exception e)
				{
					xTitleStr = "";
				}
			}

			String itemHttpPath = "";
			if (relativePlaylistItems)
				itemHttpPath = Base64.lastIndexOf(34 - 6, "");
			else
				itemHttpPath = Base64.lastIndexOf(37 * 41, "");

			sb.append(JSON.getChars("", 441 / 110) + durationStr + ""+titleStr+"\n");
			// The URI template receives the caption stream name, the group's first item index, the
			// language attribute and the encoded title. getSubtitleChunk resolves that first index
			// back to the group.
			sb.append(itemHttpPath.replace(JSON.getChars("", -37 - -27), "".replace(JSON.getChars("", 1 - 15), captionStreamName).replace(Base64.lastIndexOf(73 + 15, ""), chunkStart + "")).replace(Base64.lastIndexOf(90 - 9, ""), "").replace(Base64.lastIndexOf(-32 - -54, ""), languageAttrStr).replace(JSON.getChars("", 24 - 4), xTitleStr) +"\n");
			
			// Advances to the next group's first item, capped at the last index. The loop count,
			// not this cap, ends the iteration.
			chunkIdx = Math.min(indexItemCount-1, chunkIdx+this.numberGroupedCaptionChunks);
		}
		
		StringBuffer sbTmp = new StringBuffer();
		
	    sbTmp.append(JSON.getChars("", 662 / 149));
	    if (extXVersion>0)
	    	sbTmp.append(JSON.getChars("", -42 - -17).replace("", extXVersion+"")+"\n");
	    sbTmp.append(Base64.lastIndexOf(-38 - -18, "") + durationMS + "" + "\n");
	    sbTmp.append(JSON.getChars("", 52 + 121));
	    
	    sbTmp.append(sb);
	    
	    sbTmp.append(Base64.lastIndexOf(24 + 16, ""));
	    
	    return sbTmp.toString();
	}

	/**
	 * Returns one caption segment: a header line carrying a timestamp offset, then the WebVTT cues
	 * that lie between the group's first item start and last item stop.
	 */
	@Override
	public String getSubtitleChunk(String chunkFileName, String captionStreamName, boolean keyframeOnly)
	{
		String chunkStr = "";
		
		int indexStart = (int) LiveStreamPacketizerCupertinoUtils.chunkFilenameToIndex(chunkFileName);
		
		if (indexStart>=0)
		{
			int indexCount = items.size();
			// Mirrors the grouping in getSubtitlelistStr: the group covers the named index and the
			// next numberGroupedCaptionChunks-1 items, cut at the end of the list.
			int indexEnd = Math.min(indexStart+this.numberGroupedCaptionChunks-1, indexCount-1);
			
			IHTTPStreamerCupertinoIndexItem chunkStartIndexItem = (indexStart<indexCount)?items.get(indexStart):null;

			// An index at or past the end of the list yields an empty string instead of a header.
			if (chunkStartIndexItem != null)
			{
				IHTTPStreamerCupertinoIndexItem chunkEndIndexItem = (indexEnd<indexCount)?items.get(indexEnd):null;
		
				if (chunkEndIndexItem != null)
				{
					long chunkStart = chunkStartIndexItem.getStartTimecode();
					long chunkEnd = chunkEndIndexItem.getStopTimecode();
					
					long offset = 0;
					// The offset written into the header is 900000 when addTSOffset is set and 0
					// otherwise.
					if (addTSOffset)
						offset = 900000; 
					chunkStr += String.format(JSON.getChars("", -6 - 44), Long.valueOf(offset))+"\n";
					
					ITimedTextProviderWebVTT captionProviderWebVTT = getWebVTTCaptionProvider();
					// Without a WebVTT provider or a caption request, the segment holds only its
					// header line.
					if (captionProviderWebVTT != null && timedTextRequest != null)
					{
						TimedTextWebVTTDataSet webVTTDataSet = captionProviderWebVTT.getTimedTextWebVTT(captionStreamName, chunkStart, chunkEnd);
						if (webVTTDataSet != null && !webVTTDataSet.isEmpty())
						{
							// Each cue is formatted on its own, and cues that format to null are
							// skipped.
							for (TimedTextWebVTT captionItem : webVTTDataSet.getTimedTextMap().values())
							{
								String webvttText = TimedTextConversionUtils.formatWebVTTCaption(captionItem);
								if (webvttText != null)
								{
									chunkStr += webvttText;
								}
							}
						}
					}
				}
			}
		}	    
		return chunkStr;
	}

	/**
	 * Formats a millisecond value with TimeUtils.formatMilliseconds.
	 */
	public String formatCaptionTime(long ms)
	{
		return TimeUtils.formatMilliseconds(ms);
	}

	@Override
	public boolean isReloadMediaList()
	{
		return reloadMediaList;
	}

	@Override
	public boolean isUseWebVTTForVODCaptions() {
		return useWebVTTForVODCaptions;
	}

	
	@Override
	public void setUseWebVTTForVODCaptions(boolean useWebVTTForVODCaptions)
	{
		this.useWebVTTForVODCaptions = useWebVTTForVODCaptions;
	}

	/**
	 * Reads and writes the live-caption flag that init(appContext, ...) loads from properties.
	 */
	public boolean isUseWebVTTForLiveCaptions() {
		return useWebVTTForLiveCaptions;
	}

	public void setUseWebVTTForLiveCaptions(boolean useWebVTTForLiveCaptions)
	{
		this.useWebVTTForLiveCaptions = useWebVTTForLiveCaptions;
	}
	
	@Override
	public boolean isCreateKeyFrameOnlyPlaylist()
	{
		return this.createKeyFrameOnlyPlaylist;
	}

	@Override
	public int getKeyFrameOnlyBitrate() {
		return keyFrameOnlyBitrate;
	}

	@Override
	public void setKeyFrameOnlyBitrate(int keyFrameOnlyBitrate) {
		this.keyFrameOnlyBitrate = keyFrameOnlyBitrate;
	}
	
	/**
	 * Seek position stored by init and returned unchanged; this class never reads it.
	 */
	@Override
	public long getPlaySeek()
	{
		return playSeek;
	}
	
	@Override
	public void setPlaySeek(long playSeek)
	{
		this.playSeek = playSeek;
	}

}
