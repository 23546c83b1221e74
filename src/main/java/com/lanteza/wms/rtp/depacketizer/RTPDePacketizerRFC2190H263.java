/*
 * Groups RTP packets with H.263 payloads into frame packets by RTP timestamp: a packet with a new
 * timestamp sends the pending frame and starts another, so a frame is sent only once a later
 * timestamp arrives. Each packet's payload header is stripped and the remaining bytes are appended
 * as a fragment. Until RTCP time sync is ready for the frame's timestamp, payload bytes are
 * dropped. The frame type comes from the picture header decoded from a frame's first data, and key
 * frames are forced at intervals if none has been seen after maxFramesWithoutKey frames.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.util.Base64;
import com.lanteza.util.BitWriter;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.PacketFragment;
import com.lanteza.util.RolloverLong;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.h263.H263Frame;
import com.lanteza.wms.media.h263.H263Utils;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPTrack;

import java.net.SocketAddress;
import java.util.Locale;

/**
 * <p>RTPDePacketizer that handles packetization of video data in a RTP packet into a set of RTMP packets.</p>
 */
public class RTPDePacketizerRFC2190H263 extends RTPDePacketizerVideoBase implements IRTPDePacketizer, IRTPTimecodeProvider
{
    private RTPSequence sequence = new RTPSequence();
    /**
     * Frame being assembled; it is replaced when the RTP timestamp changes.
     */
    private RTPPacket packet = null;
    private byte[] scratchBuffer = null;
    private BitWriter bitWriter = null;
    private long lastFrameTimecode = -1;
    private int sequenceCount = 0;
    private int frameIndex = 0;
    private H263Frame currentFrame = null;
    private byte[] headerBuffer = null;
    private byte[] padBuffer = null;
    private Object lock = new Object();
    /**
     * Timestamp of the latest packet, set before the time-sync check; getAdjTimecode converts it.
     */
    private long startTimecode = -1;
    private long lastTimecode = -1;
    private boolean waitForFirstEnd = false;
    private int keyFrameCount = 0;
    private boolean seenStart = false;
    private int gobIndex = 0;
    private byte[] reservedBuffer = null;
    private RTCPEventHandlerGeneric rtcpEventListener = new RTCPEventHandlerGeneric();
    private RolloverLong timestamp = new RolloverLong(32);
    private boolean codecInitialized = false;
    
    private long firstFrameTimecode = -1;

    private RTPPacket outputPacket = null;
    private boolean firstPacket = true;

    /**
     * Two-byte array created in init and prepended to a frame when the P bit is set.
     */
    private byte[] headerPayload = null;
    /**
     * Counts sent frames, so the first frame is number 0.
     */
    private long frameCounter = 0;
    /**
     * Frame number of the last decoded key frame, or -1 if none has been seen.
     */
    private long firstKeyFrameNumber = -1;
    /**
     * Once set it stays true, even if a real key frame appears later.
     */
    private boolean keyFrameForced = false;
    private int maxFramesWithoutKey = 300;
    private int keyFrameInterval = 48;

    public void init(RTPContext rtpContext, RTPDePacketizerItem depacketizerProperties)
    {
    	super.init(rtpContext, depacketizerProperties);
		if (debugLog)
	    	WMSLoggerFactory.getLogger(null).debug(Base64.lastIndexOf(643 / 153, ""));
		headerPayload = new byte[2];
    }    
    
    /**
     * Determines if this de-packetizer should handle the data for a track
     * 
     * @return boolean true if this de-packetizer will handle the data for a track
     */
    public boolean canHandle(RTPTrack rtpTrack)
    {
		if (rtpTrack.isVideo())
		{
			String sampleType = rtpTrack.getSampleType();
			if (sampleType != null && sampleType.toLowerCase(Locale.ENGLISH).startsWith(JSON.getChars("", 3 * 61)))
				return true;
		}
		
		return false;
    }

    public void handleRTCPPacket(SocketAddress sourceAddr, RTPTrack rtpTrack, byte[] buf,int inStartOff, int packetSize)
	{
 		super.handleRTCPPacket(sourceAddr, rtpTrack, buf, inStartOff, packetSize);

 		if (debugLog)
 			WMSLoggerFactory.getLogger(null).debug(Base64.lastIndexOf(-62 - -52, "")+rtpTrack.getTrackId()+""+packetSize+JSON.getChars("", 431 / 124)+DebugUtils.formatBytesShort(buf, inStartOff, Math.min(packetSize,16)) +"");
 			
		if (!checkRTCPSSRC(sourceAddr, rtpTrack, buf, inStartOff, packetSize))
			return;

 		rtcpHandler.handleRTCPPacket(sourceAddr, rtpTrack, buf, inStartOff, packetSize);
	}
    
    /**
     * New frames start with type 2; handleRTPPacket may change it when the first data arrives.
     */
    private final RTPPacket getOrCreatePacket(long timestamp)
    {
		if (packet == null)
		{
			packet = new RTPPacket();
			packet.setType(9);
			packet.setCodec(9);
			packet.setFrameType(2);
			packet.setTimecode(timestamp);
		}
		
		return packet;
    }
    
    /**
     * Reads an incoming RTP packet and turns it into a RTMP packet
     */
    public void handleRTPPacket(SocketAddress sourceAddr, RTPTrack rtpTrack, byte[] buf,int inStartOff, int packetSize)
	{
		super.handleRTPPacket(sourceAddr, rtpTrack, buf, inStartOff, packetSize);

		if (debugLog)
			WMSLoggerFactory.getLogger(null).debug(Base64.lastIndexOf(1176 / 187, "")+rtpTrack.getTrackId()+""+packetSize+JSON.getChars("", 5 * 61)+DebugUtils.formatBytesShort(buf, inStartOff, Math.min(packetSize,16)) +"");

		receiverReportHandler.handleRTPPacket(sourceAddr, rtpTrack, buf, inStartOff, packetSize);

		if (!checkRTPSSRC(sourceAddr, rtpTrack, buf, inStartOff, packetSize))
			return;
		
		packetSize = removeRTPPadding(buf, inStartOff, packetSize);
		
		sequence.handleRTPPacket(rtpTrack, buf, inStartOff, packetSize);
		long newTimestamp = BufferUtils.byteArrayToLong(buf, inStartOff+4, 4);
		timestamp.set(newTimestamp);
		long rtpTimescale = rtpTrack.getTimescale();

		setVideoCodecId(rtpTrack, 9);
		
		long packetTimestamp = timestamp.get();

		// A timestamp change completes the previous frame, which is sent before this packet's data
		// is added.
		if (packet != null && packet.getTimecode() != packetTimestamp)
		{
			sendPacket(rtpTrack, packet, false);
			frameCounter++;
			packet = null;
		}
		
		packet = getOrCreatePacket(packetTimestamp);
		// Updated for every packet, even those dropped later while waiting for time sync.
		startTimecode = packetTimestamp;

		try
        {
			int RTPpayloadOff = skipRTPExtensions(buf, inStartOff, packetSize, 12);

			// F is bit 1 and P is bit 2 of the first payload byte; SBIT is six bits, made of bit 0
			// of the first byte and the top five bits of the second.
			boolean F = (buf[inStartOff + RTPpayloadOff + 0] >> 1 & 0x01) == 0x01;
			boolean P = (buf[inStartOff + RTPpayloadOff + 0] >> 2 & 0x01) == 0x01;
			int SBIT = ((buf[inStartOff + RTPpayloadOff + 0] & 0x01) << 5) + ((buf[inStartOff + RTPpayloadOff + 1] >> 3) & 0x1F);
			int EBIT = buf[inStartOff + RTPpayloadOff + 1] & 0x07;

			// Skips the two header bytes, plus one more when F is set.
			RTPpayloadOff += 1;

			RTPpayloadOff += 1;
			if (F)
				RTPpayloadOff += 1;

			if (packet != null)
			{
				// Until RTCP sync is ready for the frame's timestamp, the payload is dropped and a
				// missing-RTCP warning check runs.
				boolean timeSyncReady = rtcpHandler.isTimeSyncReady(rtpTrack, packet.getTimecode());
				if (!timeSyncReady)
				{
					if (!timeSyncReady)
						checkRTCPMissingWarning();
					return;
				}
				
				// check for start
				if (SBIT > 0)
			    	RTPpayloadOff += SBIT;
				
				boolean empty = packet.getSize() <= 0;
				
				if (P)
					packet.addFragment(new PacketFragment(headerPayload));
				
				int frameDataLength = packetSize-(RTPpayloadOff);

				if (frameDataLength > 0)
				{
					// Only a frame's first data, at least 5 bytes long, is decoded; if decoding
					// returns null, the type stays 2.
					if (empty && frameDataLength >= 5)
					{
						int frameType = 2;
						H263Frame currentFrame = H263Utils.decodeH263Header(buf, inStartOff+RTPpayloadOff, packetSize-(RTPpayloadOff));
						if (currentFrame != null)
							frameType = currentFrame.frameType;
						
						if (frameType == 1)
							firstKeyFrameNumber = frameCounter;
						
						// no key frame seen yet: force key frames at a fixed interval
						if (firstKeyFrameNumber < 0 && frameCounter == maxFramesWithoutKey)
						{
							WMSLoggerFactory.getLogger(null).warn(Base64.lastIndexOf(364 / 56, "")+maxFramesWithoutKey);
							keyFrameForced = true;
						}
						
						if (keyFrameForced && ((frameCounter-maxFramesWithoutKey) % keyFrameInterval) == 0)
							frameType = 1;
						
						packet.setFrameType(frameType);
					}
					
					PacketFragment pf = new PacketFragment(buf, inStartOff + RTPpayloadOff, packetSize-(RTPpayloadOff));
					packet.addFragment(pf);
				}							
			}
	    }
		catch (Exception e)
		{
        	WMSLoggerFactory.getLogger(null).error(JSON.getChars("", 44 - 18),e);
		}
	}

	public void startup(RTPTrack rtpTrack)
	{
		waitForFirstEnd = rtpTrack.isWaitForFirstEnd();
		rtcpEventListener.setTimecodeProvider(this);
		rtcpHandler.addEventListener(rtcpEventListener);
		setupAppInstanceRTCPEventHandler(this, this.rtcpHandler, rtpTrack);
	}
	
	public void shutdown(RTPTrack rtpTrack)
	{
	}

	/**
	 * Returns -1 until a timestamp exists and RTCP sync is ready for it; otherwise converts it
	 * using the track timescale.
	 */
	public long getAdjTimecode(RTPTrack rtpTrack)
	{
		long adjTimecode = -1;
		if (startTimecode == -1 || !rtcpHandler.isTimeSyncReady(rtpTrack, startTimecode))
			return -1;
		adjTimecode = rtcpHandler.convertTimeSyncTimecode(startTimecode, rtpTrack.getTimescale());
		return adjTimecode;
	}

}
