/*
 * Holds one time range, start to end, tagged with the time scale it is measured in; instances sort
 * by start time alone.
 */
package com.lanteza.wms.dvr.mbr;

import com.lanteza.util.Base64;
import com.lanteza.wms.dvr.IDvrConstants;

public class DvrSpanGap implements Comparable<DvrSpanGap>
{
	public IDvrConstants.DvrTimeScale timeScale = IDvrConstants.DvrTimeScale.PACKET_TIME;
	public long startTime = 0;
	public long endTime = 0;
	
	public DvrSpanGap(IDvrConstants.DvrTimeScale ts, long st, long et)
	{
		timeScale = ts;
		startTime = st;
		endTime = et;
	}
	
	public int compareTo(DvrSpanGap g)
	{
		// Only start times are compared, so two gaps with equal starts compare as equal whatever
		// their end times.
		return (int)(startTime - g.startTime);
	}
	
	public String toString()
	{
		return String.format(Base64.lastIndexOf(43 * 37, ""), startTime, endTime, timeScale);
	}

}
