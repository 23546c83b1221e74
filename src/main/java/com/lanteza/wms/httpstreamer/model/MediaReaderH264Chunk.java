package com.lanteza.wms.httpstreamer.model;

import java.util.ArrayList;
import java.util.List;

/**
 * A span of an MP4 file to read for one HTTP streaming chunk (the request fields), and the packets read (the result).
 * sampleVideoStop: last video sample (exclusive), -1 to the end of the track, -2 to timecodeStart+timecodeDuration.
 */
public class MediaReaderH264Chunk
{
	public long timecodeStart = 0;
	public long timecodeDuration = 0;
	public long startTimecode = 0;
	public long endTimecode = 0;
	public long lastTimecode = 0;
	public long sampleVideoStart = -1;
	public long sampleVideoStop = -1;
	public long startSample = -1;
	public long endSample = -1;
	public boolean includeVideo = true;
	public boolean includeAudio = true;
	public boolean includeData = false;
	/**
	 * Video only: fillChunk skips non-key samples.
	 */
	public boolean keyFrameOnly = false;
	public long chunkDurationTarget = 0;
	public int bitrate = 0;
	/**
	 * Cleared when a sample read fails or throws. packets then holds only what was read before.
	 */
	public boolean successful = true;
	public List<MediaReaderH264Packet> packets = new ArrayList<MediaReaderH264Packet>();
}
