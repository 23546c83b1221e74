/*
 * Represents one rendition of a name group: its destination name, flags for whether it carries
 * audio and video, and the media list rendition that the group publishes. The codec getters
 * resolve a destination's configured codec from the transcoder's stream configuration and live
 * session, falling back to the session's source codec when the configured value is -1.
 * checkRediness fills the rendition's name, bitrates, codec strings and size, and records anything
 * unavailable in a result shared across members. Once nothing is missing it latches isAllReady, so
 * later calls return early. The lock is normally replaced with the group's own lock when the
 * member is added.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.medialist.MediaListRendition;

public class TranscoderStreamNameGroupMember
{
	protected Object lock = new Object();

	protected String name = "";
	protected MediaListRendition mediaListRendition = new MediaListRendition();

	/**
	 * Cleared by the group's validateMembers when the destination disables that track; the codec
	 * getters and checkRediness then skip the track.
	 */
	protected boolean isVideo = true;
	protected boolean isAudio = true;

	/**
	 * Latch set only when a readiness pass finds nothing missing, and never reset here.
	 */
	protected boolean isAllReady = false;
	
	public Object getLock()
	{
		return lock;
	}

	public void setLock(Object lock)
	{
		this.lock = lock;
	}

	/**
	 * Returns -1 when audio is off, when the stream or session destination is missing, or when
	 * there is no audio section. Example: configured -1 with a session source codec of 10 gives
	 * 10. The source codec can itself be -1.
	 */
	public int getAudioCodec(LiveStreamTranscoder liveStreamTranscoder, TranscoderStream transcoderStream)
	{
		int audioCodec = -1;

		if (isAudio)
		{
			TranscoderStreamDestination destination = transcoderStream.getDestination(name);
			TranscoderSession transcodingSession = liveStreamTranscoder.getTranscodingSession();
			TranscoderSessionDestination transcoderSessionDestination = transcodingSession.getSessionDestination(name);
			if (destination != null && transcoderSessionDestination != null)
			{
				TranscoderStreamDestinationAudio destinationAudio = destination.getAudio();
				if (destinationAudio != null)
				{
					audioCodec = destinationAudio.getCodec();
					if (audioCodec == -1)
						audioCodec = transcodingSession.getSourceAudioCodec();
				}
			}
		}

		return audioCodec;
	}

	/**
	 * Same resolution as getAudioCodec for the video track, with the same -1 cases.
	 */
	public int geVideoCodec(LiveStreamTranscoder liveStreamTranscoder, TranscoderStream transcoderStream)
	{
		int videoCodec = -1;
		if (isVideo)
		{
			TranscoderStreamDestination destination = transcoderStream.getDestination(name);
			TranscoderSession transcodingSession = liveStreamTranscoder.getTranscodingSession();
			TranscoderSessionDestination transcoderSessionDestination = transcodingSession.getSessionDestination(name);
			if (destination != null && transcoderSessionDestination != null)
			{
				TranscoderStreamDestinationVideo destinationVideo = destination.getVideo();
				if (destinationVideo != null)
				{
					videoCodec = destinationVideo.getCodec();
					if (videoCodec == -1)
						videoCodec = transcodingSession.getSourceVideoCodec();
				}
			}
		}
		return videoCodec;
	}

	/**
	 * Re-fills the rendition on each call until the member is latched ready. Flags on result are
	 * only ever set to true, never cleared, so one result can collect gaps from every member in a
	 * group.
	 */
	public void checkRediness(TranscoderStreamNameGroupRediness result, LiveStreamTranscoder liveStreamTranscoder, TranscoderStream transcoderStream)
	{
		boolean bitrateMissing = false;
		boolean videoCodecIdMissing = false;
		boolean audioCodecIdMissing = false;
		boolean sizeMissing = false;

		synchronized(lock)
		{
			if(isAllReady)				// already checked and we're good
				return;
		}

		TranscoderStreamDestination destination = transcoderStream.getDestination(name);
		TranscoderSession transcodingSession = liveStreamTranscoder.getTranscodingSession();
		TranscoderSessionDestination transcoderSessionDestination = transcodingSession.getSessionDestination(name);

		// A missing destination returns before any flag is set, so this member does not make the
		// result report anything missing.
		if (destination == null || transcoderSessionDestination == null)
			return;

		// The rendition name is the destination stream extension joined directly to the
		// destination stream name.
		String destName = transcoderSessionDestination.getDstStreamExt() + "" + transcoderSessionDestination.getDstStreamName();
		mediaListRendition.setName(destName);

		if (destination.isEnable() && isAudio)
		{
			TranscoderStreamDestinationAudio audioDestination = destination.getAudio();
			// With no audio section nothing is set and nothing is flagged missing, unlike the
			// video case.
			if (audioDestination == null)
			{
			}
			else 
			{
				int audioCodecId = audioDestination.getCodec();
				// A codec of -1 takes its bitrate and codec from the incoming source rather than
				// an encoder.
				if (audioCodecId == -1)
				{
					if (transcodingSession.isSourceAudioBitrateAvailable())
						mediaListRendition.setBitrateAudio((int) transcodingSession.getSourceAudioBitrate());				
					else 
						bitrateMissing = true;
					
					int sourceCodecId = transcodingSession.getSourceAudioCodec();
					if (sourceCodecId != -1){
						// Source codecs 10 and 2 need the session's parsed codec info to produce a
						// codec string; any other source codec builds one from the id alone.
						if (sourceCodecId == 10){
							MediaCodecInfoAudio codecInfo = transcodingSession.getSessionAudio().getCodecInfo();
							if (codecInfo != null)
								mediaListRendition.setAudioCodecId(codecInfo.toCodecsStr());
							else 
								audioCodecIdMissing = true;
						}else if (sourceCodecId == 2){
							MediaCodecInfoAudio codecInfo = transcodingSession.getSessionAudio().getCodecInfo();
							if (codecInfo != null)
								mediaListRendition.setAudioCodecId(codecInfo.toCodecsStr());
							else 
								audioCodecIdMissing = true;
						}else{
							MediaCodecInfoAudio codecInfo = new MediaCodecInfoAudio();
							codecInfo.setCodecId(sourceCodecId);
							mediaListRendition.setAudioCodecId(codecInfo.toCodecsStr());
						}
					}else
						audioCodecIdMissing = true;
				}else if (audioCodecId == 10 || audioCodecId == 9) {
					int bandwidth = audioDestination.getBitrate();
					// A configured bitrate of zero or less counts as missing.
					if (bandwidth > 0)
						mediaListRendition.setBitrateAudio(bandwidth);
					else 
						bitrateMissing = true;
					
					MediaCodecInfoAudio cInfo = null;
					TranscoderSessionAudioEncode sessionEncode = transcodingSession.getSessionAudio().getEncode(name);
					if (sessionEncode != null)
						cInfo = sessionEncode.getCodecInfo();
					
					if (cInfo != null)
						mediaListRendition.setAudioCodecId(cInfo.toCodecsStr());
					else
						audioCodecIdMissing = true;
				}else{
					int bandwidth = audioDestination.getBitrate();
					if (bandwidth > 0)
						mediaListRendition.setBitrateAudio(bandwidth);			
					else 
						bitrateMissing = true;
					
					MediaCodecInfoAudio cInfo = new MediaCodecInfoAudio();
					cInfo.setCodecId(audioCodecId);
					mediaListRendition.setAudioCodecId(cInfo.toCodecsStr());
				}
			}
		}

		if (destination.isEnable() && isVideo) {
			TranscoderStreamDestinationVideo videoDestination = destination.getVideo();
			
			// A missing video section flags bitrate, codec and size all as missing.
			if (videoDestination == null) {
				bitrateMissing = true;
				videoCodecIdMissing = true;
				sizeMissing = true;
			}
			else{
				int videoCodecId = videoDestination.getCodec();
				if (videoCodecId == -1){
					if (transcodingSession.isSourceVideoBitrateAvailable())
						mediaListRendition.setBitrateVideo((int) transcodingSession.getSourceVideoBitrate());				
					else 
						bitrateMissing = true;
					
					int sourceCodecId = transcodingSession.getSourceVideoCodec();
					if (sourceCodecId != -1){
						if (sourceCodecId == 7 || sourceCodecId == 12)
						{
							MediaCodecInfoVideo codecInfo = transcodingSession.getSessionVideo().getCodecInfo();
							if (codecInfo != null)
							{
								mediaListRendition.setVideoCodecId(codecInfo.toCodecsStr());
								mediaListRendition.setSize(codecInfo.getDisplayWidth(), codecInfo.getDisplayHeight());
							}		
							else 
							{
								videoCodecIdMissing = true;
								sizeMissing = true;
							}					
						}	
						else
						{
							// Other source codecs give a codec string but set no size, and the
							// size is not flagged missing.
							MediaCodecInfoVideo codecInfo = new MediaCodecInfoVideo();
							codecInfo.setCodecId(sourceCodecId);
							mediaListRendition.setVideoCodecId(codecInfo.toCodecsStr());
						}							
					}	
					else
					{
						videoCodecIdMissing = true;
						sizeMissing = true;
					}	
				}			
				else if (videoCodecId == 7 || videoCodecId == 12 || videoCodecId == 8) {
					int bandwidth = videoDestination.getBitrate();
					if (bandwidth > 0){
						mediaListRendition.setBitrateVideo(bandwidth);
					}else{
						bitrateMissing = true;
					}
					MediaCodecInfoVideo cInfo = null;
					TranscoderSessionVideoEncode encode = transcodingSession.getSessionVideo().getEncode(name);
					if (encode != null)
						cInfo = encode.getCodecInfo();
					
					if (cInfo != null){
						mediaListRendition.setVideoCodecId(cInfo.toCodecsStr());
						mediaListRendition.setSize(cInfo.getDisplayWidth(), cInfo.getDisplayHeight());
					}else{
						videoCodecIdMissing = true;
						sizeMissing = true;
					}
				}else{
					int bandwidth = videoDestination.getBitrate();
					if (bandwidth > 0){
						mediaListRendition.setBitrateVideo(bandwidth);
					}else{
						bitrateMissing = true;
					}
					MediaCodecInfoVideo cInfo = new MediaCodecInfoVideo();
					cInfo.setCodecId(videoCodecId);
					mediaListRendition.setVideoCodecId(cInfo.toCodecsStr());
				}							
			}				
		}

		if (bitrateMissing){
			result.bitrateMissing = true;
		}
		if (audioCodecIdMissing){
			result.audioCodecIdMissing = true;
		}
		if (videoCodecIdMissing){
			result.videoCodecIdMissing = true;
		}
		if (sizeMissing){
			result.sizeMissing = true;
		}
		
		// The member latches ready only when all four local flags are clear; flags already set on
		// result by other members do not matter.
		if(!bitrateMissing && !audioCodecIdMissing && !videoCodecIdMissing && !sizeMissing){
			synchronized(lock)
			{
				isAllReady=true;
			}
		}
	}

	/**
	 * Uses the member name, or a fixed prefix joined to name when that is null, then replaces
	 * every occurrence of a fixed token with streamName.
	 */
	public String getName(String streamName)
	{
		String destName = getName();
		if (destName == null)
			destName = JSON.getChars("", 16) + name;
		return destName.replace(Base64.lastIndexOf(247, ""), streamName);
	}

	public String getName()
	{
		synchronized(lock)
		{
			return name;
		}
	}

	public void setName(String name)
	{
		synchronized(lock)
		{
			this.name = name;
		}
	}

	public MediaListRendition getMediaListRendition()
	{
		// Returns the same instance that addMember placed in the group's media list segment, so
		// values filled in here appear there.
		synchronized(lock)
		{
			return mediaListRendition;
		}
	}
}
