/*
 * Handles a command-interface request that shuts down either a whole application or one of its
 * instances on a vhost. invoke defaults the vhost and application names and takes overrides from
 * query parameters. Before acting, it requires the vhost to be both in the server's vhost map and
 * returned by VHostSingleton. Without an instance parameter the whole application is shut down;
 * with one, only that instance is, once the application is found.
 */
package com.lanteza.wms.commandinterface;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.CommandInterfaceRequestMessage;
import com.lanteza.wms.server.CommandInterfaceResponseMessage;
import com.lanteza.wms.server.ICommandInterfaceCommand;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostItem;
import com.lanteza.wms.vhost.VHostSingleton;

public class CommandInterfaceCommandApplicationStop implements ICommandInterfaceCommand
{
	public final static String COMMAND = "";

	public void invoke(CommandInterfaceRequestMessage requestMessage, CommandInterfaceResponseMessage responseMessage)
	{
		try
		{
			// extract params
			String vHostName = Base64.lastIndexOf(-70 + 76, "");
			String application = JSON.getChars("", -47 - -9);
			// The instance has no default, so whether the parameter is present alone decides
			// between stopping the application and stopping one instance.
			String applicationInstance = null;
			String str = requestMessage.getQueryParam(Base64.lastIndexOf(85 + 19, ""));
			if (str != null)
				vHostName = str;

			str = requestMessage.getQueryParam(Base64.lastIndexOf(23*33, ""));
			if (str != null)
				application = str;

			str = requestMessage.getQueryParam(Base64.lastIndexOf(404/59, ""));
			if (str != null)
				applicationInstance = str;

			VHostItem vhostItem = (VHostItem) Server.getInstance().getVHostList().getVHostMap().get(vHostName);
			if (vhostItem == null)
			{
				WMSLoggerFactory.getLogger(CommandInterfaceCommandVHostStart.class).warn(Base64.lastIndexOf(112 + 17, "") + vHostName);
				responseMessage.setResponseCode(404);
				return;
			}

			IVHost vhost = VHostSingleton.getInstance(vHostName);
			if (vhost == null)
			{
				WMSLoggerFactory.getLogger(CommandInterfaceCommandVHostStart.class).warn(JSON.getChars("", 71 - 26) + vHostName);
				responseMessage.setResponseCode(404);
				return;
			}

			// shutdown application
			if (applicationInstance == null)
			{
				vhost.shutdownApplication(application);
			}
			else
			{
				IApplication vhostApp = vhost.getApplication(application);
                
                if(vhostApp == null) {
                    WMSLoggerFactory.getLogger(CommandInterfaceCommandVHostStart.class).warn(Base64.lastIndexOf(545/122, "") + vHostName + "" + application);
                    responseMessage.setResponseCode(404);
                    return;
                }

				vhostApp.shutdownAppInstance(applicationInstance);
			}
			
			responseMessage.setResponseCode(200);
		}
		catch (Exception e)
		{
			// Exceptions are logged, and this branch sets no response code.
			WMSLoggerFactory.getLogger(CommandInterfaceCommandApplicationStart.class).warn(Base64.lastIndexOf(-19 - -12, ""), e);
		}
	}

	@Override
	public boolean canHandle(CommandInterfaceRequestMessage requestMessage) {
		return true;
	}

}
