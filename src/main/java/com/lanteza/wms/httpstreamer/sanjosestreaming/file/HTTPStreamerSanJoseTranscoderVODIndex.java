package com.lanteza.wms.httpstreamer.sanjosestreaming.file;

import com.lanteza.wms.httpstreamer.model.IHTTPStreamerTranscoderVODIndex;

/*
 * The largest frame size among a session's VOD transcoder renditions (for the manifest).
 */
public class HTTPStreamerSanJoseTranscoderVODIndex implements IHTTPStreamerTranscoderVODIndex
{
	/**
	 * Both start at 0, so an index with no renditions reports a 0 by 0 frame.
	 */
	public int maxWidth = 0;
	public int maxHeight = 0;
}
