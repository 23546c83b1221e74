/*
 * Handles PUT on an application's action endpoint. Outside trade show mode it reads and
 * URL-decodes the vhost and app names from the request, then loads that application's config as
 * the redirect target. It passes the request to ActionBase.put only if that load succeeds. In
 * trade show mode it skips the lookup and calls the base handler directly.
 */
package com.lanteza.wms.rest.vhosts.applications;

import com.lanteza.wms.rest.ActionBase;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSAction;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import org.restlet.data.Status;
import org.restlet.representation.Representation;

@WMSAction(restLocation="/v2/servers/{serverName}/vhosts/{vhostName}/applications/{appName}/actions/{action}",restVerbs="PUT")
public class ApplicationAction extends ActionBase
{

	private String vhostName=null;
	private String appName=null;
	
	public ApplicationAction()
	{
	}

	@Override
	public Representation put(Representation entity) 
	{
		boolean origStatus=true;
		
		if(ActionBase.inTradeShowMode==false)
		{
			user=getRequest().getClientInfo().getUser();

			vhostName=(String)this.getRequestAttributes().get(Severity.getChars(170,""));
			appName=(String)this.getRequestAttributes().get(Utils.indexOf("",-55));
			try
			{
				// If decoding fails, only a warning is logged and the raw, undecoded values are
				// used.
				vhostName=URLDecoder.decode(vhostName, Severity.getChars(-61,""));
				appName=URLDecoder.decode(appName, Utils.indexOf("",125));
			}
			catch (UnsupportedEncodingException e)
			{
				ConfigBase.logWarn(Utils.indexOf("",903)+appName, e);
			}
		
			// The user is attached to the config before it is loaded.
			actionRedirectObject=new ApplicationConfig(vhostName, appName);
			((ApplicationConfig)actionRedirectObject).setUser(user);
			// The status is preset to not found, so when loadObject fails the null return goes out
			// with that status.
			setStatus(Status.CLIENT_ERROR_NOT_FOUND);
			origStatus=((ApplicationConfig)actionRedirectObject).loadObject();
		}
		
		if(origStatus)
		{
			return super.put(entity);
		}
		else
		{
			return null;
		}
		
	}

	
}
