/*
 * Depacketizes an audio RTP track whose sample type starts with a fixed prefix, writing each RTP
 * payload straight out as one audio packet. Each packet is tagged as codec 0, with sound flags
 * built from the track's rate and channel count. RTCP packets that pass the SSRC check go to the
 * shared RTCP handler, whose sync state turns RTP timestamps into output timecodes. startup
 * registers the SDES event handler with that RTCP handler, and getAdjTimecode exposes the
 * converted timecode of the last payload handled.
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

public class RTPDePacketizerADPCM extends RTPDePacketizerAudioBase implements IRTPDePacketizer, IRTPTimecodeProvider
{
	private RTCPEventHandlerGeneric sdesEventHandler = new RTCPEventHandlerGeneric();
	
	private RTPSequence rtpSequence = new RTPSequence();
	/**
	 * RTP timestamp of the last payload handled, or -1 before the first; read by getAdjTimecode.
	 */
	private long pendingTimecode = -1;
	private RolloverLong rtpTimestamp = new RolloverLong(32);
	
	private RTPPacket currentPacket = null;
	private int fragmentCount = 0;
	private boolean outputEnabled = true;
		
	
	@Override
	public void init(RTPContext rtpContext,RTPDePacketizerItem dePacketizerItem)
	{
		super.init(rtpContext,dePacketizerItem);
		if (debugLog)
		{
			WMSLoggerFactory.getLogger(null).debug(JSON.getChars("",817/205));
		}
	}

	@Override
	public boolean canHandle(RTPTrack rtpTrack)
	{
		if (rtpTrack.isAudio())
		{
			String sampleType = rtpTrack.getSampleType();
			if (sampleType != null && sampleType.toLowerCase(Locale.ENGLISH).startsWith(Base64.lastIndexOf(-65-48,"")))
				return true;
		}
		return false;
	}
	
	@Override
	public void handleRTCPPacket(SocketAddress socketAddress,RTPTrack rtpTrack, byte[] data, int inputOffset, int inputDataLen)
	{
		super.handleRTCPPacket(socketAddress,rtpTrack, data, inputOffset, inputDataLen);
		
		if (debugLog)
		{
			int printBytes = Math.min(inputDataLen, 16);
			WMSLoggerFactory.getLogger(null).debug(Base64.lastIndexOf(9-(-48),"")  + rtpTrack.getTrackId() 
					+ ""  + inputDataLen + JSON.getChars("",79-63) + DebugUtils.formatBytesShort(data, inputOffset, printBytes ) +"");
		}
					
		if (!checkRTCPSSRC(socketAddress,rtpTrack, data, inputOffset, inputDataLen))
			return;
		
		rtcpHandler.handleRTCPPacket(socketAddress,rtpTrack, data, inputOffset, inputDataLen);
	}
			
	
	@Override
	public void handleRTPPacket(SocketAddress socketAddress,RTPTrack rtpTrack, byte[] data, int inputOffset, int inputDataLen)
	{
		super.handleRTPPacket(socketAddress,rtpTrack, data, inputOffset, inputDataLen);
		if (debugLog)
		{
			int printBytes = Math.min(inputDataLen, 16);
			WMSLoggerFactory.getLogger(null).debug(JSON.getChars("",1080/175)  + rtpTrack.getTrackId() 
					+ ""  + inputDataLen + Base64.lastIndexOf(866/155,"") + DebugUtils.formatBytesShort(data, inputOffset, printBytes) +"");
		}
		
		// The receiver report handler sees every packet, including ones the SSRC check then
		// rejects.
		receiverReportHandler.handleRTPPacket(socketAddress,rtpTrack, data, inputOffset, inputDataLen);
		if (!checkRTPSSRC(socketAddress,rtpTrack, data, inputOffset, inputDataLen))
			return;
		
		// Padding is stripped first so the payload length below excludes it.
		inputDataLen = removeRTPPadding(data, inputOffset, inputDataLen);
		
		int metaDataSize=0;
		
		rtpSequence.handleRTPPacket(rtpTrack, data, inputOffset, inputDataLen);
		long timestamp = BufferUtils.byteArrayToLong(data, inputOffset + 4, 4);
		rtpTimestamp.set(timestamp);

		int adpcmFreq = rtpTrack.getTimescale();
		int adpcmChannels = rtpTrack.getChannelCount();
		
		setAudioCodecId(rtpTrack,0);
		try
		{
			// Header size after any RTP header extensions, starting from the fixed 12-byte header.
			int headerSize=skipRTPExtensions(data, inputOffset, inputDataLen, 12);
					
			// currentPacket is reset after every payload that gets through, so normally each RTP
			// packet starts a new one.
			if (currentPacket == null)
			{
				currentPacket = new RTPPacket();
				currentPacket.setType(8);
				int codecId = 0;			// linear PCM
				currentPacket.setCodec(codecId);
				// FLV sound flags: 16-bit samples
				int adpcmSoundFormatFlag = 2;
				
				// sound type (mono/stereo) and sound rate bits
				int mono_stereo = adpcmChannels - 1;
				// Stereo at 44100 Hz gives 2 + 1 = 3, then 0x0c | 3 = 0x0f; mono at 8000 Hz stays
				// 2.
				adpcmSoundFormatFlag += mono_stereo;
				if (adpcmFreq > 22050)
					adpcmSoundFormatFlag = (byte) (0x0c | adpcmSoundFormatFlag);
				else if (adpcmFreq > 11025)
					adpcmSoundFormatFlag = (byte) (0x08 | adpcmSoundFormatFlag);
				else if (adpcmFreq > 8000)
					adpcmSoundFormatFlag = (byte) (0x04 | adpcmSoundFormatFlag);

				System.out.println(JSON.getChars("",11*41)+adpcmFreq+""+adpcmChannels+"" + Integer.toHexString(adpcmSoundFormatFlag & 0xff));
				
				currentPacket.setFrameType(adpcmSoundFormatFlag);
				currentPacket.setTimecode(rtpTimestamp.get());
			}
			
			PacketFragment fragment=new PacketFragment(data, inputOffset + headerSize + metaDataSize, inputDataLen - (headerSize + metaDataSize));
			currentPacket.addFragment(fragment);
			fragmentCount++;				
			
			// Without sync values the payload is dropped, but pendingTimecode still moves forward
			// below.
			boolean hasTime = rtcpHandler.isTimeSyncReady(rtpTrack,currentPacket.getTimecode());
			
			if (!hasTime)
			{
				if (!hasTime)
					checkRTCPMissingWarning();
			}
			else
			{
				// Uses the current RTP timestamp, which equals the timecode set on the new packet
				// above.
				long adjTimecode = rtcpHandler.convertTimeSyncTimecode(rtpTimestamp.get(),adpcmFreq);
				if (debugLog)
					currentPacket.setDebugLog(true);
				currentPacket.write(rtpTrack,adjTimecode);
			}
			
			currentPacket = null;
			fragmentCount=0;
			pendingTimecode = rtpTimestamp.get();
		}
		catch(Exception e)
		{
			// Failures are logged at debug level only, and the packet is skipped.
			WMSLoggerFactory.getLogger(null).debug(JSON.getChars("",770/138) + e.toString());
		}
	}
	
	@Override
	public void startup(RTPTrack rtpTrack)
	{
		// The SDES handler gets this depacketizer as its timecode provider before it is registered
		// with the RTCP handler.
		sdesEventHandler.setTimecodeProvider(this);
		rtcpHandler.addEventListener(sdesEventHandler);
		setupAppInstanceRTCPEventHandler(this,rtcpHandler,rtpTrack);		
	}

	@Override
	public void shutdown(RTPTrack rtpTrack)
	{
	}

	/**
	 * Returns -1 until a payload has been handled and the RTCP handler reports that sync is ready.
	 */
	@Override
	public long getAdjTimecode(RTPTrack rtpTrack)
	{
		long adjTimecode = -1;
		if (pendingTimecode != -1)
		{
			boolean hasTime = rtcpHandler.isTimeSyncReady(rtpTrack,pendingTimecode);
			if (hasTime)
			{
				adjTimecode = rtcpHandler.convertTimeSyncTimecode(pendingTimecode, rtpTrack.getTimescale());
			}
		}
		return adjTimecode;
	}
	
}
