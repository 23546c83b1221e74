/*
 * Rebuilds MPEG video pictures from RTP payloads that carry the RFC 2250 video-specific header and
 * writes them to the track. Packets sharing one RTP timestamp collect in pendingPacket. A
 * different timestamp flushes the group: the codec configuration is extracted and written once,
 * then the picture is formatted and written at its RTCP-converted timecode. Each packet's header
 * flags set the frame type and locate its payload, which is kept only once RTCP time sync is
 * ready.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.IPacketFragment;
import com.lanteza.util.JSON;
import com.lanteza.util.PacketFragment;
import com.lanteza.util.RolloverLong;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.mpeg2.MPEG2CodecConfigInfo;
import com.lanteza.wms.media.mpeg2.MPEG2Utils;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.util.RTPUtils;

import java.io.File;
import java.io.RandomAccessFile;
import java.net.SocketAddress;
import java.util.Locale;

public class RTPDePacketizerRFC2250MPEG2 extends RTPDePacketizerVideoBase implements IRTPDePacketizer, IRTPTimecodeProvider
{	
	private RTPSequence rtpSequence = new RTPSequence();
	private RTPPacket pendingPacket = null;
	private boolean waitForFirstEnd = false;
	private long adjTimecode = -1;
	private RTCPEventHandlerGeneric timecodeHandler = new RTCPEventHandlerGeneric();
	private RolloverLong timestampRollover = new RolloverLong(32);
	/**
	 * Set until the first timestamp group is flushed; that group is discarded rather than written.
	 */
	private boolean firstPacket = true;
	/**
	 * Searched for in flushed groups until found, then reused to format every later picture.
	 */
	private byte[] codecConfig = null;
	/**
	 * Cleared once the configuration has been written to the track, so it is sent only once.
	 */
	private boolean codecConfigPending = true;
	
	private String dumpFilePath = Base64.lastIndexOf(142, "");
	/**
	 * When set, the payload bytes of every written picture are appended to dumpFilePath.
	 */
	private boolean dumpEnabled = false;
	
	public void init(RTPContext rtpContext, RTPDePacketizerItem rtpDePacketizerItem)
	{
		super.init(rtpContext, rtpDePacketizerItem);

		if (debugLog)
			WMSLoggerFactory.getLogger(null).debug(JSON.getChars("", 1003));
		
		// Deleting an earlier dump file means the appended output holds only this session's
		// pictures.
		if (dumpEnabled)
		{
			try 
			{
				File dumpFile = new File(dumpFilePath);
				if (dumpFile.exists())
				{
					dumpFile.delete();
				}
			}
			catch (Exception e) {}
		}		
	}

	public boolean canHandle(RTPTrack track)
	{
		if (track.isVideo())
		{
			String sampleType = track.getSampleType();
			if (sampleType != null && sampleType.toLowerCase(Locale.ENGLISH).startsWith(JSON.getChars("", 23)))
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
			WMSLoggerFactory.getLogger(null).debug(JSON.getChars("", 1891)+track.getTrackId()+""+len+JSON.getChars("", 4)+DebugUtils.formatBytesShort(byteBuffer, offset, bl)+"");
		}
		
		if (!checkRTCPSSRC(socketAddress, track, byteBuffer, offset, len))
			return;
	    
		rtcpHandler.handleRTCPPacket(socketAddress, track, byteBuffer, offset, len);		
	}

	/**
	 * The timecode stamped here later decides when the group ends.
	 */
	private final RTPPacket getOrCreatePacket(long timecode)
	{
		if (pendingPacket == null)
		{
			pendingPacket = new RTPPacket();
			pendingPacket.setType(9);
			pendingPacket.setCodec(11);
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
			WMSLoggerFactory.getLogger(null).debug(JSON.getChars("", 1485)+track.getTrackId()+""+len+JSON.getChars("", 4)+DebugUtils.formatBytesShort(buffer, offset, bl)+"");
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
		setVideoCodecId(track, 11);
		
		long newTimecode = timestampRollover.get();
		
		// A timestamp change ends the previous picture. Example: packets at 9000, 9000, 9000 then
		// 12000; the 12000 packet flushes the three-fragment group before it becomes the first
		// fragment of a new one.
		if (pendingPacket != null && pendingPacket.getTimecode() != newTimecode)
		{
			if (!firstPacket)
			{
				// Converted from the group's own timecode, not the new packet's.
				long adjTimecode = rtcpHandler.convertTimeSyncTimecode(pendingPacket.getTimecode(), timescale);

				if (codecConfig == null)
				{
					codecConfig = MPEG2Utils.extractCodecBytes(pendingPacket);
					if (codecConfig != null)
					{
						MPEG2CodecConfigInfo config = MPEG2Utils.decodeConfigBytes(codecConfig, 0, codecConfig.length);
						if (config != null)
							WMSLoggerFactory.getLogger(null).info(Base64.lastIndexOf(147, "")+config.toString());						
					}
				}
				
				// The configuration is written before the first picture and at the same timecode,
				// after the track's sent-metadata flag is reset.
				if (codecConfig != null && codecConfigPending)
				{
					track.setCodecConfig(codecConfig);
					track.getStream().resetSentMetadataFlag();
					RTPUtils.writeCodecConfig(track, 11, adjTimecode, codecConfig);
					codecConfigPending = false;
				}

				// formatPacket runs even without a configuration, but a picture is written only
				// once one exists and the group holds a frame.
				boolean containsFrame = MPEG2Utils.formatPacket(pendingPacket, codecConfig);
				
				if (codecConfig != null && containsFrame)
				{
					pendingPacket.write(track, adjTimecode);

					if (dumpEnabled)
					{
						try 
						{
							File dumpFile = new File(dumpFilePath);
							// The pointer is moved to the end so each picture is appended; any I/O
							// error is ignored.
							RandomAccessFile raf = new RandomAccessFile(dumpFile, JSON.getChars("", 1643));
							raf.seek(raf.length());
							for(IPacketFragment frag : pendingPacket.getFragments())
								raf.write(frag.getBuffer(), frag.getOffset(), frag.getLen());
							raf.close();
						}
						catch (Exception e) {}
					}
				}
			}
			firstPacket = false;
			// Cleared whether written or not, so the current packet starts a fresh group below.
			pendingPacket = null;
		}

		if (pendingPacket == null)
			pendingPacket = getOrCreatePacket(newTimecode);
		
		try
		{
			int ii = 0;
			
			ii = this.skipRTPExtensions(buffer, offset, len, 12);

			int offsetDiff = 0;

			// Bit 2 of byte 0 is read as the flag for an extension header after the 4-byte
			// video-specific header.
			byte mpeg2Flag1 = buffer[offset + ii + offsetDiff];
			boolean mpeg2S = ((mpeg2Flag1 >> 2) & 0x01) == 0x01;
			offsetDiff++;
			// skip the rest of the temporal reference
			offsetDiff++;

			// Each length check stops parsing when the header would run past the payload; the
			// packet then adds nothing.
			if ((ii+offsetDiff) < len)
			{
				byte mpeg2Flag2 = buffer[offset + ii + offsetDiff];
				boolean mpeg2A = ((mpeg2Flag2 >> 7) & 0x01) == 0x01;
				boolean mpeg2E = ((mpeg2Flag2 >> 6) & 0x01) == 0x01;
				boolean mpeg2T = ((mpeg2Flag2 >> 5) & 0x01) == 0x01;
				boolean mpeg2P = ((mpeg2Flag2 >> 4) & 0x01) == 0x01;
				boolean mpeg2C = ((mpeg2Flag2 >> 3) & 0x01) == 0x01;
				// picture coding type
				int mpeg2Ebits = (mpeg2Flag2 & 0x07);
				offsetDiff++;

				if ((ii+offsetDiff) < len)
				{
					byte mpeg2Flag3 = buffer[offset + ii + offsetDiff];
					boolean mpeg2F = ((mpeg2Flag3 >> 7) & 0x01) == 0x01;
					int mpeg2Ftemp = (mpeg2Flag3 >> 4) & 0x07;
					boolean mpeg2G = ((mpeg2Flag3 >> 3) & 0x01) == 0x01;
					int mpeg2Fbits = (mpeg2Flag3 & 0x07);
					offsetDiff++;
					
					if ((ii+offsetDiff) < len)
					{
						// optional MPEG-2 extension header
						if (mpeg2S)
						{
							boolean mpeg2X = (buffer[offset + ii + offsetDiff + 0] >> 6 & 0x01) == 0x01;
							boolean mpeg2Y = (buffer[offset + ii + offsetDiff + 3] >> 6 & 0x01) == 0x01;
							// Example: the extension alone skips 4 bytes, Y adds 4 more, and X
							// with a length byte of 3 read at the new position adds a further 12.
							offsetDiff += 4;
							// Returning here leaves the group without a fragment from this packet.
							if ((ii+offsetDiff) >= len)
								return;
	
							if (mpeg2Y)
							{
								offsetDiff += 4;
								if ((ii+offsetDiff) >= len)
									return;
							}

							if (mpeg2X)
							{
								offsetDiff += (buffer[offset + ii + offsetDiff] & 0xff) << 2;
								if ((ii+offsetDiff) >= len)
									return;
							}
						}

						if (pendingPacket != null)
						{
							int frameType = 2;
							// Picture coding type 1 gives frame type 1, types 3 and 4 give 3, any
							// other value, 2 included, leaves 2. Each packet of a group overwrites
							// the earlier one's value.
							if (mpeg2Ebits == 0x01)
								frameType = 1;
							else if (mpeg2Ebits == 0x03 || mpeg2Ebits == 0x04)
								frameType = 3;

							pendingPacket.setFrameType(frameType);
							
							// Without time sync the payload is not kept, so pictures start
							// collecting only once RTCP has arrived.
							boolean timeSyncReady = rtcpHandler.isTimeSyncReady(track, pendingPacket.getTimecode());
							
							if (!timeSyncReady)
							{
								if (!timeSyncReady)
									checkRTCPMissingWarning();
							}
							else
							{
								int dataLen = (len - (ii+offsetDiff));
								if (dataLen > 0)
									pendingPacket.addFragment(new PacketFragment(buffer, offset + ii + offsetDiff,dataLen));									
							}
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(JSON.getChars("", 139), e);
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
	
	/**
	 * Returns adjTimecode converted to the synchronized timebase when it is set and time sync
	 * accepts it, otherwise -1.
	 */
	public long getAdjTimecode(RTPTrack track)
	{
		if (adjTimecode != -1 && rtcpHandler.isTimeSyncReady(track, adjTimecode))
			return rtcpHandler.convertTimeSyncTimecode(adjTimecode, track.getTimescale());
		
		return -1;
	}
}
