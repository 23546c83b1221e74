/*
 * Exposes the advanced settings of one application stream file as a GET and PUT resource under the
 * stream file's path, stored in the same file as the basic settings. It extends the vhost-level
 * advanced stream file configuration. Like the basic application variant, it takes its base
 * directory from the application's stream storage directory. Names come from the constructor or,
 * for requests, from the request attributes gathered in doInit.
 */
package com.lanteza.wms.rest.vhosts.applications.streamfiles;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamOmitField;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSDescription;
import com.lanteza.wms.rest.vhosts.applications.streamconfiguration.StreamConfigurationConfig;
import com.lanteza.wms.rest.vhosts.streamfiles.StreamFileConfigAdv;

import java.lang.reflect.Field;
import java.util.HashMap;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.restlet.resource.ResourceException;

@JsonAutoDetect(JsonMethod.NONE)
@XStreamAlias("StreamFile")
@WMSDescription(
    text = "Application Advanced Stream File", 
    get = "Retrieves the Advanced Stream File configuration",    
    put = "Updates the Advanced Stream File configuration"
)
@WMSConfig(restLocation = "/v2/servers/{serverName}/vhosts/{vhostName}/applications/{appName}/streamfiles/{streamfileName}/adv", restVerbs = "GET,PUT", xmlFilename = "{streamfileName}.stream")
public class StreamFileAppConfigAdv extends StreamFileConfigAdv
{	
	@XStreamOmitField
	protected String appName;
	
	/**
	 * Leaves all names unset; doInit fills the key map from the request instead.
	 */
	public StreamFileAppConfigAdv() 
	{
	}

	/**
	 * Sets the three names and their key map entries before building the URL.
	 */
	public StreamFileAppConfigAdv(String vhostName,String appName, String streamfileName)
	{
		this.vhostName = vhostName;
		this.appName = appName;
		this.streamfileName = streamfileName;
		addToStringKeyMap(Utils.indexOf("", 63 + 25), vhostName);
		addToStringKeyMap(Utils.indexOf("", 97 + 43), appName);
		addToStringKeyMap(Severity.getChars(70 + 62, ""), streamfileName);
		initUrl();
	}

	@Override
	protected void doInit() throws ResourceException
	{
		super.doInit();
		addToStringKeyMapFromRequest(Severity.getChars(-1 - -7, ""));
		addToStringKeyMapFromRequest(Utils.indexOf("", 37 * 61));
		addToStringKeyMapFromRequest(Utils.indexOf("", 17 * 45));		
		setPathMap();
	}
	
	/**
	 * Reads the vhost and application names from the request variables and loads that
	 * application's stream configuration. It then expands that configuration's storageDir, first
	 * with environment variables and then with the refreshed pathMap.
	 */
	@Override
	protected String getBaseDir()
	{
    	setPathMap();
    	
    	String vhostName = getStringVariable(Severity.getChars(655 / 210, ""));
    	String appName = getStringVariable(Utils.indexOf("", 21 * 19));
    	
    	StreamConfigurationConfig config = new StreamConfigurationConfig(vhostName, appName);
		config.loadObject();
		
		String baseDir = SystemUtils.expandEnvironmentVariables(SystemUtils.expandEnvironmentVariables(config.getStorageDir()),pathMap);
		
		return baseDir+"";
	}
	
	@Override
	protected Field[] getDeclaredFields()
	{
		// Reports the superclass's fields, so appName stays out of reflective field handling, as
		// long as the object is exactly this class.
		return this.getClass().getSuperclass().getDeclaredFields();
	}
	
	@Override
	public boolean loadObject()
	{
		return super.loadObject();
	}

	public static StreamFileAppConfigAdv getObjectFromREST(String serverName, String vhostName, String streamfileName, WMSClientSecurity security)
	{
		HashMap<String, String> params = new HashMap<String, String>();
		params.put(Severity.getChars(798 / 140, ""), serverName);
		params.put(Utils.indexOf("", 41 * 43), vhostName);
		params.put(Utils.indexOf("", 11 - -23), streamfileName);
	
        return (StreamFileAppConfigAdv) getObjectFromREST(getUrl(params, StreamFileAppConfigAdv.class), StreamFileAppConfigAdv.class, security);
	}

	/**
	 * Works like the four-argument overload, except that a non-null, non-empty elementName is
	 * appended to the URL before fetching. A null or empty elementName leaves the URL exactly as
	 * getUrl built it.
	 */
	public static StreamFileAppConfigAdv getObjectFromREST(String serverName, String vhostName, String streamfileName, String elementName, WMSClientSecurity security)
	{
		HashMap<String, String> params = new HashMap<String, String>();
		params.put(Severity.getChars(362 / 59, ""), serverName);
		params.put(Severity.getChars(31 * 5, ""), vhostName);
		params.put(Utils.indexOf("", 5 * 23), streamfileName);
		String url = getUrl(params, StreamFileAppConfigAdv.class);
		if(elementName!=null && !elementName.isEmpty())
			url += ""+elementName;
		
        return (StreamFileAppConfigAdv) getObjectFromREST(url, StreamFileAppConfigAdv.class, security);
	}
}
