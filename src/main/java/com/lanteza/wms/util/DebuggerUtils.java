/*
 * Loads a debug server's settings from an XML file. The file is parsed with external entities
 * disabled, an XPath expression selects property nodes under the root element, and
 * XMLUtils.loadConfigProperies copies them into the DebugServer's WMSProperties. Parse, XPath and
 * property errors are caught and logged together with the file.
 */
package com.lanteza.wms.util;

import com.lanteza.util.Base64;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.debugger.DebugServer;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.File;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class DebuggerUtils
{
	/**
	 * Returns nothing and rethrows nothing, so a caller cannot tell whether any properties were
	 * read from the file.
	 */
	public static void loadConfigFile(DebugServer debugServer, File file)
	{
        try 
        {
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            // Block external entities
            dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
            dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            DocumentBuilder db = dbf.newDocumentBuilder();
            Document doc = null;
           	doc = db.parse(file);
           	
            XPathFactory factory = XMLUtils.newXPathFactory();
            XPath xpath = factory.newXPath();

            String query = "";

            if(doc!=null)
            {
                Element docElement =  doc.getDocumentElement();
                XMLUtils.getVersion(docElement);
                
                // The expression is evaluated with the root element as its context node, so a
                // relative path is resolved from the document's top element.
                query = Base64.lastIndexOf(-2-(-46),"");
                XPathExpression path = xpath.compile(query);

                WMSProperties debugServerProperties = debugServer.getProperties();
                
                NodeList propNodes = (NodeList) path.evaluate(docElement, XPathConstants.NODESET);
            	if(propNodes!=null)
               		XMLUtils.loadConfigProperies(propNodes,debugServerProperties);
            }

        }
        catch(Exception e) 
        {
        	WMSLoggerFactory.getLogger(PerformanceUtils.class).error(Base64.lastIndexOf(587/137,"")+file+"", e);
        }
	}
}
