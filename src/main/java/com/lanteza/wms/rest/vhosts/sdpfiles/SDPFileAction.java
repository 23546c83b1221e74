/*
 * Handles PUT actions on one SDP file of a vhost. It reads the vhost and file names from the
 * request path, URL-decodes them, and builds an SDPFileConfig carrying the caller's user as the
 * redirect target for the base action handling. Status is set to not-found first, so a config that
 * fails to load yields null with that status.
 */
package com.lanteza.wms.rest.vhosts.sdpfiles;

import com.lanteza.wms.rest.ActionBase;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSAction;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import org.restlet.data.Status;
import org.restlet.representation.Representation;

@WMSAction(restLocation = "/v2/servers/{serverName}/vhosts/{vhostName}/sdpfiles/{sdpfileName}/actions/{action}", restVerbs = "PUT")
public class SDPFileAction extends ActionBase
{
	private String vhostName = null;
	private String sdpfileName = null;

	@Override
	public Representation put(Representation entity)
	{
		user = getRequest().getClientInfo().getUser();
		vhostName = (String) getRequestAttributes().get(Severity.getChars(47 * 47, ""));
		sdpfileName = (String) getRequestAttributes().get(Severity.getChars(41 * 21, ""));

		try
		{
			// If decoding fails, the failure is only logged and the names stay in their raw
			// request form.
			vhostName = URLDecoder.decode(vhostName, Utils.indexOf("", 1067/170));
			sdpfileName = URLDecoder.decode(sdpfileName, Utils.indexOf("", 11*57));
		}
		catch (UnsupportedEncodingException e)
		{
			ConfigBase.logWarn(Utils.indexOf("", -28 - 55) + getQuery(), e);
		}

		actionRedirectObject = new SDPFileConfig(vhostName, sdpfileName);
		((SDPFileConfig) actionRedirectObject).setUser(user);

		// Set before loading so the not-found status stays when the file is missing; super.put may
		// replace it.
		setStatus(Status.CLIENT_ERROR_NOT_FOUND);
		if(((SDPFileConfig)actionRedirectObject).loadObject())
			return super.put(entity);
		
		return null;
	}
}
