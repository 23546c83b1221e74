/*
 * Splits FLV video packets with codec id 9 into RTP payload blocks of at most maxPacketSize bytes
 * each, counting a 2-byte payload header. It writes them through writePendingBlocks in the same
 * call, so flushPackets returns zero. getDescribeInfo describes the stream in SDP, using a 90000
 * clock when the caller gives none.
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

public class RTPPacketizerRFC2190H263 extends RTPPacketizerVideoBase implements IRTPPacketizer {

	/**
	 * Upper bound on payload header plus data per packet; the 12 leading bytes of each block come
	 * on top of it.
	 */
	protected int maxPacketSize = 1438;
	protected List<PacketFragment> pendingFragments = new ArrayList<PacketFragment>();
	protected boolean isBalanced = true;

	public RTPPacketizerRFC2190H263()
	{
		sdpTypeId = 96;
	}

    @Override
	public int handleAMFPacket(OutputStream out, IMediaStream stream, RTPTrack track, AMFPacket amfPacket, long baseTS)
	{
		int writeCount = 0;
		writeCount += rtcpSender.sendRTCP(out, this, stream, track, amfPacket, baseTS);
		
		try
		{
			if (amfPacket.getSize() >= 2)
			{
				int frameTypeInfo = amfPacket.getFirstByte();
				amfPacket.getSecondByte();
				
				if (FLVUtils.getVideoCodec(frameTypeInfo) == 9)
				{
					// The first three bytes of the packet are not sent.
					int headerskip = 3;
					byte[] rawdata = amfPacket.getData();
					int dataSize = amfPacket.getSize() - headerskip;

					int timescale = track.getTimescale();
					int rtpHeaderSize = 2;
					
					int dataRead = 0;
					// With 3000 bytes of data, each packet carries up to 1436, giving fragments of
					// 1436, 1436 and 128 bytes. As a do-while loop, it emits one block even when
					// the frame has no data after the header.
					do
					{
						int dataSend = maxPacketSize-rtpHeaderSize;
						if (dataSend > (dataSize-dataRead))
							dataSend = dataSize-dataRead;

						int blockSize = 12+rtpHeaderSize+dataSend;
						byte[] blockBuf = new byte[blockSize];
						// All fragments of a frame share one timestamp: baseTS in ms scaled to the
						// track timescale with truncating integer division, so 1000 ms at 90000
						// gives 90000.
						PendingBlock pendingBlock = new PendingBlock(blockBuf, blockSize, (baseTS*timescale)/1000);
						this.addPendingBlock(pendingBlock);

						// first payload header byte: 4 on the first fragment, 0 on the rest
						if (dataRead == 0)
							blockBuf[12] = 4;
						else
							blockBuf[12] = 0;

						// The second payload header byte is left at zero.
						System.arraycopy(rawdata, headerskip+dataRead, blockBuf, 12+rtpHeaderSize, dataSend);
						
						dataRead += dataSend;
						
					} while (dataRead < dataSize);
					
					writeCount += writePendingBlocks(out, track, sdpTypeId);
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPPacketizerRFC2190H263.class).error(JSON.getChars("", 51 + 48), e);
		}

		return writeCount;
	}
	
    @Override
	public int flushPackets(OutputStream out, IMediaStream stream, RTPTrack track)
	{
		return 0;
	}
	
    @Override
	public RTPDescribeInfo getDescribeInfo(RTPTrack videoTrack, IMediaStream stream, AMFPacket videoPacket, AMFPacket videoCodecConfigPacket,
			int audioTimescale, int timescale) {
		StringBuffer sdpBuffer = new StringBuffer();

		// Falls back to a 90000 clock when the caller gives a non-positive timescale.
		if (timescale <= 0)
			timescale = 90000;
		
		try 
		{
			sdpBuffer.append(JSON.getChars("", 63 * 15)+sdpTypeId+JSON.getChars("", 787 / 222)+timescale+Base64.lastIndexOf(70 + 76, ""));
		} 
		catch (Exception e) 
		{
			WMSLoggerFactory.getLogger(RTPPacketizerRFC2190H263.class).error(Base64.lastIndexOf(60 - -2, ""), e);
		}

		RTPDescribeInfo describeInfo = new RTPDescribeInfo();
		describeInfo.setSDPStr(sdpBuffer.toString());
		describeInfo.setTimescale(timescale);
		describeInfo.setSDPTypeId(sdpTypeId);

		return describeInfo;
	}
	
}
