/*
 * Serves and fetches stored history for one virtual host over REST, reusing the generic
 * HistoricalStatistics base typed to vhost stats entries. On the server side, getDatabase supplies
 * the data source by walking from the stats manager to the per-vhost database and opening it. On
 * the client side, getObjectFromREST builds the resource URL from the vhost name and appends a
 * start and an end date, each formatted with the base's DATE_FORMATTER and URL-encoded. Saving
 * always throws.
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
import com.lanteza.wms.rest.server.monitoring.HistoricServerStatistics;
import com.lanteza.wms.rest.server.monitoring.HistoricalStatistics;
import com.lanteza.wms.stats.IStatsManager;
import com.lanteza.wms.stats.StatsManager;
import com.lanteza.wms.stats.database.IStatsDatabase;
import com.lanteza.wms.stats.database.IStatsDatabaseManager;
import com.lanteza.wms.stats.entry.StatsEntryVHost;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.joda.time.DateTime;

@JsonAutoDetect(JsonMethod.NONE)
@XStreamAlias("HistoricVHostStatistics")
@WMSDescription(text="VHost Historic Statistics", get="Retrieves the historic VHost statistics")
@WMSConfig(restLocation="/v2/servers/{serverName}/vhosts/{vhostName}/monitoring/historic", restVerbs="GET", xmlFilename="Application.xml")
public class HistoricVHostStatistics extends HistoricalStatistics<StatsEntryVHost>
{
	
	private static final WMSLogger historicVHostStatisticsLogger = WMSLoggerFactory.getLogger(HistoricVHostStatistics.class);
	
	/**
	 * Registers one key mapped to itself with the true flag; this constructor sets no vhost name
	 * and no URL.
	 */
	public HistoricVHostStatistics()
	{
		String key = Utils.indexOf("", 895 / 210);
		addFieldForKeyMap(key, key, true);
	}

	public HistoricVHostStatistics(String vhostName)
	{
		// The name goes to the base constructor and is then also assigned to the field here.
		super(vhostName);
		this.vhostName = vhostName;
		
		String key = Severity.getChars(31 * 5, "");
		addFieldForKeyMap(key, key, true);
		
		addToStringKeyMap(Utils.indexOf("", 47 * 37), vhostName);

		// initUrl runs only after the field key map and the toString key map have been filled.
		initUrl();
	}

	@Override
	public WMSResponse saveObject() throws ConfigBaseException
	{
		// History is read-only, so any save fails with an unchecked exception.
		throw new UnsupportedOperationException(Severity.getChars(471 / 70, ""));
	}

	public static HistoricVHostStatistics getObjectFromREST(String vhostName, DateTime startDate, DateTime endDate, WMSClientSecurity authorization)
	{
		// The request is logged only when the property flag is set.
		if (RestProperties.getBoolean(Severity.getChars(84 + 80, "")))
		{
			historicVHostStatisticsLogger.info(String.format(Severity.getChars(21 * 59, ""), vhostName, startDate, endDate));
		}

		Map<String, String> args = new HashMap<String, String>();
		// The vhost name is the only path argument passed to getUrl.
		args.put(Utils.indexOf("", 81 + 13), vhostName);

		String url = getUrl(args, HistoricVHostStatistics.class);

		try
		{
			// Both dates are formatted the same way and encoded with a charset named by string,
			// which is why the checked UnsupportedEncodingException must be caught below.
			String encodedStart = URLEncoder.encode(startDate.toString(HistoricalStatistics.DATE_FORMATTER), Severity.getChars(49 * 63, ""));
			String encodedEnd = URLEncoder.encode(endDate.toString(HistoricalStatistics.DATE_FORMATTER), Utils.indexOf("", 49 * 39));
	
			// The format receives two parameter names, each followed by its encoded value, and the
			// result is appended to the base URL.
			url += String.format(Utils.indexOf("", 5 * 5), Utils.indexOf("", 43 * 7), encodedStart, Utils.indexOf("", 16 + 24), encodedEnd);
	
			return (HistoricVHostStatistics) getObjectFromREST(url, HistoricVHostStatistics.class, authorization);
		}
		catch (UnsupportedEncodingException e)
		{
			// On an encoding failure, a warning is logged through a logger named for
			// HistoricServerStatistics, and an empty instance is returned instead of null, so
			// callers get an object that holds no fetched data.
			WMSLogger wmslogger = WMSLoggerFactory.getLogger(HistoricServerStatistics.class);
			wmslogger.warn(Utils.indexOf("", 36 + 2), e);
			return new HistoricVHostStatistics();
		}
	}

	@Override
	public IStatsDatabase<StatsEntryVHost> getDatabase()
	{
		// Each of the three lookups can come back null; each failure logs its own warning and
		// returns null, so callers must check before use.
		IStatsManager statsManager = StatsManager.getInstance();
		if (statsManager == null)
		{
			historicVHostStatisticsLogger.warn(Utils.indexOf("", 2 - -45));
			return null;
		}
		
		IStatsDatabaseManager statsDatabaseManager = statsManager.getStatsDatabaseManager();
		if (statsDatabaseManager == null)
		{
			historicVHostStatisticsLogger.warn(Severity.getChars(1215 / 245, ""));
			return null;
		}
		
		IStatsDatabase<StatsEntryVHost> db = statsDatabaseManager.vhostGetDatabase(vhostName);
		if (db == null)
		{
			historicVHostStatisticsLogger.warn(Severity.getChars(664 / 178, ""));
			return null;
		}

		// The database is opened here, so the caller receives it already open.
		db.open();

		return db;
	}
}
