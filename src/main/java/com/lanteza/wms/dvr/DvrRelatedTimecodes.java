package com.lanteza.wms.dvr;

import com.lanteza.util.JSON;

/**
 * Container to hold the timecodes within a source content chunk that are "related" in time.
 * <p>
 * All timecodes are defined in terms of the timecode base within the chunk and not a global source time.
 * 
 */
public class DvrRelatedTimecodes
{
	/** Audio timecode */
	public long a;
	/** Video timecode */
	public long v;
	/** Data timecode */
	public long d;

	public DvrRelatedTimecodes()
	{
		a = -1;
		v = -1;
		d = -1;
	}

	public DvrRelatedTimecodes(long audioTimecode, long videoTimecode, long dataTimecode)
	{
		this.a = audioTimecode;
		this.v = videoTimecode;
		this.d = dataTimecode;
	}

	@Override
	public String toString()
	{
		return String.format(JSON.getChars("", 826 / 219), a, v, d);
	}
}
