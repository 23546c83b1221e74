/*
 * Watches the published streams of one application instance on a background thread and starts,
 * restarts or stops push-publish sessions for them, based on the entries of a map file.
 * StreamWatcher calls checkStreams, which compares the current publish list and media-caster state
 * against the runningStreams table and collects ChangeStream records. applyStreamChanges then
 * dispatches each record to startPublishSession, restartPublishSession or stopPublishSession.
 * Those build sessions in startSessions from the map (reloaded by getMap when the file timestamp
 * changes) and from vhost profile data. After each check, processPlaylists builds redundancy-pair
 * and adaptive-group playlists from the running sessions and sends the changed ones on the vhost
 * handler thread pool; both steps run under streamLock, while runningStreamsLock guards the
 * runningStreams table.
 */
package com.lanteza.wms.pushpublish.module;

import com.lanteza.util.Base64;
import com.lanteza.util.HTTPUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.MultiMap;
import com.lanteza.util.StringUtils;
import com.lanteza.util.SystemUtils;
import com.lanteza.util.URLUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.IMediaCaster;
import com.lanteza.wms.mediacaster.MediaCasterStreamItem;
import com.lanteza.wms.mediacaster.MediaCasterStreamMap;
import com.lanteza.wms.module.ModuleBase;
import com.lanteza.wms.pushpublish.model.IPushPublish;
import com.lanteza.wms.pushpublish.model.IPushPublishHTTPAdaptiveGroup;
import com.lanteza.wms.pushpublish.model.IPushPublishSession;
import com.lanteza.wms.pushpublish.model.PushPublishContext;
import com.lanteza.wms.pushpublish.protocol.rtp.PushPublishRTP;
import com.lanteza.wms.pushpublish.protocol.rtp.PushPublishRTSPActionNotify;
import com.lanteza.wms.rtp.model.RTPDestination;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtsp.RTSPRequestMessage;
import com.lanteza.wms.rtsp.RTSPResponseMessages;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.util.PushPublishUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class ModulePushPublish extends ModuleBase
{
	/**
	 * Used as the logger key wherever WMSLoggerFactory is called directly instead of getLogger().
	 */
	public static final Class<ModulePushPublish> CLASS = ModulePushPublish.class;
	public static final String CLASSNAME = "";
	
	/**
	 * Change kinds that checkStreams assigns. applyStreamChanges turns NEWSTREAM into a start and
	 * STREAMNOLONGEREXISTS into a stop, turns kinds 2, 4, 5 and 6 into a restart, and ignores
	 * UNKOWN.
	 */
	public static final int CHANGETYPE_UNKOWN = 0;
	public static final int CHANGETYPE_NEWSTREAM = 1;
	public static final int CHANGETYPE_IMEDIASTREAMCHANGE = 2;
	public static final int CHANGETYPE_STREAMNOLONGEREXISTS = 3;
	public static final int CHANGETYPE_ISMEDIACASTERCHANGE = 4;
	public static final int CHANGETYPE_ISMEDIACASTERRUNNINGCHANGE = 5;
	public static final int CHANGETYPE_MEDIACASTERRUNNINGINDEX = 6;
	
	public static final String DESTINATION_SERVER_PLACEHOLDER = "";
	public static final String QUERYSTRING_MULTICASTPLAY = "";
	
	/**
	 * Holds the time a stream's publishing stopped, so that a republish within stopTimeWindow
	 * milliseconds can delay reconnecting by the time that remains.
	 */
	class PublishStopTime
	{
		private String streamName = null;
		private long stopTime = -1L;
	}
	
	/**
	 * State of a stream as last acted on: the IMediaStream object and media-caster values that
	 * checkStreams compares against, plus the sessions created for it. running becomes true only
	 * after startSessions has been called for the entry, and the playlist code skips entries where
	 * it is false.
	 */
	class RunningStream
	{
		private String streamName = null;
		private IMediaStream stream = null;
		private boolean hasMediaCaster = false;
		private boolean mediaCasterRunning = false;
		/**
		 * Stays -1 when the stream has no media caster, which matches the value restart and start
		 * write in that case.
		 */
		private long mediaCasterRunningIndex = -1L;
		private boolean running = false;
		private List<IPushPublishSession> sessions = new ArrayList<IPushPublishSession>();
	}
	
	/**
	 * A pending action for one stream. It lets checkStreams finish all its comparisons before any
	 * session is started or stopped. Media-caster state is copied into plain fields;
	 * hasMediaCasterInfo false means the stream had no caster.
	 */
	class ChangeStream
	{
		private int changeType = CHANGETYPE_UNKOWN;
		private String streamName = null;
		private IMediaStream stream = null;
		private boolean hasMediaCasterInfo = false;
		private boolean mediaCasterRunning = false;
		private long mediaCasterRunningIndex = -1L;
		
		public ChangeStream(int changeType)
		{
			this.changeType = changeType;
		}
		
		public ChangeStream(int changeType, String streamName)
		{
			this.changeType = changeType;
			this.streamName = streamName;
		}
		
		public ChangeStream(int changeType, String streamName, IMediaStream stream, boolean hasMediaCasterInfo, boolean mediaCasterRunning, long mediaCasterRunningIndex)
		{
			this.changeType = changeType;
			this.streamName = streamName;
			this.stream = stream;
			this.hasMediaCasterInfo = hasMediaCasterInfo;
			this.mediaCasterRunning = mediaCasterRunning;
			this.mediaCasterRunningIndex = mediaCasterRunningIndex;
		}
		
		/**
		 * A null mediaCasterInfo leaves hasMediaCasterInfo false, running false and the index at
		 * -1, so applyStreamChanges later passes null on to the start or restart method.
		 */
		public ChangeStream(int changeType, String streamName, IMediaStream stream, MediaCasterInfo mediaCasterInfo)
		{
			this.changeType = changeType;
			this.streamName = streamName;
			this.stream = stream;
			this.hasMediaCasterInfo = (mediaCasterInfo != null);
			if (mediaCasterInfo != null)
			{
				this.mediaCasterRunning = mediaCasterInfo.running;
				this.mediaCasterRunningIndex = mediaCasterInfo.runningIndex;
			}
		}
	}
	
	/**
	 * Running flag and running index read from a media caster under its lock. A difference in
	 * either value from the stored RunningStream triggers a session restart.
	 */
	class MediaCasterInfo
	{
		private boolean running = false;
		private long runningIndex = -1L;
	}
	
	/**
	 * Background loop that runs a stream check and then a playlist pass, and keeps polling until
	 * its own running flag is cleared by onAppStop.
	 */
	class StreamWatcher extends Thread
	{
		private boolean running = true;
		private long lastCheckTime = -1;
		
		@Override
		public void run()
		{
			do
			{
				long now = System.currentTimeMillis();
				// Checks on the first pass and then once more than watchTimeout ms have passed
				// since the previous check finished. With sleepInterval 250 and watchTimeout 1000,
				// that is about every 1000 to 1250 ms plus the check time.
				if (lastCheckTime < 0 || (now - lastCheckTime) > watchTimeout)
				{
					lastCheckTime = now;
					// The two steps take streamLock separately, so a session change from another
					// thread can run between them. Each exception is logged and swallowed so the
					// watcher keeps looping.
					synchronized (streamLock)
					{
						try
						{
							checkStreams();
						}
						catch (Exception e)
						{
							getLogger().error(Base64.lastIndexOf(29 * 35, ""), e);
						}
					}
					synchronized (streamLock)
					{
						try
						{
							processPlaylists();
						}
						catch (Exception e)
						{
							getLogger().error(JSON.getChars("", 85 - 77), e);
						}
					}
					// Reset to the finish time so the timeout counts from the end of a possibly
					// slow check, not from its start.
					lastCheckTime = System.currentTimeMillis();
				}
				
				// This refers to the watcher's own flag, which onAppStop clears. Testing it before
				// sleeping lets the thread exit without waiting one more interval.
				if (!running)
					return;
				
				try
				{
					// An interrupt only cuts a sleep short; the loop ends only through the running
					// flag.
					sleep(sleepInterval);
				}
				catch (Exception e)
				{
				}
			}
			while (running);

		}
	}
	
	private IApplicationInstance applicationInstance = null;
	
	/**
	 * Both values are in milliseconds: how long the watcher sleeps per pass, and the minimum gap
	 * between checks.
	 */
	private int sleepInterval = 250;
	private int watchTimeout = 1000;
	private StreamWatcher streamWatcher = null;
	/**
	 * Keyed by stream name and guarded by runningStreamsLock. The start and restart methods add
	 * entries; stopPublishSession and shutdownAllStreams remove them.
	 */
	private Map<String, RunningStream> runningStreams = new HashMap<String, RunningStream>();
	/**
	 * Milliseconds. Stop records older than this are purged, and a republish inside this window
	 * waits for the rest of it before reconnecting. restartPublishSession passes the full value as
	 * the reconnect wait. loadProperties can override it.
	 */
	private int stopTimeWindow = 3000;
	/**
	 * Most recent stop time per stream name; every access synchronizes on the map itself.
	 */
	private Map<String, PublishStopTime> publishStopTimes = new HashMap<String, PublishStopTime>();
	
	/**
	 * Default path of the map file. loadProperties may replace it and then expands variables in
	 * it.
	 */
	private String mapFilePath = JSON.getChars("", 851 / 179);
	private boolean debugLogging = false;
	
	/**
	 * One adaptive group, built from map entries that share the same group base name, bitrate,
	 * profile and width. members lists the session member names expected in the group. Each
	 * playlist/time pair holds the last playlist queued for one variant, so unchanged playlists
	 * are not resent.
	 */
	class AdaptiveGroup
	{
		private String groupId = null;
		private String baseName = null;
		private String playlist = null;
		private String backupPlaylist = null;
		private String redundantPlaylist = null;
		private long playlistUpdateTime = -1L;
		private long backupPlaylistUpdateTime = -1L;
		private long redundantPlaylistUpdateTime = -1L;
		private List<String> members = new ArrayList<String>();
	}
	
	/**
	 * A primary/backup pair created for a multicast map entry. playlist keeps the last playlist
	 * queued for the pair so that identical text is not pushed again.
	 */
	class RedundancyPair
	{
		private String pairId = null;
		private String baseName = null;
		private String playlist = null;
		private List<String> members = new ArrayList<String>();
	}
	
	/**
	 * Parsed contents of the map file. aliases is a multimap, so one stream name can carry several
	 * property sets, and startSessions starts one session per set.
	 */
	class PushPublishMap
	{
		private MultiMap<String, HashMap<String, String>> aliases = new MultiMap<String, HashMap<String,String>>();
		private Map<String, AdaptiveGroup> adaptiveGroups = new HashMap<String, AdaptiveGroup>();
		private Map<String, RedundancyPair> redundancyPairs = new HashMap<String, RedundancyPair>();
	}
	
	/**
	 * Replaced as a whole by getMap when the file changes. processPlaylists reads whichever map is
	 * current at that moment.
	 */
	private PushPublishMap pushPublishMap = new PushPublishMap();
	/**
	 * Starts at -1, which File.lastModified does not return, so the first getMap call loads the
	 * file whenever it exists.
	 */
	private long mapFileLastModified = -1L;
	
	/**
	 * Cleared by onAppStop under streamLock. Afterwards checkStreams skips the publish list and
	 * applyStreamChanges returns before doing any work.
	 */
	private boolean running = true;

	/**
	 * streamLock serializes stream checks, playlist passes and session start and stop.
	 * runningStreamsLock guards only the runningStreams map. Wherever both are taken, streamLock
	 * is acquired first.
	 */
	private Object streamLock = new Object();
	private Object runningStreamsLock = new Object();
	
	public ModulePushPublish()
	{
		super();
	}

	/**
	 * Properties must be loaded before the watcher starts, because its first pass at once reads
	 * the map path and stopTimeWindow. The thread is a daemon so it does not keep the JVM alive.
	 * Its name ends with the URL-encoded application context.
	 */
	public void onAppStart(IApplicationInstance appInstance)
	{
		this.applicationInstance = appInstance;
		loadProperties();
		streamWatcher = new StreamWatcher();
		streamWatcher.setDaemon(true);
		streamWatcher.setName(JSON.getChars("", 684 / 103) + URLUtils.encodeValue(appInstance.getContextStr()));
		streamWatcher.start();
	}
	
	/**
	 * Setting the flag while holding streamLock waits for any check or session change in progress.
	 * After that no new sessions are started, so shutdownAllStreams can stop the existing ones
	 * without a race against applyStreamChanges.
	 */
	public void onAppStop(IApplicationInstance appInstance)
	{
		synchronized (streamLock)
		{
			running = false;
		}
		if (streamWatcher != null)
			streamWatcher.running = false;
		// The watcher is not joined; it exits on its own the next time it tests its flag.
		streamWatcher = null;
		shutdownAllStreams();
	}

	private final void loadProperties()
	{
		WMSProperties props = applicationInstance.getProperties();
		
		// Two property names are read into debugLogging in turn, each defaulting to the value
		// before it, so the second takes effect only when it is set.
		debugLogging = props.getPropertyBoolean(JSON.getChars("", 41 * 63), debugLogging);
		debugLogging = props.getPropertyBoolean(JSON.getChars("", 17 * 27), debugLogging);
		stopTimeWindow = props.getPropertyInt(Base64.lastIndexOf(64 - 11, ""), stopTimeWindow);
		
		// The path is read first and expanded afterwards, so a configured path may use the four
		// variables below: vhost name, vhost home path, application name and instance name.
		mapFilePath = props.getPropertyStr(JSON.getChars("", 809 / 149), mapFilePath);

		// expand variables in the map file path
		Map<String, String> confVars = new HashMap<String, String>();
		confVars.put(JSON.getChars("", 748 / 169), applicationInstance.getVHost().getName());
		confVars.put(JSON.getChars("", 93 + 79), applicationInstance.getVHost().getHomePath());
		confVars.put(JSON.getChars("", 33 * 47), applicationInstance.getApplication().getName());
		confVars.put(Base64.lastIndexOf(1030 / 189, ""), applicationInstance.getName());
		mapFilePath = SystemUtils.expandEnvironmentVariables(mapFilePath, confVars);
		return;
	}

	
	/**
	 * Trims a string and removes a single leading and a single trailing marker character when present.
	 * 
	 * @param s The string to unquote.
	 * @return The trimmed and unquoted string.
	 */
	private final String unquote(String s)
	{
		// Requires a non-null s. Trimming first keeps surrounding whitespace from hiding the
		// markers. Each end is checked on its own, and the text left between them is not trimmed
		// again.
		String ret = s.trim();
		if (ret.startsWith(""))
			ret = ret.substring(1, ret.length());
		if (ret.endsWith(""))
			ret = ret.substring(0, ret.length() - 1);
		return ret;
	}
	
	/**
	 * Parse an alias string into a set of key-value pairs.
	 * 
	 * @param aliasStr The alias to parse
	 * @return A hash map containing key value pairs, or null if the string is not an alias definition.
	 */
	public HashMap<String, String> parseAlias(String aliasStr)
	{
		// Requires a non-null aliasStr. Strings that do not start with the definition marker
		// return null, and callers receive that null as-is.
		String as = aliasStr.trim();
		boolean parseError = false;
		HashMap<String, String> aliasProps = null;
		
		if (as.startsWith(""))
		{
			// parse out properties
			if (!parseError)
			{
				as = as.trim();
				aliasProps = new HashMap<String, String>();
				if (as.startsWith(""))
					as = as.substring(1);
				if (as.endsWith(""))
					as = as.substring(0, as.length() - 1);
				// The body is split into items, and each item is split at the first separator
				// only, so a value may itself contain the separator. Blank items and items without
				// a separator are skipped, and a repeated key keeps its last value.
				String items[] = as.split("");
				for (int i = 0; i < items.length; i++)
				{
					String s = items[i].trim();
					if (s.length() <= 0)
						continue;
					int idx = s.indexOf("");
					if (idx < 0)
						continue; // no key/value separator
					String key = unquote(s.substring(0, idx));
					String value = unquote(s.substring(idx + 1));
					aliasProps.put(key, value);
				}
			}
		}
		return aliasProps;
	}
	
	/**
	 * Load a pushpublish map file.
	 * @param filePath The full file system path to the map file.
	 * @return A instances of a PushPublishMap.
	 */
	public PushPublishMap loadMapFile(String filePath)
	{
		// Returns a map even when the file is missing (empty) or reading fails part way (entries
		// read so far), because every exception is logged and swallowed.
		PushPublishMap newMap = new PushPublishMap();
		
		try
		{
			// read map file from disk
			BufferedReader br = null;
			try
			{
				File mapFile = new File(filePath);
				// A missing file is not an error here; the empty map is returned and getMap logs
				// the warning instead.
				if (mapFile.exists())
				{
					br = new BufferedReader(new FileReader(mapFile));
	
					String line;
					while ((line = br.readLine()) != null)
					{
						line = line.trim();
						// Comment lines and blank lines are skipped before any parsing.
						if (line.startsWith(""))
							continue;
						if (line.length() == 0)
							continue;
						
						String alias = null;
						HashMap<String, String> aliasProps = null;
	
						// separate alias from its properties
						int idx = line.indexOf("");
						// Lines without a separator are ignored. The alias is the unquoted text
						// before the first separator, and the rest of the line is handed to
						// parseAlias.
						if (idx >= 0)
						{
							alias = unquote(line.substring(0, idx));
							String aliasPropsStr = line.substring(idx + 1).trim();
							
							if (alias == null || aliasPropsStr == null)
							{
								WMSLoggerFactory.getLogger(CLASS).warn(JSON.getChars("", 43 * 23) + aliasPropsStr);
								continue;
							}
							
							// parse out properties
							aliasProps = parseAlias(aliasPropsStr);
							
							// add index
							int mapIndex = applicationInstance.getVHost().getPushPublishContext().getNextMapIndex();
							// Each entry receives a fresh index from the vhost push-publish
							// context, stored in its properties as a decimal string.
							aliasProps.put(Base64.lastIndexOf(5 * 41, ""), mapIndex + "");

							// destination is used only in the redundancy pair id and in the debug
							// log below.
							String destination = PushPublishUtils.getMapString(aliasProps, Base64.lastIndexOf(43 - 36, ""));
							if (destination != null)
								destination = destination.trim();
							
							boolean hasMulticast = false;
							String multicastAddress = PushPublishUtils.getMapString(aliasProps, JSON.getChars("", 106 - 101));
							String multicastPort = PushPublishUtils.getMapString(aliasProps, Base64.lastIndexOf(38 - 51, ""));
							// Group and pair bookkeeping runs only when the property read into
							// multicastAddress or the one read into multicastPort is present.
							if (multicastAddress != null || multicastPort != null)
							{
								String multicastBaseName = PushPublishUtils.getMapString(aliasProps, Base64.lastIndexOf(14 + 80, ""));
								if (multicastBaseName != null)
									multicastBaseName = multicastBaseName.trim();
								String multicastGroupName = PushPublishUtils.getMapString(aliasProps, Base64.lastIndexOf(2 + 67, ""));
								if (multicastGroupName != null)
								{
									multicastGroupName = multicastGroupName.trim();
									if (multicastGroupName.length() <= 0)
										multicastGroupName = null;
								}
								
								boolean multicastRedundant = false;
								// The value read into multicastPort, lower-cased with
								// Locale.ENGLISH and trimmed, is compared with two fixed words.
								// One sets hasMulticast, which later splits the entry into two
								// alias records; the other marks the entry as the redundant half.
								// Without that property, the prefix of a third property decides
								// multicastRedundant.
								if (multicastPort != null)
								{
									String multicastPortVal = multicastPort.toLowerCase(Locale.ENGLISH).trim();
									hasMulticast = multicastPortVal.equals(JSON.getChars("", 75 + 62));
									multicastRedundant = multicastPortVal.equals(JSON.getChars("", 28 - 32));
								}
								else
								{
									String addVal = PushPublishUtils.getMapString(aliasProps, JSON.getChars("", 789 / 125));
									if (addVal != null)
									{
										addVal = addVal.toLowerCase(Locale.ENGLISH).trim();
										multicastRedundant = (addVal.startsWith("") || addVal.startsWith(""));
									}
								}
								// The suffix is appended to member names only for entries without
								// hasMulticast, marking them as primary or redundant.
								String redundantPairSufix = multicastRedundant?"":"";
								
								String profile = PushPublishUtils.getMapString(aliasProps, Base64.lastIndexOf(674 / 211, ""));
								if (profile != null)
									profile = profile.trim();
								
								// Bitrate falls back to a second key and then to a fixed default
								// when both are missing or blank, so it is never null in the keys
								// below. Profile and width can still be null, and then appear in
								// the keys as the text null.
								String bitrate = PushPublishUtils.getMapString(aliasProps, JSON.getChars("", 96 - 41));
								if (bitrate == null)
									bitrate = PushPublishUtils.getMapString(aliasProps, Base64.lastIndexOf(58 - 63, ""));
								if (bitrate != null)
								{
									bitrate = bitrate.trim();
									if (bitrate.length() <= 0)
										bitrate = null;
								}
								if (bitrate == null)
									bitrate = Base64.lastIndexOf(17 * 11, "");
								
								String width = PushPublishUtils.getMapString(aliasProps, Base64.lastIndexOf(54 - 18, ""));
								if (width != null)
								{
									width = width.trim();
									if (width.length() <= 0)
										width = null;
								}
								
								// add the stream to its adaptive groups
								if (multicastAddress != null)
								{
									String groupNamesStr = multicastAddress.trim();
									if (groupNamesStr.length() > 0)
									{
										// The value read into multicastAddress is a list of group
										// base names. The entry joins one adaptive group per
										// non-blank name, and the group is created the first time
										// its key appears.
										String multicastBaseNames[] = groupNamesStr.split("");
										for(int i=0; i<multicastBaseNames.length; i++)
										{
											String mbaseName = multicastBaseNames[i].trim();
											if (mbaseName.length() <= 0)
												continue;
		
											// Two entries land in the same group only when base
											// name, bitrate, profile and width all match. For
											// example, the same base name with two different
											// bitrates gives two groups.
											String adaptiveGroupKey = mbaseName + "" + bitrate + "" + profile + "" + width;
											AdaptiveGroup adaptiveGroup = newMap.adaptiveGroups.get(adaptiveGroupKey);
											if (adaptiveGroup == null)
											{
												adaptiveGroup = new AdaptiveGroup();
												adaptiveGroup.groupId = adaptiveGroupKey;
												adaptiveGroup.baseName = mbaseName;
												newMap.adaptiveGroups.put(adaptiveGroupKey, adaptiveGroup);
											}
											
											String mcastName = null, mcastName2 = null;
											// A hasMulticast entry adds two member names, one per
											// fixed suffix, matching the two alias records stored
											// below. Other entries add one name ending in the
											// primary or redundant suffix. Names are not
											// de-duplicated, so a repeated line adds the same
											// member twice.
											if (hasMulticast)
											{
												mcastName = multicastBaseName + (multicastGroupName != null?"" + multicastGroupName:"") + "" + JSON.getChars("", 947 / 167);
												mcastName2 = multicastBaseName + (multicastGroupName != null?"" + multicastGroupName:"") + "" + Base64.lastIndexOf(51 * 47, "");
											}
											else
												mcastName = multicastBaseName + (multicastGroupName != null?"" + multicastGroupName:"") + "" + redundantPairSufix;
											adaptiveGroup.members.add(mcastName);
											if (hasMulticast)
												adaptiveGroup.members.add(mcastName2);
										}
									}
								}
								
								// create redundancy pair
								if (hasMulticast)
								{
									String redundantPairBasename = multicastBaseName + Base64.lastIndexOf(13 * 9, "");
									String redundantPairId = JSON.getChars("", 43 * 41) + alias + "" + multicastBaseName + "" + destination + "" + bitrate + "" + profile + "" + width;
									if (newMap.redundancyPairs.get(redundantPairId) == null)
									{
										RedundancyPair redundancyPair = new RedundancyPair();
										redundancyPair.pairId = redundantPairId;
										redundancyPair.baseName = redundantPairBasename;
										newMap.redundancyPairs.put(redundantPairId, redundancyPair);
									}
								}
							}
							
							// A hasMulticast entry is stored twice under the same alias, so
							// startSessions starts two sessions for the stream. The copy is taken
							// before either extra key is added, so each map carries only its own
							// extra key.
							if (hasMulticast)
							{
								// clone aliasProps
								HashMap<String, String> secondaryAliasProps = aliasProps;
								HashMap<String, String> primaryAliasProps = new HashMap<String, String>();
								primaryAliasProps.putAll(aliasProps);

								// add primary and secondary alias properties to the map
								secondaryAliasProps.put(JSON.getChars("", 114 - 34), "");
								primaryAliasProps.put(JSON.getChars("", 815 / 157), "");
								
								newMap.aliases.put(alias, secondaryAliasProps);
								if (debugLogging)
								{
									String streamPublishName = PushPublishUtils.getMapString(secondaryAliasProps, JSON.getChars("", -41 - 23));
									WMSLoggerFactory.getLogger(CLASS).info(Base64.lastIndexOf(102 - 1, "") + alias + " " + (streamPublishName != null?streamPublishName:alias) + JSON.getChars("", 25 - 48) + applicationInstance.getContextStr());
								}
								
								newMap.aliases.put(alias, primaryAliasProps);
								if (debugLogging)
								{
									String streamPublishName = PushPublishUtils.getMapString(primaryAliasProps, JSON.getChars("", 3 + 58));
									WMSLoggerFactory.getLogger(CLASS).info(JSON.getChars("", -16 - 13) + alias + " " + (streamPublishName != null?streamPublishName:alias) + Base64.lastIndexOf(35 + 38, "") + applicationInstance.getContextStr());
								}
							}
							else
							{
								newMap.aliases.put(alias, aliasProps);
								
								if (debugLogging)
								{
									String streamPublishName = PushPublishUtils.getMapString(aliasProps, Base64.lastIndexOf(-44 - -55, ""));
									WMSLoggerFactory.getLogger(CLASS).info(Base64.lastIndexOf(938 / 149, "") + alias + " " + destination + " " + (streamPublishName != null?streamPublishName:alias) + JSON.getChars("", -24 - 3) + applicationInstance.getContextStr());
								}
							}
						}
					}
	
					// Closed here on the normal path; the block below closes the reader again only
					// if an exception skipped this.
					br.close();
					br = null;
				}
				
				if (debugLogging)
					WMSLoggerFactory.getLogger(CLASS).info(JSON.getChars("", 675 / 105) + filePath + Base64.lastIndexOf(650 / 185, "") + applicationInstance.getContextStr());
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(CLASS).error(Base64.lastIndexOf(27 * 31, ""), e);
			}
			// Runs after both normal and failed reads, so the reader is closed when parsing
			// stopped on an exception.
			try
			{
				if (br != null)
					br.close();
				br = null;
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(CLASS).error(Base64.lastIndexOf(23 - 15, ""), e);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).error(Base64.lastIndexOf(59 * 53, "") + filePath + Base64.lastIndexOf(79 - 6, ""), e);
		}
		
		return newMap;
	}
	
	/**
	 * Returns the map, reloading the map file first if it has changed.
	 * @param streamName The stream name the map is requested for.
	 * @return The map contents.
	 */
	public PushPublishMap getMap(String streamName)
	{
		PushPublishMap ret = null;
		
		File mapFile = new File(mapFilePath);
		Boolean mapFileExists = mapFile.exists();
		
		if (mapFileExists)
		{
			long newFileTimestamp = mapFile.lastModified();
			// Any timestamp difference triggers a reload, including a move backwards. The whole
			// map is replaced, so entries from the old file do not survive.
			if (newFileTimestamp != mapFileLastModified)
			{
				pushPublishMap = loadMapFile(mapFilePath);
				mapFileLastModified = mapFile.lastModified();
			}
		}
		else
		{
			// A missing file keeps the previously loaded map and logs a warning on every call,
			// which for startSessions means every session start.
			WMSLoggerFactory.getLogger(CLASS).warn(Base64.lastIndexOf(92 + 38, "") + mapFilePath + Base64.lastIndexOf(1134 / 231, "") + applicationInstance.getContextStr());
		}
		
		ret = pushPublishMap;
		
		return ret;
	}
	
	/**
	 * Also purges old records, so the table holds only stops within stopTimeWindow of the newest
	 * recorded time.
	 */
	private final void recordStopTime(String streamName, long systemTime)
	{
		PublishStopTime stopTime = new PublishStopTime();
		stopTime.streamName = streamName;
		stopTime.stopTime = systemTime;
		synchronized(publishStopTimes)
		{
			publishStopTimes.put(streamName, stopTime);
			purgeStopTimes(systemTime);
		}
	}
	
	/**
	 * Removes the record before purging, so the caller can get a record older than the window;
	 * startPublishSession checks the age itself. Returns null when the stream has no record.
	 */
	private final PublishStopTime removeStopTime(String streamName)
	{
		PublishStopTime ret = null;
		
		synchronized(publishStopTimes)
		{
			ret = publishStopTimes.remove(streamName);
			purgeStopTimes(System.currentTimeMillis());
		}
		
		return ret;
	}
	
	/**
	 * Keeps entries whose age is at most stopTimeWindow. Example: window 3000 and stop at 10000;
	 * the entry survives a purge at 13000 and is removed at 13001 or later. The nested
	 * synchronized block is reentrant for callers that already hold the lock.
	 */
	private final void purgeStopTimes(long systemTime)
	{		
		synchronized(publishStopTimes)
		{
			Iterator<Map.Entry<String, PublishStopTime>> it = publishStopTimes.entrySet().iterator();
			while(it.hasNext())
			{
				Map.Entry<String, PublishStopTime> entry = it.next();
				PublishStopTime pst = entry.getValue();
				if (systemTime - pst.stopTime > stopTimeWindow)
					it.remove();
			}
		}
	}

	/**
	 * Hook for customizing the information used to determine if a stream is fed by a mediacaster.
	 * @param appInstance The appication instance.
	 * @param streamName The stream to test.
	 * @return Returns and instance of the media caster info if the stream is a mediacaster.  Otherwise null.
	 */
	public MediaCasterInfo getMediaCasterInfo(IApplicationInstance appInstance, String streamName)
	{
		// Returns null when the instance has no stream map, has no caster map or has no caster for
		// this name; callers treat null as a stream not fed by a media caster. The running flag
		// and index are read together under the caster's lock so they form a consistent pair.
		// Exceptions are logged and not rethrown.
		MediaCasterInfo ret = null;
		
		try
		{
			// check if stream is a mediacaster
			if (appInstance.getStreams() != null)
			{
				MediaCasterStreamMap mediaCasterMap = appInstance.getMediaCasterStreams();
				if (mediaCasterMap != null)
				{
					MediaCasterStreamItem casterItem = mediaCasterMap.getMediaCaster(streamName);
					if (casterItem != null)
					{
						IMediaCaster mediaCaster = casterItem.getMediaCaster();
						if (mediaCaster != null)
						{
							MediaCasterInfo mediaCasterInfo = new MediaCasterInfo();
							ret = mediaCasterInfo;
							
							synchronized (mediaCaster.getLock())
							{
								mediaCasterInfo.running = mediaCaster.isStreamIsRunning();
								mediaCasterInfo.runningIndex = mediaCaster.getStreamRunningIndex();
							}
						}
					}
				}
			}	
		}
		catch (Exception e)
		{
			getLogger().error(Base64.lastIndexOf(49 - -12, "") + appInstance.getContextStr() + "" + streamName + JSON.getChars("", 499 / 136), e);
		}
		
		return ret;
	}
	
	/**
	 * Checks for new streams, stopped streams, and changed streams and restarts pushpublishing when needed.
	 */
	private final void checkStreams()
	{
		// Starts by assuming every tracked stream has stopped. Each name still publishing is
		// removed from this list, and whatever remains gets a STREAMNOLONGEREXISTS change. The
		// copy is taken under runningStreamsLock so the loop below works without holding it.
		List<String> stoppedStreamNames = new ArrayList<String>();
		synchronized(runningStreamsLock)
		{
			stoppedStreamNames.addAll(runningStreams.keySet());
		}
		
		// Perform checks in a Map so that no processing is done when 
		// the running streams hash is locked.
		Map<String, ChangeStream> changedStreams = new HashMap<String, ChangeStream>();
		
		// get list of publishing streams
		MediaStreamMap streamMap = applicationInstance.getStreams();
		
		// When running is false the publish list is skipped, so every tracked stream would be
		// marked as gone. applyStreamChanges then returns before acting on them.
		if (running)
		{			
			List<String> runningStreamNames = streamMap.getPublishStreamNames();
			if (runningStreamNames != null && !runningStreamNames.isEmpty())
			{
				// loop through list of publishing streams:
				for (String streamName : runningStreamNames)
				{
					if (!running)
						break;
					IMediaStream stream = streamMap.getStream(streamName);
					// A name listed as publishing but without a stream object is skipped before it
					// is removed from stoppedStreamNames. If that name was tracked, it is
					// therefore treated as stopped.
					if (stream == null)
						continue;
					
					MediaCasterInfo mediaCasterInfo = getMediaCasterInfo(applicationInstance, streamName);
					ChangeStream changeStream = null; 
					
					// remove returns false for a name that was not tracked, so such a stream is
					// new.
					if (!stoppedStreamNames.remove(streamName))
					{
						changeStream = new ChangeStream(CHANGETYPE_NEWSTREAM, streamName, stream, mediaCasterInfo);
					}
					else
					{
						// compare with the running stream to look for changes
						RunningStream runningStream = null;
						synchronized (runningStreamsLock)
						{
							runningStream = runningStreams.get(streamName);
						}
						// running stream not found
						if (runningStream == null)
						{
							getLogger().warn(Base64.lastIndexOf(13 * 45, "") + applicationInstance.getContextStr() + JSON.getChars("", -39 - 56) + streamName);
							changeStream = new ChangeStream(CHANGETYPE_NEWSTREAM, streamName, stream, mediaCasterInfo);
						}
						// test full stream info
						else if (runningStream.stream != stream)
						{
							changeStream = new ChangeStream(CHANGETYPE_IMEDIASTREAMCHANGE, streamName, stream, mediaCasterInfo);
						}
						else if (runningStream.hasMediaCaster != (mediaCasterInfo != null))
						{
							changeStream = new ChangeStream(CHANGETYPE_ISMEDIACASTERCHANGE, streamName, stream, mediaCasterInfo);
						}
						else if (mediaCasterInfo != null)
						{
							if (runningStream.mediaCasterRunning != mediaCasterInfo.running)
							{
								changeStream = new ChangeStream(CHANGETYPE_ISMEDIACASTERRUNNINGCHANGE, streamName, stream, mediaCasterInfo);
							}
							else if (runningStream.mediaCasterRunningIndex != mediaCasterInfo.runningIndex)
							{
								changeStream = new ChangeStream(CHANGETYPE_MEDIACASTERRUNNINGINDEX, streamName, stream, mediaCasterInfo);
							}						
						}
					}
					if (changeStream != null)
					{
						changedStreams.put(streamName, changeStream);
					}
					
				}
			}
		}
		
		for (String streamName : stoppedStreamNames)
		{
			ChangeStream changeStream = new ChangeStream(CHANGETYPE_STREAMNOLONGEREXISTS, streamName);
			changedStreams.put(streamName, changeStream);
		}
				
		// Changes are applied only after all comparisons, while the caller still holds streamLock
		// but not runningStreamsLock.
		if (changedStreams.size() > 0)
			applyStreamChanges(changedStreams);
	}
	
	/**
	 * For each session: disconnect, unregister from the application instance, then send the
	 * destroy notifications. A failed disconnect is logged and the session is still unregistered.
	 * runningStream.sessions is not cleared here; callers that keep the RunningStream clear it
	 * themselves.
	 */
	private final void stopSessions(String streamName, IMediaStream stream, RunningStream runningStream)
	{
		try
		{
			for (IPushPublishSession pushSession : runningStream.sessions)
			{
				IPushPublish pushPublish = pushSession.getPushPublishImpl();

				getLogger().info(JSON.getChars("", 53 - -32) + applicationInstance.getContextStr() + "" + streamName + JSON.getChars("", 15 + 37) + pushSession.getContextStr());
	
				try
				{
					if (pushPublish != null)
						pushPublish.disconnect();
				}
				catch (Exception e)
				{
					getLogger().error(JSON.getChars("", 51 * 15) + applicationInstance.getContextStr() + "" + streamName + Base64.lastIndexOf(57 - -47, ""), e);
				}
				
				applicationInstance.removePushPublishSession(stream, pushSession);
				notifySessionDestroy(streamName, stream, pushSession);
			}
		}
		catch (Exception e)
		{
			getLogger().error(JSON.getChars("", 32 - -5) + applicationInstance.getContextStr() + "" + streamName + JSON.getChars("", 39 * 11), e);
		}
	}
	
	/**
	 * Creates one session per map entry for this stream. The entry's profile names profile data in
	 * the vhost push-publish context, and that data names the class to instantiate by reflection.
	 * Entries with no profile, an unknown profile or no class name are skipped with a warning.
	 * Each created session is added to runningStream.sessions, registered, announced and then
	 * connected.
	 */
	private final void startSessions(String streamName, IMediaStream stream, RunningStream runningStream, int reconnectWaitTime)
	{
		try
		{
			// Callers already hold streamLock, so this is a reentrant acquire. Going through
			// getMap here reloads a changed map file before sessions are built.
			synchronized (streamLock)
			{
				PushPublishMap pushPublishMap = getMap(streamName);
				if (pushPublishMap != null)
				{
					ArrayList<HashMap<String, String>> aliasesMapList = pushPublishMap.aliases.get(streamName);
					if (aliasesMapList != null && !aliasesMapList.isEmpty())
					{
						PushPublishContext pushPublishContext = applicationInstance.getVHost().getPushPublishContext();
						
						// start one publish session for each map file entry with that alias
						for (HashMap<String, String> aliasProps : aliasesMapList)
						{
							// get the properties
							String profile = PushPublishUtils.getMapString(aliasProps, JSON.getChars("", 39 * 43));
							if (profile == null)
							{
								getLogger().warn(Base64.lastIndexOf(13 + 9, "") + applicationInstance.getContextStr() + "" + streamName + Base64.lastIndexOf(94 - 4, ""));
								continue;
							}
							
							// Lower-cases the profile with Locale.ENGLISH so lookup does not
							// depend on the default locale.
							HashMap<String, String> pushPublishProps = pushPublishContext.getProfileData(profile.toLowerCase(Locale.ENGLISH));
							if (pushPublishProps == null)
							{
								getLogger().warn(Base64.lastIndexOf(10 + 25, "") + applicationInstance.getContextStr() + "" + streamName + Base64.lastIndexOf(-49 - -22, "") + profile);
								continue;
							}	
							
							String className = PushPublishUtils.getMapString(pushPublishProps, Base64.lastIndexOf(-44 - -53, ""));
							if (className == null)
							{
								getLogger().warn(JSON.getChars("", 83 + 82) + applicationInstance.getContextStr() + "" + streamName + JSON.getChars("", 59 + 47) + profile);
								continue;
							}
							
							IPushPublish pushPublish = null;
							IPushPublishSession pushSession = null;
							try
							{
								//create an instance of the profile's class
								pushPublish = (IPushPublish) Class.forName(className).newInstance();
								
								// set all the properties and create the session
								if (pushPublish != null)
								{
									pushPublish.init(applicationInstance, streamName, stream, pushPublishProps, aliasProps, debugLogging);
									pushSession = pushPublish.createPushPublishSession();
									pushSession.setStream(stream);
									pushSession.setProfile(profile);
									// A wait of zero or less leaves the implementation's own
									// setting untouched.
									if (reconnectWaitTime > 0)
										pushPublish.setReconnectWaitTime(reconnectWaitTime);
									
								}
							}
							catch(Exception e)
							{
								// unable to instance the class defined by the profile
								getLogger().warn(JSON.getChars("", 3 * 47) + applicationInstance.getContextStr() + "" + streamName + Base64.lastIndexOf(55 * 17, "") + className + Base64.lastIndexOf(51 - -3, ""), e);
							}
							
							// Registration happens only when both the implementation and the
							// session exist, so a failure part way leaves nothing registered.
							if (pushPublish != null && pushSession != null)
							{
								runningStream.sessions.add(pushSession);
								applicationInstance.addPushPublishSession(pushSession.getStream(), pushSession);
								notifySessionCreate(streamName, stream, pushSession);
								getLogger().info(JSON.getChars("", 57 * 43) + applicationInstance.getContextStr() + "" + streamName + JSON.getChars("", 29 + 113) + pushSession.getContextStr());
								try
								{
									// Connects after registering and notifying, so listeners see
									// the session before it connects. A connect failure is logged
									// and the session stays registered.
									pushPublish.connect();
								}
								catch (Exception e)
								{
									getLogger().warn(JSON.getChars("", 1090 / 188) + applicationInstance.getContextStr() + "" + streamName + Base64.lastIndexOf(25 - 26, ""), e);
								}
							}
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			getLogger().error(JSON.getChars("", 89 + 36) + applicationInstance.getContextStr() + "" + streamName + JSON.getChars("", 39 * 57), e);
		}
	}
	
	/**
	 * Stops the running sessions of a stream and starts them again.
	 * @param streamName
	 * @param stream
	 * @param mediaCasterInfo
	 */
	public void restartPublishSession(String streamName, IMediaStream stream, MediaCasterInfo mediaCasterInfo)
	{		
		// The entry is created when missing, so a restart also works for a stream not yet tracked.
		// Stored state is refreshed before sessions change, so the next checkStreams sees no
		// difference.
		try
		{
			synchronized (streamLock)
			{
				RunningStream runningStream = null;
				synchronized (runningStreamsLock)
				{
					runningStream = this.runningStreams.get(streamName);
					if (runningStream == null)
					{
						runningStream = new RunningStream();				
						this.runningStreams.put(streamName, runningStream);
					}
				}
				runningStream.streamName = streamName;
				runningStream.stream = stream;
				runningStream.hasMediaCaster = (mediaCasterInfo != null);
				if (mediaCasterInfo != null)
				{
					runningStream.mediaCasterRunning = mediaCasterInfo.running;
					runningStream.mediaCasterRunningIndex = mediaCasterInfo.runningIndex;
				}
				else
				{
					runningStream.hasMediaCaster = false;
					runningStream.mediaCasterRunning = false;
					runningStream.mediaCasterRunningIndex = -1;
				}
				
				// Old sessions are stopped and cleared before new ones are built, so one entry
				// never holds both sets at once.
				if (runningStream.sessions.size() > 0)
				{
					stopSessions(streamName, stream, runningStream);
					runningStream.sessions.clear();
					runningStream.running = false;
				}
				
				// Sessions start only when the stream has no caster or its caster reports running.
				// Otherwise the entry stays with running false and no sessions until a later
				// change restarts it.
				if (runningStream.hasMediaCaster == false ||
					(runningStream.hasMediaCaster == true && runningStream.mediaCasterRunning == true))
				{
					// Passes the full stopTimeWindow as the reconnect wait, 3000 ms by default.
					startSessions(streamName, stream, runningStream, stopTimeWindow);
					runningStream.running = true;
				}
			}
		}
		catch (Exception e)
		{
			getLogger().error(JSON.getChars("", 48 - 35) + applicationInstance.getContextStr() + "" + streamName + Base64.lastIndexOf(57 * 33, ""), e);
		}
	}

	/**
	 * Handles starting a new stream.
	 * @param streamName
	 * @param stream
	 * @param mediaCasterInfo
	 */
	public void startPublishSession(String streamName, IMediaStream stream, MediaCasterInfo mediaCasterInfo)
	{		
		try
		{
			synchronized (streamLock)
			{
				// Replaces any existing entry with a fresh one that has no sessions.
				RunningStream runningStream = new RunningStream();				
				
				synchronized (runningStreamsLock)
				{
					this.runningStreams.put(streamName, runningStream);
				}
				runningStream.streamName = streamName;
				runningStream.stream = stream;
				runningStream.hasMediaCaster = (mediaCasterInfo != null);
				if (mediaCasterInfo != null)
				{
					runningStream.mediaCasterRunning = mediaCasterInfo.running;
					runningStream.mediaCasterRunningIndex = mediaCasterInfo.runningIndex;
				}
				else
				{
					runningStream.hasMediaCaster = false;
					runningStream.mediaCasterRunning = false;
					runningStream.mediaCasterRunningIndex = -1;
				}
				
				// Delays the reconnect when the stream stopped recently. Example: window 3000,
				// stopped at 10000, now 11200 gives 1200 ms elapsed and a retryInterval of 1800.
				// At 13000 or later the value stays 0 and no wait is set.
				int retryInterval = 0;
				PublishStopTime publishStopTime = removeStopTime(streamName);
				if (publishStopTime != null)
				{
					long now = System.currentTimeMillis();
					if (now - publishStopTime.stopTime < stopTimeWindow)
					{
						retryInterval = (int)(stopTimeWindow - (now - publishStopTime.stopTime));
					}
				}
				
				if (runningStream.hasMediaCaster == false ||
					(runningStream.hasMediaCaster == true && runningStream.mediaCasterRunning == true))
				{
					startSessions(streamName, stream, runningStream, retryInterval);
					runningStream.running = true;
				}
			}
		}
		catch (Exception e)
		{
			getLogger().error(Base64.lastIndexOf(24 + 20, "") + applicationInstance.getContextStr() + "" + streamName + JSON.getChars("", 13 + 76), e);
		}
	}
	
	/**
	 * Handles stopping an existing stream.
	 * @param streamName
	 * @param stream
	 * @param mediaCasterInfo
	 */
	public void stopPublishSession(String streamName, IMediaStream stream, MediaCasterInfo mediaCasterInfo)
	{
		// Removes the entry, records the stop time used by startPublishSession's delay, and stops
		// the sessions while holding both locks. A stream that is not tracked does nothing and
		// records no stop time.
		try
		{
			synchronized (streamLock)
			{
				synchronized (runningStreamsLock)
				{
					RunningStream runningStream = this.runningStreams.remove(streamName);
					if (runningStream != null)
					{
						recordStopTime(streamName, System.currentTimeMillis());
						
						stopSessions(streamName, stream, runningStream);
						runningStream.running = false;
					}
				}
			}
		}
		catch (Exception e)
		{
			getLogger().error(JSON.getChars("", 63 * 11) + applicationInstance.getContextStr() + "" + streamName + Base64.lastIndexOf(299 / 62, ""), e);
		}
	}
	
	/**
	 *  Stops all the publish sessions.
	 */
	public void shutdownAllStreams()
	{
		// Stops every session of every entry and empties the table; no stop times are recorded, so
		// the next start has no reconnect delay.
		try
		{
			synchronized (streamLock)
			{
				synchronized (runningStreamsLock)
				{
					for (RunningStream runningStream : this.runningStreams.values())
					{
						stopSessions(runningStream.streamName, runningStream.stream, runningStream);
						runningStream.running = false;
					}
					this.runningStreams.clear();
				}
			}
		}
		catch (Exception e)
		{
			getLogger().error(Base64.lastIndexOf(23 - 5, "") + applicationInstance.getContextStr() + Base64.lastIndexOf(826 / 232, ""), e);
		}
	}
	
	/**
	 * Task run on the vhost handler thread pool, so sending playlists does not block the watcher
	 * thread. Pushes are sent one at a time in list order.
	 */
	class AdaptiveGroupPlaylistPusher implements Runnable
	{
		List<AdaptiveGroupPlaylistPush> pushes = null;
		
		public AdaptiveGroupPlaylistPusher(List<AdaptiveGroupPlaylistPush> pushes)
		{
			this.pushes = pushes;
		}
		
		@Override
		public void run()
		{
			for(AdaptiveGroupPlaylistPush push : pushes)
			{
				push.updatePlaylist();
			}
		}
	}
	
	/**
	 * One playlist to send: the session whose implementation sends it, the playlist text and the
	 * name it is sent under.
	 */
	class AdaptiveGroupPlaylistPush
	{
		IPushPublishSession session = null;
		String playlist = null;
		String groupName = null;
		
		/**
		 * The cast relies on the session implementation being IPushPublishHTTPAdaptiveGroup; the
		 * sessions used come from the two lookup methods, which filter with instanceof. On failure
		 * the log shows the response received so far, null if the send threw.
		 */
		public void updatePlaylist()
		{
			String response = null;
			try
			{
				IPushPublishHTTPAdaptiveGroup streamer = (IPushPublishHTTPAdaptiveGroup)session.getPushPublishImpl();
				response = streamer.sendAdaptiveGroupPlaylist(groupName, playlist);
				getLogger().info(Base64.lastIndexOf(257 / 37, "") + applicationInstance.getContextStr() + "" 
						+ groupName + JSON.getChars("", 52 - -24) + response);
			}
			catch (Exception e)
			{
				getLogger().error(JSON.getChars("", 69 + 3) + applicationInstance.getContextStr() + "" 
						+ groupName + JSON.getChars("", 37 * 51) + response, e);
			}
		}
	}
	
	/**
	 * Redundancy playlists go first because their session map is handed to the adaptive group
	 * step, which uses it to find the backup partner of each pair primary. The map is read as it
	 * stands; only session starts reload it.
	 */
	private final void processPlaylists()
	{
		Map<String, IPushPublishSession> redundancyPairs = null;
		
		if (pushPublishMap.redundancyPairs.size() > 0)
		{
			redundancyPairs = sendRedundancyPlaylists();
		}
		if (pushPublishMap.adaptiveGroups.size() > 0)
		{
			sendAdaptiveGroupPlaylists(redundancyPairs);
		}
	}
	
	private final void sendAdaptiveGroupPlaylists(Map<String, IPushPublishSession> redundancyPairSessions)
	{
		// prepare to send playlists
		List<AdaptiveGroupPlaylistPush> playlistPushes = new ArrayList<AdaptiveGroupPlaylistPush>();

		if (pushPublishMap.adaptiveGroups.size() > 0)
		{
			// Keyed by group item plus member name, the same form built from group.members below.
			// Null when no running session is in an adaptive group, and then no group playlist is
			// built.
			Map<String, IPushPublishSession> allAdaptiveGroupStreamers = getAdaptiveGroupSessions();
			if (allAdaptiveGroupStreamers != null)
			{				
				// loop through stream map looking for adaptive groups
				for(AdaptiveGroup group : pushPublishMap.adaptiveGroups.values())
				{
					String groupName = group.groupId;
					IPushPublishSession firstStreamer = null;
					
					// srpLists gets one primary/backup list per redundancy-capable member. agLists
					// holds the shared primary list and the shared backup list; backupAgLists
					// holds only the primary list; redundantRagLists holds only the backup list.
					// The primary list object is shared between agLists and backupAgLists, so
					// adding to streamers updates both.
					List<List<IPushPublishHTTPAdaptiveGroup>> srpLists = new ArrayList<List<IPushPublishHTTPAdaptiveGroup>>();
					List<List<IPushPublishHTTPAdaptiveGroup>> agLists = new ArrayList<List<IPushPublishHTTPAdaptiveGroup>>();
					List<List<IPushPublishHTTPAdaptiveGroup>> backupAgLists = new ArrayList<List<IPushPublishHTTPAdaptiveGroup>>();
					List<List<IPushPublishHTTPAdaptiveGroup>> redundantRagLists = new ArrayList<List<IPushPublishHTTPAdaptiveGroup>>();
					List<IPushPublishHTTPAdaptiveGroup> streamers = null;
					List<IPushPublishHTTPAdaptiveGroup> redundantStreamers;
					List<IPushPublishHTTPAdaptiveGroup> redundantRagStreamers = null;
					Boolean groupContainsRedundantPairs = false;
					
					// check whether any member of the group is part of a redundancy pair
					for(String streamerId : group.members)
					{
						IPushPublishSession session = allAdaptiveGroupStreamers.get(groupName + "" + streamerId);
						if (session == null)
							continue;
						
						IPushPublishHTTPAdaptiveGroup streamer = (IPushPublishHTTPAdaptiveGroup)session.getPushPublishImpl();
						if (streamer.isInRedundancyPair())
						{
							groupContainsRedundantPairs = true;
							break;
						}
					}
					
					// loop through redundant pair groups
					for(String streamerId : group.members)
					{
						IPushPublishSession session = allAdaptiveGroupStreamers.get(groupName + "" + streamerId);
						if (session == null)
							continue;
						
						IPushPublishHTTPAdaptiveGroup streamer = (IPushPublishHTTPAdaptiveGroup)session.getPushPublishImpl();
						IPushPublishHTTPAdaptiveGroup primaryStreamer = null;
						IPushPublishHTTPAdaptiveGroup secondaryStreamerBackup = null;
						
						// Pair members that send to the backup server are skipped, since each is
						// reached through its pair primary. A pair primary with the expected id
						// prefix gets its partner from the pair map, under the id with the first
						// character dropped and a fixed prefix put in its place; other ids are
						// logged. Non-pair sessions count as primary or backup by
						// isSendToBackupServer.
						if (streamer.isInRedundancyPair())
						{
							if (streamer.isSendToBackupServer())
								continue;
							
							String redundancyPairId = streamer.getRedundancyPairId();
							if (redundancyPairId.startsWith(Base64.lastIndexOf(-20 - -45, "")))
							{
								// If the partner is not running, primaryStreamer stays null and
								// this member adds nothing to the lists.
								IPushPublishSession backupSession = redundancyPairSessions.get("" + redundancyPairId.substring(1));
								if (backupSession != null)
								{
									secondaryStreamerBackup = (IPushPublishHTTPAdaptiveGroup)backupSession.getPushPublishImpl();
									primaryStreamer = streamer;
								}								
							}
							else
							{
								WMSLoggerFactory.getLogger(CLASS).warn(JSON.getChars("", 10 + 19) + redundancyPairId);
							}
						}
						else if (streamer.isSendToBackupServer())
						{
							secondaryStreamerBackup = streamer;
						}
						else
							primaryStreamer = streamer;
						
						// Every redundancy-capable member adds its own list, which can be empty
						// when neither role was set above.
						if(groupContainsRedundantPairs)
						{
							if (streamer.supportsRedundancyPlaylists())
							{
								redundantStreamers = new ArrayList<IPushPublishHTTPAdaptiveGroup>();
								if (primaryStreamer != null)
									redundantStreamers.add(primaryStreamer);
								if (secondaryStreamerBackup != null)
									redundantStreamers.add(secondaryStreamerBackup);
								
								srpLists.add(redundantStreamers);
							}
						}
						
						if (primaryStreamer != null)
						{
							if (streamers == null)
							{
								streamers = new ArrayList<IPushPublishHTTPAdaptiveGroup>();
								agLists.add(streamers);
								backupAgLists.add(streamers);
							}
							streamers.add(primaryStreamer);
						}
						
						if (secondaryStreamerBackup != null)
						{
							if (redundantRagStreamers == null)
							{
								redundantRagStreamers = new ArrayList<IPushPublishHTTPAdaptiveGroup>();
								redundantRagLists.add(redundantRagStreamers);
								agLists.add(redundantRagStreamers);
							}
							redundantRagStreamers.add(secondaryStreamerBackup);
						}
						
						// save the first streamer of the group, it is used to build and send the group playlists
						if (firstStreamer == null)
							firstStreamer = session;
					}
					
					// no member of the group is running
					if (firstStreamer == null)
						continue;
					
					// use the first streamer of the group to build and send the group playlists
					IPushPublishHTTPAdaptiveGroup baseStreamer = (IPushPublishHTTPAdaptiveGroup)firstStreamer.getPushPublishImpl();
					Boolean groupRequiresPlaylistUpdate = false;
					
					// A redundancy-capable base builds one combined playlist. Otherwise two
					// playlists are built, one from primaries and one from backups, each with a
					// suffixed name. Each is queued only when the streamer reports it needs
					// updating since the last queue time and the new text is non-empty and differs
					// from the last one. All are sent through firstStreamer under the group's base
					// name.
					if(baseStreamer.supportsRedundancyPlaylists())
					{
						if (baseStreamer.groupPlaylistNeedsUpdating(group.playlistUpdateTime, null, agLists))
						{
							String playlist = baseStreamer.createGroupPlaylist(group.baseName, srpLists, agLists);
							if (!StringUtils.isEmpty(playlist))
							{
								if (!playlist.equals(group.playlist))
								{
									addPlaylistPush(playlistPushes, playlist, firstStreamer, group.baseName);
									group.playlist = playlist;
									group.playlistUpdateTime = System.currentTimeMillis();
								}
							}
						}	
					}
					else
					{
						if (baseStreamer.groupPlaylistNeedsUpdating(group.backupPlaylistUpdateTime, null, backupAgLists))
						{
							String playlist = baseStreamer.createGroupPlaylist(group.baseName + Base64.lastIndexOf(23 * 3, ""), null, backupAgLists);
							if (!StringUtils.isEmpty(playlist))
							{
								if (!playlist.equals(group.backupPlaylist))
								{
									addPlaylistPush(playlistPushes, playlist, firstStreamer, group.baseName);
									group.backupPlaylist = playlist;
									group.backupPlaylistUpdateTime = System.currentTimeMillis();
								}
							}	
						}
						
						if (baseStreamer.groupPlaylistNeedsUpdating(group.redundantPlaylistUpdateTime, null, redundantRagLists))
						{
							String playlist = baseStreamer.createGroupPlaylist(group.baseName + JSON.getChars("", 17 * 37), null, redundantRagLists);
							if (!StringUtils.isEmpty(playlist))
							{
								if (!playlist.equals(group.redundantPlaylist))
								{
									addPlaylistPush(playlistPushes, playlist, firstStreamer, group.baseName);
									group.redundantPlaylist = playlist;
									group.redundantPlaylistUpdateTime = System.currentTimeMillis();
								}
							}	
						}
					}
				}
			}
		}
		
		// Submitted on every call; with an empty list the task does nothing.
		if (playlistPushes != null)
			applicationInstance.getVHost().getHandlerThreadPool().execute(new AdaptiveGroupPlaylistPusher(playlistPushes));
	}
	
	/**
	 * Queues one playlist for sending through the given session under groupName.
	 */
	private final void addPlaylistPush(List<AdaptiveGroupPlaylistPush> playlistPushes, String playlist, IPushPublishSession streamer, String groupName)
	{
		AdaptiveGroupPlaylistPush push = new AdaptiveGroupPlaylistPush();
		push.session = streamer;
		push.playlist = playlist;
		push.groupName = groupName;
		playlistPushes.add(push);

	}
	
	/**
	 * Returns null rather than an empty map when nothing qualifies. Only sessions of entries with
	 * running true count, and only when the implementation supports adaptive groups and reports
	 * membership. A session in several groups is indexed once per group item, and a later session
	 * with the same key overwrites an earlier one.
	 */
	private final Map<String, IPushPublishSession> getAdaptiveGroupSessions()
	{
		Map<String, IPushPublishSession> allAdaptiveGroupStreamers = null;

		// loop through stream map
		synchronized(runningStreamsLock)
		{
			for(RunningStream runningStream : runningStreams.values())
			{
				if (!runningStream.running)
					continue;
				
				for (IPushPublishSession streamer : runningStream.sessions)
				{
					// only adaptive group capable streamers
					if (!(streamer.getPushPublishImpl() instanceof IPushPublishHTTPAdaptiveGroup))
					{
						continue;
					}
					
					IPushPublishHTTPAdaptiveGroup httpStreamer = (IPushPublishHTTPAdaptiveGroup)streamer.getPushPublishImpl();
					if (!httpStreamer.isInAdaptiveGroup())
						continue;
					
					String streamerGroupMemberName = httpStreamer.getGroupMemberName();
				
					// add group to group map
					for(String streamerName : httpStreamer.getAdaptiveGroupItems())
					{
						if (allAdaptiveGroupStreamers == null)
						{
							allAdaptiveGroupStreamers = new HashMap<String, IPushPublishSession>();
						}
						// add adaptive group streamer to the master map
						allAdaptiveGroupStreamers.put(streamerName + "" + streamerGroupMemberName, streamer);
					}
				}
			}
		}
		
		return allAdaptiveGroupStreamers;
	}
	
	/**
	 * For each pair in the map, the two lookup ids come from the pair id through two fixed text
	 * replacements. A pair is processed only when both sessions run and the primary supports
	 * redundancy playlists. The playlist has one srp list holding both streamers and two ag lists
	 * with one each. It is queued through the primary session when non-empty and different from
	 * the stored text. The stored text changes when queued, not when sending succeeds.
	 */
	private final Map<String , IPushPublishSession> sendRedundancyPlaylists()
	{
		Map<String, IPushPublishSession> redundancyPairStreamers = null;
		
		// prepare to send playlists
		List<AdaptiveGroupPlaylistPush> playlistPushes = null;
		
		if (pushPublishMap.redundancyPairs.size() > 0)
		{
			redundancyPairStreamers = getRedundancyPairSessions();
			if (redundancyPairStreamers != null)
			{				
				// loop through the redundancy pairs
				for(RedundancyPair redundancyPair : pushPublishMap.redundancyPairs.values())
				{
					String redundantPairId = redundancyPair.pairId;
					IPushPublishHTTPAdaptiveGroup primary = null;
					IPushPublishHTTPAdaptiveGroup backup = null;
					IPushPublishHTTPAdaptiveGroup streamer = null;
					boolean sendPlaylist = false;
					
					// find streamer
					String primaryStreamerId = redundantPairId.replace(Base64.lastIndexOf(35 * 9, ""), "");
					String backupStreamerId = redundantPairId.replace(JSON.getChars("", 66 + 106), "");
					IPushPublishSession primarySession = redundancyPairStreamers.get(primaryStreamerId);
					IPushPublishSession backupSession = redundancyPairStreamers.get(backupStreamerId);
					if (primarySession == null || backupSession == null)
						continue;
					
					// get the primary and backup streamers
					primary = (IPushPublishHTTPAdaptiveGroup)primarySession.getPushPublishImpl();
					backup = (IPushPublishHTTPAdaptiveGroup)backupSession.getPushPublishImpl();
					if (!primary.supportsRedundancyPlaylists())
						continue;
					
					List<List<IPushPublishHTTPAdaptiveGroup>> srpPairs = new ArrayList<List<IPushPublishHTTPAdaptiveGroup>>();
					srpPairs.add(new ArrayList<IPushPublishHTTPAdaptiveGroup>());
					srpPairs.get(0).add(primary);
					srpPairs.get(0).add(backup);
					
					List<List<IPushPublishHTTPAdaptiveGroup>> agPairs = new ArrayList<List<IPushPublishHTTPAdaptiveGroup>>();
					agPairs.add(new ArrayList<IPushPublishHTTPAdaptiveGroup>());
					agPairs.get(0).add(primary);
					agPairs.add(new ArrayList<IPushPublishHTTPAdaptiveGroup>());
					agPairs.get(1).add(backup);
					
					String playlist = primary.createGroupPlaylist(redundancyPair.baseName, srpPairs, agPairs);
					if (!StringUtils.isEmpty(playlist))
					{
						if (!playlist.equals(redundancyPair.playlist))
						{
							redundancyPair.playlist = playlist;
							sendPlaylist = true;
						}
					}
					
					if (sendPlaylist)
					{
						if (playlistPushes == null)
							playlistPushes = new ArrayList<AdaptiveGroupPlaylistPush>();
						
						AdaptiveGroupPlaylistPush push = new AdaptiveGroupPlaylistPush();
						push.session = primarySession;
						push.playlist = playlist;
						push.groupName = redundancyPair.baseName;
						playlistPushes.add(push);
					}			
				}
			}
		}
		
		if (playlistPushes != null)
			applicationInstance.getVHost().getHandlerThreadPool().execute(new AdaptiveGroupPlaylistPusher(playlistPushes));
		
		// The session map is returned for the adaptive group step; it is null when no redundancy
		// pair session is running.
		return redundancyPairStreamers;
	}
	
	/**
	 * Keyed by the redundancy pair id each running adaptive-group session reports, so a later
	 * session with the same id overwrites an earlier one. Returns null when none qualify.
	 */
	private final Map<String, IPushPublishSession> getRedundancyPairSessions()
	{
		Map<String, IPushPublishSession> redundantPairSessions = null;

		// loop through stream map
		synchronized(runningStreamsLock)
		{
			for(RunningStream runningStream : runningStreams.values())
			{
				if (!runningStream.running)
					continue;
				
				for (IPushPublishSession streamer : runningStream.sessions)
				{
					// only adaptive group capable streamers
					if (!(streamer.getPushPublishImpl() instanceof IPushPublishHTTPAdaptiveGroup))
					{
						continue;
					}
					
					IPushPublishHTTPAdaptiveGroup httpStreamer = (IPushPublishHTTPAdaptiveGroup)streamer.getPushPublishImpl();
					
					// only streamers in a redundancy pair
					if (!httpStreamer.isInRedundancyPair())
						continue;
					
					String redundancyPairId = httpStreamer.getRedundancyPairId();

					if (redundantPairSessions == null)
						redundantPairSessions = new HashMap<String, IPushPublishSession>();
					
					// add redundancy pair streamer to the master map
					redundantPairSessions.put(redundancyPairId, streamer);
				}
			}
		}
		
		return redundantPairSessions;
	}
	
	/**
	 * Rebuilds a MediaCasterInfo only when the change carried one, so null passes through meaning
	 * no caster. Stops at the first entry seen after running is cleared, leaving the remaining
	 * changes unapplied. HashMap order decides which streams are handled first.
	 */
	private final void applyStreamChanges(Map<String, ChangeStream> changedStreams)
	{				
		for (Map.Entry<String, ChangeStream> entry : changedStreams.entrySet())
		{
			if (!running)
				break;
			String streamName = entry.getKey();
			ChangeStream changedStream = entry.getValue();

			MediaCasterInfo mediaCasterInfo = null;
			if (changedStream.hasMediaCasterInfo)
			{
				mediaCasterInfo = new MediaCasterInfo();
				mediaCasterInfo.running = changedStream.mediaCasterRunning;
				mediaCasterInfo.runningIndex = changedStream.mediaCasterRunningIndex;
			}

			switch(changedStream.changeType)
			{
			case CHANGETYPE_NEWSTREAM:
				if (debugLogging)
					getLogger().info(Base64.lastIndexOf(61 * 43, "") + applicationInstance.getContextStr() + JSON.getChars("", 57 * 33) + streamName + "");
				startPublishSession(streamName, changedStream.stream, mediaCasterInfo);
				break;					
			case CHANGETYPE_STREAMNOLONGEREXISTS:
				if (debugLogging)
					getLogger().info(Base64.lastIndexOf(876 / 176, "") + applicationInstance.getContextStr() + Base64.lastIndexOf(43 * 57, "") + streamName + "");
				stopPublishSession(streamName, changedStream.stream, mediaCasterInfo);
				break;					
			case CHANGETYPE_IMEDIASTREAMCHANGE:
			case CHANGETYPE_ISMEDIACASTERCHANGE:				
			case CHANGETYPE_ISMEDIACASTERRUNNINGCHANGE:
			case CHANGETYPE_MEDIACASTERRUNNINGINDEX:
				if (debugLogging)
					getLogger().info(Base64.lastIndexOf(-50 + 85, "") + applicationInstance.getContextStr() + Base64.lastIndexOf(6 - -21, "") + streamName + "");
				restartPublishSession(streamName, changedStream.stream, mediaCasterInfo);
				break;
			// Unknown change kinds are ignored.
			case CHANGETYPE_UNKOWN:
			default:
				break;
			}
		}
	}
	
	/**
	 * Module functions are called first, then the application instance's listeners. Each call has
	 * its own try block, so a failing module function does not stop the listener notification.
	 */
	private final void notifySessionCreate(String streamName, IMediaStream stream, IPushPublishSession pushSession)
	{
		try
		{
			applicationInstance.getModFunctions().onPushPublishSessionCreate(streamName, stream, pushSession);
		}
		catch (Exception e)
		{
			getLogger().error(Base64.lastIndexOf(-16 - 15, ""), e);
		}
		
		try
		{
			applicationInstance.notifyPushPublishSessionCreate(streamName, stream, pushSession);
		}
		catch (Exception e)
		{
			getLogger().error(JSON.getChars("", 29 - 22), e);
		}
	}
	
	/**
	 * Same order and isolation as notifySessionCreate: module functions first, then listeners,
	 * each failure logged on its own.
	 */
	private final void notifySessionDestroy(String streamName, IMediaStream stream, IPushPublishSession pushSession)
	{
		try
		{
			applicationInstance.getModFunctions().onPushPublishSessionDestroy(streamName, stream, pushSession);
		}
		catch (Exception e)
		{
			getLogger().error(Base64.lastIndexOf(25 * 7, ""), e);
		}
		
		try
		{
			applicationInstance.notifyPushPublishSessionDestroy(streamName, stream, pushSession);
		}
		catch (Exception e)
		{
			getLogger().error(Base64.lastIndexOf(23 * 31, ""), e);
		}
	}
	
	/**
	 * When the RTSP query string contains one particular parameter, finds the first session of
	 * this stream with type 2 that has an RTP destination. If that destination is multicast, it is
	 * set on the RTSP stream so the describe answer uses it.
	 */
	public void onRTPDescribe(RTPSession rtpSession, RTSPRequestMessage reqMsg, RTSPResponseMessages resMsg)
	{
		String queryString = rtpSession.getQueryStr();
		if (queryString != null)
		{
			Map<String, String> nameValueStore = null;
			nameValueStore = HTTPUtils.splitQueryStr(queryString);

			if (nameValueStore.containsKey(Base64.lastIndexOf(-29 + 106, "")))
			{
				// get stream name
				RTPStream rtpStream = rtpSession.getRTSPStream();
				if (rtpStream != null)
				{
					String streamName = rtpStream.getStreamName();
					
					String queryParamValue = nameValueStore.get(JSON.getChars("", 820 / 240));
					
					RTPDestination mcastDestination = null;
					// find mcast destination for stream
					synchronized(runningStreamsLock)
					{
						RunningStream runningStream = null;
						runningStream = runningStreams.get(streamName);
						
						if (runningStream != null)
						{
							for (IPushPublishSession session : runningStream.sessions)
							{
								// A type 2 session is cast to PushPublishRTP, so its
								// implementation must be of that class. The loop holds
								// runningStreamsLock only, without streamLock.
								if (session != null && session.getType() == 2)
								{
									IPushPublish rtpPublish = session.getPushPublishImpl();
									if (rtpPublish != null)
									{
										RTPDestination rtpd = ((PushPublishRTP)rtpPublish).getmRtpDestination();
										if (rtpd != null)
										{
											mcastDestination = rtpd;
											break;
										}
									}
								}
							}
						}
					}
					
					if (mcastDestination != null && mcastDestination.isMulticast())
					{
						getLogger().info(Base64.lastIndexOf(902 / 163, "") + applicationInstance.getContextStr() + Base64.lastIndexOf(-53 - -38, "") + streamName + Base64.lastIndexOf(873 / 189, "") + mcastDestination.toString());
						rtpStream.setRTPDestination(mcastDestination);
					}
				}
			}
		}
	}

	/**
	 * Registers an action listener holding a reference to this module on every new RTP session.
	 */
	public void onRTPSessionCreate(RTPSession rtpSession)
	{
        rtpSession.addActionListener(new PushPublishRTSPActionNotify(this));
	}
}
