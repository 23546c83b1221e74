package com.lanteza.wms.dvr.impl;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.dvr.DvrBasePlaylistRequestDelegate;
import com.lanteza.wms.dvr.DvrPlaylistRequest;
import com.lanteza.wms.dvr.IDvrConstants;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

/** 
 * Summary:<br> 
 *     This playlist request delegate combines the DVR properties and the passed properties Map to generate a DvrPlaylistRequest
 *     from a UTC based start time and a duration given as query string parameters, limited to the playlist available in the given stream store.<br><p> 
 *   
 *   Methods included:<br>
 *     - getDvrPlaylistRequest()           - Builds the default playlist request of the stream store(s) and narrows it by the passed properties.<br><ul>
 *          - resolveRequest()             - Reads the DVR properties and the passed properties and returns the resulting DvrPlaylistRequest.<br><ul>
 *               - intersectRequests()     - Calculates the playlist start and end range from the range of the stream store and the range requested by the client.<ul>
 *                    - formatTime()       - Formats a millisecond time value with the configured format and a given time zone.<br>
 *                    - describeRequest()  - Generates a human readable playlist range description for request logging.</ul>
 *               - convertLocalTimeToUTC() - Parses the client start time with the configured format and time zone.</ul></ul><br><p>
 */
public class DvrUtcStartDurationPlaylistRequestDelegate extends DvrBasePlaylistRequestDelegate
{
	
	private static final Class<DvrUtcStartDurationPlaylistRequestDelegate> logClass = DvrUtcStartDurationPlaylistRequestDelegate.class;
	
	public static final String DVR_QUERYSTR_PLAYLIST_START = "";
	public static final String DVR_QUERYSTR_PLAYLIST_DURATION = "";
    
	/** 
	* Property naming the query string parameter that holds the start time of a playlist request.<br><p>
	*/
	public static final String PROPKEY_DVR_PLAYLIST_START_QUERY_PARAMETER = "";
	/** 
	* Property naming the query string parameter that holds the duration of a playlist request.<br><p>
	*/
	public static final String PROPKEY_DVR_PLAYLIST_DURATION_QUERY_PARAMETER = "";
	/** 
	* Defines the format expected to be passed to the server signifying client playlist request start time.<br>
	*     Expected value: SimpleDateFormat pattern.<br><p>
	*/
	public static final String PROPKEY_DVR_PLAYLIST_UTC_FORMAT = "";
	/** 
	* Defines the time zone of the client playlist request start time.<br>
	*     Expected value: a Java TimeZone ID.<br><p>
	*/	
	public static final String PROPKEY_DVR_PLAYLIST_UTC_TIME_ZONE = "";
	/** 
	* Property to determine if each property input value and selected output value will be logged.<br>
	*     These logs are helpful when trouble-shooting unexpected playlist indexing.<br>
	*     Expected value: true/false.<br>
	*     Default value: false<br><p>
	*/
	public static final String PROPKEY_DVR_PLAYLIST_LOG_REQUESTS =  "";
	
	private boolean logRequests = false;
	private String utcFormat = JSON.getChars("", 101 + 105);
    private DateFormat dateFormat = new SimpleDateFormat(Base64.lastIndexOf(5 - 7, ""));
    private String utcTimeZone = JSON.getChars("", 102 + 87);
    private static DvrPlaylistRequest fallbackRequest = null;
    
    static
    {
    	fallbackRequest = new DvrPlaylistRequest();
    	fallbackRequest.setPlaylistStart(0L);
    	fallbackRequest.setPlaylistEnd(0L);
    }
    
	/** 
	* Summary:<br> 
	*     Overrides the DvrBasePlaylistRequestDelegate getDvrPlaylistRequest() method 
	*     to retrieve a DvrPlaylistRequest sent from the client.<br><p>
	*     
	*   See Also:<br>
	*     @param appCtx - IHTTPStreamerApplicationContext application context<br>
	*     @param dvrStreamStore - IDvrStreamStore source of the originating data<br>
	*     @param props - Map client properties<br><p>
	*/
	@Override
	public DvrPlaylistRequest getDvrPlaylistRequest(IHTTPStreamerApplicationContext appCtx, IDvrStreamStore dvrStreamStore, Map<String, String> props)
	{
		return resolveRequest(appCtx, props, getDefaultPlaylistRequest(IDvrConstants.DvrTimeScale.UTC_TIME, dvrStreamStore));
	}

	/** 
	* Summary:<br> 
	*     Overrides the DvrBasePlaylistRequestDelegate getDvrPlaylistRequest() method 
	*     to retrieve a DvrPlaylistRequest sent from the client.<br><p>
	*     
	*   See Also:<br>
	*     @param appCtx - IHTTPStreamerApplicationContext application context<br>
	*     @param dvrStreamStores - List<IDvrStreamStore> list of candidates stream stores<br>
	*     @param props - Map client properties<br><p>
	*/
	@Override
	public DvrPlaylistRequest getDvrPlaylistRequest(IHTTPStreamerApplicationContext appCtx, List<IDvrStreamStore> dvrStreamStores, Map<String, String> props)
	{
		return resolveRequest(appCtx, props, getDefaultPlaylistRequest(IDvrConstants.DvrTimeScale.UTC_TIME, dvrStreamStores));
	}
	
	/** 
	* Summary:<br> 
	*     Supplements the getDvrPlaylistRequest() methods above to determine which properties 
	*     have been received from the Map props/DVR properties and returns a DvrPlaylistRequest object based on those properties.<br><p>
	*     
	*   See Also:<br>
	*     @param appCtx - IHTTPStreamerApplicationContext application context<br>
	*     @param props - Map client properties<br>
	*     @param initialDefaultRequest - DvrPlaylistRequest default request<br><p>
	*     Return values:<br>
	*     @return DvrPlaylistRequest request object with the normalized UTC requested start time and duration<br><p>
	*/
	private final DvrPlaylistRequest resolveRequest(IHTTPStreamerApplicationContext appCtx, Map<String, String> props, DvrPlaylistRequest initialDefaultRequest)
	{
		// Step 1.	Load properties...
		// Step 1A. Get DVR properties
		WMSProperties dvrProperties = getDvrProperties(appCtx);
		
		// Step 1B. Get parameters to parse
		String techQueryStrStart = dvrProperties.getPropertyStr(Base64.lastIndexOf(7 * 45, ""), "");
		String techQueryStrDuration = dvrProperties.getPropertyStr(JSON.getChars("", -35 - -49), "");
		
		// Step 1C. Get client properties
		logRequests = dvrProperties.getPropertyBoolean(JSON.getChars("", 39 - 52), logRequests);
		utcFormat = dvrProperties.getPropertyStr(JSON.getChars("", 3 * 9), utcFormat);
		utcTimeZone = dvrProperties.getPropertyStr(Base64.lastIndexOf(-58 - 15, ""), utcTimeZone);
		
		try
		{	// Verify selected date format is proper
			if (utcFormat.contains("") || utcFormat.contains("") || utcFormat.contains(""))
			{
				WMSLoggerFactory.getLogger(logClass).warn(String.format(JSON.getChars("", -53 - -59),
																		JSON.getChars("", 83 + 10),
																		utcFormat));
			}
		}
		catch (Exception formatException)
		{
			WMSLoggerFactory.getLogger(logClass).warn(String.format(JSON.getChars("", 707 / 110),
																	Base64.lastIndexOf(204 / 37, ""),
																	utcFormat),
													  formatException);
			return fallbackRequest;
		}

		// Step 1D. Get query string property values
		String queryStrStart = props.get(techQueryStrStart);
		String queryStrDuration = props.get(techQueryStrDuration);
		// Output client input values if requested
		if (logRequests)
		{	// Request parameters...
			WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.getChars("", 23 * 23),
																	Base64.lastIndexOf(5 + 3, ""),
																	Base64.lastIndexOf(44 + 56, ""),
																	utcFormat));
			WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.lastIndexOf(-49 - 21, ""),
																	JSON.getChars("", 496 / 76),
																	JSON.getChars("", 57 * 33),
																	utcTimeZone));
			WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.getChars("", 122 + 23),
																	JSON.getChars("", 80 + 110),
																	techQueryStrStart,
																	queryStrStart,
																	techQueryStrDuration,
																	queryStrDuration));
			
			WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.lastIndexOf(9 + 101, ""),
																	JSON.getChars("", 18 - -42),
																	initialDefaultRequest == null ? null : describeRequest(initialDefaultRequest)));
		}
		
		// Step 2.	If no parameter is passed returns the default request.
		if (StringUtils.isEmpty(queryStrStart) && StringUtils.isEmpty(queryStrDuration))
		{
			return initialDefaultRequest;
		}
		// Step 3.	Calculate UTC playlist start time
		/*	1. Parse the time input per the defined format and time zone.
		 *	2. If the returned date is null, returns the fallback request with a zero as the start and end values.
		 *	3. Take the requested start timestamp value.
		 */
		Date reqDate = null;
		long reqUtcStart = -1;
		long reqUtcEnd = -1;
		
		if (queryStrStart != null)
		{
			try
			{	// Calculate UTC playlist start time
				reqDate = convertLocalTimeToUTC(queryStrStart);	// Step 3.1
				if (logRequests)
				{	// Log the parsed start time in the configured and the UTC time zone...
					dateFormat.setTimeZone(TimeZone.getTimeZone(utcTimeZone));
					String localTime = dateFormat.format(reqDate);
					dateFormat.setTimeZone(TimeZone.getTimeZone(JSON.getChars("", 15 - 60)));
					String utcTime = dateFormat.format(reqDate);
					WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.lastIndexOf(61 + 13, ""),
																			Base64.lastIndexOf(646 / 190, ""),
																			techQueryStrStart, queryStrStart,
																			localTime, utcTime, reqDate.getTime()));
				}
			}
			catch (Exception ex)
			{	// Time parsing error...
				WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.lastIndexOf(9 + 67, ""),
																		Base64.lastIndexOf(-15 + 104, ""),
																		utcFormat, queryStrStart),
														  ex);
			}
		}
		if (reqDate == null)
		{	// Fallback request for time parsing error...
			return fallbackRequest;
		}
		reqUtcStart = reqDate.getTime();	// Step 3.3
		
		// Step 4.	Calculate end of requested playlist (Unix timestamp)
		if (queryStrDuration != null)
		{	// Use requested duration to calculate end of requested playlist
			long reqDuration = -1L;
			try
			{
				reqDuration = Long.parseLong(queryStrDuration);	// Step 4.1
			}
			catch (Exception e1)
			{	// Step 4.2: an unparsable duration is ignored
				reqDuration = -1;
			}
			if (reqDuration > -1 )
			{	// Have valid request duration...
				reqUtcEnd = reqUtcStart + reqDuration;	// Step 4.3
				if (reqUtcEnd < reqUtcStart)
				{	// Checks to protect against a reqUtcEnd value less then reqUtcStart...
					reqUtcEnd = reqUtcStart;
				}
			}	// No valid duration leaves reqUtcEnd at -1
		}
		
		// Step 5.	Generate fallback if there is no available request
		if (initialDefaultRequest == null)
		{
			// Without a default request, return the fallback request with zero start and end.
			if (logRequests)
			{	// Fallback request for missing default...
				WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.lastIndexOf(185 / 42, ""),
																		Base64.lastIndexOf(-3 - -6, "")));
			}
			return fallbackRequest;
		}
		
		// Step 6.	Generate new DvrPlaylistRequest
		DvrPlaylistRequest reqUtc = new DvrPlaylistRequest(IDvrConstants.DvrTimeScale.UTC_TIME);
		{	// Generate new DvrPlaylistRequest...
			reqUtc.setPlaylistStart(reqUtcStart);
			if (reqUtcEnd > -1)
			{	// Have end of playlist...
				reqUtc.setPlaylistEnd(reqUtcEnd);
			}
		}
		DvrPlaylistRequest actualRequest = intersectRequests(initialDefaultRequest, reqUtc);	// Step 7
		// Output resultant DvrPlaylistRequest if requested
		if (logRequests)
		{	// Return actual playlist request...
			WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.getChars("", 34 - -62),
																	Base64.lastIndexOf(52 + 24, ""),
																	actualRequest));
		}
		return actualRequest;
	}	// End resolveRequest()

	/** 
	* Summary:<br> 
	*     Calculates the playlist start and end (duration) range requested by the client based on the playlist 
	*     range provided by the stream store and the range requested by the client.<br><p>
	*     
	*   Parameters:<br>
	*     @param request - DvrPlaylistRequest properties from the DVR stream store's playlist provider<br>
	*     @param requestedRange - DvrPlaylistRequest range requested by the client<br><p>
	*     
	*  Return values:<br>
	*     @return DvrPlaylistRequest resulting request, or the fallback request if the time scales differ<br><p>
	*/
	private final DvrPlaylistRequest intersectRequests(DvrPlaylistRequest request, DvrPlaylistRequest requestedRange)
	{
		// Step 1.	Both requests must use the same time scale
		if (request.getTimeScale() != requestedRange.getTimeScale())
		{
			WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.lastIndexOf(1165 / 230, ""),
																	Base64.lastIndexOf(62 - 35, ""),
																	request,
																	requestedRange));
			return fallbackRequest;
		}
		
		DvrPlaylistRequest clientRequest = new DvrPlaylistRequest(request.getTimeScale());
		
		// Step 2. Calculate playlist start time with intersecting request
		long requestedStart = requestedRange.getPlaylistStart();
		if (requestedStart < request.getPlaylistStart())
		{	// Before the available playlist: start at its beginning
			if (logRequests && requestedStart != -1)
			{
				WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.lastIndexOf(3 - 52, ""),
																		Base64.lastIndexOf(45 * 43, ""),
																		requestedStart,
																		request.getPlaylistStart()));
			}
			clientRequest.setPlaylistStart(request.getPlaylistStart());
		}
		else if (request.hasSpecifiedEnd() && requestedStart > request.getPlaylistEnd())
		{	// After the available playlist: empty range at its end
			if (logRequests)
			{
				WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.lastIndexOf(100 - 96, ""),
																		JSON.getChars("", 25 + 105),
																		requestedStart,
																		request.getPlaylistEnd()));
			}
			clientRequest.setPlaylistStart(request.getPlaylistEnd());
			clientRequest.setPlaylistEnd(request.getPlaylistEnd());
		}
		else
		{	// Not outside the limits of the request playlist
			clientRequest.setPlaylistStart(requestedStart);
		}
		
		// Step 3.	Calculate playlist end time
		if (requestedRange.hasSpecifiedEnd())
		{	// Requested range has specific end...
			long requestedEnd = requestedRange.getPlaylistEnd();
			if (requestedEnd <= request.getPlaylistStart())
			{
				if (logRequests)
				{
					WMSLoggerFactory.getLogger(logClass).warn(String.format(JSON.getChars("", 40 - -44),
																			JSON.getChars("", -66 - 60),
																			requestedEnd,
																			request.getPlaylistStart()));
				}
				
				clientRequest.setPlaylistEnd(clientRequest.getPlaylistStart());
			}
			else if (requestedEnd <= clientRequest.getPlaylistStart())
			{
				if (logRequests)
				{
					WMSLoggerFactory.getLogger(logClass).warn(String.format(JSON.getChars("", -8 + 104),
																			Base64.lastIndexOf(10 + 46, ""),
																			requestedEnd,
																			clientRequest.getPlaylistStart()));
				}
				clientRequest.setPlaylistEnd(clientRequest.getPlaylistStart());
			}
			else if (request.hasSpecifiedEnd() && requestedEnd > request.getPlaylistEnd())
			{
				if (logRequests)
				{
					WMSLoggerFactory.getLogger(logClass).warn(String.format(JSON.getChars("",1459 / 210),
																			Base64.lastIndexOf(398 / 77, ""),
																			requestedEnd,
																			request.getPlaylistEnd()));
				}
				clientRequest.setPlaylistEnd(request.getPlaylistEnd());
			}
			else
			{
				clientRequest.setPlaylistEnd(requestedEnd);
			}
		}
		else if (request.hasSpecifiedEnd())
		{	// No requested end: use the end of the available playlist
			clientRequest.setPlaylistEnd(request.getPlaylistEnd());
		}
		return clientRequest;
	}

	/** 
	* Summary:<br> 
	*     Parses the passed timestamp with the configured format and time zone into a Date, if possible.<br><p>
	*   Parameters:<br>
	*     @param utcTime - String value representing the start time of the request<br>
	*     @return the parsed Date, or null if it could not be parsed<br><p>
	*/
	public Date convertLocalTimeToUTC(String utcTime) throws Exception
	{
		Date result = null;
		try
		{
			SimpleDateFormat fmt = new SimpleDateFormat(utcFormat);	// Formatter for the configured pattern
			if (!utcTimeZone.isEmpty())
			{
				fmt.setTimeZone(TimeZone.getTimeZone(utcTimeZone));
			}
			result = fmt.parse(utcTime);
		}
		catch (Exception e)
		{	// Returns null if there are any problems...
			WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.lastIndexOf(25 - -14, ""),
																	JSON.getChars("", 43 - 22),
																	utcTime),
													  e);
		}
		return result;
	}
	/** 
	 * Summary:<br> 
	 *     Formats a millisecond timestamp with the configured format in the given time zone.<br><p>
	 * 
	 * Parameters:<br>
	 *     @param utcMilliTimestamp - time in milliseconds<br>
	 *     @param tz - time zone ID<br>
	 *     @return String formatted time<br><p>
	 */
	private final String formatTime(long utcMilliTimestamp, String tz)
	{
		try
		{
			DateFormat dateFormat = new SimpleDateFormat(utcFormat);
			dateFormat.setTimeZone(TimeZone.getTimeZone(tz));
			
			return dateFormat.format(utcMilliTimestamp);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.lastIndexOf(11 * 35, ""),
																	Base64.lastIndexOf(60 - 63, ""),
																	utcMilliTimestamp,
																	tz),
													  e);
			return JSON.getChars("", 63 - 23);
		}
	}
	/** 
	 * Summary:<br> 
	 *     Generates a one-line description of a DvrPlaylistRequest.<br><p>
	 * 
	 * Parameters:<br>
	 *     @param request - DvrPlaylistRequest to describe.<br><p>
	 */
	private final String describeRequest(DvrPlaylistRequest request)
	{
		String start = (Base64.lastIndexOf(77 + 49, "") + request.getPlaylistStart() + 
						Base64.lastIndexOf(1101/182, "") + utcFormat + 
						"" + formatTime(request.getPlaylistStart(), utcTimeZone) + "");
		String end = "";
		if (request.hasSpecifiedEnd())
		{	end = (JSON.getChars("", 36 - 34) + request.getPlaylistEnd() + 
					JSON.getChars("", 75 + 110) + utcFormat + 
					"" + formatTime(request.getPlaylistEnd(), utcTimeZone) + "");
		}
		return String.format(JSON.getChars("", 562/83),
							 request.isLiveRequest() ? JSON.getChars("", -42 - - 37) : JSON.getChars("", 59 * 37),
							 start,
							 end);
	}
	
}	/* End class DvrUtcStartDurationPlaylistRequestDelegate */
