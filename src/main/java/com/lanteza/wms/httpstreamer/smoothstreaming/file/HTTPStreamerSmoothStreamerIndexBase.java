/*
 * Indexes one stream's audio and video entries and serves them to HTTP clients as a manifest and
 * as fragments. Entries come in through addVideoEntry and addAudioEntry. init must run first: it
 * loads the version and encryption settings and sets up the PlayReady encryptors. indexFile then
 * opens each entry and keeps only those that opened as the right media with a positive bitrate. It
 * rekeys the survivors by bitrate and numbers them. getPlaylistStr reads the resulting maps to
 * write the manifest, and getFragment looks an entry up by the same bitrate key under fragLock.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.file;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.MD5DigestUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.drm.playready.PlayReadyEncryptor;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;
import com.lanteza.wms.drm.playready.PlayReadyMediaInfo;
import com.lanteza.wms.drm.playready.PlayReadyUtils;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer.HTTPStreamerApplicationContextSmoothStreamer;
import com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer.HTTPStreamerSessionSmoothStreamer;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingMediaInfoAudio;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingMediaInfoVideo;
import com.lanteza.wms.httpstreamer.smoothstreaming.util.LiveStreamPacketizerSmoothStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.transcoder.vod.TranscoderVODSession;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;

public abstract class HTTPStreamerSmoothStreamerIndexBase implements IHTTPStreamerSmoothStreamerIndex 
{
	/**
	 * When true, init derives no fixed IV bytes, so encryptionIVBytes stays null and
	 * setPlayReadyKeyInfoIV does nothing.
	 */
	public static final boolean DEFAULT_ENCRYPTIONRANDOMIV = true;
	
	public static final String SINGLEBITRATE = "";
	public static final String AUDIOBITRATE = SINGLEBITRATE;
	public static final String VIDEOBITRATE = SINGLEBITRATE;
	
	protected String titleStr = "";
	
	protected IHTTPStreamerApplicationContext appContext = null;
	protected IApplicationInstance appInstance = null;
	protected String streamExt = null;
	protected String streamName = null;
	protected IMediaStream stream = null;

	// audioEntries and videoEntries index the elementary streams by key
	protected Map<String, HTTPStreamerSmoothStreamerIndexEntry> videoEntries = new HashMap<String, HTTPStreamerSmoothStreamerIndexEntry>();
	protected Map<String, HTTPStreamerSmoothStreamerIndexEntry> audioEntries = new HashMap<String, HTTPStreamerSmoothStreamerIndexEntry>();
	/**
	 * HashMap keeps no order, so this list records the order in which video keys were added.
	 * indexFile uses it to pick the primary video, and the manifest uses it to list qualities when
	 * no transcoder session exists.
	 */
	protected List<String> videoOrder = new ArrayList<String>();
	/**
	 * Starts as the first video key added and, after indexFile, is the first kept bitrate key. Its
	 * entry supplies the video fragment timeline and duration in the manifest.
	 */
	protected String primaryVideo = null;
	/**
	 * After indexFile this is the only audio key left, or null if the primary audio entry did not
	 * open as audio with a positive bitrate.
	 */
	protected String primaryAudio = null;
	
	protected String contextStr = "";
	
	/**
	 * The defaults give version 2.1, and properties in init can override them. A major version of
	 * 2 or more selects the richer manifest layout with track counts, indexes and audio format
	 * details.
	 */
	protected int smoothStreamingMediaMajorVersion = 2;
	protected int smoothStreamingMediaMinorVersion = 1;

	protected IHTTPStreamerSession httpStreamerSession = null;
	
	protected PlayReadyKeyInfo playReadyKeyInfo = null;
	protected PlayReadyEncryptor playReadyEncryptorAudio = null;
	protected PlayReadyEncryptor playReadyEncryptorVideo = null;
	
	protected long playStart = 0;
	protected long playDuration = -1;
	protected long playSeek = 0;
	protected String vodTranscodeNGRP = null;
	
	/**
	 * Holds -1 until setIndexVideoStartTimecode is called; nothing in this class reads it.
	 */
	protected long indexVideoStartTimecode = -1;

	/**
	 * Serialises getFragment, because both encryptors are shared by every fragment request and get
	 * their IV reset before each one.
	 */
	protected Object fragLock = new Object();
	
	protected boolean reloadMediaList = false;
	
	protected boolean encryptionRandomIV = DEFAULT_ENCRYPTIONRANDOMIV;
	/**
	 * Mixed into the MD5 input for the fixed IV when random IVs are off; an application context
	 * property can replace it.
	 */
	protected String encryptionIVHashSecret = JSON.getChars("", (1 + 27));
	/**
	 * Stays null while random IVs are on; otherwise init fills it with 8 bytes derived from a
	 * hash.
	 */
	protected byte[] encryptionIVBytes = null;
	
	/**
	 * Builds a new one-element list holding this index's single stream name on each call.
	 */
	public List<String> getStreamNames() {
		List<String> streamNames = new ArrayList<String>();
		streamNames.add(streamName);
		return streamNames;
	}
	
	
	/**
	 * Stores the session, context and play window, then reads the manifest version and IV settings
	 * from properties. It then builds the PlayReady key info and passes it to setPlayReadyKeyInfo.
	 * It must run before indexFile, because entries are opened with the version numbers and
	 * session set here.
	 */
	public void init(IHTTPStreamerSession httpSession, IHTTPStreamerApplicationContext appCtx, String streamExt, String streamName, long playStart, long playDuration, long playSeek, String vodTranscodeNGRP)
	{
		this.appContext = appCtx;
		this.appInstance = appCtx.getAppInstance();

		this.streamExt = streamExt;
		this.streamName = streamName;
		this.httpStreamerSession = httpSession;
		this.playStart = playStart;
		this.playDuration = playDuration;
		this.playSeek = playSeek;
		this.vodTranscodeNGRP = vodTranscodeNGRP;
		
		WMSProperties appCtxProps = appCtx.getProperties();
		WMSProperties appInstProps = appInstance.getProperties();
		
		// Application context properties are read first and application instance properties second
		// for the same two values, so an instance setting wins when both are present. The IV
		// settings come only from the context.
		smoothStreamingMediaMajorVersion = appCtxProps.getPropertyInt(JSON.getChars("", (15 * 19)), smoothStreamingMediaMajorVersion);
		smoothStreamingMediaMinorVersion = appCtxProps.getPropertyInt(JSON.getChars("", (18 + 87)), smoothStreamingMediaMinorVersion);
		smoothStreamingMediaMajorVersion = appInstProps.getPropertyInt(JSON.getChars("", (76 + 59)), smoothStreamingMediaMajorVersion);
		smoothStreamingMediaMinorVersion = appInstProps.getPropertyInt(Base64.lastIndexOf((-56 - -42), ""), smoothStreamingMediaMinorVersion);
		encryptionRandomIV = appCtxProps.getPropertyBoolean(Base64.lastIndexOf((9 * 23), ""), encryptionRandomIV);
		encryptionIVHashSecret = appCtxProps.getPropertyStr(JSON.getChars("", (6 + 71)), encryptionIVHashSecret);
		
		// contextStr is used here only to tag the log line written when encryption is enabled.
		contextStr = appInstance.getApplication().getName() + "" + appInstance.getName()+ "" + streamName;
		
		// Starts from the key info configured for this stream, or from an empty one, so the module
		// hook below always receives a non-null object to fill.
		PlayReadyKeyInfo keyInfo = LiveStreamPacketizerSmoothStreamerUtils.getEncInfo(appInstance, streamName);
		if(keyInfo==null)
			keyInfo = new PlayReadyKeyInfo();
		
		// Module functions may fill or change the key info here. The cast means the session must
		// be a HTTPStreamerSessionSmoothStreamer, or a ClassCastException is thrown.
		appInstance.getModFunctions().onHTTPSmoothStreamingPlayReadyCreateVOD((HTTPStreamerSessionSmoothStreamer)httpSession, keyInfo);

		// Key info that is still incomplete after the hook is dropped, so setPlayReadyKeyInfo
		// creates no encryptors.
		if(!keyInfo.isComplete())
			keyInfo=null;
		
		if(!encryptionRandomIV)
		{
			encryptionIVBytes = new byte[8];
			
			// MD5 gives 16 bytes, and only the first 8 are kept. Because the input is the secret
			// plus stream name plus application instance context, every session for the same
			// stream gets the same IV prefix.
			System.arraycopy(
							MD5DigestUtils.generateHashBytes(
								encryptionIVHashSecret + "" + streamName + "" + appCtx.getAppInstance().getContextStr()
							), 
							0, 
							encryptionIVBytes, 
							0, 
							encryptionIVBytes.length);
		}
		
		this.setPlayReadyKeyInfo(keyInfo,encryptionIVBytes);
	}

	/**
	 * With null key info the encryptors are left untouched, which is null on the first call.
	 * Otherwise audio and video each get their own encryptor, so they keep separate state while
	 * sharing one key and IV prefix.
	 */
	protected void setPlayReadyKeyInfo(PlayReadyKeyInfo keyInfo, byte[] ivPrefix)
	{
		playReadyKeyInfo = keyInfo;
		if(playReadyKeyInfo != null)
		{
			playReadyEncryptorAudio = new PlayReadyEncryptor();
			playReadyEncryptorAudio.init(playReadyKeyInfo,ivPrefix);
			
			playReadyEncryptorVideo = new PlayReadyEncryptor();
			playReadyEncryptorVideo.init(playReadyKeyInfo,ivPrefix);
			
			WMSLoggerFactory.getLogger(HTTPStreamerSmoothStreamerIndexBase.class).info(
					JSON.getChars("", (59 - 23)) + contextStr + Base64.lastIndexOf((-79 + 116), "") 
					+ PlayReadyUtils.algorithmIdToString(playReadyKeyInfo.getAlgorithmId()) + JSON.getChars("", (-8 - -48)) 
					+ playReadyKeyInfo.getKeyIdAsString());
		}
	}
	
	/**
	 * Puts the fixed IV back on both encryptors. getFragment calls this under fragLock before each
	 * fragment, so every fragment starts from the same IV; it has no effect when random IVs are
	 * used.
	 */
	protected void setPlayReadyKeyInfoIV()
	{
		if(encryptionIVBytes!=null)
		{
			if(playReadyEncryptorAudio!=null)
				playReadyEncryptorAudio.setIV(encryptionIVBytes);
			if(playReadyEncryptorVideo!=null)
				playReadyEncryptorVideo.setIV(encryptionIVBytes);	
		}
		
	}
	
	/**
	 * Marks the entry as video, links it back to this index and appends its key to videoOrder.
	 * Adding the same key twice replaces the map value but lists the key twice in videoOrder.
	 */
	protected void addVideoEntry(String index, HTTPStreamerSmoothStreamerIndexEntry entry)
	{
		videoEntries.put(index, entry);
		entry.setStreamerIndex(this);
		entry.setVideo(true);
		videoOrder.add(index);
		if (primaryVideo == null)
			primaryVideo = index;
	}

	/**
	 * Audio keeps no order list, because indexFile keeps only the first audio entry added.
	 */
	protected void addAudioEntry(String index, HTTPStreamerSmoothStreamerIndexEntry entry)
	{
		audioEntries.put(index, entry);
		entry.setStreamerIndex(this);
		entry.setAudio(true);
		if (primaryAudio == null)
			primaryAudio = index;
	}

	/**
	 * Does nothing if no entries were added. Video entries are opened first, and those that do not
	 * stay video are removed. Audio is reduced to the primary entry, and both maps are then
	 * rekeyed by bitrate before indexes are assigned. After this call the key of every entry is
	 * the string that getFragment expects as streamId.
	 */
	public void indexFile()
	{
		int numAudio = audioEntries.size();
		int numVideo = videoEntries.size();
		if(numAudio==0 && numVideo==0)
			return;
		
		HTTPStreamerSmoothStreamerIndexEntry indexEntryPrimaryAudio = null;
		
		// The primary audio entry is captured now because the audio map is replaced and
		// primaryAudio is reset further down.
		if(primaryAudio!=null)
		{
			indexEntryPrimaryAudio = audioEntries.get(primaryAudio);
		}
		
		// Remove any entries that did not open as video
		List<String> indexedVideoKeys = new ArrayList<String>();
		for(String key : videoEntries.keySet())
		{
			HTTPStreamerSmoothStreamerIndexEntry entry = videoEntries.get(key);
			// Opening an entry can clear its video flag. Such keys are collected and removed after
			// the loop, because removing from videoEntries while iterating its keySet would throw
			// ConcurrentModificationException.
			indexEntry(entry);
			if(!entry.isVideo())
			{
				indexedVideoKeys.add(key);
			}
		}
		
		if(indexedVideoKeys.size()>0)
		{
			for(String key : indexedVideoKeys)
			{
				videoEntries.remove(key);
			}

			// Reset the primary video key in case it points to a none video entry
			primaryVideo = null;
			// The first surviving key in addition order becomes the primary video again.
			for(String vid : videoOrder)
			{
				if(videoEntries.containsKey(vid))
				{
					primaryVideo = vid;
					break;
				}
			}	
		}

		// Build up the available primary stream entries
		
		boolean smoothSmilBitrates = ((HTTPStreamerApplicationContextSmoothStreamer)appContext).isSmoothStreamingUseSMILBitrates();
		
		// Only the primary audio entry can survive. If it does not open as audio or reports a
		// bitrate of 0 or less, audioEntries ends up empty and primaryAudio null.
		if(indexEntryPrimaryAudio!=null)
		{
			Map<String, HTTPStreamerSmoothStreamerIndexEntry> currentAudioEntries = new HashMap<String, HTTPStreamerSmoothStreamerIndexEntry>();
			
			primaryAudio=null;
			{
				indexEntry(indexEntryPrimaryAudio);
				if(indexEntryPrimaryAudio.isAudio())
				{
					int audioBitrate = indexEntryPrimaryAudio.getMediaInfoAudio().getAudioBitrate();
					if(audioBitrate>0)
					{
						
						// The key defaults to the measured bitrate. For example, a bitrate of
						// 128000 gives "128000". If SMIL bitrates are enabled and the entry has an
						// entry bitrate of 96000, the key becomes "96000" instead. A playlist
						// bitrate string is used only when the entry bitrate is 0 or less.
						String key = audioBitrate + "";
						String playlistBitrate = null;
						if(indexEntryPrimaryAudio.getEntryBitrateAudio()>0)
							playlistBitrate = indexEntryPrimaryAudio.getEntryBitrateAudio() + "";
						else if(indexEntryPrimaryAudio.getPlaylistBitrate()!=null)
							playlistBitrate = indexEntryPrimaryAudio.getPlaylistBitrate();
						
						if(smoothSmilBitrates && playlistBitrate != null)
							key = playlistBitrate;
						currentAudioEntries.put(key, indexEntryPrimaryAudio);
						if(primaryAudio==null)
							primaryAudio = key;
					}
				}
			}
			audioEntries = currentAudioEntries;
		}
		
		Map<String, HTTPStreamerSmoothStreamerIndexEntry> currentVideoEntries = new HashMap<String, HTTPStreamerSmoothStreamerIndexEntry>();
		List<String>currentVideoOrder = new ArrayList<String>();
		primaryVideo=null;
		// Walking videoOrder keeps the new order equal to the order of addition. Keys removed
		// above yield null and are skipped, and entries with a bitrate of 0 or less are dropped.
		// Keys are chosen as for audio, with measured bitrate first and the SMIL or entry bitrate
		// when enabled.
		for(String videoKey : videoOrder)
		{
			HTTPStreamerSmoothStreamerIndexEntry indexEntry = videoEntries.get(videoKey);
			if(indexEntry==null)
				continue;
				
			int videoBitrate = indexEntry.getMediaInfoVideo().getVideoBitrate();
			if(videoBitrate>0)
			{
				String key = videoBitrate + "";
				String playlistBitrate = null;
				if(indexEntry.getEntryBitrateVideo()>0)
				    playlistBitrate = indexEntry.getEntryBitrateVideo() + "";
				else if(indexEntry.getPlaylistBitrate()!=null)
				{
					playlistBitrate = indexEntry.getPlaylistBitrate();
				}
				
				if(smoothSmilBitrates && playlistBitrate != null)
					key = playlistBitrate;
				currentVideoEntries.put(key, indexEntry);
				currentVideoOrder.add(key);
				if(primaryVideo==null)
					primaryVideo = key;
			}
		}
		videoEntries = currentVideoEntries;
		videoOrder = currentVideoOrder;

		
		// Assign entry indexes
		assignEntryIndexes();
	}

	
	/**
	 * Numbers the video entries from 0 and the audio entries from 0 separately. The numbers follow
	 * HashMap iteration order, not videoOrder.
	 */
	private final void assignEntryIndexes()
	{
		HTTPStreamerSmoothStreamerIndexEntry indexEntry = null;
		int id = 0;
		for(String key : videoEntries.keySet())
		{
			indexEntry = videoEntries.get(key);
			indexEntry.setIndex(id++);
		}

		id = 0;
		for(String key : audioEntries.keySet())
		{
			indexEntry = audioEntries.get(key);
			indexEntry.setIndex(id++);
		}
		
	}
	
	/**
	 * Opens the entry with the session, the application instance and the manifest version. The
	 * returned open flag is not used by indexFile, which checks isVideo and isAudio instead.
	 */
	protected boolean indexEntry(HTTPStreamerSmoothStreamerIndexEntry entry) 
	{
		entry.open(httpStreamerSession, appInstance, smoothStreamingMediaMajorVersion, smoothStreamingMediaMinorVersion);
		return entry.isOpen();
	}
	
	/**
	 * A HashSet, so an entry that sits in both maps is returned once.
	 */
	public Set<HTTPStreamerSmoothStreamerIndexEntry> getAllEntries()
	{
		Set<HTTPStreamerSmoothStreamerIndexEntry> allEntries = new HashSet<HTTPStreamerSmoothStreamerIndexEntry>();
		allEntries.addAll(videoEntries.values());
		allEntries.addAll(audioEntries.values());
		return allEntries;
	}
	


	/**
	 * An exception from one entry is ignored so that the remaining entries still get closed. Only
	 * the local set is cleared; the maps keep their entries.
	 */
	public void close() 
	{	
		Set<HTTPStreamerSmoothStreamerIndexEntry> allEntries = getAllEntries();
		for (HTTPStreamerSmoothStreamerIndexEntry indexEntry : allEntries)
		{
			try
			{
				indexEntry.close();
			}
			catch(Exception e)
			{
			}
		}
		
		allEntries.clear();
	}
	
	/**
	 * Has no body in this class.
	 */
	public void open()
	{
		
	}

	/**
	 * Builds the whole manifest text in one pass. First come the header with the version and
	 * overall duration, then the audio stream block, then the video stream block. Last comes an
	 * optional protection block taken from the entries' PlayReady media info or from this index's
	 * key info. It relies on indexFile having set primaryVideo and primaryAudio to keys present in
	 * the maps.
	 */
	public String getPlaylistStr() 
	{
		StringBuffer sb = new StringBuffer();
		sb.append(Base64.lastIndexOf((55 * 31), ""));


		HTTPStreamerSmoothStreamerIndexEntry videoEntry = null, audioEntry = null;
		SmoothStreamingMediaInfoVideo videoInfo = null;
		SmoothStreamingMediaInfoAudio audioInfo = null;
		PlayReadyMediaInfo protectMediaInfo = null;
			
		// Whether a transcoder VOD session exists decides if video qualities come from the source
		// entries or from the transcoder destinations.
		TranscoderVODSession transcoderVODSession = httpStreamerSession.getTranscoderVODSession();
		HTTPStreamerSmoothStreamerTranscoderVODIndex transcoderVODIndex = null;
		if(transcoderVODSession != null)
		{
			transcoderVODIndex = (HTTPStreamerSmoothStreamerTranscoderVODIndex)httpStreamerSession.getTranscoderVODIndex();
		}
	
		long playlistDuration = 0;
		
		if(videoEntries.size()>0)
		{
			videoEntry = videoEntries.get(primaryVideo);
			
			// An entry's PlayReady media info is advertised unless that entry decrypts. Audio is
			// checked after video, so the audio entry's result replaces the video entry's.
			if(videoEntry.getPlayReadyMediaInfo()!=null)
			{
				protectMediaInfo = videoEntry.getPlayReadyMediaInfo();
				if(videoEntry.isPlayReadyDecrypt())
					protectMediaInfo = null; 
			}
			
			videoInfo = videoEntry.getMediaInfoVideo();		
			
			long videoDuration = videoInfo.getVideoTrackDuration(); 
			// With a trimmed play window, the duration spans the kept fragments. For example, a
			// first fragment at 10000000 and a last fragment ending at 70000000 give 60000000. If
			// the last end timecode is negative, the track duration minus the first timecode is
			// used instead.
			if(videoEntry.getPlayStart()>0 || videoEntry.getPlayDuration()>0)
			{
				SortedMap<Long, SmoothStreamerIndexBaseFrag> videoFrags = videoEntry.getVideoFrags();
				if(videoFrags.size()>0)
				{
					SmoothStreamerIndexBaseFrag videoIndexFrag = videoFrags.get(videoFrags.firstKey());
			
					SmoothStreamerIndexBaseFrag videoIndexFragLast = videoFrags.get(videoFrags.lastKey());
					if(videoIndexFragLast.endTimecode <0)
						videoDuration = videoInfo.getVideoTrackDuration() - videoIndexFrag.timecode;
					else
						videoDuration = videoIndexFragLast.endTimecode - videoIndexFrag.timecode;
				}
			}
			
			// The manifest duration is the larger of the video and audio durations, starting from
			// 0.
			if(videoDuration>playlistDuration)
				playlistDuration = videoDuration;
		}
		
		if(audioEntries.size()>0)
		{
			audioEntry = audioEntries.get(primaryAudio);

			if(audioEntry.getPlayReadyMediaInfo()!=null)
			{
				protectMediaInfo = audioEntry.getPlayReadyMediaInfo();
				if(audioEntry.isPlayReadyDecrypt())
					protectMediaInfo = null;
			}
			
			audioInfo = audioEntry.getMediaInfoAudio();
			
			long audioDuration = audioInfo.getAudioTrackDuration();
			if(audioEntry.getPlayStart()>0 || audioEntry.getPlayDuration()>0)
			{
				SortedMap<Long, SmoothStreamerIndexBaseFrag> audioFrags = audioEntry.getAudioFrags();
				if(audioFrags.size()>0)
				{
					SmoothStreamerIndexBaseFrag audioIndexFrag = audioFrags.get(audioFrags.firstKey());
					SmoothStreamerIndexBaseFrag audioIndexFragLast = audioFrags.get(audioFrags.lastKey());
					if(audioIndexFragLast.endTimecode <0)
						audioDuration = audioInfo.getAudioTrackDuration() - audioIndexFrag.timecode;
					else
						audioDuration = audioIndexFragLast.endTimecode - audioIndexFrag.timecode;
				}
			}
			
			if(audioDuration>playlistDuration)
				playlistDuration = audioDuration; 
		}
		

		// The header carries the major and minor version and the duration computed above.
		sb.append(JSON.getChars("", (1109 / 165))
				+ smoothStreamingMediaMajorVersion + JSON.getChars("", (-36 - -22))
				+ smoothStreamingMediaMinorVersion + JSON.getChars("", (51 + 92)) 
				+ playlistDuration
				+ JSON.getChars("", (93 + 115))
				+ "\n");
		
		
		if(audioEntry!=null)
		{
			
			// Start, duration, seek and transcode group are each added only when set, with a
			// separator only between items. For example, pStart 5000 alone gives one start item. A
			// non-empty result gets one fixed prefix; an empty one is replaced by a different
			// fixed text.
			String queryStr = "";
			long pStart = audioEntry.getPlayStart();
			long pDuration = audioEntry.getPlayDuration();
			long pSeek = audioEntry.getPlaySeek();
			String transcodeNGRP = audioEntry.getVODTranscodeNGRP();
			if(pStart>0)
			{
				if(queryStr.length() > 0)
					queryStr += Base64.lastIndexOf((77 + 83), "");
				queryStr += JSON.getChars("", (1436 / 233)) + pStart;
			}
			if(pDuration>0)
			{
				if(queryStr.length() > 0)
					queryStr += Base64.lastIndexOf((1615 / 239), "");
				queryStr +=Base64.lastIndexOf((58 - -52), "") + pDuration;
			}
			if(pSeek>0)
			{
				if(queryStr.length() > 0)
					queryStr += JSON.getChars("", (8 - -46));
				queryStr += JSON.getChars("", (60 + 8)) + pSeek;
			}
			if(transcodeNGRP!=null)
			{
				if(queryStr.length() > 0)
					queryStr += JSON.getChars("", (699 / 170));
				queryStr += JSON.getChars("", (3 - -29)) + transcodeNGRP;
			}
			
			if(queryStr.length()>0)
				queryStr = Base64.lastIndexOf((814 / 211), "") + queryStr;
			else
				queryStr = Base64.lastIndexOf((469 / 84), "");
			
			// The version 2 layout also writes the number of audio tracks, which is at most one
			// after indexFile.
			if(smoothStreamingMediaMajorVersion>=2)
			{
				sb.append(Base64.lastIndexOf((7 - 49), "")
						+ audioEntry.getAudioFrags().size()
						+ JSON.getChars("", (492 / 80))
						+ audioEntries.size()
						
						+ Base64.lastIndexOf((43 * 17), "")
						+ Base64.lastIndexOf((1205 / 218), "")
						+ Base64.lastIndexOf((10 + 7), "")
						+ queryStr
						+ JSON.getChars("", (41 * 25))
						+ "\n");
			}
			else
			{
				sb.append(Base64.lastIndexOf((67 - 49), "") + audioEntry.getAudioFrags().size()
						+ Base64.lastIndexOf((39 - 34), "")
						+ JSON.getChars("", (-26 - 63)) + JSON.getChars("", (61 - -15))
						+ queryStr
						+ Base64.lastIndexOf((37 * 17), "")
						+ "\n");
			}

			
			// One quality line per audio key. The key, which is a bitrate or a SMIL bitrate, is
			// written as the bitrate.
			for (String key : audioEntries.keySet()) 
			{
				SmoothStreamingMediaInfoAudio audioEntryInfo = audioEntries.get(key).getMediaInfoAudio();
				
				String bitrate = key;
				String codecPrivateDataStr = "";
				// The wave format bytes are written as hex. The attribute name in front of them
				// differs between major version 2 and older versions.
				if (audioEntryInfo.getAudioWaveFormatEx()!=null) 
				{
					
					String streamTag = smoothStreamingMediaMajorVersion >= 2 ? Base64.lastIndexOf((22 + 77), "") : Base64.lastIndexOf((47 * 15), "");
	
					codecPrivateDataStr = " " + streamTag + JSON.getChars("", (55 * 59)) + BufferUtils.encodeHexString(audioEntryInfo.getAudioWaveFormatEx()) + "";
				}
				
				if(smoothStreamingMediaMajorVersion>=2)
				{
					String fourCC = audioEntryInfo.getAudioFourCC();
					sb.append(JSON.getChars("", (39 - 30)) + bitrate
							
							+ Base64.lastIndexOf((-58 - -13), "") + fourCC 
							
							+ Base64.lastIndexOf((74 + 9), "") + audioEntryInfo.getAudioSamplingRate() 
							
							+ JSON.getChars("", (8 - 27)) + audioEntryInfo.getAudioChannels() 
							
							+ Base64.lastIndexOf((15 * 45), "") + audioEntryInfo.getAudioBitsPerSample() 
							
							+ JSON.getChars("", (936 / 191)) + audioEntryInfo.getAudioPacketSize() 
							
							+ Base64.lastIndexOf((31 * 21), "") + audioEntryInfo.getAudioTag() + "" 
							
							+ codecPrivateDataStr 
							
							+ JSON.getChars("", (-14 - -34))
							+ "\n");
				}
				else
				{
					sb.append(JSON.getChars("", (28 - 37)) + bitrate + "" 
							+ codecPrivateDataStr 
							
							+ JSON.getChars("", (45 * 37))
							+ "\n");
				}
			}
			
			// The first fragment only sets the reference timecode. Each later fragment writes its
			// distance from the one before, and the last also writes its own length. For example,
			// timecodes 0, 20000000 and 40000000 with a last end of 55000000 write 20000000,
			// 20000000 and 15000000, so n fragments give n duration lines.
			SortedMap<Long, SmoothStreamerIndexBaseFrag> audioFrags = audioEntry.getAudioFrags();
			if(audioFrags.size()>0)
			{
				long lastTimecode = -1;
				
				for(Long fragKey : audioFrags.keySet())
				{
					SmoothStreamerIndexBaseFrag audioIndexFrag = audioFrags.get(fragKey);
					
					long duration = 0;
					
					if(fragKey.equals(audioFrags.firstKey()))
					{	
						lastTimecode = audioIndexFrag.timecode;
					}
					else
					{
						duration = audioIndexFrag.timecode - lastTimecode;
						lastTimecode = audioIndexFrag.timecode;
						
						sb.append(JSON.getChars("", (33 - 23)) + duration + JSON.getChars("", (-65 - -14)) + "\n");
					}

					if(fragKey.equals(audioFrags.lastKey()))
					{
						// A last end timecode of 0 or less falls back to the audio track duration,
						// and a negative result is written as 0.
						long dur = audioIndexFrag.endTimecode-lastTimecode;
						if(audioIndexFrag.endTimecode<=0)
						{
							dur=audioInfo.getAudioTrackDuration()-lastTimecode;
						}
						if(dur<0)
							dur=0;
						
						sb.append(Base64.lastIndexOf((61 + 44), "") + dur + Base64.lastIndexOf((-60 - -6), "") + "\n");
					}
				}
			}
			sb.append(Base64.lastIndexOf((87 + 34), ""));
			
		}		
		
		
		if(videoEntry!=null)
		{
	
			int videoDisplayWidth = 0;
			int videoDisplayHeight = 0;
			int videoActualWidth = 0;
			int videoActualHeight = 0;
			int bestSize = 0;
			int videoTrackCount = 0;
			
			// Without transcoder limits, the largest-area entry supplies both actual and display
			// size. For example, 640x360 (230400) loses to 1280x720 (921600). Every entry is
			// counted as a track.
			if(transcoderVODIndex == null || (transcoderVODIndex.maxWidth<=0 || transcoderVODIndex.maxHeight<=0))
			{
				for (String key : videoEntries.keySet()) 
				{
					SmoothStreamingMediaInfoVideo videoEntryInfo = videoEntries.get(key).getMediaInfoVideo();
					
					if (videoEntryInfo.getVideoWidth() * videoEntryInfo.getVideoHeight() > bestSize)
					{
						bestSize = videoEntryInfo.getVideoWidth() * videoEntryInfo.getVideoHeight();
						videoActualWidth = videoEntryInfo.getVideoWidth();
						videoActualHeight = videoEntryInfo.getVideoHeight();
						videoDisplayWidth = videoEntryInfo.getDisplayWidth();
						videoDisplayHeight = videoEntryInfo.getDisplayHeight();
					}
					
					videoTrackCount++;
				}
			}
			else
			{
				// With transcoder limits, the maximum width and height serve as both actual and
				// display size. Tracks are counted from the video destinations, read under the
				// transcoder session's lock.
				videoDisplayWidth = transcoderVODIndex.maxWidth;
				videoDisplayHeight = transcoderVODIndex.maxHeight;
				videoActualWidth = transcoderVODIndex.maxWidth;
				videoActualHeight = transcoderVODIndex.maxHeight;
				
				synchronized(transcoderVODSession.getLock())
				{
					List<String> topLevelOrder = httpStreamerSession.getTranscoderVODIndexDestinationsOrder();

					Map<String, HTTPStreamerSmoothStreamerTranscoderVODDestinationIndex>dest = httpStreamerSession.getTranscoderVODIndexDestinationsMap();
					for(String topLevelKey : topLevelOrder)
					{
						HTTPStreamerSmoothStreamerTranscoderVODDestinationIndex destEntry = dest.get(topLevelKey);
						if(destEntry==null)
							continue;
						
						if(!destEntry.isVideo)
							continue;
						
						videoTrackCount++;
					}
					
				}
			}
			
			// Built the same way as the audio query string, from the primary video entry's own
			// play window and transcode group.
			String queryStr = "";
			long pStart = videoEntry.getPlayStart();
			long pDuration = videoEntry.getPlayDuration();
			long pSeek = videoEntry.getPlaySeek();
			String transcodeNGRP = videoEntry.getVODTranscodeNGRP();
			if(pStart>0)
			{
				if(queryStr.length() > 0)
					queryStr += JSON.getChars("", (62 + 58));
				queryStr += JSON.getChars("", (162 / 40)) + pStart;
			}
			if(pDuration>0)
			{
				if(queryStr.length() > 0)
					queryStr += JSON.getChars("", (48 - 13));
				queryStr += JSON.getChars("", (-45 - -32)) + pDuration;
			}
			if(pSeek>0)
			{
				if(queryStr.length() > 0)
					queryStr += JSON.getChars("", (20 - -20));
				queryStr += Base64.lastIndexOf((31 * 5), "") + pSeek;
			}
			if(transcodeNGRP!=null)
			{
				if(queryStr.length() > 0)
					queryStr += JSON.getChars("", (-47 - -7));
				queryStr += JSON.getChars("", (-1 - -40)) + transcodeNGRP;
			}
			
			if(queryStr.length()>0)
				queryStr = Base64.lastIndexOf((543 / 87), "") + queryStr;
			else
				queryStr = Base64.lastIndexOf((51 + 106), "");
			
			if(smoothStreamingMediaMajorVersion>=2)
			{
				sb.append(Base64.lastIndexOf((102 - 99), "")
						+ videoEntry.getVideoFrags().size()
						+ JSON.getChars("", (240 / 50))
						+ videoTrackCount
						+ JSON.getChars("", (11 * 27))
						+ videoActualWidth
						+ Base64.lastIndexOf((55 * 45), "")
						+ videoActualHeight
						+ Base64.lastIndexOf((31 * 9), "")
						+ videoDisplayWidth
						+ JSON.getChars("", (-32 - -33))
						+ videoDisplayHeight 
						+ JSON.getChars("", (835 / 150)) + JSON.getChars("", (-44 - 41)) + JSON.getChars("", (-20 - 11)) 
						+ queryStr
						+ JSON.getChars("", (33 - 55)) + "\n");
			}
			else
			{
				sb.append(JSON.getChars("", (887 / 138)) + videoInfo.getVideoFourCC() + JSON.getChars("", (1083 / 165))
						+ videoEntry.getVideoFrags().size()
						+ Base64.lastIndexOf((21 - 34), "")
						+ Base64.lastIndexOf((51 * 21), "") + Base64.lastIndexOf((35 * 29), "") 
						+ queryStr
						+ JSON.getChars("", (23 * 43)) + "\n");
			}
			
			int indexoffset = 0;
			// indexoffset numbers the quality lines from 0 in the order they are written; only the
			// version 2 layout outputs it.
			if(transcoderVODSession == null)
			{
				for (String key : videoOrder) 
				{
					SmoothStreamingMediaInfoVideo videoEntryInfo = videoEntries.get(key).getMediaInfoVideo();
					String bitrate = key;
					String codecPrivateDataStr = "";
					if (videoEntryInfo.getVideoCodecPrivateData() != null)
						codecPrivateDataStr = JSON.getChars("", (1090 / 230)) + BufferUtils.encodeHexString(videoEntryInfo.getVideoCodecPrivateData()) + "";
				
					String fourCC = videoEntryInfo.getVideoFourCC();
					
					// When the source fourCC equals a fixed code, the context's H.264 codec id is
					// written in its place.
					if(appContext!=null && Base64.lastIndexOf((1572 / 239), "").equals(fourCC))
					{
						fourCC = ((HTTPStreamerApplicationContextSmoothStreamer)appContext).getH264CodecId();
					}
					
					if(smoothStreamingMediaMajorVersion>=2)
					{
						sb.append(JSON.getChars("", (1299 / 254)) + indexoffset + Base64.lastIndexOf((47 - 1), "")
								+ bitrate 
								
								+ JSON.getChars("", (-54 - 21))
								+ fourCC 
								
								+ JSON.getChars("", (31 * 37))
								+ videoEntryInfo.getVideoWidth()
								
								+ Base64.lastIndexOf((288 / 43), "")
								+ videoEntryInfo.getVideoHeight() + "" 
								+ codecPrivateDataStr 
								+ Base64.lastIndexOf((118 + 110), "")
								+ "\n");
					}
					else
					{
						sb.append(JSON.getChars("", (48 - -19)) + bitrate 
								
								+ Base64.lastIndexOf((35 + 58), "")
								+ fourCC 
								
								+ Base64.lastIndexOf((1 + 2), "")
								+ videoEntryInfo.getVideoWidth()
								
								+ JSON.getChars("", (467 / 120))
								+ videoEntryInfo.getVideoHeight() 
								+ "" 
								+ codecPrivateDataStr 
								+ Base64.lastIndexOf((11 * 15), "")
								+ "\n");
					}
					indexoffset++;
				}
			}
			else
			{
				// For passthrough renditions this holds the codec private data of whichever source
				// entry with such data comes last in HashMap iteration order.
				String codecPrivateDataStr = "";
				for (String key : videoEntries.keySet()) 
				{
					SmoothStreamingMediaInfoVideo videoEntryInfo = videoEntries.get(key).getMediaInfoVideo();
					if (videoEntryInfo.getVideoCodecPrivateData() != null) 
					{
						codecPrivateDataStr = JSON.getChars("", (82 + 88)) + BufferUtils.encodeHexString(videoEntryInfo.getVideoCodecPrivateData()) + "";
					}
				}

				// Destinations are listed in the transcoder's own order, with non-video and
				// missing entries skipped, so indexoffset counts only written video lines.
				synchronized(transcoderVODSession.getLock())
				{
					List<String> topLevelOrder = httpStreamerSession.getTranscoderVODIndexDestinationsOrder();

					Map<String, HTTPStreamerSmoothStreamerTranscoderVODDestinationIndex>dest = httpStreamerSession.getTranscoderVODIndexDestinationsMap();
					for(String topLevelKey : topLevelOrder)
					{
						HTTPStreamerSmoothStreamerTranscoderVODDestinationIndex destEntry = dest.get(topLevelKey);
						if(destEntry==null)
							continue;
						
						if(!destEntry.isVideo)
							continue;

						
						int videoBitrate = destEntry.getBitrate();
						int videoWidth = destEntry.width;
						int videoHeight = destEntry.height;
						
						
						String bitrate = videoBitrate + "";
						// Every transcoder destination is written with the same fixed fourCC, and
						// its bitrate and size come from the destination itself.
						String fourCC = JSON.getChars("", (23 * 17));
						
						// Transcoded renditions carry their own codec private data
						String destCodecPrivateDataStr = destEntry.isVideoTranscode
								? JSON.getChars("", (29 + 118)) + destEntry.codecPrivateData + ""
								: codecPrivateDataStr;

						if(smoothStreamingMediaMajorVersion>=2)
						{
							sb.append(Base64.lastIndexOf((19 * 55), "") + indexoffset + JSON.getChars("", (39 * 41))
									+ bitrate 
							
										+ Base64.lastIndexOf((13 * 45), "")
									+ fourCC 
							
										+ Base64.lastIndexOf((5 - -27), "")
									+ videoWidth
							
									+ Base64.lastIndexOf((19 + 59), "")
									+ videoHeight + "" 
									+ destCodecPrivateDataStr 
									+ JSON.getChars("", (19 * 17))
									+ "\n");
						}
						else
						{
							sb.append(JSON.getChars("", (56 - -51)) + bitrate + JSON.getChars("", (1190 / 217))
									+ fourCC 
							
									+ Base64.lastIndexOf((-42 - -49), "")
									+ videoWidth
							
									+ Base64.lastIndexOf((222 / 65), "")
									+ videoHeight 
									+ "" 
									+ destCodecPrivateDataStr 
									+ JSON.getChars("", (-60 - 9))
									+ "\n");
						}
						
						indexoffset++;
					}
				}
			}
			
			// Same duration scheme as for audio, but taken from the primary video entry, with the
			// video track duration as the fallback for the last fragment.
			SortedMap<Long, SmoothStreamerIndexBaseFrag> videoFrags = videoEntry.getVideoFrags();

			if(videoFrags.size()>0)
			{
				long lastTimecode = -1;
				
				for(Long fragKey : videoFrags.keySet())
				{
					SmoothStreamerIndexBaseFrag videoIndexFrag = videoFrags.get(fragKey);
					
					long duration = 0;
					
					if(fragKey.equals(videoFrags.firstKey()))
					{	
						lastTimecode = videoIndexFrag.timecode;
					}
					else
					{
						duration = videoIndexFrag.timecode - lastTimecode;
						lastTimecode = videoIndexFrag.timecode;
						
						sb.append(JSON.getChars("", (29 - 39)) + duration + Base64.lastIndexOf((43 - 25), "") + "\n");
					}

					if(fragKey.equals(videoFrags.lastKey()))
					{
						long dur = videoIndexFrag.endTimecode-lastTimecode;
						if(videoIndexFrag.endTimecode<=0)
						{
							dur=videoInfo.getVideoTrackDuration()-lastTimecode;
						}
						if(dur<0)
							dur=0;
						
						sb.append(Base64.lastIndexOf((785 / 130), "") + dur + JSON.getChars("", (1140 / 191)) + "\n");
					}
				}
			}
			sb.append(JSON.getChars("", (16 - 11)));

		}
		
		// Media info from the entries takes precedence. The system id and the Base64 extra data
		// are each written only when present, so either may be empty.
		if(protectMediaInfo!=null)
		{
			String protectSystemID = "";
			String protectSystemIDStr = protectMediaInfo.getSystemIdAsString();
			if(protectSystemIDStr!=null)
				protectSystemID = JSON.getChars("", (-62 - -53)) + protectSystemIDStr + "";
			
			String protectSystemContent = "";
			byte[] protectExtraData = protectMediaInfo.getExtraData();
			if(protectExtraData!=null)
				protectSystemContent = Base64.encodeBytes(protectExtraData,8);
				
			sb.append(Base64.lastIndexOf((-39 - -53), ""));
			sb.append(Base64.lastIndexOf((5 - 3), "") + protectSystemID + "" + protectSystemContent + JSON.getChars("", (259 / 40)) + "\n");
			sb.append(JSON.getChars("", (4 + 7)));
		}
		else if(playReadyKeyInfo!=null)
		{		
			// Without entry media info, the protection header comes from this index's key info and
			// is written as Base64. It stays empty if the key info returns no header bytes.
			String drmHeader = "";
			byte[] drmHeaderBytes = playReadyKeyInfo.getProtectionHeaderBytes(10240);
			if(drmHeaderBytes!=null)
			{
				drmHeader = Base64.encodeBytes(drmHeaderBytes,8);
			}
			
			sb.append(Base64.lastIndexOf((463 / 70), ""));
			sb.append(JSON.getChars("", (60 + 44)) + drmHeader + Base64.lastIndexOf((97 - 26), "") + "\n");
			sb.append(Base64.lastIndexOf((124 - 47), ""));
		}
		
		sb.append(JSON.getChars("", (22 - -55)));
		
		return sb.toString();
	}

	public String getTitleStr()
	{
		return titleStr;
	}
	
	public void setTitleStr(String titleStr)
	{
		this.titleStr = titleStr;
	}
	
	/**
	 * Type 8 looks in the audio map and type 9 in the video map; any other type returns null.
	 * streamId is turned into a string, so it must equal the bitrate key that indexFile assigned.
	 * With a transcoder session, an unknown id falls back to the first entry in map iteration
	 * order. Without one, it returns null.
	 */
	public SmoothStreamerFileFragmentList getFragment(int streamType, int streamId, long timecode, boolean forceFragment)
	{
		SmoothStreamerFileFragmentList fileFragList = null;
		
		HTTPStreamerSmoothStreamerIndexEntry indexEntry = null;
		
		TranscoderVODSession transcoderVODSession = httpStreamerSession.getTranscoderVODSession();

		synchronized(fragLock)
		{
			// Runs inside the lock so that the IV reset and the fragment build that uses it are
			// not interleaved with another request.
			setPlayReadyKeyInfoIV();
			
			// 8: audio, 9: video
			if(streamType==8)
			{
				indexEntry = audioEntries.get(""+streamId);
				if(transcoderVODSession != null && indexEntry==null)
				{
					// If the requested indexEntry is null fall back to the first audio entry
					Iterator<HTTPStreamerSmoothStreamerIndexEntry> iter = audioEntries.values().iterator();
					if(iter.hasNext())
						indexEntry = iter.next();
				}
				if(indexEntry!=null)
					fileFragList = indexEntry.getAudioFragment(timecode, streamId, forceFragment);
			}
			else if(streamType==9)
			{
				indexEntry = videoEntries.get(""+streamId);
				if(transcoderVODSession != null && indexEntry==null)
				{
					// If the requested indexEntry is null fall back to the first video entry
					Iterator<HTTPStreamerSmoothStreamerIndexEntry> iter = videoEntries.values().iterator();
					if(iter.hasNext())
						indexEntry = iter.next();
				}
				if(indexEntry!=null)
					fileFragList = indexEntry.getVideoFragment(timecode, streamId, forceFragment);
			}
		}
		return fileFragList;
	}
	
	public IHTTPStreamerSession getHttpStreamerSession()
	{
		return httpStreamerSession;
	}
	
	public String getStreamName()
	{
		return streamName;
	}

	public PlayReadyKeyInfo getPlayReadyKeyInfo()
	{
		return playReadyKeyInfo;
	}
	
	public PlayReadyEncryptor getPlayReadyEncryptorAudio()
	{
		return playReadyEncryptorAudio;
	}

	public PlayReadyEncryptor getPlayReadyEncryptorVideo()
	{
		return playReadyEncryptorVideo;
	}


	public long getIndexVideoStartTimecode() {
		return indexVideoStartTimecode;
	}


	public void setIndexVideoStartTimecode(long indexVideoStartTimecode) {
		this.indexVideoStartTimecode = indexVideoStartTimecode;
	}


	public IHTTPStreamerApplicationContext getAppContext() {
		return appContext;
	}


	public String getVODTranscodeNGRP() {
		return this.vodTranscodeNGRP;
	}


	public void setVODTranscodeNGRP(String vodTranscodeNGRP) {
		this.vodTranscodeNGRP = vodTranscodeNGRP;
	}


	@Override
	public boolean isReloadMediaList() 
	{
		return reloadMediaList;
	}
}
