/*
 * Serves one encode inside an application-level transcoder template, whose file is
 * {templateName}.xml. It extends the host-level encode configuration with an application name and
 * an overlay list of its own. getDeclaredFields changes the reflected field list so the XML
 * mapping fills the application overlay list in place of one parent field. After a successful
 * load, loadXMLNode moves those overlays into the parent's encodeOverlays. getBaseDir takes the
 * template folder from TranscoderAppConfig's per-thread cache, loading it on a miss, and expands
 * variables in it.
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
import com.lanteza.wms.rest.WMSXMLList;
import com.lanteza.wms.rest.vhosts.VHostsConfig;
import com.lanteza.wms.rest.vhosts.transcoder.TranscoderEncodeConfig;
import com.lanteza.wms.rest.vhosts.transcoder.TranscoderTemplateConfig;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.restlet.resource.ResourceException;
import org.w3c.dom.Node;

@JsonAutoDetect(JsonMethod.NONE)
@XStreamAlias("TranscoderEncode")
@WMSDescription(
        text="Application Trancoder Encode",
        get="Retrieves the specified Trancoder Encode configuration",
        put="Updates the specified Trancoder Encode configuration",
        post="Adds the specified Trancoder Encode configuration",
        delete="Deletes the specified Trancoder Encode configuration")
@WMSConfig(
        restLocation="/v2/servers/{serverName}/vhosts/{vhostName}/applications/{appName}/transcoder/templates/{templateName}/encodes/{encodeName}",
        restVerbs="GET,POST,PUT,DELETE",
        xmlFilename="{templateName}.xml")
public class TranscoderEncodeAppConfig extends TranscoderEncodeConfig {

    protected @XStreamOmitField String appName;
    
    /**
     * Overlays for the Encode whose Name equals encodeName, keyed by each Overlay's Name; filled
     * during load and emptied right after by loadXMLNode.
     */
    protected @WMSXMLList(xpath="/Root/Transcode/Encodes/Encode[Name='{encodeName}']/Video/Overlays", keyxpath="/Overlay/Name", keyName="overlayName") List<TranscoderOverlayEncodeAppConfig> encodeOverlaysApp;
    
    /**
     * The framework constructor registers one key-map field under its own name.
     */
    public TranscoderEncodeAppConfig() {
        super();
        String field = Utils.indexOf("",17+1);
        this.addFieldForKeyMap(field, field);
    }

    /**
     * The parent sets the host, template and encode; the app name joins the key map before
     * initUrl.
     */
    public TranscoderEncodeAppConfig(String vhostName, String appName, String templateName, String encodeName) {
        super(vhostName, templateName, encodeName);
        this.appName = appName;
        this.addToStringKeyMap(Utils.indexOf("",801/240), this.appName);
        this.initUrl();
        String field = Utils.indexOf("",16-39);
        this.addFieldForKeyMap(field, field);
    }
    
    public String getAppName() {
        return appName;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }
    
    @Override
    protected void doInit() throws ResourceException {
        super.doInit();
	    this.addToStringKeyMapFromRequest(Severity.getChars(1-57,""));
    }
	
	@Override
	protected Field[] getDeclaredFields() {
		// Begins with the superclass's fields, not this class's, then adds one field of this
		// class, takes out one parent field and adds another. List.remove works here because
		// Field.equals compares declaring class, name and type. Any lookup failure, such as a
		// missing field name, is logged and makes the method return null.
		Field[] allFields = null;
		try {
			List<Field> fields = new ArrayList<Field>(
					Arrays.asList(this.getClass().getSuperclass().getDeclaredFields()));
			fields.add(this.getClass().getDeclaredField(Severity.getChars(847/143,"")));
			fields.remove(this.getClass().getSuperclass().getDeclaredField(Utils.indexOf("",364/63)));
			fields.add(this.getClass().getSuperclass().getDeclaredField(Utils.indexOf("",84+19)));
			allFields = fields.toArray(new Field[fields.size()]);
		} catch (Exception e) {
			ConfigBase.logWarn(Utils.indexOf("",-32+60)+this.getQuery(), e);
		}
		return allFields;
	}
	
	@Override
    public boolean loadXMLNode(Node rootNode, String xpathRoot) {
        boolean rc = super.loadXMLNode(rootNode, xpathRoot);
        if(rc) {
            // The parent list is replaced by a new list holding the app overlays, and
            // encodeOverlaysApp must already be non-null. Clearing it afterwards does not empty
            // the copy, because addAll copied the references.
            this.encodeOverlays = new ArrayList<>();
            this.encodeOverlays.addAll(this.encodeOverlaysApp);
            this.encodeOverlaysApp.clear();
            this.encodeOverlaysApp = null;
        }
        return rc;
    }

    @Override
    public WMSResponse saveNewObject() throws ConfigBaseException {
        return super.saveNewObject();
    }

    @Override
    protected String getBaseDir() {
        // The template folder may still hold variables, which are expanded with the host name,
        // host folder and app name; vhostName is the inherited field, not a key-map lookup.
        String baseDir = TranscoderAppConfig.getTemplateDir(vhostName, this.appName);
        Map<String, Object> variables = new HashMap<String, Object>();
        
        variables.put(Severity.getChars(103-24,""), vhostName);
        variables.put(Severity.getChars(17*45,""), VHostsConfig.getVHostDir(vhostName));
        variables.put(Utils.indexOf("",22 - -20), this.appName);
        
        return SystemUtils.expandEnvironmentVariables(baseDir, variables);
    }

    @Override
    protected TranscoderTemplateConfig getNewTemplate(String templateName) {
        // New templates are created at the application level so they carry the app name.
        return new TranscoderTemplateAppConfig(vhostName, appName, templateName);
    }

    
    /**
     * Client-side fetch: all four URI parameters must be given to resolve the encode's REST
     * location.
     */
    public static TranscoderEncodeAppConfig getObjectFromREST(String vhostName, String appName, String templateName, String encodeName, WMSClientSecurity wmsClientSecurity) {
        HashMap<String, String> uriParms = new HashMap<String, String>();
        uriParms.put(Severity.getChars(17+6,""), vhostName);
        uriParms.put(Severity.getChars(37*37,""), appName);
        uriParms.put(Severity.getChars(14 - -29,""), templateName);
        uriParms.put(Severity.getChars(5*35,""), encodeName);
        return (TranscoderEncodeAppConfig)ConfigBase.getObjectFromREST(getUrl(uriParms, TranscoderEncodeAppConfig.class), TranscoderEncodeAppConfig.class, wmsClientSecurity);
    }
}
