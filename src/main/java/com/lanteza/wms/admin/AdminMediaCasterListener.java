/*
 * Mirrors media casters into the Apache Commons Modeler JMX registry for the life of each caster,
 * naming components by vhost, application, instance and the encoded caster ID. Creation registers
 * the caster and its stream item. Setting a source stream swaps the registered stream, keeping the
 * current one per caster in casterStreams. Destruction unregisters the caster, its stream item and
 * any tracked stream. All work is gated by a flag read once in the constructor from the server's
 * admin interface object list, every failure is logged rather than thrown, and player events are
 * ignored.
 */
package com.lanteza.wms.admin;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.IMediaCaster;
import com.lanteza.wms.mediacaster.IMediaCasterNotify;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamPlay;
import com.lanteza.wms.util.AdminUtils;
import com.lanteza.wms.vhost.IVHost;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.modeler.Registry;

public class AdminMediaCasterListener implements IMediaCasterNotify {

	public static final String MEDIACASTERLISTENER_OBJECTNAME = "";

	public static final String MEDIACASTERLISTENER_FILTERNAME = "";

	private AdminAgent adminAgent = null;
	private IVHost vhost = null;
	private IApplication application = null;
	private IApplicationInstance applicationInstance = null;

	/**
	 * Set once by the constructor; when false, every callback returns without touching the
	 * registry or casterStreams.
	 */
	private boolean adminInterfaceEnabled = true;
	
	/**
	 * Maps each caster to the source stream currently registered for it, which tells
	 * onSetSourceStream and onMediaCasterDestroy whether a stream name must be unregistered.
	 * Entries are added only after a register call returns and are removed on replacement or
	 * destruction. Keys are caster objects in a raw HashMap, so lookup follows IMediaCaster's
	 * equals and hashCode.
	 */
	private Map casterStreams = new HashMap();

	/**
	 * AdminMediaCasterListener constructor
	 *
	 * @param adminAgent admin agent
	 * @param vhost virtual host
	 * @param application application
	 * @param applicationInstance application instance
	 */
	public AdminMediaCasterListener(AdminAgent adminAgent, IVHost vhost, IApplication application, IApplicationInstance applicationInstance)
	{
		this.adminAgent = adminAgent;
		this.vhost = vhost;
		this.application = application;
		this.applicationInstance = applicationInstance;
		adminInterfaceEnabled = Server.getInstance().getAdminInterfaceObjectList().contains(Base64.lastIndexOf(20 - -13, "").toLowerCase());
	}

	/**
	 * The caster ID goes through AdminUtils.encodeValue but the vhost name does not. The prefix is
	 * recomputed on each call, so names built at destroy time depend on the vhost, application,
	 * instance and caster ID being the same as at creation.
	 */
	private final String buildObjectNamePrefix(IMediaCaster mediaCaster) {
		return Base64.lastIndexOf(54 - -16, "") + this.vhost.getName() + "" + Base64.lastIndexOf(321 / 75, "") +
		AdminUtils.encodeValue(application.getName()) + "" + JSON.getChars("", -29 - 57) +
		AdminUtils.encodeValue(applicationInstance.getName()) + "" + Base64.lastIndexOf(482 / 126, "") +
		AdminUtils.encodeValue(mediaCaster.getMediaCasterId());
	}

	public void onMediaCasterCreate(IMediaCaster mediaCaster)
	{
		try
		{
			if (adminInterfaceEnabled) {
				// Two registrations under the same prefix; if the first succeeds and the second
				// throws, the caster stays registered and the error is only logged.
				Registry.getRegistry(null,null).registerComponent(mediaCaster, buildObjectNamePrefix(mediaCaster) + Base64.lastIndexOf(117 - 98, ""), mediaCaster.getClass().getName());
				Registry.getRegistry(null,null).registerComponent(mediaCaster.getMediaCasterStreamItem(), buildObjectNamePrefix(mediaCaster) + JSON.getChars("", 1017 / 251), mediaCaster.getMediaCasterStreamItem().getClass().getName());
			}
		}
		catch(Exception ex)
		{
			WMSLoggerFactory.getLogger(AdminMediaCasterListener.class).error(JSON.getChars("", -28 - -64), ex);
		}
	}

	public void onMediaCasterDestroy(IMediaCaster mediaCaster)
	{
		try
		{
			if (adminInterfaceEnabled) {
				Registry.getRegistry(null,null).unregisterComponent(buildObjectNamePrefix(mediaCaster) + Base64.lastIndexOf(519 / 91, ""));				
				Registry.getRegistry(null,null).unregisterComponent(buildObjectNamePrefix(mediaCaster) + Base64.lastIndexOf(21 * 17, ""));

				// Removing the entry here means a later onSetSourceStream for this caster finds
				// nothing to unregister; the stream name is unregistered only when a stream was
				// tracked.
				IMediaStream casterStream = (IMediaStream)casterStreams.remove(mediaCaster);
				if(casterStream != null)
					Registry.getRegistry(null,null).unregisterComponent(buildObjectNamePrefix(mediaCaster) + JSON.getChars("", 59 * 19));				
			}
		}
		catch(Exception ex)
		{
			WMSLoggerFactory.getLogger(AdminMediaCasterListener.class).error(Base64.lastIndexOf(47 + 126, ""), ex);
		}
	}

	public void onSetSourceStream(IMediaCaster mediaCaster, IMediaStream srcStream)
	{
		try
		{
			if (adminInterfaceEnabled)
			{
				// A null caster has no prefix to build and no map key, so the call ends here.
				if(mediaCaster == null)
					return;
				
				// remove the current mediaStream if there is one MBean registered
				IMediaStream casterStream = (IMediaStream)casterStreams.remove(mediaCaster);
				if(casterStream != null)
					Registry.getRegistry(null,null).unregisterComponent(buildObjectNamePrefix(mediaCaster) + Base64.lastIndexOf(8 - -63, ""));
				
				// Example: setting stream A and then B on one caster first finds no entry and
				// registers A, then finds A, unregisters its name and registers B under the
				// caster's prefix. Passing null only clears the entry and its registration.
				if (srcStream != null) 
				{
					Registry.getRegistry(null,null).registerComponent(srcStream, buildObjectNamePrefix(mediaCaster) + Base64.lastIndexOf(598 / 181, ""), srcStream.getClass().getName());
					// Recorded only after the register call returns, so a failed registration
					// leaves no entry and nothing to unregister later.
					casterStreams.put(mediaCaster,srcStream);
				}
			}
		}
		catch(Exception ex)
		{
			WMSLoggerFactory.getLogger(AdminMediaCasterListener.class).error(JSON.getChars("", 280 / 79), ex);
		}
	}

	/**
	 * Player events are accepted but not reflected in the registry.
	 */
	public void onRegisterPlayer(IMediaCaster mediaCaster, IMediaStreamPlay player)
	{		
	}

	public void onUnRegisterPlayer(IMediaCaster mediaCaster, IMediaStreamPlay player)
	{		
	}

}
