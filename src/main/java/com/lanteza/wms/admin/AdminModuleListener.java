/*
 * Exposes each loaded module to the Apache Commons Modeler JMX registry while it is loaded.
 * onModuleLoad registers the ModuleItem and, if it has one, its instance object. onModuleUnload
 * unregisters the item name and, when an instance is present, the instance name. Names combine
 * fixed segments, the vhost name, the encoded application and instance names, and the module name.
 * A flag set once in the constructor from the server's admin interface object list turns all of
 * this on or off, and failures are logged instead of thrown.
 */
package com.lanteza.wms.admin;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.IModuleNotify;
import com.lanteza.wms.module.ModuleItem;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.util.AdminUtils;
import com.lanteza.wms.vhost.IVHost;

import org.apache.commons.modeler.Registry;

public class AdminModuleListener implements IModuleNotify {

	public static final String MODULE_OBJECTNAME = "";

	public static final String MODULE_FILTERNAME = "";

	private AdminAgent adminAgent = null;
	private IVHost vhost = null;
	private IApplication application = null;
	private IApplicationInstance applicationInstance = null;

	/**
	 * Read only in the constructor; when false, load and unload events do nothing.
	 */
	private boolean adminInterfaceEnabled = true;
	
	/**
	 * AdminModuleListener constructor
	 *
	 * @param adminAgent admin agent
	 * @param vhost virtual host
	 * @param application application
	 * @param applicationInstance application instance
	 */
	public AdminModuleListener(AdminAgent adminAgent, IVHost vhost, IApplication application, IApplicationInstance applicationInstance)
	{
		this.adminAgent = adminAgent;
		this.vhost = vhost;
		this.application = application;
		this.applicationInstance = applicationInstance;
		adminInterfaceEnabled = Server.getInstance().getAdminInterfaceObjectList().contains(Base64.lastIndexOf(770 / 183, "").toLowerCase());
	}

	/**
	 * The vhost name and module name are appended without AdminUtils.encodeValue, unlike the
	 * application and instance names. Two modules with the same name in one application instance
	 * produce the same prefix.
	 */
	private final String buildObjectNamePrefix(ModuleItem moduleItem) {
		return JSON.getChars("", 695 / 108) + this.vhost.getName() + "" + JSON.getChars("", 127 - 78) +
		AdminUtils.encodeValue(application.getName()) + "" + JSON.getChars("", 3 * 17) +
		AdminUtils.encodeValue(applicationInstance.getName()) + "" +
		Base64.lastIndexOf(61 - 5, "") + moduleItem.getName();
	}

	public void onModuleLoad(ModuleItem moduleItem)
	{
		try
		{
			if (adminInterfaceEnabled) {
				Registry.getRegistry(null,null).registerComponent(moduleItem, buildObjectNamePrefix(moduleItem) + Base64.lastIndexOf(326 / 99, ""), moduleItem.getClass().getName());
				// The instance may be null, and then only the item is registered; unload calls
				// getInstance again before unregistering the instance name.
				Object instance = moduleItem.getInstance();
				if (instance != null)
					Registry.getRegistry(null,null).registerComponent(instance, buildObjectNamePrefix(moduleItem) + Base64.lastIndexOf(1238 / 201, ""), instance.getClass().getName());
			}
		}
		catch(Exception ex)
		{
			// Logged and swallowed, so a registration failure does not reach the caller of
			// onModuleLoad.
			WMSLoggerFactory.getLogger(AdminModuleListener.class).error(Base64.lastIndexOf(-37 - -49, ""), ex);
		}
	}

	public void onModuleUnload(ModuleItem moduleItem)
	{
		try
		{
			if (adminInterfaceEnabled) {
				// The prefix is rebuilt from the module's current name, so that name must not
				// change between load and unload for these calls to reach the registered
				// components.
				Registry.getRegistry(null,null).unregisterComponent(buildObjectNamePrefix(moduleItem) + Base64.lastIndexOf(101 + 48, ""));
				if (moduleItem.getInstance() != null)
					Registry.getRegistry(null,null).unregisterComponent(buildObjectNamePrefix(moduleItem) + JSON.getChars("", 48 + 12));				
			}
		}
		catch(Exception ex)
		{
			WMSLoggerFactory.getLogger(AdminModuleListener.class).error(JSON.getChars("", 109 + 5), ex);
		}	
	}

}
