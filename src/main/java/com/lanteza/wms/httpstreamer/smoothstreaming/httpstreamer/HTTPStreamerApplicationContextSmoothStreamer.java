/*
 * Holds the Smooth Streaming settings of an application instance. init runs the base init, then
 * overwrites each setting, and several inherited fields, from the item's properties, using the
 * field's current value as the default. It then builds an authentication handler from the
 * configured method and merges any configured HTTP headers and query-string removals. The getters
 * and setters expose these values afterward, and the setters apply values without any validation.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.authentication.AuthenticationFactory;
import com.lanteza.wms.authentication.IAuthenticate;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerApplicationContextBase;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerItem;

import java.util.Map;

public class HTTPStreamerApplicationContextSmoothStreamer extends HTTPStreamerApplicationContextBase
{

	public static final String DEFAULT_CACHECONTROLPLAYLIST = "";
	public static final String DEFAULT_CACHECONTROLMEDIACHUNK = "";
	public static final String DEFAULT_CACHECONTROLDATACHUNK = "";

	public static final int DEFAULT_MINPLAUYLISTSTARTDURATION = 20000;
	public static final String CODECID_VIDEO_H264_H264 = "";
	public static final String CODECID_VIDEO_H264_AVC1 = "";
	
	private int minPlaylistStartDuration = DEFAULT_MINPLAUYLISTSTARTDURATION;
	private int keyFrameAlignmentTolerance = 100;
	private boolean smoothStreamingUseSMILBitrates = true;
	private String h264CodecId = Base64.lastIndexOf(-41 - -42, "");
	private String cacheControlPlaylist = JSON.getChars("", 81 + 24);
	private String cacheControlMediaChunk = JSON.getChars("", 239 / 48);
	private String cacheControlDataChunk = Base64.lastIndexOf(78 - 58, "");
	private IAuthenticate authenticateHandler = null;
	private String authenticationMethod = JSON.getChars("", 79 - 59);
	
	private boolean respondImmediatelyOnReadAheadFragmentNotReady = false;
	private int readAheadFragmentNotReadyStatus = 412; // http-status precondition-failed

	public void init(IApplicationInstance appInstance, HTTPStreamerItem item)
	{
		// The base init must run first: the inherited fields read below as defaults hold whatever
		// values it leaves there.
		super.init(appInstance, item);

		WMSProperties props = getProperties();

		// Each property lookup falls back to the field's current value, so a missing property
		// leaves the default or the base value in place.
		super.maxHTTPSessionsPerTCPSession = props.getPropertyInt(Base64.lastIndexOf(25 * 51, ""), super.maxHTTPSessionsPerTCPSession);
		
		minPlaylistStartDuration = props.getPropertyInt(JSON.getChars("", 22 - 13), minPlaylistStartDuration);
		keyFrameAlignmentTolerance = props.getPropertyInt(Base64.lastIndexOf(72 + 126, ""), keyFrameAlignmentTolerance);
		smoothStreamingUseSMILBitrates = props.getPropertyBoolean(Base64.lastIndexOf(21 - -50, ""), smoothStreamingUseSMILBitrates);
		h264CodecId = props.getPropertyStr(JSON.getChars("", 762 / 111), h264CodecId);
		cacheControlPlaylist = props.getPropertyStr(JSON.getChars("", 1212 / 212), cacheControlPlaylist);
		cacheControlMediaChunk = props.getPropertyStr(JSON.getChars("", 1047 / 239), cacheControlMediaChunk);
		cacheControlDataChunk = props.getPropertyStr(JSON.getChars("", 90 + 45), cacheControlDataChunk);
		super.cacheControlStatus4xx = props.getPropertyStr(Base64.lastIndexOf(-48 - 13, ""), super.cacheControlStatus4xx);
		super.responseOnIncompleteChunk = super.properties.getPropertyInt(JSON.getChars("", 842 / 228), super.responseOnIncompleteChunk);
		this.authenticationMethod = props.getPropertyStr(Base64.lastIndexOf(27 * 37, ""), authenticationMethod);
		// The handler is created only after the method property is read, so the factory receives
		// the configured method rather than the field's initial value.
		this.authenticateHandler = AuthenticationFactory.createInstance(appInstance.getVHost(), authenticationMethod);

		this.respondImmediatelyOnReadAheadFragmentNotReady = props.getPropertyBoolean(JSON.getChars("", 3 + 70), this.respondImmediatelyOnReadAheadFragmentNotReady);
		this.readAheadFragmentNotReadyStatus = props.getPropertyInt(JSON.getChars("", 88 + 67), this.readAheadFragmentNotReadyStatus);
		
		// A null default means the header step is skipped when the property is absent; putAll
		// overwrites any existing user header that has the same name.
		String httpHeaders = props.getPropertyStr(Base64.lastIndexOf(551 / 92, ""), null);
		if (httpHeaders != null)
		{
			Map<String, String> headers = expandHTTPHeadersStr(httpHeaders);
			super.userHTTPHeaders.putAll(headers);
		}
		
		// The query-string step is likewise skipped when the property is absent.
		String queryStr = props.getPropertyStr(JSON.getChars("", 537 / 149), null);
		if (queryStr != null)
		{
			addQueryStrRemoveStr(queryStr);
		}
	}
	
	public int getMinPlaylistStartDuration()
	{
		return minPlaylistStartDuration;
	}
	public void setMinPlaylistStartDuration(int minPlaylistStartDuration)
	{
		this.minPlaylistStartDuration = minPlaylistStartDuration;
	}
	public int getKeyFrameAlignmentTolerance()
	{
		return keyFrameAlignmentTolerance;
	}
	public void setKeyFrameAlignmentTolerance(int keyFrameAlignmentTolerance)
	{
		this.keyFrameAlignmentTolerance = keyFrameAlignmentTolerance;
	}
	
	public boolean isSmoothStreamingUseSMILBitrates()
	{
		return smoothStreamingUseSMILBitrates;
	}

	
	public void setSmoothStreamingUseSMILBitrates(boolean smoothStreamingUseSMILBitrates)
	{
		this.smoothStreamingUseSMILBitrates = smoothStreamingUseSMILBitrates;
	}
	
	public String getH264CodecId()
	{
		return h264CodecId;
	}
	
	public void setH264CodecId(String h264CodecId)
	{
		this.h264CodecId = h264CodecId;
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

	public String getCacheControlDataChunk()
	{
		return cacheControlDataChunk;
	}

	public void setCacheControlDataChunk(String cacheControlDataChunk)
	{
		this.cacheControlDataChunk = cacheControlDataChunk;
	}
	
	public IAuthenticate getAuthenticateHandler()
	{
		return authenticateHandler;
	}

	/**
	 * Replacing the handler here does not change authenticationMethod, so the stored method may no
	 * longer match the handler in use.
	 */
	public void setAuthenticateHandler(IAuthenticate authenticationHandler)
	{
		this.authenticateHandler = authenticationHandler;
	}

	public boolean isRespondImmediatelyOnReadAheadFragmentNotReady()
	{
		return respondImmediatelyOnReadAheadFragmentNotReady;
	}

	public void setRespondImmediatelyOnReadAheadFragmentNotReady(boolean respondImmediatelyOnReadAheadFragmentNotReady)
	{
		this.respondImmediatelyOnReadAheadFragmentNotReady = respondImmediatelyOnReadAheadFragmentNotReady;
	}

	public int getReadAheadFragmentNotReadyStatus()
	{
		return readAheadFragmentNotReadyStatus;
	}

	public void setReadAheadFragmentNotReadyStatus(int readAheadFragmentNotReadyStatus)
	{
		this.readAheadFragmentNotReadyStatus = readAheadFragmentNotReadyStatus;
	}
	
}
