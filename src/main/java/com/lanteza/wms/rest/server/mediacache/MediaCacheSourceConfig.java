/*
 * Maps one media cache source entry between REST/JSON and the XML config file. Each field is bound
 * by annotations to a child element or a property under the MediaCacheSource node whose Name
 * matches the source name. The validation and existence checks load the whole media cache
 * configuration through MediaCacheConfig and scan its sources by name. On save, updateXML lets the
 * base class write the fields first. If no node for this source is found, it copies a template
 * node for the source's type, names it, puts it under the parent of a same-named node in that
 * node's place, and runs the update again.
 */
package com.lanteza.wms.rest.server.mediacache;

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
import com.lanteza.wms.server.Server;

import java.io.File;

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
import org.w3c.dom.Text;

@JsonAutoDetect(JsonMethod.NONE)
@XStreamAlias("MediaCacheSource")
@WMSDescription(
		text = "Server MediaCache Source", 
		get = "Retrieves the specified MediaCache Source configuration",
		put = "Updates the specified MediaCache Source configuration",
		post = "Adds the specified MediaCache Source configuration",
		delete = "Deletes the specified MediaCache Source configuration"
)
@WMSConfig(
	restLocation = "/v2/servers/{serverName}/mediacache/sources/{sourceName}",
	restVerbs = "GET,POST,PUT,DELETE",
	xmlFilename = "MediaCache.xml"
)
public class MediaCacheSourceConfig extends ConfigBase implements Comparable<MediaCacheSourceConfig> {

	/**
	 * Fills the {sourceName} placeholder in every xpath on this class and is the sort key for
	 * compareTo, so all lookups and ordering depend on it.
	 */
	@JsonProperty("name")
	@XStreamAlias("name")
	@WMSXMLVariable(xpath = "/Root/MediaCacheSources/MediaCacheSource[Name='{sourceName}']/Name/text()")
	protected String name = null;

	@JsonProperty("type")
	@XStreamAlias("Type")
	@WMSXMLVariable(xpath = "/Root/MediaCacheSources/MediaCacheSource[Name='{sourceName}']/Type/text()")
	protected String type = null;
	
	@JsonProperty("description")
	@XStreamAlias("Description")
	@WMSXMLVariable(xpath = "/Root/MediaCacheSources/MediaCacheSource[Name='{sourceName}']/Description/text()")
	protected String description = null;
	
	@JsonProperty("basePath")
	@XStreamAlias("BasePath")
	@WMSXMLVariable(xpath = "/Root/MediaCacheSources/MediaCacheSource[Name='{sourceName}']/BasePath/text()")
	protected String basePath = null;

	@JsonProperty("prefix")
	@XStreamAlias("Prefix")
	@WMSXMLVariable(xpath = "/Root/MediaCacheSources/MediaCacheSource[Name='{sourceName}']/Prefix/text()")
	protected String prefix = null;
	
	/**
	 * Stays 0 when the element is absent or never set; minTimeToLive and maxTimeToLive are not
	 * checked against each other here.
	 */
	@JsonProperty("minTimeToLive")
	@XStreamAlias("MinTimeToLive")
	@WMSXMLVariable(xpath = "/Root/MediaCacheSources/MediaCacheSource[Name='{sourceName}']/MinTimeToLive/text()")
	protected long minTimeToLive = 0;

	@JsonProperty("maxTimeToLive")
	@XStreamAlias("MaxTimeToLive")
	@WMSXMLVariable(xpath = "/Root/MediaCacheSources/MediaCacheSource[Name='{sourceName}']/MaxTimeToLive/text()")
	protected long maxTimeToLive = 0;

	/**
	 * Unlike the xpath-bound fields, this and the next three are stored as named properties under
	 * the source node, falling back to their defaultValue when absent.
	 */
	@JsonProperty("isAmazonS3")
	@XStreamAlias("IsAmazonS3")
	@WMSXMLProperty(root="/Root/MediaCacheSources/MediaCacheSource[Name='{sourceName}']", name = "isAmazonS3", defaultValue = "false")
	protected boolean isAmazonS3 = false;

	@JsonProperty("s3BucketNameInDomain")
	@XStreamAlias("S3BucketNameInDomain")
	@WMSXMLProperty(root="/Root/MediaCacheSources/MediaCacheSource[Name='{sourceName}']", name = "s3BucketNameInDomain", defaultValue = "false")
	protected boolean s3BucketNameInDomain = false;

	/**
	 * Has no initializer, so it is null until set or loaded, while the stored property defaults to
	 * the empty string.
	 */
	@JsonProperty("awsAccessKeyId")
	@XStreamAlias("AWSAccessKeyId")
	@WMSXMLProperty(root = "/Root/MediaCacheSources/MediaCacheSource[Name='{sourceName}']", name = "awsAccessKeyId", defaultValue = "")
	protected String awsAccessKeyId;
	
	@JsonProperty("awsSecretAccessKey")
	@XStreamAlias("AWSSecretAccessKey")
	@WMSXMLProperty(root = "/Root/MediaCacheSources/MediaCacheSource[Name='{sourceName}']", name = "awsSecretAccessKey", defaultValue = "")
	protected String awsSecretAccessKey;

	@JsonProperty("isPassThru")
	@XStreamAlias("IsPassThru")
	@WMSXMLVariable(xpath = "/Root/MediaCacheSources/MediaCacheSource[Name='{sourceName}']/IsPassThru/text()")
	protected boolean isPassThru = false;

	@JsonProperty("baseClass")
	@XStreamAlias("BaseClass")
	@WMSXMLVariable(xpath = "/Root/MediaCacheSources/MediaCacheSource[Name='{sourceName}']/BaseClass/text()")
	protected String baseClass = null;

	@JsonProperty("readerClass")
	@XStreamAlias("ReaderClass")
	@WMSXMLVariable(xpath = "/Root/MediaCacheSources/MediaCacheSource[Name='{sourceName}']/ReaderClass/text()")
	protected String readerClass = null;

	/**
	 * The no-arg form registers a key with an empty value and sets no name, so xpaths using
	 * {sourceName} depend on the key being filled later, for example by doInit.
	 */
	public MediaCacheSourceConfig() {
		super();
		addFieldForKeyMap(Utils.indexOf("", -66 - -2), "");	
	}

	public MediaCacheSourceConfig(String sourceName) {
		super();
		// The name is set both as a field and as a key map value, and the URL is built only after
		// the key map holds it.
		this.name = sourceName;	
		addToStringKeyMap(Severity.getChars(45 * 9, ""), sourceName);
		initUrl();
		addFieldForKeyMap(Severity.getChars(51 * 13, ""), "");
	}

	public String getName() {
		return name;
	}
	
	public void setName(String name) {
		this.name = name;
	}
	
	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getBasePath() {
		return basePath;
	}
	
	public void setBasePath(String basePath) {
		this.basePath = basePath;
	}

	public String getPrefix() {
		return prefix;
	}
	
	public void setPrefix(String prefix) {
		this.prefix = prefix;
	}

	public String getBaseClass() {
		return baseClass;
	}
	
	public void setBaseClass(String baseClass) {
		this.baseClass = baseClass;
	}

	public String getReaderClass() {
		return readerClass;
	}

	public void setReaderClass(String readerClass) {
		this.readerClass = readerClass;
	}

	public long getMaxTimeToLive() {
		return maxTimeToLive;
	}

	public void setMaxTimeToLive(long maxTimeToLive) {
		this.maxTimeToLive = maxTimeToLive;
	}

	public long getMinTimeToLive() {
		return minTimeToLive;
	}

	public void setMinTimeToLive(long minTimeToLive) {
		this.minTimeToLive = minTimeToLive;
	}
	
	public boolean isPassThru() {
		return isPassThru;
	}

	public void setPassThru(boolean isPassThru) {
		this.isPassThru = isPassThru;
	}
	
	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public boolean isAmazonS3() {
		return isAmazonS3;
	}

	public void setAmazonS3(boolean isAmazonS3) {
		this.isAmazonS3 = isAmazonS3;
	}

	public boolean isS3BucketNameInDomain() {
		return s3BucketNameInDomain;
	}

	public void setS3BucketNameInDomain(boolean s3BucketNameInDomain) {
		this.s3BucketNameInDomain = s3BucketNameInDomain;
	}

	public String getAwsAccessKeyId() {
		return awsAccessKeyId;
	}

	public void setAwsAccessKeyId(String awsAccessKeyId) {
		this.awsAccessKeyId = awsAccessKeyId;
	}

	public String getAwsSecretAccessKey() {
		return awsSecretAccessKey;
	}

	public void setAwsSecretAccessKey(String awsSecretAccessKey) {
		this.awsSecretAccessKey = awsSecretAccessKey;
	}

	@Override
	protected void doInit() throws ResourceException {
		super.doInit();
		// Runs after the base init, then takes a key value from the incoming request so a
		// REST-created instance can resolve its placeholders.
		addToStringKeyMapFromRequest(Severity.getChars(50 - 28, ""));
	}
	
	@Override
	public boolean isValid(ConstraintValidatorContext context)
	{
		// Starts from the base result, so earlier errors survive even if the prefix scan passes.
		boolean valid = super.isValid(context);
		try
		{
			// If this class cannot be loaded, the ClassNotFoundException skips the whole prefix
			// check and only the base result is returned.
			Class.forName(Severity.getChars(5 * 49, ""));	
			Server.getInstance();

			MediaCacheConfig mediaCacheConfig = new MediaCacheConfig();
			// When loading fails or there are no sources, the scan is skipped and the prefix
			// counts as unused.
			if(mediaCacheConfig.loadObject() && mediaCacheConfig.getMediaCacheSources() != null)
			{				
				for(MediaCacheSourceConfig sourceConfig : mediaCacheConfig.getMediaCacheSources())
				{
					// The prefix must not be used by any other source
					if(!sourceConfig.name.equals(this.name) && sourceConfig.prefix.equals(this.prefix))
					{
						// One message is added per clashing source. For example, if A has prefix
						// "x" and this object is B with prefix "x", validation fails, but if this
						// object is A with prefix "x", A is skipped because its name matches.
						addErrorMessage(context, Severity.getChars(1309 / 227, ""), "");
						valid = false;					
					}			
				}
			}
		}
		catch(ClassNotFoundException e)
		{}
		return valid;
	}
	
	@Override
	public boolean hasWarnings()
	{
		// Reports no warnings whatever the field values.
		return false;
	}
	
	@Override
	protected boolean exists()
	{
		// Existence needs two things: the config file exists, and a loaded source has this name.
		// Any exception from getFilename leaves the result false.
		boolean exists = false;
		try
		{
			String filename = getFilename();
			exists = new File(filename).exists();
		}
		catch(Exception e)
		{}
		
		if(exists)
		{
			// Reset here, so a present file alone does not count; the result becomes true only on
			// a name match.
			exists= false;
			MediaCacheConfig mediaCacheConfig = new MediaCacheConfig();
			if(mediaCacheConfig.loadObject())
			{
				for(MediaCacheSourceConfig sourceConfig : mediaCacheConfig.getMediaCacheSources())
				{
					if(sourceConfig.name.equals(this.name))
						exists = true;
				}				
			}
		}
		return exists;
	}

	public static MediaCacheSourceConfig getObjectFromREST(String sourceName, WMSClientSecurity clientSecurity) {

		// Builds the REST URL with the source name put into this class's location template, then
		// fetches and casts the result.
		String urlStr = ConfigBase.getUrl(Severity.getChars(1199 / 229, ""), sourceName, MediaCacheSourceConfig.class);

		return (MediaCacheSourceConfig)ConfigBase.getObjectFromREST(urlStr, MediaCacheSourceConfig.class, clientSecurity);
	}
	

	@Override
	public int compareTo(MediaCacheSourceConfig o)
	{
		// Uses String natural order, which is case-sensitive, so "Zeta" sorts before "alpha".
		return name.compareTo(o.name);
	}
	
	@Override
	protected boolean updateXML(Document doc) {

		// The base result is returned unchanged; the template insertion below never alters it.
		boolean storedInXML = super.updateXML(doc);
		if(storedInXML)
		{		
			XPathFactory xPathfactory = XPathFactory.newInstance();
			XPath xpath = xPathfactory.newXPath();
			
			Element elem = doc.getDocumentElement();
			
			try {
				//look for an existing node for this source
				String xpathQuery = resolveVariables(Utils.indexOf("", 178 / 36) + name + Severity.getChars(859 / 145, ""));
				XPathExpression expr = xpath.compile(xpathQuery);

				// XPathConstants.NODE returns the first matching node, or null when none matches,
				// and null is what triggers adding a node.
				Node matchingNode = (Node) expr.evaluate(elem, XPathConstants.NODE);
				
				//if node does not exist may need to add it 
				if(matchingNode == null)
				{
					//get the default node for this type
					Node embeddedNode = indentXml(type);
					// Null when no template for this type was found or neither the file nor the
					// resource could be read. Only a warning is logged and the document is left as
					// the base update wrote it.
					if(embeddedNode == null)
						log.warn(Utils.indexOf("", 983 / 162) + this.type);
					else 
					{
						//find the node to be replaced
						Node sameNameNode = (Node) xpath.compile(resolveVariables(Utils.indexOf("", 88 + 4) + name + Severity.getChars(409 / 87, "")))
								.evaluate(elem, XPathConstants.NODE);
						// If this query matches nothing, no template is inserted at all.
						if(sameNameNode != null)
						{
							//remove it
							Node parentNode = sameNameNode.getParentNode();							
							parentNode.removeChild(sameNameNode);
							
							//copy the default node, named after this source
							Node adoptedNode = doc.adoptNode(embeddedNode.cloneNode(true));
							Node nameNode = doc.createElement(Utils.indexOf("", -64 - -36));
							Text textNode = doc.createTextNode(name);
							nameNode.appendChild(textNode);
							// The new name element goes first, ahead of the template's own
							// children.
							adoptedNode.insertBefore(nameNode,  adoptedNode.getFirstChild());
							
							//append it to the same parent
							parentNode.appendChild(adoptedNode);

							
							//then update props as normal
							updateXML(doc);
						}
					}
				}
			} catch (XPathExpressionException e) {
				// Query failures are only logged, and the base result is still returned.
				log.warn(Utils.indexOf("", 51 - 22) + getQuery(), e);
			}
		}

		return storedInXML;
	}
	
	private final Node indentXml(String type)
	{
		Node foundNode = null;

		//load mediacache xml from conf
		String xmlFilePath = ConfigBase.wowzaBasePath + Severity.getChars(702 / 206, "") + Severity.getChars(82 + 88, "");

		Document doc = null;
		
		DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
		try {
			// External entities are turned off and entity references are not expanded before the
			// builder is created, so these settings apply to the parse below.
			dbFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			dbFactory.setExpandEntityReferences(false);
		    DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
		    
		    // Tracks whether a document was loaded. The file on disk is tried first, and the
		    // embedded resource only if that fails.
		    boolean fileOK = false;
			
			File f = new File(xmlFilePath);
			if (!fileOK && f.exists()){
				try {
					 // A parse error is swallowed and leaves fileOK false, which sends control to
					 // the resource fallback.
					 doc = dBuilder.parse(xmlFilePath);
					 fileOK = true;
				} catch (Exception e) {}
				if(fileOK)
					log.info(Severity.getChars(78 + 80, ""));
			}
			//otherwise fall back to the embedded resource
			if (!fileOK) {
				try {
					doc = getDocumentFromResouce(Severity.getChars(47 * 5, ""));
					fileOK = true;
				}
				catch (Exception e) {}
			}
			// If neither source loaded, the method logs and returns null, which updateXML treats
			// as no template.
			if(!fileOK) 
				log.warn(Utils.indexOf("", 5 * 13));
			else
			{		    
			    XPathFactory xPathfactory = XPathFactory.newInstance();
				XPath xpath = xPathfactory.newXPath();
				
				Element elem = doc.getDocumentElement();

				//look for needed node
				foundNode = (Node) xpath.compile(resolveVariables(Severity.getChars(54 - 30, "") + type + Utils.indexOf("", 27 * 49))).evaluate(elem, XPathConstants.NODE);
			
			    //unlink a second matching node
			    Node nodeToDrop = (Node) xpath.compile(resolveVariables(Severity.getChars(17 * 41, "") + type + Utils.indexOf("", 549 / 148))).evaluate(elem, XPathConstants.NODE);
			    // A node matched by the second query is detached from its parent in this locally
			    // loaded document before returning.
			    if(nodeToDrop != null)
			    {
			    	Node parent = nodeToDrop.getParentNode();
			    	parent.removeChild(nodeToDrop);
			    }
			}
		}
		catch(ParserConfigurationException pce)
		{
			// Raised when the builder cannot be created with the features above. The method logs
			// and returns null.
			log.warn(Utils.indexOf("", 853 / 135) + getQuery(), pce);
		}
		catch (XPathExpressionException e) {
			log.warn(Severity.getChars(94 + 40, "") + getQuery(), e);
		}
		return foundNode;		
	}
	
	@Override
	public WMSResponse deleteObject() {

		WMSResponse wmsResponse = new WMSResponse();

		// In show mode nothing is removed: the call logs, reports success and returns at once.
		if (ConfigBase.inTradeShowMode) {
			log.warn(Severity.getChars(19 - 51, "") + getStringVariable(Utils.indexOf("", 55 * 39)) + Severity.getChars(80 + 5, ""));
			wmsResponse.success = true;
			wmsResponse.message = Severity.getChars(375 / 75, "");
			return wmsResponse;
		}
		
		// Success is set only when removeNode reports the node was removed; otherwise a message is
		// set and success is left unset.
		if (removeNode(Utils.indexOf("", 27 * 9)))
			wmsResponse.success = true;
		else
			wmsResponse.message = Severity.getChars(1239 / 242, "");

		return wmsResponse;
	}
}
