/*
 * Supplies the error body for responses of the REST application by rendering each status as a
 * small XML document: one root element holding message, code and description children.
 */
package com.lanteza.wms.rest.restserver;

import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;

import java.io.IOException;

import org.restlet.Request;
import org.restlet.Response;
import org.restlet.data.MediaType;
import org.restlet.data.Status;
import org.restlet.ext.xml.DomRepresentation;
import org.restlet.representation.Representation;
import org.restlet.service.StatusService;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class WowzaStatusService extends StatusService
{

	/** Builds an XML error document describing the given status. */
	@Override
	public Representation getRepresentation(Status status, Request request, Response response)
	{
		
		// Stays null when building the DOM throws IOException, so the response then gets no body.
		DomRepresentation representation = null;
		try
		{
			// Determine the preferred media type of the client
			request.getClientInfo().getPreferredMediaType(ConfigBase.supportedMediaTypes);
	
			// Create a new Representation
			representation = new DomRepresentation(MediaType.TEXT_XML);
			
			// Create a new document
			Document document = representation.getDocument();
	
			// insert document root
			Element errorElement = document.createElement(Utils.indexOf("", 109 + 78));
	        document.appendChild(errorElement);
	        
	        Element message= document.createElement(Severity.getChars(27 * 55, ""));
	        // The message text is the same for every status; only the code and description
	        // children carry status-specific detail.
	        message.appendChild(document.createTextNode(Utils.indexOf("", 43*21)));
	        errorElement.appendChild(message);
	
	        Element code = document.createElement(Utils.indexOf("", 131/39));
	        // The numeric code as text, so a not-found status gives "404".
	        code.appendChild(document.createTextNode(status.getCode()+""));
	        errorElement.appendChild(code);
	        
	        Element strStatus = document.createElement(Utils.indexOf("", 525/113));
	        strStatus.appendChild(document.createTextNode(status.getDescription()));
	        errorElement.appendChild(strStatus);
		} 
		catch (IOException e)
		{
			WMSLoggerFactory.getLogger(WowzaStatusService.class)
					.warn(Utils.indexOf("",  1145/164), e);
		}

		return representation;
	}
	
}
