/*
 * The advanced-settings counterpart of StreamFileConfig, built on ConfigBaseAdv and served at the
 * stream file's adv location with GET and PUT. It locates the same file the same way. doInit
 * records vhostName and streamfileName. getBaseDir and setPathMap borrow the folder and the path
 * variables from a StreamFilesConfig that is given a copy of stringKeyMap.
 */
package com.lanteza.wms.rest.vhosts.streamfiles;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamOmitField;
import com.lanteza.wms.rest.ConfigBaseAdv;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSDescription;
import com.lanteza.wms.rest.WMSPathVariable;

import java.io.File;
import java.util.Map;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.restlet.resource.ResourceException;

// The advanced settings of a vhost stream file
@JsonAutoDetect(JsonMethod.NONE)
@XStreamAlias("StreamFile")
@WMSDescription(text="VHost Advanced Stream File", get="Retrieves the Advanced Stream File configuration", put="Updates the Advanced Stream File configuration")
@WMSConfig(restLocation="/v2/servers/{serverName}/vhosts/{vhostName}/streamfiles/{streamfileName}/adv", restVerbs="GET,PUT", xmlFilename="{streamfileName}.stream")
public class StreamFileConfigAdv extends ConfigBaseAdv
{
	@XStreamOmitField
	protected String vhostName;

	@XStreamOmitField
	@WMSPathVariable(description="The stream file name without the extension")
	protected String streamfileName;

	@XStreamOmitField
	protected Map pathMap;

	public StreamFileConfigAdv()
	{
	}

	@Override
	protected void doInit() throws ResourceException
	{
		// The keys are added after the base init; getBaseDir and setPathMap need them in
		// stringKeyMap.
		super.doInit();
		addToStringKeyMapFromRequest("vhostName");
		addToStringKeyMapFromRequest("streamfileName");
	}

	public void setPathMap()
	{
		StreamFilesConfig files = new StreamFilesConfig();
		files.stringKeyMap.putAll(stringKeyMap);
		files.setPathMap();
		pathMap = files.pathMap;
	}

	protected String getBaseDir()
	{
		StreamFilesConfig files = new StreamFilesConfig();
		files.stringKeyMap.putAll(stringKeyMap);
		return files.getBaseDir();
	}

	@Override
	public String getFilename()
	{
		// Only the file-name part of getXMLFilename is joined to the stream-file folder, as in
		// StreamFileConfig. Both classes share the same xmlFilename pattern.
		return new File(getBaseDir(), new File(getXMLFilename()).getName()).getPath();
	}
}
