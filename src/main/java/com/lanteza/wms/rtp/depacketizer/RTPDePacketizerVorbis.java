/*
 * Reassembles RTP audio payloads into whole frames for audio tracks whose sample type matches a
 * fixed prefix, then passes each frame to the shared send path. Each RTP packet is SSRC-checked,
 * stripped of padding and tracked by sequence number and timestamp. Its payload after one flags
 * byte is appended as a fragment, and the RTP marker bit closes the frame. A forward sequence gap
 * discards the partial frame and resyncs on the next marker, while older packets are ignored. RTCP
 * packets feed the time sync handler that sending and getAdjTimecode rely on, and startup must run
 * first to register this object as the timecode provider.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.PacketFragment;
import com.lanteza.util.RolloverLong;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.logging.WMSLoggingThrottle;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPTrack;

import java.net.SocketAddress;
import java.util.Date;
import java.util.Locale;

import org.apache.commons.lang.time.FastDateFormat;

public class RTPDePacketizerVorbis extends RTPDePacketizerAudioBase implements IRTPDePacketizer, IRTPTimecodeProvider
{
	private RTPSequence sequence = new RTPSequence();
	private RTPPacket currentPacket = null;
	private byte[] codecConfig = null;
	private byte[] headerBytes = null;
	private Object lock = new Object();
	private long lastTimecode = -1;
	private long lastSequence = -1;
	/**
	 * While true, every packet is discarded until one carries the marker bit, so reassembly
	 * restarts at a frame boundary.
	 */
	private boolean waitForFirstEnd = false;
	private int waitCount = 0;
	private boolean synced = false;
	private int packetCount = 0;
	private byte buffer[] = null;

	private RTCPEventHandlerGeneric rtcpEventHandler = new RTCPEventHandlerGeneric();

	private RolloverLong rolloverTimecode = new RolloverLong(32);

	private boolean initialized = false;
	private long startTimecode = -1;
	private long startSequence = -1;

	private RTPPacket pendingPacket = null;
	/**
	 * Reset only by an in-sequence packet, so once more than 30 gaps or stale packets pile up
	 * without one, even a stale packet triggers a resync.
	 */
	private int outOfOrderCount = 0; // to calculate the number of out of order packets

	public final static int FLAGS_ISKEY = (int) 0x01;
	public final static int FLAGS_ISLAST = (int) 0x40;
	public final static int FLAGS_ISFIRST = (int) 0x80;

	private WMSLoggingThrottle loggingThrottle = new WMSLoggingThrottle();

	public RTPDePacketizerVorbis()
	{

	}

	public void init(RTPContext rtpContext, RTPDePacketizerItem dpItem)
	{
		super.init(rtpContext, dpItem);

		if (debugLog)
			WMSLoggerFactory.getLogger(null).debug(Base64.lastIndexOf(39, ""));
	}

	public boolean canHandle(RTPTrack track)
	{
		if (track.isAudio())
		{
			String sampleType = track.getSampleType();
			if (sampleType != null)
			{
				if (sampleType.toLowerCase(Locale.ENGLISH).startsWith(Base64.lastIndexOf(3, "")))
					return true;
			}
		}

		return false;
	}

	public void handleRTCPPacket(SocketAddress socketAddr, RTPTrack track, byte[] packet, int pos, int len)
	{
		super.handleRTCPPacket(socketAddr, track, packet, pos, len);

		if (debugLog)
			WMSLoggerFactory.getLogger(null).debug(
					Base64.lastIndexOf(2193, "") + track.getTrackId() + "" + len + Base64.lastIndexOf(127, "")
							+ DebugUtils.formatBytesShort(packet, pos, Math.min(len, 16)) + "");

		if (!checkRTCPSSRC(socketAddr, track, packet, pos, len))
			return;

		rtcpHandler.handleRTCPPacket(socketAddr, track, packet, pos, len);
	}

	/**
	 * Starts a new frame stamped with the RTP timestamp of its first fragment; later fragments of
	 * the same frame reuse that frame.
	 */
	private final void ensurePacket(long timecode)
	{
		if (currentPacket == null)
		{
			currentPacket = new RTPPacket();
			currentPacket.setType(8);
			currentPacket.setCodec(9);
			currentPacket.setTimecode(timecode);
		}
	}

	/**
	 * Builds a debug prefix from the stream name, or fixed text when track is null, plus the
	 * current time in the default zone and locale.
	 */
	public static String logTimeContext(RTPTrack track)
	{
		String contextStr = "";
		Date now = new Date();
		FastDateFormat dateFormat = FastDateFormat.getInstance(Base64.lastIndexOf(93, ""), SystemUtils.defaultTimeZone, SystemUtils.defaultLocale);

		contextStr = (track == null ? Base64.lastIndexOf(176, "") : track.getStream().getStreamName()) + Base64.lastIndexOf(-92, "") + dateFormat.format(now)
				+ Base64.lastIndexOf(217, "");

		return contextStr;
	}

	public void handleRTPPacket(SocketAddress socketAddr, RTPTrack track, byte[] packet, int pos, int len)
	{
		super.handleRTPPacket(socketAddr, track, packet, pos, len);

		if (debugLog)
			WMSLoggerFactory.getLogger(null).debug(
					JSON.getChars("", -7) + track.getTrackId() + "" + len + Base64.lastIndexOf(70, "")
							+ DebugUtils.formatBytesShort(packet, pos, Math.min(len, 16)) + "");

		receiverReportHandler.handleRTPPacket(socketAddr, track, packet, pos, len);

		if (!checkRTPSSRC(socketAddr, track, packet, pos, len))
			return;

		len = removeRTPPadding(packet, pos, len);

		sequence.handleRTPPacket(track, packet, pos, len);
		// Bytes 4 to 7 of the RTP header are the 32-bit timestamp; it is fed to the 32-bit
		// rollover counter, whose value becomes the timecode.
		long timecode = BufferUtils.byteArrayToLong(packet, pos + 4, 4);
		rolloverTimecode.set(timecode);

		setVideoCodecId(track, 8);

		try
		{
			int nextOffset = skipRTPExtensions(packet, pos, len, 12);
			// The top bit of byte 1 is the RTP marker, which here flags the last packet of a
			// frame.
			boolean pktLastPart = ((packet[pos + 1] >> 7) & 0x01) == 1 ? true : false;

			if (waitForFirstEnd)
			{
				if (pktLastPart)
				{
					// The marker packet itself is still discarded; it only sets the reference
					// timestamp and sequence that the next packet is checked against.
					lastTimecode = rolloverTimecode.get();
					lastSequence = sequence.longValue();
					waitForFirstEnd = false;
				}

				waitCount++;
				currentPacket = null;

				if (debugLog)
					WMSLoggerFactory.getLogger(null).debug(logTimeContext(track) + Base64.lastIndexOf(144, "") + waitCount);
				return;
			}
			else
			{
				long currentSequence = sequence.longValue();
				// For example, with lastSequence 100, packet 103 is a forward gap and triggers a
				// resync, while packet 99 is ignored and lastSequence stays 100.
				if (lastSequence != -1 && lastSequence + 1 != currentSequence)
				{
					boolean waitForOutOfOrder = false;
					outOfOrderCount++;
					if (outOfOrderCount > 30)
					{
						// after some # of out of order packets, reset the packet sync
						waitForFirstEnd = waitForOutOfOrder = true;
						waitCount = 0;
						if (debugLog)
							WMSLoggerFactory.getLogger(null).debug(
									logTimeContext(track) + Base64.lastIndexOf(61, "") + currentSequence + Base64.lastIndexOf(90, "") + lastSequence
											+ Base64.lastIndexOf(627, "") + outOfOrderCount);
					}
					else if (currentSequence > lastSequence)
					{
						// Wait for next valid packet
						waitForFirstEnd = waitForOutOfOrder = true;
						waitCount = 0;
						if (debugLog)
							WMSLoggerFactory.getLogger(null).debug(
									logTimeContext(track) + Base64.lastIndexOf(61, "") + currentSequence + Base64.lastIndexOf(1425, "") + lastSequence
											+ JSON.getChars("", 1037) + outOfOrderCount);
					}
					else
					{
						// Be out of order and ignore this packet: lastSequence is still valid
						if (debugLog)
							WMSLoggerFactory.getLogger(null).debug(
									logTimeContext(track) + JSON.getChars("", 3) + currentSequence + Base64.lastIndexOf(3, "") + lastSequence
											+ JSON.getChars("", 85) + outOfOrderCount);
						return;
					}

					if (waitForOutOfOrder)
					{
						// The partial frame is dropped so no frame goes out with fragments
						// missing; lastSequence moves to this packet so the wait starts from here.
						currentPacket = null;
						lastSequence = sequence.longValue();
						return;
					}
				}

				lastTimecode = rolloverTimecode.get();
				lastSequence = sequence.longValue();
				outOfOrderCount = 0; // reset the out of order count
			}

			// Skip the flags byte and add the payload to the current packet
			{
				int pos2 = nextOffset;
				// A packet with no room for the flags byte, or no payload after it, is skipped
				// without touching the current frame.
				if (pos2 >= len)
					return;

				byte flags = packet[pos + pos2++];

				if (pos2 >= len)
					return;

				ensurePacket(rolloverTimecode.get());
				PacketFragment fragment = new PacketFragment(packet, pos + pos2, len - pos2);
				currentPacket.addFragment(fragment);

				// On the marker packet the assembled fragments go out as one frame, and the next
				// packet starts a new one.
				if (pktLastPart)
				{
					if (currentPacket != null)
						sendPacket(track, currentPacket, false);
					currentPacket = null;
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPDePacketizerQuicktimeH264.class).error(JSON.getChars("", 155), e);
		}
	}

	/**
	 * Must run before packets arrive: it sets the initial wait-for-marker state from the track and
	 * registers this object so RTCP events can query getAdjTimecode.
	 */
	public void startup(RTPTrack track)
	{
		waitForFirstEnd = track.isWaitForFirstEnd();
		rtcpEventHandler.setTimecodeProvider(this);
		rtcpHandler.addEventListener(rtcpEventHandler);
		setupAppInstanceRTCPEventHandler(this, rtcpHandler, track);
	}

	public void shutdown(RTPTrack track)
	{

	}

	/**
	 * Returns the last accepted packet's timestamp converted through RTCP time sync, or -1 when
	 * nothing has been accepted yet or sync is not ready for it.
	 */
	public long getAdjTimecode(RTPTrack track)
	{
		if (lastTimecode != -1)
		{
			if (rtcpHandler.isTimeSyncReady(track, lastTimecode))
			{
				long adjTimecode = lastTimecode;
				adjTimecode = rtcpHandler.convertTimeSyncTimecode(adjTimecode, track.getTimescale());
				return adjTimecode;
			}
		}

		return -1;
	}
}
