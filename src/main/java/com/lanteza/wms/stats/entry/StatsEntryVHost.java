/*
 * Holds one virtual-host statistics sample: the vhost name plus bandwidth in, bandwidth out and
 * connection count in slots 0, 1 and 2 of the inherited data array. The constructor creates the
 * array, the accessors read and write fixed slots, and toString prints them in slot order after
 * the inherited dateTime.
 */
package com.lanteza.wms.stats.entry;

import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;

/**
 * JsonMethod.NONE turns off Jackson auto-detection here, so the plain getters are not serialized
 * unless annotated.
 */
@JsonAutoDetect(JsonMethod.NONE)
public class StatsEntryVHost extends StatsEntry 
{
	protected String vhost = null;

	/**
	 * Unlike the machine and server entries there is no start-time constructor, so only the
	 * superclass no-argument constructor runs before the array is built.
	 */
	public StatsEntryVHost()
	{
		data = new int[3];
		// default initialization
		for(int i = 0; i < 3; i++)
			data[i] = 0;
	}
	
	public void setVHost(String vhost)
	{
		this.vhost = vhost;
	}

	public String getVHost()
	{
		return vhost;
	}

	public void setBandWidthIn(int bytes)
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

	public void setConnectionCount(int sessionCnt)
	{
		data[2] = sessionCnt;
	}

	public int getConnectionCount()
	{
		return data[2];
	}

	@Override
	public String toString()
	{
		StringBuilder stringBuilder = new StringBuilder(Severity.getChars(-42 - -21, "") + dateTime);	
		stringBuilder.append(Severity.getChars(-45 - 55, "") + getBandwidthIn()+Utils.indexOf("", 21 * 61)
				+getBandwidthOut()+Utils.indexOf("", 112 - 15)+getConnectionCount());
		return stringBuilder.toString();
	}
}
