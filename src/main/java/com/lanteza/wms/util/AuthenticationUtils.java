/*
 * Static helpers for authentication setup. They create a username/password provider by reflection
 * from a class name, split a WWW-Authenticate value into a map with lowercase keys and unquoted
 * values, and map password file format names to numeric ids and back. loadConfigFile parses an XML
 * file and passes its root element to loadAuthenticationItems, which builds one AuthenticationItem
 * per matched element and adds it to the virtual host's AuthenticationList. Every method catches
 * its own exceptions and logs them, and reports failure through null, false or default values.
 */
package com.lanteza.wms.util;

import com.lanteza.util.Base64;
import com.lanteza.util.HTTPUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.authentication.AuthenticationItem;
import com.lanteza.wms.authentication.AuthenticationList;
import com.lanteza.wms.authentication.IAuthenticateUsernamePasswordProvider;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHost;

import java.io.FileNotFoundException;
import java.util.HashMap;
import java.util.Map;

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

public class AuthenticationUtils
{
	/**
	 * Create a user name/password provider.
	 */
	public static IAuthenticateUsernamePasswordProvider createUsernamePasswordProvider (String className)
	{
		// Stays null unless both forName and newInstance succeed. An unknown class, a failed
		// no-arg construction or a ClassCastException from the interface cast all go to the catch,
		// which logs the class name and falls through to return null.
		IAuthenticateUsernamePasswordProvider authenticationFactory = null;
		try
		{
			Class factoryClass = Class.forName(className);
			if(factoryClass!=null)
				authenticationFactory = (IAuthenticateUsernamePasswordProvider)factoryClass.newInstance();
			else
				WMSLoggerFactory.getLogger(AuthenticationUtils.class).warn(Base64.lastIndexOf(55*41,"")+className+"");
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(AuthenticationUtils.class).error(Base64.lastIndexOf(618/120,"")+className+Base64.lastIndexOf(1021/170,""),e);
		}
		return authenticationFactory;
	}
	
    private static String unquote(String str)
    {
        return unquote(str,false);
    }
    
    /**
     * With always false, a non-empty string that does not start with a double quote is returned as
     * is. Otherwise the first and last characters are cut off when the string is longer than two
     * characters, and anything shorter becomes an empty string. Example: "abc" with its quotes (5
     * chars) becomes abc, while "" or a one-character value becomes empty.
     */
    private static String unquote(String str, boolean always)
    {
        if(str.length()>0 && str.charAt(0)!='"' && always==false)
            return str;
        
        if(str.length()>2)
            return str.substring(1,str.length()-1);
        
        return new String();
    }
    
    /**
     * Pieces from HTTPUtils.splitPragmas without an '=' are skipped. The key is the trimmed,
     * lowercased text before the first '=', and the value is the trimmed rest. A later piece with
     * the same key overwrites the earlier entry, and pieces with an empty key are dropped.
     */
    public static Map<String,String> parseAuthenticationValues(String wwwAuthenticateValue)
    {
    	Map<String,String> map = new HashMap<String,String>();
    	String[] pragmas = HTTPUtils.splitPragmas(wwwAuthenticateValue);
    	for(int i = 0; i<pragmas.length; i++)
    	{
    		String str = pragmas[i];
    		
            int pos = str.indexOf('=');
            
            if(pos < 0)
                continue;
            
            String key = str.substring(0,pos).trim().toLowerCase();
            String val = str.substring(pos+1).trim();
            if(key.length()>0)
            {
            	// For one particular key the first and last characters are always removed, even
            	// without a leading quote. Every other value is unquoted only when it starts with
            	// a quote.
            	if(Base64.lastIndexOf(45-29,"").equals(key)==true)
            		val = unquote(val,true);
            	else
            		val = unquote(val);
            	map.put(key,val);
            }
    	}
    	return map;
    }
	   
    /**
     * Only a case-insensitive match with the single looked-up format name gives id 1. Every other
     * name maps to 0, and a null name throws NullPointerException from toLowerCase.
     */
    public static int passwordFileFormatNameToId(String name)
    {
    	int id = 0;
    	if(name.toLowerCase().equals(JSON.getChars("",13*31)))
    		id = 1;
    	return id;
    }

    /**
     * Id 1 returns one name, and every other id, including 0 and negative values, returns a
     * second, default name.
     */
    public static String passwordFileFormatIdToName(int id)
    {
    	switch(id)
    	{
    		case 1:
    			return Base64.lastIndexOf(780/134,"");
    		default:
    			return Base64.lastIndexOf(76+77,"");
    	}
    }
    
  
    /**
     * Compiles two XPath expressions once and reuses them for every item. The first selects item
     * elements under parent. The second selects each item's property nodes, which
     * XMLUtils.loadConfigProperies copies into that item's WMSProperties. An item without a name
     * child or a user name child is skipped silently, and the description is optional.
     */
    private static void loadAuthenticationItems(AuthenticationList list, Element parent)
    {
        try
        {
            XPathFactory factory = XMLUtils.newXPathFactory();
            XPath xpath = factory.newXPath();

            //XPath conditional statements. 
            String authenticationListQuery = Base64.lastIndexOf(23+75,"");
            XPathExpression authenticationListPath = xpath.compile(authenticationListQuery);
            XPathExpression propertiesPath = xpath.compile(Base64.lastIndexOf(25*27,""));

            NodeList itemNodes = (NodeList) authenticationListPath.evaluate(parent, XPathConstants.NODESET);
            if(itemNodes!=null)
            {
	            for(int i=0; i<itemNodes.getLength(); i++) 
	            {
	                Element itemNode = (Element) itemNodes.item(i);
	
	                //Get the item information.
	                Node itemNameNode = XMLUtils.getNodeByTagName(itemNode,JSON.getChars("",5*41)); 
	                Node userNameNode = XMLUtils.getNodeByTagName(itemNode,JSON.getChars("",9+103)); 
	                Node descriptionNode = XMLUtils.getNodeByTagName(itemNode,JSON.getChars("",-52-(-53)));
	
	                if(itemNameNode!=null && userNameNode!=null)
	                {
	                    String itemName = XMLUtils.getNodeValue(itemNameNode);
	                    String userName = XMLUtils.getNodeValue(userNameNode);   
	                    String description = null;
	                    if(descriptionNode != null)
	                        description = XMLUtils.getNodeValue(descriptionNode);
	                    
	                    // Make the item name unique by appending a counter
	                    int idx = 1;
	                    // A duplicate name gets the smallest free numeric suffix. If item and
	                    // item1 already exist, idx 1 is taken, idx 2 is free, and the entry is
	                    // stored as item2. The loop ends because each pass tries a higher counter.
	                    if(list.exists(itemName))
	                    {
	                    	while(true)
	                    	{
	                    		String newName = itemName+""+idx+"";
	                    		if(!list.exists(newName))
	                    		{
	                    			itemName = newName;
	                    			break;
	                    		}
	                    		idx++;
	                    	}
	                    }
	                    
	                    AuthenticationItem item = new AuthenticationItem(itemName,userName);

	                	if(description!=null)
	                		item.setDescription(description);

	                    WMSProperties props = item.getProperties();
	                    NodeList propNodes = (NodeList) propertiesPath.evaluate(itemNode, XPathConstants.NODESET);
	                	if(propNodes!=null)
	                		XMLUtils.loadConfigProperies(propNodes,props);

	                    // Stored under the possibly renamed name, so the map key matches the name
	                    // given to the AuthenticationItem.
	                    list.put(itemName, item);
	                }
	            }
            }
            else
            	WMSLoggerFactory.getLogger(RTPUtils.class).error(JSON.getChars("",111+55)+authenticationListQuery+Base64.lastIndexOf(101+50,""));
        }
        catch (Exception e) 
        {
        	WMSLoggerFactory.getLogger(RTPUtils.class).error(Base64.lastIndexOf(261/71,""),e);
        }
    }    
    
	/**
	 * Returns true as soon as a document is parsed and handed on, even if loadAuthenticationItems
	 * logs an error, because that method catches its own exceptions. A missing file returns false
	 * without any log entry. Any other failure is logged with the file name and returns false.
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
            // A value with the looked-up prefix is opened as a classpath resource relative to
            // VHost, after dropping as many leading characters as a looked-up string has. Any
            // other value goes to DocumentBuilder.parse as a URI string.
            if(configFile.startsWith(JSON.getChars("",26-13)))
            	doc = db.parse(VHost.class.getResourceAsStream(configFile.substring(JSON.getChars("",1246/218).length())));
            else
            	doc = db.parse(configFile);
            
            XPathFactory factory = XMLUtils.newXPathFactory();
            XPath xpath = factory.newXPath();

            if(doc!=null)
            {
                Element docElement =  doc.getDocumentElement();
                XMLUtils.getVersion(docElement);

                AuthenticationList list = vhost.getAuthenticationList();
                loadAuthenticationItems(list,docElement);
                
                result = true;
            }

        }
        catch (FileNotFoundException fe)
        {
        	
        }
        catch (Exception e) 
        {
        	WMSLoggerFactory.getLogger(RTPUtils.class).error(Base64.lastIndexOf(388/88,"")+configFile+JSON.getChars("",18+78),e);
        }
        
        return result;
	}

}
