/*
 * Holds one sample of per-application statistics: the vhost and application names plus ten int
 * values in the data array inherited from StatsEntry. Each setter and getter pair shares a fixed
 * slot, 0 and 1 for bandwidth in and out and 2 to 9 for the connection counts from RTMP through
 * MPEGDash. toString reads the same slots back through the getters, so moving a slot means
 * changing both accessors.
 */
package com.lanteza.wms.stats.entry;

import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;

/**
 * With JsonMethod.NONE, Jackson auto-detects no fields or accessors on this class, so only
 * explicitly annotated members are serialized.
 */
@JsonAutoDetect(JsonMethod.NONE)
public class StatsEntryApplication extends StatsEntry 
{
	protected String vhost = null;
	protected String applicationName = null;

	/**
	 * The array is sized to 10 because the highest slot used is 9; the loop repeats the zero
	 * values Java already gives a new int array.
	 */
	public StatsEntryApplication()
	{
		data = new int[10];
		// default initialization
		for(int i = 0; i < 10; i++)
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

	public void setApplicationName(String applicationName)
	{
		this.applicationName = applicationName;
	}

	public String getApplicationName()
	{
		return this.applicationName;
	}

	/**
	 * Connection counts are plain ints with no range check; any value, negative included, is
	 * stored as given.
	 */
	public void setRTMPConnectionCount(int sessionCnt)
	{
		data[2] = sessionCnt;
	}

	public int getRTMPConnectionCount()
	{
		return data[2];
	}

	public void setRTSPConnectionCount(int sessionCnt)
	{
		data[3] = sessionCnt;
	}

	public int getRTSPConnectionCount()
	{
		return data[3];
	}

	public void setSanJoseConnectionCount(int sessionCnt)
	{
		data[4] = sessionCnt;
	}

	public int getSanJoseConnectionCount()
	{
		return data[4];
	}

	public void setCupertinoConnectionCount(int sessionCnt)
	{
		data[5] = sessionCnt;
	}

	public int getCupertinoConnectionCount()
	{
		return data[5];
	}

	public void setSmoothConnectionCount(int sessionCnt)
	{
		data[6] = sessionCnt;
	}

	public int getSmoothConnectionCount()
	{
		return data[6];
	}
	
	public void setWebRTCConnectionCount(int sessionCnt)
	{
		data[7] = sessionCnt;
	}

	public int getWebRTCConnectionCount()
	{
		return data[7];
	}
	
	public void setWebMConnectionCount(int sessionCnt)
	{
		data[8] = sessionCnt;
	}

	public int getWebMConnectionCount()
	{
		return data[8];
	}
	
	public void setMPEGDashConnectionCount(int sessionCnt)
	{
		data[9] = sessionCnt;
	}

	public int getMPEGDashCConnectionCount()
	{
		return data[9];
	}
	
	public void setBandwidthIn(int ibytes)
	{
		data[0] = ibytes;
	}

	public int getBandwidthIn()
	{
		return data[0];
	}

	public void setBandwidthOut(int obytes)
	{
		data[1] = obytes;
	}

	public int getBandwidthOut()
	{
		return data[1];
	}

	/**
	 * Starts with the inherited dateTime, then appends each value after a label string from
	 * Utils.indexOf or Severity.getChars, in slot order 0 to 9.
	 */
	@Override
	public String toString()
	{
		StringBuilder stringBuilder = new StringBuilder(Utils.indexOf("", 3 * 31) + dateTime);	
		stringBuilder.append(Utils.indexOf("", 45 * 33) + getBandwidthIn()+Severity.getChars(108 - 71, "")+getBandwidthOut());
		stringBuilder.append(Utils.indexOf("", 116 + 90) + getRTMPConnectionCount()+Utils.indexOf("", 17 * 37)+getRTSPConnectionCount());
        stringBuilder.append(Severity.getChars(193 / 61, "") + getSanJoseConnectionCount()+Severity.getChars(261 / 39, "")+getCupertinoConnectionCount());
        stringBuilder.append(Utils.indexOf("", 51 + 90) + getSmoothConnectionCount()+Utils.indexOf("", 23 * 55)+getWebRTCConnectionCount());
        stringBuilder.append(Severity.getChars(-35 - -8, "") + getWebMConnectionCount()+Severity.getChars(99 - 80, "")+getMPEGDashCConnectionCount());
		return stringBuilder.toString();
	}
}
