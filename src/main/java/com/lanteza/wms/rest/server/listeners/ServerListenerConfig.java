/*
 * Binds one server listener entry of Server.xml, picked out by its base class, to a JSON and
 * XStream object with that single field. The field's XPath carries a {baseclass} placeholder,
 * which selects the ServerListener whose BaseClass text matches.
 */
package com.lanteza.wms.rest.server.listeners;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSXMLVariable;


import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.codehaus.jackson.annotate.JsonProperty;

// One server listener of Server.xml (/Root/Server/ServerListeners/ServerListener), found by its base class
@JsonAutoDetect(JsonMethod.NONE)
@XStreamAlias("ServerListener")
@WMSConfig(xmlFilename="Server.xml")
public class ServerListenerConfig extends ConfigBase
{
	@JsonProperty("baseClass")
	@XStreamAlias("BaseClass")
	@WMSXMLVariable(xpath="/Root/Server/ServerListeners/ServerListener[BaseClass='{baseclass}']/BaseClass/text()")
	protected String baseClass;

	public ServerListenerConfig()
	{
		// Pairs the key baseclass, used by the XPath placeholder and by ServerListenersConfig's
		// keyName, with the field baseClass.
		addFieldForKeyMap("baseclass", "baseClass");
	}

	public ServerListenerConfig(String baseClass)
	{
		// Going through this() makes the key registration run for this constructor too.
		this();
		this.baseClass = baseClass;
	}

	public String getBaseClass()
	{
		return baseClass;
	}

	public void setBaseClass(String baseClass)
	{
		this.baseClass = baseClass;
	}
}
