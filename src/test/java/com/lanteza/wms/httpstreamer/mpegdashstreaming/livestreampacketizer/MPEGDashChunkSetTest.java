package com.lanteza.wms.httpstreamer.mpegdashstreaming.livestreampacketizer;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class MPEGDashChunkSetTest
{
	/**
	 * Builds a chunk with only its index and timecode set; the first constructor argument is
	 * always 1 here.
	 */
	static MPEGDashDashChunk chunk(long index, long timecode)
	{
		MPEGDashDashChunk chunk = new MPEGDashDashChunk(1, index);
		chunk.setTimecode(timecode);
		return chunk;
	}

	// a segment asked for by time ($Time$ URLs) is the kept chunk nearest that time, the earlier one on a tie
	@Test
	public void segmentByTimeIsTheNearestKeptChunk()
	{
		MPEGDashChunkSet set = new MPEGDashChunkSet();
		// Chunk i starts at (i - 1) * 90000, so the four starts are 0, 90000, 180000 and 270000.
		for (long i = 1; i <= 4; i++)
			set.putVideoChunk(i, chunk(i, (i - 1) * 90000));

		assertEquals(2, set.getVideoChunkByTime(90000).getChunkIndex());
		// 100000 is 10000 past chunk 2 and 80000 before chunk 3, so chunk 2 is nearest.
		assertEquals(2, set.getVideoChunkByTime(100000).getChunkIndex());
		assertEquals(3, set.getVideoChunkByTime(170000).getChunkIndex());
		// 45000 is exactly halfway between 0 and 90000; the tie goes to the earlier chunk 1.
		assertEquals(1, set.getVideoChunkByTime(45000).getChunkIndex());
		// A time past the last start maps to the last chunk.
		assertEquals(4, set.getVideoChunkByTime(900000).getChunkIndex());

		// the window keeps the newest chunks: the oldest drop out of the time lookup as well
		set.trim(2);
		assertEquals(2, set.getChunkCountVideo());
		// After trim(2) only chunks 3 and 4 remain, so time 0 resolves to chunk 3.
		assertEquals(3, set.getVideoChunkByTime(0).getChunkIndex());
	}
}
