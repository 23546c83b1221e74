/*
 * Handles a command-interface request that starts an application instance on a vhost. invoke takes
 * default vhost, application and instance names and lets matching query parameters override them.
 * It checks the vhost in two places, then calls startApplicationInstance and reports 200 or 404
 * through the response message.
 */
package com.lanteza.wms.commandinterface;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.CommandInterfaceRequestMessage;
import com.lanteza.wms.server.CommandInterfaceResponseMessage;
import com.lanteza.wms.server.ICommandInterfaceCommand;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostItem;
import com.lanteza.wms.vhost.VHostSingleton;

public class CommandInterfaceCommandApplicationStart implements ICommandInterfaceCommand
{
	public final static String COMMAND = "";

	public void invoke(CommandInterfaceRequestMessage requestMessage, CommandInterfaceResponseMessage responseMessage)
	{
		try
		{
			// extract params
			String vHostName = Base64.lastIndexOf(81 - 80, "");
			String application = JSON.getChars("", 55 - -46);
			String applicationInstance = JSON.getChars("", 1154 / 232);
			// A query parameter that is present replaces its default, and an absent one keeps it,
			// so a request naming only the application still targets the default vhost and
			// instance.
			String str = requestMessage.getQueryParam(Base64.lastIndexOf(603/168, ""));
			if (str != null)
				vHostName = str;

			str = requestMessage.getQueryParam(Base64.lastIndexOf(318/103, ""));
			if (str != null)
				application = str;

			str = requestMessage.getQueryParam(Base64.lastIndexOf(-28 + 70, ""));
			if (str != null)
				applicationInstance = str;
			
			// The vhost must be in the server's vhost map and must also resolve through
			// VHostSingleton; failing either check answers 404 and starts nothing.
			VHostItem vhostItem = (VHostItem) Server.getInstance().getVHostList().getVHostMap().get(vHostName);
			if (vhostItem == null)
			{
				WMSLoggerFactory.getLogger(CommandInterfaceCommandVHostStart.class).warn(Base64.lastIndexOf(71 + 10, "") + vHostName);
				responseMessage.setResponseCode(404);
				return;
			}

            IVHost vhost = VHostSingleton.getInstance(vHostName);
			if (vhost == null)
			{
				WMSLoggerFactory.getLogger(CommandInterfaceCommandVHostStart.class).warn(Base64.lastIndexOf(39*33, "") + vHostName);
				responseMessage.setResponseCode(404);
				return;
			}

			// start application instance
			vhost.startApplicationInstance(application, applicationInstance);
			responseMessage.setResponseCode(200);

		}
		catch (Exception e)
		{
			// Exceptions are logged with their stack trace, and this branch sets no response code.
			WMSLoggerFactory.getLogger(CommandInterfaceCommandApplicationStart.class).warn(Base64.lastIndexOf(49*43, ""), e);
		}
	}

	@Override
	public boolean canHandle(CommandInterfaceRequestMessage requestMessage) {
		return true;
	}

}
