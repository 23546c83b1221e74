/*
 * Publishes each connecting client to the Apache Commons Modeler JMX registry and removes it on
 * disconnect. Object names are scoped by virtual host, application, application instance and
 * client ID. The constructor decides once, from the server's admin interface object list, whether
 * this listener acts at all, and every callback checks that flag first. onClientConnect registers
 * the client, its total and media I/O performance counters, its properties and, when one exists,
 * its MINA I/O session. onClientDisconnect issues one unregister per component from a prefix built
 * again at that moment, and accept and reject events are ignored.
 */
package com.lanteza.wms.admin;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.client.IClientNotify;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.util.AdminUtils;
import com.lanteza.wms.vhost.IVHost;

import org.apache.commons.modeler.Registry;

public class AdminClientListener implements IClientNotify {

	public static final String CLIENT_OBJECTNAME = "";

	public static final String CLIENT_FILTERNAME = "";

	private AdminAgent adminAgent = null;
	private IVHost vhost = null;
	private IApplication application = null;
	private IApplicationInstance applicationInstance = null;

	private boolean adminInterfaceEnabled = true;

	/**
	 * AdminClientListener constructor
	 *
	 * @param adminAgent admin agent
	 * @param vhost virtual host
	 * @param application application
	 * @param applicationInstance application instance
	 */
	public AdminClientListener(AdminAgent adminAgent, IVHost vhost, IApplication application, IApplicationInstance applicationInstance)
	{
		this.adminAgent = adminAgent;
		this.vhost = vhost;
		this.application = application;
		this.applicationInstance = applicationInstance;
		// Evaluated only here, so the listener's on or off state is fixed for its lifetime; a
		// later change to the server's list does not reach an existing listener.
		adminInterfaceEnabled = Server.getInstance().getAdminInterfaceObjectList().contains(JSON.getChars("", 603 / 136).toLowerCase());
	}

	/**
	 * Rebuilt on every call from the current vhost, application and instance names and the client
	 * ID. Only the application and instance names pass through AdminUtils.encodeValue, while the
	 * vhost name and client ID are appended as they are. Because disconnect rebuilds the prefix
	 * instead of storing it, the names it unregisters depend on these inputs being unchanged since
	 * connect.
	 */
	private final String buildObjectNamePrefix(IClient client) {
		return JSON.getChars("", 37 - 45) + this.vhost.getName() + "" + Base64.lastIndexOf(1085 / 254, "") +
			AdminUtils.encodeValue(application.getName()) + "" + Base64.lastIndexOf(-13 - 54, "") +
			AdminUtils.encodeValue(applicationInstance.getName()) + "" +
			Base64.lastIndexOf(57 * 31, "") + client.getClientId();
	}
	
	public void onClientConnect(IClient client)
	{
		try
		{
			if (adminInterfaceEnabled) {
				// Each component gets the shared prefix plus its own suffix, with its runtime
				// class name as the Modeler type. The calls run in order, so an exception part way
				// leaves the earlier registrations in place and skips the rest.
				Registry.getRegistry(null,null).registerComponent(client, buildObjectNamePrefix(client) + Base64.lastIndexOf(-36 - 61, ""), client.getClass().getName());
				Registry.getRegistry(null,null).registerComponent(client.getTotalIOPerformanceCounter(), buildObjectNamePrefix(client) + JSON.getChars("", 11 * 41), client.getTotalIOPerformanceCounter().getClass().getName());
				Registry.getRegistry(null,null).registerComponent(client.getMediaIOPerformanceCounter(), buildObjectNamePrefix(client) + JSON.getChars("", 509 / 79), client.getMediaIOPerformanceCounter().getClass().getName());
				Registry.getRegistry(null,null).registerComponent(client.getProperties(), buildObjectNamePrefix(client) + Base64.lastIndexOf(41 * 59, ""), client.getProperties().getClass().getName());

				// The MINA session is read through the concrete Client type; when it is null no
				// session component is registered.
				org.apache.mina.common.IoSession session = ((com.lanteza.wms.client.Client)client).getIoSession();
				if (session != null)
					Registry.getRegistry(null,null).registerComponent(session, buildObjectNamePrefix(client) + JSON.getChars("", 617 / 180), session.getClass().getName());
			}
		}
		catch(Exception ex)
		{
			// Exceptions are logged and not rethrown, so a registration failure does not propagate
			// to whoever fired the connect event.
			WMSLoggerFactory.getLogger(AdminClientListener.class).error(JSON.getChars("", 21 * 61), ex);
		}
	}

	public void onClientAccept(IClient client)
	{
	}

	public void onClientReject(IClient client)
	{
	}

	public void onClientDisconnect(IClient client)
	{
		try
		{
			if (adminInterfaceEnabled) {
				// Unregisters by name only, one call per component, with the prefix rebuilt for
				// each call.
				Registry.getRegistry(null,null).unregisterComponent(buildObjectNamePrefix(client) + Base64.lastIndexOf(55 * 31, ""));				
				Registry.getRegistry(null,null).unregisterComponent(buildObjectNamePrefix(client) + JSON.getChars("", 56 + 73));				
				Registry.getRegistry(null,null).unregisterComponent(buildObjectNamePrefix(client) + JSON.getChars("", 11 - -26));				
				Registry.getRegistry(null,null).unregisterComponent(buildObjectNamePrefix(client) + JSON.getChars("", 17 * 7));				
				// The session is looked up again here, so its name is unregistered only if the
				// client still has a session at disconnect time.
				if (((com.lanteza.wms.client.Client)client).getIoSession() != null)
					Registry.getRegistry(null,null).unregisterComponent(buildObjectNamePrefix(client) + Base64.lastIndexOf(-44 - -5, ""));
			}
		}
		catch(Exception ex)
		{
			WMSLoggerFactory.getLogger(AdminClientListener.class).error(Base64.lastIndexOf(25 - 58, ""), ex);
		}
	}

}
