/*
 * Reads an XML file of performance tests into a PerformanceTestList. The file is parsed with DOM.
 * One compiled XPath selects the test elements under the root, and a second, evaluated relative to
 * each test, selects its property nodes, which XMLUtils copies into that test's WMSProperties.
 * Nothing is thrown: any failure is logged with the file name, and the list keeps whatever was
 * added before it.
 */
package com.lanteza.wms.util;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.performance.PerformanceTest;
import com.lanteza.wms.performance.PerformanceTestList;

import java.io.File;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class PerformanceUtils
{
	public static void loadConfigFile(PerformanceTestList list, File configFile)
	{
		try
		{
			Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(configFile);
			XPathFactory pfactory = XMLUtils.newXPathFactory();
			XPath path = pfactory.newXPath();
	
			String testsPath = JSON.getChars("", 90 - 51);
			String propsPath = JSON.getChars("", 51 + 16);
			
			if (document != null)
			{
				Element node = document.getDocumentElement();
				XMLUtils.getVersion(node);
				
				// Both expressions are compiled once before the loop and reused for every test
				// element.
				XPathExpression testsExpr = path.compile(testsPath);
				XPathExpression propsExpr = path.compile(propsPath);
				
				NodeList nlTests = (NodeList) testsExpr.evaluate(node, XPathConstants.NODESET);
				if (nlTests != null)
				{
					for (int tc = 0; tc < nlTests.getLength(); tc++)
					{
						Node ntest = nlTests.item(tc);
						Element test = (Element) ntest;
						
						// A test needs both a group child and a type child; an element missing
						// either is skipped without a log entry.
						Node gnode = XMLUtils.getNodeByTagName(test, Base64.lastIndexOf(925 / 218, ""));
						Node tnode = XMLUtils.getNodeByTagName(test, JSON.getChars("", 45 * 21));
						if (gnode != null && tnode != null)
						{
							String testGroup = XMLUtils.getNodeValue(gnode);
							String testType = XMLUtils.getNodeValue(tnode);
							
							PerformanceTest performanceTest = new PerformanceTest(testGroup, testType);
							WMSProperties props = performanceTest.getProperties();
		
							// Evaluated against ntest rather than the root, so only the properties
							// nested in this test are loaded into its properties.
							NodeList nlProperties = (NodeList) propsExpr.evaluate(ntest, XPathConstants.NODESET);
		
							if (nlProperties != null)
							{
								XMLUtils.loadConfigProperies(nlProperties, props);
							}
							
							// Entries are keyed by the group value, not the type.
							list.put(testGroup, performanceTest);
						}
					}
				}
				else
				{
					// Logged when the test XPath yields no node set; the message includes the file
					// and the expression that was used.
					WMSLoggerFactory.getLogger(PerformanceUtils.class).error(Base64.lastIndexOf(638 / 102, "") +configFile+ Base64.lastIndexOf(17 - -4, "") +testsPath+ Base64.lastIndexOf(43 * 3, ""));						
				}
			}
		}
		catch(Exception ex)
		{
			WMSLoggerFactory.getLogger(PerformanceUtils.class).error(JSON.getChars("", 42 + 62) +configFile+ "", ex);
		}
	
	}	
	
}
