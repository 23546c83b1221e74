/*
 * Rebuilds MPEG-4 video frames from RTP and writes them to the track with RTCP-synchronized
 * timecodes. Packets sharing an RTP timestamp accumulate in pendingPacket, and a new timestamp
 * flushes the group. On a flush the codec configuration is resolved and written once, then
 * MPEG4Utils formats the group, which is written if it holds a frame. The whole payload after the
 * RTP header and extensions is kept, with no per-packet payload header parsed.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.PacketFragment;
import com.lanteza.util.RolloverLong;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.mpeg4.MPEG4CodecConfigInfo;
import com.lanteza.wms.media.mpeg4.MPEG4Utils;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.util.RTPUtils;

import java.net.SocketAddress;
import java.util.Locale;

public class RTPDePacketizerRFC3106MPEG4 extends RTPDePacketizerVideoBase implements IRTPDePacketizer, IRTPTimecodeProvider
{	
	private RTPSequence rtpSequence = new RTPSequence();
	private RTPPacket pendingPacket = null;
	private boolean waitForFirstEnd = false;
	private long adjTimecode = -1;
	private RTCPEventHandlerGeneric timecodeHandler = new RTCPEventHandlerGeneric();
	private RolloverLong timestampRollover = new RolloverLong(32);
	/**
	 * Set until the first timestamp group is flushed; that group is dropped unwritten.
	 */
	private boolean firstPacket = true;
	private byte[] codecConfig = null;
	/**
	 * Cleared after the configuration is first written, so it is sent to the track only once.
	 */
	private boolean codecConfigPending = true;
	
	public void init(RTPContext rtpContext, RTPDePacketizerItem rtpDePacketizerItem)
	{
		super.init(rtpContext, rtpDePacketizerItem);
		if (debugLog)
			WMSLoggerFactory.getLogger(null).debug(Base64.lastIndexOf(-5, ""));		
	}

	public boolean canHandle(RTPTrack track)
	{
		if (track.isVideo())
		{
			String sampleType = track.getSampleType();
			if (sampleType != null && sampleType.toLowerCase(Locale.ENGLISH).startsWith(JSON.getChars("", 5)))
				return true;
		}
		return false;
	}

	public void handleRTCPPacket(SocketAddress socketAddress, RTPTrack track, byte[] byteBuffer, int offset, int len)
	{
		super.handleRTCPPacket(socketAddress, track, byteBuffer, offset, len);

		if (debugLog)
		{
			int bl = Math.min(len,16);
			WMSLoggerFactory.getLogger(null).debug(JSON.getChars("", 155)+track.getTrackId()+""+len+Base64.lastIndexOf(713, "")+DebugUtils.formatBytesShort(byteBuffer, offset, bl)+"");
		}
		
		// RTCP from an unexpected SSRC is ignored so it cannot disturb time sync.
		if (!checkRTCPSSRC(socketAddress, track, byteBuffer, offset, len))
			return;
		
		rtcpHandler.handleRTCPPacket(socketAddress, track, byteBuffer, offset, len);
	}

	private final RTPPacket getOrCreatePacket(long timecode)
	{
		if (pendingPacket == null)
		{
			pendingPacket = new RTPPacket();
			pendingPacket.setType(9);
			pendingPacket.setCodec(10);
			pendingPacket.setFrameType(2);			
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
			WMSLoggerFactory.getLogger(null).debug(Base64.lastIndexOf(54, "")+track.getTrackId()+""+len+JSON.getChars("", 97)+DebugUtils.formatBytesShort(buffer, offset, bl)+"");
		}

		receiverReportHandler.handleRTPPacket(address, track, buffer, offset, len);

		if (!checkRTPSSRC(address, track, buffer, offset, len))
			return;
		
		len = removeRTPPadding(buffer, offset, len);
		
	    // track RTP sequence numbers
		rtpSequence.handleRTPPacket(track, buffer, offset, len);

		long timestamp = BufferUtils.byteArrayToLong(buffer, offset + 4, 4);
		timestampRollover.set(timestamp);

		int timescale = track.getTimescale();
		
		setVideoCodecId(track, 10);
		
		long newTimecode = timestampRollover.get();
		
		// Example: packets stamped 3000, 3000 then 6000; the 6000 packet flushes the two-fragment
		// group at 3000 before starting its own.
		if (pendingPacket != null && pendingPacket.getTimecode() != newTimecode)
		{
			if (!firstPacket)
			{
				long adjTimecode = rtcpHandler.convertTimeSyncTimecode(pendingPacket.getTimecode(), timescale);

				if (codecConfig == null)
				{
					
					// The track's config bytes are used when present; only otherwise is the
					// flushed group's payload searched. Once found, the result is kept for all
					// later groups.
					if (codecConfig == null)
					    codecConfig = track.getConfigBytes();	
					
					if (codecConfig == null)
			        	codecConfig = MPEG4Utils.extractCodecBytes(pendingPacket);

					if (codecConfig != null)
					{
						MPEG4CodecConfigInfo config = MPEG4Utils.decodeConfigBytes(codecConfig, 0, codecConfig.length);
						if (config != null)
							WMSLoggerFactory.getLogger(null).info(Base64.lastIndexOf(3, "")+config.toString());	
					}
				}
				
				// Written before the first frame at the same timecode, after the sent-metadata
				// flag is reset.
				if (codecConfig != null && codecConfigPending)
				{
					track.setCodecConfig(codecConfig);
					track.getStream().resetSentMetadataFlag();
					RTPUtils.writeCodecConfig(track, 10, adjTimecode, codecConfig);
					codecConfigPending = false;
				}
				
				// The configuration may still be null here; the group is written only once it
				// exists and a frame was found.
				boolean containsFrame = MPEG4Utils.formatPacket(pendingPacket, codecConfig);

				if (codecConfig != null && containsFrame)
				{
					pendingPacket.write(track, adjTimecode);
				}				
			}
			
			// Cleared whether written or not, so the current packet starts a fresh group below.
			firstPacket = false;
			pendingPacket = null;
		}

		if (pendingPacket == null)
			pendingPacket = getOrCreatePacket(newTimecode);
		
		try
		{
			int offsetDiff = 0;
			// The payload starts after the 12-byte RTP fixed header and any header extension.
			offsetDiff = this.skipRTPExtensions(buffer, offset, len, 12);			
			
			if (pendingPacket != null)
			{
				// Fragments join the group only once time sync is ready; until then a missing-RTCP
				// warning may be logged.
				boolean timeSyncReady = rtcpHandler.isTimeSyncReady(track, pendingPacket.getTimecode());
				
				if (!timeSyncReady)
				{
					if (!timeSyncReady)
						checkRTCPMissingWarning();
				}
				else
				{
					// A packet with no bytes after the headers adds no fragment.
					int dataLen = (len - (offsetDiff));
					if (dataLen > 0)
						pendingPacket.addFragment(new PacketFragment(buffer, offset + offsetDiff,dataLen));									
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(JSON.getChars("", 2867), e);
		}
	}

	public void startup(RTPTrack track)
	{
		waitForFirstEnd = track.isWaitForFirstEnd();
		timecodeHandler.setTimecodeProvider(this);		
		rtcpHandler.addEventListener(timecodeHandler);
		
		setupAppInstanceRTCPEventHandler(this, rtcpHandler, track);
	}

	public void shutdown(RTPTrack track)
	{		
	}
	
	public long getAdjTimecode(RTPTrack track)
	{
		// Returns adjTimecode in the synchronized timebase when it is set and time sync accepts
		// it, otherwise -1.
		if (adjTimecode != -1 && rtcpHandler.isTimeSyncReady(track, adjTimecode))
			return rtcpHandler.convertTimeSyncTimecode(adjTimecode, track.getTimescale());
		
		return -1;
	}
}
