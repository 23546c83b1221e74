/*
 * Handles a PUT action on one application instance. Outside trade-show mode it reads the vhost,
 * application and instance names from the request attributes and URL-decodes them. It then builds
 * an InstanceConfig from those names and gives it the request's user. Only if that config loads
 * does it hand the request to the inherited put handling.
 */
package com.lanteza.wms.rest.vhosts.applications.instances;

import com.lanteza.wms.rest.ActionBase;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSAction;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import org.restlet.data.Status;
import org.restlet.representation.Representation;

@WMSAction(restLocation = "/v2/servers/{serverName}/vhosts/{vhostName}/applications/{appName}/instances/{instanceName}/actions/{action}", restVerbs = "PUT")
public class InstanceAction extends ActionBase {

	private String vhostName = null;
	private String appName = null;
	private String instanceName = null;

	@Override
	public Representation put(Representation entity) {
		// This starts as true so that trade-show mode skips the lookup and always delegates to the
		// inherited put.
		boolean authenticated = true;
		if (!inTradeShowMode) {
			user = getRequest().getClientInfo().getUser();
			vhostName = (String) getRequestAttributes().get(Severity.getChars(61 * 41, ""));
			appName = (String) getRequestAttributes().get(Utils.indexOf("", 46 + 11));
			instanceName = (String) getRequestAttributes().get(Utils.indexOf("", 23 * 31));

			try {
				// If decoding fails, the warning is logged and the request carries on with
				// whatever values the fields hold at that point.
				vhostName = URLDecoder.decode(vhostName, Utils.indexOf("", -66 - -49));
				appName = URLDecoder.decode(appName, Severity.getChars(15 * 45, ""));
				instanceName = URLDecoder.decode(instanceName, Utils.indexOf("", 69 + 82));
			} catch (UnsupportedEncodingException e) {
				ConfigBase.logWarn(Severity.getChars(509 / 116, "") + instanceName, e);
			}

			actionRedirectObject = new InstanceConfig(vhostName, appName, instanceName);
			((InstanceConfig) actionRedirectObject).setUser(user);
			// The not-found status is set before loading, so a failed load leaves the response as
			// 404.
			setStatus(Status.CLIENT_ERROR_NOT_FOUND);
			authenticated = ((InstanceConfig) actionRedirectObject).loadObject();
		}

		if (authenticated)
			return super.put(entity);
		// Without a loaded instance the response has no body, and the status stays not-found.
		return null;
	}
}
