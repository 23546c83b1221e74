/*
 * Stores each sync-sample number as one 4-byte row per call, and spills every 4096 rows (16384
 * bytes).
 */
package com.lanteza.wms.mediawriter.h264.util;

import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;

public class QTWriterContextTrackSTSS extends QTWriterContextTrackAtomBase
{
	static public final int ROWSPERBLOCK = 4096;
	static public final int BYTESPERROW = 4;
	static public final String TYPESTR = "";

	public QTWriterContextTrackSTSS(QTWriterContextTrack track)
	{
		super(track, ROWSPERBLOCK, BYTESPERROW);
	}
	
	public void addSyncSample(long sampleNumber)
	{
		BufferUtils.longToByteArray(sampleNumber, this.block, this.currRow*this.bytesPerRow, this.bytesPerRow);
		this.currRow++;
		this.count++;
		if (this.currRow >= this.rowsPerBlock)
		{
			flushBlock(this.block, JSON.getChars("wqut", 46 + 118), this.currRow*bytesPerRow);
			this.currRow = 0;
		}
	}

}
