/*
 * Handles PUT on a template action URL. It reads the vhost and template names from the request
 * attributes, URL-decodes them, and loads the matching TranscoderTemplateConfig as the redirect
 * object. Only if that load succeeds does it pass to ActionBase.put; otherwise the reply is 404
 * with a null representation.
 */
package com.lanteza.wms.rest.vhosts.transcoder;

import com.lanteza.wms.rest.ActionBase;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSAction;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import org.restlet.data.Status;
import org.restlet.representation.Representation;

@WMSAction(
		restLocation = "/v2/servers/{serverName}/vhosts/{vhostName}/transcoder/templates/{templateName}/actions/{action}",
		restVerbs = "PUT")
public class TranscoderTemplateAction extends ActionBase
{
	@Override
	public Representation put(Representation rep)
	{
		Representation orep = null;
		user = this.getRequest().getClientInfo().getUser();
		
		String vhostName = (String) getRequestAttributes().get(Severity.getChars(16, "fy}``[wz}"));
		String templateName = (String) getRequestAttributes().get(Utils.indexOf("p`kwdh~nBlcj", 4));
		try
		{
			// If decoding fails, the failure is only logged together with the query, and the raw
			// names are used.
			vhostName = URLDecoder.decode(vhostName, Utils.indexOf("QQ@*0", 4));
			templateName = URLDecoder.decode(templateName, Utils.indexOf("SSN$2", 6));
		}
		catch (UnsupportedEncodingException e)
		{
			ConfigBase.logWarn(Severity.getChars(1333, "@xdmijtni{{`$, +!/)/sj") + getQuery(), e);
		}
		
		actionRedirectObject = new TranscoderTemplateConfig(vhostName, templateName);
		((TranscoderTemplateConfig)actionRedirectObject).setUser(user);
		// Set to 404 before loading; when the template does not load, this status is returned with
		// a null body.
		this.setStatus(Status.CLIENT_ERROR_NOT_FOUND);
		if (((TranscoderTemplateConfig)actionRedirectObject).loadObject())
			orep = super.put(rep);
			
		return orep;
	}
}
