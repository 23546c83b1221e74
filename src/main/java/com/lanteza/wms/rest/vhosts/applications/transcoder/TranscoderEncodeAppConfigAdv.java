/*
 * Exposes the advanced settings of one encode inside an application-level transcoder template as a
 * resource answering GET and PUT, reusing the vhost-level parent for the settings themselves. It
 * adds an application name that is registered in the string key map, so both the resource URL and
 * the template directory resolve per application. Key values come either from the four-name
 * constructor or, through doInit, from the incoming request. getBaseDir then reads them back to
 * find the folder holding the template XML, and getObjectFromREST lets a client fetch the object
 * by its names.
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
import com.lanteza.wms.rest.vhosts.VHostsConfig;
import com.lanteza.wms.rest.vhosts.transcoder.TranscoderEncodeConfigAdv;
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

@JsonAutoDetect(value=JsonMethod.NONE)
@XStreamAlias("TranscoderEncodeAdv")
@WMSDescription(
		text="Application Advanced Transcoder Encode",
		get="Retrieves the Advanced Transcoder Encode configuration",
		put="Updates the Advanced Transcoder Encode configuration")
@WMSConfig(
		restLocation="/v2/servers/{serverName}/vhosts/{vhostName}/applications/{appName}/transcoder/templates/{templateName}/encodes/{encodeName}/adv",
		restVerbs="GET,PUT",
		xmlFilename="{templateName}.xml")
public class TranscoderEncodeAppConfigAdv extends TranscoderEncodeConfigAdv
{
	/**
	 * Kept out of XStream output; it only addresses the resource and is not a stored setting.
	 */
	@XStreamOmitField
	protected String appName;

	/**
	 * Leaves appName and the key map empty; their values must then come from doInit reading the
	 * request.
	 */
	public TranscoderEncodeAppConfigAdv()
	{
		super();
	}

	public TranscoderEncodeAppConfigAdv(String vhostName, String appName, String templateName, String encodeName)
	{
		super(vhostName, templateName, encodeName);
		this.appName = appName;
		// The application key has to be in the map before initUrl runs, so the built URL can
		// include the application segment.
		addToStringKeyMap(Utils.indexOf("", -14 -36), appName);
		initUrl();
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
		// The parent registers its own path keys first; this adds the application key from the
		// request so getBaseDir can later look it up.
		addToStringKeyMapFromRequest(Utils.indexOf("", 765/132));
	}

	/**
	 * Reflection here sees only fields declared directly on the parent class, so appName and
	 * anything else declared in this subclass is left out.
	 */
	protected Field[] getDeclaredFields()
	{
		Field[] fields = null;

		try
		{
			List<Field> tmpFields =  new ArrayList<Field>(Arrays.asList(getClass().getSuperclass().getDeclaredFields()));
			fields = tmpFields.toArray(new Field[tmpFields.size()]);
		}
		catch(Exception e)
		{
			// On any failure a warning with the query is logged and null is returned, so callers
			// must cope with a null array.
			ConfigBase.logWarn(Severity.getChars(47 - 33, "")+getQuery(), e);
		}

		return fields;
	}

	protected String getBaseDir()
	{
		// Both names are re-read from the key map each call, overwriting whatever the fields held,
		// so the path always matches the current request keys.
		vhostName = getStringVariable(Utils.indexOf("", 835/241));
		appName = getStringVariable(Utils.indexOf("", 676/165));

		// The template directory may contain placeholders; they are expanded from the vhost name,
		// that vhost's directory and the application name.
		String configDir = TranscoderAppConfig.getTemplateDir(vhostName, appName);
    	Map<String,String> envs = new HashMap<String, String>();
    	envs.put(Severity.getChars(529/96, ""), vhostName);
    	envs.put(Severity.getChars(203/59, ""), VHostsConfig.getVHostDir(vhostName));
    	envs.put(Severity.getChars(-23-42, ""), appName);

    	return SystemUtils.expandEnvironmentVariables(configDir, envs);
	}

	protected TranscoderTemplateConfig getNewTemplate(String templateName)
	{
		// Templates are built at application level so they load from the same directory getBaseDir
		// resolves.
		return new TranscoderTemplateAppConfig(vhostName, appName, templateName);
	}

	public static TranscoderEncodeAppConfigAdv getObjectFromREST(String vhostName, String appName, String templateName, String encodeName, WMSClientSecurity clientSecurity)
	{
    	// One entry per path placeholder; getUrl fills the restLocation pattern with them, and the
    	// result is cast because the shared fetch returns a base type.
    	HashMap<String,String> mapKeys = new HashMap<String,String>();
    	mapKeys.put(Utils.indexOf("", 252/83), vhostName);
    	mapKeys.put(Utils.indexOf("", 38+73), appName);
    	mapKeys.put(Severity.getChars(53*39, ""), templateName);
    	mapKeys.put(Utils.indexOf("", 209/59), encodeName);

    	return (TranscoderEncodeAppConfigAdv) getObjectFromREST(ConfigBase.getUrl(mapKeys, TranscoderEncodeAppConfigAdv.class), TranscoderEncodeAppConfigAdv.class, clientSecurity);
	}
}
