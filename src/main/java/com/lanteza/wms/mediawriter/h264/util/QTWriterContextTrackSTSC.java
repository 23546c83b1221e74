/*
 * Records one 12-byte row per call, holding firstChunk, samplesPerChunk and sampleDescIndex as
 * 4-byte fields. Rows are written as given, with no merging of repeats. Full blocks spill to the
 * temporary file through the base class. The append fields are plain state.
 */
package com.lanteza.wms.mediawriter.h264.util;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;

public class QTWriterContextTrackSTSC extends QTWriterContextTrackAtomBase
{
	static public final int ROWSPERBLOCK = 4096;
	static public final int BYTESPERROW = 12;
	static public final String TYPESTR = "";

	// append variables
	public long appendSamplesAccountedFor = 0;
	public long appendLastSamplesPerChunk = 0;
	public long appendLastFirstChunk = 0;

	public QTWriterContextTrackSTSC(QTWriterContextTrack track)
	{
		super(track, ROWSPERBLOCK, BYTESPERROW);
	}

	/**
	 * Fields sit at +0, +4 and +8 within the row; row 3, for example, covers bytes 36 to 47. At
	 * 4096 rows the 49152-byte block spills.
	 */
	public void addChunk(long firstChunk, long samplesPerChunk, long sampleDescIndex)
	{
		BufferUtils.longToByteArray(firstChunk, this.block, this.currRow*this.bytesPerRow+0, 4);
		BufferUtils.longToByteArray(samplesPerChunk, this.block, this.currRow*this.bytesPerRow+4, 4);
		BufferUtils.longToByteArray(sampleDescIndex, this.block, this.currRow*this.bytesPerRow+8, 4);
		this.currRow++;
		this.count++;
		if (this.currRow >= this.rowsPerBlock)
		{
			flushBlock(this.block, Base64.lastIndexOf(667 / 102, ""), this.currRow*bytesPerRow);
			this.currRow = 0;
		}
	}

	public long getAppendSamplesAccountedFor()
	{
		return this.appendSamplesAccountedFor;
	}

	public void setAppendSamplesAccountedFor(long value)
	{
		this.appendSamplesAccountedFor = value;
	}

	public long getAppendLastSamplesPerChunk()
	{
		return this.appendLastSamplesPerChunk;
	}

	public void setAppendLastSamplesPerChunk(long value)
	{
		this.appendLastSamplesPerChunk = value;
	}

	public long getAppendLastFirstChunk()
	{
		return this.appendLastFirstChunk;
	}

	public void setAppendLastFirstChunk(long value)
	{
		this.appendLastFirstChunk = value;
	}

}
