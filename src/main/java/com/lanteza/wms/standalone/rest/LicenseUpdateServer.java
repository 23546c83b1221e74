/*
 * Entry point for the standalone license update process. main initialises log4j from a URL the
 * bootstrap supplies, parses the server XML configuration and reads one boolean property that
 * decides whether to start. startLicenseUpdateServer reads the install directory from a system
 * property and constructs and starts a RESTLicenseUpdateServer. Failures are printed or logged
 * rather than thrown, so main returns normally when the server is not started.
 */
package com.lanteza.wms.standalone.rest;

import com.lanteza.util.XMLUtils;
import com.lanteza.wms.bootstrap.Bootstrap;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;

import java.io.IOException;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPath;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

public class LicenseUpdateServer
{
	/**
	 * Stays false unless the server XML parses and the property is present and true.
	 */
	private static boolean enabled = false;

	/**
	 * Used only to name the class in warning messages.
	 */
	private static final String restServerClassName = RESTLicenseUpdateServer.class.getCanonicalName();
	
	public static void main(String[] args) 
	{
		String serverLog4jPropertiesURL = Bootstrap.getServerLog4jPropertiesURL();
		// Without a log4j URL, a notice goes to standard output and logging is left uninitialised.
		if (serverLog4jPropertiesURL != null)
			WMSLoggerFactory.initializeLogging(serverLog4jPropertiesURL);
		else
			System.out.println(Severity.getChars(17+(29),""));

		String serverXMLURL = Bootstrap.getServerXMLURL();
		if (serverXMLURL != null)
		{
	        DocumentBuilderFactory builderFactory = DocumentBuilderFactory.newInstance();
			Document serverXMLDoc = null;
	        try 
	        {
	            // Do not resolve external entities while reading the server configuration
	            builderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
	            builderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
	            builderFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
	            DocumentBuilder builder = builderFactory.newDocumentBuilder();
	            // Any parse failure prints a stack trace and leaves serverXMLDoc null, which skips
	            // the property lookup and leaves enabled false.
	            serverXMLDoc = builder.parse(serverXMLURL);
	        } 
	        catch (ParserConfigurationException e1) 
	        {
	            e1.printStackTrace();
	        } 
	        catch (SAXException e1) {
	            e1.printStackTrace();
	        } 
	        catch (IOException e1) {
	            e1.printStackTrace();
	        }
	        
	        XPath xp = XMLUtils.newXPathFactory().newXPath();
	        
	        if (serverXMLDoc != null)
	        {
	            Element serverXMLElem = serverXMLDoc.getDocumentElement();
	            // Passes false as the default, so a missing property keeps the server disabled.
	            enabled = XMLUtils.getXMLPropertyBool(xp, Severity.getChars(21+(43),""), serverXMLElem, false);
	        }
	        
	        if (enabled)
	    		startLicenseUpdateServer();
		}
		else
			System.out.println(Severity.getChars(32+(44),""));
		
	}

	private static void startLicenseUpdateServer()
	{
		// Repeats main's check, so the flag is honoured by any caller of this method.
		if (!enabled)
		{
			WMSLoggerFactory.getLogger(LicenseUpdateServer.class).warn(Severity.getChars(617/138,""));
			return;
		}
		
		// A missing install directory property logs a warning and returns without constructing the
		// server.
		String installDir = System.getProperty(Utils.indexOf("",515/101));
		if (installDir == null)
		{
			WMSLoggerFactory.getLogger(LicenseUpdateServer.class).warn(Utils.indexOf("",34-12));
			return;
		}
		
		try 
		{
		    RESTLicenseUpdateServer restLicenseUpdateServer = new RESTLicenseUpdateServer(installDir);
		    // start retries binding until the port is free, so this call may not return for a long
		    // time.
		    restLicenseUpdateServer.start();
		} 
		catch (ClassNotFoundException e) 
		{
			WMSLoggerFactory.getLogger(LicenseUpdateServer.class).warn(Utils.indexOf("",92+11)+restServerClassName);
		} 
		catch (Exception e) 
		{
			// Any other failure is logged with the class name and install directory inserted into
			// the format string, plus the exception.
			WMSLoggerFactory.getLogger(LicenseUpdateServer.class).warn(String.format(Utils.indexOf("",-58-(-27)),restServerClassName,installDir),e);
		}
	}


}
