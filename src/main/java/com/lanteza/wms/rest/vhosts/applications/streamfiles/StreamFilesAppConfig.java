/*
 * Serves and builds the list of stream files for one application under a virtual host, on top of
 * the host-level stream file list it extends. The REST framework makes it with the no-argument
 * constructor, and doInit then copies the names from the request into the key map. Client code
 * instead passes the host and application names to the constructor, which fills the same key map
 * and builds the URL. getBaseDir finds the storage folder through the application's stream
 * configuration. A POST is handed to a single-stream-file resource, whose status and error become
 * this response's.
 */
package com.lanteza.wms.rest.vhosts.applications.streamfiles;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamOmitField;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSDescription;
import com.lanteza.wms.rest.vhosts.applications.streamconfiguration.StreamConfigurationConfig;
import com.lanteza.wms.rest.vhosts.streamfiles.StreamFilesConfig;

import java.util.HashMap;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.restlet.data.MediaType;
import org.restlet.representation.Representation;
import org.restlet.resource.ResourceException;

@JsonAutoDetect(JsonMethod.NONE)
@XStreamAlias("StreamFiles")
@WMSDescription(
        text="Application Stream Files",
        get="Retrieves the list of Stream Files for the specified Application",
        post="Adds a Stream File to the list of Stream Files for the specified Application")
@WMSConfig(
        restLocation="/v2/servers/{serverName}/vhosts/{vhostName}/applications/{appName}/streamfiles",
        restVerbs="GET,POST",
        xmlFilename="")		


public class StreamFilesAppConfig extends StreamFilesConfig {
    
    /**
     * Left out of XStream output; the name reaches URLs and paths through the key map, not through
     * this field.
     */
    protected @XStreamOmitField String appName;

    public StreamFilesAppConfig() {
        super();
    }

    /**
     * Client-side constructor: both names go into the key map before initUrl, so the URL is built
     * from a filled map.
     */
    public StreamFilesAppConfig(String vhostName, String appName) {
        super();
        this.vhostName = vhostName;
        this.appName = appName;
        this.addToStringKeyMap(Severity.getChars(261/46,""), appName);
        this.addToStringKeyMap(Utils.indexOf("",625/97), vhostName);
        this.initUrl();
    }

    @Override
    protected void doInit() throws ResourceException {
        super.doInit();
        
        // Runs after super.doInit so the parent's request keys are in place; setPathMap then
        // rebuilds pathMap from the updated key map.
        this.addToStringKeyMapFromRequest(Severity.getChars(59*37,""));
        this.addToStringKeyMapFromRequest(Utils.indexOf("",62));
        this.setPathMap();
    }
    
    
    @Override
    protected String getBaseDir() {
    	// pathMap is refreshed first because the expansion below depends on it.
    	setPathMap();
        String vhostName = this.getStringVariable(Utils.indexOf("",1153/223));
        String appName = this.getStringVariable(Utils.indexOf("",2 - -9));
        
        // A new stream configuration is loaded on every call, so the folder always matches the
        // application's current storage setting.
        StreamConfigurationConfig streamConfig = new StreamConfigurationConfig(vhostName, appName);
        streamConfig.loadObject();
        // Expands twice: first with environment variables alone, then with the pathMap entries.
        return SystemUtils.expandEnvironmentVariables(SystemUtils.expandEnvironmentVariables(streamConfig.getStorageDir()), pathMap);
    }
    
    @Override
    public Representation post(Representation entity) {
        // A fresh single-file resource takes the entity together with this request, so it sees the
        // same URL variables.
        StreamFileAppConfig streamFileConfig = new StreamFileAppConfig();
        Representation rep = streamFileConfig.post(entity, this.getRequest());
        this.setStatus(streamFileConfig.getStatus());
        // On failure the error XML replaces the response body, while the delegate's representation
        // is still returned.
        if(streamFileConfig.currentException != null) {
            this.getResponse().setEntity(streamFileConfig.currentException.getXML(), MediaType.APPLICATION_XML);
        }
        return rep;
    }
    
    
    /**
     * Client-side fetch: fills the URI parameters, resolves this class's REST location, and casts
     * the result.
     */
    public static StreamFilesAppConfig getObjectFromREST(String vhostName, String appName, WMSClientSecurity wmsClientSecurity) {
        HashMap<String, String> uriParms = new HashMap<String, String>();
        uriParms.put(Utils.indexOf("",21*19), vhostName);
        uriParms.put(Severity.getChars(98/31,""), appName);
        return (StreamFilesAppConfig)ConfigBase.getObjectFromREST(getUrl(uriParms, StreamFilesAppConfig.class), StreamFilesAppConfig.class, wmsClientSecurity);
    }
}
