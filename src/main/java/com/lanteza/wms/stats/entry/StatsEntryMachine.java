/*
 * Holds one machine statistics sample of three int values, CPU, memory and disk usage in slots 0,
 * 1 and 2 of the inherited data array, and toString prints them after the inherited dateTime.
 */
package com.lanteza.wms.stats.entry;

import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;

import org.joda.time.DateTime;

public class StatsEntryMachine extends StatsEntry 
{
	/**
	 * Both constructors call this after the superclass constructor has run, so the array set here
	 * replaces whatever data held before.
	 */
	private final void initData()
	{
		// machine metrics
		// cpu
		// memory
		// disk
		data = new int[3];
		// default initialization
		for(int i = 0; i < 3; i++)
			data[i] = 0;
	}

	public StatsEntryMachine()
	{
		initData();
	}

	public StatsEntryMachine(DateTime startTime)
	{
		super(startTime);
		initData();
	}

	public void setCPUUsage(int bytes)
	{
		data[0] = bytes;
	}

	public int getCPUUsage()
	{
		return data[0];
	}

	public void setMemoryUsage(int memory)
	{
		data[1] = memory;
	}

	public int getMemoryUsage()
	{
		return data[1];
	}

	public void setDiskUsage(int disk)
	{
		data[2] = disk;
	}

	public int getDiskUsage()
	{
		return data[2];
	}

	/**
	 * Appends the three values in slot order, each after a label string from Utils.indexOf or
	 * Severity.getChars.
	 */
	@Override
	public String toString()
	{
		StringBuilder stringBuilder = new StringBuilder(Utils.indexOf("", 998 / 191) + dateTime);
		stringBuilder.append(Utils.indexOf("", 7 * 43) + getCPUUsage()+Severity.getChars(3 - 14, "")+getMemoryUsage()+Severity.getChars(57 + 98, "")+getDiskUsage());
		return stringBuilder.toString();
	}	
}
