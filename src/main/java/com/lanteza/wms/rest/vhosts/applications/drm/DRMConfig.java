/*
 * Holds one application's DRM settings, read with GET and changed with PUT at the REST path in
 * @WMSConfig, and stored in Application.xml. Jackson sees only the fields marked @JsonProperty,
 * because auto-detection is NONE. loadXMLNode takes licenseType and inUse from the thread's
 * ServerStatusConfig and then lets the superclass load the XML. isValid adds checks on key-server
 * addresses and ports. saveObject refreshes the vhost and app names and the application info cache
 * before the superclass saves. Every constructor calls initModules, which builds three static
 * ModuleConfig descriptors once; all instances share them.
 */
package com.lanteza.wms.rest.vhosts.applications.drm;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamOmitField;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSDescription;
import com.lanteza.wms.rest.WMSResponse;
import com.lanteza.wms.rest.WMSXMLProperty;
import com.lanteza.wms.rest.server.ServerStatusConfig;
import com.lanteza.wms.rest.vhosts.applications.ApplicationConfigBase;
import com.lanteza.wms.rest.vhosts.applications.ApplicationsConfig;
import com.lanteza.wms.rest.vhosts.applications.modules.ModuleConfig;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import javax.validation.ConstraintValidatorContext;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.codehaus.jackson.annotate.JsonProperty;
import org.w3c.dom.Node;

@JsonAutoDetect(JsonMethod.NONE)
@XStreamAlias("DRM")
@WMSDescription(
		text = "Application DRM",
		get = "Retrieves the DRM configuration for the specified Application",
		put = "Updates the DRM configuration for the specified Application"
		)
@WMSConfig(
		restLocation =	"/v2/servers/{serverName}/vhosts/{vhostName}/applications/{appName}/drm",
		restVerbs =		"GET,PUT",
		xmlFilename =	"Application.xml")
public class DRMConfig extends ApplicationConfigBase {

	@JsonProperty("licenseType")
	@XStreamAlias("LicenseType")
	protected String licenseType;

	@JsonProperty("inUse")
	@XStreamAlias("InUse")
	protected boolean inUse;

	@JsonProperty("ezDRMUsername")
	@XStreamAlias("EZDRMUsername")
	@WMSXMLProperty(
					root =			"/Root/Application",
					name =			"",
					defaultValue =	"")
	protected String drmEZDRMUsername;

	@JsonProperty("ezDRMPassword")
	@XStreamAlias("EZDRMPassword")
	@WMSXMLProperty(
					root =			"/Root/Application",
					name =			"",
					defaultValue =	"")
	protected String drmEZDRMPassword;

	@JsonProperty("buyDRMUserKey")
	@XStreamAlias("BuyDRMUserKey")
	@WMSXMLProperty(
					root =			"/Root/Application",
					name =			"drmBuyDRMUserKey",
					defaultValue =	"")
	protected String drmBuyDRMUserKey;

	@JsonProperty("buyDRMProtectSmoothStreaming")
	@XStreamAlias("BuyDRMProtectSmoothStreaming")
	@WMSXMLProperty(
					root =			"/Root/Application",
					name =			"drmBuyDRMProtectSmoothStreaming",
					defaultValue =	"false")
	protected boolean drmBuyDRMProtectSmoothStreaming;

	@JsonProperty("buyDRMProtectCupertinoStreaming")
	@XStreamAlias("BuyDRMProtectCupertinoStreaming")
	@WMSXMLProperty(
					root =			"/Root/Application",
					name =			"drmBuyDRMProtectCupertinoStreaming",
					defaultValue =	"false")
	protected boolean drmBuyDRMProtectCupertinoStreaming;

	@JsonProperty("buyDRMProtectMpegDashStreaming")
	@XStreamAlias("BuyDRMProtectMpegDashStreaming")
	@WMSXMLProperty(
					root =			"/Root/Application",
					name =			"drmBuyDRMProtectMpegDashStreaming",
					defaultValue =	"false")
	protected boolean drmBuyDRMProtectMpegDashStreaming;

	@JsonProperty("verimatrixProtectCupertinoStreaming")
	@XStreamAlias("VerimatrixProtectCupertinoStreaming")
	@WMSXMLProperty(
					root =			"/Root/Application",
					name =			"drmVerimatrixProtectCupertinoStreaming",
					defaultValue =	"false")
	protected boolean drmVerimatrixProtectCupertinoStreaming;

	@JsonProperty("verimatrixCupertinoKeyServerIpAddress")
	@XStreamAlias("VerimatrixCupertinoKeyServerIpAddress")
	@WMSXMLProperty(
					root =			"/Root/Application",
					name =			"drmVerimatrixCupertinoKeyServerIpAddress",
					defaultValue =	"")
	protected String drmVerimatrixCupertinoKeyServerIpAddress;

	/**
	 * The default "0" fails the port check in isValid whenever
	 * drmVerimatrixProtectCupertinoStreaming is true. A PUT that turns that flag on must therefore
	 * also give a port of 1 or more.
	 */
	@JsonProperty("verimatrixCupertinoKeyServerPort")
	@XStreamAlias("VerimatrixCupertinoKeyServerPort")
	@WMSXMLProperty(
					root =			"/Root/Application",
					name =			"drmVerimatrixCupertinoKeyServerPort",
					defaultValue =	"0")
	protected int drmVerimatrixCupertinoKeyServerPort;

	@JsonProperty("verimatrixCupertinoVODPerSessionKeys")
	@XStreamAlias("VerimatrixCupertinoVODPerSessionKeys")
	@WMSXMLProperty(
					root =			"/Root/Application",
					name =			"drmVerimatrixCupertinoVODPerSessionKeys",
					defaultValue =	"false")
	protected boolean drmVerimatrixCupertinoVODPerSessionKeys;

	@JsonProperty("verimatrixProtectSmoothStreaming")
	@XStreamAlias("VerimatrixProtectSmoothStreaming")
	@WMSXMLProperty(
					root =			"/Root/Application",
					name =			"drmVerimatrixProtectSmoothStreaming",
					defaultValue =	"false")
	protected boolean drmVerimatrixProtectSmoothStreaming;

	@JsonProperty("verimatrixSmoothKeyServerIpAddress")
	@XStreamAlias("VerimatrixSmoothKeyServerIpAddress")
	@WMSXMLProperty(
					root =			"/Root/Application",
					name =			"drmVerimatrixSmoothKeyServerIpAddress",
					defaultValue =	"")
	protected String drmVerimatrixSmoothKeyServerIpAddress;

	/**
	 * The default "0" fails isValid in the same way when drmVerimatrixProtectSmoothStreaming is
	 * true.
	 */
	@JsonProperty("verimatrixSmoothKeyServerPort")
	@XStreamAlias("VerimatrixSmoothKeyServerPort")
	@WMSXMLProperty(
					root =			"/Root/Application",
					name =			"drmVerimatrixSmoothKeyServerPort",
					defaultValue =	"0")
	protected int drmVerimatrixSmoothKeyServerPort;

	@JsonProperty("cupertinoEncryptionAPIBased")
	@XStreamAlias("CupertinoEncryptionAPIBased")
	@WMSXMLProperty(
					root =			"/Root/Application",
					name =			"cupertinoEncryptionAPIBased",
					defaultValue =	"false")
	protected boolean cupertinoEncryptionAPIBased;

	@JsonProperty("buyDRMStreamMaps")
	@XStreamAlias("BuyDRMStreamMaps")
	protected BuyDRMStreamMapsConfig buyDRMStreamMapObject = null;

	@JsonProperty("verimatrixStreamMaps")
	@XStreamAlias("VerimatrixStreamMaps")
	protected VerimatrixStreamMapsConfig verimatrixStreamMapObject;

	/**
	 * The three static descriptors are shared by every DRMConfig and are left out of XStream
	 * output. They are public and can be replaced, so a change made through one instance is seen
	 * by all.
	 */
	@XStreamOmitField
	public static ModuleConfig drmEZDRMMod = null;

	@XStreamOmitField
	public static ModuleConfig drmBUYDRMMod = null;

	@XStreamOmitField
	public static ModuleConfig drmVerimatrixMod = null;

	/**
	 * Runs initModules even for the no-argument form, so the shared descriptors exist once any
	 * instance has been built.
	 */
	public DRMConfig()
	{
		initModules();
	}

	/**
	 * The superclass gets the names first; the shared module descriptors are then made ready as in
	 * the no-argument constructor.
	 */
	public DRMConfig(String vhostName, String appName)
	{
		super(vhostName, appName);
		initModules();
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

	public String getDrmEZDRMUsername() {
		return drmEZDRMUsername;
	}

	public void setDrmEZDRMUsername(String drmEZDRMUsername) {
		this.drmEZDRMUsername = drmEZDRMUsername;
	}

	public String getDrmEZDRMPassword() {
		return drmEZDRMPassword;
	}

	public void setDrmEZDRMPassword(String drmEZDRMPassword) {
		this.drmEZDRMPassword = drmEZDRMPassword;
	}

	public String getDrmBuyDRMUserKey() {
		return drmBuyDRMUserKey;
	}

	public void setDrmBuyDRMUserKey(String drmBuyDRMUserKey) {
		this.drmBuyDRMUserKey = drmBuyDRMUserKey;
	}

	public boolean isDrmBuyDRMProtectSmoothStreaming() {
		return drmBuyDRMProtectSmoothStreaming;
	}

	public void setDrmBuyDRMProtectSmoothStreaming(
			boolean drmBuyDRMProtectSmoothStreaming) {
		this.drmBuyDRMProtectSmoothStreaming = drmBuyDRMProtectSmoothStreaming;
	}

	public boolean isDrmBuyDRMProtectCupertinoStreaming() {
		return drmBuyDRMProtectCupertinoStreaming;
	}

	public void setDrmBuyDRMProtectCupertinoStreaming(
			boolean drmBuyDRMProtectCupertinoStreaming) {
		this.drmBuyDRMProtectCupertinoStreaming = drmBuyDRMProtectCupertinoStreaming;
	}

	
	public boolean isDrmBuyDRMProtectMpegDashStreaming() {
		return drmBuyDRMProtectMpegDashStreaming;
	}

	
	public void setDrmBuyDRMProtectMpegDashStreaming(
			boolean drmBuyDRMProtectMpegDashStreaming) {
		this.drmBuyDRMProtectMpegDashStreaming = drmBuyDRMProtectMpegDashStreaming;
	}

	public BuyDRMStreamMapsConfig getBuyDRMStreamMapObject() {
		return buyDRMStreamMapObject;
	}

	public void setBuyDRMStreamMapObject(
			BuyDRMStreamMapsConfig buyDRMStreamMapObject) {
		this.buyDRMStreamMapObject = buyDRMStreamMapObject;
	}

	public boolean isDrmVerimatrixProtectCupertinoStreaming() {
		return drmVerimatrixProtectCupertinoStreaming;
	}

	public void setDrmVerimatrixProtectCupertinoStreaming(
			boolean drmVerimatrixProtectCupertinoStreaming) {
		this.drmVerimatrixProtectCupertinoStreaming = drmVerimatrixProtectCupertinoStreaming;
	}

	public String getDrmVerimatrixCupertinoKeyServerIpAddress() {
		return drmVerimatrixCupertinoKeyServerIpAddress;
	}

	public void setDrmVerimatrixCupertinoKeyServerIpAddress(
			String drmVerimatrixCupertinoKeyServerIpAddress) {
		this.drmVerimatrixCupertinoKeyServerIpAddress = drmVerimatrixCupertinoKeyServerIpAddress;
	}

	public int getDrmVerimatrixCupertinoKeyServerPort() {
		return drmVerimatrixCupertinoKeyServerPort;
	}

	public void setDrmVerimatrixCupertinoKeyServerPort(
			int drmVerimatrixCupertinoKeyServerPort) {
		this.drmVerimatrixCupertinoKeyServerPort = drmVerimatrixCupertinoKeyServerPort;
	}

	public boolean isDrmVerimatrixCupertinoVODPerSessionKeys() {
		return drmVerimatrixCupertinoVODPerSessionKeys;
	}

	public void setDrmVerimatrixCupertinoVODPerSessionKeys(
			boolean drmVerimatrixCupertinoVODPerSessionKeys) {
		this.drmVerimatrixCupertinoVODPerSessionKeys = drmVerimatrixCupertinoVODPerSessionKeys;
	}

	public boolean isDrmVerimatrixProtectSmoothStreaming() {
		return drmVerimatrixProtectSmoothStreaming;
	}

	public void setDrmVerimatrixProtectSmoothStreaming(
			boolean drmVerimatrixProtectSmoothStreaming) {
		this.drmVerimatrixProtectSmoothStreaming = drmVerimatrixProtectSmoothStreaming;
	}

	public String getDrmVerimatrixSmoothKeyServerIpAddress() {
		return drmVerimatrixSmoothKeyServerIpAddress;
	}

	public void setDrmVerimatrixSmoothKeyServerIpAddress(
			String drmVerimatrixSmoothKeyServerIpAddress) {
		this.drmVerimatrixSmoothKeyServerIpAddress = drmVerimatrixSmoothKeyServerIpAddress;
	}

	public int getDrmVerimatrixSmoothKeyServerPort() {
		return drmVerimatrixSmoothKeyServerPort;
	}

	public void setDrmVerimatrixSmoothKeyServerPort(
			int drmVerimatrixSmoothKeyServerPort) {
		this.drmVerimatrixSmoothKeyServerPort = drmVerimatrixSmoothKeyServerPort;
	}

	public VerimatrixStreamMapsConfig getVerimatrixStreamMapObject() {
		return verimatrixStreamMapObject;
	}

	public void setVerimatrixStreamMapObject(
			VerimatrixStreamMapsConfig verimatrixStreamMapObject) {
		this.verimatrixStreamMapObject = verimatrixStreamMapObject;
	}
	
	public boolean isCupertinoEncryptionAPIBased() {
		return cupertinoEncryptionAPIBased;
	}

	public void setCupertinoEncryptionAPIBased(boolean cupertinoEncryptionAPIBased) {
		this.cupertinoEncryptionAPIBased = cupertinoEncryptionAPIBased;
	}

	/**
	 * Lists only the fields declared on the runtime class, since it uses getClass(). For a
	 * subclass, that means its own fields and not those inherited from DRMConfig. The kept fields
	 * stay in the order reflection returns them.
	 */
	@Override
	protected Field[] getDeclaredFields()
	{
		List<Field> infos = Arrays.asList(getClass().getDeclaredFields());
		List<Field> newinfos = new ArrayList<Field>();
		for(Field info : infos) {
			// A field is dropped only when its name both starts with the first looked-up text and
			// ends with the second. A field that matches only one of the two is kept.
			if (info.getName().startsWith(Utils.indexOf("",105)) && info.getName().endsWith(Utils.indexOf("",213)))
				continue;
			newinfos.add(info);
		}
		return newinfos.toArray(new Field[newinfos.size()]);
	}
	
	/**
	 * Each descriptor is built only while its static field is null. Later calls from each
	 * constructor keep the first instances and do not reset changes made to them.
	 */
	public static void initModules()
	{
		if (drmEZDRMMod == null)
		{
			drmEZDRMMod = new ModuleConfig();
			drmEZDRMMod.setName(Severity.getChars(66,
								""));
			// All three descriptors get the same order value, 999.
			drmEZDRMMod.setOrder(999);
			drmEZDRMMod.setDescription(Utils.indexOf("",138));
			drmEZDRMMod.setClassName(Severity.getChars(40,
									""));
		}
		if (drmBUYDRMMod == null)
		{
			drmBUYDRMMod = new ModuleConfig();
			drmBUYDRMMod.setName(Utils.indexOf("",667));
			drmBUYDRMMod.setOrder(999);
			drmBUYDRMMod.setDescription(Severity.getChars(5,
										""));
			drmBUYDRMMod.setClassName(Utils.indexOf("",
									219));
		}
		if (drmVerimatrixMod == null)
		{
			drmVerimatrixMod = new ModuleConfig();
			drmVerimatrixMod.setName(Utils.indexOf("",3));
			drmVerimatrixMod.setOrder(999);
			drmVerimatrixMod.setDescription(Severity.getChars(84,
											""));
			drmVerimatrixMod.setClassName(Utils.indexOf("",
										58));
		}
	}

	/**
	 * Starts from the superclass result, so its errors and its false verdict are kept. Each failed
	 * check below adds its own message and does not stop at the first failure. Example:
	 * drmVerimatrixProtectCupertinoStreaming is true, the address is "" and the port is 0. The
	 * length 0 is below 1 and the port 0 is below 1, so two messages are added and the result is
	 * false.
	 */
	@Override
	public boolean isValid(ConstraintValidatorContext context) 
	{
		boolean isValid = super.isValid(context);
		
		// The DRM checks run when saveFieldList is null, or when it holds both of the looked-up
		// field names. A partial save that names only one of them skips the checks completely.
		if (saveFieldList == null ||
			(saveFieldList.contains(Severity.getChars(3,
									"")) && saveFieldList.contains(Utils.indexOf("",7))))
		{
			if (drmVerimatrixProtectCupertinoStreaming)
			{
				// A null address and a zero-length address are both rejected. Whitespace passes,
				// because only the length is tested.
				if (drmVerimatrixCupertinoKeyServerIpAddress == null || drmVerimatrixCupertinoKeyServerIpAddress.length() < 1)
				{
					addErrorMessage(context, Utils.indexOf("",32), "");
					isValid = false;
				}
				// A negative port also fails here. There is no upper bound, so values above 65535
				// pass.
				if (drmVerimatrixCupertinoKeyServerPort < 1)
				{
					addErrorMessage(context, Severity.getChars(34,
							""), "");
					isValid = false;
				}
			}
			// Independent of the Cupertino block above: both flags may be on, and then all four
			// checks can report errors.
			if (drmVerimatrixProtectSmoothStreaming)
			{
				if (drmVerimatrixSmoothKeyServerIpAddress == null || drmVerimatrixSmoothKeyServerIpAddress.length() < 1)
				{
					addErrorMessage(context, Utils.indexOf("",15), "");
					isValid = false;
				}
				if (drmVerimatrixSmoothKeyServerPort < 1)
				{
					addErrorMessage(context, Utils.indexOf("",1701), "");
					isValid = false;
				}
			}
		}
			
		return isValid;
	}

	@Override
	public boolean hasWarnings()
	{
		return super.hasWarnings();
	}

	/**
	 * Reads the two names from string variables and stores them in the inherited fields before
	 * saving. The cache update comes before super.saveObject(), so it has already happened if the
	 * save then throws ConfigBaseException.
	 */
	@Override
	public WMSResponse saveObject() throws ConfigBase.ConfigBaseException
	{
		vhostName = getStringVariable(Utils.indexOf("",3));
		appName = getStringVariable(Utils.indexOf("",-41));
		ApplicationsConfig.updateAppplicationInfoCache(vhostName, appName, this);
		return super.saveObject();
	}

	/**
	 * Both branches end in super.loadXMLNode, so the XML-backed fields are loaded whether or not
	 * the class lookup succeeds.
	 */
	@Override
	public boolean loadXMLNode(Node node, String extraPath)
	{
		try {
			// The server-status reads below happen only if the named class can be loaded. If it
			// can't, ClassNotFoundException is ignored and licenseType and inUse keep their
			// previous values.
			Class.forName(Severity.getChars(6, ""));
	        ServerStatusConfig serverStatusConfig = ServerStatusConfig.getThreadLocalObject();
	        // When the server is not DRM-licensed, a fixed looked-up string replaces the server's
	        // license type.
	        if (serverStatusConfig.isDrmLicensed())
	        	licenseType = serverStatusConfig.getLicenseType();
	        else
	        	licenseType = Utils.indexOf("",675);
	        inUse = serverStatusConfig.isDrmInUse();
		}
		catch(ClassNotFoundException clss) {
			
		}
        return super.loadXMLNode(node, extraPath);
	}
	
	/**
	 * Maps the two looked-up placeholder keys to the vhost and app names, lets getUrl build the
	 * URL for DRMConfig.class from that map, and casts what the generic REST fetch returns.
	 */
	public static DRMConfig getObjectFromREST(String vhostName, String appName, WMSClientSecurity sec)
	{
		HashMap<String, String> patternMap = new HashMap<String, String>();
		patternMap.put(Utils.indexOf("",31), vhostName);
		patternMap.put(Utils.indexOf("",-47), appName);
		String url = getUrl(patternMap, DRMConfig.class);
		return (DRMConfig)getObjectFromREST(url, DRMConfig.class, sec);
	}	
}
