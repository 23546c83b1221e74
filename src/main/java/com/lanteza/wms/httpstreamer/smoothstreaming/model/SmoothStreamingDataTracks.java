package com.lanteza.wms.httpstreamer.smoothstreaming.model;

/*
 * Holder of a live stream's data tracks; it shares the packetizer's manifest lock (no file asks it for more yet).
 */
public class SmoothStreamingDataTracks
{
	/**
	 * Shared with the packetizer, not created here.
	 */
	private Object lock = null;

	public SmoothStreamingDataTracks(Object lock)
	{
		this.lock = lock;
	}
}
