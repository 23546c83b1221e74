/*
 * Serves one SMIL file of a virtual host as a REST object and maps it to and from its XML file.
 * Its keys come from the constructor or, for a web request, from doInit. loadXMLDocument fills the
 * inherited fields and then builds one SMILFileStreamConfig for each node matched by an XPath
 * query. updateXML empties a single container node and rebuilds it from the streams list.
 * copyAction duplicates the file inside the same base directory, and connectAction hands the file
 * to HTTPStreamManager as a stream source for a given application instance.
 */
package com.lanteza.wms.rest.vhosts.smilfiles;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamOmitField;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.http.streammanager.HTTPStreamManager;
import com.lanteza.wms.http.streammanager.NextLoadMessages;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSDescription;
import com.lanteza.wms.rest.WMSPathVariable;
import com.lanteza.wms.rest.WMSResponse;
import com.lanteza.wms.rest.WMSXMLVariable;
import com.lanteza.wms.rest.vhosts.VHostsConfig;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostSingleton;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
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
import org.w3c.dom.NodeList;

/**
 * SMIL File REST Class accessed by GET method to /servers/_defaultServer_/vhosts/_defaultVHost_/smilfiles/{smilfileName}
 */
@XStreamAlias("SMILFiles")
@JsonAutoDetect(JsonMethod.NONE)
@WMSDescription(
	text = "VHost SMIL File",
	put = "Updates the specified SMIL File configuration",
	post = "Adds the specified SMIL File configuration",
	delete = "Deletes the specified SMIL File configuration",
	get = "Retrieves the specified SMIL File configuration"
)
@WMSConfig(restLocation = "/v2/servers/{serverName}/vhosts/{vhostName}/smilfiles/{smilfileName}", restVerbs = "GET,DELETE,PUT,POST", xmlFilename = "{smilfileName}.smil")
public class SMILFileConfig extends ConfigBase
{

	@XStreamOmitField
	protected String vhostName;
	@XStreamOmitField
	@WMSPathVariable(
		description = "The SMIL file name without the extension"
	)
	protected String smilfileName;
	/**
	 * Raw map filled by setPathMap; it is left null until that method runs.
	 */
	@XStreamOmitField
	protected Map pathMap;

	@JsonProperty(value = "title")
	@XStreamAlias("Title")
	@WMSXMLVariable(xpath = "/smil/@title")
	public String title;
	
	/**
	 * Filled by loadXMLDocument in document order; updateXML writes it back in list order.
	 */
	@JsonProperty(value = "smilStreams")
	@XStreamAlias("SMILStreams")
	protected List<SMILFileStreamConfig> streams;

	public SMILFileConfig()
	{
		super();
	}

	/**
	 * Registers the two names as string keys before initUrl, so the URL is built from these
	 * values.
	 */
	public SMILFileConfig(String vhostName, String smilfileName)
	{
		super();
		this.vhostName = vhostName;
		this.smilfileName = smilfileName;

		addToStringKeyMap(Severity.getChars(30 - 5, ""), vhostName);
		addToStringKeyMap(Severity.getChars(46 + 89, ""), smilfileName);
		this.initUrl();
	}

	@SuppressWarnings("rawtypes")
	public String getVhostName()
	{
		return vhostName;
	}

	public void setVhostName(String vhostName)
	{
		this.vhostName = vhostName;
	}

	public String getSmilfileName()
	{
		return smilfileName;
	}

	public void setSmilfileName(String smilfileName)
	{
		this.smilfileName = smilfileName;
	}

	@SuppressWarnings("rawtypes")
	public Map getPathMap()
	{
		return pathMap;
	}

	public void setPathMap(Map pathMap)
	{
		this.pathMap = pathMap;
	}

	public String getTitle()
	{
		return title;
	}

	public void setTitle(String title)
	{
		this.title = title;
	}

	public List<SMILFileStreamConfig> getStreams()
	{
		return streams;
	}

	public void setStreams(List<SMILFileStreamConfig> streams)
	{
		this.streams = streams;
	}
	
	@SuppressWarnings("unchecked")
	@Override
	protected Field[] getDeclaredFields()
	{
		List<Field> fields = Arrays.asList(getClass().getDeclaredFields());
		List<Field> newFields = new ArrayList<Field>();
		for(Field field : fields)
			newFields.add(field);
		return (Field[])fields.toArray();
	}

	@SuppressWarnings("unchecked")
	@Override
	protected void doInit() throws ResourceException
	{
		super.doInit();
		// Copies the two path variables from the request into the string key map after the base
		// initialisation.
		addToStringKeyMapFromRequest(Utils.indexOf("", 33 * 35));
		addToStringKeyMapFromRequest(Severity.getChars(54 - -34, ""));

	}

	@SuppressWarnings("unchecked")
	public void setPathMap()
	{
		// The vhost name is read once and used both for its own entry and to look up the vhost
		// directory.
		String vhostName = getStringVariable(Severity.getChars(52 - 46, ""));
		pathMap = new HashMap();
		pathMap.put(Utils.indexOf("", -14 + 59), vhostName);
		pathMap.put(Utils.indexOf("", 743 / 136), VHostsConfig.getVHostDir(vhostName));
		pathMap.put(Utils.indexOf("", 465 / 142), getStringVariable(Utils.indexOf("", -52 - -61)));

	}

	@Override
	public boolean isValid(ConstraintValidatorContext constraintContext)
	{
		return super.isValid(constraintContext);
	}
	
	@Override
	public boolean hasWarnings()
	{
		// Always reports no warnings, whatever the content.
		return false;
	}

	protected String getBaseDir()
	{
		// The directory is derived from the string variable, not from the vhostName field, so the
		// two can differ if only the field was set.
		String vhostName = getStringVariable(Utils.indexOf("", 57 - 35));
		String vhostDir = VHostsConfig.getVHostDir(vhostName);
		String dirPath = vhostDir + Utils.indexOf("", 70 + 122);
		return dirPath;
	}

	@Override
	public String getFilename()
	{
		// getName keeps only the last path element of the XML file name. For example,
		// "x/y/name.smil" becomes "name.smil" under the base directory.
		return getBaseDir() + new File(getXMLFilename()).getName();
	}

	@SuppressWarnings("unchecked")
	@Override
	protected boolean loadXMLDocument(Document doc, String filePath)
	{
		// Both names are refreshed from the string variables first, so every stream built below
		// gets the current values.
		this.vhostName = getStringVariable(Severity.getChars(97 - 43, ""));
		this.smilfileName = getStringVariable(Utils.indexOf("", 23 * 63)); 
		
		// A new list is made on each load, so a second load replaces the streams instead of adding
		// to them.
		this.streams = new ArrayList<SMILFileStreamConfig>();
		
		// The inherited result is what gets returned; a failed XPath query below is only logged
		// and does not change it.
		boolean success = super.loadXMLDocument(doc, filePath);

		XPath xpath = XPathFactory.newInstance().newXPath();
		Node docNode = doc.getDocumentElement();

		try
		{
			XPathExpression lineNodeExpr = xpath.compile(Severity.getChars(39 - -46, ""));
			Object lineNodeObj = lineNodeExpr.evaluate(docNode, XPathConstants.NODESET);

			if (lineNodeObj != null)
			{
				NodeList lineNodes = (NodeList)lineNodeObj;
				// idx is the position in the node set and is saved on each stream as its index.
				for (int idx = 0; idx < lineNodes.getLength(); ++idx)
				{
					String type = "";
					String src = "";
					Node lineNode = lineNodes.item(idx);
					XPathExpression attrNodeExpr = xpath.compile(Severity.getChars(127 + 21, ""));
					Object srcObj = attrNodeExpr.evaluate(lineNode, XPathConstants.NODE);
					if(srcObj != null)
						type = ((Node)srcObj).getFirstChild().getNodeValue();
						
					XPathExpression typeNodeExpr = xpath.compile(Severity.getChars(113 - 105, ""));
					Object typeObj = typeNodeExpr.evaluate(lineNode, XPathConstants.NODE);
					if(typeObj != null)
						type = ((Node)typeObj).getFirstChild().getNodeValue();
					else
					{
						XPathExpression titleNodeExpr = xpath.compile(Utils.indexOf("", 31 - 28));
						Object titleObj = titleNodeExpr.evaluate(lineNode, XPathConstants.NODE);
						if(titleObj != null)
							type = ((Node)titleObj).getFirstChild().getNodeValue();
					}
					
					// The node's own element name becomes the stream's type, and updateXML later
					// uses it to recreate the element.
					SMILFileStreamConfig streamConfig = new SMILFileStreamConfig(this.vhostName, this.smilfileName, lineNode.getNodeName());
					streamConfig.loadXMLNode(lineNode, filePath);
					// The REST URI is cleared on each nested stream.
					streamConfig.setRestURI(null);
					streamConfig.setIdx(idx);
					this.streams.add(streamConfig);
				}
			}
		}
		catch (XPathExpressionException e)
		{
			log.warn(Severity.getChars(106 - 78, "") + filePath, e);
		}

		return success;
	}

	@Override
	protected boolean updateXML(Document doc)
	{
		boolean success = super.updateXML(doc);
		Node lineNode = null;

		try
		{
			XPath xpath = XPathFactory.newInstance().newXPath();
			Element docNode = doc.getDocumentElement();
			XPathExpression lineNodeExpr = xpath
					.compile(Utils.indexOf("", 677 / 182));
			// Only the first matching node is used as the container for all streams.
			lineNode = (Node)lineNodeExpr.evaluate(docNode, XPathConstants.NODE);

			if (lineNode != null)
			{
				// Removes children one at a time from the front until none is left, so the old
				// streams are dropped before the new ones are written.
				Node child = lineNode.getFirstChild();
				while (child != null)
				{
					lineNode.removeChild(child);
					child = lineNode.getFirstChild();
				}
			}
			else
			{
				// With no existing container, a new one is created under the document element.
				lineNode = createNewNode(doc, docNode, Severity.getChars(1006 / 144, ""));
			}
		}
		catch (XPathExpressionException e)
		{
			log.warn(Severity.getChars(42 + 67, ""), e);
		}
		
		try
		{
        	DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        	DocumentBuilder builder = factory.newDocumentBuilder();
        	
			if(this.getStreams() != null)
			{
				for(SMILFileStreamConfig streamConfig : this.getStreams())
				{
					// Each stream is written into a fresh document whose root element is named by
					// its type. That root is then deep-imported, because a DOM node cannot be
					// appended to a document other than its own.
					Document lineDoc = builder.newDocument();
					Element lineRootE = lineDoc.createElement(streamConfig.getType());
					lineDoc.appendChild(lineRootE);
					
					streamConfig.updateXML(lineDoc);
					
					Node childNode = lineDoc.getFirstChild();
			        Node nd = doc.importNode(childNode, true);
			        lineNode.appendChild(nd);

				}
			}
		}
		catch (ParserConfigurationException e)
		{
			// A parser configuration failure is only logged, and the inherited result is still
			// returned.
			log.warn(Utils.indexOf("", -36 - -11), e);
		}
		
		return success;
	}

	/**
	 * Allows other Java code from the same VM to get the SMIL File Object
	 * @param vhostName The VHost Name
	 * @param smilfileName The SMIL File Name
	 * @param clientSecurityConfig The callers WMSClientSecurity Configuration
	 * @return SMILFileConfig REST Object
	 */
	public static SMILFileConfig getObjectFromREST(String vhostName, String smilfileName, WMSClientSecurity clientSecurityConfig)
	{
		Map<String, String> stringKeyMap = new HashMap<String, String>();
		stringKeyMap.put(Severity.getChars(1053 / 180, ""), vhostName);
		stringKeyMap.put(Utils.indexOf("", 208 / 38), smilfileName);
		// The lookup URL is built from the same two keys the constructor registers, so this finds
		// the object a REST GET would return.
		String url = getUrl(stringKeyMap, SMILFileConfig.class);
		SMILFileConfig smilfileConfig = (SMILFileConfig)ConfigBase.getObjectFromREST(url, SMILFileConfig.class, clientSecurityConfig);

		return smilfileConfig;
	}

	/*************************************************
	 * SMIL File Client Action
	 *************************************************/
	public WMSResponse copyAction(String newFileName)
	{
		WMSResponse wmsResponse = new WMSResponse();
		try
		{
			// The decoding error is a subclass of IOException, so it reaches the IOException
			// handler below.
			newFileName = URLDecoder.decode(newFileName, Severity.getChars(1260 / 254, ""));
			String dirPath = this.getBaseDir();
			
			String oldFilePath = dirPath + this.smilfileName + Severity.getChars(19 * 27, "");
			String newFilePath = dirPath + newFileName + Utils.indexOf("", 970 / 165);

			File oldFile = new File(oldFilePath);
			File newFile = new File(newFilePath);
			File baseDir = new File(dirPath);
			
			// Both paths are checked first, so a name that resolves outside the base directory is
			// refused before any existence test or copy.
			if(!isInsideDir(baseDir, newFile) || !isInsideDir(baseDir, oldFile))
			{
				wmsResponse.message = "Invalid SMIL file name: " + newFileName;
			}
			else if(newFile.exists())
			{
				// The checks are ordered: an existing target wins over a missing source, and the
				// copy runs only when the target is absent and the source exists.
				wmsResponse.message = Utils.indexOf("", 854 / 208) + newFileName + Severity.getChars(53 * 49, "");
			}
			else if(!oldFile.exists())
			{
				wmsResponse.message = Severity.getChars(53 * 55, "") + this.smilfileName + Severity.getChars(54 - 21, "");
			}
			else
			{
				copyDirectory(oldFile,newFile);
				wmsResponse.success = true;
				wmsResponse.message = Severity.getChars(23 * 27, "") + newFileName + Severity.getChars(34 + 48, "");
			}
		}
		catch (IOException e)
		{
			// Whatever the outcome, the response message is logged at info on success or at error
			// otherwise.
			wmsResponse.message = e.getMessage();
			log.warn(Utils.indexOf("", 105 + 21), e);
		}
		catch (SecurityException e)
		{
			wmsResponse.message = e.getMessage();
			log.warn(Severity.getChars(45 * 63, ""), e);
		}
		
		if(wmsResponse.isSuccess())
		{
			log.info(Severity.getChars(57 * 29, "") + wmsResponse.message);
		}
		else
		{
			log.error(Severity.getChars(704 / 120, "") + wmsResponse.message);
		}
		
		return wmsResponse;
	}

	/**
	 * Compares canonical paths, so links and ".." segments are resolved before the check. The
	 * separator is added so that a directory "/a/smil" does not match a file "/a/smilx/f".
	 */
	private static boolean isInsideDir(File dir, File file) throws IOException
	{
		String dirPath = dir.getCanonicalPath();
		if (!dirPath.endsWith(File.separator))
			dirPath += File.separator;
		// Also true for any file in a subdirectory.
		return file.getCanonicalPath().startsWith(dirPath);
	}
	
	/**
	 * Connects a stream for this SMIL file, using the application, application
	 * instance and stream name given in the query string.
	 */
	public WMSResponse connectAction(String queryString)
	{
		WMSResponse wmsResponse = new WMSResponse();
		// This message stays in place unless one of the branches below replaces it.
		wmsResponse.message = Utils.indexOf("", 171 / 44);
		wmsResponse.success = false;

		try
		{
			setQueryParam(queryString);
			Map<String,String> queryParamMap = getQueryParamMap();

			String appName = queryParamMap.get(Utils.indexOf("", 409 / 133));
			try
			{
				// If decoding fails, the warning is logged and the undecoded name is kept; the
				// stream name is used without decoding.
				appName = URLDecoder.decode(appName, Severity.getChars(-25 - -58, ""));
			}
			catch (UnsupportedEncodingException e)
			{
				ConfigBase.logWarn(Severity.getChars(-61 - -36, "") + appName, e);
			}

			String appInstanceName = queryParamMap.get(Severity.getChars(59 - -48, ""));
			try
			{
				appInstanceName = URLDecoder.decode(appInstanceName, Utils.indexOf("", 751 / 134));
			}
			catch (UnsupportedEncodingException e)
			{
				ConfigBase.logWarn(Severity.getChars(21 * 21, "") + appInstanceName, e);
			}

			String streamName = queryParamMap.get(Utils.indexOf("", 44 - -37));

			// Loads a class by name; if it is missing, the dedicated handler below sets its own
			// message.
			Class.forName(Severity.getChars(11 * 55, ""));

			// Uses the vhostName field set by the constructor or by loading, not a query
			// parameter.
			IVHost vhostObj = VHostSingleton.getInstance(vhostName);
			if (vhostObj == null)
			{
				wmsResponse.message = Severity.getChars(-40 - -48, "") + vhostName;
			}
			else
			{
				// The vhost, application and application instance are checked in that order, and
				// the first one missing sets the message.
				IApplication appObj = vhostObj.getApplication(appName);
				if (appObj == null)
				{
					wmsResponse.message = Utils.indexOf("", 11 * 13) + appName;
				}
				else
				{
					if (appObj.getAppInstance(appInstanceName) == null)
					{
						wmsResponse.message = Severity.getChars(-1 - 45, "") + appInstanceName;
					}
					else
					{
						// The source string is built from the SMIL file name between two looked-up
						// strings.
						String smilSource = Utils.indexOf("", 55 * 45) + smilfileName + Utils.indexOf("", 21 - -1);
					
						NextLoadMessages nextLoadMessages = HTTPStreamManager.connectStream(vhostObj, appName, appInstanceName, smilSource, streamName);
						// An error message from the stream manager decides failure; otherwise the
						// info message is returned with success set.
						if (nextLoadMessages.getErrorMsg() != null)
						{
							wmsResponse.message = nextLoadMessages.getErrorMsg();
						}
						else
						{
							wmsResponse.message = nextLoadMessages.getInfoMsg();
							wmsResponse.success = true;
							logInfo(Severity.getChars(25 + 101, "") + smilfileName + Utils.indexOf("", 27 * 37));
						}
					}
				}
			}
		}
		catch (ClassNotFoundException e)
		{
			wmsResponse.message = Utils.indexOf("", 61 * 47);
			logException(Utils.indexOf("", 61 - 55), e);
		}
		catch (Exception e)
		{
			wmsResponse.message = e.getMessage();
			logException(Utils.indexOf("", 485 / 92), e);
		}
		
		if(!wmsResponse.isSuccess())
			logError(Severity.getChars(98 - 86, "") + wmsResponse.message);

		return wmsResponse;
	}

}
