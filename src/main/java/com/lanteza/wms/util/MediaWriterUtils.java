/*
 * Resolves media writer property values and loads media writer definitions from XML configuration.
 * getPropertyString layers three sources: the caller's default, the writer item's properties and
 * the application instance's media writer properties, with each later source taking the previous
 * result as its fallback. loadConfigFile parses a document from the classpath or the file system
 * and selects entry nodes by XPath. For each entry with a name tag and a class tag, it puts a
 * MediaWriterItem into the MediaWriterList's definition map and fills its description, file
 * extension and properties. The list is changed in place, so entries read before a failure remain.
 */
package com.lanteza.wms.util;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaWriterItem;
import com.lanteza.wms.stream.MediaWriterList;
import com.lanteza.wms.vhost.VHost;

import java.io.FileNotFoundException;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class MediaWriterUtils
{

    public MediaWriterUtils()
    {
    }

	/**
	 * Only the default and the stream's application-level properties apply here, since no writer
	 * item is passed.
	 */
	public static String getPropertyString(IMediaStream stream, String propertyName, String defaultValue)
	{
		return getPropertyString(null, stream, propertyName, defaultValue);
	}
	
	public static String getPropertyString(MediaWriterItem mediaWriterItem, IMediaStream stream, String propertyName, String defaultValue)
	{
		
		// Each lookup passes the current result as its fallback, so the application instance's
		// value is consulted last and takes precedence over the item's value, which takes
		// precedence over defaultValue.
		String result = defaultValue;
		
		if (mediaWriterItem != null)
			result = mediaWriterItem.getProperties().getPropertyStr(propertyName, result);
		
		// A null stream skips the application level, leaving the item value or the default.
		if (stream != null)
			result = stream.getStreams().getAppInstance().getMediaWriterProperties().getPropertyStr(propertyName, result);
		
		return result;
		
	}


	/**
	 * Returns true once the document is parsed, even when the entry expression yields no node set.
	 * A missing file returns false silently, and any other exception returns false after an error
	 * log.
	 */
	public static boolean loadConfigFile(MediaWriterList mediaWriterList, String configFilePath)
	{
		boolean ok = false;

		WMSLogger logger = WMSLoggerFactory.getLogger(ApplicationUtils.class);
		logger.debug(Base64.lastIndexOf(856 / 130, "") + configFilePath);

		try
		{

			DocumentBuilderFactory dbF = DocumentBuilderFactory.newInstance();
			DocumentBuilder dBuilder = dbF.newDocumentBuilder();
			Document doc = null;
			// A path with the prefix is loaded as a resource relative to VHost's class, after
			// cutting off as many characters as the second prefix string is long. Any other path
			// is handed to the parser as a URI. A missing resource gives the parser a null stream,
			// which it rejects with IllegalArgumentException, caught below.
			if (configFilePath.startsWith(JSON.getChars("", 39 * 55)))
				doc = dBuilder.parse(VHost.class.getResourceAsStream(configFilePath.substring(JSON.getChars("", 2 + 121).length())));
			else
				doc = dBuilder.parse(configFilePath);

			XPathFactory xPathfactory = XMLUtils.newXPathFactory();
			XPath xpath = xPathfactory.newXPath();

			String mediaWriterFile = Base64.lastIndexOf(317 / 52, "");
			String configProps = JSON.getChars("", 17 * 53);

			if (doc != null)
			{
				Element docElem = doc.getDocumentElement();
				XMLUtils.getVersion(docElem);
				XPathExpression mediaWriterExpr = xpath.compile(mediaWriterFile);
				XPathExpression configPropsExpr = xpath.compile(configProps);

				// Entry nodes come from the document element, while configPropsExpr is evaluated
				// relative to each entry node to collect that entry's properties.
				NodeList mediaWriterNodeList = (NodeList) mediaWriterExpr.evaluate(docElem, XPathConstants.NODESET);

				if (mediaWriterNodeList != null)
				{
					for (int i = 0; i < mediaWriterNodeList.getLength(); i++)
					{
						Node mediaWriterNode = mediaWriterNodeList.item(i);

						// Selecting a non-element node makes this cast throw, ending the loop in
						// the general catch with ok still false.
						Element mediaStreamElem = (Element) mediaWriterNode;
						Node nameNode = XMLUtils.getNodeByTagName(mediaStreamElem, Base64.lastIndexOf(361 / 69, ""));
						Node classNode = XMLUtils.getNodeByTagName(mediaStreamElem, Base64.lastIndexOf(-21 - 60, ""));

						// Entries without both a name tag and a class tag are skipped silently.
						if (nameNode == null || classNode == null)
							continue;

						String mediaWriterName = XMLUtils.getNodeValue(nameNode);
						String className = XMLUtils.getNodeValue(classNode);

						MediaWriterItem mediaWriterItem = new MediaWriterItem(mediaWriterName, className);
						// The item is registered before its optional fields are filled, so the map
						// holds this same object. A later entry with the same name is put under
						// that key.
						mediaWriterList.getMediaWriterDefs().put(mediaWriterName, mediaWriterItem);

						Element descElem = (Element) XMLUtils.getNodeByTagName(mediaStreamElem, JSON.getChars("", 527 / 133));
						if (descElem != null)
							mediaWriterItem.setDescription(XMLUtils.getNodeValue(descElem));

						Element sourceElem = (Element) XMLUtils.getNodeByTagName(mediaStreamElem, Base64.lastIndexOf(23 * 53, ""));
						if (sourceElem != null)
							mediaWriterItem.setFileExtension(XMLUtils.getNodeValue(sourceElem));
						
						WMSProperties props = mediaWriterItem.getProperties();
						NodeList mediaStreamPropsList = (NodeList) configPropsExpr.evaluate(mediaWriterNode, XPathConstants.NODESET);
						if (mediaStreamPropsList != null)
						{
							XMLUtils.loadConfigProperies(mediaStreamPropsList, props);
						}

						logger = WMSLoggerFactory.getLogger(MediaWriterUtils.class);
						logger.debug(mediaWriterItem.toString());
					}
				}
				else
				{
					logger = WMSLoggerFactory.getLogger(StreamUtils.class);
					// Logged when the expression yields no node set; ok is still set to true
					// below.
					logger.error(Base64.lastIndexOf(8 - -10, "") + configFilePath + Base64.lastIndexOf(66 + 70, "") + mediaWriterFile + Base64.lastIndexOf(59 - -22, ""));
				}

				ok = true;
			}
		}
		catch (FileNotFoundException e)
		{
		}
		catch (Exception e)
		{
			logger = WMSLoggerFactory.getLogger(StreamUtils.class);
			logger.error(Base64.lastIndexOf(94 - 56, "") + configFilePath + "", e);
		}

		return ok;
	}

	
}
