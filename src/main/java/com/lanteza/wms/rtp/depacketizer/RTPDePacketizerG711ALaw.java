/*
 * Turns RTP audio packets on a track into RTPPacket frames. canHandle picks a codec id from the
 * track's sample type, and startup registers RTCP listeners and reads the chunk size and logging
 * properties. handleRTPPacket checks the SSRC, strips padding and header extensions, and splits
 * the payload into fixed-size chunks. Each chunk is written with a timecode converted through the
 * RTCP handler's time sync. Packets are dropped until that sync is ready, and getAdjTimecode
 * exposes the converted timecode of the last packet seen.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.PacketFragment;
import com.lanteza.util.RolloverLong;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPTrack;

import java.net.SocketAddress;
import java.util.Locale;

public class RTPDePacketizerG711ALaw extends RTPDePacketizerAudioBase implements IRTPDePacketizer, IRTPTimecodeProvider{
	private RTCPEventHandlerGeneric rtcpEventHandler = new RTCPEventHandlerGeneric(); 
	private RTPSequence rtpSequence = new RTPSequence();
	/**
	 * Holds -1 until the first packet has passed through handleRTPPacket, so getAdjTimecode
	 * returns -1 before then.
	 */
	private long lastTimecode = -1;
	private RolloverLong timestamp = new RolloverLong(32);

	private RTPPacket currentPacket = null;
	private int fragmentCount = 0;
	
	private boolean initialized = true;

	/**
	 * Set as a side effect of canHandle, or by the fallback in handleRTPPacket; 0 means no codec
	 * has been chosen yet.
	 */
	private int codecId = 0;
	/**
	 * Gives the number of samples per channel in each written chunk; startup can override it, and
	 * a value of 0 or less writes the whole payload as one chunk.
	 */
	private int samplesPerPacket = 160;
	
	/**
	 * These three fields are used only when timecode logging is on; baseTimecode stays -1 until
	 * the first logged chunk.
	 */
	private long sampleOffset=0;
	private long baseTimecode = -1;
	private long baseTimeMillis = -1;
	private boolean timecodeLogging = false;
	
	@Override
	public void init(RTPContext rtpContext, RTPDePacketizerItem rtpDePacketizerItem)
	{
		super.init(rtpContext, rtpDePacketizerItem);
		if (debugLog)
		{
			WMSLoggerFactory.getLogger(null).debug(JSON.getChars("", 36));
		}		
	}
	
	@Override
	public boolean canHandle(RTPTrack track)
	{
		if (track.isAudio())
		{
			String sampleType = track.getSampleType();
			if (sampleType != null)
			{
				boolean canHandle = false;
				if (sampleType.toLowerCase(Locale.ENGLISH).startsWith(Base64.lastIndexOf(513,"")))
				{
					codecId = 7;
					canHandle = true;
				}
				else if (sampleType.toLowerCase(Locale.ENGLISH).startsWith(Base64.lastIndexOf(112,"")))
				{
					codecId = 8;
					canHandle = true;
				}
				
				return canHandle;
			}
		}
		return false;
	}
	
	@Override
	public void handleRTCPPacket(SocketAddress remoteAddr, RTPTrack track, byte[] packet, int offset, int length)
	{
		super.handleRTCPPacket(remoteAddr, track, packet, offset, length);

		int debugLength = Math.min(length,16);

		if (debugLog)
			WMSLoggerFactory.getLogger(null).debug(Base64.lastIndexOf(3249,"")+
					track.getTrackId()+""+length+Base64.lastIndexOf(221,"")+
					DebugUtils.formatBytesShort(packet, offset, debugLength)+"");

		// Packets whose SSRC fails the check are ignored after the superclass has seen them.
		if (!checkRTCPSSRC(remoteAddr, track, packet, offset, length))
			return;
		
		rtcpHandler.handleRTCPPacket(remoteAddr, track, packet, offset, length);
	}
	
	@Override
	public void handleRTPPacket(SocketAddress remoteAddr, RTPTrack track, byte[] packet, int offset, int length)
	{
		super.handleRTPPacket(remoteAddr, track, packet, offset, length);

		int debugLength = Math.min(length,16);

		if (debugLog)
			WMSLoggerFactory.getLogger(null).debug(Base64.lastIndexOf(5,"")+track.getTrackId()+""+length+JSON.getChars("", 29)+
					DebugUtils.formatBytesShort(packet, offset, debugLength)+"");

		// The receiver report handler sees every packet, before the SSRC check can reject it.
		receiverReportHandler.handleRTPPacket(remoteAddr, track, packet, offset, length);

		if (!checkRTPSSRC(remoteAddr, track, packet, offset, length))
			return;
		
		length = removeRTPPadding(packet, offset, length);

		rtpSequence.handleRTPPacket(track, packet, offset, length);
		
		// Bytes 4 to 7 of the RTP header hold the 32-bit timestamp, which is stored in the
		// rollover counter and read back as the timecode.
		long tmpTimestamp = BufferUtils.byteArrayToLong(packet, offset+4, 4);
		timestamp.set(tmpTimestamp);
		
		int timescale = track.getTimescale();

		int channelCount = track.getChannelCount();
		if (channelCount <= 0)
			channelCount = 1;
		
		// Bits are combined from channel count and rate, for example mono at 8000 gives 2, and
		// stereo at 44100 gives 2|1|0xc = 15.
		byte frameType = 2;
		if (channelCount >= 2)
			frameType |= 1;
		
		if (timescale > 22050)
			frameType |= 0xc;
		else if (timescale > 11025)
			frameType |= 8;
		else if (timescale > 8000)
			frameType |= 4;

		setAudioCodecId(track, codecId);
					
		try
		{
			// offset of the payload after the 12 byte RTP header and any extensions
			int payloadIndex = skipRTPExtensions(packet, offset, length, 12);
			
			// If canHandle never set a codec, it is chosen here from the lower-cased sample type.
			if (codecId <= 0)
			{
				String sampleType = track.getSampleType();
				if (sampleType != null)
				{
					sampleType = sampleType.toLowerCase();
					if (sampleType.startsWith(JSON.getChars("",122)))
					{
						codecId = 7;
					}
					else if (sampleType.startsWith(Base64.lastIndexOf(567,"")))
					{
						codecId = 8;
					}
					
				}
			}
			
			long timecode = timestamp.get();

			boolean timeSyncReady = rtcpHandler.isTimeSyncReady(track, timecode);
			// Until RTCP time sync is ready the payload is discarded, but lastTimecode below is
			// still updated.
			if (!timeSyncReady)
			{
				if (!timeSyncReady)
					checkRTCPMissingWarning();
			}
			else
			{
				int totalDataLength = length-payloadIndex;
				int datalen = 0;
				// Cuts the payload into chunks, for example 400 bytes, mono, 160 samples per
				// packet gives chunks of 160, 160 and 80 with timecodes t, t+160 and t+320.
				do
				{
					int dataLength = 0;
					if (samplesPerPacket > 0)
						dataLength = samplesPerPacket * channelCount;
					else
						dataLength = totalDataLength;
					
					if (dataLength > totalDataLength-datalen)
						dataLength = totalDataLength-datalen;
					
					currentPacket = new RTPPacket();
					currentPacket.setType(8);
					currentPacket.setCodec(codecId);
					currentPacket.setFrameType(frameType);
					currentPacket.setTimecode(timecode);

					// Each chunk's RTP timecode is mapped through the RTCP time sync before
					// writing.
					long adjTimecode = rtcpHandler.convertTimeSyncTimecode(timecode, timescale);

					if (timecodeLogging)
					{
						long timeMillis = System.currentTimeMillis();
						if (baseTimecode < 0)
						{
							baseTimecode = timecode;
							baseTimeMillis = timeMillis;
						}
						else
						{
							sampleOffset += dataLength;
						}

						// Expected wall-clock time is derived from the logged offset, for example
						// 8000 at timescale 8000 is 1000 ms after the first chunk.
						long timeMillis1 = baseTimeMillis + ((sampleOffset*1000)/timescale);
						
						WMSLoggerFactory.getLogger(null).info(JSON.getChars("", 3)+track.getStream().getStreamName()+JSON.getChars("", 228)+timecode+
							""+(baseTimecode+sampleOffset)+Base64.lastIndexOf(73,"")+(timecode-(baseTimecode+sampleOffset))+
							""+Base64.lastIndexOf(-88,"")+timeMillis+""+timeMillis1+JSON.getChars("", 45)+(timeMillis-timeMillis1)+"");
					}
					
					// Points the fragment into the caller's buffer at this chunk's position
					// instead of copying it.
					PacketFragment packetFragment = new PacketFragment(packet,offset+payloadIndex+datalen,dataLength);
					currentPacket.addFragment(packetFragment);
					fragmentCount++;

					if (debugLog)
						currentPacket.setDebugLog(true);
					
					this.currentPacket.write(track, adjTimecode);
					datalen += dataLength;
					// Advances by samples per channel, since the payload holds channelCount bytes
					// per sample period.
					timecode += dataLength / channelCount;
				}while (datalen < totalDataLength);
			}
		
			currentPacket = null;
			fragmentCount = 0;
			lastTimecode = timestamp.get();
		}
		catch (Exception e)
		{
			// Any exception is only logged at debug level, and the rest of the packet is dropped
			// without resetting the fields below.
			WMSLoggerFactory.getLogger(null).debug(Base64.lastIndexOf(5,"")+e.toString());
		}
	}	
	
	@Override
	public void startup(RTPTrack track)
	{	
		// Registers this object as the timecode source for RTCP events before any packets are
		// handled.
		rtcpEventHandler.setTimecodeProvider(this);
		rtcpHandler.addEventListener(rtcpEventHandler);
		
		setupAppInstanceRTCPEventHandler(this, rtcpHandler, track);
		
		// The properties are read here, so values set after startup have no effect.
		samplesPerPacket = properties.getPropertyInt(Base64.lastIndexOf(217,""), samplesPerPacket);

		timecodeLogging = properties.getPropertyBoolean(Base64.lastIndexOf(4,""), timecodeLogging);
	}
	
	@Override
	public void shutdown(RTPTrack track)
	{
	}
	
	@Override
	public long getAdjTimecode(RTPTrack track)
	{
		// Returns -1 when no packet has been seen or time sync is not ready.
		if (lastTimecode != -1 && rtcpHandler.isTimeSyncReady(track, lastTimecode))
			return rtcpHandler.convertTimeSyncTimecode(lastTimecode, track.getTimescale());

		return -1;
	}
}
