/*
 * Lists the SDP files of a virtual host. loadObject scans the vhost directory resolved from the
 * request, keeps names ending in a fixed suffix, and turns each into a short object whose id is
 * the name minus its last four characters and whose link is built from the REST URI. POST is
 * delegated to a new SDPFileConfig, with its status and error XML copied back. The list is only
 * added to, so calling loadObject twice on one instance lists each file twice.
 */
package com.lanteza.wms.rest.vhosts.sdpfiles;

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
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.validation.ConstraintValidatorContext;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.codehaus.jackson.annotate.JsonProperty;
import org.restlet.data.MediaType;
import org.restlet.representation.Representation;
import org.restlet.resource.ResourceException;

@JsonAutoDetect(JsonMethod.NONE)
@WMSDescription(text = "VHost SDP Files", get = "Retrieves the list of SDP Files for the specified VHost")
@XStreamAlias("SDPFiles")
@WMSConfig(restLocation = "/v2/servers/{serverName}/vhosts/{vhostName}/sdpfiles", restVerbs = "GET", xmlFilename = "")
public class SDPFilesConfig extends ConfigBase
{
	/**
	 * Kept out of XML; set only by the constructor here, while loading reads the vhost from the
	 * request.
	 */
	@XStreamOmitField
	protected String vhostName;

	/**
	 * Written as one JSON array and as repeated implicit XML elements.
	 */
	@JsonProperty("sdpFiles")
	@XStreamImplicit(itemFieldName = "SDPFile")
	private List<ShortObject> sdpFiles = new ArrayList<ShortObject>();

	@XStreamOmitField
	protected Map pathMap;
	
	public SDPFilesConfig()
	{
	}

	/**
	 * For a caller that already knows the vhost: records it in the string key map and then builds
	 * the URL.
	 */
	public SDPFilesConfig(String vhostName)
	{
		this.vhostName = vhostName;
		addToStringKeyMap(Utils.indexOf("", 41 - 2), vhostName);
		this.initUrl();
	}
	
	public List<ShortObject> getSdpFiles()
	{
		return sdpFiles;
	}

	public void setSdpFiles(List<ShortObject> SDPFiles)
	{
		this.sdpFiles = SDPFiles;
	}

	/**
	 * Builds a fresh map of three entries: the request's vhost name, that vhost's directory, and
	 * another request variable.
	 */
	public void setPathMap()
	{
		String requestVhostName = getStringVariable(Severity.getChars(948 / 151, ""));
		pathMap = new HashMap();
		pathMap.put(Severity.getChars(-50 - -27, ""), requestVhostName);
		pathMap.put(Severity.getChars(49 - -51, ""), VHostsConfig.getVHostDir(requestVhostName));
		pathMap.put(Severity.getChars(71 - 3, ""), getStringVariable(Severity.getChars(828 / 196, "")));
	}

	@Override
	protected void doInit() throws ResourceException
	{
		super.doInit();
		addToStringKeyMapFromRequest(Utils.indexOf("", 1244/327));
		
	}

	@Override
	public boolean isValid(ConstraintValidatorContext context)
	{
		
		return super.isValid(context);
	}
	
	@Override
	public boolean hasWarnings()
	{
		// Always reports no warnings.
		return false;
	}

	protected String getBaseDir()
	{
		// The vhost comes from the request variable, so this needs a request context.
		String baseDir = VHostsConfig.getVHostDir(getStringVariable(Severity.getChars(-65 - -2, "")));
		return baseDir + Utils.indexOf("", 57 * 27);
	}

	@Override
	public boolean loadObject()
	{
		String baseDir = getBaseDir();
		// File.list returns null when the path is not a directory or cannot be read.
		String[] fileNames = new File(baseDir).list(new FilenameFilter()
		{
			@Override
			public boolean accept(File dir, String name)
			{
				return name.endsWith(Severity.getChars(39 * 33, ""));
			}
		});

		// A missing or unreadable directory gives an empty list, yet the load still succeeds.
		if (fileNames != null)
		{
			// For example, a 12-character name keeps its first 8 characters as its id.
			for (String fileName : fileNames)
			{
				// strip the four-character file extension
				String id = fileName.substring(0, fileName.length() - 4);
				sdpFiles.add(new ShortObject(id, restURI + "" + id));
			}
		}

		return true;
	}

	@Override
	public Representation post(Representation entity)
	{
		// The new item receives the current request so it can read the body and path itself.
		SDPFileConfig item = new SDPFileConfig();
		Representation rep = item.post(entity, getRequest());
		this.setStatus(item.getStatus());
		if (item.currentException != null)
			this.getResponse().setEntity(item.currentException.getXML(), MediaType.APPLICATION_XML);
		return rep;
	}

	public static SDPFilesConfig getObjectFromREST(String instance, WMSClientSecurity clientSecurity)
	{
		// Fills the URL template for this class using the instance value, then fetches and casts
		// the result.
		String url = getUrl(Utils.indexOf("", -14 - -24), instance, SDPFilesConfig.class);
		return (SDPFilesConfig) getObjectFromREST(url, SDPFilesConfig.class, clientSecurity);
	}

}
