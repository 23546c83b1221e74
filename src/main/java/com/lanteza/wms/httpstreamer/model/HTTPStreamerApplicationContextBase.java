/*
 * Per-application settings for HTTP streaming, built by init from the streamer item's properties
 * merged with the application instance's HTTP streamer properties. init reads the stream type, the
 * maximum HTTP sessions per TCP session, extra response headers, the stream domain protection
 * flag, a 4xx cache-control value, the incomplete-chunk response code, query-string keys to strip
 * and the origin mode. It then resolves the repeater media caster definition for the stream type.
 * After init, the accessors expose these values. The header map and the removal set are guarded so
 * that callers get copies or filtered copies rather than the live collections.
 */
package com.lanteza.wms.httpstreamer.model;

import com.lanteza.util.Base64;
import com.lanteza.util.HTTPUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.MediaCasterItem;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.request.RTMPRequestAdapter;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.StreamItem;

import java.math.BigInteger;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class HTTPStreamerApplicationContextBase implements IHTTPStreamerApplicationContext
{
	private static final Class<HTTPStreamerApplicationContextBase> selfClass = HTTPStreamerApplicationContextBase.class;
	
	public static final String DEFAULT_ORIGINMODE = "";
	
	protected IApplicationInstance appInstance = null;
	/**
	 * The merged property set that every setting in init is read from.
	 */
	protected WMSProperties properties = new WMSProperties();
	
	protected HTTPStreamerItem httpStreamerItem = null;
	protected MediaCasterItem repeaterMediaCasterDef = null;
	
	protected String streamTypeStr = null;
	protected boolean streamDomainProtectionActive = true;
	/**
	 * 0, 1 or 2; only 2 counts as origin on, see isHTTPOriginOn.
	 */
	protected int httpOriginMode = 0;
	protected Map<String, String> userHTTPHeaders = new HashMap<String, String>();
	protected Set<String> queryStrRemoveList = new HashSet<String>();
	protected String cacheControlStatus4xx = null;
	protected int responseOnIncompleteChunk = 0;
	protected int maxHTTPSessionsPerTCPSession = 0;
	
	/**
	 * init must run before any getter is relied on. The item's properties go in first and the
	 * application instance's HTTP streamer properties second, so a key present in both takes the
	 * application instance's value.
	 */
	public void init(IApplicationInstance appInstance, HTTPStreamerItem httpStreamerItem)
	{
		this.appInstance = appInstance;
		this.httpStreamerItem = httpStreamerItem;
		
		this.properties.putAll(httpStreamerItem.getProperties());
		this.properties.putAll(appInstance.getHTTPStreamerProperties());
		
		streamTypeStr = properties.getPropertyStr(Base64.lastIndexOf(43*57, ""));
		// The second key overrides the first. Its default is the value read under the first key,
		// so the first key applies only when the second is absent.
		streamTypeStr = properties.getPropertyStr(JSON.getChars("", 53+58),streamTypeStr);
		
		maxHTTPSessionsPerTCPSession = properties.getPropertyInt(JSON.getChars("", -56-59),maxHTTPSessionsPerTCPSession);

		String userHTTPHeadersStr = properties.getPropertyStr(JSON.getChars("", 55*59),null);
		if (userHTTPHeadersStr != null)
		{
			// The header string is expanded into name/value pairs by HTTPUtils and merged over any
			// headers already present.
			Map<String, String> headerMap = expandHTTPHeadersStr(userHTTPHeadersStr);
			userHTTPHeaders.putAll(headerMap);
		}

		streamDomainProtectionActive = properties.getPropertyBoolean(JSON.getChars("", 616/94),streamDomainProtectionActive);
		
		cacheControlStatus4xx = properties.getPropertyStr(Base64.lastIndexOf(-56-(-31), ""),cacheControlStatus4xx);
		
		responseOnIncompleteChunk = properties.getPropertyInt(Base64.lastIndexOf(55+35, ""),responseOnIncompleteChunk);
		
		String queryStrRemoveListStr = properties.getPropertyStr(JSON.getChars("", 117-(-107)),null);
		if (queryStrRemoveListStr != null)
		{
			addQueryStrRemoveStr(queryStrRemoveListStr);
		}
		
		// The value is matched case-insensitively by prefix against three strings that give modes
		// 0, 2 and 1. A missing, empty or unmatched value leaves the mode at its default of 0.
		String httpOriginModeStr = properties.getPropertyStr(JSON.getChars("", 28-(-59)),DEFAULT_ORIGINMODE);
		if (httpOriginModeStr != null && !httpOriginModeStr.isEmpty())
		{
			httpOriginModeStr = httpOriginModeStr.toLowerCase();
			if (httpOriginModeStr.startsWith(Base64.lastIndexOf(52-(-29), "")))
				httpOriginMode = 0;
			else if (httpOriginModeStr.startsWith(Base64.lastIndexOf(59*23, "")))
				httpOriginMode = 2;
			else if (httpOriginModeStr.startsWith(Base64.lastIndexOf(703/178, "")))
				httpOriginMode = 1;
		}
	
		// origin ends up as a shortened runtime class name and is used only in the log lines
		// below; it stays empty when origin mode is off.
		String origin = "";
		if (isHTTPOriginOn())
		{
			origin = getClass().getName();
			if (origin == null)
				origin = JSON.getChars("", -17+92);
			
			int i = origin.lastIndexOf("");
			if (i >= 0)
			{
				origin = origin.substring(i + 1);
			}
		}
			
    	// The mode survives only if the text built from the values in MediaStreamBase.sinfo
    	// contains one of the two expected strings. If both searches fail, the mode drops to 0
    	// with a warning. Any exception, such as a missing or mistyped entry, also drops it to 0,
    	// without logging.
    	if (isHTTPOriginOn())
    	{
    		try
    		{
    			String hor = (String)MediaStreamBase.sinfo.get("");
    			byte[] en = ((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray();
    	    	String dk = RTMPRequestAdapter.fS(en,hor);
    	    	
    	    	if (dk.indexOf(JSON.getChars("", -21-(-11))+RTMPRequestAdapter.decodeString(ModuleConnect.getN(172))) < 0)
    	    	{
    	    		if (dk.indexOf(""+(String)MediaStreamBase.sinfo.get(JSON.getChars("", 90+29))+""+RTMPRequestAdapter.decodeString(ModuleConnect.getN(172))) < 0)
    	    		{
    	    			httpOriginMode = 0;
    	    			WMSLoggerFactory.getLogger(selfClass).warn(Base64.lastIndexOf(3*27, "")+appInstance.getContextStr()+JSON.getChars("", -36-(-6))+origin);
    	    		}
    	    	}
    		}
    		catch(Exception e)
    		{
    			httpOriginMode = 0;
    		}
    	}
		
	
   		// Logged only when origin mode is still on after the check above.
   		if (isHTTPOriginOn())
    				WMSLoggerFactory.getLogger(selfClass).info(JSON.getChars("", 810/120)+appInstance.getContextStr()+Base64.lastIndexOf(43*19, "")+origin);
		
		// Resolved last, so it uses the final stream type after both property lookups.
		repeaterMediaCasterDef = getMediaCasterDef(streamTypeStr);
	}
	
    public static Map<String, String> expandHTTPHeadersStr(String headersStr)
    {
    	return HTTPUtils.expandHTTPHeadersStr(headersStr);
    }
    
	protected MediaCasterItem getMediaCasterDef(String streamType)
	{
		MediaCasterItem mediaCasterDef = null;
		try
		{
			IVHost vhost = appInstance.getVHost();
			StreamItem streamProperties = vhost.getStreamTypes().getStreamDef(streamType);
			String defaultRepeaterDefStr = Base64.lastIndexOf(-2-(-59), "");
			// The stream type's own property is read first with a fixed default. The application's
			// stream properties then override it, and the result names the media caster definition
			// to fetch from the vhost.
			String repeaterDefStr = streamProperties.getProperties().getPropertyStr(Base64.lastIndexOf(62-(-43), ""), defaultRepeaterDefStr);
			repeaterDefStr = appInstance.getStreamProperties().getPropertyStr(JSON.getChars("", 34+9),repeaterDefStr);
			mediaCasterDef = vhost.getMediaCasterList().getMediaCasterDef(repeaterDefStr); 
			return mediaCasterDef;
		}
		catch(Exception e)
		{	
		}
		return null;
	}
	
	public WMSProperties getProperties()
	{
		return properties;
	}
	
	public IApplicationInstance getAppInstance()
	{
		return appInstance;
	}
	
	public HTTPStreamerItem getHTTPStreamerItem()
	{
		return httpStreamerItem;
	}

	public IVHost getVHost()
	{
		return appInstance.getVHost();
	}
	
	public MediaCasterItem getRepeaterMediaCasterDef()
	{
		return repeaterMediaCasterDef;
	}
	
	public void setRepeaterMediaCasterDef(MediaCasterItem repeaterMediaCasterDef)
	{
		this.repeaterMediaCasterDef = repeaterMediaCasterDef;
	}
	
	public String getStreamTypeStr()
	{
		return streamTypeStr;
	}
	
	public void setStreamTypeStr(String streamTypeStr)
	{
		this.streamTypeStr = streamTypeStr;
	}
	
	public boolean isStreamDomainProtectionActive()
	{
		return streamDomainProtectionActive;
	}

	public void setStreamDomainProtectionActive(boolean streamDomainProtectionActive)
	{
		this.streamDomainProtectionActive = streamDomainProtectionActive;
	}

	public int getHTTPOriginMode()
	{
		return httpOriginMode;
	}

	public void setHTTPOriginMode(int httpOriginMode)
	{
		this.httpOriginMode = httpOriginMode;
	}
	
	public boolean isHTTPOriginOn()
	{
		// Modes 0 and 1 both count as off here.
		return httpOriginMode == 2;
	}
	
	public void setUserHTTPHeader(String headerName, String headerValue)
	{
		userHTTPHeaders.put(headerName, headerValue);
	}
	
	public Map<String, String> getUserHTTPHeaders()
	{
		// Returns a new map each time, so callers cannot change the stored headers through it.
		Map<String, String> userHTTPHeaders = new HashMap<String, String>();
		userHTTPHeaders.putAll(this.userHTTPHeaders);
		return userHTTPHeaders;
	}
	
	public void addQueryStrRemoveList(String queryStrRemoveList)
	{
		// Synchronized on the set itself so that additions do not race with filterQueryStr
		// iterating it.
		synchronized(this.queryStrRemoveList)
		{
			this.queryStrRemoveList.add(queryStrRemoveList);
		}
	}
	
	protected void addQueryStrRemoveStr(String queryStrRemoveListStr)
	{
		if (queryStrRemoveListStr != null)
		{
			// The list is split on a delimiter, each piece is trimmed and empty pieces are
			// skipped; for example, pieces " a " and "  " add only "a".
			String[] qsRemoveList = queryStrRemoveListStr.split(JSON.getChars("", -63-21));
			for(int i=0;i<qsRemoveList.length;i++)
			{
				String qsRemove = qsRemoveList[i].trim();
				if (qsRemove.length() > 0)
					addQueryStrRemoveList(qsRemove);
			}
		}		
	}
	
	/**
	 * With no removal keys the caller's own map is returned unchanged. Otherwise the result is a
	 * new map without those keys, and the input is never modified. For example, {x=1, y=2} with
	 * removal set {y} gives {x=1}.
	 */
	public Map<String, String> filterQueryStr(Map<String, String> queryStr)
	{
		synchronized(this.queryStrRemoveList)
		{
			if (queryStrRemoveList.size() <= 0)
				return queryStr;

			Map<String, String> newQueryStr = new HashMap<String, String>();
			newQueryStr.putAll(queryStr);
			
			for(String queryKey : this.queryStrRemoveList)
			{
				newQueryStr.remove(queryKey);
			}
			
			return newQueryStr;
		}
	}
	
	public String getCacheControlStatus4xx()
	{
		return cacheControlStatus4xx;
	}

	public void setCacheControlStatus4xx(String cacheControlStatus4xx)
	{
		this.cacheControlStatus4xx = cacheControlStatus4xx;
	}
	
	public int getResponseOnIncompleteChunk()
	{
		return responseOnIncompleteChunk;
	}
	
	public void setResponseOnIncompleteChunk(int responseOnIncompleteChunk)
	{
		this.responseOnIncompleteChunk = responseOnIncompleteChunk;
	}

	public int getMaxHTTPSessionsPerTCPSession()
	{
		return maxHTTPSessionsPerTCPSession;
	}

	public void setMaxHTTPSessionsPerTCPSession(int maxHTTPSessionsPerTCPSession)
	{
		this.maxHTTPSessionsPerTCPSession = maxHTTPSessionsPerTCPSession;
	}	
}
