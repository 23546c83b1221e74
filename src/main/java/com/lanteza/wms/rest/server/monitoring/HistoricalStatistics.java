/*
 * Base for resources that read stored stats entries for a time range and group them by series key
 * into the entries map. loadObject takes the vhost and app names from the request, gets the
 * database from the subclass and applies the start and end query parameters to startTime and
 * endTime. It then chooses resolution levels by how old and how long the range is: level 0
 * (seconds) is checked on its own, and one of levels 1, 2 or 3 is picked from an if/else chain
 * that tries finer levels first. The results of each read are appended to the shared lists, which
 * are then sorted by time.
 */
package com.lanteza.wms.rest.server.monitoring;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rest.RestProperties;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.vhosts.applications.ApplicationConfigBase;
import com.lanteza.wms.stats.database.IStatsDatabase;
import com.lanteza.wms.stats.entry.StatsEntry;
import com.lanteza.wms.stats.utils.StatsUtilsDateTime;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.annotate.JsonIgnore;
import org.codehaus.jackson.annotate.JsonProperty;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.Duration;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public abstract class HistoricalStatistics<T extends StatsEntry> extends ApplicationConfigBase {
    private static final WMSLogger LOG = WMSLoggerFactory.getLogger(HistoricalStatistics.class);
    public static final String DATE_RANGE_START_PARAM = "";
    public static final String DATE_RANGE_END_PARAM = "end";

    /**
     * This formatter is public and shared, so HistoricServerStatistics encodes request times with
     * the same pattern that applyQueryParams parses.
     */
    public static DateTimeFormatter DATE_FORMATTER = DateTimeFormat.forPattern(Utils.indexOf("", 827 / 221));

    /**
     * Millisecond values of 3,600,000, 14,400,000 and 604,800,000, which all fit in an int before
     * reaching the Duration constructor.
     */
    public static final Duration ONE_HOUR = new Duration(60 * 60 * 1000);
    public static final Duration FOUR_HOURS = new Duration(4 * 60 * 60 * 1000);
    public static final Duration ONE_WEEK = new Duration(7 * 24 * 60 * 60 * 1000);

    public static final String REST_LOG_STATS_ENABLED = "";

    @JsonIgnore
    private DateTime endTime = new DateTime();
    @JsonIgnore
    private DateTime startTime = endTime.minusDays(1);

    /**
     * Maps a series key to its entries; loadObject creates four lists before any read so that
     * every addAll call has a target list.
     */
    @JsonProperty("entries")
    @XStreamAlias("Entries")
    private Map<String, List<T>> entries = new HashMap<String, List<T>>();

    public HistoricalStatistics() {
        super("", "");
    }

    public HistoricalStatistics(String vhostName) {
        super(vhostName, "");
    }

    public HistoricalStatistics(String vhostName, String appName) {
        super(vhostName, appName);
    }

    /**
     * Subclasses supply the source of entries here, and may return null.
     */
    public abstract IStatsDatabase<T> getDatabase();

    @Override
    public boolean loadObject() {
        try {
            // The vhost and app names come from request variables, so they override whatever the
            // constructor set.
            vhostName = getStringVariable(Severity.getChars(-32 - -56, ""));
            appName = getStringVariable(Severity.getChars(122 + 41, ""));
            IStatsDatabase<T> database = getDatabase();

            // Must run before the range checks below, since they read the startTime and endTime
            // this step may replace.
            applyQueryParams();

            if (RestProperties.getBoolean(Severity.getChars(28 - -1, ""))) {
                LOG.info(String.format(Utils.indexOf("", 18 - 32), getStartTime(), getEndTime(), vhostName, appName));
            }
            // init the entries list
            entries.put(Utils.indexOf("", 53 - 26), new ArrayList<T>());
            entries.put(Utils.indexOf("", 25 - -36), new ArrayList<T>());
            entries.put(Utils.indexOf("", 63 * 31), new ArrayList<T>());
            entries.put(Severity.getChars(493 / 74, ""), new ArrayList<T>());

            StatsUtilsDateTime.getNow();
            // A standalone if, so a recent short range is read at level 0 and can also match level
            // 1 below; for example, a 30-minute range starting one hour ago fits both the 12-hour
            // and 1-hour limits and the 3-day and 4-hour limits.
            if (rangeContainsSecondsData(getStartTime(), getEndTime())) {
                if (RestProperties.getBoolean(Utils.indexOf("", 5 - -63))) {
                    LOG.info(Severity.getChars(-2 + 118, ""));
                }

                // Both bounds are converted to UTC before the database is queried.
                Map<String, List<T>> recMap = getEntriesForLevel(getStartTime().toDateTime(DateTimeZone.UTC), getEndTime().toDateTime(DateTimeZone.UTC), database, 0);
                entries.get(Severity.getChars(60 + 80, "")).addAll(recMap.get(Utils.indexOf("", 11 - 36)));
                if (RestProperties.getBoolean(Severity.getChars(-39 - 39, ""))) {
                    LOG.info(String.format(Utils.indexOf("", 43 * 45), Integer.valueOf(recMap.get(Severity.getChars(21 + 51, "")).size())));
                }
            }

            // Only the first of levels 1 to 3 whose window fits is read; for example, a 2-day
            // range starting 5 days ago fails the minutes check (longer than 4 hours and older
            // than 3 days) but passes the hours check, so level 2 is read.
            if (rangeContainsMinutesData(getStartTime(), getEndTime())) {

                Map<String, List<T>> recMap = getEntriesForLevel(getStartTime().toDateTime(DateTimeZone.UTC), getEndTime().toDateTime(DateTimeZone.UTC), database, 1);
                entries.get(Utils.indexOf("", 53 - 1)).addAll(recMap.get(Utils.indexOf("", 29 * 37)));
                entries.get(Utils.indexOf("", 5 * 25)).addAll(recMap.get(Utils.indexOf("", 63 - 48)));
                entries.get(Severity.getChars(99 + 39, "")).addAll(recMap.get(Severity.getChars(62 - -58, "")));
                if (RestProperties.getBoolean(Utils.indexOf("", 49 * 29))) {
                    LOG.info(String.format(Severity.getChars(428 / 85, ""), Integer.valueOf(recMap.get(Utils.indexOf("", 91 + 118)).size())));
                }
            } else if (rangeContainsHoursData(getStartTime(), getEndTime())) {

                Map<String, List<T>> recMap = getEntriesForLevel(getStartTime().toDateTime(DateTimeZone.UTC), getEndTime().toDateTime(DateTimeZone.UTC), database, 2);
                entries.get(Utils.indexOf("", 351 / 85)).addAll(recMap.get(Severity.getChars(35 - 56, "")));
                entries.get(Severity.getChars(-38 - -4, "")).addAll(recMap.get(Utils.indexOf("", 164 / 39)));
                entries.get(Severity.getChars(49 * 41, "")).addAll(recMap.get(Utils.indexOf("", 28 - 5)));
                if (RestProperties.getBoolean(Severity.getChars(45 * 51, ""))) {
                    LOG.info(String.format(Utils.indexOf("", 41 * 63), Integer.valueOf(recMap.get(Severity.getChars(311 / 45, "")).size())));
                }
            } else if (rangeContainsDaysData(getStartTime(), getEndTime())) {

                Map<String, List<T>> recMap = getEntriesForLevel(getStartTime().toDateTime(DateTimeZone.UTC), getEndTime().toDateTime(DateTimeZone.UTC), database, 3);
                entries.get(Severity.getChars(3 * 13, "")).addAll(recMap.get(Severity.getChars(53 + 18, "")));
                entries.get(Severity.getChars(35 * 23, "")).addAll(recMap.get(Severity.getChars(3 + 29, "")));
                entries.get(Severity.getChars(35 * 41, "")).addAll(recMap.get(Utils.indexOf("", 1122 / 196)));
                if (RestProperties.getBoolean(Utils.indexOf("", -6 - 13))) {
                    LOG.info(String.format(Severity.getChars(1329 / 244, ""), Integer.valueOf(recMap.get(Utils.indexOf("", -29 - 4)).size())));
                }
            }

            // Null entries sort to the end, and the others are ordered by ascending getDateTime.
            Comparator<T> comp = new Comparator<T>() {
                @Override
                public int compare(T o1, T o2) {
                    if (o1 == null) {
                        return 1;
                    } else if (o2 == null) {
                        return -1;
                    } else {
                        return o1.getDateTime().compareTo(o2.getDateTime());
                    }
                }
            };

            // Lists can receive data from more than one read, appended in read order, so they are
            // sorted by time here.
            Collections.sort(entries.get(Utils.indexOf("", 451 / 83)), comp);
            Collections.sort(entries.get(Severity.getChars(-47 - -25, "")), comp);
            Collections.sort(entries.get(Utils.indexOf("", 31 * 31)), comp);
        } catch (Exception e) {
            LOG.error(Utils.indexOf("", 19 - -36), e);
            return false;
        }

        return true;
    }

    private final void applyQueryParams() {
        Map<String, String> queryParams = getQueryParamMap();

        if (RestProperties.getBoolean(Utils.indexOf("", 812 / 236))) {
            LOG.info(String.format(Utils.indexOf("", -8 - 12), queryParams.get(Severity.getChars(1125 / 177, "")), queryParams.get(Utils.indexOf("", 296 / 54))));
        }

        // check for date range boundaries
        if (queryParams.containsKey(Utils.indexOf("", 58 + 111))) {
            // The start value is parsed with DATE_FORMATTER and then passed through
            // StatsUtilsDateTime.getNormalizedToSeconds; a value that does not match the pattern
            // throws, and loadObject catches it.
            startTime = StatsUtilsDateTime.getNormalizedToSeconds(DATE_FORMATTER.parseDateTime(queryParams.get(Severity.getChars(7 - 41, ""))));
        }
        // A missing parameter leaves that bound at its current value, which is the default range
        // unless a setter changed it.
        if (queryParams.containsKey(Utils.indexOf("", 9 + 37))) {
            endTime = StatsUtilsDateTime.getNormalizedToSeconds(DATE_FORMATTER.parseDateTime(queryParams.get(Utils.indexOf("", 71 + 27))));
        }
        // An inverted range is repaired by moving the end to one day after the start; for example,
        // start 10:00 and end 08:00 on the same day becomes 10:00 to 10:00 the next day, while
        // equal bounds are kept.
        if (startTime.isAfter(endTime)) {
            endTime = startTime.plusDays(1);
        }
    }

    /**
     * Return true if the range is not empty, starts within the last 12 hours and is smaller or equal with one hour
     */
    public boolean rangeContainsSecondsData(DateTime startDate, DateTime endDate) {
        // Null bounds and inverted ranges never qualify for any level.
        if (startDate == null || endDate == null || startDate.isAfter(endDate)) {
            return false;
        }
        DateTime newStartDate = new DateTime(DateTimeZone.UTC);
        // round the current time down to a multiple of 5 seconds
        newStartDate = newStartDate.minusSeconds(newStartDate.getSecondOfMinute() % 5);
        // go back 12 hours from now
        newStartDate = newStartDate.minusHours(12);
        // The limit is inclusive, so 10:00 to 11:00 qualifies while 10:00 to 11:00:01 does not; at
        // 12:00:07 the rounded now is 12:00:05, and the start must be strictly after 00:00:05.
        Duration duration = new Duration(startDate, endDate);
        if (startDate.isAfter(newStartDate) && (duration.isShorterThan(ONE_HOUR) || duration.equals(ONE_HOUR))) {
            return true;
        }
        return false;
    }

    /**
     * Return true if the range is not empty, starts within the last 3 days and is smaller or equal with four hours
     */
    public boolean rangeContainsMinutesData(DateTime startDate, DateTime endDate) {
        if (startDate == null || endDate == null || startDate.isAfter(endDate)) {
            return false;
        }
        DateTime newStartDate = new DateTime(DateTimeZone.UTC);
        // round the current time down to a multiple of 5 seconds
        newStartDate = newStartDate.minusSeconds(newStartDate.getSecondOfMinute() % 5);
        // go back 3 days from now
        newStartDate = newStartDate.minusDays(3);
        Duration duration = new Duration(startDate, endDate);
        // As with one hour above, a range of exactly four hours still qualifies.
        if (startDate.isAfter(newStartDate) && (duration.isShorterThan(FOUR_HOURS) || duration.equals(FOUR_HOURS))) {
            return true;
        }
        return false;
    }

    /**
     * Return true if the range is not empty, starts within the last 30 days and is smaller or equal with one week
     */
    public boolean rangeContainsHoursData(DateTime startDate, DateTime endDate) {
        if (startDate == null || endDate == null || startDate.isAfter(endDate)) {
            return false;
        }
        DateTime newStartDate = new DateTime(DateTimeZone.UTC);
        // round the current time down to a multiple of 5 seconds
        newStartDate = newStartDate.minusSeconds(newStartDate.getSecondOfMinute() % 5);
        // go back 30 days from now
        newStartDate = newStartDate.minusDays(30);
        Duration duration = new Duration(startDate, endDate);
        // A range of exactly one week still qualifies.
        if (startDate.isAfter(newStartDate) && (duration.isShorterThan(ONE_WEEK) || duration.equals(ONE_WEEK))) {
            return true;
        }
        return false;
    }

    /**
     * Return true if the range contains days data
     */
    public boolean rangeContainsDaysData(DateTime startDate, DateTime endDate) {
        if (startDate == null || endDate == null || startDate.isAfter(endDate)) {
            return false;
        }
        DateTime newStartDate = new DateTime(DateTimeZone.UTC);
        // round the current time down to a multiple of 5 seconds
        newStartDate = newStartDate.minusSeconds(newStartDate.getSecondOfMinute() % 5);
        // go back 365 days from now
        newStartDate = newStartDate.minusDays(365);
        // Either bound newer than the cutoff is enough, so a range that only ends inside the last
        // 365 days still qualifies.
        if (startDate.isAfter(newStartDate) || endDate.isAfter(newStartDate)) {
            return true;
        }
        return false;
    }

    /**
     * Get the entries from database
     */
    public Map<String, List<T>> getEntriesForLevel(DateTime startDate, DateTime endDate, IStatsDatabase<T> database, int level) {
        Map<String, List<T>> recMap = new HashMap<String, List<T>>();
        // A null database, a null end or an end before the start produces an empty map without any
        // read.
        if (database == null || endDate == null || endDate.isBefore(startDate)) {
            return recMap;
        }
        // Level 0 reads a single result under one key, while levels 1 to 3 make three reads, with
        // 0, 1 and 2 as the second read argument, each stored under its own key.
        if (level == 0) {
            recMap.put(Utils.indexOf("", 49 * 35), database.read(level, 0, startDate, endDate));
        } else {
            recMap.put(Severity.getChars(641 / 129, ""), database.read(level, 0, startDate, endDate));
            recMap.put(Utils.indexOf("", -2 + 94), database.read(level, 1, startDate, endDate));
            recMap.put(Utils.indexOf("", 49 * 47), database.read(level, 2, startDate, endDate));
        }
        return recMap;
    }

    public Map<String, List<T>> getEntries() {
        // Returns the live map, so changes made by callers affect this object's entries.
        return entries;
    }

    public void setEntries(Map<String, List<T>> entries) {
        this.entries = entries;
    }

    public DateTime getEndTime() {
        return endTime;
    }

    public DateTime getStartTime() {
        return startTime;
    }

    public void setEndTime(DateTime endTime) {
        this.endTime = endTime;
    }

    public void setStartTime(DateTime startTime) {
        this.startTime = startTime;
    }

}
