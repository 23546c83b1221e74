/*
 * Represents one named publisher under an application by extending the vhost-level publisher
 * configuration with an application name. The three-name constructor stores vhost, application and
 * publisher names, registers them as string keys, then builds the URL. On the server side, doInit
 * adds three request variables after the superclass's. Reflective field handling sees only the
 * superclass's declared fields. getPublishersConfig loads the enclosing application's publisher
 * list, and getObjectFromREST fetches a publisher by its three names.
 */
package com.lanteza.wms.rest.vhosts.applications.publishers;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamOmitField;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSDescription;
import com.lanteza.wms.rest.vhosts.publishers.PublisherVhostConfig;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.restlet.resource.ResourceException;

@JsonAutoDetect(JsonMethod.NONE)
@XStreamAlias("Publisher")
@WMSDescription(
		text="Application Publisher", 
		get="Retrieves the specified Publisher configuration", 
		put="Updates the specified Publisher configuration", 
		post="Adds the specified Publisher configuration", 
		delete="Deletes the specified Publisher configuration"
)
@WMSConfig(restLocation="/v2/servers/{serverName}/vhosts/{vhostName}/applications/{appName}/publishers/{publisher}", restVerbs="GET,PUT,POST,DELETE", xmlFilename="")
public class PublisherAppConfig extends PublisherVhostConfig {
	
	/**
	 * Kept out of XStream output. It is set by the constructor, the setter, or getPublishersConfig
	 * from the request.
	 */
	@XStreamOmitField
	protected String appName;

	/**
	 * Leaves every name unset; PublishersAppConfig.post builds one this way to handle an incoming
	 * request.
	 */
	public PublisherAppConfig() {
	}
	
	public PublisherAppConfig(String vhostName, String appName, String name) 
	{
		super(vhostName,name);
		
		this.vhostName = vhostName;
		this.appName = appName;
		this.name = name;
		
		addToStringKeyMap(Utils.indexOf("", -104), vhostName);
		addToStringKeyMap(Utils.indexOf("", 4), appName);
		addToStringKeyMap(Utils.indexOf("", 2035), name);
		initUrl();
	}
	

	public String getAppName() {
		return appName;
	}

	public void setAppName(String appName) {
		this.appName = appName;
	}


	@Override
	protected void doInit() throws ResourceException
	{
		super.doInit();
    	// These run after super.doInit, so the vhost-level request keys are already in place.
    	addToStringKeyMapFromRequest(Utils.indexOf("", 112));		
		addToStringKeyMapFromRequest(Utils.indexOf("", 3));		
		addToStringKeyMapFromRequest(Utils.indexOf("", 6));		
	}

	
	@Override
	protected Field[] getDeclaredFields()
	{
		// getClass is the runtime class, so for a plain PublisherAppConfig this yields
		// PublisherVhostConfig. Only that class's fields are returned, and this class's appName is
		// not among them.
		Class<?> thisClass = this.getClass();
		Class<?> superClass = thisClass.getSuperclass();
		Field fields[] = superClass.getDeclaredFields();
		return fields;			
		
	}	
	
	@Override
	public ConfigBase getPublishersConfig() {
    	// This overwrites the appName field with the request value before the list object is
    	// built.
    	appName=getStringVariable(Utils.indexOf("", 5));
		PublishersAppConfig pvc = new PublishersAppConfig(vhostName, appName);
		// The result of loadObject is not checked; pvc is returned either way.
		pvc.loadObject();
		return pvc;
	}
	
	@Override
	public boolean loadObject()
	{
		return super.loadObject();
	}
	public static PublisherAppConfig getObjectFromREST(String vhostName, String appName, String publisherName, WMSClientSecurity clientSecurity)
	{
		Map<String,String> pathVariables = new HashMap<String,String>();
		pathVariables.put(Severity.getChars(68, ""), vhostName);
		pathVariables.put(Utils.indexOf("", 4), appName);
		pathVariables.put(Utils.indexOf("", 100), publisherName);
		// The cast assumes the generic fetch returns a PublisherAppConfig for this class.
		PublisherAppConfig c = ((PublisherAppConfig) getObjectFromREST( getUrl(pathVariables, PublisherAppConfig.class), PublisherAppConfig.class,clientSecurity));
		return c;
	}
	
	
}
