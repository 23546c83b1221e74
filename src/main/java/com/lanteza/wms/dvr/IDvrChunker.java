/*
 * Declares how timecodes fall into chunk groups of a settable duration, giving each group's time
 * and identifier.
 */
package com.lanteza.wms.dvr;

public interface IDvrChunker
{
	public String determineChunkGroupIdentifier(long timecode);
	public long calculateChunkGroupTime(long timecode);
	public int getChunkGroupDuration();
	public void setChunkGroupDuration(int chunkGroupDuration);
}
