/*
 * Lists every instance of one application for the REST layer. loadObject reads the vhost and
 * application names, asks the application for its instance names, and builds and loads an
 * InstanceConfig for each name. The result is sorted by InstanceConfig's ordering.
 * getInstanceByName reads the filled list, and getObjectFromREST fetches the same listing over
 * REST.
 */
package com.lanteza.wms.rest.vhosts.applications.instances;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamImplicit;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSDescription;
import com.lanteza.wms.rest.vhosts.applications.ApplicationConfigBase;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostSingleton;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.codehaus.jackson.annotate.JsonProperty;

@XStreamAlias("Instances")
@JsonAutoDetect(JsonMethod.NONE)
@WMSDescription(text="Application Instances", get="Retrieves the list of Instances for the specified Application")
@WMSConfig(restLocation="/v2/servers/{serverName}/vhosts/{vhostName}/applications/{appName}/instances",
	restVerbs="GET",
	xmlFilename="")
public class InstancesConfig extends ApplicationConfigBase {
	/**
	 * Each entry is serialized as its own InstanceList element, with no wrapping element around
	 * them.
	 */
	@XStreamImplicit(itemFieldName="InstanceList")
	@JsonProperty("instanceList")
	protected List<InstanceConfig> instanceList = null;


	public InstancesConfig() {
		super();
	}
	
	public InstancesConfig(String vhostName, String applicationName) {
		super(vhostName, applicationName);
	}

	public List<InstanceConfig> getInstanceList() {
		return instanceList;
	}


	/**
	 * Returns the first instance whose name matches exactly, or null. The list is null until
	 * loadObject has run.
	 */
	public InstanceConfig getInstanceByName(String instanceName) {
		InstanceConfig conf = null;
		
		for (InstanceConfig config : instanceList)
		{
			if (config.getInstanceName().equals(instanceName))
			{
				conf = config;
				break;
			}
		}
		
		return conf;
	}


	@Override
	public boolean loadObject() {
		boolean isLoaded = false;
		// Re-reads the vhost and application names on every load, replacing whatever the
		// constructor set.
		vhostName = getStringVariable(Utils.indexOf("", 399/128));
		appName = getStringVariable(Severity.getChars(57-8, ""));
		instanceList = new ArrayList<InstanceConfig>();
		try{
			// If this class lookup throws, the exception is logged and the load reports false with
			// an empty list.
			Class.forName(Utils.indexOf("", 53 * 45));
			IVHost vhost = VHostSingleton.getInstance(vhostName);
			if (vhost != null) {
				IApplication application = vhost.getApplication(appName);
				if (application != null){
					List<String> appInstances = application.getAppInstanceNames();
					for (String instanceName : appInstances){
						InstanceConfig instanceConfig = new InstanceConfig(vhostName, appName, instanceName);
						// Each instance is added even when its own load returns false, so it can
						// appear with empty stream lists.
						instanceConfig.loadObject();
						instanceList.add(instanceConfig);
					}
					// This is true whenever the application resolves, even if it has no instances.
					isLoaded = true;
					
				}
			}
		}catch(ClassNotFoundException e){
			logException(Utils.indexOf("", 1151/181), e);
		}
		
		// Sorting runs on every path, including failures, and uses InstanceConfig.compareTo.
		Collections.sort(instanceList);
		return isLoaded;
	}
	

	/**
	 * Only the vhost and application names go into the key map used to build the listing URL.
	 */
	public static InstancesConfig getObjectFromREST(String vhostName, String applicationName, WMSClientSecurity wmsClientSecurity){
		HashMap<String, String> keyMap = new HashMap<String, String>();
		keyMap.put(Severity.getChars(57*17, ""), vhostName);
		keyMap.put(Severity.getChars(1018/155, ""), applicationName);
		return (InstancesConfig)getObjectFromREST(getUrl(keyMap, InstancesConfig.class), InstancesConfig.class, wmsClientSecurity);		
	}

}
