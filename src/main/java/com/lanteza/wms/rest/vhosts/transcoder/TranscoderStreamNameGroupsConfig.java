/*
 * Serves a REST resource that lists and adds the stream name groups of one transcoder template. On
 * load it builds a TranscoderTemplateConfig for the same vhost and template and loads it. It then
 * rebuilds streamNameGroups as ShortObject entries, each pairing a group name with a URI under
 * restURI. POST is handed to a new TranscoderStreamNameGroupConfig, whose status and any error XML
 * are copied onto this response. The string key map, filled in the constructor or from the request
 * in doInit, holds the vhost and template names behind the URL.
 */
package com.lanteza.wms.rest.vhosts.transcoder;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamImplicit;
import com.thoughtworks.xstream.annotations.XStreamOmitField;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.ShortObject;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSDescription;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.validation.ConstraintValidatorContext;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.codehaus.jackson.annotate.JsonProperty;
import org.restlet.data.MediaType;
import org.restlet.representation.Representation;
import org.restlet.resource.ResourceException;

@JsonAutoDetect(JsonMethod.NONE)
@XStreamAlias("TranscoderStreamNameGroups")
@WMSDescription(
		text = "VHost Transcoder Stream Name Groups",
		get = "Retrieves the list of Transcoder Stream Name Groups for the specified Template",
		post = "Adds a Transcoder Stream Name Groups Configuration to the specified Template"
		)
@WMSConfig(
		restLocation = "/v2/servers/{serverName}/vhosts/{vhostName}/transcoder/templates/{templateName}/streamnamegroups",
		restVerbs = "GET,POST", 
		xmlFilename = "{templateName}.xml"
		)
public class TranscoderStreamNameGroupsConfig extends ConfigBase
{
	/**
	 * Left out of XML output; set by the two-argument constructor or the setter, and passed on in
	 * loadObject.
	 */
	@XStreamOmitField
	public String vhostName;
	@XStreamOmitField
	public String templateName;	
	/**
	 * Written as repeated StreamNameGroup elements; it starts as an empty list so loadObject can
	 * clear it without a null check.
	 */
	@JsonProperty("streamNameGroups")
	@XStreamImplicit(itemFieldName="StreamNameGroup")
	protected List<ShortObject> streamNameGroups = new ArrayList<ShortObject>();
	
	public TranscoderStreamNameGroupsConfig()
	{
		super();
		// Each key string from Utils.indexOf is registered in the field key map as both key and
		// value; the other constructor and doInit do the same with their own keys.
		String staticKeyStr = Utils.indexOf("rmit|Gkfi", 4);
		addFieldForKeyMap(staticKeyStr, staticKeyStr);
		staticKeyStr = Utils.indexOf("ew~dywc}W{vy", 1457);
		addFieldForKeyMap(staticKeyStr, staticKeyStr);
	}

	public TranscoderStreamNameGroupsConfig(String vhostName, String templateName)
	{
		super();
		this.vhostName = vhostName;
		this.templateName = templateName;

		// Stores both names in the string key map before initUrl() is called.
		addToStringKeyMap(Severity.getChars(124, "*51,tOcna"), vhostName);
		addToStringKeyMap(Utils.indexOf("xhc\u007f|pfvZt{r", 172), templateName);
		
		initUrl();

		String staticKeyStr = Utils.indexOf("?\"$?9\0.=4", 73);
		addFieldForKeyMap(staticKeyStr, staticKeyStr);
		staticKeyStr = Utils.indexOf("wahvki}oEm`k", 3);
		addFieldForKeyMap(staticKeyStr, staticKeyStr);
	}
	
	@Override
	protected void doInit() throws ResourceException
	{
		super.doInit();

		// On the request path the two names come from the request rather than from constructor
		// arguments.
		addToStringKeyMapFromRequest(Severity.getChars(4, "rmit|Gkfi"));
		addToStringKeyMapFromRequest(Severity.getChars(169, "}of|ao{u_s~q"));
		
		String staticKeyStr = Utils.indexOf("=$\"=;\u001e0?6", -53);
		addFieldForKeyMap(staticKeyStr, staticKeyStr);
		staticKeyStr = Severity.getChars(104, "<,'; ,:*\u001e0?6");
		addFieldForKeyMap(staticKeyStr, staticKeyStr);
	}

	public String getVhostName()
	{
		return vhostName;
	}

	public void setVhostName(String vhostName)
	{
		this.vhostName = vhostName;
	}


	public List<ShortObject> getStreamNameGroups()
	{
		return streamNameGroups;
	}


	public void setStreamNameGroups(List<ShortObject> streamNameGroups)
	{
		this.streamNameGroups = streamNameGroups;
	}


	@Override
	public boolean isValid(ConstraintValidatorContext context)
	{
		boolean isValidFlag = super.isValid(context);
		return isValidFlag;
	}
	
	@Override
	public boolean hasWarnings()
	{
		return false;
	}
	

	@Override
	public boolean loadObject()
	{
		// If the template cannot be loaded, this returns false and leaves the current list
		// untouched.
		TranscoderTemplateConfig tt = new TranscoderTemplateConfig(this.vhostName, this.templateName);
		if (!tt.loadObject())
			return false;
		
		// Cleared first so that loading again does not append duplicate entries.
		streamNameGroups.clear();

		// Example: with restURI ".../streamnamegroups" and a group named "hd", the entry is ("hd",
		// ".../streamnamegroups/hd").
		for (TranscoderStreamNameGroupConfig sng : tt.getStreamNameGroups())
			streamNameGroups.add(new ShortObject(sng.groupName, restURI + "/" + sng.groupName));
		
		// Reports success once the template loads, even when it holds no groups.
		return true;
	}

	
	
	@Override
	public Representation post(Representation rep)
	{
		Representation orep = null;

		// The delegate parses and saves the body using this resource's request; orep is whatever
		// it returns.
		TranscoderStreamNameGroupConfig sng = new TranscoderStreamNameGroupConfig();
		orep = sng.post(rep, this.getRequest());
		
		this.setStatus(sng.getStatus());

		// When the delegate recorded an exception, its XML replaces the response entity.
		if (sng.currentException != null)
			this.getResponse().setEntity(sng.currentException.getXML(), MediaType.APPLICATION_XML);

		return orep;
	}
	
	public static TranscoderStreamNameGroupsConfig getObjectFromREST(String vhostName, String templateName, WMSClientSecurity security)
	{
		// Builds the name map that getUrl fills into this class's REST location, then fetches and
		// casts the result.
		Map<String, String> getFields = new HashMap<String, String>();
		getFields.put(Severity.getChars(5, "snh{}Djah"), vhostName);
		getFields.put(Utils.indexOf(":*=!>2 0\u001865<", 110), templateName);
		String url = getUrl(getFields, TranscoderStreamNameGroupsConfig.class);
		TranscoderStreamNameGroupsConfig serverListObj = (TranscoderStreamNameGroupsConfig)getObjectFromREST(url, TranscoderStreamNameGroupsConfig.class, security);
		return serverListObj;
	}
}
