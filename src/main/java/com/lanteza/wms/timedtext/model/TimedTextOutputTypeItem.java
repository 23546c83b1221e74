/*
 * Describes a timed-text output type: a name, a type string and a base interface name, each
 * settable, plus string properties kept in one WMSProperties. The property methods and
 * getProperties all use that same object.
 */
package com.lanteza.wms.timedtext.model;

import com.lanteza.util.Base64;
import com.lanteza.wms.application.WMSProperties;

public class TimedTextOutputTypeItem
{
	private static final Class<TimedTextOutputTypeItem> ownClass = TimedTextOutputTypeItem.class;

	private String name = null;
	private String timedTextType = null;
	private String baseInterface = null;
	
	private WMSProperties properties = new WMSProperties();

	/**
	 * Arguments run name, type, base interface, and none is checked for null.
	 */
	public TimedTextOutputTypeItem(String name, String timedTextType, String baseInterface)
	{
		this.name = name;
		this.timedTextType = timedTextType;;
		this.baseInterface = baseInterface;
	}
	
	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}
	
	public String getTimedTextType()
	{
		return timedTextType;
	}

	public void setTimedTextType(String timedTextType)
	{
		this.timedTextType = timedTextType;
	}

	public String getBaseInterface()
	{
		return baseInterface;
	}

	public void setBaseInterface(String baseInterface)
	{
		this.baseInterface = baseInterface;
	}

	/**
	 * Writes land in the object getProperties returns, so changes made through either show in
	 * both.
	 */
	public void setProperty(String name, String value)
	{
		properties.setProperty(name, value);
	}

	public void clearProperty(String name)
	{
		properties.remove(name);
	}

	public String getProperty(String name)
	{
		return properties.getPropertyStr(name);
	}

	public WMSProperties getProperties()
	{
		return properties;
	}
	
	@Override
	public String toString()
	{
		// Formats name, type and base interface after a leading argument taken from a Base64
		// helper call.
		return String.format(Base64.lastIndexOf(30+91,""),Base64.lastIndexOf(100+40,""),name, timedTextType, baseInterface);
	}
		
}
