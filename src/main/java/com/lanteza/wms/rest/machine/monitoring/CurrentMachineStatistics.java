/*
 * Builds a snapshot of machine and server statistics for a read-only REST resource. loadObject
 * reads physical memory, processor count and process CPU time through
 * BootstrapOperatingSystemUtils using the platform MBean server, and heap usage from the
 * MemoryMXBean. It sums disk space over every filesystem root and takes the connection count and
 * uptime from the Server singleton, then stores everything in fields that Jackson and XStream
 * serialize. CPU use comes from getCpuUsage, which compares process CPU time with wall-clock time
 * since the previous call, using static state shared by all instances. getSystemUptime is a
 * separate static helper that runs an external command chosen by the OS property and turns its
 * output into milliseconds.
 */
package com.lanteza.wms.rest.machine.monitoring;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.lanteza.wms.bootstrap.BootstrapOperatingSystemUtils;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.RestProperties;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSDescription;
import com.lanteza.wms.rest.WMSResponse;
import com.lanteza.wms.rest.restserver.WMSRestLogger;
import com.lanteza.wms.server.Server;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.management.ManagementFactory;
import java.lang.management.MemoryMXBean;
import java.lang.management.OperatingSystemMXBean;
import java.text.DateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.management.MBeanServer;

import org.apache.log4j.Logger;
import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.codehaus.jackson.annotate.JsonProperty;

@JsonAutoDetect(JsonMethod.NONE)
@XStreamAlias("CurrentMachineStatistics")

@WMSDescription(text="Machine Level Current Statistics",
                get="Retrieves current statictics for the machine")

@WMSConfig(restLocation="/v2/machine/monitoring/current",
                restVerbs="GET",
                xmlFilename = "")

public class CurrentMachineStatistics extends ConfigBase
{
    /**
     * getSystemUptime compiles these patterns once and applies them to the captured uptime text,
     * reading the day count, the hour and minute counts, or the minute count from their groups.
     */
    private static final Pattern minutesPattern = Pattern.compile(Severity.getChars(84 + 90, ""));
    private static final Pattern hoursMinutesPattern = Pattern.compile(Utils.indexOf("", -36 - -2));
    private static final Pattern daysPattern = Pattern.compile(Severity.getChars(51 * 21, ""));

	/**
	 * Whole seconds the server has been running. It is a primitive, so it serializes as 0 before
	 * loadObject runs, while the boxed fields below stay null.
	 */
	@JsonProperty("serverUptime")
	@XStreamAlias("ServerUptime")
	private long serverUptime;

	/**
	 * Percentages set by loadObject, where cpuIdle is 100 minus cpuSystem and cpuUser, so the
	 * three always add up to 100.
	 */
	@JsonProperty("cpuIdle")
	@XStreamAlias("CpuIdle")
	protected Integer cpuIdle;

	@JsonProperty("cpuUser")
	@XStreamAlias("CpuUser")
	protected Integer cpuUser;

	@JsonProperty("cpuSystem")
	@XStreamAlias("CpuSystem")
	protected Integer cpuSystem;

	/**
	 * memoryUsed is total physical memory minus free memory, each read with a fallback argument of
	 * 0.
	 */
	@JsonProperty("memoryFree")
	@XStreamAlias("MemoryFree")
	protected Long memoryFree;

	@JsonProperty("memoryUsed")
	@XStreamAlias("MemoryUsed")
	protected Long memoryUsed;

	/**
	 * heapFree is the heap maximum minus the used amount, so it includes room the heap can still
	 * grow into. If the JVM defines no maximum, getMax returns -1 and this value is negative.
	 */
	@JsonProperty("heapFree")
	@XStreamAlias("HeapFree")
	protected Long heapFree;

	@JsonProperty("heapUsed")
	@XStreamAlias("HeapUsed")
	protected Long heapUsed;

	/**
	 * Both values are summed over every root from File.listRoots. For example, roots of 500 GB and
	 * 100 GB with 200 GB and 50 GB free give diskFree 250 GB and diskUsed 350 GB.
	 */
	@JsonProperty("diskFree")
	@XStreamAlias("DiskFree")
	protected Long diskFree;

	@JsonProperty("diskUsed")
	@XStreamAlias("DiskUsed")
	protected Long diskUsed;

	@JsonProperty("connectionCount")
	@XStreamAlias("ConnectionCount")
	protected Long connectionCount;

    /**
     * getSystemUptime searches the first line of the command output with this pattern and takes
     * group 1 as the uptime text.
     */
    private static final Pattern uptimeOutputPattern = Pattern.compile(Utils.indexOf("", 123 - 8));

    private static final Logger logger = WMSRestLogger.getLogger();
    /**
     * Read once at class load; loadObject declares a local with the same name, which hides this
     * field inside that method.
     */
    private static int processorCount = ManagementFactory.getOperatingSystemMXBean().getAvailableProcessors();;
    /**
     * Baseline for getCpuUsage, shared by every instance. A lastSampleNanos of 0 means no sample
     * has been taken yet.
     */
    private static long lastSampleNanos = 0;
    private static long lastProcessCpuTime = 0;


	public CurrentMachineStatistics()
	{
    	initUrl();
	}

    /**
     * The resource only allows GET, so saving is rejected with an UnsupportedOperationException.
     */
    @Override
    public WMSResponse
    saveObject()
            throws ConfigBaseException
    {
        throw new UnsupportedOperationException(Utils.indexOf("", -51 - 27));
    }

	@Override
    public boolean
	loadObject()
	{
        // Whether the load is logged depends on a boolean read from RestProperties.
        if (RestProperties.getBoolean(Utils.indexOf("", 392 / 129)))
        {
            logger.info(Utils.indexOf("", 383 / 61));
        }

        //Load the memory
        MBeanServer mbs = null;
        // If the platform MBean server cannot be obtained, mbs stays null and the helper calls
        // below get null along with their fallback arguments.
        try
        {
            mbs = ManagementFactory.getPlatformMBeanServer();
        }
        catch (Exception ignored) {
          //the platform doesn't support standard bean server or retrieving values threw an exception
        }

        //This function retrieves the total RAM
        long totalRAMSize = BootstrapOperatingSystemUtils.getTotalPhysicalMemorySize(mbs,0);
        //This function retrieves the currently free RAM
        long freeRAMSize = BootstrapOperatingSystemUtils.getFreePhysicalMemorySize(mbs,0);
        int processorCount = BootstrapOperatingSystemUtils.getAvailableProcessors(mbs,1);;

        //Load the cpu
        cpuSystem = 0; //always reported as 0
        // The ratio from getCpuUsage can approach the core count, so it is scaled by 100 and
        // divided by processorCount. For example, a ratio of 1.5 on 4 processors gives (int)(150 /
        // 4) = 37, and cpuIdle becomes 63. On the first call the ratio is 0, so cpuIdle is 100.
        double processCpuTime = getCpuUsage(mbs);
        cpuUser = (int)((100 * processCpuTime) / processorCount);
        cpuIdle = 100 - cpuSystem - cpuUser;

        //Load the RAM
        memoryUsed = (totalRAMSize - freeRAMSize);
        memoryFree = freeRAMSize;

        //Load the heap
        MemoryMXBean memory = ManagementFactory.getMemoryMXBean();

        heapUsed  = memory.getHeapMemoryUsage().getUsed();
        // Each call to getHeapMemoryUsage takes a fresh snapshot, so the max used here comes from
        // a different reading than heapUsed.
        heapFree = (memory.getHeapMemoryUsage().getMax() - heapUsed);

        //Load the disk space
        long totalSpace = 0;
        long totalFreeSpace = 0 ;

        File[] roots = File.listRoots();
        for (File root : roots)
        {
            totalSpace += root.getTotalSpace();
            totalFreeSpace += root.getFreeSpace();
        }

        diskFree = totalFreeSpace;
        diskUsed = totalSpace - totalFreeSpace;

        //Load Stats
        Server server = Server.getInstance();

        connectionCount = server.getConnectionCounter().getCurrent();

        //Load Uptime
        serverUptime = (long)server.getTimeRunningSeconds();

        // The same property lookup scheme as at the start decides whether to log the finished
        // snapshot through toString.
        if (RestProperties.getBoolean(Utils.indexOf("", 59 * 3)))
        {
            logger.info(Utils.indexOf("", -34 - -40) + this.toString());
        }
        
		return true;
	}

    /**
     * Returns uptime in milliseconds. It returns 0 when the OS matches neither branch, when no
     * output line matches, or when any exception is swallowed by the catch.
     */
    public static long getSystemUptime() throws Exception
    {
        long uptime = 0;

        try
        {
            // The property value is lowercased so the contains checks below ignore case.
            String os = System.getProperty(Severity.getChars(401 / 78, "")).toLowerCase();

            if (os.contains(Severity.getChars(992 / 162, "")))
            {
                // This branch scans the command output for the first line with a given prefix and
                // treats the rest of that line as the boot time.
                Process uptimeProc = Runtime.getRuntime().exec(Utils.indexOf("", 57 * 17));

                BufferedReader in = new BufferedReader(new InputStreamReader(uptimeProc.getInputStream()));

                String line;

                while ((line = in.readLine()) != null)
                {
                    if (line.startsWith(Utils.indexOf("", 11 + 89)))
                    {
                        // The prefix is removed by length, and the remainder is parsed in the
                        // default locale's SHORT date and MEDIUM time format. A ParseException
                        // ends in the catch and gives 0.
                        Date boot = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.MEDIUM).parse(line.substring(Utils.indexOf("", -45 - 35).length()));

                        uptime = System.currentTimeMillis() - boot.getTime();

                        break;
                    }
                }
            }
            else if (os.contains(Utils.indexOf("", 9 * 9)) || os.contains(Utils.indexOf("", -53 - 10)) || os.contains(Severity.getChars(59 * 25, "")) || os.contains(Utils.indexOf("", -39 - 33)))
            {
                // This branch reads only the first line of the command output.
                Process uptimeProc = Runtime.getRuntime().exec(Severity.getChars(525 / 124, ""));
                String line = (new BufferedReader(new InputStreamReader(uptimeProc.getInputStream()))).readLine();

                if (line != null)
                {
                    Matcher matcher = uptimeOutputPattern.matcher(line);

                    if (matcher.find())
                    {
                        String uptimePart = matcher.group(1),
                                timePeriod = null,
                                hoursPart = null,
                                minutesPart = null;

                        // The day count is taken only when the uptime text contains the marker
                        // checked here.
                        if (uptimePart.contains(Severity.getChars(49 * 49, "")))
                        {
                            matcher = daysPattern.matcher(uptimePart);

                            if (matcher.find())
                            {
                                timePeriod = matcher.group(1);
                            }
                        }

                        // contains("") holds for every string, so hoursMinutesPattern is tried on
                        // all uptime text, with groups 1 and 2 giving hours and minutes.
                        if (uptimePart.contains(""))
                        {
                            matcher = hoursMinutesPattern.matcher(uptimePart);

                            if (matcher.find())
                            {
                                hoursPart = matcher.group(1);
                                minutesPart = matcher.group(2);
                            }
                        }

                        // This runs after the hours-and-minutes step, so a match here overwrites
                        // any minutesPart found there.
                        if (uptimePart.contains(Severity.getChars(1141 / 234, "")))
                        {
                            matcher = minutesPattern.matcher(uptimePart);

                            if (matcher.find())
                            {
                                minutesPart = matcher.group(1);
                            }
                        }

                        // Any part that was not found counts as 0.
                        int days = (timePeriod != null) ? Integer.parseInt(timePeriod) : 0;
                        int hours = (hoursPart != null) ? Integer.parseInt(hoursPart) : 0;
                        int minutes = (minutesPart != null) ? Integer.parseInt(minutesPart) : 0;

                        // The 60000L literal makes the arithmetic long. For example, 2 days, 3
                        // hours and 15 minutes give 900000 + 10800000 + 172800000 = 184500000 ms.
                        uptime = (minutes * 60000L) + (hours * 60000L * 60) + (days * 60000L * 60 * 24);
                    }
                }
            }
        }
        catch (Exception ignored)
        {
        }

        return uptime;
    }


    public static CurrentMachineStatistics
    getObjectFromREST(WMSClientSecurity security)
    {
        Map<String, String[]> params = new HashMap<String, String[]>();

        // Requests the URL registered for this class through the inherited getObjectFromREST,
        // passing the caller's security, and casts the result.
        return (CurrentMachineStatistics)getObjectFromREST(getUrl(CurrentMachineStatistics.class), CurrentMachineStatistics.class, security);
    }

	/**
	 * Returns process CPU time divided by wall-clock time since the previous sample, then moves
	 * the baseline to now. For example, 3 s of CPU over 2 s elapsed gives 1.5.
	 */
	public synchronized double getCpuUsage(MBeanServer mbs ) {
		// if first call, initialise and return 0
		if (lastSampleNanos == 0) {
			// The first call only records a baseline, because there is no earlier sample to
			// measure against.
			initCpuSampling();
			return 0.0f;
		}

		long nanoTime = System.nanoTime();

		Long lCpuTime = 0l;		

		// The current CPU time comes from BootstrapOperatingSystemUtils with a fallback of 0,
		// while the baseline in initCpuSampling comes from the MXBean directly.
		lCpuTime = BootstrapOperatingSystemUtils.getProcessCpuTime(mbs,0l);		
		long processCpuTime = lCpuTime;

		double elapsedProcessCpuInNanos = processCpuTime - lastProcessCpuTime;
		// find out how long since last sample
		double elapsedNanos = nanoTime - lastSampleNanos;
		
		// Note: elapsedProcessCpuInNanos can be > elapsedNanos if multiple
		// processor cores are enabled.
		// This is why it makes sense to divide elapsedNanos by number of cores
		double cpuInc = elapsedProcessCpuInNanos / elapsedNanos;

		// updated cached values and return up-to-date statistics
		lastSampleNanos = nanoTime;
		// Updating both values means the next call measures only the interval since this one.
		lastProcessCpuTime = (long)processCpuTime;

		return cpuInc;
	}

	/*
	 * collect an initial sample of times so next sample can be correlated
	 * against duration and cpu time since now
	 */
	private final void initCpuSampling() {
		// CPU time is only available when the bean is the com.sun.management variant. Otherwise
		// lastProcessCpuTime keeps its previous value, which is 0 on the first call.
		lastSampleNanos = System.nanoTime();
		java.lang.management.OperatingSystemMXBean os = ManagementFactory
				.getOperatingSystemMXBean();
		if (os instanceof com.sun.management.OperatingSystemMXBean) {
			lastProcessCpuTime = ((com.sun.management.OperatingSystemMXBean) os)
					.getProcessCpuTime();
		}
	}

	public Integer getCpuIdle() {
		return cpuIdle;
	}

	public Integer getCpuUser() {
		return cpuUser;
	}

	public Integer getCpuSystem() {
		return cpuSystem;
	}

	public Long getMemoryFree() {
		return memoryFree;
	}

	public Long getMemoryUsed() {
		return memoryUsed;
	}

	public Long getDiskFree() {
		return diskFree;
	}

	public Long getDiskUsed() {
		return diskUsed;
	}

	public void setCpuIdle(Integer cpuIdle) {
		this.cpuIdle = cpuIdle;
	}

	public void setCpuUser(Integer cpuUser) {
		this.cpuUser = cpuUser;
	}

	public void setCpuSystem(Integer cpuSystem) {
		this.cpuSystem = cpuSystem;
	}

	public void setMemoryFree(Long memoryFree) {
		this.memoryFree = memoryFree;
	}

	public void setMemoryUsed(Long memoryUsed) {
		this.memoryUsed = memoryUsed;
	}

	public void setDiskFree(Long diskFree) {
		this.diskFree = diskFree;
	}

	public void setDiskUsed(Long diskUsed) {
		this.diskUsed = diskUsed;
	}

	public Long getConnectionCount() {
		return connectionCount;
	}

	public void setConnectionCount(Long connectionCount) {
		this.connectionCount = connectionCount;
	}

	public Long getHeapFree() {
		return heapFree;
	}

	public Long getHeapUsed() {
		return heapUsed;
	}

	public void setHeapFree(Long heapFree) {
		this.heapFree = heapFree;
	}

	public void setHeapUsed(Long heapUsed) {
		this.heapUsed = heapUsed;
	}

	public long getServerUptime() {
		return serverUptime;
	}

	public void setServerUptime(long serverUptime) {
		this.serverUptime = serverUptime;
	}

	@Override
	public String toString() {
		// Joins every statistic except cpuSystem with labels, for the log line in loadObject.
		return Utils.indexOf("", 21 * 25) + serverUptime + Utils.indexOf("", 620 / 114)
				+ cpuIdle + Utils.indexOf("", 503 / 108) + cpuUser + Severity.getChars(3 * 9, "")
				+ memoryFree + Severity.getChars(507 / 104, "") + memoryUsed + Utils.indexOf("", 59 + 32)
				+ heapFree + Severity.getChars(428 / 87, "") + heapUsed
				+ Utils.indexOf("", 115 + 23) + diskFree + Severity.getChars(75 + 14, "")
				+ diskUsed + Utils.indexOf("", 92 + 32) + connectionCount + "";
	}
}
