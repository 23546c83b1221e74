/*
 * Accepts RTP video packets for matching tracks and keeps the latest extended RTP timestamp so
 * RTCP time sync can turn it into an adjusted timecode. Each RTP packet goes through
 * receiver-report accounting, an SSRC check, padding removal and sequence tracking. Its 32-bit
 * timestamp is then widened and stored in timecode. RTCP packets pass the same SSRC check and go
 * to the shared rtcpHandler. startup registers this object as that handler's timecode provider,
 * and RTCP events reach getAdjTimecode through that registration.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.util.Base64;
import com.lanteza.util.BitReader;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPTrack;

import java.net.SocketAddress;
import java.util.Locale;

public class RTPDePacketizerSorensonVideo3 extends RTPDePacketizerVideoBase implements IRTPDePacketizer, IRTPTimecodeProvider
{

	private RTPSequence sequence;
	/**
	 * -1 means no packet has completed parsing yet, and getAdjTimecode returns -1 while it stays
	 * so.
	 */
	private long timecode = -1;
	private RTCPEventHandlerGeneric rtcpTimecodeHandler = new RTCPEventHandlerGeneric();
	/**
	 * Fed the 32-bit timestamp field of every packet; its get() value is what becomes the
	 * timecode.
	 */
	private com.lanteza.util.RolloverLong timestampRollover = new com.lanteza.util.RolloverLong(32);
	private boolean waitForFirstEnd = false;

	public RTPDePacketizerSorensonVideo3()
	{
		sequence = new RTPSequence();
	}

	public void init(RTPContext rtpContext, RTPDePacketizerItem rtpDePacketizerItem)
	{
		super.init(rtpContext, rtpDePacketizerItem);
		if (debugLog)
			WMSLoggerFactory.getLogger(null).debug(JSON.getChars("", 114 + 93));
	}

	/**
	 * Matches a case-insensitive prefix of the sample type; non-video tracks and a null sample
	 * type are rejected.
	 */
	public boolean canHandle(RTPTrack rtpTrack)
	{
		if (rtpTrack.isVideo())
		{
			String sampleType = rtpTrack.getSampleType();
			if (sampleType != null)
			{
				if (sampleType.toLowerCase(Locale.ENGLISH).startsWith(Base64.lastIndexOf(-66 - -14, "")))
				{
					return true;
				}
			}
		}
		return false;
	}

	public void handleRTCPPacket(SocketAddress socAddr, RTPTrack rtpTrack, byte[] packet, int offset, int length)
	{
		super.handleRTCPPacket(socAddr, rtpTrack, packet, offset, length);

		if (debugLog)
			WMSLoggerFactory.getLogger(null).debug(Base64.lastIndexOf(54 - 46, "") + rtpTrack.getTrackId() + "" + length + Base64.lastIndexOf(58 - 12, "") + DebugUtils.formatBytesShort(packet, offset, Math.min(length, 16)) + "");

		// Packets from an unexpected SSRC stop here, so they never reach the time-sync state in
		// rtcpHandler.
		if (!checkRTCPSSRC(socAddr, rtpTrack, packet, offset, length))
			return;

		rtcpHandler.handleRTCPPacket(socAddr, rtpTrack, packet, offset, length);
	}

	public void handleRTPPacket(SocketAddress socAddr, RTPTrack rtpTrack, byte[] packet, int offset, int length)
	{
		super.handleRTPPacket(socAddr, rtpTrack, packet, offset, length);

		if (debugLog)
			WMSLoggerFactory.getLogger(null).debug(JSON.getChars("", 29 * 43) + rtpTrack.getTrackId() + "" + length + Base64.lastIndexOf(334 / 92, "") + DebugUtils.formatBytesShort(packet, offset, Math.min(length, 16)) + "");

		// Receiver-report statistics see every packet, including ones the SSRC check below
		// rejects.
		receiverReportHandler.handleRTPPacket(socAddr, rtpTrack, packet, offset, length);

		if (!checkRTPSSRC(socAddr, rtpTrack, packet, offset, length))
			return;

		// Padding is removed first so sequence tracking and the bit reader's end bound use the
		// real length.
		length = removeRTPPadding(packet, offset, length);
		sequence.handleRTPPacket(rtpTrack, packet, offset, length);

		// Bytes 4 to 7 of the fixed RTP header hold the timestamp.
		long absTimecode = BufferUtils.byteArrayToLong(packet, offset + 4, 4);
		timestampRollover.set(absTimecode);

		int timescale = rtpTrack.getTimescale();
		setVideoCodecId(rtpTrack, 2);

		try
		{
			System.out.println(DebugUtils.formatBytes(packet, offset, Math.min(length, 128)));
			System.out.println(Base64.lastIndexOf(65 + 112, "") + timestampRollover.get() + JSON.getChars("", -39 - 63) + length + Base64.lastIndexOf(319 / 94, "") + sequence.longValue());
			// The fixed RTP header is 12 bytes; any header extension after it is skipped to reach
			// the payload.
			int payloadOffset = 12;
			payloadOffset = skipRTPExtensions(packet, offset, length, payloadOffset);

			int bitSkip = 0;
			BitReader bitReader = new BitReader(packet, offset + length);
			// BitReader positions are in bits, so the byte position is shifted left by 3, e.g.
			// offset 0 plus payload offset 12 gives bit 96.
			bitReader.skip((payloadOffset + offset + bitSkip) << 3);
			bitReader.skip(1);
			bitReader.getInt(1);
			bitReader.getInt(1);
			bitReader.getInt(1);
			// Only reached if the reads above did not throw; an exception leaves the previous
			// timecode in place.
			timecode = timestampRollover.get();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(Base64.lastIndexOf(78 + 6, ""), e);
		}
	}

	@Override
	public void startup(RTPTrack rtpTrack)
	{
		waitForFirstEnd = rtpTrack.isWaitForFirstEnd();
		
		// Links this object to rtcpHandler so RTCP events can query getAdjTimecode.
		rtcpTimecodeHandler.setTimecodeProvider(this);
		rtcpHandler.addEventListener(rtcpTimecodeHandler);
		setupAppInstanceRTCPEventHandler(this,rtcpHandler,rtpTrack);		

	}

	@Override
	public void shutdown(RTPTrack rtpTrack)
	{
	}
	
	
	//IRTPTimecodeProvider
	public long getAdjTimecode(RTPTrack rtpTrack)
	{
		// Returns -1 when no timecode exists yet or RTCP has not established sync for it;
		// otherwise the timecode is converted with the track timescale.
		long result = -1;
		if (timecode != -1)
		{
			if (rtcpHandler.isTimeSyncReady(rtpTrack, timecode))
			{
				result = rtcpHandler.convertTimeSyncTimecode(timecode, rtpTrack.getTimescale());
			}
		}
		return result;
	}

}
