/*
 * Reads settings out of DOM configuration elements in three ways: plain tag-name lookups, XPath
 * lookups that parse the result as string, int, long or boolean, and bulk loading of Property
 * entries into a props object. Every XPath lookup goes through one private helper that logs any
 * evaluation error and reports the node as absent. Because of that, each typed getter falls back
 * to its default on an error, on a missing node or on text that won't parse. The bulk loader
 * converts each Value by its Type entry and skips entries it can't use.
 */
package com.lanteza.util;

import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Reading configuration XML through the JDK's DOM and XPath.
 */
public class XMLUtils
{
	/**
	 * Returns a new factory on every call; loadConfigProperies builds a fresh XPath from it each
	 * time it runs.
	 */
	public static XPathFactory newXPathFactory()
	{
		return XPathFactory.newInstance();
	}

	public static String getVersion(Element root)
	{
		return root == null ? null : root.getAttribute("version");
	}

	public static Node getNodeByTagName(Element elem, String tagName)
	{
		if (elem == null)
			return null;
		// getElementsByTagName searches all descendants in document order, not only direct
		// children, so the first match may sit deeper than expected.
		NodeList list = elem.getElementsByTagName(tagName);
		return list.getLength() > 0 ? list.item(0) : null;
	}

	public static String getNodeValue(Node node)
	{
		// getTextContent joins the text of every descendant, so an element with child elements
		// yields all their text run together.
		return node == null ? null : node.getTextContent();
	}

	public static String getNodeValueByTagName(Element elem, String tagName)
	{
		return getNodeValue(getNodeByTagName(elem, tagName));
	}

	/**
	 * With XPathConstants.NODE the first matching node in document order is returned. Errors such
	 * as a malformed path are logged and turned into null, so callers cannot tell a failure from a
	 * missing node.
	 */
	private static Node getXMLPropertyNode(XPath xpath, String path, Node node)
	{
		try
		{
			return (Node)xpath.evaluate(path, node, XPathConstants.NODE);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(XMLUtils.class).error("XMLUtils.getXMLProperty[" + path + "]: " + e.toString());
		}
		return null;
	}

	public static boolean getXMLPropertyExists(XPath xpath, String path, Node node)
	{
		return getXMLPropertyNode(xpath, path, node) != null;
	}

	public static String getXMLPropertyStr(XPath xpath, String path, Node node)
	{
		return getXMLPropertyStr(xpath, path, node, null);
	}

	/**
	 * The default applies only when no node matches; a node that exists but is empty returns ""
	 * instead.
	 */
	public static String getXMLPropertyStr(XPath xpath, String path, Node node, String defaultValue)
	{
		Node propNode = getXMLPropertyNode(xpath, path, node);
		return propNode == null ? defaultValue : getNodeValue(propNode);
	}

	public static int getXMLPropertyInt(XPath xpath, String path, Node node, int defaultValue)
	{
		Long value = getXMLPropertyNumber(xpath, path, node);
		// Rejects values outside int range: "3000000000" parses as a long, but intValue wraps to
		// -1294967296, the two differ, and the default is returned.
		return value == null || value.longValue() != value.intValue() ? defaultValue : value.intValue();
	}

	public static long getXMLPropertyLong(XPath xpath, String path, Node node, long defaultValue)
	{
		Long value = getXMLPropertyNumber(xpath, path, node);
		return value == null ? defaultValue : value.longValue();
	}

	private static Long getXMLPropertyNumber(XPath xpath, String path, Node node)
	{
		String value = getXMLPropertyStr(xpath, path, node, null);
		if (value == null)
			return null;
		try
		{
			// Surrounding whitespace is trimmed. Text such as "1.5" or "12abc" throws
			// NumberFormatException, which becomes null and so the caller's default.
			return Long.valueOf(value.trim());
		}
		catch (NumberFormatException e)
		{
			return null;
		}
	}

	public static boolean getXMLPropertyBool(XPath xpath, String path, Node node, boolean defaultValue)
	{
		String value = getXMLPropertyStr(xpath, path, node, null);
		// Blank text falls back to the default, but any other text except "true" (in any case)
		// gives false, so "yes" reads as false.
		if (value == null || value.trim().length() == 0)
			return defaultValue;
		return Boolean.parseBoolean(value.trim());
	}

	/**
	 * Loads the Property elements (Name, Value, Type) under prefix + "/Properties/Property".
	 */
	public static void loadConfigProperies(Element root, String prefix, WMSProperties props)
	{
		try
		{
			XPath xpath = newXPathFactory().newXPath();
			// The prefix is joined as it stands: "/Root/Server" gives
			// "/Root/Server/Properties/Property", and an empty prefix searches from the document
			// root.
			NodeList list = (NodeList)xpath.evaluate(prefix + "/Properties/Property", root, XPathConstants.NODESET);
			if (list != null)
				loadConfigProperies(list, props);
		}
		catch (Exception e)
		{
			// Catches evaluation errors and also any non-number exception thrown from the inner
			// loop, so properties set before the failure stay in props.
			WMSLoggerFactory.getLogger(XMLUtils.class).error("XMLUtils.loadConfigProperies[" + prefix + "]: " + e.toString());
		}
	}

	public static void loadConfigProperies(NodeList list, WMSProperties props)
	{
		for (int i = 0; i < list.getLength(); i++)
		{
			Node node = list.item(i);
			// Text, comment and other non-element nodes in the list are skipped.
			if (!(node instanceof Element))
				continue;
			Element elem = (Element)node;
			String name = getNodeValueByTagName(elem, "Name");
			// Entries with a missing or blank Name are ignored, which leaves any earlier value
			// under that name untouched.
			if (name == null || name.trim().length() == 0)
				continue;
			name = name.trim();
			String value = getNodeValueByTagName(elem, "Value");
			String type = getNodeValueByTagName(elem, "Type");
			// A missing Value becomes "" and a missing Type means String.
			value = value == null ? "" : value.trim();
			type = type == null ? "String" : type.trim();
			try
			{
				// Type names match case-insensitively and unknown types are stored as strings.
				// Boolean.valueOf never throws (anything but "true" is false), but Integer, Long
				// and Double with bad or empty text throw NumberFormatException.
				if (type.equalsIgnoreCase("Boolean"))
					props.setProperty(name, Boolean.valueOf(value));
				else if (type.equalsIgnoreCase("Integer"))
					props.setProperty(name, Integer.valueOf(value));
				else if (type.equalsIgnoreCase("Long"))
					props.setProperty(name, Long.valueOf(value));
				else if (type.equalsIgnoreCase("Double"))
					props.setProperty(name, Double.valueOf(value));
				else
					props.setProperty(name, value);
			}
			catch (NumberFormatException e)
			{
				// Only that one entry is dropped; the loop goes on with the next Property.
				WMSLoggerFactory.getLogger(XMLUtils.class).error("XMLUtils.loadConfigProperies: bad " + type + " value for " + name + ": " + value);
			}
		}
	}
}
