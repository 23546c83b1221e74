/*
 * Supports the read-only historic machine statistics resource. On the client side,
 * getObjectFromREST builds the request URL with an encoded start and end date and returns the
 * parsed response. On the server side, getDatabase goes from the StatsManager singleton through
 * its database manager to the machine statistics database and opens it before returning it. If any
 * step in that chain yields null, getDatabase logs a warning and returns null.
 */
package com.lanteza.wms.rest.machine.monitoring;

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
import com.lanteza.wms.stats.entry.StatsEntryMachine;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.joda.time.DateTime;

@JsonAutoDetect(JsonMethod.NONE)
@XStreamAlias("HistoricMachineStatistics")

@WMSDescription(text="Machine Level Historic Statistics",
                get="Retrieves historic statictics for the machine")

@WMSConfig(restLocation="/v2/machine/monitoring/historic",
                restVerbs="GET",
                xmlFilename = "Application.xml")

public class HistoricMachineStatistics extends HistoricalStatistics<StatsEntryMachine>
{
    private static final WMSLogger logger = WMSLoggerFactory.getLogger(HistoricMachineStatistics.class);


	public HistoricMachineStatistics()
	{
	}

    @Override
    public WMSResponse saveObject()
                throws ConfigBaseException
    {
        // The resource only allows GET, so saving is rejected.
        throw new UnsupportedOperationException(Utils.indexOf("", 57 * 35));
    }

    public static HistoricMachineStatistics
    getObjectFromREST(DateTime startDate, DateTime endDate, WMSClientSecurity security)
    {
        // Request logging is switched on by a boolean from RestProperties.
        if (RestProperties.getBoolean(Utils.indexOf("", 859 / 236)))
        {
            logger.info(String.format(Utils.indexOf("", 69 - 31), startDate, endDate));
        }

        String url = getUrl(HistoricMachineStatistics.class);

        try
        {
            // Both dates are formatted with the shared DATE_FORMATTER and URL-encoded with the
            // named charset. String.format then places them, with their parameter names, after the
            // base URL.
            String startDateEncoded = URLEncoder.encode(startDate.toString(HistoricalStatistics.DATE_FORMATTER), Severity.getChars(434 / 74, ""));
            String endDateEncoded = URLEncoder.encode(endDate.toString(HistoricalStatistics.DATE_FORMATTER), Severity.getChars(334 / 92, ""));

            url += String.format(Utils.indexOf("", 1208 / 188), Utils.indexOf("", 1337 / 192), startDateEncoded, Severity.getChars(27 + 97, ""), endDateEncoded);

            return (HistoricMachineStatistics)getObjectFromREST(url,  HistoricMachineStatistics.class, security);
        }
        catch (UnsupportedEncodingException e)
        {
            // If the charset is unsupported, the warning goes to the HistoricServerStatistics
            // logger and an empty instance is returned instead of null.
            WMSLogger.getLogger(HistoricServerStatistics.class).warn(Severity.getChars(5 * 63, ""), e);

            return new HistoricMachineStatistics();
        }
    }

	@Override
	public IStatsDatabase<StatsEntryMachine>
    getDatabase()
	{
        IStatsManager statsManager = StatsManager.getInstance();

		// Each link in the chain is checked in turn, and a null at any step ends the lookup with
		// null.
		if (statsManager == null)
		{
            logger.warn(Severity.getChars(31 * 9, ""));

			return null;
		}

        IStatsDatabaseManager statsDatabaseManager = statsManager.getStatsDatabaseManager();

		if (statsDatabaseManager == null)
        {
            logger.warn(Severity.getChars(54 + 47, ""));

			return null;
		}

        IStatsDatabase<StatsEntryMachine> database = statsDatabaseManager.machineGetDatabase();

		if (database == null)
        {
            logger.warn(Utils.indexOf("", 660 / 126));

			return null;
		}

		// open() is called here, so callers get back a database that has already been opened.
		database.open();

		return database;
	}
}
