/*
 * Builds the REST information object served at /restinfo: loadObject fills the API version,
 * central-config flag and build string, and two debug settings from the server XML can override
 * the first two. getObjectFromREST fetches the same object from a remote server. Only fields
 * marked with JsonProperty reach JSON because auto-detection is off, and the override fields are
 * also left out of XStream output.
 */
package com.lanteza.wms.rest;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamOmitField;
import com.lanteza.wms.bootstrap.Bootstrap;

import java.io.IOException;
import java.util.HashMap;
import java.util.jar.Attributes;
import java.util.jar.JarFile;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.codehaus.jackson.annotate.JsonProperty;

@JsonAutoDetect(JsonMethod.NONE)
@XStreamAlias("RESTInfo")
@WMSDescription(text="REST information",get="Retrieves the REST configuration information")
@WMSConfig(restLocation="/restinfo",restVerbs = "GET", xmlFilename="Server.xml")
public class RESTInfoConfig extends ConfigBase {
	@JsonProperty("apiVersion")
	@XStreamAlias("APIVersion")
	protected int apiVersion;

	@JsonProperty("restBuild")
	@XStreamAlias("RestBuild")
	protected String restBuild;

	@JsonProperty("centralConfig")
	@XStreamAlias("CentralConfig")
	protected boolean centralConfig;

	@JsonProperty("properties")
	@XStreamAlias("Properties")
	protected HashMap<String,String> properties = null;
	
	@XStreamOmitField
	@WMSFieldName(name="overrideAPIVersion")
	@WMSXMLProperty(root="/Root/Server/RESTInterface",name="debugRESTOverrideAPIVersion")
	private int overrideApiVersion = 0;
	
	@XStreamOmitField
	@WMSFieldName(name="overrideCentralConfig")
	@WMSXMLProperty(root="/Root/Server/RESTInterface",name="debugRESTOverrideCentralConfig")
	private boolean overrideCentralConfig = false;
	
	/**
	 * Serialized but never changed by loadObject, so it stays true unless a caller sets it.
	 */
	@JsonProperty("licenseValid")
	@XStreamAlias("LicenseValid")
	private boolean licenseValid = true;
	
	public int getApiVersion() {
		return apiVersion;
	}

	public void setApiVersion(int apiVersion) {
		this.apiVersion = apiVersion;
	}

	public boolean isCentralConfig() {
		return centralConfig;
	}

	public void setCentralConfig(boolean centralConfig) {
		this.centralConfig = centralConfig;
	}
	
	public boolean isLicenseValid() {
		return licenseValid;
	}

	public void setLicenseValid(boolean licenseValid) {
		this.licenseValid = licenseValid;
	}

	public HashMap<String, String> getProperties() {
		return properties;
	}
	
	public void setProperties(HashMap<String, String> properties) {
		this.properties = properties;
	}

	@Override
	public boolean loadObject()
	{
		// Defaults come first; each is replaced by its override field only when super.loadObject
		// did not list the matching variable in missingVariables.
		this.apiVersion = 1;
		this.centralConfig = Bootstrap.isServerURLConfig();
		super.loadObject();
		if(!super.missingVariables.contains(Utils.indexOf("", -43 - 5))) {
			this.apiVersion = this.overrideApiVersion;
		}
		if(!super.missingVariables.contains(Utils.indexOf("", 21 + 106))) {
			this.centralConfig = this.overrideCentralConfig;
		}
		
		super.version = null;
		
		String implementationVersion = "";
		try {
			// Reads Implementation-Version from the main attributes of a jar under the base path;
			// an IOException is ignored and leaves restBuild as the empty string.
			JarFile wmsjf = new JarFile(ConfigBase.wowzaBasePath+Utils.indexOf("", -66 - 38));
			java.util.jar.Manifest m = wmsjf.getManifest();
			java.util.jar.Attributes attributes = m.getMainAttributes();
			implementationVersion = attributes.getValue(java.util.jar.Attributes.Name.IMPLEMENTATION_VERSION);
		} catch (IOException e) {
		}
		this.restBuild = implementationVersion;
		
		return true;
	}

	/**
	 * Fetches from the URL configured for this class and casts whatever the generic
	 * getObjectFromREST returns for it.
	 */
	public static RESTInfoConfig getObjectFromREST(WMSClientSecurity security) {
		return (RESTInfoConfig)getObjectFromREST(getUrl(RESTInfoConfig.class), RESTInfoConfig.class, security);
	}

}
