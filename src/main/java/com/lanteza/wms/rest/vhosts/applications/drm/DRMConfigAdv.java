/*
 * Describes an application's advanced DRM settings, which are kept in Application.xml and reached
 * over REST at the drm/adv location with GET and PUT. Each setting field is bound to a property
 * under /Root/Application, belongs to a named section, and has a default given in its annotations.
 * XStream leaves every field out of its output. The static getObjectFromREST methods build the
 * resource URL from the vhost and application names, add an optional suffix, and hand the fetch to
 * the base class. Validation and warning checks are passed unchanged to ApplicationConfigAdvBase.
 */
package com.lanteza.wms.rest.vhosts.applications.drm;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamOmitField;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSDescription;
import com.lanteza.wms.rest.WMSXMLAdvSetting;
import com.lanteza.wms.rest.WMSXMLProperty;
import com.lanteza.wms.rest.vhosts.applications.ApplicationConfigAdvBase;

import java.util.HashMap;

import javax.validation.ConstraintValidatorContext;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;

/**
 * Jackson auto-detection is turned off, and no field in this class carries a JsonProperty
 * annotation, so that auto-detection picks up none of its fields.
 */
@JsonAutoDetect(value = { JsonMethod.NONE }) 
@XStreamAlias("DRMAdv")
@WMSDescription(text = "Application Advanced DRM", get = "Retrieves the advanced DRM configuration for the specified Application", put = "Updates the advanced DRM configuration for the specified Application")
@WMSConfig(xmlFilename = "Application.xml", restLocation = "/v2/servers/{serverName}/vhosts/{vhostName}/applications/{appName}/drm/adv", restVerbs = "GET,PUT")
public class DRMConfigAdv extends ApplicationConfigAdvBase
{
	// Set by the two-argument constructor to the same name passed to the base class; XStream does
	// not write it.
	@XStreamOmitField
	protected String name;
	
    @XStreamOmitField
    @WMSXMLAdvSetting(name = "", sectionName = "DRM-EZDRM", hasDefault = true, defaultBoolean = false)
    @WMSXMLProperty(name = "", root = "/Root/Application")
    protected boolean drmEZDRMDebugLog;
    
    // Each setting pairs WMSXMLAdvSetting, which gives its section and default, with
    // WMSXMLProperty, which places it under /Root/Application; settings in the same section share
    // a sectionName, such as DRM-BuyDRM here.
    @XStreamOmitField
    @WMSXMLAdvSetting(name = "drmBuyDRMDebugLog", sectionName = "DRM-BuyDRM", hasDefault = true, defaultBoolean = false)
    @WMSXMLProperty(name = "drmBuyDRMDebugLog", root = "/Root/Application")
    protected boolean drmBuyDRMDebugLog;
    
    @XStreamOmitField
    @WMSXMLAdvSetting(name = "drmBuyDRMActionLog", sectionName = "DRM-BuyDRM", hasDefault = true, defaultBoolean = false)
    @WMSXMLProperty(name = "drmBuyDRMActionLog", root = "/Root/Application")
    protected boolean drmBuyDRMActionLog;
    
    @XStreamOmitField
    @WMSXMLAdvSetting(name = "drmBuyDRMStreamNameMapFile", sectionName = "DRM-BuyDRM", hasDefault = true, defaultString = "")
    @WMSXMLProperty(name = "drmBuyDRMStreamNameMapFile", root = "/Root/Application")
    protected String drmBuyDRMStreamNameMapFile;
    
    @XStreamOmitField
    @WMSXMLAdvSetting(name = "drmVerimatrixDebugLog", sectionName = "DRM-Verimatrix-Common", hasDefault = true, defaultBoolean = false)
    @WMSXMLProperty(name = "drmVerimatrixDebugLog", root = "/Root/Application")
    protected boolean drmVerimatrixDebugLog;
    
    @XStreamOmitField
    @WMSXMLAdvSetting(name = "drmVerimatrixUseBackdoorURL", sectionName = "DRM-Verimatrix-Common", hasDefault = true, defaultBoolean = false)
    @WMSXMLProperty(name = "drmVerimatrixUseBackdoorURL", root = "/Root/Application")
    protected boolean drmVerimatrixUseBackdoorURL;
    
    // The ping interval and the ping timeout below both default to 4000.
    @XStreamOmitField
    @WMSXMLAdvSetting(name = "drmVerimatrixPingInterval", sectionName = "DRM-Verimatrix-Common", hasDefault = true, defaultInt = 4000)
    @WMSXMLProperty(name = "drmVerimatrixPingInterval", root = "/Root/Application")
    protected int drmVerimatrixPingInterval;
    
    @XStreamOmitField
    @WMSXMLAdvSetting(name = "drmVerimatrixPingTimeout", sectionName = "DRM-Verimatrix-Common", hasDefault = true, defaultInt = 4000)
    @WMSXMLProperty(name = "drmVerimatrixPingTimeout", root = "/Root/Application")
    protected int drmVerimatrixPingTimeout;

    // The default path holds a ${...} placeholder. VerimatrixStreamMapsConfig reads a property
    // with this same name and expands such placeholders through
    // SystemUtils.expandEnvironmentVariables before it opens the file.
    @XStreamOmitField
    @WMSXMLAdvSetting(name = "drmVerimatrixStreamToResourceMapperPath", sectionName = "DRM-Verimatrix-Common", hasDefault = true, defaultString = "${com.lanteza.wms.context.VHostConfigHome}/conf/verimatrixstreammap.txt")
    @WMSXMLProperty(name = "drmVerimatrixStreamToResourceMapperPath", root = "/Root/Application")
    protected String drmVerimatrixStreamToResourceMapperPath;
    
    @XStreamOmitField
    @WMSXMLAdvSetting(name = "drmVerimatrixCupertinoCallCreate", sectionName = "DRM-Verimatrix-AppleHLS", hasDefault = true, defaultBoolean = false)
    @WMSXMLProperty(name = "drmVerimatrixCupertinoCallCreate", root = "/Root/Application")
    protected boolean drmVerimatrixCupertinoCallCreate;
    
    // Defaults to 0, while the position count below defaults to 1.
    @XStreamOmitField
    @WMSXMLAdvSetting(name = "drmVerimatrixCupertinoKeyRotateInterval", sectionName = "DRM-Verimatrix-AppleHLS", hasDefault = true, defaultInt = 0)
    @WMSXMLProperty(name = "drmVerimatrixCupertinoKeyRotateInterval", root = "/Root/Application")
    protected int drmVerimatrixCupertinoKeyRotateInterval;
    
    @XStreamOmitField
    @WMSXMLAdvSetting(name = "drmVerimatrixCupertinoDefaultPositionCount", sectionName = "DRM-Verimatrix-AppleHLS", hasDefault = true, defaultInt = 1)
    @WMSXMLProperty(name = "drmVerimatrixCupertinoDefaultPositionCount", root = "/Root/Application")
    protected int drmVerimatrixCupertinoDefaultPositionCount;
    
    @XStreamOmitField
    @WMSXMLAdvSetting(name = "drmVerimatrixCupertinoLiveStreamPacketizer", sectionName = "DRM-Verimatrix-AppleHLS", hasDefault = true, defaultString = "cupertinostreamingpacketizer")
    @WMSXMLProperty(name = "drmVerimatrixCupertinoLiveStreamPacketizer", root = "/Root/Application")
    protected String drmVerimatrixCupertinoLiveStreamPacketizer;
    
    @XStreamOmitField
    @WMSXMLAdvSetting(name = "drmVerimatrixCupertinoKeyServerSecure", sectionName = "DRM-Verimatrix-AppleHLS", hasDefault = true, defaultBoolean = false)
    @WMSXMLProperty(name = "drmVerimatrixCupertinoKeyServerSecure", root = "/Root/Application")
    protected boolean drmVerimatrixCupertinoKeyServerSecure;
    
    @XStreamOmitField
    @WMSXMLAdvSetting(name = "drmVerimatrixCupertinoRequestTimeout", sectionName = "DRM-Verimatrix-AppleHLS", hasDefault = true, defaultInt = 5000)
    @WMSXMLProperty(name = "drmVerimatrixCupertinoRequestTimeout", root = "/Root/Application")
    protected int drmVerimatrixCupertinoRequestTimeout;
    
    @XStreamOmitField
    @WMSXMLAdvSetting(name = "drmVerimatrixCupertinoIfFailFakeKey", sectionName = "DRM-Verimatrix-AppleHLS", hasDefault = true, defaultBoolean = false)
    @WMSXMLProperty(name = "drmVerimatrixCupertinoIfFailFakeKey", root = "/Root/Application")
    protected boolean drmVerimatrixCupertinoIfFailFakeKey;
    
    @XStreamOmitField
    @WMSXMLAdvSetting(name = "drmVerimatrixCupertinoFailLicenseURL", sectionName = "DRM-Verimatrix-AppleHLS", hasDefault = true, defaultString = "http://localhost")
    @WMSXMLProperty(name = "drmVerimatrixCupertinoFailLicenseURL", root = "/Root/Application")
    protected String drmVerimatrixCupertinoFailLicenseURL;
    
    @XStreamOmitField
    @WMSXMLAdvSetting(name = "drmVerimatrixSmoothKeyServerSecure", sectionName = "DRM-Verimatrix-Smooth", hasDefault = true, defaultBoolean = false)
    @WMSXMLProperty(name = "drmVerimatrixSmoothKeyServerSecure", root = "/Root/Application")
    protected boolean drmVerimatrixSmoothKeyServerSecure;
    
    @XStreamOmitField
    @WMSXMLAdvSetting(name = "drmVerimatrixSmoothRequestTimeout", sectionName = "DRM-Verimatrix-Smooth", hasDefault = true, defaultInt = 5000)
    @WMSXMLProperty(name = "drmVerimatrixSmoothRequestTimeout", root = "/Root/Application")
    protected int drmVerimatrixSmoothRequestTimeout;
    
    @XStreamOmitField
    @WMSXMLAdvSetting(name = "drmVerimatrixSmoothIfFailFakeKey", sectionName = "DRM-Verimatrix-Smooth", hasDefault = true, defaultBoolean = false)
    @WMSXMLProperty(name = "drmVerimatrixSmoothIfFailFakeKey", root = "/Root/Application")
    protected boolean drmVerimatrixSmoothIfFailFakeKey;
    
    @XStreamOmitField
    @WMSXMLAdvSetting(name = "drmVerimatrixSmoothFailLicenseURL", sectionName = "DRM-Verimatrix-Smooth", hasDefault = true, defaultString = "http://localhost")
    @WMSXMLProperty(name = "drmVerimatrixSmoothFailLicenseURL", root = "/Root/Application")
    protected String drmVerimatrixSmoothFailLicenseURL;
    
    // Leaves every field at its Java default (false, 0 or null); it does not apply the annotation
    // defaults itself.
    public DRMConfigAdv()
    {
    	
    }
    
    // Passes both names to the base class and also keeps the name in this class's own name field.
    public DRMConfigAdv(String vhostName, String name)
    {
    	super(vhostName,name);
    	this.name = name;
    }
    
	// Adds no checks of its own; the result comes from the base class.
	@Override
    public boolean hasWarnings()
	{
		return super.hasWarnings();
	}
	
	// Validation is left entirely to ApplicationConfigAdvBase, so no DRM setting gets a range
	// check here.
	@Override
    public boolean isValid(ConstraintValidatorContext context)
	{
		return super.isValid(context);
	}
	
	// Passes an empty suffix, which the four-argument overload treats the same as null, so no
	// suffix is added.
	public static DRMConfigAdv getObjectFromREST(String vhostName, String appName, WMSClientSecurity security)
	{
		return getObjectFromREST(vhostName, appName, "", security);
	}
	
	// Fills the vhost and application placeholders of the restLocation template through getUrl,
	// using keys from Severity.getChars and Utils.indexOf. Any suffix is added to the URL as it
	// is, without URL encoding, unlike VerimatrixStreamMapsConfig. The base fetch result is cast
	// back to this type.
	public static DRMConfigAdv getObjectFromREST(String vhostName, String appName, String suffix, WMSClientSecurity security)
	{
		HashMap urlParams = new HashMap<>();
		urlParams.put(Severity.getChars(87 + 54, ""), vhostName);
		urlParams.put(Utils.indexOf("", 80 + 31), appName);
		String strURL = getUrl(urlParams,DRMConfigAdv.class);
		if(suffix != null && !suffix.isEmpty())
				strURL += "" + suffix;
		return (DRMConfigAdv)getObjectFromREST(strURL,DRMConfigAdv.class, security);
	}	 
}
