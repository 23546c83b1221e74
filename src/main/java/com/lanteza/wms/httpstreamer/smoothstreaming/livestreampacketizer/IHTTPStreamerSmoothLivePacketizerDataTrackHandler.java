package com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer;

import com.lanteza.wms.httpstreamer.smoothstreaming.model.SmoothStreamingDataTrack;

/*
 * Describes the live data track of the manifest and hands the packetizer the text of each data fragment.
 */
public interface IHTTPStreamerSmoothLivePacketizerDataTrackHandler
{
	/**
	 * The track described in the manifest.
	 */
	public SmoothStreamingDataTrack getTrackInfo();

	/**
	 * Text of the data fragment that starts at this timecode.
	 */
	public String getTrackData(long timecode);
}
