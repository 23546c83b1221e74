package com.lanteza.wms.rtp.model;

/**
 * Builds the onMetaData packet of an incoming RTP stream.
 */
public interface IRTPMetadataProvider
{
	/**
	 * A null result means RTPStream sends no metadata packet.
	 */
	public byte[] getMetadataPacket(RTPStream rtpStream);
}
