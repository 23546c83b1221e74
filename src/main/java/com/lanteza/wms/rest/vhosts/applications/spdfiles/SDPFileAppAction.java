/*
 * Handles PUT requests on an SDP-file action path. It reads three names from the request
 * attributes, URL-decodes them, and builds an SDPFileAppConfig for them with the requesting user.
 * ActionBase.put runs only when that file exists.
 */
package com.lanteza.wms.rest.vhosts.applications.spdfiles;

import com.lanteza.wms.rest.ActionBase;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSAction;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.restlet.data.Status;
import org.restlet.representation.Representation;

@JsonAutoDetect(JsonMethod.NONE)
@WMSAction(restLocation = "/v2/servers/{serverName}/vhosts/{vhostName}/applications/{appName}/sdpfiles/{sdpfileName}/actions/{action}", restVerbs = "PUT,POST")
public class SDPFileAppAction extends ActionBase {
	
	private String vhostName = null;
	private String appName = null;
	private String sdpfileName = null;

	@Override
	public Representation put(Representation representation) {
		user = getRequest().getClientInfo().getUser();
		
		// Attribute keys and charset names come from the Severity and Utils helpers, and each
		// attribute value is cast to String.
		vhostName = (String)getRequestAttributes().get(Severity.getChars(3, ""));
		appName = (String)getRequestAttributes().get(Severity.getChars(33, ""));
		sdpfileName = (String)getRequestAttributes().get(Utils.indexOf("", 3));
		// A failing decode skips the rest of the block, leaving the later names undecoded; the
		// logged warning includes the query string.
		try {
			vhostName = URLDecoder.decode(vhostName, Utils.indexOf("", -3));
			appName = URLDecoder.decode(appName, Utils.indexOf("", 59));
			sdpfileName = URLDecoder.decode(sdpfileName, Utils.indexOf("", 861));
		} catch (UnsupportedEncodingException e) {
			ConfigBase.logWarn(Severity.getChars(1989, "")+getQuery(), e);
		}
		
		actionRedirectObject = new SDPFileAppConfig(vhostName, appName, sdpfileName);
		((SDPFileAppConfig)actionRedirectObject).setUser(user);

		// The 404 is set before the check. Since SDPFileAppConfig.loadObject only tests existence,
		// a missing file returns null with that status.
		setStatus(Status.CLIENT_ERROR_NOT_FOUND);
		if(((SDPFileAppConfig)actionRedirectObject).loadObject())
			return super.put(representation);

		return null;
	}


}
