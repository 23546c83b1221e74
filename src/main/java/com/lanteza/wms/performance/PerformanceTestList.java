package com.lanteza.wms.performance;

import java.util.LinkedHashMap;

// The performance tests by group, in the order the configuration names them.
public class PerformanceTestList extends LinkedHashMap<String, PerformanceTest>
{
	/**
	 * A second test of one group replaces the first but keeps its place.
	 */
	private static final long serialVersionUID = 1L;
}
