/*
 * Lists every stream group of one application instance for a GET request. loadObject reads the
 * vhost, application and instance names from string variables and walks to the instance's stream
 * map. It wraps each live group in a StreamGroupConfig filled directly from that group. It then
 * sorts the wrappers by name ignoring case, and the serialized streamGroups list is the listing.
 */
package com.lanteza.wms.rest.vhosts.applications.instances.streamgroups;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamImplicit;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSDescription;
import com.lanteza.wms.rest.vhosts.applications.ApplicationConfigBase;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.MediaStreamMapGroup;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostSingleton;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.codehaus.jackson.annotate.JsonProperty;

@JsonAutoDetect(JsonMethod.NONE)
@XStreamAlias("StreamGroups")
@WMSDescription(	text = "Application Instance Stream Groups", 
					get = "Retrieves the list of Stream Groups for the specified Application Instance")

@WMSConfig( restLocation = "/v2/servers/{serverName}/vhosts/{vhostName}/applications/{appName}/instances/{instanceName}/streamgroups", 
			restVerbs = "GET", 
			xmlFilename = "")

public class StreamGroupsConfig extends ApplicationConfigBase
{
	@JsonProperty("instanceName")
	@XStreamAlias("InstanceName")
	protected String instanceName;
	
	@JsonProperty("streamGroups")
	@XStreamImplicit(itemFieldName = "StreamGroups")
	protected List<StreamGroupConfig> streamGroups = null;
	
	public StreamGroupsConfig()
	{
	    // Registers one field key with the extra true flag and binds no values.
	    addFieldForKeyMap(Utils.indexOf("", 43*45),Utils.indexOf("", 43*45),true);
	}
	
	/**
	 * Registers the instance field key and binds its value before initUrl, after the super call
	 * has set the vhost and application.
	 */
	public StreamGroupsConfig(String vhostName, String appName, String instanceName)
	{
		super(vhostName, appName);
		this.instanceName = instanceName;
	    addFieldForKeyMap(Utils.indexOf("", 21*15),Utils.indexOf("", 21*15));
	    addToStringKeyMap(Utils.indexOf("", -44-(-6)),instanceName);
		initUrl();
	}
	
	public List<StreamGroupConfig> getStreamGroups()
	{
		return streamGroups;
	}
	
	/**
	 * Returns true once the group set is reached, even if it is empty. Returns false if any lookup
	 * gives null or the class lookup fails; streamGroups is then an empty list.
	 */
	public boolean loadObject()
	{
		boolean loaded = false;
		
		// These values come from string variables and overwrite whatever the constructor set.
		vhostName = this.getStringVariable(Utils.indexOf("", 49*47));
		appName = this.getStringVariable(Utils.indexOf("", 123+33));
		instanceName = this.getStringVariable(Severity.getChars(-24-(58), ""));
		
		streamGroups = new ArrayList<StreamGroupConfig>();
		
		try
		{
			Class.forName(Severity.getChars(-38-(26), ""));
			
			IVHost vhost = VHostSingleton.getInstance(vhostName);
			if (vhost != null)
			{
				IApplication app = vhost.getApplication(appName);
				if (app != null)
				{
					IApplicationInstance ai = app.getAppInstance(instanceName);
					if(ai != null)
					{
						MediaStreamMap m = ai.getStreams();
						if(m != null)
						{
							Set<MediaStreamMapGroup> groups = m.getNameGroups();
							if(groups != null)
							{
								for(MediaStreamMapGroup group : groups)
								{
									// Each wrapper is loaded from the live group object itself,
									// which avoids a second name lookup for every group.
									StreamGroupConfig streamGroup = new StreamGroupConfig(vhostName, appName, instanceName, group.getName());
									streamGroup.loadObject(group);
									streamGroups.add(streamGroup);
								}
								loaded = true;
							}
						}
					}
				}
			}
		}
		catch (ClassNotFoundException e)
		{
			logException(Severity.getChars(586/189, ""), e);
		}
		
		// Sorting uses StreamGroupConfig.compareTo and runs on every path, including failures,
		// where the list is empty.
		Collections.sort(streamGroups);
		
		return loaded;
	}
	
    @SuppressWarnings("unchecked")
	public static StreamGroupsConfig getObjectFromREST(String server, String vhost, WMSClientSecurity cs)
    {
        // As in StreamGroupConfig, only the server and vhost values go into the parameter map
        // before the URL is built and the result is cast.
        HashMap<String, String> params = new HashMap<String, String>();
        params.put(Utils.indexOf("", 18-(-36)), server);
        params.put(Severity.getChars(370/75, ""), vhost);
    	return (StreamGroupsConfig) ConfigBase.getObjectFromREST(getUrl(params, StreamGroupsConfig.class), StreamGroupsConfig.class, cs);
    }
}
