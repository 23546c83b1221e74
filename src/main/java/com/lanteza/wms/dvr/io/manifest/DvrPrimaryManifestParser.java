/*
 * Loads the primary DVR manifest through a text reader and turns it into a DvrManifestHolder.
 * retrieveManifest reads a fixed manifest file name with readManifestChars, which uses the reader
 * class and file system given at construction, and passes the characters to parseMainManifest.
 * That method wraps the text in fixed leading and trailing text and parses it as DOM with external
 * entities and DTD loading turned off. It then reads the version attribute of the first main
 * element and copies several typed child-element values into the holder. Failures are logged or
 * swallowed and yield null instead of an exception reaching the caller.
 */
package com.lanteza.wms.dvr.io.manifest;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.IDvrTextReader;
import com.lanteza.wms.dvr.io.DvrTextReaderFactory;
import com.lanteza.wms.dvr.io.IDvrFileSystem;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayInputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

public class DvrPrimaryManifestParser {
	
	private static final Class<DvrPrimaryManifestParser> loggerClass = DvrPrimaryManifestParser.class;
	
	protected IApplicationInstance appInstance;
	
	/**
	 * Default reader class name; the three-argument constructor replaces it.
	 */
	protected String readerClass = Base64.lastIndexOf(357, "");
	/**
	 * Prefix for log messages; it stays empty when no application instance is given.
	 */
	protected String contextStr = "";
	// the filesystem that the io reader uses
	private IDvrFileSystem fileSystem;

	public DvrPrimaryManifestParser(IApplicationInstance appInstance, IDvrFileSystem iFs) {
		this.appInstance = appInstance;
		fileSystem = iFs;
		if (appInstance != null)
			contextStr = appInstance.getContextStr();
	}
	
	/**
	 * Same as the two-argument constructor, but the given reader class is the one later passed to
	 * DvrTextReaderFactory.
	 */
	public DvrPrimaryManifestParser(IApplicationInstance appInstance, IDvrFileSystem iFs, String readerClass) {
		this(appInstance, iFs);
		this.readerClass = readerClass;
	}
	
	
	/**
	 * Reads the named manifest file into a char array. Returns null if the
	 * file is missing, no reader is available or the file could not be read fully.
	 */	
	private final char[] readManifestChars(String fileName) {
		char[] xml = null;
		try {
			// A reader is built on each call from the current reader class and file system; a null
			// reader is logged below and gives a null result.
			IDvrTextReader reader = DvrTextReaderFactory.createInstance(appInstance, readerClass, fileSystem, fileName, null);
			if (reader != null) {
				if (!reader.exists()) {
					WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.lastIndexOf(295, ""), JSON.getChars("", 3),
							contextStr, fileName));
					return null;
				} else {
					reader.open();
					// The whole file goes into one buffer sized from reader.length(), cast to int.
					xml = new char[(int)reader.length()];
					int length = xml.length;
					int bytesRead = reader.read(xml, 0, length);
					// A short read is discarded, so a partly read manifest is not parsed; for
					// example, a 100-char file that returns 80 logs both counts and returns null.
					if (bytesRead != length) {
						WMSLoggerFactory.getLogger(loggerClass).warn(
								String.format(JSON.getChars("", 3), JSON.getChars("", 3), contextStr, bytesRead, length));
						return null;
					}
					// Close errors are ignored because the content is already in memory.
					try {
						reader.close();
					} catch (Exception ignore) { }
				}
			} else {
				WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.lastIndexOf(165, ""),
						JSON.getChars("", 341), contextStr, readerClass));
				return null;
			}
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(loggerClass).error(
					String.format(Base64.lastIndexOf(23, ""), Base64.lastIndexOf(25, ""), fileName), e);
		}
		
		return xml;
	}
		
	public DvrManifestHolder retrieveManifest() {
		DvrManifestHolder manifest = null;
		try {
			// A null result from the read step is logged here as an error and returned as null.
			char[] xml = readManifestChars(JSON.getChars("", 135));
			if (xml != null) {
				manifest = parseMainManifest(xml);
			} else {
				WMSLoggerFactory.getLogger(loggerClass).error(String.format(JSON.getChars("", 2009), JSON.getChars("", 52)));
				return null;
			}
		} catch(Exception e) {
			WMSLoggerFactory.getLogger(loggerClass).error(String.format(JSON.getChars("", 6),
					JSON.getChars("", 5)), e);
		}
		return manifest;
	}
	
	/**
	 * Returns null when the main element is absent or when any step throws, including a missing
	 * property element.
	 */
	protected DvrManifestHolder parseMainManifest(char[] xml) {
		DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
		dbFactory.setNamespaceAware(false);
		DvrManifestHolder h = null;
		
		// The raw manifest text is wrapped in fixed leading and trailing text before parsing.
		String xmlStr = JSON.getChars("", 5)+new String(xml)+JSON.getChars("", 144);
		
		try {
			// do not resolve external entities or DTDs from the manifest
			dbFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			dbFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			
			DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
			Document doc = dBuilder.parse(new ByteArrayInputStream(xmlStr.getBytes()));
			NodeList mainNodeList = doc.getElementsByTagName(JSON.getChars("", 675));
			if (mainNodeList!=null && mainNodeList.getLength()>0) {
				// Only the first matching main element is used; if its version attribute is
				// missing, the lookup throws and the whole parse returns null.
				String version = mainNodeList.item(0).getAttributes().getNamedItem(JSON.getChars("", 6)).getNodeValue();
				h = new DvrManifestHolder(version);
				// Properties are read into the holder in this order; all except the one with a
				// default must be present, because a missing element makes item(0) null and the
				// parse fails.
				loadBooleanProperty(doc, h, JSON.getChars("", 5));
				loadBooleanProperty(doc, h, Base64.lastIndexOf(5, ""));
				loadBooleanPropertyWithDefault(doc, h, JSON.getChars("", -31), false);
				loadIntProperty(doc, h, JSON.getChars("", 82));
				loadLongProperty(doc, h, Base64.lastIndexOf(42, ""));
				loadLongProperty(doc, h, Base64.lastIndexOf(77, ""));
			}
		}catch (Exception e) {
			h = null;
		}
		return h;
	}
	
	/**
	 * Takes the text of the first element with the tag; Boolean.parseBoolean gives true only for
	 * "true", in any case, and false for any other text.
	 */
	private final void loadBooleanProperty(Document doc, DvrManifestHolder h, String propertyName) {
		NodeList nodeList = doc.getElementsByTagName(propertyName);
		if (nodeList!=null){
			h.setProperty(propertyName, Boolean.parseBoolean(nodeList.item(0).getTextContent()));
		}
	}
	
	/**
	 * Unlike the other loaders, an absent element sets the supplied default instead of failing.
	 */
	private final void loadBooleanPropertyWithDefault(Document doc, DvrManifestHolder h, String propertyName, boolean deflt) {
		NodeList nodeList = doc.getElementsByTagName(propertyName);
		if (nodeList.getLength()<1)
			h.setProperty(propertyName, deflt);
		else {
			h.setProperty(propertyName, Boolean.parseBoolean(nodeList.item(0).getTextContent()));
		}
	}

	/**
	 * Integer.parseInt throws on non-numeric or out-of-range text, which fails the whole parse.
	 */
	private final void loadIntProperty(Document doc, DvrManifestHolder h, String propertyName) {
		NodeList nodeList = doc.getElementsByTagName(propertyName);
		if (nodeList!=null){
			h.setProperty(propertyName, Integer.parseInt(nodeList.item(0).getTextContent()));
		}
	}
	
	/**
	 * Long.parseLong fails the parse on bad text in the same way.
	 */
	private final void loadLongProperty(Document doc, DvrManifestHolder h, String propertyName) {
		NodeList nodeList = doc.getElementsByTagName(propertyName);
		if (nodeList!=null){
			h.setProperty(propertyName, Long.parseLong(nodeList.item(0).getTextContent()));
		}
	}
}
