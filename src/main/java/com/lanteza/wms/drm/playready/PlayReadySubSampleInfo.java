package com.lanteza.wms.drm.playready;

/*
 * One sub-sample entry of a PIFF sample encryption box: clear bytes followed by encrypted bytes.
 */
public class PlayReadySubSampleInfo
{
	/**
	 * Flushed as 2 bytes, so it must fit in 16 bits; bytesEncrypted gets 4 bytes.
	 */
	public int bytesClear = 0;
	public int bytesEncrypted = 0;

	public PlayReadySubSampleInfo()
	{
	}

	public PlayReadySubSampleInfo(int bytesClear, int bytesEncrypted)
	{
		this.bytesClear = bytesClear;
		this.bytesEncrypted = bytesEncrypted;
	}
}
