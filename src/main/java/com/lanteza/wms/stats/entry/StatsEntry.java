/*
 * Pairs a DateTime with an int array of field values. The array is handed out and taken in by
 * reference, so edits to it change the entry.
 */
package com.lanteza.wms.stats.entry;

import org.joda.time.DateTime;

// one row of statistics: its time and its field values
public class StatsEntry
{
	protected DateTime dateTime = null;
	protected int[] data = new int[0];

	public StatsEntry()
	{
	}

	public StatsEntry(DateTime startTime)
	{
		this.dateTime = startTime;
	}

	public DateTime getDateTime()
	{
		return dateTime;
	}

	public void setDateTime(DateTime dateTime)
	{
		this.dateTime = dateTime;
	}

	public int getFieldCount()
	{
		return data.length;
	}

	public int[] getFieldData()
	{
		return data;
	}

	public void setFieldData(int[] data)
	{
		this.data = data;
	}

	@Override
	public String toString()
	{
		// For time T and data {3,5} this gives "time: T data: 3,5"; with no fields the data part
		// is left out.
		StringBuilder sb = new StringBuilder("time: " + dateTime);
		for (int i = 0; i < data.length; i++)
			sb.append(i == 0 ? " data: " : ",").append(data[i]);
		return sb.toString();
	}
}
