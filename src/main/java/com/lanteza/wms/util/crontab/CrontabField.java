/*
 * Parses one crontab field expression into a table of allowed values, then answers whether the
 * matching part of a given time is in that table. init must run before isMatch. It keeps the first
 * parse error, stops there, and from then on the field never matches; CrontabEvent asks each of
 * its fields once per minute and fires only when all match.
 */
package com.lanteza.wms.util.crontab;

import com.lanteza.wms.logging.WMSLoggerFactory;

import org.joda.time.ReadableDateTime;

// One field of a crontab rule: "*", "n", "a-b", "*/s", "a-b/s" and comma lists of these.
// The field's type says which part of the time it matches: 0 minute, 1 hour, 2 day of month,
// 3 month, 4 day of week (0 or 7 is Sunday), 5 year. An empty field matches any value.
public class CrontabField
{
	public static final int MINUTE = 0;
	public static final int HOUR = 1;
	public static final int DAYOFMONTH = 2;
	public static final int MONTH = 3;
	public static final int DAYOFWEEK = 4;
	public static final int YEAR = 5;

	private static final String[] NAMES = {"minute", "hour", "day of month", "month", "day of week", "year"};
	private static final int[] MINS = {0, 0, 1, 1, 0, 1970};
	private static final int[] MAXS = {59, 23, 31, 12, 7, 2999};

	private boolean debug = false;
	private int type = -1;
	private String expr = null;
	private String error = null;
	private boolean any = false;
	private boolean[] values = null;

	public CrontabField(boolean debug)
	{
		this.debug = debug;
	}

	public void init(int type, String expr)
	{
		this.type = type;
		this.expr = expr == null ? "" : expr.trim();
		this.error = null;
		this.any = false;
		if (type < 0 || type >= NAMES.length)
		{
			this.error = "unknown field type " + type;
			return;
		}
		int min = MINS[type];
		int max = MAXS[type];
		// The table has max + 1 entries so each value is its own index, e.g. 3000 entries for the
		// year; indexes below min are never set.
		this.values = new boolean[max + 1];
		if (this.expr.length() == 0 || this.expr.equals("*"))
		{
			this.any = true;
			return;
		}
		// Each comma part adds its values to the same table. A bad part sets the error and
		// returns, which leaves earlier parts set, but isMatch then refuses every time.
		for (String part : this.expr.split(","))
		{
			int step = 1;
			int slash = part.indexOf('/');
			String range = part;
			if (slash >= 0)
			{
				range = part.substring(0, slash);
				Integer s = parse(part.substring(slash + 1));
				// A step of zero or less is rejected because the loop below would never advance.
				if (s == null || s.intValue() <= 0)
				{
					this.error = "bad step in " + NAMES[type] + " field: " + part;
					return;
				}
				step = s.intValue();
			}
			int from;
			int to;
			if (range.equals("*"))
			{
				from = min;
				to = max;
			}
			else
			{
				// The dash is searched from index 1, so a leading minus is read as part of the
				// first number; "-5" parses as -5 and then fails the range check.
				int dash = range.indexOf('-', 1);
				Integer a = parse(dash < 0 ? range : range.substring(0, dash));
				Integer b = dash < 0 ? a : parse(range.substring(dash + 1));
				if (a == null || b == null)
				{
					this.error = "bad value in " + NAMES[type] + " field: " + part;
					return;
				}
				from = a.intValue();
				// A single value with a step runs to the field's maximum: minute "10/15" sets 10,
				// 25, 40 and 55.
				to = (dash < 0 && slash >= 0) ? max : b.intValue();
			}
			// Ranges that wrap, such as hour "22-2", have from > to and are rejected.
			if (from < min || to > max || from > to)
			{
				this.error = NAMES[type] + " out of range " + min + "-" + max + ": " + part;
				return;
			}
			for (int v = from; v <= to; v += step)
				this.values[v] = true;
		}
		// isMatch maps Sunday to 0, so a field naming 7 must also set 0 to match Sundays.
		if (type == DAYOFWEEK && this.values[7])
			this.values[0] = true;
		if (debug)
			WMSLoggerFactory.getLogger(CrontabField.class).info("crontab field " + NAMES[type] + ": " + this.expr);
	}

	private static Integer parse(String str)
	{
		try
		{
			return Integer.valueOf(str.trim());
		}
		catch (NumberFormatException e)
		{
			return null;
		}
	}

	public boolean isMatch(ReadableDateTime time)
	{
		if (this.error != null || this.type < 0)
			return false;
		if (this.any)
			return true;
		int v;
		switch (this.type)
		{
			case MINUTE:
				v = time.getMinuteOfHour();
				break;
			case HOUR:
				v = time.getHourOfDay();
				break;
			case DAYOFMONTH:
				v = time.getDayOfMonth();
				break;
			case MONTH:
				v = time.getMonthOfYear();
				break;
			case DAYOFWEEK:
				v = time.getDayOfWeek() % 7; // joda: Monday 1 .. Sunday 7
				break;
			default:
				v = time.getYear();
				break;
		}
		// The bounds check keeps a year past 2999 from indexing outside the table; such a time
		// simply does not match.
		return v >= 0 && v < this.values.length && this.values[v];
	}

	public int getType()
	{
		return this.type;
	}

	public String getExpr()
	{
		return this.expr;
	}

	public String getError()
	{
		return this.error;
	}

	public String toString()
	{
		return (this.type >= 0 && this.type < NAMES.length ? NAMES[this.type] : "?") + "=" + this.expr;
	}
}
