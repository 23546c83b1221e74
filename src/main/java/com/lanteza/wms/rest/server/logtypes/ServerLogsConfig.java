/*
 * Lists the log files of one type in the server's log directory. loadObject picks a file-name
 * prefix from logType, lists the matching files under getBaseDir and adds one ShortObject per
 * file, pairing a short name with restURI plus that name. exists always returns true, so a missing
 * directory or unknown type gives an empty list rather than a 404.
 */
package com.lanteza.wms.rest.server.logtypes;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamImplicit;
import com.thoughtworks.xstream.annotations.XStreamOmitField;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.ShortObject;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSDescription;
import com.lanteza.wms.rest.WMSPathVariable;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.List;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.codehaus.jackson.annotate.JsonProperty;
import org.restlet.resource.ResourceException;

@JsonAutoDetect(JsonMethod.NONE)
@XStreamAlias("ServerLogs")
@WMSDescription(text="Operations for Server Logs", get="Retrieves the server Logs for the specified log type")
@WMSConfig(restLocation="/v2/servers/{serverName}/logtypes/{logType}/logs", restVerbs="GET", xmlFilename="")
public class ServerLogsConfig extends ConfigBase
{
	@XStreamOmitField
	@WMSPathVariable(values="access,error", description="The type of Log to get")
	protected String logType;
	
	@JsonProperty("serverLogs")
    @XStreamAlias("ServerLogs")
    @XStreamImplicit(itemFieldName="ServerLog")
	protected List<ShortObject> serverLogs;	

	public ServerLogsConfig() 
    {
        initUrl();
        // Registers one computed key in the base key map, used as both field and key.
        String qp = Utils.indexOf("",13-26);
        addFieldForKeyMap(qp,qp);
    }

	@Override
	protected void doInit() throws ResourceException
	{
    	super.doInit();
    	addToStringKeyMapFromRequest(Utils.indexOf("",61*25));
	}

	@Override
	public boolean exists()
    {
        return true;
    }

	protected String getBaseDir()
	{
		String baseDir = wowzaBasePath + Severity.getChars(928/177,"");
		return baseDir;
	}
	
	@Override
	public boolean loadObject()
	{
		boolean ret = super.loadObject();
		
		serverLogs = new ArrayList<ShortObject>();

		String baseDir = getBaseDir();
		File pathDir = new File(baseDir);
		String[] files = null;
		// Each branch keeps only the directory entries whose names start with that type's fixed
		// prefix.
		if (logType.equals(Severity.getChars(25- -3,""))){
			files = pathDir.list(new FilenameFilter() {
			        @Override
			        public boolean accept(File dir, String name) {
			           return name.startsWith(Severity.getChars(124+75,""));
			        }});
			
		}
		else if (logType.equals(Utils.indexOf("",263/79))){
			files = pathDir.list(new FilenameFilter() {
			        @Override
			        public boolean accept(File dir, String name) {
			           return name.startsWith(Severity.getChars(-40-50,""));
			        }});
		}
		// files is null when no type matched or the directory could not be listed; ret then keeps
		// the base result.
		if(files!=null)
		{
		    for(String logfile:files)
		    {
		    	// A name of 31 characters or fewer gets this fixed value. A longer one is cut to
		    	// its last 10 characters, so a 40-character name keeps indexes 30 to 39.
		    	String filename = Severity.getChars(23*3,"");
		    	if(logfile.length()>31)
					filename = logfile.substring(logfile.length()-10, logfile.length());
		    	// The link is restURI with the short name appended.
		    	serverLogs.add(new ShortObject(filename, restURI + filename));
		    }
		    ret = true;
		}
		return ret;
	}
}
