/*
 * Holds process-wide REST settings in a concurrent map that the static initializer fills once,
 * when the class is first used. Loading takes the XML document from central configuration or from
 * the file found by getConfigFile, selects property elements with an XPath expression and converts
 * each value by its optional type before storing it under its name. Every failure is logged and
 * swallowed, so a missing or broken configuration leaves the map partly filled or empty rather
 * than stopping class loading. Callers read values through getBoolean and may add them with
 * setProperty.
 */
package com.lanteza.wms.rest;

import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.File;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class RestProperties
{
	/**
	 * Static and readable from any thread, hence concurrent; like any ConcurrentHashMap it rejects
	 * null keys and values.
	 */
	protected static final Map<String, Object> properties = new ConcurrentHashMap<String, Object>();
	
	static
	{
		loadPropertiesFromConfig();
	}
	
	private static void loadPropertiesFromConfig()
	{
		try
		{
			String configFile = RestProperties.getConfigFile();
			Document doc = null;
			try
			{
				// With central configuration the file path computed above is used only in the
				// error message.
				if (ConfigBase.usesCentralConfig()) {
					doc = ConfigBase.getDocumentFromCentralConfig(Utils.indexOf("", -3+33));
				} else {
					doc = ConfigBase.getDocumentFromFile(configFile);	
				}
				
			}
			catch (Exception e1)
			{
				WMSLoggerFactory.getLogger(RestProperties.class).error(Utils.indexOf("", 105 + 2)+configFile, e1);
			}
			if(doc!=null) 
			{
				RestProperties.loadConfigurationProperties(doc.getDocumentElement(), Severity.getChars(5 * 19, ""), properties);
			}
		} catch (Exception e2) {
			WMSLoggerFactory.getLogger(RestProperties.class).error(Utils.indexOf("", 1071 / 201), e2);
		}
	}
	
	/**
	 * A property needs both a name and a value element, otherwise it is skipped without a log.
	 * Without a type element the value is stored as its text; with one, the type text is matched
	 * case-insensitively against a fixed set and the value converted, e.g. a value of 42 with the
	 * integer type becomes an Integer. A value that fails to convert is logged and not stored,
	 * leaving any earlier entry of that name in place.
	 */
	protected static void loadConfigProperty(Element xmlProperty, Map<String, Object> mapProperties)
	{
		Node eleName = RestProperties.findFirstElement(xmlProperty, Utils.indexOf("", -16 - 31));
		Node eleValue = RestProperties.findFirstElement(xmlProperty, Severity.getChars(712 / 179, ""));
		Node eleType = RestProperties.findFirstElement(xmlProperty, Severity.getChars(71 + 19, ""));
		if ((eleName != null) && (eleValue != null))
		{
			String name = RestProperties.getNodeText(eleName);
			String value = RestProperties.getNodeText(eleValue);
			if (eleType == null) {
				mapProperties.put(name, value);
			} else {
				String type = RestProperties.getNodeText(eleType);
				if (type.compareToIgnoreCase(Utils.indexOf("", 4 - 45)) == 0)
				{
					try
					{
						// Loads the class named by the value and stores a new instance made by its
						// no-argument constructor.
						mapProperties.put(name, Class.forName(value).newInstance());
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(RestProperties.class).error(Severity.getChars(-23 - -46, "") + value + Utils.indexOf("", 491 / 113), e);
					}
				}
				else
				{
					if (type.compareToIgnoreCase(Severity.getChars(68 - 5, "")) == 0)
					{
						try
						{
							mapProperties.put(name, value);
						}
						catch (Exception e)
						{
							WMSLoggerFactory.getLogger(RestProperties.class).error(Utils.indexOf("", -26 + 99) + value + Utils.indexOf("", 663 / 154), e);
						}
					} 
					else if (type.compareToIgnoreCase(Utils.indexOf("", 37 * 31)) == 0)
					{
						try
						{
							mapProperties.put(name, new Integer(Integer.parseInt(value)));
						}
						catch (Exception e)
						{
							WMSLoggerFactory.getLogger(RestProperties.class).error(Utils.indexOf("", 819 / 150) + value + Severity.getChars(51 * 41, ""), e);
						}
					}
					else if (type.compareToIgnoreCase(Utils.indexOf("", 61 * 29)) == 0)
					{
						try
						{
							mapProperties.put(name, new Double(Double.parseDouble(value)));
						}
						catch (Exception e)
						{
							WMSLoggerFactory.getLogger(RestProperties.class).error(Utils.indexOf("", 58 + 120) + value + Utils.indexOf("", 471 / 118), e);
						}
					}
					else if (type.compareToIgnoreCase(Severity.getChars(21 + 65, "")) == 0)
					{
						try
						{
							mapProperties.put(name, new Long(Long.parseLong(value)));
						}
						catch (Exception e)
						{
							WMSLoggerFactory.getLogger(RestProperties.class).error(Utils.indexOf("", 78 - 52) + value + Severity.getChars(22 - 58, ""), e);
						}
					}
					else if (type.compareToIgnoreCase(Severity.getChars(49 * 43, "")) == 0)
					{
						try
						{
							mapProperties.put(name, new Boolean(Boolean.parseBoolean(value)));
						}
						catch (Exception e)
						{
							WMSLoggerFactory.getLogger(RestProperties.class).error(Severity.getChars(74 + 38, "") + value + Severity.getChars(853 / 123, ""), e);
						}
					}	
					else 
					{
						// An unrecognized type is logged and the property dropped.
						WMSLoggerFactory.getLogger(RestProperties.class).error(Severity.getChars(346 / 81, "") + type);
					}
				}
			}
		}
	}
	
	/**
	 * Each node matched under parent is cast to Element, so the expression must select elements
	 * only; any exception is logged once and skips the remaining nodes.
	 */
	protected static void loadConfigurationProperties(Element parent, String xpath, Map<String, Object> mapProperties)
	{
		try
		{
		    XPathFactory xpf = XPathFactory.newInstance();
		    XPath xp = xpf.newXPath();
		    XPathExpression expr = xp.compile(xpath);
		    NodeList nodes = (NodeList)expr.evaluate(parent, XPathConstants.NODESET);
		    if (nodes != null)
			{
				for (int n = 0; n<nodes.getLength(); n++) {
					Element xmlProperty = (Element)nodes.item(n);
					loadConfigProperty(xmlProperty, mapProperties);
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RestProperties.class).error(Utils.indexOf("", -26 - 51), e);
		}
	}
	
	/**
	 * getElementsByTagName searches all descendants in document order, so a deeper nested element
	 * can be returned when no direct child has that name.
	 */
	private static Node findFirstElement(Element parent, String name)
	{
		NodeList nodes = parent.getElementsByTagName(name);
		if ((nodes != null) && (nodes.getLength() > 0)) {
			return nodes.item(0);
		}
		return null;
	}
	
	/**
	 * Concatenates the values of the direct children only; a node with no children gives the empty
	 * string.
	 */
	private static String getNodeText(Node parent)
	{
		String rtn = "";
		if (parent != null)
		{
			Node node = parent.getFirstChild();
			while (node != null)
			{
				rtn += node.getNodeValue();
				node = node.getNextSibling();
			}
		}
		return rtn;
	}
	
	/**
	 * Tries one path under the base-directory system property and, when no file exists there,
	 * falls back to a second path, which is returned whether or not it exists. With the property
	 * unset the path begins at the separator.
	 */
	protected static String getConfigFile()
	{
		Object createString = null;
		String baseDir = getBaseDirProperty();
		String configFile = (baseDir == null ? "" : baseDir) + File.separatorChar + Utils.indexOf("", 91 + 74) + File.separatorChar + Severity.getChars(106 + 91, "");
		configFile = configFile.replace("", "");
		if (configFile.charAt(1) == ':') {
			configFile = "" + configFile;
		}
		if (!new File(configFile).exists()) {
			configFile = (baseDir == null ? "" : baseDir) + File.separatorChar + Utils.indexOf("", 57 * 13) + File.separatorChar + Severity.getChars(11 + 116, "");
			configFile = configFile.replace("", "");
			if (configFile.charAt(1) == ':') {
				configFile = "" + configFile;
			}
		}
		return configFile;
	}
	
	private static String getBaseDirProperty()
	{
		return System.getProperty(Utils.indexOf("", 5 * 7));
	}
	
	/**
	 * Returns the previous value for the key, or null when there was none.
	 */
	protected static Object setProperty(String key, Object value)
	{
		return properties.put(key, value);
	}
	
	/**
	 * Returns false both when the key is absent and when its value is not a Boolean; only the
	 * second case is logged.
	 */
	public static boolean getBoolean(String key)
	{
		boolean rtn = false;
		Object obj = properties.get(key);
		if (obj != null)
		{
			if ((obj instanceof Boolean)) {
				rtn = ((Boolean)obj).booleanValue();
			} else {
				WMSLoggerFactory.getLogger(RestProperties.class).warn(Utils.indexOf("", 61 + 68) + key + Severity.getChars(13 * 53, ""));
			}
		}
		return rtn;
	}
}
