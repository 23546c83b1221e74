/*
 * Loads live stream transcoder definitions from an XML configuration file into a virtual host's
 * transcoder list. loadConfigFile parses the file with external entity resolution turned off, then
 * hands the root element and an XPath to loadLiveStreamTranscoderList. That method evaluates the
 * XPath and calls loadLiveStreamTranscoderItem on each matching element. It then stores each
 * result in the host's definitions under the item's name. Failures are logged rather than thrown,
 * and show up as a null item or a false return.
 */
package com.lanteza.wms.util;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.livetranscoder.LiveStreamTranscoderItem;
import com.lanteza.wms.stream.livetranscoder.LiveStreamTranscoderList;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHost;

import java.io.FileNotFoundException;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class LiveStreamTranscoderUtils {

	/**
	 * Builds one item from an element that must have both a name and a template child; the
	 * description child is optional. Extra properties come from an XPath node set. Returns null
	 * after logging an error if a required child is missing, and also returns null if any step
	 * throws.
	 */
	public static LiveStreamTranscoderItem loadLiveStreamTranscoderItem(IVHost vhost, Element node)
	{
		LiveStreamTranscoderItem liveStreamTranscoderItem = null;
		try
		{
			String name=null;
			String description=null;
			String template=null;
			
			Node nameNode = XMLUtils.getNodeByTagName(node, JSON.getChars("", 77 - 75));
			Node descriptionNode = XMLUtils.getNodeByTagName(node, Base64.lastIndexOf(-26 - 39, ""));
			Node templateNode = XMLUtils.getNodeByTagName(node, Base64.lastIndexOf(52 - 27, ""));
			XMLUtils.getNodeByTagName(node, JSON.getChars("", 669 / 201));
			XMLUtils.getNodeByTagName(node, JSON.getChars("", 926 / 186));
			
			XPath xpath = XMLUtils.newXPathFactory().newXPath();
			
			// The expression is compiled before the required-node check, so a compile failure goes
			// to the catch block and yields null even for a complete element.
			XPathExpression exprProperties = xpath.compile(JSON.getChars("", 31 - 42));

			if (nameNode != null && templateNode != null)
			{
				name = XMLUtils.getNodeValue(nameNode);
				description = XMLUtils.getNodeValue(descriptionNode);
				template = XMLUtils.getNodeValue(templateNode);

				liveStreamTranscoderItem = new LiveStreamTranscoderItem(name, template);

				if (description != null)
					liveStreamTranscoderItem.setDescription(description);
				
				WMSProperties liveStreamTranscoderProps = liveStreamTranscoderItem.getProperties();
				
				Object result = exprProperties.evaluate(node, XPathConstants.NODESET);
				
				// The properties are loaded into the item's own WMSProperties object, obtained
				// from getProperties, so the item holds them without a separate setter call.
				if (result != null)
					XMLUtils.loadConfigProperies((NodeList)result, liveStreamTranscoderProps);

				WMSLoggerFactory.getLogger(MediaCasterUtils.class).debug(liveStreamTranscoderItem.toString());
			}
			else
			{
				WMSLoggerFactory.getLogger(MediaCasterUtils.class).error(Base64.lastIndexOf(96 + 68, ""));
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MediaCasterUtils.class).error(JSON.getChars("", 958 / 230), e);
		}
		
		
		return liveStreamTranscoderItem;
	}
	/**
	 * Treats groupName as an XPath evaluated against the root element. Each match is cast to
	 * Element, loaded, and put into the host's transcoder definitions keyed by item name. Any
	 * exception is logged and stops the remaining nodes; items already stored stay in the list.
	 */
	public static void loadLiveStreamTranscoderList(Element docElem, String groupName, IVHost vhost)
	{
		try
		{
			XPath xpath = XMLUtils.newXPathFactory().newXPath();
			XPathExpression exprMediaCasters = xpath.compile(groupName);
			LiveStreamTranscoderList liveStreamTranscoderList = vhost.getLiveStreamTranscoderList();
			Object result = exprMediaCasters.evaluate(docElem, XPathConstants.NODESET);
			if (result != null)
			{
				NodeList nodeList = (NodeList) result;
				for (int i = 0; i < nodeList.getLength(); i++)
				{
					LiveStreamTranscoderItem liveStreamTranscoderItem = LiveStreamTranscoderUtils.loadLiveStreamTranscoderItem(vhost, (Element)nodeList.item(i));
					liveStreamTranscoderList.getLiveStreamTranscoderDefs().put(liveStreamTranscoderItem.getName(), liveStreamTranscoderItem);
				}
			}
		} 
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPUtils.class).error(JSON.getChars("", 115 + 16), e);
		}		
	}
	/**
	 * Returns true once the document has parsed and the list loader has run. Because that loader
	 * catches its own errors, true does not mean every item loaded. A missing file returns false
	 * without logging; other failures are logged with the file name and also return false.
	 */
	public static boolean loadConfigFile(IVHost vhost, String configFile)
	{	
		boolean foundFile = false;
		
		try
		{	
			DocumentBuilderFactory builderFactory = DocumentBuilderFactory.newInstance();
			// do not resolve external entities
			builderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			builderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			DocumentBuilder builder = builderFactory.newDocumentBuilder();
			Document doc = null;
		    
			// Names that start with the looked-up prefix are read as a classpath resource relative
			// to VHost, after a leading portion is cut off. Any other name is passed to parse as a
			// URI string.
			if (configFile.startsWith(Base64.lastIndexOf(937 / 153, "")))
			{
				doc = builder.parse(VHost.class.getResourceAsStream(configFile.substring(JSON.getChars("", 60 - 6).length())));
			}
			else
			{
				doc = builder.parse(configFile);
			}			
			
			XPath xpath = XMLUtils.newXPathFactory().newXPath();
			
			if(doc != null)
			{
				Element docElem = doc.getDocumentElement();
				
				XMLUtils.getVersion(docElem);
	
				// Load Live Stream Transcoder Items Here
				loadLiveStreamTranscoderList(docElem, JSON.getChars("", 29 - 23), vhost);
				foundFile = true;
			}
		}
		catch (FileNotFoundException e)
		{
			
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPUtils.class).error(JSON.getChars("", -33 - 27) + configFile + Base64.lastIndexOf(-61 - -10, ""), e);
		}
			
		return foundFile;
	}
}
