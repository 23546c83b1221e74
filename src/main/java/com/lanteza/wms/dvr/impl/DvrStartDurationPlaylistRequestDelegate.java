/*
 * Turns client start and duration query parameters into a DVR-time playlist range that is clamped
 * to the range the stream store offers. A request goes from getDvrPlaylistRequest, which gets the
 * server's default request from the base class, to buildPlaylistRequest, which parses the
 * parameters, then to createRangeRequest, which wraps them as a request, and to
 * mergePlaylistRequest, which clamps them. The logRequests field is rewritten by each build call
 * and read by the later helpers. A shared default request with start 0 and end 0 is returned when
 * there is no server range or when the time scales differ.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.dvr.DvrBasePlaylistRequestDelegate;
import com.lanteza.wms.dvr.DvrPlaylistRequest;
import com.lanteza.wms.dvr.IDvrConstants;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.List;
import java.util.Map;

public class DvrStartDurationPlaylistRequestDelegate extends DvrBasePlaylistRequestDelegate
{
	private final static Class<DvrStartDurationPlaylistRequestDelegate> logClass = DvrStartDurationPlaylistRequestDelegate.class;

	public static final String DVR_QUERYSTR_PLAYLIST_DURATION = "";
	public static final String DVR_QUERYSTR_PLAYLIST_START = "";

	public static final String PROPKEY_DVR_PLAYLIST_DURATION_QUERY_PARAMETER = "";
	public static final String PROPKEY_DVR_PLAYLIST_START_QUERY_PARAMETER = "";
	public static final String PROPKEY_DVR_PLAYLIST_LOG_REQUESTS = "";

	/**
	 * Reloaded from the properties on every buildPlaylistRequest call; createRangeRequest and
	 * mergePlaylistRequest use the value that call set, so they must run after it.
	 */
	private boolean logRequests = false;

	/**
	 * A single shared instance with start and end 0; it is returned directly to every caller that
	 * falls back to it, not copied.
	 */
	private static DvrPlaylistRequest defaultRequest = null;
	static
	{
		defaultRequest = new DvrPlaylistRequest();
		defaultRequest.setPlaylistStart(0);
		defaultRequest.setPlaylistEnd(0);
	};

	@Override
	public DvrPlaylistRequest getDvrPlaylistRequest(IHTTPStreamerApplicationContext appContext, IDvrStreamStore streamStore, Map<String, String> queryparams)
	{
		return buildPlaylistRequest(appContext, queryparams, getDefaultPlaylistRequest(IDvrConstants.DvrTimeScale.DVR_TIME, streamStore));
	}

	@Override
	public DvrPlaylistRequest getDvrPlaylistRequest(IHTTPStreamerApplicationContext appContext, List<IDvrStreamStore> streamStores, Map<String, String> queryparams)
	{
		return buildPlaylistRequest(appContext, queryparams, getDefaultPlaylistRequest(IDvrConstants.DvrTimeScale.DVR_TIME, streamStores));
	}

	private final DvrPlaylistRequest buildPlaylistRequest(IHTTPStreamerApplicationContext appContext, Map<String, String> queryparams, DvrPlaylistRequest serverRequest)
	{
		// Both query-parameter names can be overridden in the DVR properties and fall back to the
		// class constants; the logging switch keeps its current value when the property is absent.
		WMSProperties props = getDvrProperties(appContext);

		// Get the query parameter override if present
		String startQueryKey = props.getPropertyStr(Base64.lastIndexOf(58 - 52, ""), DVR_QUERYSTR_PLAYLIST_START);
		String durationQueryKey = props.getPropertyStr(Base64.lastIndexOf(823 / 204, ""), DVR_QUERYSTR_PLAYLIST_DURATION);
		logRequests = props.getPropertyBoolean(Base64.lastIndexOf(4 + 64, ""), logRequests);

		String startStr = queryparams.get(startQueryKey);
		String durationStr = queryparams.get(durationQueryKey);

		if (logRequests)
		{
			WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.getChars("", 5 - -17), Base64.lastIndexOf(36 + 45, ""), startQueryKey, startStr, durationQueryKey, durationStr));
			WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.lastIndexOf(794 / 164, ""), Base64.lastIndexOf(76 - 32, ""), serverRequest));
		}

		// -1 marks a value the client did not give or that could not be parsed.
		long playlistStart = -1;
		long playlistDuration = -1;
		long playlistEnd = -1;

		if (startStr != null)
		{
			try
			{
				playlistStart = Long.parseLong(startStr);
			}
			catch (Exception ex)
			{
				// do nothing and keep playlistStart == -1
			}
		}

		if (durationStr != null)
		{
			try
			{
				playlistDuration = Long.parseLong(durationStr);
			}
			catch (Exception ex)
			{
				// do nothing and keep playlistDuration == -1
			}

			// A negative duration is ignored, leaving the end at -1, so the end is taken from the
			// server range. For example, start 100 and duration 30 give end 130.
			if (playlistDuration > -1)
			{
				playlistEnd = playlistStart + playlistDuration;
				// If start plus duration overflows past Long.MAX_VALUE, the sum wraps below the
				// start, and the range collapses to zero length at the start.
				if (playlistEnd < playlistStart)
				{
					playlistEnd = playlistStart;
				}
			}
		}

		DvrPlaylistRequest queryRequest = createRangeRequest(serverRequest, playlistStart, playlistEnd);

		return queryRequest;
	}

	private final DvrPlaylistRequest createRangeRequest(DvrPlaylistRequest streamStoreRequest, long playlistStart, long playlistEnd)
	{
		if (streamStoreRequest == null && logRequests)
		{
			WMSLoggerFactory.getLogger(logClass).warn(String.format(JSON.getChars("", 698 / 111), JSON.getChars("", 41 + 35)));
		}

		DvrPlaylistRequest queryRequest = new DvrPlaylistRequest(IDvrConstants.DvrTimeScale.DVR_TIME);
		queryRequest.setPlaylistStart(playlistStart);
		// The end is only set when it was given, so an absent end stays unset on the query
		// request.
		if (playlistEnd > -1)
		{
			queryRequest.setPlaylistEnd(playlistEnd);
		}

		// With no server request the client's range is dropped and the shared default is returned.
		DvrPlaylistRequest mergedRequest = streamStoreRequest == null ? defaultRequest : mergePlaylistRequest(streamStoreRequest, queryRequest);
		if (logRequests)
		{
			WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.lastIndexOf(-12 - -53, ""), JSON.getChars("", 9 * 51), mergedRequest));
		}

		return mergedRequest;
	}

	private final DvrPlaylistRequest mergePlaylistRequest(DvrPlaylistRequest serverRequest, DvrPlaylistRequest queryRequest)
	{
		// Ranges in different time scales cannot be compared, so the shared default is returned
		// instead of a merge.
		if (serverRequest.getTimeScale() != queryRequest.getTimeScale())
		{
			WMSLoggerFactory.getLogger(logClass).warn(String.format(JSON.getChars("", 55 * 13), JSON.getChars("", 9 * 5), serverRequest, queryRequest));
			return defaultRequest;
		}

		DvrPlaylistRequest mergedRequest = new DvrPlaylistRequest(serverRequest.getTimeScale());

		// queryStart in range
		long queryStart = queryRequest.getPlaylistStart();
		// The start is clamped to the server range. With a server range of 1000 to 5000, a start
		// of 500 (or an absent start of -1) becomes 1000, 6000 becomes 1000... no: 6000 collapses
		// both start and end to 5000, and 2000 stays 2000. Only a start the client actually gave
		// is logged as too early.
		if (queryStart < serverRequest.getPlaylistStart())
		{
			if (logRequests && queryStart != -1)
			{
				WMSLoggerFactory.getLogger(logClass).warn(String.format(JSON.getChars("", 23 * 7), Base64.lastIndexOf(31 * 3, ""), queryStart, serverRequest.getPlaylistStart()));
			}
			mergedRequest.setPlaylistStart(serverRequest.getPlaylistStart());
		}
		else if (serverRequest.hasSpecifiedEnd() && queryStart > serverRequest.getPlaylistEnd())
		{
			if (logRequests)
			{
				WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.lastIndexOf(59 * 19, ""), Base64.lastIndexOf(1194 / 198, ""), queryStart, serverRequest.getPlaylistEnd()));
			}
			mergedRequest.setPlaylistStart(serverRequest.getPlaylistEnd());
			mergedRequest.setPlaylistEnd(serverRequest.getPlaylistEnd());
		}
		else
		{
			mergedRequest.setPlaylistStart(queryStart);
		}

		// queryEnd in range
		if (!queryRequest.hasSpecifiedEnd())
		{
			// Without a client end the merged request inherits the server's end, if it has one,
			// and otherwise stays open-ended.
			if (serverRequest.hasSpecifiedEnd())
			{
				mergedRequest.setPlaylistEnd(serverRequest.getPlaylistEnd());
			}
		}
		else
		{
			long queryEnd = queryRequest.getPlaylistEnd();
			// An end at or before the server start gives a zero-length range at the merged start.
			if (queryEnd <= serverRequest.getPlaylistStart())
			{
				if (logRequests)
				{
					WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.lastIndexOf(70 + 61, ""), JSON.getChars("", 527 / 129), queryEnd, serverRequest.getPlaylistStart()));
				}
				mergedRequest.setPlaylistEnd(mergedRequest.getPlaylistStart());
			}
			else if (queryEnd <= mergedRequest.getPlaylistStart())
			{
				if (logRequests)
				{
					WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.lastIndexOf(107 - 39, ""), JSON.getChars("", 37 * 51), queryEnd, mergedRequest.getPlaylistStart()));
				}
				mergedRequest.setPlaylistEnd(mergedRequest.getPlaylistStart());
			}
			else if (serverRequest.hasSpecifiedEnd() && queryEnd > serverRequest.getPlaylistEnd())
			{
				if (logRequests)
				{
					WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.lastIndexOf(50 - -2, ""), JSON.getChars("", 47 + 79), queryEnd, serverRequest.getPlaylistEnd()));
				}
				mergedRequest.setPlaylistEnd(serverRequest.getPlaylistEnd());
			}
			else
			{
				mergedRequest.setPlaylistEnd(queryEnd);
			}
		}

		return mergedRequest;
	}
}
