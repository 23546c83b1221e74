/*
 * Records the moment it is created and reports the time since then as milliseconds, as seconds, or
 * as a formatted string. It can also return the start moment formatted with the system default
 * time zone and locale. The start Date and the millisecond counter are read one after the other,
 * so they can differ slightly.
 */
package com.lanteza.util;

import java.util.Date;

import org.apache.commons.lang.time.FastDateFormat;

public class ElapsedTimer
{
	private Date startDate = null;
	private long startMillis = 0L;
	
	public ElapsedTimer()
	{
		startDate = new Date();
		startMillis = System.currentTimeMillis();
	}
	
	public Date getDate()
	{
		return startDate;
	}
	
	public String getDateString()
	{
		return formatDate(startDate);
	}

	public long getTime()
	{
		// For example, 1500 ms after construction, getTime returns 1500 and getTimeSeconds returns
		// 1.5.
		return (System.currentTimeMillis() - startMillis);
	}
	
	public double getTimeSeconds()
	{
		return (double)getTime() / 1000.0;
	}
	
	public String getTimeString()
	{
		return formatElapsed(startMillis);
	}
	
	private final String formatDate(Date d)
	{
		if (d == null)
			return JSON.getChars("bhxjb", 55-43);
		return FastDateFormat.getInstance(JSON.getChars("JUT>3YX[7|9cbed>WH;on>vu'R", -62-51), SystemUtils.defaultTimeZone, SystemUtils.defaultLocale).format(d);
	}

	private final String formatElapsed(long start)
	{
		long elapsed = 0;
		// A zero start value yields a fixed string instead of an elapsed time.
		if(start == 0)
			return JSON.getChars("ckyuc", 39-26);
		elapsed = System.currentTimeMillis() - start;
		return StringUtils.stampToString(elapsed);
	}
}
