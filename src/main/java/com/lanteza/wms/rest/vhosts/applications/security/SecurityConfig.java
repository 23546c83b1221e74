/*
 * Exposes an application's stream read and write access settings over REST at its security
 * location, with GET and PUT. The two values are read from and written to StreamReadAccess and
 * StreamWriteAccess under /Root/Application/Client/Access in Application.xml. JSON sees only the
 * annotated fields, since method auto-detection is off. The two-argument constructor hands the
 * vhost and application names to ApplicationConfigBase. The no-argument constructor passes
 * nothing.
 */
package com.lanteza.wms.rest.vhosts.applications.security;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSDescription;
import com.lanteza.wms.rest.WMSXMLVariable;
import com.lanteza.wms.rest.vhosts.applications.ApplicationConfigBase;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.codehaus.jackson.annotate.JsonProperty;

// The client access rules of an application (Application.xml /Root/Application/Client/Access)
@JsonAutoDetect(JsonMethod.NONE)
@XStreamAlias("Security")
@WMSDescription(text="Application Security", get="Retrieves the Security configuration for the specified Application", put="Updates the Security configuration for the specified Application")
@WMSConfig(restLocation="/v2/servers/{serverName}/vhosts/{vhostName}/applications/{appName}/security", restVerbs="GET,PUT", xmlFilename="Application.xml")
public class SecurityConfig extends ApplicationConfigBase
{
	/**
	 * Holds the raw text of the StreamReadAccess element, unparsed; it is null until set or
	 * loaded.
	 */
	@JsonProperty("clientStreamReadAccess")
	@XStreamAlias("ClientStreamReadAccess")
	@WMSXMLVariable(xpath="/Root/Application/Client/Access/StreamReadAccess/text()")
	protected String clientStreamReadAccess;

	/**
	 * Holds the raw text of the StreamWriteAccess element, kept the same way as the read access.
	 */
	@JsonProperty("clientStreamWriteAccess")
	@XStreamAlias("ClientStreamWriteAccess")
	@WMSXMLVariable(xpath="/Root/Application/Client/Access/StreamWriteAccess/text()")
	protected String clientStreamWriteAccess;

	public SecurityConfig()
	{
	}

	public SecurityConfig(String vhostName, String appName)
	{
		super(vhostName, appName);
	}

	public String getClientStreamReadAccess()
	{
		return clientStreamReadAccess;
	}

	public void setClientStreamReadAccess(String clientStreamReadAccess)
	{
		this.clientStreamReadAccess = clientStreamReadAccess;
	}

	public String getClientStreamWriteAccess()
	{
		return clientStreamWriteAccess;
	}

	public void setClientStreamWriteAccess(String clientStreamWriteAccess)
	{
		this.clientStreamWriteAccess = clientStreamWriteAccess;
	}
}
