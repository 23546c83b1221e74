package com.lanteza.wms.httpstreamer.smoothstreaming.file;

import com.lanteza.util.PacketFragmentList;

/*
 * The bytes of one VOD fragment as read from the file, and whether every sample was read.
 */
public class SmoothStreamerFileFragmentList
{
	public PacketFragmentList fragmentList = null;
	/**
	 * This starts true. When it is false, the adapter answers with the configured incomplete-chunk
	 * status if that status is above 0, and sends the partial fragment otherwise.
	 */
	public boolean fillSuccessful = true;

	public SmoothStreamerFileFragmentList(PacketFragmentList fragmentList)
	{
		this.fragmentList = fragmentList;
	}
}
