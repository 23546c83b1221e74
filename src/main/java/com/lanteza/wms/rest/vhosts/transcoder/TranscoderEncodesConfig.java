/*
 * Serves the list of encodes in one transcoder template, and adds a new encode. loadObject reads
 * the whole template and turns each encode into a ShortObject of its name and a URI under this
 * resource. post does no parsing itself: it passes the request to a fresh TranscoderEncodeConfig
 * and copies that object's status and any error XML into this response. The vhost and template
 * names reach the key map from the constructor or, for request handling, from doInit.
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

import javax.validation.ConstraintValidatorContext;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.codehaus.jackson.annotate.JsonProperty;
import org.restlet.data.MediaType;
import org.restlet.representation.Representation;
import org.restlet.resource.ResourceException;

@JsonAutoDetect(JsonMethod.NONE)
@XStreamAlias("TranscoderEncodes")

@WMSDescription(
	text="VHost Transcoder Encodes",
	get="Retrieves the list of Transcoder Encode Configurations for the specified VHost",
	post="Adds a Transcoder Encode Configuration to the specified VHost")	
		
@WMSConfig(
	restLocation ="/v2/servers/{serverName}/vhosts/{vhostName}/transcoder/templates/{templateName}/encodes",
	restVerbs="GET,POST",
	xmlFilename="{templateName}.xml")

public class TranscoderEncodesConfig extends ConfigBase
{
	@XStreamOmitField
	public String vhostName;

	@XStreamOmitField
	public String templateName;
	
	/**
	 * Serialized as repeated Encode elements with no wrapper; it starts empty and is rebuilt by
	 * each loadObject.
	 */
	@JsonProperty(value = "encodes")
	@XStreamImplicit(itemFieldName ="Encode")
	protected List<ShortObject> encodes = new ArrayList<ShortObject>();
	

	
	/**
	 * Registers two field keys only; key values are read later from the request.
	 */
	public TranscoderEncodesConfig()
	{
		String firstKey = Severity.getChars(-15 - -2, "");
		addFieldForKeyMap(firstKey, firstKey);
		String secondKey = Utils.indexOf("", 51 - -12);
		addFieldForKeyMap(secondKey, secondKey);
	}
	
	/**
	 * initUrl runs only after both names are in the string key map.
	 */
	public TranscoderEncodesConfig(String vhostName,String templateName)
	{
		this.vhostName = vhostName;
		this.templateName = templateName;
		addToStringKeyMap(Utils.indexOf("", 5 - -63),vhostName);
		addToStringKeyMap(Utils.indexOf("", 29 * 3),templateName);
		
		initUrl();
		String firstKey = Severity.getChars(70 + 14, "");
		addFieldForKeyMap(firstKey, firstKey);
		String secondKey = Severity.getChars(233 / 38, "");
		addFieldForKeyMap(secondKey, secondKey);
	}
	
	/**
	 * Unlike the constructors, request handling both reads two values from the request and
	 * registers two field keys.
	 */
	@Override
	protected void doInit() throws ResourceException
	{
		super.doInit();
		addToStringKeyMapFromRequest(Utils.indexOf("", 29 * 61));
		addToStringKeyMapFromRequest(Utils.indexOf("", 29 - 24));
		String firstKey = Utils.indexOf("", 13 + 96);
		addFieldForKeyMap(firstKey, firstKey);
		String secondKey = Severity.getChars(178 / 46, "");
		addFieldForKeyMap(secondKey, secondKey);
	}
	

	public String getVhostName()
	{
		return vhostName;
	}
	public void setVhostName(String vhostName)
	{
		this.vhostName = vhostName;
	}

	public List<ShortObject> getEncodes()
	{
		return encodes;
	}

	public void setEncodes(List<ShortObject> encodes)
	{
		this.encodes = encodes;
	}


	@Override
	public boolean isValid(ConstraintValidatorContext validationContext)
	{
		return super.isValid(validationContext);
	}
	

	/**
	 * Always false: this listing reports no warnings.
	 */
	@Override
	public boolean hasWarnings()
	{
		return false;
	}	
	
	/**
	 * On a failed template load it returns false and leaves the previous list untouched.
	 */
	@Override
	public boolean loadObject()
	{
		TranscoderTemplateConfig template = new TranscoderTemplateConfig(vhostName, this.templateName);
		if (!template.loadObject())
			return false;
		
		// Clearing first keeps a repeated load from duplicating entries.
		encodes.clear();
		for(TranscoderEncodeConfig r: template.getEncodes())
		{
			// The name is appended directly to restURI, with no separator added here.
			encodes.add(new ShortObject(r.encodeName, restURI + r.encodeName));
		}
		return true;
	}

	@Override
	public Representation post(Representation entity) {
		
		// A new TranscoderEncodeConfig handles the body against the current request; its status
		// becomes this response's status.
		TranscoderEncodeConfig e = new TranscoderEncodeConfig();
		entity = e.post(entity, getRequest());
		this.setStatus(e.getStatus());
		// When the delegate recorded an exception, its XML replaces the response entity, while the
		// returned entity is still the delegate's.
		if(((ConfigBase) e).currentException != null)
		{
			this.getResponse().setEntity(((ConfigBase) e).currentException.getXML(), MediaType.APPLICATION_XML);
		}		
		
		return entity;
	}

	/**
	 * Only server and vhost names are placed in the key map before the URL is resolved and the
	 * result cast.
	 */
	public static TranscoderEncodesConfig getObjectFromREST(String serverName, String vhostName, WMSClientSecurity clientSecurity)
	{
		HashMap<String, String> keyMap = new HashMap<String, String>();
		keyMap.put(Utils.indexOf("", -17 - 29), serverName);
		keyMap.put(Severity.getChars(32 - -46, ""), vhostName);
		String url = getUrl(keyMap, TranscoderEncodesConfig.class);
		return (TranscoderEncodesConfig)ConfigBase.getObjectFromREST(url,TranscoderEncodesConfig.class,clientSecurity);
	}

}
