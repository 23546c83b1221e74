/*
 * Packs Speex audio from FLV-style AMF packets into RTP-sized blocks and builds the SDP
 * description for the track. handleAMFPacket first lets rtcpSender emit any RTCP data. It then
 * drops the one-byte FLV audio header and splits the remaining codec bytes into chunks of at most
 * maxPacketSize. Each chunk gets a 12-byte header slot at the front and filler up to a multiple of
 * four, is queued with addPendingBlock, and is written out by writePendingBlocks. getDescribeInfo
 * sets the timescale and channels fields and returns them with the SDP text and payload type.
 */
package com.lanteza.wms.rtp.packetizer;

import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.PacketFragment;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPDescribeInfo;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.stream.IMediaStream;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class RTPPacketizerSpeex extends RTPPacketizerAudioBase implements IRTPPacketizer
{
	/**
	 * Upper bound on codec bytes per block; with the 12 header bytes and the 4-byte rounding (1438
	 * becomes 1440), a block never exceeds 1452 bytes.
	 */
	protected int maxPacketSize = 1438;

	protected List<PacketFragment> pendingFragments = new ArrayList<PacketFragment>();
	protected int timescale = -1;
	protected int channels = -1;

	public RTPPacketizerSpeex()
	{
		// Dynamic RTP payload type, used both in the SDP text and in the packets passed to
		// writePendingBlocks.
		sdpTypeId=96;
	}
	
	@Override
	public int handleAMFPacket(OutputStream out, IMediaStream stream, RTPTrack rtpTrack, AMFPacket amfPacket, long offsetTC)
	{
		int bytesWritten = 0;
		bytesWritten += rtcpSender.sendRTCP(out, this, stream, rtpTrack, amfPacket, offsetTC);

		try
		{
			// A packet needs the FLV audio header byte plus at least one codec byte; shorter ones
			// return only the RTCP byte count.
			if (amfPacket.getSize() < 2)
				return bytesWritten;

			int srcByteOffset = 0;
			int srcCodecByteLength = 0;
			int destRTPPacketOffset = 0;
			int destByteLength = 0;
			int fillerLen = 0;
			
			int audioCodecId = FLVUtils.getAudioCodec(amfPacket.getFirstByte());

			// 11 is the FLV Speex codec id
			if (audioCodecId != 11)
				return bytesWritten;
			
            srcByteOffset = 1;
			byte[] srcPacketData = amfPacket.getData();	
			// Together with the size check this guarantees at least one codec byte, so the
			// do-while below never queues an empty block.
			srcCodecByteLength = amfPacket.getSize() - srcByteOffset;
		
			// The track's timescale, not the field set by getDescribeInfo, converts the
			// millisecond offsetTC into RTP units: 500 ms at 16000 gives 500*16000/1000 = 8000.
			int timescale = rtpTrack.getTimescale();

			int codecByteOffset = 0;
			
			//fragment packet
			do
			{
				// Each block starts with 12 bytes left empty for the RTP header.
				destRTPPacketOffset = 12;
				
				destByteLength = maxPacketSize;
				if (destByteLength > (srcCodecByteLength-codecByteOffset))
					destByteLength = (srcCodecByteLength-codecByteOffset);
				
				// Pads to a 4-byte boundary: a 1500-byte payload splits into 1438 and 62 bytes,
				// each needing 2 filler bytes, giving blocks of 1452 and 76 bytes.
				fillerLen = 0;
				if ((destByteLength%4) > 0)
					fillerLen = 4-(destByteLength%4);

				byte[] destData = new byte[destRTPPacketOffset + destByteLength + fillerLen];
				
				// Every fragment of one AMF packet carries the same timestamp.
				addPendingBlock(new PendingBlock(destData, destData.length, offsetTC*timescale/1000));
				
				// write srcCodecBytes data
				System.arraycopy(srcPacketData, srcByteOffset + codecByteOffset, destData, destRTPPacketOffset, destByteLength);
				destRTPPacketOffset += destByteLength;
				codecByteOffset += destByteLength;
				
				// add filler
				for(int i=0;i<fillerLen;i++)
				{
					if (i==0)
						destData[destRTPPacketOffset+i] = (byte)0x7F;
					else
						destData[destRTPPacketOffset+i] = (byte)0xFF;
				}
				
			}
			while(codecByteOffset < srcCodecByteLength);
			
			bytesWritten += writePendingBlocks(out,rtpTrack,sdpTypeId);

		}
		catch(Exception ex)
		{
			// Any failure is logged, and the bytes counted so far, including RTCP, are still
			// returned.
			WMSLoggerFactory.getLogger(RTPPacketizerSpeex.class).error(JSON.getChars("", 1425/220), ex);
		}
		return bytesWritten;
	}
	
	/**
	 * Writes nothing, since handleAMFPacket passes its blocks to writePendingBlocks on every call.
	 */
	@Override
	public int flushPackets(OutputStream out, IMediaStream stream, RTPTrack rtpTrack)
	{
		return 0;
	}
	
	@Override
	public RTPDescribeInfo getDescribeInfo(RTPTrack aTrack,IMediaStream stream,AMFPacket audiodsc,AMFPacket videodsc,int audioBitRate,int defaultTimescale)
	{
		StringBuffer bufSdp = new StringBuffer();
			
		// Defaults are mono and the caller's timescale; 16000 replaces a non-positive timescale
		// only when a decoder config packet is given.
		channels = 1;
		timescale = defaultTimescale;
		
		try
		{
			if (audiodsc != null)
			{
				byte[] flvHeader = audiodsc.getData();
				int index = audiodsc.getSize()-1;

				if (timescale <= 0)
					timescale = 16000;
				
				// The low bit of the first FLV audio byte is the sound-type flag; when it is set
				// the track is described as stereo.
				if ((flvHeader[0]&0x01) == 0x01)
					channels = 2;
			}

			// Builds the SDP text from the payload type, timescale and channel count.
			bufSdp.append(JSON.getChars("", 19*61) + sdpTypeId + JSON.getChars("", 39*51) + timescale + "" + channels + JSON.getChars("", 5*55));
		}
		catch(Exception ex)
		{
			// On failure the describe info is still returned, holding whatever SDP text was
			// appended, possibly none.
			WMSLoggerFactory.getLogger(RTPPacketizerSpeex.class).error(Base64.lastIndexOf(65 + 69, ""), ex);
		}
		
		RTPDescribeInfo describeInfo = new RTPDescribeInfo();
		describeInfo.setSDPStr(bufSdp.toString());
		describeInfo.setTimescale(timescale);
		describeInfo.setChannels(channels);
		describeInfo.setSDPTypeId(sdpTypeId);
		return describeInfo;
	}
	
}
