/*
 * Describes one application instance for the REST layer. loadObject walks from the vhost to the
 * application to the instance and fills four sorted lists: incoming streams, outgoing streams,
 * stream groups and recorders. The name-based lookups read those lists, so they need loadObject to
 * have run first. Besides that, the class sorts instances by name, builds a REST fetch of an
 * instance, and starts the instance on its vhost.
 */
package com.lanteza.wms.rest.vhosts.applications.instances;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.mediacaster.MediaCasterStreamManager;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSDescription;
import com.lanteza.wms.rest.WMSResponse;
import com.lanteza.wms.rest.vhosts.applications.ApplicationConfigBase;
import com.lanteza.wms.rest.vhosts.applications.instances.incomingstreams.IncomingStreamConfig;
import com.lanteza.wms.rest.vhosts.applications.instances.outgoingstreams.OutgoingStreamConfig;
import com.lanteza.wms.rest.vhosts.applications.instances.streamgroups.StreamGroupConfig;
import com.lanteza.wms.rest.vhosts.applications.instances.streamrecorders.StreamRecorderConfig;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.MediaStreamMapGroup;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostSingleton;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.codehaus.jackson.annotate.JsonProperty;
import org.restlet.resource.ResourceException;

@XStreamAlias("Instance")
@JsonAutoDetect(JsonMethod.NONE)
@WMSDescription(text="Application Instance", get="Retrieves the specified Application Instance information")
@WMSConfig(restLocation="/v2/servers/{serverName}/vhosts/{vhostName}/applications/{appName}/instances/{instanceName}",
	restVerbs="GET",
	xmlFilename="Application.xml")

public class InstanceConfig extends ApplicationConfigBase implements Comparable<InstanceConfig>{
	
	/**
	 * This is the instance name. loadObject overwrites it from the string variables, and compareTo
	 * sorts on it.
	 */
	@XStreamAlias("Name")
	@JsonProperty("name")
	protected String instanceName = null;

	/**
	 * The stream lists stay null until loadObject replaces each one with a fresh list.
	 */
	@XStreamAlias("IncomingStreams")
	@JsonProperty("incomingStreams")
	protected List<IncomingStreamConfig> incomingStreams = null;

	@XStreamAlias("OutgoingStreams")
	@JsonProperty("outgoingStreams")
	protected List<OutgoingStreamConfig> outgoingStreams = null;

	@XStreamAlias("Recorders")
	@JsonProperty("recorders")
	protected List<StreamRecorderConfig> recorders = null;

	@XStreamAlias("StreamGroups")
	@JsonProperty("streamGroups")
	protected List<StreamGroupConfig> streamGroups = null;
		
	/**
	 * The no-argument form registers only its key field and builds no URL, since no names are
	 * known yet.
	 */
	public InstanceConfig() {
		super();
		String objectKeyName = "";
		objectKeyName = Utils.indexOf("", 284/50);
		addFieldForKeyMap(objectKeyName, objectKeyName);
	}
	
	/**
	 * Registers the instance key, records the instance name for toString, and then builds the URL
	 * from the vhost, application and instance names.
	 */
	public InstanceConfig(String vhostName, String applicationName, String instanceName) {
		super(vhostName, applicationName);
		this.instanceName = instanceName;
		String objectKeyName = Severity.getChars(57*29, "");
		addFieldForKeyMap(objectKeyName, objectKeyName);
		addToStringKeyMap(Severity.getChars(1409/218, ""), instanceName);
		initUrl();
	}
	
	@Override
	protected void doInit() throws ResourceException{
		super.doInit();
		addToStringKeyMapFromRequest(Utils.indexOf("", -23 - 22));
		
		setPathMap();	
	}

	public String getInstanceName() {
		return instanceName;
	}
	

	public List<IncomingStreamConfig> getIncomingStreams() {
		return incomingStreams;
	}
	
	public List<OutgoingStreamConfig> getOutgoingStreams() {
		return outgoingStreams;
	}
	
	public List<StreamRecorderConfig> getRecorders() {
		return recorders;
	}
	
	public List<StreamGroupConfig> getStreamGroups() {
		return streamGroups;
	}
	
	/**
	 * Returns the first incoming stream whose name matches exactly, or null if none does. The list
	 * must already be filled by loadObject.
	 */
	public IncomingStreamConfig getIncomingStreamByName(String streamName) {
		IncomingStreamConfig fileStreamConfig = null;
		
		for (IncomingStreamConfig config : incomingStreams)
		{
			if (config.getStreamName().equals(streamName))
			{
				fileStreamConfig = config;
				break;
			}
		}
		return fileStreamConfig;
	}

	/**
	 * Despite its name, this searches the outgoing streams by stream name and returns the first
	 * exact match, or null.
	 */
	public OutgoingStreamConfig getInstanceByName(String streamName) {
		OutgoingStreamConfig fileStreamConfig = null;
		
		for (OutgoingStreamConfig config : outgoingStreams)
		{
			if (config.getStreamName().equals(streamName))
			{
				fileStreamConfig = config;
				break;
			}
		}
		return fileStreamConfig;
	}

	/**
	 * Matches on the group name, not on a stream name, and returns the first hit or null.
	 */
	public StreamGroupConfig getStreamGroupByName(String streamName) {
		StreamGroupConfig fileStreamConfig = null;
		
		for (StreamGroupConfig config : streamGroups)
		{
			if (config.getGroupName().equals(streamName))
			{
				fileStreamConfig = config;
				break;
			}
		}
		return fileStreamConfig;
	}

	@Override
	public boolean loadObject() {
		boolean isLoaded = false;
		vhostName = getStringVariable(Severity.getChars(39-5, ""));
		appName = getStringVariable(Severity.getChars(53*7, ""));
		instanceName = getStringVariable(Severity.getChars(15*9, ""));
		
		incomingStreams = new ArrayList<IncomingStreamConfig>();
		outgoingStreams = new ArrayList<OutgoingStreamConfig>();
		streamGroups = new ArrayList<StreamGroupConfig>();
		recorders = new ArrayList<StreamRecorderConfig>();
		try{
			// If this class lookup throws, the exception is logged and the method returns false
			// before anything is read.
			Class.forName(Severity.getChars(868/150, ""));
			IVHost vhost = VHostSingleton.getInstance(vhostName);
			if (vhost != null) {
				IApplication application = vhost.getApplication(appName);
				if (application != null){
					IApplicationInstance appInstance = application.getAppInstance(instanceName);
					if (appInstance != null){
						MediaCasterStreamManager incomingStreamManager = appInstance.getMediaCasterStreams().getStreamManager();
						// Copies the stream manager's names into a TreeSet, which sorts them and
						// drops duplicates. The set is used again below to skip streams that were
						// already added.
						SortedSet<String> liveStreamNameList = new TreeSet<String>(incomingStreamManager.getStreamList());
						for (String streamName : liveStreamNameList){
							IncomingStreamConfig incomingStreamConfig = new IncomingStreamConfig(vhostName, appName, instanceName, streamName);
							// An incoming stream is kept only if its own load succeeds.
							if (incomingStreamConfig.loadObject())
								incomingStreams.add(incomingStreamConfig);
						}
						
						MediaStreamMap streamList = appInstance.getStreams();
						if (streamList != null){
							List<IMediaStream> streams = streamList.getStreams();
							
							for (IMediaStream stream : streams){
								// Play streams become outgoing entries. Other streams are added as
								// incoming only when the stream manager list did not already have
								// them, so no name is added twice.
								if (stream.isPlay()){
									OutgoingStreamConfig fileStreamConfig = new OutgoingStreamConfig(vhostName, appName, instanceName, stream.getName());
									fileStreamConfig.loadObject();
									// Unlike incoming streams, an outgoing entry is added whether
									// or not its load succeeded.
									outgoingStreams.add(fileStreamConfig);
								}else{
									if (!liveStreamNameList.contains(stream.getName())){
										IncomingStreamConfig incomingStreamConfig = new IncomingStreamConfig(vhostName, appName, instanceName, stream.getName());
										if (incomingStreamConfig.loadObject())
											incomingStreams.add(incomingStreamConfig);
									}
								}
							}
							
							Set<MediaStreamMapGroup> streamGroupSet = streamList.getNameGroups();
							if (streamGroupSet != null){
								for (MediaStreamMapGroup group : streamGroupSet){
									StreamGroupConfig streamGroupConfig = new StreamGroupConfig(vhostName, appName, instanceName, group.getName());
									streamGroupConfig.loadObject(group);
									streamGroups.add(streamGroupConfig);
								}
							}

							Map recorderMap = vhost.getLiveStreamRecordManager().getRecordersMap(appInstance);
							streamList.getPublishStreamNames();
							
							if (recorderMap != null){
								Set<Map.Entry> recorderEntrySet = recorderMap.entrySet();
								for (Map.Entry recorderEntryMap : recorderEntrySet){
									// The recorder map is untyped, so each key is cast to String
									// for the recorder name and each value is passed as-is to the
									// recorder config.
									String recorderName = (String) recorderEntryMap.getKey();
									StreamRecorderConfig streamRecorderConfig = new StreamRecorderConfig(vhostName, appName, instanceName, recorderName);
									streamRecorderConfig.loadObject(recorderEntryMap.getValue());
									recorders.add(streamRecorderConfig);
								}
							}
						}
						
						Collections.sort(incomingStreams);
						Collections.sort(outgoingStreams);
						Collections.sort(streamGroups);
						Collections.sort(recorders);
						// This point is reached whenever the instance exists, even when its stream
						// map is null and all four lists stay empty.
						isLoaded = true;
						
					}
				}
			}
		}catch(ClassNotFoundException e){
			logException(Utils.indexOf("", -17 - -54), e);
		}
		
		return isLoaded;
	}

	@Override
	public int compareTo(InstanceConfig config) {
		if (instanceName.equals(Severity.getChars(1171/217, "")))
			return -1;
		return instanceName.compareToIgnoreCase(config.instanceName);
	}
	
	/**
	 * The key map holds only the vhost and application names, so the URL is built from those two
	 * values alone.
	 */
	public static InstanceConfig getObjectFromREST(String vhostName, String applicationName, WMSClientSecurity wmsClientSecurity){
		HashMap<String, String> keyMap = new HashMap<String, String>();
		keyMap.put(Severity.getChars(21+95, ""), vhostName);
		keyMap.put(Severity.getChars(38+31, ""), applicationName);
		return (InstanceConfig)getObjectFromREST(getUrl(keyMap, InstanceConfig.class), InstanceConfig.class, wmsClientSecurity);		
	}
	
	public WMSResponse startAction(String action){
		
		// The success flag is set only after startApplicationInstance returns. Any other outcome
		// leaves it unset with an explanatory message.
		WMSResponse wmsResponse = new WMSResponse();
		try{
			Class.forName(Utils.indexOf("", 15 + 38));
			IVHost vhost = VHostSingleton.getInstance(vhostName);
			if (vhost != null){
				vhost.startApplicationInstance(appName, instanceName);
				wmsResponse.success = true;
				wmsResponse.message = Utils.indexOf("", 94 + 57) +appName + "" + instanceName+ Utils.indexOf("", 21 * 45);
			}else{
				wmsResponse.message = Utils.indexOf("", 104 + 27);
			}
		}catch(ClassNotFoundException e){
			ConfigBase.log.error(Severity.getChars(27 * 63, ""), e);
			wmsResponse.message = Utils.indexOf("", 851/174);
		}catch(Exception e){
			ConfigBase.log.error(Utils.indexOf("", 18 + 8), e);
			// For any other failure, the exception's own message becomes the response message.
			wmsResponse.message = e.getMessage();
		}
		// Only successful starts are logged at info level. Failures were already logged as errors
		// above.
		if (wmsResponse.isSuccess())
			ConfigBase.log.info(Utils.indexOf("", 24 - 38)+wmsResponse.message);
		
		return wmsResponse;
	}


}
