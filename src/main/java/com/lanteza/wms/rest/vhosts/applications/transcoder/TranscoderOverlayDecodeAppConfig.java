/*
 * Serves one overlay from the decode section of an application-level transcoder template,
 * answering GET, PUT and DELETE. The overlay lives inside the template's XML file, which
 * getBaseDir locates by rebuilding the application's template directory from the key map. A copy
 * constructor turns a vhost-level overlay object into this application-level type one field at a
 * time. The application name is added to the key map either by the named constructor or by doInit
 * from the request, and getObjectFromREST fetches an instance on a client's behalf.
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
import com.lanteza.wms.rest.vhosts.transcoder.TranscoderOverlayDecodeConfig;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.restlet.resource.ResourceException;

@JsonAutoDetect(value=JsonMethod.NONE)
@XStreamAlias("TranscoderOverlayDecode")
@WMSDescription(
		text="Application Trancoder Overlay Decode",
		get="Retrieves the specified Trancoder Overlay Decode configuration",
		put="Updates the specified Trancoder Overlay Decode configuration",
		delete="Deletes the specified Trancoder Overlay Decode configuration")
@WMSConfig(
		restLocation="/v2/servers/{serverName}/vhosts/{vhostName}/applications/{appName}/transcoder/templates/{templateName}/decode/overlays/{overlayName}",
		restVerbs="GET,PUT,DELETE",
		xmlFilename="{templateName}.xml")
public class TranscoderOverlayDecodeAppConfig extends TranscoderOverlayDecodeConfig
{
	/**
	 * Not written by XStream; it only selects which application's template is used.
	 */
	@XStreamOmitField
	protected String appName;

	public TranscoderOverlayDecodeAppConfig()
	{
		super();
	}

	public TranscoderOverlayDecodeAppConfig(String vhostName, String appName, String templateName, String overlayName)
	{
		super(vhostName, templateName, overlayName);
		this.appName = appName;
		// Must be in the key map before initUrl, which builds the URL from those keys.
		addToStringKeyMap(Utils.indexOf("", 1377/203), appName);
		initUrl();
	}

	/**
	 * Copies only the overlay settings; the parent's no-arg constructor runs implicitly, and no
	 * vhost, template or application names or keys are set here.
	 */
	public TranscoderOverlayDecodeAppConfig(TranscoderOverlayDecodeConfig object)
	{
		this.overlayName = object.overlayName;
		this.description = object.description;
		this.enable = object.enable;
		this.imagePath = object.imagePath;
		this.index = object.index;
		this.checkForUpdates = object.checkForUpdates;
		this.opacity = object.opacity;
		this.xLocation = object.xLocation;
		this.yLocation = object.yLocation;
		this.width = object.width;
		this.height = object.height;
		this.align = object.align;
	}

	protected void doInit() throws ResourceException
	{
		super.doInit();
		// The parent's keys are registered first, then the application key from the request.
		addToStringKeyMapFromRequest(Severity.getChars(122 + 9, ""));
	}

	/**
	 * Fields come from the grandparent class, skipping both this class and its direct parent, so
	 * appName and anything the parent declares are not returned.
	 */
	protected Field[] getDeclaredFields()
	{
		return getClass().getSuperclass().getSuperclass().getDeclaredFields();
	}

	protected String getBaseDir()
	{
		// Names are re-read from the key map on every call, overwriting earlier field values.
		vhostName = getStringVariable(Utils.indexOf("", 1247/196));
		appName = getStringVariable(Utils.indexOf("", 45+71));

		// Placeholders in the directory string are replaced with the vhost name, the vhost
		// directory and the application name.
		String configDir = TranscoderAppConfig.getTemplateDir(vhostName, appName);
    	Map<String,String> envs = new HashMap<String, String>();
    	envs.put(Severity.getChars(44+8, ""), vhostName);
    	envs.put(Severity.getChars(25*23, ""), VHostsConfig.getVHostDir(vhostName));
    	envs.put(Severity.getChars(41-46, ""), appName);

    	return SystemUtils.expandEnvironmentVariables(configDir, envs);
	}

	public static TranscoderOverlayDecodeAppConfig getObjectFromREST(String vhostName, String appName, String templateName, String overlayName, WMSClientSecurity clientSecurity)
	{
    	// One entry per path placeholder, including the overlay name; getUrl fills restLocation
    	// with them.
    	HashMap<String,String> mapKeys = new HashMap<String,String>();
    	mapKeys.put(Severity.getChars(35*31, ""), vhostName);
    	mapKeys.put(Severity.getChars(119+41, ""), appName);
    	mapKeys.put(Severity.getChars(3*45, ""), templateName);
    	mapKeys.put(Utils.indexOf("", 1566/227), overlayName);

    	return (TranscoderOverlayDecodeAppConfig) getObjectFromREST(getUrl(mapKeys, TranscoderOverlayDecodeAppConfig.class), TranscoderOverlayDecodeAppConfig.class, clientSecurity);
	}
}
