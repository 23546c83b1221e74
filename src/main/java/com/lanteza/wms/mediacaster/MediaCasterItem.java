/*
 * Holds one configured media caster definition: name, stream type, base class name, description,
 * two timeouts (2000 each by default) and properties, which MediaCaster.init copies. Static
 * helpers build and parse stream id strings, and toString renders every field and property.
 */
package com.lanteza.wms.mediacaster;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.WMSProperties;

import java.util.Set;

public class MediaCasterItem
{
	private String name = null;
	private String description = "";
	private String streamType = null;
	private WMSProperties properties = new WMSProperties();
	
	private int connectionTimeout = 2000;
	private int keepAliveTime     = 2000;

	private String baseClass = "";

	public MediaCasterItem(String name, String streamType, String baseClass)
	{
		this.name = name;
		this.streamType = streamType;
		this.baseClass = baseClass;
	}
	
	public String getStreamType()
	{
		return streamType;
	}

	public void setStreamType(String streamType)
	{
		this.streamType = streamType;
	}
	
	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}
	
	/**
	 * Writes into the same properties object that getProperties returns, so changes are seen by
	 * any caster initialised afterwards.
	 */
	public void setProperty(String key, String value)
	{
		properties.setProperty(key, value);
	}

	public void clearProperty(String key)
	{
		properties.remove(key);
	}
	
	public String getProperty(String key)
	{
		return properties.getPropertyStr(key);
	}

	public WMSProperties getProperties()
	{
		return properties;
	}

	public String getDescription()
	{
		return description;
	}

	public void setDescription(String description)
	{
		this.description = description;
	}

	public String getBaseClass()
	{
		return baseClass;
	}

	public void setBaseClass(String baseClass)
	{
		this.baseClass = baseClass;
	}
	
	public int getConnectionTimeout()
	{
		return connectionTimeout;
	}

	public void setConnectionTimeout(int connectionTimeout)
	{
		this.connectionTimeout = connectionTimeout;
	}

	public int getKeepAliveTime()
	{
		return keepAliveTime;
	}

	public void setKeepAliveTime(int keepAliveTime)
	{
		this.keepAliveTime = keepAliveTime;
	}

	/**
	 * When both name and address are null, the id is just streamId. Otherwise the three are
	 * concatenated, with a null part rendered as "null". For example, name "rtp", address "h" and
	 * streamId "s" give "rtphs".
	 */
	public static String getIdString(String streamId, String mediaCasterName, String address)
	{
		String ret = null;
    	if (mediaCasterName == null && address == null)
    	{
    		ret = streamId;
     	}
    	else
    	{
    		ret = ""+mediaCasterName+""+address+""+streamId;
    	}
    	return ret;
	}
	
	/**
	 * id must not be null. When the part between index 1 and p splits into two or more pieces, the
	 * first two become the packetizer and repeater; otherwise those fields stay at their defaults.
	 */
	public static MediaCasterStreamId parseIdString(String id)
	{
		MediaCasterStreamId ret = new MediaCasterStreamId();
		
		if (id.startsWith(""))
		{
			int p=id.indexOf("");
			ret.name = id.substring(p+1);
			
			String[] m=id.substring(1,p).split(Base64.lastIndexOf(198 / 41, ""));
			if (m.length>=2)
			{
				ret.liveStreamPacketizer = m[0];
				ret.liveStreamRepeater = m[1];
			}
		}
		else
		{
			ret.name = id;
		}
    	return ret;
	}
		
	/**
	 * Returns the name unchanged.
	 */
	public String idStringToName(String streamName)
	{
		return streamName;
	}
	
	public String toString()
	{
		String ret = "";
		
		ret+=JSON.getChars("", 348 / 70);
		ret+=name;
		ret+=Base64.lastIndexOf(-47 - 37, "");
		ret+=description;
		ret+=Base64.lastIndexOf(304 / 66, "");
		ret+=baseClass;
		ret+=Base64.lastIndexOf(612 / 94, "");
		ret+=streamType;
		ret+=Base64.lastIndexOf(318 / 103, "");
		ret+=connectionTimeout;
		ret+=Base64.lastIndexOf(-47 - 57, "");
		ret+=keepAliveTime;
		ret+=Base64.lastIndexOf(45 + 80, "");
		
		String s="";
		// Entries are joined with single spaces, in the order the key set iterates.
		for(String key: (Set<String>)properties.keySet())
		{
			if (s.length()>0)
				s+=" ";
			s+=(""+key+""+properties.get(key));
		}
		
		ret+=s;
		ret+=Base64.lastIndexOf(33 - 18, "");
		
		return ret;
	}
}
