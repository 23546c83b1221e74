/*
 * Keeps a per-session cache of smooth streaming indexes keyed by stream name, building, opening
 * and indexing each one on first request in getIndex and closing them all on shutdown. The cache
 * map is shared between request threads and guarded by synchronizing on the map itself.
 * indexTranscoderVOD turns the transcoder VOD session's destinations into a bitrate-keyed index.
 * Under the transcoder session's lock it picks at most one audio destination by preference, then
 * adds one entry per video destination whose frame size is known. It also records the largest
 * frame area seen. The live playlist and the create/destroy notifications are simple
 * pass-throughs.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.PacketFragmentList;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerSessionBase;
import com.lanteza.wms.httpstreamer.model.IHTTPSessionNotify;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.smoothstreaming.file.HTTPStreamerSmoothStreamerIndexFile;
import com.lanteza.wms.httpstreamer.smoothstreaming.file.HTTPStreamerSmoothStreamerIndexPlaylist;
import com.lanteza.wms.httpstreamer.smoothstreaming.file.HTTPStreamerSmoothStreamerTranscoderVODDestinationIndex;
import com.lanteza.wms.httpstreamer.smoothstreaming.file.HTTPStreamerSmoothStreamerTranscoderVODIndex;
import com.lanteza.wms.httpstreamer.smoothstreaming.file.IHTTPStreamerSmoothStreamerIndex;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingLivePlaylist;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.h264.H264CodecConfigParts;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.transcoder.model.TranscoderStreamDestination;
import com.lanteza.wms.transcoder.model.TranscoderStreamDestinationAudio;
import com.lanteza.wms.transcoder.model.TranscoderStreamDestinationVideo;
import com.lanteza.wms.transcoder.model.TranscoderVideoFrameSizeHolder;
import com.lanteza.wms.transcoder.vod.TranscoderVODDestination;
import com.lanteza.wms.transcoder.vod.TranscoderVODSession;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HTTPStreamerSessionSmoothStreamer extends HTTPStreamerSessionBase implements IHTTPSessionNotify
{
	/**
	 * Each value is an index that has been fully built and opened; all access synchronizes on this
	 * map.
	 */
	private Map<String, IHTTPStreamerSmoothStreamerIndex> indexes = new HashMap<String, IHTTPStreamerSmoothStreamerIndex>();
	private SmoothStreamingLivePlaylist livePlaylist = null;
	
	public HTTPStreamerSessionSmoothStreamer()
	{
		super();

		this.connectionHolder.setConnectionType(3);
		setSessionProtocol(0);
		setSessionTimeout(50000);
	}
	
	private final void closeIndexes()
	{
		// Entries are copied out and the map cleared under the lock, but close() runs after the
		// lock is released, so slow closes never block getIndex callers.
		List<IHTTPStreamerSmoothStreamerIndex> indexesToClose = new ArrayList<IHTTPStreamerSmoothStreamerIndex>();
		
		synchronized(indexes)
		{
			indexesToClose.addAll(indexes.values());
			indexes.clear();
		}
		
		for(IHTTPStreamerSmoothStreamerIndex indexToClose : indexesToClose)
		{
			indexToClose.close();
		}
	}

	@Override
	public void shutdown() 
	{
		// Indexes are closed before the base shutdown runs.
		closeIndexes();
		
		super.shutdown();
		
		// The global log values are set just for this single info entry and cleared right after,
		// and only for sessions that were validated.
		if (isValidated())
		{
			updateLoggingValues();
    		WMSLoggerFactory.getLoggerObj(this.getAppInstance()).info(null, null, Base64.lastIndexOf(40 + 50, ""), "", 200, this.getSessionId());
    		clearLoggingValues();
		}
	}
	
	public boolean containsIndex(String streamName)
	{
		synchronized(indexes)
		{
			return indexes.containsKey(streamName);
		}
	}
	
	/**
	 * Returns the cached index for streamName or builds a new one, holding the map lock for the
	 * whole build, so concurrent requests for any stream wait. A cached index is discarded and
	 * rebuilt when the request comes from an HTTP origin and the index reports that its media list
	 * needs reloading. On any failure it logs a warning and returns null.
	 */
	public IHTTPStreamerSmoothStreamerIndex getIndex(IHTTPStreamerSession httpSession, IHTTPStreamerApplicationContext mediaContext, String mediaPath, String streamName, long startTime, long endTime, long windowDuration, String baseStreamName)
	{
	    IApplicationInstance appInstance = mediaContext.getAppInstance();
		IHTTPStreamerSmoothStreamerIndex index = null;
		boolean isReadAccessGranted = false;

		synchronized(indexes)
		{
			index = indexes.get(streamName);
			if (index != null)
			{
				if (httpSession != null)
				{
					if (httpSession.isHTTPOrigin() && index.isReloadMediaList())
					{
						index = null;
						indexes.remove(streamName);
					}
				}
			}
			
			if (index == null)
			{
				try
				{
					// The reader content type for mediaPath picks the index class, and the steps
					// that follow are the same for both.
					long svcContent = appInstance.getMediaReaderContentType(mediaPath);
					// content type 2 is a playlist
					if (svcContent == 2)
						index = new HTTPStreamerSmoothStreamerIndexPlaylist();
					else
						index = new HTTPStreamerSmoothStreamerIndexFile();
					
					// The order matters: init supplies the paths and time window, open must come
					// before indexFile, and the VOD session is indexed under baseStreamName, not
					// the cache key.
					index.init(httpSession, mediaContext, mediaPath, streamName, startTime, endTime, windowDuration, baseStreamName);
					index.open();
					index.indexFile();
					
					TranscoderVODSession vodSession = httpSession.getTranscoderVODSession();
					if (vodSession != null)
					{
						vodSession.index(mediaContext, baseStreamName);	
					}
					
	            	// The index is cached only after every step succeeded, so a failed build is
	            	// never returned to later callers.
	            	indexes.put(streamName, index);
	            	
	            	isReadAccessGranted = true;
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(HTTPStreamerSessionSmoothStreamer.class).warn(JSON.getChars("", 7 * 29), e);
				}
				
				// Any exception leaves isReadAccessGranted false; the partly built index is then
				// closed, with errors from close ignored, and null is returned.
				if (!isReadAccessGranted)
				{
					try
					{
						if (index != null)
							index.close();
					}
					catch(Exception e2)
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
		// Adds one extra global log value on top of the ones the base class sets.
		WMSLoggerFactory.putGlobalLogValue(Base64.lastIndexOf(53 * 43, ""), "");
	}
	
	public void clearLoggingValues()
	{
		super.clearLoggingValues();
	}
	
	public SmoothStreamingLivePlaylist getLivePlaylist()
	{
		return livePlaylist;
	}

	public void setLivePlaylist(SmoothStreamingLivePlaylist livePlaylist)
	{
		this.livePlaylist = livePlaylist;
	}
	
	public void logLiveFragment(SmoothStreamerFragmentId fragId, PacketFragmentList fragment)
	{
	}
	
	public void logVODFragment(SmoothStreamerFragmentId fragId, PacketFragmentList fragment)
	{
	}

    public void notifyHTTPSessionCreate(IApplicationInstance appInstance, IHTTPStreamerSession httpSession)
    {
    	// httpSession must be a HTTPStreamerSessionSmoothStreamer or this cast throws
    	// ClassCastException.
    	appInstance.getModFunctions().onHTTPSmoothStreamingSessionCreate((HTTPStreamerSessionSmoothStreamer)httpSession);
    }

    public void notifyHTTPSessionDestroy(IApplicationInstance appInstance, IHTTPStreamerSession httpSession)
    {
    	appInstance.getModFunctions().onHTTPSmoothStreamingSessionDestroy((HTTPStreamerSessionSmoothStreamer)httpSession);
    }
	
	/**
	 * Does nothing without a transcoder VOD session. New entries are appended to the destination
	 * order list and map returned by the getters, and a fresh VOD index is installed before they
	 * are filled.
	 */
	public void indexTranscoderVOD(IHTTPStreamerApplicationContext mediaContext, String fullStreamName)
	{
    	TranscoderVODSession transcoderVODSession = getTranscoderVODSession();
    	if (transcoderVODSession == null)
    		return;
    	
    	List<TranscoderVODDestination> vodDstList = transcoderVODSession.getVODDestinations();
    	List<String> vodDstOrder = getTranscoderVODIndexDestinationsOrder();
    	Map<String, HTTPStreamerSmoothStreamerTranscoderVODDestinationIndex> vodDstMap = getTranscoderVODIndexDestinationsMap();
    	
		HTTPStreamerSmoothStreamerTranscoderVODIndex transcoderVODIndex = new HTTPStreamerSmoothStreamerTranscoderVODIndex();
		
    	// Source bitrates and codec info are read once up front and used only for pass-through
    	// destinations.
    	int encAudioBitrate = transcoderVODSession.getAudioBitrate();
    	int encVideoBitrate = transcoderVODSession.getVideoBitrate();
    	MediaCodecInfoAudio codecInfoAudio = transcoderVODSession.getCodecInfoAudio();
    	MediaCodecInfoVideo codecInfoVideo = transcoderVODSession.getCodecInfoVideo();
    	
       	synchronized(transcoderVODSession.getLock())
    	{
       		setTranscoderVODIndex(transcoderVODIndex);
       		
    		// One candidate per category; each category keeps the first destination that
    		// qualifies.
    		TranscoderVODDestination audioIndex = null;
    		int audioBitrate = 0;
    		
    		TranscoderVODDestination audioIndexAudioOnly = null;
    		int audioBitrateAudioOnly = 0;
    		
    		TranscoderVODDestination audioIndexWithVideo = null;
    		int audioBitrateWithVideo = 0;
    		
    		TranscoderVODDestination audioIndexTranscodeWithVideo = null;
    		int audioBitrateTranscodeWithVideo = 0;
    		
    		// find best audio
    		for(TranscoderVODDestination dst : vodDstList)
    		{
    			TranscoderStreamDestination streamDst = dst.getStreamDestination();
        		if (streamDst == null)
        			continue;
        		
    			TranscoderStreamDestinationAudio dstAudio = streamDst.getAudio();
    			if (dstAudio == null || dstAudio.isDisable())
    				continue;
    			
    			// A pass-through destination qualifies only when the source audio bitrate is
    			// positive and its codec info is known.
    			if (dstAudio.isPassThrough() == true)
    			{    				
    				if (encAudioBitrate <= 0 || codecInfoAudio == null)
    					continue;
    			
    				// A destination fills the audio-only slot only while that slot is empty; after
    				// that, further pass-through destinations can only fill the with-video slot.
    				if (audioIndexAudioOnly == null && dst.isAudioOnly())
    				{
    					audioIndexAudioOnly = dst;
    					audioBitrateAudioOnly = encAudioBitrate;
    				}
    				else
    				{
    					if (audioIndexWithVideo == null)
    					{
    						audioIndexWithVideo = dst;
    						audioBitrateWithVideo = encAudioBitrate;
    					}
    				}
    			}
    			else
    			{
    				// codec 10 is AAC
    				if (dstAudio.getBitrate() > 0 && dstAudio.getCodec() == 10)
    				{
        				if (audioIndexAudioOnly == null && dst.isAudioOnly())
        				{
        					audioIndexAudioOnly = dst;
        					audioBitrateAudioOnly = dstAudio.getBitrate();
        				}
        				else
        				{
        					if (audioIndexTranscodeWithVideo == null)
        					{
        						audioIndexTranscodeWithVideo = dst;
        						audioBitrateTranscodeWithVideo = dstAudio.getBitrate();
        					}
        				}
    				}
    				else
    				{
    					continue;
    				}
    			}
    		}
    		
    		// Precedence is audio-only, then pass-through with video, then transcoded with video.
    		// Example: one transcoded AAC destination at 96000 with video and one pass-through
    		// destination with video, with a source at 128000, gives audio bitrate 128000 from the
    		// pass-through.
    		if (audioIndexAudioOnly != null)
    		{
    			audioBitrate = audioBitrateAudioOnly;
    			audioIndex = audioIndexAudioOnly;
    		}
    		else if (audioIndexWithVideo != null)
    		{
    			audioBitrate = audioBitrateWithVideo;
    			audioIndex = audioIndexWithVideo;
    		}
    		else if (audioIndexTranscodeWithVideo != null)
    		{
    			audioBitrate = audioBitrateTranscodeWithVideo;
    			audioIndex = audioIndexTranscodeWithVideo;
    		}
    		else
    		{
				// With no candidate, audioBitrate stays 0, so no audio entry is added below.
				WMSLoggerFactory.getLogger(HTTPStreamerSessionSmoothStreamer.class).warn(JSON.getChars("", -64 - -12)+getStreamName()+Base64.lastIndexOf(59 * 55, ""));
    		}
    		
    		if (audioBitrate > 0)
    		{
    			// increment bitrate is bitrate is already in the map
    			while (vodDstMap.containsKey(audioBitrate+""))
    				audioBitrate++;
    			
    			transcoderVODIndex.audioBitrate = audioBitrate;
    			HTTPStreamerSmoothStreamerTranscoderVODDestinationIndex vodDstIndex = new HTTPStreamerSmoothStreamerTranscoderVODDestinationIndex();
    			vodDstIndex.setTranscoderVODDestination(audioIndex);
    			vodDstIndex.setBitrate(audioBitrate);
    			vodDstIndex.isAudio = true;
    			// The order list records insertion order: audio first, then the videos in
    			// destination order.
    			vodDstOrder.add(audioBitrate+"");
    			vodDstMap.put(audioBitrate+"", vodDstIndex);
    		}
    		
    		for(TranscoderVODDestination dst : vodDstList)
    		{
    			TranscoderStreamDestination streamDst = dst.getStreamDestination();
        		if (streamDst == null)
        			continue;

            	TranscoderStreamDestinationVideo dstVideo = streamDst.getVideo();
            	// Audio-only, disabled and video-less destinations never produce a video entry.
            	if (dstVideo == null || dstVideo.isDisable() || dst.isAudioOnly())
            		continue;
            	
            	int videoBitrate = 0;
            	int videoWidth = 0;
            	int videoHeight = 0;
            	boolean isVideoTranscode = false;
            	
    			// check dst video
            	if (dstVideo != null && !dstVideo.isDisable() && !dst.isAudioOnly())
            	{
            		// A pass-through video takes the source bitrate and display size. A transcoded
            		// H.264 video takes the target bitrate and the actual frame size from the size
            		// holder.
            		if (dstVideo.isPassThrough() == true)
            		{    				
            			if (encVideoBitrate <= 0 || codecInfoVideo == null)
        					continue;
        			
        				videoBitrate += encVideoBitrate;
        				if (codecInfoVideo.getDisplayWidth() > 0 && codecInfoVideo.getDisplayHeight() > 0)
        				{
            				videoWidth = codecInfoVideo.getDisplayWidth();
            				videoHeight = codecInfoVideo.getDisplayHeight();
        				}
            		}
            		// codec 7 is H.264
            		else if (dstVideo.getBitrate() > 0 && dstVideo.getCodec() == 7)
            		{
        				videoBitrate += dstVideo.getBitrate();
        				isVideoTranscode = true;
        				
        				TranscoderVideoFrameSizeHolder frameSizeHolder = dst.getVideoFrameSizeHolder();
        				if (frameSizeHolder != null && frameSizeHolder.getActualWidth() > 0 && frameSizeHolder.getActualHeight() > 0)
        				{
            				videoWidth = (int)frameSizeHolder.getActualWidth();
            				videoHeight = (int)frameSizeHolder.getActualHeight();
        				}
            		}
        		}
            	
            	// make sure we have WxH unless audio only
            	if (videoWidth > 0 && videoHeight > 0)
            	{
            		// increment bitrate is bitrate is already in the map
            		while (vodDstMap.containsKey(videoBitrate+""))
            			videoBitrate++;

            		HTTPStreamerSmoothStreamerTranscoderVODDestinationIndex vodDstIndex = new HTTPStreamerSmoothStreamerTranscoderVODDestinationIndex();
                	vodDstIndex.setTranscoderVODDestination(dst);
                	vodDstIndex.setBitrate(videoBitrate);
                	vodDstIndex.isVideo = true;
                	vodDstIndex.isVideoTranscode = isVideoTranscode;
                	vodDstIndex.width = videoWidth;
                	vodDstIndex.height = videoHeight;
                	// Codec private data is built only for transcoded video; pass-through entries
                	// are left without it here.
                	if (isVideoTranscode)
                	{
                		byte[] avccBytesCopy = transcoderVODSession.getVideoTranscoderAVCCBytes(dst);
                		if (avccBytesCopy != null)
                		{
            				H264CodecConfigParts h264CodecConfigParts = H264Utils.breakApartAVCC(avccBytesCopy, 0, avccBytesCopy.length);
            				if (h264CodecConfigParts != null && h264CodecConfigParts.sps != null && h264CodecConfigParts.ppss != null)
            				{
            					byte[] pps = (byte[])h264CodecConfigParts.ppss.get(0);
            					
            					// Builds an H.264 Annex B sequence: a 4-byte start code 00 00 00
            					// 01, the SPS, a second start code, then the first PPS only. The
            					// first three bytes of each start code stay zero from array
            					// initialization. Example: a 20-byte SPS and a 4-byte PPS give
            					// 4+20+4+4 = 32 bytes, with start codes at offsets 0 and 24.
            					int codecPrivateDataLen = 4+h264CodecConfigParts.sps.length+4+pps.length; 
            					byte[] codecPrivateData = new byte[codecPrivateDataLen];
            					
            					int pos = 0;
            					codecPrivateData[pos + 3] = 0x01;
            					pos+=4;
            					System.arraycopy(h264CodecConfigParts.sps, 0, codecPrivateData, pos, h264CodecConfigParts.sps.length);
            					pos+=h264CodecConfigParts.sps.length;
            					codecPrivateData[pos + 3] = 0x01;
            					pos+=4;
            					System.arraycopy(pps, 0, codecPrivateData, pos, pps.length);
            					pos+=pps.length;
            					
            					// Stored as a hex string of the built bytes.
            					vodDstIndex.codecPrivateData = BufferUtils.encodeHexString(codecPrivateData);
            				}
                		}
                	}
                	vodDstOrder.add(videoBitrate+"");
                	vodDstMap.put(videoBitrate+"", vodDstIndex);
                	
                	// Tracks the largest frame by area, and ties keep the earlier destination. For
                	// example, 1280x720 (921600) replaces 960x540 (518400).
                	if (videoWidth*videoHeight > transcoderVODIndex.maxWidth*transcoderVODIndex.maxHeight)
                	{
                		transcoderVODIndex.maxWidth = videoWidth;
                		transcoderVODIndex.maxHeight = videoHeight;
                	}
            	}
    		}
    	}
	}
}
