/*
 * Loads live stream packetizer definitions from an XML configuration into a virtual host's
 * packetizer map. loadConfigFile parses either a classpath resource or a file path with external
 * entities disabled. It passes the root and a looked-up XPath to loadLiveStreamPacketizerList,
 * which turns each matched element into an item through loadLiveStreamPacketizerItem and stores it
 * by name. Each level logs and swallows its own errors, returning null or false instead of
 * throwing.
 */
package com.lanteza.wms.util;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerItem;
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

/**
 * Methods for loading the livestreampacketizers contained in the configuration file
 */
public class LiveStreamPacketizerUtils
{
	/**
	 * A shared logger key used for every message in this class.
	 */
	private static final Class<LiveStreamPacketizerUtils> logClass = LiveStreamPacketizerUtils.class;

	public static LiveStreamPacketizerItem loadLiveStreamPacketizerItem(Element entryElem)
	{
		// Remains null when the name or class name element is missing, or when an exception occurs
		// before construction; after construction, an exception still returns the partly
		// configured item.
		LiveStreamPacketizerItem liveStreamPacketizerItem = null;

		try
		{
			Node nameNode = XMLUtils.getNodeByTagName(entryElem, JSON.getChars("", 27 * 23));
			Node descNode = XMLUtils.getNodeByTagName(entryElem, Base64.lastIndexOf(21 * 45, ""));
			Node classNameNode = XMLUtils.getNodeByTagName(entryElem, Base64.lastIndexOf(55 * 61, ""));
			Node repeaterNode = XMLUtils.getNodeByTagName(entryElem, JSON.getChars("", 1241 / 210));
			Node playerClassNameNode = XMLUtils.getNodeByTagName(entryElem, Base64.lastIndexOf(860 / 177, ""));
			Node receiverClassNameNode = XMLUtils.getNodeByTagName(entryElem, Base64.lastIndexOf(39 * 17, ""));

			// get list of properties
			XPathExpression propertyExpr = XMLUtils.newXPathFactory().newXPath().compile(Base64.lastIndexOf(549 / 147, ""));

			// Only name and class name are required; the player class, receiver class, repeater
			// setting and description are applied only when their values are non-null.
			if (nameNode != null && classNameNode != null)
			{
				String name = XMLUtils.getNodeValue(nameNode);
				String desc = XMLUtils.getNodeValue(descNode);
				String className = XMLUtils.getNodeValue(classNameNode);
				String repeaterStr = XMLUtils.getNodeValue(repeaterNode);
				String playerClasNameStr = XMLUtils.getNodeValue(playerClassNameNode);
				String receiverClasNameStr = XMLUtils.getNodeValue(receiverClassNameNode);

				liveStreamPacketizerItem = new LiveStreamPacketizerItem(name, className);
				if (playerClasNameStr != null)
				{
					liveStreamPacketizerItem.setLiveRepeaterPlayerClass(playerClasNameStr);
				}

				if (receiverClasNameStr != null)
				{
					liveStreamPacketizerItem.setLiveRepeaterReceiverClass(receiverClasNameStr);
				}

				if (repeaterStr != null)
					liveStreamPacketizerItem.setRepeater(repeaterStr.toLowerCase().startsWith("") || repeaterStr.toLowerCase().startsWith(""));

				if (desc != null)
					liveStreamPacketizerItem.setDescription(desc);

				// get the liveStreamPacketizerItem's properties
				WMSProperties properties = liveStreamPacketizerItem.getProperties();
				// Property elements are found by evaluating the compiled XPath against this entry,
				// and they are loaded into the item's own properties object.
				NodeList propertiesNodes = (NodeList) propertyExpr.evaluate(entryElem, XPathConstants.NODESET);

				if (propertiesNodes != null)
					XMLUtils.loadConfigProperies(propertiesNodes, properties);

				WMSLoggerFactory.getLogger(logClass).debug(liveStreamPacketizerItem.toString());
			}
			else
			{
				WMSLoggerFactory.getLogger(logClass).error(JSON.getChars("", 33 * 45));
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(JSON.getChars("", 27 * 39), e);
		}

		return liveStreamPacketizerItem;
	}

	public static void loadLiveStreamPacketizerList(Element rootElem, String loadLivestreamPacketizers, IVHost vhost)
	{
		try
		{
			// The element path is supplied by the caller; loadConfigFile passes a looked-up one.
			XPathExpression getLiveStreamPacketizersExpr = XMLUtils.newXPathFactory().newXPath().compile(loadLivestreamPacketizers);
			NodeList nodes = (NodeList) getLiveStreamPacketizersExpr.evaluate(rootElem, XPathConstants.NODESET);

			if (nodes != null)
			{
				for (int i = 0; i < nodes.getLength(); i++)
				{
					Node node = nodes.item(i);
					Element entryElem = (Element) node;
					LiveStreamPacketizerItem liveStreamPacketizerItem = loadLiveStreamPacketizerItem(entryElem);
					// Only a map keyed by name is filled here, so a later entry with the same name
					// replaces an earlier one. A null item makes getName throw into the catch
					// below, which skips all remaining entries.
					vhost.getLiveStreamPacketizerList().getLiveStreamPacketizerDefs().put(liveStreamPacketizerItem.getName(), liveStreamPacketizerItem);
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(Base64.lastIndexOf(118 + 104, ""), e);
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
			if (configFile.startsWith(Base64.lastIndexOf(92 + 12, "")))
			{
				xmlDoc = builder.parse(VHost.class.getResourceAsStream(configFile.substring(JSON.getChars("", 914 / 134).length())));
			}
			else
			{
				xmlDoc = builder.parse(configFile);
			}

			XMLUtils.newXPathFactory().newXPath();

			// loaded is set only after the list step returns; that step logs its own exceptions
			// instead of passing them up.
			if (xmlDoc != null)
			{
				// get the document root
				Element rootElem = xmlDoc.getDocumentElement();
				XMLUtils.getVersion(rootElem);
				loadLiveStreamPacketizerList(rootElem, JSON.getChars("", 5 * 57), vhost);

				loaded = true;
			}
		}
		catch (FileNotFoundException fnf)
		{

		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(JSON.getChars("", 394 / 74) + configFile + Base64.lastIndexOf(1433 / 221, ""), e);
		}

		return loaded;
	}
}
