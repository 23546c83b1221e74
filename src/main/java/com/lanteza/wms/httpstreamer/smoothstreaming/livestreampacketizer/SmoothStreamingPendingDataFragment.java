package com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer;

/*
 * One fragment of the live data track: its start and duration (100ns units) and the text it carries.
 */
public class SmoothStreamingPendingDataFragment
{
	/**
	 * -1 until the fragment's start is known.
	 */
	public long startTime = -1;
	public long duration = 0;
	public String dataPayload = null;
}
