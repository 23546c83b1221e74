package com.lanteza.wms.stream.file;

/**
 * What a media reader may write in one pass: up to which timecode, in which chunk size, which
 * video frames (videoFilter bits: 1 key frames, 2 inter frames, 4 disposable inter frames;
 * 7 all, 0 none) and whether audio is dropped or skipped.
 */
public class PlaylistWriteControl
{
	public static final int VIDEOFILTER_ALL = 7;

	private long maxTC = 0;
	/**
	 * reset() leaves the chunk size as set; the 128 default holds only until setChunkSize() is
	 * called.
	 */
	private int chunkSize = 128;
	private int videoFilter = VIDEOFILTER_ALL;
	private boolean audioFilter = false;
	private boolean skipAudio = false;
	private boolean writeGeneratedKeyFrameSendSeekFrame = false;

	public void reset()
	{
		maxTC = 0;
		videoFilter = VIDEOFILTER_ALL;
		audioFilter = false;
		skipAudio = false;
		writeGeneratedKeyFrameSendSeekFrame = false;
	}

	/**
	 * @param firstByte first byte of an FLV video tag (frame type in the high nibble)
	 * @return true if the filter lets this frame through
	 */
	public boolean testVideoFrame(int firstByte)
	{
		// Only bits 4 and 5 are read, giving 0 to 3: 0x17 gives 1 and tests filter bit 1, 0x27
		// gives 2 and tests bit 2, 0x37 gives 3 and tests bit 4.
		int frameType = (firstByte & 0x30) >> 4;
		// A byte with bits 4 and 5 both clear, such as 0x47, passes whatever the filter is.
		if (frameType <= 0)
			return true;
		return (videoFilter & (1 << (frameType - 1))) != 0;
	}

	public long getMaxTC()
	{
		return maxTC;
	}

	public void setMaxTC(long maxTC)
	{
		this.maxTC = maxTC;
	}

	public int getChunkSize()
	{
		return chunkSize;
	}

	public void setChunkSize(int chunkSize)
	{
		this.chunkSize = chunkSize;
	}

	public int getVideoFilter()
	{
		return videoFilter;
	}

	public void setVideoFilter(int videoFilter)
	{
		this.videoFilter = videoFilter;
	}

	public boolean isAudioFilter()
	{
		return audioFilter;
	}

	public void setAudioFilter(boolean audioFilter)
	{
		this.audioFilter = audioFilter;
	}

	public boolean isSkipAudio()
	{
		return skipAudio;
	}

	public void setSkipAudio(boolean skipAudio)
	{
		this.skipAudio = skipAudio;
	}

	public boolean isWriteGeneratedKeyFrameSendSeekFrame()
	{
		return writeGeneratedKeyFrameSendSeekFrame;
	}

	public void setWriteGeneratedKeyFrameSendSeekFrame(boolean writeGeneratedKeyFrameSendSeekFrame)
	{
		this.writeGeneratedKeyFrameSendSeekFrame = writeGeneratedKeyFrameSendSeekFrame;
	}
}
