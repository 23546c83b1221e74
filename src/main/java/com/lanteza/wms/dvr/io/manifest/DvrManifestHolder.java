/*
 * Holds a stored stream's main manifest: the version given at construction and a property map. The
 * typed setters box primitive values into the map. The typed getters read them back, giving the
 * caller's default when the value is absent.
 */
package com.lanteza.wms.dvr.io.manifest;

import com.lanteza.wms.application.WMSProperties;

/**
 * The main manifest of a stored DVR stream: its version and the properties read from it.
 */
public class DvrManifestHolder
{
	private String version = null;
	/**
	 * The map is created with the holder, so getProperties and the typed accessors never meet a
	 * null map.
	 */
	private WMSProperties properties = new WMSProperties();

	public DvrManifestHolder(String version)
	{
		this.version = version;
	}

	public String getVersion()
	{
		return this.version;
	}

	public WMSProperties getProperties()
	{
		return this.properties;
	}

	/**
	 * Storing boxed Boolean, Integer and Long values keeps each property's type, which the
	 * matching typed getter then reads back.
	 */
	public void setProperty(String name, boolean value)
	{
		this.properties.setProperty(name, Boolean.valueOf(value));
	}

	public void setProperty(String name, int value)
	{
		this.properties.setProperty(name, Integer.valueOf(value));
	}

	public void setProperty(String name, long value)
	{
		this.properties.setProperty(name, Long.valueOf(value));
	}

	public boolean getPropertyBoolean(String name, boolean defaultValue)
	{
		return this.properties.getPropertyBoolean(name, defaultValue);
	}

	public int getPropertyInt(String name, int defaultValue)
	{
		return this.properties.getPropertyInt(name, defaultValue);
	}

	public long getPropertyLong(String name, long defaultValue)
	{
		return this.properties.getPropertyLong(name, defaultValue);
	}

	@Override
	public String toString()
	{
		// The properties map is printed as well, which helps when tracing a manifest read from
		// storage.
		return "DvrManifestHolder{version:"+this.version+", properties:"+this.properties+"}";
	}
}
