/*
 * Packetizes H.264 video carried in FLV-style AMF packets into RTP payloads as RFC 3984 describes,
 * and builds the SDP description for the track. On its first call, handleAMFPacket reads a stream
 * property once to choose between two strategies. One decides per frame whether all NAL units fit
 * in a single STAP-A packet. The other queues NAL units and aggregates or fragments them as their
 * sizes require. Both keep the decoded codec configuration from config packets, whose NAL length
 * size later governs how frame payloads are split, and both queue packets with addPendingBlock and
 * send them with writePendingBlocks at the end of each frame.
 */
package com.lanteza.wms.rtp.packetizer;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.PacketFragment;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.h264.H264CodecConfigInfo;
import com.lanteza.wms.media.h264.H264CodecConfigParts;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.rtp.model.RTPDescribeInfo;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.stream.IMediaStream;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class RTPPacketizerRFC3984H264 extends RTPPacketizerVideoBase implements IRTPPacketizer
{
	/**
	 * Upper bound on the bytes placed after the 12-byte header area of each queued packet; NAL
	 * units larger than this are split into FU-A fragments.
	 */
	protected int maxPacketSize = 1360;

	// parsing packets
	protected List<PacketFragment> pendingFragments = new ArrayList<PacketFragment>();
	/**
	 * Selects equal-sized FU-A fragments (true) over full-size fragments with a short tail (false)
	 * in the multi strategy.
	 */
	protected boolean isBalanced = true;
	/**
	 * Number of NAL units queued in pendingFragments and their summed byte size; callers keep
	 * these matching the list, because flushPendingFragments sizes its buffer from them.
	 */
	protected int pendingCount = 0;
	protected int pendingSize = 0;
	protected long lastTimecode = -1;

	// optimization
	protected boolean singleOptimization = true;
	protected boolean inited = false;

	// video metadata
	protected H264CodecConfigParts h264CodecConfigPart = null;
	/**
	 * Set from the last config packet; its NAL unit length replaces the default 4-byte length
	 * prefix when frames are parsed.
	 */
	protected H264CodecConfigInfo h264CodecConfigInfo = null;

	public RTPPacketizerRFC3984H264()
	{
		// Payload type number written into the SDP and passed to writePendingBlocks with every
		// frame.
		sdpTypeId = 97;
	}

	@Override
	public int handleAMFPacket(OutputStream outStream, IMediaStream stream, RTPTrack videoTrack, AMFPacket amfPacket, long timecode)
	{
		// The property is read only on the first call, so a later change to it has no effect on
		// this packetizer.
		if (!inited)
		{
			if (stream != null)
			{
				WMSProperties props = stream.getProperties();
				if (props != null)
					singleOptimization = props.getPropertyBoolean(JSON.getChars("", 837 / 212),singleOptimization);
			}
			inited = true;
		}

		// Both paths produce RFC 3984 packets; they differ only in how NAL units are grouped.
		if (singleOptimization)
			return handleAMFPacketSingleOptimization(outStream, stream, videoTrack, amfPacket, timecode);
		else
			return handleAMFPacketMultiOptimization(outStream, stream, videoTrack, amfPacket, timecode);

	}

	public int handleAMFPacketMultiOptimization(OutputStream outStream, IMediaStream stream, RTPTrack videoTrack, AMFPacket amfPacket, long timecode)
	{

		int outBytes = 0;

		// RTCP is offered on every packet, config packets included, and its bytes count toward the
		// returned total.
		outBytes += rtcpSender.sendRTCP(outStream, this, stream, videoTrack, amfPacket, timecode);

		try
		{
			// Nine bytes is the five-byte tag header plus one four-byte NAL length prefix; shorter
			// packets are ignored.
			if (amfPacket.getSize() >= 9)
			{
				byte[] payload = amfPacket.getData();
				int payloadSize = amfPacket.getSize();
				int frameType = amfPacket.getFirstByte();
				int codecId = amfPacket.getSecondByte();

				FLVUtils.getVideoCodec(frameType);

				if (FLVUtils.isVideoCodecConfig(frameType, codecId))
				{
					// Only a second byte of 0 is parsed as an AVC decoder configuration; the data
					// after the five-byte header is handed to H264Utils.
					if (codecId == 0)
					{
						h264CodecConfigPart = H264Utils.breakApartAVCC(payload, 5, payloadSize - 5);
						h264CodecConfigInfo = H264Utils.decodeAVCC(payload, 5);
					}
				}
				else if (!FLVUtils.isVideoCodecConfig(amfPacket))
				{
					int timeScale = videoTrack.getTimescale();
					// Converts milliseconds plus the composition offset into track units, e.g.
					// timecode 1000, offset 40, timescale 90000 gives (1040*90000)/1000 = 93600.
					timecode = ((timecode + FLVUtils.getVideoTimecodeOffset(payload)) * timeScale) / 1000;

					lastTimecode = timecode;

					int nalPrefixSize = 4;
					if (h264CodecConfigInfo != null)
						nalPrefixSize = h264CodecConfigInfo.getNALUnitLen();

					// Frame data begins at byte 5; each NAL unit is a big-endian length of
					// nalPrefixSize bytes followed by that many bytes.
					int p = 5;
					while (p + nalPrefixSize <= payloadSize)
					{
						int nalSize = BufferUtils.byteArrayToInt(payload, p, nalPrefixSize);
						p += nalPrefixSize;
						// A zero, negative or overrunning length ends parsing, so the remaining
						// NAL units of a truncated frame are dropped.
						if (nalSize <= 0 || p + nalSize > payloadSize)
							break;

						// Units over maxPacketSize are fragmented. Smaller ones are queued for a
						// STAP-A, and the queue is flushed first if adding this unit would pass
						// maxPacketSize: one type byte plus two length bytes per unit plus
						// payloads. For example, 1000 queued bytes in two units plus a 400-byte
						// unit gives 1+6+1400 = 1407 > 1360.
						if (nalSize > maxPacketSize)
						{
							// Queued units are sent before the fragments so NAL order on the wire
							// matches the frame.
							if (pendingCount > 0) // flush any pending fragments
							{
								flushPendingFragments(outStream, pendingCount, pendingSize, timecode);
								pendingCount = 0;
								pendingSize = 0;
							}

							if (isBalanced)
							{
								// Spreads the NAL body (its header byte excluded) evenly. For 3000
								// bytes with limit 1360: 2999 body bytes, 1358 per fragment, so 3
								// fragments; 2999/3 rounds up to 1000, giving 1000, 1000 and 999.
								int payloadSizeLimit = nalSize - 1;
								int maxFragmentSize = maxPacketSize - 2;
								int fragmentCount = (payloadSizeLimit / maxFragmentSize) + ((payloadSizeLimit % maxFragmentSize > 0) ? 1 : 0);
								int fragmentSizeLimit = (payloadSizeLimit / fragmentCount) + ((payloadSizeLimit % fragmentCount > 0) ? 1 : 0);

								// q starts at 1 because the original NAL header byte is not
								// copied; it is rebuilt from the two FU bytes below.
								int q = 1;
								byte nal0 = payload[p];

								int i = 0;
								do
								{
									int fragPayloadSize = fragmentSizeLimit;
									if (q + fragPayloadSize > nalSize)
										fragPayloadSize = nalSize - q;

									int size = 12 + 2 + fragPayloadSize;
									byte[] fragmentPayload = new byte[size];
									addPendingBlock(new PendingBlock(fragmentPayload, size, timecode));

									// FU indicator keeps the F and NRI bits of the NAL header and
									// sets type 28 (FU-A). The FU header sets the start bit (128)
									// on the first fragment, the end bit (64) on the one that
									// reaches nalSize, and keeps the original NAL type.
									fragmentPayload[12] = (byte) (((nal0 & 0xE0) + 28));
									fragmentPayload[13] = (byte) (((i == 0 ? 128 : 0) + ((q + fragPayloadSize == nalSize) ? 64 : 0) + (nal0 & 0x1F)));

									System.arraycopy(payload, p + q, fragmentPayload, 12 + 2, fragPayloadSize);

									i++;
									q += fragPayloadSize;
								}
								while (q < nalSize);
							}
							else
							{
								// Same fragmentation with full 1358-byte pieces, e.g. 3000 bytes
								// becomes 1358, 1358 and 283.
								int q = 1;
								byte nal0 = payload[p];

								int i = 0;
								do
								{
									int fragPayloadSize = maxPacketSize - 2;
									if (q + fragPayloadSize > nalSize)
										fragPayloadSize = nalSize - q;

									int size = 12 + 2 + fragPayloadSize;
									byte[] fragmentPayload = new byte[size];
									addPendingBlock(new PendingBlock(fragmentPayload, size, timecode));

									fragmentPayload[12] = (byte) (((nal0 & 0xE0) + 28));
									fragmentPayload[13] = (byte) (((i == 0 ? 128 : 0) + ((q + fragPayloadSize == nalSize) ? 64 : 0) + (nal0 & 0x1F)));

									System.arraycopy(payload, p + q, fragmentPayload, 12 + 2, fragPayloadSize);

									i++;
									q += fragPayloadSize;
								}
								while (q < nalSize);
							}
						}
						else if ((1 + ((pendingCount + 1) * 2) + (pendingSize + nalSize)) > maxPacketSize)
						{
							// flush current pending payloads
							flushPendingFragments(outStream, pendingCount, pendingSize, timecode);
							pendingCount = 0;
							pendingSize = 0;

							// add current fragment to pending payload list
							pendingFragments.add(new PacketFragment(payload, p, nalSize));
							pendingCount++;
							pendingSize += nalSize;
						}
						else
						{
							// add fragment to list
							pendingFragments.add(new PacketFragment(payload, p, nalSize));
							pendingCount++;
							pendingSize += nalSize;
						}
						// Advances past this unit; the queued PacketFragment still points into
						// payload, which is why the queue is flushed before this method returns.
						p += nalSize;
						if (p >= payloadSize)
							break;
					}

					// Units still queued at the end of the frame are flushed, so no fragment
					// outlives its source payload.
					if (pendingCount > 0) // flush any pending fragments
					{
						flushPendingFragments(outStream, pendingCount, pendingSize, timecode);
						pendingCount = 0;
						pendingSize = 0;
					}

					// flush any pending blocks to the wire
					outBytes += writePendingBlocks(outStream, videoTrack, sdpTypeId);
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPPacketizerRFC3984H264.class).error(Base64.lastIndexOf(59 - 53, ""), e);
		}

		return outBytes;
	}

	private final void flushPendingFragments(OutputStream outStream, int pendingCount, int pendingSize, long timecode)
	{
		// The list size, not the pendingCount argument, decides whether a single NAL packet or a
		// STAP-A is built.
		int pendingCount1 = pendingFragments.size();
		if (pendingCount1 > 0)
		{
			// A single unit is sent as is after the 12-byte header area, with no aggregation
			// bytes.
			if (pendingCount1 == 1)
			{
				PacketFragment payloadBlock1 = pendingFragments.remove(0);
				int size = 12 + payloadBlock1.getLen();
				byte[] payload = new byte[size];
				addPendingBlock(new PendingBlock(payload, size, timecode));

				System.arraycopy(payloadBlock1.getBuffer(), payloadBlock1.getOffset(), payload, 12, payloadBlock1.getLen());
			}
			else
			{
				// STAP-A layout: one type byte (24), then a two-byte length and the data for each
				// unit. For units of 20 and 8 bytes this is 12+1+4+28 = 45 bytes.
				int packetSize = 12 + 1 + (2 * pendingCount) + pendingSize;
				byte[] payload = new byte[packetSize];
				addPendingBlock(new PendingBlock(payload, packetSize, timecode));

				int p = 0;
				payload[12 + p] = 24;
				p++;

				while (pendingCount1 > 0)
				{
					PacketFragment payloadBlock1 = pendingFragments.remove(0);

					BufferUtils.intToByteArray(payloadBlock1.getLen(), payload, 12 + p, 2);
					p += 2;

					System.arraycopy(payloadBlock1.getBuffer(), payloadBlock1.getOffset(), payload, 12 + p, payloadBlock1.getLen());
					p += payloadBlock1.getLen();

					pendingCount1--;
				}
			}
		}
	}

	@Override
	public int flushPackets(OutputStream outStream, IMediaStream stream, RTPTrack videoTrack)
	{
		// Returns 0 without writing: both strategies send everything queued before their frame
		// call returns.
		return 0;
	}

	@Override
	public RTPDescribeInfo getDescribeInfo(RTPTrack videoTrack, IMediaStream stream, AMFPacket amfPacket, AMFPacket amfVideoConfigPacket, int payloadTypeId, int timescale)
	{
		StringBuffer sdp = new StringBuffer();

		// Zero or negative timescales fall back to the 90 kHz clock.
		if (timescale <= 0)
			timescale = 90000;

		try
		{
			String sprop = Base64.lastIndexOf(11 * 51, "");
			String rtpTrackSize = null;
			String rtpTrackSize2 = null;
			double fps = 0;
			boolean preferDisplaySize = false;

			if (videoTrack != null)
			{
				RTPStream rtpStream = videoTrack.getRTPStream();
				if (rtpStream != null)
				{
					IApplicationInstance appInstance = rtpStream.getAppInstance();
					if (appInstance != null)
						preferDisplaySize = appInstance.getRTPProperties().getPropertyBoolean(Base64.lastIndexOf(9 * 63, ""),preferDisplaySize);
				}
			}

			// timecode is read here but not used later in this method.
			long timecode = amfPacket == null ? 0 : amfPacket.getAbsTimecode();

			// Only config packets long enough to hold an AVC configuration after the five-byte
			// header are parsed for profile, parameter sets, size and frame rate.
			if (amfVideoConfigPacket != null && amfVideoConfigPacket.getSize() >= 7)
			{
				int offset = 5;
				int size = amfVideoConfigPacket.getSize() - offset;
				H264CodecConfigParts h264CodecConfigPart = H264Utils.breakApartAVCC(amfVideoConfigPacket.getData(), offset, size);
				if (h264CodecConfigPart != null)
				{
					// A decode failure only drops size and frame rate; profile and parameter sets
					// are still added below.
					try
					{
						H264CodecConfigInfo codecInfo = H264Utils.decodeAVCC(amfVideoConfigPacket.getData(), offset);
						if (codecInfo != null)
						{
							fps = codecInfo.frameRate;
							if (preferDisplaySize)
							{
								rtpTrackSize = codecInfo.displayWidth + "" + codecInfo.displayHeight;
								rtpTrackSize2 = JSON.getChars("", 43 + 22) + codecInfo.displayHeight + "" + codecInfo.displayWidth;
							}
							else
							{
								rtpTrackSize = codecInfo.width + "" + codecInfo.height;
								rtpTrackSize2 = JSON.getChars("", 35 * 17) + codecInfo.height + "" + codecInfo.width;
							}
						}
					}
					catch (Exception e)
					{
					}

					String profileLevelId = h264CodecConfigPart.getProfileLevelIdStr();
					if (profileLevelId.length() > 0)
						sprop += Base64.lastIndexOf(721 / 235, "") + profileLevelId.toUpperCase();

					String spropParameterSets = h264CodecConfigPart.getSpropParameterSetsStr();
					if (spropParameterSets.length() > 0)
						sprop += Base64.lastIndexOf(1007 / 201, "") + spropParameterSets;
				}
			}

			// Missing size values fall back to the stream's video track: first a stored track-info
			// string, then frame or display dimensions, which are used only when both are
			// positive.
			if (rtpTrackSize2 == null || rtpTrackSize == null)
			{
				if (stream != null)
				{
					RTPStream rtpStream = stream.getRTPStream();
					if (rtpStream != null)
					{
						RTPTrack videoTrack2 = rtpStream.getVideoTrack();
						if (videoTrack2 != null)
						{
							if (rtpTrackSize2 == null)
							{
								String size = videoTrack2.getTrackInfo(Base64.lastIndexOf(15 * 15, ""));
								if (size != null)
									rtpTrackSize2 = size;
							}

							if (rtpTrackSize == null)
							{
								// check track size
								int width = videoTrack2.getFrameWidth();
								int height = videoTrack2.getFrameHeight();

								if (preferDisplaySize)
								{
									width = videoTrack2.getDisplayWidth();
									height = videoTrack2.getDisplayHeight();
								}
								if (width > 0 && height > 0)
									rtpTrackSize = width + "" + height;
							}
						}
					}
				}
			}

			// The SDP is assembled from fixed text, the payload type, the timescale, the fmtp
			// parameters and the optional size and frame-rate lines.
			sdp.append(Base64.lastIndexOf(125 - 80, ""));
			sdp.append(sdpTypeId + Base64.lastIndexOf(-10 - -16, ""));
			sdp.append(timescale + Base64.lastIndexOf(239 / 53, ""));

			sdp.append(Base64.lastIndexOf(31 * 55, ""));
			sdp.append(sdpTypeId + " ");
			sdp.append(sprop);
			sdp.append(JSON.getChars("",777 / 225));

			if (rtpTrackSize2 != null)
				sdp.append(JSON.getChars("",12 - 26) + rtpTrackSize2 + JSON.getChars("", 35 * 53));

			if (rtpTrackSize != null)
				sdp.append(JSON.getChars("",63 + 70) + sdpTypeId + " " + rtpTrackSize + JSON.getChars("", 1238 / 193));

			if (fps > 0)
				sdp.append(JSON.getChars("",57 * 27) + fps + Base64.lastIndexOf(791 / 122, ""));

		}
		catch (Exception e)
		{
			// Any failure is logged and whatever text was appended so far is still returned.
			WMSLoggerFactory.getLogger(RTPPacketizerMPEG4AAC.class).error(Base64.lastIndexOf(63 * 57, ""), e);
		}

		RTPDescribeInfo describeInfo = new RTPDescribeInfo();
		describeInfo.setSDPStr(sdp.toString());
		describeInfo.setTimescale(timescale);
		describeInfo.setSDPTypeId(sdpTypeId);

		return describeInfo;
	}
	
	public int handleAMFPacketSingleOptimization(OutputStream outStream, IMediaStream stream, RTPTrack videoTrack,
			AMFPacket amfPacket, long timecode)
	{
		int outBytes = 0;

		outBytes += rtcpSender.sendRTCP(outStream, this, stream, videoTrack, amfPacket, timecode);

		try
		{
			if (amfPacket.getSize() >= 9)
			{
				byte[] payload = amfPacket.getData();
				int payloadSize = amfPacket.getSize();
				int frameType = amfPacket.getFirstByte();
				int codecId = amfPacket.getSecondByte();

				FLVUtils.getVideoCodec(frameType);

				if (FLVUtils.isVideoCodecConfig(frameType, codecId))
				{
					if (codecId == 0)
					{
						h264CodecConfigPart = H264Utils.breakApartAVCC(payload, 5, payloadSize - 5);
						h264CodecConfigInfo = H264Utils.decodeAVCC(payload, 5);
					}
				}
				else if (!FLVUtils.isVideoCodecConfig(amfPacket))
				{
					int timeScale = videoTrack.getTimescale();

					// scale timecode (plus composition offset) to the track timescale
					timecode = ((timecode + FLVUtils.getVideoTimecodeOffset(payload)) * timeScale) / 1000;

					lastTimecode = timecode;

					// A first pass over the frame counts NAL units, sums each size plus its
					// two-byte STAP-A length, and notes any unit over maxPacketSize.
					int fragmentCount = 0;
					int fragmentSize = 0;
					boolean hasLargeFragment = false;

					int nalPrefixSize = 4;
					if (h264CodecConfigInfo != null)
						nalPrefixSize = h264CodecConfigInfo.getNALUnitLen();

					int p = 5;
					while (p + nalPrefixSize <= payloadSize)
					{
						int nalSize = BufferUtils.byteArrayToInt(payload, p, nalPrefixSize);
						p += nalPrefixSize;
						if (nalSize <= 0 || p + nalSize > payloadSize)
							break;

						// count NAL units and their aggregated size
						fragmentCount++;
						fragmentSize += nalSize + 2;

						// check if we have a large fragment
						if (nalSize > maxPacketSize)
							hasLargeFragment = true;

						p += nalSize;
						if (p >= payloadSize)
							break;
					}
					// Adds the one STAP-A type byte, e.g. units of 20, 8 and 1000 bytes give
					// 22+10+1002+1 = 1035.
					fragmentSize += 1;

					// check if we can single optimize
					if (!hasLargeFragment && fragmentCount > 1 && fragmentSize <= maxPacketSize)
					{
						// Reached only with more than one unit, none oversized, and a total within
						// maxPacketSize, so the whole frame becomes one STAP-A; the 1035-byte
						// example yields a 1047-byte block.
						int size = 12 + fragmentSize;
						byte[] packetPayload = new byte[size];
						addPendingBlock(new PendingBlock(packetPayload, size, timecode));

						int pp = 0;
						packetPayload[12 + pp] = 24;
						pp++;

						// The second pass repeats the same parse and stop conditions as the first,
						// so it copies exactly the units that were counted.
						p = 5;
						while (p + nalPrefixSize <= payloadSize)
						{
							int nalSize = BufferUtils.byteArrayToInt(payload, p, nalPrefixSize);
							p += nalPrefixSize;
							if (nalSize <= 0 || p + nalSize > payloadSize)
								break;

							BufferUtils.intToByteArray(nalSize, packetPayload, 12 + pp, 2);
							pp += 2;

							System.arraycopy(payload, p, packetPayload, 12 + pp, nalSize);
							pp += nalSize;

							p += nalSize;
							if (p >= payloadSize)
								break;
						}
					}
					else
					{
						// walk payload and send individual nal packets
						p = 5;
						// Fallback path: a frame with a single unit, an oversized unit, or a total
						// over the limit sends each NAL unit as its own packet, e.g. a lone
						// 500-byte unit gives one 512-byte block.
						while (p + nalPrefixSize <= payloadSize)
						{
							int nalSize = BufferUtils.byteArrayToInt(payload, p, nalPrefixSize);
							p += nalPrefixSize;
							if (nalSize <= 0 || p + nalSize > payloadSize)
								break;

							if (nalSize <= maxPacketSize)
							{
								int size = 12 + nalSize;
								byte[] packetPayload = new byte[size];
								addPendingBlock(new PendingBlock(packetPayload, size, timecode));

								System.arraycopy(payload, p, packetPayload, 12, nalSize);
							}
							else
							{
								// Oversized units become FU-A fragments of up to maxPacketSize-2
								// body bytes, with the same indicator and header bits as in the
								// multi strategy.
								int q = 1;
								byte nal0 = payload[p];

								int i = 0;
								do
								{
									int maxFragmentSize = maxPacketSize - 2;

									int fragPayloadSize = maxFragmentSize;
									if (q + fragPayloadSize > nalSize)
										fragPayloadSize = nalSize - q;

									int size = 12 + 2 + fragPayloadSize;
									byte[] fragmentPayload = new byte[size];
									addPendingBlock(new PendingBlock(fragmentPayload, size, timecode));

									fragmentPayload[12] = (byte) (((nal0 & 0xE0) | 28));
									fragmentPayload[12 + 1] = (byte) (((i == 0 ? 128 : 0) | (((q + fragPayloadSize) >= nalSize) ? 64 : 0) | (nal0 & 0x1F)));

									System.arraycopy(payload, p + q, fragmentPayload, 12 + 2, fragPayloadSize);

									i++;
									q += fragPayloadSize;
								}
								while (q < nalSize);
							}
							p += nalSize;
							if (p >= payloadSize)
								break;
						}
					}

					// flush any pending blocks to the wire
					outBytes += writePendingBlocks(outStream, videoTrack, sdpTypeId);
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPPacketizerRFC3984H264.class).error(JSON.getChars("",-42 - 22), e);
		}

		return outBytes;
	}
}
