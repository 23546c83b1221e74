/*
 * Describes one depacketizer entry: its name, description, base class, the created
 * IRTPDePacketizer instance and its properties. toString renders all of these, with the properties
 * written as space-separated key and value text.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.WMSProperties;

import java.util.Set;

public class RTPDePacketizerItem
{
	private String name = null;
	private String description = "";
	private String baseClass = null;
	/**
	 * Stays null until setInstance is called, and toString prints it as is.
	 */
	private IRTPDePacketizer instance = null;
	private WMSProperties properties = new WMSProperties();
	
	public RTPDePacketizerItem(String name, String baseClass)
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
	
	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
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
	
	public IRTPDePacketizer getInstance()
	{
		return instance;
	}
	
	public void setInstance(IRTPDePacketizer instance)
	{
		this.instance = instance;
	}
	
	public WMSProperties getProperties()
	{
		return properties;
	}
	
	public void setProperties(WMSProperties properties)
	{
		this.properties = properties;
	}
	
	@Override
	public String toString()
	{
		String ret = "";
		ret += Base64.lastIndexOf(4,"")+name;
		ret += JSON.getChars("", 118)+description;
		ret += Base64.lastIndexOf(867,"")+baseClass;
		ret += Base64.lastIndexOf(3,"")+instance;
		ret += Base64.lastIndexOf(8,"");

		String propText = "";
		// Iterates the property keys in the order the key set gives them, adding a space before
		// every key except the first.
		Set<String> keys = (Set<String>) properties.keySet();
		for(String key : keys)
		{
			if (propText.length() > 0)
				propText += " ";
			propText += key+""+properties.get(key);
		}
		
		
		ret += propText+Base64.lastIndexOf(665,"");
		return ret;
	}
}
