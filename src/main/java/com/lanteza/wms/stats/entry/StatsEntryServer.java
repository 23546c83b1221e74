/*
 * Holds one server statistics sample in four slots of the inherited data array: bandwidth in at 0,
 * bandwidth out at 1, connection count at 2 and heap memory at 3. Both constructors build the
 * array after the superclass constructor, and toString prints the values after the inherited
 * dateTime.
 */
package com.lanteza.wms.stats.entry;

import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.joda.time.DateTime;

@JsonAutoDetect(JsonMethod.NONE)
public class StatsEntryServer extends StatsEntry 
{
	/**
	 * Four slots; slot 3 is heap memory even though its accessors are declared before the
	 * connection count at slot 2.
	 */
	private final void initData()
	{
		data = new int[4];
		// default initialization
		for(int i = 0; i < 4; i++)
			data[i] = 0;
	}

	public StatsEntryServer()
	{
		initData();
	}

	public StatsEntryServer(DateTime startTime)
	{
		super(startTime);
		initData();
	}

	public void setBandwidthIn(int bytes)
	{
		data[0] = bytes;
	}

	public int getBandwidthIn()
	{
		return data[0];
	}

	public void setBandwidthOut(int bytes)
	{
		data[1] = bytes;
	}

	public int getBandwidthOut()
	{
		return data[1];
	}

	public void setHeapMemory(int memory)
	{
		data[3] = memory;
	}

	public int getHeapMemory()
	{
		return data[3];
	}

	public void setConnectionCount(int sessionCount)
	{
		data[2] = sessionCount;
	}

	public int getConnectionCount()
	{
		return data[2];
	}

	/**
	 * Prints heap memory before the connection count, that is slot 3 before slot 2, so the text
	 * order differs from the slot order.
	 */
	@Override
	public String toString()
	{
		StringBuilder stringBuilder = new StringBuilder(Severity.getChars(-61 + 104, "") + dateTime);
		stringBuilder.append(Severity.getChars(47 * 21, "") + getBandwidthIn()+Utils.indexOf("", -30 - -29)+getBandwidthOut());
		stringBuilder.append(Utils.indexOf("", 61 * 35) + getHeapMemory()+Severity.getChars(12 + 82, "")+getConnectionCount());
		return stringBuilder.toString();
	}
}
