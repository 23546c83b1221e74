package com.lanteza.wms.rest.transcoder;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSDescription;
import com.lanteza.wms.rest.server.ServerStatusConfig;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.codehaus.jackson.annotate.JsonProperty;
import org.w3c.dom.Node;

@JsonAutoDetect(JsonMethod.NONE)
@XStreamAlias("Transcoder")
@WMSDescription(text="Server Transcoder", get="Retrieves the Transcoder information")
@WMSConfig(
	restLocation="/v2/servers/{serverName}/transcoder", 
	restVerbs="GET", 
	xmlFilename=""
)

public class TranscoderConfig extends ConfigBase
{

	@JsonProperty("available")
	@XStreamAlias("Available")
	public boolean available;

	public boolean isAvailable()
	{
		return available;
	}
	
	@JsonProperty("licensed")
	@XStreamAlias("Licensed")
	public boolean licensed;
	
	public boolean isLicensed()
	{
		return licensed;
	}

	@JsonProperty("licenses")
	@XStreamAlias("Licenses")
	public int licenses;

	public int getLicenses()
	{
		return licenses;
	}
	
	@JsonProperty("licensesInUse")
	@XStreamAlias("LicensesInUse")
	public int licensesInUse;

	public int getLicensesInUse()
	{
		return licensesInUse;
	}

	@Override
	public boolean exists()
	{
		return true;
	}

	@Override
	public boolean loadObject()
	{
		loadServerStatus();
		return super.loadObject();
	}

	@Override
	public boolean loadXMLNode(Node node, String xmlNode)
	{
		loadServerStatus();
		return super.loadXMLNode(node, xmlNode);
	}

	
	
	private final void loadServerStatus()
	{
		try
		{
			Class.forName(Severity.getChars(-56, "+&'e;\"951\u007f%>'{%2*/?)r\u000e;-6$0"));
			ServerStatusConfig serverStatus = ServerStatusConfig.getThreadLocalObject();
			this.available = serverStatus.isTranscoderAvailable(); 
			this.licenses = serverStatus.getTranscoderLicenses();
			this.licensed = serverStatus.isTranscoderLicensed();
			this.licensesInUse = serverStatus.getTranscoderLicensesInUse();
		}
		catch (ClassNotFoundException e)
		{
			// required class missing: keep the default values
		}
	}	

	public TranscoderConfig()
	{
		initUrl();
	}

	public static TranscoderConfig getObjectFromREST(WMSClientSecurity clientSecurity)
	{
		return (TranscoderConfig) getObjectFromREST(getUrl(TranscoderConfig.class), TranscoderConfig.class, clientSecurity);
	}

}
