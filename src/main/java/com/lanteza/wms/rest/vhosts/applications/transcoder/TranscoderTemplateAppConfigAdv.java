/*
 * Serves the advanced settings view of an application-level transcoder template, at the template's
 * REST path followed by /adv, using the same {templateName}.xml file name. Like
 * TranscoderTemplateAppConfig, it stores the application name, adds it to the string key map in
 * the constructor and in doInit, and resolves its base directory from TranscoderAppConfig's
 * template path. getObjectFromREST fetches it from the client side.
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
import com.lanteza.wms.rest.vhosts.transcoder.TranscoderTemplateConfigAdv;

import java.util.HashMap;
import java.util.Map;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.restlet.resource.ResourceException;

@JsonAutoDetect(JsonMethod.NONE)
@XStreamAlias("TranscoderTemplateAdv")
@WMSDescription(text="Application Advanced Transcoder Template", put="Updates the Advanced Transcoder Template configuration", get="Retrieves the Advanced Transcoder Template configuration")
@WMSConfig(restLocation="/v2/servers/{serverName}/vhosts/{vhostName}/applications/{appName}/transcoder/templates/{templateName}/adv", restVerbs="GET,PUT,POST,DELETE", xmlFilename="{templateName}.xml")
public class TranscoderTemplateAppConfigAdv extends TranscoderTemplateConfigAdv
{
	/**
	 * The application name is left out of XStream output and is used only to address the file and
	 * URL.
	 */
	@XStreamOmitField
	protected String appName		= null;
	
	public TranscoderTemplateAppConfigAdv()
	{
		super();
	}
	
	public TranscoderTemplateAppConfigAdv(String vhostName, String appName, String templateName)
	{
		super(vhostName, templateName);
		// The app name is set and added to the string key map before initUrl is called.
		this.appName = appName;
		String s = Severity.getChars(11 * 63, "");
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
	
	@Override
	protected void doInit() throws ResourceException
	{
		super.doInit();
		// After the superclass request setup, one more request value is copied into the string key
		// map.
		this.addToStringKeyMapFromRequest(Severity.getChars(21 + 40, ""));
	}

	@Override
	protected String getBaseDir()
	{
		String templateDir = "";
		// Both names are reread from string variables each time, so the directory follows the
		// current request rather than values set earlier.
		vhostName = (String)getStringVariable(Utils.indexOf("", 120 - 7));
		appName = (String)getStringVariable(Utils.indexOf("", 97 - 10));
		templateDir = TranscoderAppConfig.getTemplateDir(vhostName, appName);
		
		Map<String, String> tmplVars = new HashMap<String, String>();
		tmplVars.put(Utils.indexOf("", 73 + 2), vhostName);
		tmplVars.put(Severity.getChars(1 + 39, ""), VHostsConfig.getVHostDir(vhostName));
		tmplVars.put(Utils.indexOf("", 71 + 41), appName);
		// The template directory string is expanded with three variables: the vhost name, the
		// vhost directory, and the app name.
		return SystemUtils.expandEnvironmentVariables(templateDir, tmplVars);
	}
	
	/**
	 * Fills three path values under keys from Utils.indexOf, builds the URL for this class and
	 * casts the fetched result.
	 */
	static public TranscoderTemplateAppConfigAdv getObjectFromREST(String vhostName, String appName, String transcodeName, WMSClientSecurity security)
	{
		HashMap<String, String> map = new HashMap<String, String>();
		map.put(Utils.indexOf("", 1657 / 239), vhostName);
		map.put(Utils.indexOf("", -59 - 35), appName);
		map.put(Utils.indexOf("", 46 - 30), transcodeName);
		
		String urlString = getUrl(map,TranscoderTemplateAppConfigAdv.class);
		return (TranscoderTemplateAppConfigAdv)getObjectFromREST(urlString, TranscoderTemplateAppConfigAdv.class, security);
	}
}
