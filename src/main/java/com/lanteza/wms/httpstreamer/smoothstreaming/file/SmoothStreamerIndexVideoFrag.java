package com.lanteza.wms.httpstreamer.smoothstreaming.file;

/*
 * Start of a VOD video fragment (a key frame).
 */
public class SmoothStreamerIndexVideoFrag extends SmoothStreamerIndexBaseFrag
{
	/**
	 * This adds nothing to the base fragment. Only the type marks the fragment as video.
	 */
	public SmoothStreamerIndexVideoFrag(long timecode, long sample)
	{
		super(timecode, sample);
	}
}
