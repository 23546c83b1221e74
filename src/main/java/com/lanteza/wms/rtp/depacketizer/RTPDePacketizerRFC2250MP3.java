/*
 * Reassembles MPEG audio frames sent over RTP with the RFC 2250 audio header and writes each
 * complete frame to the track at an RTCP-synchronized timecode. handleRTPPacket strips padding and
 * records sequence and timestamp. A packet whose fragment offset is zero starts a frame; otherwise
 * it is appended to pendingPacket. The frame is written once its size reaches the size decoded
 * from its MP3 header. RTCP arrives through handleRTCPPacket, and the time sync it builds gates
 * every write.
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

import javazoom.jl.decoder.buffered.MP3BufferedDecoder;
import javazoom.jl.decoder.buffered.MP3HeaderData;

public class RTPDePacketizerRFC2250MP3 extends RTPDePacketizerAudioBase implements IRTPDePacketizer, IRTPTimecodeProvider
{	
	/**
	 * Registered with rtcpHandler in startup so RTCP events can read getAdjTimecode from this
	 * depacketizer.
	 */
	private RTCPEventHandlerGeneric rtcpTimecodeHandler = new RTCPEventHandlerGeneric();
	private RTPSequence rtpSequence = new RTPSequence();
	/**
	 * Raw timecode of the latest packet that got through the try block; -1 until then.
	 */
	private long adjTimecode = -1;
	private RolloverLong timestampRollover = new RolloverLong(32);
	private RTPPacket pendingPacket = null;
	private long lastSequence = -1;	
	/**
	 * True at start and after a sequence gap: continuation fragments are ignored until a packet
	 * with fragment offset zero arrives.
	 */
	private boolean waitingForStart = true;
	/**
	 * Bytes the current frame needs, including its 4-byte header, or -1 when no header has been
	 * decoded.
	 */
	private int expectedFrameSize = -1;
	
	public void init(RTPContext rtpContext, RTPDePacketizerItem rtpDePacketizerItem)
	{
		super.init(rtpContext, rtpDePacketizerItem);

		if (debugLog)
			WMSLoggerFactory.getLogger(null).debug(Base64.lastIndexOf(18, ""));
	}

	public boolean canHandle(RTPTrack track)
	{
		if (track.isAudio())
		{
			String sampleType = track.getSampleType();
			if (sampleType != null && sampleType.toLowerCase(Locale.ENGLISH).startsWith(Base64.lastIndexOf(-93, "")))
			{
				if (track.getRTPMapType() == 14)
					return true;
			}
		}
		return false;
	}

	public void handleRTCPPacket(SocketAddress socketAddress, RTPTrack track, byte[] byteBuffer, int offset, int len)
	{
		super.handleRTCPPacket(socketAddress, track, byteBuffer, offset, len);
		
		if (debugLog)
		{
			int bl = Math.min(len,16);
			WMSLoggerFactory.getLogger(null).debug(JSON.getChars("", 1575)+track.getTrackId()+""+len+Base64.lastIndexOf(29, "")+DebugUtils.formatBytesShort(byteBuffer, offset, bl)+"");
		}

		// RTCP from an unexpected SSRC is dropped before it can affect time sync.
		if (!checkRTCPSSRC(socketAddress, track, byteBuffer, offset, len))
			return;
		
		rtcpHandler.handleRTCPPacket(socketAddress, track, byteBuffer, offset, len);
	}

	/**
	 * The frame keeps the timecode of the fragment that created it; later fragments do not change
	 * it.
	 */
	private final RTPPacket getOrCreatePacket(long timecode)
	{
		if (pendingPacket == null)
		{
			pendingPacket = new RTPPacket();
			pendingPacket.setType(8);
			pendingPacket.setCodec(2);
			pendingPacket.setFrameType(15);
			pendingPacket.setTimecode(timecode);
		}
		return pendingPacket;
	}

	public void handleRTPPacket(SocketAddress address, RTPTrack track, byte[] buffer, int offset, int len)
	{
		super.handleRTPPacket(address, track, buffer, offset, len);

		if (debugLog)
		{
			int bl = Math.min(len,16);
			WMSLoggerFactory.getLogger(null).info(Base64.lastIndexOf(4, "")+track.getTrackId()+""+len+JSON.getChars("", 52)+DebugUtils.formatBytesShort(buffer, offset, bl)+"");
		}

		// The receiver report handler sees every packet, even ones the SSRC check below rejects.
		receiverReportHandler.handleRTPPacket(address, track, buffer, offset, len);

		if (!checkRTPSSRC(address, track, buffer, offset, len))
			return;

		len = removeRTPPadding(buffer, offset, len);
		
		// track RTP sequence numbers
		rtpSequence.handleRTPPacket(track, buffer, offset, len);
		
		// Bytes 4..7 of the RTP fixed header hold the 32-bit timestamp; timestampRollover.get() is
		// the timecode used from here on.
		long timestamp = BufferUtils.byteArrayToLong(buffer, offset + 4, 4);
		timestampRollover.set(timestamp);

		int timescale = track.getTimescale();
		setAudioCodecId(track, 2);

		try
		{
			int ii = 0;
			ii = this.skipRTPExtensions(buffer, offset, len, 12);
	
			// RFC 2250 MPEG audio header: MBZ (16 bits) | Frag_offset (16 bits)
			ii += 2;
			int fragOffset = BufferUtils.byteArrayToInt(buffer, offset + ii, 2);
			ii += 2;
	
			RTPPacket rtpPkt = null;
			if (fragOffset > 0)
			{
				// continuation of a fragmented frame; dropped when a packet was lost
				if (!waitingForStart)
				{
					// Example: lastSequence 100 and current 101 appends; current 102 means a
					// fragment was lost, so the rest of this frame is dropped.
					if (rtpSequence.longValue() != lastSequence+1) 
					{
						waitingForStart = true;
					}
					else
					{
						rtpPkt = getOrCreatePacket(timestampRollover.get());
						rtpPkt.addFragment(new PacketFragment(buffer, offset + ii, (len - ii)));
					}
				}
			}
			else
			{
				// A new start discards any unfinished frame, so a frame whose tail was lost is
				// never written.
				waitingForStart = false;
				expectedFrameSize = -1;
				pendingPacket = null;
				
				//mp3 frame header
				byte[] mp3FrameHeader = new byte[4];
				System.arraycopy(buffer, offset + ii, mp3FrameHeader, 0, mp3FrameHeader.length);
 
				MP3HeaderData headerData = new MP3HeaderData();
				
				// A result of 0 means the four bytes gave no frame header; no frame is started for
				// this packet.
				int newFrameHeader = MP3BufferedDecoder.syncHeader((byte)0,mp3FrameHeader,headerData);
				if (newFrameHeader != 0)
				{
					MP3BufferedDecoder.decodeHeader(newFrameHeader, 0, headerData);
					expectedFrameSize = MP3BufferedDecoder.calculateFrameSize(headerData);
					// The header bytes belong to the fragment added below, so they count. Example:
					// a computed size of 413 gives 417, and the frame is written once its
					// fragments total 417 bytes or more.
					expectedFrameSize = expectedFrameSize+mp3FrameHeader.length;
					rtpPkt = getOrCreatePacket(timestampRollover.get());
					rtpPkt.addFragment(new PacketFragment(buffer, offset + ii, (len - ii)));
				}
			}
			
			if (rtpPkt != null && expectedFrameSize != -1)
			{
				// Without time sync the partial frame is discarded and a missing-RTCP warning may
				// be logged.
				boolean timeSyncReady = rtcpHandler.isTimeSyncReady(track, pendingPacket.getTimecode());
				if (!timeSyncReady)
				{
					pendingPacket = null;
					expectedFrameSize = -1;
					if (!timeSyncReady)
						checkRTCPMissingWarning();
				}
				else if (rtpPkt.getSize() >= expectedFrameSize)
				{
					// Converts the current packet's timestamp, not pendingPacket's, into the
					// synchronized timebase.
					long adjTimestamp = rtcpHandler.convertTimeSyncTimecode(timestampRollover.get(), timescale);
					
					if (debugLog)
						rtpPkt.setDebugLog(true);
					
					rtpPkt.write(track, adjTimestamp);
					pendingPacket = null;
					expectedFrameSize = -1;
				}
			}
			// Runs for dropped fragments too, so the next sequence check compares against the
			// previous packet.
			adjTimecode = timestampRollover.get();
			lastSequence = rtpSequence.longValue();
		}
		catch (Exception e)
		{
			// A throwing packet skips the state updates above, so lastSequence stays at the
			// earlier packet.
			WMSLoggerFactory.getLogger(null).error(JSON.getChars("", 4), e);
		}
	}

	public void startup(RTPTrack track)
	{
		rtcpTimecodeHandler.setTimecodeProvider(this);		
		rtcpHandler.addEventListener(rtcpTimecodeHandler);
		
		setupAppInstanceRTCPEventHandler(this, rtcpHandler, track);
	}

	public void shutdown(RTPTrack track)
	{		
	}
	
	public long getAdjTimecode(RTPTrack track)
	{
		if (adjTimecode != -1 && rtcpHandler.isTimeSyncReady(track, adjTimecode))
			return rtcpHandler.convertTimeSyncTimecode(adjTimecode, track.getTimescale());
		
		return -1;
	}
}
