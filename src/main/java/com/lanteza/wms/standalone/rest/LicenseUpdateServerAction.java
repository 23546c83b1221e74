/*
 * REST action, routed for PUT at the annotated location, that answers a restart request with a
 * success response and then ends the JVM. The exit runs on a separate thread after a one-second
 * pause so the response can be returned first.
 */
package com.lanteza.wms.standalone.rest;

import com.lanteza.wms.rest.ActionBase;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSAction;
import com.lanteza.wms.rest.WMSResponse;

@WMSAction(
	restLocation = "/v2/servers/{serverName}/actions/{action}", 
	restVerbs = "PUT"
)
public class LicenseUpdateServerAction extends ActionBase
{
	public class ExitThreadClass implements Runnable
	{
		private int exitCode = 0;
		
		public ExitThreadClass(int exitCodeIn)
		{
			exitCode = exitCodeIn;
		}
		
		@Override
		public void run()
		{
			try 
			{
				// An interrupted sleep is ignored and the exit still happens.
				Thread.sleep(1000);
			} 
			catch (InterruptedException e)
			{
			}
			System.exit(exitCode);
		}
	}

	
	public WMSResponse restartAction(String serverName)
	{
		WMSResponse response = new WMSResponse();
		response.setSuccess(true);
		response.setMessage(Utils.indexOf("",33+10));

		// The JVM exits with status 400 once the pause ends.
		new Thread(new ExitThreadClass(400)).start();
		
		ConfigBase.logInfo(Utils.indexOf("",399/65));
		
		return response;
	}
}
