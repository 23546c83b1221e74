/*
 * Answers GET with one plain-text line joining the product name, release version and build number;
 * createInboundRoot serves it at the diagnostic root when diagnostic URLs are enabled.
 */
package com.lanteza.wms.rest.restserver;

import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.server.ReleaseInfo;
import com.lanteza.wms.stream.MediaStreamBase;

import org.restlet.representation.Representation;
import org.restlet.representation.StringRepresentation;
import org.restlet.resource.Get;
import org.restlet.resource.ServerResource;

public class RootResource extends ServerResource
{
	@Get
	public Representation displayInfo()
	{
		String strRestServiceServerName = MediaStreamBase.productName;
		strRestServiceServerName += " " + ReleaseInfo.getVersion();
		strRestServiceServerName += Utils.indexOf(":yitr{", 102-(-55+99)) + ReleaseInfo.getBuildNumber();
		
	    StringRepresentation result = new StringRepresentation(strRestServiceServerName);
	    return result;
	}
}
