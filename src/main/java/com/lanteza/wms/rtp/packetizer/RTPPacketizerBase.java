/*
 * Holds state shared by all packetizers. Subclasses queue complete RTP buffers as PendingBlocks,
 * then writePendingBlocks stamps each with a 12-byte header and sends it through the destination
 * track, updating sequence and the packet and byte counters. The counters are AtomicLong, while
 * the pending list and sequence are plain fields.
 */
package com.lanteza.wms.rtp.packetizer;

import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPTrack;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

public abstract class RTPPacketizerBase implements IRTPPacketizer
{
	public static final int RTPHEADERSIZE=12;
	public static final int UDPOVERHEAD=28;
	
	/**
	 * data reserves its first RTPHEADERSIZE bytes for the header, which is written at send time.
	 * len is the full byte count sent, header included.
	 */
	protected class PendingBlock
	{
		byte[] data = null;
		int len = 0;
		long timecode = 0;
		
		public PendingBlock(byte[] data,int len,long timecode)
		{
			this.data = data;
			this.len = len;
			this.timecode = timecode;
		}
	}

	protected List<PendingBlock> pendingBlocks = new ArrayList<PendingBlock>();
	protected long sequence = 0;
	protected IRTPPacketizerRTCPSender rtcpSender = null;
	protected AtomicLong packetCount = new AtomicLong();
	protected AtomicLong byteCount = new AtomicLong();
	protected boolean isRTPWrapped = false;

	protected String baseType = JSON.getChars("", 39 * 31);
	protected int sdpTypeId = 0;

	public RTPPacketizerBase()
	{}

	public void init(IApplicationInstance appInstance,RTPSession rtpSession)
	{
		this.rtcpSender = RTPPacketizerRTCPSenderFactory.getInstance(appInstance, rtpSession,this);
	}

	protected void addPendingBlock(PendingBlock block)
	{
		pendingBlocks.add(block);
	}
	
	/**
	 * Byte 0 holds version 2 with no padding, extension or CSRC, and byte 1 holds the marker bit
	 * plus the payload type. The sequence (passed as packetCount), timestamp and SSRC follow. A
	 * ptNum above 127 would overwrite the marker bit.
	 */
	protected void fillHeader(byte[] data,boolean marker,long packetCount,long timecode,long ssrc,int ptNum)
	{
		data[0] = (byte)(0x80);
		data[1] = (byte)((marker?0x80:0x00)+ptNum);
		BufferUtils.longToByteArray(packetCount, data, 2, 2);
		BufferUtils.longToByteArray(timecode, data, 4, 4);
		BufferUtils.longToByteArray(ssrc, data, 8, 4);
	}

	public long getPacketCount()
	{
		return packetCount.get();
	}

	public long getByteCount()
	{
		return byteCount.get();
	}
	
	public long getRTCPOctetCount()
	{
		// byteCount includes each 12-byte header; for example, 3 packets of 112 bytes give 336 -
		// 36 = 300 payload octets.
		long octetCount = byteCount.get()-(packetCount.get()*RTPHEADERSIZE);
		return octetCount;
	}
	
	protected int writePendingBlocks(OutputStream ostr,RTPTrack destTrack,int payloadID)
	{
		int bytesWritten = 0;
		int size = pendingBlocks.size();
		long ssrc = destTrack.getSSRC();
		if (size > 0)
		{
			for(int i=0;i<size;i++)
			{
				PendingBlock block = pendingBlocks.get(i);

				// The sequence is incremented before use, so after resetSequence the first packet
				// gets 1, which is the value getNextSequence reports. Only the last block of a
				// batch carries the marker bit.
				sequence++;
				
				fillHeader(block.data,i==size-1,sequence,block.timecode,ssrc,payloadID);

				destTrack.sendRTPMessage(ostr,block.data, 0, block.len);
				bytesWritten+=block.len;
				
				packetCount.incrementAndGet();
				byteCount.addAndGet(block.len);
			}
			pendingBlocks.clear();
		}
		
		return bytesWritten;
	}
	
	public boolean isRTPWrapped()
	{
		return isRTPWrapped;
	}

	public void setRTPWrapped(boolean isRTPWrapped)
	{
		this.isRTPWrapped = isRTPWrapped;
	}

	
	public void resetSequence()
	{
		this.sequence = 0;
	}
	
	public int getNextSequence()
	{
		// Masked to 16 bits, the width of the header field, so a sequence of 65535 gives 0.
		int nextSequence = (int)((sequence+1)&0xFFFF);
		return nextSequence;
	}

	public void extractStreamInfo(RTPTrack track,AMFPacket videoPacket,AMFPacket audioPacket)
	{
		
	}

	public int getSDPTypeId()
	{
		return sdpTypeId;
	}

	public void setSDPTypeId(int ptNum)
	{
		this.sdpTypeId = ptNum;
	}

	
}
