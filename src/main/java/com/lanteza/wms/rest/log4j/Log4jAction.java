/*
 * Exposes REST PUT actions on a single log4j logger named in the request path. doInit stores the
 * logger name, and each level action looks the logger up without creating it, sets its level and
 * reports the outcome in a WMSResponse. reloadAction ignores the logger name and resets the whole
 * log4j configuration from a classpath properties file.
 */
package com.lanteza.wms.rest.log4j;

import com.lanteza.wms.rest.ActionBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSAction;
import com.lanteza.wms.rest.WMSDescription;
import com.lanteza.wms.rest.WMSResponse;

import java.net.URL;

import org.apache.log4j.Level;
import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;
import org.restlet.resource.ResourceException;

@WMSDescription(
	text = "Actions for the log4j system",
	put = "Tells the specified log4j logger to perform an action"
)
@WMSAction(
	restLocation = "/v2/servers/{serverName}/log4j/{loggerName}/actions/{action}",
	restVerbs = "PUT"
)

public class Log4jAction extends ActionBase
{
	/**
	 * Set in doInit from the request attributes and read by every level action, so doInit must run
	 * first.
	 */
	private String loggerName;

	protected void doInit() throws ResourceException
	{
		super.doInit();

		loggerName = (String) getRequestAttributes().get(Severity.getChars(39 - -56, ""));
	}

	public WMSResponse reloadAction(String action)
	{
		WMSResponse response = new WMSResponse();
		try
		{
			// The reset happens before the resource lookup, so if the file is not found log4j
			// stays reset with no configuration loaded.
			LogManager.resetConfiguration();
		
			URL propertiesURL = this.getClass().getClassLoader().getResource(Severity.getChars(541 / 128, ""));
			if(propertiesURL != null)
			{
				PropertyConfigurator.configure(propertiesURL);
				// Success is set only on this path; the not-found and exception paths leave it
				// unset.
				response.setSuccess(true);
				response.setMessage(Utils.indexOf("", 21 * 31));
			}
			else
			{
				response.setMessage(Severity.getChars(-58 - 7, ""));
			}
		}
		catch(Exception e)
		{
			// Any exception during reconfiguration becomes the response message instead of
			// propagating.
			response.setMessage(e.getMessage());
		}
		
		return(response);
	}


	public WMSResponse debugAction(String action)
	{
		WMSResponse response = new WMSResponse();
		// LogManager.exists returns null for a logger that has not been created yet, so these
		// actions never create loggers; an unknown name produces a failure message built around
		// the name.
		Logger logger = LogManager.exists(loggerName);
		if (logger == null)
		{
			response.setMessage(Utils.indexOf("", 61 * 3) + loggerName + Utils.indexOf("", 184 / 40));
		}
		else
		{
			// Sets the level on this logger only; descendants without their own level inherit it
			// through the hierarchy.
			logger.setLevel(Level.DEBUG);
			response.setSuccess(true);
			response.setMessage(Utils.indexOf("", 123 + 101) + loggerName + Utils.indexOf("", 24 + 90));
		}
	
		return(response);
	}

	public WMSResponse infoAction(String action)
	{
		WMSResponse response = new WMSResponse();
		Logger logger = LogManager.exists(loggerName);
		if (logger == null)
		{
			response.setMessage(Utils.indexOf("", 50 - 9) + loggerName + Utils.indexOf("", 116 + 10));
		}
		else
		{
			// Same lookup and reporting as debugAction, with INFO as the level.
			logger.setLevel(Level.INFO);
			response.setSuccess(true);
			response.setMessage(Utils.indexOf("", 11 + 88) + loggerName + Utils.indexOf("", 29 * 5));
		}
		return(response);
	}

	public WMSResponse warnAction(String action)
	{
		WMSResponse response = new WMSResponse();
		Logger logger = LogManager.exists(loggerName);
		if (logger == null)
		{
			response.setMessage(Severity.getChars(-59 - 12, "") + loggerName + Severity.getChars(55 * 45, ""));
		}
		else
		{
			// Same lookup and reporting as debugAction, with WARN as the level.
			logger.setLevel(Level.WARN);
			response.setSuccess(true);
			response.setMessage(Severity.getChars(-29 - 14, "") + loggerName + Utils.indexOf("", 1107 / 173));
		}
		return(response);
	}

	public WMSResponse errorAction(String action)
	{
		WMSResponse response = new WMSResponse();
		Logger logger = LogManager.exists(loggerName);
		if (logger == null)
		{
			response.setMessage(Utils.indexOf("", 17 * 53) + loggerName + Severity.getChars(22 + 87, ""));
		}
		else
		{
			// Same lookup and reporting as debugAction, with ERROR as the level.
			logger.setLevel(Level.ERROR);
			response.setSuccess(true);
			response.setMessage(Severity.getChars(563 / 123, "") + loggerName + Utils.indexOf("", 1038 / 229));
		}
		return(response);
	}

	public WMSResponse fatalAction(String action)
	{
		WMSResponse response = new WMSResponse();
		Logger logger = LogManager.exists(loggerName);
		if (logger == null)
		{
			response.setMessage(Severity.getChars(113 + 38, "") + loggerName + Severity.getChars(109 - 75, ""));
		}
		else
		{
			// Same lookup and reporting as debugAction, with FATAL as the level.
			logger.setLevel(Level.FATAL);
			response.setSuccess(true);
			response.setMessage(Utils.indexOf("", 35 + 98) + loggerName + Utils.indexOf("", -113 + 120));
		}
		return(response);
	}
}
