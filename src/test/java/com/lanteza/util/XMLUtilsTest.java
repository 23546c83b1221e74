/*
 * Checks the configuration helpers against one in-memory XML document. The helpers load typed
 * properties from an application element, read single settings by XPath with fallback defaults,
 * and copy a property set. Each test parses its own root from the shared string through root(), so
 * no DOM state passes between tests.
 */
package com.lanteza.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.lanteza.wms.application.WMSProperties;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;

import org.junit.Test;
import org.w3c.dom.Element;

public class XMLUtilsTest
{
	/**
	 * Covers each case the tests read: a Limit that is not a number, an Integer value with spaces
	 * around it, a Boolean, and a Property without a Type element, which the first test expects
	 * back as a plain String.
	 */
	private static final String XML = "<Root version=\"4.0\"><Application><Connections><AutoAccept>true</AutoAccept><Limit>x</Limit></Connections>"
		+ "<Properties><Property><Name>maxItems</Name><Value> 12 </Value><Type>Integer</Type></Property>"
		+ "<Property><Name>debug</Name><Value>true</Value><Type>Boolean</Type></Property>"
		+ "<Property><Name>label</Name><Value>live</Value></Property></Properties></Application></Root>";

	/**
	 * Parses XML afresh on every call with a default JAXP factory and returns the document
	 * element, Root, which carries the version attribute.
	 */
	private Element root() throws Exception
	{
		return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(XML.getBytes(StandardCharsets.UTF_8))).getDocumentElement();
	}

	// Application.xml properties come in with the type their Type element names
	@Test
	public void loadsTypedProperties() throws Exception
	{
		WMSProperties props = new WMSProperties();
		// The path names the element whose Properties children are loaded; the asserts below
		// expect " 12 " trimmed and converted to Integer 12.
		XMLUtils.loadConfigProperies(root(), "/Root/Application", props);
		assertEquals(Integer.valueOf(12), props.getProperty("maxItems"));
		assertEquals(Boolean.TRUE, props.getProperty("debug"));
		assertEquals("live", props.getProperty("label"));
		// The version comes from the root element's version attribute, read from a second parse.
		assertEquals("4.0", XMLUtils.getVersion(root()));
	}

	// a setting that is missing or not a number leaves the default in place
	@Test
	public void propertyDefaults() throws Exception
	{
		// One XPath object serves every read below; each call passes the root as the context node.
		XPath xpath = XMLUtils.newXPathFactory().newXPath();
		Element root = root();
		assertTrue(XMLUtils.getXMLPropertyBool(xpath, "/Root/Application/Connections/AutoAccept", root, false));
		// Limit holds "x", so the integer read yields the default 7 instead of throwing.
		assertEquals(7, XMLUtils.getXMLPropertyInt(xpath, "/Root/Application/Connections/Limit", root, 7));
		// A path that matches nothing gives the long default, false for existence, and null for
		// the string read.
		assertEquals(5L, XMLUtils.getXMLPropertyLong(xpath, "/Root/Application/Missing", root, 5L));
		assertFalse(XMLUtils.getXMLPropertyExists(xpath, "/Root/Application/Missing", root));
		assertEquals(null, XMLUtils.getXMLPropertyStr(xpath, "/Root/Application/Missing", root));
	}

	// a stream's or reader's property set is copied from its configured one whole, with a key set to null too
	@Test
	public void clonedPropertiesKeepANullValue() throws Exception
	{
		WMSProperties props = new WMSProperties();
		XMLUtils.loadConfigProperies(root(), "/Root/Application", props);
		// A null value is stored under its key; the equality check below then requires the copy to
		// hold that key with null as well.
		props.setProperty("unset", null);
		WMSProperties clone = new WMSProperties();
		// The source comes first and the target second; the target starts empty, so equality means
		// every entry was copied.
		WMSProperties.cloneProperties(props, clone);
		assertEquals(props, clone);
	}
}

