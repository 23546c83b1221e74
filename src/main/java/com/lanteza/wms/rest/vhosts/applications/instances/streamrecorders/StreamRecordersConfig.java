/*
 * Lists the stream recorders of one application instance and creates new ones. loadObject walks
 * from the vhost to the application to the instance, then asks the vhost's live stream record
 * manager for that instance's recorders. It wraps each recorder in a StreamRecorderConfig loaded
 * from the live object and sorts the list. post hands creation to a fresh StreamRecorderConfig and
 * copies back its status and any error XML, while getObjectFromREST builds the client URL from the
 * vhost and instance names.
 */
package com.lanteza.wms.rest.vhosts.applications.instances.streamrecorders;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamImplicit;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.livestreamrecord.manager.IStreamRecorder;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSDescription;
import com.lanteza.wms.rest.vhosts.applications.ApplicationConfigBase;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostSingleton;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.codehaus.jackson.annotate.JsonProperty;
import org.restlet.data.MediaType;
import org.restlet.representation.Representation;

@JsonAutoDetect(JsonMethod.NONE)
@XStreamAlias("StreamRecorders")
@WMSDescription(text = "Application Instance Stream Recorders", get="Retrieves the list of Stream Recorders for the specified Application Instance", post="Creates a new Stream Recorder in the specified Application Instance and starts recording")
@WMSConfig(
		restLocation = "/v2/servers/{serverName}/vhosts/{vhostName}/applications/{appName}/instances/{instanceName}/streamrecorders", 
		xmlFilename = "", 
		restVerbs="GET,POST")
public class StreamRecordersConfig extends ApplicationConfigBase
{
	@JsonProperty("instanceName")		@XStreamAlias("InstanceName")
	protected String instanceName;

	/**
	 * Null until loadObject runs; each call replaces it with a new list.
	 */
	@JsonProperty("streamrecorder")		@XStreamImplicit(itemFieldName = "streamRecorders")
	protected List<StreamRecorderConfig> streamRecorders = null;

	public StreamRecordersConfig()
	{
		String keyStr = Severity.getChars(40 + 15, "");
		addFieldForKeyMap(keyStr, keyStr, true);
	}

	public StreamRecordersConfig(String vhostname, String applicationInstance, String instanceName)
	{
		super(vhostname, applicationInstance);
		this.instanceName = instanceName;
		String keyStr = Utils.indexOf("", 1384 / 231);
		addFieldForKeyMap(keyStr, keyStr);
		addToStringKeyMap(Severity.getChars(160 / 49, ""), instanceName);
		initUrl();
	}
	
	public List<StreamRecorderConfig> getStreamRecorders()
	{
		return streamRecorders;
	}


	@Override
	public boolean loadObject()
	{
		boolean rc = false;
		
		vhostName = getStringVariable(Severity.getChars(61 * 19, ""));
		appName = getStringVariable(Severity.getChars(-54 - 36, ""));
		instanceName = getStringVariable(Severity.getChars(55 * 35, ""));
		// A new list on every call means a reload never keeps recorders from an earlier call, and
		// the list is non-null even when a lookup fails.
		streamRecorders = new ArrayList<StreamRecorderConfig>();

		try
		{
			// If this class cannot be loaded, no lookup runs; the exception is logged and an empty
			// list with false is the result.
			Class.forName(Severity.getChars(77 + 65, ""));
			IVHost vhost = VHostSingleton.getInstance(vhostName);
			
			if (vhost != null)
			{
				IApplication application = vhost.getApplication(appName);
				if (application != null)
				{
					IApplicationInstance instance = application.getAppInstance(instanceName);
					if (instance != null)
					{
						// The manager is reached through the vhost and filtered by the instance
						// object found above.
						List<IStreamRecorder> list = vhost.getLiveStreamRecordManager().getRecordersList(instance);
						for(IStreamRecorder recorder : list)
						{
							// Each entry uses the recorder's stream name as its recorder name and
							// is filled from the live recorder object rather than by a new lookup.
							StreamRecorderConfig recorderConfig = new StreamRecorderConfig(vhostName, appName, instanceName, recorder.getStreamName());
							recorderConfig.loadObject(recorder);
							streamRecorders.add(recorderConfig);
						}
						// True once the instance is found, even when it has no recorders and the
						// list is empty.
						rc = true;
					}
				}
			}
		}
		catch (ClassNotFoundException e)
		{
			logException(Utils.indexOf("", 49 * 61), e);
		}
		
		// Sorting runs on every path, including failure with an empty list, and uses
		// StreamRecorderConfig's natural ordering.
		Collections.sort(streamRecorders);
		return rc;
	}

	@Override
	public Representation post(Representation representation)
	{
		Representation rc = null;
		// A blank config parses the request body itself, so this list object only relays the
		// outcome.
		StreamRecorderConfig config = new StreamRecorderConfig();
		rc = config.post(representation, getRequest());
		setStatus(config.getStatus());
		
		// When creation recorded an exception, its XML is set as the response entity with an XML
		// media type.
		if (config.currentException != null)
		{
			getResponse().setEntity(config.currentException.getXML(), MediaType.APPLICATION_XML);
		}
	
		return rc;
	}

	public static StreamRecordersConfig getObjectFromREST(String vhostname, String instanceName, WMSClientSecurity clientSecurity)
	{
		Map<String, String> keys = new HashMap<String, String>();
		// Only two keys are set here, for the vhost and the instance name, before
		// ConfigBase.getUrl builds the URL from them.
		keys.put(Severity.getChars(1074 / 165, ""), vhostname);
		keys.put(Severity.getChars(-13 - 37, ""), instanceName);
		String restUrl = ConfigBase.getUrl(keys, StreamRecordersConfig.class);
		return (StreamRecordersConfig)ConfigBase.getObjectFromREST(restUrl, StreamRecordersConfig.class, clientSecurity);
	}
}
