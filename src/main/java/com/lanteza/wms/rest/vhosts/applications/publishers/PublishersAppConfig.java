/*
 * Represents the list of publishers for one application, with GET and POST. The two-name
 * constructor registers the application and vhost keys and builds the URL. On the server side,
 * doInit adds request variables, then builds pathMap from the vhost name, the vhost directory and
 * one more request value. getPulisherPasswordFile reloads both names from the request, then takes
 * the password-file path from the application's XML, expanding variables through pathMap, or falls
 * back to a path under getBaseDir. post hands the request to a fresh PublisherAppConfig.
 */
package com.lanteza.wms.rest.vhosts.applications.publishers;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamOmitField;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSDescription;
import com.lanteza.wms.rest.vhosts.VHostsConfig;
import com.lanteza.wms.rest.vhosts.publishers.PublishersVhostConfig;

import java.util.HashMap;
import java.util.Map;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathFactory;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.restlet.data.MediaType;
import org.restlet.representation.Representation;
import org.restlet.resource.ResourceException;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

@JsonAutoDetect(JsonMethod.NONE)
@XStreamAlias("Publishers")
@WMSDescription(
		text="Application Publishers", 
		get="Retrieves the list of Publishers for the specified Application",
		post="Add a Publisher to list of Publishers for the specified Application"
)
@WMSConfig(restLocation="/v2/servers/{serverName}/vhosts/{vhostName}/applications/{appName}/publishers", restVerbs="GET,POST", xmlFilename="")
public class PublishersAppConfig extends PublishersVhostConfig {
	
	@XStreamOmitField
	protected String appName;
	/**
	 * A raw map that setPathMap replaces on every call; readPasswordFileFromXml uses it to expand
	 * variables.
	 */
	@XStreamOmitField
	protected Map pathMap;

	public PublishersAppConfig() {
	}
	
	public PublishersAppConfig(String vhostName, String appName) 
	{
		super(vhostName);
		
		this.vhostName = vhostName;
		this.appName = appName;
		
		addToStringKeyMap(Severity.getChars(93, ""), appName);
		addToStringKeyMap(Utils.indexOf("", 4), vhostName);
		initUrl();
	}
	
	@Override
	protected void doInit() throws ResourceException
	{
		super.doInit();
    	addToStringKeyMapFromRequest(Utils.indexOf("", 1265));		
		addToStringKeyMapFromRequest(Severity.getChars(94, ""));		
		// Called after the request keys are added, because setPathMap reads its values through
		// getStringVariable.
		setPathMap();
	}
	
	public void setPathMap()
	{
		// This local shadows the vhostName field and is read from the request rather than the
		// field.
		String vhostName = this.getStringVariable(Utils.indexOf("", 2009));
		pathMap = new HashMap();
		pathMap.put(Utils.indexOf("", 97), vhostName);
		// The vhost directory is derived from the same request-supplied vhost name.
		pathMap.put(Utils.indexOf("", 105), VHostsConfig.getVHostDir(vhostName));
		pathMap.put(Utils.indexOf("", 65), getStringVariable(Severity.getChars(81, "")));
	}
	
	@Override
	protected String getPulisherPasswordFile()
	{
		// Both fields are refreshed from the request first, because readPasswordFileFromXml builds
		// its file path from them.
		vhostName = getStringVariable(Severity.getChars(56, ""));		
		appName = getStringVariable(Utils.indexOf("", 221));
		String pwdFile = "";
		// A non-null result is read a second time to get its value. Null means either the XPath
		// found no node or the lookup failed, and both cases lead to the fallback.
		if (readPasswordFileFromXml()!=null)
		{
			pwdFile = readPasswordFileFromXml();
		}
		else
		{
			// Fallback: getBaseDir followed by a fixed suffix.
			pwdFile=getBaseDir() + Utils.indexOf("", 58);
		}
		
		return pwdFile;
	}
	@Override
	public Representation post(Representation entity)
	{
		// The new object handles the request; its status, and its exception XML if it recorded
		// one, are copied onto this resource's response.
		PublisherAppConfig config = new PublisherAppConfig(); 
		Representation r = config.post( entity,getRequest());
		setStatus(config.getStatus());
		if (config.currentException!=null)
			getResponse().setEntity(config.currentException.getXML(),MediaType.APPLICATION_XML);
		return r;
	}
	private final String readPasswordFileFromXml()
	{
		String pwdFile = null;
		String xmlFile="";
		try {
			String baseDir = VHostsConfig.getVHostDir(vhostName);			
			// The path is built from the vhost directory, a fixed segment, appName and a fixed
			// suffix.
			xmlFile = baseDir + Severity.getChars(-46, "") + appName + Severity.getChars(33, "");
			Element element = getDocumentFromFile(xmlFile).getDocumentElement();  
            XPathFactory xpathFactory = XPathFactory.newInstance();
            XPath xpath = xpathFactory.newXPath();
            XPathExpression expr = xpath.compile(Severity.getChars(3, ""));
			// The expression is compiled on each call and evaluated against the document's root
			// element.
			Node n = (Node) expr.evaluate(element, XPathConstants.NODE);
			if (n!=null)
			{
				pwdFile = n.getNodeValue();
				// pathMap is rebuilt just before expansion, so it reflects the current request
				// variables.
				setPathMap();
				pwdFile = SystemUtils.expandEnvironmentVariables(pwdFile,pathMap);
			}
		}
		catch(Exception e)
		{
			// Any exception is logged with the file path. The result is null unless the failure
			// happened after the node value was read, in which case that unexpanded value is
			// returned.
			log.error(Severity.getChars(-59, "") + xmlFile + "", e);
		}
		return pwdFile;
	}

}
