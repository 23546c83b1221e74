/*
 * Base for application config resources that keeps the vhost and app names, puts them into the key
 * map and derives the application's XML file path. The no-argument constructor registers two
 * key-map fields, and the two-argument one stores the names and calls initUrl. doInit adds two
 * request variables and then rebuilds pathMap through setPathMap, so pathMap stays null until
 * doInit or an explicit setPathMap call. getFilename keeps the resolved path inside its base
 * folder.
 */
package com.lanteza.wms.rest.vhosts.applications;

import com.thoughtworks.xstream.annotations.XStreamOmitField;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSResponse;
import com.lanteza.wms.rest.vhosts.VHostsConfig;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.restlet.resource.ResourceException;

@WMSConfig(xmlFilename = "")
public class ApplicationConfigBase extends ConfigBase
{
	@XStreamOmitField
	protected String vhostName;
	
	@XStreamOmitField
	protected String appName;

	@XStreamOmitField
	protected Map pathMap;
	
	public ApplicationConfigBase()
	{
		String firstKey=Severity.getChars(53,"");
		// Each key is registered under the same string for both its field name and its map key.
		addFieldForKeyMap(firstKey, firstKey, true);
		String secondKey=Severity.getChars(4,"");
		addFieldForKeyMap(secondKey, secondKey, true);
	}

	public ApplicationConfigBase(String vhostName, String appName)
	{
		// These fields are stored, but getFilename and setPathMap read the names from the string
		// variables instead.
		this.vhostName=vhostName;
		this.appName=appName;
		addToStringKeyMap(Utils.indexOf("",725),appName);
		addToStringKeyMap(Utils.indexOf("",1935),vhostName);
			
		initUrl();
	}

	protected void doInit() throws ResourceException 
	{
		super.doInit();
		
		addToStringKeyMapFromRequest(Severity.getChars(5,""));
		addToStringKeyMapFromRequest(Severity.getChars(3,""));
		setPathMap();
	}

	public String getFilename()
	{
		String vhostName=getStringVariable(Utils.indexOf("",75));
		String appName=getStringVariable(Severity.getChars(43,""));
		
		// A fixed app name maps to a file directly under the vhost directory; other names are
		// placed under a base folder and checked before use.
		if(appName.trim().equals(Utils.indexOf("",19)))
		{
			return VHostsConfig.getVHostDir(vhostName)+Utils.indexOf("",18)+getXMLFilename();
		}
		else
		{
			String baseDir=VHostsConfig.getVHostDir(vhostName)+Severity.getChars(-51,"");
			String filename=baseDir+appName.trim()+""+getXMLFilename();
			// A name that climbs out of baseDir, for example "../x", resolves outside it and makes
			// this method return null rather than a path.
			if(!isWithinFolder(baseDir, filename))
			{
				return null;
			}
			return filename;
		}
	}

	/**
	 * Protected and static so subclasses can reuse it; both paths are resolved canonically, and
	 * the added separator keeps "/a/b2" from matching base "/a/b".
	 */
	protected static boolean isWithinFolder(String baseDir, String path)
	{
		try
		{
			String base=new File(baseDir).getCanonicalPath();
			String target=new File(path).getCanonicalPath();
			String prefix=base.endsWith(File.separator)?base:base+File.separator;
			return target.startsWith(prefix);
		}
		catch (IOException e)
		{
			return false;
		}
	}

	@Override
	public WMSResponse saveObject() throws ConfigBaseException 
	{
		// Only delegates to the superclass and adds no behavior.
		return super.saveObject();
	}

	public void setPathMap()
	{
		String vhostName=getStringVariable(Utils.indexOf("",82));
		
		// Each call replaces the map with a new one rather than adding to the old one.
		pathMap=new HashMap();
		pathMap.put(Severity.getChars(16,""), vhostName);
		pathMap.put(Severity.getChars(6,""), VHostsConfig.getVHostDir(vhostName));
		
		pathMap.put(Severity.getChars(121,""),getStringVariable(Utils.indexOf("",1479)));
	}

}
