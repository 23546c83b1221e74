/*
 * Holds an application's DVR settings, served over REST at the dvr location with GET and PUT and
 * stored in Application.xml. Most fields map to the XML either through XPath text nodes or through
 * named properties under the Manager or DVR roots. licenseType and inUse have no XML mapping. They
 * are filled from the thread's server status in loadXMLNode, before the base class reads the XML.
 * saveObject refreshes the vhost and app names and puts this object into the applications info
 * cache before the base save. getObjectFromREST builds the URL from the two names and fetches a
 * typed copy.
 */
package com.lanteza.wms.rest.vhosts.applications.dvr;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSDescription;
import com.lanteza.wms.rest.WMSResponse;
import com.lanteza.wms.rest.WMSXMLProperty;
import com.lanteza.wms.rest.WMSXMLVariable;
import com.lanteza.wms.rest.server.ServerStatusConfig;
import com.lanteza.wms.rest.vhosts.applications.ApplicationConfigBase;
import com.lanteza.wms.rest.vhosts.applications.ApplicationsConfig;

import java.util.HashMap;

import javax.validation.ConstraintValidatorContext;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.codehaus.jackson.annotate.JsonProperty;
import org.w3c.dom.Node;

/**
 * Jackson auto-detection is turned off, so only fields marked with JsonProperty go into JSON and
 * getters are not picked up.
 */
@JsonAutoDetect(JsonMethod.NONE)
@XStreamAlias("DVR")
@WMSDescription(text = "Application DVR", get = "Retrieves the DVR configuration for the specified Application", put = "Updates the DVR configuration for the specified Application")
@WMSConfig(restLocation = "/v2/servers/{serverName}/vhosts/{vhostName}/applications/{appName}/dvr", restVerbs = "GET,PUT", xmlFilename = "Application.xml")
public class DVRConfig extends ApplicationConfigBase {

	/**
	 * Has no XML annotation, so its value comes from loadXMLNode and the server status rather than
	 * from the file.
	 */
	@JsonProperty("licenseType")
	@XStreamAlias("LicenseType")
	protected String licenseType;	

	@JsonProperty("inUse")
	@XStreamAlias("InUse")
	protected boolean inUse;

	/**
	 * Stored as a property under the Manager root rather than DVR, with a declared default of
	 * false.
	 */
	@JsonProperty("dvrEnable")
	@XStreamAlias("DVREnable")
	@WMSXMLProperty(root="/Root/Application/Manager",name="DVREnable",defaultValue="false")
	protected boolean dvrEnable;
	
	/**
	 * Read from the element's text through XPath and kept as the raw string.
	 */
	@JsonProperty("recorders")
	@XStreamAlias("Recorders")
	@WMSXMLVariable(xpath = "/Root/Application/DVR/Recorders/text()")
	protected String recorders;

	@JsonProperty("store")
	@XStreamAlias("Store")
	@WMSXMLVariable(xpath = "/Root/Application/DVR/Store/text()")
	protected String store;
	
	/**
	 * Held as an int even though its source is an XML text node.
	 */
	@JsonProperty("windowDuration")
	@XStreamAlias("WindowDuration")
	@WMSXMLVariable(xpath = "/Root/Application/DVR/WindowDuration/text()")
	protected int windowDuration;

	@JsonProperty("storageDir")
	@XStreamAlias("StorageDir")
	@WMSXMLVariable(xpath = "/Root/Application/DVR/StorageDir/text()")	
	protected String storageDir;
	
	@JsonProperty("archiveStrategy")
	@XStreamAlias("ArchiveStrategy")
	@WMSXMLVariable(xpath = "/Root/Application/DVR/ArchiveStrategy/text()")
	protected String archiveStrategy;
	
	@JsonProperty("dvrOnlyStreaming")
	@XStreamAlias("DVROnlyStreaming")
	@WMSXMLProperty(root="/Root/Application/Manager",name="DVROnlyStreaming",defaultValue="false")
	protected boolean dvrOnlyStreaming;	
	
	/**
	 * Unlike the other boolean properties in this class, its declared default is true.
	 */
	@JsonProperty("startRecordingOnStartup")
	@XStreamAlias("StartRecordingOnStartup")
	@WMSXMLProperty(root="/Root/Application/DVR",name="startRecordingOnStartup",defaultValue="true")
	protected boolean startRecordingOnStartup;
	
	@JsonProperty("dvrEncryptionSharedSecret")
	@XStreamAlias("DVREncryptionSharedSecret")
	@WMSXMLProperty(root="/Root/Application/DVR",name="dvrEncryptionSharedSecret", defaultValue="")
	protected String dvrEncryptionSharedSecret;	

	@JsonProperty("dvrMediaCacheEnabled")
	@XStreamAlias("DVRMediaCacheEnabled")
	@WMSXMLProperty(root="/Root/Application/DVR",name="dvrMediaCacheEnabled",defaultValue="false")
	protected boolean dvrMediaCacheEnabled;

	@JsonProperty("httpRandomizeMediaName")
	@XStreamAlias("HTTPRandomizeMediaName")
	@WMSXMLProperty(root="/Root/Application/DVR",name="httpRandomizeMediaName",defaultValue="false")
	protected boolean httpRandomizeMediaName;
	
	public DVRConfig()
	{
		super();
	}
	
	public DVRConfig(String vhostName, String appName)
	{
		super(vhostName, appName);
	}
	
	public String getLicenseType() {
		return licenseType;
	}

	public void setLicenseType(String licenseType) {
		this.licenseType = licenseType;
	}

	public boolean isInUse() {
		return inUse;
	}

	public void setInUse(boolean inUse) {
		this.inUse = inUse;
	}
	
	public boolean isDvrEnable() {
		return dvrEnable;
	}

	public void setDvrEnable(boolean dvrEnable) {
		this.dvrEnable = dvrEnable;
	}

	public String getRecorders() {
		return recorders;
	}

	public void setRecorders(String recorders) {
		this.recorders = recorders;
	}

	public String getStore() {
		return store;
	}

	public void setStore(String store) {
		this.store = store;
	}

	public int getWindowDuration() {
		return windowDuration;
	}

	public void setWindowDuration(int windowDuration) {
		this.windowDuration = windowDuration;
	}

	public String getStorageDir() {
		return storageDir;
	}

	public void setStorageDir(String storageDir) {
		this.storageDir = storageDir;
	}

	public String getArchiveStrategy() {
		return archiveStrategy;
	}

	public void setArchiveStrategy(String archiveStrategy) {
		this.archiveStrategy = archiveStrategy;
	}

	public boolean isDvrOnlyStreaming() {
		return dvrOnlyStreaming;
	}

	public void setDvrOnlyStreaming(boolean dvrOnlyStreaming) {
		this.dvrOnlyStreaming = dvrOnlyStreaming;
	}

	public boolean isStartRecordingOnStartup() {
		return startRecordingOnStartup;
	}

	public void setStartRecordingOnStartup(boolean startRecordingOnStartup) {
		this.startRecordingOnStartup = startRecordingOnStartup;
	}

	public String getDvrEncryptionSharedSecret() {
		return dvrEncryptionSharedSecret;
	}

	public void setDvrEncryptionSharedSecret(String dvrEncryptionSharedSecret) {
		this.dvrEncryptionSharedSecret = dvrEncryptionSharedSecret;
	}

	public boolean isDvrMediaCacheEnabled() {
		return dvrMediaCacheEnabled;
	}

	public void setDvrMediaCacheEnabled(boolean dvrMediaCacheEnabled) {
		this.dvrMediaCacheEnabled = dvrMediaCacheEnabled;
	}

	public boolean isHttpRandomizeMediaName() {
		return httpRandomizeMediaName;
	}

	public void setHttpRandomizeMediaName(boolean httpRandomizeMediaName) {
		this.httpRandomizeMediaName = httpRandomizeMediaName;
	}

	/**
	 * Adds no checks of its own, so validation rests wholly on the base class.
	 */
	@Override
	public boolean isValid(ConstraintValidatorContext context)
	{
		return super.isValid(context);
	}
	
	@Override
	public boolean hasWarnings()
	{
		return super.hasWarnings();
	}
	
	@Override
	public WMSResponse saveObject() throws ConfigBase.ConfigBaseException
	{
		// Both names are refreshed from string variables right before saving, so the cache update
		// and the base save use the current values.
		vhostName = getStringVariable(Utils.indexOf("snh{}Djah", 1156 / 230));
		appName = getStringVariable(Utils.indexOf("l~\u007f^p\u007fv", 19 - -26));

		// The cache is updated before the base save runs, so it already holds this object even if
		// the save then throws.
		ApplicationsConfig.updateAppplicationInfoCache(vhostName, appName, this);

		return super.saveObject();
	}
	
	@Override
	public boolean loadXMLNode(Node xmlNode, String rootBasePath)
	{	
		// licence fields are only filled in when the looked-up class is present
		try
		{
			// The lookup either succeeds or throws ClassNotFoundException. On failure the empty
			// catch skips every step below, leaving licenseType and inUse unchanged.
			Class.forName(Severity.getChars(645 / 112, "fij&~e|vl x}b<`qg`rj7I~nk{m"));
			ServerStatusConfig serverStatus = ServerStatusConfig.getThreadLocalObject();
			// When DVR is not licensed, licenseType gets a fixed string from Utils.indexOf instead
			// of the server's licence type.
			if(serverStatus.isDvrLicensed())
				licenseType = serverStatus.getLicenseType();
			else
				licenseType = Utils.indexOf("KisD`inb~kk", 505 / 96);
			inUse = serverStatus.isDvrInUse();
		}
		catch(ClassNotFoundException e){}
		
		// Runs in both cases, so the XML-backed fields load whether or not the licence lookup
		// succeeded.
		return super.loadXMLNode(xmlNode, rootBasePath);
	}
	
	public static DVRConfig getObjectFromREST(String vhostName, String appName, WMSClientSecurity webSvcSecurity)
	{
		HashMap<String, Object> replacementValues = new HashMap<String, Object>();
		// The two keys fill placeholders in the restLocation template from WMSConfig; only these
		// two values are put into the map.
		replacementValues.put(Severity.getChars(203 / 49, "rmit|Gkfi"), vhostName);
		replacementValues.put(Utils.indexOf("hz{Blcj", 60 - 19), appName);
		String restUrl = getUrl(replacementValues, DVRConfig.class);
		
		// Fetches the object from the built URL and casts the result to DVRConfig, the class
		// passed in.
		return (DVRConfig)getObjectFromREST(restUrl, DVRConfig.class, webSvcSecurity);
	}
	
}
