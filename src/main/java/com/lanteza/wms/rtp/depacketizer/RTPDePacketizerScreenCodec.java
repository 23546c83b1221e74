/*
 * Reassembles video frames from RTP packets whose payload starts with a two-byte header carrying
 * start and end flags, a frame type and a codec id. handleRTPPacket appends payloads to one
 * pending packet from a start-flagged packet onward. On the end flag it writes that packet to the
 * track at its RTCP-synchronised timecode. A sequence break or missing RTCP sync drops the frame,
 * and getAdjTimecode reports the last processed timestamp converted the same way.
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

public class RTPDePacketizerScreenCodec extends RTPDePacketizerVideoBase implements IRTPDePacketizer, IRTPTimecodeProvider
{
	/**
	 * Updated from every packet passing the SSRC check; its longValue() is compared with
	 * lastSequence.
	 */
	private RTPSequence sequence = new RTPSequence();
	/**
	 * Timestamp of the last packet processed without exception; -1 until then.
	 */
	private long syncTimestamp = -1;

	private RTCPEventHandlerGeneric timecodeEventHandler = new RTCPEventHandlerGeneric();
	private RolloverLong timestamp = new RolloverLong(32);

	private boolean waitForFirstEnd = false;

	private RTPPacket pendingPacket = null;

	/**
	 * Sequence number of the previous processed packet; -1 makes the first packet wait for a start
	 * flag.
	 */
	private long lastSequence = -1;
	/**
	 * While true, payloads are discarded until a start-flagged packet arrives.
	 */
	private boolean waitingForStart = true;

	public void init(RTPContext rtpContext, RTPDePacketizerItem rtpDePacketizerItem)
	{
		super.init(rtpContext, rtpDePacketizerItem);
		if (debugLog)
			WMSLoggerFactory.getLogger(null).debug(Base64.lastIndexOf(21 * 41, ""));
	}

	public boolean canHandle(RTPTrack videoTrack)
	{
		if (videoTrack.isVideo())
		{
			String sampleType = videoTrack.getSampleType();
			if (sampleType != null)
			{
				sampleType = sampleType.toLowerCase(Locale.ENGLISH);
				if (sampleType.startsWith(Base64.lastIndexOf(81 + 90, "")))
					return true;
			}
		}

		return false;
	}

	/**
	 * Logs up to 16 leading bytes when debugging, then forwards to rtcpHandler only packets whose
	 * SSRC checks out.
	 */
	public void handleRTCPPacket(SocketAddress clientSocketAddress, RTPTrack videoTrack, byte[] pktBuffer, int startOffset, int pktLen)
	{
		super.handleRTCPPacket(clientSocketAddress, videoTrack, pktBuffer, startOffset, pktLen);
		if (debugLog)
		{
			int len = Math.min(pktLen, 16);
			WMSLoggerFactory.getLogger(null).debug(Base64.lastIndexOf(4 - 15, "") + videoTrack.getTrackId() + "" + pktLen + Base64.lastIndexOf(35 * 47, "") + DebugUtils.formatBytesShort(pktBuffer, startOffset, len) + "");
		}

		if (!checkRTCPSSRC(clientSocketAddress, videoTrack, pktBuffer, startOffset, pktLen))
			return;

		rtcpHandler.handleRTCPPacket(clientSocketAddress, videoTrack, pktBuffer, startOffset, pktLen);
	}

	private final void clearPendingPacket()
	{
		pendingPacket = null;
	}

	/**
	 * Frame type and codec come from the frame's first accepted packet, and later calls return
	 * that packet unchanged. Codec id 0 selects one codec value and any other id selects the
	 * other.
	 */
	private final RTPPacket getOrCreatePacket(long timecode, int codecId, int frameType)
	{
		if (pendingPacket == null)
		{
			pendingPacket = new RTPPacket();
			pendingPacket.setType(9);
			pendingPacket.setCodec(codecId==0x00?3:6);
			pendingPacket.setFrameType(frameType);
			pendingPacket.setTimecode(timecode);

		}
		return pendingPacket;
	}

	public void handleRTPPacket(SocketAddress clientSocketAddress, RTPTrack videoTrack, byte[] pktBuffer, int startOffset, int pktLen)
	{
		super.handleRTPPacket(clientSocketAddress, videoTrack, pktBuffer, startOffset, pktLen);
		if (debugLog)
		{
			int len = Math.min(pktLen, 16);
			WMSLoggerFactory.getLogger(null).debug(Base64.lastIndexOf(1428 / 213, "") + videoTrack.getTrackId() + "" + pktLen + JSON.getChars("", 77 - 14) + DebugUtils.formatBytesShort(pktBuffer, startOffset, len) + "");
		}

		receiverReportHandler.handleRTPPacket(clientSocketAddress, videoTrack, pktBuffer, startOffset, pktLen);

		if (!checkRTPSSRC(clientSocketAddress, videoTrack, pktBuffer, startOffset, pktLen))
			return;

		pktLen = removeRTPPadding(pktBuffer, startOffset, pktLen);

		sequence.handleRTPPacket(videoTrack, pktBuffer, startOffset, pktLen);

		// Bytes 4 to 7 of the RTP header are the 32-bit timestamp.
		long rtpTimestamp = BufferUtils.byteArrayToLong(pktBuffer, startOffset + 4, 4);
		timestamp.set(rtpTimestamp);

		int timescale = videoTrack.getTimescale();

		try
		{
			int extensionsLen = skipRTPExtensions(pktBuffer, startOffset, pktLen, 12);

			// First payload byte: bit 6 start, bit 5 end, bits 3 and 4 frame type, bits 1 and 2
			// codec id.
			boolean startBit = (pktBuffer[startOffset + extensionsLen + 0] & 0x40) == 0x40;
			boolean endBit = (pktBuffer[startOffset + extensionsLen + 0] & 0x20) == 0x20;

			int frameType = (pktBuffer[startOffset + extensionsLen + 0] >> 3) & 0x03;
			int codecId = (pktBuffer[startOffset + extensionsLen + 0] >> 1) & 0x03;

			// Skips the two-byte payload header so only frame data is appended.
			extensionsLen += 2;

			setVideoCodecId(videoTrack, codecId == 0x00 ? 3 : 6);

			// Example: with lastSequence 100, packet 102 without a start flag drops the pending
			// frame, and packets are skipped until one carries a start flag.
			RTPPacket rtpPacket = null;

			// check for lost packet in the sequence
			if (lastSequence == -1 || lastSequence + 1 != sequence.longValue())
				waitingForStart = true;

			// if we're waiting for start pkt and start bit set, clear waiting for start
			if (waitingForStart && startBit)
				waitingForStart = false;

			// if we're waiting for start, drop pending data & don't create new pending packet
			if (waitingForStart)
				clearPendingPacket();
			else
			{
				// get or create pending packet 
				rtpPacket = getOrCreatePacket(timestamp.get(), codecId, frameType);

				// strip RTP & codec specific headers and add to pending packet 
				PacketFragment pktFragment = new PacketFragment(pktBuffer, startOffset + extensionsLen, pktLen - extensionsLen);
				rtpPacket.addFragment(pktFragment);
			}

			// if this is end of frame, send data and clear pending packet.
			if (rtpPacket != null && endBit)
			{
				// check ready
				boolean isSyncReady = rtcpHandler.isTimeSyncReady(videoTrack, rtpPacket.getTimecode());
				// A frame is kept only if RTCP sync is ready for its first packet's timecode;
				// otherwise it is dropped and the missing-RTCP check runs.
				if (!isSyncReady)
					clearPendingPacket();
				
				if (!isSyncReady)
					checkRTCPMissingWarning();
				else
				{
					// The written timecode comes from the end packet's timestamp.
					long timecode = rtcpHandler.convertTimeSyncTimecode(timestamp.get(), timescale);
					
					if (debugLog)
						rtpPacket.setDebugLog(true);
					
					rtpPacket.write(videoTrack, timecode);
					clearPendingPacket();
				}
			}

			// Updated for dropped packets too, so the next packet's continuity is judged against
			// this one.
			syncTimestamp = timestamp.get();
			lastSequence = sequence.longValue();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(Base64.lastIndexOf(80 - 7, ""), e);
		}
	}

	/**
	 * Registers this object as timecode provider and attaches that listener to rtcpHandler before
	 * linking the app instance RTCP handler.
	 */
	public void startup(RTPTrack videoTrack)
	{
		this.waitForFirstEnd = videoTrack.isWaitForFirstEnd();
		this.timecodeEventHandler.setTimecodeProvider(this);
		this.rtcpHandler.addEventListener(timecodeEventHandler);

		// hookup RTCP handler
		setupAppInstanceRTCPEventHandler(this, rtcpHandler, videoTrack);
	}

	public void shutdown(RTPTrack videoTrack)
	{
	}

	/**
	 * Returns -1 until a packet has been processed and RTCP time sync is ready for its timestamp;
	 * otherwise it returns that timestamp converted at the track's timescale.
	 */
	public long getAdjTimecode(RTPTrack videoTrack)
	{
		if (syncTimestamp != -1 && rtcpHandler.isTimeSyncReady(videoTrack, syncTimestamp))
			return rtcpHandler.convertTimeSyncTimecode(syncTimestamp, videoTrack.getTimescale());
		else
			return -1;
	}

}
