package com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer;

import com.lanteza.util.PacketFragment;

/*
 * The written head of a fragment: moof box and the mdat box header that the samples follow.
 */
public class SmoothStreamingFragmentHeader
{
	/**
	 * Null until the header is set.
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
