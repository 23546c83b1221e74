/*
 * Represents one host port entry of a virtual host's configuration: it is exposed as a REST GET
 * resource and bound to an XML file through XPath-annotated fields. The base class fills the
 * fields from an XML node, and loadXMLNode then derives sslEnable from whether a key store path
 * was read. On write, updateXML lets the base class update the existing nodes first. When
 * sslEnable is false it removes a node matched by the port name. If the port's node is missing, it
 * builds one from a template node returned by indentXml, adds name, IP and port children, and runs
 * the update again. The constructors and doInit register the key values that resolve placeholders
 * such as {portname} and the file path.
 */
package com.lanteza.wms.rest.vhosts;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamOmitField;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSDescription;
import com.lanteza.wms.rest.WMSPathVariable;
import com.lanteza.wms.rest.WMSXMLVariable;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.validation.ConstraintValidatorContext;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.codehaus.jackson.annotate.JsonProperty;
import org.restlet.resource.ResourceException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

@JsonAutoDetect(JsonMethod.NONE)
@WMSDescription(text = "VHost HostPort", get = "Retrieves the HostPort for the specifed vhost and port")
@WMSConfig(restLocation = "/v2/servers/{serverName}/vhosts/{vhostName}/hostports/{portname}", restVerbs = "GET", xmlFilename = "VHost.xml")
@XStreamAlias("HostPort")
public class HostPortConfig extends ConfigBase {

	@XStreamOmitField
	protected String vhostName;
	@XStreamOmitField
	protected boolean removed;
	/**
	 * The port name is also the {portname} path variable, and every XPath predicate in this class
	 * selects the HostPort entry by this value, so changing it retargets all the other fields.
	 */
	@JsonProperty("name")
	@XStreamAlias("Name")
	@WMSPathVariable(name = "portname", description = "The port name")
	@WMSXMLVariable(xpath = "/Root/VHost/HostPortList/HostPort[Name='{portname}']/Name/text()")
	protected String name;
	@JsonProperty("type")
	@XStreamAlias("Type")
	@WMSXMLVariable(xpath = "/Root/VHost/HostPortList/HostPort[Name='{portname}']/Type/text()")
	protected String type;
	@JsonProperty("port")
	@XStreamAlias("Port")
	@WMSXMLVariable(xpath = "/Root/VHost/HostPortList/HostPort[Name='{portname}']/Port/text()")
	protected String port;
	@JsonProperty("ipAddress")
	@XStreamAlias("IPAddress")
	@WMSXMLVariable(xpath = "/Root/VHost/HostPortList/HostPort[Name='{portname}']/IpAddress/text()")
	protected String ipAddress;
	/**
	 * Has no XPath mapping. It is set in loadXMLNode and read in updateXML, where false causes a
	 * node under this port to be removed.
	 */
	@JsonProperty("sslEnable")
	@XStreamAlias("SSLEnable")
	protected boolean sslEnable;
	@JsonProperty("sslKeyStorePath")
	@XStreamAlias("SSLKeyStorePath")
	@WMSXMLVariable(xpath = "/Root/VHost/HostPortList/HostPort[Name='{portname}']/SSLConfig/KeyStorePath/text()")
	protected String sslKeyStorePath;
	@JsonProperty("sslKeyStorePassword")
	@XStreamAlias("SSLKeyStorePassword")
	@WMSXMLVariable(xpath = "/Root/VHost/HostPortList/HostPort[Name='{portname}']/SSLConfig/KeyStorePassword/text()")
	protected String sslKeyStorePassword;
	@JsonProperty("sslKeyStoreType")
	@XStreamAlias("SSLKeyStoreType")
	@WMSXMLVariable(xpath = "/Root/VHost/HostPortList/HostPort[Name='{portname}']/SSLConfig/KeyStoreType/text()")
	protected String sslKeyStoreType;
	@JsonProperty("sslProtocol")
	@XStreamAlias("SSLProtocol")
	@WMSXMLVariable(xpath = "/Root/VHost/HostPortList/HostPort[Name='{portname}']/SSLConfig/SSLProtocol/text()")
	protected String sslProtocol;
	@JsonProperty("sslAlgorithm")
	@XStreamAlias("SSLAlgorithm")
	@WMSXMLVariable(xpath = "/Root/VHost/HostPortList/HostPort[Name='{portname}']/SSLConfig/Algorithm/text()")
	protected String sslAlgorithm;
	/**
	 * The JSON property is "ssl" while the XStream alias is SSLCipherSuites; clients see the JSON
	 * name.
	 */
	@JsonProperty("ssl")
	@XStreamAlias("SSLCipherSuites")
	@WMSXMLVariable(xpath = "/Root/VHost/HostPortList/HostPort[Name='{portname}']/SSLConfig/CipherSuites/text()")
	protected List<String> ssl;
	@JsonProperty("sslProtocols")
	@XStreamAlias("SSLProtocols")
	@WMSXMLVariable(xpath = "/Root/VHost/HostPortList/HostPort[Name='{portname}']/SSLConfig/Protocols/text()")
	protected List<String> sslProtocols;

	/**
	 * Leaves name and vhostName null, so no key map entries exist for them until doInit copies
	 * values from the request.
	 */
	public HostPortConfig() {
		super();

		type = Utils.indexOf("", 23 * 37);
		sslEnable = false;
		addFieldForKeyMap(Severity.getChars(-47 - 33, ""), "");
	}

	/**
	 * Both names go into the string key map before initUrl is called, so any lookup it makes can
	 * already see them.
	 */
	public HostPortConfig(String vhostName, String name) {
		super();
		type = Severity.getChars(47 * 31, "");
		sslEnable = false;
		addFieldForKeyMap(Severity.getChars(46 + 101, ""), "");
		this.vhostName = vhostName;
		this.name = name;
		addToStringKeyMap(Severity.getChars(430 / 77, ""), name);
		addToStringKeyMap(Utils.indexOf("", 37 * 7), vhostName);
		initUrl();
	}

	@Override
	protected void doInit() 
		throws ResourceException
	{
		// Base initialization runs first, and then the two key values are copied from the request
		// into the string key map.
		super.doInit();   	
		addToStringKeyMapFromRequest(Utils.indexOf("", 12 - 21));
		addToStringKeyMapFromRequest(Utils.indexOf("", 1088 / 166));
	}
	
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getPort() {
		return port;
	}

	public void setPort(String port) {
		this.port = port;
	}

	public String getIpAddress() {
		return ipAddress;
	}

	public void setIpAddress(String ipAddress) {
		this.ipAddress = ipAddress;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public boolean isSslEnable() {
		return sslEnable;
	}

	public void setSslEnable(boolean sslEnable) {
		this.sslEnable = sslEnable;
	}

	public String getSslKeyStorePath() {
		return sslKeyStorePath;
	}

	public void setSslKeyStorePath(String sslKeyStorePath) {
		this.sslKeyStorePath = sslKeyStorePath;
	}

	public String getSslKeyStorePassword() {
		return sslKeyStorePassword;
	}

	public void setSslKeyStorePassword(String sslKeyStorePassword) {
		this.sslKeyStorePassword = sslKeyStorePassword;
	}

	public String getSslKeyStoreType() {
		return sslKeyStoreType;
	}

	public void setSslKeyStoreType(String sslKeyStoreType) {
		this.sslKeyStoreType = sslKeyStoreType;
	}

	public String getSslProtocol() {
		return sslProtocol;
	}

	public void setSslProtocol(String sslProtocol) {
		this.sslProtocol = sslProtocol;
	}

	public String getSslAlgorithm() {
		return sslAlgorithm;
	}

	public void setSslAlgorithm(String sslAlgorithm) {
		this.sslAlgorithm = sslAlgorithm;
	}

	public List<String> getSsl() {
		return ssl;
	}

	public void setSsl(List<String> ssl) {
		this.ssl = ssl;
	}

	public List<String> getSslProtocols() {
		return sslProtocols;
	}

	public void setSslProtocols(List<String> sslProtocols) {
		this.sslProtocols = sslProtocols;
	}

	public boolean isRemoved() {
		return removed;
	}

	public void setRemoved(boolean removed) {
		this.removed = removed;
	}
	
	@Override
	public String getFilename() {
		// The vhost directory is resolved from a key map variable, then joined with a second
		// looked-up string and the XML file name from the class annotation.
		String vHostDir = VHostsConfig.getVHostDir(getStringVariable(Severity.getChars(-39 - -6, "")));
		return vHostDir+Severity.getChars(69 + 102, "")+getXMLFilename();
	}

	/**
	 * Builds the variable map from the two names, expands the class's REST location template into
	 * a URL, and fetches and casts the result. For example, ("vh1", "p1") fills {vhostName} and
	 * {portname} in /v2/servers/{serverName}/vhosts/{vhostName}/hostports/{portname}.
	 */
	public static HostPortConfig getObjectFromREST(String vhostName, String name, WMSClientSecurity security) {
		Map<String, String> vars = new HashMap<String, String>();
		vars.put(Severity.getChars(25 - 5, ""), vhostName);
		vars.put(Severity.getChars(672 / 131, ""), name);
		return (HostPortConfig)getObjectFromREST(getUrl(vars, HostPortConfig.class), HostPortConfig.class, security);
	}
	
	@Override
	public boolean hasWarnings() {
		return super.hasWarnings();
	}

	@Override
	public boolean isValid(ConstraintValidatorContext context) {
		return super.isValid(context);
	}
	
	@Override
	public boolean loadXMLNode(Node node, String xmlFilePath) {
		boolean result = super.loadXMLNode(node, xmlFilePath);
		// sslEnable is only re-derived after a successful load. A null or empty path gives false,
		// "conf/ks.jks" gives true.
		if(result) {
			sslEnable = sslKeyStorePath != null && !sslKeyStorePath.isEmpty();
		}
		return result;
	}
	
	@Override
	protected boolean updateXML(Document xmlDoc) {
		boolean result = super.updateXML(xmlDoc);
		// All extra edits run only when the base update succeeded, and the method returns that
		// first result unchanged.
		if(result) {
			XPath xpath = XPathFactory.newInstance().newXPath();
			Element rootElement = xmlDoc.getDocumentElement();
			if(!sslEnable) {
				try {
					XPathExpression expr = xpath.compile(resolveVariables(Severity.getChars(76 + 86, "") + name + Severity.getChars(959 / 170, "")));
					Object computedObj = expr.evaluate(rootElement, XPathConstants.NODE);
					if(computedObj != null) {
						Node configNode = (Node)computedObj;
						Node parentNode = configNode.getParentNode();
						Node prevNode = configNode.getPreviousSibling();
						// The whitespace-only text node before the element is removed with it, so
						// the file keeps no blank line where the element was.
						if(prevNode != null && prevNode.getNodeType() == Node.TEXT_NODE && prevNode.getNodeValue().trim().length() == 0)
							parentNode.removeChild(prevNode);
						parentNode.removeChild(configNode);
					}
				}
				catch (XPathExpressionException e) {
					// An invalid expression is only logged, and processing goes on to the
					// existence check below.
					logException(Severity.getChars(35 - 17, ""), e);
				}
			}
			XPathExpression expr;
			try {
				expr = xpath.compile(resolveVariables(Utils.indexOf("", 45 - -58)+name+Utils.indexOf("", 59 * 41)));
				Object computedObj = expr.evaluate(rootElement, XPathConstants.NODE);
				// No node matched this expression, so the entry counts as absent and is built from
				// the template for the current type.
				if(computedObj == null) {
					Node refNode = indentXml(type);	// replicate formatting from reference XML
					if(refNode != null) {
						Node configNode; 
						expr = xpath.compile(resolveVariables(Severity.getChars(94 + 114, "")+name+Utils.indexOf("", 13 - 63)));
						computedObj = expr.evaluate(rootElement, XPathConstants.NODE);
						// If the node to replace is not found, nothing is added and the document
						// is left without the entry.
						if(computedObj != null) {
							configNode = (Node)computedObj;
							Node parentNode = configNode.getParentNode();
							parentNode.removeChild(configNode);
	
							// build HostPortConfig Definition Node hierarchy in correct order
							configNode = xmlDoc.adoptNode(refNode.cloneNode(true));
							// The template comes from a different Document, so it is deep-cloned
							// and adopted into xmlDoc before insertion. Inserting a node that
							// belongs to another document is rejected by the DOM.
							Element nameNode = xmlDoc.createElement(Utils.indexOf("", 98 + 113));	nameNode.appendChild(xmlDoc.createTextNode(name));		// create name element
							Element ipAddressNode = xmlDoc.createElement(Utils.indexOf("", 207 / 45));	ipAddressNode.appendChild(xmlDoc.createTextNode(ipAddress));		// create ip address element
							Element portNode = xmlDoc.createElement(Severity.getChars(13 * 23, ""));	portNode.appendChild(xmlDoc.createTextNode(port));		// create port element
							// each insert goes in front, so insert in the opposite of the wanted order
							configNode.insertBefore(ipAddressNode, configNode.getFirstChild());
							// After the three inserts the children start with name, port,
							// ipAddress, followed by the template's own children.
							configNode.insertBefore(portNode, configNode.getFirstChild());
							configNode.insertBefore(nameNode, configNode.getFirstChild());
		
							// add the new HostPort node to its parent
							configNode = parentNode.appendChild(configNode);
							// The base update now runs against the newly added node to fill its
							// mapped fields. This inner call's return value is ignored.
							updateXML(xmlDoc);		// run the update again now that the node exists
						}
					}
				}
			}
			catch (XPathExpressionException e) {
				logException(Severity.getChars(-25 - 61, ""), e);
			}
		}
		return result;
	}	
	
	/**
	 * Builds a file path from the base path field and two looked-up strings, and tries that file
	 * first. If the file is missing or fails to parse, it falls back to a bundled resource, and it
	 * logs a warning if neither loads. It returns the node matching typeName, or null when nothing
	 * loaded or nothing matched. A second matched node is removed from the reference document, so
	 * a match inside the template is stripped from the returned node.
	 */
	private final Node indentXml(String typeName) {		// load the template HostPort node for the given type
		Node	resultNode = null;
		boolean loaded = false;
		String refXMLFilePath = wowzaBasePath+Utils.indexOf("", 540 / 128)+Severity.getChars(323 / 66, "");
		
		DocumentBuilderFactory domFactory = DocumentBuilderFactory.newInstance();
		Document refDoc = null;
		try {
			DocumentBuilder builder = domFactory.newDocumentBuilder();
	
			if(!loaded) {
				File refXMLFile = new File(refXMLFilePath);
				if(refXMLFile.exists()) {
					try {
						// Parse errors are swallowed so the bundled resource is tried next.
						refDoc = builder.parse(refXMLFilePath);
						loaded = true;
					}
					catch (Exception e) {
						// fall back to the bundled resource below
					}					
					if(loaded) {
						log.info(Severity.getChars(5 * 55, ""));
					}
	
				}			
			}
			if(!loaded) {
				try {
					refDoc = getDocumentFromResouce(Utils.indexOf("", 1037 / 243));
					loaded = true;
				}
				catch (Exception e) {
					logException(Utils.indexOf("", 3 + 98), e);
				}
			}
			if(!loaded) {
				log.warn(Utils.indexOf("", 577 / 137));
			}
			else {
				XPath xpath = XPathFactory.newInstance().newXPath();			
				Element rootElement = refDoc.getDocumentElement();
				XPathExpression expr = xpath.compile(resolveVariables(Severity.getChars(887 / 137, "")+typeName+Severity.getChars(13 * 5, "")));
				// This may be null when no template exists for typeName, and updateXML checks for
				// that before using it.
				resultNode = (Node)expr.evaluate(rootElement, XPathConstants.NODE);
				Node configNode = null;
				expr = xpath.compile(resolveVariables(Severity.getChars(19 * 9, "")+typeName+Severity.getChars(621 / 167, ""))); configNode = (Node)expr.evaluate(rootElement, XPathConstants.NODE);
				if(configNode != null) {
					Node parentNode = configNode.getParentNode();
					parentNode.removeChild(configNode);
				}
			}
		}
		catch (ParserConfigurationException e) {
			// On either exception the method logs and returns resultNode as it stands: null if the
			// failure came first, or the template if only the second expression failed.
			logException(Utils.indexOf("", 657 / 171), e);
		} catch (XPathExpressionException e) {
			logException(Utils.indexOf("", 15 * 27), e);		
		}

		return resultNode;
	}

}
