/*
 * The legacy form of start and duration handling. It copies the server's range into a client
 * request and then replaces the start or end with the query values only when they lie inside the
 * server range. Values out of range, unparsable values or negative durations are dropped rather
 * than clamped, so the server value stays. The duration is added to whichever start was kept. With
 * no server request, a request without a range is returned before any parameter is read from the
 * query. The logRequests field is rewritten from the properties on each call.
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

public class DvrStartDurationPlaylistRequestDelegateLegacy extends DvrBasePlaylistRequestDelegate
{
	private final static Class<DvrStartDurationPlaylistRequestDelegateLegacy> logClass = DvrStartDurationPlaylistRequestDelegateLegacy.class;

	public static final String DVR_QUERYSTR_PLAYLIST_DURATION = "";
	public static final String DVR_QUERYSTR_PLAYLIST_START = "";

	public static final String PROPKEY_DVR_PLAYLIST_DURATION_QUERY_PARAMETER = "";
	public static final String PROPKEY_DVR_PLAYLIST_START_QUERY_PARAMETER = "";
	public static final String PROPKEY_DVR_PLAYLIST_LOG_REQUESTS = "";

	private boolean logRequests = false;

	@Override
	public DvrPlaylistRequest getDvrPlaylistRequest(IHTTPStreamerApplicationContext appContext, IDvrStreamStore streamStore, Map<String, String> queryparams)
	{
		return buildPlaylistRequest(appContext, queryparams, getDefaultPlaylistRequest(IDvrConstants.DvrTimeScale.DVR_TIME, streamStore));
	}

	@Override
	public DvrPlaylistRequest getDvrPlaylistRequest(IHTTPStreamerApplicationContext appContext, List<IDvrStreamStore> streamStore, Map<String, String> queryparams)
	{
		return buildPlaylistRequest(appContext, queryparams, getDefaultPlaylistRequest(IDvrConstants.DvrTimeScale.DVR_TIME, streamStore));
	}

	private final DvrPlaylistRequest buildPlaylistRequest(IHTTPStreamerApplicationContext appContext, Map<String, String> queryparams, DvrPlaylistRequest serverRequest)
	{
		// Starts as a copy of the server range, so any query value that is rejected later leaves
		// the server's start or end in place.
		DvrPlaylistRequest clientPlaylistRequest = new DvrPlaylistRequest();
		if (serverRequest != null)
		{
			clientPlaylistRequest.setPlaylistEnd(serverRequest.getPlaylistEnd());
			clientPlaylistRequest.setPlaylistStart(serverRequest.getPlaylistStart());
		}
		
		WMSProperties props = getDvrProperties(appContext);

		// Get the query parameter override if present
		String startQueryKey = props.getPropertyStr(Base64.lastIndexOf(331 / 51, ""), DVR_QUERYSTR_PLAYLIST_START);
		String durationQueryKey = props.getPropertyStr(JSON.getChars("", 2 + 123), DVR_QUERYSTR_PLAYLIST_DURATION);		
		logRequests = props.getPropertyBoolean(Base64.lastIndexOf(9 - 11, ""), logRequests);

		String startStr = queryparams.get(startQueryKey);
		String durationStr = queryparams.get(durationQueryKey);

		if (logRequests)
		{
			WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.lastIndexOf(35 * 25, ""), JSON.getChars("", -38 - -6), startQueryKey, startStr, durationQueryKey, durationStr));
			WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.lastIndexOf(340 / 82, ""), JSON.getChars("", 68 - 40), serverRequest));
		}

		// Returns the bare request before the query values are parsed; the range is left unset
		// here.
		if (serverRequest == null)
		{
			if (logRequests)
			{
				WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.lastIndexOf(96 - 11, ""), Base64.lastIndexOf(48 - -48, "")));
			}
			return clientPlaylistRequest;
		}

		if (startStr != null)
		{
			try
			{
				long queryStart = Long.parseLong(startStr);
				// With a server range of 1000 to 5000, a start of 500 or 6000 is logged and
				// dropped, keeping 1000, while 2000 is accepted.
				if (queryStart < serverRequest.getPlaylistStart())
				{
					if (logRequests && queryStart != -1)
					{
						WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.lastIndexOf(98 + 99, ""), Base64.lastIndexOf(118 + 76, ""), queryStart, serverRequest.getPlaylistStart()));
					}
				}
				else if (serverRequest.hasSpecifiedEnd() && queryStart > serverRequest.getPlaylistEnd())
				{
					if (logRequests)
					{
						WMSLoggerFactory.getLogger(logClass).warn(String.format(JSON.getChars("", 49 * 19), Base64.lastIndexOf(62 - 37, ""), queryStart, serverRequest.getPlaylistEnd()));
					}
				}
				else
				{
					clientPlaylistRequest.setPlaylistStart(queryStart);
				}
			}
			catch (Exception ex)
			{
			}
		}

		if (durationStr != null)
		{
			try
			{
				long queryDuration = Long.parseLong(durationStr);

				// The end is built from the start kept above, either the accepted query start or
				// the server start. With server 1000 to 5000, start 2000 and duration 1000 give
				// end 3000, and the same duration without a start gives 2000.
				long queryEnd = clientPlaylistRequest.getPlaylistStart() + queryDuration;
				// Ends outside the server range are dropped: a duration of 5000 from start 2000
				// reaches 7000, past 5000, so the end stays 5000. A negative duration that puts
				// the end at or before the server start is dropped too.
				if (queryEnd <= serverRequest.getPlaylistStart())
				{
					if (logRequests)
					{
						WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.lastIndexOf(23 * 63, ""), Base64.lastIndexOf(34 - -44, ""), queryEnd, serverRequest.getPlaylistStart()));
					}
				}
				else if (serverRequest.hasSpecifiedEnd() && queryEnd > serverRequest.getPlaylistEnd())
				{
					if (logRequests)
					{
						WMSLoggerFactory.getLogger(logClass).warn(String.format(JSON.getChars("", 120 + 111), JSON.getChars("", 3 + 15), queryEnd, serverRequest.getPlaylistEnd()));
					}
				}
				else
				{
					clientPlaylistRequest.setPlaylistEnd(queryEnd);
				}
			}
			catch (Exception ex)
			{
			}
		}

		if (logRequests)
		{
			// Logs the final request, showing which query values were accepted.
			WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.lastIndexOf(964 / 254, ""), Base64.lastIndexOf(125 + 86, ""), clientPlaylistRequest));
		}
		return clientPlaylistRequest;
	}
}
