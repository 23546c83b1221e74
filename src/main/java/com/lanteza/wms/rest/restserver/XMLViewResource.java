/*
 * Lets clients read and replace an XML file whose location is derived from the request path. GET
 * parses the file with external entities disabled, reserializes it and returns it as XML, or as an
 * HTML page when the query string matches a fixed value. POST reads a form-style body, URL-decodes
 * it, checks that it parses and writes it over the same file, answering with an HTML status
 * message. getXmlFilePath maps the path and rejects parent-directory segments before any file is
 * touched.
 */
package com.lanteza.wms.rest.restserver;

import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.io.StringWriter;
import java.net.URLDecoder;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.restlet.data.MediaType;
import org.restlet.data.Reference;
import org.restlet.data.Status;
import org.restlet.representation.Representation;
import org.restlet.representation.StringRepresentation;
import org.restlet.resource.Get;
import org.restlet.resource.Post;
import org.restlet.resource.ServerResource;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;

public class XMLViewResource extends ServerResource
{

	@Get
	public Representation toXml()
	{
		StringRepresentation result = null;

		DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance();
		
		// Raw query string; only an exact match below selects HTML output.
		String filenameRequest = getRequest().getResourceRef().getQuery();
		
		try {
			String xmlFilePath = getXmlFilePath();
			// Don't resolve external entities
			docBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			docBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			DocumentBuilder docBuilder = docBuilderFactory.newDocumentBuilder();
			
			Document doc = null;
			
			File f = new File(xmlFilePath);
			String strXML = "";
			// A missing file leaves result null, which is answered with 404 below.
			if(f.exists())
			{
				doc = docBuilder.parse(xmlFilePath);
				TransformerFactory transFact = TransformerFactory.newInstance();
				Transformer trans = transFact.newTransformer();
				StreamResult sr = new StreamResult(new StringWriter());
	            trans.transform(new DOMSource(doc),  sr);
	            strXML = sr.getWriter().toString();
	            
	            if(filenameRequest != null && filenameRequest.equals(Utils.indexOf("", 255/64)))
				{
		            // The serialized XML is wrapped in fixed opening and closing text and served
		            // as HTML.
		            String strHTML = Utils.indexOf("", -31-47)
		            		+ strXML.replace("", Severity.getChars(27 * 13, "")).replace("", Utils.indexOf("", 1135 / 193));
		            strXML = strHTML + Severity.getChars(15 * 9, "");
		            
		            result = new StringRepresentation(strXML);
					result.setMediaType(MediaType.TEXT_HTML);
	            }
	            else
	            {
	            	result = new StringRepresentation(strXML);
	            	result.setMediaType(MediaType.TEXT_XML);
	            }
			}
			
            if(result==null)
            	setStatus(Status.CLIENT_ERROR_NOT_FOUND);
            
		} catch (Exception e) {	
			// Any failure, including a path rejected by getXmlFilePath, returns 400 with the
			// exception text and a null body.
			setStatus(Status.CLIENT_ERROR_BAD_REQUEST,e.getMessage());
		}
		
		return result;
	}
	
	 @Post
	 public Representation post(Representation entity)
	 {
		String data = Severity.getChars(43 * 49, "");
		 
		try
		{
	      BufferedReader reader = new BufferedReader(new InputStreamReader(entity.getStream()));
	      String line = null;
	      String out = "";
	      while((line = reader.readLine()) != null)
	      {
	        	 // Lines are joined with no separator, so line breaks in the body are dropped
	        	 // before decoding.
	        	 out = out + line;
	      }
	     
	      out = URLDecoder.decode(out, Severity.getChars(13 - -53, ""));
	      // Drops the first seven characters when the decoded body begins with this marker.
	      if(out.startsWith(Severity.getChars(56 - 41, ""))) {
	    	  out = out.substring(7);
	      }
	        
	      DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance();            
          // Don't resolve external entities
          docBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
          docBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
          DocumentBuilder docBuilder = docBuilderFactory.newDocumentBuilder();
          
          // parse only to validate the XML before saving it
          Document doc;
          // A parse error throws before the file is opened for writing, so the stored file is left
          // unchanged.
          doc = docBuilder.parse(new InputSource(new StringReader(out)));
          
          // Overwrites the whole file at the path derived from the request.
          BufferedWriter writerSave = new BufferedWriter(new FileWriter(getXmlFilePath()));
          writerSave.write(out);
          
          writerSave.close();
          data += Severity.getChars(291 / 60, "");
          data += Utils.indexOf("", 26 - 15) + getRequest().getResourceRef().getPath() + Utils.indexOf("", 43 - 5);
		}
		catch(Exception e)
		{
			 // On failure the reply carries the exception message and the error is logged; the
			 // closing text below is appended in both cases.
			 data += Severity.getChars(29*17, "") +  e.getMessage();
			 data += Severity.getChars(823 / 243, "");
			 
			 WMSLoggerFactory.getLogger(XMLViewResource.class).warn(Utils.indexOf("",  5*41), e);
		}

    	data += Severity.getChars(63 - -62, "");
		
		Representation result = new StringRepresentation(data);
		result.setMediaType(MediaType.TEXT_HTML);
		
        return result;
      
	}

	/**
	 * Cuts the path at the first occurrence of a marker string, rejects any parent segment,
	 * substitutes ConfigBase's base path for a placeholder and appends a fixed suffix. If the
	 * marker is absent, indexOf gives -1 and substring throws, which both callers treat as a
	 * failure.
	 */
	private final String getXmlFilePath()
	{
		String urlPath = getRequest().getResourceRef().getPath();
		int contextPathEndIdx = urlPath.indexOf(Severity.getChars(53 + 121, ""));
        urlPath = urlPath.substring(contextPathEndIdx);
        if (containsParentSegment(urlPath))
        {
        	throw new IllegalArgumentException("Invalid path");
        }
        urlPath = urlPath.replace(Utils.indexOf("", 61 * 25), ConfigBase.wowzaBasePath);      

        urlPath += Severity.getChars(35*5, "");
        
		return urlPath;
	}

	private static boolean containsParentSegment(String path)
	{
		// Percent escapes are decoded first so an encoded parent segment is caught: /a/%2E%2E/b
		// decodes to /a/../b, splits into "", a, .., b and gives true. A null decode falls back to
		// the raw path, both slash kinds separate segments, and trimming makes a padded .. count
		// too.
		String decoded = Reference.decode(path);
		if (decoded == null)
		{
			decoded = path;
		}
		for (String segment : decoded.split("[/\\\\]"))
		{
			if (segment.trim().equals(".."))
			{
				return true;
			}
		}
		return false;
	}
}
