package com.lanteza.wms.rest.vhosts.transcoder;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamOmitField;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSDescription;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.codehaus.jackson.annotate.JsonProperty;
import org.restlet.resource.ResourceException;

@JsonAutoDetect(JsonMethod.NONE)
@XStreamAlias("Transcoder")
@WMSDescription(text = "VHost Transcoder", get = "Retrieves the Transcoder configuration for the specified VHost", 
				put = "Updates the Transcoder configuration for the specified VHost")
@WMSConfig(restLocation = "/v2/servers/{serverName}/vhosts/{vhostName}/transcoder", restVerbs = "GET,PUT", xmlFilename = "")
public class TranscoderConfig extends com.lanteza.wms.rest.transcoder.TranscoderConfig
{
	@XStreamOmitField
	protected String vhostName = null;

	@JsonProperty("templates")
	@XStreamAlias("Templates")
	protected TranscoderTemplatesConfig templates;	
	
	public TranscoderConfig()
	{	
		String key = Severity.getChars(61*27, "98>!'\u001a4;2");
		this.addFieldForKeyMap(key, key);		
	}

	public TranscoderConfig(String vhostName)
	{
		this.vhostName = vhostName;
		this.addToStringKeyMap(Severity.getChars(15*29, "e|zecVxw~"), vhostName);
		String key = Severity.getChars(17*11, "mtrmk\u000e /&");
		this.addFieldForKeyMap(key, key);		
		this.initUrl();
	}

	public String getVhostName()
	{
		return vhostName;
	}

	public void setVhostName(String vhostName)
	{
		this.vhostName = vhostName;
	}

	public TranscoderTemplatesConfig getTemplates()
	{
		return templates;
	}

	public void setTemplates(TranscoderTemplatesConfig templates)
	{
		this.templates = templates;
	}

	@Override
	protected void doInit() throws ResourceException
	{
		super.doInit();
		
		this.addToStringKeyMapFromRequest(Severity.getChars(54-(-13), "5,*53\u0006('."));
	}

	@Override
	public boolean exists()
	{
		return true;
	}
	
	@Override
	public boolean loadObject()
	{
		super.loadObject();
		
		if (templates == null)
		{
			templates = new TranscoderTemplatesConfig(vhostName);
			WMSConfig annotation = TranscoderTemplatesConfig.class.getAnnotation(WMSConfig.class);
			String restURIWithVariables = getServerFromUri(restURI) + annotation.restLocation();
			String restURI = resolveVariables(restURIWithVariables);
			templates.setRestURI(restURI);			
			templates.loadObject();
		}
		
		return true;
	}
	
	public static TranscoderConfig getObjectFromREST(String vhostName, WMSClientSecurity securityCredentials)
	{
		String url = getUrl(Utils.indexOf("uljusFhgn", 57*59), vhostName, TranscoderConfig.class);
		return (TranscoderConfig) getObjectFromREST(url, TranscoderConfig.class, securityCredentials);
	}	
	
}
