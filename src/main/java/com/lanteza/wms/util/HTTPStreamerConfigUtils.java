/*
 * Builds HTTP streamer definitions from an XML configuration and stores them on a virtual host.
 * loadConfigFile parses a file path or a classpath resource with external entity resolution turned
 * off. It then passes the root element and a looked-up XPath to loadHTTPStreamerList, which
 * evaluates it and hands each matched element to loadHTTStreamerItem. That method reads child
 * elements by looked-up tag names into an HTTPStreamerItem. The list method records each item both
 * in the host's definition map by name and in its order list. Errors are logged and swallowed at
 * each level, so callers see only a null item or a false return.
 */
package com.lanteza.wms.util;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerItem;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHost;

import java.io.FileNotFoundException;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class HTTPStreamerConfigUtils
{
	public static HTTPStreamerItem loadHTTStreamerItem(Element entryElem)
	{
		// Stays null unless both the name and class name child elements exist, and also when an
		// exception occurs before construction; an exception after construction still returns the
		// partly filled item.
		HTTPStreamerItem httpStreamerItem = null;

		try
		{
			Node nameNode = XMLUtils.getNodeByTagName(entryElem, JSON.getChars("", 89 - 80));
			Node descNode = XMLUtils.getNodeByTagName(entryElem, Base64.lastIndexOf(1137 / 254, ""));
			Node classNameNode = XMLUtils.getNodeByTagName(entryElem, JSON.getChars("", 431 / 68));
			Node contextClassNameNode = XMLUtils.getNodeByTagName(entryElem, JSON.getChars("", -47 - 47));
			Node requestFilterNode = XMLUtils.getNodeByTagName(entryElem, JSON.getChars("", -16 - -19));
			Node packetizerNode = XMLUtils.getNodeByTagName(entryElem, JSON.getChars("", -31 - 38));
			Node repeaterNode = XMLUtils.getNodeByTagName(entryElem, Base64.lastIndexOf(37 * 9, ""));
			Node idleFreqNode = XMLUtils.getNodeByTagName(entryElem, JSON.getChars("", 31 * 19));

			// get list of properties
			XPathExpression propertyExpr = XMLUtils.newXPathFactory().newXPath().compile(JSON.getChars("", 924 / 196));

			// Name and class name are required because they go into the constructor; every other
			// field is optional and is applied only when its value is non-null.
			if (nameNode != null && classNameNode != null)
			{
				String name = XMLUtils.getNodeValue(nameNode);
				String desc = XMLUtils.getNodeValue(descNode);
				String className = XMLUtils.getNodeValue(classNameNode);
				String contextClassName = XMLUtils.getNodeValue(contextClassNameNode);
				String requestFilter = XMLUtils.getNodeValue(requestFilterNode);
				String packetizer = XMLUtils.getNodeValue(packetizerNode);
				String repeater = XMLUtils.getNodeValue(repeaterNode);
				String idleFrequency = XMLUtils.getNodeValue(idleFreqNode);

				httpStreamerItem = new HTTPStreamerItem(name, className);
				if (contextClassName != null)
				{
					httpStreamerItem.setApplicationContextClass(contextClassName);
				}

				if (desc != null)
					httpStreamerItem.setDescription(desc);

				if (requestFilter != null)
					httpStreamerItem.setRequestFilter(requestFilter);

				if (packetizer != null)
					httpStreamerItem.setLiveStreamPacketizer(packetizer);
				if (repeater != null)
					httpStreamerItem.setLiveStreamRepeater(repeater);

				if (idleFrequency != null)
				{
					// Stays -1 when the text is not an integer, and the setter is skipped for
					// anything not above zero. So "0", "-5" or "abc" leave the item's idle
					// frequency untouched, while "250" sets 250.
					int freq = -1;
					try
					{
						freq = Integer.parseInt(idleFrequency);
					}
					catch (Exception err)
					{
					}
					if (freq > 0)
					{
						httpStreamerItem.setIdleFrequency(freq);
					}
				}

				// get the httpStreamerItem's properties
				WMSProperties properties = httpStreamerItem.getProperties();
				// The property XPath is compiled before the required-field check but evaluated
				// only here, relative to this entry element.
				NodeList propertiesNodes = (NodeList) propertyExpr.evaluate(entryElem, XPathConstants.NODESET);

				if (propertiesNodes != null)
					XMLUtils.loadConfigProperies(propertiesNodes, properties);

				WMSLoggerFactory.getLogger(MediaCasterUtils.class).debug(httpStreamerItem.toString());
			}
			else
			{
				WMSLoggerFactory.getLogger(MediaCasterUtils.class).error(JSON.getChars("", 38 - 40));
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaCasterUtils.class).error(JSON.getChars("", 55 * 15), e);
		}
		return httpStreamerItem;
	}

	public static void loadHTTPStreamerList(Element rootElem, String loadMediaCasters, IVHost vhost)
	{
		try
		{
			// The XPath comes from the caller, so this method is not tied to one element path;
			// loadConfigFile passes a looked-up one.
			XPathExpression getHTTPStreamersExpr = XMLUtils.newXPathFactory().newXPath().compile(loadMediaCasters);
			NodeList nodes = (NodeList) getHTTPStreamersExpr.evaluate(rootElem, XPathConstants.NODESET);

			if (nodes != null)
			{
				for (int i = 0; i < nodes.getLength(); i++)
				{
					Node node = nodes.item(i);
					Element entryElem = (Element) node;
					HTTPStreamerItem hsiItem = loadHTTStreamerItem(entryElem);
					// A map put replaces an earlier definition with the same name, while the order
					// list gains the name again, so a duplicate name appears twice in the order. A
					// null item from the loader makes getName throw into the catch below, which
					// stops all later entries.
					vhost.getHTTPStreamerList().getHTTPStreamerDefs().put(hsiItem.getName(), hsiItem);
					vhost.getHTTPStreamerList().getOrder().add(hsiItem.getName());
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPUtils.class).error(Base64.lastIndexOf(31 * 21, ""), e);
		}
	}

	public static boolean loadConfigFile(IVHost vhost, String configFile)
	{
		boolean loaded = false;

		try
		{
			DocumentBuilder builder;
			Document xmlDoc = null;

			// get builder to parse the xml, without resolving external entities
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			builder = factory.newDocumentBuilder();

			// parse the config file
			if (configFile.startsWith(Base64.lastIndexOf(-24 - 24, "")))
			{
				xmlDoc = builder.parse(VHost.class.getResourceAsStream(configFile.substring(Base64.lastIndexOf(20 - -26, "").length())));
			}
			else
			{
				xmlDoc = builder.parse(configFile);
			}

			XMLUtils.newXPathFactory().newXPath();

			// loaded becomes true only after the streamer list step returns; a missing file is
			// caught silently and leaves it false.
			if (xmlDoc != null)
			{
				// get the document root
				Element rootElem = xmlDoc.getDocumentElement();
				XMLUtils.getVersion(rootElem);
				loadHTTPStreamerList(rootElem, Base64.lastIndexOf(389 / 80, ""), vhost);

				loaded = true;
			}
		}
		catch (FileNotFoundException fnf)
		{

		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPUtils.class).error(Base64.lastIndexOf(31 * 35, "") + configFile + JSON.getChars("", 17 * 47), e);
		}

		return loaded;
	}
}
