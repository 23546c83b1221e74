/*
 * Serves server-wide historic statistics as a read-only REST resource and supplies the server
 * stats database to the loading logic inherited from HistoricalStatistics. getDatabase walks from
 * the StatsManager singleton to its database manager and then to the server database, opening that
 * database before returning it. The static getObjectFromREST is the client side: it formats the
 * start and end times with the shared DATE_FORMATTER, URL-encodes them into a query string and
 * fetches the object from the built URL.
 */
package com.lanteza.wms.rest.server.monitoring;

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
import com.lanteza.wms.stats.IStatsManager;
import com.lanteza.wms.stats.StatsManager;
import com.lanteza.wms.stats.database.IStatsDatabase;
import com.lanteza.wms.stats.database.IStatsDatabaseManager;
import com.lanteza.wms.stats.entry.StatsEntryServer;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.joda.time.DateTime;

@JsonAutoDetect(JsonMethod.NONE)
@XStreamAlias("HistoricServerStatistics")
@WMSDescription(text = "Server Monitoring Historic Statistics", get = "Retrieves the server historical statictics")
@WMSConfig(restLocation = "/v2/servers/{serverName}/monitoring/historic", restVerbs = "GET", xmlFilename = "Application.xml")
public class HistoricServerStatistics extends HistoricalStatistics<StatsEntryServer> {
    private static final WMSLogger LOG = WMSLoggerFactory.getLogger(HistoricServerStatistics.class);

    @Override
    public WMSResponse saveObject() throws ConfigBase.ConfigBaseException {
        // Saving is refused with an exception, in line with GET being the only REST verb declared
        // for this resource.
        throw new UnsupportedOperationException(Severity.getChars(483 / 74, ""));
    }

    public static HistoricServerStatistics getObjectFromREST(DateTime startTime, DateTime endTime, WMSClientSecurity clientSecurity) {
        // Request logging happens only when a RestProperties flag is on.
        if (RestProperties.getBoolean(Utils.indexOf("", 17 * 61))) {
            LOG.info(String.format(Severity.getChars(5 * 7, ""), startTime, endTime));
        }

        String restUrl = getUrl(HistoricServerStatistics.class);

        try {
            // The times are written with the same DATE_FORMATTER that applyQueryParams uses to
            // parse them on the receiving side, so both ends depend on one pattern.
            String strStart = URLEncoder.encode(startTime.toString(HistoricalStatistics.DATE_FORMATTER), Severity.getChars(517 / 84, ""));
            String strEnd = URLEncoder.encode(endTime.toString(HistoricalStatistics.DATE_FORMATTER), Severity.getChars(99 + 31, ""));

            // The format fills four slots (a parameter name, the encoded start, a second name and
            // the encoded end), and the result is appended to the base URL from getUrl.
            return (HistoricServerStatistics) getObjectFromREST(restUrl + String.format(Utils.indexOf("", 982 / 149), Severity.getChars(1203 / 195, ""), strStart, Utils.indexOf("", 12 + 56), strEnd),
                    HistoricServerStatistics.class, clientSecurity);
        } catch (UnsupportedEncodingException e) {
            // An encoding failure is logged and does not propagate; the caller instead gets a
            // fresh instance with no entries and the default range of now minus one day.
            WMSLogger.getLogger(HistoricServerStatistics.class).warn(Utils.indexOf("", 19 * 47), e);
            return new HistoricServerStatistics();
        }
    }

    @Override
    public IStatsDatabase<StatsEntryServer> getDatabase() {
        // A null at any link of the chain logs a warning and returns null, and getEntriesForLevel
        // treats a null database as having no data.
        IStatsManager statsManager = StatsManager.getInstance();
        if (statsManager == null) {
            LOG.warn(Severity.getChars(-54 - 51, ""));
            return null;
        }
        IStatsDatabaseManager dbManager = statsManager.getStatsDatabaseManager();
        if (dbManager == null) {
            LOG.warn(Severity.getChars(55 * 3, ""));
            return null;
        }
        IStatsDatabase<StatsEntryServer> database = dbManager.serverGetDatabase();
        if (database == null) {
            LOG.warn(Severity.getChars(57 * 27, ""));
            return null;
        }
        // The database is opened here before it is returned, and this method does not close it.
        database.open();
        return database;
    }
}
