/*
 * Stores each sample size as a 4-byte row and tracks whether every size equals the first one, so a
 * caller can check isAllSameSize and getFixedSize.
 */
package com.lanteza.wms.mediawriter.h264.util;

import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;

public class QTWriterContextTrackSTSZ extends QTWriterContextTrackAtomBase
{
	static public final int ROWSPERBLOCK = 4096;
	static public final int BYTESPERROW = 4;
	static public final String TYPESTR = "";

	private boolean allSameSize = true;
	/**
	 * -1 means no size has been seen yet, so isAllSameSize is false until the first addSize.
	 */
	private long fixedSize = -1;

	// append variables
	private long appendSampleSize = 0;
	private boolean appendNeedToExpand = false;

	public QTWriterContextTrackSTSZ(QTWriterContextTrack track)
	{
		super(track, ROWSPERBLOCK, BYTESPERROW);
	}

	public boolean isAllSameSize()
	{
		return allSameSize && this.fixedSize != -1;
	}

	public long getFixedSize()
	{
		return this.fixedSize;
	}

	public void addSize(long size)
	{
		// The first size becomes the reference. Any later different size clears allSameSize; for
		// example, sizes 10,10,12 give fixedSize 10 and allSameSize false.
		if (this.fixedSize==-1)
			this.fixedSize = size;
		else if (this.fixedSize != size)
			this.allSameSize	=	false;
		BufferUtils.longToByteArray(size, this.block, this.currRow*this.bytesPerRow, this.bytesPerRow);
		this.currRow++;
		this.count++;
		if (this.currRow >= this.rowsPerBlock)
		{
			flushBlock(this.block, JSON.getChars("", 64 + 104), this.currRow*bytesPerRow);
			this.currRow = 0;
		}
	}

	/**
	 * Overrides only the flag; fixedSize is unchanged, and isAllSameSize still requires fixedSize
	 * to differ from -1.
	 */
	public void setIsAllSameSize(boolean value)
	{
		this.allSameSize = value;
	}

	public long getAppendSampleSize()
	{
		return this.appendSampleSize;
	}

	public void setAppendSampleSize(long value)
	{
		this.appendSampleSize = value;
	}

	public boolean isAppendNeedToExpand()
	{
		return this.appendNeedToExpand;
	}

	public void setAppendNeedToExpand(boolean value)
	{
		this.appendNeedToExpand = value;
	}

}
