package com.lanteza.wms.rtp.depacketizer;

import java.util.List;

/**
 * H.264/H.265 parameter sets found in an RTP packet or in the SDP: VPS (H.265), SPS (first and all), PPSs.
 */
public class RTPPacketCodecConfigInfo
{
	public byte[] vps = null;
	public byte[] sps = null;
	public List<byte[]> psps = null;
	public List<byte[]> ppss = null;
}
