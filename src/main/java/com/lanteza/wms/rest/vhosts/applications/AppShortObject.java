/*
 * Builds the short per-application summary used in application listings, serialized by Jackson and
 * XStream under the aliases on each field. The three-argument constructor derives the app type and
 * three on/off flags from a loaded ApplicationConfig. The no-argument constructor leaves every
 * field null for deserialization. Equality adds an app-type comparison to the superclass check.
 */
package com.lanteza.wms.rest.vhosts.applications;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.ShortObject;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.vhosts.applications.drm.DRMConfig;

import org.codehaus.jackson.annotate.JsonProperty;

public class AppShortObject extends ShortObject
{

	@JsonProperty("appType")
	@XStreamAlias("AppType")
	protected String appType;
	
	@JsonProperty("dvrEnabled")
	@XStreamAlias("DVREnabled")
	protected Boolean dvrEnabled;
	
	@JsonProperty("drmEnabled")
	@XStreamAlias("DRMEnabled")
	protected Boolean drmEnabled;

	
	@JsonProperty("transcoderEnabled")
	@XStreamAlias("TranscoderEnabled")
	protected Boolean transcoderEnabled;
	
	public AppShortObject()
	{
	}
	
	/**
	 * acObj must be non-null, since appType is read from it right away; each flag starts false and
	 * turns true only when the matching config part exists and matches.
	 */
	public AppShortObject(String name, ApplicationConfig acObj, String url)
	{
		super(name, url);

		this.appType=acObj.appType;
		
		this.drmEnabled=false;
		if(acObj.getModules()!=null)
		{
			// The DRM flag is an OR over three module constants from DRMConfig, so a module list
			// holding just one of them, for example only the second, still ends with the flag
			// true.
			this.drmEnabled|=acObj.getModules().contains(DRMConfig.drmEZDRMMod);
			this.drmEnabled|=acObj.getModules().contains(DRMConfig.drmBUYDRMMod);
			this.drmEnabled|=acObj.getModules().contains(DRMConfig.drmVerimatrixMod);
		}
		
		this.transcoderEnabled=false;
		if(acObj.transcoderConfig!=null && acObj.transcoderConfig.getLiveStreamTranscoder()!=null)
		{	
			// The stored transcoder value is lowercased before an exact compare with a fixed
			// string, so a case difference in the config still matches; any other value leaves the
			// flag false.
			this.transcoderEnabled=acObj.transcoderConfig.getLiveStreamTranscoder().toLowerCase().equals(Severity.getChars(1537,""));
		}

		this.dvrEnabled=false;
		if(acObj.streamConfig!=null && acObj.streamConfig.getLiveStreamPacketizer()!=null)
		{	
			// contains is a substring test, so the DVR flag turns true if any of the three fixed
			// strings appears anywhere in the packetizer value, even inside a longer combined
			// setting.
			this.dvrEnabled|=acObj.streamConfig.getLiveStreamPacketizer().contains(Severity.getChars(6,""));
			this.dvrEnabled|=acObj.streamConfig.getLiveStreamPacketizer().contains(Utils.indexOf("",20));
			this.dvrEnabled|=acObj.streamConfig.getLiveStreamPacketizer().contains(Utils.indexOf("",261));
		}
		
	}

	public String getAppType() 
	{
		return appType;
	}
	
	public void setAppType(String appType) 
	{
		this.appType=appType;
	}
	
	public Boolean getDvrEnabled() 
	{
		return dvrEnabled;
	}
	
	public void setDvrEnabled(Boolean dvrEnabled) {
		this.dvrEnabled = dvrEnabled;
	}

	public Boolean getDrmEnabled() {
		return drmEnabled;
	}

	public void setDrmEnabled(Boolean drmEnabled) {
		this.drmEnabled = drmEnabled;
	}

	public Boolean getTranscoderEnabled() {
		return transcoderEnabled;
	}

	public void setTranscoderEnabled(Boolean transcoderEnabled) {
		this.transcoderEnabled = transcoderEnabled;
	}
	
	@Override
	public boolean equals(Object other)
	{
		// The result is true only when the superclass equality holds and both appType values are
		// equal; appType must be non-null on this object.
		boolean _result=super.equals(other);
		
		return (_result &= this.appType.equals(((AppShortObject)other).appType));
	}
	
}
