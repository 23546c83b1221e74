/*
 * Lists the SMIL files stored in a virtual host's directory as name-and-link pairs, and hands
 * additions to a single-file handler. A GET fills smileFiles through loadObject, which reads file
 * names from the folder given by getBaseDir. A POST goes to a fresh SMILFileConfig, whose status
 * and error are copied back. The vhost name comes from the constructor or, in doInit, from the
 * request, and getBaseDir and setPathMap read it back from the string variables.
 */
package com.lanteza.wms.rest.vhosts.smilfiles;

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
@XStreamAlias("SMILFiles")
@WMSDescription(get = "Retrieves the list of SMIL Files for the specified VHost", post = "Adds a SMIL File to the list of SMIL Files for the specified VHost", text = "VHost SMIL Files")
@WMSConfig(
        restLocation = "/v2/servers/{serverName}/vhosts/{vhostName}/smilfiles",
        restVerbs = "GET,POST",
        xmlFilename = ""
)
public class SMILFilesConfig extends ConfigBase
{
	@XStreamOmitField
	protected String vhostName;

	/**
	 * Filled only by setPathMap and not serialised by XStream.
	 */
	@XStreamOmitField
	protected Map pathMap;

	/**
	 * Serialised as repeated elements with no wrapper in XML and as the smilFiles array in JSON;
	 * it starts empty, so loadObject can append without a null check.
	 */
	@JsonProperty("smilFiles")
	@XStreamImplicit(itemFieldName="SMILFile")
	private List<ShortObject> smileFiles = new ArrayList<ShortObject>();

    public SMILFilesConfig()
    {
    }
    
    public SMILFilesConfig(String vhostName)
	{
		this.vhostName = vhostName;
		// Runs before initUrl, so the key map already holds the vhost name when initUrl is called.
		addToStringKeyMap(Utils.indexOf("",49- -54), vhostName);
		initUrl();
	}
	

    public List<ShortObject> getSmileFiles()
	{
		return smileFiles;
	}

	public void setSmileFiles(List<ShortObject> smileFiles)
	{
		this.smileFiles = smileFiles;
	}

	
	/**
	 * Replaces any earlier map with three entries: the vhost name, its directory from
	 * VHostsConfig, and one more string variable read from the key map.
	 */
	public void setPathMap()
	{
		String vhostName = getStringVariable(Severity.getChars(117-8,""));
		String vhostDir = VHostsConfig.getVHostDir(vhostName);
		pathMap = new HashMap();
		pathMap.put(Severity.getChars(-11- -58,""), vhostName);
		pathMap.put(Severity.getChars(-23- -52,""), vhostDir);
		pathMap.put(Utils.indexOf("",88-70), this.getStringVariable(Utils.indexOf("",653/187)));

	}

    @Override
	protected void doInit() throws ResourceException
	{
		super.doInit();
		// After base initialisation, copies the vhost value from the request into the key map so
		// later string-variable lookups can find it.
		addToStringKeyMapFromRequest(Severity.getChars(72+49,""));
	}
    
	@Override
	public boolean isValid(ConstraintValidatorContext context)
    {
		return super.isValid(context);
	}

	@Override
	public boolean hasWarnings()
	{
		return false;
	}

	/**
	 * Resolves the vhost's directory through VHostsConfig and appends a fixed suffix; the result
	 * is the folder that loadObject lists.
	 */
	protected String getBaseDir()
    {
		String vhostName = getStringVariable(Utils.indexOf("",6+17));
		String vhostDir = VHostsConfig.getVHostDir(vhostName);
		return vhostDir + Utils.indexOf("",54-26);
	}

	@Override
	public boolean loadObject()
	{
	    String baseDirPath = getBaseDir();
        File baseDir = new File(baseDirPath);
        // The filter keeps only names ending in a fixed suffix; list returns null when the path is
        // not a readable directory, and the check below then leaves the list unchanged.
        String[] smilFilenames = baseDir.list(new FilenameFilter()
        {
            public boolean accept(File dir, String name)
            {
                return name.endsWith(Severity.getChars(114-50,""));
            }
        });
        
	    if (smilFilenames != null)
        {
    		for(String smilFilename:smilFilenames)
    		{
    			// Drops the last five characters of each name: a 14-character file name gives an
    			// entry name of its first 9 characters, whose link is restURI with that name
    			// appended.
    			String name = smilFilename.substring(0, smilFilename.length() - 5);
    			smileFiles.add(new ShortObject(name, restURI + "" + name));
    		}
        }
		// Returns true even when the directory is missing; entries are appended without clearing
		// the list, so a second call adds them again.
		return true;
	}
	
	@Override
	public Representation post(Representation entity)
	{
		// A new single-file config handles the body with the current request; its status, and any
		// recorded exception as XML, are then copied onto this response.
		SMILFileConfig smilFile = new SMILFileConfig();
		Representation response = smilFile.post(entity, getRequest());
		setStatus(smilFile.getStatus());
		if (smilFile.currentException != null)
			getResponse().setEntity(smilFile.currentException.getXML(), MediaType.APPLICATION_XML);

		return response;
	}

    public static SMILFilesConfig getObjectFromREST(String vhostName, WMSClientSecurity authentication)
    {
        // Builds the collection URL from one key bound to vhostName, then fetches and casts the
        // result.
        String url = getUrl(Severity.getChars(-9- -25,""), vhostName, SMILFilesConfig.class);
        return (SMILFilesConfig)getObjectFromREST(url, SMILFilesConfig.class, authentication);
    }
}
