/*
 * Rebuilds H.264 video frames from RTP packets, one frame per RTP timestamp, with each NAL unit
 * written as a 4-byte big-endian size followed by its bytes. handleRTPPacket checks the SSRC,
 * strips padding and tracks sequence numbers. It gathers single NAL, STAP-A and FU-A payloads into
 * currentPacket, or raw payload bytes when convertStartCodes is set. When the timestamp changes it
 * flushes the frame through sendPacket, which holds one frame back so it can rewrite a backwards
 * timecode. Sequence gaps set waitingForResync, and packets are then dropped until the timestamp
 * changes. startup sets the resync state and registers the RTCP listener that calls
 * getAdjTimecode.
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

import org.apache.commons.lang.time.FastDateFormat;

public class RTPDePacketizerRFC3984H264 extends RTPDePacketizerVideoBase implements IRTPDePacketizer, IRTPTimecodeProvider
{
	private RTPSequence sequence = new RTPSequence();
	/**
	 * Frame under assembly; null between frames and created lazily by startPacket.
	 */
	private RTPPacket currentPacket = null;
	@SuppressWarnings("unused")
	private byte[] scratchBytes = null;
	@SuppressWarnings("unused")
	private byte[] auxBytes = null;
	@SuppressWarnings("unused")
	private Object lock = new Object();
	/**
	 * RTP timestamp of the last accepted packet, or -1 until one is accepted; getAdjTimecode
	 * converts it.
	 */
	private long syncTimecode = -1;
	/**
	 * -1 means there is no reference yet, so the gap check is skipped.
	 */
	private long lastSequence = -1;
	private boolean waitingForResync = false;
	private int skippedPackets = 0;
	@SuppressWarnings("unused")
	private boolean unusedFlag = false;
	/**
	 * An open FU-A unit keeps a 5-byte prefix in fuHeader and its running NAL size in
	 * fuPendingSize until clearFuHeader writes the size.
	 */
	private int fuPendingSize = 0;
	private byte[] fuHeader = null;
	private RTCPEventHandlerGeneric rtcpEventHandler = new RTCPEventHandlerGeneric();
	private RolloverLong rtpTimestamp = new RolloverLong(32);
	private boolean codecConfigFound = false;
	private long lastSentTimecode = -1;
	/**
	 * Starts at -1 so the first packet does not count as a timestamp change.
	 */
	private long lastTimestamp = -1;
	/**
	 * Frame held back by sendPacket; it is sent only when the next frame arrives.
	 */
	private RTPPacket lastPacket = null;
	/**
	 * Gaps seen since the last accepted packet; reset to 0 on each accepted packet.
	 */
	private int gapCount = 0;
	private WMSLoggingThrottle loggingThrottle = new WMSLoggingThrottle();
	private boolean convertStartCodes = false;
	/**
	 * 0 disables the frame size limit.
	 */
	private long maxPacketSize = 0;
	private String streamContext = Base64.lastIndexOf(8 - -39, "");
	/**
	 * One bit per unsupported payload type already warned about: 1 for 25, 2 for 26, 4 for 27, 8
	 * for 29.
	 */
	private int warnedFlags = 0;

	@Override
	public void init(RTPContext context, RTPDePacketizerItem dePacketizerItem)
	{
		super.init(context, dePacketizerItem);

		// The current field values serve as defaults when the properties are absent.
		convertStartCodes = properties.getPropertyBoolean(Base64.lastIndexOf(1078 / 196, ""), convertStartCodes);
		maxPacketSize = properties.getPropertyLong(JSON.getChars("", 95 + 41), maxPacketSize);

		if (debugLog)
			WMSLoggerFactory.getLogger(null).debug(JSON.getChars("", 37 * 29));
	}

	@Override
	public boolean canHandle(RTPTrack track) 
	{
		return track.isVideo();
	}

	@Override
	public void handleRTCPPacket(SocketAddress remoteSocketAddress, RTPTrack track, byte[] rtpBuffer, int offset, int length)
	{
		super.handleRTCPPacket(remoteSocketAddress, track, rtpBuffer, offset, length);

		if (debugLog)
		{
			int packetLength = Math.min(length, 16);
			WMSLoggerFactory.getLogger(null).debug(Base64.lastIndexOf(75 - 16, "") + track.getTrackId() + "" + length + Base64.lastIndexOf(31 - 57, "") + DebugUtils.formatBytesShort(rtpBuffer, offset, packetLength) + "");
		}

		// RTCP packets that fail the SSRC check never reach rtcpHandler.
		if (!checkRTCPSSRC(remoteSocketAddress, track, rtpBuffer, offset, length))
			return;

		rtcpHandler.handleRTCPPacket(remoteSocketAddress, track, rtpBuffer, offset, length);
	}

	@Override
	protected boolean isCodecConfig(RTPTrack track)
	{
		// Once the track reports a codec config the result is cached, and the track is not queried
		// again.
		if (!codecConfigFound)
			codecConfigFound = track.isCodecConfig();

		return codecConfigFound;
	}

	@Override
	protected byte[] getCodecConfig(RTPTrack track)
	{
		return track.getCodecConfig();
	}

	// writes the accumulated fragment size into the pending FU length prefix and resets it
	private final void clearFuHeader()
	{
		// The prefix array was added as the first fragment of the FU unit; its size bytes are
		// written here when the unit is closed by a new NAL, a new FU start or a timestamp change.
		// For example, a start fragment carrying 100 payload bytes sets 101 (including the rebuilt
		// NAL header), two 200-byte continuations raise it to 501, and 00 00 01 F5 is written.
		if (fuHeader != null)
		{
			fuHeader[0] = (byte) ((fuPendingSize >> 24) & 0xFF);
			fuHeader[1] = (byte) ((fuPendingSize >> 16) & 0xFF);
			fuHeader[2] = (byte) ((fuPendingSize >> 8) & 0xFF);
			fuHeader[3] = (byte) (fuPendingSize & 0xFF);
		}
		fuHeader = null;
		fuPendingSize = 0;
	}

	private final void startPacket(long ts)
	{
		// No-op while a frame is open, so every NAL with the same timestamp joins one packet
		// stamped with the first one's RTP timestamp.
		if (currentPacket == null)
		{
			int frameType = 1;
			currentPacket = new RTPPacket();
			currentPacket.setType(9);
			currentPacket.setCodec(7);
			currentPacket.setFrameType(frameType);

			currentPacket.setTimecode(ts);
		}
	}

	public static String logTimeContext(RTPTrack track)
	{
		// A null track is logged with a fixed string instead of a stream name.
		String s = "";
		Date d = new Date();
		FastDateFormat mf = FastDateFormat.getInstance(JSON.getChars("", 121 + 91), SystemUtils.defaultTimeZone, SystemUtils.defaultLocale);
		s += (track == null ? Base64.lastIndexOf(30 - -24, "") : track.getStream().getStreamName()) + JSON.getChars("", -16 - 24) + mf.format(d) + Base64.lastIndexOf(13 - 9, "");
		return s;
	}

	public static String logContext(RTPTrack track)
	{
		String s = "";
		return s + (track == null ? JSON.getChars("", 57 * 7) : track.getStream().getStreamName());
	}

	@Override
	public void handleRTPPacket(SocketAddress remoteSocketAddress, RTPTrack track, byte[] rtpBuffer, int offset, int length)
	{
		super.handleRTPPacket(remoteSocketAddress, track, rtpBuffer, offset, length);

		if (debugLog)
		{
			int packetLength = Math.min(length, 16);
			WMSLoggerFactory.getLogger(null).debug(Base64.lastIndexOf(582 / 180, "") + track.getTrackId() + "" + length + Base64.lastIndexOf(295 / 62, "") + DebugUtils.formatBytesShort(rtpBuffer, offset, packetLength) + "");
		}

		// The receiver report handler sees every packet, even those that later fail the SSRC
		// check.
		receiverReportHandler.handleRTPPacket(remoteSocketAddress, track, rtpBuffer, offset, length);
		if (!checkRTPSSRC(remoteSocketAddress, track, rtpBuffer, offset, length))
			return;

		// calculate actual RTP packet length with padding removed 
		int headerLength = removeRTPPadding(rtpBuffer, offset, length);

		// track the sequence number
		sequence.handleRTPPacket(track, rtpBuffer, offset, headerLength);

		// get RTP timestamp from bytes 4-7
		long timestamp = BufferUtils.byteArrayToLong(rtpBuffer, offset + 4, 4);
		rtpTimestamp.set(timestamp);

		setVideoCodecId(track, 7);

		try
		{
			// get the Marker bit
			boolean marker = (((rtpBuffer[offset + 1] >> 7) & 0x0001) == 1);

			// deal with timestamp changes
			boolean tsChange = false;
			// A new timestamp closes any open FU prefix and flushes the frame. tsChange stays
			// false for the very first packet, so that packet can never end a resync.
			if (rtpTimestamp.get() != lastTimestamp)
			{
				if (currentPacket != null)
				{
					clearFuHeader();
					sendPacket(track, currentPacket, false);
				}

				currentPacket = null;

				if (lastTimestamp >= 0)
					tsChange = true;

				lastTimestamp = rtpTimestamp.get();
			}

			// limit packet size
			if (currentPacket != null && (maxPacketSize > 0 && currentPacket.getSize() > maxPacketSize))
			{
				WMSLoggerFactory.getLogger(null).warn(Base64.lastIndexOf(1164 / 207, "") + streamContext + Base64.lastIndexOf(35 * 19, "") + currentPacket.getSize() + JSON.getChars("", 37 * 45) + maxPacketSize);
				currentPacket = null;
			}

			// set position past RTP header
			int pos = skipRTPExtensions(rtpBuffer, offset, headerLength, 12);

			// During resync, packets sharing the previous timestamp are dropped. The first packet
			// with a new timestamp ends the resync, and lastSequence becomes seq-1 so the gap
			// check passes. For example, with lastSequence 100, seq 103 triggers resync, 104 with
			// the same timestamp is skipped, and 110 with a new timestamp is accepted.
			if (waitingForResync)
			{
				if (!tsChange)
				{
					skippedPackets++;
					currentPacket = null;
					if (debugLog)
						WMSLoggerFactory.getLogger(null).debug(logTimeContext(track) + Base64.lastIndexOf(491 / 77, "") + skippedPackets);
					return;
				}

				syncTimecode = rtpTimestamp.get();
				lastSequence = sequence.longValue() - 1; // reset last sequence distance
				waitingForResync = false;
			}

			long seq = sequence.longValue();

			// A forward gap always starts a resync. A duplicate or backwards packet (seq <=
			// lastSequence) is only dropped, unless more than 30 gaps have built up, which forces
			// a resync.
			if (lastSequence != -1 && lastSequence + 1 != seq) // check for sequence gaps
			{
				gapCount++;
				if (gapCount > 30)
				{
					waitingForResync = true;
					skippedPackets = 0;
					if (debugLog)
						WMSLoggerFactory.getLogger(null).debug(logTimeContext(track) + Base64.lastIndexOf(64 - 44, "") + seq + Base64.lastIndexOf(41 + 41, "") + lastSequence + JSON.getChars("", 316 / 88) + gapCount);
				}
				else
				{
					if (seq > lastSequence)
					{
						waitingForResync = true;
						skippedPackets = 0;
						if (debugLog)
							WMSLoggerFactory.getLogger(null).debug(logTimeContext(track) + JSON.getChars("", 25 + 106) + seq + JSON.getChars("", 26 - -52) + lastSequence + JSON.getChars("", 1012 / 147) + gapCount);
					}
					else
					{
						if (debugLog)
							WMSLoggerFactory.getLogger(null).debug(logTimeContext(track) + Base64.lastIndexOf(52 - 50, "") + seq + JSON.getChars("", 14 + 75) + lastSequence + JSON.getChars("", 49 + 34) + gapCount);
						return;
					}
				}
			}

			// A resync discards the frame under assembly and takes this sequence number as the new
			// reference.
			if (waitingForResync)
			{
				currentPacket = null;
				lastSequence = sequence.longValue();
				return;
			}

			// update the current absolute timecode reference
			syncTimecode = rtpTimestamp.get();
			lastSequence = sequence.longValue();

			gapCount = 0;

			// process the payload bytes
			int packetType = 0;
			if (pos < headerLength)
			{
				if (convertStartCodes)
				{
					startPacket(rtpTimestamp.get());

					PacketFragment fragment = new PacketFragment(rtpBuffer, offset + pos, headerLength - pos);
					currentPacket.addFragment(fragment);
				}
				else
				{
					// The low 5 bits of the first payload byte give the NAL or aggregation type.
					packetType = (rtpBuffer[offset + pos + 0] & 0x1F);

					if (packetType == 30) // type 30 NALU header
					{
						pos += 12; // advance 12 bytes
						packetType = (rtpBuffer[offset + pos + 0] & 0x1F); // get the NAL type header
					}

					// A single NAL unit's size includes its header byte; for example, a 1200-byte
					// payload gets the prefix 00 00 04 B0. clearFuHeader closes any FU unit left
					// open.
					if (packetType >= 0 && packetType <= 23)
					{
						int nalSize = headerLength - pos;
						if (debugLog)
							WMSLoggerFactory.getLogger(null).debug(Base64.lastIndexOf(45 * 47, "") + rtpTimestamp.get() + Base64.lastIndexOf(3 * 55, "") + nalSize);

						if (nalSize > 0)
						{
							startPacket(rtpTimestamp.get());
							clearFuHeader();

							// prefix packet with NAL Unit Size
							byte[] nalSizeBytes = new byte[4];
							nalSizeBytes[0] = (byte) ((nalSize >> 24) & 0xFF);
							nalSizeBytes[1] = (byte) ((nalSize >> 16) & 0xFF);
							nalSizeBytes[2] = (byte) ((nalSize >> 8) & 0xFF);
							nalSizeBytes[3] = (byte) (nalSize & 0xFF);
							PacketFragment fragment = new PacketFragment(nalSizeBytes, 0, nalSizeBytes.length);
							currentPacket.addFragment(fragment);

							fragment = new PacketFragment(rtpBuffer, offset + pos, headerLength - pos);
							currentPacket.addFragment(fragment);
						}
					}
					else if (packetType == 24) // STAP
					{
						if (debugLog)
							WMSLoggerFactory.getLogger(null).debug(JSON.getChars("", 258 / 69) + rtpTimestamp.get());

						// de-packetize Single Time Aggregation Packet
						int end_buffer;
						int len = 0;
						int nal_offset;
						int nal_size;

						// Skips the STAP header byte. end_buffer counts the aggregation bytes
						// after it, and len is the read position within them.
						pos += 1;

						end_buffer = headerLength - pos;
						// Each entry is a 2-byte size and then the NAL. The loop stops when fewer
						// than 2 bytes remain or a size is 0. For example, with 32 bytes, sizes 24
						// and 4 take the NAL at 2, read the next size at 26, take the NAL at 28,
						// and end at len 32.
						do
						{
							if ((end_buffer - len) < 2)
								break;

							//  Get NALU size
							int val = BufferUtils.byteArrayToInt(rtpBuffer, offset + pos + len, 2);
							if (val == 0)
								break;

							len += 2;
							// An entry larger than the remaining bytes is skipped, but len still
							// grows by its size, which ends the loop.
							if ((val > 0) && (val <= (end_buffer - len)))
							{
								nal_offset = offset + pos + len;
								nal_size = val;

								int nType = (rtpBuffer[nal_offset] & 0x1F);
								if (debugLog)
									WMSLoggerFactory.getLogger(null).debug(JSON.getChars("", -22 - 26) + rtpTimestamp.get() + Base64.lastIndexOf(6 - 40, "") + nal_size);

								// Only types 1 to 23, excluding 14, are kept; other entries are
								// skipped.
								if (nType >= 1 && nType <= 23 && nType != 14)
								{
									startPacket(rtpTimestamp.get());
									clearFuHeader();

									// prefix packets with NAL unit size
									byte[] nalSizeBytes = new byte[4];
									nalSizeBytes[0] = (byte) ((nal_size >> 24) & 0xFF);
									nalSizeBytes[1] = (byte) ((nal_size >> 16) & 0xFF);
									nalSizeBytes[2] = (byte) ((nal_size >> 8) & 0xFF);
									nalSizeBytes[3] = (byte) (nal_size & 0xFF);
									PacketFragment fragment = new PacketFragment(nalSizeBytes, 0, nalSizeBytes.length);
									currentPacket.addFragment(fragment);

									fragment = new PacketFragment(rtpBuffer, nal_offset, nal_size);
									currentPacket.addFragment(fragment);
								}
							}

							len += val;

						} while (len < end_buffer);
					}
					else if (packetType == 28)
					{
						// de-packetize fragmentation unit

						if ((pos + 1) < headerLength)
						{
							// start bit is the top bit of the FU header byte
							boolean start = (((rtpBuffer[offset + pos + 1] >> 7) & 0x0001) == 1);

							if (debugLog)
								WMSLoggerFactory.getLogger(null).debug(JSON.getChars("", 37 * 21) + rtpTimestamp.get() + JSON.getChars("", 393 / 79) + start);

							startPacket(rtpTimestamp.get());
							if (start)
							{
								clearFuHeader();

								// The rebuilt NAL header takes the F and NRI bits from the
								// indicator and the type from the FU header.
								int nalHeader = ((rtpBuffer[offset + pos + 0] & 0x00FF));
								int fuType = ((rtpBuffer[offset + pos + 1] & 0x00FF)) & 0x1F;
								nalHeader = (nalHeader & 0xE0) | fuType;

								// initialize fuHeader as a 4 byte for length and 1 byte for NAL header
								fuHeader = new byte[5];
								// Payload bytes after the two FU bytes, plus one for the rebuilt
								// header; for example, 1002 bytes past pos give 1000 payload bytes
								// and a size of 1001.
								fuPendingSize = headerLength - pos - 2 + 1;

								fuHeader[4] = (byte) (nalHeader & 0xFF);

								PacketFragment fragment = new PacketFragment(fuHeader, 0, fuHeader.length);
								currentPacket.addFragment(fragment);
							}
							else
								fuPendingSize += (headerLength - pos - 2);

							// add the fragment payload to currentPacket
							PacketFragment fragment = new PacketFragment(rtpBuffer, offset + pos + 2, (headerLength - pos - 2));
							currentPacket.addFragment(fragment);
						}
					}
					else
					{
						// unsupported packetization types are reported once each
						if (packetType == 25)
						{
							if ((warnedFlags & 0x00000001) == 0)
							{
								WMSLoggerFactory.getLogger(RTPDePacketizerQuicktimeH264.class).warn(Base64.lastIndexOf(-2 + 16, "") + streamContext + Base64.lastIndexOf(26 - -51, ""));
								warnedFlags |= 0x00000001;
							}
						}
						else
						{
							if (packetType == 26)
							{
								if ((warnedFlags & 0x00000002) == 0)
								{
									WMSLoggerFactory.getLogger(RTPDePacketizerQuicktimeH264.class).warn(Base64.lastIndexOf(61 * 9, "") + streamContext + Base64.lastIndexOf(-7 - -23, ""));
									warnedFlags |= 0x00000002;
								}
							}
							else if (packetType == 27)
							{
								if ((warnedFlags & 0x00000004) == 0)
								{
									WMSLoggerFactory.getLogger(RTPDePacketizerQuicktimeH264.class).warn(Base64.lastIndexOf(712 / 174, "") + streamContext + Base64.lastIndexOf(61 * 7, ""));
									warnedFlags |= 0x00000004;
								}
							}
							else if (packetType == 29)
							{
								if ((warnedFlags & 0x00000008) == 0)
								{
									WMSLoggerFactory.getLogger(RTPDePacketizerQuicktimeH264.class).warn(Base64.lastIndexOf(25 * 21, "") + streamContext + JSON.getChars("", 968 / 242));
									warnedFlags |= 0x00000008;
								}
							}
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			// Any exception while parsing is logged with the stream context; state changed before
			// it stays as it is.
			WMSLoggerFactory.getLogger(RTPDePacketizerQuicktimeH264.class).error(Base64.lastIndexOf(699 / 109, "") + streamContext + Base64.lastIndexOf(53 * 9, ""), e);
		}
	}

	@Override
	public void startup(RTPTrack track)
	{
		// The track decides whether the stream starts in resync mode.
		waitingForResync = track.isWaitForFirstEnd();
		rtcpEventHandler.setTimecodeProvider(this);
		rtcpHandler.addEventListener(rtcpEventHandler);

		RTPStream rtpStream = track.getRTPStream();
		IMediaStream mediaStream = rtpStream.getStream();
		if (mediaStream != null)
			streamContext = mediaStream.getStreams().getAppInstance().getContextStr() + "" + rtpStream.getStreamName();

		setupAppInstanceRTCPEventHandler(this, rtcpHandler, track);
	}

	@Override
	public void shutdown(RTPTrack track)
	{
	}

	@Override
	public long getAdjTimecode(RTPTrack track)
	{
		// Returns -1 until a packet has been accepted and RTCP time sync is ready for that
		// timestamp.
		if (syncTimecode != -1)
		{
			// make sure our sync time and our system time are in sync in order to calculate video time changes correctly
			if (rtcpHandler.isTimeSyncReady(track, syncTimecode))
			{
				return rtcpHandler.convertTimeSyncTimecode(syncTimecode, track.getTimescale());
			}
		}
		return -1;
	}

	@Override
	protected void sendPacket(RTPTrack track, RTPPacket sendingPacket, boolean marker)
	{
		// Raw payloads collected with convertStartCodes are turned into length-prefixed NAL units
		// before sending.
		if (convertStartCodes)
			sendingPacket.h264StartCodesToLengths();

		RTPPacket currentPacket = null;
		// Each call sends the previously held frame and keeps the new one, so the first call sends
		// nothing.
		if (lastPacket != null)
		{
			currentPacket = lastPacket;
			long lastTC = currentPacket.getTimecode();
			long cTC = sendingPacket.getTimecode();

			// The held frame's timecode drops to the new one, averaged with lastSentTimecode when
			// known, and its offset keeps the difference. For example, with last sent 9000, held
			// 12000 and new 10000, the held frame gets 9500 and an offset of converted(12000)
			// minus converted(9500).
			if (cTC < lastTC) // timecode went backwards
			{
				long lastRTPTC = lastTC;

				if (lastSentTimecode != -1)
					cTC = (lastSentTimecode + cTC) / 2;

				int timescale = track.getTimescale();
				long lastAdjTC = rtcpHandler.convertTimeSyncTimecode(cTC, timescale);
				long adjTC = rtcpHandler.convertTimeSyncTimecode(lastRTPTC, timescale);

				currentPacket.setTimecode(cTC);

				long timeOffset = adjTC - lastAdjTC;
				currentPacket.setTimeoffset(timeOffset);
			}
		}

		lastPacket = sendingPacket;
		if (currentPacket != null)
		{
			lastSentTimecode = currentPacket.getTimecode();
			super.sendPacket(track, currentPacket, marker);
		}
	}
}
