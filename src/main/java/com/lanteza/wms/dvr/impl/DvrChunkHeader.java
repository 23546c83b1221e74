package com.lanteza.wms.dvr.impl;

import com.lanteza.util.PacketFragment;

/**
 * The header bytes of a DVR chunk (moof atoms and the mdat header) that the chunk's samples follow.
 */
public class DvrChunkHeader
{
	/**
	 * DvrPacketConverter sets this to a fragment spanning the whole header array, starting at
	 * offset 0.
	 */
	private PacketFragment headerData = null;

	public PacketFragment getHeaderData()
	{
		return headerData;
	}

	public void setHeaderData(PacketFragment headerData)
	{
		this.headerData = headerData;
	}
}
