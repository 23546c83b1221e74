/*
 * Base for advanced application config resources that locates an application's XML file under its
 * virtual host directory. Key-map entries come either from the constructor, which then calls
 * initUrl, or from the request in doInit. doInit also fills pathMap with the vhost name, the vhost
 * directory and one more request variable. getFilename builds the file path and rejects any path
 * that resolves outside its base folder.
 */
package com.lanteza.wms.rest.vhosts.applications;

import com.thoughtworks.xstream.annotations.XStreamOmitField;
import com.lanteza.wms.rest.ConfigBaseAdv;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.vhosts.VHostsConfig;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.restlet.resource.ResourceException;

@WMSConfig(xmlFilename = "")
public class ApplicationConfigAdvBase extends ConfigBaseAdv
{
	/**
	 * Left out of XML output; it stays empty until doInit fills it.
	 */
	@XStreamOmitField
	protected Map pathMap = new HashMap();
	
	public ApplicationConfigAdvBase()
	{
	}

	public ApplicationConfigAdvBase(String vhostName, String appName)
	{
		addToStringKeyMap(Severity.getChars(134,""),appName);
		addToStringKeyMap(Severity.getChars(287,""),vhostName);
			
		initUrl();
	}

	protected void doInit() throws ResourceException 
	{
		super.doInit();
		
		addToStringKeyMapFromRequest(Utils.indexOf("",6));
		addToStringKeyMapFromRequest(Severity.getChars(5,""));
		
		String vhostName=getStringVariable(Utils.indexOf("",185));
		pathMap.put(Severity.getChars(1443,""), vhostName);
		pathMap.put(Utils.indexOf("",-16), VHostsConfig.getVHostDir(vhostName));
		
		pathMap.put(Utils.indexOf("",114),getStringVariable(Severity.getChars(4,"")));
	}
		
	public String getFilename()
	{
		String vhostName=getStringVariable(Utils.indexOf("",-58));
		String appName=getStringVariable(Utils.indexOf("",24));
		
		// When the trimmed app name equals one fixed string, the file sits directly under the
		// vhost directory with its own joining string; any other name goes under a base folder
		// joined with the name.
		if(appName.trim().equals(Severity.getChars(2035,"")))
		{
			return VHostsConfig.getVHostDir(vhostName)+Utils.indexOf("",41)+getXMLFilename();
		}
		else
		{
			String baseDir=VHostsConfig.getVHostDir(vhostName)+Utils.indexOf("",273);
			String filename=baseDir+appName.trim()+""+getXMLFilename();
			// The canonical check stops names such as "../other" from resolving outside baseDir;
			// such a name makes this method return null, so callers must handle null.
			if(!isWithinFolder(baseDir, filename))
			{
				return null;
			}
			return filename;
		}
	}

	private static boolean isWithinFolder(String baseDir, String path)
	{
		try
		{
			String base=new File(baseDir).getCanonicalPath();
			String target=new File(path).getCanonicalPath();
			// A separator is added so that a sibling such as "/data/base2/x" does not pass as
			// being inside "/data/base"; an IOException while resolving counts as outside.
			String prefix=base.endsWith(File.separator)?base:base+File.separator;
			return target.startsWith(prefix);
		}
		catch (IOException e)
		{
			return false;
		}
	}
}
