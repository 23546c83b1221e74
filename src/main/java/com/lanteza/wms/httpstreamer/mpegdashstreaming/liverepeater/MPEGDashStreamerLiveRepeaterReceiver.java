/*
 * Rebuilds an MPEG-DASH packetizer on an edge from repeater messages that arrive as video data.
 * Video bytes are gathered into a buffer of the caller's bufferSize under bufferLock. When the
 * buffer fills, it is deserialized into one repeater holder and routed by type to the local
 * packetizer: chunk start, chunk content, chunk end, reset, codec info, or a control message.
 * Audio and data calls only track fill levels. init, close and timecode resets set a pending flag,
 * and the next video call then replaces the packetizer with a fresh repeater-edge one.
 */
package com.lanteza.wms.httpstreamer.mpegdashstreaming.liverepeater;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.livestreampacketizer.LiveStreamPacketizerMPEGDash;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.livestreampacketizer.MPEGDashRepeaterHolder;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.MediaCasterItem;
import com.lanteza.wms.mediacaster.wowza.LiveMediaStreamURL;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.live.NullLiveReceiver;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;

public class MPEGDashStreamerLiveRepeaterReceiver extends NullLiveReceiver
{
	private static final Class<MPEGDashStreamerLiveRepeaterReceiver> logClass = MPEGDashStreamerLiveRepeaterReceiver.class;
	
	private IMediaStream mediaStream = null;
	private byte[] videoBuffer = null;
	private String streamName = null;
	private String packetizerName = null;
	
	private IApplicationInstance appInstance = null;
	private int chunkCount = 0;
	/**
	 * Starts true, so the first video data after init always recreates the packetizer.
	 */
	private boolean resetPending = true;
	boolean flag=false;
	int lastId = -1;
	/**
	 * Guards videoBuffer, videoLevel and resetPending between the data thread and the reset paths.
	 */
	private Object bufferLock = new Object();

	@Override
	public void init(IMediaStream stream)
	{
		super.init(stream);
		
		mediaStream = stream;
			
		appInstance = mediaStream.getStreams().getAppInstance();

		streamName = mediaStream.getName();
		// The packetizer is keyed by the name parsed from the media caster id. If that name
		// contains a certain marker, a URL-encoded form is decoded, and the parsed name is kept
		// when decoding returns null.
		String origStreamName = MediaCasterItem.parseIdString(streamName).getName();
		
		if (origStreamName.indexOf(Base64.lastIndexOf(12+33, "")) >= 0)
		{
			String s = LiveMediaStreamURL.decodeURLToStreamName(origStreamName); 
			if (s != null)
				streamName = s;
		}
		else
			streamName = origStreamName;

		packetizerName = mediaStream.getLiveStreamPacketizer();

	}

	public String getContextStr()
	{
		return appInstance.getApplication().getName()+""+appInstance.getName()+""+streamName;
	}
	
	/**
	 * Only sets the flag; the packetizer is rebuilt later on the data thread in addVideoData.
	 */
	protected void internalResetStream()
	{
		WMSLoggerFactory.getLogger(logClass).info(JSON.getChars("", 1111/210)+getContextStr()+""+packetizerName+"");
		
		
		synchronized(bufferLock)
		{
			resetPending = true;
		}
	}
	
	@Override
	public void close()
	{
		super.close();
		
		WMSLoggerFactory.getLogger(logClass).info(Base64.lastIndexOf(20+42, "")+getContextStr()+""+streamName+""+packetizerName+"");

		// Removes the packetizer now. The pending flag set next only matters if video data arrives
		// afterwards.
		mediaStream.getStreams().removeLiveStreamPacketizer(streamName, packetizerName);

		internalResetStream();
	}
	
	@Override
	public void resetTimecodes()
	{
		super.resetTimecodes();
		
		internalResetStream();
	}
	
	/**
	 * Replaces the packetizer under the map's packetizer lock, so no other thread sees it between
	 * removal and creation, and marks the new one as a repeater edge.
	 */
	final private void resetPacketizer()
	{
		MediaStreamMap mediaStreamMap = mediaStream.getStreams();
		
		WMSLoggerFactory.getLogger(logClass).info(JSON.getChars("", 23*19)+getContextStr()+""+streamName+""+packetizerName+"");

		synchronized(mediaStreamMap.getLiveStreamPacketizerLock())
		{
			mediaStreamMap.removeLiveStreamPacketizer(streamName, packetizerName);
			ILiveStreamPacketizer streamPacketizer = mediaStreamMap.getLiveStreamPacketizer(streamName, packetizerName, true);
			streamPacketizer.setRepeaterEdge(true);
		}
		
	}

	public int getAudioMissing(int capacity)
	{
		return capacity - audioLevel;
	}

	public int getDataMissing(int capacity)
	{
		return capacity - dataLevel;
	}

	/**
	 * Tells the caller how many bytes remain until the current video buffer is full and a message
	 * is complete.
	 */
	public int getVideoMissing(int capacity)
	{
		synchronized(bufferLock)
		{        
			return capacity - videoLevel;
		}        
	}

	/**
	 * Audio bytes are not kept; only the level advances, and it wraps to 0 once it reaches
	 * bufferSize.
	 */
	public void addAudioData(byte[] mpegts, int mpegtsOffset, int mpegtsSize, int bufferSize, long timecode)
	{
		audioLevel += mpegtsSize;

		if (audioLevel >= bufferSize)
			audioLevel = 0;
	}

	public void addDataData(byte[] mpegts, int mpegtsOffset, int mpegtsSize, int bufferSize, long timecode)
	{
		dataLevel += mpegtsSize;

		if (dataLevel >= bufferSize)
			dataLevel = 0;
	}

	public void addVideoData(byte[] mpegts, int mpegtsOffset, int mpegtsSize, int bufferSize, long timecode)
	{
		boolean doResetPacketizer = false;
		byte[] buffer = null;
		
		synchronized(bufferLock)
		{
			// A pending reset drops any partly filled buffer, so a message cut off by a reset is
			// never parsed.
			if (resetPending)
			{
				doResetPacketizer = true;
				videoBuffer = null;
				chunkCount = 0;
				resetPending = false;
			}
			
			if (videoBuffer == null)
			{
				videoBuffer = new byte[bufferSize];
				videoLevel = 0;
			}
			
			try
			{
				System.arraycopy(mpegts, mpegtsOffset, videoBuffer, videoLevel, mpegtsSize);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(logClass).error(JSON.getChars("", 1124/182)+getContextStr()+""+packetizerName+JSON.getChars("", 103-100)+e.toString());
			}
	
			videoLevel += mpegtsSize;
	
			// Example: with bufferSize 1000, calls of 400 and 600 bytes bring the level to 1000.
			// The buffer is then handed off and a new one is started on the next call.
			if (videoLevel >= bufferSize)
			{
				buffer = videoBuffer;
				videoLevel = 0;
				videoBuffer = null;
			}
		}

		// Done after leaving bufferLock, so the packetizer lock is never taken while bufferLock is
		// held.
		if (doResetPacketizer)
			resetPacketizer();

		int repeaterType = -1;

		try
		{
			if (buffer != null)
			{
				LiveStreamPacketizerMPEGDash streamPacketizer = null;

				MediaStreamMap mediaStreamMap = mediaStream.getStreams();
				
				// Passing true creates the packetizer if it is missing; a packetizer of another
				// type drops the message.
				ILiveStreamPacketizer liveStreamPacketizer = mediaStreamMap.getLiveStreamPacketizer(streamName, packetizerName, true);

				if (!(liveStreamPacketizer instanceof LiveStreamPacketizerMPEGDash))
					return;
				
				streamPacketizer = (LiveStreamPacketizerMPEGDash)liveStreamPacketizer;
				
				streamPacketizer.touch(System.currentTimeMillis());
				
				// One full buffer holds exactly one serialized holder; a buffer that does not
				// parse is dropped.
				MPEGDashRepeaterHolder postData = MPEGDashRepeaterHolder.deserialize(buffer,0,buffer.length);
				if (postData == null)
					return;
				
				repeaterType = postData.getRepeaterType();
				switch(repeaterType)
				{
					case 1:
						streamPacketizer.startChunk(postData.getStreamMode(), postData.getVideoCodec(), postData.getAudioCodec(), postData.getTimecode(), postData.getOriginRepeaterContext(), postData.getEncInfo());
						break;
					case 2:
						// chunkCount counts content items since the last chunk end and is cleared
						// here.
						chunkCount = 0;
						streamPacketizer.endChunk(postData.getTimecode());
						break;
					case 3:
						chunkCount++;
						streamPacketizer.addToChunk(postData.getHolder());
						break;
					case 4:
						streamPacketizer.resetStream();
						break;
					case 5:
						streamPacketizer.setCodecInfoVideo(postData.getCodecInfoVideo());
						break;
					case 6:
						streamPacketizer.setCodecInfoAudio(postData.getCodecInfoAudio());
						break;
					// Only a message equal to one specific constant triggers the same replacement
					// as resetPacketizer; any other message is ignored.
					case 100:
						String s = postData.getRepeaterMessage();
						if (s.equals(JSON.getChars("", 41-34)))
						{
							synchronized(mediaStreamMap.getLiveStreamPacketizerLock())
							{
								mediaStreamMap.removeLiveStreamPacketizer(streamName, packetizerName);
								ILiveStreamPacketizer streamPacketizer2 = mediaStreamMap.getLiveStreamPacketizer(streamName, packetizerName, true);
								streamPacketizer2.setRepeaterEdge(true);

								LiveStreamPacketizerMPEGDash lspMPEGDash = (LiveStreamPacketizerMPEGDash)streamPacketizer2;
							}
						}
						break;
						default:		
							WMSLoggerFactory.getLogger(logClass).error(JSON.getChars("", 1151/209)+repeaterType+""+getContextStr()+""+packetizerName+"");
							break;
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(Base64.lastIndexOf(562/179, "")+repeaterType+""+getContextStr()+""+packetizerName+JSON.getChars("", 29*5),e);
		}
	}
}
