/*
 * Turns the tuning file's values and the running system into the heap size and collector string in
 * force. calculateTuning fills both fields, and the getters only read them.
 */
package com.lanteza.wms.bootstrap;

import java.lang.management.GarbageCollectorMXBean;
import java.lang.management.ManagementFactory;

// The tuning in force: heap size in megabytes ("<n>M" or "<n>G" from Tune.xml, else the running heap) and the garbage collector
public class BootstrapTuningResult
{
	private long heapSize = 0;
	private String gcStr = null;

	public static BootstrapTuningResult calculateTuning(BootstrapSystemTuningInfo info, BootstrapTuningConfig config)
	{
		BootstrapTuningResult result = new BootstrapTuningResult();
		// config must not be null. An empty or unparsable HeapSize falls back to
		// info.getHeapMemory().
		result.heapSize = parseMegabytes(config.getHeapSize(), info.getHeapMemory());
		String gc = config.getGarbageCollector();
		if (gc == null || gc.isEmpty())
		{
			StringBuilder sb = new StringBuilder();
			// When no collector is named, the names of the JVM's collector beans are joined with
			// ", ", so two beans named A and B give "A, B".
			for (GarbageCollectorMXBean bean : ManagementFactory.getGarbageCollectorMXBeans())
				sb.append(sb.length() > 0 ? ", " : "").append(bean.getName());
			gc = sb.toString();
		}
		result.gcStr = gc;
		return result;
	}

	private static long parseMegabytes(String value, long otherwise)
	{
		if (value == null)
			return otherwise;
		String v = value.trim().toUpperCase();
		long factor = 1;
		// "2G" gives 2 * 1024 = 2048. "512m" is upper-cased and gives 512, and "300" gives 300.
		// "1.5G" fails parseLong and takes the fallback.
		if (v.endsWith("G"))
			factor = 1024;
		if (v.endsWith("G") || v.endsWith("M"))
			v = v.substring(0, v.length() - 1);
		try
		{
			return Long.parseLong(v) * factor;
		}
		catch (NumberFormatException e)
		{
			return otherwise;
		}
	}

	public long getHeapSize()
	{
		return heapSize;
	}

	public String getGCStr()
	{
		return gcStr;
	}
}
