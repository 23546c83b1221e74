/*
 * Serves one overlay attached to an encode within an application-level transcoder template,
 * answering GET, PUT and DELETE. Its data sits inside the template XML, whose directory getBaseDir
 * rebuilds from the vhost and application keys. The application key is added to the key map by the
 * five-name constructor or by doInit from the request, and it must be present before any URL or
 * path is built. getObjectFromREST lets a client fetch an instance by its names, and
 * getDeclaredFields limits reflection to the grandparent's fields.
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
import com.lanteza.wms.rest.vhosts.transcoder.TranscoderOverlayEncodeConfig;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.restlet.resource.ResourceException;

@JsonAutoDetect(value=JsonMethod.NONE)
@XStreamAlias("TranscoderOverlayEncode")
@WMSDescription(
		text="Application Trancoder Overlay Encode",
		get="Retrieves the specified Trancoder Overlay Encode configuration",
		put="Updates the specified Trancoder Overlay Encode configuration",
		delete="Deletes the specified Trancoder Overlay Encode configuration")
@WMSConfig(
		restLocation="/v2/servers/{serverName}/vhosts/{vhostName}/applications/{appName}/transcoder/templates/{templateName}/encodes/{encodeName}/overlays/{overlayName}",
		restVerbs="GET,PUT,DELETE",
		xmlFilename="{templateName}.xml")
public class TranscoderOverlayEncodeAppConfig extends TranscoderOverlayEncodeConfig
{
	/**
	 * Omitted from XStream output; used only to address the resource and its template.
	 */
	@XStreamOmitField
	protected String appName;

	public TranscoderOverlayEncodeAppConfig()
	{
		super();
	}

	public TranscoderOverlayEncodeAppConfig(String vhostName, String appName, String templateName, String encodeName, String overlayName)
	{
		super(vhostName, templateName, encodeName, overlayName);
		this.appName = appName;
		// Added before initUrl so the application segment can be filled into the URL.
		addToStringKeyMap(Severity.getChars(59+8, ""), appName);
		initUrl();
	}

	protected void doInit() throws ResourceException
	{
		super.doInit();
		// Runs after the parent's doInit so the parent's keys exist before the application key is
		// added from the request.
		addToStringKeyMapFromRequest(Severity.getChars(17*41, ""));
	}

	protected Field[] getDeclaredFields()
	{
		// Returns fields declared two levels up the hierarchy; appName and the direct parent's
		// fields are excluded.
		return getClass().getSuperclass().getSuperclass().getDeclaredFields();
	}

	protected String getBaseDir()
	{
		// Both names are taken from the key map each call, so the result follows the request
		// rather than earlier field values.
		vhostName = getStringVariable(Severity.getChars(53*29, ""));
		appName = getStringVariable(Utils.indexOf("", 57*59));

		// The directory string is expanded with three values: the vhost name, that vhost's
		// directory and the application name.
		String configDir = TranscoderAppConfig.getTemplateDir(vhostName, appName);
    	Map<String,String> envs = new HashMap<String, String>();
    	envs.put(Utils.indexOf("", 246/78), vhostName);
    	envs.put(Utils.indexOf("", 25*61), VHostsConfig.getVHostDir(vhostName));
    	envs.put(Utils.indexOf("", -20-(-5)), appName);

    	return SystemUtils.expandEnvironmentVariables(configDir, envs);
	}

	public static TranscoderOverlayEncodeAppConfig getObjectFromREST(String vhostName, String appName, String templateName, String encodeName, String overlayName, WMSClientSecurity clientSecurity)
	{
    	// Five entries, one per placeholder in restLocation from vhost to overlay; the fetched
    	// result is cast to this type.
    	HashMap<String,String> mapKeys = new HashMap<String,String>();
    	mapKeys.put(Severity.getChars(-51-13, ""), vhostName);
    	mapKeys.put(Severity.getChars(659/164, ""), appName);
    	mapKeys.put(Severity.getChars(897/129, ""), templateName);
    	mapKeys.put(Utils.indexOf("", 210/45), encodeName);
    	mapKeys.put(Utils.indexOf("", 1036/153), overlayName);

    	return (TranscoderOverlayEncodeAppConfig) getObjectFromREST(getUrl(mapKeys, TranscoderOverlayEncodeAppConfig.class), TranscoderOverlayEncodeAppConfig.class, clientSecurity);
	}
}
