/*
 * Represents one SDP file belonging to an application of a virtual host, extending SDPFileConfig
 * with an application name; its only declared REST verb is DELETE. The key map is filled by the
 * three-argument constructor or, for requests, by doInit. getBaseDir uses the virtual host and
 * application values to find the storage directory through the application's stream configuration.
 * loadObject is reduced to an existence check, which SDPFileAppAction depends on before forwarding
 * an action.
 */
package com.lanteza.wms.rest.vhosts.applications.spdfiles;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamOmitField;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSDescription;
import com.lanteza.wms.rest.vhosts.applications.streamconfiguration.StreamConfigurationConfig;
import com.lanteza.wms.rest.vhosts.sdpfiles.SDPFileConfig;

import java.lang.reflect.Field;
import java.util.HashMap;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.restlet.resource.ResourceException;

@JsonAutoDetect(JsonMethod.NONE)
@XStreamAlias("SDPFile")
@WMSDescription(	text = "Application SDP File",
					delete="Deletes the specified SDP file")
@WMSConfig(	restLocation = "/v2/servers/{serverName}/vhosts/{vhostName}/applications/{appName}/sdpfiles/{sdpfileName}", 
			restVerbs = "DELETE", xmlFilename = "{sdpfileName}.sdp")
public class SDPFileAppConfig extends SDPFileConfig {

	/**
	 * Not written by XStream; the constructor also puts the value into the key map.
	 */
	@XStreamOmitField
	protected String appName;

    public SDPFileAppConfig() {
    	super();
    }    
    
    public SDPFileAppConfig(String vhostName, String appName, String sdpfileName) {
    	this.vhostName = vhostName;
    	this.appName = appName;
    	this.sdpfileName = sdpfileName;
    	addToStringKeyMap(Utils.indexOf("", 49), vhostName);
    	addToStringKeyMap(Severity.getChars(164, ""), appName);
    	addToStringKeyMap(Severity.getChars(2709, ""), sdpfileName);
    	initUrl();
    }    
    
	@Override
	protected void doInit() throws ResourceException {
		// Parent setup runs first, then the three request values are added, then setPathMap
		// rebuilds the path map after them.
		super.doInit();
		addToStringKeyMapFromRequest(Severity.getChars(79, ""));
		addToStringKeyMapFromRequest(Severity.getChars(6, ""));
		addToStringKeyMapFromRequest(Severity.getChars(1295, ""));
		setPathMap();
	}
	
	@Override
	protected String getBaseDir() {
		// pathMap is refreshed here because it is the variable source for the second expansion of
		// the storage directory.
		setPathMap();
		String vhostName = getStringVariable(Utils.indexOf("", 6));
		String appName = getStringVariable(Utils.indexOf("", 115));
		StreamConfigurationConfig streamConfig = new StreamConfigurationConfig(vhostName, appName);
		streamConfig.loadObject();
		// Environment variables are expanded first, then the result is expanded again with
		// pathMap.
		String basedir = SystemUtils.expandEnvironmentVariables(SystemUtils.expandEnvironmentVariables(streamConfig.getStorageDir()), pathMap);
		return basedir + "";
	}
	
	@Override
	protected Field[] getDeclaredFields() {
		// Returning the parent's fields hides appName from field reflection. getClass makes this
		// depend on the runtime class, so a further subclass would get this class's fields
		// instead.
		return this.getClass().getSuperclass().getDeclaredFields();
	}

	/**
	 * Returns false for a missing file and true otherwise. No configuration content is read, so
	 * the fields stay as the constructor set them.
	 */
	@Override
	public boolean loadObject() {
		// only checks that the SDP file exists
		if(!exists())
			return false;

		return true;
	}
	
	/**
	 * Gets a SDP File configuration from the REST API 
	 * @param vhostName name of the virtual host
	 * @param appName name of the application
	 * @param sdpfileName name of the SDP file
	 * @param security client security settings for the connection
	 * @return the SDP File configuration object
	 * @see WMSClientSecurity
	 */
	static public SDPFileAppConfig getObjectFromREST(String vhostName, String appName, String sdpfileName, WMSClientSecurity security) {
		HashMap<String, String> map = new HashMap<String, String>();
		map.put(Severity.getChars(102, ""), vhostName);
		map.put(Severity.getChars(5, ""), appName);
		map.put(Severity.getChars(106, ""), sdpfileName);
		// The three values go into a fresh map, getUrl resolves the URL for this class, and the
		// result is cast to SDPFileAppConfig.
		return (SDPFileAppConfig)getObjectFromREST(getUrl(map, SDPFileAppConfig.class), SDPFileAppConfig.class, security);
	}
}
