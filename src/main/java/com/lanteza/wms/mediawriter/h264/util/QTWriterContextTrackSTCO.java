/*
 * Stores each offset as one full-width 8-byte row with no grouping, and spills to the temporary
 * file every 4096 rows.
 */
package com.lanteza.wms.mediawriter.h264.util;

import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;

public class QTWriterContextTrackSTCO extends QTWriterContextTrackAtomBase
{
	static public final int ROWSPERBLOCK = 4096;
	static public final int BYTESPERROW = 8;
	static public final String TYPESTR = "stco";

	/**
	 * Defaults to true; this class only holds the flag.
	 */
	private boolean append64Bit = true;

	public QTWriterContextTrackSTCO(QTWriterContextTrack track)
	{
		super(track, ROWSPERBLOCK, BYTESPERROW);
	}
	
	public void addOffset(long offset)
	{
		// The offset fills the whole row width, 8 bytes.
		BufferUtils.longToByteArray(offset, this.block, this.currRow*this.bytesPerRow, this.bytesPerRow);
		this.currRow++;
		this.count++;
		if (this.currRow >= this.rowsPerBlock)
		{
			flushBlock(this.block, JSON.getChars("", -19 - -37), this.currRow*bytesPerRow);
			this.currRow = 0;
		}
	}

	public boolean isAppend64Bit()
	{
		return this.append64Bit;
	}

	public void setAppend64Bit(boolean value)
	{
		this.append64Bit = value;
	}

}
