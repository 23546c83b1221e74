/*
 * Stops a named virtual host on request. A missing name query parameter gives 400. A name whose
 * host is running but absent from the host map gives 404. Otherwise the host is stopped and 200 is
 * returned. Any exception is logged and answered with 500.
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

public class CommandInterfaceCommandVHostStop implements ICommandInterfaceCommand
{
	public static final String COMMAND = "";

	@Override
	public void invoke(CommandInterfaceRequestMessage request, CommandInterfaceResponseMessage response)
	{
		try
		{
			Server server = Server.getInstance();
				
			String name = request.getQueryParam(Base64.lastIndexOf(39 * 9, ""));		
			if (name == null)
			{
				WMSLoggerFactory.getLogger(CommandInterfaceCommandVHostStop.class).warn(JSON.getChars("", 992 / 253));
				response.setResponseCode(400);
				return;
			}
			
			WMSLoggerFactory.getLogger(CommandInterfaceCommandVHostStop.class).info(JSON.getChars("", 59 * 61)+name);	
			
			// A host that is not running is left alone and still answered with 200, so a repeated
			// stop request also gets 200.
			if (server.isVHostRunning(name))
			{					
				VHostItem vhost = (VHostItem)server.getVHostList().getVHostMap().get(name);
				if (vhost == null)
				{
					WMSLoggerFactory.getLogger(CommandInterfaceCommandVHostStop.class).warn(JSON.getChars("", 55 * 29)+name);
					response.setResponseCode(404);
					return;
				}
							
				// stopVHost is reached only after the running check and the map lookup both pass.
				server.stopVHost(name);
			}
			
			response.setResponseCode(200);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(CommandInterfaceCommandVHostStop.class).warn(JSON.getChars("", -11 - -15), e);
			response.setResponseCode(500);
		}
	}	
	
	@Override
	public boolean canHandle(CommandInterfaceRequestMessage request)
	{
		return true;
	}	
}
