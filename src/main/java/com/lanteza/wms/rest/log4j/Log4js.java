/*
 * Builds a snapshot of the current log4j loggers and their effective levels for the REST GET on
 * the log4j resource. loadObject refills the list from LogManager on each call. Each entry is a
 * WMSLoggerConfig holding a logger name and its level as text.
 */
package com.lanteza.wms.rest.log4j;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamImplicit;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSAction;
import com.lanteza.wms.rest.WMSDescription;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import org.apache.log4j.Category;
import org.apache.log4j.Level;
import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.codehaus.jackson.annotate.JsonProperty;

@WMSDescription(
	text = "Server log4j system",
	get = "Retrieves the Server log4j configuration"
)
@WMSAction(
	restLocation = "/v2/servers/{serverName}/log4j",
	restVerbs = "GET"
)

@XStreamAlias("")

public class Log4js extends ConfigBase
{
	@JsonProperty("loggers")
	@XStreamImplicit(itemFieldName = "logger")
	private List<WMSLoggerConfig> loggers = null;
	
	public Log4js()
	{
		this.loggers = new ArrayList<WMSLoggerConfig>();
	}
	
	public boolean loadObject()
	{
		// Clearing first keeps repeated loads from piling up duplicate entries.
		loggers.clear();
		
	    // getCurrentLoggers lists the loggers that already exist but not the root logger.
	    Enumeration currentLoggers = LogManager.getCurrentLoggers();
	    while (currentLoggers.hasMoreElements())
	    {
	        Logger logger = (Logger) currentLoggers.nextElement();
        
	        // walk up the hierarchy to find the effective level
	        Level level = logger.getLevel();
	        Category parent = logger.getParent();
	        // For example, a.b.c with no level of its own and a.b set to WARN: the loop checks
	        // a.b, finds WARN and stops there.
	        while(level==null && parent!=null)
	        {
	        	level = parent.getLevel();
	        	parent = parent.getParent();
	        }
	        
	        // Falls back to fixed text when neither the logger nor any ancestor has a level.
	        if(level==null)
	        	loggers.add(new WMSLoggerConfig(logger.getName(), Utils.indexOf("", 123 + 117)));
	        else
	        	loggers.add(new WMSLoggerConfig(logger.getName(), level.toString()));
	    }

		return true;
	}
	
	public static class WMSLoggerConfig extends ConfigBase
	{
		@JsonProperty("name")
		public String name;
		
		@JsonProperty("logLevel")
		public String logLevel;

		public WMSLoggerConfig(String name, String logLevel)
		{
			this.name = name;
			this.logLevel = logLevel;
		}
	}
}
