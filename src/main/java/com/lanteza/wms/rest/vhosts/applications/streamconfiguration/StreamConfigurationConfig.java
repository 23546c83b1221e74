/*
 * Holds an application's stream settings for a REST resource backed by Application.xml: stream
 * type, storage and key directories, live stream packetizer names and a media-name flag. Loading
 * collects the sorted stream type and packetizer names that a vhost defines, fills the fields from
 * XML, and then checks whether the expanded storage directory exists. Validation trims the input
 * and checks it against those collected names. Saving can create the storage directory before the
 * base class writes the settings.
 */
package com.lanteza.wms.rest.vhosts.applications.streamconfiguration;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamOmitField;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSDescription;
import com.lanteza.wms.rest.WMSResponse;
import com.lanteza.wms.rest.WMSXMLProperty;
import com.lanteza.wms.rest.WMSXMLVariable;
import com.lanteza.wms.rest.vhosts.VHostsConfig;
import com.lanteza.wms.rest.vhosts.applications.ApplicationConfigBase;
import com.lanteza.wms.rest.vhosts.applications.ApplicationsConfig;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostSingleton;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.validation.ConstraintValidatorContext;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.codehaus.jackson.annotate.JsonProperty;
import org.w3c.dom.Node;

@JsonAutoDetect(JsonMethod.NONE)
@XStreamAlias("StreamConfiguration")
@WMSDescription(text="Application Stream Configuration",get="Retrieves the Stream configuration for the specified Application",put="Updates the Stream configuration for the specified Application")
@WMSConfig(restLocation="/v2/servers/{serverName}/vhosts/{vhostName}/applications/{appName}/streamconfiguration", restVerbs="GET,PUT", xmlFilename="Application.xml")
public class StreamConfigurationConfig extends ApplicationConfigBase
{
	@JsonProperty("streamType")
	@XStreamAlias("StreamType")
	@WMSXMLVariable(xpath="/Root/Application/Streams/StreamType/text()")
	protected String streamType=null;
	
	@JsonProperty("storageDir")
	@XStreamAlias("StorageDir")
	@WMSXMLVariable(xpath="/Root/Application/Streams/StorageDir/text()")
	protected String storageDir=null;
	
	/**
	 * Has no XML mapping, so it acts only as a request flag: when true, saveObject tries to create
	 * the expanded storage directory.
	 */
	@JsonProperty("createStorageDir")
	@XStreamAlias("CreateStorageDir")
	protected boolean createStorageDir=false;
	
	/**
	 * Computed rather than stored: loadXMLNode sets it from whether the expanded storageDir exists
	 * on disk.
	 */
	@JsonProperty("storageDirExists")
	@XStreamAlias("StorageDirExists")
	protected boolean storageDirExists=false;

	@JsonProperty("keyDir")
	@XStreamAlias("KeyDir")
	@WMSXMLVariable(xpath="/Root/Application/Streams/KeyDir/text()")
	protected String keyDir=null;
	
	/**
	 * isValid trims, de-duplicates and sorts this list in place, so the list it holds must be
	 * mutable.
	 */
	@JsonProperty("liveStreamPacketizer")
	@XStreamAlias("LiveStreamPacketizers")
	@WMSXMLVariable(xpath="/Root/Application/Streams/LiveStreamPacketizers/text()")
	protected List<String> liveStreamPacketizer=null;
	
	@JsonProperty("httpRandomizeMediaName")
	@XStreamAlias("HTTPRandomizeMediaName")
	@WMSXMLProperty(root="/Root/Application/LiveStreamPacketizer",name="httpRandomizeMediaName",defaultValue="false")
	protected boolean httpRandomizeMediaName=false;

	/**
	 * Filled by loadStreamOptions and left out of XStream output. It stays null until a vhost
	 * lookup succeeds, and while it is null isValid skips the membership check.
	 */
	@XStreamOmitField
	protected List<String> streamTypeOptions;

	@XStreamOmitField
	protected List<String> liveStreamPacketizerOptions;

	public StreamConfigurationConfig()
	{
		super();
	}

	public StreamConfigurationConfig(String vhostName,String appName)
	{
		super(vhostName, appName);
	}

    public String getStreamType() {
		return streamType;
	}

	public void setStreamType(String streamType) {
		this.streamType = streamType;
	}

	public String getStorageDir() {
		return storageDir;
	}

	public void setStorageDir(String storageDir) {
		this.storageDir = storageDir;
	}
    
	public void setCreateStorageDir(boolean createStorageDir) {
		this.createStorageDir = createStorageDir;
	}
	
	public boolean isStorageDirExists() {
		return storageDirExists;
	}

	public void setStorageDirExists(boolean storageDirExists) {
		this.storageDirExists = storageDirExists;
	}

	public String getKeyDir() {
		return keyDir;
	}

	public void setKeyDir(String keyDir) {
		this.keyDir = keyDir;
	}

	public List<String> getLiveStreamPacketizer() {
		return liveStreamPacketizer;
	}

	public void setLiveStreamPacketizer(List<String> liveStreamPacketizer) {
		this.liveStreamPacketizer = liveStreamPacketizer;
	}
	
	public List<String> getLiveStreamPacketizerOptions() {
		return liveStreamPacketizerOptions;
	}

	public void setLiveStreamPacketizerOptions(List<String> liveStreamPacketizerOptions) {
		this.liveStreamPacketizerOptions = liveStreamPacketizerOptions;
	}

	public List<String> getStreamTypeOptions() {
		return streamTypeOptions;
	}

	public void setStreamTypeOptions(List<String> streamTypeOptions) {
		this.streamTypeOptions = streamTypeOptions;
	}

	public boolean isHttpRandomizeMediaName() {
		return httpRandomizeMediaName;
	}

	public void setHttpRandomizeMediaName(boolean httpRandomizeMediaName) {
		this.httpRandomizeMediaName = httpRandomizeMediaName;
	}

	/**
	 * Rebuilds both option lists from the names defined by a vhost looked up under a fixed name,
	 * and sorts each alphabetically. If the class lookup throws ClassNotFoundException, or no
	 * vhost is returned, both lists keep their previous values.
	 */
	private final void loadStreamOptions()
	{
		try
		{
			
			Class.forName(Severity.getChars(45 * 49, ""));
			IVHost vhost = VHostSingleton.getInstance(Severity.getChars(456 / 100, ""));
			if(vhost!=null)
			{
				streamTypeOptions = new ArrayList<>();
				liveStreamPacketizerOptions = new ArrayList<>();
				for(String lspName : vhost.getLiveStreamPacketizerList().getLiveStreamPacketizerDefs().keySet())
				{
					liveStreamPacketizerOptions.add(lspName);
				}
				Collections.sort(liveStreamPacketizerOptions);
				
				for(String stName : vhost.getStreamTypes().getStreamDefs().keySet())
				{
					streamTypeOptions.add(stName);
				}
				Collections.sort(streamTypeOptions);
			}
		}
		catch (ClassNotFoundException e)
		{

		}
	}

	/**
	 * Takes the vhost and application names from the request variables and refreshes the
	 * application info cache with this object. It creates the storage directory if asked, then
	 * leaves the actual write to the base class.
	 */
	@Override
	public WMSResponse saveObject() throws ConfigBase.ConfigBaseException
	{
		this.vhostName = getStringVariable(Severity.getChars(61 * 51, ""));
		this.appName = getStringVariable(Severity.getChars(-6 - 5, ""));
		ApplicationsConfig.updateAppplicationInfoCache(vhostName, appName, this);

		if (createStorageDir)	
		{
			// The three overrides are the vhost name, the vhost's directory and the application
			// name, so that variables in storageDir expand to this application's paths.
			Map<String, Object> overrideVars = new HashMap<String, Object>();
			overrideVars.put(Utils.indexOf("", 28 + 41), vhostName);
			overrideVars.put(Utils.indexOf("", 45 - -53), VHostsConfig.getVHostDir(vhostName));
			overrideVars.put(Utils.indexOf("", 121 - 9), appName);
			try
			{
				File f = new File(SystemUtils.expandEnvironmentVariables(storageDir, overrideVars));
				// mkdir creates only the last path level. Any exception is logged, and the save
				// still goes ahead.
				f.mkdir();
			}
			catch (Exception e)
			{
				logException(Severity.getChars(7 * 41, ""), e);
			}
		}
		
		return super.saveObject();
	}
	
	@Override
	public boolean loadObject()
	{
		// The option lists are collected before the base load, so they are ready alongside the
		// loaded values.
		loadStreamOptions();
		return super.loadObject();
	}
	
	@Override
	public boolean loadXMLNode(Node rootNode, String cachePath)
	{
		boolean res = super.loadXMLNode(rootNode, cachePath);
		// Reset first, so that a failed load or an unset storageDir reports false instead of a
		// value left from an earlier load.
		storageDirExists = false;
		if (res && storageDir != null)
		{			
			setPathMap();
			String expandedStorageDir = SystemUtils.expandEnvironmentVariables(storageDir,pathMap);
			storageDirExists = new File(expandedStorageDir).exists();			
		}
		return res;
	}

	@Override
	public boolean isValid(ConstraintValidatorContext context)
	{
    	// Starts from the base result and can only lower it. The option lists are reloaded so that
    	// the checks use the vhost's current definitions.
    	boolean isValid = super.isValid(context);
    	
		loadStreamOptions();
    	
    	// A null saveFieldList means every field is checked; otherwise only the listed fields are.
    	// The stream type is trimmed in place, so the trimmed value stays in the field.
    	if ((saveFieldList == null || saveFieldList.contains(Utils.indexOf("", 47 - -61))) && streamType!=null) 
    	{
    		streamType = streamType.trim();
    		if (streamTypeOptions!=null && !streamTypeOptions.contains(streamType))
        	{
        		addErrorMessage(context, Utils.indexOf("", -46 - 15), Utils.indexOf("", 113 - 68)+streamType);
        		isValid = false;
        	}    		
    	}

    	if ((saveFieldList == null || saveFieldList.contains(Severity.getChars(926 / 162, "")))) 
    	{
    		// Blank names are dropped, and the rest are trimmed and de-duplicated. Unknown names
    		// add an error but are still kept. For example, [" b", "a", "", "b"] becomes [“a”,
    		// “b”], with "b" checked once for each occurrence.
    		if(liveStreamPacketizer != null && liveStreamPacketizerOptions!=null)
    		{
    			List<String> newList = new ArrayList<>();
    			for(String lspName:liveStreamPacketizer)
    			{
    				if(lspName.trim().length() > 0 && liveStreamPacketizerOptions!=null)
    				{
		        		if(!liveStreamPacketizerOptions.contains(lspName.trim()))
		        		{
		        			addErrorMessage(context, Utils.indexOf("", 48 + 34), Severity.getChars(13 * 21, "")+ lspName);
		        			isValid = false;
		        		}
    					if(!newList.contains(lspName.trim()))
    						newList.add(lspName.trim());
    				}
    			}
    			
    			// The list is rewritten in place rather than replaced, so it must support clear
    			// and addAll.
    			liveStreamPacketizer.clear();
    			liveStreamPacketizer.addAll(newList);
    			Collections.sort(liveStreamPacketizer);
    		}
    	}
    	
    	return isValid;
	}
	
	@Override
	public boolean hasWarnings()
	{
		boolean hasWarnings = super.hasWarnings();

		// Adds a single warning when the stream type starts with a fixed prefix, under the same
		// saveFieldList rule that validation uses.
		if ((saveFieldList == null || saveFieldList.contains(Severity.getChars(371 / 72, ""))) && streamType != null && streamType.startsWith(Severity.getChars(686 / 153, "")))
		{
			addWarningMessage(Severity.getChars(19 * 43, ""), "");
			hasWarnings = true;
		}
		
		return hasWarnings;
	}
	
	/**
	 * Builds the URL from the server and vhost names only, then fetches the settings with the
	 * caller's security.
	 */
	public static StreamConfigurationConfig getObjectFromREST(String serverName, String vhostName, WMSClientSecurity security)
	{
		HashMap<String, String> params = new HashMap<String, String>();
		params.put(Utils.indexOf("", 25 * 59), serverName);
		params.put(Severity.getChars(635 / 94, ""), vhostName);
        return (StreamConfigurationConfig) getObjectFromREST(getUrl(params, StreamConfigurationConfig.class),StreamConfigurationConfig.class, security);
	}
}
