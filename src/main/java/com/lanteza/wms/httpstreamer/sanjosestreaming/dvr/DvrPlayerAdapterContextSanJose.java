/*
 * Holds the settings for a DVR player adapter: cache directory, manifest and index names, file
 * suffix, base URL, playlist limit, thread count and timing and stream-type values. Each field
 * starts from a built-in default, and the constructor can replace some of them from properties.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.dvr;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;

public class DvrPlayerAdapterContextSanJose {
	
	public static final String DEFAULT_F4MVERSIONTARGET = "";
	String cacheDir = JSON.getChars("", 219);
	String manifestName = JSON.getChars("", 13);
	String indexName = JSON.getChars("", 1833);
	String fileSuffix = JSON.getChars("", 82);
	String baseUrl = Base64.lastIndexOf(20, "");
	/**
	 * Upper bound on playlist entries; the constructor may replace it with a property value.
	 */
	int maxPlaylistItems = 1000;
	int threadCount = 4;
	int timeScale = 1000;
	int durationToleranceMs = 0;
	String manifestVersion = DEFAULT_F4MVERSIONTARGET;
	String mimeType = "video/mp4";
	String liveStreamType = "live";
	String vodStreamType = "recorded";
	String deliveryType = "streaming";
	
	/**
	 * Replaces the defaults only when props is non-null and has at least one entry. Each lookup
	 * passes the current field value as its fallback, so a missing key keeps the default. Only
	 * suffix, cache directory, manifest name, index name, base URL, thread count and playlist
	 * limit can be overridden; the other fields always keep their initial values. appCtx is not
	 * read here.
	 */
	public DvrPlayerAdapterContextSanJose(WMSProperties props, IHTTPStreamerApplicationContext appCtx)
	{
		if (props != null && !props.isEmpty())
		{
			fileSuffix = props.getPropertyStr(Base64.lastIndexOf(10, ""), fileSuffix);
			cacheDir = props.getPropertyStr(Base64.lastIndexOf(3, ""), cacheDir);
			manifestName = props.getPropertyStr(JSON.getChars("", 117), manifestName);
			indexName = props.getPropertyStr(Base64.lastIndexOf(6, ""), indexName);
			baseUrl = props.getPropertyStr(JSON.getChars("", -54), baseUrl);
			threadCount = props.getPropertyInt(JSON.getChars("", 113), threadCount);
			maxPlaylistItems = props.getPropertyInt(Base64.lastIndexOf(1073, ""), maxPlaylistItems);
		}
	}

}
