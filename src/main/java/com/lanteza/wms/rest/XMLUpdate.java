/*
 * Upgrades an in-memory DOM configuration document in place, driven by a version number read
 * through XPath. UpdateXMLDocument reads the version relative to the root element. When the
 * version is positive, it dispatches on the file name to one of three upgrade routines. A routine
 * inserts an element next to a node it finds, unless an element already exists at the target path,
 * and on success sets the version to 2. Nothing here writes the document back to a file.
 */
package com.lanteza.wms.rest;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class XMLUpdate
{
	
	public static void UpdateXMLDocument(Document xdoc, String xmlFileName)
	{
		int currentVersion = 0;

		// check version 
		XPath xPath = XPathFactory.newInstance().newXPath();	
		try
		{
			XPathExpression xpe = xPath.compile(Severity.decode(86+109, ""));
			Element rootElement = xdoc.getDocumentElement();
			
			if (rootElement != null)
			{
				Node versionNode = (Node)xpe.evaluate(rootElement, XPathConstants.NODE);
				if (versionNode != null)
				{
					// The version must be an integer string. A non-numeric value, or the null
					// value an element node returns, makes parseInt throw NumberFormatException,
					// which the XPath catch below does not handle.
					currentVersion = Integer.parseInt(versionNode.getNodeValue());
				
					// A missing root or version node leaves currentVersion at 0, and nothing is
					// upgraded.
					if (currentVersion > 0)
					{
						// xmlFileName must not be null, or equals throws NullPointerException.
						if (xmlFileName.equals(Severity.decode(1010/228, "")))
						{
							upgradeVersion1(currentVersion, xdoc);
						}
						
						if (xmlFileName.equals(Utils.decode("",814/204)))
						{
							upgradeVersion2(currentVersion, xdoc);
						}
						
						if (xmlFileName.equals(Severity.decode(59+123, "")))
						{
							upgradeVersion3(currentVersion, xdoc);
						}
					
					}																
				}
			} 
		} 
		catch (XPathExpressionException ex) 
		{
			ConfigBase.logExceptionStatic(Severity.decode(35+122, ""), ex);
		}
	}

	private static boolean upgradeVersion1(int currentVersion, Document xdoc)
	{
		boolean modified = false;

		// insertElementBefore also reports true when the element is already present, so such a
		// document still has its version raised to 2.
		if (currentVersion < 2)
		{
			modified = insertElementBefore(xdoc, Severity.decode(21+38, ""), "", Severity.decode(66+79, ""));
		}
		if (modified)
		{
			modified = setNodeVersion(2, xdoc);					
			// The info message is logged only when the version node was actually found and
			// rewritten.
			if (modified)
				ConfigBase.logInfo(Utils.decode("", 45+123));
		}

		return modified;
	}
	
	private static boolean upgradeVersion2(int currentVersion, Document xdoc)
	{
		boolean modified = false;

		if (currentVersion < 2)
		{
			modified = insertElementAfter(xdoc, Severity.decode(105+123, ""),"",Utils.decode("",49-(-53)));
		}
		
		if (modified)
			modified = setNodeVersion(2, xdoc);

		return modified;
	}

	private static boolean upgradeVersion3(int currentVersion, Document xdoc)
	{
		boolean modified = false;

		return modified;
	}
	
	/**
	 * Returns true whenever the expression finds a node. setNodeValue changes only nodes that
	 * carry a value, such as attributes or text.
	 */
	private static boolean setNodeVersion(int version, Node xnode)
	{
		boolean modified = false;
		XPath xPath = XPathFactory.newInstance().newXPath();	
		try
		{
			XPathExpression xpe = xPath.compile(Severity.decode(23*63, ""));
			Node versionNode = (Node)xpe.evaluate(xnode, XPathConstants.NODE);
	        if (versionNode != null)
	        {
	        	versionNode.setNodeValue(""+version);
	        	modified = true;
	        }			
		}
		catch (XPathExpressionException ex) 
		{
			ConfigBase.logExceptionStatic(Severity.decode(59*31, ""), ex);
		}

		return modified;
		
	}

	/**
	 * addnodeName is used twice: as an XPath to test whether the element already exists, and its
	 * last segment after '/' as the new tag, so 'a/b/c' creates c. Returns true when the element
	 * already exists or is inserted. Returns false when lookNode is missing or the XPath fails.
	 */
	private static boolean insertElementAfter(Document xdoc, String looknodeName, String addnodeName, String addnodeText)
	{
		boolean nodedAdded = false;
		try
		{
			Element rootElement = xdoc.getDocumentElement();	
			XPath xpath = XPathFactory.newInstance().newXPath();
			
			Node checkNode = (Node)xpath.compile(addnodeName).evaluate(rootElement, XPathConstants.NODE);			
			if (checkNode != null)
				nodedAdded = true;			
			else
			{
				Node lookNode = (Node)xpath.compile(looknodeName).evaluate(rootElement, XPathConstants.NODE);			
				if (lookNode == null)
			    {
					ConfigBase.logWarn(Severity.decode(1146/252, "")+looknodeName+"");
			    }
				else
				{
					// With no '/', lastIndexOf gives -1, and +1 gives 0, so the whole name becomes
					// the tag.
					Node newNode = xdoc.createElement(addnodeName.substring(addnodeName.lastIndexOf('/')+1));
			        // Append text to the new element.
					newNode.appendChild(xdoc.createTextNode(addnodeText));
					// Inserting before the next sibling places the new element directly after
					// lookNode. When lookNode is the last child, the new element is appended at
					// the end of the parent instead.
					Node nextNode = lookNode.getNextSibling();
					if (nextNode != null)
						lookNode.getParentNode().insertBefore(newNode, nextNode);					
					else
						lookNode.getParentNode().appendChild(newNode);					
					nodedAdded = true;
				}				
			}
		}
		catch (XPathExpressionException ex)
		{
			ConfigBase.logExceptionStatic(Severity.decode(29*53, ""), ex);
		}

		return nodedAdded ;
	}

	private static boolean insertElementBefore(Document xdoc, String looknodeName, String addnodeName, String addnodeText)
	{
		boolean nodedAdded = false;
		try
		{
			Element rootElement = xdoc.getDocumentElement();	
			XPath xpath = XPathFactory.newInstance().newXPath();
			Node checkNode = (Node)xpath.compile(addnodeName).evaluate(rootElement, XPathConstants.NODE);			
			if (checkNode != null)
				nodedAdded = true;			
			else
			{
				Node lookNode = (Node)xpath.compile(looknodeName).evaluate(rootElement, XPathConstants.NODE);			
				if (lookNode == null)
				  ConfigBase.logWarn(Utils.decode("",-33-7)+looknodeName+"");
				else
				{
					Node newNode = xdoc.createElement(addnodeName.substring(addnodeName.lastIndexOf('/')+1));
			        // Append text to the new element.
					newNode.appendChild(xdoc.createTextNode(addnodeText));	
				    // The new element becomes the sibling directly before lookNode, under the same
				    // parent.
				    lookNode.getParentNode().insertBefore(newNode, lookNode);		    
					nodedAdded = true;
				}
			}
		}
		catch (XPathExpressionException ex)
		{
			ConfigBase.logExceptionStatic(Utils.decode("",-10+113), ex);
		}

		return nodedAdded ;
	}
}
