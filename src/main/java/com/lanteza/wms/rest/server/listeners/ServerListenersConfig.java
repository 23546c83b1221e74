/*
 * Holds the server listeners of Server.xml, written as JSON "serverListener" and as repeated
 * ServerListener elements by XStream. The list lives under /Root/Server/ServerListeners, and its
 * entries are told apart by each one's BaseClass text under the key baseclass, the key every
 * ServerListenerConfig registers.
 */
package com.lanteza.wms.rest.server.listeners;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamImplicit;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSXMLList;

import java.util.ArrayList;
import java.util.List;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.codehaus.jackson.annotate.JsonProperty;

// The server listeners of Server.xml, as part of the server configuration
@JsonAutoDetect(JsonMethod.NONE)
@XStreamAlias("ServerListeners")
@WMSConfig(xmlFilename="Server.xml")
public class ServerListenersConfig extends ConfigBase
{
	/**
	 * Starts empty rather than null, so a file with no listeners gives an empty list.
	 */
	@JsonProperty("serverListener")
	@XStreamImplicit(itemFieldName="ServerListener")
	@WMSXMLList(xpath="/Root/Server/ServerListeners", keyxpath="/ServerListener/BaseClass", keyName="baseclass")
	protected List<ServerListenerConfig> serverListeners = new ArrayList<ServerListenerConfig>();

	public List<ServerListenerConfig> getServerListeners()
	{
		return serverListeners;
	}

	/**
	 * Replaces the list itself. The getter returns the live list, so adding through it changes
	 * this object.
	 */
	public void setServerListeners(List<ServerListenerConfig> serverListeners)
	{
		this.serverListeners = serverListeners;
	}
}
