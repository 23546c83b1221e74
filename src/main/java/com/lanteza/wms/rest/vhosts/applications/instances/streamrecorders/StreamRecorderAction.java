/*
 * Handles a PUT that carries out a named action on one stream recorder. put reads the vhost,
 * application, instance and recorder names from the request path and URL-decodes them. It then
 * loads the matching StreamRecorderConfig, and only if that load succeeds does it hand the request
 * to ActionBase.put.
 */
package com.lanteza.wms.rest.vhosts.applications.instances.streamrecorders;

import com.lanteza.wms.rest.ActionBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSAction;
import com.lanteza.wms.rest.WMSPathVariable;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import org.restlet.data.Status;
import org.restlet.representation.Representation;

@WMSAction(
		restLocation = "/v2/servers/{serverName}/vhosts/{vhostName}/applications/{appName}/instances/{instanceName}/streamrecorders/{recorderName}/actions/{action}", 
		restVerbs = "PUT"
		)
public class StreamRecorderAction extends ActionBase
{
	@WMSPathVariable(description="The vhost name") 
	String vhostName = null;
	@WMSPathVariable(description="The application name") 
	String appName = null;
	@WMSPathVariable(description="The application instance name") 
	String instanceName = null;
	@WMSPathVariable(description="The recorder name (same as the stream name)") 
	String recorderName = null;

	
	@Override
	public Representation put(Representation request)
	{
		Representation rc = null;
		// The user is read first so it can be copied onto the recorder config built below.
		user = getRequest().getClientInfo().getUser();
		vhostName = (String)getRequestAttributes().get(Utils.indexOf("", 13 + 71));
		appName = (String)getRequestAttributes().get(Utils.indexOf("", 625 / 154));
		instanceName = (String)getRequestAttributes().get(Utils.indexOf("", 394 / 71));
		recorderName = (String)getRequestAttributes().get(Utils.indexOf("", -54 - 27));
		
		try
		{
			// Decoding turns escaped characters in the path segments back into the real names. If
			// the encoding is rejected, the stack trace is printed and execution goes on: fields
			// decoded before the failure stay decoded, and the rest keep their raw values.
			vhostName = URLDecoder.decode(vhostName, Severity.getChars(52 - 29, ""));
			appName = URLDecoder.decode(appName, Utils.indexOf("", 15 * 27));
			instanceName = URLDecoder.decode(instanceName, Utils.indexOf("", 988 / 171));
			recorderName = URLDecoder.decode(recorderName, Severity.getChars(345 / 52, ""));
		}
		catch (UnsupportedEncodingException ex)
		{
			ex.printStackTrace();
		}
		
		// the action itself is carried out by the base class on the loaded recorder config
		actionRedirectObject = new StreamRecorderConfig(vhostName, appName, instanceName, recorderName);
		((StreamRecorderConfig)actionRedirectObject) .setUser(user);

		// Set in advance so that a recorder that cannot be loaded gives a not-found response with
		// a null body; on success the status is left to super.put.
		setStatus(Status.CLIENT_ERROR_NOT_FOUND);

		if (((StreamRecorderConfig)actionRedirectObject).loadObject())
		{
			rc = super.put(request);
		}
		return rc;
	}

}
