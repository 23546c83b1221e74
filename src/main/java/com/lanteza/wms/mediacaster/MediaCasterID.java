package com.lanteza.wms.mediacaster;

/**
 * Hands out the ids of a vhost's media casters, counting up from a start value.
 */
public class MediaCasterID
{
	private int mediaCasterID = 0;

	public MediaCasterID(int start)
	{
		this.mediaCasterID = start;
	}

	/**
	 * Uses pre-increment, so the first id handed out is start + 1, for example 1 when starting
	 * from 0. Not synchronized.
	 */
	public int incMediaCasterID()
	{
		return ++mediaCasterID;
	}

	public int getMediaCasterID()
	{
		return mediaCasterID;
	}
}
