/*
 * Lists the server log types. loadObject runs the base load, then replaces the list with two fixed
 * entries and reports success whatever the base load returned.
 */
package com.lanteza.wms.rest.server.logtypes;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamImplicit;
import com.thoughtworks.xstream.annotations.XStreamOmitField;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSDescription;

import java.util.ArrayList;
import java.util.List;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.codehaus.jackson.annotate.JsonProperty;

@JsonAutoDetect(JsonMethod.NONE)
@XStreamAlias("ServerLogTypes")
@WMSDescription(text="Server Access and Error Logs", get="Retrieves the list of available server Log Types")
@WMSConfig(restLocation="/v2/servers/{serverName}/logtypes", restVerbs="GET", xmlFilename="")
public class ServerLogTypesConfig extends ConfigBase 	
{
	/**
	 * Names of the two log types, the same values offered for the logType path variable of the log
	 * resources.
	 */
	@XStreamOmitField
	public static final String SERVER_LOG_TYPE_ACCESS = "access";
	@XStreamOmitField
	public static final String SERVER_LOG_TYPE_ERROR = "error";
	
	@JsonProperty("serverLogType")
	@XStreamAlias("ServerLogType")
	@XStreamImplicit(itemFieldName="ServerLogType")
	protected List<String> serverLogTypes;

	public ServerLogTypesConfig()
	{
		initUrl();
	}

	@Override
	public boolean loadObject()
	{
		// The base result is discarded; this method always returns true.
		super.loadObject();		
		
		//serverlogtypes
		serverLogTypes = new ArrayList<String>();

		serverLogTypes.add(Severity.getChars(17-59,""));
		serverLogTypes.add(Severity.getChars(5*61,""));

		return true;
	}
}
