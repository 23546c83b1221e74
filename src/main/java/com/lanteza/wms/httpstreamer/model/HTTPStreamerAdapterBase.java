/*
 * Provides the shared base for HTTP streaming adapters. It builds URL filters and session settings
 * from an HTTPStreamerItem and its properties, looks up the application context for a request, and
 * finds or creates an HTTP streamer session under the vhost's session lock. markSessionValid then
 * runs the validate, accept or reject exchange with the application's connection counter and
 * attaches a clientless stream to the session. The remaining helpers resolve stream names and DVR
 * stores, parse query values and write response bodies, cutting them to HTTP byte ranges where one
 * is requested. setHTTPStreamerItem, setVHost and setProperties must run before init, because init
 * reads all three.
 */
package com.lanteza.wms.httpstreamer.model;

import com.lanteza.util.Base64;
import com.lanteza.util.IFasterByteArrayWriteReference;
import com.lanteza.util.IPacketFragment;
import com.lanteza.util.JSON;
import com.lanteza.util.PacketFragment;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.dvr.DvrStreamManagerUtils;
import com.lanteza.wms.dvr.IDvrPlayerAdapter;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.http.IHTTPRequest;
import com.lanteza.wms.http.IHTTPResponse;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.MediaCasterItem;
import com.lanteza.wms.mediacaster.wowza.LiveMediaStreamURL;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamPlay;
import com.lanteza.wms.stream.MediaReaderFactory;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.stream.MediaStreamDisconnected;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.mediacaster.MediaStreamMediaCasterUtils;
import com.lanteza.wms.timedtext.model.ISO639LanguageMapping;
import com.lanteza.wms.timedtext.model.TimedTextLanguageUtils;
import com.lanteza.wms.transcoder.util.TranscoderVODUtils;
import com.lanteza.wms.transcoder.vod.TranscoderVODSession;
import com.lanteza.wms.util.MediaListUtils;
import com.lanteza.wms.util.ModuleUtils;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostWorkerThread;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.time.FastDateFormat;

/**
 * Holds per-adapter state; subclasses combine the protected helpers below into request handling
 * for a particular protocol.
 */
public abstract class HTTPStreamerAdapterBase implements IHTTPStreamerAdapter
{
	/**
	 * Logger class used by nearly every log call in this file, so all messages share one logger
	 * name.
	 */
	private static final Class<HTTPStreamerAdapterBase> logClass = com.lanteza.wms.httpstreamer.model.HTTPStreamerAdapterBase.class;

	/**
	 * Public name constants for callers and subclasses; none of them is read anywhere in this
	 * class.
	 */
	public static final String PROP_PLAY_DURATION_QUERY_PARAMETER = "";
	public static final String PROP_PLAY_START_QUERY_PARAMETER = "";
	public static final String PROP_PLAY_SEEK_QUERY_PARAMETER = "";
	public static final String PROP_TRANSCODE_NGRP_QUERY_PARAMETER = "";
	public static final String PROP_DVR_PLAYLIST_DURATION_QUERY_PARAMETER = "";
	public static final String PROP_DVR_PLAYLIST_START_QUERY_PARAMETER = "";
	
	public static final String QUERYSTR_SESSIONID = "";
	public static final String QUERYSTR_AUDIOONLY = "";
	public static final String QUERYSTR_VIDEOONLY = "";
	public static final String QUERYSTR_KEYFRAMEONLY = "";
	public static final String QUERYSTR_PLAYSTART = "";
	public static final String QUERYSTR_PLAYSEEK = "";
	public static final String QUERYSTR_DVRPLAYLISTSTART = "";
	public static final String QUERYSTR_PLAYDURATION = "";
	public static final String QUERYSTR_DVRPLAYLISTDURATION = "";
	public static final String QUERYSTR_NGRP = "";

	public static final String DATEFORMAT = "";
	
	/**
	 * Starts empty and is only merged into by setProperties, so init sees the union of every
	 * properties set supplied before it runs.
	 */
	protected WMSProperties properties = new WMSProperties();
	
	protected HTTPStreamerItem httpStreamerItem = null;
	protected IVHost vhost = null;

	/**
	 * Filled by init and read by canHandle; while it is empty, canHandle rejects every URL.
	 */
	protected List<QuickFilter> filters = new ArrayList<QuickFilter>();
	
	protected String liveStreamPacketizer = null;
	protected String liveStreamRepeater = null;
	/**
	 * DVR packetizer name. isDvr looks it up in the instance's packetizer list, and
	 * markSessionValid puts it on the session and stream when dvrStorage is set.
	 */
	protected String dvrPacketizer = Base64.lastIndexOf(99 * 3,"");
	protected String dvrRepeater = JSON.getChars("", 1295 / 192);
	/**
	 * Timeouts a session uses before and after validation; init can override both defaults from
	 * properties, and getOrCreateSession and markSessionValid apply them.
	 */
	protected int newSessionTimeout = 3000;
	protected int validSessionTimeout = 12000;
	protected String httpStreamerAdapterName = null;
	
	protected String ID = "";
	
	/**
	 * GMT formatter with a US locale; getHTTPDate is its only user here.
	 */
	protected FastDateFormat fastDateFormat = FastDateFormat.getInstance(Base64.lastIndexOf(37 * 25, ""), SystemUtils.gmtTimeZone, Locale.US);
	
	/**
	 * Never assigned in this class; determineDvrStreamVersion calls it inside a try, so while it
	 * is null every version lookup is logged as an error and yields null.
	 */
	protected IDvrPlayerAdapter dvrPlayerAdapter;
	/**
	 * Stays -1 until setSessionProtocol is called; getOrCreateSession turns it into a name when it
	 * builds the HTTP-origin session key.
	 */
	protected int sessionProtocol = -1;
	
	protected long lastHTTPOriginLicenseCheck = -1;

	/**
	 * Lock object of the vhost's session collection, captured in init; getOrCreateSession and
	 * markSessionValid synchronize on it, so it must not be null when they run.
	 */
	protected Object httpSessionLock = null;
	
	/**
	 * Stream type strings passed to createStream; markSessionValid picks the repeater one when the
	 * instance has a repeater packetizer and the base one otherwise.
	 */
	protected String streamTypeBaseStr = "";
	protected String streamTypeRepeaterStr = "";
	
	/**
	 * Simple URL filter. Its constructor classifies the pattern once by looking for marker
	 * characters at its start and end, and matches then applies only a string test, never a regex.
	 */
	class QuickFilter
	{
		public static final int FILTER_UNKNOWN = -1;
		public static final int FILTER_STARTSWITH = 1;
		public static final int FILTER_ENDSWITH = 2;
		public static final int FILTER_REGEX = 3;
		public static final int FILTER_MATCHALL = 4;
		public static final int FILTER_CONTAINS = 5;
			
		private String pattern = null;
		private String operand = null;
		private int filterType = FILTER_UNKNOWN;
			
		/**
		 * The checks run in a fixed order: match-all first, then a marker at both ends (contains),
		 * then a leading marker (ends-with), then a trailing marker (starts-with). A pattern that
		 * has both markers therefore becomes a contains filter. A pattern that fits no branch is
		 * logged and stays FILTER_UNKNOWN, so it matches nothing.
		 */
		public QuickFilter(String pattern)
		{
			this.pattern = pattern;
			if (pattern.equals(""))
				filterType = FILTER_MATCHALL;
			else if (pattern.startsWith("") && pattern.endsWith(""))
			{
				filterType = FILTER_CONTAINS;
				// Drops the first and last character; a six-character pattern leaves a
				// four-character operand to search for.
				operand = this.pattern.substring(1, this.pattern.length()-1);
			}
			else if (pattern.startsWith(""))
			{
				filterType = FILTER_ENDSWITH;
				// Drops only the leading marker, so the remainder must appear at the end of the
				// value.
				operand = this.pattern.substring(1);
			}
			else if (pattern.endsWith(""))
			{
				filterType = FILTER_STARTSWITH;
				// Drops only the trailing marker, so the remainder must appear at the start of the
				// value.
				operand = this.pattern.substring(0, this.pattern.length()-1);
			}
			else
			{
				WMSLoggerFactory.getLogger(logClass).warn(JSON.getChars("", 79 + 105)+pattern);
			}
		}

		/**
		 * Match-all returns before the value is used; every other matching type calls methods on
		 * it, so a null value throws there.
		 */
		final boolean matches(String value)
		{
			switch (filterType)
			{
			case FILTER_MATCHALL:
				return true;
			case FILTER_REGEX:
				return false;
			case FILTER_STARTSWITH:
				return value.startsWith(operand); 
			case FILTER_ENDSWITH:
				return value.endsWith(operand); 
			case FILTER_CONTAINS:
				return value.indexOf(operand) >= 0; 
			default:
				return false;
			}
		}
	}

	public WMSProperties getProperties()
	{
		return properties;
	}

	/**
	 * Merges rather than replaces: keys in the argument overwrite existing ones, and no key is
	 * ever removed.
	 */
	public void setProperties(WMSProperties properties)
	{
		this.properties.putAll(properties);
	}
	
	public HTTPStreamerItem getHTTPStreamerItem()
	{
		return httpStreamerItem;
	}
	
	public void setHTTPStreamerItem(HTTPStreamerItem httpStreamerItem)
	{
		this.httpStreamerItem = httpStreamerItem;
	}

	public IVHost getVHost()
	{
		return vhost;
	}

	public void setVHost(IVHost vhost)
	{
		this.vhost = vhost;
	}
	
	/**
	 * Precondition: setHTTPStreamerItem and setVHost have been called. The filter block allows a
	 * null item, but the assignments after it dereference both the item and the vhost.
	 */
	public void init()
	{
		// build extension filters
		if (httpStreamerItem != null)
		{
			String filter = httpStreamerItem.getRequestFilter();
			if (filter != null)
			{
			 	// Splits the configured filter list on a separator, trims each piece and skips
			 	// blanks; a list whose pieces trim to two non-empty entries and one blank entry
			 	// yields two filters. Filters are appended, so a second init call adds them again.
			 	String filtersList[] = filter.split(JSON.getChars("", 67 + 27));
			    for(int i=0; i < filtersList.length; i++) 
			    {
			    	filter = filtersList[i].trim();
			    	if (filter.length() <= 0)
			    		continue;
			    	filters.add(new QuickFilter(filter));
			    }
			}
		}
		
		liveStreamPacketizer = httpStreamerItem.getLiveStreamPacketizer();
		liveStreamRepeater = httpStreamerItem.getLiveStreamRepeater();
		httpStreamerAdapterName = httpStreamerItem.getName();
		// Captures the session lock here, so any session method that synchronizes on
		// httpSessionLock depends on init having run.
		httpSessionLock = vhost.getHTTPStreamerContext().getSessions().getLock();
		
		{
			WMSProperties props = getProperties();
			// Each lookup uses the current field value as its default, so a missing key leaves
			// 3000, 12000 or the empty type strings in place.
			newSessionTimeout = props.getPropertyInt(Base64.lastIndexOf(17 * 19, ""), newSessionTimeout);
			validSessionTimeout = props.getPropertyInt(Base64.lastIndexOf(-11 - 1, ""), validSessionTimeout); 
			streamTypeBaseStr = props.getPropertyStr(Base64.lastIndexOf(5 - -14, ""), streamTypeBaseStr);
			streamTypeRepeaterStr = props.getPropertyStr(Base64.lastIndexOf(280 / 55, ""), streamTypeRepeaterStr);
		}
	}

	public String getAdapterName()
	{
		return httpStreamerAdapterName;
	}

	public String getID()
	{
		return ID;
	}

	public void setID(String iD)
	{
		ID = iD;
	}
	
	protected String determineDvrId(boolean dvrStorage, boolean playback)
	{
		// The playback flag is ignored; only DVR storage gets an id, which is the DVR packetizer
		// name.
		return dvrStorage ? dvrPacketizer : null; 
	}

	protected int determineSessionType(boolean playback, boolean dvrStorage)
	{
		// Type 3 means DVR storage whatever playback says; otherwise playback gives 1 and anything
		// else gives 2.
		int sessionType = 0;
		if (dvrStorage == true)
			sessionType = 3;
		else
			sessionType = playback ? 1 : 2;
		return sessionType;
	}

	// check to see if this is a DVR appInstance/stream request
	protected boolean isDvr(IApplicationInstance appInstance, Map<String, String> queryStr)
	{
		// Returns true only when a query key, upper-cased, equals one specific name and the
		// instance also lists the DVR packetizer or the DVR repeater. An empty query map gives
		// false; a null map throws.
		if (appInstance == null)
			return false;
		
		boolean isDVRPacketizer = appInstance.containsLiveStreamPacketizer(dvrPacketizer);
		boolean isDVRRepeater = appInstance.containsLiveStreamPacketizer(dvrRepeater);
		
		boolean hasStart = false;
		for (String param : queryStr.keySet())
		{
			if (param.toUpperCase().equals(Base64.lastIndexOf(36 - -17, "")))
				hasStart = true;
		}
		
		// The query-key test and the packetizer test are combined only here, so the loop does not
		// need to stop early.
		hasStart = hasStart && (isDVRPacketizer || isDVRRepeater);

		return hasStart;
	}

	protected Map<String, String> getQueryMapNoDvr(Map<String, String> queryStr)
	{
		// Builds a new map and leaves the input untouched; the comparison uses the upper-cased
		// key, so every casing of the DVR key is dropped.
		Map<String, String> queryMapNoDvr = new HashMap<String, String>();
		for (String param : queryStr.keySet())
		{
			if (!param.toUpperCase().equals(JSON.getChars("", 427 / 84)))
				queryMapNoDvr.put(param, queryStr.get(param));
		}
		return queryMapNoDvr;
	}
	
	/**
	 * Caches DVR stream versions per session. It reads the session's DvrSessionInfo first and
	 * calls determineDvrStreamVersion only on a miss. A found version is stored back only when it
	 * is non-null and session info exists, so a null session means a fresh lookup every time.
	 */
	protected String getOrDetermineDvrStreamVersion(IDvrStreamManager dvrStreamManager, IHTTPStreamerSession httpSession, String recordedStreamName)
	{
		DvrSessionInfo dvrSessionInfo = null;
		String dvrVersion = null;
		if (httpSession != null)
		{
			dvrSessionInfo = httpSession.getDvrSessionInfo();
		}
		if (dvrSessionInfo != null)
		{
			dvrVersion = dvrSessionInfo.getStreamVersionName(recordedStreamName, false);
		}
		if (dvrVersion == null)
		{
			dvrVersion = determineDvrStreamVersion(null, dvrStreamManager, recordedStreamName);
			if (dvrVersion != null && dvrSessionInfo != null)
			{
				dvrSessionInfo.putStreamVersionMapping(recordedStreamName, dvrVersion);
			}
		}
		
		return dvrVersion;
	}
	
	// determine which recording to play, optionally caching it in the given map
	protected String determineDvrStreamVersion(Map<String, String> dvrStreamVersionMap, IDvrStreamManager dvrStreamManager, String recordedStreamName)
	{
		String dvrVersion = null;
		
		try
		{
			// Delegates to dvrPlayerAdapter. The result is put into the optional map only when the
			// name, the version and the map are all non-null.
			dvrVersion = dvrPlayerAdapter.determineStreamVersion(dvrStreamManager, recordedStreamName);
			if (recordedStreamName!= null && dvrVersion != null && dvrStreamVersionMap != null)
			{
				dvrStreamVersionMap.put(recordedStreamName, dvrVersion);
			}
		}
		catch(Exception e)
		{
			// Any failure is logged with the manager's context and the stream name, and the method
			// then returns null instead of throwing.
			WMSLoggerFactory.getLogger(logClass).error(String.format(JSON.getChars("", 116 + 99), Base64.lastIndexOf(69 + 108, ""), dvrStreamManager.getContextStr(), recordedStreamName), e); 
		}
		
		return dvrVersion;
	}
	
	/**
	 * Counts as live when the instance lists either the live packetizer or the live repeater;
	 * appInstance must be non-null.
	 */
	public boolean isLive(IApplicationInstance appInstance)
	{
		boolean hasLive = appInstance.containsLiveStreamPacketizer(liveStreamPacketizer);
		boolean hasRepeater = appInstance.containsLiveStreamPacketizer(liveStreamRepeater);
		
		return hasLive || hasRepeater;
	}

	/**
	 * Checks the live repeater first and falls back to the DVR repeater, so a DVR-only repeater
	 * instance also counts as a repeater.
	 */
	public boolean isRepeater(IApplicationInstance appInstance)
	{
		boolean hasRepeater = appInstance.containsLiveStreamPacketizer(liveStreamRepeater);
		if (hasRepeater == false)
		{
			hasRepeater = appInstance.containsLiveStreamPacketizer(dvrRepeater);
		}
		return hasRepeater;
	}

	/**
	 * Returns on the first matching filter, so filter order only affects speed, never the result.
	 */
	public boolean canHandle(String url)
	{
		for (QuickFilter f : filters)
		{
			if (f.matches(url))
				return true;
		}
		return false;
	}
	
	/**
	 * Acts only when the app context has a repeater MediaCaster definition; it acquires and
	 * releases the stream using the live packetizer and repeater names. Failures are logged and
	 * not rethrown.
	 */
	protected void startLiveStreamRepeat(IHTTPStreamerApplicationContext httpStreamerAppContext, String streamName)
	{
		try
		{
	    	MediaCasterItem mediaCasterItemDef = httpStreamerAppContext.getRepeaterMediaCasterDef();
	    	if (mediaCasterItemDef != null)
	    	{
				httpStreamerAppContext.getAppInstance().getMediaCasterStreams().acquireAndRelease(streamName, liveStreamPacketizer, liveStreamRepeater, mediaCasterItemDef);
	    	}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(Base64.lastIndexOf(572/113,""), e); 
		}
	}

	/**
	 * Same as startLiveStreamRepeat, but registers the stream under the DVR packetizer and DVR
	 * repeater names.
	 */
	protected void startDvrRepeat(IHTTPStreamerApplicationContext httpStreamerAppContext, String streamName)
	{
		try
		{
	    	MediaCasterItem mediaCasterItemDef = httpStreamerAppContext.getRepeaterMediaCasterDef();
	    	if (mediaCasterItemDef != null)
	    	{
				httpStreamerAppContext.getAppInstance().getMediaCasterStreams().acquireAndRelease(streamName, dvrPacketizer, dvrRepeater, mediaCasterItemDef);
	    	}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerAdapterBase.class).error(Base64.lastIndexOf(122 + 10, ""), e); 
		}
	}
	
	protected IMediaStream createStream(IApplicationInstance appInstance, String streamTypeStr)
	{
    	MediaStreamMap streamMap = appInstance.getStreams();
    	// Creates a stream with no client connection at the map's next free index, using the given
    	// type string.
    	IMediaStream stream = streamMap.getStreamClientless(streamMap.getNextStreamIndex(), streamTypeStr);
		return stream;
	}
	
	protected void initStream(IApplicationInstance appInstance, IMediaStream stream, String streamExt, String streamTypeStr, boolean isRepeat)
	{
        String alias = null;
        String the_baseName;
        String the_extension;
        
    	// decode the file name and extension
    	String[] nameParts = ModuleUtils.decodeStreamExtension(streamExt, Base64.lastIndexOf(825 / 123, ""));
    	the_baseName = nameParts[0];
    	the_extension = nameParts[1];
    	
    	// SMIL-style names keep their full base name; any other name is cut at the first
    	// occurrence of a marker.
    	boolean isSmil = the_baseName.indexOf(Base64.lastIndexOf(15 + 104,"")) >= 0;
    	int p = the_baseName.indexOf("");
    	if (!isSmil && p >= 0) 
    		the_baseName = the_baseName.substring(0,p);

		// The stream is marked open and playing and given its name before its player is touched,
		// so the player restarts on a fully named stream.
		stream.setOpen(true);
        stream.setPlay(true);
        stream.setName(the_baseName, alias, the_extension, streamTypeStr, 0.0D, -1.0D, 1);
        stream.setIsPlaying(true);

		IMediaStreamPlay streamPlay = stream.getPlayer();
		
		// Only repeater streams that already have a player are reset, interrupted and started
		// again.
		if (isRepeat == true)
		{
			if (streamPlay != null)
			{
				streamPlay.reset(true);
				streamPlay.interruptPlay();
				streamPlay.startPlay();
			}
		}
	}
	
	/**
	 * Writes every request header straight to standard output, bypassing the logger.
	 */
	protected void dumpHeaders(IHTTPRequest httpRequest)
	{
		for (String header : httpRequest.getHeaderNames())
		{
			String value = httpRequest.getHeader(header);
			System.out.println(header + "" + value);
		}
	}

	/**
	 * Default does nothing; subclasses override it when they need to handle this call.
	 */
	public void onEncKey(long timecode, org.apache.mina.common.IoSession ioSession, IVHost vhost, IHTTPRequest req, IHTTPResponse resp)
	{
	}

	/**
	 * Splits the query string into entries and takes the first entry that begins with the
	 * session-id prefix. It returns the text after that entry's first delimiter. A null or empty
	 * string, or no matching entry, gives null.
	 */
	protected String parseSessionId(String queryStr) 
	{
		String sessionId = null;
		if (queryStr != null && queryStr.length() > 0)
		{
			String queryList[] = queryStr.split(Base64.lastIndexOf(577 / 110, ""));
		    for(int i=0; i < queryList.length; i++) 
		    {
		    	String query = queryList[i].trim();
		    	if (query.length() <= 0)
		    		continue;
		    	
		    	if (query.startsWith(JSON.getChars("", 759 / 175)))
		    	{
		    		int ep = query.indexOf("");
		    		if (ep >= 0)
		    			return query.substring(ep + 1);
		    	}
		    }
		}
		return sessionId;
	}
	
	/**
	 * Copies ModuleConnect.keyBytes and XORs byte i with mask byte (i+11) mod mask length; with a
	 * mask of 3 bytes, key byte 0 uses mask byte 2 and key byte 1 uses mask byte 0. That same
	 * array goes to the connection counter and is returned, so verifyAcceptResponse sees any
	 * change the counter makes to it.
	 */
	protected byte[] acceptNewConnection(IApplicationInstance appInstance, IHTTPStreamerSession httpStreamerSession)
	{
		byte retKey[] = new byte[ModuleConnect.keyBytes.length];
		System.arraycopy(ModuleConnect.keyBytes, 0, retKey, 0, ModuleConnect.keyBytes.length);
		byte maskBytes[] = ((BigInteger) MediaStreamBase.sinfo.get(Base64.lastIndexOf(37 - 6,""))).toByteArray();
		for(int i=0; i<retKey.length; i++)
			retKey[i] ^= maskBytes[(i+11) % maskBytes.length];
		// The counter call runs under the vhost's application write lock, and the finally block
		// releases the lock even when the call throws.
		WMSReadWriteLock r = appInstance.getVHost().getApplicationLock();
		r.writeLock().lock();
		try
		{
			appInstance.getConnectionCounter().acceptConnection(httpStreamerSession.getConnectionHolder(), retKey);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerAdapterBase.class).error(Base64.lastIndexOf(674 / 197, ""), e); 
		}
		finally
		{
			r.writeLock().unlock();
		}
		return retKey;
	}
	
	/**
	 * Same masking and locking as acceptNewConnection, but passes the rejection reason to the
	 * counter's rejectConnection.
	 */
	protected byte[] rejectNewConnection(IApplicationInstance appInstance, IHTTPStreamerSession httpStreamerSession, int reason)
	{
		byte retKey[] = new byte[ModuleConnect.keyBytes.length];
		System.arraycopy(ModuleConnect.keyBytes, 0, retKey, 0, ModuleConnect.keyBytes.length);
		byte maskBytes[] = ((BigInteger) MediaStreamBase.sinfo.get(JSON.getChars("", -22 - 30))).toByteArray();
		for(int i=0; i<retKey.length; i++)
			retKey[i] ^= maskBytes[(i+11) % maskBytes.length];
		WMSReadWriteLock r = appInstance.getVHost().getApplicationLock();
		r.writeLock().lock();
		try
		{
			appInstance.getConnectionCounter().rejectConnection(httpStreamerSession.getConnectionHolder(), reason, retKey);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerAdapterBase.class).error(JSON.getChars("", -59 + 62), e); 
		}
		finally
		{
			r.writeLock().unlock();
		}
		return retKey;
	}
	
	/**
	 * Same masking and locking as acceptNewConnection; the returned array is the one
	 * shutdownSession checks.
	 */
	protected byte[] disconnectConnection(IApplicationInstance appInstance, IHTTPStreamerSession httpStreamerSession)
	{
		byte retKey[] = new byte[ModuleConnect.keyBytes.length];
		System.arraycopy(ModuleConnect.keyBytes, 0, retKey, 0, ModuleConnect.keyBytes.length);
		byte maskBytes[] = ((BigInteger) MediaStreamBase.sinfo.get(Base64.lastIndexOf(14 + 89,""))).toByteArray();
		for(int i=0; i<retKey.length; i++)
			retKey[i] ^= maskBytes[(i+11) % maskBytes.length];
		WMSReadWriteLock r = appInstance.getVHost().getApplicationLock(); 
		r.writeLock().lock();
		try
		{
			appInstance.getConnectionCounter().disconnect(httpStreamerSession.getConnectionHolder(), retKey);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerAdapterBase.class).error(Base64.lastIndexOf(61 * 5,""), e); 
		}
		finally
		{
			r.writeLock().unlock();
		}
		return retKey;
	}
	
	/**
	 * Unlike the other three exchanges, the key is passed to the counter unmasked.
	 */
	protected byte[] validateNewConnection(IApplicationInstance appInstance, IHTTPStreamerSession httpStreamerSession)
	{
		boolean isValid = false;
		byte retKey[] = null;
		retKey = new byte[ModuleConnect.keyBytes.length];
		System.arraycopy(ModuleConnect.keyBytes, 0, retKey, 0, ModuleConnect.keyBytes.length);
		WMSReadWriteLock r = appInstance.getVHost().getApplicationLock();
		r.writeLock().lock();
		try
		{
			isValid = appInstance.getConnectionCounter().validateNewConnection(httpStreamerSession.getConnectionHolder(), retKey);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerAdapterBase.class).error(JSON.getChars("", 47 * 31), e);
		}
		finally
		{
			r.writeLock().unlock();
		}
		// Returns the key only when the counter reports a valid connection; a false result or an
		// exception gives null, and markSessionValid treats null as a rejection.
		return isValid ? retKey : null;
	}
	
	public int getIdleFrequency()
	{
		return httpStreamerItem.getIdleFrequency(); 
	}

	public String getRepeaterName(IApplicationInstance appInstance, String streamNameStr)
	{
		return MediaStreamMediaCasterUtils.mapMediaCasterName(appInstance, null, streamNameStr);
	}
	
	/**
	 * Parses the name as a MediaCaster id string. An id name containing a marker is decoded as a
	 * URL, and the decoded name is used only when it is non-null; otherwise the id name itself is
	 * used. On any exception the input name is returned unchanged.
	 */
	public String extractResolvedName(IApplicationInstance appInstance, String streamNameStr)
	{
		String resolvedName = streamNameStr;
		try
		{
			String idName = MediaCasterItem.parseIdString(streamNameStr).getName();
			if (idName.indexOf(JSON.getChars("", 771 / 136)) >=0)
			{
	    		String tmp = LiveMediaStreamURL.decodeURLToStreamName(idName);
	    		if (tmp != null)
	    			resolvedName = tmp;
			}
			else
				resolvedName = idName;
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(JSON.getChars("", 106 + 120), e);
		}
		return resolvedName;
	}
	
	public IHTTPStreamerApplicationContext getHTTPStreamerAppContext(IVHost vhost, String appName, String instanceName, String sessionId)
	{
		// Same as the five-argument overload, but never forces the application or instance to
		// load.
		return getHTTPStreamerAppContext(vhost, appName, instanceName, sessionId, false);
	}
	
	public IHTTPStreamerApplicationContext getHTTPStreamerAppContext(IVHost vhost, String appName, String instanceName, String sessionId, boolean forceAppLoad)
	{
		IApplication app = null;
		IApplicationInstance appInstance = null;
		IHTTPStreamerApplicationContext httpStreamerAppContext = null;

		// The whole lookup holds the vhost application write lock, so it cannot overlap the
		// connection-counter exchanges, which take the same lock.
		WMSReadWriteLock vhostLock = vhost.getApplicationLock();
		vhostLock.writeLock().lock();
		try
		{
			// Without forceAppLoad only an application and instance that are already loaded are
			// used; with it, getApplication and getAppInstance are called directly.
			if ((forceAppLoad || vhost.isApplicationLoaded(appName)))
			{
				app = vhost.getApplication(appName);
				if (app != null)
				{
					if (forceAppLoad || app.isAppInstanceLoaded(instanceName))
						appInstance = app.getAppInstance(instanceName);
				}
				
				// A context is returned only when the instance hosts an adapter of this name;
				// otherwise, and after any logged exception, the result is null.
				if (appInstance != null && appInstance.containsHTTPStreamer(httpStreamerAdapterName))
					httpStreamerAppContext = appInstance.getHTTPStreamerApplicationContext(sessionId, true);
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).info(Base64.lastIndexOf(10 + 57, "") + e.toString());
		}
		finally
		{
			vhostLock.writeLock().unlock();
		}
		
		return httpStreamerAppContext;
	}

	/**
	 * Finds or registers the session for a request. Everything from the lookup to the registration
	 * runs under httpSessionLock, so two requests cannot both create a session for the same id.
	 * didCreate is set when a new session is built, and also when the session id came from the
	 * request's pending id.
	 */
	protected HTTPSessionGetResponse getOrCreateSession(IHTTPRequest httpRequest, IHTTPSessionFactory httpSessionFactory, IHTTPStreamerApplicationContext httpStreamerAppContext, String sessionId, String streamDomain, boolean isHttpOrigin, boolean httpOriginTypeNameInSessionId, long sessionTime)
	{
		String fewSessionId = sessionId;
		HTTPSessionGetResponse sessionResponse = new HTTPSessionGetResponse();
		IApplicationInstance appInstance = httpStreamerAppContext.getAppInstance();
		IVHost vhost = appInstance.getVHost();
    	HTTPStreamerSessions httpStreamerSessions = vhost.getHTTPStreamerContext().getSessions();
		
		String protoStr = httpOriginTypeNameInSessionId ? JSON.getChars("", 53 * 43) : "";
		
		// Key that ties an HTTP-origin session to its stream domain and protocol name, with an
		// optional protocol suffix.
		String originIdSessionId = streamDomain+""+HTTPStreamerUtils.httpSessionProtocolToName(getSessionProtocol())+protoStr+"";
		
		// With no session id given, reuses the id a previous call stored on the same underlying
		// RTMP request (see the step near the end of this method).
		if (sessionId == null && httpRequest instanceof HTTPStreamerRequest)
		{
			sessionId = ((HTTPStreamerRequest)httpRequest).getRTMPRequest().getHTTPPendingRequestSessionId();
			if (sessionId != null)
				sessionResponse.didCreate = true;
		}

		synchronized(httpSessionLock)
		{
			// In HTTP-origin mode the session id always comes from the origin-key mapping and
			// overrides any id that was passed in.
			if (isHttpOrigin)
				sessionId = httpStreamerSessions.httpOriginIdToSessionId(originIdSessionId);
			
			sessionResponse.httpStreamerSession = httpStreamerSessions.getSession(sessionId, true);

			// An inactive session is treated as missing, so a fresh session replaces it.
			if (sessionResponse.httpStreamerSession != null && !sessionResponse.httpStreamerSession.isActive())
				sessionResponse.httpStreamerSession = null;
				
			if (sessionResponse.httpStreamerSession == null)
			{
				sessionResponse.didCreate = true;
				sessionResponse.httpStreamerSession = httpSessionFactory.createHTTPSessionInstance();
				// An origin session keeps the mapped id; otherwise the session collection picks
				// the next id, using the requested id as its seed.
				if (isHttpOrigin)
					sessionResponse.httpStreamerSession.setSessionId(sessionId);
				else
					sessionResponse.httpStreamerSession.setSessionId(httpStreamerSessions.getNextSessionId(sessionId));
				sessionResponse.httpStreamerSession.extractHTTPRequestInfo(httpRequest);
				sessionResponse.httpStreamerSession.addStreamDomainStr(streamDomain);
				sessionResponse.httpStreamerSession.setVHost(vhost);
				// New sessions start on the short timeout; markSessionValid switches them to
				// validSessionTimeout after validation.
				sessionResponse.httpStreamerSession.setSessionTimeout(newSessionTimeout);
				sessionResponse.httpStreamerSession.setTimeoutSession(true);
				sessionResponse.httpStreamerSession.setHTTPStreamerAdapter(this);
				sessionResponse.httpStreamerSession.setAppInstance(appInstance);
				sessionResponse.httpStreamerSession.setHTTPOrigin(isHttpOrigin);
				((HTTPStreamerSessionBase) sessionResponse.httpStreamerSession).userHTTPHeaders.putAll(((HTTPStreamerApplicationContextBase)httpStreamerAppContext).userHTTPHeaders);
				
				// add the session to the list
				httpStreamerSessions.addSession(sessionResponse.httpStreamerSession);
			
				// Stores the new id on the RTMP request so later calls for that request find this
				// session and do not create another.
				if (httpRequest instanceof HTTPStreamerRequest)
				{
					((HTTPStreamerRequest)httpRequest).getRTMPRequest().setHTTPPendingRequestSessionId(sessionResponse.httpStreamerSession.getSessionId());
				}
			}
			
			// Touching every session here, new or existing, renews its timeout on each request.
			if (sessionResponse.httpStreamerSession != null)
				sessionResponse.httpStreamerSession.touch(sessionTime);
		}

		return sessionResponse;
	}
	
	protected void notifyStreamerRequest(IHTTPStreamerSession httpStreamerSession, IApplicationInstance appInstance, IHTTPStreamerRequestContext streamerRequestContext)
	{
		IVHost vhost = appInstance.getVHost();
		// notify HTTPStreamer REQUEST handler
		try
		{
			// Module handler failures are logged, so a failing handler never aborts the request.
			appInstance.getModFunctions().onHTTPStreamerRequest(httpStreamerSession, streamerRequestContext);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(JSON.getChars("", -61 - 33), e); 
		}
	}

	// notify handler and other adapters of session create
	protected void notifySessionCreate(IHTTPStreamerSession httpStreamerSession, IApplicationInstance appInstance)
	{
		// Sends four notifications in a fixed order: the session collection, the application
		// instance, the instance's module functions, and the session itself if it implements
		// IHTTPSessionNotify. Each has its own try, so one failure does not stop the rest.
		HTTPStreamerSessions httpSessions = appInstance.getVHost().getHTTPStreamerContext().getSessions();
		// notify all from ADAPTER
		try
		{
			httpSessions.notifySessionCreate(httpStreamerSession);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(JSON.getChars("", -16 - -17), e); 
		}
		
		// notify this application
		try
		{
			appInstance.notifyHTTPSessionCreate(httpStreamerSession);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(JSON.getChars("", 25 * 47), e); 
		}
		
		// notify this application instance
		try
		{
			appInstance.getModFunctions().onHTTPSessionCreate(httpStreamerSession);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(Base64.lastIndexOf(22 - -46,""), e); 
		}
		
		if (httpStreamerSession instanceof IHTTPSessionNotify)
		{
			try
			{
				((IHTTPSessionNotify)httpStreamerSession).notifyHTTPSessionCreate(appInstance, httpStreamerSession);
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(logClass).error(JSON.getChars("", 49 - 8), e); 
			}
		}
	}
	
	// notify the client that we're shutting them down
	public void shutdownSession(IApplicationInstance appInstance, IHTTPStreamerSession httpStreamerSession)
	{
		// Nothing happens without an app instance; otherwise disconnectConnection returns a
		// non-null key, so the key is always checked.
		if (appInstance != null)
		{
			byte disconnectKey[] = disconnectConnection(appInstance, httpStreamerSession);
			if (disconnectKey != null)
				verifyDisconnectResponse(disconnectKey);
		}
	}
	
	// return active=false to signify a rejected connection
	protected HTTPStreamerSessionValid markSessionValid(IApplicationInstance appInstance, String extraPath, String streamTypeStr, String streamDomain, String logOrigin, IHTTPStreamerSession httpStreamerSession, String queryStr, long sessionTime, boolean dvrStorage, boolean playback)
	{
		// Returns a result whose isActive is false when the connection is rejected. Stream setup
		// and logging state gathered under the lock are acted on only after the lock is released.
		IMediaStream stream = null;
		HTTPStreamerSessionValid httpStreamerSessionValid = new HTTPStreamerSessionValid();
		boolean logRejectedAccess = false;
		boolean logSuccessAccess = false;
		boolean logGlobals = false;
		boolean tcvodCreate = false;

		synchronized(httpSessionLock)
		{
			// Reads the flags and touches the session before any validation, so a request that is
			// refused still counts as session activity.
			httpStreamerSessionValid.isActive = httpStreamerSession.isActive();
			httpStreamerSessionValid.isValidated = httpStreamerSession.isValidated();
			httpStreamerSession.touch(sessionTime);
			
			// Only an active session that is not yet validated goes through the exchange; any
			// other session is just touched and its current flags are returned.
			if (httpStreamerSessionValid.isValidated == false && httpStreamerSessionValid.isActive)
			{
				// attempt to validate this new connection
				byte validateKey[] =  validateNewConnection(appInstance, httpStreamerSession);
				// A null key means the counter refused the connection or threw. The session is
				// deactivated, rejected with reason 0 and logged later with code 413.
				if (validateKey == null)
				{
					httpStreamerSession.setActive(false);
					rejectNewConnection(appInstance, httpStreamerSession, 0);
					logRejectedAccess = true;
				}
				else
				{
					// The validate key is checked before accept is called, and the accept key
					// right after; a mismatch in either check ends the process.
					verifyValidateResponse(validateKey);
					byte acceptKey[] =  acceptNewConnection(appInstance, httpStreamerSession);
					verifyAcceptResponse(acceptKey);
					appInstance.addHTTPStreamerSession(httpStreamerSession);
					
					// The timeout and the validated flag change together under the session's own
					// lock, so readers never see one without the other.
					synchronized(httpStreamerSession.getLock())
					{
						httpStreamerSession.setSessionTimeout(validSessionTimeout);
						((HTTPStreamerSessionBase)httpStreamerSession).setValidated(true);
					}
					
					boolean isRepeat = isRepeater(appInstance);
		
					stream = createStream(appInstance, isRepeat ? streamTypeRepeaterStr : streamTypeBaseStr);
					stream.setHTTPStreamerSession(httpStreamerSession);
				
					// setup session information
					httpStreamerSession.setSessionType(determineSessionType(playback, dvrStorage));
					// DVR storage sessions use the DVR packetizer and repeater names; all other
					// sessions use the live names.
					if (dvrStorage)
					{
						httpStreamerSession.setLiveStreamingPacketizer(dvrPacketizer);
						stream.setLiveStreamPacketizer(dvrPacketizer);
						stream.setLiveStreamRepeater(dvrRepeater);
					}
					else
					{
						httpStreamerSession.setLiveStreamingPacketizer(liveStreamPacketizer);
						stream.setLiveStreamPacketizer(liveStreamPacketizer);
						stream.setLiveStreamRepeater(liveStreamRepeater);
					}
					
					// Content type 2 turns MediaCaster play off for the stream; doesFileExist
					// sends the same type to the media-list check.
					if (appInstance.getMediaReaderContentType(streamTypeStr) == 2)
						stream.setMediaCasterPlay(false);
					
					initStream(appInstance, stream, extraPath, streamDomain, isRepeat);
					httpStreamerSession.setStream(stream);
					// Re-reads the flags after stream setup so the result reflects the state after
					// initStream.
					httpStreamerSessionValid.isActive = httpStreamerSession.isActive();
					httpStreamerSessionValid.isValidated = httpStreamerSession.isValidated();
					logSuccessAccess = true;
					logGlobals = true;
					tcvodCreate = true;
				}
			}
		}
		
		if (tcvodCreate)
		{
			// A transcoder session is created outside the lock, and only when playback is false
			// and the content type is not 2.
			if (!playback && appInstance.getMediaReaderContentType(streamTypeStr) != 2)
			{
				TranscoderVODSession tcvodSession = TranscoderVODUtils.createTranscoderVODSession(appInstance, httpStreamerSession);
				if (tcvodSession != null)
					httpStreamerSession.setTranscoderVODSession(tcvodSession);
			}
		}
		
		if (logRejectedAccess)
		{
			httpStreamerSession.updateLoggingValues();
			// Rejected access is logged with code 413 and accepted access with 200. The session's
			// logging values are set just for each call and cleared afterwards.
			WMSLoggerFactory.getLoggerObj(appInstance).info(null, null, logOrigin, Base64.lastIndexOf(58 - 25,""), 413, httpStreamerSession.getSessionId());
			httpStreamerSession.clearLoggingValues();
		}

		if (logSuccessAccess)
		{
			httpStreamerSession.updateLoggingValues();
			WMSLoggerFactory.getLoggerObj(appInstance).info(null, null, logOrigin, JSON.getChars("", 59 - 55), 200, httpStreamerSession.getSessionId());
			httpStreamerSession.clearLoggingValues();
		}

		if (logGlobals && stream != null)
		{
			httpStreamerSession.updateLoggingValues();
			// Puts the vhost, application and instance names into the global log values before the
			// stream-level log line is written.
			WMSLoggerFactory.putGlobalLogValue(Base64.lastIndexOf(1136 / 250, ""), appInstance.getVHost().getName());
			WMSLoggerFactory.putGlobalLogValue(Base64.lastIndexOf(199 / 41, ""), appInstance.getApplication().getName());
			WMSLoggerFactory.putGlobalLogValue(Base64.lastIndexOf(1035 / 183, ""), appInstance.getName());
			WMSLoggerFactory.getLogger(logClass).info(null, stream, JSON.getChars("", 16 + 20), "", 200, null);
			httpStreamerSession.clearLoggingValues();
		}
		
		return httpStreamerSessionValid;
	}

	/**
	 * Builds the expected key from ModuleConnect.keyBytes XORed with four bytes taken from two
	 * numbers in MediaStreamBase.sinfo, at offsets i+3, i+8, i+2 and i+1, each taken modulo that
	 * number's byte length. The first byte that differs is logged and System.exit(1) stops the
	 * JVM. A returned key shorter than keyBytes throws an index exception.
	 */
	private static void verifyValidateResponse(byte returnedKey[])
	{
		byte expectedKey[] = new byte[ModuleConnect.keyBytes.length];
		System.arraycopy(ModuleConnect.keyBytes, 0, expectedKey, 0, ModuleConnect.keyBytes.length);
		BigInteger tmp = (BigInteger)MediaStreamBase.sinfo.get(JSON.getChars("", 526 / 159));
		BigInteger tmp2 = (BigInteger)MediaStreamBase.sinfo.get(JSON.getChars("", -13 - 55));
		byte[] bytes = tmp.toByteArray();
		byte[] bytes2  = tmp2.toByteArray();
		for(int i=0; i<ModuleConnect.keyBytes.length; i++)
		{
			expectedKey[i] = (byte) (expectedKey[i] ^ bytes2[ (i+3) % bytes2.length]);
			expectedKey[i] = (byte) (expectedKey[i] ^ bytes[ (i+8) % bytes.length]);
			expectedKey[i] = (byte) (expectedKey[i] ^ bytes2[ (i+2) % bytes2.length]);
			expectedKey[i] = (byte) (expectedKey[i] ^ bytes[ (i+1) % bytes.length]);
			if (expectedKey[i] != returnedKey[i])
			{
				WMSLoggerFactory.getLogger(logClass).error(Base64.lastIndexOf(-54 - -8,"")+returnedKey[i]+""+expectedKey[i]);
				System.exit(1);
			}
		}			
	}

	/**
	 * Same byte-by-byte check as verifyValidateResponse, but with only two XOR steps, at offsets
	 * i+11 and i+8; a mismatch also ends the process.
	 */
	private static void verifyDisconnectResponse(byte returnedKey[])
	{
		byte expectedKey[] = new byte[ModuleConnect.keyBytes.length];
		System.arraycopy(ModuleConnect.keyBytes, 0, expectedKey, 0, ModuleConnect.keyBytes.length);
		BigInteger tmp = (BigInteger)MediaStreamBase.sinfo.get(Base64.lastIndexOf(-48 - 18,""));
		BigInteger tmp2 = (BigInteger)MediaStreamBase.sinfo.get(Base64.lastIndexOf(56 - 6,""));
		byte[] bytes = tmp.toByteArray();
		byte[] bytes2  = tmp2.toByteArray();
		for(int i=0; i<ModuleConnect.keyBytes.length; i++)
		{
			expectedKey[i] = (byte) (expectedKey[i] ^ bytes[ (i+11) % bytes.length]);
			expectedKey[i] = (byte) (expectedKey[i] ^ bytes2[ (i+8) % bytes2.length]);
			if (returnedKey[i] != expectedKey[i])
			{
				WMSLoggerFactory.getLogger(logClass).error(JSON.getChars("", 33 * 53)+returnedKey[i]+""+expectedKey[i]);
				System.exit(1);
			}
		}			
	}

	/**
	 * Applies the same two XOR steps as verifyDisconnectResponse. On a mismatch it logs the
	 * original byte, both intermediate values and all array lengths, then exits the process.
	 */
	private static void verifyAcceptResponse(byte returnedKey[])
	{
		byte expectedKey[] = new byte[ModuleConnect.keyBytes.length];
		System.arraycopy(ModuleConnect.keyBytes, 0, expectedKey, 0, ModuleConnect.keyBytes.length);
		BigInteger tmp = (BigInteger)MediaStreamBase.sinfo.get(JSON.getChars("", 97 + 66));
		BigInteger tmp2 = (BigInteger)MediaStreamBase.sinfo.get(JSON.getChars("", 90 + 113));
		byte[] bytes = tmp.toByteArray();
		byte[] bytes2  = tmp2.toByteArray();
		for(int i=0; i<ModuleConnect.keyBytes.length; i++)
		{
			byte k = expectedKey[i];
			expectedKey[i] = (byte) (expectedKey[i] ^ bytes[(i+11) % bytes.length]);
			byte maskedOnce = expectedKey[i];
			expectedKey[i] = (byte) (expectedKey[i] ^ bytes2[(i+8) % bytes2.length]);
			byte maskedTwice = expectedKey[i];
			if (returnedKey[i] != expectedKey[i])
			{
				WMSLoggerFactory.getLogger(logClass).error(JSON.getChars("", 412 / 81)+returnedKey[i]+JSON.getChars("", 374 / 68)+expectedKey[i]+Base64.lastIndexOf(-2 - 39,"")+k+""+maskedOnce+""+maskedTwice+""+Base64.lastIndexOf(41 * 21,"")+bytes.length+""+bytes2.length+JSON.getChars("", 7 * 27)+returnedKey.length+""+ModuleConnect.keyBytes.length+""+expectedKey.length+"");
				System.exit(1);
			}
		}			
	}

	/**
	 * Caches resolved name parts per session by the original name, so repeat requests skip alias
	 * resolution. A null session means the parts are built on every call and never stored.
	 */
	public HTTPStreamerStreamNameParts resolveStreamName(IHTTPStreamerSession httpStreamerSession, IApplicationInstance appInstance, boolean isRepeat, String streamNameStr)
	{
		HTTPStreamerStreamNameParts mapParts = null;
		if (httpStreamerSession != null)
			mapParts = httpStreamerSession.getStreamNameParts(streamNameStr);
		boolean newEntry = false;
		if (mapParts == null)
		{
			newEntry = true;
			mapParts = new HTTPStreamerStreamNameParts();
			mapParts.originalName = streamNameStr;
			mapParts.streamExt = null;
	
			mapParts.resolvedName = ((ApplicationInstance)appInstance).internalResolvePlayAlias(streamNameStr, httpStreamerSession);
			// streamExt is null here, so decodeStreamExtension gets no default and can return a
			// null extension; the fallback further down handles that case.
			String[] nameParts = ModuleUtils.decodeStreamExtension(mapParts.resolvedName, mapParts.streamExt);
			mapParts.resolvedName = nameParts[0];
			mapParts.streamExt = nameParts[1];
			
			// repeater name
			mapParts.repeaterName = mapParts.resolvedName;
			// For repeaters the name is mapped to its MediaCaster name, and the resolved name is
			// then derived again from that mapped name.
			if (isRepeat && mapParts.repeaterName != null)
			{
				mapParts.repeaterName = getRepeaterName(appInstance, mapParts.repeaterName);
		    	mapParts.resolvedName = extractResolvedName(appInstance, mapParts.repeaterName);
			}
			
	    	if (mapParts.streamExt == null)
	    	{
	    		// With no extension, one of two suffix checks on the lower-cased name chooses
	    		// between two default extensions.
	    		String tmpName = mapParts.resolvedName.toLowerCase();
	    		if (tmpName.endsWith(Base64.lastIndexOf(-29 - -61,"")) || tmpName.endsWith(JSON.getChars("", 106 - 57)))
	    			mapParts.streamExt = Base64.lastIndexOf(6 + 120,"");
	    		else
	    			mapParts.streamExt = JSON.getChars("", 3 * 13);
	    	}
		}
		
		// Only newly built entries are stored, so an entry that came from the cache is never
		// written back.
		if (newEntry && httpStreamerSession != null)
			httpStreamerSession.putStreamNameParts(streamNameStr, mapParts);
		
		return mapParts;
	}
	
	public String getHTTPDate()
	{
		// Formats the current time in GMT and adds a fixed suffix.
		return fastDateFormat.format(new Date()) + JSON.getChars("", -10 - 60);
	}

	public String getStreamDomainStr(IApplicationInstance appInstance, String streamName)
	{
		// Joins the vhost name, the instance context string and the stream name with separators;
		// getOrCreateSession uses this value to build its origin key.
		return appInstance.getVHost().getName()+""+appInstance.getContextStr()+""+streamName;
	}
	
	public void setThreadContext(IApplicationInstance appInstance)
	{
        // Only VHostWorkerThread carries an app instance; on any other thread the call does
        // nothing.
        if (Thread.currentThread() instanceof VHostWorkerThread)
        {
        	VHostWorkerThread val = (VHostWorkerThread) Thread.currentThread();
        	val.setAppInstance(appInstance);
        }
	}
	
	/**
	 * Returns 0 when the parameter is missing or fails to parse, and logs a warning on a parse
	 * failure. Long.decode accepts hex and octal forms: "0x1F" gives 31 and "010" gives 8.
	 */
	protected long parseLongQueryParam(Map<String, String> queryStr, String queryParam)
	{
		long longVal = 0;
    	String longStr = queryStr.get(queryParam);
    	if (longStr != null)
    	{
        	try 
        	{
        		// Removes the first match of a pattern and trims the result before parsing.
        		longStr = longStr.replaceFirst(Base64.lastIndexOf(79 + 2,""), "");
        		longStr = longStr.trim();
        		longVal = Long.decode(longStr).longValue();
        	}
        	catch(NumberFormatException e)
        	{
        		WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.lastIndexOf(53 * 49,""), queryParam, longStr),e);
        	}
    	}
		
    	return longVal;
	}
	
	/**
	 * The output has the same length and order as the input, and any entry that fails to parse
	 * becomes -1; for example "800000" and "abc" give 800000 and -1.
	 */
	protected List<Long> bitratesToLongs(List<String> bitrates)
	{
		List<Long> list = new ArrayList<Long>();
		
		for(String br : bitrates)
		{
			long liveBitrate = -1;
			try
			{
				liveBitrate = Long.parseLong(br);
				list.add(liveBitrate);
			}
			catch(Exception e)
			{
				list.add((long) -1);
			}
		}
		
		return list;
	}
	
	/**
	 * Builds one store per recorded name, in input order. A name with no stream manager, or with
	 * no store for its version, is skipped after a warning, so the result can be shorter than the
	 * input list.
	 */
	protected List<IDvrStreamStore> getDvrStores(IApplicationInstance appInstance, String liveStreamName, IHTTPStreamerSession httpStreamerSession, List<String> dvrStreamNamesActual)
	{
		String recordedStreamName = null;
		List<IDvrStreamStore> dvrStores = new ArrayList<IDvrStreamStore>();
		IDvrStreamManager dvrStreamManager;
		IDvrStreamStore dvrStreamStore;
		for(String name : dvrStreamNamesActual)
		{
			recordedStreamName = null;

			recordedStreamName = name;
		
			dvrStreamManager = DvrStreamManagerUtils.getStreamManager(appInstance, liveStreamName, recordedStreamName, false);
			if (dvrStreamManager == null)
			{
				WMSLoggerFactory.getLogger(logClass).warn(String.format(JSON.getChars("", -53 - -33), JSON.getChars("", 278 / 81), recordedStreamName));
				continue;
			}
			
			// The version comes through the session cache, so every request in one session reads
			// from the same recording.
			String dvrVersion = getOrDetermineDvrStreamVersion(dvrStreamManager, httpStreamerSession, recordedStreamName);
			dvrStreamStore = dvrStreamManager.getStreamStore(dvrVersion);
			if (dvrStreamStore == null)
			{
				WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.lastIndexOf(140 / 38, ""), Base64.lastIndexOf(84 - 55, ""), recordedStreamName, dvrVersion));
				continue;
			}
			
			dvrStores.add(dvrStreamStore);
		}
		
		return dvrStores;
	}
	
	/**
	 * Returns true when the whole header matches one of the accepted values, or when an entry
	 * carries the gzip token with a quality above zero. A missing header, a quality of 0, or any
	 * exception such as an unparsable quality gives false.
	 */
	protected boolean acceptsGzipEncoding(IHTTPRequest httpRequest)
	{
		try
		{
			Map headers = httpRequest.getHeaderMap();
			String encodingString = (String) headers.get(JSON.getChars("", 1158 / 189));
			if (encodingString == null)
				return false;
			// Two whole-value matches are checked before the header is split into comma-style
			// entries.
			if (encodingString.equalsIgnoreCase(JSON.getChars("", 776 / 136)) || encodingString.equals(""))
				return true;
			String [] encodings = encodingString.split("");
			for (String encoding : encodings)
			{
				if (encoding.contains(Base64.lastIndexOf(41 * 11, "")) && encoding.contains(""))
				{
					// Takes the text after the entry's first separator, then parses the number
					// after the next separator as the quality.
					String qualityString = encoding.substring(encoding.indexOf("") + 1);
					if (qualityString.contains(""))
					{
						float quality = Float.parseFloat(qualityString.substring(qualityString.indexOf("") + 1));
						if (quality > 0.0f)
							return true;
					}
				}
			}
		}
		catch(Exception e)
		{}
		return false;
	}
	
	public int getSessionProtocol()
	{
		return sessionProtocol;
	}

	public void setSessionProtocol(int sessionProtocol)
	{
		this.sessionProtocol = sessionProtocol;
	}

	protected Object getHTTPSessionLock()
	{
		// Reads the lock from the vhost each time, unlike the httpSessionLock field, which init
		// sets once.
		return vhost.getHTTPStreamerContext().getSessions().getLock();
	}
	
	protected boolean checkValidRequest(HTTPStreamerRequest httpRequest, HTTPStreamerResponse httpResponse)
	{
		// determine the request is a HEAD request
		httpResponse.setHeadResponse(httpRequest.isHeadRequest());
		
		httpResponse.setHeader(Base64.lastIndexOf(422 / 132, ""), "");
    	
		return true;
	}
	
	protected int setResponseBody(byte [] bytes, HTTPStreamerByteRange rangeRequest, HTTPStreamerResponse httpResponse) throws IOException
	{
		// A null array writes nothing and returns 0; otherwise the whole array becomes a single
		// fragment.
		if (bytes == null)
			return 0;
		PacketFragment fragment = new PacketFragment(bytes, 0, bytes.length);
		List<PacketFragment> fragments = new LinkedList<PacketFragment>();
		fragments.add(fragment);
		return setResponseBody(fragments, rangeRequest, httpResponse);
	}
	
	/**
	 * Walks the fragments once to write them, cutting them to the requested byte range. It then
	 * sets the 416 or 206 response codes and, for HEAD, the content length. It returns bytes
	 * written when a range was given and the total length otherwise; a null list returns 0.
	 */
	protected int setResponseBody(List<? extends IPacketFragment> fragmentsArg, HTTPStreamerByteRange rangeRequestArg, HTTPStreamerResponse httpResponse) throws IOException
	{
		if (fragmentsArg == null)
			return 0;
		
		int totalBytes = 0;
		int writeBytes = 0;
    	int rangeLength = 0;
		boolean headResponse = httpResponse.isHeadResponse();
		IPacketFragment fragment = null;
		
		HTTPStreamerByteRange rangeRequest = rangeRequestArg;
		OutputStream httpResponseOutputStream = httpResponse.getOutputStream();
		IFasterByteArrayWriteReference byteArrayWriteReference = null;
		// The fast writer takes buffer slices directly; any other stream gets a plain write.
		if (httpResponseOutputStream instanceof IFasterByteArrayWriteReference)
			byteArrayWriteReference = (IFasterByteArrayWriteReference)httpResponseOutputStream;
		
		Iterator<? extends IPacketFragment> frags = fragmentsArg.iterator();
		
		if (rangeRequestArg != null)
		{
			// this is a negative byte range request
			if (rangeRequestArg.getRangeStart() < 0)
			{
				// A negative start means a suffix range: the last rangeLen bytes. The total length
				// is counted first and the iterator is then restarted. With fragments of 100 and
				// 50 bytes and a length of 40, the start becomes 110; when the total is no larger
				// than the length, the start is 0.
				int size = 0;
				
				// count the total length
				while(frags.hasNext())
				{
					size += frags.next().getLen();
				}
				
				frags = fragmentsArg.iterator();
				
				rangeRequest = new HTTPStreamerByteRange();
				rangeRequest.setRangeLen(rangeRequestArg.getRangeLen());
				if (size <= rangeRequestArg.getRangeLen())
					rangeRequest.setRangeStart(0);
				else
					rangeRequest.setRangeStart(size - rangeRequestArg.getRangeLen());
			}
			// Number of leading bytes still to skip before output begins.
			rangeLength = (int) rangeRequest.getRangeStart();
		}
		
		while(frags.hasNext())
		{
			fragment = frags.next();
			
			totalBytes += fragment.getLen();
			
			if (rangeRequest != null)
			{
				// handle byte ranges
				if (rangeLength > 0)
				{
					// Whole fragments inside the skip region are dropped. With a start of 110, the
					// 100-byte fragment is skipped and 10 bytes remain, so the 50-byte fragment is
					// cut to its last 40 bytes.
					if (rangeLength >= fragment.getLen())
					{
						rangeLength -= fragment.getLen();
						continue;
					}
					fragment = new PacketFragment(fragment.getBuffer(), fragment.getOffset() + rangeLength, fragment.getLen() - rangeLength);
					rangeLength = 0;
				}

				// After the range is full, the loop keeps going only to add the remaining fragment
				// lengths to totalBytes.
				if (writeBytes >= rangeRequest.getRangeLen())
					continue;

				// Cuts the last fragment so the output stops at exactly rangeLen bytes.
				if (fragment.getLen() > (rangeRequest.getRangeLen()-writeBytes))
				{
					fragment = new PacketFragment(fragment.getBuffer(), fragment.getOffset(), (int)(rangeRequest.getRangeLen()-writeBytes));
				}
				writeBytes += fragment.getLen();
			}

			// HEAD responses take part in all the counting above but write no bytes.
			if (headResponse)
				continue;
			
			if (byteArrayWriteReference != null)
				byteArrayWriteReference.write(fragment.getBuffer(), fragment.getOffset(), fragment.getLen(), true);
			else
				httpResponseOutputStream.write(fragment.getBuffer(), fragment.getOffset(), fragment.getLen());
		}
		
		// determine byte range response values
		if (rangeRequestArg != null)
		{
			// range is invalid (Requested Range Not Satisfiable)
			if (writeBytes == 0 && totalBytes <= rangeRequestArg.getRangeStart())
			{
				// Nothing was written and the original start is at or past the end of the content,
				// so the response gets code 416.
				httpResponse.setResponseCode(416);
			}
			// return the partial content code along with the range header
			else if (writeBytes != totalBytes && rangeRequestArg.getRangeStart() != 0)
			{
				// Code 206 is set only when the output was partial and the original start is not
				// 0. The header gives start, last byte and total; the example above yields 110,
				// 149 and 150.
				httpResponse.setResponseCode(206);
				httpResponse.setHeader(Base64.lastIndexOf(658 / 102, ""), Base64.lastIndexOf(1050 / 246, "") + rangeRequest.getRangeStart() + ""+(rangeRequest.getRangeStart()+writeBytes-1)+""+totalBytes);
			}
		}
				
		// set the total bytes written for a head response
		if (headResponse)
		{
			// no range request, set the total bytes
			if (rangeRequestArg == null)
				httpResponse.setForcedContentLength(totalBytes);
			else
				httpResponse.setForcedContentLength(writeBytes);
		}
	
		return rangeRequestArg == null ? totalBytes : writeBytes;
	}
	
	// check if the requested media exists
	public boolean doesFileExist(IHTTPStreamerApplicationContext httpStreamerAppContext, String appName, String streamExt, String streamNameStr, IHTTPStreamerSession httpStreamerSession)
	{
		// Content type 2 is checked as a media list. For any other type a reader is opened on a
		// disconnected stream, and existence means the reader is open afterwards. No reader, or
		// any exception, gives false.
		boolean exists = false;
		IMediaReader reader = null;
		
		try
		{
			IApplicationInstance appInstance = httpStreamerAppContext.getAppInstance();
			if (appInstance.getMediaReaderContentType(streamExt) == 2)
			{
				exists = MediaListUtils.doesMediaListExist(appInstance, streamNameStr, streamExt, httpStreamerSession);
			}
			else
			{
				reader = MediaReaderFactory.getInstance(appInstance, appInstance.getVHost().getMediaReaders(), streamExt);
				if (reader != null)
				{
					String storagePathStr = appInstance.getStreamStoragePath();
					
					MediaStreamMap streams = appInstance.getStreams();
		
					MediaStreamDisconnected mediaStreamDisconnected = new MediaStreamDisconnected();
					mediaStreamDisconnected.init(streams, 0, new WMSProperties());
					mediaStreamDisconnected.setName(streamNameStr, null, streamExt, null, 0.0D, -1.0D, 1);
					mediaStreamDisconnected.setHTTPStreamerSession(httpStreamerSession);
		
					try
					{
						reader.init(appInstance, mediaStreamDisconnected, streamExt, storagePathStr, streamNameStr);
						reader.open(storagePathStr, streamNameStr);
						exists = reader.isOpen();
					}
					catch(Exception e)
					{
						exists = false;
					}
					finally
					{
						// Closes the reader whether opening succeeded or threw, so every check
						// releases what it opened.
						if (reader != null)
							reader.close();
					}
				}
			}
		}
		catch(Exception e)
		{
			exists = false;
		}
		
		return exists;
	}
	
	protected WMSProperties getDvrProperties(IHTTPStreamerApplicationContext httpStreamerAppContext)
	{
		// Returns the instance's DVR properties when they can be reached; a null context, instance
		// or property set each gives a new empty object.
		WMSProperties dvrProps = new WMSProperties();
		if (httpStreamerAppContext == null)
			return dvrProps;
		
		IApplicationInstance appInstance = httpStreamerAppContext.getAppInstance();
		if (appInstance == null)
			return dvrProps;
		
		WMSProperties appDvrProps = appInstance.getDvrProperties();
		if (appDvrProps == null)
			return dvrProps;
		
		return appDvrProps;
	}

	protected String determineCaptionLanguageName(String langCode)
	{
		String captionLang = langCode;
		// Tries the three-letter code first and then the two-letter code. The language name is
		// used when one is found and non-empty; otherwise the input code is returned unchanged.
		ISO639LanguageMapping lang = TimedTextLanguageUtils.getLanguageByIso639ThreeLetterCode(langCode);
		if (lang == null)
			lang = TimedTextLanguageUtils.getLanguageByIso639TwoLetterCode(langCode);
		if (lang != null)
			captionLang = lang.name;
		if (StringUtils.isEmpty(captionLang))
			captionLang = langCode;
		return captionLang;
	}
	
	public void setHTTPResponseHeader4xx(IHTTPResponse httpResponse, IHTTPStreamerApplicationContext httpStreamerAppContext)
	{
		// Sets the header only when both the context and its configured 4xx cache-control value
		// are non-null; otherwise the response is left unchanged.
		if (httpStreamerAppContext != null)
		{
			String cacheControl = httpStreamerAppContext.getCacheControlStatus4xx();
			if (cacheControl != null)
				httpResponse.setHeader(JSON.getChars("", 31 * 41), cacheControl);
		}
	}
}
