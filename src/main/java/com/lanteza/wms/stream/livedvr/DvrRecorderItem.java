/*
 * Holds a recorder entry's name, description, base class name and properties, and renders them as
 * one string. The constructor sets only name and base class; description starts empty and
 * properties start as an empty WMSProperties.
 */
package com.lanteza.wms.stream.livedvr;

import com.lanteza.util.JSON;
import com.lanteza.wms.application.WMSProperties;

import java.util.Iterator;
import java.util.Set;

public class DvrRecorderItem
{
	private String name = null;
	private String description = "";
	private WMSProperties properties = new WMSProperties();
	private String baseClass = "";
	
	public DvrRecorderItem(String name, String baseClass)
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

	@Override
	public String toString()
	{
		// Each label is produced by JSON.getChars from an encoded string and a computed integer;
		// fields follow their labels, after an opening brace.
		String ret = (new StringBuilder("{")).append(JSON.getChars("C~{Xnob|kuc[gqx+", -22 - -61)).append(name).toString();
		ret += (new StringBuilder()).append(JSON.getChars("}::3\"0*41/(&t", 107 - 14)).append(description).toString();
		ret += (new StringBuilder()).append(JSON.getChars("7zxi~_q\177l3|", 105 - 50)).append(baseClass).toString();
		ret += (new StringBuilder()).append(JSON.getChars("$uthxlx\177eh}2k", 702 / 149)).toString();
		String propStr = "";
		String key;
		// The update clause appends key=value after each body pass, so a space goes only between
		// pairs; with no properties propStr stays empty, and pairs follow the key set's iteration
		// order.
		for(Iterator<String> iterator = ((Set<String>)properties.keySet()).iterator(); iterator.hasNext(); propStr = (new StringBuilder()).append(propStr).append(key).append("=").append(properties.get(key)).toString())
		{
			key = (String)iterator.next();
			if(propStr.length() > 0)
				propStr = (new StringBuilder()).append(propStr).append(" ").toString();
		}

		ret += (new StringBuilder()).append(propStr).append(JSON.getChars("~y", 400 / 109)).toString();
		return ret;
	}
}
