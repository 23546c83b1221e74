/*
 * Holds one packetizer definition: a name, description, implementation class name, repeater player
 * and receiver class names, a repeater flag and a property map, all settable. The string fields
 * other than name start empty. toString renders every field and each property for logging.
 */
package com.lanteza.wms.stream.livepacketizer;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.WMSProperties;

import java.util.Set;

public class LiveStreamPacketizerItem 
{
	private String name = null;
	private String description = ""; 
	/**
	 * getProperties returns this map itself, so callers change it directly;
	 * LiveStreamPacketizerBase.init copies it with putAll rather than keeping it.
	 */
	private WMSProperties properties = new WMSProperties();
	private String baseClass = "";
	private String liveRepeaterPlayerClass = "";
	private String liveRepeaterReceiverClass = "";
	private boolean repeater = false;
	
	public LiveStreamPacketizerItem(String name, String baseClass) 
	{
		this.name = name;
		this.baseClass = baseClass;
	}
	
	public String getName() 
	{
		return name;
	}

	public void setName(String name) 
	{
		this.name = name;
	}

	public String getDescription() 
	{
		return description;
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
		this.properties = properties;
	}

	public String getBaseClass() 
	{
		return baseClass;
	}

	public void setBaseClass(String baseClass) 
	{
		this.baseClass = baseClass;
	}

	public String getLiveRepeaterPlayerClass() 
	{
		return liveRepeaterPlayerClass;
	}

	public void setLiveRepeaterPlayerClass(String liveRepeaterPlayerClass) 
	{
		this.liveRepeaterPlayerClass = liveRepeaterPlayerClass;
	}

	public String getLiveRepeaterReceiverClass() 
	{
		return liveRepeaterReceiverClass;
	}

	public void setLiveRepeaterReceiverClass(String liveRepeaterReceiverClass) 
	{
		this.liveRepeaterReceiverClass = liveRepeaterReceiverClass;
	}

	public boolean isRepeater() 
	{
		return repeater;
	}

	public void setRepeater(boolean repeater) 
	{
		this.repeater = repeater;
	}
	
	/**
	 * Built by concatenation: a fixed label comes before each field, and each property is written
	 * as its key directly followed by its value, with pairs separated by single spaces in the
	 * map's key iteration order.
	 */
	public String toString()
	{
		String out = "" + Base64.lastIndexOf(40 - 34, "") + this.name; 	
		out += JSON.getChars("", 895 / 235) + this.description; 	
		out += JSON.getChars("", 1100 / 223) + this.baseClass; 	
		out += JSON.getChars("", 1709 / 247) + this.repeater;
		out += JSON.getChars("", 756 / 133) + this.liveRepeaterPlayerClass;
		out += JSON.getChars("", -1 - -35) + this.liveRepeaterReceiverClass;
		out += JSON.getChars("", 398 / 61); 	
		String props = "";
		// The unchecked cast assumes every property key is a String; any other key type causes a
		// ClassCastException during iteration.
		for(String key : (Set<String>)properties.keySet())
		{
			if (props.length() > 0)
				props += " ";
			props += key+""+properties.get(key);
		}
		out += props;
		out += Base64.lastIndexOf(683 / 155, ""); 	
		return out;
	}
}
