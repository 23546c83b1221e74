/*
 * Serves the list of applications for a virtual host over REST GET and passes POST on to create a
 * new one. A static two-level cache maps vhost name to app name to loaded ApplicationConfig.
 * initApplicationInfoCache fills a vhost's entry once by loading every application folder. The
 * update and delete methods then keep single entries in step as parts of an application change.
 * loadObject rebuilds the response list from that cache in name order, wrapping each config in an
 * AppShortObject.
 */
package com.lanteza.wms.rest.vhosts.applications;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamImplicit;
import com.thoughtworks.xstream.annotations.XStreamOmitField;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSDescription;
import com.lanteza.wms.rest.vhosts.applications.drm.DRMConfig;
import com.lanteza.wms.rest.vhosts.applications.dvr.DVRConfig;
import com.lanteza.wms.rest.vhosts.applications.modules.ModulesConfig;
import com.lanteza.wms.rest.vhosts.applications.streamconfiguration.StreamConfigurationConfig;
import com.lanteza.wms.rest.vhosts.applications.transcoder.TranscoderAppConfig;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostSingleton;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.codehaus.jackson.annotate.JsonProperty;
import org.restlet.data.MediaType;
import org.restlet.representation.Representation;
import org.restlet.resource.ResourceException;

@JsonAutoDetect(JsonMethod.NONE)
@XStreamAlias("Applications")
@WMSDescription(text="Application Operations", 
				get="Retrieves the list of Applications for the specifed vhost", 
				post="Adds an Application to the list of Applications  for the specifed vhost")	
@WMSConfig(restLocation="/v2/servers/{serverName}/vhosts/{vhostName}/applications", restVerbs="GET,POST", xmlFilename = "")
public class ApplicationsConfig extends ConfigBase
{
	@XStreamOmitField
	protected String vhostName;
	
	/**
	 * Implicit items put repeated Application elements straight under the root with no wrapper
	 * element; under JsonAutoDetect NONE only annotated members like this one reach JSON.
	 */
	@JsonProperty("applications")		
	@XStreamImplicit(itemFieldName="Application")
	private List<AppShortObject> applications = new ArrayList();
	
	
	/**
	 * Static, so it is shared by every instance and request; the outer key is the vhost name and
	 * the inner key the app name, and entries stay until deleteAppplicationInfoCache removes them.
	 */
	@XStreamOmitField
	protected static HashMap<String,HashMap<String,ApplicationConfig>> applicationInfoCache=new HashMap<String,HashMap<String,ApplicationConfig>>();
	
	public ApplicationsConfig()
	{
	}

	public ApplicationsConfig(String vhostName)
	{
		this.vhostName=vhostName;
	}
	
	protected void doInit() throws ResourceException 
	{
		super.doInit();
		addToStringKeyMapFromRequest(Severity.getChars(5,""));
		// The vhost name is read only after the request variable has been added to the key map.
		vhostName=getStringVariable(Utils.indexOf("",4));
	}	
	
	public List<AppShortObject> getApplicationsList()
	{
		return applications;
	}
 
	public void setApplicationsList2(List<AppShortObject> applicationsList) 
	{
		this.applications = applicationsList;
	}
	
	public String getFilename()
	{
		// The list has no file of its own; loadObject builds it from the cache.
		return null;
	}
	
	public boolean loadObject()
	{
		boolean _result=true;
		
		// Falls back to the request variable when neither the constructor nor doInit set the vhost
		// name.
		if(this.vhostName==null) this.vhostName=this.getStringVariable(Utils.indexOf("",73));
		
		initApplicationInfoCache(this.vhostName);
		
		// Cleared first so that loading the same instance again does not duplicate entries.
		applications.clear();
		
		HashMap<String,ApplicationConfig> appsList=applicationInfoCache.get(vhostName);
		
		// A vhost that VHostSingleton does not return gets no cache entry and yields false; a
		// found vhost with no applications yields true and an empty list.
		if(appsList==null) return false;
		
		// sorted list of application names
        List appNames = new ArrayList(appsList.keySet());
        // HashMap keys have no order, so sorting gives a stable listing; for example, keys {vod,
        // live} come out as live, then vod.
        Collections.sort(appNames);

		for(String appName:(List<String>)appNames)
		{
			// No separator is added, so each app name is appended to restURI exactly as it stands.
			applications.add(new AppShortObject(appName, applicationInfoCache.get(vhostName).get(appName), restURI+""+appName));
		}
		
		return _result;
	}

	public Representation post(Representation entity) 
	{
		// A new ApplicationConfig does the creation; its status is copied to this response, and if
		// it recorded an exception, that exception's XML replaces the response entity.
		ApplicationConfig ac=new ApplicationConfig();
		
		Representation _result=ac.post(entity, getRequest());

		setStatus(ac.getStatus());
		
		if(((ConfigBase)ac).currentException!=null)
		{
			getResponse().setEntity(((ConfigBase)ac).currentException.getXML(),MediaType.APPLICATION_XML);
		}
		
		return _result;
	}
	
	public static ApplicationsConfig getObjectFromREST(String vhostName, WMSClientSecurity wmsClientSecurity)
	{
		// The URL is built from a fixed string and the vhost name.
		return (ApplicationsConfig)getObjectFromREST(getUrl(Severity.getChars(25,""), vhostName,ApplicationsConfig.class),ApplicationsConfig.class,wmsClientSecurity);
	}

	public static void initApplicationInfoCache(String vhostName)
	{
		try
		{
			IVHost vhost;
			
			// A vhost is scanned only when it has no entry yet; after that, changes reach the
			// cache only through the update and delete methods. If the class is missing, the
			// exception is caught below and the vhost stays uncached.
			if(!applicationInfoCache.containsKey(vhostName))
			{
				// load the class before looking up the vhost
				Class.forName(Utils.indexOf("",10));
				
				vhost=VHostSingleton.getInstance(vhostName);
				if(vhost!=null)
				{
					// The empty map goes in before the folders load because each successful load
					// is stored through updateAppplicationInfoCache, which needs the vhost key;
					// the nested init call there then finds the key and does not rescan.
					applicationInfoCache.put(vhostName, new HashMap<String,ApplicationConfig>());
	
					List applicationFolders = vhost.getApplicationFolderNames();
					Collections.sort(applicationFolders);
					
					String appFolderName=null;
	
					ApplicationConfig appConfig=null;
					
					for(String s:(List<String>)applicationFolders)
					{
						appFolderName=s;
						appConfig=new ApplicationConfig(vhostName, appFolderName);
						// A folder whose config fails to load is left out, so it never appears in
						// the listing.
						if(appConfig.loadObject())
						{
							updateAppplicationInfoCache(vhostName, appFolderName, appConfig);
						}
					}
				}
			}

		}
		catch (ClassNotFoundException e)
		{
		}

	}
	
	public static void updateAppplicationInfoCache(String vhostName, String appName,ApplicationConfig theConfig)
	{
		// Initializing first fills an uncached vhost before the insert, which adds or replaces the
		// app's entry; if the vhost cannot be found, nothing is stored.
		initApplicationInfoCache(vhostName);
		if(applicationInfoCache.containsKey(vhostName))
		{
			HashMap<String,ApplicationConfig> vhostsAC=applicationInfoCache.get(vhostName);
			vhostsAC.put(appName, theConfig);
		}
		
	}


	public static void updateAppplicationInfoCache(String vhostName, String appName,DRMConfig theConfig)
	{
		// Unlike the ApplicationConfig variant, this and the other part-specific variants only
		// patch an app that is already cached; an unknown app name is ignored.
		initApplicationInfoCache(vhostName);

		if(applicationInfoCache.containsKey(vhostName) && applicationInfoCache.get(vhostName).containsKey(appName))
		{
			HashMap<String,ApplicationConfig> vhostsAC=applicationInfoCache.get(vhostName);
			vhostsAC.get(appName).setDrmConfig(theConfig);
			
		}
		
	}

	public static void updateAppplicationInfoCache(String vhostName, String appName,DVRConfig theConfig)
	{
		initApplicationInfoCache(vhostName);
		
		if(applicationInfoCache.containsKey(vhostName) && applicationInfoCache.get(vhostName).containsKey(appName))
		{
			HashMap<String,ApplicationConfig> vhostsAC=applicationInfoCache.get(vhostName);
			vhostsAC.get(appName).setDvrConfig(theConfig);
		}
		
		
	}
	
	public static void updateAppplicationInfoCache(String vhostName, String appName,TranscoderAppConfig theConfig)
	{
		initApplicationInfoCache(vhostName);
		
		if(applicationInfoCache.containsKey(vhostName) && applicationInfoCache.get(vhostName).containsKey(appName))
		{
			HashMap<String,ApplicationConfig> vhostsAC=applicationInfoCache.get(vhostName);
			vhostsAC.get(appName).setTranscoderConfig(theConfig);
		}
	}

	public static void updateAppplicationInfoCache(String vhostName, String appName,ModulesConfig theConfig)
	{
		initApplicationInfoCache(vhostName);
		
		if(applicationInfoCache.containsKey(vhostName) && applicationInfoCache.get(vhostName).containsKey(appName))
		{
			HashMap<String,ApplicationConfig> vhostsAC=applicationInfoCache.get(vhostName);
			// Replaces the modules on the cached config, so AppShortObject's DRM flag follows on
			// the next listing.
			vhostsAC.get(appName).setModules(theConfig);
		}
	}

	public static void updateAppplicationInfoCache(String vhostName, String appName,StreamConfigurationConfig theConfig)
	{
		initApplicationInfoCache(vhostName);

		if(applicationInfoCache.containsKey(vhostName) && applicationInfoCache.get(vhostName).containsKey(appName))
		{
			HashMap<String,ApplicationConfig> vhostsAC=applicationInfoCache.get(vhostName);
			vhostsAC.get(appName).setStreamConfig(theConfig);
		}
	}

	public static void deleteAppplicationInfoCache(String vhostName, String appName)
	{
		// Initializes first so the removal applies to a filled cache; removing a name that is not
		// there changes nothing.
		initApplicationInfoCache(vhostName);
		if(applicationInfoCache.containsKey(vhostName))
		{
			HashMap<String,ApplicationConfig> vhostsAC=applicationInfoCache.get(vhostName);
			vhostsAC.remove(appName);
		}
		
	}
}
