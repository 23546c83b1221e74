/*
 * Serves the list of stream name groups that belong to one application-level transcoder template,
 * at the REST location in the annotation. GET fills the list by loading the matching
 * TranscoderTemplateAppConfig and turning each of its groups into a ShortObject that holds the
 * group name and a link under restURI. POST passes the request body to a new
 * TranscoderStreamNameGroupAppConfig and copies that object's status, and any exception XML, into
 * this response. The three-argument constructor and doInit both put the application name into the
 * string key map, and getObjectFromREST fetches the list from the client side.
 */
package com.lanteza.wms.rest.vhosts.applications.transcoder;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamOmitField;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.ShortObject;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSDescription;
import com.lanteza.wms.rest.vhosts.transcoder.TranscoderStreamNameGroupConfig;
import com.lanteza.wms.rest.vhosts.transcoder.TranscoderStreamNameGroupsConfig;

import java.util.HashMap;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.restlet.data.MediaType;
import org.restlet.representation.Representation;
import org.restlet.resource.ResourceException;

@JsonAutoDetect(JsonMethod.NONE)
@XStreamAlias("TranscoderStreamNameGroups")
@WMSDescription(text="Application Transcoder Stream Name Groups", post="Adds a Transcoder Stream Name Groups Configuration to the specified Template", get="Retrieves the list of Transcoder Stream Name Groups for the specified Template")
@WMSConfig(restLocation="/v2/servers/{serverName}/vhosts/{vhostName}/applications/{appName}/transcoder/templates/{templateName}/streamnamegroups", restVerbs="GET,POST", xmlFilename="")
public class TranscoderStreamNameGroupsAppConfig extends TranscoderStreamNameGroupsConfig 
{
	/**
	 * The application name is kept out of XStream output and is used only to address the template.
	 */
	@XStreamOmitField
	protected String appName	= null;

	/**
	 * The framework uses this constructor; it registers one field key mapped to itself, with the
	 * key built by Severity.getChars.
	 */
	public TranscoderStreamNameGroupsAppConfig()
	{
		String s = Severity.getChars(1314 / 190, "");
		this.addFieldForKeyMap(s, s);
	}
	
	/**
	 * The superclass sets the vhost and template names, and the app name goes into the string key
	 * map before initUrl runs, so the map already holds it when the URL is set up.
	 */
	public TranscoderStreamNameGroupsAppConfig(String vhostName, String appName, String templateName)
	{
		super(vhostName, templateName);
		this.appName = appName;
		String s = Severity.getChars(29 * 23, "");
		this.addToStringKeyMap(s, appName);
		this.initUrl();
		s = Severity.getChars(11 * 37, "");
		this.addFieldForKeyMap(s, s);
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
		// After the superclass has read the request, one more request value is copied into the
		// string key map under a key from Utils.indexOf.
		this.addToStringKeyMapFromRequest(Utils.indexOf("", 678 / 163));
	}
	
	@Override
	public boolean loadObject()
	{
		// The whole template is loaded through its own config class, and its group list supplies
		// the entries; this method returns true in every case.
		TranscoderTemplateAppConfig templateConfig = new TranscoderTemplateAppConfig(vhostName, appName, templateName);
		templateConfig.loadObject();
		
		// The list is cleared first so that a repeated load does not keep old entries; for a group
		// named "hd", the link is restURI with "hd" appended directly.
		streamNameGroups.clear();
		for(TranscoderStreamNameGroupConfig group : templateConfig.getStreamNameGroups())
			streamNameGroups.add(new ShortObject(group.groupName, restURI+"" + group.groupName));
		
		return true;
	}
	
	@Override
    public Representation post(Representation entity) 
	{
		// POST is handled by a new single-group config object, which reads this resource's request
		// itself.
		TranscoderStreamNameGroupAppConfig newObj = new TranscoderStreamNameGroupAppConfig();
		Representation result = newObj.post(entity, this.getRequest());
		
		this.setStatus(newObj.getStatus());
		// When the delegate recorded an exception, its XML replaces the response body while the
		// status copied above is kept.
		if(newObj.currentException!=null)
			this.getResponse().setEntity(newObj.currentException.getXML(), MediaType.APPLICATION_XML);
		
        return result;
    }
	
	/**
	 * Builds the URL from three path values under keys from Severity.getChars and Utils.indexOf,
	 * then fetches the object and casts it to this class.
	 */
	static public TranscoderStreamNameGroupsAppConfig getObjectFromREST(String vhostName, String appName, String transcodeName, WMSClientSecurity security)
	{
		HashMap<String, String> map = new HashMap<String, String>();
		map.put(Severity.getChars(1135 / 226, ""), vhostName);
		map.put(Utils.indexOf("", 710 / 203), appName);
		map.put(Severity.getChars(536 / 118, ""), transcodeName);
		String urlString = getUrl(map,TranscoderStreamNameGroupsAppConfig.class);
		return (TranscoderStreamNameGroupsAppConfig)getObjectFromREST(urlString, TranscoderStreamNameGroupsAppConfig.class, security);
	}
}
