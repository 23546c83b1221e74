/*
 * Handles an action request on one application's stream file. It reads the vhost, application and
 * stream file names from the request path and URL-decodes them. It then loads that stream file's
 * configuration and passes the request to the base action only when the load succeeds.
 */
package com.lanteza.wms.rest.vhosts.applications.streamfiles;

import com.lanteza.wms.rest.ActionBase;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSAction;
import com.lanteza.wms.rest.vhosts.streamfiles.StreamFileConfig;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.restlet.data.Status;
import org.restlet.representation.Representation;

@JsonAutoDetect(JsonMethod.NONE)
@WMSAction(restLocation="/v2/servers/{serverName}/vhosts/{vhostName}/applications/{appName}/streamfiles/{streamfileName}/actions/{action}", restVerbs="PUT,POST")
public class StreamFileAppAction extends ActionBase
{
	private String vhostName = null;
	private String appName = null;
	private String streamfileName = null;

	@Override
	public Representation put(Representation representation) 
	{
		this.user = this.getRequest().getClientInfo().getUser();
		vhostName = (String)this.getRequestAttributes().get(Severity.getChars(15 * 29, "")); 
		appName = (String)this.getRequestAttributes().get(Utils.indexOf("", 355 / 110)); 
		streamfileName = (String)this.getRequestAttributes().get(Utils.indexOf("", 12 - -9)); 
	
		try
		{
			// If the charset is unsupported, a warning with the query is logged, and any names not
			// yet decoded are used as they arrived.
			vhostName = URLDecoder.decode(vhostName, Utils.indexOf("", 13 + 60));
			appName = URLDecoder.decode(appName, Utils.indexOf("", 37 * 51));
			streamfileName = URLDecoder.decode(streamfileName, Utils.indexOf("", -18 - -43));
		}
		catch (UnsupportedEncodingException e)
		{
			ConfigBase.logWarn(Severity.getChars(99 + 7, "")+getQuery(), e);
		}
		
		this.actionRedirectObject = new StreamFileAppConfig(vhostName, appName,streamfileName);
		((StreamFileConfig)this.actionRedirectObject).setUser(user);
		// Not found is set in advance. When loadObject fails, null is returned with that status;
		// otherwise the base put runs with the loaded object.
		this.setStatus(Status.CLIENT_ERROR_NOT_FOUND);
		if(((StreamFileAppConfig)this.actionRedirectObject).loadObject())
			return super.put(representation);

		return null;
	}
}
