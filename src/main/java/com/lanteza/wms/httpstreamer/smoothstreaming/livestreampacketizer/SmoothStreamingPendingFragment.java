package com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer;

import com.lanteza.wms.drm.playready.PlayReadySampleData;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerPendingFragment;

/*
 * The samples of one Smooth Streaming fragment being gathered (timecodes in 100ns units): the track's media info once
 * the header is set, the PlayReady sample data when the track is encrypted, and the summed sample durations.
 */
public class SmoothStreamingPendingFragment extends HTTPStreamerPendingFragment
{
	/**
	 * The media infos are null until the header is set.
	 */
	public SmoothStreamingMediaInfoAudio mediaInfoAudio = null;
	public SmoothStreamingMediaInfoVideo mediaInfoVideo = null;
	public PlayReadySampleData playReadySampleData = null;
	/**
	 * Sum of the sample durations added so far, in 100ns units.
	 */
	public long durationAccum = 0;
}
