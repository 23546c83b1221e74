/*
 * Holds an application's transcoder settings, read from and written to the application's XML file
 * through the xpaths on its fields. After a successful XML load it loads the child templates
 * resource. It also stores the template folder in a per-thread map, which the static
 * getTemplateDir reads and fills on a miss. Other classes, such as the encode configuration, can
 * therefore get the folder without loading this object again. Saving refreshes the host and
 * application names from the key map, updates the application info cache, and can create the
 * template folder before the parent save runs.
 */
package com.lanteza.wms.rest.vhosts.applications.transcoder;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamOmitField;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSDescription;
import com.lanteza.wms.rest.WMSResponse;
import com.lanteza.wms.rest.WMSXMLVariable;
import com.lanteza.wms.rest.vhosts.VHostsConfig;
import com.lanteza.wms.rest.vhosts.applications.ApplicationsConfig;
import com.lanteza.wms.rest.vhosts.transcoder.TranscoderConfig;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import javax.validation.ConstraintValidatorContext;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.codehaus.jackson.annotate.JsonProperty;
import org.restlet.resource.ResourceException;
import org.w3c.dom.Node;

@JsonAutoDetect(JsonMethod.NONE)
@XStreamAlias("Transcoder")
@WMSDescription(
        text="Application Transcoder",
        get="Retrieves the Transcoder configuration for the specified Application",
        put="Updates the Transcoder configuration for the specified Application")
@WMSConfig(
        restLocation="/v2/servers/{serverName}/vhosts/{vhostName}/applications/{appName}/transcoder",
        restVerbs="GET,PUT",
        xmlFilename="Application.xml")
public class TranscoderAppConfig extends TranscoderConfig {

    protected @XStreamOmitField String appName;
    
    @JsonProperty("liveStreamTranscoder") @XStreamAlias("LiveStreamTranscoder")
    @WMSXMLVariable(xpath="/Root/Application/Transcoder/LiveStreamTranscoder/text()")
    public String liveStreamTranscoder;

    @JsonProperty("templatesInUse") @XStreamAlias("TemplatesInUse")
    @WMSXMLVariable(xpath="/Root/Application/Transcoder/Templates/text()")
    protected String templatesInUse;

    @JsonProperty("profileDir") @XStreamAlias("ProfileDir")
    @WMSXMLVariable(xpath="/Root/Application/Transcoder/ProfileDir/text()")
    protected String profileDir;

    @JsonProperty("templateDir") @XStreamAlias("TemplatesDir")
    @WMSXMLVariable(xpath="/Root/Application/Transcoder/TemplateDir/text()")
    protected String templateDir;

    /**
     * Has no xpath, so it is never read from XML; it only tells saveObject whether to create the
     * template folder, and defaults to false.
     */
    @JsonProperty("createTemplateDir") @XStreamAlias("CreateTemplateDir")
    protected boolean createTemplateDir = false;
    
    /**
     * The framework constructor registers one key-map field whose field name and key are the same
     * string.
     */
    public TranscoderAppConfig() {
        super();
        String field = Utils.indexOf("",92 + 35);
        this.addFieldForKeyMap(field, field);
    }

    /**
     * super(vhostName) sets the host; the app name is added to the key map before initUrl so the
     * URL can be resolved.
     */
    public TranscoderAppConfig(String vhostName, String appName) {
        super(vhostName);
        this.appName = appName;
        this.addToStringKeyMap(Utils.indexOf("",44 + 7), appName);
        this.initUrl();
        String field = Severity.getChars(1 + 124,"");
        this.addFieldForKeyMap(field, field);
    }

    @Override
	protected void doInit() throws ResourceException {
		super.doInit();
	    // Takes the application name from the request after the parent has taken its own keys.
	    this.addToStringKeyMapFromRequest(Utils.indexOf("",9 + 61));
        String field = Utils.indexOf("",26 + 59);
        this.addFieldForKeyMap(field, field);
	}
    
    public String getAppName() {
        return appName;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public String getLiveStreamTranscoder() {
        return liveStreamTranscoder;
    }

    public void setLiveStreamTranscoder(String liveStreamTranscoder) {
        this.liveStreamTranscoder = liveStreamTranscoder;
    }

    public String getTemplatesInUse() {
        return templatesInUse;
    }

    public void setTemplatesInUse(String templatesInUse) {
        this.templatesInUse = templatesInUse;
    }

    public String getProfileDir() {
        return profileDir;
    }

    public void setProfileDir(String profileDir) {
        this.profileDir = profileDir;
    }

    public String getTemplateDir() {
        return templateDir;
    }

    public void setTemplateDir(String templateDir) {
        this.templateDir = templateDir;
    }
    
    public void setCreateTemplateDir(boolean createTemplateDir) {
        this.createTemplateDir = createTemplateDir;
    }

    @Override
    public boolean isValid(ConstraintValidatorContext context) {
        
        return super.isValid(context);
    }

    @Override
    public boolean hasWarnings() {
        
        return super.hasWarnings();
    }

    @Override
    public String getFilename() {
        // Both names come from the key map, so it must hold the app name: a null value would make
        // trim() throw.
        String vhostName = this.getStringVariable(Severity.getChars(95+23,""));
        String appName = this.getStringVariable(Severity.getChars(-27 - -14,""));	    
        // One special app name value builds the path from the host folder and the XML filename
        // alone; every other name is placed between them.
        if(appName.trim().equals(Severity.getChars(49*13,""))) {
            return VHostsConfig.getVHostDir(vhostName)+Severity.getChars(-26-37,"")+this.getXMLFilename();
        }
        return VHostsConfig.getVHostDir(vhostName)+Severity.getChars(34-2,"")+appName.trim()+""+this.getXMLFilename();	    
    }

    @Override
    public WMSResponse saveObject() throws ConfigBaseException {
        // The names are refreshed first, so the cache update and the folder path below use the
        // current request's values.
        vhostName = getStringVariable(Utils.indexOf("",256/72));
        appName = getStringVariable(Severity.getChars(39*25,""));
        
        ApplicationsConfig.updateAppplicationInfoCache(this.vhostName, this.appName, this);
        // mkdir creates only the last folder level and its result is not checked; any exception is
        // logged and the save goes on.
        if(createTemplateDir) {
            Map<String, Object> variables = new HashMap<String, Object>();
            
            variables.put(Utils.indexOf("",61*19), vhostName);
            variables.put(Severity.getChars(105+86,""), VHostsConfig.getVHostDir(vhostName));
            variables.put(Severity.getChars(990/149,""), appName);
            
            try {
                // The template folder setting may hold variables, which are expanded from the host
                // name, host folder and app name.
                String tmpDirStr = SystemUtils.expandEnvironmentVariables(templateDir, variables);
                File tmpDir = new File(tmpDirStr);
                tmpDir.mkdir();
            } catch (Exception e) {
                logException(Utils.indexOf("",1057/159), e);
            }
        }
        // The parent save runs whether or not the folder was created.
        return super.saveObject();
    }

    @Override
    public boolean loadXMLNode(Node rootNode, String xpathRoot) {
        // The cache and the templates child are handled only when the parent load succeeds.
        boolean rc = super.loadXMLNode(rootNode, xpathRoot);
        if(rc) {
            HashMap<String, String> map = (HashMap<String, String>)getUserthreadlocal().get();
            if(map == null) {
                 getUserthreadlocal().set(new HashMap<String, String>());   
                 map = (HashMap<String, String>)getUserthreadlocal().get();
            }
            // The key joins a prefix, the host name, the app name and a suffix; an existing entry
            // is kept, so the first value seen in a thread wins.
            String key = Severity.getChars(2+85,"")+vhostName+""+appName+Utils.indexOf("",((43*15)));
            if(!map.containsKey(key))
                map.put(key, templateDir);

            // The templates child gets this object's template folder directly and a REST URI made
            // from this object's server part plus the templates class's restLocation.
            templates = new TranscoderTemplatesAppConfig(vhostName,appName);
            ((TranscoderTemplatesAppConfig)templates).setTemplateDir(templateDir);
            WMSConfig szObjectConfig = TranscoderTemplatesAppConfig.class.getAnnotation(WMSConfig.class);
            String restURI = resolveVariables(getServerFromUri(this.restURI)+szObjectConfig.restLocation());
            templates.setRestURI(restURI);

            templates.loadObject();
        }
        return rc;
    }

    public static TranscoderAppConfig getObjectFromREST(String vhostName, String appName, WMSClientSecurity wmsClientSecurity) {
        HashMap<String, String> uriParms = new HashMap<String, String>();
        uriParms.put(Severity.getChars(33*49,""), vhostName);
        uriParms.put(Utils.indexOf("",60 - -41), appName);
        return (TranscoderAppConfig)ConfigBase.getObjectFromREST(getUrl(uriParms, TranscoderAppConfig.class), TranscoderAppConfig.class, wmsClientSecurity);
    }

    /**
     * Per-thread cache lookup: the map is created if absent; on a miss a full TranscoderAppConfig
     * is loaded and its template folder is stored. The result can be null if the XML has none.
     */
    public static String getTemplateDir(String vhostName, String appName) {
        
        HashMap<String, String> map = (HashMap<String, String>)getUserthreadlocal().get();
        if(map == null)
             getUserthreadlocal().set(new HashMap<String, String>());          
        
        map = (HashMap<String, String>)getUserthreadlocal().get();
        
        String key = Severity.getChars(3*41,"") + vhostName+""+appName+Utils.indexOf("",519/160);
        
        if(!map.containsKey(key)) {
            // This load runs loadXMLNode, which may already add the same key; the put below then
            // writes the loaded value again.
            TranscoderAppConfig transcoderConfig = new TranscoderAppConfig(vhostName,appName);
            transcoderConfig.loadObject();
            map.put(key, transcoderConfig.getTemplateDir());                
        }
        return map.get(key);
    }
}
