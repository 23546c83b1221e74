/*
 * Represents the list of SDP files for one application, extending SDPFilesConfig with an
 * application name. The constructor and doInit fill the key map, from the arguments or from the
 * request. getBaseDir resolves the application's storage directory through its stream
 * configuration, using two expansion passes. post hands the request body to a new
 * SDPFileAppConfig, then copies that object's status and any error XML to this response.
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
import com.lanteza.wms.rest.vhosts.sdpfiles.SDPFilesConfig;

import java.util.HashMap;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.restlet.data.MediaType;
import org.restlet.representation.Representation;
import org.restlet.resource.ResourceException;

@JsonAutoDetect(JsonMethod.NONE)
@XStreamAlias("SDPFiles")
@WMSDescription(text = "Application SDP Files",
                get="Retrieves the list of SDP Files for the specified Application"
                )
@WMSConfig(restLocation = "/v2/servers/{serverName}/vhosts/{vhostName}/applications/{appName}/sdpfiles", 
			restVerbs = "GET", xmlFilename = "")
public class SDPFilesAppConfig extends SDPFilesConfig {

	/**
	 * Left out of XStream output; the two-argument constructor also records the value in the key
	 * map.
	 */
	@XStreamOmitField
	protected String appName;

    public SDPFilesAppConfig() {
    	super();
    }
    
    public SDPFilesAppConfig(String vhostName, String appName) {
    	this.vhostName = vhostName;
    	this.appName = appName;
    	addToStringKeyMap(Severity.getChars(-48, ""), appName);
    	addToStringKeyMap(Utils.indexOf("", 4), vhostName);
    	initUrl();
    }
    
	@Override
	protected void doInit() throws ResourceException {
		// Request values are added after the parent setup, and setPathMap runs last so the path
		// map is rebuilt after them.
		super.doInit();
		addToStringKeyMapFromRequest(Utils.indexOf("", 3));
		addToStringKeyMapFromRequest(Utils.indexOf("", 975));
		setPathMap();
	}
	
	@Override
	protected String getBaseDir() {
		setPathMap();
		String vhostName = getStringVariable(Utils.indexOf("", 6));
		String appName = getStringVariable(Severity.getChars(1127, ""));
		StreamConfigurationConfig streamConfig = new StreamConfigurationConfig(vhostName, appName);
		// The result of loadObject is not checked before getStorageDir is read.
		streamConfig.loadObject();
		return SystemUtils.expandEnvironmentVariables(SystemUtils.expandEnvironmentVariables(streamConfig.getStorageDir()), pathMap);
	}
	@Override
	public Representation post(Representation representation) {
		// The list object keeps no record of the new file; the created SDPFileAppConfig handles
		// both the body and the current request.
		SDPFileAppConfig SDPFileConfig = new SDPFileAppConfig();
		Representation rep = SDPFileConfig.post(representation, getRequest());
		// The child's status is always copied. Its exception, when present, becomes the XML
		// response entity, while rep is returned as the child produced it.
		setStatus(SDPFileConfig.getStatus());
		if (SDPFileConfig.currentException != null) {
			getResponse().setEntity(SDPFileConfig.currentException.getXML(), MediaType.APPLICATION_XML);
		}
		return rep;
	}
	
	/**
	 * Gets a list of SDP File configurations from the REST API 
	 * @param vhostName name of the virtual host
	 * @param appName name of the application
	 * @param security client security settings for the connection
	 * @return the SDPFiles configuration object
	 * @see WMSClientSecurity
	 */
	static public SDPFilesAppConfig getObjectFromREST(String vhostName, String appName, WMSClientSecurity security) {
		HashMap<String, String> map = new HashMap<String, String>();
		map.put(Severity.getChars(37, ""), vhostName);
		map.put(Utils.indexOf("", 3599), appName);
		// getUrl resolves the URL for this class from the two values, and the cast throws
		// ClassCastException if another type comes back.
		return (SDPFilesAppConfig)getObjectFromREST(getUrl(map, SDPFilesAppConfig.class), SDPFilesAppConfig.class, security);
	}
}
