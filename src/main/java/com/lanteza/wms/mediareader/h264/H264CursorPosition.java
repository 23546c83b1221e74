package com.lanteza.wms.mediareader.h264;

/**
 * A saved place of an H264Cursor: each track's sample number and whether the track was set at its end.
 */
public class H264CursorPosition
{
	/**
	 * Defaults are 0 and false. getCurrentPosition writes -1 for a track the cursor lacks.
	 */
	public long videoSample = 0;
	public long audioSample = 0;
	public long dataSample = 0;
	public boolean videoAtEnd = false;
	public boolean audioAtEnd = false;
	public boolean dataAtEnd = false;

	public String toString()
	{
		return "{H264CursorPosition: video:" + videoSample + (videoAtEnd ? "(end)" : "") + " audio:" + audioSample + (audioAtEnd ? "(end)" : "") + " data:" + dataSample + (dataAtEnd ? "(end)" : "") + "}";
	}
}
