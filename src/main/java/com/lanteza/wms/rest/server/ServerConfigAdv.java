/*
 * Holds the advanced server settings served at the server's adv location, all backed by
 * Server.xml. The JMX remote fields are bound by XPath, and the license-server proxy fields are
 * bound as named properties under the server root. Each of these carries an advanced-setting
 * section and name and is left out of XStream output. The listener list is mapped as an XML list
 * keyed by each listener's base class. Static readers fetch the object over REST, with one
 * overload appending a group to the URL.
 */
package com.lanteza.wms.rest.server;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamOmitField;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.ConfigBaseAdv;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSDescription;
import com.lanteza.wms.rest.WMSXMLAdvSetting;
import com.lanteza.wms.rest.WMSXMLList;
import com.lanteza.wms.rest.WMSXMLProperty;
import com.lanteza.wms.rest.WMSXMLVariable;
import com.lanteza.wms.rest.server.listeners.ServerListenerConfig;

import java.util.ArrayList;
import java.util.List;

import javax.validation.ConstraintValidatorContext;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.codehaus.jackson.annotate.JsonProperty;

@JsonAutoDetect(JsonMethod.NONE)

@XStreamAlias("ServerAdv")
@WMSDescription(text = "Advanced Server configuration", 
	   			get = "Retrieves the advanced Server configuration", 
	   			put =  "Updates the advanced Server configuration")

@WMSConfig(		restLocation = "/v2/servers/{serverName}/adv", 
				restVerbs="GET,PUT",
				xmlFilename = "Server.xml")


public class ServerConfigAdv extends ConfigBaseAdv 
{
	/**
	 * Like every JMX field below, this is omitted from XStream serialization and is reached
	 * through its advanced-setting entry in the JMXRemoteConfiguration section instead.
	 */
	@XStreamOmitField
    @WMSXMLAdvSetting(
	        sectionName = "JMXRemoteConfiguration",
	        name = "enable")
    @WMSXMLVariable(xpath = "/Root/Server/JMXRemoteConfiguration/Enable/text()")
	protected boolean jmxEnable;

	@XStreamOmitField
    @WMSXMLAdvSetting(
	        sectionName = "JMXRemoteConfiguration",
	        name = "ipAddress")
    @WMSXMLVariable(xpath = "/Root/Server/JMXRemoteConfiguration/IpAddress/text()")
	protected String jmxIpAddress;

	@XStreamOmitField
    @WMSXMLAdvSetting(
	        sectionName = "JMXRemoteConfiguration",
	        name = "rmiServerHostName")
    @WMSXMLVariable(xpath = "/Root/Server/JMXRemoteConfiguration/RMIServerHostName/text()")
	protected String rmiServerHostName;

	@XStreamOmitField
    @WMSXMLAdvSetting(
	        sectionName = "JMXRemoteConfiguration",
	        name = "rmiConnectionPort")
    @WMSXMLVariable(xpath = "/Root/Server/JMXRemoteConfiguration/RMIConnectionPort/text()")	
	protected int rmiConnectionPort;

	@XStreamOmitField
    @WMSXMLAdvSetting(
	        sectionName = "JMXRemoteConfiguration",
	        name = "authenticate")
    @WMSXMLVariable(xpath = "/Root/Server/JMXRemoteConfiguration/Authenticate/text()")
	protected boolean authenticate;

	@XStreamOmitField
    @WMSXMLAdvSetting(
	        sectionName = "JMXRemoteConfiguration",
	        name = "rmiRegistryPort")
    @WMSXMLVariable(xpath = "/Root/Server/JMXRemoteConfiguration/RMIRegistryPort/text()")
	protected int rmiRegistryPort;
	
	@XStreamOmitField
    @WMSXMLAdvSetting(
	        sectionName = "JMXRemoteConfiguration",
	        name = "passwordFile")
    @WMSXMLVariable(xpath = "/Root/Server/JMXRemoteConfiguration/PasswordFile/text()")
	protected String jmxPasswordFile;
	
	@XStreamOmitField
    @WMSXMLAdvSetting(
	        sectionName = "JMXRemoteConfiguration",
	        name = "accessFile")
    @WMSXMLVariable(xpath = "/Root/Server/JMXRemoteConfiguration/AccessFile/text()")
	protected String jmxAccessFile;

	@XStreamOmitField
    @WMSXMLAdvSetting(
	        sectionName = "JMXRemoteConfiguration",
	        name = "sslSecure")
    @WMSXMLVariable(xpath = "/Root/Server/JMXRemoteConfiguration/SSLSecure/text()")	
	protected boolean jmxSLLSecure;
	
	  /**
	   * The four proxy fields have declared defaults: empty strings for address, username and
	   * password, and 8080 for the port. These are stored as properties under /Root/Server, not at
	   * XPath text nodes.
	   */
	  @XStreamOmitField
	    @WMSXMLAdvSetting(
		        sectionName = "LicenseServerProxy",
		        name = "licenseServerProxyAddress",
		        hasDefault = true,
		        defaultString = "")
	    @WMSXMLProperty(root = "/Root/Server", name = "licenseServerProxyAddress")
	  	protected String licenseServerProxyAddress;
	 
	    @XStreamOmitField
	    @WMSXMLAdvSetting(
		        sectionName = "LicenseServerProxy",
		        name = "licenseServerProxyPort",
		        hasDefault = true,
		        defaultInt = 8080)
	    @WMSXMLProperty(root = "/Root/Server", name = "licenseServerProxyPort")
	  	protected int licenseServerProxyPort;
	 
	    @XStreamOmitField
	    @WMSXMLAdvSetting(
		        sectionName = "LicenseServerProxy",
		        name = "licenseServerProxyUsername",
		        hasDefault = true,
		        defaultString = "")
	    @WMSXMLProperty(root = "/Root/Server", name = "licenseServerProxyUsername")
	  	protected String licenseServerProxyUsername;
	 
	    @XStreamOmitField
	    @WMSXMLAdvSetting(
		        sectionName = "LicenseServerProxy",
		        name = "licenseServerProxyPassword",
		        hasDefault = true,
		        defaultString = "")
	    @WMSXMLProperty(root = "/Root/Server", name = "licenseServerProxyPassword")
	  	protected String licenseServerProxyPassword;
	
	/**
	 * Entries are matched by the text at ServerListener/BaseClass under the listed path, exposed
	 * under the key name baseclass, so two listeners with the same base class share one key.
	 */
	@JsonProperty("serverListeners")
	@XStreamAlias("ServerListeners")
	@WMSXMLList(xpath = "/Root/Server/ServerListeners", keyxpath = "/ServerListener/BaseClass", keyName = "baseclass")
	protected List<ServerListenerConfig> serverListeners;
	
	public ServerConfigAdv()
	{
		initUrl();
	}
	
	/**
	 * The base setup runs first. A fresh list is then assigned, so the three entries added here
	 * replace any list the field held.
	 */
	@Override
	protected void subConstructor(boolean newObject)
	{
		super.subConstructor(newObject);
		pathsForUndocumentedProperties = new ArrayList<String>();
		pathsForUndocumentedProperties.add(Severity.getChars(11 * 31, ""));
		pathsForUndocumentedProperties.add(Severity.getChars(66 - 35, ""));
		pathsForUndocumentedProperties.add(Utils.indexOf("", -47 - -41));
	}
	
	public List<ServerListenerConfig> getServerListeners() 
	{
		return serverListeners;
	}
	
	public void setServerListeners(List<ServerListenerConfig> serverListeners) 
	{
		this.serverListeners = serverListeners;
	}

	/**
	 * It adds nothing to the inherited result.
	 */
	@Override
	public boolean hasWarnings() 
	{
		return super.hasWarnings();
	}

	/**
	 * Validation is entirely inherited; this class adds no rules of its own.
	 */
	@Override
	public boolean isValid(ConstraintValidatorContext context)
	{
		return super.isValid(context);
	}

	public static ServerConfigAdv getObjectFromREST(WMSClientSecurity wmsClientSecurity)
	{
		return (ServerConfigAdv)ConfigBase.getObjectFromREST(ConfigBase.getUrl(ServerConfigAdv.class), ServerConfigAdv.class, wmsClientSecurity);
	}
	
	/**
	 * A null or empty group leaves the URL unchanged, giving the same request as the one-argument
	 * overload. Any other group is appended directly with no separator, so a base URL U and group
	 * "x" give "Ux".
	 */
	public static ServerConfigAdv getObjectFromREST(String group, WMSClientSecurity wmsClientSecurity)
	{
		String url = ConfigBase.getUrl(ServerConfigAdv.class);
		
		if (group == null || group.isEmpty() == true)
		{
			group = "";
		}
		url += "" + group;
		return (ServerConfigAdv)ConfigBase.getObjectFromREST(url, ServerConfigAdv.class, wmsClientSecurity);
	}
}
