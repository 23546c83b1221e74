/*
 * Each getter asks getAttribute for one or more attribute names of the
 * java.lang:type=OperatingSystem bean, and uses the value only when it is a Number.
 */
package com.lanteza.wms.bootstrap;

import javax.management.MBeanServer;
import javax.management.ObjectName;

// Machine figures read from the platform's OperatingSystem MBean; the given default when the bean or attribute is missing
public class BootstrapOperatingSystemUtils
{
	private static Object getAttribute(MBeanServer mbs, String... names)
	{
		// Without an MBean server, every getter returns its default.
		if (mbs == null)
			return null;
		// Names are tried in order and the first that reads without an exception wins. So
		// TotalMemorySize is used when the bean has it, and TotalPhysicalMemorySize otherwise.
		// Failures are dropped silently.
		for (String name : names)
		{
			try
			{
				return mbs.getAttribute(new ObjectName("java.lang:type=OperatingSystem"), name);
			}
			catch (Exception e)
			{
			}
		}
		return null;
	}

	public static long getTotalPhysicalMemorySize(MBeanServer mbs, long defaultValue)
	{
		Object v = getAttribute(mbs, "TotalMemorySize", "TotalPhysicalMemorySize");
		return v instanceof Number ? ((Number)v).longValue() : defaultValue;
	}

	public static long getFreePhysicalMemorySize(MBeanServer mbs, long defaultValue)
	{
		Object v = getAttribute(mbs, "FreeMemorySize", "FreePhysicalMemorySize");
		return v instanceof Number ? ((Number)v).longValue() : defaultValue;
	}

	public static int getAvailableProcessors(MBeanServer mbs, int defaultValue)
	{
		Object v = getAttribute(mbs, "AvailableProcessors");
		return v instanceof Number ? ((Number)v).intValue() : defaultValue;
	}

	public static long getProcessCpuTime(MBeanServer mbs, long defaultValue)
	{
		Object v = getAttribute(mbs, "ProcessCpuTime");
		return v instanceof Number ? ((Number)v).longValue() : defaultValue;
	}
}
