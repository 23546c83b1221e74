/*
 * Exposes one streaming application's settings as a REST resource and drives that application's
 * lifecycle on the running vhost. Field annotations bind each setting to an XPath or to a named
 * property under a root path. The XML and JSON forms come from XStream aliases and Jackson
 * properties. loadObject first gathers the selectable HTTP streamers from the live vhost, and
 * isValid checks and normalizes httpStreamers against that list only if the list was filled, so
 * loading must come before validation for the check to apply. The create, save, copy and delete
 * paths work on the application folder on disk and update or drop the entry in
 * ApplicationsConfig's info cache.
 */
package com.lanteza.wms.rest.vhosts.applications;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamOmitField;
import com.lanteza.util.ZipUtils;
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
import com.lanteza.wms.rest.vhosts.applications.drm.DRMConfig;
import com.lanteza.wms.rest.vhosts.applications.dvr.DVRConfig;
import com.lanteza.wms.rest.vhosts.applications.modules.ModulesConfig;
import com.lanteza.wms.rest.vhosts.applications.security.SecurityConfig;
import com.lanteza.wms.rest.vhosts.applications.streamconfiguration.StreamConfigurationConfig;
import com.lanteza.wms.rest.vhosts.applications.transcoder.TranscoderAppConfig;
import com.lanteza.wms.stats.IStatsManager;
import com.lanteza.wms.stats.StatsManager;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostSingleton;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

import javax.validation.ConstraintValidatorContext;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.codehaus.jackson.annotate.JsonProperty;
import org.joda.time.DateTime;

/**
 * Provides access to application configuration information.
 *
 */
@JsonAutoDetect(JsonMethod.NONE)
@XStreamAlias("Application")
@WMSDescription(
		text="Application",
		get="Retrieves the specified Application configuration",
		put="Updates the specified Application configuration",
		post="Adds the specified Application configuration",
		delete="Deletes the specified Application configuration"
)
@WMSConfig(
		restLocation = "/v2/servers/{serverName}/vhosts/{vhostName}/applications/{appName}",
		restVerbs = "GET,POST,PUT,DELETE",
		xmlFilename = "Application.xml"
)
public class ApplicationConfig extends ApplicationConfigBase
{
	/**
	 * Application name. The two-argument constructor seeds it from appName, copyAction overwrites
	 * it for the clone, and isValid rejects it when it is null or blank and is among the fields
	 * being saved.
	 */
	@JsonProperty("name")
	@XStreamAlias("Name")
	@WMSXMLVariable(xpath="/Root/Application/Name/text()")
	protected String name;

	@JsonProperty("appType")
	@XStreamAlias("AppType")
	@WMSXMLVariable(xpath="/Root/Application/AppType/text()")
	protected String appType;
	
	@JsonProperty("description")
	@XStreamAlias("Description")
	@WMSXMLVariable(xpath="/Root/Application/Description/text()")
	protected String description;
	
	@JsonProperty("applicationTimeout")
	@XStreamAlias("ApplicationTimeout")
	@WMSXMLVariable(xpath="/Root/Application/ApplicationTimeout/text()")
	protected int applicationTimeout;
	
	@JsonProperty("pingTimeout")
	@XStreamAlias("PingTimeout")
	@WMSXMLVariable(xpath="/Root/Application/PingTimeout/text()")
	protected int pingTimeout;
	
	@JsonProperty("repeaterOriginURL")
	@XStreamAlias("RepeaterOriginURL")
	@WMSXMLVariable(xpath="/Root/Application/Repeater/OriginURL/text()")
	protected String repeaterOriginURL;
	
	@JsonProperty("repeaterQueryString")
	@XStreamAlias("RepeaterQueryString")
	@WMSXMLVariable(xpath="/Root/Application/Repeater/QueryString/text()")
	protected String repeaterQueryString;
	
	@JsonProperty("clientStreamReadAccess")
	@XStreamAlias("ClientStreamReadAccess")
	@WMSXMLVariable(xpath="/Root/Application/Client/Access/StreamReadAccess/text()")
	protected String clientStreamReadAccess;
	
	@JsonProperty("clientStreamWriteAccess")
	@XStreamAlias("ClientStreamWriteAccess")
	@WMSXMLVariable(xpath="/Root/Application/Client/Access/StreamWriteAccess/text()")
	protected String clientStreamWriteAccess;
	
	@JsonProperty("avSyncMethod")
	@XStreamAlias("AVSyncMethod")
	@WMSXMLVariable(xpath="/Root/Application/RTP/AVSyncMethod/text()")
	protected String avSyncMethod;
	
	/**
	 * Requested HTTP streamer names. isValid trims them, drops blanks and duplicates, sorts them,
	 * and reports any not found in httpStreamersOptions.
	 */
	@JsonProperty("httpStreamers")
	@XStreamAlias("HTTPStreamers")
	@WMSXMLVariable(xpath="/Root/Application/HTTPStreamers/text()")
	protected List<String> httpStreamers;
	
	@JsonProperty("mediaCacheSourceList")
	@XStreamAlias("MediaCacheSourceList")
	@WMSXMLVariable(xpath="/Root/Application/MediaCache/MediaCacheSourceList/text()")
	protected List<String> mediaCacheSourceList;
	
	/**
	 * Unlike the WMSXMLVariable fields, these WMSXMLProperty fields are bound to a named property
	 * under a root path, and each carries its own default value.
	 */
	@JsonProperty("mediaReaderRandomAccessReaderClass")
	@XStreamAlias("MediaReaderRandomAccessReaderClass")
	@WMSXMLProperty(root = "/Root/Application/MediaReader", name = "randomAccessReaderClass", defaultValue = "")
	protected String mediaReaderRandomAccessReaderClass;
	
	@JsonProperty("httpOptimizeFileReads")
	@XStreamAlias("HTTPOptimizeFileReads")
	@WMSXMLProperty(root = "/Root/Application/HTTPStreamer", name = "httpOptimizeFileReads", defaultValue = "false")
	protected boolean httpOptimizeFileReads;
	
	@JsonProperty("mediaReaderBufferSeekIO")
	@XStreamAlias("MediaReaderBufferSeekIO")
	@WMSXMLProperty(root = "/Root/Application/MediaReader", name = "bufferSeekIO", defaultValue = "false")
	protected boolean mediaReaderBufferSeekIO;
	
	@JsonProperty("captionLiveIngestType")
	@XStreamAlias("CaptionLiveIngestType")
	@WMSXMLProperty(root = "/Root/Application/TimedText", name = "captionLiveIngestType", defaultValue = "")
	protected String captionLiveIngestType;
	
	@JsonProperty("vodTimedTextProviders")
	@XStreamAlias("VODTimedTextProviders")
	@WMSXMLVariable(xpath="/Root/Application/TimedText/VODTimedTextProviders/text()")
	protected List<String> vodTimedTextProviders;
	
	/**
	 * Allow-list of streamer names found on the live vhost. It has no JsonProperty while
	 * auto-detection is NONE, and XStream omits it, so it appears in neither serialized form.
	 * Within this class it is filled by loadHttpStreamerOptions and read by isValid.
	 */
	@XStreamOmitField
	protected List<String> httpStreamersOptions;
	
	/**
	 * The XML element name is taken from this alias exactly as written, so changing the alias
	 * changes the serialized form.
	 */
	@JsonProperty("securityConfig")
	@XStreamAlias("SecuirtyConfig")
	protected SecurityConfig securityConfig;

	@JsonProperty("streamConfig")
	@XStreamAlias("StreamConfig")
	protected StreamConfigurationConfig streamConfig;

	@JsonProperty("dvrConfig")
	@XStreamAlias("DVRConfig")
	protected DVRConfig dvrConfig;

	@JsonProperty("drmConfig")
	@XStreamAlias("DRMConfig")
	protected DRMConfig drmConfig;
	
	@JsonProperty("transcoderConfig")
	@XStreamAlias("TranscoderConfig")
	protected TranscoderAppConfig transcoderConfig;

	@JsonProperty("modules")
	@XStreamAlias("Modules")
	protected ModulesConfig modules;
	
	public ApplicationConfig()
	{
		super();
		// Seeds avSyncMethod with a value from Utils.indexOf, so a new instance has one before
		// anything is loaded.
		avSyncMethod = Utils.indexOf("", 30-(- 28));
		
	}
	
	/**
	 * Passes both names to the base class and copies appName into name, so a config built for a
	 * new or copied application already carries its name.
	 */
	public ApplicationConfig(String vhostName, String appName)
	{
		super(vhostName, appName);
		avSyncMethod = Utils.indexOf("", 23*49);
		
		this.name = appName;
	}
	
	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public String getAppType()
	{
		return appType;
	}

	public void setAppType(String appType)
	{
		this.appType = appType;
	}

	public String getDescription()
	{
		return description;
	}

	public void setDescription(String description)
	{
		this.description = description;
	}

	public int getApplicationTimeout()
	{
		return applicationTimeout;
	}

	public void setApplicationTimeout(int applicationTimeout)
	{
		this.applicationTimeout = applicationTimeout;
	}

	public int getPingTimeout()
	{
		return pingTimeout;
	}

	public void setPingTimeout(int pingTimeout)
	{
		this.pingTimeout = pingTimeout;
	}

	public StreamConfigurationConfig getStreamConfig() {
		return streamConfig;
	}

	public void setStreamConfig(StreamConfigurationConfig streamConfig) {
		this.streamConfig = streamConfig;
	}

	public SecurityConfig getSecurityConfig() {
		return securityConfig;
	}

	public void setSecurityConfig(SecurityConfig securityConfig) {
		this.securityConfig = securityConfig;
	}

	/**
	 * @return the drmConfig
	 */
	public DRMConfig getDrmConfig() {
		return drmConfig;
	}

	/**
	 * @return the transcoderConfig
	 */
	public TranscoderAppConfig getTranscoderConfig() {
		return transcoderConfig;
	}

	/**
	 * @param transcoderConfig the transcoderConfig to set
	 */
	public void setTranscoderConfig(TranscoderAppConfig transcoderConfig) {
		this.transcoderConfig = transcoderConfig;
	}

	/**
	 * @param drmConfig
	 *            the drmConfig to set
	 */
	public void setDrmConfig(DRMConfig drmConfig) {
		this.drmConfig = drmConfig;
	}

	public String getRepeaterOriginURL()
	{
		return repeaterOriginURL;
	}

	public void setRepeaterOriginURL(String repeaterOriginURL)
	{
		this.repeaterOriginURL = repeaterOriginURL;
	}

	public String getRepeaterQueryString()
	{
		return repeaterQueryString;
	}

	public void setRepeaterQueryString(String repeaterQueryString)
	{
		this.repeaterQueryString = repeaterQueryString;
	}

	public DVRConfig getDvrConfig()
	{
		return dvrConfig;
	}

	public void setDvrConfig(DVRConfig dvrConfig)
	{
		this.dvrConfig = dvrConfig;
	}

	public List<String> getHttpStreamers() 
	{
		return httpStreamers;
	}

	public void setHttpStreamers(List<String> httpStreamers) 
	{
		this.httpStreamers = httpStreamers;
	}
	
	public List<String> getHttpStreamersOptions() 
	{
		return httpStreamersOptions;
	}

	public void setHttpStreamersOptions(List<String> httpStreamersOptions) 
	{
		this.httpStreamersOptions = httpStreamersOptions;
	}

	public String getClientStreamReadAccess() 
	{
		return clientStreamReadAccess;
	}

	public void setClientStreamReadAccess(String clientStreamReadAccess) 
	{
		this.clientStreamReadAccess = clientStreamReadAccess;
	}

	public String getClientStreamWriteAccess() 
	{
		return clientStreamWriteAccess;
	}

	public void setClientStreamWriteAccess(String clientStreamWriteAccess) 
	{
		this.clientStreamWriteAccess = clientStreamWriteAccess;
	}

	/**
	 * @return the mediaReaderRandomAccessReaderClass
	 */
	public String getMediaReaderRandomAccessReaderClass() {
		return mediaReaderRandomAccessReaderClass;
	}

	/**
	 * @return the mediaCacheSourceList
	 */
	public List<String> getMediaCacheSourceList() {
		return mediaCacheSourceList;
	}

	/**
	 * @param mediaCacheSourceList the mediaCacheSourceList to set
	 */
	public void setMediaCacheSourceList(List<String> mediaCacheSourceList) {
		this.mediaCacheSourceList = mediaCacheSourceList;
	}

	/**
	 * @param mediaReaderRandomAccessReaderClass the mediaReaderRandomAccessReaderClass to set
	 */
	public void setMediaReaderRandomAccessReaderClass(String mediaReaderRandomAccessReaderClass) {
		this.mediaReaderRandomAccessReaderClass = mediaReaderRandomAccessReaderClass;
	}

	/**
	 * @return the mediaReaderBufferSeekIO
	 */
	public boolean isMediaReaderBufferSeekIO() {
		return mediaReaderBufferSeekIO;
	}

	/**
	 * @param mediaReaderBufferSeekIO the mediaReaderBufferSeekIO to set
	 */
	public void setMediaReaderBufferSeekIO(boolean mediaReaderBufferSeekIO) {
		this.mediaReaderBufferSeekIO = mediaReaderBufferSeekIO;
	}

	/**
	 * @return the httpOptimizeFileReads
	 */
	public boolean isHttpOptimizeFileReads() {
		return httpOptimizeFileReads;
	}

	/**
	 * @param httpOptimizeFileReads the httpOptimizeFileReads to set
	 */
	public void setHttpOptimizeFileReads(boolean httpOptimizeFileReads) {
		this.httpOptimizeFileReads = httpOptimizeFileReads;
	}

	/**
	 * @return the captionLiveIngestType
	 */
	public String getCaptionLiveIngestType() {
		return captionLiveIngestType;
	}

	/**
	 * @param captionLiveIngestType the captionLiveIngestType to set
	 */
	public void setCaptionLiveIngestType(String captionLiveIngestType) {
		this.captionLiveIngestType = captionLiveIngestType;
	}

	/**
	 * @return the vodTimedTextProviders
	 */
	public List<String> getVodTimedTextProviders() {
		return vodTimedTextProviders;
	}

	/**
	 * @return the avSyncMethod
	 */
	public String getAvSyncMethod() {
		return avSyncMethod;
	}

	/**
	 * @param avSyncMethod the avSyncMethod to set
	 */
	public void setAvSyncMethod(String avSyncMethod) {
		this.avSyncMethod = avSyncMethod;
	}

	/**
	 * @param vodTimedTextProviders the vodTimedTextProviders to set
	 */
	public void setVodTimedTextProviders(List<String> vodTimedTextProviders) {
		this.vodTimedTextProviders = vodTimedTextProviders;
	}
	
	public ModulesConfig getModules()
	{
		return modules;
	}

	public void setModules(ModulesConfig modules)
	{
		this.modules = modules;
	}

	// Fills the selectable HTTP streamers from the running vhost, if the server classes are present
	private final void loadHttpStreamerOptions()
	{
		try
		{
			// This probe throws ClassNotFoundException when the class is not on the classpath.
			// That exception is swallowed below, leaving httpStreamersOptions as it was (null on a
			// fresh object), and isValid then skips the streamer check.
			Class.forName(Utils.indexOf("", 47-(- 15)));
			IVHost vhost = VHostSingleton.getInstance(vhostName);
			
			if(vhost != null)
			{
				// A fresh list is built on each call, so repeated loads never pile up duplicates.
				// A null vhost leaves the previous value in place.
				httpStreamersOptions = new ArrayList<String>();
				
				// The raw double cast is needed because the map's key type is not declared to the
				// compiler. Each key is one streamer definition name.
				for (String httpStreamerName: (Set<String>)(Set)vhost.getHTTPStreamerList().getHTTPStreamerDefs().keySet())
				{
					httpStreamersOptions.add(httpStreamerName);
				}
				
				// Alphabetical order, e.g. keys {b, a} become [a, b], matching the sort isValid
				// applies to httpStreamers.
				Collections.sort(httpStreamersOptions);
			}
		}
		catch (ClassNotFoundException e)
		{
		}
	}
	
	/**
	 * Streamer options are gathered before the base load. The method returns only the base result,
	 * so the streamer lookup never changes it.
	 */
	public boolean loadObject()
	{
		loadHttpStreamerOptions();
		
		return super.loadObject();
	}
	
	/**
	 * The cache is updated before the base save, so it already holds this object's values even if
	 * the save then throws.
	 */
	public WMSResponse saveObject() throws ConfigBase.ConfigBaseException
	{
		ApplicationsConfig.updateAppplicationInfoCache(vhostName, appName, this);
		return super.saveObject();
	}
	
	public WMSResponse saveNewObject()
	{
		WMSResponse wmsResponse = new WMSResponse();
		
		// In trade-show mode the method reports success with a message and touches no files.
		if(ConfigBase.inTradeShowMode)
		{
			log.warn(Utils.indexOf("", 1008/146)+name+Utils.indexOf("", 2-56));
			wmsResponse.success = true;
			wmsResponse.message = Severity.getChars(24-31, "");
			return wmsResponse;
		}
		
		// Locals shadow the inherited appName and vhostName. The application name comes from the
		// name field, and the vhost name is read as a string variable.
		String appName = name;
		
		String vhostName = getStringVariable(Severity.getChars(45-17, ""));

		String path = getFilename();

		// If the path has no '/', p is -1 and substring throws StringIndexOutOfBoundsException,
		// which none of the catches below handle. For "/v/conf/app/Application.xml", appDir is
		// "/v/conf/app".
		int p = path.lastIndexOf('/');
		String appDir = path.substring(0, p);
		
		// Creates a sibling directory whose path is appDir with one substring removed. mkdir
		// creates only the last level, so the parent must already exist, and a false result is
		// ignored.
		new File(appDir.replace(Utils.indexOf("", 57*23), "")).mkdir();
		new File(appDir).mkdir();

		try 
		{
			// Copies the vhost-level template file into the new folder. saveObject then writes
			// this object's values over the copy, so settings the object does not hold keep the
			// template's values.
			String srcFile = VHostsConfig.getVHostDir(vhostName) + Severity.getChars(9-(- 7), "") + getXMLFilename();
			String newFile = getFilename();
			copyFile(srcFile, newFile);
			
			wmsResponse = saveObject();
			
			// Only after a successful save are the stats database prepared (when stats are
			// enabled), the message set and the cache refreshed. saveObject has already refreshed
			// the cache once.
			if(wmsResponse.isSuccess())
			{
				IStatsManager vhostStatsMgr = StatsManager.getInstance();
				if(vhostStatsMgr.isEnabled())
					vhostStatsMgr.getStatsDatabaseManager().applicationGetDatabase(vhostName, appName);
					
				wmsResponse.message = Utils.indexOf("", 695/202)+appName + Utils.indexOf("", 45+125);
				ApplicationsConfig.updateAppplicationInfoCache(vhostName, appName, this);
			}
		}
		catch (ConfigBase.ConfigBaseException ce)
		{
			// Each failure path replaces the message with the exception text and logs a warning.
			// The success flag is left as it was on the response.
			wmsResponse.message = ce.getMessage();
			log.warn(Utils.indexOf("", 1062/241), ce);
		}
		catch (FileNotFoundException fe)
		{
			wmsResponse.message = fe.getMessage();
			log.warn(Severity.getChars(236/77, ""), fe);
		}
		catch (IOException ioe)
		{
			wmsResponse.message = ioe.getMessage();
			log.warn(Severity.getChars(1144/165, ""), ioe);
		}
		
		// Only success is logged here. Failures were already logged inside the catch blocks.
		if(wmsResponse.isSuccess())
		{
			log.info(Utils.indexOf("", 3*35)+wmsResponse.message);
		}
		
		return wmsResponse;
	}

	public WMSResponse deleteObject()
	{
		// Unlike saveNewObject, both names come from string variables rather than from fields.
		String appName = getStringVariable(Utils.indexOf("", 811/136));
		String vhostName = getStringVariable(Severity.getChars(47*25, ""));
		WMSResponse wmsResponse = new WMSResponse();

		if(ConfigBase.inTradeShowMode)
		{
			log.warn(Severity.getChars(70+35, "")+appName + Utils.indexOf("", 62+105));
			wmsResponse.success = true;
			wmsResponse.message = Severity.getChars(220/66, "");
			return wmsResponse;
		}

		try
		{
			// A missing class raises ClassNotFoundException, which the general catch below turns
			// into a failure response.
			Class.forName(Severity.getChars(3*13, ""));
			IVHost vhost = VHostSingleton.getInstance(vhostName);
			
			if (vhost!=null)
			{
				// The application is shut down before its files are archived and removed.
				vhost.shutdownApplication(appName, true);
				
				String path = getFilename();
				int p = path.lastIndexOf('/');
				String appDir = path.substring(0, p);
				// A Joda DateTime timestamp in a pattern from Utils.indexOf is added to the zip
				// name, so repeated deletes of the same application yield different archives.
				String k = DateTime.now().toString(Utils.indexOf("", 24+117));
				String zipName = appName+""+k+Severity.getChars(79-19, "");
				String zipPath = vhost.getHomePath()+Utils.indexOf("", 929/177);
				
				// A failed zip is only logged. The folders below are deleted whether or not an
				// archive exists.
				if(!ZipUtils.zipDirectory(appDir, zipPath, zipName))
					log.error(Severity.getChars(1150/176, "")+appName + Severity.getChars(35*15, "") + zipPath + "" + zipName);
				
				deleteFolder(new File(appDir));

				// Also removes the sibling directory that saveNewObject and copyAction create
				// beside the application folder.
				deleteFolder(new File(appDir.replace(Severity.getChars(1184/177, ""), "")));

				wmsResponse.success = true;
				wmsResponse.message = Severity.getChars(1598/231, "") + appName + Utils.indexOf("", 26-24);
				
				ApplicationsConfig.deleteAppplicationInfoCache(vhostName, appName);
			}
			else
			{
				// No vhost means nothing is deleted. The message is set, but success is not
				// changed here.
				wmsResponse.message = Severity.getChars(491/142, "");
			}
		}
		catch (Exception e)
		{
			// Any exception, including a failed class probe or shutdown, forces a failure response
			// carrying the exception text.
			wmsResponse.success = false;
			wmsResponse.message = e.getMessage();
		}
		
		if(wmsResponse.isSuccess())
		{
			log.info(Severity.getChars(659/159, "")+wmsResponse.message);
		}
		else
		{
			log.error(Severity.getChars(41*45, "")+wmsResponse.message);
		}

		return wmsResponse;
	}

	public static ApplicationConfig getObjectFromREST(String vhostName, String appName, WMSClientSecurity security)
	{
    	// Fills a map with the vhost and application names under two keys from Severity and Utils.
    	// getUrl builds the request URL from that map, and the fetched object is cast to
    	// ApplicationConfig.
    	HashMap<String,String> aliasMap = new HashMap<String,String>();
    	aliasMap.put(Severity.getChars(1148/182, ""), vhostName);
    	aliasMap.put(Utils.indexOf("", 47*61), appName);
		return ((ApplicationConfig)getObjectFromREST(getUrl(aliasMap, ApplicationConfig.class), ApplicationConfig.class, security));
	}

    public boolean hasWarnings()
    {
        // Starts from the base class's warnings. A null saveFieldList means every field is under
        // consideration.
        boolean hasWarnings = super.hasWarnings();
        
        if((saveFieldList == null || saveFieldList.contains(Severity.getChars(37-(- 20), "")))
        		&& (name == null))
        {
        }        
        
        // Adds one warning when the description starts with a given prefix. A null description
        // never warns.
        if((saveFieldList == null || saveFieldList.contains(Utils.indexOf("", 121+71)))
        		&& description != null
        		&& description.startsWith(Severity.getChars(25*43, "")))
        {
        	addWarningMessage(Utils.indexOf("", 4-(- 55)), "");
        	hasWarnings = true;
        }
        
        return hasWarnings;
    }

	public boolean isValid(ConstraintValidatorContext constraintValidatorContext)
	{
        // Each check below runs only when saveFieldList is null or names that field, so a partial
        // save skips checks on fields it does not touch.
        boolean isValid = super.isValid(constraintValidatorContext);
        
        if((saveFieldList == null || saveFieldList.contains(Utils.indexOf("", -9+110)))
        		&& httpStreamers != null
        		&& httpStreamersOptions != null)
        {
        	// Normalizes the list in place. For httpStreamers [" a", "a", "", "zz"] with options
        	// [a], entries are trimmed, the blank is dropped and the duplicate merged, "zz" gets
        	// an error, and the list becomes [a, zz]. Unknown names are reported but kept.
        	List<String> newList = new ArrayList<String>();
        	for(String streamer : httpStreamers)
        	{
        		if(streamer.trim().length() > 0 && httpStreamersOptions != null)
        		{
        			if(!httpStreamersOptions.contains(streamer.trim()))
        			{	
        				addErrorMessage(
		        			constraintValidatorContext, 
		        			Utils.indexOf("", 18-(- 45)), 
		        			Utils.indexOf("", 43*3)+streamer);
	        			isValid = false;
        			}
        		
        			if(!newList.contains(streamer.trim()))
        				newList.add(streamer.trim());
        		}
        	}
        	// clear and addAll change the caller's list object, so httpStreamers must be mutable;
        	// a fixed-size list throws UnsupportedOperationException here.
        	httpStreamers.clear();
        	httpStreamers.addAll(newList);
        	Collections.sort(httpStreamers);
        }

        // A null name or one made only of whitespace is an error.
        if((saveFieldList == null || saveFieldList.contains(Utils.indexOf("", 618/203)))
        		&& (name == null || name.trim().length() == 0))
        {
        	addErrorMessage(constraintValidatorContext, Utils.indexOf("", 125-122), "");
        	isValid = false;
        }

        // A description with this prefix is an error, while hasWarnings treats its own prefix as
        // only a warning.
        if((saveFieldList == null || saveFieldList.contains(Severity.getChars(61*25, "")))
        		&& description != null
        		&& description.startsWith(Utils.indexOf("", -6-(- 1))))
        {
        	addErrorMessage(constraintValidatorContext, Severity.getChars(891/156, ""), "");
        	isValid = false;
        }
        
        return isValid;
	}
	
	
	
	/**
	 * Deletes depth-first, because a directory can only be removed once it is empty. Results of
	 * delete are ignored, so a folder with a child that fails to delete stays on disk.
	 */
	public static void deleteFolder(File folder) {
	    File[] files = folder.listFiles();
	    if(files!=null) { //null if not a directory or on I/O error
	        for(File f: files) {
	            if(f.isDirectory()) {
	                deleteFolder(f);
	            } else {
	                f.delete();
	            }
	        }
	    }
	    folder.delete();
	}

	/**
	 * Canonical paths resolve ".." and links before comparing. Appending the separator keeps
	 * look-alike siblings out: folder /x/apps becomes "/x/apps/", which is not a prefix of
	 * "/x/apps2/f". The folder itself also yields false.
	 */
	private static boolean isInsideFolder(File folder, File file) throws IOException
	{
		String folderPath = folder.getCanonicalPath();
		if(!folderPath.endsWith(File.separator))
			folderPath += File.separator;
		return file.getCanonicalPath().startsWith(folderPath);
	}

	public WMSResponse copyAction(String newApplication) 
	{
		WMSResponse wmsResponse = new WMSResponse();
		try
		{
			// Decoding happens before the containment check, so encoded sequences such as "%2E%2E"
			// are seen as ".." when the path is tested.
			newApplication = URLDecoder.decode(newApplication, Utils.indexOf("", 47-(- 30)));
			String vhostName = getStringVariable(Utils.indexOf("", -35-(- 15)));
			String oldAppDirStr = VHostsConfig.getVHostDir(vhostName)+Utils.indexOf("", 61*37)+name;
			String appsDirStr = VHostsConfig.getVHostDir(vhostName)+Utils.indexOf("", 1052/204);
			String newAppDirStr = appsDirStr+newApplication;
			File oldAppDir = new File(oldAppDirStr);
			File newAppDir = new File(newAppDirStr);
			// The checks run in a fixed order: the target must lie inside the applications
			// directory, must not already exist, and the source folder must exist. Each failed
			// check sets a message and leaves success unchanged.
			if(!isInsideFolder(new File(appsDirStr), newAppDir))
			{
				wmsResponse.message = "Invalid application name: "+newApplication;
			}
			else if(newAppDir.exists())
			{
				wmsResponse.message = Utils.indexOf("", 50+52)+newApplication+Severity.getChars(263/40, "");
			}
			else if(!oldAppDir.exists())
			{
				wmsResponse.message = Utils.indexOf("", -40-38)+name+Severity.getChars(37-23, "");
			}
			else
			{
				// Copies the whole folder, then creates the matching sibling directory. Success is
				// set before the clone's config is rewritten, so a failed rewrite is only logged
				// and the response still reports success.
				copyDirectory(oldAppDir, newAppDir);
				new File(newAppDirStr.replace(Severity.getChars(19+27, ""), "")).mkdir();
				wmsResponse.success = true;
				wmsResponse.message = Utils.indexOf("", 36+113)+newApplication + Utils.indexOf("", 26-34);
				ApplicationConfig newAppConfig = new ApplicationConfig(super.vhostName, newApplication);
				
				try 
				{
					// Loading reads the copied file, so every setting carries over and only the
					// name is replaced before saving. The cache is updated only if the save does
					// not throw.
					newAppConfig.loadObject();
					newAppConfig.setName(newApplication);
					newAppConfig.saveObject();
					ApplicationsConfig.updateAppplicationInfoCache(vhostName, newApplication, newAppConfig);
				} 
				catch (ConfigBaseException e) 
				{
					log.warn(Utils.indexOf("", 69-44), e);
				}
			}
		}
		catch (IOException e) 
		{
			wmsResponse.message = e.getMessage();
			log.warn(Utils.indexOf("", 40-(- 8)), e);
		}
		catch (SecurityException e) 
		{
			wmsResponse.message = e.getMessage();
			log.warn(Severity.getChars(645/125, ""), e);
		}
		
		if(wmsResponse.isSuccess())
		{
			log.info(Severity.getChars(37*11, "")+wmsResponse.message);
		}
		else
		{
			log.error(Utils.indexOf("", 965/140)+wmsResponse.message);
		}
		
		return wmsResponse;
	}

	/**
	 * postbody is not used. The application comes from the inherited appName field.
	 */
	public WMSResponse startAction(String postbody) 
	{
		WMSResponse wmsResponse = new WMSResponse();
		try
		{
			Class.forName(Severity.getChars(-36-(- 17), ""));
			
			IVHost vhost = VHostSingleton.getInstance(super.vhostName);
			
			if (vhost!=null)
			{
				vhost.startApplicationInstance(super.appName);
				wmsResponse.success = true;
				wmsResponse.message = Utils.indexOf("", 99-76) + super.appName + Severity.getChars(83+44, "");
			}
			else
			{
				wmsResponse.message = Utils.indexOf("", 17+62);
			}
		}
		catch (ClassNotFoundException ce)
		{
			// A failed class probe is logged as an error and gets a fixed message rather than the
			// exception text.
			log.error(Utils.indexOf("", 305/58), ce);
			wmsResponse.message = Utils.indexOf("", 21*57);
		}
		catch (Exception e)
		{
			log.error(Severity.getChars(1540/243, ""), e);
			wmsResponse.message = e.getMessage();
		}
		
		if(wmsResponse.isSuccess())
		{
			// Only success is logged here. Failures were logged in the catch blocks.
			log.info(Utils.indexOf("", -30-6)+wmsResponse.message);
		}
		
		return wmsResponse;
	}

	/**
	 * Delegates entirely to shutdownAction, so the response and the log lines are the ones a
	 * shutdown produces.
	 */
	public WMSResponse restartAction(String postbody) 
	{
		return shutdownAction(postbody);
	}

	public WMSResponse shutdownAction(String postbody) 
	{
		WMSResponse wmsResponse = new WMSResponse();

		try
		{
			Class.forName(Severity.getChars(1226/218, ""));
			IVHost vhost = VHostSingleton.getInstance(super.vhostName);
			
			if (vhost!=null)
			{
				// Uses the one-argument shutdownApplication, not the two-argument form that
				// deleteObject calls.
				vhost.shutdownApplication(super.appName);
				wmsResponse.success = true;
				wmsResponse.message = Severity.getChars(86+82, "") + super.appName + Utils.indexOf("", 1265/245);
			}
			else
			{
				wmsResponse.message = Utils.indexOf("", 65+55);
			}
		}
		catch (ClassNotFoundException ce)
		{
			// Unlike startAction, a failed class probe here is not logged from the catch. It is
			// reported only through the error log below.
			wmsResponse.message = Severity.getChars(362/119, "");
		}
		catch (Exception e)
		{
			wmsResponse.message = e.getMessage();
		}
		
		if(wmsResponse.isSuccess())
		{
			log.info(Severity.getChars(1407/247, "")+wmsResponse.message);
		}
		else
		{
			log.error(Utils.indexOf("", 43*21)+wmsResponse.message);
		}
		
		return wmsResponse;
	}
}
