/*
 * Represents one named stream group of an application instance for the REST layer, serialized by
 * Jackson and XStream through the annotated fields. loadObject walks the vhost, application and
 * instance to find the live group by name, then copies its name, transcode flag and sorted member
 * list. The reset, disconnect and remove actions then call the HTTP stream manager with those
 * values. The actions depend on members having been loaded first, which StreamGroupAction does
 * before dispatch. compareTo orders groups by name, ignoring case, for StreamGroupsConfig's
 * listing.
 */
package com.lanteza.wms.rest.vhosts.applications.instances.streamgroups;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.http.streammanager.HTTPStreamManager;
import com.lanteza.wms.medialist.MediaList;
import com.lanteza.wms.medialist.MediaListRendition;
import com.lanteza.wms.medialist.MediaListSegment;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSDescription;
import com.lanteza.wms.rest.WMSResponse;
import com.lanteza.wms.rest.vhosts.applications.ApplicationConfigBase;
import com.lanteza.wms.stream.MediaStreamMapGroup;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostSingleton;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.codehaus.jackson.annotate.JsonProperty;
import org.restlet.data.Status;
import org.restlet.resource.ResourceException;

@JsonAutoDetect(JsonMethod.NONE)
@XStreamAlias("StreamGroup")
@WMSDescription(	text = "Application Instance Stream Group", 
					get = "Retrieves the specified StreamGroup configuration",
					put = "Updates the specified StreamGroup configuration")

@WMSConfig( restLocation = "/v2/servers/{serverName}/vhosts/{vhostName}/applications/{appName}/instances/{instanceName}/streamgroups/{groupName}", 
			restVerbs = "GET", 
			xmlFilename = "Application.xml")

public class StreamGroupConfig extends ApplicationConfigBase implements Comparable<StreamGroupConfig>
{
	@JsonProperty("groupName")
	@XStreamAlias("GroupName")
	protected String groupName;

	@JsonProperty("instanceName")
	@XStreamAlias("InstanceName")
	protected String instanceName;
	
	/**
	 * Rendition names from the group's first media list segment, some with a four-character prefix
	 * removed, sorted ignoring case. It stays null until loadObject(Object) runs.
	 */
	@JsonProperty("members")
	@XStreamAlias("Members")
	protected List<String> members;
	
	@JsonProperty("isTranscodeResult")
	@XStreamAlias("IsTranscodeResult")
	protected boolean isTranscodeResult;
	
	/**
	 * Registers two field keys and binds the instance and group names into the string key map.
	 * initUrl runs last, after the vhost and application from the super call and these two values
	 * are all set.
	 */
	public StreamGroupConfig(String vhostName, String appName, String instanceName, String groupName)
	{
		super(vhostName, appName);
		this.instanceName = instanceName;
		this.groupName = groupName;
        addFieldForKeyMap(Utils.indexOf("", 39+66),Utils.indexOf("", 39+66));
        addToStringKeyMap(Utils.indexOf("", 127-106),instanceName);
        addFieldForKeyMap(Severity.getChars(93+95, ""),Severity.getChars(93+95, ""));
        addToStringKeyMap(Utils.indexOf("", 38-(-58)),groupName);
		initUrl();
	}
	
	/**
	 * Registers two field keys but binds no values, so the vhost, application, instance and group
	 * names are left unset.
	 */
	public StreamGroupConfig()
	{
		addFieldForKeyMap(Utils.indexOf("", 15+56),Utils.indexOf("", 15+56));
        addFieldForKeyMap(Severity.getChars(497/118, ""),Severity.getChars(497/118, ""));
	}
	
	@Override
	protected void doInit() throws ResourceException
	{
		super.doInit();		
		this.addToStringKeyMapFromRequest(Utils.indexOf("", 210/59));
		this.addToStringKeyMapFromRequest(Utils.indexOf("", 46-(-44)));
		this.setPathMap();
	}

	public String getGroupName()
	{
		return groupName;
	}
	
	public List<String> getMembers()
	{
		return members;
	}

	public boolean isTranscodeResult()
	{
		return isTranscodeResult;
	}

	/**
	 * Returns true only if the vhost, application, instance and group set all exist and some
	 * group's name equals groupName. The class lookup comes first; if it fails, the exception is
	 * logged and the method returns false. If several groups share the name, each one is loaded in
	 * turn and the last one wins.
	 */
	public boolean loadObject()
	{
		boolean success = false;
		
		try
		{
			Class.forName(Severity.getChars(750/213, ""));
			
			IVHost vhost = VHostSingleton.getInstance(vhostName);
			if (vhost != null)
			{
				IApplication app = vhost.getApplication(appName);
				if (app != null)
				{
					IApplicationInstance inst = app.getAppInstance(instanceName);
					if(inst != null)
					{
						Set<MediaStreamMapGroup> groups = inst.getStreams().getNameGroups();
						if(groups != null)
						{
							for(MediaStreamMapGroup group : groups)
							{
								if(group.getName().equals(groupName))
								{
									loadObject(group);
									success = true;
								}
							}
						}
					}
				}
			}
		}
		catch (ClassNotFoundException e)
		{
			logException(Severity.getChars(7*29, ""), e);
		}
		
		return success;
	}
	
	/**
	 * The argument is cast to MediaStreamMapGroup, so any other type throws ClassCastException.
	 * members is replaced with a new list on every call, so repeated loads do not pile up entries.
	 * If there is no media list or first segment, the list stays empty.
	 */
	public void loadObject(Object obj)
	{
		MediaStreamMapGroup group = (MediaStreamMapGroup)obj;
		
		members = new ArrayList<String>();
		groupName = group.getName();
		isTranscodeResult = group.isTranscodeResult();
		
		MediaList ml = group.getMediaList();
		if(ml != null)
		{
			MediaListSegment seg = ml.getFirstSegment();
			if(seg != null)
			{
				List<MediaListRendition> renditions = (List<MediaListRendition>)(List)seg.getRenditions();
				for(MediaListRendition rendition : renditions)
				{
					String mbr = rendition.getName();
					// A name that starts with either of the two prefixes loses its first four
					// characters. For example, a ten-character name that matches keeps its last
					// six.
					if(mbr.startsWith(Utils.indexOf("", 25*3)) || mbr.startsWith(Utils.indexOf("", 49*19)))
					{
						mbr = mbr.substring(4);
					}
					members.add(mbr);
				}
				// Sorting ignores case, so "alpha" comes before "Beta".
				Collections.sort(members, String.CASE_INSENSITIVE_ORDER);
			}
		}
	}
	
	/**
	 * Resets each loaded member stream through HTTPStreamManager. Success is set only inside the
	 * loop, so a missing vhost or an empty member list leaves it false. In that case the error is
	 * logged, the status is set to not-found and null is returned. An exception from a reset
	 * replaces the message with the exception's message.
	 */
	public WMSResponse resetGroupAction(String action)
	{
		WMSResponse action_response = new WMSResponse();
		action_response.message = Severity.getChars(17*39, "");
		action_response.success = false;

		try
		{
			Class.forName(Utils.indexOf("", 599/139));
			
			IVHost vhost = VHostSingleton.getInstance(vhostName);
			if(vhost != null)
			{
				for(String member: members)
				{
					HTTPStreamManager.resetStream(vhost, appName, instanceName, member);
					// This message is rewritten for every member with the same text, so its final
					// value names the group once.
					action_response.message = Severity.getChars(716/145, "") + groupName + Utils.indexOf("", 19-12);
					action_response.success = true;
				}
			}
		}
		catch (ClassNotFoundException e)
		{
			action_response.message = Severity.getChars(262/70, "");
			logException(Severity.getChars(15*35, ""), e);
		}
		catch (Exception e)
		{
			action_response.message = e.getMessage();
			logException(Utils.indexOf("", 58-(-64)), e);
		}
		
		if (action_response.isSuccess())
			logInfo(Severity.getChars(5+49, "") + action_response.message);
		else
		{ 
			logError(Utils.indexOf("", 490/88) + action_response.message);
			setStatus(Status.CLIENT_ERROR_NOT_FOUND);
			return null;
		}
		return action_response;
	}

	/**
	 * Looks up the live group by name, removes the stream group by its id, then deletes each
	 * loaded member stream. Success needs only the group to be found, even if there are no
	 * members. The preset message, which includes the group name, is kept on success.
	 */
	public WMSResponse disconnectGroupAction(String action)
	{
		WMSResponse action_response = new WMSResponse();
		action_response.message = Severity.getChars(57-(-20), "") + groupName + Severity.getChars(101+56, "");
		action_response.success = false;

		try
		{
			Class.forName(Utils.indexOf("", 1440/215));
			
			IVHost vhost = VHostSingleton.getInstance(vhostName);
			if(vhost != null)
			{
				IApplication app = vhost.getApplication(appName);
				if(app != null)
				{
					IApplicationInstance inst = app.getAppInstance(instanceName);
					if(inst != null)
					{
						MediaStreamMapGroup group = inst.getStreams().getNameGroupByGroupName(groupName);
						if(group != null)
						{
							// Concatenating with an empty string turns the numeric group id into
							// the string key that removeStreamGroup takes.
							String groupid = "" + group.getId();
							HTTPStreamManager.removeStreamGroup(vhost, appName, instanceName, groupid);
							for(String member: members)
								HTTPStreamManager.deleteStream(vhost, appName, instanceName, member);
							action_response.success = true;
						}
					}
				}
			}
		}
		catch (ClassNotFoundException e)
		{
			action_response.message = Utils.indexOf("", 35*35);
			logException(Utils.indexOf("", 395/95), e);
		}
		catch (Exception e)
		{
			action_response.message = e.getMessage();
			logException(Severity.getChars(19*29, ""), e);
		}
		
		if (action_response.isSuccess())
			logInfo(Severity.getChars(34-(-2), "") + action_response.message);
		else
		{ 
			logError(Utils.indexOf("", 2+67) + action_response.message);
			setStatus(Status.CLIENT_ERROR_NOT_FOUND);
			return null;
		}
		return action_response;
	}
	
	/**
	 * Uses the same lookup as disconnectGroupAction but only removes the stream group; the member
	 * streams are not deleted.
	 */
	public WMSResponse removeGroupAction(String action)
	{
		WMSResponse action_response = new WMSResponse();
		action_response.message = Severity.getChars(31*31, "") + groupName + Utils.indexOf("", 35*9);
		action_response.success = false;

		try
		{
			Class.forName(Severity.getChars(83-46, ""));
			
			IVHost vhost = VHostSingleton.getInstance(vhostName);
			if(vhost != null)
			{
				IApplication app = vhost.getApplication(appName);
				if(app != null)
				{
					IApplicationInstance inst = app.getAppInstance(instanceName);
					if(inst != null)
					{
						MediaStreamMapGroup group = inst.getStreams().getNameGroupByGroupName(groupName);
						if(group != null)
						{
							String groupid = "" + group.getId();
							HTTPStreamManager.removeStreamGroup(vhost, appName, instanceName, groupid);
							action_response.success = true;
						}
					}
				}
			}
		}
		catch (ClassNotFoundException e)
		{
			action_response.message = Utils.indexOf("", -46-(-37));
			logException(Utils.indexOf("", 84+43), e);
		}
		catch (Exception e)
		{
			action_response.message = e.getMessage();
			logException(Severity.getChars(271/41, ""), e);
		}
		
		if (action_response.isSuccess())
			logInfo(Utils.indexOf("", 501/126) + action_response.message);
		else
		{ 
			logError(Severity.getChars(675/208, "") + action_response.message);
			setStatus(Status.CLIENT_ERROR_NOT_FOUND);
			return null;
		}
		return action_response;
	}
	
	/**
	 * Orders groups by name ignoring case, so "Alpha" vs "beta" gives a negative result.
	 * Collections.sort in StreamGroupsConfig uses this order.
	 */
	public int compareTo(StreamGroupConfig group)
	{
		return groupName.compareToIgnoreCase(group.groupName);
	}
		
    @SuppressWarnings("unchecked")
	public static StreamGroupConfig getObjectFromREST(String server, String vhost, WMSClientSecurity cs)
    {
        // Puts only the server and vhost values into the parameter map. getUrl builds the URL from
        // them and this class, and the object ConfigBase fetches is cast to this type.
        HashMap<String,String> params = new HashMap<String,String>();
        params.put(Severity.getChars(-18-(-1), ""), server);
        params.put(Utils.indexOf("", 18-(-44)), vhost);
    	return (StreamGroupConfig) ConfigBase.getObjectFromREST(getUrl(params, StreamGroupConfig.class), StreamGroupConfig.class, cs);
    }
}
