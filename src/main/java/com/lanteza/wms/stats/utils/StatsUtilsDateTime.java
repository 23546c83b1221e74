/*
 * Gives the current time in UTC, and floors a time, after moving it to UTC, to the whole second,
 * minute, hour or day. It also gives this machine's hour offset and a three-way compare.
 */
package com.lanteza.wms.stats.utils;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

// times of the stats database: UTC, cut down to the second, minute, hour or day
public class StatsUtilsDateTime
{
	public static DateTime getNow()
	{
		return new DateTime(DateTimeZone.UTC);
	}

	public static DateTime getNormalizedToSeconds(DateTime dateTime)
	{
		// Drops only the milliseconds, so 10:15:42.789 UTC becomes 10:15:42.000.
		return dateTime.withZone(DateTimeZone.UTC).secondOfMinute().roundFloorCopy();
	}

	public static DateTime getNormalizedToMinutes()
	{
		return getNormalizedToMinutes(getNow());
	}

	public static DateTime getNormalizedToMinutes(DateTime dateTime)
	{
		return dateTime.withZone(DateTimeZone.UTC).minuteOfHour().roundFloorCopy();
	}

	public static DateTime getNormalizedToHours()
	{
		return getNormalizedToHours(getNow());
	}

	public static DateTime getNormalizedToHours(DateTime dateTime)
	{
		return dateTime.withZone(DateTimeZone.UTC).hourOfDay().roundFloorCopy();
	}

	public static DateTime getNormalizedToDays()
	{
		return getNormalizedToDays(getNow());
	}

	public static DateTime getNormalizedToDays(DateTime dateTime)
	{
		return dateTime.withZone(DateTimeZone.UTC).dayOfMonth().roundFloorCopy();
	}

	// whole hours of this machine's time zone from UTC, now
	public static int getHoursOffsetFromUTC()
	{
		// The offset in milliseconds is cut by integer division toward zero, so +5:30 gives 5 and
		// -3:30 gives -3.
		return DateTimeZone.getDefault().getOffset(System.currentTimeMillis()) / 3600000;
	}

	public static int compare(DateTime a, DateTime b)
	{
		// Reduces any compareTo result to -1, 0 or 1.
		return Integer.signum(a.compareTo(b));
	}
}
