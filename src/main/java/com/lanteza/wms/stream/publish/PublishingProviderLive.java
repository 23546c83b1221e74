/*
 * Relays packets from a stream in the same application instance into a Publisher, one batch per
 * play() call. The constructor records the sequence number and absolute timecode of the newest
 * buffered packet. The first play() call picks a start packet, which is the newest one or,
 * optionally, an earlier video key frame. Each later call sends every packet whose sequence number
 * is past lastSeq through sendPacket. sendPacket rebases timecodes against lastAbsTimecode, adds
 * startOffset, and sends metadata and codec config once before the media. play() returns false
 * once duration has elapsed or, when stopIfStreamMissing is set, the source stream is gone.
 */
package com.lanteza.wms.stream.publish;

import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamMetaDataProvider;
import com.lanteza.wms.stream.MediaStreamMap;

import java.util.ArrayList;
import java.util.List;

public class PublishingProviderLive extends PublishingProviderBase implements IPublishingProvider
{
	
	/**
	 * Added to every rebased timecode, so the first packet sent goes out at this timecode.
	 */
	private long startOffset = 0;
	private String streamName = null;
	private boolean first = true;
	/**
	 * Sequence number of the last packet sent; play() sends only packets with a newer number.
	 */
	private long lastSeq = -1;
	/**
	 * Subtracted from every packet timecode in sendPacket; packets older than this are dropped
	 * there.
	 */
	private long lastAbsTimecode = -1;
	private long realTimeStart = -1;
	/**
	 * While true, video packets are skipped until a key frame passes. It is set again when
	 * buffered packets were lost before they could be sent.
	 */
	private boolean waitingForKeyFrame = true;
	private boolean debugEnabled = false;
	private boolean sendVideoConfig = true;
	private boolean sendAudioConfig = true;
	/**
	 * Milliseconds of wall-clock time after the first play() call at which play() stops; 0 means
	 * no limit.
	 */
	private long duration = 0;
	private boolean running = true;
	private long startTime = -1;
	private boolean metadataPending = true;
	private boolean startOnPreviousKeyFrame = false;
	/**
	 * Upper bound, in milliseconds of video, on how far back the first play() searches for a key
	 * frame.
	 */
	private long startOnPreviousBufferTime = 4100L;
	/**
	 * Milliseconds of video between the chosen earlier key frame and the buffer end, set once by
	 * the first play(). Later calls hold back that much video so the output keeps the same lag.
	 */
	private long previousKeyFrameOffset = 0;
	private boolean stopIfStreamMissing = true;

	/**
	 * If the stream is absent or has nothing buffered, the early returns leave lastSeq and
	 * lastAbsTimecode at -1.
	 */
	public PublishingProviderLive(Publisher publisher, long startOffset, String streamName)
	{
		this.startOffset = startOffset;
		this.streamName = streamName;
		
		IMediaStream stream = publisher.getAppInstance().getStreams().getStream(this.streamName);
		if (stream == null)
			return;
		
		List<AMFPacket> playPackets = stream.getPlayPackets();
		if (playPackets.size() == 0)
			return;
		
		AMFPacket packet = playPackets.get(playPackets.size()-1);
		
		lastSeq = packet.getSeq();
		lastAbsTimecode = packet.getAbsTimecode();
		
		debugEnabled = WMSLoggerFactory.getLogger(PublishingProviderLive.class).isDebugEnabled();
		
	}
	
	/* (non-Javadoc)
	 * @see com.lanteza.wms.stream.publish.IPublishingProvider#close()
	 */
	public void close()
	{
	}

	/* (non-Javadoc)
	 * @see com.lanteza.wms.stream.publish.IPublishingProvider#play(com.lanteza.wms.stream.publish.Publisher)
	 */
	public boolean play(Publisher publisher)
	{
		MediaStreamMap streamMap = publisher.getAppInstance().getStreams();
		
		long curTime = System.currentTimeMillis();
		
		if (startTime < 0)
			startTime = curTime;
		
		// Example: duration 10000, startTime 1000, curTime 11000 gives 10000 >= 10000, so playback
		// stops.
		if (duration > 0 && (curTime-startTime)>=duration)
		{
			running = false;
			return running;
		}
		
		IMediaStream stream = streamMap.getStream(streamName);
		if (stream == null)
		{
        	// When stopIfStreamMissing is false, running stays true, so the caller keeps polling
        	// until the stream returns.
        	if (stopIfStreamMissing)
        		running = false;
			return running;
		}
		List<AMFPacket> playPackets = stream.getPlayPackets();
		if (playPackets.size() == 0)
			return running;
		
		if (realTimeStart < 0)
			realTimeStart = curTime;
		
		// First-call setup. The default start is the newest packet, and the stream's last key
		// frame is sent ahead of it so decoding can begin.
		if (first)
		{
			AMFPacket packet = playPackets.get(playPackets.size()-1);
			AMFPacket keyFramePacket = stream.getLastKeyFrame();
			
			/// look for keyframe
			if (startOnPreviousKeyFrame)
			{
				
				long tc = -1;
				long bufferCount = 0;
				// Walks back over video packets (type 0x09) and sums the gaps between neighbouring
				// timecodes. Negative gaps count as 0 and gaps over 1500 ms count as 33, so a
				// timecode jump cannot end the search early. Example: video at 1000 (key), 1033,
				// 1066 sums 33 then 66 and picks 1000.
				for(int i=playPackets.size()-1;i>=0;i--)
				{
					AMFPacket amfPacket = playPackets.get(i);
					if (amfPacket != null && amfPacket.getType() == (byte)0x09)
					{
						long curtc = amfPacket.getAbsTimecode();
						if (tc >= 0)
						{
							long rawDur = (tc - curtc);
				        	if (rawDur < 0)
				        		rawDur = 0;
				        	
				        	if	(rawDur > 1500)
				    			rawDur = 33;
				        	
				        	bufferCount+=rawDur;
				        	
				        	if (bufferCount >= startOnPreviousBufferTime)
				        		break;
						}
						tc = curtc;
						
						if (FLVUtils.isVideoKeyFrame(amfPacket))
						{
							// Starting on this key frame makes the separate last-key-frame send
							// unnecessary, so it is cleared.
							packet = amfPacket;
							keyFramePacket = null;
							
							long kftc = amfPacket.getAbsTimecode();
							long rawDur = kftc;

							long prevtc = kftc;
							// Sums forward gaps, clamped the same way, up to the buffer end. In
							// the example above rawDur becomes 1000+66, so previousKeyFrameOffset
							// is 66.
							for(int n=i+1;n<playPackets.size();n++)
							{
								AMFPacket amfPacket2 = playPackets.get(n);
								if (amfPacket2 == null || amfPacket2.getType() != (byte)0x09)
									continue;
						        
						    	long dtc = amfPacket2.getAbsTimecode()-prevtc;
						    	if (dtc < 0)
						    		dtc = 0;
						    	
						    	if	(dtc > 1500)
						    		dtc = 33;

						    	rawDur+=dtc;
						    	prevtc = amfPacket2.getAbsTimecode();
							}
							
							previousKeyFrameOffset = rawDur - kftc;
							
							break;
						}
					}
				}

			}
			
			if (packet != null)
			{
				// One below the start packet's sequence number, so the send loop below includes
				// that packet. Its timecode becomes the base, so it goes out at startOffset.
				lastSeq = packet.getSeq()-1;
				lastAbsTimecode = packet.getAbsTimecode();
			}
			
			if (keyFramePacket != null)
			{
				// A null packet makes sendPacket emit metadata and an empty audio packet. Both
				// sends use lastAbsTimecode, so they and the key frame land at startOffset.
				sendPacket(stream, publisher, null, lastAbsTimecode);
				sendPacket(stream, publisher, keyFramePacket, lastAbsTimecode);
			}
			
			first = false;
		}
		
		AMFPacket packet = playPackets.get(playPackets.size()-1);
		if (packet.getSeq() != lastSeq)
		{
			WMSLoggerFactory.getLogger(PublishingProviderLive.class).debug(Base64.lastIndexOf(66 - 21, "")+playPackets.size()+""+packet.getSeq()+""+lastSeq);
			
			// Start index relies on sequence numbers rising by one per buffered packet. Example:
			// size 100, newest seq 550, lastSeq 545 gives start 95. A negative start means unsent
			// packets were already evicted, so sending restarts at a key frame.
			long delta = packet.getSeq()-lastSeq;
			int start= (int)(playPackets.size()-delta);
			if (start<0)
			{
				waitingForKeyFrame = true;
				start=0;
			}

			int end = playPackets.size();
			
			// skip the previous key frame offset
			if (previousKeyFrameOffset > 0)
			{
				long tc = -1;
				long bufferCount = 0;
				for(int i=playPackets.size()-1;i>=0;i--)
				{
					AMFPacket amfPacket = playPackets.get(i);
					if (amfPacket != null && amfPacket.getType() == (byte)0x09)
					{
						long curtc = amfPacket.getAbsTimecode();
						if (tc >= 0)
						{
							long rawDur = (tc - curtc);
				        	if (rawDur < 0)
				        		rawDur = 0;
				        	
				        	if	(rawDur > 1500)
				    			rawDur = 33;
				        	
				        	bufferCount+=rawDur;
				        	
				        	if (bufferCount >= (previousKeyFrameOffset-1))
				        		break;
				        	
							end = i+1;
						}
						tc = curtc;
					}
				}

			}
			
			
			for(int i=start;i<end;i++)
			{
				AMFPacket amfPacket = playPackets.get(i);
				// Only video packets wait for a key frame; audio and data pass through meanwhile.
				if (waitingForKeyFrame && amfPacket.getType() == (byte)0x09)
				{
					if (!FLVUtils.isVideoKeyFrame(amfPacket))
						continue;
					
					waitingForKeyFrame = false;
				}
						
				sendPacket(stream, publisher, amfPacket, -1);
				lastSeq = amfPacket.getSeq();
			}
		}
		
		return running;
	}
	
	/**
	 * An absTimecode of -1 means the packet's own timecode is used. Example: lastAbsTimecode 5000,
	 * packet 5040, startOffset 200 gives tc 240.
	 */
	private final void sendPacket(IMediaStream stream, Publisher publisher, AMFPacket amfPacket, long absTimecode)
	{
		long abstc = 0;
		if (absTimecode < 0)
			abstc = amfPacket.getAbsTimecode();
		else
			abstc = absTimecode;
		
		long tc = abstc - lastAbsTimecode;
		if (tc < 0)
			return;
		
		tc+=startOffset;

		// Metadata goes out once, before the first packet that survives the timecode check,
		// stamped with that packet's tc.
		if (metadataPending)
		{
			if (sendOnMetadata)
			{
				try
				{
					IMediaStreamMetaDataProvider metaDataProvider = stream.getMetaDataProvider();
					if (metaDataProvider != null)
					{
						List<AMFPacket> packets = new ArrayList<AMFPacket>();
						metaDataProvider.onStreamStart(packets,absTimecode);
						for (AMFPacket packet : packets)
						{
							if (packet != null && packet.getSize() > 0)
							{
								byte[] data = packet.getData();
								if (data == null)
									continue;
								
								if (debugEnabled)
									WMSLoggerFactory.getLogger(PublishingProviderLive.class).info(Base64.lastIndexOf(-101 + 107, "")+tc);
								publisher.addDataData(data, data.length, tc);
							}
						}
					}
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(PublishingProviderLive.class).error(Base64.lastIndexOf(947 / 180, ""), e);	
				}
			}
			
			// Cleared even after a failure, so metadata is never retried.
			metadataPending = false;
		}

		if (amfPacket == null)
		{
			if (debugEnabled)
				WMSLoggerFactory.getLogger(PublishingProviderLive.class).debug(JSON.getChars("", 76 + 41)+tc+Base64.lastIndexOf(23 * 33, ""));
			
			// Seed the publisher with an empty audio packet.
			publisher.addAudioData(new byte[0], 0, tc);
		}
		else
		{
			// RTMP message types: 15 and 18 carry data, 8 audio, 9 video; any other type is
			// dropped.
			switch(amfPacket.getType())
			{
				case 15:
				case 18:
					if (debugEnabled)
						WMSLoggerFactory.getLogger(PublishingProviderLive.class).debug(Base64.lastIndexOf(54 + 46, "")+tc+""+amfPacket.getSeq());
					publisher.addDataData(amfPacket.getData(), amfPacket.getSize(), tc);
					break;
				case 8:
					if (debugEnabled)
						WMSLoggerFactory.getLogger(PublishingProviderLive.class).debug(Base64.lastIndexOf(1378 / 232, "")+tc+""+amfPacket.getSeq());

					// Codec config is looked up at this packet's timecode and sent once before the
					// first audio. The flag is cleared even when no config exists.
					if (sendAudioConfig)
					{
						AMFPacket audioConfig = stream.getAudioCodecConfigPacket(amfPacket.getAbsTimecode());
						if (audioConfig != null)
							publisher.addAudioData(audioConfig.getData(), audioConfig.getSize(), tc);	
						sendAudioConfig = false;
					}
					
					publisher.addAudioData(amfPacket.getData(), amfPacket.getSize(), tc);
					break;
				case 9:
					if (debugEnabled)
						WMSLoggerFactory.getLogger(PublishingProviderLive.class).debug(Base64.lastIndexOf(5 * 57, "")+(FLVUtils.isVideoKeyFrame(amfPacket)?"":"")+""+tc+""+amfPacket.getSeq());

					if (sendVideoConfig)
					{
						AMFPacket videoConfig = stream.getVideoCodecConfigPacket(amfPacket.getAbsTimecode());
						if (videoConfig != null)
							publisher.addVideoData(videoConfig.getData(), videoConfig.getSize(), tc);
						sendVideoConfig = false;
					}
					
					publisher.addVideoData(amfPacket.getData(), amfPacket.getSize(), tc);
					break;
			}
		}
	}

	/* (non-Javadoc)
	 * @see com.lanteza.wms.stream.publish.IPublishingProvider#seek(long)
	 */
	public boolean seek(long abstc)
	{
		// A live source cannot be repositioned, so both seek variants report failure.
		return false;
	}

	/* (non-Javadoc)
	 * @see com.lanteza.wms.stream.publish.IPublishingProvider#seek(long, int)
	 */
	public boolean seek(long abstc, int seekMode)
	{
		return false;
	}

	/**
	 * @return the duration
	 */
	public long getDuration()
	{
		return duration;
	}

	/**
	 * @param duration the duration to set
	 */
	public void setDuration(long duration)
	{
		this.duration = duration;
	}

	/**
	 * @param realTimeStart the realTimeStart to set
	 */
	public void setRealTimeStartTime(long realTimeStart)
	{
		this.realTimeStart = realTimeStart;
	}

	/**
	 * @return the startOnPreviousKeyFrame
	 */
	public boolean isStartOnPreviousKeyFrame()
	{
		return startOnPreviousKeyFrame;
	}

	/**
	 * @param startOnPreviousKeyFrame the startOnPreviousKeyFrame to set
	 */
	public void setStartOnPreviousKeyFrame(boolean startOnPreviousKeyFrame)
	{
		this.startOnPreviousKeyFrame = startOnPreviousKeyFrame;
	}

	/**
	 * @return the startOnPreviousBufferTime
	 */
	public long getStartOnPreviousBufferTime()
	{
		return startOnPreviousBufferTime;
	}

	/**
	 * @param maxStartOnPreviousBufferTime the startOnPreviousBufferTime to set
	 */
	public void setStartOnPreviousBufferTime(long maxStartOnPreviousBufferTime)
	{
		// Read only by the first play() call, and only when startOnPreviousKeyFrame is set by
		// then.
		this.startOnPreviousBufferTime = maxStartOnPreviousBufferTime;
	}

	public boolean isStopIfStreamMissing()
	{
		return stopIfStreamMissing;
	}

	public void setStopIfStreamMissing(boolean stopIfStreamMissing)
	{
		this.stopIfStreamMissing = stopIfStreamMissing;
	}
}
