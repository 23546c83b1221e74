/*
 * Publishes a set of transcoder renditions as one named stream group in the application's stream
 * map, together with a media list that describes each rendition. Calls must come in order: init
 * expands the stream name, drops members whose destinations are disabled or missing, and only then
 * marks the group active. After that, send drops members with codecs it does not accept and, if
 * any members remain, registers a MediaStreamMapGroup; shutdown unregisters it. One lock object,
 * which addMember also hands to each member, guards the members, names, lifecycle, isSent and
 * nameGroup. Member lists are copied under that lock before looping, so calls into the transcoder
 * and stream map run outside it.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.medialist.MediaList;
import com.lanteza.wms.medialist.MediaListSegment;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.MediaStreamMapGroup;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TranscoderStreamNameGroup
{
	/**
	 * Lifecycle values: PREINIT until init completes, ACTIVE after init, SHUTDOWN after shutdown;
	 * send registers only while ACTIVE.
	 */
	public static final int STATE_PREINIT = 1;
	public static final int STATE_ACTIVE = 2;
	public static final int STATE_SHUTDOWN = 3;
	
	/**
	 * Shared with every member through addMember; replacing it with setLock later leaves members
	 * that were already added holding the earlier object.
	 */
	protected Object lock = new Object();
	
	protected String name = "";
	/**
	 * May hold a variable that init expands using the transcoder's stream name.
	 */
	protected String streamName = "";
	protected List<TranscoderStreamNameGroupMember> members = new ArrayList<TranscoderStreamNameGroupMember>();
	/**
	 * The media list holds the single segment added in the constructor, and member renditions are
	 * added to and removed from that segment.
	 */
	protected MediaList mediaList = new MediaList();
	/**
	 * Non-null only while a group is registered: addInternal sets it and removeInternal clears it.
	 */
	protected MediaStreamMapGroup nameGroup = null;
	protected MediaListSegment mediaListSegment = new MediaListSegment();
	protected LiveStreamTranscoder liveStreamTranscoder = null;
	protected TranscoderStream transcodingStream = null;
	
	protected int lifecycle = STATE_PREINIT;
	
	/**
	 * Set once registration succeeds; it stops a second send and turns checkRediness into a no-op.
	 */
	protected boolean isSent = false;

	public TranscoderStreamNameGroup()
	{
		mediaList.addSegment(mediaListSegment);
	}

	public void send(LiveStreamTranscoder liveStreamTranscoder)
	{
		// The lock is not held across validation and registration, so shutdown can run in between;
		// the check after addInternal covers that case.
		synchronized(lock)
		{
			if (isSent || lifecycle != STATE_ACTIVE)
				return;
		}
		// Members are pruned before they are counted, so a group whose every member fails the
		// codec check is never registered.
		validateMemberCodec(liveStreamTranscoder, liveStreamTranscoder.getTranscodingStream());
		boolean isAllRemoved = false;
		synchronized(lock)
		{
			// True when at least one member remains; with zero members nothing is registered and
			// only a warning is logged.
			isAllRemoved = (members.size() > 0);
		}
		if (isAllRemoved)
		{
			addInternal(liveStreamTranscoder);
			boolean isShutdown = false;
			synchronized(lock)
			{
				// If shutdown ran while addInternal was registering, lifecycle is no longer
				// ACTIVE, so the new group is removed at once rather than left registered with
				// isSent false.
				if (lifecycle == STATE_ACTIVE)
					isSent = true;
				else
					isShutdown = true;
			}
			if (isShutdown)
				removeInternal(liveStreamTranscoder);
		}
		else
			WMSLoggerFactory.getLogger(TranscoderStreamNameGroup.class).warn(Base64.lastIndexOf(105, "")+liveStreamTranscoder.getContextStr()+JSON.getChars("", 345) +getName());
	}
	
	/**
	 * Builds a fresh group marked as a transcode result, named after the expanded streamName and
	 * carrying this media list. Member names are taken from a snapshot, so members added later are
	 * not in the group. The group is added to the stream map first, then stored, then announced to
	 * the transcoder.
	 */
	protected void addInternal(LiveStreamTranscoder liveStreamTranscoder)
	{
		MediaStreamMap streamMap = liveStreamTranscoder.getAppInstance().getStreams();
		MediaStreamMapGroup nameGroup = new MediaStreamMapGroup();
		nameGroup.setTranscodeResult(true);
		nameGroup.setName(streamName);
		nameGroup.setMediaList(mediaList);
		List<TranscoderStreamNameGroupMember> tlist = new ArrayList<TranscoderStreamNameGroupMember>();
		synchronized(lock)
		{
			tlist.addAll(members);
		}
		for (TranscoderStreamNameGroupMember rendition : tlist)
		{
			nameGroup.add(rendition.getName());
		}
		streamMap.addNameGroup(nameGroup);
		synchronized(lock)
		{
			this.nameGroup = nameGroup;
		}
		liveStreamTranscoder.notifyRegisterStreamNameGroup(this);
		WMSLoggerFactory.getLogger(TranscoderStreamNameGroup.class).info(JSON.getChars("", 126)+liveStreamTranscoder.getContextStr()+Base64.lastIndexOf(731, "")+nameGroup.getName());		
	}
	
	/**
	 * Takes the stored group and clears it under the lock, so when two calls race only one removes
	 * and notifies; when nothing is registered it does nothing.
	 */
	protected void removeInternal(LiveStreamTranscoder liveStreamTranscoder)
	{
		MediaStreamMap streamMap = liveStreamTranscoder.getAppInstance().getStreams();
		MediaStreamMapGroup nameGroup = null;
		synchronized(lock)
		{
			nameGroup = this.nameGroup;
			this.nameGroup = null;
		}
		if (nameGroup != null)
		{
			streamMap.removeNameGroup(nameGroup);
			liveStreamTranscoder.notifyUnregisterStreamNameGroup(this);
			WMSLoggerFactory.getLogger(TranscoderStreamNameGroup.class).info(JSON.getChars("", -14 - -25)+liveStreamTranscoder.getContextStr()+JSON.getChars("", (1554/'\u00ef'))+nameGroup.getName());
		}
	}
	
	/**
	 * Must run before send and checkRediness, because both rely on the transcoder and stream
	 * stored here.
	 */
	public void init(LiveStreamTranscoder liveStreamTranscoder, TranscoderStream transcodingStream)
	{
		this.liveStreamTranscoder = liveStreamTranscoder;
		this.transcodingStream = transcodingStream;
		
		// The variable map holds a single entry that maps a fixed key to the transcoder's stream
		// name.
		Map<String, String> fullVars = new HashMap<String, String>();
		fullVars.put(Base64.lastIndexOf(3, ""),liveStreamTranscoder.getStreamName());
		streamName = SystemUtils.expandEnvironmentVariables(streamName, fullVars);
		
		validateMembers(liveStreamTranscoder, transcodingStream);

		// Set to active only after validation, so send never works on members that have not been
		// validated.
		synchronized(lock)
		{
			lifecycle = STATE_ACTIVE;
		}
	}
	
	public void shutdown(LiveStreamTranscoder liveStreamTranscoder)
	{
		boolean doRemove = false;
		synchronized(lock)
		{
			// Marking SHUTDOWN first lets a send that is still in progress see it and undo its own
			// registration.
			lifecycle = STATE_SHUTDOWN;
			
			// Removes only when a send completed, and clears isSent so a repeated shutdown does
			// not remove twice.
			if (isSent)
			{
				isSent = false;
				doRemove = true;
			}			
			
		}
		if (doRemove)
			removeInternal(liveStreamTranscoder);
	}
	
	/**
	 * Adds flags to a result shared across members, stopping once the group is sent or when it has
	 * no members; members read the transcoder and stream stored by init.
	 */
	public void checkRediness(TranscoderStreamNameGroupRediness result)
	{
		List<TranscoderStreamNameGroupMember> tlist = null;
		synchronized(lock)
		{
			if(!isSent)
			{
				tlist = new ArrayList<TranscoderStreamNameGroupMember>();
				tlist.addAll(members);
			}
		}
		
		if(tlist != null && tlist.size() > 0)
		{
			for (TranscoderStreamNameGroupMember member : tlist)
			{
				member.checkRediness(result, liveStreamTranscoder, transcodingStream);
			}
		}
	}
	
	/**
	 * Drops members whose resolved codecs are not accepted. Audio is kept only for codec 10 or 2,
	 * and for 2 only when the media list's audio codec string equals a fixed value; video is kept
	 * only for 7 or 12. A cleared isAudio or isVideo flag skips that check. Example: no audio
	 * section gives getAudioCodec -1, which is neither 10 nor 2, so the member is warned about and
	 * removed.
	 */
	public void validateMemberCodec(LiveStreamTranscoder liveStreamTranscoder, TranscoderStream transcoderStream)
	{
		List<TranscoderStreamNameGroupMember> tlist = new ArrayList<TranscoderStreamNameGroupMember>();
		synchronized(lock)
		{
			tlist.addAll(members);
		}
		
		for (TranscoderStreamNameGroupMember member : tlist)
		{
			boolean doRemove = false;
			if (member.isAudio)
			{
				int audioCodecId = member.getAudioCodec(liveStreamTranscoder, transcoderStream);
				String mediaListAudioCodecId = member.getMediaListRendition().getAudioCodecId();
				if (mediaListAudioCodecId == null)
					mediaListAudioCodecId = Base64.lastIndexOf(24, "");
				
				if (audioCodecId != 10 && audioCodecId != 2)
				{
					WMSLoggerFactory.getLogger(TranscoderStreamNameGroup.class).warn(JSON.getChars("", 143)+liveStreamTranscoder.getContextStr()+Base64.lastIndexOf(8, "")+member.getName()+Base64.lastIndexOf(2295, "")+FLVUtils.audioCodecToString(audioCodecId)+Base64.lastIndexOf(44, "")+mediaListAudioCodecId+"");
					doRemove = true;
				}
				if (audioCodecId == 2 && !JSON.getChars("", 243).equals(mediaListAudioCodecId))
				{
					WMSLoggerFactory.getLogger(TranscoderStreamNameGroup.class).warn(Base64.lastIndexOf(5, "") + liveStreamTranscoder.getContextStr()
							+ Base64.lastIndexOf(6, "")
							+ member.getName() + JSON.getChars("", -87)
							+ FLVUtils.audioCodecToString(audioCodecId) + JSON.getChars("", -57)
							+ mediaListAudioCodecId + "");
					// Either audio check can set doRemove on its own; the member is removed once,
					// after the video check.
					doRemove = true;
				}
			}
			
			if (member.isVideo)
			{
				int videoCodecId = member.geVideoCodec(liveStreamTranscoder, transcoderStream);
				String mediaListVideoCodecId = member.getMediaListRendition().getVideoCodecId();
				if (mediaListVideoCodecId == null)
					mediaListVideoCodecId = Base64.lastIndexOf(207, "");
				
				switch(videoCodecId)
				{
				case 7:
				case 12:
					break;
				default:
					WMSLoggerFactory.getLogger(TranscoderStreamNameGroup.class).warn(JSON.getChars("", 49)+liveStreamTranscoder.getContextStr()+Base64.lastIndexOf(39, "")+member.getName()+Base64.lastIndexOf(201, "")+FLVUtils.videoCodecToString(videoCodecId)+Base64.lastIndexOf(-47, "")+mediaListVideoCodecId+"");
					doRemove = true;
					break;
				}
			}
			
			// Removing from the live list is fine here because the loop walks the snapshot.
			if (doRemove)
				removeMember(member);
		}		
	}
	
	/**
	 * For each member: a disabled destination is removed silently, a missing stream or session
	 * destination is removed with a warning, and otherwise the per-track disable flags clear
	 * isAudio or isVideo under the shared lock.
	 */
	public void validateMembers(LiveStreamTranscoder transcoder, TranscoderStream transcoderStream)
	{
		List<TranscoderStreamNameGroupMember> tlist = new ArrayList<TranscoderStreamNameGroupMember>();
		synchronized(lock)
		{
			tlist.addAll(members);
		}

		for (TranscoderStreamNameGroupMember member : tlist)
		{
			String memberName = member.getName();
			TranscoderStreamDestination destination = transcoderStream.getDestination(memberName);
			TranscoderSessionDestination transcoderSessionDestination = transcoder.getTranscodingSession().getSessionDestination(memberName);
			// The disabled check comes first, so a disabled destination is removed without a
			// warning even when its session destination is also missing.
			if (destination != null && !destination.isEnable()) {
				removeMember(member);
			}
			else if (destination == null || transcoderSessionDestination == null) {
				WMSLoggerFactory.getLogger(TranscoderStreamNameGroup.class).warn(JSON.getChars("", 59)+transcoder.getContextStr()+Base64.lastIndexOf(100, "")+memberName);
				removeMember(member);
			}
			else 
			{
				synchronized(lock)
				{
					if (destination.isAudioDisable()) {
						member.isAudio = false;
					}
					if (destination.isVideoDisable()) {
						member.isVideo = false;
					}
				}					
			}
		}
	}

	public Object getLock()
	{
		return lock;
	}

	public void setLock(Object lock)
	{
		this.lock = lock;
	}
	
	public int getMemberCount(){
		synchronized(lock)
		{
			return members.size();
		}
	}

	public String getName()
	{
		synchronized(lock)
		{
			return name;
		}
	}

	public void setName(String name)
	{
		synchronized(lock)
		{
			this.name = name;
		}
	}

	public String getStreamName()
	{
		synchronized(lock)
		{
			return streamName;
		}
	}

	public void setStreamName(String streamName)
	{
		synchronized(lock)
		{
			this.streamName = streamName;
		}
	}

	/**
	 * Handing over the group's lock lets member getters and readiness latching use the same
	 * monitor as the group.
	 */
	public void addMember(TranscoderStreamNameGroupMember member)
	{
		synchronized(lock)
		{
			members.add(member);
			member.setLock(lock);
			mediaListSegment.addRendition(member.getMediaListRendition());
		}
	}
	
	public TranscoderStreamNameGroupMember removeMember(TranscoderStreamNameGroupMember member){
		TranscoderStreamNameGroupMember removedMember = null;

		synchronized(lock)
		{
			members.remove(member);
			mediaListSegment.removeRendition(member.getMediaListRendition());
		}
		
		return removedMember;
	}
	
	/**
	 * Returns a copy, so changing the list does not affect the group, though the member objects
	 * themselves are shared.
	 */
	public List<TranscoderStreamNameGroupMember> getMembers(){
		List<TranscoderStreamNameGroupMember> mcopy = new ArrayList<TranscoderStreamNameGroupMember>();
		synchronized(lock)
		{
			mcopy.addAll(members);
		}
		
		return mcopy;
	}
}
