/*
 * Turns each RTP audio packet of a matching track into one output packet. After the SSRC check,
 * padding removal and extension skip, the payload minus up to two trailing filler bytes becomes
 * the single fragment of a fresh RTPPacket. That packet is written to the track only if RTCP time
 * sync is ready for its timestamp. The shared rtcpHandler both answers the sync check and converts
 * the RTP timestamp to an adjusted timecode. The last processed timestamp is kept for
 * getAdjTimecode, which RTCP events reach once startup has registered this object.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.PacketFragment;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPTrack;

import java.net.SocketAddress;
import java.util.Locale;

public class RTPDePacketizerSpeex extends RTPDePacketizerAudioBase implements IRTPDePacketizer, IRTPTimecodeProvider
{

	private RTCPEventHandlerGeneric rtcpTimecodeHandler = new RTCPEventHandlerGeneric();
	private RTPSequence sequence = new RTPSequence();
	private long timecode = -1;
	private com.lanteza.util.RolloverLong timestampRollover;
	/**
	 * Set when a packet is built in handleRTPPacket; a call that completes resets it, so each RTP
	 * packet yields at most one output packet.
	 */
	private RTPPacket currentPacket = null;
	private int fragmentCount = 0;
	/**
	 * Keeps the sample-rate warning to once per instance.
	 */
	private boolean warnOnSampleRate = true;

	public RTPDePacketizerSpeex()
	{
		timestampRollover = new com.lanteza.util.RolloverLong(32);
	}

	public void init(RTPContext rtpContext, RTPDePacketizerItem rtpDePacketizerItem)
	{
		super.init(rtpContext, rtpDePacketizerItem);
		if (debugLog)
			WMSLoggerFactory.getLogger(null).debug(Base64.lastIndexOf(103 - 43, ""));
	}

	public boolean canHandle(RTPTrack rtpTrack)
	{
		if (rtpTrack.isAudio())
		{
			String sampleType = rtpTrack.getSampleType();
			// Matches a case-insensitive prefix of the sample type; a null sample type or a
			// non-audio track is rejected.
			if (sampleType != null && sampleType.toLowerCase(Locale.ENGLISH).startsWith(JSON.getChars("", 93 + 83)))
				return true;
		}
		return false;
	}

	public void handleRTCPPacket(SocketAddress socAddr, RTPTrack rtpTrack, byte[] packet, int offset, int length)
	{
		super.handleRTCPPacket(socAddr, rtpTrack, packet, offset, length);

		if (debugLog)
			WMSLoggerFactory.getLogger(null).debug(Base64.lastIndexOf(7 * 51, "") + rtpTrack.getTrackId() + "" + length + JSON.getChars("", 27 * 59) + DebugUtils.formatBytesShort(packet, offset, Math.min(length, 16)) + "");

		// Packets from an unexpected SSRC stop here and never reach rtcpHandler's sync state.
		if (!checkRTCPSSRC(socAddr, rtpTrack, packet, offset, length))
			return;

		rtcpHandler.handleRTCPPacket(socAddr, rtpTrack, packet, offset, length);
	}

	public void handleRTPPacket(SocketAddress socAddr, RTPTrack rtpTrack, byte[] packet, int offset, int length)
	{
		super.handleRTPPacket(socAddr, rtpTrack, packet, offset, length);

		if (debugLog)
			WMSLoggerFactory.getLogger(null).debug(JSON.getChars("", 45 * 7) + rtpTrack.getTrackId() + "" + length + Base64.lastIndexOf(5 * 27, "") + DebugUtils.formatBytesShort(packet, offset, Math.min(length, 16)) + "");

		// Receiver-report statistics count every packet, even those the SSRC check then rejects.
		receiverReportHandler.handleRTPPacket(socAddr, rtpTrack, packet, offset, length);

		if (!checkRTPSSRC(socAddr, rtpTrack, packet, offset, length))
			return;

		length = removeRTPPadding(packet, offset, length);
		sequence.handleRTPPacket(rtpTrack, packet, offset, length);

		// Bytes 4 to 7 of the fixed RTP header are the timestamp.
		long absTimecode = BufferUtils.byteArrayToLong(packet, offset + 4, 4);
		timestampRollover.set(absTimecode);

		int timescale = rtpTrack.getTimescale();
		int channels = rtpTrack.getChannelCount();
		setAudioCodecId(rtpTrack, 11);

		try
		{
			int payloadOffset = 12;
			payloadOffset = skipRTPExtensions(packet, offset, length, payloadOffset);

			if (currentPacket == null)
			{
				currentPacket = new RTPPacket();
				currentPacket.setType(8);
				currentPacket.setCodec(11);
				// The frame type is the channel count plus one: mono gives 2, stereo gives 3.
				int frequencyBits = channels - 1;
				frequencyBits = frequencyBits + 2;
				// Any timescale other than 16000 only triggers a warning; the packet is still
				// built and written.
				if (timescale != 16000)
				{
					if (warnOnSampleRate)
					{
						WMSLoggerFactory.getLogger(null).warn(Base64.lastIndexOf(46 - -42, ""));
						warnOnSampleRate = false;
					}
				}
				currentPacket.setFrameType(frequencyBits);
				// This timestamp is also the one the sync check below is evaluated against.
				currentPacket.setTimecode(timestampRollover.get());
			}

			PacketFragment fragment;

			// strip up to two trailing 0xFF / 0x7F bytes
			int trailingBytes = 0;
			// Examines the last byte (i=1), then the one before it (i=2). Bytes are signed, so
			// comparing with 0xFFFFFFFF, which is int -1, matches a 0xFF byte. A 0xFF is counted
			// and scanning goes on, a 0x7F is counted and ends it, and anything else ends it
			// uncounted. For example, an ending of FF FF gives 2, an ending of FF 7F gives 1, and
			// an ending of 7F FF gives 2.
			for (int i = 1; i < 3; i++)
			{
				if (packet[offset + length - i] == 0xFFFFFFFF || packet[offset + length - i] == 0x7f)
					trailingBytes++;
				else
					break;
				if (packet[offset + length - i] == 0x7f)
					break;
			}

			// Length is measured from offset, so with length 50, payloadOffset 12 and two trailing
			// bytes the fragment holds 36 bytes.
			fragment = new PacketFragment(packet, offset + payloadOffset, length - (payloadOffset + trailingBytes));
			currentPacket.addFragment(fragment);
			fragmentCount++;

			// Without time sync the packet is dropped, with only a missing-RTCP warning check; it
			// is not kept for later.
			boolean timeSyncReady = rtcpHandler.isTimeSyncReady(rtpTrack, currentPacket.getTimecode());
			if (!timeSyncReady)
			{
				if (!timeSyncReady)
					checkRTCPMissingWarning();
			}
			else
			{
				long adjTimecode = rtcpHandler.convertTimeSyncTimecode(timestampRollover.get(), timescale);
				if (debugLog)
					currentPacket.setDebugLog(true);
				currentPacket.write(rtpTrack, adjTimecode);
			}
			// Reset runs whether or not the packet was written, so the next RTP packet starts a
			// new output packet.
			currentPacket = null;
			fragmentCount = 0;
			timecode = timestampRollover.get();
		}
		catch (Exception e)
		{
			// Failures are logged at debug level only, and the rest of this packet's handling is
			// skipped.
			WMSLoggerFactory.getLogger(null).debug(Base64.lastIndexOf(57 * 21, "") + e.toString());
		}
	}

	@Override
	public void startup(RTPTrack rtpTrack)
	{
		rtcpTimecodeHandler.setTimecodeProvider(this);
		// Links this object to rtcpHandler so RTCP events can query getAdjTimecode.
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
		// Returns -1 until a packet has been processed and sync is ready for its timestamp;
		// otherwise the timestamp is converted with the track timescale.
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
