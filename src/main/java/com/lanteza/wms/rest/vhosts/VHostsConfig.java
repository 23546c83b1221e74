/*
 * Lists the server's virtual hosts and keeps a static map from each vhost name to its
 * configuration directory, read from VHosts.xml with environment variables expanded. loadVHostDirs
 * builds the map lazily by loading a second VHostsConfig and reading its VHost entries through
 * VHostInVHosts. getVHostDir answers lookups from the map and rebuilds it on a miss. loadObject
 * walks the map, loads a VHostConfig for each name as the requesting user, and adds a short entry
 * for each one that loads.
 */
package com.lanteza.wms.rest.vhosts;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamImplicit;
import com.thoughtworks.xstream.annotations.XStreamOmitField;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSDescription;
import com.lanteza.wms.rest.WMSXMLList;
import com.lanteza.wms.rest.WMSXMLVariable;
import com.lanteza.wms.rest.vhosts.applications.ApplicationsConfig;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.codehaus.jackson.annotate.JsonProperty;

@JsonAutoDetect(value = JsonMethod.NONE)
@WMSDescription(text = "VHost Operations", get = "Retrieves the list of VHosts")
@WMSConfig(restLocation = "/v2/servers/{serverName}/vhosts", restVerbs = "GET", xmlFilename = "VHosts.xml")
@XStreamAlias("VHosts")
public class VHostsConfig extends ConfigBase 
{
	@JsonProperty("vhosts")
	@XStreamImplicit(itemFieldName = "Vhost")
	private List<VHostShortObject> vhostShortObjects=new ArrayList<VHostShortObject>();
	
	@XStreamOmitField
	@WMSXMLList(xpath="/Root/VHosts", keyxpath="/VHost/Name", keyName="vhostName")
	protected List<VHostInVHosts> vHostInVHosts;

	@XStreamOmitField
	private static HashMap<String, String> vHostDirs=null;

	public VHostsConfig()
	{
	}
	
	public List<VHostShortObject> getVhosts2() {
		return vhostShortObjects;
	}

	public void setVhosts2(List<VHostShortObject> vhostShortObjects) {
		this.vhostShortObjects=vhostShortObjects;
	}

	public boolean loadObject()
	{
		super.loadObject();
		boolean success=true;
		// Cleared first, so calling loadObject again replaces the list rather than appending to
		// it.
		vhostShortObjects.clear();
	
		// makes sure that the vhostDir is loaded
		if (vHostDirs==null)
			loadVHostDirs();
			
		// A vhost whose VHostConfig fails to load is skipped, and the return value does not
		// reflect that.
		for(String vhostName : vHostDirs.keySet())
		{
			// load each vhost as the requesting user
			VHostConfig vhost=new VHostConfig(vhostName);
			vhost.setUser(restletUser);
			
			if (vhost.loadObject())
				vhostShortObjects.add(new VHostShortObject(vhostName, vhost.getTestPlayerIPAddress(), vhost.getTestPlayerPort(), vhost.getTestPlayerSSLEnable(), restURI + "" + vhostName));
		}

		return success;
	}
	
	private static void loadVHostDirs()
	{
		// The map is assigned before the nested loadObject call, so that call sees a non-null map
		// and skips loadVHostDirs instead of recursing; it then iterates the still-empty map.
		vHostDirs=new HashMap<String, String>();

		VHostsConfig vhosts=new VHostsConfig();
		vhosts.loadObject();
		
		if (vhosts.vHostInVHosts!=null)
		{
			for(VHostInVHosts vhost: vhosts.vHostInVHosts)
			{
				String configDir=SystemUtils.expandEnvironmentVariables(vhost.configDir);
				vHostDirs.put(vhost.name, configDir);
			}
		}
	}

	public static String getVHostDir(String vhostName)
	{
		// A name that is not in the map triggers a full rebuild, so entries added to VHosts.xml
		// since the last load are found; if the name is still absent, null is returned.
		if (vHostDirs==null || !vHostDirs.containsKey(vhostName))
			loadVHostDirs();
		
		String vhostDir=null;
		if (vHostDirs.containsKey(vhostName))
			vhostDir=vHostDirs.get(vhostName);
		
		return vhostDir;
	}
	
	@JsonAutoDetect(value = JsonMethod.NONE)
	@WMSConfig(restLocation = "", restVerbs = "", xmlFilename = "VHosts.xml")
	public static class VHostInVHosts extends ConfigBase
	{
		@JsonProperty("name")
		@XStreamAlias("Name")
		@WMSXMLVariable(xpath="/Root/VHosts/VHost[Name='{vhostName}']/Name/text()")
		public String name;
		
		@JsonProperty("configDir")
		@XStreamAlias("ConfigDir")
		@WMSXMLVariable(xpath="/Root/VHosts/VHost[Name='{vhostName}']/ConfigDir/text()")
	    public String configDir;

		@JsonProperty("connectionLimit")
		@XStreamAlias("ConnectionLimit")
		@WMSXMLVariable(xpath="/Root/VHosts/VHost[Name='{vhostName}']/ConnectionLimit/text()")
	    public int connectionLimit;
	    
		public VHostInVHosts()
		{
			
		}
		
		public VHostInVHosts(String vhostName)
		{
			addToStringKeyMap(Utils.indexOf("", 17 - -47), vhostName);
		}
	}

	public static VHostsConfig getObjectFromREST(WMSClientSecurity security)
	{
		return (VHostsConfig)getObjectFromREST(getUrl(VHostsConfig.class),VHostsConfig.class,security);
	}

	// for internal caching calls
	public static void initApplicationInfoCache()
	{
		VHostsConfig restObject=new VHostsConfig();
		// Loading here makes sure vHostDirs is filled before the loop reads it.
		restObject.loadObject();
		
		for(String vhostName : vHostDirs.keySet())
		{
			ApplicationsConfig.initApplicationInfoCache(vhostName);
		}
	}

}
