/*
 * Holds one HTTP streamer definition: its name, description, property set, base class, application
 * context class, request filter, live stream packetizer and repeater names, and an idle frequency.
 * The constructor sets only the name and base class, leaving the other strings empty and the idle
 * frequency at 250. Everything else is set through plain setters. toString joins the fields with
 * label strings and then appends every property as key and value, with entries separated by
 * spaces.
 */
package com.lanteza.wms.httpstreamer.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.WMSProperties;

import java.util.Iterator;

public class HTTPStreamerItem
{
	private String name = null;
	private String description = "";
	
	/**
	 * HTTPStreamerApplicationContextBase.init reads this set when it builds its merged properties,
	 * so it must be filled before that call.
	 */
	private WMSProperties properties = new WMSProperties();
	private String baseClass = "";
	private String applicationContextClass = "";
	private String requestFilter = "";
	private String liveStreamPacketizer = "";
	private String liveStreamRepeater = ""; 
	private int idleFrequency = 250;
	
	public HTTPStreamerItem(String name, String baseClass)
	{
		this.name = name;
		this.baseClass = baseClass;
	}
	
	public String getName()
	{
		return this.name;
	}
	
	public void setName(String name)
	{
		this.name = name;
	}
	
	public String getDescription()
	{
		return this.description;
	}
	
	public void setDescription(String description)
	{
		this.description = description;
	}
	
	public WMSProperties getProperties()
	{
		return properties;
	}
	
	public void setProperties(WMSProperties properties)
	{
		// Replaces the property object reference; it does not merge with the properties already
		// held.
		this.properties = properties;
	}
	
	public String getBaseClass()
	{
		return this.baseClass;
	}
	
	public void setBaseClass(String baseClass)
	{
		this.baseClass = baseClass;
	}
	
	public String getRequestFilter()
	{
		return requestFilter;
	}

	public void setRequestFilter(String requestFilter)
	{
		this.requestFilter = requestFilter;
	}

	public String getLiveStreamPacketizer()
	{
		return liveStreamPacketizer;
	}
	
	public void setLiveStreamPacketizer(String liveStreamPacketizer)
	{
		this.liveStreamPacketizer = liveStreamPacketizer;
	}
	
	public String getLiveStreamRepeater()
	{
		return liveStreamRepeater;
	}
	
	public void setLiveStreamRepeater(String liveStreamRepeater)
	{
		this.liveStreamRepeater = liveStreamRepeater;
	}
	
	public int getIdleFrequency()
	{
		return idleFrequency;
	}
	
	public void setIdleFrequency(int idleFrequency)
	{
		this.idleFrequency = idleFrequency;
	}
	
	public String getApplicationContextClass()
	{
		return applicationContextClass;
	}
	
	public void setApplicationContextClass(String applicationContextClass)
	{
		this.applicationContextClass = applicationContextClass;
	}
	
	public String toString()
	{
		String str = "";
		str += JSON.getChars("", 29*31)+name;
		str += JSON.getChars("", -62-(-13))+description;
		str += Base64.lastIndexOf(914/138, "")+baseClass;
		str += Base64.lastIndexOf(975/144, "")+applicationContextClass;
		str += Base64.lastIndexOf(804/246, "")+idleFrequency;
		str += Base64.lastIndexOf(806/179, "")+requestFilter;
		str += JSON.getChars("", 39-40)+liveStreamPacketizer;
		str += Base64.lastIndexOf(93+96, "")+liveStreamRepeater;
		str += JSON.getChars("", 17*31);
		
		// properties
		String propStr = "";
    	// Each entry is written as key followed by value, and a space is placed before every entry
    	// except the first; an empty property set adds nothing between the surrounding labels.
    	Iterator<String> iter = properties.keySet().iterator();
    	while(iter.hasNext())
    	{
        	String key = (String)iter.next();

        	if (propStr.length() > 0)
        		propStr = propStr + " ";
        	
    		propStr += key+""+properties.get(key);
    	}
    	
    	str += propStr;
		str += JSON.getChars("", 88+13);
		return str;
	}
}
