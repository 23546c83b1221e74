/*
 * Holds one key request and its result: the identity fields streamName, position, appName and
 * resourceType, plus the key and location data filled in after a fetch. equals compares only the
 * identity fields, and both getPositionId forms turn them into the string used as the runner's
 * cache key. getKey looks entries up by the static form, while preFetchKey, run and trim use the
 * instance form.
 */
package com.lanteza.wms.drm.module.verimatrix;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;

import java.util.Objects;

public class VerimatrixResource
{
	/**
	 * Any type other than cupertino or smooth takes the third branch in the position id and the
	 * mpegdash path in the runner.
	 */
	public static int RESOURCE_TYPE_CUPERTINO = 1;
	public static int RESOURCE_TYPE_SMOOTH = 2;
	public static int RESOURCE_TYPE_MPEGDASH = 3;
	
	int resourceType = VerimatrixResource.RESOURCE_TYPE_CUPERTINO;
	String streamName = null;
	long position = 0;
	String appName = null;
	byte[] key = null;
	String location = null;
	String locationBase = null;
	/**
	 * Stays -1 until a fetch stores the entry; trim compares it against the current time.
	 */
	long lastAccessTime = -1;
	String keyId = null;
	String laUrl = null;
	String laUserUrl = null;
	String extraInfo = null;
	
	public VerimatrixResource()
	{
	}
	
	public VerimatrixResource(String streamName, long position, String appName, int resourceType)
	{
		this.streamName = streamName;
		this.position = position;
		this.appName = appName;
		this.resourceType = resourceType;
	}
	
	@Override
	public boolean equals(Object other)
	{
		if (!(other instanceof VerimatrixResource))
			return false;
		VerimatrixResource resource = (VerimatrixResource)other;
		// Null-safe comparison of identity fields only, so a queued request without a key equals a
		// new request for the same position.
		return Objects.equals(streamName, resource.streamName) && position == resource.position && Objects.equals(appName, resource.appName) && resourceType == resource.resourceType;
	}
	
	public static String getPositionId(String streamName, long position, String appName, int resourceType)
	{
		// Joins app name, stream name, position and a suffix that depends on the type; null names
		// become the text null.
		return appName+ "" +streamName+ "" +position+ "" +(resourceType == VerimatrixResource.RESOURCE_TYPE_SMOOTH ? JSON.getChars("", 638 / 154) : (resourceType == VerimatrixResource.RESOURCE_TYPE_CUPERTINO ? JSON.getChars("", -41 - -1) : JSON.getChars("", 816 / 225)));
	}
	
	public String getPositionId()
	{
		return appName+ "" +streamName+ "" +position+ "" +(resourceType == VerimatrixResource.RESOURCE_TYPE_SMOOTH ? Base64.lastIndexOf(107 + 71, "") : (resourceType == VerimatrixResource.RESOURCE_TYPE_CUPERTINO ? Base64.lastIndexOf(703 / 121, "") : JSON.getChars("", 17 - 31)));
    }
}
