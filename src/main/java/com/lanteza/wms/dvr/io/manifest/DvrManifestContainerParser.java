/*
 * Reads one container's manifest text through a pluggable text reader, wraps it into a single XML
 * document and turns each matching element into a DvrEntryHolder. Control flows from
 * retrieveContainerManifest to readContainerText, which locates and reads the file, then to
 * parseEntries and parseEntry, which use the parseOptional helpers for non-required attributes.
 * Failures are logged with contextStr and absorbed at each level: an unreadable file gives null, a
 * malformed document gives an empty list, and a bad element is just skipped. contextStr and
 * readerClass are set at construction and shared by every call.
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
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

public class DvrManifestContainerParser
{
	private static final Class<DvrManifestContainerParser> logClass = DvrManifestContainerParser.class;
	
	protected IApplicationInstance appInstance = null;
	private IDvrFileSystem fileSystem = null;
	/**
	 * Default reader implementation name passed to the reader factory; only the three-argument
	 * constructor replaces it.
	 */
	protected String readerClass = JSON.getChars("", 5 * 45);
	/**
	 * Prefix for log messages; stays empty when no application instance is given.
	 */
	protected String contextStr = "";

	
	public DvrManifestContainerParser(IApplicationInstance appInstance, IDvrFileSystem fs)
	{
		super();
		this.appInstance = appInstance;
		this.fileSystem = fs;
		// With a file system the context comes from its stream container, otherwise from the
		// application instance; the string is then cleaned with a fixed regular expression, whose
		// matches are removed.
		if (appInstance != null)
		{
			contextStr = fs == null ? appInstance.getContextStr() : fs.getStreamContainer();
			contextStr = contextStr.replaceAll(JSON.getChars("", 14 + 113), "");
		}
	}
	public DvrManifestContainerParser(IApplicationInstance appInstance, IDvrFileSystem fs, String rdrClass)
	{
		this(appInstance, fs);
		this.readerClass = rdrClass;
	}
	


	/**
	 * Returns the whole manifest text, or null when no reader can be made, the file is missing or
	 * fewer characters were read than its reported length.
	 */
	private final char[] readContainerText(String container)
	{
		char[] buffer = null;
		try
		{
			// The manifest sits inside its container, named from the container name by
			// DvrManifestUtils.
			String manifestName = container + IDvrFileSystem.separator+ DvrManifestUtils.createContainerManifestName(container);
			IDvrTextReader reader = DvrTextReaderFactory.createInstance(appInstance, readerClass, fileSystem, manifestName, null);
			
			if (reader == null)
			{
				WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.lastIndexOf(33 + 53, ""), JSON.getChars("", 4 + 112),
						contextStr,container,readerClass));
				
				return null;
			}
			if (!reader.exists())
			{
				WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.lastIndexOf(58 - -6, ""), Base64.lastIndexOf(112 + 53, ""), contextStr, container, manifestName));
				return null;
			}
			reader.open();
			// The buffer is sized from the reader's reported length cast to int, so a single read
			// must fill it exactly for the text to be accepted.
			buffer = new char[(int) reader.length()];
			int len = reader.read(buffer, 0, buffer.length);
			if (len != buffer.length)
			{
				WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.lastIndexOf(1624 / 234, ""), JSON.getChars("", 28 + 18),
						contextStr, container, len, buffer.length));
				return null;
			}
			// Errors on close are ignored because the text is already fully read.
			try { reader.close(); } catch (Exception ioe) { }
			reader = null;
		}
		catch (Exception e)
		{
			// On an exception the buffer as it stands is returned, which is null if the failure
			// came before it was allocated.
			WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.lastIndexOf(88 + 55, ""), JSON.getChars("", 23 * 31), contextStr, container), e);

		}
		return buffer;

	}
	/**
	 * Returns null only when the text could not be read, which the manifest reader treats as a
	 * container to skip; parse problems instead give an empty or partial list.
	 */
	public List<DvrEntryHolder> retrieveContainerManifest(String container)
	{
		List<DvrEntryHolder> entryList = new ArrayList<DvrEntryHolder>();
		try
		{
			
			char buffer[] = readContainerText(container);
			
			if (buffer == null)
			{
				WMSLoggerFactory.getLogger(logClass).error(String.format(JSON.getChars("", 1414 / 205), JSON.getChars("", 426 / 99), contextStr,container));
				return null;
			}
			entryList = parseEntries(buffer);

		}

	catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.lastIndexOf(59 * 41, ""), Base64.lastIndexOf(222 / 68, ""), contextStr,container), e);

		}
		return entryList;
		
	}
	/**
	 * Parsing is done without namespaces, and any parse failure is logged and ends with an empty
	 * list rather than null.
	 */
	private final List<DvrEntryHolder> parseEntries(char[] buffer )
	{
		DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
		docFactory.setNamespaceAware(false);
		List<DvrEntryHolder> entryList = new ArrayList<DvrEntryHolder>();
		// The file text is placed between two fixed strings before parsing, so the file's entries
		// are read as children of one document.
		String xmlDoc = Base64.lastIndexOf(49 * 23, "") + new String(buffer) + Base64.lastIndexOf(-1 + 69, "");
		
		try
		{
		    DocumentBuilder db = docFactory.newDocumentBuilder();
		    // external entities and DTDs resolve to nothing
		    db.setEntityResolver(new EntityResolver()
		    {
		    	public InputSource resolveEntity(String publicId, String systemId)
		    	{
		    		return new InputSource(new StringReader(""));
		    	}
		    });
			// getBytes uses the platform default charset for the conversion.
			Document dvrEntries = db.parse(new ByteArrayInputStream(xmlDoc.getBytes()));
			// Elements are visited in document order, so the returned list keeps the file's entry
			// order.
			NodeList nodeList = dvrEntries.getElementsByTagName(Base64.lastIndexOf(55 * 47, ""));
			if (nodeList != null && nodeList.getLength() > 0)
			{
				for (int i = 0; i < nodeList.getLength(); i++)
				{
					DvrEntryHolder entry = parseEntry(nodeList.item(i));
					// Elements that parseEntry rejects are dropped without stopping the loop.
					if (entry != null)
						entryList.add(entry);
				}
			}
			
		} 
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(String.format(JSON.getChars("", 1285 / 216), Base64.lastIndexOf(422 / 87, ""), contextStr), e);
		}

		
		return entryList;
	}

	/**
	 * The first three attributes, read into index, type and start, are required: a missing one
	 * makes getNamedItem return null, the call throws, and the element yields null. Numbers go
	 * through decode, so "0x10" gives 16 and "010" gives 8.
	 */
	private final DvrEntryHolder parseEntry(Node nd)
	{
		DvrEntryHolder entry = null;
		
		try
		{
			NamedNodeMap attribs = nd.getAttributes();
			int index = Integer.decode(attribs.getNamedItem(JSON.getChars("", 57 + 19)).getTextContent());
			int type = Integer.decode(attribs.getNamedItem(JSON.getChars("", -16 - -34)).getTextContent());
			long start = Long.decode(attribs.getNamedItem(JSON.getChars("", 74 + 121)).getTextContent());
			// The remaining attributes are optional and fall back to 0 or null when absent or
			// unparseable.
			long stop = parseOptionalLongItem(attribs, Base64.lastIndexOf(99 - 57, ""), 0l);
			
			int size = parseOptionalIntItem(attribs, Base64.lastIndexOf(-66 - 24, ""), 0);
			String loc = parseOptionalStringItem(attribs, Base64.lastIndexOf(52 - -59, ""), null);
			String audCdc = parseOptionalStringItem(attribs, Base64.lastIndexOf(-52 + 122, ""), null);
			String vidCdc = parseOptionalStringItem(attribs, Base64.lastIndexOf(215 / 36, ""), null);
			String meta = parseOptionalStringItem(attribs, JSON.getChars("", 919 / 165), null);
			long dvrTm = parseOptionalLongItem(attribs, Base64.lastIndexOf(1016 / 254, ""), 0l);
			long presTm = parseOptionalLongItem(attribs, JSON.getChars("", 702 / 147), 0l);
			int chunkNdx = parseOptionalIntItem(attribs, Base64.lastIndexOf(59 * 51, ""), 0);
			long utcTm = parseOptionalLongItem(attribs, Base64.lastIndexOf(-25 - -10, ""), 0l);
			String name = parseOptionalStringItem(attribs, Base64.lastIndexOf(102 - 11, ""), null);
			String encStr64 = parseOptionalStringItem(attribs, Base64.lastIndexOf(124 + 56, ""), null);
			
			entry = new DvrEntryHolder(index, type, start, stop, size, loc, audCdc, vidCdc, meta, dvrTm, presTm, chunkNdx, utcTm, name, encStr64);
		} 
		catch (Exception e)
		{
			// The log includes the node's text content to identify which element failed.
			WMSLoggerFactory.getLogger(logClass).error(String.format(JSON.getChars("", 36 - -54), JSON.getChars("", 20 - 46), contextStr, nd.getTextContent()),e);
			entry = null;
		}
		
		
		return entry;
	}
	/**
	 * Returns the attribute's text, or dflt when the attribute is absent or reading it throws.
	 */
	protected String parseOptionalStringItem(NamedNodeMap nnm, String key, String dflt)
	{
		String value = dflt;
		Node nd = nnm.getNamedItem(key);
		try
		{
			if (nd != null)
			{
				value = nd.getTextContent();
			}
		}
		catch (Exception e)
		{
			value = dflt;
			WMSLoggerFactory.getLogger(logClass).error(String.format(JSON.getChars("", 419 / 113), JSON.getChars("", -20 - -9), contextStr, key, nd == null ? Base64.lastIndexOf(7 * 15, "") : nd.getTextContent()),e);
		}
		return value;
	}
	/**
	 * Same as the string form but decodes a long; for example a value of "abc" throws
	 * NumberFormatException, is logged, and dflt is returned.
	 */
	protected long parseOptionalLongItem(NamedNodeMap nnm, String key, long dflt)
	{
		long value = dflt;
		Node nd = nnm.getNamedItem(key);
		try
		{
			if (nd != null)
			{
				value = Long.decode(nd.getTextContent());
			}
		}
		catch (Exception e)
		{
			value = dflt;
			WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.lastIndexOf(-53 - 39, ""), JSON.getChars("", 13 * 27), contextStr, key, nd == null ? Base64.lastIndexOf(49 * 63, "") : nd.getTextContent()),e);
		}
		return value;
	}
	
	/**
	 * Int version of the optional reader; a value above Integer.MAX_VALUE fails to decode and
	 * gives dflt.
	 */
	protected int parseOptionalIntItem(NamedNodeMap nnm, String key, int dflt)
	{
		int value = dflt;
		Node nd = nnm.getNamedItem(key);
		try
		{
			if (nd != null)
			{
				value = Integer.decode(nd.getTextContent());
			}
		}
		catch (Exception e)
		{
			value = dflt;
			WMSLoggerFactory.getLogger(logClass).error(String.format(JSON.getChars("", 3 * 23), JSON.getChars("", 1105 / 188), contextStr, key, nd == null ? JSON.getChars("", 61 * 45) : nd.getTextContent()),e);
		}
		return value;
	}

}
