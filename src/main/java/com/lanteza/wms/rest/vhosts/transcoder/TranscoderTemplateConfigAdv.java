package com.lanteza.wms.rest.vhosts.transcoder;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamOmitField;
import com.lanteza.wms.rest.ConfigBaseAdv;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSDescription;
import com.lanteza.wms.rest.vhosts.VHostsConfig;

import java.util.ArrayList;

import javax.validation.ConstraintValidatorContext;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.codehaus.jackson.annotate.JsonProperty;
import org.restlet.resource.ResourceException;

@JsonAutoDetect(JsonMethod.NONE)
@XStreamAlias("TranscoderTemplateAdv")
@WMSDescription(
		text = "VHost Advanced Transcoder Template",
		get = "Retrieves the Advanced Transcoder Template configuration",
		put = "Updates the Advanced Transcoder Template configuration"
		)
@WMSConfig(
		restLocation = "/v2/servers/{serverName}/vhosts/{vhostName}/transcoder/templates/{templateName}/adv",
		restVerbs = "GET,PUT", 
		xmlFilename = "{templateName}.xml"
		)
public class TranscoderTemplateConfigAdv extends ConfigBaseAdv
{
	@XStreamOmitField
	protected String vhostName;

	@JsonProperty("name")
	@XStreamAlias("Name")
	public String templateName;

	public TranscoderTemplateConfigAdv()
	{
		super();
	}
	
	public TranscoderTemplateConfigAdv(String vhostName, String templateName)
	{
		super();
		this.vhostName = vhostName;
		this.templateName = templateName;
		
		addToStringKeyMap(Utils.indexOf("rmit|Gkfi", 4), vhostName);
		addToStringKeyMap(Utils.indexOf("qcjxek\u007fiCobu", 5), templateName);
		
		initUrl();
	}
	
	@Override
	protected void subConstructor(boolean forceInit)
	{
		super.subConstructor(forceInit);
		
		super.pathsForUndocumentedProperties = new ArrayList<String>();
		super.pathsForUndocumentedProperties.add(Utils.indexOf(")Ugf~$X\u007foacr}wq", 6));
	}
	
	@Override
	protected void doInit() throws ResourceException
	{
		super.doInit();
		
		addToStringKeyMapFromRequest(Severity.getChars(69, "1#*8%+?)\u0003/\"5"));
		addToStringKeyMapFromRequest(Severity.getChars(5, "snh{}Djah"));
	}
	
	protected String getBaseDir()
	{
		vhostName = getStringVariable(Severity.getChars(5, "snh{}Djah"));
		String vHostDir = VHostsConfig.getVHostDir(vhostName);		
		return vHostDir + Utils.indexOf(",pwgi{jeoi\u007f!{u|b\u007fuasd", 3);
	}	
	
	@Override
	public String getFilename()
	{
		return getBaseDir() + "/" + getXMLFilename();
	}
	
	@Override
	public boolean hasWarnings()
	{
		return super.hasWarnings();
	}

	@Override
	public boolean isValid(ConstraintValidatorContext context)
	{
		boolean isValidFlag = super.isValid(context);
		return isValidFlag;
	}
	
	@Override
	public boolean loadObject()
	{
		boolean loadFlag = super.loadObject();
		return loadFlag;
	}
	
	public static TranscoderTemplateConfigAdv getObjectFromREST(String templateName, WMSClientSecurity security)
	{
		String url = getUrl(Severity.getChars(555, "}db}{^p\u007fv"), templateName, TranscoderTemplateConfigAdv.class);
		TranscoderTemplateConfigAdv serverListObj = (TranscoderTemplateConfigAdv)getObjectFromREST(url, TranscoderTemplateConfigAdv.class, security);
		return serverListObj;
	}

	public static TranscoderTemplateConfigAdv getObjectFromREST(String templateName, String querystring, WMSClientSecurity security)
	{
		String url = getUrl(Severity.getChars(205, ";& #%\u001c290"), templateName, TranscoderTemplateConfigAdv.class);
		if (querystring != null && !querystring.isEmpty())
		{
			url += "?" + querystring;
		}
		
		TranscoderTemplateConfigAdv serverListObj = (TranscoderTemplateConfigAdv)getObjectFromREST(url, TranscoderTemplateConfigAdv.class, security);
		return serverListObj;
	}
}
