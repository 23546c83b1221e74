package com.lanteza.wms.transcoder.model;

/**
 * The state of one destination's data (onMetaData, cue points) pass-through.
 */
public class TranscoderSessionDataEncode
{
	private String name = null;
	private Object lock = new Object();

	public TranscoderSessionDataEncode(String name)
	{
		this.name = name;
	}

	public String getName()
	{
		return name;
	}

	/**
	 * This is a per-destination lock, separate from the lock in TranscoderSessionData.
	 */
	public Object getLock()
	{
		return lock;
	}
}
