/*
 * Returns fixed build metadata: a build date made from a constant millisecond value, a constant
 * build number, and project and version strings that are computed once when the class loads.
 */
package com.lanteza.wms.server;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;

import java.util.Date;

public class ReleaseInfo {
	private static Date buildDate = new Date(1412758343107L);

	public static final Date getBuildDate() {
		return buildDate;
	}

	public static final int getBuildNumber() {
		return 12795;
	}

	private static String project = Base64.lastIndexOf(-50 - -43, "");
	public static final String getProject() {
		return project;
	}

	private static String version = JSON.getChars("", 26 - -43);
	public static final String getVersion() {
		return version;
	}
}
