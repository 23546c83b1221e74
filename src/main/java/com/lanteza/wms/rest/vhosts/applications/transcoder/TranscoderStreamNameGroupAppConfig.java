/*
 * Serves one stream name group of an application-level transcoder template, answering GET, POST,
 * PUT and DELETE. The group is stored inside the template XML, whose directory getBaseDir rebuilds
 * from the vhost and application keys. exists decides presence in two steps: the template file
 * must be on disk, and then the loaded template must contain a group with this name.
 * getNewTemplate supplies the application-level template used for that check, and
 * getObjectFromREST fetches an instance for a client by its names.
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
import com.lanteza.wms.rest.vhosts.transcoder.TranscoderStreamNameGroupConfig;

import java.io.File;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.restlet.resource.ResourceException;

@JsonAutoDetect(value=JsonMethod.NONE)
@XStreamAlias("TranscoderStreamNameGroup")
@WMSDescription(
		text="Application Trancoder Stream Name Group", 
		get="Retrieves the specified Trancoder StreamNameGroup configuration", 
		put="Updates the specified Trancoder StreamNameGroup configuration",
		post="Adds the specified Trancoder StreamNameGroup configuration",
		delete="Deletes the specified Trancoder StreamNameGroup configuration")
@WMSConfig(
		restLocation="/v2/servers/{serverName}/vhosts/{vhostName}/applications/{appName}/transcoder/templates/{templateName}/streamnamegroups/{groupName}",
		restVerbs="GET,POST,PUT,DELETE",
		xmlFilename="{templateName}.xml")
public class TranscoderStreamNameGroupAppConfig extends TranscoderStreamNameGroupConfig
{
	/**
	 * Not serialized by XStream; it only picks the application whose template is used.
	 */
	@XStreamOmitField
	protected String appName;

	public TranscoderStreamNameGroupAppConfig()
	{
		super();
	}

	public TranscoderStreamNameGroupAppConfig(String vhostName, String appName, String templateName, String groupName)
	{
		super(vhostName, templateName, groupName);
		this.appName = appName;
		// Must be in the key map before initUrl so the URL includes the application.
		addToStringKeyMap(Utils.indexOf("", 72-45), appName);
		initUrl();
	}

	protected void doInit() throws ResourceException
	{
		super.doInit();
		// Adds the application key from the request after the parent's keys are in place.
		addToStringKeyMapFromRequest(Utils.indexOf("", 56-6));
	}

	protected Field[] getDeclaredFields()
	{
		// Only fields declared on the direct parent are returned, so appName is left out.
		return getClass().getSuperclass().getDeclaredFields();
	}

	protected String getBaseDir()
	{
		// Names are refreshed from the key map on every call, replacing earlier field values.
		vhostName = getStringVariable(Severity.getChars(92+84, ""));
		appName = getStringVariable(Utils.indexOf("", 17*21));

		// The directory string is expanded with the vhost name, the vhost directory and the
		// application name.
		String configDir = TranscoderAppConfig.getTemplateDir(vhostName, appName);
    	Map<String,String> envs = new HashMap<String, String>();
    	envs.put(Utils.indexOf("", 57-54), vhostName);
    	envs.put(Utils.indexOf("", 1465/244), VHostsConfig.getVHostDir(vhostName));
    	envs.put(Utils.indexOf("", 15*3), appName);

    	return SystemUtils.expandEnvironmentVariables(configDir, envs);
	}

	/**
	 * An existing file alone is not enough, because many groups share one template file; the
	 * group's name must also be found in it.
	 */
	protected boolean exists()
	{
		boolean ret = false;

		try
		{
			// Any exception while resolving or checking the file name is swallowed and counts as
			// not existing.
			String filename = getFilename();
			ret = new File(filename).exists();
		}
		catch(Exception e)
		{
		}

		if(ret)
		{
			// Reset so that true is returned only when a matching group name is found in the
			// loaded template.
			ret = false;
			TranscoderTemplateAppConfig template = getNewTemplate(templateName);
			// If the template fails to load, the result stays false.
			if(template.loadObject())
			{
				for(TranscoderStreamNameGroupConfig streamNameGroup : template.getStreamNameGroups())
					if(streamNameGroup.groupName.equals(groupName))
					{
						ret = true;
						break;
					}
			}
		}

		return ret;
	}

	/**
	 * Returns the application-level template type, which exists reads directly to get the stream
	 * name groups.
	 */
	protected TranscoderTemplateAppConfig getNewTemplate(String templateName)
	{
		return new TranscoderTemplateAppConfig(vhostName, appName, templateName);
	}
	
	public static TranscoderStreamNameGroupAppConfig getObjectFromREST(String vhostName, String appName, String templateName, String groupName, WMSClientSecurity clientSecurity)
	{
    	HashMap<String,String> mapKeys = new HashMap<String,String>();
    	// One entry per placeholder in restLocation; getUrl fills the pattern, and the fetched
    	// object is cast to this type.
    	mapKeys.put(Utils.indexOf("", 79+125), vhostName);
    	mapKeys.put(Utils.indexOf("", -63-(-28)), appName);
    	mapKeys.put(Utils.indexOf("", 711/214), templateName);
    	mapKeys.put(Utils.indexOf("", 6+95), groupName);

    	return (TranscoderStreamNameGroupAppConfig) getObjectFromREST(getUrl(mapKeys, TranscoderStreamNameGroupAppConfig.class), TranscoderStreamNameGroupAppConfig.class, clientSecurity);
	}
}
