/*
 * Reassembles RTP video packets into length-prefixed access units and passes them on with
 * RTCP-synchronised timing. handleRTPPacket checks the SSRC, watches for sequence gaps, and
 * appends each NAL unit to a pending packet as a 4-byte big-endian length followed by the NAL
 * bytes; a NAL may arrive alone, aggregated or fragmented. A change of RTP timestamp closes the
 * pending packet and hands it to sendPacket. sendPacket holds one packet back so that a timecode
 * arriving out of order can be adjusted. RTCP packets go to rtcpHandler, whose time sync also
 * drives getAdjTimecode, and startup registers this object as the timecode provider and sets the
 * logging context.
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
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.stream.IMediaStream;

import java.net.SocketAddress;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.apache.commons.lang.time.FastDateFormat;

public class RTPDePacketizerRFCXXXXH265 extends RTPDePacketizerVideoBase implements IRTPDePacketizer, IRTPTimecodeProvider
{
	public static final Class<RTPDePacketizerRFCXXXXH265> CLASS = RTPDePacketizerRFCXXXXH265.class;
	public static final String CLASSNAME = "";

	// internal state
	private RTPSequence sequence = new RTPSequence();
	/**
	 * Access unit being built for the current RTP timestamp; null between units and after any
	 * discard.
	 */
	private RTPPacket pendingPacket = null;
	/**
	 * Timestamp of the last accepted packet, reported through getAdjTimecode; -1 until one is
	 * accepted.
	 */
	private long syncTimestamp = -1;
	/**
	 * Sequence number of the last accepted packet, so the next one must equal it plus one; -1
	 * disables the gap check.
	 */
	private long expectedSequence = -1;
	/**
	 * While true, packets are dropped until one starts a new RTP timestamp.
	 */
	private boolean waitForFirstEnd = false;
	/**
	 * Packets dropped during the current wait; it is only logged and is reset each time a resync
	 * begins.
	 */
	private int droppedCount = 0;
	private boolean keyFrameSeen = false;
	/**
	 * Bytes of the fragmented NAL being built: its two rebuilt header bytes plus every fragment
	 * payload so far.
	 */
	private int aggregatedSize = 0;
	/**
	 * Six-byte buffer queued by a fragmentation start; its first four bytes receive the NAL length
	 * in flushSizeHeader.
	 */
	private byte[] headerBuffer = null;

	private RTCPEventHandlerGeneric timecodeEventHandler = new RTCPEventHandlerGeneric();
	private RolloverLong timestamp = new RolloverLong(32);

	/**
	 * Latched true once the track reports codec config.
	 */
	private boolean codecConfig = false;
	/**
	 * Timecode of the last packet sent on, used to place a reordered packet's new timecode; -1
	 * before the first send.
	 */
	private long previousTimecode = -1;
	
	/**
	 * RTP timestamp of the unit being built; a packet with a different one closes that unit.
	 */
	private long lastRtpTimestamp = -1;
	/**
	 * Packet held back by sendPacket until the next one arrives.
	 */
	private RTPPacket heldPacket = null;

	/**
	 * Gaps seen since the last accepted packet; above 30 a resync is forced even for late packets.
	 */
	private int gapCount = 0;

	private WMSLoggingThrottle loggingThrottle = new WMSLoggingThrottle();
	/**
	 * When set, each packet's start codes are turned into length prefixes before it is held.
	 */
	private boolean convertStartCodes = false;
	/**
	 * Size limit in bytes for a pending unit; 0 or less disables the check.
	 */
	private long maxPacketSize = 0;
	private String streamContext = Base64.lastIndexOf(20 + 112, "");
	/**
	 * Bit set of NAL types 50 to 63 already warned about, bit n-49 for type n, so each type is
	 * logged once.
	 */
	private long warnedNalTypes = 0;

	/**
	 * Reads the start-code and size-limit options from properties after the base init; each keeps
	 * its field default when the property is not set.
	 */
	public void init(RTPContext rtpContext, RTPDePacketizerItem rtpDePacketizerItem)
	{
		super.init(rtpContext, rtpDePacketizerItem);
		convertStartCodes = properties.getPropertyBoolean(Base64.lastIndexOf(19 * 37, ""), convertStartCodes);
		maxPacketSize = properties.getPropertyLong(Base64.lastIndexOf(-51 - -25, ""), maxPacketSize);
		if (debugLog)
			WMSLoggerFactory.getLogger(CLASS).debug(Base64.lastIndexOf(92 + 124, ""));
	}

	public boolean canHandle(RTPTrack audioTrack)
	{
		if (audioTrack.isVideo())
		{
			String sampleType = audioTrack.getSampleType();
			if (sampleType != null)
			{
				sampleType = sampleType.toLowerCase(Locale.ENGLISH);
				if (sampleType.startsWith(Base64.lastIndexOf(500 / 95, "")))
					return true;
			}
		}
		return false;
	}

	/**
	 * Logs up to 16 leading bytes when debugging, then forwards to rtcpHandler only packets whose
	 * SSRC checks out.
	 */
	public void handleRTCPPacket(SocketAddress clientSocketAddress, RTPTrack audioTrack, byte[] pktBuffer, int startOffset, int pktLen)
	{
		super.handleRTCPPacket(clientSocketAddress, audioTrack, pktBuffer, startOffset, pktLen);
		if (debugLog)
		{
			int len = Math.min(pktLen, 16);
			WMSLoggerFactory.getLogger(CLASS).debug(Base64.lastIndexOf(37 * 25, "") + audioTrack.getTrackId() + "" + pktLen + Base64.lastIndexOf(108 + 51, "") + DebugUtils.formatBytesShort(pktBuffer, startOffset, len) + "");
		}

		if (!checkRTCPSSRC(clientSocketAddress, audioTrack, pktBuffer, startOffset, pktLen))
			return;

		rtcpHandler.handleRTCPPacket(clientSocketAddress, audioTrack, pktBuffer, startOffset, pktLen);
	}

	/**
	 * After the track has once reported codec config, later calls return true without asking it
	 * again.
	 */
	protected boolean isCodecConfig(RTPTrack videoTrack)
	{
		if (!codecConfig)
			codecConfig = videoTrack.isCodecConfig();
		return codecConfig;
	}

	protected byte[] getCodecConfig(RTPTrack audioTrack)
	{
		return audioTrack.getCodecConfig();
	}

	/**
	 * Closes any fragmented NAL in progress by writing aggregatedSize big-endian into the first
	 * four bytes of headerBuffer, then resets both. Example: a start fragment adds 2 header bytes
	 * and 1000 payload bytes, and fragments of 1000 and 500 follow, giving 2502, written as 00 00
	 * 09 C6. It runs before each new NAL so the previous length is final; with no fragment open it
	 * only clears the count.
	 */
	private final void flushSizeHeader()
	{
		if (headerBuffer != null)
		{
			headerBuffer[0] = (byte) ((aggregatedSize >> 24) & 0xff);
			headerBuffer[1] = (byte) ((aggregatedSize >> 16) & 0xff);
			headerBuffer[2] = (byte) ((aggregatedSize >> 8) & 0xff);
			headerBuffer[3] = (byte) ((aggregatedSize >> 0) & 0xff);
		}

		headerBuffer = null;
		aggregatedSize = 0;
	}
	
	/**
	 * Creates the pending unit with fixed type, codec and frame-type values and the given
	 * timecode; does nothing if one exists, so all NALs of one timestamp share it.
	 */
	private final void beginPacket(long timecode)
	{
		if (pendingPacket != null)
			return;
		
		pendingPacket = new RTPPacket();
		pendingPacket.setType(9);
		pendingPacket.setCodec(12);
		pendingPacket.setFrameType(1);
		pendingPacket.setTimecode(timecode);
	}

	/**
	 * Builds a log prefix from the track's stream name, or fixed text for a null track, and the
	 * current time in the system default time zone and locale.
	 */
	public static String logTimeContext(RTPTrack videoTrack)
	{
		String contextStr = "";
		Date d = new Date();
		Locale locale = SystemUtils.defaultLocale;
		TimeZone timezone = SystemUtils.defaultTimeZone;
		FastDateFormat logDt = FastDateFormat.getInstance(JSON.getChars("", 35 * 33), timezone, locale);
		contextStr = (videoTrack == null ? JSON.getChars("", -14 - -6) : videoTrack.getStream().getStreamName()) + Base64.lastIndexOf(1091 / 251, "") + logDt.format(d) + Base64.lastIndexOf(151 / 34, "");
		return contextStr;
	}

	/**
	 * Same stream-name prefix as logTimeContext, without the time.
	 */
	public static String logContext(RTPTrack videoTrack)
	{
		String contextStr = "";
		contextStr = (videoTrack == null ? JSON.getChars("", 19 * 45) : videoTrack.getStream().getStreamName());
		return contextStr;
	}

	/**
	 * Steps run in order: SSRC check, padding removal, sequence and timestamp update, unit
	 * boundary, size limit, resync or gap handling, then NAL parsing. Any exception is logged and
	 * the packet is skipped, with state left as it was at the failure.
	 */
	public void handleRTPPacket(SocketAddress clientSocketAddress, RTPTrack videoTrack, byte[] pktBuffer, int startOffset, int pktLen)
	{
		super.handleRTPPacket(clientSocketAddress, videoTrack, pktBuffer, startOffset, pktLen);
		if (debugLog)
		{
			int len = Math.min(pktLen, 16);
			WMSLoggerFactory.getLogger(CLASS).debug(Base64.lastIndexOf(853 / 238, "") + videoTrack.getTrackId() + "" + pktLen + Base64.lastIndexOf(872 / 146, "") + DebugUtils.formatBytesShort(pktBuffer, startOffset, len) + "");
		}

		// Receiver reports see every packet, including ones the SSRC check then rejects.
		receiverReportHandler.handleRTPPacket(clientSocketAddress, videoTrack, pktBuffer, startOffset, pktLen);

		if (!checkRTPSSRC(clientSocketAddress, videoTrack, pktBuffer, startOffset, pktLen))
			return;

		pktLen = removeRTPPadding(pktBuffer, startOffset, pktLen);
		sequence.handleRTPPacket(videoTrack, pktBuffer, startOffset, pktLen);
		// Bytes 4 to 7 of the RTP header hold the 32-bit timestamp.
		long rtpTimestamp = BufferUtils.byteArrayToLong(pktBuffer, startOffset + 4, 4);
		timestamp.set(rtpTimestamp);

		setVideoCodecId(videoTrack, 12);

		try
		{
			boolean endBit = ((pktBuffer[startOffset + 1] >> 7) & 0x1) == 1;

			boolean markerBit = false;

			// a new RTP timestamp completes the pending access unit
			if (timestamp.get() != lastRtpTimestamp)
			{
				// Any open fragment length is filled in before the unit leaves.
				if (pendingPacket != null)
				{
					flushSizeHeader();
					sendPacket(videoTrack, pendingPacket, false);
				}
				pendingPacket = null;
				// markerBit is true only when this packet starts a unit after an earlier one, so
				// it is never true for the very first packet; the resync logic below waits for it.
				if (lastRtpTimestamp >= 0)
					markerBit = true;
				lastRtpTimestamp = timestamp.get();
			}

			// This check comes after the boundary step, so it only drops a unit that is still
			// growing under the same timestamp.
			if (pendingPacket != null && maxPacketSize > 0 && pendingPacket.getSize() > maxPacketSize)
			{
				WMSLoggerFactory.getLogger(CLASS).warn(JSON.getChars("", 51 - 23) + streamContext + JSON.getChars("", 119 - 44) + pendingPacket.getSize() + Base64.lastIndexOf(50 - 15, "") + maxPacketSize);
				pendingPacket = null;
			}

			// 12 is the fixed RTP header length; the result is the payload offset from
			// startOffset, past any header extension.
			int extensionsLen = skipRTPExtensions(pktBuffer, startOffset, pktLen, 12);

			// During a resync each packet is dropped until one starts a new timestamp. That packet
			// becomes the new sync point, and expectedSequence is set one below it so the gap
			// check passes it.
			if (this.waitForFirstEnd)
			{
				if (!markerBit)
				{
					droppedCount++;
					pendingPacket = null;
					if (debugLog)
						WMSLoggerFactory.getLogger(CLASS).debug(logTimeContext(videoTrack) + JSON.getChars("", -47 - 11) + droppedCount);
					return;
				}
				syncTimestamp = timestamp.get();
				expectedSequence = sequence.longValue() - 1;
				this.waitForFirstEnd = false;
			}

			long currentSequence = sequence.longValue();
			// Example: with 100 last accepted, packet 101 passes, 99 or 100 is dropped as late
			// while gapCount stays at 30 or below, and 103 starts a resync.
			if (expectedSequence != -1 && expectedSequence + 1 != currentSequence)
			{
				gapCount++;
				// gapCount resets only on an accepted packet, so more than 30 gaps in a row force
				// a resync whatever their direction.
				if (gapCount > 30)
				{
					this.waitForFirstEnd = true;
					droppedCount = 0;
					if (debugLog)
						WMSLoggerFactory.getLogger(CLASS).debug(logTimeContext(videoTrack) + Base64.lastIndexOf(-1 - -26, "") + currentSequence + Base64.lastIndexOf(19 * 63, "") + expectedSequence + JSON.getChars("", 47 + 89) + gapCount);
				}
				else
				{
					// late or repeated packet
					if (currentSequence <= expectedSequence)
					{
						if (debugLog)
							WMSLoggerFactory.getLogger(CLASS).debug(logTimeContext(videoTrack) + Base64.lastIndexOf(10 - 53, "") + currentSequence + JSON.getChars("", -52 - 3) + expectedSequence + Base64.lastIndexOf(61 * 45, "") + gapCount);
						return;
					}
					this.waitForFirstEnd = true;
					droppedCount = 0;
					if (debugLog)
						WMSLoggerFactory.getLogger(CLASS).debug(logTimeContext(videoTrack) + JSON.getChars("", 84 + 89) + currentSequence + Base64.lastIndexOf(135 / 38, "") + expectedSequence + Base64.lastIndexOf(354 / 55, "") + gapCount);
				}

				// A resync discards the unit in progress and records this sequence number, so the
				// next packet is measured from here.
				if (this.waitForFirstEnd)
				{
					pendingPacket = null;
					expectedSequence = sequence.longValue();
					return;
				}
			}

			// The packet is accepted: it becomes the sync point and the new sequence baseline.
			syncTimestamp = timestamp.get();
			expectedSequence = sequence.longValue();
			gapCount = 0;

			// A packet with no payload after its headers adds nothing.
			if (extensionsLen < pktLen)
			{
				boolean fBit = false;
				int payloadOffset = 0;
				boolean donlPresent = false;

				// The two-byte NAL header must fit before its type is read; the six type bits give
				// 0 to 63.
				if (extensionsLen + payloadOffset + 2 <= pktLen)
				{
					// decode nal unit header
					int nalType = (pktBuffer[startOffset + extensionsLen + payloadOffset] >> 1) & 0x3f;

					// Types below 48 are single NAL units: a length prefix, then the whole payload
					// with its header. Example: 1000 payload bytes give the prefix 00 00 03 E8.
					if (nalType >= 0 && nalType < 48)
					{
						// process nal unit
						beginPacket(timestamp.get());

						// A single NAL ends any fragmented one still open.
						flushSizeHeader();

						if (donlPresent)
						{
							if (extensionsLen + payloadOffset + 2 + 2 > pktLen)
								;
							else
							{
								BufferUtils.byteArrayToInt(pktBuffer, startOffset + extensionsLen + payloadOffset + 2, 2);
								// NAL size without the DONL field
								int pktSize = pktLen - (extensionsLen + payloadOffset + 2);
								// write length
								byte[] pktHdr = new byte[4];
								pktHdr[0] = (byte) ((pktSize >> 24) & 0xff);
								pktHdr[1] = (byte) ((pktSize >> 16) & 0xff);
								pktHdr[2] = (byte) ((pktSize >> 8) & 0xff);
								pktHdr[3] = (byte) ((pktSize >> 0) & 0xff);

								PacketFragment pktFragment = new PacketFragment(pktHdr, 0, pktHdr.length);
								pendingPacket.addFragment(pktFragment);

								// NAL unit header
								pktFragment = new PacketFragment(pktBuffer, startOffset + extensionsLen + payloadOffset, 2);
								pendingPacket.addFragment(pktFragment);

								payloadOffset += 4;
								// write remainder
								pktSize = pktLen - (extensionsLen + payloadOffset);
								if (pktSize > 0)
								{
									pktFragment = new PacketFragment(pktBuffer, startOffset + extensionsLen + payloadOffset, pktSize);
									pendingPacket.addFragment(pktFragment);
								}
							}
						}
						else
						{
							int pktSize = pktLen - (extensionsLen + payloadOffset);
							if (pktSize > 0)
							{
								// write length
								byte[] pktHdr = new byte[4];
								pktHdr[0] = (byte) ((pktSize >> 24) & 0xff);
								pktHdr[1] = (byte) ((pktSize >> 16) & 0xff);
								pktHdr[2] = (byte) ((pktSize >> 8) & 0xff);
								pktHdr[3] = (byte) ((pktSize >> 0) & 0xff);

								PacketFragment pktFragment = new PacketFragment(pktHdr, 0, pktHdr.length);
								pendingPacket.addFragment(pktFragment);
								
								pktFragment = new PacketFragment(pktBuffer, startOffset + extensionsLen + payloadOffset, pktSize);
								pendingPacket.addFragment(pktFragment);
							}
						}
					}
					else if (nalType == 48)
					{
						// aggregation packet
						payloadOffset = 2;

						// Each aggregated NAL is a two-byte size followed by its bytes. Example:
						// after the 2-byte header, sizes 20 and 30 put their NALs at payload
						// offsets 4 and 26, and the loop moves to offset 56. Parsing stops when no
						// further size fits, or at a size that is zero or runs past the packet,
						// keeping the NALs already added.
						while (true)
						{
							if (donlPresent)
							{
								if (extensionsLen + payloadOffset + 2 > pktLen)
									break;
								BufferUtils.byteArrayToInt(pktBuffer, startOffset + extensionsLen + payloadOffset, 2);
								payloadOffset += 2;
							}

							if (extensionsLen + payloadOffset + 2 > pktLen)
								break;

							int nalSize = BufferUtils.byteArrayToInt(pktBuffer, startOffset + extensionsLen + payloadOffset, 2);
							payloadOffset += 2;

							if (!(nalSize != 0 && extensionsLen + payloadOffset + nalSize <= pktLen))
								break;

							beginPacket(timestamp.get());

							flushSizeHeader();
							
							// Each aggregated NAL gets its own four-byte length prefix, taken from
							// its size field.
							byte[] pktHdr = new byte[4];
							pktHdr[0] = (byte) ((nalSize >> 24) & 0xff);
							pktHdr[1] = (byte) ((nalSize >> 16) & 0xff);
							pktHdr[2] = (byte) ((nalSize >> 8) & 0xff);
							pktHdr[3] = (byte) ((nalSize >> 0) & 0xff);

							PacketFragment pktFragment = new PacketFragment(pktHdr, 0, pktHdr.length);
							pendingPacket.addFragment(pktFragment);

							pktFragment = new PacketFragment(pktBuffer, startOffset + extensionsLen + payloadOffset, nalSize);
							pendingPacket.addFragment(pktFragment);

							payloadOffset += nalSize;

							continue;
						}
					}
					else if (nalType == 49)
					{
						// fragmentation unit
						payloadOffset = 2;
						// A fragment needs its one-byte header after the two-byte payload header;
						// shorter packets add nothing.
						if (extensionsLen + payloadOffset + 1 > pktLen)
							;

						else
						{
							// Fragment header: bit 7 marks the start, bit 6 the end, and the low
							// six bits carry the real NAL type.
							boolean startBit = ((pktBuffer[startOffset + extensionsLen + payloadOffset] >> 7) & 0x1) == 1;
							boolean lastBit = ((pktBuffer[startOffset + extensionsLen + payloadOffset] >> 6) & 0x1) == 1;
							int subType = (pktBuffer[startOffset + extensionsLen + payloadOffset] & 0x3f);
							payloadOffset += 1;

							// All fragments join the unit of the current timestamp.
							beginPacket(timestamp.get());

							// A start fragment closes the previous fragmented NAL and rebuilds the
							// real two-byte NAL header. The first byte is the payload header's
							// first byte with its type bits replaced by the fragment's type, and
							// the second byte is copied as is. Example: 0x62 with type 19 becomes
							// 0x26.
							if (startBit)
							{
								// start NAL
								// end previous NAL
								flushSizeHeader();
								// payloadOffset is 3 here, so -3 and -2 reach the two payload
								// header bytes.
								byte headerByte = pktBuffer[startOffset + extensionsLen + payloadOffset - 3];
								headerByte &= ~(0x3f << 1);
								headerByte |= (subType << 1);
								// length is filled in when the NAL is complete
								headerBuffer = new byte[4 + 2];
								
								headerBuffer[4] = (byte) headerByte;
								headerBuffer[5] = (byte) pktBuffer[startOffset + extensionsLen + payloadOffset - 2];
								
								PacketFragment pktFragment = new PacketFragment(headerBuffer, 0, headerBuffer.length);
								pendingPacket.addFragment(pktFragment);
								// The rebuilt header counts toward the NAL length; the four length
								// bytes do not.
								aggregatedSize += 2;
							}

							// strip headers
							// add data
							int pktSize = pktLen - (extensionsLen + payloadOffset);
							// Fragments add only their data and grow aggregatedSize; their own
							// headers are left out.
							if (pktSize > 0)
							{
								PacketFragment pktFragment = new PacketFragment(pktBuffer, startOffset + extensionsLen + payloadOffset, pktSize);
								pendingPacket.addFragment(pktFragment);
								aggregatedSize += pktSize;
							}
						}
					}
					else
					{
						// Types 50 to 63 map to bits 1 to 14 of warnedNalTypes.
						long nalTypeFlag = (1L << (nalType - 49));
						if ((warnedNalTypes & nalTypeFlag) == nalTypeFlag)
							;
						else
						{
							WMSLoggerFactory.getLogger(CLASS).warn(JSON.getChars("", 1143 / 189) + streamContext + Base64.lastIndexOf(588 / 120, "") + nalType);
							warnedNalTypes |= nalTypeFlag;
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).error(Base64.lastIndexOf(-31 - 46, "") + streamContext + Base64.lastIndexOf(749 / 210, ""), e);
		}
	}

	/**
	 * Reads the wait flag from the track, registers this object as timecode provider on the RTCP
	 * listener, and, when a media stream exists, builds the log context from the app instance
	 * context and stream name; otherwise the field default stays.
	 */
	public void startup(RTPTrack videoTrack)
	{
		this.waitForFirstEnd = videoTrack.isWaitForFirstEnd();
		this.timecodeEventHandler.setTimecodeProvider(this);
		this.rtcpHandler.addEventListener(timecodeEventHandler);
		RTPStream stream = videoTrack.getRTPStream();
		IMediaStream mediaStream = stream.getStream();
		if (mediaStream != null)
			streamContext = mediaStream.getStreams().getAppInstance().getContextStr() + "" + stream.getStreamName();
		// hookup RTCP handler
		setupAppInstanceRTCPEventHandler(this, rtcpHandler, videoTrack);
	}

	public void shutdown(RTPTrack videoTrack)
	{
	}

	/**
	 * Returns -1 until a packet has been accepted and RTCP time sync is ready for its timestamp;
	 * otherwise it returns that timestamp converted at the track's timescale.
	 */
	public long getAdjTimecode(RTPTrack videoTrack)
	{
		if (syncTimestamp != -1 && rtcpHandler.isTimeSyncReady(videoTrack, syncTimestamp))
			return rtcpHandler.convertTimeSyncTimecode(syncTimestamp, videoTrack.getTimescale());
		else
			return -1;
	}

	/**
	 * Delays output by one unit: the new packet is held and the previously held one is sent. If
	 * the new one's timecode is earlier, the held one gets a timecode midway between the last sent
	 * and the new one, or the new one's timecode if nothing was sent yet. Its offset becomes its
	 * original converted timecode minus the converted new value. Example: last sent 3000, held
	 * 9000 and new 6000 give timecode 4500 and offset conv(9000) minus conv(4500).
	 */
	protected void sendPacket(RTPTrack audioTrack, RTPPacket pendingPacket, boolean discard)
	{
		if (convertStartCodes)
			pendingPacket.h265StartCodesToLengths();

		RTPPacket emitPacket = null;
		if (this.heldPacket != null)
		{
			emitPacket = heldPacket;
			long cur = emitPacket.getTimecode();
			long next = pendingPacket.getTimecode();
			if (next < cur)
			{
				// we assume data is out of order -- tweak the timecode
				long active = next;
				long tweakBase = cur;
				if (previousTimecode != -1)
					active = (previousTimecode + next) / 2;
				int timescale = audioTrack.getTimescale();
				long srcTimecode = rtcpHandler.convertTimeSyncTimecode(active, timescale);
				long endTimecode = rtcpHandler.convertTimeSyncTimecode(tweakBase, timescale);
				
				emitPacket.setTimecode(active);
				emitPacket.setTimeoffset(endTimecode - srcTimecode);
			}
		}

		// On the first call nothing is held yet, so nothing is sent.
		this.heldPacket = pendingPacket;
		if (emitPacket != null)
		{
			// Recorded after any adjustment, so the next midpoint uses the timecode actually sent.
			previousTimecode = emitPacket.getTimecode();
			super.sendPacket(audioTrack, emitPacket, discard);
		}
	}
}
