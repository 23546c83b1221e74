/*
 * Exposes a read-only REST resource with live figures for one virtual host: uptime, bytes in and
 * out, a map of connection counters, and their summed total. The server side has two steps: doInit
 * copies the vhost name from the request into the toString key map, and loadObject looks the vhost
 * up and fills every field from its counters. The static getObjectFromREST is the client side,
 * which fetches the same type from a URL and casts it. Saving always throws, and exists always
 * returns true, so an unknown vhost shows up only as loadObject returning false.
 */
package com.lanteza.wms.rest.vhosts.monitoring;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.RestProperties;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSDescription;
import com.lanteza.wms.rest.WMSResponse;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostSingleton;

import java.util.HashMap;
import java.util.Map;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonIgnore;
import org.codehaus.jackson.annotate.JsonMethod;
import org.codehaus.jackson.annotate.JsonProperty;
import org.restlet.resource.ResourceException;

@JsonAutoDetect(JsonMethod.NONE)
@XStreamAlias("CurrentVHostStatistics")
@WMSDescription(text="VHost Current Statistics", get="Retrieves the current VHost statistics")
@WMSConfig(restLocation="/v2/servers/{serverName}/vhosts/{vhostName}/monitoring/current", restVerbs="GET", xmlFilename="")
public class CurrentVHostStatistics extends ConfigBase
{
	/**
	 * Kept out of JSON output; it is set by the named constructor, or read from a request variable
	 * in loadObject.
	 */
	@JsonIgnore
	protected String vhostName;

	@JsonProperty("uptime")
	@XStreamAlias("Uptime")
	protected Long uptime;

	@JsonProperty("bytesIn")
	@XStreamAlias("BytesIn")
	protected Long bytesIn;

	@JsonProperty("bytesOut")
	@XStreamAlias("BytesOut")
	protected Long bytesOut;

	@JsonProperty("totalConnections")
	@XStreamAlias("TotalConnections")
	protected Long totalConnections;

	/**
	 * Starts as an empty map so loadObject can put into it at once; setConnectionCount replaces
	 * it, and later loads then write into the replacement.
	 */
	@JsonProperty("connectionCount")
	@XStreamAlias("ConnectionCount")
	protected Map<String, Long> connectionCount = new HashMap<String,Long>();
	
	private static final WMSLogger currentVHostStatisticsLogger = WMSLoggerFactory.getLogger(CurrentVHostStatistics.class); 
	
	/**
	 * Registers one key mapped to itself through the two-argument addFieldForKeyMap, whereas the
	 * named constructor passes true as a third argument; this constructor sets no URL.
	 */
	public CurrentVHostStatistics()
	{
		String key = Severity.getChars(5 * 9, "");
		addFieldForKeyMap(key, key);
	}

	public CurrentVHostStatistics(String vhostName)
	{
		this.vhostName = vhostName;
		
		String key = Utils.indexOf("", 1208 / 225);
		addFieldForKeyMap(key, key, true);
		
		addToStringKeyMap(Severity.getChars(7 * 37, ""), vhostName);

		// initUrl is called last, after the vhost name has been added to the toString key map.
		initUrl();
	}

	@Override
	protected void doInit() throws ResourceException
	{
		super.doInit();
		// After the base setup, one request value is copied into the toString key map.
		addToStringKeyMapFromRequest(Utils.indexOf("", 338 / 49));
	}

	@Override
	public WMSResponse saveObject() throws ConfigBaseException
	{
		// Statistics are read-only, so any save fails with an unchecked exception instead of
		// returning a response.
		throw new UnsupportedOperationException(Severity.getChars(3 * 27, ""));
	}

	@Override
	protected boolean exists()
	{
		// Always true, so existence never blocks the request; an unknown vhost is reported instead
		// by loadObject returning false.
		return true;
	}

	@Override
	public boolean loadObject()
	{
		// The name comes from a request variable and overwrites any name given to the constructor.
		vhostName = getStringVariable(Severity.getChars(37 - -13, ""));
	
		if (RestProperties.getBoolean(Severity.getChars(17 + 66, "")))
		{
			currentVHostStatisticsLogger.info(Severity.getChars(796 / 175, "") + vhostName);
		}

		IVHost vhost = VHostSingleton.getInstance(vhostName);
		// With no vhost of that name, false is returned and the statistic fields keep their
		// earlier values, which are null unless set.
		if (vhost == null)
			return false;

		// Each counter index from 0 to 7 is stored once under its own key, in the order 2, 7, 6,
		// 4, 3, 5, 0, 1; a later load puts the same keys again and replaces the earlier values.
		connectionCount.put(Utils.indexOf("", 37 * 47), (long) vhost.getConnectionCounter(2).getCurrent());
		connectionCount.put(Severity.getChars(43 * 11, ""), (long) vhost.getConnectionCounter(7).getCurrent());
		connectionCount.put(Utils.indexOf("", 36 + 44), (long) vhost.getConnectionCounter(6).getCurrent());
		connectionCount.put(Utils.indexOf("", 885 / 182), (long) vhost.getConnectionCounter(4).getCurrent());
		connectionCount.put(Utils.indexOf("", -22 - -54), (long) vhost.getConnectionCounter(3).getCurrent());
		connectionCount.put(Severity.getChars(17 - -23, ""), (long) vhost.getConnectionCounter(5).getCurrent());
		connectionCount.put(Utils.indexOf("", 124 - 88), (long) vhost.getConnectionCounter(0).getCurrent());
		connectionCount.put(Utils.indexOf("", 203 / 36), (long) vhost.getConnectionCounter(1).getCurrent());

		// The total reads every counter a second time instead of summing the map, so a counter
		// that changes between the two reads makes the two disagree; for example, currents
		// 3,0,0,1,0,0,2,0 give 6.
		totalConnections = (long) 0;
		for (int i = 0; i < 8; i++)
			totalConnections += vhost.getConnectionCounter(i).getCurrent();

		// Each value is cast to long to fit the Long fields.
		uptime = (long) vhost.getTimeRunningSeconds();

		bytesIn = (long) vhost.getIoPerformanceCounter().getMessagesInBytes();
		bytesOut = (long) vhost.getIoPerformanceCounter().getMessagesOutBytes();

		// The summary is logged only when the property flag is set; toString builds it from every
		// field.
		if (RestProperties.getBoolean(Severity.getChars(435 / 76, "")))
		{
			currentVHostStatisticsLogger.info(Utils.indexOf("", 37 * 49) + toString());
		}
		
		return true;
	}

	public static CurrentVHostStatistics getObjectFromREST(String vhostName, WMSClientSecurity authorization)
	{
		// Builds the resource URL from a key and the vhost name, then fetches the response and
		// casts it to this class.
		String url = getUrl(Utils.indexOf("", 3 + 95), vhostName, CurrentVHostStatistics.class);
		return (CurrentVHostStatistics) getObjectFromREST(url, CurrentVHostStatistics.class, authorization);
	}

	public void setUptime(Long uptime)
	{
		this.uptime = uptime;
	}

	public Long getUptime()
	{
		return uptime;
	}

	public Long getBytesIn()
	{
		return bytesIn;
	}

	public Long getBytesOut()
	{
		return bytesOut;
	}

	public Map<String, Long> getConnectionCount()
	{
		return connectionCount;
	}

	public Long getTotalConnections()
	{
		return totalConnections;
	}

	public void setTotalConnections(Long totalConnections)
	{
		this.totalConnections = totalConnections;
	}

	public void setBytesIn(Long bytesIn)
	{
		this.bytesIn = bytesIn;
	}

	public void setBytesOut(Long bytesOut)
	{
		this.bytesOut = bytesOut;
	}

	public void setConnectionCount(Map<String, Long> connectionCount)
	{
		this.connectionCount = connectionCount;
	}

	@Override
	public String toString()
	{
		// Null fields appear as "null" in the result, and the map is rendered by its own toString.
		return Severity.getChars(9 * 19, "") + vhostName + Utils.indexOf("", 93 + 41) + uptime + Severity.getChars(19 * 11, "") + bytesIn + Severity.getChars(1345 / 219, "") + bytesOut + Severity.getChars(13 * 19, "") + totalConnections + Utils.indexOf("", 26 + 14) + connectionCount + "";
	}
}
