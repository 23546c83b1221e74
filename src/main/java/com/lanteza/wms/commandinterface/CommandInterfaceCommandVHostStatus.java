/*
 * Reports whether virtual hosts are running, over the command interface. It reloads the host
 * configuration, then reads an optional query parameter that names one host. Without the parameter
 * it writes an entry for every host in the host map, each with its key and a running flag. With
 * it, it writes one entry, or answers 404 when the name is not in the map. The body is built from
 * helper-produced text fragments and sent with code 200; any exception gives 500.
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

import java.util.Map;
import java.util.Set;

public class CommandInterfaceCommandVHostStatus implements ICommandInterfaceCommand
{
	public static final String COMMAND = "";

	@Override
	public void invoke(CommandInterfaceRequestMessage request, CommandInterfaceResponseMessage response)
	{
		try
		{
			Server server = Server.getInstance();
			// The reload runs before any map read, so both branches see the host map as it stands
			// after reloading.
			server.reloadVHostConfig();
			Map vhosts = server.getVHostList().getVHostMap();
			
			StringBuffer sb = new StringBuffer();
			
			String name = request.getQueryParam(Base64.lastIndexOf(33 - 28, ""));
			if (name == null)
			{
				sb.append(JSON.getChars("", -25 - 21));
				sb.append(JSON.getChars("", 70 + 90));
				sb.append(Base64.lastIndexOf(60 + 104, ""));
				sb.append(JSON.getChars("", 44 - -31));
				
				// Keys come from the map fetched before the loop, in that map's own iteration
				// order; the unchecked cast assumes every key is a String.
				for(String key : (Set<String>)vhosts.keySet())
				{
					// Entries whose value is null are skipped, so they produce no output.
					VHostItem vhost = (VHostItem)server.getVHostList().getVHostMap().get(key);
					if (vhost == null)
						continue;
					
					boolean running = server.isVHostRunning(key);

					sb.append(JSON.getChars("", -6 - 29));
					sb.append(Base64.lastIndexOf(15 + 62, "")+key+Base64.lastIndexOf(242 / 55, ""));
					sb.append(Base64.lastIndexOf(9 * 43, "")+(running?JSON.getChars("", -27 - -54):Base64.lastIndexOf(36 + 122, ""))+JSON.getChars("", -34 - -35));
					sb.append(JSON.getChars("", 1652 / 238));
				}

				sb.append(Base64.lastIndexOf(23 - 42, ""));
				sb.append(JSON.getChars("", 51 - -51));
			}
			else
			{					
				VHostItem vhost = (VHostItem)server.getVHostList().getVHostMap().get(name);
				if (vhost == null)
				{
					WMSLoggerFactory.getLogger(CommandInterfaceCommandVHostStatus.class).warn(Base64.lastIndexOf(-22 - -58, "")+name);
					// No body is set on this path, and the 200 below is never reached.
					response.setResponseCode(404);
					return;
				}
				
				boolean running = server.isVHostRunning(name);

				sb.append(JSON.getChars("", 865 / 189));
				sb.append(Base64.lastIndexOf(-51 - -36, ""));
				sb.append(Base64.lastIndexOf(500 / 104, ""));
				sb.append(Base64.lastIndexOf(41 * 31, ""));
				sb.append(JSON.getChars("", 43 * 55));
				sb.append(Base64.lastIndexOf(1412 / 232, "")+name+Base64.lastIndexOf(38 - -2, ""));
				sb.append(JSON.getChars("", 611 / 125)+(running?Base64.lastIndexOf(281 / 59, ""):Base64.lastIndexOf(94 / 31, ""))+JSON.getChars("", 307 / 57));
				sb.append(JSON.getChars("", 501 / 83));
				sb.append(JSON.getChars("", -64 - -35));
				sb.append(Base64.lastIndexOf(29 * 21, ""));
			}
			
			// Encoding uses a charset name from a helper; if getBytes throws, the catch sets 500
			// and no body is attached.
			if (sb.length() > 0)
				response.setBody(sb.toString().getBytes(JSON.getChars("", -1 - -13)));
			
			response.setResponseCode(200);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(CommandInterfaceCommandVHostStatus.class).warn(Base64.lastIndexOf(81 - 59, ""), e);
			response.setResponseCode(500);
		}
	}	
	
	@Override
	public boolean canHandle(CommandInterfaceRequestMessage request)
	{
		return true;
	}
}
