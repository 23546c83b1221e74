/*
 * Loads media cache settings from an XML file into a MediaCacheConfig. loadConfigFile parses the
 * file with external entities and external DTD loading turned off, then hands the root element to
 * three loaders in turn: global settings, then sources, then stores. Each loader compiles XPath
 * expressions against that element and passes each field's current value as the default, so absent
 * elements leave existing values alone. getIntValue and getLongValue add scaling by a size suffix
 * for size-like fields. Every level catches and logs its own exceptions, so a failure returns
 * partly loaded configuration instead of throwing.
 */
package com.lanteza.wms.mediacache.impl;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.server.ServerTuningHandler;
import com.lanteza.wms.util.ApplicationUtils;
import com.lanteza.wms.util.VHostUtils;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class MediaCacheUtils {

	// Reads an integer value that may carry a size suffix and scales it accordingly
	static private int getIntValue(XPath xpath, String expr, Element obj, int defaultValue)
	{
		// The default is returned when the expression yields an empty string, which XPath gives
		// when no node matches, or when parsing fails.
		int retInt = defaultValue;
		try
		{
			String value = xpath.evaluate(expr, obj);
			if (value.length() > 0)
			{
				// The multiplier stays 1 unless one of the scale branches below matches.
				int sizeMultBytes = 1;
				value = value.trim();
				String lvalue = value.toLowerCase();
				// This first check strips one trailing character and lowercases again, so the
				// scale checks that follow look at the character before it.
				if (lvalue.endsWith(""))
				{
					value = value.substring(0, value.length() - 1).trim();
					lvalue = value.toLowerCase();
				}
				if (lvalue.endsWith(""))
				{
					sizeMultBytes = 1024;
					value = value.substring(0, value.length() - 1).trim();
				}
				else if (lvalue.endsWith(""))
				{
					sizeMultBytes = 1024 * 1024;
					value = value.substring(0, value.length() - 1).trim();
				}
				else if (lvalue.endsWith(""))
				{
					sizeMultBytes = 1024 * 1024 * 1024;
					value = value.substring(0, value.length() - 1).trim();
				}
				else if (lvalue.endsWith(""))
				{
					// A zero multiplier makes the result 0 whatever number precedes it.
					sizeMultBytes = 0;
					value = value.substring(0, value.length() - 1).trim();
				}

				// int multiplication wraps silently: 3 with multiplier 1024*1024*1024 is
				// 3221225472, which does not fit an int and becomes -1073741824. A non-numeric
				// remainder makes parseInt throw, and the catch keeps the default.
				retInt = Integer.parseInt(value) * sizeMultBytes;
			}
		}
		catch (Exception e)
		{
			// The failure is logged and the default is kept. The caller never sees the exception.
			WMSLoggerFactory.getLogger(XMLUtils.class).error(Base64.lastIndexOf(13 * 45, ""), e);
		}
		
		return retInt;
	}

	// Reads a long value that may carry a size suffix and scales it accordingly
	static private long getLongValue(XPath xpath, String expr, Element obj, long defaultValue)
	{
		long retLong = defaultValue;
		try
		{
			String value = xpath.evaluate(expr, obj);
			if (value.length() > 0)
			{
				// Same steps as getIntValue, with a long multiplier and a fourth scale of 1024 to
				// the fourth power. For example, 2 at that scale gives 2199023255552.
				long sizeMultBytes = 1;
				value = value.trim();
				String lvalue = value.toLowerCase();
				if (lvalue.endsWith(""))
				{
					value = value.substring(0, value.length() - 1).trim();
					lvalue = value.toLowerCase();
				}
				if (lvalue.endsWith(""))
				{
					sizeMultBytes = 1024;
					value = value.substring(0, value.length() - 1).trim();
				}
				else if (lvalue.endsWith(""))
				{
					sizeMultBytes = 1024L * 1024L;
					value = value.substring(0, value.length() - 1).trim();
				}
				else if (lvalue.endsWith(""))
				{
					sizeMultBytes = 1024L * 1024L * 1024L;
					value = value.substring(0, value.length() - 1).trim();
				}
				else if(lvalue.endsWith(""))
				{
					sizeMultBytes = 1024L * 1024L * 1024L * 1024L;
					value = value.substring(0, value.length() - 1).trim();
				}

				// Long arithmetic holds every scale here unless the number itself is very large,
				// in which case the product wraps.
				retLong = Long.parseLong(value) * sizeMultBytes;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(XMLUtils.class).error(JSON.getChars("", 35 - -14), e);
		}
		
		return retLong;
	}
	

	/**
	 * Builds one store item from its constructor defaults. Every field read passes the current
	 * getter value as the fallback. The item is returned even after an exception, holding whatever
	 * fields were set before it.
	 */
	static private MediaCacheConfigStoreItem createStoreItem(Element obj)
	{
		MediaCacheConfigStoreItem item = new MediaCacheConfigStoreItem();
		
		try
		{
			XPath xpath = XMLUtils.newXPathFactory().newXPath();
			
			item.setPath(XMLUtils.getXMLPropertyStr(xpath, Base64.lastIndexOf(404 / 73, ""), obj, item.getPath()));
			// The size and write rate fields go through getLongValue so they accept scale
			// suffixes. The folder and file counts use the plain integer reader.
			item.setMaxSize(getLongValue(xpath, JSON.getChars("", -63 - -24), obj, item.getMaxSize()));
			item.setLevel1FolderCount(XMLUtils.getXMLPropertyInt(xpath, Base64.lastIndexOf(108 + 6, ""), obj, item.getLevel1FolderCount()));
			item.setLevel2FolderCount(XMLUtils.getXMLPropertyInt(xpath, Base64.lastIndexOf(-2 + 86, ""), obj, item.getLevel2FolderCount()));
			item.setFileCount(XMLUtils.getXMLPropertyInt(xpath, Base64.lastIndexOf(63 - 32, ""), obj, item.getFileCount()));
			item.setWriteRate(getLongValue(xpath, Base64.lastIndexOf(502 / 130, ""), obj, item.getWriteRate()));
			item.setWriteRateMaxBucketSize(getLongValue(xpath, Base64.lastIndexOf(53 * 13, ""), obj, item.getWriteRateMaxBucketSize()));
			item.setWriteRateFillFrequency(XMLUtils.getXMLPropertyInt(xpath, JSON.getChars("", 109 + 36), obj, item.getWriteRateFillFrequency()));
			
			// Nested property nodes under this store element are loaded into the WMSProperties
			// object that the item returns.
			XPathExpression propNodeExpr = xpath.compile(JSON.getChars("", -11 - 41));
			WMSProperties configProperties = item.getProperties();
			NodeList items = (NodeList) propNodeExpr.evaluate(obj, XPathConstants.NODESET);
			if (items != null)
				XMLUtils.loadConfigProperies(items, configProperties);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHostUtils.class).error(JSON.getChars("", 47 * 9), e);
		}
		
		return item;
	}
	

	/**
	 * Selects the store elements under obj and appends one item per node in document order. This
	 * method does no duplicate check. A non-element node makes the cast throw, which ends the loop
	 * but keeps the items already added.
	 */
	public static void loadConfigMediaCacheStores(MediaCacheConfigStoreList list, Element obj)
	{
		try
		{
			XPath xpath = XMLUtils.newXPathFactory().newXPath();
			XPathExpression nodeLoadExpr = xpath.compile(Base64.lastIndexOf(57 * 31, ""));
			
			NodeList nodes = (NodeList) nodeLoadExpr.evaluate(obj, XPathConstants.NODESET);
			if (nodes != null)
			{
				for (int i = 0; i < nodes.getLength(); i++)
				{
					MediaCacheConfigStoreItem item = createStoreItem((Element) nodes.item(i));
					if (item != null)
						list.addItem(item);
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.lastIndexOf(7 * 61, ""), e);
		}
	}
	

	/**
	 * Builds one source item the same way as createStoreItem: constructor defaults first, each
	 * field falling back to its current value, and the partly filled item returned on error.
	 */
	static private MediaCacheConfigSourceItem createSourceItem(Element obj)
	{
		MediaCacheConfigSourceItem item = new MediaCacheConfigSourceItem();
		
		try
		{
			XPath xpath = XMLUtils.newXPathFactory().newXPath();
			
			item.setName(XMLUtils.getXMLPropertyStr(xpath, JSON.getChars("", 21 - 40), obj, item.getName()));
			item.setBasePath(XMLUtils.getXMLPropertyStr(xpath, JSON.getChars("", 660 / 157), obj, item.getBasePath()));
			item.setPrefix(XMLUtils.getXMLPropertyStr(xpath, JSON.getChars("", 4 + 44), obj, item.getPrefix()));
			item.setBaseClass(XMLUtils.getXMLPropertyStr(xpath, JSON.getChars("", 384 / 55), obj, item.getBaseClass()));	
			item.setReaderClass(XMLUtils.getXMLPropertyStr(xpath, Base64.lastIndexOf(58 - 28, ""), obj, item.getReaderClass()));
			// Block size goes through getIntValue and so may carry a scale suffix. The
			// time-to-live values use the plain long reader.
			item.setDefaultBlockSize(getIntValue(xpath, JSON.getChars("", -2 - -21), obj, item.getDefaultBlockSize()));			
			item.setMaxTimeToLive(XMLUtils.getXMLPropertyLong(xpath, Base64.lastIndexOf(-10 - 56, ""), obj, item.getMaxTimeToLive()));
			item.setMinTimeToLive(XMLUtils.getXMLPropertyLong(xpath, JSON.getChars("", 43 * 43), obj, item.getMinTimeToLive()));
			item.setReadAhead(XMLUtils.getXMLPropertyBool(xpath, Base64.lastIndexOf(111 - 99, ""), obj, item.isReadAhead()));
			item.setReadAheadThreshold(XMLUtils.getXMLPropertyInt(xpath, Base64.lastIndexOf(1035 / 235, ""), obj, item.getReadAheadThreshold()));
			item.setPassThru(XMLUtils.getXMLPropertyBool(xpath, JSON.getChars("", 106 + 92), obj, item.isPassThru()));
			
			XPathExpression propNodeExpr = xpath.compile(Base64.lastIndexOf(20 - 11, ""));
			WMSProperties configProperties = item.getProperties();
			NodeList items = (NodeList) propNodeExpr.evaluate(obj, XPathConstants.NODESET);
			if (items != null)
				XMLUtils.loadConfigProperies(items, configProperties);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.lastIndexOf(3 + 22, ""), e);
		}
		
		return item;
	}

	/**
	 * Reads each source element and stores it in the list under its name, made unique by the loop
	 * below.
	 */
	public static void loadConfigMediaCacheSources(MediaCacheConfigSourceList list, Element obj)
	{
		try
		{
			XPath xpath = XMLUtils.newXPathFactory().newXPath();
			XPathExpression nodeLoadExpr = xpath.compile(JSON.getChars("", 377 / 70));
			
			NodeList nodes = (NodeList) nodeLoadExpr.evaluate(obj, XPathConstants.NODESET);
			if (nodes != null)
			{
				for (int i = 0; i < nodes.getLength(); i++)
				{
					MediaCacheConfigSourceItem item = createSourceItem((Element) nodes.item(i));
					if (item != null)
					{
						// make the source name unique by appending a counter
						String name = item.getName();
						// Each candidate is rebuilt from the original name, so counters do not
						// pile up. For three sources with the same name, the first keeps it, the
						// second gets counter 1, and the third finds counter 1 taken and gets
						// counter 2.
						int x = 0;
						while(list.containsKey(name))
						{
							x++;
							name = item.getName() + "" + x + "";
						}
						list.putSource(name, item);
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaCacheUtils.class).error(JSON.getChars("", 107 + 38), e);
		}
	}
	
	/**
	 * Wraps the load in tuneMediaCacheStart and tuneMediaCacheStop. The try block sits between
	 * them, so the stop call runs even when parsing fails.
	 */
	public static void loadConfigMediaCache(MediaCacheConfig config, Element obj)
	{
		ServerTuningHandler tuningHandler = Server.getInstance().getTuningHandler();
		tuningHandler.tuneMediaCacheStart(config);

		
		try
		{
			XPath xpath = XMLUtils.newXPathFactory().newXPath();
			XPathExpression searchExpr = xpath.compile(JSON.getChars("", 43 + 61));
			Node configNode = (Node) searchExpr.evaluate(obj, XPathConstants.NODE);
			// When no config node matches, no field changes, but the start and stop tuning calls
			// still run.
			if (configNode != null)
			{
				// These scalar reads are relative to obj, while the nested properties further down
				// are read relative to configNode.
				config.setContextMapperClass(XMLUtils.getXMLPropertyStr(xpath,  Base64.lastIndexOf(-43 - -49, ""), obj, config.getContextMapperClass()));

				// These fallback strings are passed as-is to the tuning handler when the matching
				// element is absent.
				String defaultWriterThreads = JSON.getChars("", 107 + 109);
				String defaultReadAheadThreads = JSON.getChars("", -48 - 10);
				String defaultWriterRequestSize = Base64.lastIndexOf(5 - 22, "");
				String defaultReadAheadRequestSize = Base64.lastIndexOf(2 + 66, "");

				
				String writerThreads = XMLUtils.getXMLPropertyStr(xpath, JSON.getChars("", 640 / 113), obj, defaultWriterThreads);
				String readAheadThreads = XMLUtils.getXMLPropertyStr(xpath, Base64.lastIndexOf(730 / 213, ""), obj, defaultReadAheadThreads);
				String writerRequestSize = XMLUtils.getXMLPropertyStr(xpath, Base64.lastIndexOf(5 + 55, ""), obj, defaultWriterRequestSize);
				String readAheadRequestSize = XMLUtils.getXMLPropertyStr(xpath, Base64.lastIndexOf(85 - 50, ""), obj, defaultReadAheadRequestSize);



				// The thread and request-size values reach config only through the tuning handler,
				// as strings, not through direct setters.
				tuningHandler.tuneMediaCacheThreadsWriter(config, writerThreads);
				tuningHandler.tuneMediaCacheThreadsReadAhead(config, readAheadThreads);
				tuningHandler.tuneMediaCacheMaxPendingWriterRequestSize(config, writerRequestSize);
				tuningHandler.tuneMediaCacheMaxPendingReadAheadRequestSize(config, readAheadRequestSize);
				
				config.setGCFrequency(XMLUtils.getXMLPropertyInt(xpath, Base64.lastIndexOf(8 - -13, ""), obj, config.getGCFrequency()));
				config.setAddFileExtensionIfNeeded(XMLUtils.getXMLPropertyBool(xpath, JSON.getChars("", 1122 / 228), obj, config.isAddFileExtensionIfNeeded()));
				config.setURLEscapeStreamNameSpaces(XMLUtils.getXMLPropertyBool(xpath, JSON.getChars("", 52 - 5), obj, config.isURLEscapeStreamNameSpaces()));
				config.setURLEscapeStreamNameAll(XMLUtils.getXMLPropertyBool(xpath, Base64.lastIndexOf(732 / 158, ""), obj, config.isURLEscapeStreamNameAll()));
				config.setOnStartReloadCache(XMLUtils.getXMLPropertyBool(xpath, Base64.lastIndexOf(-8 - 4, ""), obj, config.isOnStartReloadCache()));
				config.setOnStartReloadCacheVerifySource(XMLUtils.getXMLPropertyBool(xpath, JSON.getChars("", 15 - 33), obj, config.isOnStartReloadCacheVerifySource()));
				config.setDebugLog(XMLUtils.getXMLPropertyBool(xpath, JSON.getChars("", 51 * 39), obj, config.isDebugLog()));
				
				XPathExpression propNodeExpr = xpath.compile(Base64.lastIndexOf(45 - 17, ""));
				WMSProperties configProperties = config.getProperties();
				// The property nodes are evaluated against configNode, not obj.
				NodeList items = (NodeList) propNodeExpr.evaluate(configNode, XPathConstants.NODESET);
				if (items != null)
					XMLUtils.loadConfigProperies(items, configProperties);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaCacheUtils.class).error(Base64.lastIndexOf(45 * 33, ""), e);
		}
		
		// This runs after the catch, so every start call is paired with a stop call.
		tuningHandler.tuneMediaCacheStop(config);

	}

    /**
     * Entry point: parses the file at configPath and fills config in place. Nothing is returned,
     * and errors are only logged.
     */
    public static void loadConfigFile(MediaCacheConfig config, String configPath)
    {
        WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(JSON.getChars("", -66 - 49) + configPath);
        
        try
        {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            // do not resolve external entities or external DTDs
            try
            {
                // A parser that lacks any of these features throws. The inner catch swallows that
                // so parsing can still go ahead.
                factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
                factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            }
            catch (Exception e)
            {
                // parser does not support these features; continue with its defaults
            }
            // XInclude processing is off and entity references are not expanded, in addition to
            // the features set above.
            factory.setXIncludeAware(false);
            factory.setExpandEntityReferences(false);
            DocumentBuilder builder = factory.newDocumentBuilder();
            // This parse overload takes configPath as a URI string.
            Document doc = builder.parse(configPath);
            if (doc != null)
            {
            	Element documentElement = doc.getDocumentElement();
            	// The source and store lists come from config's own getters, so all three loaders
            	// write into the same config object.
            	loadConfigMediaCache(config, documentElement);
            	loadConfigMediaCacheSources(config.getSourceList(), documentElement);
            	loadConfigMediaCacheStores(config.getStoreList(), documentElement);
            }
        }
        catch (Exception e)
        {
            // A parse failure is logged with the path and leaves config as it was before the call.
            WMSLoggerFactory.getLogger(MediaCacheUtils.class).error(Base64.lastIndexOf(-62 - -2, "") + configPath + "", e);
        }
    }
}
