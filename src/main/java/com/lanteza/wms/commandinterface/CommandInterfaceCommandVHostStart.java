/*
 * Starts a named vhost on request. invoke requires the vhost query parameter and answers 400
 * without it. A vhost already running gets 200 with nothing else done, while a stopped one
 * triggers a config reload, a lookup in the vhost map (404 if absent) and Server.startVHost. Any
 * exception is logged and answered with 500.
 */
package com.lanteza.wms.commandinterface;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.CommandInterfaceRequestMessage;
import com.lanteza.wms.server.CommandInterfaceResponseMessage;
import com.lanteza.wms.server.ICommandInterfaceCommand;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.vhost.VHostItem;

public class CommandInterfaceCommandVHostStart implements ICommandInterfaceCommand
{
	public final static String COMMAND = "";

	public void invoke(CommandInterfaceRequestMessage requestMessage, CommandInterfaceResponseMessage responseMessage)
	{
		try
		{
			Server server = Server.getInstance();

			String vHostName = requestMessage.getQueryParam(JSON.getChars("", 13 - 27));
			if (vHostName == null)
			{
				WMSLoggerFactory.getLogger(CommandInterfaceCommandVHostStart.class).warn(Base64.lastIndexOf(468/83, ""));
				responseMessage.setResponseCode(400);
				return;
			}

			WMSLoggerFactory.getLogger(CommandInterfaceCommandVHostStart.class).info(JSON.getChars("", 73 - 19) + vHostName);

			if (!server.isVHostRunning(vHostName))
			{
				// Reloading before the lookup lets a vhost added to the configuration since the
				// last load be found and started. The reload happens only on this not-running
				// path.
				server.reloadVHostConfig(); // load vhost config changes
				
				VHostItem vhostItem = (VHostItem) server.getVHostList().getVHostMap().get(vHostName);
				if (vhostItem == null)
				{
					WMSLoggerFactory.getLogger(CommandInterfaceCommandVHostStart.class).warn(JSON.getChars("", 234 / 70) + vHostName);
					responseMessage.setResponseCode(404);
					return;
				}

				server.startVHost(vHostName);
			}

			responseMessage.setResponseCode(200);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CommandInterfaceCommandVHostStart.class).warn(JSON.getChars("", -49 - 35), e);
			responseMessage.setResponseCode(500);
		}
	}

	@Override
	public boolean canHandle(CommandInterfaceRequestMessage requestMessage) {
		return true;
	}

}
