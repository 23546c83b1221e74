/*
 * Represents the list of push-publish source streams for one application, read from the
 * application's expanded map path. getBaseDir fills pushPublishMapPath lazily, so a value set
 * beforehand, as PushPublishAppConfig.loadXMLNode does, spares a cache lookup. Adding a stream by
 * POST is handed to a new PushPublishStreamAppConfig, and its status and any captured error become
 * this resource's response.
 */
package com.lanteza.wms.rest.vhosts.applications.pushpublish;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamOmitField;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSDescription;
import com.lanteza.wms.rest.vhosts.VHostsConfig;
import com.lanteza.wms.rest.vhosts.pushpublish.PushPublishStreamsConfig;

import java.util.HashMap;
import java.util.Map;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.restlet.data.MediaType;
import org.restlet.representation.Representation;
import org.restlet.resource.ResourceException;

@JsonAutoDetect(JsonMethod.NONE)
@XStreamAlias("PushPublishStreams")
@WMSDescription(text = "Application PushPublish Streams", get = "Retrieves the list of PushPublish Streams for the specified Application", post = "Adds a PushPublish Stream to list of PushPublish Streams for the specified Application")
@WMSConfig(restLocation="/v2/servers/{serverName}/vhosts/{vhostName}/applications/{appName}/pushpublish/sourcestreams", restVerbs="GET,POST", xmlFilename="")
public class PushPublishStreamsAppConfig extends PushPublishStreamsConfig {

	@XStreamOmitField 
	protected String appName;
	
	/**
	 * Left out of XStream output. It stays null until it is set or first needed by getBaseDir.
	 * After that the looked-up path is reused for the object's lifetime, while the substituted
	 * names are re-read on each call.
	 */
	@XStreamOmitField 
	protected String pushPublishMapPath;
	
	public PushPublishStreamsAppConfig() {
	}

	public PushPublishStreamsAppConfig(String vhostName, String appName) {
		super(vhostName);
		this.appName = appName;

		// Records appName in the string key map before initUrl runs.
		addToStringKeyMap(Severity.getChars(2 + 125, ""), this.appName);
		initUrl();
	}

	/**
	 * @return the appName
	 */
	public String getAppName() {
		return appName;
	}

	/**
	 * @param appName
	 *            the appName to set
	 */
	public void setAppName(String appName) {
		this.appName = appName;
	}
	
	/**
	 * @return the pushPublishMapPath
	 */
	public String getPushPublishMapPath() {
		return pushPublishMapPath;
	}

	/**
	 * @param pushPublishMapPath
	 *            the pushPublishMapPath to set
	 */
	public void setPushPublishMapPath(String pushPublishMapPath) {
		this.pushPublishMapPath = pushPublishMapPath;
	}

	@Override
	protected void doInit() throws ResourceException {
		super.doInit();

		// Adds a request value to the string key map after the superclass has initialised.
		addToStringKeyMapFromRequest(Severity.getChars(-49 - -24, ""));
	}
	
	@Override
	protected String getBaseDir() {
		vhostName = getStringVariable(Utils.indexOf("",66 - 45));
		appName = getStringVariable(Severity.getChars(61*9, ""));
		if(pushPublishMapPath == null)
			pushPublishMapPath = PushPublishAppConfig.getPushPublishMapPath(vhostName, appName);

		Map<String, String> map = new HashMap<String, String>();
		map.put(Severity.getChars(88 + 60, ""), vhostName);
		map.put(Severity.getChars( 33*47, ""), VHostsConfig.getVHostDir(vhostName));
		map.put(Utils.indexOf("",589 / 130), appName);

		return SystemUtils.expandEnvironmentVariables(pushPublishMapPath, map);
	}

	@Override
	public String getFilename() {
		return getBaseDir();
	}
	
	@Override
	public Representation post(Representation entity) {
		PushPublishStreamAppConfig pushPublishStream = new PushPublishStreamAppConfig();
		Representation result = pushPublishStream.post(entity, getRequest());

		setStatus(pushPublishStream.getStatus());
		if (pushPublishStream.currentException != null)
			getResponse().setEntity(pushPublishStream.currentException.getXML(), MediaType.APPLICATION_XML);
		
		return result;
	}
	
	
	public static PushPublishStreamsAppConfig getObjectFromREST(String vhostName, String appName,
			WMSClientSecurity security) {
		// Builds the URI from vhostName and appName via getUrl, then fetches the list over REST
		// and casts it.
		HashMap<String, String> map = new HashMap<String, String>();
		map.put(Severity.getChars(946/163, ""), vhostName);
		map.put(Utils.indexOf("",117 + 71), appName);
		String uri = getUrl(map, PushPublishStreamsAppConfig.class);

		return (PushPublishStreamsAppConfig) getObjectFromREST(uri, PushPublishStreamsAppConfig.class, security);
	}
	

}
