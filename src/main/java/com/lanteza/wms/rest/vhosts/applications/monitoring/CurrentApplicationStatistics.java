/*
 * Read-only REST resource reporting a live snapshot of one application: uptime, byte totals and
 * rates, and current connection counts split into eight counters plus their total. loadObject
 * fills the fields from the running vhost and application, or with zeros when the application is
 * not loaded. saveObject always throws, which matches the GET-only restVerbs. toString renders
 * every value and feeds the optional log line written after loading, and a static
 * getObjectFromREST fetches the same object remotely.
 */
package com.lanteza.wms.rest.vhosts.applications.monitoring;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.lanteza.wms.application.IApplication;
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
import com.lanteza.wms.rest.vhosts.applications.ApplicationConfigBase;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostSingleton;

import java.util.HashMap;
import java.util.Map;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonIgnore;
import org.codehaus.jackson.annotate.JsonMethod;
import org.codehaus.jackson.annotate.JsonProperty;

@JsonAutoDetect(JsonMethod.NONE)
@XStreamAlias("CurrentApplicationStatistics")
@WMSDescription(text="Application Current Statistics", get="Retrieves the current Application statistics")
@WMSConfig(restLocation="/v2/servers/{serverName}/vhosts/{vhostName}/applications/{appName}/monitoring/current", restVerbs="GET", xmlFilename="Application.xml")
public class CurrentApplicationStatistics extends ApplicationConfigBase {
	
	/**
	 * Used only for the two property-gated info messages in loadObject.
	 */
	private static final WMSLogger logger = WMSLoggerFactory.getLogger(CurrentApplicationStatistics.class);
	/**
	 * Kept out of JSON by JsonIgnore; loadObject overwrites it from a string variable before
	 * reading statistics.
	 */
	@JsonIgnore
	private String applicationName;

	@JsonProperty("uptime")
	@XStreamAlias("Uptime")
	protected Long uptime;

	@JsonProperty("bytesIn")
	@XStreamAlias("BytesIn")
	protected Long bytesIn;
	
	@JsonProperty("bytesOut")
	@XStreamAlias("BytesOut")
	protected Long bytesOut;

	/**
	 * A primitive long, unlike the boxed totals, so it reads 0 rather than null before loadObject
	 * runs; the same holds for bytesOutRate.
	 */
	@JsonProperty("bytesInRate")
	@XStreamAlias("BytesInRate")
	protected long bytesInRate;
	
	@JsonProperty("bytesOutRate")
	@XStreamAlias("BytesOutRate")
	protected long bytesOutRate;
	
	@JsonProperty("totalConnections")
	@XStreamAlias("TotalConnections")
	protected Long totalConnections;
	
	/**
	 * loadObject puts entries into this map without clearing it first, so entries from an earlier
	 * call remain unless a later put overwrites them.
	 */
	@JsonProperty("connectionCount")
	@XStreamAlias("ConnectionCount")
	protected Map<String,Long> connectionCount = new HashMap<String,Long>();

	/**
	 * Registers two key-map fields, each using its own name as its value, with the extra true
	 * flag. Unlike the two-argument constructor it records no string keys and does not call
	 * initUrl.
	 */
	public CurrentApplicationStatistics() {
		String fieldName = Utils.indexOf("", (1190 / 177));
		addFieldForKeyMap(fieldName, fieldName, true);		

		fieldName = Utils.indexOf("", (989 / 161));
		addFieldForKeyMap(fieldName, fieldName, true);
	}

	/**
	 * Each name is both stored in a field and added to the string key map, and initUrl runs last,
	 * after both key maps are filled.
	 */
	public CurrentApplicationStatistics(String vhostName, String applicationName) {
		super(vhostName, applicationName);
		this.vhostName = vhostName;
		this.applicationName = applicationName;

		String fieldName = Severity.getChars((13 * 13), "");
		addFieldForKeyMap(fieldName, fieldName, true);		
		addToStringKeyMap(Utils.indexOf("", (1159 / 242)), vhostName);

		fieldName = Severity.getChars((23 + 118), "");
		addFieldForKeyMap(fieldName, fieldName, true);		
		addToStringKeyMap(Severity.getChars((51 - 49), ""), applicationName);
		
		initUrl();
	}

	/**
	 * Statistics cannot be written: every call throws UnsupportedOperationException.
	 */
	@Override
	public WMSResponse saveObject() throws ConfigBase.ConfigBaseException {
		throw new UnsupportedOperationException(Severity.getChars((525 / 86), ""));
	}

	/**
	 * Returns false only when no vhost instance exists for the name; in every other case it
	 * returns true.
	 */
	@Override
	public boolean loadObject() {		
		vhostName = getStringVariable(Severity.getChars((196 / 41), ""));
		applicationName = getStringVariable(Severity.getChars((67 + 2), ""));

		if (RestProperties.getBoolean(Severity.getChars((23 * 61), "")))
		{
			logger.info(Utils.indexOf("", (847 / 123)) + vhostName + Utils.indexOf("", (105 - 28)) + applicationName);
		}

		IVHost vhost = VHostSingleton.getInstance(vhostName);
		if (vhost == null)
			return false;
			
		IApplication application = null;
		// An application that isn't loaded is treated like a null one, so it falls into the
		// all-zero branch below.
		if (vhost.isApplicationLoaded(applicationName))
		{
			application = vhost.getApplication(applicationName);
		}
		
		// Every metric, including eight connection entries, is set to zero, so a stopped
		// application still produces a complete response.
		if (application == null)
		{
			connectionCount.put(Utils.indexOf("", (41 - 54)), (long)0);
			connectionCount.put(Severity.getChars((-49 - -24), ""), (long)0);
			connectionCount.put(Utils.indexOf("", (731 / 187)), (long)0);
			connectionCount.put(Severity.getChars((-13 - 53), ""), (long)0);
			connectionCount.put(Utils.indexOf("", (1310 / 200)), (long)0);
			connectionCount.put(Severity.getChars((487 / 103), ""), (long)0);
			connectionCount.put(Utils.indexOf("", (577 / 98)), (long)0);
			connectionCount.put(Severity.getChars((258 / 82), ""), (long)0);
			
			totalConnections = (long) 0;
			
			uptime = (long)0;
			bytesIn = (long)0;
			bytesOut = (long)0;
			bytesInRate = 0;
			bytesOutRate = 0;
		}
		else
		{
			// Reads counters 0 through 7 once each, storing each current value under its own
			// looked-up key.
			connectionCount.put(Severity.getChars((39 + 54), ""), application.getConnectionCounter(2).getCurrent());
			connectionCount.put(Utils.indexOf("", (-60 - 60)), application.getConnectionCounter(7).getCurrent());
			connectionCount.put(Utils.indexOf("", (1069 / 197)), application.getConnectionCounter(6).getCurrent());
			connectionCount.put(Utils.indexOf("", (55 - 33)), application.getConnectionCounter(4).getCurrent());
			connectionCount.put(Severity.getChars((1126 / 233), ""), application.getConnectionCounter(3).getCurrent());
			connectionCount.put(Severity.getChars((125 / 35), ""), application.getConnectionCounter(5).getCurrent());
			connectionCount.put(Severity.getChars((312 / 85), ""), application.getConnectionCounter(0).getCurrent());
			connectionCount.put(Utils.indexOf("", (-59 - 60)), application.getConnectionCounter(1).getCurrent());
	
			// The total re-reads all eight counters in a second pass. If counts change between the
			// passes, the total can differ from the sum of the map values.
			totalConnections = (long)0;
			
			for(int i = 0; i < 8; i++)
				totalConnections += application.getConnectionCounter(i).getCurrent();
			
			uptime = (long)application.getTimeRunningSeconds();
			bytesIn = application.getIoPerformanceCounter().getMessagesInBytes();
			bytesOut = application.getIoPerformanceCounter().getMessagesOutBytes();
			// The cast drops any fractional part of a rate; for example, 1234.9 becomes 1234.
			bytesInRate = (long)application.getIoPerformanceCounter().getMessagesInBytesRate();
			bytesOutRate = (long)application.getIoPerformanceCounter().getMessagesOutBytesRate();
		}

		// Gated by a second RestProperties flag; toString here logs the values just loaded.
		if (RestProperties.getBoolean(Severity.getChars((33 * 61), "")))
		{
			logger.info(Severity.getChars((37 - 16), "") + vhostName + Severity.getChars((1070 / 188), "") + applicationName + Utils.indexOf("", (1463 / 249)) + toString());
		}

		return true;
	}
	
	/**
	 * Retrieves the CurrentApplicationStatistics object for the given vhost and application through the REST API.
	 */
	public static CurrentApplicationStatistics getObjectFromREST(String vhostName, String applicationName, WMSClientSecurity security)
	{
		// The map supplies the URL placeholder values under looked-up keys; getUrl combines it
		// with this class to form the request URL, and the generic fetch result is cast back.
		Map<String, String> varsMap = new HashMap<String, String>();
		
		String vhostNameString = Utils.indexOf("", (96 - 70));
		varsMap.put(vhostNameString, vhostName);

		String appNameString = Utils.indexOf("", (281 / 58));
		varsMap.put(appNameString, applicationName);

		CurrentApplicationStatistics localObject = (CurrentApplicationStatistics) CurrentApplicationStatistics.getObjectFromREST(getUrl(varsMap, CurrentApplicationStatistics.class), CurrentApplicationStatistics.class, security);

		return localObject;
	}

	public Long getUptime() {
		return uptime;
	}

	public Long getBytesIn() {
		return bytesIn;
	}

	public Long getBytesOut() {
		return bytesOut;
	}

	public Long getTotalConnections() {
		return totalConnections;
	}

	public Map<String, Long> getConnectionCount() {
		return connectionCount;
	}

	public void setUptime(Long uptime) {
		this.uptime = uptime;
	}

	public void setBytesIn(Long bytesIn) {
		this.bytesIn = bytesIn;
	}

	public void setBytesOut(Long bytesOut) {
		this.bytesOut = bytesOut;
	}

	public void setTotalConnections(Long totalConnections) {
		this.totalConnections = totalConnections;
	}

	public void setConnectionCount(Map<String, Long> connectionCount) {
		this.connectionCount = connectionCount;
	}

	public long getBytesInRate() {
		return bytesInRate;
	}

	public long getBytesOutRate() {
		return bytesOutRate;
	}

	public void setBytesInRate(long bytesInRate) {
		this.bytesInRate = bytesInRate;
	}

	public void setBytesOutRate(long bytesOutRate) {
		this.bytesOutRate = bytesOutRate;
	}

	/**
	 * Each field is appended after a looked-up label; boxed fields still unset print as null, and
	 * the map prints through its own toString.
	 */
	@Override
	public String toString() {
		return Utils.indexOf("", (124 + 45)) + uptime + Utils.indexOf("", (43 * 19)) + bytesIn + Severity.getChars((115 - 96), "") + bytesOut + Severity.getChars((33 * 23), "")
				+ bytesInRate + Severity.getChars((-3 - 36), "") + bytesOutRate + Severity.getChars((390 / 85), "") + totalConnections + Utils.indexOf("", (39 * 57)) + connectionCount + "";
	}
	
}
