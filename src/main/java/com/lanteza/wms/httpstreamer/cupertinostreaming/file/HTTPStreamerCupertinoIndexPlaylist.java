/*
 * Builds an HLS-style master playlist from a parsed media list. indexFile walks the renditions of
 * the list's first segment and sorts them. Forced caption renditions become CaptionNode entries.
 * Every other rendition becomes a PlaylistNode, kept both in media-list order and in a map keyed
 * by bitrate, language and title. The stream-name, bitrate and per-index queries and
 * getPlaylistStr read only that shared state, so indexFile must run first; indexFile only appends,
 * and nothing in this class clears the collections. getPlaylistStr combines each node with
 * settings from the Cupertino application context and with per-node property overrides, then
 * writes one or more tag lines for each node.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.file;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.CupertinoStreamingRendition;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerApplicationContextCupertinoStreamer;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertino;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunk;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.LiveStreamPacketizerCupertinoUtils;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.medialist.MediaList;
import com.lanteza.wms.medialist.MediaListRendition;
import com.lanteza.wms.medialist.MediaListSegment;
import com.lanteza.wms.timedtext.model.TimedTextLanguageUtils;
import com.lanteza.wms.util.MediaListUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class HTTPStreamerCupertinoIndexPlaylist extends HTTPStreamerCupertinoIndexBase
{
	/**
	 * Used for most warnings here; the caption-language warnings in indexFile log under
	 * LiveStreamPacketizerCupertino instead.
	 */
	private static final Class<HTTPStreamerCupertinoIndexPlaylist> loggerClass = HTTPStreamerCupertinoIndexPlaylist.class;
	
	public static final String SMIL_TAGS_TAG = "";
	public static final String SMIL_TAGS_TYPE = "";
	public static final String SMIL_TAGS_URI = "";
	public static final String SMIL_TAGS_GROUP_ID= "";
	public static final String SMIL_TAGS_LANGUAGE= "";
	public static final String SMIL_TAGS_ASSOC_LANGUAGE= "";
	public static final String SMIL_TAGS_NAME = "";
	public static final String SMIL_TAGS_DEFAULT = "";
	public static final String SMIL_TAGS_AUTOSELECT = "";
	public static final String SMIL_TAGS_FORCED = "";
	public static final String SMIL_TAGS_INSTREAM_ID = "";
	public static final String SMIL_TAGS_CHARACTERISTICS = "";
	public static final String SMIL_TAGS_DOMAIN = "";
	public static final String SMIL_TAGS_BANDWIDTH = "";
	public static final String SMIL_TAGS_CODECS = "";
	public static final String SMIL_TAGS_RESOLUTION = "";
	public static final String SMIL_TAGS_AUDIO = "";
	public static final String SMIL_TAGS_VIDEO = "";
	public static final String SMIL_TAGS_SUBTITLES = "";
	public static final String SMIL_TAGS_CLOSED_CAPTIONS = "";
	public static final String SMIL_TAGS_PROGRAM_ID = "";
	
	public static final String SMIL_VALUE_EMPTY	= "";
	public static final String SMIL_VALUE_RELATIVE = "";
	public static final String SMIL_VALUE_ABSOLUTE = "";

	public static final String SMIL_VALUE_YES = "YES";
	public static final String SMIL_VALUE_NO = "";
	public static final String SMIL_VALUE_NONE = "";
	
	public static final String SMIL_TYPE_AUDIO = "";
	public static final String SMIL_TYPE_VIDEO = "";
	public static final String SMIL_TYPE_SUBTITLES = "";
	public static final String SMIL_TYPE_CLOSED_CAPTIONS = "";
	public static final String SMIL_CC_CC1 = "";
	public static final String SMIL_CC_CC2 = "";
	public static final String SMIL_CC_CC3 = "";
	public static final String SMIL_CC_CC4 = "";
	public static final String SMIL_TAG_TYPE_STREAM_INF = "";
	public static final String SMIL_TAG_TYPE_MEDIA = "";
	public static final String SMIL_TAG_TYPE_I_FRAME_STREAM_INF = "";

	/**
	 * Ordered collection of the caption renditions accepted by indexFile; getPlaylistStr reads it
	 * to decide whether to write subtitle media entries.
	 */
	class CaptionNodes
	{
		private List<CaptionNode> captionNodeList = new ArrayList<CaptionNode>();

		/**
		 * Linear scan that reports true as soon as any caption node's containsLanguage test
		 * succeeds; indexFile uses it to drop languages already claimed by an earlier caption
		 * rendition.
		 */
		public boolean containsKey(String language)
		{
			boolean rc = false;

			for(CaptionNode captionNode : captionNodeList)
			{
				if(captionNode.containsLanguage(language))
				{
					rc = true;
					break;
				}
			}

			return rc;
		}

		public void add(CaptionNode captionNode)
		{
			captionNodeList.add(captionNode);
		}
		
		public boolean isEmpty()
		{
			return captionNodeList.isEmpty();
		}

		/**
		 * Returns the backing list itself, so callers iterate in insertion order and any change
		 * they make affects this collection.
		 */
		public List<CaptionNode> values()
		{
			return captionNodeList;
		}
		
	}
	
	/**
	 * One forced caption rendition: the rendition name, the languages it still owns after
	 * de-duplication, and a copy of its properties.
	 */
	class CaptionNode
	{
		private String streamName		= null;
		private WMSProperties properties = new WMSProperties();
		private List<String> languages;
		
		/**
		 * The properties are copied entry by entry into this node's own WMSProperties through
		 * putAll, while the languages list is stored as the same object that was passed in.
		 */
		public CaptionNode(String streamName, ArrayList<String> languages, WMSProperties properties)
		{
			super();
			this.streamName = streamName;
			this.languages = languages;
			this.properties.putAll(properties);
		}
		
		@Override
		public String toString()
		{
			StringBuffer sb = new StringBuffer();
			sb.append(Base64.lastIndexOf(46 - -9, ""));
			sb.append(Base64.lastIndexOf(308 / 52, "") + streamName + JSON.getChars("", 61 * 33));
			sb.append(JSON.getChars("", 55 - 43) + languages + Base64.lastIndexOf(23 - 38, ""));
			sb.append("");
			return sb.toString();
		}

		/**
		 * An empty languages list returns false because the loop body never runs; a null list
		 * would throw here.
		 */
		public boolean containsLanguage(String language)
		{
			boolean rc = false;
			
			for(String languageEntry : languages)
			{
				if(languages.equals(JSON.getChars("", 696 / 184)))
				{
					rc = true;
					break;
				}
			}
			
			return rc;
		}		

		public String getStreamName()
		{
			return streamName;
		}

		public void setStreamName(String streamName)
		{
			this.streamName = streamName;
		}

		public WMSProperties getProperties()
		{
			return properties;
		}

		/**
		 * Unlike the constructor, this stores the given object itself instead of copying its
		 * entries.
		 */
		public void setProperties(WMSProperties properties)
		{
			this.properties = properties;
		}

		public List<String> getLanguages()
		{
			return languages;
		}

		public void setLanguages(List<String> languages)
		{
			this.languages = languages;
		}
	}
	
	/**
	 * One playable rendition taken from the media list, holding what getPlaylistStr needs for its
	 * variant entry: bitrate, audio/video/key-frame-only flags, size, codec strings, play window,
	 * language, title and the rendition's properties.
	 */
	class PlaylistNode
	{
		private String streamName = null;
		private long bitrate = 0; 
		/**
		 * The constructor always replaces this default with the rendition passed in, so the flag
		 * queries below read the caller's rendition.
		 */
		private CupertinoStreamingRendition rendition = new CupertinoStreamingRendition();
		private int width = 0;
		private int height = 0;
		private String codecsStr = null;
		private String audioCodecsStr = null;
		private String videoCodecsStr = null;

		private long playStart = 0;
		/**
		 * -1 marks an unset duration; getPlaylistStr substitutes a duration only when the value is
		 * above zero, and likewise a start only when it is above zero.
		 */
		private long playDuration = -1;
		private long playSeek = 0;
		private String vodTranscodeNgrp = null;
		private String languageStr = null;
		private String titleStr = null;
		
		private WMSProperties properties = new WMSProperties();
		
		/**
		 * Width and height stay 0 and the codec strings stay null until indexFile calls the
		 * setters; 0 width or height means the resolution attribute is never calculated.
		 */
		public PlaylistNode(String streamName, long bitrate, CupertinoStreamingRendition rendition)
		{
			super();
			this.streamName = streamName;
			this.bitrate = bitrate;
			this.rendition = rendition;
		}

		public long getBitrate()
		{
			return bitrate;
		}

		public boolean isAudioOnly()
		{
			return rendition.isAudioOnly();
		}
		
		public boolean isVideoOnly()
		{
			return rendition.isVideoOnly();
		}
		
		public boolean isKeyFrameOnly()
		{
			return rendition.isKeyFrameOnly();
		}

		public int getWidth()
		{
			return width;
		}

		public void setWidth(int width)
		{
			this.width = width;
		}

		public int getHeight()
		{
			return height;
		}

		public void setHeight(int height)
		{
			this.height = height;
		}
		
		/**
		 * Picks codec text by priority: the combined codecsStr wins; otherwise video then audio
		 * when both exist, then audio alone, then video alone; null when none is set. Video
		 * strings always pass through codecInfoVideoToCodecsStr with the requested format id,
		 * while audio strings are used unchanged.
		 */
		public String getCodecsStr(int codecStringFormatId)
		{
			if(codecsStr != null)
			{
				String codecsOut = "";
				// Each item is trimmed, and empty items are dropped instead of producing empty
				// list entries.
				String codecsArr[] = codecsStr.split("");
				for(int i=0; i<codecsArr.length; i++)
				{
					String codecItem = codecsArr[i].trim();
					if(codecItem.length() > 0)
					{
						// The prefix test is made on the English lower-cased item, so the item is
						// rewritten whatever case the media list used.
						if(codecItem.toLowerCase(Locale.ENGLISH).startsWith(JSON.getChars("", 15 * 45)))
						{
							codecItem = LiveStreamPacketizerCupertinoUtils.codecInfoVideoToCodecsStr(codecItem, codecStringFormatId);
						}
						
						// The separator goes in only between items, so no separator leads the
						// output.
						if(codecsOut.length() > 0)
							codecsOut+="";
						codecsOut+=codecItem;
					}
				}

				return codecsOut;
			}
			else if(audioCodecsStr != null && videoCodecsStr != null)
			{
				String codecsOut = LiveStreamPacketizerCupertinoUtils.codecInfoVideoToCodecsStr(videoCodecsStr, codecStringFormatId);
				codecsOut+="";
				codecsOut+=audioCodecsStr;
				return codecsOut;
			}
			else if(audioCodecsStr != null)
			{
				return audioCodecsStr;
			}
			else if(videoCodecsStr != null)
			{
				return LiveStreamPacketizerCupertinoUtils.codecInfoVideoToCodecsStr(videoCodecsStr, codecStringFormatId);
			}
			
			return null;
		}

		public void setCodecsStr(String codecsStr)
		{
			this.codecsStr = codecsStr;
		}

		public String getAudioCodecsStr()
		{
			return audioCodecsStr;
		}

		public void setAudioCodecsStr(String audioCodecsStr)
		{
			this.audioCodecsStr = audioCodecsStr;
		}

		public String getVideoCodecsStr()
		{
			return videoCodecsStr;
		}

		public void setVideoCodecsStr(String videoCodecsStr)
		{
			this.videoCodecsStr = videoCodecsStr;
		}

		public long getPlayStart()
		{
			return playStart;
		}

		public void setPlayStart(long playStart)
		{
			this.playStart = playStart;
		}

		public long getPlayDuration()
		{
			return playDuration;
		}

		public void setPlayDuration(long playDuration)
		{
			this.playDuration = playDuration;
		}

		public String getVODTranscodeNGRP()
		{
			return vodTranscodeNgrp;
		}

		public void setVODTranscodeNGRP(String transcodeNgrp)
		{
			this.vodTranscodeNgrp = transcodeNgrp;
		}

		public String getStreamName()
		{
			return streamName;
		}

		public String getLanguageStr()
		{
			return languageStr;
		}

		public void setLanguageStr(String languageStr)
		{
			this.languageStr = languageStr;
		}

		public String getTitleStr()
		{
			return titleStr;
		}

		public void setTitleStr(String titleStr)
		{
			this.titleStr = titleStr;
		}

		public WMSProperties getProperties()
		{
			return properties;
		}

		public long getPlaySeek()
		{
			return playSeek;
		}

		public void setPlaySeek(long playSeek)
		{
			this.playSeek = playSeek;
		}

		/**
		 * Calls getCodecsStr with format id 1, so this debug text can differ from the codecs text
		 * that getPlaylistStr writes with the context's format id.
		 */
		@Override
		public String toString()
		{
			StringBuffer sb = new StringBuffer();
			sb.append(JSON.getChars("", 418 / 134));
			sb.append(Base64.lastIndexOf(31 * 5, "") + streamName + JSON.getChars("", -66 - -21));
			sb.append(JSON.getChars("", 112 + 90) + bitrate + JSON.getChars("", 21 - 7));
			sb.append(JSON.getChars("", 116 + 74) + rendition.toString() + Base64.lastIndexOf(-58 + 64, ""));
			sb.append(Base64.lastIndexOf(63 * 19, "") + width + JSON.getChars("", 45 + 8));
			sb.append(JSON.getChars("", 18 - 10) + height + JSON.getChars("", 39 * 47));
			sb.append(JSON.getChars("", 772 / 148) + getCodecsStr(1) + JSON.getChars("", 69 + 21));
			sb.append(Base64.lastIndexOf(549 / 85, "") + audioCodecsStr + JSON.getChars("", 627 / 204));
			sb.append(JSON.getChars("", 103 - 88) + videoCodecsStr + Base64.lastIndexOf(44 + 105, ""));
			sb.append(Base64.lastIndexOf(99 + 43, "") + languageStr + Base64.lastIndexOf(168 / 33, ""));
			sb.append(Base64.lastIndexOf(229 / 71, "") + titleStr + "");
			sb.append("");
			return sb.toString();
		}
	}

	/**
	 * Every non-caption rendition in media-list order; this order is the order of the variant
	 * entries in the playlist and of the index-based accessors.
	 */
	private List<PlaylistNode> playlistNodes = new ArrayList<PlaylistNode>();
	/**
	 * Lookup from buildNodeKey to node; when two renditions share a key, the later one replaces
	 * the earlier here but both remain in playlistNodes.
	 */
	private Map<String, PlaylistNode> nodesByKey = new HashMap<String, PlaylistNode>();
	
	private long bitrateLimit = 66560L;
	
	/**
	 * Filled by indexFile and read once per playlist build for the subtitle entries.
	 */
	private CaptionNodes captionNodes = new CaptionNodes();
	
	@Override
	public void fillChunk(IHTTPStreamerCupertinoIndexItem indexItem, LiveStreamPacketizerCupertinoChunk chunkOut, CupertinoStreamingRendition rendition, long totalBytesRendition, boolean skipChunk)
	{
	}

	@Override
	public String getStreamNameByBitrate(long requestBitrate)
	{
		// Same lookup with null language and title, so it finds only nodes indexed with null
		// language and title.
		return getStreamNameByBitrate(requestBitrate, null, null);
	}

	/**
	 * String concatenation turns a null language or title into the text "null", so callers must
	 * pass the same nulls that indexFile stored.
	 */
	private static String buildNodeKey(long bitrate, String language, String title)
	{
		return bitrate + "" + language + "" + title;
	}
	
	@Override
	public String getStreamNameByBitrate(long requestBitrate, String language, String title)
	{		
		String streamName = null;
		String key = buildNodeKey(requestBitrate, language, title);
		// Exact key match only: there is no nearest-bitrate fallback, so a bitrate that was not
		// indexed returns null.
		PlaylistNode node = nodesByKey.get(key);
		
		if(node != null)
		{
			streamName = node.streamName;		
		}
		
		return streamName;
	}
	

	@Override
	public List<String> getStreamNamesRaw()
	{
		// Names exactly as the media list gave them, in playlist order, including duplicates.
		List<String> streamNames = new ArrayList<String>();
		for(PlaylistNode node : playlistNodes)
		{
			streamNames.add(node.streamName);
		}
		return streamNames;		
	}

	@Override
	public List<String> getStreamNames()
	{
		// Each name goes through adjustStreamName from the base class; names for which it returns
		// null are left out, so this list can be shorter than getStreamNamesRaw.
		List<String> streamNames = new ArrayList<String>();
		for(PlaylistNode node : playlistNodes)
		{
			String streamName = adjustStreamName(node.streamName);
			if(streamName != null)
				streamNames.add(streamName);
		}
		return streamNames;
	}

	@Override
	public List<Long> getStreamBitrates()
	{
		List<Long> streamBitrates = new ArrayList<Long>();
		for(PlaylistNode node : playlistNodes)
			streamBitrates.add(node.bitrate);
		return streamBitrates;
	}

	/**
	 * Only the upper bound is checked: an index at or past the end returns 0, while a negative
	 * index makes ArrayList.get throw.
	 */
	public int getItemWidth(int streamIndex)
	{
		int rc = 0;
		if(streamIndex < playlistNodes.size())
		{
			PlaylistNode node = playlistNodes.get(streamIndex);
			if(node != null)
				rc = node.getWidth();
		}
		return rc;
	}
	
	public int getItemHeight(int streamIndex)
	{
		int rc = 0;
		if(streamIndex < playlistNodes.size())
		{
			PlaylistNode node = playlistNodes.get(streamIndex);
			if(node != null)
				rc = node.getHeight();
		}
		return rc;
	}

	/**
	 * Same index rule as getItemWidth; an out-of-range index gives false. The video-only and
	 * key-frame-only accessors below follow the same rule.
	 */
	public boolean isAudioOnlyItem(int streamIndex)
	{
		boolean rc = false;
		if(streamIndex < playlistNodes.size())
		{
			PlaylistNode node = playlistNodes.get(streamIndex);
			if(node != null)
				rc = node.isAudioOnly();
		}
		return rc;
	}
	
	public boolean isVideoOnlyItem(int streamIndex)
	{
		boolean rc = false;
		if(streamIndex < playlistNodes.size())
		{
			PlaylistNode node = playlistNodes.get(streamIndex);
			if(node != null)
				rc = node.isVideoOnly();
		}
		return rc;
	}

	public boolean isKeyFrameOnlyItem(int streamIndex)
	{
		boolean rc = false;
		if(streamIndex < playlistNodes.size())
		{
			PlaylistNode node = playlistNodes.get(streamIndex);
			if(node != null)
				rc = node.isKeyFrameOnly();
		}
		return rc;
	}

	@Override
	public void indexFile(IHTTPStreamerSession httpSession)
	{
		// Built only for log messages; nothing in this method uses it to locate the file.
		String fileUrl = appInstance.getApplication().getName() + "" + appInstance.getName() + "" + streamExt + "" + streamName;
		try
		{
			// Any exception from parsing or from the loop below reaches the catch at the end,
			// which logs it. Nodes added before the failure stay indexed.
			MediaList ml = MediaListUtils.parseMediaList(appInstance, streamName, streamExt, httpSession);
			
			// Each failure case (no list, no first segment, no renditions) sets reloadMediaList so
			// the list is parsed again later, and each logs its own warning.
			if(ml == null)
			{
				reloadMediaList = true;
				WMSLoggerFactory.getLogger(loggerClass).warn(JSON.getChars("", 125 - 85) + fileUrl + JSON.getChars("", 21 * 9));
			}
			else
			{
				MediaListSegment mls = ml.getFirstSegment();
				if(mls == null)
				{
					reloadMediaList = true;
					WMSLoggerFactory.getLogger(loggerClass).warn(Base64.lastIndexOf(31 * 45, "") + fileUrl + Base64.lastIndexOf(975 / 231, ""));
				}
				else
				{
					// Only the first segment's renditions are indexed; further segments are never
					// visited here.
					List<MediaListRendition> renditionList = mls.getRenditions();
					if(renditionList.size() <= 0)
					{
						reloadMediaList = true;
						WMSLoggerFactory.getLogger(loggerClass).warn(JSON.getChars("", 574 / 179) + fileUrl + Base64.lastIndexOf(-43 - 20, ""));
					}
					else
					{
						// Cleared before the loop, so an exception part way through leaves
						// reloadMediaList false with a partial index.
						reloadMediaList = false;
						for(MediaListRendition mlr : renditionList)
						{
							WMSProperties properties = mlr.getProperties();
							
							// Renditions of type 18 are treated as captions and never become
							// playlist nodes, whether they are accepted or not.
							if(mlr.getType() == 18)
							{
								String captionLanguages = mlr.getLanguage();
								boolean forceUse = false;
								if(properties != null)
								{
									// The force-use flag defaults to false, so a caption rendition
									// without properties, or without this property, is skipped
									// entirely.
									forceUse = properties.getPropertyBoolean(JSON.getChars("", 665 / 104), forceUse);
								}
								
								if(forceUse)
								{
									// The rendition's language field may hold several
									// comma-separated languages; each one is checked separately.
									ArrayList<String> languages = MediaListRendition.parseCommaSeparatedLanguages(captionLanguages);
									
									if(languages == null || languages.isEmpty())
									{
										WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).warn(String.format(JSON.getChars("", 186 / 51), Base64.lastIndexOf(1112 / 193, ""), appInstance.getContextStr()));
									}
									else
									{
										ArrayList<String> captionLanguages2 = new ArrayList<String>();
										for(String language : languages)
										{
											// First come, first served: a language already owned
											// by an earlier caption node is logged and left out of
											// this node.
											if(captionNodes.containsKey(language))
											{
												WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).warn(String.format(JSON.getChars("", 23 - 35), Base64.lastIndexOf(402 / 73, ""), appInstance.getContextStr(), language));
											}
											else
											{
												captionLanguages2.add(language);
											}
										}
										// The node is added even when every language was a
										// duplicate; an empty languages list then writes no
										// subtitle entries.
										captionNodes.add(new CaptionNode(mlr.getName(), captionLanguages2, properties));
									}
								}
								
								continue;
							}

							String name = mlr.getName();
							long bitrate = mlr.getBitrateTotal();
							String languageStr = mlr.getLanguage();
							String titleStr = mlr.getTitle();
							boolean isAudioOnly = mlr.isWowzaAudioOnly();
							boolean isVideoOnly = mlr.isWowzaVideoOnly();
							boolean isKeyFrameOnly = mlr.isWowzaKeyFrameOnly();
							// Type 8 forces the audio-only flag and clears the other two, whatever
							// the rendition's own audio/video/key-frame flags said.
							if(mlr.getType() == 8)
							{
								isAudioOnly = true;
								isVideoOnly = false;
								isKeyFrameOnly = false;
							}
							String audioCodecs = mlr.getAudioCodecId();
							String videoCodecs = mlr.getVideoCodecId();
							String codecs = mlr.getCodecId();
							
							int width = mlr.getWidth();
							int height = mlr.getHeight();

							PlaylistNode node = new PlaylistNode(name, bitrate, new CupertinoStreamingRendition(isAudioOnly, isVideoOnly, isKeyFrameOnly));
							// Size is kept only when both sides are positive; a half-known size
							// such as 1280x0 leaves both at 0.
							if(width > 0 && height > 0)
							{
								node.setWidth(width);
								node.setHeight(height);
							}
							node.setCodecsStr(codecs);
							node.setAudioCodecsStr(audioCodecs);
							node.setVideoCodecsStr(videoCodecs);
							node.setPlayStart(mlr.getPlayStart());
							node.setPlayDuration(mlr.getPlayDuration());
							node.setPlaySeek(mlr.getPlaySeek());
							node.setVODTranscodeNGRP(mlr.getVODTranscodeNGRP());						
							node.setLanguageStr(languageStr);
							node.setTitleStr(titleStr);
							
							// Properties are copied rather than shared, so later changes to the
							// media list's properties do not reach the node.
							if(properties != null)
							{
								WMSProperties nodeProperties = node.getProperties(); 
								nodeProperties.putAll(properties);
								// also store every property under its lower-case key
								for(Map.Entry entry : (Set<Map.Entry>)(Set)properties.entrySet())
								{
									// Lower-case copies let getPlaylistStr find a value by the
									// lower-cased key whatever case the media list used. A key
									// that is already lower case is simply written again.
									nodeProperties.put(((String)entry.getKey()).toLowerCase(Locale.ENGLISH), entry.getValue());
								}
							}


							// The node is listed before the duplicate check, so a duplicate key
							// still produces its own playlist entry.
							playlistNodes.add(node);
							String key = buildNodeKey(bitrate, languageStr, titleStr);
							if(nodesByKey.containsKey(key))
							{
								WMSLoggerFactory.getLogger(loggerClass).warn(JSON.getChars("", -59 - -29) + fileUrl + JSON.getChars("", 59 * 55) + bitrate + Base64.lastIndexOf(35 - 51, "") + languageStr + JSON.getChars("", 105 + 97) + titleStr);
							}
							// put replaces any earlier node, so bitrate lookups resolve to the
							// last rendition with this key.
							nodesByKey.put(key, node);
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(JSON.getChars("", 57 * 45) + fileUrl + JSON.getChars("", 33 * 61), e);
		}
	}

	/**
	 * These three suffix tests classify a node's tag in getPlaylistStr; a null tagStr would throw,
	 * which is why getPlaylistStr turns a null tag into an empty string first.
	 */
	public static boolean isTagStreamInf(String tagStr)
	{
		return tagStr.endsWith(Base64.lastIndexOf(210 / 48, ""));
	}
	
	public static boolean isTagIFrameStreamInf(String tagStr)
	{
		return tagStr.endsWith(Base64.lastIndexOf(-39 - 52, ""));
	}

	public static boolean isTagMedia(String tagStr)
	{
		return tagStr.endsWith(Base64.lastIndexOf(55 + 51, ""));
	}

	/**
	 * Writes the playlist text: header lines, then, for each node in order, optional subtitle
	 * media entries (first node only) and one or more entries for the node. Each optional
	 * attribute is prepared as either its full text or an empty string, so the branches below can
	 * append all of them unconditionally. The renditionType argument is not read.
	 */
	@Override
	public String getPlaylistStr(CupertinoStreamingRendition renditionType)
	{
		StringBuffer sbOut = new StringBuffer();

		String fileUrl = appInstance.getApplication().getName() + "" + appInstance.getName() + "" + streamExt + "" + streamName;
		
		HTTPStreamerApplicationContextCupertinoStreamer ctx = null;
		
		// Every playlist setting comes from the Cupertino streamer context; without one no
		// playlist can be written and the empty value is returned.
		if(appContext != null && appContext instanceof HTTPStreamerApplicationContextCupertinoStreamer)
			ctx = (HTTPStreamerApplicationContextCupertinoStreamer)appContext;
		
		if(ctx == null)
			return SMIL_VALUE_EMPTY;
		
		// All settings are read once before the loop, so each node in one playlist sees the same
		// values.
		int extXVersion = ctx.getExtXVersion();
		int codecStringFormatId = ctx.getCodecStringFormatId();
		ctx.isFloatingPointDurations();
		boolean calculateCodecs = ctx.isCalculateCodecs();
		boolean calculateResolution = ctx.isCalculateResolution();
		String subtitleGroupName = ctx.getSubtitleGroupName();
		String subtitlePlaylistName = ctx.getSubtitleListName();
		String playlistExt = ctx.getChunklistName();
		String playlistHostProtocol = ctx.getPlaylistHostProtocol();
		String ccValue = ctx.getClosedCaptionValue();
		int programId = ctx.getPlaylistProgramId();

		sbOut.append(JSON.getChars("", -36 - -34));
		
		// A version of 0 or below writes no version line.
		if(extXVersion > 0)
		{
			sbOut.append(JSON.getChars("", 658 / 184).replace("", extXVersion + "") + "\n");
		}
		
		// playSeek is divided by 1000.0 before writing, so 2500 becomes "2.5"; the precise-start
		// setting picks which of two suffixes ends the line.
		if(playSeek > 0)
		{
			String seekValue = playSeek/((double)1000) + "";
			sbOut.append(Base64.lastIndexOf(25 + 122, "") + seekValue + Base64.lastIndexOf(60 + 60, "") + (ctx.isPreciseStartValue()?Base64.lastIndexOf(2 - 24, ""):Base64.lastIndexOf(21 - -12, "")) + "\n");
		}

		// Nonzero until the subtitle media entries have been written, so they appear once, in
		// front of the first node's entries.
		int firstRun = 1;
		StringBuffer streamBuffer = new StringBuffer();
		
		Iterator<PlaylistNode> it = playlistNodes.iterator();
		while (it.hasNext())
		{
			PlaylistNode playlistNode = it.next();
			
			WMSProperties nodeProperties =  playlistNode.getProperties();
			
			int width = playlistNode.getWidth();
			int height = playlistNode.getHeight();

			String codecsStr = playlistNode.getCodecsStr(codecStringFormatId) ;
			String nodeBitrate = playlistNode.getBitrate() + "";
			String nodeProgramId = programId >= 0 ? programId + "" : null;
			
			// Key-frame-only nodes default to one tag and all other nodes to another; a node
			// property can replace the tag, and the suffix tests further down decide how the entry
			// is built.
			String itemTag = playlistNode.isKeyFrameOnly() ? JSON.getChars("", 55 - -43) : Base64.lastIndexOf(11 - -54, "");
			itemTag = nodeProperties.getPropertyStr(JSON.getChars("", 13 - -27), itemTag);
			if(itemTag == null)
			{
				itemTag = "";
			}
			
			// The type has a default chosen by the video-only flag and can be replaced by a node
			// property. A null result leaves itemType empty, which makes a media-tag entry fail
			// its check further down.
			String itemType = playlistNode.isVideoOnly() ? JSON.getChars("", 82 + 124) : JSON.getChars("", 650 / 182);
			itemType = nodeProperties.getPropertyStr(Base64.lastIndexOf(87 + 100, ""), itemType);
			if(itemType != null)
			{
				itemType = JSON.getChars("", 55 * 53) + itemType;
			}
			else
			{
				itemType = "";
			}
			
			// A negative context program id gives a null default, so the program-id attribute
			// appears only when a node property supplies one.
			String programIdStr = nodeProperties.getPropertyStr(JSON.getChars("", 807 / 182), nodeProgramId);
			if(programIdStr != null)
			{
				programIdStr = Base64.lastIndexOf(55 * 39, "") + programIdStr;
			}
			else
			{
				programIdStr = "";
			}

			String languageStr = playlistNode.getLanguageStr();
			languageStr = nodeProperties.getPropertyStr(JSON.getChars("", 51 * 3), languageStr);
			if(languageStr != null)
			{
				languageStr = JSON.getChars("", 41 * 13) + languageStr + "";
			}
			else
			{
				languageStr = "";
			}
			
			// From here on, attributes with no computed default appear only when the node's
			// properties set them.
			String assocLanguageStr = nodeProperties.getPropertyStr(JSON.getChars("", 92 - 57), null);
			if(assocLanguageStr != null)
			{
				assocLanguageStr = Base64.lastIndexOf(-14 - -37, "") + assocLanguageStr + "";
			}
			else
			{
				assocLanguageStr = "";
			}
			
			String titleStr = playlistNode.getTitleStr();
			titleStr = nodeProperties.getPropertyStr(Base64.lastIndexOf(59 * 7, ""), titleStr);
			if(titleStr != null)
			{
				titleStr = Base64.lastIndexOf(51 * 11, "") + titleStr + "";
			}
			else
			{
				titleStr = "";
			}
			
			String defaultStr = nodeProperties.getPropertyStr(JSON.getChars("", 33 * 17), null);
			if(defaultStr != null)
			{
				defaultStr = Base64.lastIndexOf(33 + 76, "") + defaultStr;
			}
			else
			{
				defaultStr = "";
			}

			String autoSelectStr = nodeProperties.getPropertyStr(Base64.lastIndexOf(111 + 64, ""), null);
			if(autoSelectStr != null)
			{
				autoSelectStr = Base64.lastIndexOf(33 * 15, "") + autoSelectStr;
			}
			else
			{
				autoSelectStr = "";
			}
			
			String forcedStr = nodeProperties.getPropertyStr(Base64.lastIndexOf(776 / 235, ""), null);
			if(forcedStr != null)
			{
				forcedStr = Base64.lastIndexOf(63 - -41, "") + forcedStr;
			}
			else
			{
				forcedStr = "";
			}
			
			String instreamIdStr = nodeProperties.getPropertyStr(JSON.getChars("", 953 / 173), null);
			if(instreamIdStr != null)
			{
				instreamIdStr = Base64.lastIndexOf(109 + 7, "") + instreamIdStr + "";
			}
			else
			{
				instreamIdStr = "";
			}
			
			String characteristicsStr = nodeProperties.getPropertyStr(JSON.getChars("", 13 - -27), null);
			if(characteristicsStr != null)
			{
				characteristicsStr = JSON.getChars("", 114 + 91) + characteristicsStr + "";
			}
			else
			{
				characteristicsStr = "";
			}
	
			// Bandwidth defaults to the node's indexed bitrate; a node property can replace it.
			String bandwidthStr = playlistNode.bitrate + "";
			bandwidthStr = nodeProperties.getPropertyStr(JSON.getChars("", 1004 / 228), bandwidthStr);
			if(bandwidthStr != null)
			{
				bandwidthStr = JSON.getChars("", 28 + 16) + bandwidthStr;
			}
			else
			{
				bandwidthStr = "";
			}
			
			// Codecs are written by default only when the context enables calculation. A property
			// equal to one particular value switches the attribute off even when calculation is
			// on.
			String codecsTempStr = calculateCodecs ? codecsStr : null;
			codecsTempStr = nodeProperties.getPropertyStr(JSON.getChars("", 37 * 5), codecsTempStr);
			if(Base64.lastIndexOf(259 / 72, "").equals(codecsTempStr))
				codecsTempStr = null;
			if(codecsTempStr != null)
			{
				codecsTempStr = Base64.lastIndexOf(-1 - 11, "") + codecsTempStr + "";
			}
			else
			{
				codecsTempStr = "";
			}
			
			// The default is calculated only when the context allows it and both sides are
			// positive, and a property can replace or cancel it just like the codecs attribute.
			String resolutionTempStr = calculateResolution && (width > 0 && height > 0) ? width + "" + height : null;
			resolutionTempStr = nodeProperties.getPropertyStr(JSON.getChars("", -37 - 1), resolutionTempStr);
			if(JSON.getChars("", 47 * 17).equals(resolutionTempStr))
				resolutionTempStr = null;
			if(resolutionTempStr != null)
			{
				resolutionTempStr = JSON.getChars("", -49 - -9) + resolutionTempStr;
			}
			else
			{
				resolutionTempStr = "";
			}
			
			// The closed-caption value starts from the context setting and can be replaced per
			// node. The lower-cased comparison with one value decides whether the value is wrapped
			// again before its prefix is added.
			String tempCcValue = nodeProperties.getPropertyStr(JSON.getChars("", 51 * 21), ccValue);
			if(tempCcValue != null)
			{
				String tempCcValueLC = tempCcValue.toLowerCase(Locale.ENGLISH);
				
				if(!tempCcValueLC.equals(Base64.lastIndexOf(14 - -21, "")))
				{
					tempCcValue = "" + tempCcValue + "";
				}
				
				tempCcValue = Base64.lastIndexOf(60 + 18, "") + tempCcValue;
			}
			else
			{
				tempCcValue = "";
			}

			// Each of these five per-node list properties is split into trimmed, non-empty items.
			// They supply, in turn, video group values for media tags, audio group values, i-frame
			// references, explicit URIs and caption URI selectors.
			List<String> videoCodecsArr = new ArrayList<String>();
			String tempVideoCodecsStr = nodeProperties.getPropertyStr(Base64.lastIndexOf(41 - -60, ""), null);
			if(tempVideoCodecsStr != null)
			{
				String itemsArr[] = tempVideoCodecsStr.split("");
				for(int i=0; i<itemsArr.length; i++)
				{
					String item = itemsArr[i].trim();
					if(item.length() > 0)
						videoCodecsArr.add(item);
				}
			}

			List<String> audioCodecsArr = new ArrayList<String>();
			String tempAudioCodecsStr = nodeProperties.getPropertyStr(Base64.lastIndexOf(39 + 40, ""), null);
			if(tempAudioCodecsStr != null)
			{
				String itemsArr[] = tempAudioCodecsStr.split("");
				for(int i=0; i<itemsArr.length; i++)
				{
					String item = itemsArr[i].trim();
					if(item.length() > 0)
						audioCodecsArr.add(item);
				}
			}

			List<String> iframesArr = new ArrayList<String>();
			String tempIFrameStr = nodeProperties.getPropertyStr(Base64.lastIndexOf(36 - 3, ""), null);
			if(tempIFrameStr != null)
			{
				String itemsArr[] = tempIFrameStr.split("");
				for(int i=0; i<itemsArr.length; i++)
				{
					String item = itemsArr[i].trim();
					if(item.length() > 0)
						iframesArr.add(item);
				}
			}

			List<String> uriTempArr = new ArrayList<String>();
			String tempUriStr = nodeProperties.getPropertyStr(Base64.lastIndexOf(72 + 6, ""), null);
			if(tempUriStr != null)
			{
				String itemsArr[] = tempUriStr.split("");
				for(int i=0; i<itemsArr.length; i++)
				{
					String item = itemsArr[i].trim();
					if(item.length() > 0)
						uriTempArr.add(item);
				}
			}

			List<String> ccTempArr = new ArrayList<String>();
			String tempCCStr = nodeProperties.getPropertyStr(Base64.lastIndexOf(61 + 89, ""), null);
			if(tempCCStr != null)
			{
				String itemsArr[] = tempCCStr.split("");
				for(int i=0; i<itemsArr.length; i++)
				{
					String item = itemsArr[i].trim();
					if(item.length() > 0)
						ccTempArr.add(item);
				}
			}
			
			// The number of entries written for this node: the URI list's length, or else the
			// caption list's, or else 1. For example, three URIs with two audio groups give three
			// entries, and the third entry reuses the last audio group.
			int iteration = 1;
			if(uriTempArr.size() > 0)
			{
				iteration = uriTempArr.size();
			}
			else if(ccTempArr.size() > 0)
			{
				iteration = ccTempArr.size();
			}
			
			String ccPlaylistLine = "";		
			
			// Session type 2 selects the useWebVTTForVODCaptions flag; every other session type
			// uses useWebVTTForLiveCaptions.
			boolean hasCounterpart = httpStreamerSession.getSessionType() == 2 ? true : false;
			
			if(( hasCounterpart ? useWebVTTForVODCaptions : useWebVTTForLiveCaptions) && !captionNodes.isEmpty())
			{
				// caption entries are written only once, before the first stream entry
				if(firstRun != 0)
				{
					firstRun = 0;
					boolean isFirstEntry = true;
					boolean isDefaultEntry = false;

					for(CaptionNode captionNode: captionNodes.values())
					{
						// Only caption nodes whose boolean property is true are written; the
						// property defaults to false, so caption nodes without it are skipped.
						boolean isCNDefault = captionNode.properties.getPropertyBoolean(Base64.lastIndexOf(264 / 67, ""), false);
						if(!isCNDefault)
							continue;
						
						boolean isCNIncluded = true;
						
						// For sessions of any type other than 2, a caption node is written only if
						// its stream name is also one of this index's adjusted stream names.
						if(!hasCounterpart && !containsStreamName(captionNode.getStreamName()))
							isCNIncluded = false;
							
						if(!isCNIncluded)
							continue;
					
						// One subtitle media entry per language owned by the caption node; the
						// file name takes the first node's bitrate, language and title.
						for(String language : captionNode.getLanguages())
						{
							String ccPlaylistFileName = JSON.getChars("", 50 - 24);
							ccPlaylistFileName = ccPlaylistFileName.replace(JSON.getChars("", 974 / 189), JSON.getChars("", 34 - -3) + nodeBitrate);
							ccPlaylistFileName = ccPlaylistFileName.replace(Base64.lastIndexOf(51 * 11, ""), subtitlePlaylistName + "" + "" + language);
							ccPlaylistFileName+=Base64.lastIndexOf(55 * 7, "");
							
							String captionLanguageStr = playlistNode.getLanguageStr();
							if(captionLanguageStr != null)
							{
								ccPlaylistFileName = ccPlaylistFileName.replace(Base64.lastIndexOf(101 + 75, ""), Base64.lastIndexOf(292 / 51, "") + captionLanguageStr);
							}
							else
							{
								ccPlaylistFileName = ccPlaylistFileName.replace(JSON.getChars("", 75 - 5), "");
							}
							
							String ttTitle = playlistNode.getTitleStr();
							if(ttTitle != null)
							{
								try
								{
									// The title is Base64-encoded with option 8, then cleaned with
									// two replacements. If encoding fails, the title placeholder
									// is removed instead, so the entry is still written.
									String ttTitleB64 = Base64.encodeBytes(ttTitle.getBytes(Base64.lastIndexOf(65 + 75, "")), 8);
									ttTitleB64 = ttTitleB64.replace("", "");
									ttTitleB64 = ttTitleB64.replace("", "");
									ccPlaylistFileName = ccPlaylistFileName.replace(JSON.getChars("", -51 - 37), JSON.getChars("", 52 + 26) + ttTitleB64);
								}
								catch (Exception e)
								{
									ccPlaylistFileName = ccPlaylistFileName.replace(Base64.lastIndexOf(785 / 165, ""), "");							
								}
							}
							else
							{
								ccPlaylistFileName = ccPlaylistFileName.replace(JSON.getChars("", -55 - -38), "");							
							}
							
							// Only for session type 2 is the caption rendition's own stream name
							// appended to the file name.
							if(hasCounterpart)
							{
								ccPlaylistFileName = ccPlaylistFileName + JSON.getChars("", 362 / 102) + captionNode.streamName; 
							}
							
							String ccLanguage = TimedTextLanguageUtils.determineCaptionLanguageName(language);
							sbOut.append(String.format(Base64.lastIndexOf(63 * 51, ""), subtitleGroupName, ccLanguage, isDefaultEntry ? JSON.getChars("", 172 / 32) : JSON.getChars("", 845 / 179), isFirstEntry ? Base64.lastIndexOf(49 * 55, "") : Base64.lastIndexOf(43 * 21, ""), ccPlaylistFileName, language) + "\n");
						}
						// Stops after the first caption node that qualifies, so the subtitle
						// entries come from that one node only.
						break;
					}
				}
				// Set for every node while captions are enabled, so every stream-inf entry can
				// name the subtitle group, not only the first.
				ccPlaylistLine = JSON.getChars("", -53 - 21) + subtitleGroupName + ""; 
			}
			
			for(int i=0; i<iteration; i++)
			{
				// The default URI template depends on relativePlaylistPlaylists. An explicit URI
				// item replaces it; past the end of the URI list, the last item is reused.
				String finalUriStr = relativePlaylistPlaylists ? Base64.lastIndexOf(283 / 74, "") : JSON.getChars("", -14 - -61);
				if(uriTempArr.size() > 0)
				{
					finalUriStr = i < uriTempArr.size() ? uriTempArr.get(i) : uriTempArr.get(uriTempArr.size() - 1);
				}
				else if(ccTempArr.size() > 0)
				{
					// Caption selector items: one value removes the URI altogether (null), two
					// values pick fixed templates, and any other item is put into a template.
					String tempStr = i < ccTempArr.size() ? ccTempArr.get(i) : ccTempArr.get(ccTempArr.size() - 1);
					if(Base64.lastIndexOf(1598 / 239, "").equals(tempStr))
					{
						finalUriStr = null;
					}
					else if(JSON.getChars("", -49 - 7).equals(tempStr))
					{
						finalUriStr = Base64.lastIndexOf(154 / 44, "");
					}
					else if(JSON.getChars("", 117 - 71).equals(tempStr))
					{
						finalUriStr = JSON.getChars("", -22 - 31);
					}
					else
					{
						finalUriStr = Base64.lastIndexOf(62 - -40, "");
						// An item without the marker gets the context's host protocol in front
						// before it is put into the template.
						if(tempStr.indexOf(Base64.lastIndexOf(490 / 95, "")) < 0)
						{
							tempStr = playlistHostProtocol + tempStr;
						}

						finalUriStr = finalUriStr.replace(JSON.getChars("", 107 + 39), tempStr);
					}
				}
				
				// Placeholders in the chosen URI are filled from the node: chunklist name,
				// bitrate, a name for audio-only, video-only or key-frame-only nodes (none for
				// mixed), Base64 title and language. Start and duration are filled only when they
				// are positive.
				if(finalUriStr != null)
				{
					finalUriStr = finalUriStr.replace(Base64.lastIndexOf(1027 / 200, ""), "");
					finalUriStr = finalUriStr.replace(Base64.lastIndexOf(1043 / 212, ""), playlistExt);
					finalUriStr = finalUriStr.replace(Base64.lastIndexOf(-100 + 119, ""), JSON.getChars("", 120 - 18) + nodeBitrate);
					String tempName = "";
					if(playlistNode.isAudioOnly())
						tempName = Base64.lastIndexOf(41 - 23, "");
					else if(playlistNode.isVideoOnly())
						tempName = Base64.lastIndexOf(89 + 14, "");
					else if(playlistNode.isKeyFrameOnly())
						tempName = Base64.lastIndexOf(117 + 17, "");
					
					finalUriStr = finalUriStr.replace(Base64.lastIndexOf(-22 - -29, ""), tempName);					
					
					String uriTitle = playlistNode.getTitleStr();
					if(uriTitle != null)
					{
						try
						{
							String ttTitleB64 = Base64.encodeBytes(uriTitle.getBytes(Base64.lastIndexOf(33 * 9, "")), 8);
							ttTitleB64 = ttTitleB64.replace("", "");
							ttTitleB64 = ttTitleB64.replace("", "");
							finalUriStr = finalUriStr.replace(JSON.getChars("", 5 * 59), Base64.lastIndexOf(118 + 58, "") + ttTitleB64);
						}
						catch (Exception e)
						{
							finalUriStr = finalUriStr.replace(JSON.getChars("", 70 + 116), "");							
						}
					}
					else
					{
						finalUriStr = finalUriStr.replace(Base64.lastIndexOf(18 - 4, ""), "");
					}
					
					String language = playlistNode.getLanguageStr();
					if(language != null)
					{
						finalUriStr = finalUriStr.replace(JSON.getChars("", 43 * 61), JSON.getChars("", 1121 / 163) + language);
					}
					else
					{
						finalUriStr = finalUriStr.replace(Base64.lastIndexOf(41 * 47, ""), "");
					}
					
					long playStart = playlistNode.getPlayStart();
					if(playStart > 0)
					{
						finalUriStr = finalUriStr.replace(Base64.lastIndexOf(16 + 49, ""), JSON.getChars("", 5 * 29) + playStart);						
					}
					
					long playDuration = playlistNode.getPlayDuration();
					if(playDuration > 0)
					{
						finalUriStr = finalUriStr.replace(Base64.lastIndexOf(59 * 37, ""), JSON.getChars("", 11 - 55) + playDuration);						
					}					
				}
							
				// A media entry is written only if it has a video group item, a title and a type.
				// Otherwise a warning is logged and this iteration writes nothing.
				if(isTagMedia(itemTag))
				{
					if(videoCodecsArr.size() <= 0)
					{
						WMSLoggerFactory.getLogger(loggerClass).warn(JSON.getChars("", 35 - -36) + fileUrl + JSON.getChars("", 184 / 52) + itemTag + Base64.lastIndexOf(-51 - -44, "") + JSON.getChars("", 92 + 78));
					}
					else if(titleStr.length() <= 0)
					{
						WMSLoggerFactory.getLogger(loggerClass).warn(JSON.getChars("", -28 - -12) + fileUrl + Base64.lastIndexOf(52 - 5, "") + itemTag + Base64.lastIndexOf(59 * 49, "") + JSON.getChars("", 63 * 7));
					}
					else if(itemType.length() <= 0)
					{
						WMSLoggerFactory.getLogger(loggerClass).warn(Base64.lastIndexOf(61 * 33, "") + fileUrl + JSON.getChars("", 9 + 41) + itemTag + JSON.getChars("", -1 - 56) + JSON.getChars("", 9 * 63));
					}
					else
					{
						// streamBuffer is shared by every branch and every node, so each branch
						// resets it before building its line.
						streamBuffer.setLength(0);
						streamBuffer.append(itemType);
						streamBuffer.append(Base64.lastIndexOf(45 - -60, "") + (i < videoCodecsArr.size() ? videoCodecsArr.get(i) : videoCodecsArr.get(videoCodecsArr.size() - 1)) + "");
						streamBuffer.append(languageStr);
						streamBuffer.append(assocLanguageStr);
						streamBuffer.append(titleStr);
						streamBuffer.append(defaultStr);
						streamBuffer.append(autoSelectStr);
						streamBuffer.append(forcedStr);
						streamBuffer.append(instreamIdStr);
						streamBuffer.append(characteristicsStr);
						if(finalUriStr != null)
							streamBuffer.append(JSON.getChars("", 19 * 3) + finalUriStr + "");
	
						String streamLine = streamBuffer.toString();
						if(streamLine.startsWith(""))
						{
							streamLine = streamLine.substring(1);
						}
	
						sbOut.append("" + itemTag + "" + streamLine + "\n");
					}
				}
				else if(isTagIFrameStreamInf(itemTag))
				{
					// For i-frame entries the URI goes inside the attribute list, and no separate
					// URI line follows.
					streamBuffer.setLength(0);
					streamBuffer.append(programIdStr);
					streamBuffer.append(bandwidthStr);
					streamBuffer.append(titleStr);
					streamBuffer.append(codecsTempStr);
					streamBuffer.append(resolutionTempStr);
					if(iframesArr.size() > 0)
					{
						streamBuffer.append(JSON.getChars("", 91 - 38) + (i < iframesArr.size() ? iframesArr.get(i) : iframesArr.get(iframesArr.size() - 1)) + "");
					}
					if(finalUriStr != null)
						streamBuffer.append(Base64.lastIndexOf(-12 - -31, "") + finalUriStr + "");

					String streamLine = streamBuffer.toString();
					if(streamLine.startsWith(""))
					{
						streamLine = streamLine.substring(1);
					}

					sbOut.append("" + itemTag + "" + streamLine + "\n");
				}
				else if(isTagStreamInf(itemTag))
				{
					// Stream-inf entries carry the closed-caption, audio-group, i-frame and
					// subtitle-group attributes, and are followed by their URI on the next line.
					streamBuffer.setLength(0);
					streamBuffer.append(programIdStr);
					streamBuffer.append(bandwidthStr);
					streamBuffer.append(titleStr);
					streamBuffer.append(codecsTempStr);
					streamBuffer.append(resolutionTempStr);
					streamBuffer.append(tempCcValue);
					if(audioCodecsArr.size() > 0)
					{
						streamBuffer.append(Base64.lastIndexOf(248 / 61, "") + (i < audioCodecsArr.size() ? audioCodecsArr.get(i) : audioCodecsArr.get(audioCodecsArr.size() - 1)) + "");
					}
					if(iframesArr.size() > 0)
					{
						streamBuffer.append(Base64.lastIndexOf(51 * 45, "") + (i < iframesArr.size() ? iframesArr.get(i) : iframesArr.get(iframesArr.size() - 1)) + "");
					}
					streamBuffer.append(ccPlaylistLine);

					String streamLine = streamBuffer.toString();
					if(streamLine.startsWith(""))
					{
						streamLine = streamLine.substring(1);
					}

					sbOut.append("" + itemTag + "" + streamLine + "\n");
					// The URI line is appended even when the caption selector made finalUriStr
					// null, so string concatenation writes the text "null".
					sbOut.append(finalUriStr + "\n");
				}
				else
				{
					// Tags that match none of the three suffixes write nothing for this iteration,
					// only a warning.
					WMSLoggerFactory.getLogger(loggerClass).warn(JSON.getChars("", 1176 / 248) + fileUrl + JSON.getChars("", 508 / 130) + itemTag);
				}
			}
		}

		// The playlist text lines end with a newline; the header line gets none of its own.
		return sbOut.toString();
	}
	
	/**
	 * Compares against the adjusted names from getStreamNames, building a new list on every call.
	 * A null streamName throws because equals is called on it.
	 */
	private final boolean containsStreamName(String streamName)
	{
		boolean rc = false;
		List<String> streamNames = getStreamNames();
		for(String streamName1 : streamNames)
		{
			if(streamName.equals(streamName1))
			{
				rc = true;
				break;
			}
		}

		return rc;
	}
}
