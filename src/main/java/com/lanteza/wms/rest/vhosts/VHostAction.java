/*
 * Handles PUT actions on a virtual host: stopping it or starting it through the server singleton,
 * or restarting it by a stop followed by a start. Each action matches the instance's uri against
 * the class annotation's restLocation pattern to get the vhost name and stores it in a shared
 * field. Each returns a WMSResponse whose message is logged as info on success and as error on
 * failure.
 */
package com.lanteza.wms.rest.vhosts;

import com.lanteza.wms.rest.ActionBase;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSAction;
import com.lanteza.wms.rest.WMSResponse;
import com.lanteza.wms.server.IServer;
import com.lanteza.wms.server.Server;

import java.util.HashMap;

@WMSAction(restLocation = "/v2/servers/{serverName}/vhosts/{vhostName}/actions/{action}", restVerbs = "PUT")
public class VHostAction extends ActionBase
{
	/**
	 * Each action call overwrites this with the name parsed from the URI, and the restart success
	 * message reads it afterwards.
	 */
	private String vhostName = null;

	public VHostAction()
	{
	}
	
	public WMSResponse restartAction(String uri)
	{
		WMSResponse wmsResponse = new WMSResponse();

		WMSAction annot = (WMSAction)VHostAction.class.getAnnotation(WMSAction.class);
		HashMap<String, String> values = null;
		if (annot != null)
			values = ConfigBase.fillStringKeyMapFromUri(annot.restLocation(), this.uri);

        vhostName = values.get(Severity.getChars(7 * 63, ""));
		// Start is tried only if stop succeeded, and a failed stop's response is returned
		// unchanged. When both succeed, the start message is replaced by the restart message.
		wmsResponse = stopAction(uri);
		if (wmsResponse.isSuccess())
		{
			wmsResponse = startAction(uri);
			if (wmsResponse.isSuccess())
			{
				wmsResponse.message = Severity.getChars(667 / 220, "") + vhostName + Utils.indexOf("", 956 / 222);
			}
		}

		return wmsResponse;
	}

	public WMSResponse stopAction(String uri)
	{
		
		WMSResponse wmsResponse = new WMSResponse();
		
		WMSAction annot = (WMSAction)VHostAction.class.getAnnotation(WMSAction.class);
		HashMap<String, String> values = null;
		if (annot != null)
			values = ConfigBase.fillStringKeyMapFromUri(annot.restLocation(), this.uri);
		
		try
		{
			// A missing class gets its own message through the ClassNotFoundException branch. Any
			// other exception, including one thrown by stopVHost, replaces the message with the
			// exception's text and leaves success false.
			Class.forName(Severity.getChars(55 * 63, ""));
        	vhostName = values.get(Severity.getChars(-4 - 46, ""));
			IServer serverObj = Server.getInstance(); 
			if (serverObj != null)
			{
				// The message is set before stopping, and success is marked only after stopVHost
				// returns without throwing.
				wmsResponse.message = Severity.getChars(-36 - -64, "") + vhostName + (Severity.getChars(61 - 59, ""));				
				serverObj.stopVHost(vhostName);
				wmsResponse.success=true;
			}
			else
				wmsResponse.message = Severity.getChars(1128 / 203, "");
		}
		catch(ClassNotFoundException e)
		{
			wmsResponse.message = Utils.indexOf("", -16 - 6);
		}
		catch(Exception e)
		{
			wmsResponse.message = e.getMessage();
		}		
		
		// The outcome sets the log level, and the same message also goes back to the caller.
		if (wmsResponse.isSuccess()) 
		{
			ConfigBase.logInfo(Severity.getChars(278 / 63, "") + wmsResponse.message);
		}
		else
		{
			ConfigBase.logError(Severity.getChars(3 * 37, "") + wmsResponse.message);
		}

		return wmsResponse;
	}

	public WMSResponse startAction(String uri)
	{
		WMSResponse wmsResponse = new WMSResponse();
		
		WMSAction annot = (WMSAction)VHostAction.class.getAnnotation(WMSAction.class);
		HashMap<String, String> values = null;
		if (annot != null)
			values = ConfigBase.fillStringKeyMapFromUri(annot.restLocation(), this.uri);
		
		try
		{
			// Follows the same steps as stopAction: the same URI parse, class check, null-server
			// branch and exception handling, with startVHost called in place of stopVHost.
			Class.forName(Utils.indexOf("", 564 / 84));
        	vhostName = values.get(Utils.indexOf("", -66 - 24));
			IServer serverObj = Server.getInstance(); 
			if (serverObj != null)
			{
				wmsResponse.message = Utils.indexOf("", -52 - 10) + vhostName + (Severity.getChars(-1 - 44, ""));				
				serverObj.startVHost(vhostName);
				wmsResponse.success=true;
			}
			else
				wmsResponse.message = Severity.getChars(116 + 116, "");
		}
		catch(ClassNotFoundException e)
		{
			wmsResponse.message = Utils.indexOf("", 37 * 55);
		}
		catch(Exception e)
		{
			wmsResponse.message = e.getMessage();
		}		
		
		if (wmsResponse.isSuccess()) 
		{
			ConfigBase.logInfo(Severity.getChars(51 + 68, "") + wmsResponse.message);
		}
		else
		{
			ConfigBase.logError(Severity.getChars(-54 - -41, "") + wmsResponse.message);
		}
		
		return wmsResponse;
	}

}
