/*
 * Reassembles VP8 frames from RTP packets. For each packet the VP8 payload descriptor is parsed
 * and skipped, and the remaining bytes are appended as a fragment to the frame for that RTP
 * timestamp. The frame is sent when the marker bit is set, or when a packet with a different
 * timestamp arrives. Sequence numbers are compared with the previous one: a gap, or more than 30
 * disordered packets, switches to a waiting state that drops packets until one with the marker bit
 * arrives. The first keyframe with enough header bytes supplies width and height for the track's
 * WebM codec config. keyframeTimecode is set on accepted packets and feeds getAdjTimecode through
 * the RTCP time sync that startup registers.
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
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.media.webm.WebMUtils;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPTrack;

import java.net.SocketAddress;
import java.util.Date;
import java.util.Locale;

import org.apache.commons.lang.time.FastDateFormat;

public class RTPDePacketizerVP8 extends RTPDePacketizerVideoBase implements IRTPDePacketizer, IRTPTimecodeProvider
{

	private RTPSequence sequence = new RTPSequence();

	/**
	 * Frame being assembled; null between frames and created by startPacket for the first
	 * payload-carrying packet of a timestamp.
	 */
	private RTPPacket currentPacket = null;

	private byte[] pendingBuffer = null;
	private byte[] scratchBuffer = null;
	private Object lock = new Object();

	/**
	 * Set to the extended timestamp of every packet that passes the sequence checks, and of the
	 * marker packet that ends a wait; -1 means none yet.
	 */
	private long keyframeTimecode = -1;
	/**
	 * -1 disables the order check, so the first packet is always accepted.
	 */
	private long lastSequence = -1;
	private boolean waitingForKeyframe = false;
	private int framesSkipped = 0;

	private boolean pendingFlag = false;
	private int pendingCount = 0;
	private byte[] pendingPayload = null;

	private RTCPEventHandlerGeneric rtcpTimecodeHandler = new RTCPEventHandlerGeneric();
	private RolloverLong timestampRollover;
	private boolean codecConfigFound = false;
	private long initialTimecode = -1;
	/**
	 * Timestamp of the frame in progress; a change in the timestamp flushes currentPacket.
	 */
	private long lastTimestamp = -1;
	private RTPPacket spareFramePacket = null;

	/**
	 * Counts disordered packets and is cleared only when a packet passes the check.
	 */
	private int outOfOrderCount = 0;
	private WMSLoggingThrottle logThrottle = new WMSLoggingThrottle();

	/**
	 * Cleared once a keyframe has supplied the codec config, so later keyframes do not replace it.
	 */
	private boolean needsCodecConfig = true;

	public RTPDePacketizerVP8()
	{
		timestampRollover = new RolloverLong(32);
	}

	public void init(RTPContext rtpContext, RTPDePacketizerItem rtpDePacketizerItem)
	{
		super.init(rtpContext, rtpDePacketizerItem);
		if (debugLog)
			WMSLoggerFactory.getLogger(null).debug(Base64.lastIndexOf(121 + 6, ""));
	}

	public boolean canHandle(RTPTrack rtpTrack)
	{
		if (rtpTrack.isVideo())
		{
			String sampleType = rtpTrack.getSampleType();
			if (sampleType != null && sampleType.toLowerCase(Locale.ENGLISH).startsWith(Base64.lastIndexOf(287 / 52, "")))
				return true;
		}
		return false;
	}

	public void handleRTCPPacket(SocketAddress socAddr, RTPTrack rtpTrack, byte[] packet, int offset, int length)
	{
		super.handleRTCPPacket(socAddr, rtpTrack, packet, offset, length);

		if (debugLog)
			WMSLoggerFactory.getLogger(null).debug(JSON.getChars("", 33 - -8) + rtpTrack.getTrackId() + "" + length + Base64.lastIndexOf(29 * 21, "") + DebugUtils.formatBytesShort(packet, offset, Math.min(length, 16)) + "");

		rtpTrack.getRTCPPort();

		if (!checkRTCPSSRC(socAddr, rtpTrack, packet, offset, length))
			return;

		rtcpHandler.handleRTCPPacket(socAddr, rtpTrack, packet, offset, length);
	}

	/**
	 * An existing frame is kept, so packets sharing a timestamp append to one frame; a new frame
	 * starts with frame type 2, which a keyframe start later changes to 1.
	 */
	private final void startPacket(long timecode)
	{
		if (currentPacket == null)
		{
			currentPacket = new RTPPacket();
			currentPacket.setType(9);
			currentPacket.setCodec(8);
			currentPacket.setFrameType(2);
			currentPacket.setTimecode(timecode);
		}
	}

	/**
	 * Builds a log prefix from the stream name and the current time; a null track uses a fixed
	 * name instead.
	 */
	public static String logTimeContext(RTPTrack rtpTrack)
	{
		String name = "";
		Date now = new Date();
		FastDateFormat format = FastDateFormat.getInstance(JSON.getChars("", -27 - -25), SystemUtils.defaultTimeZone, SystemUtils.defaultLocale);
		String streamName = rtpTrack == null ? Base64.lastIndexOf(1 - 25, "") : rtpTrack.getStream().getStreamName();
		String timeString = format.format(now);
		name = streamName + JSON.getChars("", 15 * 35) + timeString + JSON.getChars("", -41 + 79);
		return name;
	}

	@Override
	protected boolean isCodecConfig(RTPTrack rtpTrack)
	{
		// Latches: once the track reports a codec config, later calls return true without asking
		// it again.
		if (!codecConfigFound)
			codecConfigFound = rtpTrack.isCodecConfig();
		return codecConfigFound;
	}

	@Override
	protected byte[] getCodecConfig(RTPTrack rtpTrack)
	{
		return rtpTrack.getCodecConfig();
	}

	public void handleRTPPacket(SocketAddress socAddr, RTPTrack rtpTrack, byte[] bb, int offset, int length)
	{
		super.handleRTPPacket(socAddr, rtpTrack, bb, offset, length);

		if (debugLog)
			WMSLoggerFactory.getLogger(null).debug(Base64.lastIndexOf(-56 - 23, "") + rtpTrack.getTrackId() + "" + length + JSON.getChars("", 846 / 191) + DebugUtils.formatBytesShort(bb, offset, Math.min(length, 16)) + "");

		rtpTrack.getRTPPort();

		receiverReportHandler.handleRTPPacket(socAddr, rtpTrack, bb, offset, length);

		if (!checkRTPSSRC(socAddr, rtpTrack, bb, offset, length))
			return;

		// Length after padding removal, still measured from offset and including the RTP header,
		// so descriptor indices compare against it directly.
		int payloadLength = removeRTPPadding(bb, offset, length);

		sequence.handleRTPPacket(rtpTrack, bb, offset, payloadLength);

		long absTimecode = BufferUtils.byteArrayToLong(bb, offset + 4, 4);
		timestampRollover.set(absTimecode);
		setVideoCodecId(rtpTrack, 8);

		try
		{
			int offsetLength = skipRTPExtensions(bb, offset, payloadLength, 12);

			// RTP marker bit: last packet of the frame
			boolean marker = ((bb[offset + 1] >> 7) & 0x01) == 1;

			// a new RTP timestamp starts a new frame, so flush the pending one
			if (timestampRollover.get() != lastTimestamp)
			{
				// Sending here also closes a frame whose marker packet never arrived.
				if (currentPacket != null)
					sendPacket(rtpTrack, currentPacket, false);
				currentPacket = null;
				lastTimestamp = timestampRollover.get();
			}

			if (waitingForKeyframe)
			{
				// resume after the packet that ends the current frame
				if (marker)
				{
					// The marker packet itself is still dropped, and the next packet is accepted
					// only if it continues at lastSequence + 1.
					keyframeTimecode = timestampRollover.get();
					lastSequence = sequence.longValue();
					waitingForKeyframe = false;
				}
				framesSkipped++;
				//drop packets until then
				currentPacket = null;
				if (debugLog)
					WMSLoggerFactory.getLogger(null).debug(logTimeContext(rtpTrack) + Base64.lastIndexOf(65 - 53, "") + framesSkipped);
				return;
			}

			long thisSequence = sequence.longValue();

			//Check for out of order packet.
			if (lastSequence != -1)
				if (lastSequence + 1 != thisSequence)
				{
					// For example, with lastSequence 100, packet 103 counts as disordered and
					// starts a wait, while packet 99 counts as disordered and is dropped.
					outOfOrderCount++;
					//After more than 30 out of sequence packets, resynchronize
					if (outOfOrderCount > 30)
					{
						waitingForKeyframe = true;
						framesSkipped = 0;
						if (debugLog)
							WMSLoggerFactory.getLogger(null).debug(logTimeContext(rtpTrack) + JSON.getChars("", -32 - -23) + thisSequence + Base64.lastIndexOf(1426 / 252, "") + lastSequence + Base64.lastIndexOf(31 * 49, "") + outOfOrderCount);
					}
					else
					{
						//A later sequence means packets were lost: resynchronize
						if (thisSequence > lastSequence)
						{
							waitingForKeyframe = true;
							framesSkipped = 0;
							if (debugLog)
								WMSLoggerFactory.getLogger(null).debug(logTimeContext(rtpTrack) + JSON.getChars("", 83 + 112) + thisSequence + JSON.getChars("", 51 * 31) + lastSequence + Base64.lastIndexOf(37 * 51, "") + outOfOrderCount);
						}
						else
						{
							//Late or repeated packet: drop it
							if (debugLog)
								WMSLoggerFactory.getLogger(null).debug(logTimeContext(rtpTrack) + JSON.getChars("", 9 * 25) + thisSequence + Base64.lastIndexOf(63 * 39, "") + lastSequence + JSON.getChars("", 33 * 53) + outOfOrderCount);
							return;
						}
					}

					if (waitingForKeyframe)
					{
						//drop this packet and the following ones until the end of a frame
						currentPacket = null;
						lastSequence = sequence.longValue();
						return;
					}

				}

			//Update to the current sequence if not out of order
			keyframeTimecode = timestampRollover.get();
			lastSequence = sequence.longValue();
			outOfOrderCount = 0;

			int recordIdx = offsetLength;

			// A packet with no bytes after the header is ignored, but its sequence and timestamp
			// were already recorded above.
			if (recordIdx >= payloadLength)
				return;

			int X; //	Extended control bits present	descriptor[0] & 0x80	1 bit
			int N; //	Non-reference frame	descriptor[0] & 0x20	1 bit
			int S; //	Start of VP8 partition	descriptor[0] & 0x10	1 bit
			int PID; //	Partition index	descriptor[0] & 0x07	3 bits
			int I = 0; //	Picture ID present	extension & 0x80	1 bit
			int L = 0; //	TL0PICIDX present	extension & 0x40	1 bit
			int T = 0; //	TID present	extension & 0x20	1 bit
			int K = 0; //	KEYIDX present	extension & 0x10	1 bit

			int PictureID; //	M(1 bit): extended PictureID present
											//  7 bits if M=0
											// 15 bits if M=1
			int TL0PICIDX;
			int TID; //	2 bits
			int KEYIDX;

			// The first payload byte is the VP8 payload descriptor, laid out as in the
			// declarations above.
			byte rtpExtensionHeader = bb[offset + recordIdx];
			recordIdx++;

			X = (rtpExtensionHeader >> 7) & 0x01;
			N = (rtpExtensionHeader >> 5) & 0x01;
			S = (rtpExtensionHeader >> 4) & 0x01;
			PID = (rtpExtensionHeader) & 0x07;

			if (X == 1)
			{
				// Each optional descriptor byte is bounds-checked before it is read, so a
				// truncated descriptor ends processing instead of reading past payloadLength.
				if (recordIdx >= payloadLength)
					return;
				byte extensionBits = bb[offset + recordIdx];
				recordIdx++;

				I = (extensionBits >> 7) & 0x01;
				L = (extensionBits >> 6) & 0x01;
				T = (extensionBits >> 5) & 0x01;
				K = (extensionBits >> 4) & 0x01;
			}

			if (I == 1)
			{
				if (recordIdx >= payloadLength)
					return;
				byte pictureIDRecord = bb[offset + recordIdx];
				recordIdx++;

				// With M set the ID is 15 bits: bytes 0x81 0x02 give (0x01 << 8) | 0x02 = 258.
				int M = (pictureIDRecord >> 7) & 0x01;
				PictureID = (pictureIDRecord) & 0x7f;
				if (M == 1)
				{
					if (recordIdx >= payloadLength)
						return;
					byte pictureID2ndByte = bb[offset + recordIdx];
					PictureID = PictureID << 8 | (pictureID2ndByte & 0xff);
					recordIdx++;
				}
			}

			if (L == 1)
			{
				if (recordIdx >= payloadLength)
					return;
				byte TL0PICIDXByte = bb[offset + recordIdx++];
				TL0PICIDX = TL0PICIDXByte;
			}

			if (T == 1 || K == 1)
			{
				if (recordIdx >= payloadLength)
					return;
				// T and K share one byte, so it is consumed once if either flag is set.
				byte combinedBitsByte = bb[offset + recordIdx++];

				if (T == 1)
				{
					TID = (combinedBitsByte >> 6) & 0x03;
				}
				if (K == 1)
				{
					KEYIDX = (combinedBitsByte >> 8) & 0x07;
				}
			}

			// At least one byte of VP8 data must follow the descriptor.
			if (recordIdx >= payloadLength)
				return;

			startPacket(timestampRollover.get());
			// Only the first packet of partition 0 carries the start of the VP8 frame header, so
			// only it is checked for a keyframe.
			if (S == 1 && PID == 0)
			{
				// keyframe when the P bit of the VP8 frame header is clear
				if ((bb[offset + recordIdx] & 0x1) == 0)
				{
					currentPacket.setFrameType(1);
					// Requiring recordIdx + 10 < payloadLength guarantees that bytes +6 through +9
					// exist.
					if (needsCodecConfig)
						if (recordIdx + 10 < payloadLength)
						{
							// width and height follow the keyframe start code
							int width = ((bb[offset + recordIdx + 6 + 1] & 0x3f) << 8) | (bb[offset + recordIdx + 6] & 0xff);
							int height = ((bb[offset + recordIdx + 8 + 1] & 0x3f) << 8) | (bb[offset + recordIdx + 8] & 0xff);

							MediaCodecInfoVideo mci = new MediaCodecInfoVideo();
							mci.setCodecId(8);
							mci.setVideoWidth(width);
							mci.setVideoHeight(height);
							mci.setDisplayWidth(width);
							mci.setDisplayHeight(height);

							// The dimensions become the track's codec config in WebM track form,
							// with display size equal to coded size.
							rtpTrack.setCodecConfig(WebMUtils.videoCodecConfigToWebMTrack(mci, 0, 0));

							needsCodecConfig = false;
						}
				}
			}

			// The fragment spans from the end of the descriptor to payloadLength, both measured
			// from offset.
			PacketFragment fragment = new PacketFragment(bb, offset + recordIdx, payloadLength - recordIdx);
			currentPacket.addFragment(fragment);
			// A frame without a marker stays open for more packets with the same timestamp.
			if (marker)
			{
				if (currentPacket != null)
					sendPacket(rtpTrack, currentPacket, false);
				currentPacket = null;
			}
		}
		catch (Exception e)
		{
			// An error skips the rest of this packet's handling, and the open frame is kept.
			WMSLoggerFactory.getLogger(RTPDePacketizerQuicktimeH264.class).error(Base64.lastIndexOf(17 * 19, ""), e);
		}
	}

	@Override
	public void startup(RTPTrack rtpTrack)
	{
		rtcpTimecodeHandler.setTimecodeProvider(this);
		// Links this object to rtcpHandler so RTCP events can query getAdjTimecode.
		rtcpHandler.addEventListener(rtcpTimecodeHandler);
		setupAppInstanceRTCPEventHandler(this, rtcpHandler, rtpTrack);
	}

	@Override
	public void shutdown(RTPTrack rtpTrack)
	{
	}

	//IRTPTimecodeProvider
	public long getAdjTimecode(RTPTrack rtpTrack)
	{
		// Reports the last accepted packet's timestamp, which need not be a keyframe's, converted
		// through RTCP sync. The result is -1 before any accepted packet or before sync is ready.
		long result = -1;
		if (keyframeTimecode != -1)
		{
			if (rtcpHandler.isTimeSyncReady(rtpTrack, keyframeTimecode))
			{
				result = rtcpHandler.convertTimeSyncTimecode(keyframeTimecode, rtpTrack.getTimescale());
			}
		}
		return result;
	}

}
