package com.lanteza.wms.mediacaster;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;

public class MediaCasterStreamId
{
	String name = null;
    String liveStreamPacketizer = null;
    String liveStreamRepeater = null;
    
	/**
	 * @return the name
	 */
	public String getName()
	{
		return name;
	}
	
	/**
	 * @param name the name to set
	 */
	public void setName(String name)
	{
		this.name = name;
	}
	
	/**
	 * @return the liveStreamPacketizer
	 */
	public String getLiveStreamPacketizer()
	{
		return liveStreamPacketizer;
	}
	
	/**
	 * @param liveStreamPacketizer the liveStreamPacketizer to set
	 */
	public void setLiveStreamPacketizer(String liveStreamPacketizer)
	{
		this.liveStreamPacketizer = liveStreamPacketizer;
	}
	
	/**
	 * @return the liveStreamRepeater
	 */
	public String getLiveStreamRepeater()
	{
		return liveStreamRepeater;
	}
	
	/**
	 * @param liveStreamRepeater the liveStreamRepeater to set
	 */
	public void setLiveStreamRepeater(String liveStreamRepeater)
	{
		this.liveStreamRepeater = liveStreamRepeater;
	}

	@Override
	public String toString()
	{
		return Base64.lastIndexOf(26 - 47, "") + name + Base64.lastIndexOf(10 - -29, "") + liveStreamPacketizer + JSON.getChars("", 39 * 31) + liveStreamRepeater + "";
	}
    
}
