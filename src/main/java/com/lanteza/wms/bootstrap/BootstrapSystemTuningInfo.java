/*
 * Measures the machine once, on the first call to the synchronized getSystemTuningInfo. The
 * figures are kept in a single shared instance that later calls return unchanged.
 */
package com.lanteza.wms.bootstrap;

import java.lang.management.ManagementFactory;
import java.lang.management.OperatingSystemMXBean;

// What the machine offers the server, as the tuning handler reads it: cores, heap and memory (in megabytes).
public class BootstrapSystemTuningInfo
{
	private static BootstrapSystemTuningInfo instance = null;

	private int cores = 1;
	private long heapMemory = 0;
	private long physicalMemory = 0;
	private boolean is64Bit = true;

	public static synchronized BootstrapSystemTuningInfo getSystemTuningInfo()
	{
		if (instance == null)
			instance = new BootstrapSystemTuningInfo();
		return instance;
	}

	private BootstrapSystemTuningInfo()
	{
		Runtime runtime = Runtime.getRuntime();
		this.cores = runtime.availableProcessors();
		// maxMemory is in bytes, and dividing by 1048576 gives megabytes; for example, 2147483648
		// bytes give 2048.
		this.heapMemory = runtime.maxMemory() / (1024L * 1024L);
		OperatingSystemMXBean osBean = ManagementFactory.getOperatingSystemMXBean();
		// Physical memory is read only from the com.sun.management bean; where the platform bean
		// is not that type, the value stays 0.
		if (osBean instanceof com.sun.management.OperatingSystemMXBean)
			this.physicalMemory = ((com.sun.management.OperatingSystemMXBean)osBean).getTotalMemorySize() / (1024L * 1024L);
		String arch = System.getProperty("os.arch", "");
		// Any os.arch ending in 64, such as amd64 or aarch64, counts as 64 bit; an unset property
		// counts as not.
		this.is64Bit = arch.endsWith("64");
	}

	public int getCores()
	{
		return this.cores;
	}

	public long getHeapMemory()
	{
		return this.heapMemory;
	}

	public long getPhysicalMemory()
	{
		return this.physicalMemory;
	}

	public boolean is64Bit()
	{
		return this.is64Bit;
	}
}
