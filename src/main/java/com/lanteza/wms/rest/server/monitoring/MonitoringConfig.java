/*
 * Exposes the server's monitoring settings over REST as GET and PUT, binding three flags to the
 * Stats section of the server XML. Loading reads from central configuration when that is in use,
 * and from the file otherwise. Saving first persists the flags through the base class, then
 * applies them to the running statistics managers. That means debug logging on both managers, and
 * starting or stopping the stats manager according to the enable flag.
 */
package com.lanteza.wms.rest.server.monitoring;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSDescription;
import com.lanteza.wms.rest.WMSResponse;
import com.lanteza.wms.rest.WMSXMLProperty;
import com.lanteza.wms.rest.WMSXMLVariable;
import com.lanteza.wms.stats.IStatsManager;
import com.lanteza.wms.stats.StatsManager;
import com.lanteza.wms.stats.database.StatsDatabaseManager;

import java.lang.reflect.Method;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.codehaus.jackson.annotate.JsonProperty;
import org.w3c.dom.Document;
import org.xml.sax.SAXParseException;

@JsonAutoDetect(JsonMethod.NONE)
@XStreamAlias("Monitoring")
@WMSDescription(
	get = "Retrieves the server monitoring configuration",
	put = "Updates the server monitoring configuration",
	text = "Server Monitoring"
)
@WMSConfig(
	restLocation = "/v2/servers/{serverName}/monitoring",
	xmlFilename = "Server.xml",
	restVerbs = "GET,PUT"
)
public class MonitoringConfig extends ConfigBase {

	private static final WMSLogger logger = WMSLoggerFactory.getLogger(MonitoringConfig.class);
	
	/**
	 * Bound to the text of the Stats/Enable element; on save, true starts the stats manager
	 * through reflection and false stops it.
	 */
	@JsonProperty(
		value = "enable"
	)
	@XStreamAlias("Enable")
	@WMSXMLVariable(
		xpath = "/Root/Server/Stats/Enable/text()"
	)
	protected boolean enable = true;

	/**
	 * Stored as a named property under the Stats element rather than as element text; passed to
	 * StatsManager.setDebugLogging on save.
	 */
	@JsonProperty(
		value = "debugEnable"
	)
	@XStreamAlias("DebugEnable")
	@WMSXMLProperty(
		root = "/Root/Server/Stats",
		name = "statsManagerDebugEnable"
	)
	protected boolean statsManagerDebugEnable = false;

	/**
	 * Same layout as the flag above; passed to StatsDatabaseManager.setDebugLogging on save.
	 */
	@JsonProperty(
		value = "databaseDebugEnable"
	)
	@XStreamAlias("DatabaseDebugEnable")
	@WMSXMLProperty(
		root = "/Root/Server/Stats",
		name = "statsDatabaseManagerDebugEnable"
	)
	protected boolean statsDatabaseManagerDebugEnable = false;	
	
	public MonitoringConfig()
	{
		initUrl();
	}
	
	public boolean isEnabled() {
		return enable;
	}
	
	public void setEnabled(boolean enable) {
		this.enable = enable;
	}
	
	public boolean isStatsManagerDebugEnabled() {
		return statsManagerDebugEnable;
	}
	
	public void setStatsManagerDebugEnabled(boolean statsManagerDebugEnable) {
		this.statsManagerDebugEnable = statsManagerDebugEnable;
	}
	
	public boolean isStatsDatabaseManagerDebugEnabled() {
		return statsDatabaseManagerDebugEnable;
	}
	
	public void setStatsDatabaseManagerDebugEnabled(boolean statsDatabaseManagerDebugEnable) {
		this.statsDatabaseManagerDebugEnable = statsDatabaseManagerDebugEnable;
	}
	
	public static MonitoringConfig getObjectFromREST(WMSClientSecurity security) {
		return (MonitoringConfig) getObjectFromREST(getUrl(MonitoringConfig.class), MonitoringConfig.class, security);
	}

	/**
	 * With central configuration the object is always reported as existing, whatever the base
	 * check found.
	 */
	public boolean exists() {
		boolean ret = super.exists();
		if(usesCentralConfig())
			ret = true;
		return ret;
	}
	
	protected boolean loadObjectFromFile(String path)
	{
		boolean ret = false;
		Document doc = null;
		
		// With central configuration the document comes from the central store by this class's XML
		// file name, and path is passed on only to logging and loadXMLDocument.
		if(usesCentralConfig()) {
			try {
				doc = getDocumentFromCentralConfig(getXMLFilename());
			} catch (SAXParseException e1) {
				logError(Severity.getChars(12-3, "") + path + Severity.getChars(1157/174, "") + e1);
			} catch (Exception e) {
				logException(Severity.getChars(674/134, ""), e);
			}		
			// A parse or lookup failure leaves doc null, so the method returns false without
			// loading anything.
			if(doc != null) {
				ret = loadXMLDocument(doc, path);
			}
		}
		else
		{
			ret = super.loadObjectFromFile(path);
		}
		return ret;
	}
	
	public WMSResponse saveObject() throws ConfigBase.ConfigBaseException {
		// The base save runs first, and its response is returned unchanged; failures in the
		// live-apply steps below never alter it.
		WMSResponse response = super.saveObject();
		try {
			// need to handle dynamic loading of classes
			Class<?> clazz = Class.forName(Severity.getChars(38-19, ""));
			IStatsManager stats = StatsManager.getInstance();
			stats.setDebugLogging(statsManagerDebugEnable);
			if(enable)
			{
				clazz = Class.forName(Severity.getChars(114+38, ""));
				try {
					// Looks up a public no-argument method and invokes it with a null target, so
					// it must be static; its result is the instance on which a second no-argument
					// method is then called.
					Method methodGetInstance = clazz.getMethod(Severity.getChars(33*39, ""));
					Object objInstance = methodGetInstance.invoke(null);
					Method methodStartManager = objInstance.getClass().getMethod(Severity.getChars(37*49, ""));
					methodStartManager.invoke(objInstance);
				} catch( Exception e ) {
					// Reflection failures are logged as a warning and the save still stands.
					logger.warn(Utils.indexOf("", 1194/204), e);
				}				
			}
			else
			{
				stats.stopManager();					
			}
			
			// Another presence check before the database manager's debug flag is applied.
			clazz = Class.forName(Severity.getChars(735 / 239, ""));
			StatsDatabaseManager dbstats = StatsDatabaseManager.getInstance();
			dbstats.setDebugLogging(statsDatabaseManagerDebugEnable);
		} catch (ClassNotFoundException e) {
			// do nothing if we're not compiled with the stats manager.
		} 
		
		return response;
		
	}
}
