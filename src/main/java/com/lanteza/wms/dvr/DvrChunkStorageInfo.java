package com.lanteza.wms.dvr;

/**
 * What storeChunks did with a chunk group: its chunk index (-1 when nothing was stored) and the DVR,
 * packet and UTC start times of the video, audio and data chunks.
 */
public class DvrChunkStorageInfo
{
	/**
	 * -1 means nothing stored; isStored tests index >= 0, so chunk 0 counts as stored.
	 */
	public long index = -1;

	/**
	 * Every time stays -1 unless the caller sets it.
	 */
	public long vDvrStartTime = -1;
	public long vPacketTime = -1;
	public long vUtcTime = -1;

	public long aDvrStartTime = -1;
	public long aPacketTime = -1;
	public long aUtcTime = -1;

	public long dDvrStartTime = -1;
	public long dPacketTime = -1;
	public long dUtcTime = -1;

	public DvrChunkStorageInfo()
	{
	}

	public DvrChunkStorageInfo(long index)
	{
		this.index = index;
	}

	public boolean isStored()
	{
		return this.index >= 0;
	}

	@Override
	public String toString()
	{
		return "DvrChunkStorageInfo{index:"+index+", v:"+vDvrStartTime+"/"+vPacketTime+"/"+vUtcTime+", a:"+aDvrStartTime+"/"+aPacketTime+"/"+aUtcTime+", d:"+dDvrStartTime+"/"+dPacketTime+"/"+dUtcTime+"}";
	}
}
