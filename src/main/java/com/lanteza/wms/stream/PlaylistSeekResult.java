package com.lanteza.wms.stream;

/**
 * What a media reader's seek found: the timecode asked for, the timecode it landed on (and that
 * of the video key frame), and the reader positions to start reading from.
 */
public class PlaylistSeekResult
{
	private long searchTimecode = 0;
	private long resultTimecode = 0;
	/**
	 * -1 means no video key frame timecode has been set.
	 */
	private long resultVideoTimecode = -1;
	private IMediaReaderStreamPosition streamPos = null;
	/**
	 * Stays null unless setVideoStreamPos is called, because setResults does not touch it.
	 */
	private IMediaReaderStreamPosition videoStreamPos = null;

	public PlaylistSeekResult(long searchTimecode)
	{
		this.searchTimecode = searchTimecode;
		// The result starts equal to the timecode asked for, so a seek that sets nothing reports
		// landing where asked.
		this.resultTimecode = searchTimecode;
	}

	/**
	 * Sets the position to read on from and the timecode the seek landed on, as the readers hand
	 * them over; the packet type and reader mode that follow are not kept.
	 */
	public void setResults(IMediaReaderStreamPosition streamPos, long resultTimecode, int packetType, int mode)
	{
		this.streamPos = streamPos;
		this.resultTimecode = resultTimecode;
	}

	public long getSearchTimecode()
	{
		return searchTimecode;
	}

	public void setSearchTimecode(long searchTimecode)
	{
		this.searchTimecode = searchTimecode;
	}

	public long getResultTimecode()
	{
		return resultTimecode;
	}

	public void setResultTimecode(long resultTimecode)
	{
		// Changes only the landed timecode, not the stream position.
		this.resultTimecode = resultTimecode;
	}

	public long getResultVideoTimecode()
	{
		return resultVideoTimecode;
	}

	public void setResultVideoTimecode(long resultVideoTimecode)
	{
		this.resultVideoTimecode = resultVideoTimecode;
	}

	public IMediaReaderStreamPosition getStreamPos()
	{
		return streamPos;
	}

	public void setStreamPos(IMediaReaderStreamPosition streamPos)
	{
		this.streamPos = streamPos;
	}

	public IMediaReaderStreamPosition getVideoStreamPos()
	{
		return videoStreamPos;
	}

	public void setVideoStreamPos(IMediaReaderStreamPosition videoStreamPos)
	{
		this.videoStreamPos = videoStreamPos;
	}
}
