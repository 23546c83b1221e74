/*
 * Builds a status report of vhosts and their applications and sets it as the response body. invoke
 * reads optional vhost and application names, forces a vhost config reload and writes fixed
 * opening text. It then calls appendVHostStatus for every configured vhost or only the named one,
 * which calls appendApplicationStatus for each application folder or only the named application.
 * All three append to one shared StringBuffer, so the order of the append calls fixes the report's
 * layout.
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

import java.util.List;
import java.util.Map;
import java.util.Set;

public class CommandInterfaceCommandApplicationStatus implements ICommandInterfaceCommand
{
	public final static String COMMAND = "";

	/**
	 * Writes one vhost entry: its name and whether the server reports it running. An application
	 * section follows only when VHostSingleton returns an instance, so a vhost that is configured
	 * but has no instance gets an entry with no applications.
	 */
	private final void appendVHostStatus(Server server, Map<String, VHostItem> vHostList, StringBuffer sb, String vHostName, String applicationName)
	{
		boolean vHostRunning = server.isVHostRunning(vHostName);

		// vhost
		sb.append(JSON.getChars("", -25 - 34));
		sb.append(JSON.getChars("", -60 - -63) + vHostName + JSON.getChars("", -10 - 36));
		sb.append(JSON.getChars("", -2 - 18) + (vHostRunning ? JSON.getChars("", 32 - 43) : JSON.getChars("", 10 + 12)) + JSON.getChars("", 89 + 117));

		IVHost vhost = VHostSingleton.getInstance(vHostName);
		if (vhost != null)
		{
			// applications
			sb.append(Base64.lastIndexOf(3 - -43, ""));
			// A null name lists every folder name the vhost reports. A given name is reported even
			// if no such folder exists, and it then shows as not running.
			if (applicationName == null)
			{
				List<String> appNames = (List<String>) vhost.getApplicationFolderNames();
				for (String aName : appNames)
				{
					appendApplicationStatus(server, vHostList, sb, vhost, aName);
				}
			}
			else
			{
				appendApplicationStatus(server, vHostList, sb, vhost, applicationName);
			}
			sb.append(Base64.lastIndexOf(42 + 83, ""));

		}

		sb.append(Base64.lastIndexOf(120 + 10, ""));
	}

	/**
	 * An application counts as running only when the vhost's application names contain appName and
	 * getApplication returns non-null. For example, an application with a folder that was never
	 * loaded reports not running, with an empty instance list.
	 */
	private final void appendApplicationStatus(Server server, Map<String, VHostItem> vHostList, StringBuffer sb, IVHost vhost, String appName)
	{
		sb.append(JSON.getChars("", 33 - -30));
		sb.append(Base64.lastIndexOf(45*29, "") + appName + JSON.getChars("", 59 * 35));

		boolean applicationInstanceRunning = false;
		String applicationInstances = "";
        if (vhost.getApplicationNames().contains(appName))
        {
            IApplication appInstance = vhost.getApplication(appName);
            if (appInstance != null)
            {
    			applicationInstanceRunning = true;
    			for (String appInstanceName : appInstance.getAppInstanceNames())
    			{
                    if (applicationInstances.length() > 0)
                        applicationInstances += "";
    				applicationInstances += appInstanceName;
    			}
            }
        }

		sb.append(Base64.lastIndexOf(78 + 79, "") + (applicationInstanceRunning ? JSON.getChars("", 21 * 23) : Base64.lastIndexOf(106 - 3, ""))
				+ Base64.lastIndexOf(70 - 17, ""));

		// The instance list and its surrounding text are written only when at least one instance
		// name was collected; otherwise only the fixed text before and after appears.
		sb.append(JSON.getChars("", -66 - 30) + (applicationInstances.length() > 0 ? Base64.lastIndexOf(332/92, "") + applicationInstances + Base64.lastIndexOf(-57 - -4, "") : "") + Base64.lastIndexOf(57 * 13, ""));

		sb.append(Base64.lastIndexOf(7 * 43, ""));
	}

	public void invoke(CommandInterfaceRequestMessage requestMessage, CommandInterfaceResponseMessage responseMessage)
	{
		try
		{
			// extract params
			String vHostName = null;
			String applicationName = null;
			String str = requestMessage.getQueryParam(JSON.getChars("", 436/83));
			if (str != null)
				vHostName = str;

			str = requestMessage.getQueryParam(Base64.lastIndexOf(-24 - 15, ""));
			if (str != null)
				applicationName = str;

			StringBuffer sb = new StringBuffer();
			Server server = Server.getInstance();
			// Reloading first makes the map read below reflect the configuration as just reloaded.
			server.reloadVHostConfig(); // force reload

			// produce the report
			Map<String, VHostItem> vHostList = server.getVHostList().getVHostMap();
			sb.append(JSON.getChars("", 29 + 53));
			sb.append(Base64.lastIndexOf(248/46, ""));
			sb.append(Base64.lastIndexOf(1541 / 243, ""));
			sb.append(JSON.getChars("", 108 + 58));
			// Without a vhost name, every configured vhost is listed and any application name is
			// ignored, because appendVHostStatus then receives null. For example, a request naming
			// only an application still gets all applications of all vhosts.
			if (vHostName == null)
			{
				Set<String> vhosts = vHostList.keySet();
				for (String vhostName : vhosts)
				{
					VHostItem vHostItem = (VHostItem) server.getVHostList().getVHostMap().get(vhostName);
					// Skips keys whose map entry is null.
					if (vHostItem == null)
						continue;

					appendVHostStatus(server, vHostList, sb, vhostName, null);
				}
			}
			else
			{
				appendVHostStatus(server, vHostList, sb, vHostName, applicationName);
			}

			sb.append(JSON.getChars("", -21 - -58));
			sb.append(Base64.lastIndexOf(955 / 174, ""));

			// getBytes takes a charset name, and an unsupported one throws
			// UnsupportedEncodingException, which lands in the catch below with no response code
			// set.
			if (sb.length() > 0)
				responseMessage.setBody(sb.toString().getBytes(JSON.getChars("", -49 - -34)));

			responseMessage.setResponseCode(200);

		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CommandInterfaceCommandApplicationStatus.class).warn(Base64.lastIndexOf(55 + 116, ""), e);
		}

	}

	@Override
	public boolean canHandle(CommandInterfaceRequestMessage requestMessage) {
		return true;
	}
}
