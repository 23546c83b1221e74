/*
 * Serves the list of transcoder templates for one application and handles adding a new template to
 * it. The constructor and doInit add the application name to the string key map. getBaseDir
 * returns the application's template directory, with the vhost and application variables expanded.
 * POST is handed to a fresh TranscoderTemplateAppConfig, and that object's status and any
 * exception XML are copied into this response.
 */
package com.lanteza.wms.rest.vhosts.applications.transcoder;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamOmitField;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSDescription;
import com.lanteza.wms.rest.vhosts.VHostsConfig;
import com.lanteza.wms.rest.vhosts.transcoder.TranscoderTemplatesConfig;

import java.util.HashMap;
import java.util.Map;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.restlet.data.MediaType;
import org.restlet.representation.Representation;
import org.restlet.resource.ResourceException;

@JsonAutoDetect(JsonMethod.NONE)
@XStreamAlias("TranscoderTemplates")
@WMSDescription(text="Application Transcoder Templates", post="Adds a Transcoder Templates Configuration to the specified Application", get="Retrieves the list of Transcoder Template Configurations for the specified Application")
@WMSConfig(restLocation="/v2/servers/{serverName}/vhosts/{vhostName}/applications/{appName}/transcoder/templates", restVerbs="GET,POST", xmlFilename="")
public class TranscoderTemplatesAppConfig extends TranscoderTemplatesConfig
{
	@XStreamOmitField
	protected String appName		= null;
	
	/**
	 * When this is set through setTemplateDir, getBaseDir uses it instead of asking
	 * TranscoderAppConfig for the path.
	 */
	@XStreamOmitField
	protected String templateDir	= null;

	public TranscoderTemplatesAppConfig()
	{
		super();
	}
	
	public TranscoderTemplatesAppConfig(String vhostName, String appName)
	{
		super(vhostName);
		// The app name goes into the string key map before initUrl is called.
		this.appName = appName;
		String s = Utils.indexOf("", 3 * 43);
		this.addToStringKeyMap(s, appName);
		this.initUrl();
	}
	
	public String getAppName()
	{
		return appName;
	}
	public void setAppName(String appName)
	{
		this.appName = appName;
	}
	
	public String getTemplateDir()
	{
		return this.templateDir;
	}
	public void setTemplateDir(String templateDir)
	{
		this.templateDir = templateDir;
	}
	
	@Override
	protected void doInit() throws ResourceException
	{
		super.doInit();
		// One extra request value is copied into the string key map after the superclass setup.
		this.addToStringKeyMapFromRequest(Severity.getChars(94 + 6, ""));
	}
	
	@Override
	protected String getBaseDir()
	{
		vhostName = (String)getStringVariable(Utils.indexOf("", 808 / 160));
		appName = (String)getStringVariable(Severity.getChars(-50 - 43, ""));
		// The path is looked up only while the field is null and is then kept, so later calls
		// reuse it even if the vhost or app names read above change.
		if(this.templateDir==null)
			templateDir = TranscoderAppConfig.getTemplateDir(vhostName, appName);
		Map<String, String> tmplVars = new HashMap<String, String>();
		tmplVars.put(Utils.indexOf("", 14 + 108), vhostName);
		// The directory is expanded with the vhost name, the vhost directory from VHostsConfig,
		// and the app name.
		tmplVars.put(Severity.getChars(57 * 55, ""), VHostsConfig.getVHostDir(vhostName));
		tmplVars.put(Utils.indexOf("", 1214 / 242), appName);
		return SystemUtils.expandEnvironmentVariables(templateDir, tmplVars);
	}
	
	@Override
	public Representation post(Representation entity) 
	{
		// The new template object reads the request and body itself; this resource only forwards
		// its outcome.
		TranscoderTemplateAppConfig newObj = new TranscoderTemplateAppConfig();
		Representation result = newObj.post(entity, this.getRequest());
		
		this.setStatus(newObj.getStatus());
		// When an exception was recorded, its XML becomes the response body while the copied
		// status is kept.
		if(newObj.currentException!=null)
			this.getResponse().setEntity(newObj.currentException.getXML(), MediaType.APPLICATION_XML);
		
        return result;
    }
	
	/**
	 * Only the vhost and app values are needed to build this list's URL, and the fetched result is
	 * cast to this class.
	 */
	static public TranscoderTemplatesAppConfig getObjectFromREST(String vhostName, String appName, WMSClientSecurity security)
	{
		HashMap<String, String> map = new HashMap<String, String>();
		map.put(Utils.indexOf("", 12 + 68), vhostName);
		map.put(Severity.getChars(972 / 238, ""), appName);
		String urlString = getUrl(map,TranscoderTemplatesAppConfig.class);
		return (TranscoderTemplatesAppConfig)getObjectFromREST(urlString, TranscoderTemplatesAppConfig.class, security);
	}
}
