/*
 * Serves the REST resource listing a virtual host's transcoder templates, in JSON and XML.
 * loadObject lists the files in the vhost's template directory and turns each one into a name plus
 * a link under restURI. post hands the request to a single-template config object for the same
 * vhost, then copies back its status and any error body. loadObject, getBaseDir and post each
 * re-read the vhost name from the request variables rather than relying only on the constructor.
 */
package com.lanteza.wms.rest.vhosts.transcoder;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamImplicit;
import com.thoughtworks.xstream.annotations.XStreamOmitField;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.ShortObject;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSDescription;
import com.lanteza.wms.rest.vhosts.VHostsConfig;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.List;

import javax.validation.ConstraintValidatorContext;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.codehaus.jackson.annotate.JsonProperty;
import org.restlet.data.MediaType;
import org.restlet.representation.Representation;
import org.restlet.resource.ResourceException;

/**
 * With auto-detection off, only properties marked with JsonProperty appear in JSON, which here
 * means templates.
 */
@JsonAutoDetect(JsonMethod.NONE)
@XStreamAlias("TranscoderTemplates")
@WMSDescription(text="VHost Transcoder Templates", get="Retrieves the list of Transcoder Template Configurations for the specified VHost", post="Adds a Transcoder Templates Configuration to the specified VHost")
@WMSConfig(restLocation="/v2/servers/{serverName}/vhosts/{vhostName}/transcoder/templates", restVerbs="GET,POST", xmlFilename="")
public class TranscoderTemplatesConfig extends ConfigBase 
{

	/**
	 * Kept out of the XML output; it only selects which vhost directory is read.
	 */
	@XStreamOmitField
	protected String vhostName = null;
	
	/**
	 * Each entry is written as one Template element in XML, with no wrapping element.
	 */
	@JsonProperty("templates") @XStreamImplicit(itemFieldName="Template") private List<ShortObject> templates = new ArrayList<ShortObject>();
	
	public TranscoderTemplatesConfig()
	{
	}
	
	public TranscoderTemplatesConfig(String vhostName)
	{ 
		this.vhostName = vhostName;
		// The name is registered in the key map before initUrl runs.
		addToStringKeyMap(Severity.getChars(-17 - -2, "':<'!\u001865<"), vhostName);
		initUrl();
	}
	
	public String getVhostName() {
		return vhostName;
	}

	public void setVhostName(String vhostName) {
		this.vhostName = vhostName;
	}

	public List<ShortObject> getTemplates() {
		return this.templates;
	}

	public void setTemplates(List<ShortObject> templates) {
		this.templates = templates;
	}
	
	@Override
	protected void doInit() throws ResourceException
	{
		super.doInit();
		// After the base setup, copies the request's value for this key into the key map.
		addToStringKeyMapFromRequest(Utils.indexOf("4++62\t)$/", 78 + 20));
	}

	@Override
	public boolean isValid(ConstraintValidatorContext context)
	{
		boolean valid = super.isValid(context);
		return valid;
	}
	
	@Override
	public boolean hasWarnings()
	{
		// Never reports warnings.
		return false;
	}
	
	protected String getBaseDir()
	{
		// Overwrites the field from the request, so a name set earlier by the constructor or
		// setter is replaced.
		vhostName = getStringVariable(Utils.indexOf("|cc~zAq|w", 88 - 46));
		String vhostDir = VHostsConfig.getVHostDir(vhostName);

		return vhostDir+Severity.getChars(6825 / 21, "j25)'9(#)+=\u007f%7>$97#=*");
	}
	
	@Override
	public boolean loadObject()
	{
		vhostName = getStringVariable(Severity.getChars(524 / 158, "uljusFhgn"));
		
		String baseDir = getBaseDir();
		File f = new File(baseDir);
		
		// File.list returns null when the directory is missing or unreadable, which the check
		// below handles; an empty directory yields an empty array and so an empty list.
		String[] files = f.list(new FilenameFilter() {
			@Override
			public boolean accept(File f, String filename) {
				return filename.endsWith(Utils.indexOf("*}kk", 543 / 133));
			}
		});
		
		if (files != null)
		{
			for (String templateName : files)
			{
				// Drops the last four characters of each matched name, so a 10-character name
				// keeps its first 6.
				templateName = templateName.substring(0, templateName.length() - 4);
				// Entries are appended to whatever the list already holds.
				templates.add(new ShortObject(templateName, restURI+"/"+templateName));
			}
		}
		
		// Reports success even when no directory or no file was found.
		return true;
	}

	@Override
	public Representation post(Representation entity)
	{
		vhostName = getStringVariable(Utils.indexOf("`\u007fwjnU}p{", -61 - 13));
		
		// The whole POST is delegated to a single-template config for this vhost, created with an
		// empty name.
		TranscoderTemplateConfig templateconfig = new TranscoderTemplateConfig(vhostName, "");
		Representation representation = templateconfig.post(entity, getRequest());
		this.setStatus(templateconfig.getStatus());
		// If the delegate recorded an exception, its XML becomes the response body, while the
		// delegate's representation is still returned.
		if (((ConfigBase) templateconfig).currentException != null)
		{
			getResponse().setEntity(((ConfigBase) templateconfig).currentException.getXML(), MediaType.APPLICATION_XML);
		}
		return representation;
	}	
	
	public static TranscoderTemplatesConfig getObjectFromREST(String vhostName, WMSClientSecurity security)
	{
		// Builds the resource URL for the given vhost, then fetches the object and casts it to
		// this type.
		String url = getUrl(Severity.getChars(351, ")(.17\n$+\""), vhostName, TranscoderTemplatesConfig.class);
		return (TranscoderTemplatesConfig)getObjectFromREST(url, TranscoderTemplatesConfig.class, security);
	}
}
