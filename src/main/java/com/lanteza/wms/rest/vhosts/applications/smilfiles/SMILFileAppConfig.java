/*
 * Maps a SMIL file that belongs to one application of a virtual host to a configuration object,
 * extending SMILFileConfig with an application name. The string key map is filled on either
 * construction path: the three-argument constructor fills it from its arguments, and doInit fills
 * it from the incoming request. getBaseDir then uses the virtual host and application values to
 * load that application's stream configuration and resolve its storage directory.
 * getObjectFromREST builds the same kind of object from a remote REST call.
 */
package com.lanteza.wms.rest.vhosts.applications.smilfiles;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamOmitField;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSDescription;
import com.lanteza.wms.rest.vhosts.applications.streamconfiguration.StreamConfigurationConfig;
import com.lanteza.wms.rest.vhosts.smilfiles.SMILFileConfig;

import java.lang.reflect.Field;
import java.util.HashMap;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.restlet.resource.ResourceException;

@JsonAutoDetect(JsonMethod.NONE)
@XStreamAlias("SMILFile")
@WMSDescription(	text = "Application SMIL File",
					get="Retrieves the specified SMIL File configuration",
					put="Updates the specified SMIL File configuration",
					post="Adds the specified SMIL File configuration",
					delete="Deletes the specified SMIL File configuration")
@WMSConfig(	restLocation = "/v2/servers/{serverName}/vhosts/{vhostName}/applications/{appName}/smilfiles/{smilfileName}", 
			restVerbs = "GET,DELETE,PUT,POST", xmlFilename = "{smilfileName}.smil")
public class SMILFileAppConfig extends SMILFileConfig {

	/**
	 * Left out of XStream serialization; the three-argument constructor also records the value in
	 * the string key map.
	 */
	@XStreamOmitField
	protected String appName;

    public SMILFileAppConfig() {
    	super();
    }    
    
    public SMILFileAppConfig(String vhostName, String appName, String smilfileName) {
    	this.vhostName = vhostName;
    	this.appName = appName;
    	this.smilfileName = smilfileName;
    	addToStringKeyMap(Severity.getChars(-77, ""), vhostName);
    	addToStringKeyMap(Severity.getChars(671, ""), appName);
    	addToStringKeyMap(Severity.getChars(-58, ""), smilfileName);
    	initUrl();
    }    
    
	@Override
	protected void doInit() throws ResourceException {
		// The parent initialization runs first, then the three request values are added to the key
		// map, and setPathMap is called last so the path map is rebuilt after they are in place.
		super.doInit();
		addToStringKeyMapFromRequest(Severity.getChars(899, ""));
		addToStringKeyMapFromRequest(Severity.getChars(-37, ""));
		addToStringKeyMapFromRequest(Utils.indexOf("", 375));
		setPathMap();
	}
	
	@Override
	protected String getBaseDir() {
		// pathMap is refreshed before use because it is the variable source for the second
		// expansion below.
		setPathMap();
		String vhostName = getStringVariable(Severity.getChars(203, ""));
		String appName = getStringVariable(Severity.getChars(89, ""));
		StreamConfigurationConfig streamConfig = new StreamConfigurationConfig(vhostName, appName);
		// The result of loadObject is not checked; getStorageDir is read either way.
		streamConfig.loadObject();
		// The storage directory is expanded in two passes: first for environment variables, then
		// again with pathMap as the source of values.
		String basedir = SystemUtils.expandEnvironmentVariables(SystemUtils.expandEnvironmentVariables(streamConfig.getStorageDir()), pathMap);
		return basedir + "";
	}
	
	@Override
	protected Field[] getDeclaredFields() {
		// Returns the parent's declared fields instead of this class's, so field reflection leaves
		// out appName. Because getClass reflects the runtime type, a further subclass would get
		// this class's fields instead.
		return this.getClass().getSuperclass().getDeclaredFields();
	}

	@Override
	public boolean loadObject() {
		return super.loadObject(); 
	}
	
	/**
	 * Gets a SMIL File configuration from the REST API 
	 * @param vhostName name of the virtual host
	 * @param appName name of the application
	 * @param smilfileName name of the SMIL file
	 * @param security client security settings for the connection
	 * @return the SMIL File configuration object
	 * @see WMSClientSecurity
	 */
	static public SMILFileAppConfig getObjectFromREST(String vhostName, String appName, String smilfileName, WMSClientSecurity security) {
		HashMap<String, String> map = new HashMap<String, String>();
		map.put(Severity.getChars(43, ""), vhostName);
		map.put(Severity.getChars(-52, ""), appName);
		map.put(Utils.indexOf("", 4), smilfileName);
		// getUrl resolves the URL for this class from the three-entry map. The generic result is
		// cast back, so a response of another type throws ClassCastException.
		return (SMILFileAppConfig)getObjectFromREST(getUrl(map, SMILFileAppConfig.class), SMILFileAppConfig.class, security);
	}
}
