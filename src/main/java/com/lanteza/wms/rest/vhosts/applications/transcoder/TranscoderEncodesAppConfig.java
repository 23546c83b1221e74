/*
 * Lists the encodes of an application-level transcoder template and accepts new ones over GET and
 * POST. The list has no file of its own: loadObject loads the whole template and turns each encode
 * into a short entry linking below this resource's URI. A POST is handed to a fresh single-encode
 * resource, and that resource's status and any error XML are copied onto this response. Both named
 * constructors register the application key before building the URL, and doInit adds the same key
 * when the names arrive with a request.
 */
package com.lanteza.wms.rest.vhosts.applications.transcoder;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamOmitField;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.ShortObject;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSDescription;
import com.lanteza.wms.rest.vhosts.transcoder.TranscoderEncodeConfig;
import com.lanteza.wms.rest.vhosts.transcoder.TranscoderEncodesConfig;

import java.util.HashMap;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.restlet.data.MediaType;
import org.restlet.representation.Representation;
import org.restlet.resource.ResourceException;

@JsonAutoDetect(value=JsonMethod.NONE)
@XStreamAlias("TranscoderEncodes")
@WMSDescription(
		text="Application Transcoder Encodes", 
		get="Retrieves the list of Transcoder Encode Configurations for the specified Application",
		post="Adds a Transcoder Encode Configuration to the specified Application")
@WMSConfig(
		restLocation="/v2/servers/{serverName}/vhosts/{vhostName}/applications/{appName}/transcoder/templates/{templateName}/encodes",
		restVerbs="GET,POST",
		xmlFilename="")
public class TranscoderEncodesAppConfig extends TranscoderEncodesConfig
{
	/**
	 * Excluded from XStream output; used only to address the application's template.
	 */
	@XStreamOmitField
	protected String appName;

	public TranscoderEncodesAppConfig()
	{
		super();

		// The same string is registered as both key and field name; the named constructor repeats
		// this step after initUrl.
		String key = Utils.indexOf("", 694/143);
		addFieldForKeyMap(key, key);
	}

	public TranscoderEncodesAppConfig(String vhostName, String appName, String templateName)
	{
		super(vhostName, templateName);
		this.appName = appName;
		// Registered before initUrl so the URL contains the application segment.
		addToStringKeyMap(Utils.indexOf("", 60-(-4)), appName);
		initUrl();

		String key = Utils.indexOf("", -51-63);
		addFieldForKeyMap(key, key);
	}

	public String getAppName()
	{
		return appName;
	}

	public void setAppName(String appName)
	{
		this.appName = appName;
	}

	protected void doInit() throws ResourceException
	{
		super.doInit();
		// Adds the application key from the request after the parent has added its own keys.
		addToStringKeyMapFromRequest(Utils.indexOf("", 14-4));
	}

	public boolean loadObject()
	{
		// The list is derived from the template, so a fresh template object is loaded for the
		// current vhost, application and template names.
		TranscoderTemplateAppConfig template = new TranscoderTemplateAppConfig(vhostName, appName, templateName);
		template.loadObject();

		// Cleared first so repeated loads do not pile up duplicate entries.
		encodes.clear();
		for(TranscoderEncodeConfig encode : template.getEncodes())
			encodes.add(new ShortObject(encode.encodeName, restURI+""+encode.encodeName));

		return true;
	}

	/**
	 * The new encode is created by a separate single-encode resource that receives both the body
	 * and the current request.
	 */
	public Representation post(Representation entity)
	{
		TranscoderEncodeAppConfig object1 = new TranscoderEncodeAppConfig();
		Representation ret = object1.post(entity, getRequest());
		setStatus(object1.getStatus());
		// When the delegate recorded an exception, its XML becomes this response's entity.
		if(object1.currentException != null)
			getResponse().setEntity(object1.currentException.getXML(), MediaType.APPLICATION_XML);
		return ret;
	}

	public static TranscoderEncodesAppConfig getObjectFromREST(String vhostName, String appName, String templateName, WMSClientSecurity clientSecurity)
	{
    	// Keys for the three path placeholders; getUrl substitutes them into restLocation before
    	// the shared fetch.
    	HashMap<String,String> mapKeys = new HashMap<String,String>();
    	mapKeys.put(Severity.getChars(25*13, ""), vhostName);
    	mapKeys.put(Severity.getChars(3*57, ""), appName);
    	mapKeys.put(Severity.getChars(19*31, ""), templateName);

    	return (TranscoderEncodesAppConfig) getObjectFromREST(ConfigBase.getUrl(mapKeys, TranscoderEncodesAppConfig.class), TranscoderEncodesAppConfig.class, clientSecurity);
	}
}
