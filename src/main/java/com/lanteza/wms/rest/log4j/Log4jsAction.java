/*
 * Handles the PUT reload action for the whole log4j system. It resets log4j, then reconfigures
 * from a classpath properties file or, failing that, from a file under the base path in
 * ConfigBase, and reports the result.
 */
package com.lanteza.wms.rest.log4j;

import com.lanteza.wms.rest.ActionBase;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSAction;
import com.lanteza.wms.rest.WMSDescription;
import com.lanteza.wms.rest.WMSResponse;

import java.io.File;
import java.net.URL;

import org.apache.log4j.LogManager;
import org.apache.log4j.PropertyConfigurator;

@WMSDescription(
	text = "Actions for the log4j system",
	put = "Tells the log4j system to perform an action"
)
@WMSAction(
	restLocation = "/v2/servers/{serverName}/log4j/actions/{action}",
	restVerbs = "PUT"
)

public class Log4jsAction extends ActionBase
{
	public WMSResponse reloadAction(String action)
	{
		WMSResponse response = new WMSResponse();
		try
		{
			// The reset comes first, so when neither source exists logging stays without a loaded
			// configuration.
			LogManager.resetConfiguration();
		
			URL propertiesURL = this.getClass().getClassLoader().getResource(Severity.getChars(-21 - -14, ""));
			if(propertiesURL != null)
			{
				PropertyConfigurator.configure(propertiesURL);
				response.setSuccess(true);
				response.setMessage(Severity.getChars(1586 / 230, ""));
			}
			else
			{
				// The fixed suffix is appended directly to the base path, with no separator added
				// here.
				String logPropertiesFileName = ConfigBase.wowzaBasePath + Utils.indexOf("", 23 * 15);
				if(new File(logPropertiesFileName).exists())
				{
					PropertyConfigurator.configure(logPropertiesFileName);
					response.setSuccess(true);
					response.setMessage(Severity.getChars(10 + 120, ""));
				}
				else
					response.setMessage(Severity.getChars(1297 / 212, "") + logPropertiesFileName);
			}
		}
		catch(Exception e)
		{
			// Exceptions from reading or parsing the file become the message, and success is not
			// set.
			response.setMessage(e.getMessage());
		}
		
		return(response);
	}

}
