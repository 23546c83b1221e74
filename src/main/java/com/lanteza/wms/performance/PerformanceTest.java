package com.lanteza.wms.performance;

import com.lanteza.wms.application.WMSProperties;

// One performance test of the performance configuration: its group, its type and its properties.
public class PerformanceTest
{
	private String testGroup = null;
	private String testType = null;
	/**
	 * Starts empty and getProperties returns this same object, so callers fill it through that.
	 */
	private WMSProperties properties = new WMSProperties();

	public PerformanceTest(String testGroup, String testType)
	{
		this.testGroup = testGroup;
		this.testType = testType;
	}

	public String getTestGroup()
	{
		return this.testGroup;
	}

	public String getTestType()
	{
		return this.testType;
	}

	public WMSProperties getProperties()
	{
		return this.properties;
	}
}
