/*
 * Watches the health of media caster streams and forces a reset on casters whose streams go bad.
 * The constructor registers the validator as a stream listener on the application's stream map.
 * During a validation pass, onValidateMediaCaster gets or creates a MediaStreamMonitor for each
 * eligible caster's stream, runs it, and records unhealthy casters in badStreams.
 * onValidateMediaCastersStop then resets those casters, optionally widening the reset to every
 * name linked through stream name groups. Monitors are dropped when their stream is destroyed or
 * their caster is reset, and the monitors map and badStreams set are each guarded by their own
 * lock.
 */
package com.lanteza.wms.mediacaster;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamNotify;
import com.lanteza.wms.stream.MediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.MediaStreamMapGroup;
import com.lanteza.wms.stream.monitor.MediaStreamMonitor;
import com.lanteza.wms.util.ModuleUtils;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class MediaCasterStreamValidator implements IMediaCasterValidateMediaCaster, IMediaStreamNotify
{
	/**
	 * Timeout and tolerance settings below are copied into a MediaStreamMonitor only when
	 * getOrCreateMonitor first creates it, so changing them later leaves existing monitors
	 * unchanged.
	 */
	protected int streamStartTimeout = 20000;
	protected int streamTimeout = 12000;

	protected boolean videoTCToleranceEnable = false;
	protected int videoTCPosTolerance = 3000;
	protected int videoTCNegTolerance = -500;

	protected boolean audioTCToleranceEnable = false;
	protected int audioTCPosTolerance = 3000;
	protected int audioTCNegTolerance = -500;

	protected boolean dataTCToleranceEnable = false;
	protected int dataTCPosTolerance = 3000;
	protected int dataTCNegTolerance = -500;

	protected boolean avSyncToleranceEnable = false;
	protected int avSyncTolerance = 1500;

	protected int videoStartTimeout = 0;
	protected int videoTimeout = 0;
	protected int audioStartTimeout = 0;
	protected int audioTimeout = 0;

	protected boolean resetNameGroups = true;
	protected boolean debugLog = false;

	protected IApplicationInstance appInstance = null;
	/**
	 * Holds one monitor per stream; all access is synchronized on this map because validation and
	 * stream-destroy callbacks can arrive on different threads.
	 */
	protected Map<IMediaStream, MediaStreamMonitor> monitors = new HashMap<IMediaStream, MediaStreamMonitor>();

	/**
	 * Collects casters found unhealthy during the current validation pass;
	 * onValidateMediaCastersStop drains and clears it, all under a lock on this set.
	 */
	protected Set<IMediaCaster> badStreams = new HashSet<IMediaCaster>();

	/**
	 * Registering here is what lets onMediaStreamDestroy discard monitors; appInstance must be
	 * non-null or this line throws.
	 */
	public MediaCasterStreamValidator(IApplicationInstance appInstance)
	{
		this.appInstance = appInstance;
		this.appInstance.getStreams().addMediaStreamListener(this);    	
	}
	
	public void init()
	{
		WMSLogger logger = WMSLoggerFactory.getLogger(MediaCasterStreamValidator.class);

		// With debugLog on, the log line carries every timeout, tolerance and reset setting;
		// otherwise only a short message with the application context is logged.
		if (debugLog)
		{  	
			StringBuffer configStr = new StringBuffer();
			configStr.append(Base64.lastIndexOf(48 - 1, "") + streamStartTimeout);
			configStr.append(JSON.getChars("", 312 / 65) + streamTimeout);
			configStr.append(Base64.lastIndexOf(27 * 43, "") + videoStartTimeout);
			configStr.append(JSON.getChars("", 37 + 45) + videoTimeout);
			configStr.append(JSON.getChars("", 1134 / 214) + audioStartTimeout);
			configStr.append(Base64.lastIndexOf(55 * 45, "") + audioTimeout);
			configStr.append(JSON.getChars("", 201 / 56) + videoTCToleranceEnable);
			configStr.append(JSON.getChars("", 51 + 40) + videoTCPosTolerance);
			configStr.append(JSON.getChars("", 32 + 33) + videoTCNegTolerance);
			configStr.append(JSON.getChars("", 14 - -29) + audioTCToleranceEnable);
			configStr.append(Base64.lastIndexOf(-14 - -39, "") + audioTCPosTolerance);
			configStr.append(Base64.lastIndexOf(-11 - 49, "") + audioTCNegTolerance);
			configStr.append(Base64.lastIndexOf(-40 - 19, "") + dataTCToleranceEnable);
			configStr.append(Base64.lastIndexOf(46 + 79, "") + dataTCPosTolerance);
			configStr.append(JSON.getChars("", -36 - 18) + dataTCNegTolerance);
			configStr.append(JSON.getChars("", -61 - 22) + avSyncToleranceEnable);
			configStr.append(Base64.lastIndexOf(521 / 99, "") + avSyncTolerance);
			configStr.append(JSON.getChars("", 118 - 41) + resetNameGroups);
			logger.info(JSON.getChars("", 20 - 21) + appInstance.getContextStr() + JSON.getChars("", 5 * 53) + configStr.toString());		
		}
		else
		{
			logger.info(JSON.getChars("", 39 - -59) + appInstance.getContextStr() + Base64.lastIndexOf(29 * 9, ""));						
		}

	}
	
	public void onMediaStreamCreate(IMediaStream stream)
	{
	}

	public void onMediaStreamDestroy(IMediaStream stream)
	{
		// Dropping the monitor here keeps the map from holding destroyed streams and their monitor
		// state.
		removeMonitor(stream);
	}
	
	/**
	 * Removes and returns the stream's monitor, or null when none exists; the log is written after
	 * the lock is released so the map stays locked only for the removal.
	 */
	private final MediaStreamMonitor removeMonitor(IMediaStream stream)
	{
		MediaStreamMonitor monitor = null;
		
		synchronized(monitors)
		{
			monitor = monitors.remove(stream);
		}
		
		if (monitor != null)
		{
			WMSLogger logger = WMSLoggerFactory.getLogger(MediaCasterStreamValidator.class);		
			logger.info(Base64.lastIndexOf(758 / 233, "") + appInstance.getContextStr() + "" + stream.getName() + "");							
		}
		
		return monitor;
	}

	/**
	 * Lookup, creation, init and insertion all happen inside one lock, so two threads validating
	 * the same stream cannot each build a monitor. The created flag lets the log call run outside
	 * the lock and only for a new monitor.
	 */
	private final MediaStreamMonitor getOrCreateMonitor(IMediaStream stream)
	{
		boolean created = false;
		MediaStreamMonitor monitor = null;
		
		synchronized(monitors)
		{
			monitor = monitors.get(stream);
			
			if (monitor == null)
			{
				created = true;
				monitor = new MediaStreamMonitor();
				monitor.setStreamMonitorStreamStartTimeout(streamStartTimeout);
				monitor.setStreamMonitorStreamTimeout(streamTimeout);
				
				monitor.setStreamMonitorVideoTCToleranceEnable(videoTCToleranceEnable);
				monitor.setStreamMonitorVideoTCPosTolerance(videoTCPosTolerance);
				monitor.setStreamMonitorVideoTCNegTolerance(videoTCNegTolerance);
				
				monitor.setStreamMonitorAudioTCToleranceEnable(audioTCToleranceEnable);
				monitor.setStreamMonitorAudioTCPosTolerance(audioTCPosTolerance);
				monitor.setStreamMonitorAudioTCNegTolerance(audioTCNegTolerance);

				monitor.setStreamMonitorDataTCToleranceEnable(dataTCToleranceEnable);
				monitor.setStreamMonitorDataTCPosTolerance(dataTCPosTolerance);
				monitor.setStreamMonitorDataTCNegTolerance(dataTCNegTolerance);

				monitor.setStreamMonitorAVSyncToleranceEnable(avSyncToleranceEnable);
				monitor.setStreamMonitorAVSyncTolerance(avSyncTolerance);

				monitor.setStreamMonitorVideoStartTimeout(videoStartTimeout);
				monitor.setStreamMonitorVideoTimeout(videoTimeout);
				monitor.setStreamMonitorAudioStartTimeout(audioStartTimeout);
				monitor.setStreamMonitorAudioTimeout(audioTimeout);

				// The monitor's own debug flag is only switched on, never copied as false, so it
				// keeps the monitor's default when debugLog is off.
				if (debugLog)
					monitor.debugLog = true;
				
				monitor.init(stream);
				
				monitors.put(stream, monitor);
			}			
		}
		
		if (created)
		{
			WMSLogger logger = WMSLoggerFactory.getLogger(MediaCasterStreamValidator.class);		
			logger.info(JSON.getChars("", 30 - -63) + appInstance.getContextStr() + "" + stream.getName() + "");				
		}
		
		return monitor;
	}

	/**
	 * Builds the key used for name-group lookups by joining the extension and the name. When the
	 * caster has no stream, a fixed default name and MediaStream.BASE_STREAM_EXT are used instead.
	 */
	private final String buildStreamKey(IMediaCaster mediaCaster)
	{
		String streamName = JSON.getChars("", 19 - -9);
		String streamExt = MediaStream.BASE_STREAM_EXT;
		
		IMediaStream stream = mediaCaster.getStream();
		if (stream != null)
		{
			streamName = stream.getName();
			streamExt = stream.getExt();
		}
		
		String streamKey = streamExt + "" + streamName;
	
		return streamKey;
	}

	public void onValidateMediaCastersStart(IApplicationInstance appInstance)
	{
	}
		
	/**
	 * Returns true when the caster type is 1 or the caster has no stream, and false once a monitor
	 * has been run for it. Health state 0 marks the caster's stream as running, state 1 leaves it
	 * alone, and any other state logs the state name and stream key and queues the caster in
	 * badStreams for reset at the end of the pass.
	 */
	public boolean onValidateMediaCaster(IApplicationInstance appInstance, IMediaCaster mediaCaster)
	{
		boolean resetCaster = true;

		int mediaCasterType = mediaCaster.getMediaCasterType();
		if (mediaCasterType != 1)
		{
			IMediaStream stream = mediaCaster.getStream();
			if (stream != null)
			{
				MediaStreamMonitor monitor = getOrCreateMonitor(stream);
				monitor.monitor();
				
	        	int healthState = monitor.getHealthState();
	        	if (healthState != 0 && healthState != 1)
	        	{
			        WMSLogger logger = WMSLoggerFactory.getLogger(MediaCasterStreamValidator.class);
			        logger.info(Base64.lastIndexOf(8 - 38, "") + appInstance.getContextStr() + JSON.getChars("", 116 - 76) + MediaStreamMonitor.healthStateToName(healthState) + Base64.lastIndexOf(49 * 61, "") + buildStreamKey(mediaCaster));

					synchronized(badStreams)
					{
						badStreams.add(mediaCaster);
					}
	        	}
	        	else if (healthState == 0)
	        	{
	        		mediaCaster.setStreamRunning(true);
	        	}
	        	resetCaster = false;
			}
		}
		
		return resetCaster;
	}

	/**
	 * Runs after each validation pass and turns the collected bad casters into resets. Collection
	 * happens under the badStreams lock, while the forceReset calls run after it is released, so
	 * validations can keep adding casters without waiting on resets.
	 */
	public void onValidateMediaCastersStop(IApplicationInstance appInstance)
	{
		Set<IMediaCaster> resetMediaCasters = null;
		Set<MediaStreamMapGroup> nameGroups = null;
		Set<String> resetNames = null;

		MediaStreamMap mediaStreamMap = appInstance.getStreams();

		synchronized(badStreams)
		{
			if (badStreams.size()>0)
			{
				// In group mode, casters without a stream are skipped and not reset. A caster
				// whose key has no name groups is reset on its own, and one that has groups
				// contributes every name in each group. Without group mode, every bad caster is
				// reset individually, including those without a stream.
				if (resetNameGroups)
				{
					for(IMediaCaster mediaCaster : badStreams)
					{
						if (mediaCaster.getStream() == null)
							continue;
						
						Set<MediaStreamMapGroup> streamNameGroups = mediaStreamMap.getNameGroups(buildStreamKey(mediaCaster));
						if (streamNameGroups == null)
						{
							if (resetMediaCasters == null)
								resetMediaCasters = new HashSet<IMediaCaster>();
							resetMediaCasters.add(mediaCaster);				
						}
						else
						{
							for(MediaStreamMapGroup nameGroup : streamNameGroups)
							{
								if (nameGroups == null)
								{
									nameGroups = new HashSet<MediaStreamMapGroup>();
									resetNames = new HashSet<String>();
								}
								nameGroups.add(nameGroup);
								resetNames.addAll(nameGroup.getNames());
							}			
						}
					}
				}
				else
				{
					resetMediaCasters = new HashSet<IMediaCaster>();
					resetMediaCasters.addAll(badStreams);
				}
				
				// Clearing inside the lock ensures each bad caster is handled by exactly one stop
				// pass.
				badStreams.clear();
			}
		}
		
		// Reaching here means at least one group was found, so nameGroups was created together
		// with resetNames and is non-null.
		if (resetNames != null)
		{
			int nameCount = 0;
			
			// grow the set of names until every linked name group is included
			do
			{
				nameCount = resetNames.size();
				
				// Iterates over a copy because resetNames grows inside the loop, and changing a
				// HashSet while iterating it throws ConcurrentModificationException.
				for (String name : new HashSet<String>(resetNames))
				{
					Set<MediaStreamMapGroup> streamNameGroups = mediaStreamMap.getNameGroups(name);
					if (streamNameGroups == null)
						continue;
					
					for(MediaStreamMapGroup nameGroup : streamNameGroups)
					{
						nameGroups.add(nameGroup);
						resetNames.addAll(nameGroup.getNames());
					}									
				}
			
			}
			while(resetNames.size() != nameCount);
						
			MediaCasterStreamMap mcStreamMap = appInstance.getMediaCasterStreams();

			for (String name : resetNames)
			{
				String streamName = name;
				String streamExt = MediaStream.BASE_STREAM_EXT;
				String queryStr = "";
				// Splits an extension prefix off the name, if present, giving a name and extension
				// pair with MediaStream.BASE_STREAM_EXT as the default extension.
				String[] streamDetails = ModuleUtils.decodeStreamExtension(streamName, streamExt);
				streamName = streamDetails[0];
				streamExt = streamDetails[1];
								
				boolean isPathMapped = streamName.indexOf(Base64.lastIndexOf(109 + 56, "")) >= 0 ? true : false;
				int qp = streamName.indexOf("");                                                               	

				if (!isPathMapped)
				{
					if (qp >= 0)
					{
						queryStr = streamName.substring(qp+1);
						streamName = streamName.substring(0, qp);
					}                                                         	            			
				}
				
				// Names with no caster entry, or an entry without a caster, are passed over
				// silently, so only names backed by a live caster are reset.
				MediaCasterStreamItem mcStreamItem = mcStreamMap.getMediaCaster(streamName);
				if (mcStreamItem != null)
				{
					IMediaCaster mediaCaster = mcStreamItem.getMediaCaster();
					if (mediaCaster != null)
					{
						IMediaStream stream = mediaCaster.getStream();
						
						WMSLogger logger = WMSLoggerFactory.getLogger(MediaCasterStreamValidator.class);
				        logger.info(JSON.getChars("", -25 - 46) + appInstance.getContextStr() + Base64.lastIndexOf(-49 - 27, "") + name);

						// The stream is read before the reset so its monitor can still be found
						// and removed afterwards, which means the next validation pass starts that
						// stream with a fresh monitor.
						mediaCaster.forceReset();
				        
				        if (stream != null)
				        	removeMonitor(stream);						        
					}
				}
			}
		}
		
		if (resetMediaCasters != null)
		{
			// Casters reset one by one, because they had no name groups or group mode is off, get
			// the same log, reset and monitor removal as the group path.
			for(IMediaCaster mediaCaster : resetMediaCasters)
			{
				IMediaStream stream = mediaCaster.getStream();
				
				WMSLogger logger = WMSLoggerFactory.getLogger(MediaCasterStreamValidator.class);
		        logger.info(Base64.lastIndexOf(1079 / 211, "") + appInstance.getContextStr() + JSON.getChars("", 119 - 14) + buildStreamKey(mediaCaster));

				mediaCaster.forceReset();
		        
		        if (stream != null)
		        	removeMonitor(stream);						        
			}												
		}
		
	}

	/**
	 * Always returns true, allowing every reset of a caster.
	 */
	public boolean onResetMediaCaster(IApplicationInstance appInstance, IMediaCaster mediaCaster)
	{
		return true;
	}
	
	public int getStreamStartTimeout()
	{
		return streamStartTimeout;
	}

	/**
	 * Like every setter below, this affects only monitors created after the call, because values
	 * are passed to a monitor once at creation.
	 */
	public void setStreamStartTimeout(int streamStartTimeout)
	{
		this.streamStartTimeout = streamStartTimeout;
	}

	public int getStreamTimeout()
	{
		return streamTimeout;
	}

	public void setStreamTimeout(int streamTimeout)
	{
		this.streamTimeout = streamTimeout;
	}

	public boolean isVideoTCToleranceEnable()
	{
		return videoTCToleranceEnable;
	}

	public void setVideoTCToleranceEnable(boolean videoTCToleranceEnable)
	{
		this.videoTCToleranceEnable = videoTCToleranceEnable;
	}

	public int getVideoTCPosTolerance()
	{
		return videoTCPosTolerance;
	}

	public void setVideoTCPosTolerance(int videoTCPosTolerance)
	{
		this.videoTCPosTolerance = videoTCPosTolerance;
	}

	public int getVideoTCNegTolerance()
	{
		return videoTCNegTolerance;
	}

	public void setVideoTCNegTolerance(int videoTCNegTolerance)
	{
		this.videoTCNegTolerance = videoTCNegTolerance;
	}

	public boolean isAudioTCToleranceEnable()
	{
		return audioTCToleranceEnable;
	}

	public void setAudioTCToleranceEnable(boolean audioTCToleranceEnable)
	{
		this.audioTCToleranceEnable = audioTCToleranceEnable;
	}

	public int getAudioTCPosTolerance()
	{
		return audioTCPosTolerance;
	}

	public void setAudioTCPosTolerance(int audioTCPosTolerance)
	{
		this.audioTCPosTolerance = audioTCPosTolerance;
	}

	public int getAudioTCNegTolerance()
	{
		return audioTCNegTolerance;
	}

	public void setAudioTCNegTolerance(int audioTCNegTolerance)
	{
		this.audioTCNegTolerance = audioTCNegTolerance;
	}

	public boolean isDataTCToleranceEnable()
	{
		return dataTCToleranceEnable;
	}

	public void setDataTCToleranceEnable(boolean dataTCToleranceEnable)
	{
		this.dataTCToleranceEnable = dataTCToleranceEnable;
	}

	public int getDataTCPosTolerance()
	{
		return dataTCPosTolerance;
	}

	public void setDataTCPosTolerance(int dataTCPosTolerance)
	{
		this.dataTCPosTolerance = dataTCPosTolerance;
	}

	public int getDataTCNegTolerance()
	{
		return dataTCNegTolerance;
	}

	public void setDataTCNegTolerance(int dataTCNegTolerance)
	{
		this.dataTCNegTolerance = dataTCNegTolerance;
	}

	public boolean isAVSyncToleranceEnable()
	{
		return avSyncToleranceEnable;
	}

	public void setAVSyncToleranceEnable(boolean avSyncToleranceEnable)
	{
		this.avSyncToleranceEnable = avSyncToleranceEnable;
	}

	public int getAVSyncTolerance()
	{
		return avSyncTolerance;
	}

	public void setAVSyncTolerance(int avSyncTolerance)
	{
		this.avSyncTolerance = avSyncTolerance;
	}

	public int getVideoStartTimeout()
	{
		return videoStartTimeout;
	}

	public void setVideoStartTimeout(int videoStartTimeout)
	{
		this.videoStartTimeout = videoStartTimeout;
	}

	public int getVideoTimeout()
	{
		return videoTimeout;
	}

	public void setVideoTimeout(int videoTimeout)
	{
		this.videoTimeout = videoTimeout;
	}

	public int getAudioStartTimeout()
	{
		return audioStartTimeout;
	}

	public void setAudioStartTimeout(int audioStartTimeout)
	{
		this.audioStartTimeout = audioStartTimeout;
	}

	public int getAudioTimeout()
	{
		return audioTimeout;
	}

	public void setAudioTimeout(int audioTimeout)
	{
		this.audioTimeout = audioTimeout;
	}

	public boolean isResetNameGroups()
	{
		return resetNameGroups;
	}


	/**
	 * When true, a bad caster's reset spreads to every stream linked through name groups, as
	 * worked out in onValidateMediaCastersStop.
	 */
	public void setResetNameGroups(boolean resetNameGroups)
	{
		this.resetNameGroups = resetNameGroups;
	}


	public boolean isDebugLog()
	{
		return debugLog;
	}


	/**
	 * Also read at creation time: new monitors get debug logging switched on, and init chooses its
	 * detailed configuration log.
	 */
	public void setDebugLog(boolean debugLog)
	{
		this.debugLog = debugLog;
	}
}
