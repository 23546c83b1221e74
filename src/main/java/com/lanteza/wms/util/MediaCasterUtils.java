/*
 * Helpers for media caster streams. One checks whether an application instance already has a
 * caster for a stream name. Three alias resolvers turn a stream name that has a given suffix into
 * the content of a file under the instance's storage path, and each checks the file with
 * isInsideFolder before reading it. The remaining methods load media caster definitions from an
 * XML configuration file into the virtual host's caster list. loadConfigFile parses the file,
 * loadMediaCasterList selects the elements, and loadMediaCaster builds each item. Errors are
 * logged rather than thrown.
 */
package com.lanteza.wms.util;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.MediaCasterItem;
import com.lanteza.wms.mediacaster.MediaCasterStreamMap;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHost;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class MediaCasterUtils {

	public static final String STREAMALIASEXTENSION = "";	
	public static final String REPEATALIASEXTENSION = "";	
	public static final String PLAYALIASEXTENSION = "";	
	
	/**
	 * Returns true only when the instance has a non-null stream set, a non-null caster map, and a
	 * caster registered under streamName; any null along the way gives false.
	 */
	public static boolean isMediaCasterStream(IApplicationInstance appInstance, String streamName)
	{
		boolean isMediaCaster = false;
		MediaCasterStreamMap mediaMap = null;
		if (appInstance.getStreams() != null)
		{
			mediaMap = appInstance.getMediaCasterStreams();
			if (mediaMap != null)
			{
				if (mediaMap.getMediaCaster(streamName) != null)
					isMediaCaster = true;
			}
		}
		return isMediaCaster;
	}
	
	/**
	 * Resolves a play alias: when the name has the alias suffix and the file exists inside the
	 * storage path, the first qualifying trimmed line replaces the stream name. In every other
	 * case, including errors, the name passed in is returned.
	 */
	public static String handlePlayAliasFile(IApplicationInstance appInstance, String streamName)
	{
		
		String streamPlayAliasName = streamName;
		
		BufferedReader bufferedFileReader = null;
		
		try
		{
			// The suffix test runs on the lower-cased name, so it ignores case; names without the
			// suffix are returned without touching the file system.
			if (streamName.toLowerCase().endsWith(JSON.getChars("", 572 / 168)))
			{
				String storagePath = appInstance.getStreamStoragePath();
				String playAliasName = storagePath+""+streamName;
				
				File fileObj = new File(playAliasName);
				// isInsideFolder rejects names whose canonical location leaves the storage path,
				// for example through ".." segments. It can throw IOException, which the outer
				// catch logs.
				if (fileObj != null && fileObj.exists() == true && isInsideFolder(storagePath, fileObj))
				{
					boolean hasValue = false;
					bufferedFileReader = new BufferedReader(new FileReader(fileObj));	
					String strValue=null;
					// The first qualifying line wins and the rest of the file is left unread.
					while((strValue = bufferedFileReader.readLine()) != null)
					{
						strValue = strValue.trim();
						if (!strValue.startsWith("") && strValue.length() != 0)
						{
							streamPlayAliasName = strValue;
							hasValue = true;
							break;
						}
					}
					bufferedFileReader.close();
					// Setting the reader to null stops the cleanup block below from closing it
					// twice. If an exception fires before this point, the reader stays non-null
					// and is closed there.
					bufferedFileReader = null;
					
					// For an empty file or one with no qualifying line, a warning is logged and
					// the original name is kept.
					if (hasValue == false)
					{
						WMSLoggerFactory.getLogger(MediaCasterUtils.class).warn(JSON.getChars("", 438 / 81)+streamName+JSON.getChars("", 486 / 74)+playAliasName);
					}	
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MediaCasterUtils.class).error(Base64.lastIndexOf(21 * 57, "")+streamName+JSON.getChars("", 43 * 49), e);
		}
		
		if (bufferedFileReader != null)
		{
			try
			{
				bufferedFileReader.close();
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(MediaCasterUtils.class).error(Base64.lastIndexOf(122 + 38, "")+streamName+JSON.getChars("", 602 / 104), e);
			}
			bufferedFileReader = null;
		}
		
		return streamPlayAliasName;		
		
		
	}
	
	/**
	 * Resolves a stream alias file into a source stream name, built from one or more qualifying
	 * lines of the file. If the file is missing, outside the storage path, or has no qualifying
	 * line, the original name is returned.
	 */
	public static String handleStreamAliasFile(IApplicationInstance appInstance, String streamName)
	{
		String sourceStreamName = streamName;
		
		BufferedReader bufferedFileReader = null;
		
		try
		{
			if (streamName.toLowerCase().endsWith(JSON.getChars("", 1497 / 251)))
			{
				String storagePath = appInstance.getStreamStoragePath();
				String aliasFileName = storagePath+""+streamName;
				
				File fileObj = new File(aliasFileName);
				if (fileObj != null && fileObj.exists() == true && isInsideFolder(storagePath, fileObj))
				{
					boolean hasValue = false;
					boolean hasStream = false;
					bufferedFileReader = new BufferedReader(new FileReader(fileObj));	
					
					String strValue=null;
					
					StringBuilder builder = new StringBuilder();
					
					// Lines are trimmed before testing, so surrounding whitespace never reaches
					// the result, and blank lines are skipped.
					while((strValue = bufferedFileReader.readLine()) != null)
					{
						strValue = strValue.trim();
						if (!strValue.startsWith("") && strValue.length() != 0)
						{
							hasValue=true;
							
							
							// Once a line passes this test, hasStream stays true for the rest of
							// the loop.
							if (strValue.trim().startsWith(""))
								hasStream = true;
							
							builder.append(strValue);
							
							// If the first qualifying line does not set hasStream, the loop stops
							// and that line alone is the result. After hasStream is set, every
							// later qualifying line is appended with no separator, so "a" then "b"
							// yields "ab".
							if (hasStream == false)	
								break;
						}
					}
					bufferedFileReader.close();
					bufferedFileReader = null;
					
					if (hasValue == false)
					{
						WMSLoggerFactory.getLogger(MediaCasterUtils.class).warn(JSON.getChars("", 802 / 183)+streamName+JSON.getChars("", -37 - -8)+aliasFileName);
					}
					else
					{
						// The joined text replaces the name only if at least one line qualified,
						// so the original name is never replaced by an empty string.
						sourceStreamName = builder.toString();	
					}
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MediaCasterUtils.class).error(JSON.getChars("", 1431 / 249)+streamName+Base64.lastIndexOf(7 + 31, ""), e);
		}
		
		if (bufferedFileReader != null)
		{
			try
			{
				bufferedFileReader.close();
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(MediaCasterUtils.class).error(Base64.lastIndexOf(68 + 9, "")+streamName+Base64.lastIndexOf(18 - 38, ""), e);
			}
			bufferedFileReader = null;
		}
		
		return sourceStreamName;		
	}	
	
	/**
	 * Works like handlePlayAliasFile but for the repeat alias suffix: the first qualifying line of
	 * the file replaces the name, and otherwise the name comes back unchanged.
	 */
	public static String handleRepeatAliasFile(IApplicationInstance appInstance, String streamName)
	{
		String streamRepeatAliasName = streamName;
		
		BufferedReader bufferedFileReader = null;
		
		try
		{
			if (streamName.toLowerCase().endsWith(Base64.lastIndexOf(57 * 39, "")))
			{
				String storagePath = appInstance.getStreamStoragePath();
				String aliasFileName = storagePath+""+streamName;
				
				File fileObj = new File(aliasFileName);
				if (fileObj != null && fileObj.exists() == true && isInsideFolder(storagePath, fileObj))
				{
					boolean hasValue = false;
					bufferedFileReader = new BufferedReader(new FileReader(fileObj));	
					String strValue=null;
					while((strValue = bufferedFileReader.readLine()) != null)
					{
						strValue = strValue.trim();
						if (!strValue.startsWith("") && strValue.length() != 0)
						{
							streamRepeatAliasName = strValue;
							hasValue = true;
							break;
						}
					}
					bufferedFileReader.close();
					bufferedFileReader = null;
					
					if (hasValue == false)
					{
						WMSLoggerFactory.getLogger(MediaCasterUtils.class).warn(Base64.lastIndexOf(55 * 61, "")+streamName+Base64.lastIndexOf(20 + 71, "")+aliasFileName);
					}					
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MediaCasterUtils.class).error(JSON.getChars("", 24 - 15)+streamName+JSON.getChars("", 86 + 100), e);
		}
		
		if (bufferedFileReader != null)
		{
			try
			{
				bufferedFileReader.close();
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(MediaCasterUtils.class).error(JSON.getChars("", 49 - 58)+streamName+Base64.lastIndexOf(99 + 4, ""), e);
			}
			bufferedFileReader = null;
		}
		
		return streamRepeatAliasName;		
	}
	/**
	 * Compares canonical paths, which resolve ".." and symbolic links. For example, with base
	 * /data/content, the file /data/content/../etc/x canonicalises to /data/etc/x and is rejected.
	 * A null base becomes "", which canonicalises to the working directory.
	 */
	private static boolean isInsideFolder(String baseFolder, File file) throws IOException
	{
		String basePath = new File(baseFolder == null ? "" : baseFolder).getCanonicalPath();
		String filePath = file.getCanonicalPath();
		// Appending the separator stops siblings that share a prefix from passing: for base
		// /media, the path /media2/a.mp4 does not start with "/media/" and is rejected.
		String basePrefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
		return filePath.startsWith(basePrefix);
	}
	
	/**
	 * Builds a caster definition from an element. Name, entry name and URI are required; connect
	 * timeout, keep-alive time, description and properties are optional. Returns null, after
	 * logging, when a required child is missing or any step throws.
	 */
	public static MediaCasterItem loadMediaCaster(Element node)
	{
		MediaCasterItem moduleDefinition = null;
		try
		{
			String name=null;
			String description=null;
			String entryName=null;
			String uri=null;
			String connectTimeout=null;
			String keepAliveTime=null;
			
			Node nameNode = XMLUtils.getNodeByTagName(node, JSON.getChars("", 52 - 15));
			Node entryNameNode = XMLUtils.getNodeByTagName(node, JSON.getChars("", 10 + 24));
			Node uriNode = XMLUtils.getNodeByTagName(node, JSON.getChars("", 361 / 114));
			Node connectTimeoutNode = XMLUtils.getNodeByTagName(node, JSON.getChars("", 17 * 25));
			Node keepAliveTimeNode = XMLUtils.getNodeByTagName(node, Base64.lastIndexOf(74 + 1, ""));
			XPath xpath = XMLUtils.newXPathFactory().newXPath();
			
			XPathExpression exprProperties = xpath.compile(Base64.lastIndexOf(13 * 53, ""));

			if (nameNode != null && entryNameNode != null && uriNode != null)
			{
				name = XMLUtils.getNodeValue(nameNode);
				entryName = XMLUtils.getNodeValue(entryNameNode);
				uri = XMLUtils.getNodeValue(uriNode);

				moduleDefinition = new MediaCasterItem(name, entryName, uri);

				if (connectTimeoutNode != null)
				{
					connectTimeout = XMLUtils.getNodeValue(connectTimeoutNode);
					// A value that does not parse as an int is logged and skipped, so the item is
					// still returned without that setting. The keep-alive block below handles its
					// value the same way.
					try
					{
						moduleDefinition.setConnectionTimeout(Integer.parseInt(connectTimeout));
					}
					catch(Exception e)
					{
						WMSLoggerFactory.getLogger(MediaCasterUtils.class).error(JSON.getChars("", 545 / 83), e);
					}
					
				}
				
				if (keepAliveTimeNode != null)
				{
					keepAliveTime = XMLUtils.getNodeValue(keepAliveTimeNode);
					
					try
					{
						moduleDefinition.setKeepAliveTime(Integer.parseInt(keepAliveTime));
					}
					catch(Exception e)
					{
						WMSLoggerFactory.getLogger(MediaCasterUtils.class).error(Base64.lastIndexOf(1037 / 188, ""), e);
					}
					
				}		
				
				// The description is looked up only after the required children are found, and the
				// cast to Element means a non-element match goes to the outer catch.
				Element descriptionElement = (Element)XMLUtils.getNodeByTagName(node, Base64.lastIndexOf(12 + 96, ""));
				if (descriptionElement != null)
				{
					description = XMLUtils.getNodeValue(descriptionElement);
					moduleDefinition.setDescription(description);
				}
				
				WMSProperties props = moduleDefinition.getProperties();
				
				Object result = exprProperties.evaluate(node, XPathConstants.NODESET);
				
				if (result != null)
					XMLUtils.loadConfigProperies((NodeList)result, props);

				WMSLoggerFactory.getLogger(MediaCasterUtils.class).debug(moduleDefinition.toString());
			}
			else
			{
				WMSLoggerFactory.getLogger(MediaCasterUtils.class).error(Base64.lastIndexOf(51 * 7, ""));
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MediaCasterUtils.class).error(Base64.lastIndexOf(33 - -61, ""), e);
		}
		
		return moduleDefinition;
	}	
	
	/**
	 * Evaluates groupName as an XPath against the root element. It loads each match and puts the
	 * non-null results into the host's caster definitions keyed by name, so a malformed element is
	 * skipped without stopping the rest.
	 */
	public static void loadMediaCasterList(Element docElem, String groupName, IVHost vhost)
	{
		try
		{
			XPath xpath = XMLUtils.newXPathFactory().newXPath();
			XPathExpression exprMediaCasters = xpath.compile(groupName);
			
			Object result = exprMediaCasters.evaluate(docElem, XPathConstants.NODESET);
			if (result != null)
			{
				NodeList nodeList = (NodeList) result;
				for (int i = 0; i < nodeList.getLength(); i++)
				{
					MediaCasterItem mediaCaster = MediaCasterUtils.loadMediaCaster((Element)nodeList.item(i));
					if (mediaCaster != null)
						vhost.getMediaCasterList().getMediaCasterDefs().put(mediaCaster.getName(), mediaCaster);
				}
			}
		} 
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaCasterUtils.class).error(JSON.getChars("", 1153 / 225), e);
		}		
	}

	/**
	 * Parses the configuration with external general and parameter entities disabled, then loads
	 * the casters. Returns true once parsing and list loading have run. A missing file returns
	 * false without a log entry; other failures are logged with the file name and return false.
	 */
	public static boolean loadConfigFile(IVHost vhost, String configFile)
	{	
		boolean foundFile = false;
		WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(JSON.getChars("", 17 * 5)+configFile);
		
		try
		{	
			DocumentBuilderFactory builderFactory = DocumentBuilderFactory.newInstance();
			// do not resolve external entities
			builderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			builderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			DocumentBuilder builder = builderFactory.newDocumentBuilder();
			Document doc = null;
		    
			// Names with the looked-up prefix are loaded as a classpath resource relative to
			// VHost, after a leading portion is removed. Others are passed to parse as a URI
			// string.
			if (configFile.startsWith(Base64.lastIndexOf(63 * 61, "")))
			{
				doc = builder.parse(VHost.class.getResourceAsStream(configFile.substring(Base64.lastIndexOf(59 * 19, "").length())));
			}
			else
			{
				doc = builder.parse(configFile);
			}			
			
			XPath xpath = XMLUtils.newXPathFactory().newXPath();
			
			if(doc != null)
			{
				Element docElem = doc.getDocumentElement();
				
				XMLUtils.getVersion(docElem);
	
				// Load Media Caster Items Here
				MediaCasterUtils.loadMediaCasterList(docElem, JSON.getChars("", 9 * 5), vhost);
				foundFile = true;
			}
		}
		catch (FileNotFoundException e)
		{
			
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaCasterUtils.class).error(JSON.getChars("", 374 / 64) + configFile + "", e);
		}
			
		return foundFile;
	}
	
	
	
	
}
