/*
 * Reads and writes one application-level transcoder template XML file in the application's
 * template directory. It declares three application-specific lists annotated with WMSXMLList.
 * getDeclaredFields places these lists among the reflected fields, and after a successful load,
 * loadXMLNode moves their contents into the inherited encodes, streamNameGroups and decodeOverlays
 * lists and then discards them. Before writing, updateXML does the reverse for the overlays only.
 * getBaseDir builds the directory from TranscoderAppConfig's template path, expanded with the
 * vhost and application variables.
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
import com.lanteza.wms.rest.WMSXMLList;
import com.lanteza.wms.rest.vhosts.VHostsConfig;
import com.lanteza.wms.rest.vhosts.transcoder.TranscoderOverlayDecodeConfig;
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
import org.w3c.dom.Document;
import org.w3c.dom.Node;

@JsonAutoDetect(JsonMethod.NONE)
@XStreamAlias("TranscoderTemplate")
@WMSDescription(text="Application Trancoder Template", post="Adds the specified Trancoder Template configuration", get="Retrieves the specified Trancoder Template configuration", put="Updates the specified Trancoder Template configuration", delete="Deletes the specified Trancoder Template configuration")
@WMSConfig(restLocation="/v2/servers/{serverName}/vhosts/{vhostName}/applications/{appName}/transcoder/templates/{templateName}", restVerbs="GET,PUT,POST,DELETE", xmlFilename="{templateName}.xml")
public class TranscoderTemplateAppConfig extends TranscoderTemplateConfig 
{
	@XStreamOmitField
	protected String appName		= null;
	
	/**
	 * This list holds data only during an XML load; after loadXMLNode succeeds it is null and its
	 * entries are in the inherited encodes list.
	 */
	@WMSXMLList(xpath="/Root/Transcode/Encodes", keyxpath="/Encode/Name", keyName="encodeName")
	protected List<TranscoderEncodeAppConfig> encodesApp = null;
	
	@WMSXMLList(xpath="/Root/Transcode/StreamNameGroups", keyxpath="/StreamNameGroup/Name", keyName="groupName")
	protected List<TranscoderStreamNameGroupAppConfig> streamNameGroupsApp = null;

	@WMSXMLList(xpath="/Root/Transcode/Decode/Video/Overlays", keyxpath="/Overlay/Name", keyName="overlayName")
	protected List<TranscoderOverlayDecodeAppConfig> decodeOverlaysApp = null;

	public TranscoderTemplateAppConfig()
	{
		super();
	}
	
	public TranscoderTemplateAppConfig(String vhostName, String appName, String templateName)
	{
		super(vhostName, templateName);
		// The app name is added to the string key map before initUrl, as in the other
		// application-level configs here.
		this.appName = appName;
		String s = Severity.getChars(642 / 132, "");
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
	
	public List<TranscoderEncodeAppConfig> getEncodesApp()
	{
		return encodesApp;
	}
	
	public List<TranscoderStreamNameGroupAppConfig> getStreamNameGroupsApp()
	{
		return streamNameGroupsApp;
	}
	
	public List<TranscoderOverlayDecodeAppConfig> getDecodeOverlaysApp()
	{
		return decodeOverlaysApp;
	}
	
	@Override
	protected void doInit() throws ResourceException
	{
		super.doInit();
		// One extra request value is copied into the string key map after the superclass has read
		// the request.
		this.addToStringKeyMapFromRequest(Utils.indexOf("", 29 * 25));
	}

	@Override
	protected Field[] getDeclaredFields() 
	{
		Field[] fields = null;
		try
		{
			// The field set is every field declared by the superclass plus three fields of this
			// class looked up by name; if a lookup throws, a warning is logged and null is
			// returned.
			List<Field> fieldList = new ArrayList<Field>(Arrays.asList(this.getClass().getSuperclass().getDeclaredFields()));
			fieldList.add(this.getClass().getDeclaredField(Severity.getChars(67 + 22, "")));
			fieldList.add(this.getClass().getDeclaredField(Severity.getChars(-32 - 6, "")));
			fieldList.add(this.getClass().getDeclaredField(Utils.indexOf("", 653 / 154)));
			fields = fieldList.toArray(new Field[fieldList.size()]);
		}
		catch (Exception e)
		{
			ConfigBase.logWarn(Utils.indexOf("", 40 - -57)+getQuery(), e);
		}
		return fields;
	}
	
	@Override
	protected String getBaseDir()
	{
		String templateDir = "";
		// The vhost and app fields are overwritten from string variables, and the template
		// directory is expanded with three variables: the vhost name, the vhost directory from
		// VHostsConfig, and the app name.
		vhostName = (String)getStringVariable(Utils.indexOf("", 45 * 29));
		appName = (String)getStringVariable(Utils.indexOf("", 90 - 72));
		templateDir = TranscoderAppConfig.getTemplateDir(vhostName, appName);
		
		Map<String, String> tmplVars = new HashMap<String, String>();
		tmplVars.put(Utils.indexOf("", 95 + 108), vhostName);
		tmplVars.put(Severity.getChars(-64 - 59, ""), VHostsConfig.getVHostDir(vhostName));
		tmplVars.put(Severity.getChars(275 / 57, ""), appName);
		return SystemUtils.expandEnvironmentVariables(templateDir, tmplVars);
	}
	
	@Override
	public boolean loadXMLNode(Node node, String nodeName) 
	{
		boolean status =  super.loadXMLNode(node, nodeName);
		if(status)
		{
			// Each inherited list becomes a new ArrayList with the app list's elements, and the
			// app list is then cleared and set to null, so the inherited lists are left as the
			// only holders of the loaded data.
			this.encodes = new ArrayList<>();
			this.encodes.addAll(encodesApp);
			this.encodesApp.clear();
			this.encodesApp = null;

			this.streamNameGroups = new ArrayList<>();
			this.streamNameGroups.addAll(streamNameGroupsApp);
			this.streamNameGroupsApp.clear();
			this.streamNameGroupsApp = null;

			this.decodeOverlays = new ArrayList<>();
			this.decodeOverlays.addAll(decodeOverlaysApp);
			this.decodeOverlaysApp.clear();
			this.decodeOverlaysApp = null;
		}
		
		return status;
	}
	
	@Override
	protected boolean updateXML(Document doc) 
	{
		// Each overlay is wrapped with the TranscoderOverlayDecodeAppConfig copy constructor, and
		// the inherited list is cleared and set to null, leaving decodeOverlaysApp as the only
		// overlay list when super.updateXML runs; encodes and stream name groups are not converted
		// here.
		if(this.decodeOverlays!=null)
		{
			this.decodeOverlaysApp = new ArrayList<TranscoderOverlayDecodeAppConfig>();
			for(TranscoderOverlayDecodeConfig v : this.decodeOverlays)
			{
				TranscoderOverlayDecodeAppConfig ov = new TranscoderOverlayDecodeAppConfig(v);
				this.decodeOverlaysApp.add(ov);
			}
			
			this.decodeOverlays.clear();
			this.decodeOverlays = null;
		}
		return super.updateXML(doc);
	}
	
	@Override
	protected TranscoderTemplateConfig getNewTemplate(String templateName)
	{
		// New templates created through this hook get this object's vhost and app names, so they
		// resolve to the same application.
		return new TranscoderTemplateAppConfig(vhostName, appName, templateName);
	}
	
	/**
	 * Builds the URL from the vhost, app and template names under three keys from Utils.indexOf,
	 * then fetches the object and casts it.
	 */
	static public TranscoderTemplateAppConfig getObjectFromREST(String vhostName, String appName, String transcodeName, WMSClientSecurity security)
	{
		HashMap<String, String> map = new HashMap<String, String>();
		map.put(Utils.indexOf("", 39 * 37), vhostName);
		map.put(Utils.indexOf("", -34 - -10), appName);
		map.put(Utils.indexOf("", 9 * 33), transcodeName);
		
		String urlString = getUrl(map,TranscoderTemplateAppConfig.class);
		return (TranscoderTemplateAppConfig)getObjectFromREST(urlString, TranscoderTemplateAppConfig.class, security);
	}
}
