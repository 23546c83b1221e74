/*
 * A short vhost entry for lists. It adds the test player's IP address, port and SSL switch, all
 * kept as strings, to ShortObject. The full constructor passes the id and href on to ShortObject.
 * The no-argument constructor leaves all three fields null.
 */
package com.lanteza.wms.rest.vhosts;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.lanteza.wms.rest.ShortObject;

import org.codehaus.jackson.annotate.JsonProperty;

// A vhost in the vhost list: name, URI, and where its test player connects
public class VHostShortObject extends ShortObject
{
	@JsonProperty("testPlayerIPAddress")
	@XStreamAlias("TestPlayerIPAddress")
	protected String testPlayerIPAddress;

	@JsonProperty("testPlayerPort")
	@XStreamAlias("TestPlayerPort")
	protected String testPlayerPort;

	@JsonProperty("testPlayerSSLEnable")
	@XStreamAlias("TestPlayerSSLEnable")
	protected String testPlayerSSLEnable;

	public VHostShortObject()
	{
	}

	/**
	 * The values are stored as given, with no parsing of the port or the SSL flag.
	 */
	public VHostShortObject(String id, String testPlayerIPAddress, String testPlayerPort, String testPlayerSSLEnable, String href)
	{
		super(id, href);
		this.testPlayerIPAddress = testPlayerIPAddress;
		this.testPlayerPort = testPlayerPort;
		this.testPlayerSSLEnable = testPlayerSSLEnable;
	}

	public String getTestPlayerIPAddress()
	{
		return testPlayerIPAddress;
	}

	public String getTestPlayerPort()
	{
		return testPlayerPort;
	}

	public String getTestPlayerSSLEnable()
	{
		return testPlayerSSLEnable;
	}
}
