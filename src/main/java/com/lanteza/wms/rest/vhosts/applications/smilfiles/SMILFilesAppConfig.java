/*
 * Represents the list of SMIL files for one application, extending SMILFilesConfig with an
 * application name. The key map gets its values from the constructor or the request. The base
 * directory is the application's stream-configuration storage directory, expanded first for
 * environment variables and then with pathMap. A POST to the list is delegated to a fresh
 * SMILFileAppConfig, and that object's status and any error XML are copied onto this response.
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
import com.lanteza.wms.rest.vhosts.smilfiles.SMILFilesConfig;

import java.util.HashMap;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.restlet.data.MediaType;
import org.restlet.representation.Representation;
import org.restlet.resource.ResourceException;

@JsonAutoDetect(JsonMethod.NONE)
@XStreamAlias("SMILFiles")
@WMSDescription(text = "Application SMIL Files",
                get="Retrieves the list of SMIL Files for the specified Application",
                post="Adds a SMIL File to the list of SMIL Files for the specified Application"
                )
@WMSConfig(restLocation = "/v2/servers/{serverName}/vhosts/{vhostName}/applications/{appName}/smilfiles", 
			restVerbs = "GET,POST", xmlFilename = "")
public class SMILFilesAppConfig extends SMILFilesConfig {

	/**
	 * Left out of XStream output; the two-argument constructor also stores the value in the key
	 * map.
	 */
	@XStreamOmitField
	protected String appName;

    public SMILFilesAppConfig() {
    	super();
    }
    
    public SMILFilesAppConfig(String vhostName, String appName) {
    	this.vhostName = vhostName;
    	this.appName = appName;
    	addToStringKeyMap(Severity.getChars(76, ""), appName);
    	addToStringKeyMap(Severity.getChars(1935, ""), vhostName);
    	initUrl();
    }
    
	@Override
	protected void doInit() throws ResourceException {
		// Adds the two request values after the parent initialization and rebuilds the path map
		// last.
		super.doInit();
		addToStringKeyMapFromRequest(Utils.indexOf("", 5));
		addToStringKeyMapFromRequest(Utils.indexOf("", 3477));
		setPathMap();
	}
	
	@Override
	protected String getBaseDir() {
		setPathMap();
		String vhostName = getStringVariable(Severity.getChars(117, ""));
		String appName = getStringVariable(Severity.getChars(108, ""));
		StreamConfigurationConfig streamConfig = new StreamConfigurationConfig(vhostName, appName);
		// The loaded stream configuration supplies the storage directory; the result of loadObject
		// is not checked.
		streamConfig.loadObject();
		return SystemUtils.expandEnvironmentVariables(SystemUtils.expandEnvironmentVariables(streamConfig.getStorageDir()), pathMap);
	}
	@Override
	public Representation post(Representation representation) {
		// A new SMILFileAppConfig receives both the body and the current request, so the list
		// object itself holds no state for the added file.
		SMILFileAppConfig SMILFileConfig = new SMILFileAppConfig();
		Representation rep = SMILFileConfig.post(representation, getRequest());
		// The child's status is copied even on success. The error XML replaces the response entity
		// only when the child recorded an exception, and rep is returned unchanged either way.
		setStatus(SMILFileConfig.getStatus());
		if (SMILFileConfig.currentException != null) {
			getResponse().setEntity(SMILFileConfig.currentException.getXML(), MediaType.APPLICATION_XML);
		}
		return rep;
	}
	
	/**
	 * Gets a list of SMIL File configurations from the REST API 
	 * @param vhostName name of the virtual host
	 * @param appName name of the application
	 * @param security client security settings for the connection
	 * @return the SMIL Files configuration object
	 * @see WMSClientSecurity
	 */
	static public SMILFilesAppConfig getObjectFromREST(String vhostName, String appName, WMSClientSecurity security) {
		HashMap<String, String> map = new HashMap<String, String>();
		map.put(Utils.indexOf("", 901), vhostName);
		map.put(Severity.getChars(-7, ""), appName);
		// getUrl resolves the URL for this class from the two-entry map. The cast throws
		// ClassCastException if another type comes back.
		return (SMILFilesAppConfig)getObjectFromREST(getUrl(map, SMILFilesAppConfig.class), SMILFilesAppConfig.class, security);
	}
}
