/*
 * Parses the file with external entities and external DTDs turned off. For each VHost element with
 * a non-blank Name, it creates or updates the map entry under the map's lock and then notifies the
 * list outside that lock. It returns true only when the whole file was read without an exception.
 * Entries handled before a failure stay changed.
 */
package com.lanteza.wms.util;

import com.lanteza.util.SystemUtils;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.VHostItem;
import com.lanteza.wms.vhost.VHostList;

import java.io.InputStream;
import java.net.URL;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

// Reads VHosts.xml (/Root/VHosts/VHost: Name, ConfigDir, ConnectionLimit, Properties) into a VHostList.
public class VHostListUtils
{
	public static boolean loadConfigFile(VHostList vhostList, String configURL)
	{
		boolean loaded = false;
		InputStream in = null;
		try
		{
			DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance();
			// With these features off the parser fetches no entity or DTD from other files or
			// URLs.
			docBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			docBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			docBuilderFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			DocumentBuilder docBuilder = docBuilderFactory.newDocumentBuilder();
			in = new URL(configURL).openStream();
			Document document = docBuilder.parse(in);
			Element root = document.getDocumentElement();
			XPath xpath = XMLUtils.newXPathFactory().newXPath();
			NodeList vhostNodes = (NodeList)xpath.evaluate("/Root/VHosts/VHost", root, XPathConstants.NODESET);
			for (int i = 0; vhostNodes != null && i < vhostNodes.getLength(); i++)
			{
				Element vhostElem = (Element)vhostNodes.item(i);
				String name = XMLUtils.getXMLPropertyStr(xpath, "Name", vhostElem);
				// A blank or missing Name is logged and skipped, and the remaining VHosts still
				// load.
				if (name == null || name.trim().length() == 0)
				{
					WMSLoggerFactory.getLogger(VHostListUtils.class).warn("VHostListUtils.loadConfigFile: VHost without Name in " + configURL);
					continue;
				}
				name = name.trim();
				String configDir = XMLUtils.getXMLPropertyStr(xpath, "ConfigDir", vhostElem);
				// A missing ConfigDir becomes empty; environment variables inside it are expanded.
				configDir = configDir == null ? "" : SystemUtils.expandEnvironmentVariables(configDir.trim());
				// 0 when the element is absent.
				int connectionLimit = XMLUtils.getXMLPropertyInt(xpath, "ConnectionLimit", vhostElem, 0);

				VHostItem vhostItem = null;
				boolean isNew = false;
				synchronized (vhostList.getVHostMap())
				{
					vhostItem = vhostList.getVHostMap().get(name);
					if (vhostItem == null)
					{
						vhostItem = new VHostItem();
						isNew = true;
					}
					else
						vhostItem.getProperties().clear();
					vhostItem.setName(name);
					vhostItem.setConfigDir(configDir);
					vhostItem.setConnectionLimit(connectionLimit);
					vhostItem.setVisited(true);
					NodeList propNodes = (NodeList)xpath.evaluate("Properties/Property", vhostElem, XPathConstants.NODESET);
					if (propNodes != null)
						XMLUtils.loadConfigProperies(propNodes, vhostItem.getProperties());
					if (isNew)
						vhostList.getVHostMap().put(name, vhostItem);
				}
				// Called outside the map lock: create for a new name, update for a known one.
				if (isNew)
					vhostList.notifyVHostItemCreate(vhostItem);
				else
					vhostList.notifyVHostItemUpdate(vhostItem);
			}
			loaded = true;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHostListUtils.class).error("VHostListUtils.loadConfigFile[" + configURL + "]: ", e);
		}
		finally
		{
			// The stream is closed whether parsing failed or not, and a failed close is ignored.
			try
			{
				if (in != null)
					in.close();
			}
			catch (Exception e)
			{
			}
		}
		return loaded;
	}
}
