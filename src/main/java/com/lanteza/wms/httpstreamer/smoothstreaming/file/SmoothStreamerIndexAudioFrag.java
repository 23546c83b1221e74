package com.lanteza.wms.httpstreamer.smoothstreaming.file;

/*
 * Start of a VOD audio fragment.
 */
public class SmoothStreamerIndexAudioFrag extends SmoothStreamerIndexBaseFrag
{
	/**
	 * This adds nothing to the base fragment. Only the type marks the fragment as audio.
	 */
	public SmoothStreamerIndexAudioFrag(long timecode, long sample)
	{
		super(timecode, sample);
	}
}
