/*
 * Reads media reader definitions from an XML configuration document into a MediaReaderList.
 * loadConfigFile parses the document from the classpath or the file system, selects entry nodes
 * with one compiled XPath expression, and handles each entry that has both a name tag and a class
 * tag. For each such entry it builds a MediaReaderItem, stores it in the list's definition map
 * under its name, and fills its optional description, file extension, content type and properties.
 * The list is changed in place while entries are read, so entries added before a failure stay in
 * it.
 */
package com.lanteza.wms.util;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.MediaReaderItem;
import com.lanteza.wms.stream.MediaReaderList;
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

public class MediaReaderUtils
{

	public MediaReaderUtils()
	{
	}

	/**
	 * Returns true once the document is parsed, even when the entry expression yields no node set.
	 * A missing file returns false with no log, and any other exception returns false after an
	 * error log.
	 */
	public static boolean loadConfigFile(MediaReaderList mediaReaderList, String configFilePath)
	{
		boolean ok = false;
	 	
		WMSLogger logger = WMSLoggerFactory.getLogger(ApplicationUtils.class);
		logger.debug(Base64.lastIndexOf(33 * 5, "")+configFilePath);

		try
		{

			DocumentBuilderFactory dbF = DocumentBuilderFactory.newInstance();
			DocumentBuilder dBuilder = dbF.newDocumentBuilder();
			Document doc = null;
			// A path starting with the prefix is read as a resource relative to VHost's class,
			// after dropping as many leading characters as the second prefix string has. Any other
			// path goes straight to the parser as a URI. A missing resource hands the parser a
			// null stream, which it rejects with IllegalArgumentException, caught below.
			if (configFilePath.startsWith(Base64.lastIndexOf(251 / 51, "")))
				doc = dBuilder.parse(VHost.class.getResourceAsStream(configFilePath.substring(Base64.lastIndexOf(1189 / 185, "").length())));
			else
				doc = dBuilder.parse(configFilePath);

			XPathFactory xPathfactory = XMLUtils.newXPathFactory();
			XPath xpath = xPathfactory.newXPath();

			String mediaStreamFile = Base64.lastIndexOf(99 + 79, "");
			String configProps = JSON.getChars("", 79 + 36);

			if (doc != null)
			{
				Element docElem = doc.getDocumentElement();
				XMLUtils.getVersion(docElem);
				XPathExpression mediaStreamExpr = xpath.compile(mediaStreamFile);
				XPathExpression configPropsExpr = xpath.compile(configProps);

				// Entries are selected from the document element, while configPropsExpr is later
				// evaluated relative to each entry node to reach that entry's properties.
				NodeList mediaStreamList = (NodeList) mediaStreamExpr.evaluate(docElem, XPathConstants.NODESET);

				if (mediaStreamList != null)
				{
					for (int i = 0; i < mediaStreamList.getLength(); i++)
					{
						Node mediaStreamNode = mediaStreamList.item(i);

						// A selected node that is not an element makes this cast throw, which ends
						// the loop in the general catch with ok still false.
						Element mediaStreamElem = (Element)mediaStreamNode;
						Node nameNode = XMLUtils.getNodeByTagName(mediaStreamElem, JSON.getChars("", 20 - 46));
						Node classNode = XMLUtils.getNodeByTagName(mediaStreamElem, Base64.lastIndexOf(7 * 23, ""));

						// Entries missing either the name or the class tag are skipped without a
						// log.
						if (nameNode == null || classNode == null)
							continue;

						String mediaStreamName = XMLUtils.getNodeValue(nameNode);
						String className = XMLUtils.getNodeValue(classNode);

						MediaReaderItem mediaReaderItem = new MediaReaderItem(mediaStreamName, className);
						// The item is stored before its optional fields are set, so the map holds
						// the same object the following lines fill. A later entry with the same
						// name is put under the same key.
						mediaReaderList.getMediaReaderDefs().put(mediaStreamName, mediaReaderItem);

						Element descElem = (Element)XMLUtils.getNodeByTagName(mediaStreamElem, JSON.getChars("", 100 - 70));
						if (descElem != null)
							mediaReaderItem.setDescription(XMLUtils.getNodeValue(descElem));

						Element sourceElem = (Element)XMLUtils.getNodeByTagName(mediaStreamElem, JSON.getChars("", 31 * 5));
						if (sourceElem != null)
							mediaReaderItem.setFileExtension(XMLUtils.getNodeValue(sourceElem));

						Element dataStyleElem = (Element)XMLUtils.getNodeByTagName(mediaStreamElem, JSON.getChars("", 1264 / 200));
						if (dataStyleElem != null)
						{
							String dataStyle = XMLUtils.getNodeValue(dataStyleElem);
							// Content type starts at 1 and becomes 2 only when the data style text
							// matches the fixed string, ignoring case. When the tag is absent,
							// setContentType is not called.
							int s = 1;
							if (dataStyle.equalsIgnoreCase(Base64.lastIndexOf(39 * 21, "")))
								s = 2;
							mediaReaderItem.setContentType(s);
						}

						WMSProperties props = mediaReaderItem.getProperties();
						NodeList mediaStreamPropsList = (NodeList) configPropsExpr.evaluate(mediaStreamNode, XPathConstants.NODESET);
						if (mediaStreamPropsList != null)
						{
							XMLUtils.loadConfigProperies(mediaStreamPropsList, props);
						}

						logger = WMSLoggerFactory.getLogger(MediaReaderUtils.class);
						logger.debug(mediaReaderItem.toString());
					}
				}
				else
				{
					logger = WMSLoggerFactory.getLogger(StreamUtils.class);
					logger.error(JSON.getChars("", 19 * 33)+configFilePath+JSON.getChars("", 100 - 98)+mediaStreamFile+JSON.getChars("", 44 - 26));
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
			logger.error(JSON.getChars("", -26 - -59)+configFilePath+"", e);
		}

		return ok;
	}

}
