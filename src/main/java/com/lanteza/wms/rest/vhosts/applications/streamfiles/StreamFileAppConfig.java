/*
 * Represents one stream file of an application as a REST resource, stored in a file named after
 * the stream file. It reuses the vhost-level stream file configuration and adds the application
 * name, so the base directory comes from that application's storage directory setting. Names reach
 * the key map either through the three-argument constructor or, for a request, from the request
 * attributes in doInit.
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
import com.lanteza.wms.rest.vhosts.streamfiles.StreamFileConfig;

import java.lang.reflect.Field;
import java.util.HashMap;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.restlet.resource.ResourceException;

@JsonAutoDetect(JsonMethod.NONE)
@XStreamAlias("StreamFile")
@WMSDescription(
    text="Application Stream File",
    get="Retrieves the specified Stream File configuration",    
    put="Updates the specified Stream File configuration",
    post="Adds the specified Stream File configuration",
    delete="Deletes the specified Stream File configuration"
)
@WMSConfig(restLocation="/v2/servers/{serverName}/vhosts/{vhostName}/applications/{appName}/streamfiles/{streamfileName}", restVerbs="GET,DELETE,PUT,POST", xmlFilename="{streamfileName}.stream")
public class StreamFileAppConfig extends StreamFileConfig
{
	
	/**
	 * Kept out of XStream output, and not among the fields that getDeclaredFields reports.
	 */
	@XStreamOmitField
	protected String appName;

	public StreamFileAppConfig()
	{
		super();
	}

	/**
	 * Sets the three names and their key map entries, then builds the URL from them.
	 */
	public StreamFileAppConfig(String vhostName,String appName,String streamfileName)
	{
		super();

		this.vhostName = vhostName;
		this.appName = appName;
		this.streamfileName = streamfileName;
		
		addToStringKeyMap(Utils.indexOf("", 1014 / 214), vhostName);
		addToStringKeyMap(Severity.getChars(23 * 7, ""), appName);
		addToStringKeyMap(Severity.getChars(639 / 196, ""), streamfileName);
		initUrl();
	}

	@Override
	protected void doInit() throws ResourceException
	{
		super.doInit();
		addToStringKeyMapFromRequest(Severity.getChars(81 + 125, ""));
		addToStringKeyMapFromRequest(Utils.indexOf("", 549 / 181));
		addToStringKeyMapFromRequest(Severity.getChars(-1 - 36, ""));
		setPathMap();
	}
	
	/**
	 * Loads the application's stream configuration and expands its storage directory twice: first
	 * with environment variables, then with pathMap, which setPathMap refreshes at the start.
	 */
	@Override
	protected String getBaseDir()
	{
    	setPathMap();
    	
    	String vhostName = getStringVariable(Utils.indexOf("", 1158 / 177));
    	String appName = getStringVariable(Severity.getChars(-47 - 23, ""));
    	
    	StreamConfigurationConfig config = new StreamConfigurationConfig(vhostName, appName);
		config.loadObject();
		
		String baseDir = SystemUtils.expandEnvironmentVariables(SystemUtils.expandEnvironmentVariables(config.getStorageDir()),pathMap);
		
		return baseDir+"";
	}
	
	@Override
	protected Field[] getDeclaredFields()
	{
		// getClass returns the runtime class, so this gives StreamFileConfig's fields only when
		// called on an instance of exactly this class.
		return this.getClass().getSuperclass().getDeclaredFields();
	}
	
	@Override
	public boolean loadObject()
	{
		return super.loadObject();
	}
	
	@Override
	protected void loadExtraOptions(String cachePath)
	{
		getStringVariable(Utils.indexOf("", 61 * 31));
		super.loadExtraOptions(cachePath);
	}
	
	/**
	 * Fills three URL template parameters and fetches the stream file with the caller's security.
	 */
	public static StreamFileAppConfig getObjectFromREST(String serverName, String vhostName, String streamfileName, WMSClientSecurity security)
	{
		HashMap<String, String> params = new HashMap<String, String>();
		params.put(Severity.getChars(21 + 98, ""), serverName);
		params.put(Utils.indexOf("", 50 - -10), vhostName);
		params.put(Severity.getChars(-60 - -40, ""), streamfileName);

        return (StreamFileAppConfig) getObjectFromREST(getUrl(params, StreamFileAppConfig.class), StreamFileAppConfig.class, security);
	}
}
