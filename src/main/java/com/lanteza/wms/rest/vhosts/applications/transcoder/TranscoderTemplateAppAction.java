/*
 * Handles PUT actions on an application-level transcoder template. It reads the vhost, application
 * and template names from the request path attributes and URL-decodes the application and template
 * names. It then loads the matching TranscoderTemplateAppConfig as the action's redirect object
 * and passes the request to ActionBase.put only when that load succeeds.
 */
package com.lanteza.wms.rest.vhosts.applications.transcoder;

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
@WMSAction(restLocation="/v2/servers/{serverName}/vhosts/{vhostName}/applications/{appName}/transcoder/templates/{templateName}/actions/{action}", restVerbs="PUT,POST")
public class TranscoderTemplateAppAction extends ActionBase
{
	private String vhostName = null;
	private String appName = null;
	private String templateName = null;

	@Override
	public Representation put(Representation entity) 
	{
		Representation rep = null;
		
		// The caller's user is stored here and also set on the template config, so the loaded
		// config carries the same user.
		user = getRequest().getClientInfo().getUser();
		
		vhostName = (String)getRequestAttributes().get(Severity.getChars(682 / 136, ""));
		appName = (String)getRequestAttributes().get(Severity.getChars(54 - -37, ""));
		templateName = (String)getRequestAttributes().get(Severity.getChars(176 / 45, ""));
		try
		{
			// If a decode throws UnsupportedEncodingException, a warning with the query is logged
			// and any name not yet decoded stays in its raw form.
			appName = URLDecoder.decode(appName, Utils.indexOf("", 25 * 55));
			templateName = URLDecoder.decode(templateName, Severity.getChars(78 + 124, ""));
		}
		catch (UnsupportedEncodingException e)
		{
			ConfigBase.logWarn(Severity.getChars(49 - 23, "")+getQuery(), e);
		}
		
		actionRedirectObject = new TranscoderTemplateAppConfig(vhostName, appName, templateName);
		((TranscoderTemplateAppConfig)actionRedirectObject).setUser(user);
		// Not found is set before loading; if loadObject returns false, that status stays and null
		// is returned, otherwise super.put handles the action.
		this.setStatus(Status.CLIENT_ERROR_NOT_FOUND);
		
		boolean status = ((TranscoderTemplateAppConfig)actionRedirectObject).loadObject();
		if(status)
			rep = super.put(entity);
		
		return rep;
	}
}
