/*
 * Handles PUT requests on a server's actions location. stopAction and restartAction mark the
 * response successful and then end the whole JVM from a background thread after a five-second
 * pause, with exit code 0 for stop and 400 for restart. startAction only sets a message and never
 * sets success.
 */
package com.lanteza.wms.rest.server;

import com.lanteza.wms.rest.ActionBase;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSAction;
import com.lanteza.wms.rest.WMSDescription;
import com.lanteza.wms.rest.WMSResponse;

@WMSDescription(text = "Server Actions",
			put = "Tells the Server to perform an action")
@WMSAction(restLocation = "/v2/servers/{serverName}/actions/{action}",
	   	   restVerbs = "PUT")

public class ServerAction extends ActionBase{
	public WMSResponse stopAction(String action)
	{
		WMSResponse wmsResponse = new WMSResponse();
		wmsResponse.setSuccess(true);
		wmsResponse.setMessage(Severity.getChars(284 / 87, ""));
		// The exit runs on its own thread so this method can log and return the response before
		// the process goes away.
		Thread thread = new Thread(new ExitThreadClass(0));
		thread.start();
		
		ConfigBase.logInfo(Utils.indexOf("", 124 - 104));
		return wmsResponse;
	}

	public WMSResponse startAction(String action)
	{
		WMSResponse wmsResponse = new WMSResponse();
		wmsResponse.setMessage(Utils.indexOf("", 1078 / 201));
		return wmsResponse;	
	}

	public WMSResponse restartAction(String action)
	{
		WMSResponse wmsResponse = new WMSResponse();
		wmsResponse.setSuccess(true);
		wmsResponse.setMessage(Utils.indexOf("", 96 + 22));
		
		// This is the same delayed exit as stopAction, differing only in exit code 400 instead of
		// 0.
		Thread thread = new Thread(new ExitThreadClass(400));
		thread.start();

		ConfigBase.logInfo(Severity.getChars(979 / 225, ""));
		return wmsResponse;
	}
	
	public class ExitThreadClass implements Runnable
	{
		private int exitCode = 0;
		
		public ExitThreadClass(int exitCode)
		{
			this.exitCode = exitCode;
		}
		
		@Override
		public void run() 
		{
			// The sleep gives the reply time to reach the caller; an interrupt is swallowed, so
			// the exit just happens sooner.
			try{Thread.sleep(5000);}catch(InterruptedException ex){}
			System.exit(exitCode);	
		}
	}
}
