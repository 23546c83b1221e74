package com.lanteza.wms.httpstreamer.smoothstreaming.file;

import com.lanteza.wms.httpstreamer.model.IHTTPStreamerTranscoderVODIndex;

/*
 * The renditions of a transcoded VOD session as the manifest lists them: the audio bitrate and the largest frame.
 */
public class HTTPStreamerSmoothStreamerTranscoderVODIndex implements IHTTPStreamerTranscoderVODIndex
{
	/**
	 * All three values start at zero. A zero maxWidth or maxHeight means no frame size has been
	 * recorded.
	 */
	public int audioBitrate = 0;
	public int maxWidth = 0;
	public int maxHeight = 0;
}
