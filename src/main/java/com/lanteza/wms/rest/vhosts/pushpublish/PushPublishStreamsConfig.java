/*
 * Publishes the list of push-publish source streams for one virtual host as a REST resource backed
 * by a plain-text map file rather than XML. loadObjectFromFile empties the list, records the
 * file's modification time as the version, and turns each usable line into a short object whose
 * link is built from the resource's REST URI. POST is handed to a new single-stream config object,
 * and that object's status and any error XML are copied onto this response. The vhost name comes
 * from the constructor or, while a request is handled, from the request variable read in
 * getBaseDir.
 */
package com.lanteza.wms.rest.vhosts.pushpublish;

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

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.codehaus.jackson.annotate.JsonProperty;
import org.restlet.data.MediaType;
import org.restlet.representation.Representation;
import org.restlet.resource.ResourceException;

@JsonAutoDetect(JsonMethod.NONE)
@WMSDescription(text = "VHost PushPublish Streams", get = "Retrieves the list of PushPublish Streams for the specified VHost",
		post = "Adds a PushPublish Stream to list of PushPublish Streams for the specified VHost")
@XStreamAlias("PushPublishStreams")
@WMSConfig(restLocation = "/v2/servers/{serverName}/vhosts/{vhostName}/pushpublish/sourcestreams", restVerbs = "GET,POST", xmlFilename = "PushPublishMap.txt")
public class PushPublishStreamsConfig extends ConfigBase
{
	/**
	 * Kept out of XML; set by the constructor or setter, and overwritten from the request whenever
	 * getBaseDir runs.
	 */
	@XStreamOmitField
	protected String vhostName = null;

	/**
	 * Written as one JSON array property and as repeated implicit XML elements, one per stream;
	 * rebuilt on every file load.
	 */
	@JsonProperty("streamsStreams")
	@XStreamImplicit(itemFieldName = "Streams")
	private List<ShortObject> sourceStreams = new ArrayList<ShortObject>();

	/**
	 * Registers a field-key mapping whose key and value are the same string.
	 */
	public PushPublishStreamsConfig()
	{
		String key = Utils.indexOf("", 175);
		addFieldForKeyMap(key, key);
	}

	/**
	 * For a caller that already knows the vhost: records it in the string key map and then builds
	 * the URL.
	 */
	public PushPublishStreamsConfig(String vhostName)
	{
		this.vhostName = vhostName;
		addToStringKeyMap(Severity.getChars(92, ""), vhostName);
		initUrl();
	}
	
	public String getVhostName()
	{
		return this.vhostName;
	}

	public void setVhostName(String vhostName)
	{
		this.vhostName = vhostName;
	}	

	public List<ShortObject> getSourceStreams()
	{
		return sourceStreams;
	}

	public void setSourceStreams(List<ShortObject> sourceStreams)
	{
		this.sourceStreams = sourceStreams;
	}

	@Override
	protected void doInit() throws ResourceException
	{
		super.doInit();
		// Runs after the base init so the request value is added on top of what the base set up.
		addToStringKeyMapFromRequest(Severity.getChars(614/102, ""));
	}

	protected String getBaseDir()
	{
		// Side effect: replaces any vhostName given to the constructor or setter with the
		// request's value.
		vhostName = getStringVariable(Utils.indexOf("", 253/73));
		String baseDir = VHostsConfig.getVHostDir(vhostName);
		return baseDir + Severity.getChars(107 + 79, "");
	}
	
	@Override
	public boolean exists()
	{
		// Always reports existing; a missing map file is treated as an empty list in
		// loadObjectFromFile.
		return true;
	}

	@Override
	protected boolean loadObjectFromFile(String fileName)
	{
		boolean ret = false;
		// Clearing first makes a reload replace rather than append; a read that fails midway keeps
		// only the entries added before the failure.
		sourceStreams.clear();
		
		try
		{
			File file = new File(fileName);
			if (!file.exists())
			{
				// A missing file counts as a successful load with an empty list, and the version
				// is left as it was.
				ret = true;
			}
			else
			{
				// The version is the modification time in milliseconds as a decimal string, e.g.
				// 12345 becomes "12345".
				version = file.lastModified() + "";
				
				FileInputStream fstream = new FileInputStream(fileName);
				DataInputStream in = new DataInputStream(fstream);
				BufferedReader br = new BufferedReader(new InputStreamReader(in));
				String strLine = "";
				while ((strLine = br.readLine()) != null)
				{
					// Trimming first means indented blank and comment lines are also skipped.
					strLine = strLine.trim();
					// skip blank lines and comment lines
					if (strLine.length() == 0 || strLine.charAt(0) == '-' || strLine.charAt(0) == '#')
						continue;

					String[] parts = strLine.split("");
					// A line must split into at least two parts; the first part is used both as
					// the id and as the end of the link.
					if (parts.length > 1)
					{
						sourceStreams.add(new ShortObject(parts[0], restURI + "" + parts[0]));
					}
				}
				br.close();
				ret = true;
			}
		}
		catch (Exception e)
		{
			// Any exception is logged as a warning with the file name, and ret stays false.
			log.warn(Severity.getChars(118 - 66, "") + fileName, e);
		}
		return ret;
	}

	@Override
	public Representation post(Representation entity)
	{
		// The new item receives the current request so it can read the body and path itself.
		PushPublishStreamConfig item = new PushPublishStreamConfig();
		Representation rep = item.post(entity, getRequest());
		this.setStatus(item.getStatus());
		// When the item recorded an exception, its XML replaces the response entity.
		if (item.currentException != null)
			this.getResponse().setEntity(item.currentException.getXML(), MediaType.APPLICATION_XML);
		return rep;
	}

	public static PushPublishStreamsConfig getObjectFromREST(String instance, WMSClientSecurity clientSecurity)
	{
		// Fills the URL template for this class using the instance value, then fetches and casts
		// the result.
		String url = getUrl(Utils.indexOf("", 576/85), instance, PushPublishStreamsConfig.class);
		return (PushPublishStreamsConfig) getObjectFromREST(url, PushPublishStreamsConfig.class, clientSecurity);
	}
}
