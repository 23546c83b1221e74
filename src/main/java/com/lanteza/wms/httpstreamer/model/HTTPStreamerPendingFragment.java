package com.lanteza.wms.httpstreamer.model;

import com.lanteza.wms.media.mp4.fragment.IMP4MediaPacket;

import java.util.ArrayList;
import java.util.List;

/*
 * The samples of one track gathered for the next fragment (its id, where the packetizer numbers them): their byte count, first timecode (-1 until the first
 * sample) and duration, in the track's timescale.
 */
public class HTTPStreamerPendingFragment
{
	/**
	 * Public fields with no locking: whoever adds frames has to update size, startTime and
	 * duration to match.
	 */
	public List<IMP4MediaPacket> frames = new ArrayList<IMP4MediaPacket>();
	public int size = 0;
	public long startTime = -1;
	public long duration = 0;
	public long fragmentId = 0;
}
