/*
 * Manages one HTTP streaming session that serves media through per-session indexes and tracks its
 * playback position. Indexes are cached by registry key. Each is built on first request through a
 * fixed create, init, open and index sequence, with VOD listener notices between the steps, and
 * all of them are closed at shutdown. Live and VOD chunks update the stream position, and a break
 * in VOD chunk numbering is treated as a jump. For transcoder VOD, each usable transcoder
 * destination becomes a destination index keyed by a unique bitrate string, and an audio-only
 * entry may be added. The indexes map is guarded by its own monitor, the chunk position state by
 * the base class lock, and the destination walk by the transcoder session lock.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.HTTPStreamerCupertinoIndexFile;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.HTTPStreamerCupertinoIndexPlaylist;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.HTTPStreamerCupertinoTranscoderVODDestinationIndex;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.HTTPStreamerCupertinoTranscoderVODIndex;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.IHTTPStreamerCupertinoIndex;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunk;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.LiveStreamPacketizerCupertinoUtils;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerSessionBase;
import com.lanteza.wms.httpstreamer.model.IHTTPSessionNotify;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.module.ModuleCore;
import com.lanteza.wms.timedtext.model.TimedTextRequest;
import com.lanteza.wms.transcoder.model.LiveStreamTranscoder;
import com.lanteza.wms.transcoder.model.TranscoderStreamDestination;
import com.lanteza.wms.transcoder.model.TranscoderStreamDestinationAudio;
import com.lanteza.wms.transcoder.model.TranscoderStreamDestinationVideo;
import com.lanteza.wms.transcoder.model.TranscoderVideoFrameSizeHolder;
import com.lanteza.wms.transcoder.util.TranscoderStreamUtils;
import com.lanteza.wms.transcoder.vod.TranscoderVODDestination;
import com.lanteza.wms.transcoder.vod.TranscoderVODSession;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HTTPStreamerSessionCupertino extends HTTPStreamerSessionBase implements IHTTPSessionNotify
{
	/**
	 * Indexes opened by this session, keyed by index registry key. Every access synchronizes on
	 * this map, and getIndex holds that lock for the whole build, so two requests for the same key
	 * build it only once.
	 */
	private Map<String,IHTTPStreamerCupertinoIndex> indexes = new HashMap<String,IHTTPStreamerCupertinoIndex>();
	/**
	 * Chunk index of the last VOD chunk logged, or -1 before any, so the first chunk is never
	 * treated as a jump. It is read and written under super.lock.
	 */
	private long lastChunkIndex = -1;
	
	/**
	 * Fixes the connection type, session protocol and session timeout codes that the base class
	 * uses for this session.
	 */
	public HTTPStreamerSessionCupertino()
	{
		super.connectionHolder.setConnectionType(2);
		setSessionProtocol(1);
		setSessionTimeout(20000);
	}

	private final void closeIndexes()
	{
		// The entries are copied and cleared under the map lock, then closed outside it. This
		// keeps close and listener callbacks from running while the lock is held, and later
		// lookups cannot return an index that is being closed.
		List<IHTTPStreamerCupertinoIndex> indexesToClose = new ArrayList<IHTTPStreamerCupertinoIndex>();

		synchronized (this.indexes)
		{
			indexesToClose.addAll(indexes.values());
			indexes.clear();
		}
		
		// When no context is returned, each index is still closed but the VOD listeners get no
		// destroy notice. A non-null context must be the Cupertino context for the cast below to
		// succeed.
		IHTTPStreamerApplicationContext ctxt = appInstance.getHTTPStreamerApplicationContext(getHTTPStreamerAdapter().getAdapterName(), true);
		
		for(IHTTPStreamerCupertinoIndex index : indexesToClose)
		{
			index.close();
			
			if (ctxt != null)
				((HTTPStreamerApplicationContextCupertinoStreamer)ctxt).notifyVODListenerOnDestroy(index);				
		}
		
	}
	
	public void shutdown()
	{
		// Indexes are closed before the base shutdown runs.
		closeIndexes();
		
		super.shutdown();
		
		// The closing log entry is written only for validated sessions. This session's global log
		// values are set just for that call and cleared after it.
		if (isValidated())
		{
			updateLoggingValues();
			WMSLoggerFactory.getLoggerObj(getAppInstance()).info(null, null, JSON.getChars("", 13 - 27), "", 200, getSessionId());
			clearLoggingValues();
		}
	}

	/**
	 * Uses the same lock as getIndex, but the answer can change as soon as the lock is released.
	 */
	public boolean containsIndex(String indexRegistryKey)
	{
		boolean contains = false;
		
		synchronized(indexes)
		{
			contains = indexes.containsKey(indexRegistryKey);
		}
		
		return contains;
	}
	
	/**
	 * Returns the cached index for the key, or builds, caches and returns a new one, and returns
	 * null when building throws. The order is construct, notify create, init, notify init, open,
	 * notify open, index the file, cache, index the transcoder VOD session if any, then notify
	 * index.
	 */
	public IHTTPStreamerCupertinoIndex getIndex(IHTTPStreamerApplicationContext httpStreamerApp, IHTTPStreamerSession httpStreamerSession, String extractString, String uriPath, String indexRegistryKey, long startSeconds, long endSeconds, long pauseTimeSeconds, TimedTextRequest timedTextRequest, String vodKey)
	{
		IHTTPStreamerCupertinoIndex index = null;
		
		IApplicationInstance appInstance = httpStreamerApp.getAppInstance();
		
		synchronized(indexes)
		{
			index = indexes.get(indexRegistryKey);
			// An HTTP origin session forces a rebuild when the cached index reports that its media
			// list must be reloaded. The stale entry is removed from the map but is not closed
			// here.
			if (index != null && httpStreamerSession != null && httpStreamerSession.isHTTPOrigin() && index.isReloadMediaList())
			{
				index = null;
				indexes.remove(indexRegistryKey);
			}
			
			if (index == null)
			{
				boolean createIndexSucceeded = true;

				try
				{
					// create the index; content type 2 is a playlist
					int contentType = appInstance.getMediaReaderContentType(uriPath);
					if(contentType == 2)
						index = new HTTPStreamerCupertinoIndexPlaylist(); 
					else
						index = new HTTPStreamerCupertinoIndexFile(); 
					
					((HTTPStreamerApplicationContextCupertinoStreamer)httpStreamerApp).notifyVODListenerOnCreate(index, httpStreamerApp, httpStreamerSession, extractString, uriPath, indexRegistryKey);
					
					index.init(httpStreamerApp, httpStreamerSession, extractString, uriPath, indexRegistryKey, startSeconds, endSeconds, pauseTimeSeconds, timedTextRequest, vodKey);
					
					((HTTPStreamerApplicationContextCupertinoStreamer)httpStreamerApp).notifyVODListenerOnInit(index, httpStreamerApp, httpStreamerSession, extractString, uriPath, indexRegistryKey);
					
					// open the index
					index.open();
					((HTTPStreamerApplicationContextCupertinoStreamer)httpStreamerApp).notifyVODListenerOnOpen(index, httpStreamerApp, httpStreamerSession, extractString, uriPath, indexRegistryKey);
					
					// index file
					index.indexFile(httpStreamerSession);
					// The index is cached only after indexFile returns, so an exception during
					// construction, init, open or indexing leaves no entry for this key.
					indexes.put(indexRegistryKey, index);
					
					// If the session has a transcoder VOD session, it is indexed with the same
					// vodKey after the index is cached.
					TranscoderVODSession transcoderVODSession = httpStreamerSession.getTranscoderVODSession();
					if (transcoderVODSession != null)
					{
						transcoderVODSession.index(httpStreamerApp, vodKey);
					}
					
					((HTTPStreamerApplicationContextCupertinoStreamer)httpStreamerApp).notifyVODListenerOnIndex(index, httpStreamerApp, httpStreamerSession, extractString, uriPath, indexRegistryKey);
			
				}
				catch (Exception e)
				{
					// Any exception is logged with the adapter's logger and marks the build as
					// failed instead of propagating.
					WMSLoggerFactory.getLogger(HTTPStreamerAdapterCupertinoStreamer.class).warn(JSON.getChars("", -57 - -15), e);
					createIndexSucceeded = false;
				}
				
				// On failure the partly built index is closed, errors from close are ignored, and
				// null is returned to the caller.
				if (!createIndexSucceeded)
				{
					try
					{
						if (index != null)
						{
							index.close();
						}	
					}
					catch (Exception e)
					{
						
					}
					index = null;
				}
			}
			
		}
		
		return index;
	}
	
	public void updateLoggingValues()
	{
		super.updateLoggingValues();
		// After the base values, one extra global log value is set for this session type.
		WMSLoggerFactory.putGlobalLogValue(Base64.lastIndexOf(59 * 63, ""), "");
	}
	
	public void clearLoggingValues()
	{
		super.clearLoggingValues();
	}
	
	public void logLiveChunk(LiveStreamPacketizerCupertinoChunk chunk)
	{
		if (chunk != null)
		{
			// Position becomes the chunk end: a start of 30000 and a duration of 10000 give 40000.
			synchronized (super.lock) 
			{			
				setStreamPosition(chunk.getStartTimecode() + chunk.getDuration());
			}			
		}
	}
	
	public void logVODChunk(LiveStreamPacketizerCupertinoChunk chunk)
	{
		if (chunk != null)
		{
			synchronized (super.lock) 
			{
				long chunkIndex = chunk.getChunkIndex();
				long chuntStartTime = chunk.getStartTimecode();
				long chunkDuration = chunk.getDuration();
				
				if (lastChunkIndex >= 0)
				{
					// A chunk that does not directly follow the last one, for example 9 after 4 or
					// a repeat of 4, counts as a jump. Position first moves to the new chunk's
					// start, and an info entry naming the stream is logged.
					if (chunkIndex != (lastChunkIndex+1))
					{
						setStreamPosition(chuntStartTime);
						WMSLoggerFactory.getLogger(ModuleCore.class).info(null, super.stream, Base64.lastIndexOf(585 / 95, ""), "", 200, super.stream.getName());
					}
				}
				
				lastChunkIndex = chunkIndex;
				// Position always ends at the chunk's end, so consecutive chunks advance it one
				// chunk at a time.
				setStreamPosition(chuntStartTime + chunkDuration);
			}			
		}
	}

	public void notifyHTTPSessionCreate(IApplicationInstance appInstance, IHTTPStreamerSession httpSession)
	{
		// The cast requires the notified session to be a HTTPStreamerSessionCupertino; any other
		// session type throws ClassCastException.
		appInstance.getModFunctions().onHTTPCupertinoStreamingSessionCreate((HTTPStreamerSessionCupertino)httpSession);
	}

	public void notifyHTTPSessionDestroy(IApplicationInstance appInstance, IHTTPStreamerSession httpSession)
	{
		appInstance.getModFunctions().onHTTPCupertinoStreamingSessionDestroy((HTTPStreamerSessionCupertino)httpSession);
	}

	/**
	 * Installs a new transcoder VOD index and fills the session's bitrate-keyed destination map
	 * and its order list, one entry per destination whose tracks qualify. Does nothing when there
	 * is no transcoder VOD session.
	 */
	public void indexTranscoderVOD(IHTTPStreamerApplicationContext appCtx, String vodKey)
	{
		TranscoderVODSession transcoderVODSession = getTranscoderVODSession();
		if (transcoderVODSession != null)
		{
    		List<TranscoderVODDestination> vodDestinations = transcoderVODSession.getVODDestinations();
    		
    		int codecStringFormatId = ((HTTPStreamerApplicationContextCupertinoStreamer)appCtx).getCodecStringFormatId();
    		boolean autoCreateMultibitratePlaylist = ((HTTPStreamerApplicationContextCupertinoStreamer)appCtx).isAutoCreateMultibitratePlaylist();
    		List<String> indexDestinationsOrder = getTranscoderVODIndexDestinationsOrder();
    		Map<String, HTTPStreamerCupertinoTranscoderVODDestinationIndex> indexDestinationsMap = getTranscoderVODIndexDestinationsMap();
    		
    		HTTPStreamerCupertinoTranscoderVODIndex transcoderVODIndex = new HTTPStreamerCupertinoTranscoderVODIndex();
    		
    		// Source bitrates and codec info describe pass-through tracks. A missing or
    		// non-positive value excludes any pass-through destination that needs it.
    		int sourcePassThroughAudioBitrate = transcoderVODSession.getAudioBitrate();
    		int sourcePassThroughVideoBitrate = transcoderVODSession.getVideoBitrate();
    		MediaCodecInfoAudio sourcePassThroughAudioCodecInfo = transcoderVODSession.getCodecInfoAudio();
    		MediaCodecInfoVideo sourcePassThroughVideoCodecInfo = transcoderVODSession.getCodecInfoVideo();
    		
    		// Audio-only state: the codec string and bitrate of the last audio-bearing
    		// destination, that destination, and whether some destination already carries audio
    		// alone.
    		String audioOnlyCodecStr = "";
    		int audioOnlyBitrate = 0;
    		TranscoderVODDestination transcoderVODAudioDestination = null;
    		boolean audioOnlyDestinationFound = false;
    		
    		// The new index is installed and the destination map filled while holding the
    		// transcoder session lock.
    		synchronized(transcoderVODSession.getLock())
    		{
	    		setTranscoderVODIndex(transcoderVODIndex);
	    		
	    		// register each usable destination under a unique bitrate key
	    		for(TranscoderVODDestination transcoderVODDestination : vodDestinations)
	    		{
	    			TranscoderStreamDestination transStreamDest = transcoderVODDestination.getStreamDestination();
	    			// Destinations with no stream destination are skipped entirely.
	    			if (transStreamDest == null)
		    			continue;
	    			
	    			TranscoderStreamDestinationAudio tsdAudio = transStreamDest.getAudio();
	    			TranscoderStreamDestinationVideo tsdVideo = transStreamDest.getVideo();
	    			
	    			HTTPStreamerCupertinoTranscoderVODDestinationIndex transcoderVODDestinationIndex = new HTTPStreamerCupertinoTranscoderVODDestinationIndex();
	    			transcoderVODDestinationIndex.setTranscoderVODDestination(transcoderVODDestination);
	    			
	    			int bitrate = 0;
	
	    			// Any continue inside the audio or video checks drops the whole destination,
	    			// even if the other track would qualify.
	    			if (tsdAudio != null && !tsdAudio.isDisable())
	    			{
	    				if (tsdAudio.isPassThrough())
		    			{	
		    				if (sourcePassThroughAudioBitrate <= 0 || sourcePassThroughAudioCodecInfo == null)
		    					continue;

			    			bitrate += sourcePassThroughAudioBitrate;
							transcoderVODDestinationIndex.isAudio = true;
							// Each qualifying audio track overwrites these, so the audio-only
							// entry later refers to the last such destination in list order.
							transcoderVODAudioDestination = transcoderVODDestination;
							audioOnlyBitrate = sourcePassThroughAudioBitrate;
							audioOnlyCodecStr = sourcePassThroughAudioCodecInfo.toCodecsStr();
							
							if (transcoderVODDestinationIndex.codecStr.length() > 0)
								transcoderVODDestinationIndex.codecStr += "";

							transcoderVODDestinationIndex.codecStr += sourcePassThroughAudioCodecInfo.toCodecsStr();
		    			}
		    			else
		    			{
		    				// codec 10 is AAC
		    				if (tsdAudio.getBitrate() <= 0 || tsdAudio.getCodec() != 10)
		    					continue;

			    			bitrate += tsdAudio.getBitrate();
			    			transcoderVODDestinationIndex.isAudio = true;
							transcoderVODAudioDestination = transcoderVODDestination;
							audioOnlyBitrate = sourcePassThroughAudioBitrate;
							audioOnlyCodecStr = JSON.getChars("", 9 * 41);
							
							if (transcoderVODDestinationIndex.codecStr.length() > 0)
								transcoderVODDestinationIndex.codecStr += "";

							transcoderVODDestinationIndex.codecStr += Base64.lastIndexOf(30 + 34, "");
		    			}
	    			}

	    			// Video counts only when it is enabled and the destination is not flagged
	    			// audio-only.
	    			if (tsdVideo != null && !tsdVideo.isDisable() && !transcoderVODDestination.isAudioOnly())
	    			{
	    				if (tsdVideo.isPassThrough())
	    				{
		    				if (sourcePassThroughVideoBitrate <= 0 || sourcePassThroughVideoCodecInfo == null)
		    					continue;

			    			bitrate += sourcePassThroughVideoBitrate;
			    			transcoderVODDestinationIndex.isVideo = true;
			    			
			    			if (transcoderVODDestinationIndex.codecStr.length() > 0)
								transcoderVODDestinationIndex.codecStr += "";
			    			transcoderVODDestinationIndex.codecStr += LiveStreamPacketizerCupertinoUtils.codecInfoVideoToCodecsStr(sourcePassThroughVideoCodecInfo, codecStringFormatId, false);
			    			// Resolution is recorded only when both display dimensions are
			    			// positive.
			    			if (sourcePassThroughVideoCodecInfo.getDisplayWidth() > 0 && sourcePassThroughVideoCodecInfo.getDisplayHeight() > 0)
			    				transcoderVODDestinationIndex.resolutionStr = sourcePassThroughVideoCodecInfo.getDisplayWidth()+""+sourcePassThroughVideoCodecInfo.getDisplayHeight();
	    				}
	    				else
	    				{
		    				// codec 7 is H.264
		    				if (tsdVideo.getBitrate() <= 0 || tsdVideo.getCodec() != 7)
		    					continue;

			    			bitrate += tsdVideo.getBitrate();
			    			transcoderVODDestinationIndex.isVideo = true;

			    			// The profile name is mapped to an id, then to the profile number used
			    			// in the codecs string.
			    			int videoProfileId = TranscoderStreamUtils.videoProfileToId(tsdVideo.getProfile());
			    			int videoProfileNumber = TranscoderStreamUtils.videoProfileIdToNumber(videoProfileId);
			    			long videoWidth = -1;
			    			long videoHeight = -1;
			    			// Frame rate comes from the source codec info, or else from the live
			    			// transcoder's source stream frame rate, and is then divided by the
			    			// skip frame count. For example, 30 fps with a skip count of 2 gives
			    			// 15.
			    			double videoFrameRate = 0.0;
			    			if (sourcePassThroughVideoCodecInfo != null)
			    				videoFrameRate = sourcePassThroughVideoCodecInfo.getFrameRate();
			    			if (videoFrameRate <= 0.0)
			    				videoFrameRate = ((LiveStreamTranscoder)transcoderVODSession.getLiveStreamTranscoder()).getSourceStreamFrameRate();
			    			int skipFrameCount = tsdVideo.getSkipFrameCount();
			    			if (skipFrameCount > 0)
			    				videoFrameRate /= skipFrameCount;
			    			
			    			TranscoderVideoFrameSizeHolder videoFrameSizeHolder = transcoderVODDestination.getVideoFrameSizeHolder();
			    			// A known actual output frame size feeds both the level estimate and
			    			// the resolution string.
			    			if(videoFrameSizeHolder != null && videoFrameSizeHolder.getActualWidth() > 0 && videoFrameSizeHolder.getActualHeight() > 0)
			    			{
			    				videoWidth = videoFrameSizeHolder.getActualWidth();
			    				videoHeight = videoFrameSizeHolder.getActualHeight();
			    				transcoderVODDestinationIndex.resolutionStr = videoWidth+""+videoHeight;
			    			}
			    				
			    			// Without a known size, the level is estimated for 640x360 and no
			    			// resolution string is set.
			    			if (videoWidth <= 0 || videoHeight <= 0)
			    			{
			    				videoWidth = 640;
			    				videoHeight = 360;
			    			}
			    			
			    			// The level is estimated from size, frame rate and destination
			    			// bitrate. Together with the profile number and format id, it goes
			    			// into the codecs string.
			    			int videoLevelNumber = H264Utils.estimateLevel((int)videoWidth, (int)videoHeight, videoFrameRate, tsdVideo.getBitrate());
			    			
							if (transcoderVODDestinationIndex.codecStr.length() > 0)
								transcoderVODDestinationIndex.codecStr += "";
							
			    			transcoderVODDestinationIndex.codecStr += LiveStreamPacketizerCupertinoUtils.codecInfoVideoToCodecsStr(tsdVideo.getCodec(), videoProfileNumber, videoLevelNumber, codecStringFormatId);
	    				}
	    			}
	    			
	    			// A destination where no audio or video track was counted has a bitrate of 0
	    			// and is skipped.
	    			if (bitrate <= 0)
	    				continue;
	    			
	    			if (transcoderVODDestinationIndex.isAudio && !transcoderVODDestinationIndex.isVideo)
	    				audioOnlyDestinationFound = true;
	    			
	    			// Key collisions are resolved by counting up from the summed bitrate. For
	    			// example, two destinations of 96000 + 800000 get keys 896000 and 896001.
	    			// setBitrate stores the adjusted value, and the order list keeps insertion
	    			// order.
	    			int index = bitrate;
	    			while(true)
	    			{
	    				if (!indexDestinationsMap.containsKey(index+""))
	    				{
	    					transcoderVODDestinationIndex.setBitrate(index);
	    					indexDestinationsOrder.add(index+"");
	    					indexDestinationsMap.put(index+"", transcoderVODDestinationIndex);
	    					break;
	    				}
	    				index++;
	    			}
	    			
	    		}
	    		
    		}
    		
    		// An extra audio-only entry is added only when multibitrate playlists are
    		// auto-created, no destination was audio-only, and some destination carried audio.
    		// This step runs after the transcoder session lock is released.
    		if (autoCreateMultibitratePlaylist)
    		{
	    		if (!audioOnlyDestinationFound && transcoderVODAudioDestination != null)
	    		{
	    			// Its key starts at audioOnlyBitrate and is bumped past taken keys in the same
	    			// way. It reuses the last audio destination with addAudioOnlyParam set, and
	    			// keeps the default codec string when none was recorded.
	    			int index = audioOnlyBitrate;
	    			while(true)
	    			{
	    				if (!indexDestinationsMap.containsKey(index+""))
		    			{
		    				HTTPStreamerCupertinoTranscoderVODDestinationIndex audioVODDestinationIndex = new HTTPStreamerCupertinoTranscoderVODDestinationIndex();
		    				audioVODDestinationIndex.setTranscoderVODDestination(transcoderVODAudioDestination);
		    				audioVODDestinationIndex.addAudioOnlyParam = true;
		    				audioVODDestinationIndex.setBitrate(index);
			    			indexDestinationsOrder.add(index+"");
			    			indexDestinationsMap.put(index+"", audioVODDestinationIndex);
			    			if (audioOnlyCodecStr.length() > 0)
			    				audioVODDestinationIndex.codecStr = audioOnlyCodecStr;
			    			
			    			break;
		    			}
	    				
	    				index++;
	    			}
	    		}
    		}

		}
	}
}
