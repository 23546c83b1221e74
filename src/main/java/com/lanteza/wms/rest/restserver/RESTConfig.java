/*
 * Holds the settings for the REST listener and its documentation server. Each mapped field is read
 * from Server.xml by its XPath annotation and exposed to JSON by its property name; field
 * initializers and the constructor supply the defaults. loadObject runs the base load, then turns
 * the authentication method strings into basic or digest flags, copies the trade-show and debug
 * switches into inherited and static state, and records whether central configuration is active.
 * Read the authentication flags only after loadObject, because before it they still hold their
 * field defaults. Validation defers to the base class, and no warnings are ever reported.
 */
package com.lanteza.wms.rest.restserver;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamOmitField;
import com.lanteza.wms.bootstrap.Bootstrap;
import com.lanteza.wms.rest.ActionBase;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSXMLProperty;
import com.lanteza.wms.rest.WMSXMLVariable;

import java.util.ArrayList;
import java.util.List;

import javax.validation.ConstraintValidatorContext;

import org.codehaus.jackson.annotate.JsonProperty;

@XStreamAlias("RESTConfig")
@WMSConfig(restVerbs="",restLocation="",xmlFilename="Server.xml")
public class RESTConfig extends ConfigBase 
{
	/**
	 * Both the REST listener and the documentation server start out disabled, so either one runs
	 * only when the XML sets its Enable value.
	 */
	public static final boolean DEFAULT_RESTINTERACE_ENABLED = false;
	public static final String XPATH_RESTINTERFACE_ENABLED = "";
	public static final boolean DEFAULT_RESTDOCUMENTATIONSERVER_ENABLED = false;
	public static final String XPATH_RESTDOCUMENTATIONSERVER_ENABLED = "";
	
	/**
	 * RESTServer checks this flag in both its constructor and start; when it is false, no listener
	 * is created and start only logs a message.
	 */
	@JsonProperty("enable")
	@WMSXMLVariable(xpath="/Root/Server/RESTInterface/Enable/text()")
	protected boolean enable = DEFAULT_RESTINTERACE_ENABLED;

	/**
	 * When this is null or empty, RESTServer sets no bind address on the server, and start
	 * substitutes a fixed host string that it uses only in its log lines.
	 */
	@JsonProperty("ipAddress")
	@WMSXMLVariable(xpath="/Root/Server/RESTInterface/IPAddress/text()")
	protected String ipAddress = Utils.indexOf("", 58-29);

	/**
	 * The same port is used for the HTTP or HTTPS listener and for the URL of the internal client
	 * built in authenticateClient.
	 */
	@JsonProperty("port")
	@WMSXMLVariable(xpath="/Root/Server/RESTInterface/Port/text()")
	protected int port = 8087;

	/**
	 * This has no default. loadObject compares it case-insensitively and sets at most one of
	 * basicAuthEnabled or digestEnabled; when it is null or matches neither, both stay false.
	 */
	@JsonProperty("authenticationMethod")
	@WMSXMLVariable(xpath="/Root/Server/RESTInterface/AuthenticationMethod/text()")
	protected String authenticationMethod;
	
	@JsonProperty("diagnosticURLEnable")
	@WMSXMLVariable(xpath="/Root/Server/RESTInterface/DiagnosticURLEnable/text()")
	protected boolean diagnosticURLEnable = true;

	/**
	 * This flag has no XML mapping. loadObject always resets it, so its initial true value is seen
	 * only before loading.
	 */
	protected boolean digestEnabled = true;
	
	protected boolean basicAuthEnabled = false;

	@JsonProperty("sslEnable")
	@WMSXMLVariable(xpath="/Root/Server/RESTInterface/SSLConfig/Enable/text()")
	protected boolean sslEnable = false;

	@JsonProperty("sslKeyStorePath")
	@WMSXMLVariable(xpath="/Root/Server/RESTInterface/SSLConfig/KeyStorePath/text()")
	protected String sslKeyStorePath = "";

	/**
	 * RESTServer passes this one password under two separate SSL context parameters.
	 */
	@JsonProperty("sslKeyStorePassword")
	@WMSXMLVariable(xpath="/Root/Server/RESTInterface/SSLConfig/KeyStorePassword/text()")
	protected String sslKeyStorePassword = "";

	@JsonProperty("sslKeyStoreType")
	@WMSXMLVariable(xpath="/Root/Server/RESTInterface/SSLConfig/KeyStoreType/text()")
	protected String sslKeyStoreType = Severity.getChars(-42-(-63),"");

	@JsonProperty("sslProtocol")
	@WMSXMLVariable(xpath="/Root/Server/RESTInterface/SSLConfig/SSLProtocol/text()")
	protected String sslProtocol = Utils.indexOf("", 37+50);

	@JsonProperty("sslAlgorithm")
	@WMSXMLVariable(xpath="/Root/Server/RESTInterface/SSLConfig/Algorithm/text()")
	protected String sslAlgorithm = Utils.indexOf("", 64+57);
	
	/**
	 * This stays null unless the XML supplies it; RESTServer skips the parameter when the list is
	 * null or empty.
	 */
	@JsonProperty("sslCipherSuites")
	@WMSXMLVariable(xpath="/Root/Server/RESTInterface/SSLConfig/CipherSuites/text()")
	protected List<String> sslCipherSuites;

	@JsonProperty("sslprotocols")
	@WMSXMLVariable(xpath="/Root/Server/RESTInterface/SSLConfig/Protocols/text()")
	protected List<String> sslprotocols;

	/**
	 * The constructor seeds this list with three entries before any XML is read.
	 */
	@JsonProperty("ipWhiteList")
	@WMSXMLVariable(xpath="/Root/Server/RESTInterface/IPWhiteList/text()")
	protected List<String> ipWhiteList;
	
	@JsonProperty("ipBlackList")
	@WMSXMLVariable(xpath="/Root/Server/RESTInterface/IPBlackList/text()")
	protected List<String> ipBlackList;

	@JsonProperty("enableXMLFile")
	@WMSXMLVariable(xpath="/Root/Server/RESTInterface/EnableXMLFile/text()")
	protected boolean enableXMLFile = false;

	/**
	 * These debug switches are left out of XStream serialization and are read as named properties
	 * under the RESTInterface root rather than by XPath.
	 */
	@XStreamOmitField
	@WMSXMLProperty(root="/Root/Server/RESTInterface",name="debugEnable")
	protected boolean debugRESTEnabled  =false;

	@XStreamOmitField
	@WMSXMLProperty(root="/Root/Server/RESTInterface",name="debugRestletEnable")
	protected boolean debugRestlet = false;

	/**
	 * loadObject copies this into both the inherited trade-show field and the static
	 * ActionBase.inTradeShowMode.
	 */
	@XStreamOmitField
	@WMSXMLProperty(root="/Root/Server/RESTInterface",name="debugTradeShowMode")
	protected boolean debugRESTTradeShowMode = false;
	
	@JsonProperty("documentationServerEnable")
	@WMSXMLVariable(xpath="/Root/Server/RESTInterface/DocumentationServerEnable/text()")
	protected boolean documentationServerEnable = DEFAULT_RESTDOCUMENTATIONSERVER_ENABLED;

	@JsonProperty("documentationServerPort")
	@WMSXMLVariable(xpath="/Root/Server/RESTInterface/DocumentationServerPort/text()")
	protected int documentationServerPort = 8089;

	@JsonProperty("documentationServerAuthenticationMethod")
	@WMSXMLVariable(xpath="/Root/Server/RESTInterface/DocumentationServerAuthenticationMethod/text()")
	protected String documentationServerAuthenticationMethod;
	
	/**
	 * These two flags are derived the same way as basicAuthEnabled and digestEnabled, but from
	 * documentationServerAuthenticationMethod.
	 */
	protected boolean documentationServerBasicAuthEnabled = false;
	
	protected boolean documentationServerDigestEnabled = true;

	public RESTConfig() 
	{
		ipWhiteList = new ArrayList<String>();
		ipWhiteList.add(Severity.getChars(49-16, ""));
		ipWhiteList.add(Utils.indexOf("", 1113/213));
		ipWhiteList.add(Utils.indexOf("", 112+125));
	}
	
	public boolean isEnable() 
	{
		return enable;
	}

	public boolean isEnableXMLFile() 
	{
		return enableXMLFile;
	}

	public String getIpAddress() 
	{
		return ipAddress;
	}
	
	public int getPort() 
	{
		return port;
	}
	
	public boolean isBasicAuthEnabled()
	{
		return basicAuthEnabled;
	}
	
	public boolean isDigestEnabled()
	{
		return digestEnabled;
	}
	
	public boolean isSslEnable() 
	{
		return sslEnable;
	}

	public boolean isDiagnosticURLEnable() 
	{
		return diagnosticURLEnable;
	}

	public void setDiagnosticURLEnable(boolean diagnosticURLEnable) 
	{
		this.diagnosticURLEnable = diagnosticURLEnable;
	}

	public String getSslKeyStorePath() {
		return sslKeyStorePath;
	}

	public String getSslKeyStorePassword() {
		return sslKeyStorePassword;
	}

	public String getSslKeyStoreType() {
		return sslKeyStoreType;
	}

	public String getSslProtocol() {
		return sslProtocol;
	}

	public String getSslAlgorithm() {
		return sslAlgorithm;
	}

	public List<String> getSslCipherSuites() {
		return sslCipherSuites;
	}

	public List<String> getSslprotocols() {
		return sslprotocols;
	}

	public List<String> getIpWhiteList() 
	{
		return ipWhiteList;
	}
	
	public List<String> getIpBlackList() 
	{
		return ipBlackList;
	}

	public boolean isDebugRestlet() 
	{
		return debugRestlet;
	}
	
	public void setDebugRestlet(boolean debugRestlet) 
	{
		this.debugRestlet = debugRestlet;
	}
	
	public boolean isDocumentationServerEnable() 
	{
		return documentationServerEnable;
	}

	public boolean isDocumentationBasicAuthEnable() 
	{
		return documentationServerBasicAuthEnabled;
	}

	public boolean isDocumentationDigestEnable() 
	{
		return documentationServerDigestEnabled;
	}
	public int getDocumentationPort() {
		return documentationServerPort;
	}

	/**
	 * A false result from the base class returns false, and otherwise the result is true, so the
	 * outcome always equals super.isValid.
	 */
	@Override
	public boolean isValid(ConstraintValidatorContext context)
	{
		boolean isvalid = super.isValid(context);
	
		if(!isvalid)
			return false;
		
		return true;
	}
	
	@Override
	public boolean hasWarnings()
	{
		return false;
	}

	/**
	 * This has no XML variable; loadObject fills it from Bootstrap.isServerURLConfig.
	 */
	@JsonProperty("centralConfig")
	@XStreamAlias("CentralConfig")
	private boolean centralConfig;

	public boolean isCentralConfig()
	{
		return centralConfig;
	}

	public void setCentralConfig(boolean centralConfig)
	{
		this.centralConfig = centralConfig;
	}

	/**
	 * Returns the base load result unchanged; all the steps derived from the loaded values run
	 * only when that result is true.
	 */
	@Override
	public boolean loadObject()
	{
		boolean result = super.loadObject();
		
		// All four flags are cleared before the result is checked, so a failed load leaves every
		// authentication mode off instead of keeping the field defaults.
		basicAuthEnabled = false;
		digestEnabled = false;
		documentationServerBasicAuthEnabled = false;
		documentationServerDigestEnabled = false;
		
		if (result) 
		{
			if (authenticationMethod != null) 
			{
				// Because of the else-if, a value that matches the first string turns on basic
				// only, and digest is checked only when basic did not match.
				if(authenticationMethod.toLowerCase().equals(Severity.getChars(1143/176, "")))
					basicAuthEnabled = true;
				else if(authenticationMethod.toLowerCase().equals(Severity.getChars(755/150, "")))
					digestEnabled = true;
			}
			
			if (documentationServerAuthenticationMethod != null)
			{
				// These are two independent checks, and a null method leaves both documentation
				// flags false.
				if(documentationServerAuthenticationMethod.toLowerCase().equals(Utils.indexOf("", 39*49)))
					documentationServerBasicAuthEnabled = true;
				if(documentationServerAuthenticationMethod.toLowerCase().equals(Severity.getChars(441/110, "")))
					documentationServerDigestEnabled = true;
			}
			// ActionBase.inTradeShowMode is static, so the most recently loaded RESTConfig sets it
			// for every action.
			inTradeShowMode = debugRESTTradeShowMode;
			ActionBase.inTradeShowMode = debugRESTTradeShowMode;
			if (debugRESTTradeShowMode) // should only be in tradeshow/stress test mode.
				logInfo(Utils.indexOf("", 101-91));
			
			logDebugInfo = debugRESTEnabled;
			
			// This runs only after a successful load, so centralConfig keeps its previous value
			// when loading fails.
			setCentralConfig(Bootstrap.isServerURLConfig());
		}
		
		return result;
	}
}
