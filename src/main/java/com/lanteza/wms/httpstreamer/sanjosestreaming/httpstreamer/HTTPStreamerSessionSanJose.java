/*
 * Holds per-client state for a San Jose HTTP streaming session. That state is a cache of stream
 * indexes keyed by index id, the last VOD chunk index used to spot seeks, and the set of ABST keys
 * already recorded. getIndex and getIndexLive build indexes lazily under the cache's lock, and
 * shutdown closes them all together. The chunk logging calls advance the session's stream
 * position. indexTranscoderVOD turns the VOD transcoder's destinations into bitrate-keyed entries
 * in the session's transcoder VOD order list and map, and the create and destroy notifications
 * hand the session to the application instance's module functions.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.httpstreamer;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerSessionBase;
import com.lanteza.wms.httpstreamer.model.IHTTPSessionNotify;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.sanjosestreaming.file.HTTPStreamerSanJoseIndex;
import com.lanteza.wms.httpstreamer.sanjosestreaming.file.HTTPStreamerSanJoseLiveIndex;
import com.lanteza.wms.httpstreamer.sanjosestreaming.file.HTTPStreamerSanJoseTranscoderVODDestinationIndex;
import com.lanteza.wms.httpstreamer.sanjosestreaming.file.HTTPStreamerSanJoseTranscoderVODIndex;
import com.lanteza.wms.httpstreamer.sanjosestreaming.file.IHTTPStreamerSanJoseIndex;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJoseChunk;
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
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class HTTPStreamerSessionSanJose extends HTTPStreamerSessionBase implements IHTTPSessionNotify
{
	/**
	 * Cache of opened indexes by index id. Every access synchronizes on this map, and the getters
	 * only add an entry after init, open and indexFile have all succeeded.
	 */
	private Map<String, IHTTPStreamerSanJoseIndex> indexes = new HashMap<String, IHTTPStreamerSanJoseIndex>();
	/**
	 * -1 until the first VOD chunk is logged, so the first chunk is never treated as a seek.
	 */
	private long lastChunkIndex = -1;
	/**
	 * ABST keys already recorded. It is guarded by its own monitor, separate from the index cache.
	 */
	private Set<String> firstABSTRequests = new HashSet<String>();
	
	/**
	 * Sets the connection type, session protocol and a 20000 session timeout, using the numeric
	 * codes as they stand.
	 */
	public HTTPStreamerSessionSanJose()
	{
		super();
		super.connectionHolder.setConnectionType(4);
		this.setSessionProtocol(2);
		this.setSessionTimeout(20000);
	}

	/**
	 * Copies and clears the map while holding its lock, then closes each index outside the lock. A
	 * slow close cannot block threads looking up indexes, and later lookups build new indexes
	 * instead of reusing closed ones.
	 */
	private final void closeIndexes()
	{
		List<IHTTPStreamerSanJoseIndex> tempIndexes = new ArrayList<IHTTPStreamerSanJoseIndex>();
		
		synchronized(indexes)
		{
			tempIndexes.addAll(indexes.values());
			indexes.clear();
		}					
		
		for(IHTTPStreamerSanJoseIndex index : tempIndexes)
			index.close();
	}
	
	/**
	 * Indexes are closed before the base shutdown. The disconnect log line is written only for
	 * validated sessions, with the logging values set just for that call and cleared afterwards.
	 */
	@Override
	public void shutdown() 
	{
		closeIndexes();
		super.shutdown();

		if (isValidated())
		{
			updateLoggingValues();						
			WMSLoggerFactory.getLoggerObj(this.getAppInstance()).info(null, null, JSON.getChars("", 651 / 194), "disconnect", 200, this.getSessionId());
			clearLoggingValues();
		}
	}
	
	public boolean containsIndex(String indexId)
	{
		synchronized(indexes)
		{
			return indexes.containsKey(indexId);
		}
	}

	/**
	 * Builds a live index in the order init, open, indexFile, with fixed play values: start 0,
	 * duration -1, seek 0, no timed text and no transcode group. Any exception is logged and the
	 * partly built index is closed, with close failures swallowed. The caller therefore gets
	 * either a fully indexed object or null. This method never touches the session cache.
	 */
	public static IHTTPStreamerSanJoseIndex createIndexLive(IHTTPStreamerApplicationContext appContext, IHTTPStreamerSession httpSession, String appName, String appInstName, String indexId)
	{
		IHTTPStreamerSanJoseIndex index = null;
		boolean indexValid = false;
		try
		{
			index = new HTTPStreamerSanJoseLiveIndex();
			index.init(appContext, httpSession, appName, appInstName, indexId, 0, -1, 0, null, null);
			index.open();
			index.indexFile(httpSession);
			
			indexValid = true;
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerAdapterSanJoseStreamer.class).warn(Base64.lastIndexOf(830 / 219, ""), e);
		}
		
		if (indexValid == false)
		{
			try
			{
				if (index != null)
					index.close();
			}
			catch(Exception e)
			{}
			index = null;
		}

		return index;
	}
	
	/**
	 * Returns the cached live index unless the requesting session is an HTTP origin and the index
	 * asks for its media list to be reloaded; in that case the entry is dropped and rebuilt.
	 * Creation happens under the map lock, so concurrent requests for one id build only one index.
	 * A failed build leaves no entry, so the next call tries again.
	 */
	public IHTTPStreamerSanJoseIndex getIndexLive(IHTTPStreamerApplicationContext appContext, IHTTPStreamerSession httpSession, String appName, String appInstName, String indexId)
	{		
		IHTTPStreamerSanJoseIndex index = null;
		
		synchronized(indexes)
		{
			index = indexes.get(indexId);

			if (index != null && httpSession != null && httpSession.isHTTPOrigin() && index.isReloadMediaList())
			{
				index = null;
				indexes.remove(indexId);
			}
						
			if (index == null)
			{
				index = createIndexLive(appContext, httpSession, appName, appInstName, indexId);
				if (index != null)
					indexes.put(indexId,index);
			}
		}

		return index;
	}
	
	/**
	 * Creates a file index only when none is cached for the id, using the caller's play start,
	 * duration, seek, timed text request and transcode group. A cached index is returned as it is
	 * even if those arguments differ. A failure in any step logs a warning, closes the partial
	 * index and returns null without caching it.
	 */
	public IHTTPStreamerSanJoseIndex getIndex(IHTTPStreamerApplicationContext appContext, IHTTPStreamerSession session, String appName, String appInstName, String indexId, long playStart, long playDuration, long playSeek, TimedTextRequest timedTextRequest, String vodTranscodeNGRP)
	{
		IHTTPStreamerSanJoseIndex index = null;
		IApplicationInstance appInstance = appContext.getAppInstance();
		synchronized(indexes)
		{	
			index = indexes.get(indexId);
			if (index == null)
			{
				boolean indexValid = false;
				try
				{
					index = new HTTPStreamerSanJoseIndex();
					index.init(appContext, session, appName, appInstName, indexId, playStart, playDuration, playSeek, timedTextRequest, vodTranscodeNGRP);
					index.open();
					index.indexFile(session);
					
					// The session's transcoder VOD session is indexed inside the try, so a failure
					// there also keeps the index out of the cache.
					TranscoderVODSession vodTranscoderSession = session.getTranscoderVODSession();
					if (vodTranscoderSession != null)
						vodTranscoderSession.index(appContext, vodTranscodeNGRP);
					
					indexes.put(indexId, index);
					indexValid = true;
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(HTTPStreamerAdapterSanJoseStreamer.class).warn(Base64.lastIndexOf(27 - 14, ""), e);
				}
				
				if (indexValid == false)
				{
					try
					{
						if (index != null)
							index.close();
					}
					catch(Exception e)
					{}
					index = null;
				}
			}
		}

		return index;
	}
	
	@Override
	public void updateLoggingValues()
	{
		super.updateLoggingValues();
		// The protocol label is added to the global log values after the base values are set.
		WMSLoggerFactory.putGlobalLogValue(Base64.lastIndexOf(60 + 69, ""), "http (sanjose)");
	}

	@Override
	public void clearLoggingValues()
	{
		super.clearLoggingValues();
	}
	
	/**
	 * Moves the stream position to the chunk's end; for example, start 10000 and duration 2000
	 * give 12000. A null chunk is ignored.
	 */
	public void logLiveChunk(LiveStreamPacketizerSanJoseChunk chunk)
	{
		if (chunk != null)
		{
			synchronized(lock)
			{
				this.setStreamPosition(chunk.getStartTimecode() + chunk.getDuration());
			}
		}
	}

	/**
	 * Detects seeks from chunk numbering. After chunk 5, chunk 6 just moves the position to 6's
	 * end. Chunk 9 instead first sets the position to 9's start and logs a seek, then moves it to
	 * 9's end. lastChunkIndex is updated in both cases, so sequential chunks after a seek log
	 * nothing.
	 */
	public void logVODChunk(LiveStreamPacketizerSanJoseChunk chunk)
	{
		if (chunk != null)
		{
			synchronized(lock)
			{
				long chunkIndex = chunk.getChunkIndex();				
				long cunkStartTime = chunk.getStartTimecode();
				long chunkDuration = chunk.getDuration();
				
				if (lastChunkIndex >= 0 && chunkIndex != (lastChunkIndex+1))
				{
					this.setStreamPosition(cunkStartTime);
					WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, JSON.getChars("", 63 * 7), "seek", 200, stream.getName());
				}
				lastChunkIndex = chunkIndex;				
				this.setStreamPosition(cunkStartTime + chunkDuration);
			}
		}
	}
	
	/**
	 * Only checks the set and does not record the key, so this keeps returning true until
	 * addFirstABSTRequest is called with the same key.
	 */
	public boolean isFirstABSTRequest(String abstKey)
	{
		synchronized(firstABSTRequests)
		{
			return !firstABSTRequests.contains(abstKey);
		}
	}
	
	public void addFirstABSTRequest(String abstKey)
	{
		synchronized(firstABSTRequests)
		{
			firstABSTRequests.add(abstKey);
		}
	}
	
	/**
	 * Casts the session argument, so passing a session of another class throws ClassCastException.
	 */
	public void notifyHTTPSessionCreate(IApplicationInstance appInstance, IHTTPStreamerSession httpSession)
	{
		appInstance.getModFunctions().onHTTPSanJoseStreamingSessionCreate((HTTPStreamerSessionSanJose) httpSession);
	}

	public void notifyHTTPSessionDestroy(IApplicationInstance appInstance, IHTTPStreamerSession httpSession)
	{
		appInstance.getModFunctions().onHTTPSanJoseStreamingSessionDestroy((HTTPStreamerSessionSanJose) httpSession);		
	}

	/**
	 * Does nothing when the session has no transcoder VOD session. Otherwise it creates a fresh
	 * VOD index, installs it, and walks the VOD destinations under the transcoder session's lock.
	 * Each usable destination becomes a destination index keyed by its total bitrate and is
	 * appended to the session's order list and map. Source bitrates and codec info are read once,
	 * before the lock is taken.
	 */
	public void indexTranscoderVOD(IHTTPStreamerApplicationContext appContext, String vodTranscodeNGRP)
	{
		TranscoderVODSession vodTranscoderSession = getTranscoderVODSession();
		if (vodTranscoderSession != null)
		{		
			List<TranscoderVODDestination> vodDestinations = vodTranscoderSession.getVODDestinations();
			List<String> indexDestOrder = getTranscoderVODIndexDestinationsOrder();
			Map indexDestMap = getTranscoderVODIndexDestinationsMap();			
			HTTPStreamerSanJoseTranscoderVODIndex vodIndex = new HTTPStreamerSanJoseTranscoderVODIndex();

			int audioBitrate = vodTranscoderSession.getAudioBitrate();
			int videoBitrate = vodTranscoderSession.getVideoBitrate();
			MediaCodecInfoAudio audioInfo = vodTranscoderSession.getCodecInfoAudio();
			MediaCodecInfoVideo videoInfo = vodTranscoderSession.getCodecInfoVideo();
			
			synchronized(vodTranscoderSession.getLock())
			{			
				// The index is installed before the loop, so the max width and height raised
				// during the loop land on the object the session already holds.
				setTranscoderVODIndex(vodIndex);
				
				for(TranscoderVODDestination vodDestination : vodDestinations)
				{
					TranscoderStreamDestination streamDestination = vodDestination.getStreamDestination();
					if (streamDestination == null)
						continue;

					TranscoderStreamDestinationAudio audioDestination = streamDestination.getAudio();					
					TranscoderStreamDestinationVideo videoDestination = streamDestination.getVideo();
					HTTPStreamerSanJoseTranscoderVODDestinationIndex destIndexInfo = new HTTPStreamerSanJoseTranscoderVODDestinationIndex();
					destIndexInfo.setTranscoderVODDestination(vodDestination);
					
					// Sums the bitrates of the audio and video parts that will be carried. If
					// audio or video is enabled but unusable, the continue branches drop the whole
					// destination.
					int totalBitrate = 0;

					if (audioDestination == null || audioDestination.isDisable())
					{
						// skip: no audio
					}
					else if (audioDestination.isPassThrough())
					{
						// Pass-through audio counts the source audio bitrate and needs both a
						// positive source bitrate and known source audio info.
						if (audioBitrate > 0 && audioInfo != null)
						{
							totalBitrate += audioBitrate;
							destIndexInfo.isAudio = true;
						}
						else
							continue;							
					}
					else
					{
						// Transcoded audio is accepted only with a positive target bitrate and
						// codec id 10.
						if (audioDestination.getBitrate() > 0 && audioDestination.getCodec() == 10)
						{
							totalBitrate += audioDestination.getBitrate();
							destIndexInfo.isAudio = true;
							destIndexInfo.isAudioTranscode = true;
						}
						else
							continue;
					}

					// Audio-only destinations carry no video even when a video destination is
					// configured.
					if (videoDestination == null || videoDestination.isDisable() || vodDestination.isAudioOnly())
					{
						// skip: no video
					}
					else if (videoDestination.isPassThrough())
					{
						// Pass-through video counts the source video bitrate and copies the source
						// display size only when both dimensions are positive. Otherwise width and
						// height keep the destination index's own values.
						if (videoBitrate > 0 && videoInfo != null)
						{
							totalBitrate += videoBitrate;
							destIndexInfo.isVideo = true;
							
							if (videoInfo.getDisplayWidth() > 0 && videoInfo.getDisplayHeight() > 0)
							{
								destIndexInfo.width = videoInfo.getDisplayWidth();
								destIndexInfo.height = videoInfo.getDisplayHeight();
							}
						}
						else
							continue;
					}
					else
					{
						// Transcoded video is accepted only with a positive target bitrate and
						// codec id 7. Its profile, frame rate, size and estimated level are then
						// derived.
						if (videoDestination.getBitrate() > 0 && videoDestination.getCodec() == 7)
						{
							totalBitrate += videoDestination.getBitrate();
							destIndexInfo.isVideo = true;
							destIndexInfo.isVideoTranscode = true;
							destIndexInfo.profile = TranscoderStreamUtils.videoProfileIdToNumber(TranscoderStreamUtils.videoProfileToId(videoDestination.getProfile()));
							destIndexInfo.frameRate = videoInfo==null?0:videoInfo.getFrameRate();
							
							// When the source codec info has no positive frame rate, the rate
							// comes from the transcoder's source stream. This assumes that
							// transcoder is a LiveStreamTranscoder, or the cast throws.
							if (destIndexInfo.frameRate <= 0)							
								destIndexInfo.frameRate = ((LiveStreamTranscoder)vodTranscoderSession.getLiveStreamTranscoder()).getSourceStreamFrameRate();
							
							int frameSkipCount = videoDestination.getSkipFrameCount();
							// Frame skipping divides the rate; for example, 30 fps with a skip
							// count of 2 gives 15.
							if (frameSkipCount > 0)
							{
								destIndexInfo.frameRate = (double)destIndexInfo.frameRate / (double)frameSkipCount;
								
							}

							TranscoderStreamUtils.videoProfileIdToNumber(TranscoderStreamUtils.videoProfileToId(videoDestination.getProfile()));
							
							// 640x360 is used unless the frame size holder reports a positive
							// actual width and height.
							destIndexInfo.width = 640;
							destIndexInfo.height = 360;
							
							TranscoderVideoFrameSizeHolder tvfs = vodDestination.getVideoFrameSizeHolder();
							if (tvfs != null && tvfs.getActualWidth()>0 && tvfs.getActualHeight()>0)
							{		
								destIndexInfo.width = (int)tvfs.getActualWidth();
								destIndexInfo.height = (int)tvfs.getActualHeight();
							}
							
							// The level is estimated from the final size, the frame rate and the
							// video bitrate only, excluding audio.
							destIndexInfo.level = H264Utils.estimateLevel(destIndexInfo.width, destIndexInfo.height, destIndexInfo.frameRate, videoDestination.getBitrate());
						}
						else						
							continue;
					}
										
					// Reached when neither audio nor video was added, so an entry with nothing to
					// stream is left out.
					if (totalBitrate <= 0)
						continue;
					
					// Compares by pixel area, so 1280x720 (921600) replaces 640x360 (230400). On a
					// tie the earlier destination stays.
					if ((destIndexInfo.width*destIndexInfo.height) > (vodIndex.maxWidth*vodIndex.maxHeight))
					{
						vodIndex.maxWidth = destIndexInfo.width;
						vodIndex.maxHeight = destIndexInfo.height;
					}
					
					// bump the bitrate until it is a unique key
					while(indexDestMap.containsKey(totalBitrate+""))
					{
						// For example, two destinations that both total 800000 are keyed 800000
						// and 800001.
						totalBitrate++;
					}
					
					// The adjusted bitrate is stored on the entry so it matches its key. The order
					// list keeps destinations in the order they were found.
					destIndexInfo.setBitrate(totalBitrate);
					indexDestOrder.add(totalBitrate+"");
					indexDestMap.put(totalBitrate+"", destIndexInfo);
				}
			}
		}
	}		
}
