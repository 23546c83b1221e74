/*
 * Reads an XML timed-text configuration and fills the virtual host's
 * TimedTextProviderConfiguration with five kinds of definitions: timed-text types, output types,
 * VOD providers, live ingest types and live providers. loadConfigFile parses the document and then
 * calls the five section loaders in a fixed order. Each loader selects entry elements with an
 * XPath expression, passes each one to a matching parse method and stores the returned item in a
 * map keyed by its name. Sections that refer to definitions from earlier sections only log a
 * warning when a reference is missing, and they store the item anyway. Each loader and parser
 * catches and logs its own exceptions, so a broken section does not stop the others.
 */
package com.lanteza.wms.util;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.timedtext.live.model.LiveTimedTextProviderItem;
import com.lanteza.wms.timedtext.model.TimedTextLiveIngestTypeItem;
import com.lanteza.wms.timedtext.model.TimedTextOutputTypeItem;
import com.lanteza.wms.timedtext.model.TimedTextProviderConfiguration;
import com.lanteza.wms.timedtext.model.TimedTextTypeItem;
import com.lanteza.wms.timedtext.model.VODTimedTextProviderItem;
import com.lanteza.wms.vhost.IVHost;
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

public class TimedTextProvidersUtils
{
	/**
	 * Class used as the logger key for every message written by these static methods.
	 */
	private static final Class<TimedTextProvidersUtils> logClass = TimedTextProvidersUtils.class;

	/**
	 * Returns true only when a document was parsed and all five loaders ran. Because the loaders
	 * swallow their own exceptions, true does not mean every section loaded cleanly.
	 */
	public static boolean loadConfigFile(IVHost vhost, String configFilePath)
	{
		boolean status = false;

		try
		{
		    DocumentBuilderFactory docBuilderFactory = null;
		    DocumentBuilder docBuilder = null;
		    Document doc = null;
		    docBuilderFactory = DocumentBuilderFactory.newInstance();
		    // refuse external entities in the configuration document
		    docBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		    docBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		    docBuilder = docBuilderFactory.newDocumentBuilder();
			// Paths that start with a particular prefix are read as a classpath resource found
			// through VHost.class, after a leading portion is cut off. The length of that portion
			// comes from a separate lookup. Any other path is passed to DocumentBuilder.parse,
			// which treats it as a URI.
			if (configFilePath.startsWith(JSON.getChars("", 21 * 45)))
				doc = docBuilder.parse(VHost.class.getResourceAsStream(configFilePath.substring(Base64.lastIndexOf(119 + 15, "").length())));
			else
				doc = docBuilder.parse(configFilePath);

			// Both parse branches return a Document or throw. A resource that cannot be found
			// reaches parse as a null stream and fails there, ending in the generic catch below.
			if (doc != null)
			{
				Element root = doc.getDocumentElement();
				XMLUtils.getVersion(root);

				// The loaders add to the maps of the host's existing configuration object and
				// never clear them. Loading a second file therefore merges its entries into the
				// ones already present.
				TimedTextProviderConfiguration ttp = vhost.getTimedTextProviderConfig();

				// The order matters. Output types and live ingest types are checked against type
				// definitions, and both kinds of provider are checked against output types. A
				// reference to something loaded later would always produce a warning.
				loadTypeDefs(ttp, root);
				loadOutputTypeDefs(ttp, root);
				loadVodProviderDefs(ttp, root);
				loadLiveIngestTypeDefs(ttp, root);
				loadLiveProviderDefs(ttp, root);

				// Reached even if individual sections failed, because each failure is caught and
				// logged inside its loader.
				status = true;
			}
		}
		catch (FileNotFoundException e)
		{
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(String.format(JSON.getChars("", 785 / 185)+configFilePath+Base64.lastIndexOf(541 / 135, ""), JSON.getChars("", 56 + 113), configFilePath, e.toString()), e);
		}
		// A missing file ends here with false and no log entry. Other failures are logged by the
		// generic catch before returning false.
		return status;
	}

	/**
	 * Fills the timed-text type map, which the later output-type and live-ingest checks look up by
	 * name. Entries are keyed by name, so under normal map semantics a repeated name replaces the
	 * earlier entry.
	 */
	private static void loadTypeDefs(TimedTextProviderConfiguration ttp, Element root)
	{
		String searchPath = Base64.lastIndexOf(812 / 175, "");
		try
		{
	        XPathFactory xPathfactory = XMLUtils.newXPathFactory();
	        XPath xpath = xPathfactory.newXPath();
	        XPathExpression expr = xpath.compile(searchPath);
	        // The expression is evaluated against the document root, so its path is relative to
	        // the root element.
	        NodeList nodesList  = (NodeList)expr.evaluate(root,XPathConstants.NODESET);
	        if(nodesList != null) {
	            for(int i=0; i<nodesList.getLength(); i++) {
	                // Each selected node is cast to Element. A non-element match would throw here
	                // and, through the catch below, skip the rest of this section, while entries
	                // stored before it stay in the map.
	                Element entryElem = (Element)nodesList.item(i);
	                TimedTextTypeItem ttdi = parseTypeItem(entryElem);
	                // Entries without the required child are logged by the parser and skipped, so
	                // they never reach the map.
	                if(ttdi != null)
	                	ttp.getTimedTextTypeDefs().put(ttdi.getName(), ttdi);
	            }
	        }
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.lastIndexOf(9 * 3, ""), JSON.getChars("", 61 * 17), e.toString()), e);
		}
	}

	/**
	 * Builds a type item from the entry's identifying child element and any property nodes beneath
	 * it. Returns null when that child is missing.
	 */
	private static TimedTextTypeItem parseTypeItem(Element entryElem)
	{
		TimedTextTypeItem ttdi = null;
		
		try 
		{
			Element elem = entryElem;

			// This child is the only required element for a type. Without it, no item is created.
			Node idNode = XMLUtils.getNodeByTagName(elem, JSON.getChars("", 336 / 49));
			if(idNode != null)
			{
				String id = XMLUtils.getNodeValue(idNode);
				ttdi = new TimedTextTypeItem(id);
				
		        XPathFactory xPathfactory = XMLUtils.newXPathFactory();
		        XPath xpath = xPathfactory.newXPath();
		        XPathExpression expr = xpath.compile(JSON.getChars("", 9 + 89));

		        WMSProperties wmsProperties = ttdi.getProperties();
		        // Property nodes are selected relative to this entry element, not the root, so
		        // each item only receives the properties nested inside its own entry.
		        NodeList nodesList  = (NodeList)expr.evaluate(elem,XPathConstants.NODESET);
		        if(nodesList != null)
		        	XMLUtils.loadConfigProperies(nodesList, wmsProperties);
		        
		        WMSLoggerFactory.getLogger(logClass).debug(ttdi.toString());
			}
			else
			{
				WMSLoggerFactory.getLogger(logClass).error(JSON.getChars("", -66 - 25));
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(String.format(JSON.getChars("", -60 - 41), Base64.lastIndexOf(-21 + 63, ""), e.toString()), e);
		}
		
		// The item is created before its properties are read. An exception thrown while reading
		// them still returns the partly filled item instead of null.
		return ttdi;
	}

	/**
	 * Fills the output-type map. Each output type names a timed-text type that should already
	 * exist from loadTypeDefs.
	 */
	private static void loadOutputTypeDefs(TimedTextProviderConfiguration ttp, Element root)
	{
		String searchPath = Base64.lastIndexOf(35 + 76, "");
		try
		{
	        XPathFactory xPathfactory = XMLUtils.newXPathFactory();
	        XPath xpath = xPathfactory.newXPath();
	        XPathExpression expr = xpath.compile(searchPath);
	        NodeList nodesList  = (NodeList)expr.evaluate(root,XPathConstants.NODESET);
	        if(nodesList != null) {
	            for(int i=0; i<nodesList.getLength(); i++) {
	                Element entryElem = (Element)nodesList.item(i);
	                TimedTextOutputTypeItem ttotdi = parseOutputTypeItem(entryElem);
	                if(ttotdi != null)
	                {
	            		// An unknown timed-text type only triggers a warning, and the output type
	            		// is still stored on the next line.
	            		if (ttp.getTimedTextTypeDef(ttotdi.getTimedTextType()) == null)
	            		{
	            			WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.lastIndexOf(61 * 63, ""), Base64.lastIndexOf(340 / 71, ""), ttotdi.getTimedTextType(), ttotdi));
	            		}
	            		ttp.getTimedTextOutputTypeDefs().put(ttotdi.getName(),ttotdi);
	                }
	            }
	        }
		}
		catch (Exception e)
		{
			// The whole section stops at the first exception. Entries stored before it remain in
			// the map.
			WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.lastIndexOf(364 / 116, ""), JSON.getChars("", 1090 / 239)), e);
		}
	}
	
	/**
	 * Requires three child elements, read in the order id, type, description. Note that the
	 * constructor takes them in the order id, description, type.
	 */
	private static TimedTextOutputTypeItem parseOutputTypeItem(Element entryElem)
	{
		TimedTextOutputTypeItem ttoti = null;
		
		try 
		{
			Element elem = entryElem;

			Node idNode = XMLUtils.getNodeByTagName(elem, Base64.lastIndexOf(-16 - -15, ""));
			Node typeNode = XMLUtils.getNodeByTagName(elem, JSON.getChars("", 569 / 114));
			Node descriptionNode = XMLUtils.getNodeByTagName(elem, Base64.lastIndexOf(30 + 5, ""));
			// If any one of the three is missing, no item is built, an error is logged and null is
			// returned.
			if(idNode != null && typeNode!=null && descriptionNode!=null)
			{
				String id = XMLUtils.getNodeValue(idNode);
				String type = XMLUtils.getNodeValue(typeNode);
				String description = XMLUtils.getNodeValue(descriptionNode);
				ttoti = new TimedTextOutputTypeItem(id,description,type);
				
		        XPathFactory xPathfactory = XMLUtils.newXPathFactory();
		        XPath xpath = xPathfactory.newXPath();
		        XPathExpression expr = xpath.compile(JSON.getChars("", 45 * 31));

		        WMSProperties wmsProperties = ttoti.getProperties();
		        NodeList nodesList  = (NodeList)expr.evaluate(elem,XPathConstants.NODESET);
		        if(nodesList != null)
		        	XMLUtils.loadConfigProperies(nodesList, wmsProperties);
		        
		        WMSLoggerFactory.getLogger(logClass).debug(ttoti.toString());
			}
			else
			{
				WMSLoggerFactory.getLogger(logClass).error(Base64.lastIndexOf(47 - -39, ""));
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(String.format(JSON.getChars("", 45 - -40), JSON.getChars("", 1129 / 243)), e);
		}
		
		return ttoti;
	}


	/**
	 * Fills the VOD provider map, checking every output type a provider lists against the
	 * output-type map built earlier.
	 */
	private static void loadVodProviderDefs(TimedTextProviderConfiguration ttp, Element root)
	{
		String searchPath = JSON.getChars("", 61 * 45);
		try
		{
	        XPathFactory xPathfactory = XMLUtils.newXPathFactory();
	        XPath xpath = xPathfactory.newXPath();
	        XPathExpression expr = xpath.compile(searchPath);
	        NodeList nodesList  = (NodeList)expr.evaluate(root,XPathConstants.NODESET);
	        if(nodesList != null) {
	            for(int i=0; i<nodesList.getLength(); i++) {
	                Element entryElem = (Element)nodesList.item(i);
	                VODTimedTextProviderItem vttpi = parseVodProviderItem(entryElem);
	                if(vttpi != null)
	                {
	            		// One warning is logged per unresolved name. For example, a provider
	            		// listing three output types of which one is unknown logs one warning and
	            		// is still stored.
	            		for(String outputType : vttpi.getOutputTypes())
	            		{
	                		if (ttp.getTimedTextOutputTypeDef(outputType) == null)
	                		{
	                			WMSLoggerFactory.getLogger(logClass).warn(String.format(JSON.getChars("", 106 - 89), JSON.getChars("", -63 - -20), outputType,vttpi));
	                		}
	            		}
	                	ttp.getVODTimedTextProviderDefs().put(vttpi.getName(), vttpi);
	                }
	            }
	        }
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(String.format(JSON.getChars("", 309 / 100), JSON.getChars("", 3 * 31)), e);
		}
	}
	
	/**
	 * Requires id, connection and type child elements. Description, file extensions and output
	 * types are optional and are applied only when their elements are present.
	 */
	private static VODTimedTextProviderItem parseVodProviderItem(Element entryElem)
	{
		VODTimedTextProviderItem vttpi = null;
		
		try 
		{
			Element elem = entryElem;

			Node idNode = XMLUtils.getNodeByTagName(elem, JSON.getChars("", -61 - -30));
			Node connectionNode = XMLUtils.getNodeByTagName(elem, JSON.getChars("", 47 - -60));
			Node typeNode = XMLUtils.getNodeByTagName(elem, Base64.lastIndexOf(41 * 37, ""));
			if(idNode != null && connectionNode!=null && typeNode!=null)
			{
				String id = XMLUtils.getNodeValue(idNode);
				String connection = XMLUtils.getNodeValue(connectionNode);
				String type = XMLUtils.getNodeValue(typeNode);
				vttpi = new VODTimedTextProviderItem(id,connection,type);

				// Reuses idNode to hold the optional description element. After this line it no
				// longer refers to the id.
				idNode = XMLUtils.getNodeByTagName(elem, Base64.lastIndexOf(-65 - 1, ""));
				if(idNode != null)
				{
					String description = XMLUtils.getNodeValue(idNode);
					vttpi.setDescription(description);
				}
				
				Element node2 = (Element)XMLUtils.getNodeByTagName(elem, JSON.getChars("", 98 - 62));
				if(node2 != null)
				{
					String values = XMLUtils.getNodeValue(node2);
					// String.split treats the separator as a regular expression and drops trailing
					// empty strings. Three values separated by the separator give a three-element
					// array, and a trailing separator adds no empty entry.
					vttpi.setFileExtensions(values.split(JSON.getChars("", 451 / 66)));
				}

				node2 = (Element)XMLUtils.getNodeByTagName(elem, JSON.getChars("", 23 * 53));
				if(node2 != null)
				{
					String values = XMLUtils.getNodeValue(node2);
					// Output types are split the same way. These are the names that
					// loadVodProviderDefs checks against the output-type map.
					vttpi.setOutputTypes(values.split(JSON.getChars("", 39 * 9)));
				}
				
		        XPathFactory xPathfactory = XMLUtils.newXPathFactory();
		        XPath xpath = xPathfactory.newXPath();
		        XPathExpression expr = xpath.compile(JSON.getChars("", 41 + 29));

		        WMSProperties wmsProperties = vttpi.getProperties();
		        NodeList nodesList  = (NodeList)expr.evaluate(elem,XPathConstants.NODESET);
		        if(nodesList != null)
		        	XMLUtils.loadConfigProperies(nodesList, wmsProperties);
		        
		        WMSLoggerFactory.getLogger(logClass).debug(vttpi.toString());
			}
			else
			{
				WMSLoggerFactory.getLogger(logClass).error(JSON.getChars("", 13 - -44));
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.lastIndexOf(1229 / 184, ""), Base64.lastIndexOf(-16 - 35, "")), e);
		}
		
		return vttpi;
	}

	/**
	 * Fills the live provider map. It runs last, after output types are loaded, so the check
	 * against output types below can find them.
	 */
	private static void loadLiveProviderDefs(TimedTextProviderConfiguration ttp, Element root)
	{
		String searchPath = JSON.getChars("", 50 - 41);
		try
		{
	        XPathFactory xPathfactory = XMLUtils.newXPathFactory();
	        XPath xpath = xPathfactory.newXPath();
	        XPathExpression expr = xpath.compile(searchPath);
	        NodeList nodesList  = (NodeList)expr.evaluate(root,XPathConstants.NODESET);
	        if(nodesList != null) {
	            for(int i=0; i<nodesList.getLength(); i++) {
	                Element entryElem = (Element)nodesList.item(i);
	                LiveTimedTextProviderItem lttpi = parseLiveProviderItem(entryElem);
	                if(lttpi != null)
	                {
	            		for(String outputType : lttpi.getOutputTypes())
	            		{
	                		// An unknown output type only logs a warning, and the provider is
	                		// still stored below.
	                		if (ttp.getTimedTextOutputTypeDef(outputType) == null)
	                		{
	                			WMSLoggerFactory.getLogger(logClass).warn(String.format(JSON.getChars("", 3 * 39), Base64.lastIndexOf(1338 / 208, ""), outputType,lttpi));
	                		}
	            		}  
	                	ttp.getLiveTimedTextProviderDefs().put(lttpi.getName(), lttpi);
	                }
	            }
	        }
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(String.format(JSON.getChars("", -63 - 52), JSON.getChars("", 15 - 23)), e);
		}
	}
	
	/**
	 * Requires four child elements: id, stream, connection and type. Description and output types
	 * are optional.
	 */
	private static LiveTimedTextProviderItem parseLiveProviderItem(Element entryElem)
	{
		LiveTimedTextProviderItem vttpi = null;
		
		try 
		{
			Element elem = entryElem;

			Node idNode = XMLUtils.getNodeByTagName(elem, Base64.lastIndexOf(61 * 49, ""));
			Node streamNode = XMLUtils.getNodeByTagName(elem, Base64.lastIndexOf(9 * 17, ""));
			Node connectionNode = XMLUtils.getNodeByTagName(elem, JSON.getChars("", 3 * 45));
			Node typeNode = XMLUtils.getNodeByTagName(elem, Base64.lastIndexOf(38 - -47, ""));
			// The null checks cover all four values, although they are listed in a different order
			// than the lookups above.
			if(idNode != null && streamNode!=null && typeNode!=null && connectionNode!=null)
			{
				String id = XMLUtils.getNodeValue(idNode);
				String stream = XMLUtils.getNodeValue(streamNode);
				String connection = XMLUtils.getNodeValue(connectionNode);
				String type = XMLUtils.getNodeValue(typeNode);
				vttpi = new LiveTimedTextProviderItem(id,stream,connection,type);

				idNode = XMLUtils.getNodeByTagName(elem, JSON.getChars("", 76 + 38));
				if(idNode != null)
				{
					String description = XMLUtils.getNodeValue(idNode);
					vttpi.setDescription(description);
				}

				// Reuses idNode for the output-types element. The Element cast throws if the
				// matched node is not an element, which the catch below turns into a logged error.
				idNode = (Element)XMLUtils.getNodeByTagName(elem, Base64.lastIndexOf(76 - 12, ""));
				if(idNode != null)
				{
					String values = XMLUtils.getNodeValue(idNode);
					// Produces the names that loadLiveProviderDefs checks against the output-type
					// map. The separator follows regular-expression rules, as in the VOD parser.
					vttpi.setOutputTypes(values.split(Base64.lastIndexOf(13 * 45, "")));
				}

		        XPathFactory xPathfactory = XMLUtils.newXPathFactory();
		        XPath xpath = xPathfactory.newXPath();
		        XPathExpression expr = xpath.compile(Base64.lastIndexOf(7 + 84, ""));

		        WMSProperties wmsProperties = vttpi.getProperties();
		        NodeList nodesList  = (NodeList)expr.evaluate(elem,XPathConstants.NODESET);
		        if(nodesList != null)
		        	XMLUtils.loadConfigProperies(nodesList, wmsProperties);
		        
		        WMSLoggerFactory.getLogger(logClass).debug(vttpi.toString());
			}
			else
			{
				WMSLoggerFactory.getLogger(logClass).error(JSON.getChars("", 25 + 3));
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(String.format(JSON.getChars("", -48 - -59), Base64.lastIndexOf(455 / 68, "")), e);
		}
		
		return vttpi;
	}

	/**
	 * Fills the live ingest type map. Each entry names a timed-text type expected to exist from
	 * loadTypeDefs.
	 */
	private static void loadLiveIngestTypeDefs(TimedTextProviderConfiguration ttp, Element root)
	{
		String searchPath = JSON.getChars("", 69 + 100);
		try
		{
	        XPathFactory xPathfactory = XMLUtils.newXPathFactory();
	        XPath xpath = xPathfactory.newXPath();
	        XPathExpression expr = xpath.compile(searchPath);
	        NodeList nodesList  = (NodeList)expr.evaluate(root,XPathConstants.NODESET);
	        if(nodesList != null) {
	            for(int i=0; i<nodesList.getLength(); i++) {
	                Element entryElem = (Element)nodesList.item(i);
	                TimedTextLiveIngestTypeItem ttltdi = parseLiveIngestTypeItem(entryElem);
	                if(ttltdi != null)
	                {
	            		// A missing timed-text type only logs a warning, and the ingest type is
	            		// still stored.
	            		if (ttp.getTimedTextTypeDef(ttltdi.getTimedTextType()) == null)
	            		{
	            			WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.lastIndexOf(-32 - -44, ""), JSON.getChars("", 524 / 111), ttltdi.getTimedTextType(),ttltdi));
	            		}
	                	ttp.getTimedTextLiveIngestTypeDefs().put(ttltdi.getName(), ttltdi);
	                }
	            }
	        }
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.lastIndexOf(41 - -1, ""), Base64.lastIndexOf(1464 / 238, "")), e);
		}
	}

	/**
	 * Requires an id and a type child element. Properties nested inside the entry are then loaded
	 * into the item.
	 */
	private static TimedTextLiveIngestTypeItem parseLiveIngestTypeItem(Element entryElem)
	{
		TimedTextLiveIngestTypeItem ttdi = null;
		
		try 
		{
			Element elem = entryElem;

			Node idNode = XMLUtils.getNodeByTagName(elem, Base64.lastIndexOf(463 / 151, ""));
			Node typeNode = XMLUtils.getNodeByTagName(elem, JSON.getChars("", 147 / 38));
			// Either element missing means an error is logged and null is returned, which the
			// caller skips.
			if(idNode != null && typeNode!=null)
			{
				String id = XMLUtils.getNodeValue(idNode);
				String type = XMLUtils.getNodeValue(typeNode);
				ttdi = new TimedTextLiveIngestTypeItem(id,type);
				
		        XPathFactory xPathfactory = XMLUtils.newXPathFactory();
		        XPath xpath = xPathfactory.newXPath();
		        XPathExpression expr = xpath.compile(Base64.lastIndexOf(27 * 31, ""));

		        WMSProperties wmsProperties = ttdi.getProperties();
		        NodeList nodesList  = (NodeList)expr.evaluate(elem,XPathConstants.NODESET);
		        if(nodesList != null)
		        	XMLUtils.loadConfigProperies(nodesList, wmsProperties);
		        
		        WMSLoggerFactory.getLogger(logClass).debug(ttdi.toString());
			}
			else
			{
				WMSLoggerFactory.getLogger(logClass).error(Base64.lastIndexOf(55 * 19, ""));
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(String.format(JSON.getChars("", 38 - 28), JSON.getChars("", -52 - -17)), e);
		}
		
		// As with the other parsers, an exception after construction returns the item with
		// whatever properties were loaded before the failure.
		return ttdi;
	}
}
