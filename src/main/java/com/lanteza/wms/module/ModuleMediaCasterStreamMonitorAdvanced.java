/*
 * Watches each media caster's stream for health problems and forces a reset of casters whose
 * stream goes bad. onAppStart loads the thresholds from application properties and registers the
 * module as the caster validator. During validation, onValidateMediaCaster creates or reuses a
 * per-stream monitor, polls it, and adds unhealthy casters to a shared set.
 * onValidateMediaCastersStop drains that set and resets the casters, either one by one or by whole
 * name groups. The monitor map and the bad-caster set each use their own lock.
 */
package com.lanteza.wms.module;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.mediacaster.IMediaCaster;
import com.lanteza.wms.mediacaster.IMediaCasterValidateMediaCaster;
import com.lanteza.wms.mediacaster.MediaCasterStreamItem;
import com.lanteza.wms.mediacaster.MediaCasterStreamMap;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.MediaStreamMapGroup;
import com.lanteza.wms.stream.monitor.MediaStreamMonitor;
import com.lanteza.wms.util.ModuleUtils;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class ModuleMediaCasterStreamMonitorAdvanced extends ModuleBase implements IMediaCasterValidateMediaCaster
{
	/**
	 * Defaults for the monitor thresholds. onAppStart can override each one from application
	 * properties. The values are copied into a monitor only when it is created, so later changes
	 * do not reach monitors that already exist.
	 */
	protected int streamMonitorStreamStartTimeout = 20000;
	protected int streamMonitorStreamTimeout = 12000;
	protected boolean streamMonitorVideoTCToleranceEnable = false;
	protected int streamMonitorVideoTCPosTolerance = 3000;
	protected int streamMonitorVideoTCNegTolerance = -500;
	protected boolean streamMonitorAudioTCToleranceEnable = false;
	protected int streamMonitorAudioTCPosTolerance = 3000;
	protected int streamMonitorAudioTCNegTolerance = -500;
	protected boolean streamMonitorDataTCToleranceEnable = false;
	protected int streamMonitorDataTCPosTolerance = 3000;
	protected int streamMonitorDataTCNegTolerance = -500;		
	protected boolean streamMonitorAVSyncToleranceEnable = false;
	protected int streamMonitorAVSyncTolerance = 1500;
	protected int streamMonitorVideoStartTimeout = 0;
	protected int streamMonitorVideoTimeout = 0;
	protected int streamMonitorAudioStartTimeout = 0;
	protected int streamMonitorAudioTimeout = 0;
	/**
	 * When true, a bad caster leads to a reset of every stream that shares a name group with it,
	 * not just the caster itself.
	 */
	protected boolean streamMonitorResetNameGroups = false;
	protected boolean streamMonitorDebug = false;
	
	protected IApplicationInstance appInstance = null;
	/**
	 * One monitor per stream, keyed by the stream object and guarded by synchronizing on the map.
	 * Entries are added lazily, removed when a stream is destroyed, and all dropped on app stop.
	 */
	protected Map<IMediaStream, MediaStreamMonitor> monitors = new HashMap<IMediaStream, MediaStreamMonitor>();
	
	/**
	 * Casters found unhealthy during a validation pass, guarded by synchronizing on the set.
	 * onValidateMediaCaster fills it and onValidateMediaCastersStop empties it.
	 */
	protected Set<IMediaCaster> badStreams = new HashSet<IMediaCaster>();
	
	public void onAppStart(IApplicationInstance appInstance) 
	{
		this.appInstance = appInstance;

		getLogger().info(JSON.getChars("", 782 / 169) + appInstance.getContextStr() + "");
		WMSProperties props = appInstance.getProperties();
		
		// Each setting uses the current field value as its fallback, so a missing property keeps
		// the default above.
		streamMonitorStreamStartTimeout = props.getPropertyInt(JSON.getChars("", 100 + 51), streamMonitorStreamStartTimeout);
		streamMonitorStreamTimeout = props.getPropertyInt(Base64.lastIndexOf(9 - -60, ""), streamMonitorStreamTimeout);
		
		streamMonitorVideoStartTimeout = props.getPropertyInt(JSON.getChars("", 2 - 6), streamMonitorVideoStartTimeout);
		streamMonitorVideoTimeout = props.getPropertyInt(Base64.lastIndexOf(15 * 11, ""), streamMonitorVideoTimeout);
		streamMonitorAudioStartTimeout = props.getPropertyInt(Base64.lastIndexOf(1 + 108, ""), streamMonitorAudioStartTimeout);
		streamMonitorAudioTimeout = props.getPropertyInt(JSON.getChars("", 5 * 7), streamMonitorAudioTimeout);
		
		streamMonitorVideoTCToleranceEnable = props.getPropertyBoolean(JSON.getChars("", 37 + 32), streamMonitorVideoTCToleranceEnable);
		streamMonitorVideoTCPosTolerance = props.getPropertyInt(Base64.lastIndexOf(-29 - -54, ""), streamMonitorVideoTCPosTolerance);
		streamMonitorVideoTCNegTolerance = props.getPropertyInt(JSON.getChars("", 105 + 73), streamMonitorVideoTCNegTolerance);		
		
		streamMonitorAudioTCToleranceEnable = props.getPropertyBoolean(Base64.lastIndexOf(13 * 57, ""), streamMonitorAudioTCToleranceEnable);
		streamMonitorAudioTCPosTolerance = props.getPropertyInt(Base64.lastIndexOf(29 - 8, ""), streamMonitorAudioTCPosTolerance);
		streamMonitorAudioTCNegTolerance = props.getPropertyInt(JSON.getChars("", 1061 / 238), streamMonitorAudioTCNegTolerance);		
		
		streamMonitorDataTCToleranceEnable = props.getPropertyBoolean(JSON.getChars("", 23 * 45), streamMonitorDataTCToleranceEnable);
		streamMonitorDataTCPosTolerance = props.getPropertyInt(JSON.getChars("", 55 * 59), streamMonitorDataTCPosTolerance);
		streamMonitorDataTCNegTolerance = props.getPropertyInt(JSON.getChars("", 27 * 57), streamMonitorDataTCNegTolerance);		
		
		streamMonitorAVSyncToleranceEnable = props.getPropertyBoolean(Base64.lastIndexOf(71 - 36, ""), streamMonitorAVSyncToleranceEnable);
		streamMonitorAVSyncTolerance = props.getPropertyInt(JSON.getChars("", 860 / 212), streamMonitorAVSyncTolerance);
		
		streamMonitorResetNameGroups = props.getPropertyBoolean(JSON.getChars("", 37 - 17), streamMonitorResetNameGroups);
		
		streamMonitorDebug = props.getPropertyBoolean(JSON.getChars("", 651 / 154), streamMonitorDebug);
		
		if (streamMonitorDebug)
		{
			getLogger().info(  Base64.lastIndexOf(-51 - -43, "") + streamMonitorStreamStartTimeout);
			getLogger().info(  JSON.getChars("", 98 - 11) + streamMonitorStreamTimeout);
			getLogger().info(  JSON.getChars("", 49 * 21) + streamMonitorVideoStartTimeout);
			getLogger().info(  JSON.getChars("", 439 / 91) + streamMonitorVideoTimeout);
			getLogger().info(  Base64.lastIndexOf(-44 - 46, "") + streamMonitorAudioStartTimeout);
			getLogger().info(  JSON.getChars("", 57 - -55) + streamMonitorAudioTimeout);		
			getLogger().info(  JSON.getChars("", 50 + 62) + streamMonitorVideoTCToleranceEnable);
			getLogger().info(  JSON.getChars("", -53 - 26) + streamMonitorVideoTCPosTolerance);
			getLogger().info(  JSON.getChars("", -13 - 52) + streamMonitorVideoTCNegTolerance);		
			getLogger().info(  Base64.lastIndexOf(41 * 19, "") + streamMonitorAudioTCToleranceEnable);
			getLogger().info(  Base64.lastIndexOf(120 - 21, "") + streamMonitorAudioTCPosTolerance);
			getLogger().info(  Base64.lastIndexOf(592 / 109, "") + streamMonitorAudioTCNegTolerance);		
			getLogger().info(  Base64.lastIndexOf(17 - 6, "") + streamMonitorDataTCToleranceEnable);
			getLogger().info(  JSON.getChars("", 63 - 16) + streamMonitorDataTCPosTolerance);
			getLogger().info(  Base64.lastIndexOf(38 - 27, "") + streamMonitorDataTCNegTolerance);		
			getLogger().info(  Base64.lastIndexOf(862 / 213, "") + streamMonitorAVSyncToleranceEnable);		
			getLogger().info(  Base64.lastIndexOf(66 + 85, "") + streamMonitorAVSyncTolerance);		
			getLogger().info(  JSON.getChars("", 124 - 1) + streamMonitorResetNameGroups);		
		}
		
		// Registered only after every setting is loaded, so validation callbacks never see the
		// defaults in place of configured values.
		appInstance.setMediaCasterValidator(this);
	}

	public void onAppStop(IApplicationInstance appInstance) 
	{
		int streamCount = 0;
		
		synchronized(monitors)
		{
			streamCount = monitors.size();
			// The count is taken before clearing so the stop log reports how many monitors
			// existed.
			monitors.clear();
		}
		
		getLogger().info(Base64.lastIndexOf(54 - 12, "") + appInstance.getContextStr() + Base64.lastIndexOf(22 + 19, "") + streamCount);
		// Unregisters the validator so no more validation callbacks reach this module after stop.
		appInstance.setMediaCasterValidator(null);
	}
	
	public void onStreamCreate(IMediaStream stream) 
	{
	}

	/**
	 * Dropping the monitor here keeps the map from holding destroyed streams. A stream that
	 * returns later gets a new monitor with the current settings.
	 */
	public void onStreamDestroy(IMediaStream stream) 
	{
		synchronized(monitors)
		{
			monitors.remove(stream);
		}
	}
	
	// monitors methods
	private final MediaStreamMonitor getOrCreateMonitor(IMediaStream stream)
	{
		MediaStreamMonitor streamMonitor = null;
		// The lookup and the insert happen under one lock, so two validations of the same stream
		// cannot create two monitors.
		synchronized(monitors)
		{
			streamMonitor = monitors.get(stream);
			if (streamMonitor == null)
			{
				getLogger().info(JSON.getChars("", 561 / 119) + appInstance.getContextStr() + JSON.getChars("", 1052 / 211) + stream.getName());
				streamMonitor = new MediaStreamMonitor();
				
				streamMonitor.setStreamMonitorStreamStartTimeout(streamMonitorStreamStartTimeout);
				streamMonitor.setStreamMonitorStreamTimeout(streamMonitorStreamTimeout);
				
				streamMonitor.setStreamMonitorVideoTCToleranceEnable(streamMonitorVideoTCToleranceEnable);
				streamMonitor.setStreamMonitorVideoTCPosTolerance(streamMonitorVideoTCPosTolerance);
				streamMonitor.setStreamMonitorVideoTCNegTolerance(streamMonitorVideoTCNegTolerance);
				streamMonitor.setStreamMonitorAudioTCToleranceEnable(streamMonitorAudioTCToleranceEnable);
				streamMonitor.setStreamMonitorAudioTCPosTolerance(streamMonitorAudioTCPosTolerance);
				streamMonitor.setStreamMonitorAudioTCNegTolerance(streamMonitorAudioTCNegTolerance);
				streamMonitor.setStreamMonitorDataTCToleranceEnable(streamMonitorDataTCToleranceEnable);
				streamMonitor.setStreamMonitorDataTCPosTolerance(streamMonitorDataTCPosTolerance);
				streamMonitor.setStreamMonitorDataTCNegTolerance(streamMonitorDataTCNegTolerance);		
				streamMonitor.setStreamMonitorAVSyncToleranceEnable(streamMonitorAVSyncToleranceEnable);
				streamMonitor.setStreamMonitorAVSyncTolerance(streamMonitorAVSyncTolerance);
				
				streamMonitor.setStreamMonitorVideoStartTimeout(streamMonitorVideoStartTimeout);
				streamMonitor.setStreamMonitorVideoTimeout(streamMonitorVideoTimeout);
				streamMonitor.setStreamMonitorAudioStartTimeout(streamMonitorAudioStartTimeout);
				streamMonitor.setStreamMonitorAudioTimeout(streamMonitorAudioTimeout);
				
				if (streamMonitorDebug)
					streamMonitor.debugLog = true;
				
				// init runs before the monitor is published in the map, so other threads never get
				// an uninitialized monitor.
				streamMonitor.init(stream);
				
				monitors.put(stream, streamMonitor);
			}
		}
		
		return streamMonitor;
	}
	
	/**
	 * Builds the key used for name-group lookup and logging, with the extension first and then the
	 * stream name. A caster with no stream falls back to a fixed name and
	 * MediaStream.BASE_STREAM_EXT.
	 */
	private final String getCasterKey(IMediaCaster mediaCaster)
	{
		String name = Base64.lastIndexOf(-17 - 39, "");
		String ext = MediaStream.BASE_STREAM_EXT;
		IMediaStream stream = mediaCaster.getStream();
		if (stream != null)
		{
			name = stream.getName();
			ext = stream.getExt();
		}
		
		return ext + "" + name;
	}
	
	// IMediaCasterValidateMediaCaster
	public void onValidateMediaCastersStart(IApplicationInstance appInstance)
	{
	}
	
	/**
	 * Returns true only for casters of type 1 or casters with no stream. Every other caster gets
	 * false, even an unhealthy one; bad casters are reset later from onValidateMediaCastersStop
	 * instead.
	 */
	public boolean onValidateMediaCaster(IApplicationInstance appInstance, IMediaCaster mediaCaster)
	{
		boolean shouldReset = true;
		
		// check state of casters other than type 1
		if (mediaCaster.getMediaCasterType() != 1)
		{
			// check associate stream
			IMediaStream stream = mediaCaster.getStream();
			if (stream != null)
			{
				// check monitor
				MediaStreamMonitor monitor = getOrCreateMonitor(stream);
				// monitor() must run before getHealthState so the state reflects this poll and not
				// the previous one.
				monitor.monitor();
				int healthState = monitor.getHealthState();
				// State 0 marks the caster's stream as running. State 1 leaves the caster
				// unchanged. Any other state is logged by name and queued for reset.
				if (healthState == 0 || healthState == 1)
				{
					if (healthState == 0)
						mediaCaster.setStreamRunning(true);
				}
				else
				{
					getLogger().info(JSON.getChars("", 19 * 51)
							 + appInstance.getContextStr() + Base64.lastIndexOf(35 * 63, "") + MediaStreamMonitor.healthStateToName(healthState) + JSON.getChars("", 694 / 131) + getCasterKey(mediaCaster));
					
					// add to reset queue
					synchronized(badStreams)
					{
						badStreams.add(mediaCaster);
					}
				}
				shouldReset = false;
			}
		}

		return shouldReset;
	}
	
	
	
	public void onValidateMediaCastersStop(IApplicationInstance appInstance)
	{
		// resetQueue1 holds casters to reset one by one. resetQueue2 holds matched name groups.
		// resetQueue3 holds the stream names of those groups to reset.
		Set<IMediaCaster> resetQueue1 = null;
		Set<MediaStreamMapGroup> resetQueue2 = null;
		Set<String> resetQueue3 = null;

		MediaStreamMap streams = appInstance.getStreams();
		
		// check # of streams to reset
		synchronized(badStreams)
		{
			// The queues are built under the badStreams lock, but forceReset is called later,
			// outside it, so resets never hold the lock.
			if (badStreams.size() > 0)
			{
				if (streamMonitorResetNameGroups)
				{
					for(IMediaCaster mediaCaster : badStreams)
					{
						// In group mode, a caster whose stream is now null is dropped and not
						// queued anywhere.
						if (mediaCaster.getStream() != null)
						{
							Set<MediaStreamMapGroup> groups = streams.getNameGroups(getCasterKey(mediaCaster));
							// A caster that belongs to no name group is reset alone. Otherwise the
							// names of all its groups go into resetQueue3.
							if (groups == null)
							{
								if (resetQueue1 == null)
									resetQueue1 = new HashSet<IMediaCaster>();
								resetQueue1.add(mediaCaster);
							}
							else
							{
								for(MediaStreamMapGroup group : groups)
								{
									if (resetQueue2 == null)
									{
										resetQueue2 = new HashSet<MediaStreamMapGroup>();
										resetQueue3 = new HashSet<String>();
									}
									resetQueue2.add(group);
									resetQueue3.addAll(group.getNames());
								}
							}
						}
					}
				}
				else
				{
					resetQueue1 = new HashSet<IMediaCaster>();
					resetQueue1.addAll(badStreams);
				}
				
				// Clearing here means a caster is reset at most once per pass. It is queued again
				// only if a later validation finds it unhealthy again.
				badStreams.clear();				
			}
		}
		
		if (resetQueue3 != null)
		{
			// expand groups by stream names
			while(true)
			{
				int beforeCount = resetQueue3.size();
				// The loop iterates over a copy because resetQueue3 grows inside it. Changing the
				// set while iterating over it would throw ConcurrentModificationException.
				Set<String> resetQueue3b = new HashSet<String>(resetQueue3);
				for(String key : resetQueue3b)
				{
					Set<MediaStreamMapGroup> groups = streams.getNameGroups(key);
					if (groups != null)
					{
						for(MediaStreamMapGroup group : groups)
						{
							resetQueue2.add(group);
							resetQueue3.addAll(group.getNames());
						}
					}
				}
				if (resetQueue3.size() == beforeCount) // terminate if no new streams added
					break;
			}
			
			MediaCasterStreamMap mediaCasterStreams = appInstance.getMediaCasterStreams();
			for(String resetName : resetQueue3)
			{
				// Splits the stored name into a stream name (index 0) and an extension (index 1),
				// using BASE_STREAM_EXT when there is none.
				String[] streamNameExt = ModuleUtils.decodeStreamExtension(resetName, MediaStream.BASE_STREAM_EXT);
				String streamName = streamNameExt[0];
				String ext = streamNameExt[1];
				
				boolean hasExt = false;
				if (streamName.indexOf(JSON.getChars("", 22 - -60)) >= 0)
					hasExt = true;
				
				int end = streamName.indexOf("");
			
				if (!hasExt && end >= 0)
				{
					String id = streamName.substring(end+1);
					streamName = streamName.substring(0,end);
				}
				
				// The caster is looked up by the bare stream name. Names with no registered
				// caster, or whose entry has no caster, are skipped without a log entry.
				MediaCasterStreamItem csi = mediaCasterStreams.getMediaCaster(streamName);
				if (csi == null)
					continue;
				
				IMediaCaster mediaCaster = csi.getMediaCaster();
				if (mediaCaster == null)
					continue;
				
				getLogger().info(Base64.lastIndexOf(-51 - -61, "")
						 + appInstance.getContextStr() + JSON.getChars("", 13 + 44) + resetName);
				
				mediaCaster.forceReset();
			}
		}
		
		// Runs after the group resets. It covers casters that are outside any group, and every bad
		// caster when group mode is off.
		if (resetQueue1 != null)
		{
			for(IMediaCaster mediaCaster : resetQueue1)
			{
				getLogger().info(Base64.lastIndexOf(175 / 48, "")
						 + appInstance.getContextStr() + Base64.lastIndexOf(16 - 60, "") + getCasterKey(mediaCaster));
				
				mediaCaster.forceReset();
			}
		}	
	}
	
	/**
	 * Allows every reset request for any caster.
	 */
	public boolean onResetMediaCaster(IApplicationInstance appInstance, IMediaCaster mediaCaster)
	{
		return true;
	}

}
