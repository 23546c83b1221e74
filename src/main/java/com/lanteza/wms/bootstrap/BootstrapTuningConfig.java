/*
 * Reads the tuning file as XML, with external entities turned off, and pulls two text values out
 * of it by XPath. The only way to build one is load, which returns either a filled object or null.
 */
package com.lanteza.wms.bootstrap;

import java.io.File;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathFactory;

import com.lanteza.wms.logging.WMSLoggerFactory;

import org.w3c.dom.Document;

// The tuning asked for in conf/Tune.xml: heap size (/Root/Tune/HeapSize) and garbage collector (/Root/Tune/GarbageCollector)
public class BootstrapTuningConfig
{
	private String heapSize = null;
	private String garbageCollector = null;

	// null when the file is missing or unreadable
	public static BootstrapTuningConfig load(String tuneXmlPath)
	{
		File file = new File(tuneXmlPath);
		// A missing file returns null without logging anything. A file that fails to parse is
		// logged before it returns null.
		if (!file.exists())
			return null;
		try
		{
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			Document doc = factory.newDocumentBuilder().parse(file);
			XPath xp = XPathFactory.newInstance().newXPath();
			BootstrapTuningConfig config = new BootstrapTuningConfig();
			// An absent element evaluates to an empty string, not null, so heapSize ends up as ""
			// for a file with no HeapSize; trim strips the whitespace around the value.
			config.heapSize = xp.evaluate("/Root/Tune/HeapSize/text()", doc).trim();
			config.garbageCollector = xp.evaluate("/Root/Tune/GarbageCollector/text()", doc).trim();
			return config;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(BootstrapTuningConfig.class).warn("Tune.xml: " + tuneXmlPath, e);
			return null;
		}
	}

	public String getHeapSize()
	{
		return heapSize;
	}

	public String getGarbageCollector()
	{
		return garbageCollector;
	}
}
