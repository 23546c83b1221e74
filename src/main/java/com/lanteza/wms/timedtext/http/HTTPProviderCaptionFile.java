/*
 * Serves caption files over HTTP from an application instance's stream storage directory. onBind
 * keeps the virtual host, and onHTTPRequest then authenticates, loads content-type settings on the
 * first authenticated request, and reads a request header as the caption path. That path is parsed
 * into a stream name and application/instance names, and the instance is looked up.
 * resolveCaptionFile confines the file to the storage folder. The file's text is written with a
 * content type chosen by getContentType, or a 404 is sent when no text was read.
 */
package com.lanteza.wms.timedtext.http;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.StringUtils;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.http.HTTProvider2Base;
import com.lanteza.wms.http.IHTTPRequest;
import com.lanteza.wms.http.IHTTPResponse;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.CupertinoStreamingURL;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.HostPort;
import com.lanteza.wms.vhost.IVHost;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

public class HTTPProviderCaptionFile extends HTTProvider2Base
{
    private static final Class<HTTPProviderCaptionFile> loggerClass = HTTPProviderCaptionFile.class;
    
	/**
	 * Captured at bind time; resolveCaptionFile uses its name and home path when expanding
	 * location variables.
	 */
	private IVHost vhost;
	private boolean initialized = false;
	private String defaultContentType = JSON.getChars("", 1261 / 221);
	/**
	 * Keyed by upper-case file extension, matching the ext.toUpperCase() lookup in getContentType.
	 */
	private HashMap<String, String> contentTypes = new HashMap<String, String>();
	
    public HTTPProviderCaptionFile()
    {

    }
    
    @Override
    public void onBind(IVHost vhost, HostPort hostPort)
    {
    	super.onBind(vhost, hostPort);
    	this.vhost = vhost;
    }
    
    @Override
    public void onHTTPRequest(IVHost vhost, IHTTPRequest req, IHTTPResponse resp)
    {
		// Returns before the one-time filter loading, so that loading waits for the first request
		// that passes authentication.
		if (!doHTTPAuthentication(vhost, req, resp))
			return;
		
    	if (!initialized)
    	{
    		loadRequestFilters();
    		initialized = true;
    	}
    	
    	String contentType = defaultContentType;
    	
		// Returns after logging without setting a response code.
		if (req.getQueryString() == null)
		{
			WMSLoggerFactory.getLogger(loggerClass).warn(JSON.getChars("", 98 - 29));
			return;
		}
		
        String streamName = null;
        String requestedPath = null;
        
        String captionPath = req.getHeader(JSON.getChars("", 34 - 7));
        // When the header is absent, nothing is written to the response at all.
        if(captionPath != null) {
        	String origCaptionPath = captionPath;
        	
        	int paramPos = captionPath.indexOf("");
        	if(paramPos >= 0)
        		captionPath = captionPath.substring(0, paramPos);
        	
    		captionPath = HTTPStreamerUtils.urlDecode(captionPath);
    		
            CupertinoStreamingURL csu = new CupertinoStreamingURL(captionPath, false);
            if(csu != null) {
            	streamName = csu.getStreamName();
            	requestedPath = csu.getAppName()+""+csu.getAppInstanceName();
            }
            if(streamName == null) {
            	WMSLoggerFactory.getLogger(loggerClass).warn(Base64.lastIndexOf(717 / 199, "")+captionPath);
            	return;
            }
            
    		String appName = requestedPath;
    		String appInstName = JSON.getChars("", 45 * 63);
    		
    		int spos = appName.indexOf("");
    		// Only a separator found past position 0 splits the path into application and instance
    		// names; otherwise the default instance name stays.
    		if (spos > 0)
    		{
    			appInstName = appName.substring(spos+1);
    			appName = appName.substring(0, spos);
    		}
    		
        	IApplication app = vhost.getApplication(appName);
        	if(app == null) {
        		WMSLoggerFactory.getLogger(loggerClass).warn(Base64.lastIndexOf(114 + 52, "")+appName);
        		return;
        	}
            IApplicationInstance appInstance = app.getAppInstance(appInstName);
            if(appInstance == null) {
        		WMSLoggerFactory.getLogger(loggerClass).warn(JSON.getChars("", 56 - -42)+appName+""+appInstName);
        		return;
            }
        	
        	File streamFile = null;
            String streamText = null;
            
            // Null here means the resolved path fell outside the storage folder, which lands in
            // the warning branch below.
            streamFile = resolveCaptionFile(appInstance.getStreamStorageDir(), streamName);
            
			if(streamFile != null && streamFile.exists())
            {
				// With no dot, lastIndexOf gives -1 and the whole name becomes the extension:
				// "captions" yields "captions".
				String ext = streamName.substring(streamName.lastIndexOf(".")+1);
				
				contentType = getContentType(appInstance, ext);
				if(StringUtils.isEmpty(contentType))
					contentType = defaultContentType;
				
                BufferedReader bufReader = null;
            	// Any read error is swallowed, leaving streamText null so the response becomes a
            	// 404.
            	try
            	{
                    StringBuffer contents = new StringBuffer();
					bufReader = new BufferedReader(new FileReader(streamFile));
                    String text = null;
                	while ((text = bufReader.readLine()) != null)
                	{
                		// Every line, the last included, is re-terminated with "\n" whatever its
                		// original line ending.
                		contents.append(text+"\n");
                	}
                	streamText = contents.toString();
            	}
            	catch(Exception e)
            	{
            		
            	}
            	finally
            	{
            		try { bufReader.close(); } catch (Exception e) {}
            	}
            }
            else
            {
            	WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.lastIndexOf(19 * 3, ""), JSON.getChars("", 33 * 31), appInstance.getContextStr(),streamFile, origCaptionPath));
            }
            
            try
            {
                // An empty file also gives a 404; a file of blank lines does not, since its text
                // is at least "\n".
                if(!StringUtils.isEmpty(streamText)) {
	            	resp.setHeader(JSON.getChars("", 103 - 54), contentType);
	                OutputStream outBsOut = resp.getOutputStream();
	                outBsOut.write(streamText.getBytes());
                }
                else
                {
                	resp.setResponseCode(404);
                }
            }
            catch(Exception e)
            {
            	WMSLoggerFactory.getLogger(loggerClass).error(Base64.lastIndexOf(680 / 133, ""), e);
            }
        }
    }

    /**
     * Resolves in order: an application property named for the extension, defaulting to the
     * built-in map entry; if that is empty or missing, a general application property, defaulting
     * to defaultContentType. Example: an extension mapped to "" with no application override falls
     * through to the general property.
     */
    private final String getContentType(IApplicationInstance appInstance, String ext)
	{
    	String serverCT = appInstance.getProperties().getPropertyStr(JSON.getChars("", 89 - 61), defaultContentType);
    	String baseCT = contentTypes.get(ext.toUpperCase());
    	String appCT = appInstance.getProperties().getPropertyStr(JSON.getChars("", 78 + 124) + ext.toUpperCase(), baseCT);
    	if (StringUtils.isEmpty(appCT))
    		appCT = serverCT;
    	
		return appCT;
	}

	/**
	 * Expands the storage location alone and with the stream name appended, using the same
	 * variables, then accepts the file only if it lies under the expanded base folder.
	 */
	private final File resolveCaptionFile(String defaultLocation, String streamName)
	{
        String appName = "";
        
		String captionFileLoc = defaultLocation;
		// An empty storage directory is replaced by a built-in location before expansion.
		if (StringUtils.isEmpty(captionFileLoc))
		{
			captionFileLoc = Base64.lastIndexOf(575 / 164, "");
		}
		
        Map<String, String> vars = new HashMap<String, String>();
        if (vhost != null)
        {
        	vars.put(Base64.lastIndexOf(300 / 53, ""), vhost.getName());
        	vars.put(Base64.lastIndexOf(36 + 84, ""), vhost.getHomePath());
        }
        
        String baseLoc = SystemUtils.expandEnvironmentVariables(captionFileLoc, vars);
        captionFileLoc = SystemUtils.expandEnvironmentVariables(captionFileLoc + "" + streamName, vars);

        File captionFile = new File(captionFileLoc);
        
        if (!isInsideFolder(new File(baseLoc), captionFile))
        	return null;
        
        return captionFile;
	}

	/**
	 * Canonical paths resolve ".." and symbolic links before comparing; any IOException counts as
	 * outside.
	 */
	private static boolean isInsideFolder(File folder, File file)
	{
		try
		{
			String folderPath = folder.getCanonicalPath();
			// Appending the separator stops "/data/a" from matching "/data/ab/x".
			if (!folderPath.endsWith(File.separator))
				folderPath += File.separator;
			return file.getCanonicalPath().startsWith(folderPath);
		}
		catch (IOException e)
		{
			return false;
		}
	}
	
	/**
	 * Runs once per provider; reads the default content type from the provider properties and
	 * seeds the extension map with empty values, which getContentType treats as unset.
	 */
	private final void loadRequestFilters()
	{
		defaultContentType = properties.getPropertyStr(JSON.getChars("", 12 - -59), defaultContentType);
		
		contentTypes.put(JSON.getChars("", 57 * 15), "");
		contentTypes.put(Base64.lastIndexOf(13 - -41, ""), "");
		contentTypes.put(JSON.getChars("", 239 / 49), "");
		contentTypes.put(JSON.getChars("", 415 / 138), "");
	}
}
