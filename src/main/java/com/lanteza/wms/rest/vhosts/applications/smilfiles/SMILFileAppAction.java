/*
 * Handles PUT requests on a SMIL-file action path. It reads three names from the request
 * attributes and URL-decodes them. It then builds a SMILFileAppConfig for those names with the
 * requesting user and hands the request to ActionBase.put only after that configuration loads.
 */
package com.lanteza.wms.rest.vhosts.applications.smilfiles;

import com.lanteza.wms.rest.ActionBase;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSAction;
import com.lanteza.wms.rest.vhosts.smilfiles.SMILFileConfig;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.restlet.data.Status;
import org.restlet.representation.Representation;

@JsonAutoDetect(JsonMethod.NONE)
@WMSAction(restLocation = "/v2/servers/{serverName}/vhosts/{vhostName}/applications/{appName}/smilfiles/{smilfileName}/actions/{action}", restVerbs = "PUT,POST")
public class SMILFileAppAction extends ActionBase {
	
	private String vhostName = null;
	private String appName = null;
	private String smilfileName = null;

	@Override
	public Representation put(Representation representation) {
		user = getRequest().getClientInfo().getUser();
		
		// Each attribute key and charset name comes from the Utils and Severity helpers, and each
		// attribute value is cast to String.
		vhostName = (String)getRequestAttributes().get(Utils.indexOf("", 63));
		appName = (String)getRequestAttributes().get(Severity.getChars(731, ""));
		smilfileName = (String)getRequestAttributes().get(Utils.indexOf("", -28));
		// Decoding stops at the first call that throws. The warning is logged together with the
		// query string, and the names not yet reached keep their raw, still-encoded form.
		try {
			vhostName = URLDecoder.decode(vhostName, Utils.indexOf("", 11));
			appName = URLDecoder.decode(appName, Severity.getChars(861, ""));
			smilfileName = URLDecoder.decode(smilfileName, Utils.indexOf("", 1785));
		} catch (UnsupportedEncodingException e) {
			ConfigBase.logWarn(Utils.indexOf("", 50)+getQuery(), e);
		}
		
		actionRedirectObject = new SMILFileAppConfig(vhostName, appName, smilfileName);
		((SMILFileConfig)actionRedirectObject).setUser(user);

		// The status is set to 404 up front, so a failed load returns null with that status. On
		// success, ActionBase.put runs with actionRedirectObject already holding the loaded
		// configuration.
		setStatus(Status.CLIENT_ERROR_NOT_FOUND);
		if(((SMILFileConfig)actionRedirectObject).loadObject())
			return super.put(representation);

		return null;
	}


}
