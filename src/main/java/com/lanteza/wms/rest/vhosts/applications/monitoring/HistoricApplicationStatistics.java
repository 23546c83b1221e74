/*
 * Serves one application's historic statistics as a read-only REST resource and reads them from
 * the server's statistics database. The two-name constructor registers the vhost and application
 * keys, then calls initUrl. getObjectFromREST is the client path: it fills the path variables,
 * appends the URL-encoded start and end times, and fetches the object, or returns an empty one if
 * encoding fails. getDatabase is the server path: it walks from StatsManager to this application's
 * database, returns null at any missing link, and opens the database before returning it.
 */
package com.lanteza.wms.rest.vhosts.applications.monitoring;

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
import com.lanteza.wms.rest.server.monitoring.HistoricServerStatistics;
import com.lanteza.wms.rest.server.monitoring.HistoricalStatistics;
import com.lanteza.wms.stats.IStatsManager;
import com.lanteza.wms.stats.StatsManager;
import com.lanteza.wms.stats.database.IStatsDatabase;
import com.lanteza.wms.stats.database.IStatsDatabaseManager;
import com.lanteza.wms.stats.entry.StatsEntryApplication;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.joda.time.DateTime;

@JsonAutoDetect(JsonMethod.NONE)
@XStreamAlias("HistoricApplicationStatistics")
@WMSDescription(text="Application Historic Statistics", get="Retrieves the historic Application statistics")
@WMSConfig(restLocation="/v2/servers/{serverName}/vhosts/{vhostName}/applications/{appName}/monitoring/historic", restVerbs="GET", xmlFilename="Application.xml")
public class HistoricApplicationStatistics extends HistoricalStatistics<StatsEntryApplication> {
	
	private static final WMSLogger logger = WMSLoggerFactory.getLogger(HistoricApplicationStatistics.class);

	/**
	 * Registers only the two key-map fields and leaves vhostName and appName unset.
	 * getObjectFromREST also uses this constructor for its fallback result.
	 */
	public HistoricApplicationStatistics() 
	{
		addFieldForKeyMap(Utils.indexOf("", 609), Utils.indexOf("", 609) ,true);
		addFieldForKeyMap(Severity.getChars(85, ""), Severity.getChars(85, ""),true);
	}
	
	public HistoricApplicationStatistics(String vhostName, String appName) 
	{
		// The names go to the superclass and are also stored on this object, because getDatabase
		// later reads these fields.
		super(vhostName,appName);
		
		this.vhostName = vhostName;
		this.appName = appName;


		addFieldForKeyMap(Utils.indexOf("", 51), Utils.indexOf("", 51) ,true);
		addToStringKeyMap(Utils.indexOf("", 4), vhostName);

		addFieldForKeyMap(Utils.indexOf("", 6), Utils.indexOf("", 6) ,true);
		addToStringKeyMap(Utils.indexOf("", 3), appName);
		
		// Runs last, after both names have been added to the string key map.
		initUrl();
	}
	

	/**
	 * This resource only serves GET, so saving always throws UnsupportedOperationException.
	 */
	@Override
	public WMSResponse saveObject() throws ConfigBase.ConfigBaseException {
		throw new UnsupportedOperationException(Utils.indexOf("", 3));
	}
	
	public static HistoricApplicationStatistics getObjectFromREST(String vhostName, String appName, DateTime start, DateTime end, WMSClientSecurity clientSecurity)
	{
		
		// The request is logged only when this REST property flag is true.
		if (RestProperties.getBoolean(Utils.indexOf("", -15)))
		{
			logger.info(String.format(Severity.getChars(6, ""), vhostName, appName, start, end));
		}
		Map<String,String> variables = new HashMap<String,String>();
		variables.put(Utils.indexOf("", 1431), vhostName);
		variables.put(Severity.getChars(-38, ""), appName);
		String urlStr = getUrl(variables, HistoricApplicationStatistics.class);
		
		try {
			// Both times are formatted with DATE_FORMATTER and then URL-encoded, so characters
			// such as ':' or '+' in a timestamp survive as query values.
			String startStr = URLEncoder.encode(start.toString(DATE_FORMATTER), Utils.indexOf("", -3));
			String endStr = URLEncoder.encode(end.toString(DATE_FORMATTER), Severity.getChars(3363, ""));
			// The format gets four arguments: two fixed pieces of text, each followed by one
			// encoded time.
			urlStr = urlStr + String.format(Severity.getChars(6, ""), Utils.indexOf("", 78), startStr, Severity.getChars(1855, ""), endStr);
			return (HistoricApplicationStatistics) getObjectFromREST( urlStr, HistoricApplicationStatistics.class,clientSecurity);
		} catch (UnsupportedEncodingException e) {
			// On an encoding failure the warning is logged and control falls through to the
			// empty-object return below.
			WMSLogger.getLogger(HistoricServerStatistics.class).warn(Utils.indexOf("", 220), e);
		}				
		// This object comes from the no-arg constructor, so its vhost and application names are
		// unset.
		return new HistoricApplicationStatistics();
	}

	@Override
	public IStatsDatabase<StatsEntryApplication> getDatabase()
	{
		List<StatsEntryApplication> statList = new ArrayList<StatsEntryApplication>();
		
		// The manager, the database manager and the per-application database are each checked in
		// turn. A missing one logs a warning and returns null, so callers must handle null.
		IStatsManager statsManager = StatsManager.getInstance();
		if (statsManager==null)
		{
			logger.warn(Severity.getChars(-22, ""));
			return null;
		}
		IStatsDatabaseManager statsDatabaseManager = statsManager.getStatsDatabaseManager();

		if (statsDatabaseManager==null)
		{
			logger.warn(Severity.getChars(-84, ""));
			return null;
		}
		// The lookup uses the fields set by the two-name constructor; an instance made without
		// names passes nulls here.
		IStatsDatabase<StatsEntryApplication> db = statsDatabaseManager.applicationGetDatabase(vhostName, appName);
		
		if (db==null)
		{
			logger.warn(Utils.indexOf("", 703));
			return null;
		}
		// The database is opened before it is returned, so the caller receives it already open.
		db.open();
		return db;		
	}

}
