/*
 * Serves one vhost stream file over REST. The file is named after the streamfileName path variable
 * with a .stream extension, and it lives in the folder StreamFilesConfig finds for the vhost.
 * doInit records vhostName and streamfileName from the request into stringKeyMap. getBaseDir and
 * setPathMap then give a copy of that map to a fresh StreamFilesConfig and reuse its result, so
 * the file list and the single file follow one folder rule. loadObject reads the file as plain
 * text, not XML.
 */
package com.lanteza.wms.rest.vhosts.streamfiles;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamOmitField;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSDescription;
import com.lanteza.wms.rest.WMSJSONVariable;
import com.lanteza.wms.rest.WMSPathVariable;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.codehaus.jackson.annotate.JsonProperty;
import org.restlet.resource.ResourceException;

// A vhost stream file (<name>.stream in the vhost's stream-file folder): the URI of the stream it names
@JsonAutoDetect(JsonMethod.NONE)
@XStreamAlias("StreamFile")
@WMSDescription(text="VHost Stream File", get="Retrieves the specified Stream File configuration", put="Updates the specified Stream File configuration", post="Adds the specified Stream File configuration", delete="Deletes the specified Stream File configuration")
@WMSConfig(restLocation="/v2/servers/{serverName}/vhosts/{vhostName}/streamfiles/{streamfileName}", restVerbs="GET,DELETE,PUT,POST", xmlFilename="{streamfileName}.stream")
public class StreamFileConfig extends ConfigBase
{
	@XStreamOmitField
	protected String vhostName;

	@XStreamOmitField
	@WMSPathVariable(description="The stream file name without the extension")
	protected String streamfileName;

	@XStreamOmitField
	protected Map pathMap;

	@WMSJSONVariable(name="uri")
	@JsonProperty("uri")
	@XStreamAlias("URI")
	protected String uri;

	/**
	 * Sorted by option name because it is a TreeMap. Values are the trimmed text after the first
	 * '='.
	 */
	@XStreamOmitField
	protected TreeMap<String, Object> extraOptions = new TreeMap<String, Object>();

	public StreamFileConfig()
	{
	}

	public String getUri()
	{
		return uri;
	}

	public void setUri(String uri)
	{
		this.uri = uri;
	}

	@Override
	protected void doInit() throws ResourceException
	{
		super.doInit();
		// The keys must be in stringKeyMap before getBaseDir or setPathMap run, since both copy
		// that map.
		addToStringKeyMapFromRequest("vhostName");
		addToStringKeyMapFromRequest("streamfileName");
	}

	// the vhost's variables for expanding paths, as the stream-file list sets them
	public void setPathMap()
	{
		StreamFilesConfig files = new StreamFilesConfig();
		// putAll copies the entries present now; later changes to this object's map do not reach
		// files.
		files.stringKeyMap.putAll(stringKeyMap);
		files.setPathMap();
		pathMap = files.pathMap;
	}

	// the folder of the vhost's stream files, as the stream-file list finds it
	protected String getBaseDir()
	{
		StreamFilesConfig files = new StreamFilesConfig();
		files.stringKeyMap.putAll(stringKeyMap);
		return files.getBaseDir();
	}

	@Override
	public String getFilename()
	{
		// Only the last path element of the XML file name is kept. If getXMLFilename gives
		// "a/b/cam1.stream", the result is the base folder joined with "cam1.stream".
		return new File(getBaseDir(), new File(getXMLFilename()).getName()).getPath();
	}

	@Override
	protected boolean exists()
	{
		return new File(getFilename()).exists();
	}

	// the first line of the file is the stream's URI; "name=value" lines after it are extra options
	@Override
	public boolean loadObject()
	{
		// A missing file returns false before any read, leaving uri and extraOptions as they were.
		if (!exists())
			return false;
		try
		{
			List<String> lines = Files.readAllLines(new File(getFilename()).toPath(), StandardCharsets.UTF_8);
			// An empty file gives a null uri; otherwise the blanks around line one are trimmed.
			uri = lines.isEmpty() ? null : lines.get(0).trim();
		}
		catch (IOException e)
		{
			// On a read error uri keeps its earlier value and the options are not reloaded.
			logException("stream file " + getFilename(), e);
			return false;
		}
		// The file is read a second time for the options. An error there is only logged, and
		// loadObject still returns true.
		loadExtraOptions(getFilename());
		return true;
	}

	protected void loadExtraOptions(String cachePath)
	{
		// Cleared first, so options from an earlier load don't survive even when this read fails.
		extraOptions.clear();
		try
		{
			List<String> lines = Files.readAllLines(new File(cachePath).toPath(), StandardCharsets.UTF_8);
			// Math.min keeps subList legal on an empty file, where it runs from 0 to 0 and yields
			// nothing. Otherwise line one, the uri, is skipped.
			for (String line : lines.subList(Math.min(1, lines.size()), lines.size()))
			{
				int eq = line.indexOf('=');
				// eq > 0 drops lines without '=' and lines that start with it. For example,
				// "a=b=c" stores a -> "b=c", and a repeated name keeps its last value.
				if (eq > 0)
					extraOptions.put(line.substring(0, eq).trim(), line.substring(eq + 1).trim());
			}
		}
		catch (IOException e)
		{
			logException("stream file options " + cachePath, e);
		}
	}
}
