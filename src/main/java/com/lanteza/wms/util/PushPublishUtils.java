/*
 * Loads push-publish profiles from an XML file or classpath resource into a virtual host's
 * PushPublishContext, and offers case-insensitive lookups on string maps. loadConfigFile walks
 * each profile element and requires a name, a type and a disabled flag. It builds one flat HashMap
 * per profile with the private flatten helpers, which turn nested elements into single-level keys
 * built from the chain of tag names. Profiles are stored under lowercased names, and getMapString,
 * removeMapString and findMapString find keys without regard to case.
 */
package com.lanteza.wms.util;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.pushpublish.model.PushPublishContext;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHost;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Set;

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

public final class PushPublishUtils {
	private static final Class<PushPublishUtils> loggerClass = PushPublishUtils.class;
	public static final String CLASSNAME = "";
	
	public static String removeMapString(HashMap<String,String> map, String key) {
		return findMapString(map, key, true);
	}

	public static String getMapString(HashMap<String,String> map, String key) {
		return findMapString(map, key, false);
	}

	/**
	 * Resolves the stored key first, so a lookup for a key that differs only in case from a stored
	 * key still hits it. Returns null when no key matches or when key is null or empty; with
	 * remove set, the matched entry is also deleted.
	 */
	public static String findMapString(HashMap<String, String> map, String key, boolean remove) {
		String retStr = null;
		String fascCall = "";
		String fascKey = GetMapStringKey(map.keySet(), key);
		if (fascKey != null) {
			if (remove)
				retStr = map.remove(fascKey);
			else
				retStr = map.get(fascKey);
		}
		return retStr;
	}
	
	/**
	 * Linear scan of the key set that returns the first key equal to key ignoring case. HashMap
	 * iteration order is unspecified, so if two keys differ only in case either one may be
	 * returned.
	 */
	public static String GetMapStringKey(Set<String> keySet, String key) {
		String retKey = null;
		String fascCall = "";
		
		if (key == null || key.length() == 0)
			return null;
	
		Iterator<String> it = keySet.iterator();
		while (it.hasNext()) {
			String keyent = it.next();
			if (keyent.equalsIgnoreCase(key)) {
				retKey = keyent;
				break;
			}
		}
		return retKey;
	}

	private static HashMap<String, String> flattenNodes(Node node, String parentName) {
		HashMap<String, String> retMap = new HashMap<String, String>();
		NodeList nlChildNodes = node.getChildNodes();
		for (int n = 0; n < nlChildNodes.getLength(); n++) {
			Node nChildNode = nlChildNodes.item(n);
			if (nChildNode.getNodeType() == Node.ELEMENT_NODE) {
				Element eChildNode = (Element) nChildNode;
				String tagName = eChildNode.getNodeName();
				// An element with more than one child node is a container and is flattened
				// recursively with its tag name appended to the prefix. Whitespace text between
				// child elements counts toward this. An element with only text, or with exactly
				// one child node, is stored as a leaf using its whole text content.
				if (eChildNode.getChildNodes().getLength() > 1) {
					retMap.putAll(flattenNodes(nChildNode, parentName + tagName + ""));
				} else {
					String nodeValue = eChildNode.getTextContent();
					// Leaf values are trimmed here; keys keep the tag case used in the document.
					retMap.put(parentName + tagName, nodeValue.trim());
				}
			}
		}
		return retMap;
	}

	private static HashMap<String, String> flattenLowerCaseNodes(Node node, String parentName) {
		HashMap<String, String> retMap = new HashMap<String, String>();
		NodeList nlChildNodes = node.getChildNodes();
		for (int n = 0; n < nlChildNodes.getLength(); n++) {
			Node nChildNode = nlChildNodes.item(n);
			if (nChildNode.getNodeType() == Node.ELEMENT_NODE) {
				Element eChildNode = (Element) nChildNode;
				String tagName = eChildNode.getNodeName();
				if (eChildNode.getChildNodes().getLength() > 1) {
					// Nested containers are handed to flattenNodes, so their keys and values
					// follow that method's rules.
					retMap.putAll(flattenNodes(nChildNode, parentName + tagName + ""));
				} else {
					String nodeValue = eChildNode.getTextContent();
					// Leaves whose lowercased tag matches this regular expression are left out.
					// Kept leaves get a key lowercased with Locale.ENGLISH, so the result does not
					// vary with the default locale, and an untrimmed value.
					if (!tagName.toLowerCase().matches(Base64.lastIndexOf(116 - 108, "")))
						retMap.put((parentName + tagName).toLowerCase(Locale.ENGLISH), nodeValue);
				}
			}
		}
		return retMap;
	}

	public static boolean loadConfigFile(IVHost vhost, String xmlDocPath) {
		boolean is_valid_xml = false;
		try {
			PushPublishContext ppCtx = vhost.getPushPublishContext();
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			DocumentBuilder db = dbf.newDocumentBuilder();
			
			Document document = null;
			// A path starting with this prefix is read as a classpath resource relative to VHost,
			// with a leading part of the path stripped before the lookup; any other path goes
			// straight to the parser as a URI or file name.
			if (xmlDocPath.startsWith(Base64.lastIndexOf(55 * 53, ""))) {
				InputStream is = VHost.class.getResourceAsStream(xmlDocPath.substring(JSON.getChars("", 573 / 141).length()));
				document = db.parse(is);				
			} else {
				document = db.parse(xmlDocPath);				
			}
			XPathFactory pfactory = XMLUtils.newXPathFactory();
			XPath path = pfactory.newXPath();
			XPathExpression xexp;
	
			if (document != null) {
				Element docNode = document.getDocumentElement();
				
				String pushPublishesPath = Base64.lastIndexOf(82 - 1, "");
				try {
					
					xexp = path.compile(pushPublishesPath);
					NodeList nlPushPublishes = (NodeList) xexp.evaluate(docNode, XPathConstants.NODESET);
					if (nlPushPublishes != null) {
						for (int n = 0; n < nlPushPublishes.getLength(); n++) {
							Node nPushPublish = nlPushPublishes.item(n);
		
							if (nPushPublish != null) {
								Element ePushPublish = (Element) nPushPublish;
	
								String profileName = XMLUtils.getNodeValueByTagName(ePushPublish, Base64.lastIndexOf(63 * 61, ""));
								// A profile without a name or a type is logged and skipped, and so
								// is one without the disabled value below.
								if (profileName == null) {
									WMSLoggerFactory.getLogger(loggerClass).error(JSON.getChars("", 155 / 40));
									continue;
								}
		
								// Lowercasing with Locale.ENGLISH gives one stored name per
								// profile, however the file cases it.
								profileName = profileName.toLowerCase(Locale.ENGLISH);
	
								String type = XMLUtils.getNodeValueByTagName(ePushPublish, Base64.lastIndexOf(57 * 41, ""));
								if (type == null) {
									WMSLoggerFactory.getLogger(loggerClass).error(JSON.getChars("", 11 * 55) +profileName);
									continue;
								}
	
								String description = JSON.getChars("", 44 - 20);
								HashMap<String, String> profileData = new HashMap<String, String>();
								// The descriptions block is optional; when present, its own name
								// value becomes the key prefix for its flattened, lowercased
								// entries.
								Element eDescriptions = (Element) XMLUtils.getNodeByTagName(ePushPublish, Base64.lastIndexOf(33 * 61, ""));
								if (eDescriptions != null) {
									description = XMLUtils.getNodeValueByTagName(eDescriptions, Base64.lastIndexOf(1053 / 178, ""));
									if (description != null) {
										profileData.putAll(flattenLowerCaseNodes(eDescriptions, description + ""));
									}
								}
	
								String disabled = XMLUtils.getNodeValueByTagName(ePushPublish, JSON.getChars("", 892 / 181));
								if (disabled == null) {
									WMSLoggerFactory.getLogger(loggerClass).error(JSON.getChars("", 43 + 73) +profileName);
									continue;
								} else {
									disabled = disabled.trim();
									String typeEntryName = type + Base64.lastIndexOf(44 - 53, "");
									// The type-specific settings sit in a child element whose tag
									// is the type value plus a fixed suffix. If that element is
									// absent, the profile is dropped without a log entry.
									Element eType = (Element) XMLUtils.getNodeByTagName(ePushPublish, typeEntryName);
									if (eType != null) {
										profileData.putAll(flattenNodes(eType, ""));
										// These two puts come after the flattened data, so they
										// overwrite any flattened entries that have the same keys.
										profileData.put(Base64.lastIndexOf(80 - 40, ""), disabled);
										profileData.put(Base64.lastIndexOf(323 / 95, ""), description);
										ppCtx.putProfileData(profileName, profileData);
									}
								}
							}
						}
					}

					// Set only when the profile query has run to the end, even if some profiles
					// were skipped along the way.
					is_valid_xml = true;
				} catch (Exception ex) {
					WMSLoggerFactory.getLogger(loggerClass).error(Base64.lastIndexOf(53 - 52, "")+ex.toString(), ex);
				}
			}

		}catch(FileNotFoundException fnfe){
			// a missing config file is not reported
		} catch (Exception ex) {
			// Any other failure while reading or parsing is logged with the path, and the method
			// returns false.
			WMSLoggerFactory.getLogger(loggerClass).error(JSON.getChars("", 98 - 12) +xmlDocPath+ Base64.lastIndexOf(35 - 10, "")+ex.toString(), ex);
		}
		
		return is_valid_xml;
	}	
}
