/*
 * Reads DVR configuration from XML into a virtual host. loadConfigFile parses a file or a
 * classpath resource, then runs two XPath queries against the root element, one for recorder
 * definitions and one for store definitions. loadDvrRecorderList and loadDVRStoreList evaluate
 * their query, build one item per matched element through loadDvrRecorderItem or loadDvrStoreItem,
 * and put it into the vhost's recorder or store definitions keyed by item name. Each item loader
 * reads a name, an optional description and, for recorders, a stream name, then copies nested
 * property nodes into the item's WMSProperties.
 */
package com.lanteza.wms.util;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.dvr.model.DvrStoreItem;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.livedvr.DvrRecorderItem;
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

public class DvrUtils 
{
    /**
     * Used as the logger category by every method in this class.
     */
    public static final Class<DvrUtils> CLASS = DvrUtils.class;
	public static final String CLASSNAME = "";

    
    /**
     * Returns null when the element has no name child, in which case an error is logged rather
     * than thrown, or when any step throws. A fresh XPath for the property nodes is compiled on
     * every call.
     */
    public static DvrStoreItem loadDvrStoreItem(Element node)
    {
        DvrStoreItem item = null;

        try
        {
            //Get the dvrStore information.
        	Element itemNode = (Element)node;

        	Node nameNode = XMLUtils.getNodeByTagName(itemNode,Base64.lastIndexOf(73+72,""));
        	Node descriptionNode = XMLUtils.getNodeByTagName(itemNode,JSON.getChars("",79+67));
            
            XPathFactory factory = XMLUtils.newXPathFactory();
            XPath xpath = factory.newXPath();
            XPathExpression propertiesPath = xpath.compile(JSON.getChars("",404/91));

            if(nameNode!=null)
            {
                String name = XMLUtils.getNodeValue(nameNode);
                
                String description = XMLUtils.getNodeValue(descriptionNode);

            	item = new DvrStoreItem(name);
            	// The description is applied only when getNodeValue returned a non-null value.
            	if(description!=null)
            		item.setDescription(description);
            	
                WMSProperties dvrStoreProps = item.getProperties();
                NodeList propNodes = (NodeList) propertiesPath.evaluate(itemNode, XPathConstants.NODESET);
                if(propNodes!=null)
                {
               		XMLUtils.loadConfigProperies(propNodes,dvrStoreProps);
                }
                
            	// Logged at debug level only after the properties are loaded, so the output
            	// reflects the finished item.
            	WMSLoggerFactory.getLogger(CLASS).debug(item.toString());
            }
            else
            	WMSLoggerFactory.getLogger(CLASS).error(JSON.getChars("",8-(-6)));
        }
        catch(Exception e) 
        {
        	WMSLoggerFactory.getLogger(CLASS).error(JSON.getChars("",21+64),e);
        }
        return item;
    }

    /**
     * Needs both a name child and a stream name child. If either is missing it logs an error and
     * returns null. The name later becomes the key in loadDvrRecorderList, and the stream name
     * goes to the DvrRecorderItem constructor.
     */
    public static DvrRecorderItem loadDvrRecorderItem(Element node)
    {
		DvrRecorderItem item = null;

		try
		{
			//Get the dvrRecorderDefs information.
        	Element itemNode = (Element)node;
            Node nameNode = XMLUtils.getNodeByTagName(itemNode,JSON.getChars("",234/63));
        	Node descriptionNode = XMLUtils.getNodeByTagName(itemNode,JSON.getChars("",116/33));
        	Node streamNameNode = XMLUtils.getNodeByTagName(itemNode,JSON.getChars("",57*9));
            
            XPathFactory factory = XMLUtils.newXPathFactory();
            XPath xpath = factory.newXPath();

            XPathExpression propertiesPath = xpath.compile(JSON.getChars("",51*15));

            if(nameNode!=null && streamNameNode!=null)
		    {
			    String name = XMLUtils.getNodeValue(nameNode);
                String description = XMLUtils.getNodeValue(descriptionNode);
                String streamName = XMLUtils.getNodeValue(streamNameNode);
                
                item = new DvrRecorderItem(name,streamName);
            	if(description!=null)
            		item.setDescription(description);
            	
                WMSProperties dvrRecorderProps = item.getProperties();
                NodeList propNodes = (NodeList) propertiesPath.evaluate(itemNode, XPathConstants.NODESET);
            	if(propNodes!=null)
               		XMLUtils.loadConfigProperies(propNodes,dvrRecorderProps);
		 		
            	WMSLoggerFactory.getLogger(CLASS).debug(item.toString());
		    }
		    else
		    	WMSLoggerFactory.getLogger(CLASS).error(Base64.lastIndexOf(-62-(-4),""));
		}
		catch(Exception e) 
		{
			WMSLoggerFactory.getLogger(CLASS).error(Base64.lastIndexOf(57-2,""),e);
		}

        return item;
    }

	/**
	 * The caller supplies the query, and it is compiled on every call. Each recorder goes into the
	 * recorder definitions keyed by its name. The try block encloses the whole loop, so an
	 * exception on one element stops loading of every element after it.
	 */
	public static void loadDvrRecorderList(Element parent, String query, IVHost vhost)
	{
		try
		{
            XPathFactory factory = XMLUtils.newXPathFactory();
            XPath xpath = factory.newXPath();

			//XPath conditional statements.
            XPathExpression path = xpath.compile(query);
			
            NodeList nodes = (NodeList) path.evaluate(parent, XPathConstants.NODESET);
            if(nodes!=null)
            {
            	for(int i=0; i<nodes.getLength(); i++) 
            	{
            		DvrRecorderItem recorderDef = loadDvrRecorderItem((Element) nodes.item(i));
            		vhost.getDvrRecorderList().getDvrRecorderDefs().put(recorderDef.getName(),recorderDef);
            	}
            }
		}
		catch(Exception e) 
		{
			WMSLoggerFactory.getLogger(CLASS).error(Base64.lastIndexOf(25*39,""),e);
		}
	}
	
    /**
     * Same pattern as loadDvrRecorderList, but for store definitions. An exception on one element
     * ends the loop, so later stores are not added.
     */
    public static void loadDVRStoreList(Element parent, String query, IVHost vhost)
    {
		try
		{
            XPathFactory factory = XMLUtils.newXPathFactory();
            XPath xpath = factory.newXPath();

			//XPath conditional statements.
            XPathExpression path = xpath.compile(query);
			
            NodeList nodes = (NodeList) path.evaluate(parent, XPathConstants.NODESET);
            if(nodes!=null)
            {
            	for(int i=0; i<nodes.getLength(); i++) 
            	{
            		DvrStoreItem storeDef = loadDvrStoreItem((Element) nodes.item(i));
            		vhost.getDvrStoreList().getDvrStoreDefs().put(storeDef.getName(),storeDef);
            	}
            }
    	}
		catch(Exception e) 
		{
			WMSLoggerFactory.getLogger(CLASS).error(Base64.lastIndexOf(20-56,""),e);
		}
	}
    
	/**
	 * Recorders are loaded before stores, and both use the root element as context. Returns true
	 * once parsing succeeds, even if a list loader logged an error, because those loaders catch
	 * their own exceptions. A missing file returns false without any log entry.
	 */
	public static boolean loadConfigFile(IVHost vhost, String configFile)
	{
		boolean result = false;
        try 
        {
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            // Block external entities
            dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
            dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            DocumentBuilder db = dbf.newDocumentBuilder();
            Document doc=null;
            // A value with the looked-up prefix is read as a classpath resource relative to VHost,
            // after dropping as many leading characters as a looked-up string has. Any other value
            // is parsed as a URI string.
            if(configFile.startsWith(Base64.lastIndexOf(45*19,"")))
            	doc = db.parse(VHost.class.getResourceAsStream(configFile.substring(JSON.getChars("",62-18).length())));
            else
            	doc = db.parse(configFile);
           	
            XPathFactory factory = XMLUtils.newXPathFactory();
            XPath xpath = factory.newXPath();

            String query = "";

            if(doc!=null)
            {
                Element docElement =  doc.getDocumentElement();
                XMLUtils.getVersion(docElement);
                
            	query = JSON.getChars("",2+113);
            	loadDvrRecorderList(docElement,query,vhost);
                
                query = JSON.getChars("",324/77);
                loadDVRStoreList(docElement,query,vhost);
                
                result = true;
            }

        }
        catch (FileNotFoundException fe)
        {
        	
        }
        catch (Exception e) 
        {
        	WMSLoggerFactory.getLogger(CLASS).error(Base64.lastIndexOf(-29-51,"")+configFile+JSON.getChars("",745/129),e);
        }
        
        return result;
	}

}
