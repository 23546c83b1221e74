package com.lanteza.wms.mediacaster;

import com.lanteza.wms.vhost.HostPortConfig;

/**
 * A vhost's settings for the connections its media casters open: the processor (I/O thread)
 * count of their socket connector and its socket options.
 */
public class MediaCasterSettings
{
	/**
	 * Defaults to the JVM's processor count, read once when the settings object is made.
	 */
	private int mediaCasterProcessorCount = Runtime.getRuntime().availableProcessors();
	private HostPortConfig mediaCasterHostPortConfig = new HostPortConfig();

	public int getMediaCasterProcessorCount()
	{
		return mediaCasterProcessorCount;
	}

	public void setMediaCasterProcessorCount(int mediaCasterProcessorCount)
	{
		this.mediaCasterProcessorCount = mediaCasterProcessorCount;
	}

	public HostPortConfig getMediaCasterHostPortConfig()
	{
		return mediaCasterHostPortConfig;
	}

	/**
	 * Replaces the config object; anyone holding the old one keeps the old one.
	 */
	public void setMediaCasterHostPortConfig(HostPortConfig mediaCasterHostPortConfig)
	{
		this.mediaCasterHostPortConfig = mediaCasterHostPortConfig;
	}
}
