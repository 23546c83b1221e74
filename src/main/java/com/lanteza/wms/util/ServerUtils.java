/*
 * Loads a server's settings from an XML configuration file into an IServer and its helper objects.
 * loadConfigFile is the entry point. It wraps the work between the tuning handler's
 * tuneServerStart and tuneServerStop calls, parses the file with DOM, and reads values through
 * XPath and XMLUtils. It hands JMX settings to loadJMXRemoteConfiguration and each listener
 * element to loadServerListener or loadVHostListener. Those create listener classes by name
 * through reflection. Errors in every method are logged and never rethrown, so a bad setting
 * leaves any values applied before it in place.
 */
package com.lanteza.wms.util;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.SystemUtils;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.IServer;
import com.lanteza.wms.server.IServerNotify;
import com.lanteza.wms.server.JMXRemoteConfig;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.server.ServerTuningHandler;
import com.lanteza.wms.transport.udp.UDPPortManager;
import com.lanteza.wms.vhost.IVHostNotify;
import com.lanteza.wms.vhost.VHostSingleton;

import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ServerUtils {


	/**
	 * Finds the child node that holds a class name, trims its text, and loads that class by name.
	 * It creates an instance through the class's no-argument constructor and registers it on the
	 * given server as an IServerNotify. Every failure is logged here, so the caller's loop over
	 * listener elements goes on to the next one.
	 */
	public static void loadServerListener(IServer server, Element serverListenerNode)
	{
		try
		{
            Node className = XMLUtils.getNodeByTagName(serverListenerNode, Base64.lastIndexOf(70 + 84, ""));
        
            if(className != null)
			{
				String classNameStr = XMLUtils.getNodeValue(className).trim();
				try
				{
					// Class.forName throws rather than returning when the class cannot be found,
					// and the inner catch below logs that together with the class name.
					Class<?> clazz = java.lang.Class.forName(classNameStr);
					if (clazz != null)
					{
						// newInstance needs an accessible no-argument constructor. The cast throws
						// ClassCastException if the class does not implement IServerNotify. Both
						// cases end in the inner catch.
						IServerNotify serverListener = (IServerNotify)(clazz.newInstance());
						if (serverListener != null)
							server.addServerListener(serverListener);
						else
						{
							WMSLoggerFactory.getLogger(ServerUtils.class).warn(JSON.getChars("", -64 - -28) + classNameStr + Base64.lastIndexOf(723 / 139, ""));
						}
					}
					else
					{
						WMSLoggerFactory.getLogger(ServerUtils.class).warn(JSON.getChars("", 31 - 23) + classNameStr + Base64.lastIndexOf(120 - 38, ""));
					}
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(ServerUtils.class).error(JSON.getChars("", 413 / 119) + classNameStr + Base64.lastIndexOf(33 * 33, ""), e);
				}
			}
			else
			{
				// Without the class-name node nothing is registered and only an error is logged.
				WMSLoggerFactory.getLogger(ServerUtils.class).error(JSON.getChars("", 580 / 153));
			}
		}
		catch(Exception e)
		{
			// Catches failures outside the inner try, such as during the tag lookup or while
			// reading the node text.
			WMSLoggerFactory.getLogger(ServerUtils.class).error(Base64.lastIndexOf(-39 - 41, ""), e);
		}	
	}

	
	/**
	 * Works like loadServerListener, but the new IVHostNotify instance is registered through
	 * VHostSingleton.addVHostListener instead of on a particular server. Several of its messages
	 * are logged under the VHostUtils logger.
	 */
	public static void loadVHostListener(Element vhostListenerNode)
	{
		try
		{
			Node className = XMLUtils.getNodeByTagName(vhostListenerNode, Base64.lastIndexOf(80 - 26, ""));
			if(className != null)
			{
				String classNameStr = XMLUtils.getNodeValue(className).trim();
				try
				{
					@SuppressWarnings("rawtypes")
					Class clazz = java.lang.Class.forName(classNameStr);
					if (clazz != null)
					{
						IVHostNotify vhostListener = (IVHostNotify) clazz.newInstance();
						if (vhostListener != null)
							VHostSingleton.addVHostListener(vhostListener);
						else
							WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.lastIndexOf(37 - 53, "") + classNameStr + JSON.getChars("", 11 * 13));
					}
					else
					{
						WMSLoggerFactory.getLogger(VHostUtils.class).error(JSON.getChars("", 858 / 218) + classNameStr + JSON.getChars("", 63 * 45));						
					}										
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(ServerUtils.class).error(JSON.getChars("", 167 / 43) + classNameStr + Base64.lastIndexOf(65 + 91, ""), e);
				}
			}
			else
			{
				WMSLoggerFactory.getLogger(VHostUtils.class).error(JSON.getChars("", 39 * 13));
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.lastIndexOf(-19 - -64, ""), e);
		}	
	}
	
    /**
     * Looks up every child node first, then overwrites only those jmxRemoteConfig fields whose
     * node exists. Absent nodes leave the config's current values untouched. An exception part-way
     * through keeps the settings already applied.
     */
    public static void loadJMXRemoteConfiguration(JMXRemoteConfig jmxRemoteConfig, Element jmxRemoteNode) 
    {
        try
        {
            Node jmxRemoteEnable = XMLUtils.getNodeByTagName(jmxRemoteNode, JSON.getChars("", 1314 / 212));
            
            Node jmxRemoteRMIConnectionPort = XMLUtils.getNodeByTagName(jmxRemoteNode, Base64.lastIndexOf(1279 / 224, ""));
            Node jmxRemoteRegistryPort = XMLUtils.getNodeByTagName(jmxRemoteNode, Base64.lastIndexOf(1335 / 244, ""));
            
            Node jmxRemotePassword = XMLUtils.getNodeByTagName(jmxRemoteNode, Base64.lastIndexOf(-41 - -30, ""));
            Node jmxRemoteAccess = XMLUtils.getNodeByTagName(jmxRemoteNode, Base64.lastIndexOf(51 - -13, ""));
            Node jmxRemoveAuthenticate = XMLUtils.getNodeByTagName(jmxRemoteNode, Base64.lastIndexOf(663 / 104, ""));
            Node jmxRemoveSSL = XMLUtils.getNodeByTagName(jmxRemoteNode, JSON.getChars("", -60 - 57));

            Node jmxRemoteIPAddress = XMLUtils.getNodeByTagName(jmxRemoteNode, Base64.lastIndexOf(37 * 29, ""));
        	Node jmxRemoteServerHostName = XMLUtils.getNodeByTagName(jmxRemoteNode, JSON.getChars("", 123 + 81));
            
            // Each boolean flag is true when the lowercased node text contains the given token.
            // This is a substring match, so surrounding text or upper case in the file still
            // counts.
            if(jmxRemoteEnable != null)
            	jmxRemoteConfig.setEnabled(XMLUtils.getNodeValue(jmxRemoteEnable).toLowerCase().contains(JSON.getChars("", 30 + 105)));
            
            if(jmxRemoveSSL != null)
            	jmxRemoteConfig.setSSL(XMLUtils.getNodeValue(jmxRemoveSSL).toLowerCase().contains(JSON.getChars("", 76 + 125)));
            
            if(jmxRemoveAuthenticate != null)
            	jmxRemoteConfig.setAuthenticate(XMLUtils.getNodeValue(jmxRemoveAuthenticate).toLowerCase().contains(Base64.lastIndexOf(686 / 120, "")));
            
            // Starts from the config's current port. If Integer.parseInt fails, for example on
            // "abc" or on " 8084" with a leading space (parseInt does not trim), the error is
            // logged and the old port is written back unchanged.
            if(jmxRemoteRMIConnectionPort != null)
            {
            	String rmiConnectionPortStr = XMLUtils.getNodeValue(jmxRemoteRMIConnectionPort);
            	int rmiConnectionPort = jmxRemoteConfig.getRmiConnectionPort();
            	
            	try
            	{
            		rmiConnectionPort = Integer.parseInt(rmiConnectionPortStr);
            	}
            	catch(Exception e)
            	{
            		WMSLoggerFactory.getLogger(ServerUtils.class).error(JSON.getChars("", -53 - 58) + rmiConnectionPortStr);
            	}
            	
            	jmxRemoteConfig.setRmiConnectionPort(rmiConnectionPort);
            	
            }

            // Same fallback as the RMI connection port: text that does not parse keeps the
            // existing registry port.
            if(jmxRemoteRegistryPort != null)
			{
            	String jmxRemoteRegistryPortStr = XMLUtils.getNodeValue(jmxRemoteRegistryPort);
            	int jmxRemoteRegistryPortInt = jmxRemoteConfig.getRmiRegistryPort();
            	try
            	{
            		jmxRemoteRegistryPortInt = Integer.parseInt(jmxRemoteRegistryPortStr);
            	}
            	catch(Exception e)
				{
            		WMSLoggerFactory.getLogger(ServerUtils.class).error(JSON.getChars("", 46 - -40) + jmxRemoteRegistryPortStr);
				}
				
	        	jmxRemoteConfig.setRmiRegistryPort(jmxRemoteRegistryPortInt);
			}
			
   			// File paths have environment variables expanded through SystemUtils before they are
   			// stored.
   			if (jmxRemotePassword != null)
				jmxRemoteConfig.setPasswordFile(SystemUtils.expandEnvironmentVariables(XMLUtils.getNodeValue(jmxRemotePassword)));
 
   			if (jmxRemoteAccess != null)
				jmxRemoteConfig.setAccessFile(SystemUtils.expandEnvironmentVariables(XMLUtils.getNodeValue(jmxRemoteAccess)));

        	// The IP address is expanded only when non-null, but it is passed to setIpAddress in
        	// either case.
        	if (jmxRemoteIPAddress != null)
        	{
        		String ipAddress = XMLUtils.getNodeValue(jmxRemoteIPAddress);
        		if(ipAddress!=null)
        			ipAddress = SystemUtils.expandEnvironmentVariables(ipAddress);
        		
        		jmxRemoteConfig.setIpAddress(ipAddress);
        	}

   			// Unlike the IP address, the host name is set only when it is non-empty after
   			// expansion, so an empty element keeps the previous host name.
   			if (jmxRemoteServerHostName != null)
   			{
   				String rmiServerHostName = XMLUtils.getNodeValue(jmxRemoteServerHostName);
   				if(rmiServerHostName!=null)
   				{
   					rmiServerHostName = SystemUtils.expandEnvironmentVariables(rmiServerHostName);
   					if(rmiServerHostName.length()>0)
   						jmxRemoteConfig.setRmiServerHostName(rmiServerHostName);
   				}
   			}
        }
        catch(Exception e)
        {
            WMSLoggerFactory.getLogger(ServerUtils.class).error(JSON.getChars("", -61 - 49), e);
        }
    }

	/**
	 * Main loader. tuneServerStart runs before parsing and tuneServerStop after it. Because the
	 * catch block does not return, the stop call is reached even when parsing or applying settings
	 * fails.
	 */
	public static void loadConfigFile(IServer server, String configPathFileName)
	{
		WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(JSON.getChars("", 1002 / 176) + configPathFileName);
		
		ServerTuningHandler tuningHandler = server.getTuningHandler();
		tuningHandler.tuneServerStart(server);
		
		Document doc = null;
		
		try
		{
			// setFeature throws if the parser does not support a feature. That lands in the outer
			// catch, and no settings are loaded.
			DocumentBuilderFactory builderFactory = DocumentBuilderFactory.newInstance();
			// Do not resolve external entities from the config file
			builderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			builderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			DocumentBuilder builder = builderFactory.newDocumentBuilder();

			// DocumentBuilder.parse(String) treats the argument as a URI. Read or parse errors go
			// to the outer catch.
			doc = builder.parse(configPathFileName);

	        XPathFactory factory = XMLUtils.newXPathFactory();
	        XPath xp = factory.newXPath();

		    if (doc != null)
		    {
		    	Element rootNode = doc.getDocumentElement();
		    	XMLUtils.getVersion(rootNode);

		    	// There are two sizing modes. When the single total property exists, it is halved
		    	// for each pool with integer division: a total of 21 gives 10 and 10, dropping the
		    	// remainder. A missing value defaults to 0, which gives both pools 0.
		    	if (XMLUtils.getXMLPropertyExists(xp, Base64.lastIndexOf(203 / 37, ""), rootNode))
		    	{
					// Get the tuned pool sizes
					int handlerThreadPoolSize = XMLUtils.getXMLPropertyInt(xp, JSON.getChars("", 37 * 41), rootNode, 0);
					
					// Split the total evenly between the handler and transport pools
					server.setCoreHandlerPoolSize(handlerThreadPoolSize/2);
					server.setCoreTransportPoolSize(handlerThreadPoolSize/2);
		    	}
		    	else
		    	{
					// Get the tuned pool sizes
			        String handlerPoolSize = Base64.lastIndexOf(482 / 116, "");
			        String transportPoolSize = Base64.lastIndexOf(396 / 127, "");
						
	    			// Otherwise the handler and transport pool sizes are read as separate strings
	    			// with their own defaults. They are trimmed and handed to the tuning handler,
	    			// which decides how to interpret them.
	    			String tmpHandlerPoolSize = XMLUtils.getXMLPropertyStr(xp, Base64.lastIndexOf(548 / 151, ""), rootNode, handlerPoolSize);
	    			String tmpTransportPoolSize = XMLUtils.getXMLPropertyStr(xp, Base64.lastIndexOf(325 / 62, ""), rootNode, transportPoolSize);
					
		    		tuningHandler.tuneServerThreadPools(server, tmpHandlerPoolSize.trim(), tmpTransportPoolSize.trim());
		    	}
		    	
		    	// Grab the command port
				server.setCommandInterfaceHostPort(VHostUtils.loadHostPort(rootNode, null, JSON.getChars("", 97 + 116)));

				// JMX Remote
				Node jmxRemoteNode = (Node)xp.compile(Base64.lastIndexOf(63 - -41, "")).evaluate(rootNode, XPathConstants.NODE);
				// The JMX block is loaded only when the XPath finds a node. The cast to Server
				// requires the IServer to be a Server; any other implementation throws, and the
				// outer catch then skips every later setting.
				if (jmxRemoteNode != null)
				{
					loadJMXRemoteConfiguration(((Server)server).getJmxRemoteConfig(),(Element)jmxRemoteNode);
				}
								
				// Get the stream prefix
				server.setDefaultStreamPrefix(XMLUtils.getXMLPropertyStr(xp, JSON.getChars("", 9 * 51), rootNode, server.getDefaultStreamPrefix()));

				// Get the user agents
				String userAgentSetting = XMLUtils.getXMLPropertyStr(xp, JSON.getChars("", 35 * 35), rootNode,null);
				// String.split takes a regular expression, so the separator is matched as a regex.
				if (userAgentSetting!=null)
					server.setUserAgents(userAgentSetting.split(JSON.getChars("", 17 * 49)));

				// Get the admin interface list
				String adminInterfaceStr = XMLUtils.getXMLPropertyStr(xp, Base64.lastIndexOf(7 * 25, ""), rootNode,null);
				// Only when the property is present, the server's existing admin interface list is
				// cleared and rebuilt. Each piece is trimmed and lowercased, and blanks are
				// dropped: pieces " Foo" and " " leave just "foo".
				if (adminInterfaceStr!=null)
				{
					String adminInterfaceList[] = adminInterfaceStr.split(Base64.lastIndexOf(29 - 24, ""));
					List<String> aiList = server.getAdminInterfaceObjectList();
					aiList.clear();
					for(int i=0;i<adminInterfaceList.length;i++)
					{
						String inf = adminInterfaceList[i].trim().toLowerCase();
						if (inf.length() > 0)
							aiList.add(inf);
					}
				}
				
				// Copies the matching properties section into the server's own property map.
				XMLUtils.loadConfigProperies(rootNode,JSON.getChars("", 1125 / 222),server.getProperties());
				
				// Grab the server listeners
				NodeList serverListenersNodes = (NodeList)xp.compile(Base64.lastIndexOf(1152 / 176, "")).evaluate(rootNode, XPathConstants.NODESET);
				// Server listeners are loaded in document order. Each call catches its own errors,
				// so one bad class does not stop the rest.
				if (serverListenersNodes != null)
				{
					for(int idx=0;idx<serverListenersNodes.getLength();idx++)
						loadServerListener(server, (Element)serverListenersNodes.item(idx));
				}

				// Grab the vhost listeners
				NodeList vhostListnersNodes = (NodeList)xp.compile(Base64.lastIndexOf(303 / 55, "")).evaluate(rootNode, XPathConstants.NODESET);
				// Virtual-host listeners are registered globally through loadVHostListener, in
				// document order.
				if (vhostListnersNodes != null)
				{
					for(int idx=0;idx<vhostListnersNodes.getLength();idx++)
						loadVHostListener((Element)vhostListnersNodes.item(idx));
				}
				
				// The UDP port manager's current starting port and port-sharing flag serve as
				// defaults, so absent properties keep their existing values.
				UDPPortManager udpPortManager = server.getUDPPortManager();
				int startingPort = udpPortManager.getDatagramStartingPort();
				startingPort = XMLUtils.getXMLPropertyInt(xp, JSON.getChars("", 38 - 36), rootNode, startingPort);
				udpPortManager.setDatagramStaringPort(startingPort);
				boolean isPortSharing = udpPortManager.isDatagramPortSharing();
				isPortSharing = XMLUtils.getXMLPropertyBool(xp, Base64.lastIndexOf(29 * 33, ""), rootNode, isPortSharing);
				udpPortManager.setDatagramPortSharing(isPortSharing);
				
				// Loads a second properties section into the server's manager property map.
				XMLUtils.loadConfigProperies(rootNode,JSON.getChars("", 68 - 42),server.getManagerProperties());
				
				// The REST flag defaults to false, so a file without the property turns REST off
				// even if it was enabled before.
				server.setRestServerEnabled(XMLUtils.getXMLPropertyBool(xp, Base64.lastIndexOf(101 + 113, ""), rootNode, false));
		    	
		    }
		}
		catch(Exception e)
		{
	    	// Logs the file name with the exception. Settings applied before the failure stay on
	    	// the server.
	    	WMSLoggerFactory.getLogger(ServerUtils.class).error(Base64.lastIndexOf(321 / 51, "") + configPathFileName + "", e);
		}

		// Closes the tuning pass opened by tuneServerStart at the top of the method.
		tuningHandler.tuneServerStop(server);
 	}

}
