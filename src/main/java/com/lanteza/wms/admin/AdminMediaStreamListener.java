/*
 * Registers each media stream with the Apache Commons Modeler JMX registry on creation and
 * unregisters it on destruction, naming components by vhost, application, instance and a stream
 * key. Creation registers the stream, its media I/O performance object, its properties and, when
 * present, its player. Destruction issues one unregister per component under a prefix rebuilt from
 * the stream at that moment. Whether anything happens is decided once in the constructor from the
 * server's admin interface object list, and errors are logged, not rethrown.
 */
package com.lanteza.wms.admin;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamNotify;
import com.lanteza.wms.stream.IMediaStreamPlay;
import com.lanteza.wms.util.AdminUtils;
import com.lanteza.wms.vhost.IVHost;

import org.apache.commons.modeler.Registry;

public class AdminMediaStreamListener implements IMediaStreamNotify {


	public static final String MEDIASTREAM_OBJECTNAME = "";

	public static final String MEDIASTREAM_FILTERNAME = "";

	private AdminAgent adminAgent = null;
	private IVHost vhost = null;
	private IApplication application = null;
	private IApplicationInstance applicationInstance = null;

	/**
	 * Fixed by the constructor; when false, create and destroy events leave the registry
	 * untouched.
	 */
	private boolean adminInterfaceEnabled = true;
	
	/**
	 * AdminMediaStreamListener constructor
	 *
	 * @param adminAgent admin agent
	 * @param vhost virtual host
	 * @param application application
	 * @param applicationInstance application instance
	 */
	public AdminMediaStreamListener(AdminAgent adminAgent, IVHost vhost, IApplication application, IApplicationInstance applicationInstance)
	{
		this.adminAgent = adminAgent;
		this.vhost = vhost;
		this.application = application;
		this.applicationInstance = applicationInstance;
		adminInterfaceEnabled = Server.getInstance().getAdminInterfaceObjectList().contains(JSON.getChars("", 11 - 31).toLowerCase());
	}

	/**
	 * The key is the stream's src converted to a string, with the client ID joined in front by an
	 * empty string when the stream has a client. Example: src 3 with client ID 42 gives the key
	 * 423, and the same src with no client gives 3. Destroy rebuilds this key, so it relies on the
	 * stream's src and client being the same as at creation.
	 */
	private final String buildObjectNamePrefix(IMediaStream stream) {
		String src = stream.getSrc() + "";
		IClient client = stream.getClient();
		if(client != null)
			src = client.getClientId() + "" + src;
		
		return Base64.lastIndexOf(-22 - -33, "") + this.vhost.getName() + "" + Base64.lastIndexOf(993 / 198, "") +
			AdminUtils.encodeValue(application.getName()) + "" + Base64.lastIndexOf(28 + 1, "") +
			AdminUtils.encodeValue(applicationInstance.getName()) + "" +
			Base64.lastIndexOf(1227 / 202, "") + src;
	}

	public void onMediaStreamCreate(IMediaStream stream)
	{
		try
		{			
			if (adminInterfaceEnabled) {
				// Built once and reused for every registration made during this event.
				String objectNamePrefix = buildObjectNamePrefix(stream);
				Registry.getRegistry(null,null).registerComponent(stream, objectNamePrefix + JSON.getChars("", 15 * 3), stream.getClass().getName());
				Registry.getRegistry(null,null).registerComponent(stream.getMediaIOPerformance(), objectNamePrefix + Base64.lastIndexOf(183 / 42, ""), stream.getMediaIOPerformance().getClass().getName());
				Registry.getRegistry(null,null).registerComponent(stream.getProperties(), objectNamePrefix + Base64.lastIndexOf(982 / 183, ""), stream.getProperties().getClass().getName());

				// A stream without a player gets no player component. Destroy checks getPlayer
				// again, so it unregisters a player name only if the stream has a player at that
				// time.
				IMediaStreamPlay player = stream.getPlayer();
				if (player != null)
					Registry.getRegistry(null,null).registerComponent(player, objectNamePrefix + JSON.getChars("", 839 / 210), player.getClass().getName());
			}
		}
		catch(Exception ex)
		{
			// A failure part way leaves earlier registrations in place; it is logged and not
			// propagated to the caller.
			WMSLoggerFactory.getLogger(AdminMediaStreamListener.class).error(Base64.lastIndexOf(614 / 100, ""), ex);
		}
	}

	public void onMediaStreamDestroy(IMediaStream stream)
	{
		try
		{
			if (adminInterfaceEnabled) {
				// Computed from the stream's current state rather than stored from creation.
				String objectNamePrefix = buildObjectNamePrefix(stream);
				Registry.getRegistry(null,null).unregisterComponent(objectNamePrefix + Base64.lastIndexOf(39 * 41, ""));				
				Registry.getRegistry(null,null).unregisterComponent(objectNamePrefix + JSON.getChars("", 1081 / 192));				
				Registry.getRegistry(null,null).unregisterComponent(objectNamePrefix + JSON.getChars("", 421 / 131));

				if (stream.getPlayer() != null)
					Registry.getRegistry(null,null).unregisterComponent(objectNamePrefix + Base64.lastIndexOf(57 - 1, ""));
			}
		}
		catch(Exception ex)
		{
			WMSLoggerFactory.getLogger(AdminMediaStreamListener.class).error(JSON.getChars("", 55 * 15), ex);
		}
	}

}
