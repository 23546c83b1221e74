/*
 * Defines the contract for turning AMF media packets into RTP packets written to an output stream.
 * It covers byte and packet counters for RTCP, SDP description through getDescribeInfo, and
 * control of the RTP sequence number. In RTPPacketizerBase, init creates the RTCP sender that
 * handleAMFPacket uses, so init must be called first.
 */
package com.lanteza.wms.rtp.packetizer;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.rtp.model.RTPDescribeInfo;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.stream.IMediaStream;

import java.io.OutputStream;

public interface IRTPPacketizer
{
	/**
	 * 96 and 97 lie in the dynamic RTP payload range, so several codecs share a value and the
	 * actual mapping is carried in the SDP. 14 and 33 are fixed assignments.
	 */
	public static final int RTPTYPE_RFC3984H264 = 97;
	public static final int RTPTYPE_RFCXXXXH265 = 97;
	public static final int RTPTYPE_MPEG4AAC    = 96;
	public static final int RTPTYPE_MPEG4LATM   = 96;
	public static final int RTPTYPE_RFC2190H263 = 96;
	public static final int RTPTYPE_SPEEX 		= 96;
	public static final int RTPTYPE_MP3         = 14;
	public static final int RTPTYPE_MP2T		= 33;
	public static final String CRLF_STR = "\r\n";

	public int handleAMFPacket(OutputStream ostr,IMediaStream srcStream,RTPTrack destTrack,AMFPacket packet,long modTimecode);
	public int flushPackets(OutputStream ostr,IMediaStream srcStream,RTPTrack destTrack);
	public long getPacketCount();
	public long getByteCount();
	public long getRTCPOctetCount();
	public void extractStreamInfo(RTPTrack track,AMFPacket videoPacket,AMFPacket audioPacket);	
	public RTPDescribeInfo getDescribeInfo(RTPTrack track,IMediaStream srcStream,AMFPacket videoPacket,AMFPacket audioPacket,int tcIn, int tcOut);
	public boolean isRTPWrapped();
	public void setRTPWrapped(boolean isRTPWrapped);
	public int getSDPTypeId();
	public void setSDPTypeId(int sdpTypeId);
	public void resetSequence();
	public int getNextSequence();
	public void init(IApplicationInstance appInstance,RTPSession rtpSession);
	
}
