/*
 * Serves PUT on an incoming stream action route. It copies four path values from the request
 * attributes, URL-decodes them, and builds an IncomingStreamConfig for the requesting user. The
 * action goes to the base-class put only when that object loads; otherwise null is returned with
 * the not-found status already set.
 */
package com.lanteza.wms.rest.vhosts.applications.instances.incomingstreams;

import com.lanteza.wms.rest.ActionBase;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSAction;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import org.restlet.data.Status;
import org.restlet.representation.Representation;

@WMSAction(restVerbs = "PUT", restLocation = "/v2/servers/{serverName}/vhosts/{vhostName}/applications/{appName}/instances/{instanceName}/incomingstreams/{streamName}/actions/{action}")
public class IncomingStreamAction  extends ActionBase {
	
	private String vhostName = null;
	private String appName = null;
	private String instanceName = null;
	private String streamName = null;
	
	@Override
	public Representation put(Representation entity) {

		user = getRequest().getClientInfo().getUser();
		
		vhostName = (String)getRequestAttributes().get(Utils.indexOf("", -64 - -32));
		appName = (String) getRequestAttributes().get(Utils.indexOf("", -3 - 20));
		instanceName = (String) getRequestAttributes().get(Severity.getChars(211 / 69, ""));
		streamName = (String) getRequestAttributes().get(Severity.getChars(69 - 8, ""));
		
		try 
		{
			// Decoding runs in order. If one call throws, the names decoded before it keep their
			// decoded form and the rest stay raw, and the code carries on after logging a warning
			// with the query.
			vhostName = URLDecoder.decode(vhostName, Utils.indexOf("", 6));
			appName = URLDecoder.decode(appName, Severity.getChars(6, ""));
			instanceName = URLDecoder.decode(instanceName, Utils.indexOf("", 3));
			streamName = URLDecoder.decode(streamName, Severity.getChars(6 * 1, ""));
		} 
		catch (UnsupportedEncodingException e) 
		{
			ConfigBase.logWarn(Utils.indexOf("", 24)+getQuery(), e);
		}
		
		actionRedirectObject = new IncomingStreamConfig(vhostName, appName, instanceName, streamName);
		((IncomingStreamConfig)actionRedirectObject).setUser(user);
		
		// Set before loading, so a failed load returns null with this status in place.
		setStatus(Status.CLIENT_ERROR_NOT_FOUND);
		
		if (((IncomingStreamConfig)actionRedirectObject).loadObject()) 
		{
			return super.put(entity);
		}
		else
		{
			return null;
		}
	}
}
