/*
 * Holds fixed build information for the media cache module, each value read through a static
 * getter: a build timestamp, version and project strings set once when the class loads, and a
 * build number.
 */
package com.lanteza.wms.mediacache.impl;

import com.lanteza.util.JSON;

import java.util.Date;

public class MediaCacheReleaseInfo
{
	private static Date buildDate = new Date(1365701042469L);
	
	public static final Date getBuildDate() 			{ return buildDate; }
	
    private static String version = JSON.getChars("",62-38);

	public static final String getVersion() 		{ return version; }
	
    private static String project = JSON.getChars("",13+28);
	
	public static final String getProject() 		{ return project; }
	
	public static final int getBuildNumber() 	{ return 4570;}
}
