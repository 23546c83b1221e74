/*
 * Groups media by time. A timecode is floored to the start of its chunk group, which is a multiple
 * of chunkGroupDuration seconds, and that start is formatted as hours, minutes and seconds to name
 * the group.
 */
package com.lanteza.wms.dvr;

import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class DvrArtifactChunker implements IDvrChunker
{
	protected DvrStreamStoreBase streamStore = null;
	private int chunkGroupDuration = 600;

	public DvrArtifactChunker(DvrStreamStoreBase streamStore, int chunkGroupDuration)
	{
		this.streamStore = streamStore;
		this.chunkGroupDuration = chunkGroupDuration;
		// Values of 5 or less are logged and replaced with 600. setChunkGroupDuration has no such
		// check, and a zero set there makes calculateChunkGroupTime throw ArithmeticException.
		if (chunkGroupDuration <= 5)
		{
			String logStr = String.format(JSON.getChars("", -27 - -6), chunkGroupDuration, 600);
			WMSLoggerFactory.getLogger(DvrArtifactChunker.class).warn(logStr);
			this.chunkGroupDuration = 600;
		}
	}

	public String determineChunkGroupIdentifier(long timecode)
	{
		long duration = calculateChunkGroupTime(timecode);
		
		long hr = (long)duration / 3600;
		long hrRemainder = (long)duration % 3600;
		
		long min = hrRemainder / 60;
		long minRemainder = hrRemainder % 60;
		
		long sec = minRemainder;
		
		String identifierPath = String.format(JSON.getChars("", 884/217), hr, min, sec);
		return identifierPath;
	}
	
	public long calculateChunkGroupTime(long timecode)
	{
		// For example, timecode 3725500 with a 600-second group gives 3725, then 6 * 600 = 3600.
		// determineChunkGroupIdentifier splits that into 1 hour, 0 minutes and 0 seconds.
		long timecodeInSecs = timecode / 1000;
		return (timecodeInSecs / chunkGroupDuration) * chunkGroupDuration;
	}

	@Override
	public int getChunkGroupDuration()
	{
		return chunkGroupDuration;
	}
	
	@Override
	public void setChunkGroupDuration(int chunkGroupDuration)
	{
		this.chunkGroupDuration = chunkGroupDuration;
	}
}
