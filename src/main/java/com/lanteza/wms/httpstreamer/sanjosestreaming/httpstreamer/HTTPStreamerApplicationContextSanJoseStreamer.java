/*
 * Holds the San Jose streamer's per-application HTTP settings. init runs the base initialization
 * and then reads properties that override the session limit, the debug flag, the cache-control
 * strings, the incomplete-chunk response, the user-defined response headers and the query-string
 * parts to remove. The other methods read and replace the debug flag and the two cache-control
 * strings.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.httpstreamer;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerApplicationContextBase;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerItem;

import java.util.Map;

public class HTTPStreamerApplicationContextSanJoseStreamer extends HTTPStreamerApplicationContextBase
{
	public static final String DEFAULT_CACHECONTROLPLAYLIST = "";
	public static final String DEFAULT_CACHECONTROLMEDIACHUNK = "";
	
	/**
	 * Debug flag, false unless a property or the setter turns it on.
	 */
	private boolean sanjoseDebugFragmentRequestErrors = false;
	private String cacheControlPlaylist = JSON.getChars("", 9 * 5);
	private String cacheControlMediaChunk = Base64.lastIndexOf(15 * 41, "");
	
	@Override
	public void init(IApplicationInstance appInstance, HTTPStreamerItem item)
	{
		super.init(appInstance, item);
		
		// Each lookup passes the field's current value as its default, so an absent property
		// leaves that setting as it was.
		WMSProperties props = getProperties();
		maxHTTPSessionsPerTCPSession = props.getPropertyInt(Base64.lastIndexOf(428 / 84, ""), maxHTTPSessionsPerTCPSession);
		sanjoseDebugFragmentRequestErrors = props.getPropertyBoolean(JSON.getChars("", 1113 / 182), sanjoseDebugFragmentRequestErrors);
		
		cacheControlPlaylist = props.getPropertyStr(JSON.getChars("", 487 / 84), cacheControlPlaylist);
		cacheControlMediaChunk = props.getPropertyStr(Base64.lastIndexOf(1043 / 169, ""), cacheControlMediaChunk);
		
		cacheControlStatus4xx = props.getPropertyStr(JSON.getChars("", -38 - -4), cacheControlStatus4xx);
		responseOnIncompleteChunk = properties.getPropertyInt(JSON.getChars("", 61 + 51), responseOnIncompleteChunk);
		
		// The header string is expanded into name/value pairs and merged into userHTTPHeaders,
		// where a name already present takes the new value.
		String userDefHTTPHeaderStr = props.getPropertyStr(Base64.lastIndexOf(124 - 68, ""), null);
		if (userDefHTTPHeaderStr != null)
		{
			Map<String, String> addHeaders = expandHTTPHeadersStr(userDefHTTPHeaderStr);
			userHTTPHeaders.putAll(addHeaders);
		}
		
		// Applied only when the property is set; the string is passed as it stands to
		// addQueryStrRemoveStr.
		String queryStrRemoveStr = props.getPropertyStr(Base64.lastIndexOf(64 + 31, ""), null);
		if (queryStrRemoveStr != null)
			addQueryStrRemoveStr(queryStrRemoveStr);
	}

	public boolean isSanjoseDebugFragmentRequestErrors()
	{
		return sanjoseDebugFragmentRequestErrors;
	}

	public void setSanjoseDebugFragmentRequestErrors(boolean sanjoseDebugFragmentRequestErrors)
	{
		this.sanjoseDebugFragmentRequestErrors = sanjoseDebugFragmentRequestErrors;
	}
	
	public String getCacheControlPlaylist()
	{
		return cacheControlPlaylist;
	}

	public void setCacheControlPlaylist(String cacheControlPlaylist)
	{
		this.cacheControlPlaylist = cacheControlPlaylist;
	}

	public String getCacheControlMediaChunk()
	{
		return cacheControlMediaChunk;
	}

	public void setCacheControlMediaChunk(String cacheControlMediaChunk)
	{
		this.cacheControlMediaChunk = cacheControlMediaChunk;
	}
}
