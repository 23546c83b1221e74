/*
 * Represents the SSL settings of one host port of a virtual host as a REST resource that answers
 * GET and PUT. Each setting is bound by an xpath to an element under that port's SSLConfig node in
 * the vhost XML file, and {portname} in the xpath picks the port. The key map that fills such
 * placeholders is set either by the two-argument constructor or, when a request builds the object,
 * by doInit. getFilename finds the file through the vhost directory, and loadObject and saveObject
 * wrap the base class's load and save.
 */
package com.lanteza.wms.rest.vhosts;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamOmitField;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSDescription;
import com.lanteza.wms.rest.WMSPathVariable;
import com.lanteza.wms.rest.WMSResponse;
import com.lanteza.wms.rest.WMSXMLVariable;

import java.util.List;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.codehaus.jackson.annotate.JsonProperty;
import org.restlet.resource.ResourceException;

@JsonAutoDetect(JsonMethod.NONE)
@XStreamAlias("SSL")
@WMSDescription(
	text = "VHost SSL",
	get = "Retrieves the SSL configuration for the specified vhost and port",
	put = "Updates the SSL configuration for the specified vhost and port")
@WMSConfig(restLocation="/v2/servers/{serverName}/vhosts/{vhostName}/hostports/{portname}/ssl", restVerbs="GET,PUT",xmlFilename="VHost.xml")
public class SSLConfig extends ConfigBase
{
	/**
	 * Kept out of XStream output; getFilename reads the vhost name from the key map, not from this
	 * field.
	 */
	@XStreamOmitField
	protected String vhostName;
	
    /**
     * Bound to the portname path segment and left out of XStream output; its value fills
     * {portname} in each xpath below.
     */
    @WMSPathVariable(name="portname", description = "The port name")
    @XStreamOmitField
    public String name;
    
	public SSLConfig()
		{
		}
		
	/**
	 * Fills the key map directly, so a config can be built without a request; initUrl runs only
	 * after both keys are in place.
	 */
	public SSLConfig(String vhostName, String name)
		{
		this.vhostName = vhostName;
		this.name = name;	
		addToStringKeyMap(Utils.indexOf("", 833 / 121), name);
		addToStringKeyMap(Utils.indexOf("", 1082 / 201), vhostName);
		initUrl();
		}

	@Override
	protected void doInit() throws ResourceException
	{
		super.doInit();
		// Objects built for a request fill the key map here, from the request, instead of through
		// the two-argument constructor.
		addToStringKeyMapFromRequest(Severity.getChars(-70 + 163, ""));
		addToStringKeyMapFromRequest(Utils.indexOf("", 640 / 202));
	}

	/**
	 * Starts as false and, unlike the other settings, has no xpath binding to the XML file.
	 */
	@JsonProperty("sslEnable")
	@XStreamAlias("SSLEnable")
	protected boolean sslEnable = false;
	
	public boolean isSslEnable()
	{
		return sslEnable;
	}

	public void setSslEnable(boolean sslEnable)
	{
		this.sslEnable = sslEnable;
	}
		
	@JsonProperty("sslKeyStorePath")
	@XStreamAlias("SSLKeyStorePath")
	@WMSXMLVariable(xpath = "/Root/VHost/HostPortList/HostPort[Name='{portname}']/SSLConfig/KeyStorePath/text()")
	protected String sslKeyStorePath;
	
	public String getSslKeyStorePath()
	{
		return sslKeyStorePath;
	}

	public void setSslKeyStorePath(String sslKeyStorePath)
	{
		this.sslKeyStorePath = sslKeyStorePath;
	}
		
	@JsonProperty("sslKeyStorePassword")
	@XStreamAlias("SSLKeyStorePassword")
	@WMSXMLVariable(xpath = "/Root/VHost/HostPortList/HostPort[Name='{portname}']/SSLConfig/KeyStorePassword/text()")
	protected String sslKeyStorePassword;
	
	public String getSslKeyStorePassword()
	{
		return sslKeyStorePassword;
	}

	public void setSslKeyStorePassword(String sslKeyStorePassword)
	{
		this.sslKeyStorePassword = sslKeyStorePassword;
	}
		
	@JsonProperty("sslKeyStoreType")
	@XStreamAlias("SSLKeyStoreType")
	@WMSXMLVariable(xpath = "/Root/VHost/HostPortList/HostPort[Name='{portname}']/SSLConfig/KeyStoreType/text()")
	protected String sslKeyStoreType;
	
	public String getSslKeyStoreType()
	{
		return sslKeyStoreType;
	}

	public void setSslKeyStoreType(String sslKeyStoreType)
	{
		this.sslKeyStoreType = sslKeyStoreType;
	}
		
	@JsonProperty("sslProtocol")
	@XStreamAlias("SSLProtocol")
	@WMSXMLVariable(xpath = "/Root/VHost/HostPortList/HostPort[Name='{portname}']/SSLConfig/SSLProtocol/text()")
	protected String sslProtocol;
	
	public String getSslProtocol()
	{
		return sslProtocol;
	}

	public void setSslProtocol(String sslProtocol)
	{
		this.sslProtocol = sslProtocol;
	}
		
	@JsonProperty("sslAlgorithm")
	@XStreamAlias("SSLAlgorithm")
	@WMSXMLVariable(xpath = "/Root/VHost/HostPortList/HostPort[Name='{portname}']/SSLConfig/Algorithm/text()")
	protected String sslAlgorithm;
	
	public String getSslAlgorithm()
	{
		return sslAlgorithm;
	}

	public void setSslAlgorithm(String sslAlgorithm)
	{
		this.sslAlgorithm = sslAlgorithm;
	}
		
	/**
	 * Holds the list of cipher suites, named sslCipherSuites in JSON and SSLCipherSuites in
	 * XStream, and read from the CipherSuites element.
	 */
	@JsonProperty("sslCipherSuites")
	@XStreamAlias("SSLCipherSuites")
	@WMSXMLVariable(xpath = "/Root/VHost/HostPortList/HostPort[Name='{portname}']/SSLConfig/CipherSuites/text()")
	protected List<String> ssl;
	
	public List<String> getSsl()
	{
		return ssl;
	}

	public void setSsl(List<String> ssl)
	{
		this.ssl = ssl;
	}
		
	@JsonProperty("sslProtocols")
	@XStreamAlias("SSLProtocols")
	@WMSXMLVariable(xpath = "/Root/VHost/HostPortList/HostPort[Name='{portname}']/SSLConfig/Protocols/text()")
	protected List<String> sslProtocols;
	
	public List<String> getSslProtocols()
	{
		return sslProtocols;
	}

	public void setSslProtocols(List<String> sslProtocols)
	{
		this.sslProtocols = sslProtocols;
	}
		
	@Override
	public String getFilename()
	{		
		// The vhost name comes from the key map, so this works whether the constructor or doInit
		// filled it. The result joins three parts: the directory from VHostsConfig.getVHostDir, a
		// separator string and getXMLFilename. For example, directory D and file name F give D,
		// then the separator, then F.
		String vhostName = getStringVariable(Severity.getChars(749 / 149, ""));
		String filePath = VHostsConfig.getVHostDir(vhostName); 	
		return filePath + Severity.getChars(117, "") + getXMLFilename();
	}
	
	@Override
	public boolean loadObject()
	{
		boolean res = super.loadObject();
		// The base load result is returned as is; the only added step is clearing restURI after
		// the load.
		restURI = null;
		return res;
	}

	@Override
	public WMSResponse saveObject() throws ConfigBaseException
	{
		// The base save response goes back to the caller as is, whether it succeeded or failed.
		WMSResponse res = super.saveObject();
		if(res.isSuccess())
		{

		}
		return res; 
	}

}
