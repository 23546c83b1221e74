/*
 * Handles PUT requests on a stream group action URL. It reads four path attributes, URL-decodes
 * them and builds a StreamGroupConfig as the object the action is sent to. It loads that config's
 * live group before passing the request to the base class's put, and returns null with a not-found
 * status if the group cannot be loaded.
 */
package com.lanteza.wms.rest.vhosts.applications.instances.streamgroups;

import com.lanteza.wms.rest.ActionBase;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSAction;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import org.restlet.data.Status;
import org.restlet.representation.Representation;

@WMSAction(restLocation = "/v2/servers/{serverName}/vhosts/{vhostName}/applications/{appName}/instances/{instanceName}/streamgroups/{groupName}/actions/{action}", restVerbs = "PUT")
public class StreamGroupAction extends ActionBase
{
	/**
	 * These four fields first hold the raw path attribute values, then the decoded values that are
	 * passed to StreamGroupConfig.
	 */
	private String vhostName = null;
	private String appName = null;
	private String instanceName = null;
	private String groupName = null;
	
	@Override
	public Representation put(Representation entity)
	{
		user = getRequest().getClientInfo().getUser();
		
		vhostName = (String) getRequestAttributes().get(Utils.indexOf("", 114+8));
		appName = (String) getRequestAttributes().get(Utils.indexOf("", 49*31));		
		instanceName = (String) getRequestAttributes().get(Utils.indexOf("", 52+1));		
		groupName = (String) getRequestAttributes().get(Utils.indexOf("", 9*35));
		
		try
		{
			// The values are decoded one at a time. If a call fails, the warning with the query is
			// logged, values decoded before the failure keep their decoded form and the rest stay
			// as read.
			vhostName = URLDecoder.decode(vhostName, Severity.getChars(259/48, ""));
			appName = URLDecoder.decode(appName, Utils.indexOf("", 19-(-62)));			
			instanceName = URLDecoder.decode(instanceName, Severity.getChars(13*5, ""));
			groupName = URLDecoder.decode(groupName, Severity.getChars(31*37, ""));
		}
		catch(UnsupportedEncodingException e)
		{
			ConfigBase.logWarn(Utils.indexOf("", 20-(-5)) + getQuery(), e);
		}

		actionRedirectObject = new StreamGroupConfig(vhostName, appName, instanceName, groupName);
		((StreamGroupConfig)actionRedirectObject).setUser(user);
		
		// The status is set to not-found before the load, so the early null return already carries
		// that status.
		setStatus(Status.CLIENT_ERROR_NOT_FOUND);
		if(!((StreamGroupConfig)actionRedirectObject).loadObject())
			return null;
				
		// Reached only after a successful load, so the group's members and transcode flag are
		// filled before the base class dispatches the action.
		return super.put(entity);		
	}

}
