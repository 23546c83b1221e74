package com.lanteza.wms.httpstreamer.smoothstreaming.file;

/*
 * Where a VOD fragment starts: its timecode (100ns units) and first sample; endTimecode is set (>0) only where a
 * requested play span ends the fragment early.
 */
public class SmoothStreamerIndexBaseFrag
{
	public long timecode = 0;
	public long sample = 0;
	/**
	 * This starts at -1, so a test for > 0 tells a fragment cut short by the play span from one
	 * that runs to the next fragment.
	 */
	public long endTimecode = -1;

	public SmoothStreamerIndexBaseFrag(long timecode, long sample)
	{
		this.timecode = timecode;
		this.sample = sample;
	}
}
