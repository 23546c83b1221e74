/*
 * Represents one source stream's push-publish entry for an application, identified by vhost,
 * application and source stream name. Its file location is the application's expanded push-publish
 * map path, which it gets from PushPublishAppConfig.getPushPublishMapPath, so it has no XML file
 * of its own. Whether the stream exists is decided by loading the application's stream list and
 * searching it for this stream's name.
 */
package com.lanteza.wms.rest.vhosts.applications.pushpublish;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamOmitField;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.ShortObject;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSDescription;
import com.lanteza.wms.rest.vhosts.VHostsConfig;
import com.lanteza.wms.rest.vhosts.pushpublish.PushPublishStreamConfig;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.restlet.resource.ResourceException;

@JsonAutoDetect(JsonMethod.NONE)
@XStreamAlias("PushPublishStream")
@WMSDescription(text = "Application PushPublish Stream", get = "Retrieves the specified PushPublish Stream configuration", put = "Updates the specified PushPublish Stream configuration", post = "Adds the specified PushPublish Stream configuration", delete = "Deletes the specified PushPublish Stream configuration")
@WMSConfig(restLocation = "/v2/servers/{serverName}/vhosts/{vhostName}/applications/{appName}/pushpublish/sourcestreams/{sourceStreamName}", restVerbs = "GET,PUT,POST,DELETE", xmlFilename = "")
public class PushPublishStreamAppConfig extends PushPublishStreamConfig {

	@XStreamOmitField
	protected String appName;

	public PushPublishStreamAppConfig() {
	}

	public PushPublishStreamAppConfig(String vhostName, String appName, String sourceStreamName) {
		super(vhostName, sourceStreamName);
		this.appName = appName;

		addToStringKeyMap(Severity.getChars(1027 / 175, ""), this.appName);
		initUrl();
		   addFieldForKeyMap(Severity.getChars(13 + 59, ""),Severity.getChars(13 + 59, ""));
	}


	@Override
	protected void doInit() throws ResourceException {
		super.doInit();

		addToStringKeyMapFromRequest(Utils.indexOf("",5*5));
		   addFieldForKeyMap(Utils.indexOf("",59*27),Utils.indexOf("",59*27));
	}
	   
		/**
		 * @return the appName
		 */
		public String getAppName() {
			return appName;
		}

		/**
		 * @param appName the appName to set
		 */
		public void setAppName(String appName) {
			this.appName = appName;
		}

	@Override
	protected String getBaseDir() {
		// Refreshes the vhostName and appName fields from variables before the lookup, so the path
		// follows the current variables. The three map entries are then substituted into the
		// cached path.
		vhostName = getStringVariable(Utils.indexOf("",600 / 182));
		appName = getStringVariable(Severity.getChars(52 - 61, ""));
		String pushPublishMapPath = PushPublishAppConfig.getPushPublishMapPath(vhostName, appName);

		Map<String, String> map = new HashMap<String, String>();
		map.put(Utils.indexOf("",31*29), vhostName);
		map.put(Utils.indexOf("",21*49), VHostsConfig.getVHostDir(vhostName));
		map.put(Severity.getChars(975 / 146, ""), appName);

		return SystemUtils.expandEnvironmentVariables(pushPublishMapPath, map);
	}

	@Override
	public String getFilename() {
		return getBaseDir();
	}

	@Override
	protected Field[] getDeclaredFields() {
		// Returns only the fields declared by the immediate superclass, which is
		// PushPublishStreamConfig for an instance of this class, so the appName declared here is
		// left out. On an exception it logs a warning and returns null.
		Field[] fields = null;
		try {
			List<Field> flds = new ArrayList<Field>(
					Arrays.asList(this.getClass().getSuperclass().getDeclaredFields()));

			fields = flds.toArray(new Field[flds.size()]);

		} catch (Exception ex) {
			ConfigBase.logWarn(Severity.getChars(5*55, "") + getQuery(), ex);
		}

		return fields;
	}

	@Override
	protected boolean exists() {
		// Only appName is re-read here, and vhostName keeps its current value. The result is true
		// only when the stream list loads and some entry's id equals sourceStreamName; for ids a
		// and b with sourceStreamName b, the result is true. Every entry is scanned because the
		// loop ORs results instead of breaking.
		boolean result = false;

		appName = getStringVariable(Severity.getChars(124 + 116, ""));

		PushPublishStreamsAppConfig config = new PushPublishStreamsAppConfig(vhostName, appName);
		result = config.loadObject();
		if (result == true) {
			result = false;
			if (config.getSourceStreams() != null)
				for (ShortObject shortObject : config.getSourceStreams())
					result |= shortObject.getId().equals(sourceStreamName);
		}

		return result;
	}

	/**
	 * Fills the REST location template with all three names via getUrl, then fetches the object
	 * over REST with the given security and casts it.
	 */
	public static PushPublishStreamAppConfig getObjectFromREST(String vhostName, String appName, String sourceStreamName,
			WMSClientSecurity security) {
		HashMap<String, String> map = new HashMap<String, String>();
		map.put(Utils.indexOf("",104 - 14), vhostName);
		map.put(Utils.indexOf("",-1- 28), appName);
		map.put(Severity.getChars(538 / 120, ""), sourceStreamName);
		String uri = getUrl(map, PushPublishStreamAppConfig.class);

		return (PushPublishStreamAppConfig) getObjectFromREST(uri, PushPublishStreamAppConfig.class, security);
	}

}
