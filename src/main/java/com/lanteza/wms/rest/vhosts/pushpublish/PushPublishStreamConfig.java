/*
 * Keeps the settings for one push-publish source stream of a virtual host and reads, writes and
 * deletes them in a shared text map file. In that file each stream sits on one line made of the
 * source stream name and a JSON object of options. Loading goes through indentXml, which parses
 * the matching line into extraOptions, and then loadObjectFromFile copies each annotated option
 * into its field. Saving runs the other way: it merges the field values into the options read from
 * the line and rewrites the whole file with that line replaced or appended. Deleting rewrites the
 * file without the stream's line, and exists checks the stream against the vhost's list of source
 * streams.
 */
package com.lanteza.wms.rest.vhosts.pushpublish;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamOmitField;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.ShortObject;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSDescription;
import com.lanteza.wms.rest.WMSJSONVariable;
import com.lanteza.wms.rest.WMSResponse;
import com.lanteza.wms.rest.vhosts.VHostsConfig;
import com.lanteza.wms.util.PushPublishUtils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.util.HashMap;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonMethod;
import org.codehaus.jackson.annotate.JsonProperty;
import org.codehaus.jackson.map.ObjectMapper;
import org.restlet.resource.ResourceException;

@JsonAutoDetect(JsonMethod.NONE)
@JsonIgnoreProperties(ignoreUnknown=true)

@XStreamAlias("PushPublishStream")
@WMSDescription(text="VHost PushPublish Stream",
				get="Retrieves the specified PushPublish Stream configuration",
				put="Updates the specified PushPublish Stream configuration",
				post="Adds the specified PushPublish Stream configuration",
				delete="Deletes the specified PushPublish Stream configuration"
				)

@WMSConfig(	restLocation = "/v2/servers/{serverName}/vhosts/{vhostName}/pushpublish/sourcestreams/{sourceStreamName}",
			restVerbs = "GET,POST,PUT,DELETE",
			xmlFilename = "PushPublishMap.txt")

public class PushPublishStreamConfig  extends ConfigBase implements Comparable<PushPublishStreamConfig> {

	/**
	 * Left out of XStream output; it is set by the two-argument constructor and overwritten by
	 * getBaseDir from a string variable.
	 */
	@XStreamOmitField
	protected String vhostName;
	
	/**
	 * This field has no WMSJSONVariable, so the load and save loops skip it; it is the key that
	 * starts this stream's line in the map file.
	 */
	@JsonProperty("sourceStreamName")
	@XStreamAlias("SourceStreamName")
	protected String sourceStreamName;

	/**
	 * Every field marked WMSJSONVariable is copied between the map file's JSON object and this
	 * object, under the annotation's name, or under the field name when that name is empty.
	 */
	@JsonProperty("profile")
	@XStreamAlias("Profile")
	@WMSJSONVariable(name="profile")
	protected String profile;

	@JsonProperty("streamName")
	@XStreamAlias("StreamName")
	@WMSJSONVariable(name="streamName")
	protected String streamName;

	@JsonProperty("host")
	@XStreamAlias("Host")
	@WMSJSONVariable(name="host")
	protected String host;

	/**
	 * Ports, timeouts and thresholds are held as strings and written to the file as given, with no
	 * number check.
	 */
	@JsonProperty("port")
	@XStreamAlias("Port")
	@WMSJSONVariable(name="port")
	protected String port;

	@JsonProperty("application")
	@XStreamAlias("Application")
	@WMSJSONVariable(name="application")
	protected String applicationName;

	@JsonProperty("applicationInstance")
	@XStreamAlias("ApplicationInstance")
	@WMSJSONVariable(name="applicationInstance")
	protected String applicationInstance;

	@JsonProperty("userName")
	@XStreamAlias("UserName")
	@WMSJSONVariable(name="userName")
	protected String userName;
	
	@JsonProperty("password")
	@XStreamAlias("Password")
	@WMSJSONVariable(name="password")
	protected String password;

	@JsonProperty("akamai.network")
	@XStreamAlias("Akamai.Network")
	@WMSJSONVariable(name="akamai.network")
	protected String akamai_network;

	@JsonProperty("akamai.streamId")
	@XStreamAlias("Akamai.StreamId")
	@WMSJSONVariable(name="akamai.streamId")
	protected String akamai_streamId;

	/**
	 * A boolean with a default is left out of the file while it equals its default, so this one is
	 * written only when true.
	 */
	@JsonProperty("akamai.sendToBackupServer")
	@XStreamAlias("Akamai.SendToBackupServer")
	@WMSJSONVariable(name="akamai.sendToBackupServer", hasDefault=true, defaultBoolean=false)
	protected boolean akamai_sendToBackupServer = false;

	/**
	 * Defaults to true, so save writes it only when it has been set to false.
	 */
	@JsonProperty("akamai.HDNetwork")
	@XStreamAlias("Akamai.HDNetwork")
	@WMSJSONVariable(name="akamai.HDNetwork", hasDefault=true, defaultBoolean=true)
	protected boolean akamai_HDNetwork = true;
	
	@JsonProperty("akamai.hostId")
	@XStreamAlias("Akamai.hostId")
	@WMSJSONVariable(name="akamai.hostId")
	protected String akamai_hostId;

	@JsonProperty("akamai.eventName")
	@XStreamAlias("Akamai.eventName")
	@WMSJSONVariable(name="akamai.eventName")
	protected String akamai_eventName;
		
	@JsonProperty("adaptiveGroups")
	@XStreamAlias("AdaptiveGroups")
	@WMSJSONVariable(name="adaptiveGroups")
	protected String adaptiveGroups;
	
	@JsonProperty("cupertino.renditions")
	@XStreamAlias("Cupertino.renditions")
	@WMSJSONVariable(name="cupertino.renditions")
	protected String cupertino_renditions;

	@JsonProperty("sendStreamCloseCommands")
	@XStreamAlias("SendStreamCloseCommands")
	@WMSJSONVariable(name="sendStreamCloseCommands", hasDefault=true, defaultBoolean=false)
	protected boolean sendStreamCloseCommands = false;

	@JsonProperty("sendOriginalTimecodes")
	@XStreamAlias("SendOriginalTimecodes")
	@WMSJSONVariable(name="sendOriginalTimecodes", hasDefault=true, defaultBoolean=false)
	protected boolean sendOriginalTimecodes = false;

	@JsonProperty("originalTimecodeThreshold")
	@XStreamAlias("OriginalTimecodeThreshold")
	@WMSJSONVariable(name="originalTimecodeThreshold")
	protected String originalTimecodeThreshold;

	@JsonProperty("videoPort")
	@XStreamAlias("VideoPort")
	@WMSJSONVariable(name="videoPort")
	protected String videoPort;
	
	@JsonProperty("audioPort")
	@XStreamAlias("AudioPort")
	@WMSJSONVariable(name="audioPort")
	protected String audioPort;

	@JsonProperty("streamWaitTimeout")
	@XStreamAlias("StreamWaitTimeout")
	@WMSJSONVariable(name="streamWaitTimeout")
	protected String streamWaitTimeout;

	@JsonProperty("rtpWrap")
	@XStreamAlias("RTPWrap")
	@WMSJSONVariable(name="rtpWrap")
	protected String rtpWrap;

	/**
	 * Default 63: with timeToLive at 63 nothing is written; at 64 the save loop compares 63 with
	 * 64 and stores "64" as a string.
	 */
	@JsonProperty("timeToLive")
	@XStreamAlias("TimeToLive")
	@WMSJSONVariable(name="timeToLive", hasDefault=true, defaultInt=63)
	protected int timeToLive = 63;

	/**
	 * Holds the JSON object parsed from this stream's line; after a load only keys that matched no
	 * annotated field are left in it, and an empty map becomes null.
	 */
	@JsonProperty("extraOptions")
	@XStreamAlias("ExtraOptions")
	protected HashMap<String, Object> extraOptions;

	@JsonProperty("debugLog")
	@XStreamAlias("DebugLog")
	@WMSJSONVariable(name="debugLog", hasDefault=true, defaultBoolean=false)
	protected boolean debugLog = false;
	
	@JsonProperty("debugPackets")
	@XStreamAlias("DebugPackets")
	@WMSJSONVariable(name="debugPackets", hasDefault=true, defaultBoolean=false)
	protected boolean debugPackets = false;
	
	
	/**
	 * Registers two field names in the key map, each mapped to itself; the names come from
	 * Severity.getChars and Utils.indexOf lookups.
	 */
	public PushPublishStreamConfig()
	{
		super();
		String name = Severity.getChars(8 - -37, "");
		this.addFieldForKeyMap(name, name);
		name = Utils.indexOf("", 909 / 175);
		this.addFieldForKeyMap(name, name);
	}

	/**
	 * Builds a config addressed by vhost and source stream name; both values also go into the
	 * string key map, which feeds the URL used to save and delete.
	 */
	public PushPublishStreamConfig(String vhostName, String sourceStreamName)
	{
		super();
		this.vhostName = vhostName;
		this.sourceStreamName = sourceStreamName;

		// setup the Url to be used to save and delete
		this.addToStringKeyMap(Utils.indexOf("", 289 / 60), vhostName);
		// Both key entries are added before initUrl so they are in place when it runs.
		this.addToStringKeyMap(Utils.indexOf("", 260 / 39), sourceStreamName);
		this.initUrl();
		
		// The same two-entry field-key registration as the no-argument constructor, using names
		// from Utils.indexOf.
		String name = Utils.indexOf("", 95 - 13);
		this.addFieldForKeyMap(name, name);
		name = Utils.indexOf("", 15 * 7);
		this.addFieldForKeyMap(name, name);
	}	
	
	public String getProfile() {
		return profile;
	}

	public void setProfile(String profile) {
		this.profile = profile;
	}

	public String getHost() {
		return host;
	}

	public void setHost(String host) {
		this.host = host;
	}

	public String getSourceStreamName() {
		return sourceStreamName;
	}

	public void setSourceStreamName(String sourceStreamName) {
		this.sourceStreamName = sourceStreamName;
	}

	public String getStreamName() {
		return streamName;
	}

	public void setStreamName(String streamName) {
		this.streamName = streamName;
	}

	public String getApplicationName() {
		return applicationName;
	}

	public void setApplicationName(String application) {
		this.applicationName = application;
	}

	public String getPort() {
		return port;
	}

	public void setPort(String port) {
		this.port = port;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getVideoPort() {
		return videoPort;
	}

	public void setVideoPort(String videoPort) {
		this.videoPort = videoPort;
	}

	public String getAudioPort() {
		return audioPort;
	}

	public void setAudioPort(String audioPort) {
		this.audioPort = audioPort;
	}

	public String getRtpWrap() {
		return rtpWrap;
	}

	public void setRtpWrap(String rtpWrap) {
		this.rtpWrap = rtpWrap;
	}

	public String getApplicationInstance() {
		return applicationInstance;
	}

	public void setApplicationInstance(String applicationInstance) {
		this.applicationInstance = applicationInstance;
	}

	public String getAkamai_network() {
		return akamai_network;
	}

	public void setAkamai_network(String akamai_network) {
		this.akamai_network = akamai_network;
	}

	public String getAkamai_streamId() {
		return akamai_streamId;
	}

	public void setAkamai_streamId(String akamai_streamId) {
		this.akamai_streamId = akamai_streamId;
	}

	public boolean isAkamai_sendToBackupServer() {
		return akamai_sendToBackupServer;
	}

	public void setAkamai_sendToBackupServer(boolean akamai_sendToBackupServer) {
		this.akamai_sendToBackupServer = akamai_sendToBackupServer;
	}

	public boolean isAkamai_HDNetwork() {
		return akamai_HDNetwork;
	}

	public void setAkamai_HDNetwork(boolean akamai_HDNetwork) {
		this.akamai_HDNetwork = akamai_HDNetwork;
	}

	public boolean isSendStreamCloseCommands() {
		return sendStreamCloseCommands;
	}

	public void setSendStreamCloseCommands(boolean sendStreamCloseCommands) {
		this.sendStreamCloseCommands = sendStreamCloseCommands;
	}

	public boolean isSendOriginalTimecodes() {
		return sendOriginalTimecodes;
	}

	public void setSendOriginalTimecodes(boolean sendOriginalTimecodes) {
		this.sendOriginalTimecodes = sendOriginalTimecodes;
	}

	public String getOriginalTimecodeThreshold() {
		return originalTimecodeThreshold;
	}

	public void setOriginalTimecodeThreshold(String originalTimecodeThreshold) {
		this.originalTimecodeThreshold = originalTimecodeThreshold;
	}

	public String getStreamWaitTimeout() {
		return streamWaitTimeout;
	}

	public void setStreamWaitTimeout(String streamWaitTimeout) {
		this.streamWaitTimeout = streamWaitTimeout;
	}

	public int getTimeToLive() {
		return timeToLive;
	}

	public void setTimeToLive(int timeToLive) {
		this.timeToLive = timeToLive;
	}

	public HashMap<String, Object> getExtraOptions() {
		return extraOptions;
	}

	public void setExtraOptions(HashMap<String, Object> extraOptions) {
		this.extraOptions = extraOptions;
	}

	public boolean isDebugLog() {
		return debugLog;
	}

	public void setDebugLog(boolean debugLog) {
		this.debugLog = debugLog;
	}

	public boolean isDebugPackets() {
		return debugPackets;
	}

	public void setDebugPackets(boolean debugPackets) {
		this.debugPackets = debugPackets;
	}

	public String getAkamai_hostId() {
		return akamai_hostId;
	}

	public void setAkamai_hostId(String akamai_hostId) {
		this.akamai_hostId = akamai_hostId;
	}

	public String getAkamai_eventName() {
		return akamai_eventName;
	}

	public void setAkamai_eventName(String akamai_eventName) {
		this.akamai_eventName = akamai_eventName;
	}

	public String getAdaptiveGroups() {
		return adaptiveGroups;
	}

	public void setAdaptiveGroups(String adaptiveGroups) {
		this.adaptiveGroups = adaptiveGroups;
	}

	public String getCupertino_renditions() {
		return cupertino_renditions;
	}

	public void setCupertino_renditions(String cupertino_renditions) {
		this.cupertino_renditions = cupertino_renditions;
	}

	@Override
	protected void doInit() throws ResourceException
	{
		// The base init runs first; then two names are taken from the request into the string key
		// map.
		super.doInit();
		
		// add the items to the string key list that are passed in the Url
		String name = Severity.getChars(67 + 38, "");
		addToStringKeyMapFromRequest(name);
		name = Severity.getChars(61 * 35, "");
		addToStringKeyMapFromRequest(name);
	}

	
	public String getVhostName() {
		return vhostName;
	}

	public void setVhostName(String vhostName) {
		this.vhostName = vhostName;
	}	
	
	/**
	 * Side effect: vhostName is replaced by the string variable read here before the vhost
	 * directory is looked up.
	 */
	protected String getBaseDir()
	{
		vhostName = this.getStringVariable(Utils.indexOf("", -41 - -14));
		String vhostDir = VHostsConfig.getVHostDir(vhostName);
		// The result is the vhost directory followed by a fixed suffix, and getFilename appends
		// the map file name to it.
		return vhostDir + Utils.indexOf("", -53 - 18);
	}

	@Override
	public String getFilename()
	{
		return getBaseDir() + "" + this.getXMLFilename();
	}

	@Override
	protected boolean exists()
	{
		// Answers through the vhost's list of source streams, not through the map file.
		boolean res = false;
    	PushPublishStreamsConfig pushPublishStreamsConfig = null;
   		 
    	pushPublishStreamsConfig = new PushPublishStreamsConfig(this.vhostName);
    	res = pushPublishStreamsConfig.loadObject();
		
    	// If that list can't be loaded, the stream counts as missing.
    	if (!res)
    		return res;
    	
    	res = false;
		if (pushPublishStreamsConfig.getSourceStreams() != null)
			for (ShortObject shortObject : pushPublishStreamsConfig.getSourceStreams()) {
		        // The |= keeps scanning every entry, and a single id equal to sourceStreamName
		        // makes the result true.
		        res |= shortObject.getId().equals(this.sourceStreamName);
			}

    	return res;
		
	}
	
	@Override
	protected boolean loadObjectFromFile(String file) {
		
		// Fills extraOptions with the parsed JSON of this stream's line before the fields are
		// taken from it.
		indentXml(file);
		
		try {
			
			// Only fields with a WMSJSONVariable annotation are handled; extraOptions and
			// vhostName have none.
			for (Field field : getDeclaredFields()) {
			    
				WMSJSONVariable jsonVariable = null;
				Object value = null;
		        String typeVal = "";
				
			    if ((jsonVariable = field.getAnnotation(WMSJSONVariable.class)) != null) {
					String key = jsonVariable.name();
					String fieldName = field.getName().replace("", "");
					if (key.isEmpty())
						key = fieldName;
					
					// PushPublishUtils picks which key of extraOptions stands for this name, and
					// the matched entry is removed so it doesn't stay behind as an extra option.
					String mapKey = PushPublishUtils.GetMapStringKey(extraOptions.keySet(), key);
					
					value = null;
					if (mapKey != null)
						value = extraOptions.remove(mapKey);
					
					if (value != null)
					{
						// The value is turned into a string and parsed for the field's type, for
						// example {timeToLive: 10} gives "10" and then setInt 10; a boolean takes
						// Boolean.parseBoolean, so any text but "true" in any case gives false.
						typeVal = value+"";
						if (field.getType() == int.class) {
							field.setInt(this, Integer.parseInt(typeVal));
						}
						else if (field.getType() == long.class) {
							field.setLong(this, Long.parseLong(typeVal));
						}
						else if (field.getType() == String.class) {
							field.set(this, typeVal);
						}
						else if (field.getType() == boolean.class) {
							field.setBoolean(this, Boolean.parseBoolean(typeVal));
						}
						extraOptions.remove(key);
					}
					else
						super.missingVariables.add(fieldName);         
			    }
			}
			
			// An empty map becomes null, so a stream with no unknown keys holds no extra options.
			if (extraOptions.size() == 0)
				extraOptions = null;

			
		}
		catch(Exception e)
		{
			// An exception from parsing or reflection is logged, and the method still returns
			// true, so fields set before the failure stay set.
			logException(Utils.indexOf("", 31 + 11), e);
		}		
		
		return true;
	}	
	
	// reads this stream's options from the map file into extraOptions
	private final void indentXml(String file)
	{
		try
		{
			File f = new File(file);
			if (f.exists())
			{
				// store the last modified time as the version
				version = f.lastModified()+"";

				boolean done = false;
			    FileInputStream fstream = new FileInputStream(file);
			    // Get the object of DataInputStream
			    DataInputStream in = new DataInputStream(fstream);
		        BufferedReader br = new BufferedReader(new InputStreamReader(in));
		        String strLine;

		        ObjectMapper mapper = new ObjectMapper();
		        // Lenient parsing lets a line hold JSON like {profile:'rtmp'}, with unquoted names
		        // and single quotes.
		        mapper.configure(JsonParser.Feature.ALLOW_UNQUOTED_FIELD_NAMES, true);
		        mapper.configure(JsonParser.Feature.ALLOW_SINGLE_QUOTES, true);

		        //Read lines from the file, returns null when end of stream reached
		        while ((strLine = br.readLine()) != null){
		        	
		        	strLine = strLine.trim();
		        	// Blank lines and lines starting with '-' or '#' are skipped as comments.
		        	if (strLine.length() == 0 || strLine.charAt(0) == '-' || strLine.charAt(0) == '#')
		        		continue;

		        
		        	String[] vals = strLine.split("");
		        	boolean isThisOne = false;
		        	// A line is used only if it splits into at least two pieces and the first
		        	// equals sourceStreamName; the second piece is parsed as the JSON object.
		        	if (vals.length > 1)
		        		if (vals[0].equals(this.sourceStreamName))
		        			isThisOne = true;
		        		
		        	if (isThisOne)
		        	{
				        // Each matching line replaces extraOptions, so if the name occurs twice
				        // the last line wins.
				        this.extraOptions = mapper.readValue(vals[1], HashMap.class);
				        done = true;
		        	}
		        	
		        }
		        
		        //Close the input stream
		        br.close();
			}
		}
		catch (Exception e)
		{
			// A read or JSON error is logged and not thrown, and extraOptions keeps what it held
			// before the failing line.
			logException(Utils.indexOf("", 612 / 122), e);
		}
		
		
	}

	@Override
    public WMSResponse saveNewObject() throws ConfigBaseException
    {
    	return super.saveNewObject();
    }
	
	@Override
	protected WMSResponse saveObjectToFile(String file)
	{
		WMSResponse response = new WMSResponse();

		// While inTradeShowMode is set, the file isn't touched and the response reports success
		// with a message.
		if (inTradeShowMode)
		{
			log.warn(Utils.indexOf("", 974 / 197) + file + Severity.getChars(33 * 53, ""));
			response.success = true;
			response.message = Utils.indexOf("", 76 - 62);
			return response;		
		}

		// Both names are refreshed from string variables so the line written below carries the
		// current source stream name.
		this.vhostName = getStringVariable(Utils.indexOf("", 63 * 29));
		this.sourceStreamName = this.getStringVariable(Utils.indexOf("", 49 * 21));

		// get the existing file to modify or add
		extraOptions = new HashMap<String, Object>();	// temp symbol storage map
		indentXml(file);
		extraOptions.remove(Utils.indexOf("", -10 - 16));
		
		ObjectMapper mapper = new ObjectMapper();
		
		try 
		{
		
			WMSJSONVariable jsonVariable = null;
			String value = null;
	        
			for (Field field : getDeclaredFields()) {
			    
				if ((jsonVariable = field.getAnnotation(WMSJSONVariable.class)) != null)
				{
			        String fieldName = field.getName();					
			        String key = jsonVariable.name();
			        
	        		boolean save = false;

			        if (key.isEmpty())
						key = fieldName;

					// With no saveFieldList every annotated field is a candidate; otherwise only
					// fields whose names are in the list.
					if (saveFieldList == null)
						save = true;
					else if (saveFieldList.contains(fieldName))
						save = true;							
					if (save)
					{
						
						value = null;
						// A null field is never written, and neither is an empty string; booleans
						// and ints are never null and always become text.
						if (field.get(this) != null)
							value = field.get(this) + "";
						
						if (value != null)
						{
							if (!value.isEmpty())
							{
								// make sure we are not dealing with the default value
								save = !jsonVariable.hasDefault();	// no default value specified, so always save it
								
								// check if the value is equal to default
								if (!save)
								{
									if (field.getType() == int.class) {
										if (jsonVariable.defaultInt() != field.getInt(this))
											save = true;
									}
									else if (field.getType() == long.class) {
										// long fields with a default are not compared, so they are not saved
									}
									else if (field.getType() == boolean.class) {
										if (jsonVariable.defaultBoolean() != field.getBoolean(this))
											save = true;
									}
									else if (field.getType() == String.class) {
										// do nothing here
									}
									
								} 

								// now make sure we want to save the field
								if (save)
									extraOptions.put(key, value);									
							}
						} 
					}
						
			    }
			    
			}

			// build the string to replace the line or add a new one
			String outstr = sourceStreamName + "" + mapper.writeValueAsString(extraOptions);
			
			String sep = System.getProperty(Utils.indexOf("", 103 + 73));
			
			String value1 = "";
			File f = new File(file);
			// A file that doesn't exist yet is created and gets only this stream's line.
			if (!f.exists())
			{
				f.createNewFile();
				value1 = outstr;
			}
			else
			{
				boolean found = false;
				FileInputStream fstream = new FileInputStream(file);
			    // Get the object of DataInputStream
			    DataInputStream in = new DataInputStream(fstream);
		        BufferedReader br = new BufferedReader(new InputStreamReader(in));
		        String strLine;

		        //Read lines from the file, returns null when end of stream reached
		        while ((strLine = br.readLine()) != null){

		        	strLine = strLine.trim();
		        	// Comment and blank lines are copied through, trimmed, with the separator put
		        	// back.
		        	if (strLine.length() == 0 || strLine.charAt(0) == '-' || strLine.charAt(0) == '#')
		        	{
		            	value1 += strLine + sep;
		            	
		        		continue;
		        	}

		        	// A line whose first piece equals the stream name is swapped for the new line,
		        	// and every other line is kept, trimmed.
		        	String[] vals = strLine.split("");
		        	if (vals.length > 1)
		        		if (vals[0].equals(this.sourceStreamName))
			        	{
		        			strLine = outstr;
		        			found = true;
			        	}
		        			
		        	value1 += strLine + sep;
		        	
		        }
		        br.close();
				
				// A new stream is added at the end with no separator after it.
				if (!found)
					value1 += outstr;
			}
			
			//Write the new file
	        BufferedWriter out = new BufferedWriter(new FileWriter(new File(file), false));
	        out.write(value1);
	        out.close();
			
			// Success is set only after the write; on an exception the error is logged and the
			// response keeps its default values.
			response.success = true;	        
		}
		catch (Exception e)
		{
			log.error(Utils.indexOf("", 25 * 13) + file, e);
		}
				
		return response;
	}

	// delete this stream's line from the map file
	@Override
	public WMSResponse deleteObject() {

		WMSResponse response = new WMSResponse();

		// In trade-show mode nothing is deleted and success is reported at once.
		if (inTradeShowMode)
		{
			logWarn(Severity.getChars(64 - 44, "") + sourceStreamName + Utils.indexOf("", 17 - -34));
			response.success = true;
			response.message = Utils.indexOf("", 38 - 59);
			return response;		
		}

		// The read-and-rewrite runs while holding readWriteLockObj.
		synchronized (readWriteLockObj)
		{

			try 
			{
			
				String sep = System.getProperty(Severity.getChars(269 / 66, ""));
				
				String value = "";
				// getFilename is evaluated again here and for the write, and each time it
				// refreshes vhostName through getBaseDir.
				FileInputStream fstream = new FileInputStream(getFilename());
			    // Get the object of DataInputStream
			    DataInputStream in = new DataInputStream(fstream);
		        BufferedReader br = new BufferedReader(new InputStreamReader(in));
		        String strLine;

		        //Read lines from the file, returns null when end of stream reached
		        while ((strLine = br.readLine()) != null){

		        	strLine = strLine.trim();
		        	// Blank and comment lines are kept, trimmed, so only stream lines can be
		        	// removed.
		        	if (strLine.length() == 0 || strLine.charAt(0) == '-' || strLine.charAt(0) == '#')
		        	{
		            	value += strLine + sep;
		        		continue;
		        	}

		        	String[] vals = strLine.split("");
		        	if (vals.length > 1)
		        		if (vals[0].equals(this.sourceStreamName))
			        	{
		        			// Every line whose first piece equals sourceStreamName is dropped, so
		        			// duplicate entries all go.
		        			strLine = null;
			        	}
		        	
		        	if (strLine != null)
		        		value += strLine + sep;
		        	
		        }

		        br.close();
	            //Write the new file
	            BufferedWriter out = new BufferedWriter(new FileWriter(new File(getFilename()), false));
	            out.write(value);
	            out.close();
		        
				// Success is reported even when no line matched, because the file is rewritten
				// unchanged.
				response.success = true;	        
		        		        
			}
			catch (Exception e)
			{
				log.error(Utils.indexOf("", -19 - -48) + sourceStreamName, e);
			}
		}
		return response;
	}

	
	/**
	 * Puts the vhost and source stream name into path variables under names from
	 * Severity.getChars, fills the URL template for this class, fetches the object over REST and
	 * casts it back.
	 */
	public static PushPublishStreamConfig getObjectFromREST(String vhostName, String sourceStreamName, WMSClientSecurity wmsClientSecurity)
	{
		HashMap<String, Object> pathVars = new HashMap<String, Object>();
		pathVars.put(Severity.getChars(1034 / 230, ""), vhostName);
		pathVars.put(Severity.getChars(244 / 60, ""), sourceStreamName);
		return (PushPublishStreamConfig)getObjectFromREST(getUrl(pathVars, PushPublishStreamConfig.class), PushPublishStreamConfig.class, wmsClientSecurity);
 
	}	
	
	
	@Override
	public int compareTo(PushPublishStreamConfig config) {
		// Orders configs by source stream name alone, so "camA" comes before "camB"; a null name
		// throws.
		return this.sourceStreamName.compareTo(config.sourceStreamName);
	}	

	@Override
	public boolean equals(Object obj) {
		// Matches only objects of exactly this class, or a String holding the same source stream
		// name, so equals("camA") is true for a config named camA.
		if (obj.getClass() == PushPublishStreamConfig.class)
			return sourceStreamName.equals(((PushPublishStreamConfig)obj).sourceStreamName);
		if (obj.getClass() == String.class)
			return sourceStreamName.equals((String)obj);
		return false;
	}
	
	
}
