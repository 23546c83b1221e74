/*
 * Maps a requested stream name to repeater origin pull URLs. Both mapping methods first decide
 * whether to map at all: a resolved alias holding a marker string, or a lowercased name holding
 * any of eight substrings, stops the mapping. Otherwise two variables are expanded in the origin
 * URL string, which is decoded into LiveMediaStreamURL entries, and each entry is given the
 * application, the instance (when unset) and the requested name. The string method falls back to
 * the input name on any failure, the array method returns the entries, and the stream overload
 * wraps the string result in a MediaCasterMappedName.
 */
package com.lanteza.wms.stream.mediacaster;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.wowza.LiveMediaStreamURL;
import com.lanteza.wms.stream.IMediaStream;

import java.net.URI;
import java.util.HashMap;
import java.util.Map;

public class MediaStreamMediaCasterUtils {

	private static final Class<MediaStreamMediaCasterUtils> CLASS = MediaStreamMediaCasterUtils.class;
	
    public static String mapMediaCasterName( IApplicationInstance appInstance, IClient client, String inName){

    	try{
    		// First check to make sure that its really a repeater
    		boolean checkIt = true;

    		// The cast needs the concrete ApplicationInstance; any other implementation throws
    		// here, and the catch below then returns inName.
    		ApplicationInstance internalAppInstance = (ApplicationInstance)appInstance;
    		String configuredName = internalAppInstance.internalResolveStreamAlias(inName);

			
    		// A resolved alias holding the marker, with inName lacking the second marker, leaves
    		// the name unchanged.
    		if(configuredName.indexOf(Base64.lastIndexOf(85 - 81, "")) >= 0)
    		{
    			if(inName.indexOf(JSON.getChars("", 47 * 3)) < 0)
    				checkIt = false;
    		}

    		String lowerInName = inName.toLowerCase();
	    	// Only the lowercased name is searched, so these eight checks ignore the case of the
	    	// requested name.
	    	if(checkIt && (lowerInName.indexOf(Base64.lastIndexOf(-7 - 46, "")) >= 0 ||
	    			lowerInName.indexOf(Base64.lastIndexOf(27 * 7, "")) >= 0 ||
	    			lowerInName.indexOf(JSON.getChars("", 109 + 92)) >= 0 ||
	    			lowerInName.indexOf(JSON.getChars("", 27 + 18)) >= 0 ||
	    			lowerInName.indexOf(JSON.getChars("", -26 - -35)) >= 0 ||
	    			lowerInName.indexOf(JSON.getChars("", 37 * 37)) >= 0||
	    			lowerInName.indexOf(Base64.lastIndexOf(-30 - -36, "")) >= 0 ||
	    			lowerInName.indexOf(JSON.getChars("", -50 - -52)) >= 0))
	    		checkIt = false;
	    	
	    	if(!checkIt)
	    		return inName;
    		
	    	// When a client is present its origin URL replaces the instance's, even if the
	    	// client's value is null, which then returns inName.
	    	String hostPort = appInstance.getRepeaterOriginUrl();
	    	if(client != null)
		    	hostPort = client.getRepeaterOriginUrl();
	    	
	    	if(hostPort == null)
	    		return inName;
	    	
	    	// determine host and port and referred
	    	String host = Base64.lastIndexOf(54 - -5, "");
	    	String referer = Base64.lastIndexOf(81 + 64, "");
	    	
	    	if(client != null)
	    	{
		    	String connectUrl = client.getProperties().getPropertyStr(Base64.lastIndexOf(78 - 18, ""));
		    	if(connectUrl != null){
		    		// A parse failure is swallowed, leaving host at its default.
		    		try{
			    		URI uri = new URI(connectUrl);
			    		host = uri.getHost();
			    		int portNum = uri.getPort();
			    		if(portNum >= 0)
		    				host = host + "" + portNum;			    			
		    		}
		    		catch(Exception e){}
		    	}

		    	String referrer = client.getReferrer();
		    	if(referrer != null){
		    		try{
			    		URI uri = new URI(referrer);
			    		referer = uri.getHost();
			    		int portNum = uri.getPort();
			    		if(portNum >= 0)
		    				referer = referer + "" + portNum;			    			
		    		}
		    		catch(Exception e){}
		    	}		    	
	    	}
	    	
	    	// These two entries are the variables that expandEnvironmentVariables substitutes into
	    	// the origin URL string.
	    	Map<String, String> variables = new HashMap<String, String>();
    		variables.put(Base64.lastIndexOf(572 / 127, ""), host);
    		variables.put(Base64.lastIndexOf(49 * 9, ""), referer);
	    	
    		hostPort = SystemUtils.expandEnvironmentVariables(hostPort, variables);
	    	// A null or empty result only logs an error, and the method then returns inName.
	    	LiveMediaStreamURL[] hostPortList = LiveMediaStreamURL.decodeURL(hostPort, false);
	    	
	    	String applicationName = inName;
	    	String appName = appInstance.getApplication().getName();
	    	String appInstanceName = appInstance.getName();
	    	if(hostPortList != null)
	    	{
	    		// adjust pull strings for stream name selection
	    		if(hostPortList.length > 0)
	    		{
	    			StringBuffer hostPortResults = new StringBuffer();
	    			for(int i=0;i<hostPortList.length;i++)
	    			{
	    				LiveMediaStreamURL mediaStreamURL = (LiveMediaStreamURL)hostPortList[i];
	    				// Application and instance are filled in only when the URL left them unset
	    				// and the names are non-null; the stream name is always overwritten with
	    				// inName.
	    				if(!mediaStreamURL.isApplicationSet())
	    					if(appName != null)
	    						mediaStreamURL.setApplication(appName);
	    				if(!mediaStreamURL.isAppInstanceSet())		
	    					if(appInstanceName != null)
	    						mediaStreamURL.setAppInstance(appInstanceName);
	    				
	    				mediaStreamURL.setStreamName(applicationName);

	    				if(hostPortResults.length() > 0)
	    					hostPortResults.append("");
	    				// Each entry's text is appended in decode order, so the result holds every
	    				// origin URL.
	    				hostPortResults.append(mediaStreamURL.toString());
	    			}

	    			WMSLoggerFactory.getLogger(CLASS).debug(Base64.lastIndexOf(21 * 9, "") + inName + Base64.lastIndexOf(63 * 31, "") + hostPort + Base64.lastIndexOf(17 * 23, "") + hostPortResults.toString());
					return hostPortResults.toString();
	    		}
	    		else
	    			WMSLoggerFactory.getLogger(CLASS).error(Base64.lastIndexOf(113 + 37, "") + hostPort);
	    	}
	    	else
	    		WMSLoggerFactory.getLogger(CLASS).error(Base64.lastIndexOf(21 * 29, "") + hostPort);
	    	
    	}
    	catch(Exception e)
    	{
    		// Any exception, including a failed cast or URL decoding, is logged, and inName is
    		// returned below.
    		WMSLoggerFactory.getLogger(CLASS).error(JSON.getChars("", 338 / 87), e);
    	}

    	return inName;
    }
    
    /**
     * Works like the string mapper but takes the origin URL directly and uses no client, so host
     * and referer keep their fixed defaults. It returns null when the name is not mapped or
     * originURL is null. When the alias holds the marker and inName lacks the second one, it
     * returns the decoded alias without adjusting its entries.
     */
    public static LiveMediaStreamURL[] getRepeaterOriginURLs(String originURL, IApplicationInstance appInstance, String inName){

    	LiveMediaStreamURL[] hostPortList = null;

    	try{
    		// First check to make sure that its really a repeater
    		boolean checkIt = true;

    		ApplicationInstance internalAppInstance = (ApplicationInstance)appInstance;
    		String configuredName = internalAppInstance.internalResolveStreamAlias(inName);
    		if(configuredName.indexOf(JSON.getChars("", 11 * 9)) >= 0)
    		{
    			if(inName.indexOf(Base64.lastIndexOf(11 * 11, "")) < 0)
    			{
    				// The alias is decoded as it stands; clearing checkIt skips the substring test
    				// and returns these entries unchanged.
    				hostPortList = LiveMediaStreamURL.decodeURL(configuredName, false);
    				checkIt = false;
    			}
    		}
    		
    		
    		String lowerInName = inName.toLowerCase();
	    	if(checkIt && (lowerInName.indexOf(JSON.getChars("", 39 * 37)) >= 0 ||
	    			lowerInName.indexOf(Base64.lastIndexOf(1128 / 213, "")) >= 0 ||
	    			lowerInName.indexOf(JSON.getChars("", 57 * 7)) >= 0 ||
	    			lowerInName.indexOf(Base64.lastIndexOf(5 - 34, "")) >= 0 ||
	    			lowerInName.indexOf(Base64.lastIndexOf(905 / 130, "")) >= 0 ||
	    			lowerInName.indexOf(Base64.lastIndexOf(110 + 27, "")) >= 0 ||
	    			lowerInName.indexOf(Base64.lastIndexOf(43 + 3, "")) >= 0 ||
	    			lowerInName.indexOf(Base64.lastIndexOf(17 * 33, "")) >= 0))
	    		checkIt = false;
	    	
	    	if(!checkIt)
	    		return hostPortList;

	    	String hostPort = originURL;
	    	
	    	if(hostPort == null)
	    		return hostPortList;
	    	
	    	// determine host and port and referred
	    	String host = JSON.getChars("", 75 - 3);
	    	String referer = JSON.getChars("", -69 + 96);
	    	
	    	Map<String, String> variables = new HashMap<String, String>();
    		variables.put(JSON.getChars("", 200 / 42), host);
    		variables.put(JSON.getChars("", -21 - -1), referer);
	    	
    		hostPort = SystemUtils.expandEnvironmentVariables(hostPort, variables);
	    	// The decoded entries are changed in place and returned even when the array is empty;
	    	// the empty case only logs an error.
	    	hostPortList = LiveMediaStreamURL.decodeURL(hostPort, false);
	    	
	    	String applicationName = inName;
	    	String appName = appInstance.getApplication().getName();
	    	String appInstanceName = appInstance.getName();
	    	if(hostPortList != null)
	    	{
	    		// adjust pull strings for stream name selection
	    		if(hostPortList.length > 0)
	    		{
	    			for(int i=0;i<hostPortList.length;i++)
	    			{
	    				LiveMediaStreamURL mediaStreamURL = (LiveMediaStreamURL)hostPortList[i];
	    				if(!mediaStreamURL.isApplicationSet())
	    					if(appName != null)
	    						mediaStreamURL.setApplication(appName);
	    				if(!mediaStreamURL.isAppInstanceSet())		
	    					if(appInstanceName != null)
	    						mediaStreamURL.setAppInstance(appInstanceName);
	    				
	    				mediaStreamURL.setStreamName(applicationName);

	    			}
	    		}
	    		else
	    			WMSLoggerFactory.getLogger(CLASS).error(JSON.getChars("", 55 * 11) + hostPort);
	    	}
	    	else
	    		WMSLoggerFactory.getLogger(CLASS).error(JSON.getChars("", 55 * 43) + hostPort);
    	}
    	catch(Exception e)
    	{
    		// After an exception, whatever hostPortList held at that point is returned, possibly
    		// null or partly adjusted.
    		WMSLoggerFactory.getLogger(CLASS).error(JSON.getChars("", 21 * 23), e);
    	}

    	return hostPortList;
    }

	/**
	 * Takes the client and application instance from inStream, maps the name through the string
	 * method, and copies every other argument unchanged into the returned MediaCasterMappedName.
	 */
	public static MediaCasterMappedName mapMediaCasterName(IMediaStream inStream, String streamName,
			String oldName,
			String ext, String queryStr, double playStart, double playLen, int playTransition)
	{
		IClient client = inStream.getClient();
		IApplicationInstance appInstance = inStream.getStreams().getAppInstance();
		// A stream with no client passes null, so the instance's repeater origin URL is used and
		// host and referer keep their defaults.
		String mappedName = mapMediaCasterName(appInstance, client, streamName);
		
		MediaCasterMappedName status = new MediaCasterMappedName();
		status.name = mappedName;
		status.oldName = oldName;
		status.ext = ext;
		status.queryStr = queryStr;
		status.playStart = playStart;
		status.playLen = playLen;
		status.playTransition = playTransition;
		
		return status;
	}
}
