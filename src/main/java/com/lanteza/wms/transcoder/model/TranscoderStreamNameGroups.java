/*
 * Holds a stream's named output groups in a map keyed by group name, guarded by one lock that each
 * added group also receives. init snapshots the groups under that lock and initialises each one
 * outside it. Groups that report readiness are sent at once, and the rest, if any, go to a daemon
 * DelayStart thread that polls until they become ready or a timeout passes. shutdown stops that
 * thread's loop through its running flag and then shuts every group down. Readers get copies of
 * the map contents, so callers can iterate without holding the lock.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class TranscoderStreamNameGroups
{
	/**
	 * Polls every sleepInterval milliseconds. Decoding counts as started once the session has
	 * processed more than 2 audio and more than 2 video packets, or more than 15 of either kind;
	 * timeoutMillis is measured from that moment.
	 */
	class DelayStart extends Thread
	{
		List<TranscoderStreamNameGroup> groups = null;
		int sleepInterval = 75;
		long timeoutMillis = 5000;
		

		LiveStreamTranscoder transcoder = null;
		
		boolean running = true;
		
		public void run()
		{
			long now = -1L;
			long decodeReady = -1L;
			
			do
			{
				now = System.currentTimeMillis();

				if (decodeReady < 0)
				{
					TranscoderSession transcoderSession = transcoder.getTranscodingSession();
					if (transcoderSession != null)
					{
						if (transcoderSession.getMediaPacketsAudioProcessed() > 2 && transcoderSession.getMediaPacketsVideoProcessed() > 2)
							decodeReady = now;
						else if (transcoderSession.getMediaPacketsAudioProcessed() > 15 || transcoderSession.getMediaPacketsVideoProcessed() > 15)
							decodeReady = now;
					}
				}
				
				// sending
				List<TranscoderStreamNameGroup> groups2 = new ArrayList<TranscoderStreamNameGroup>();
				// Iterating a copy lets sent groups be removed from groups inside the loop without
				// disturbing the iteration.
				groups2.addAll(groups);
				
				for(TranscoderStreamNameGroup g : groups2)
				{
					TranscoderStreamNameGroupRediness r = new TranscoderStreamNameGroupRediness();
					g.checkRediness(r);
					// A group is sent when fully ready, or after the timeout when at least its
					// bitrate part is ready; e.g. with timeoutMillis 5000 and decoding seen at
					// 1000 ms, the fallback applies from now 6001 onward.
					if (r.isReady() || (decodeReady >= 0 && (now - decodeReady) > timeoutMillis && r.isBitrateReady()))
					{
						g.send(transcoder);
						groups.remove(g);
					}
					if (!running)
						break;
				}
				
				// log groups that are still not ready
				if (decodeReady >= 0 && (now - decodeReady) > timeoutMillis)
				{
					for(TranscoderStreamNameGroup g : groups)
					{
						TranscoderStreamNameGroupRediness r = new TranscoderStreamNameGroupRediness();
						g.checkRediness(r);
						WMSLoggerFactory.getLogger(TranscoderStreamNameGroup.class).warn(JSON.getChars("", 26 - -14)+transcoder.getContextStr()+Base64.lastIndexOf(173 / 48, "")+g.getName()+Base64.lastIndexOf(33 * 21, "")+r+"");
					}
					break;
				}
				
				if (groups.size() <= 0)
					break;
				if (!running)
					break;
				
				try
				{
					Thread.sleep((long)sleepInterval);
				}
				catch (Exception e)
				{}
			}
			while(running);
			
			// Clears the owner's reference whenever the loop ends, whether by completion, timeout
			// or shutdown.
			delayStart = null;
		}
	}
	
	protected Object lock = new Object();
	protected Map<String, TranscoderStreamNameGroup> members = new HashMap<String, TranscoderStreamNameGroup>();
	
	protected DelayStart delayStart = null;
	
	public void init(LiveStreamTranscoder transcoder, TranscoderStream transcoderStream)
	{
		List<TranscoderStreamNameGroup> groups2 = new ArrayList<TranscoderStreamNameGroup>();
		synchronized(lock)
		{
			groups2.addAll(members.values());
		}
		List<TranscoderStreamNameGroup> delayed = new ArrayList<TranscoderStreamNameGroup>();

		for(TranscoderStreamNameGroup g : groups2)
		{
			g.init(transcoder, transcoderStream);
			TranscoderStreamNameGroupRediness r = new TranscoderStreamNameGroupRediness();
			g.checkRediness(r);
			// Groups with no members are initialised but never sent or delayed.
			if (g.getMemberCount() > 0)
			{
				if (r.isReady())
					g.send(transcoder);
				else
					delayed.add(g);
			}
		}
		if (delayed.size() > 0)
		{
			delayStart = new DelayStart();
			delayStart.setName(Base64.lastIndexOf(379 / 97, "")+transcoder.getContextStr()+"");
			delayStart.setDaemon(true);
			delayStart.groups = delayed;
			// The wait after decoding starts comes from the transcoder and replaces the 5000 ms
			// default.
			delayStart.timeoutMillis = transcoder.getStreamNameGroupDelayStartTimeout();
			delayStart.transcoder = transcoder;
			delayStart.start();
		}
	}

	public void shutdown(LiveStreamTranscoder transcoder)
	{
		// The thread sees the cleared flag only at its next check, so the group it is currently
		// handling may still be sent after this returns.
		if (delayStart != null)
			delayStart.running = false;
		delayStart = null;

		List<TranscoderStreamNameGroup> groups2 = new ArrayList<TranscoderStreamNameGroup>();
		synchronized(lock)
		{
			groups2.addAll(members.values());
		}

		for(TranscoderStreamNameGroup g : groups2)
		{
			g.shutdown(transcoder);
		}
	}
	
	public void addNameGroup(TranscoderStreamNameGroup nameGroup)
	{
		synchronized(lock)
		{
			// A group with the same name replaces the earlier one.
			members.put(nameGroup.getName(), nameGroup);
			nameGroup.setLock(lock);
		}
	}

	public TranscoderStreamNameGroup removeNameGroup(TranscoderStreamNameGroup nameGroup)
	{
		TranscoderStreamNameGroup ret = null;

		synchronized(lock)
		{
			// Removal is by name, so whatever group is stored under that name is removed; null is
			// returned when none is.
			ret = members.remove(nameGroup.getName());
		}
		
		return ret;
	}

	public TranscoderStreamNameGroup removeNameGroup(String nameGroupName)
	{
		TranscoderStreamNameGroup ret = null;

		synchronized(lock)
		{
			ret = members.remove(nameGroupName);
		}
		
		return ret;
	}

	public TranscoderStreamNameGroup getNameGroup(String name)
	{
		TranscoderStreamNameGroup ret = null;
		
		synchronized(lock)
		{
			ret = members.get(name);
		}
		
		return ret;
	}

	public Set<String> getNameGroupNames()
	{
		Set<String> ret = new HashSet<String>();
		synchronized(lock)
		{
			ret.addAll(members.keySet());
		}
		return ret;
	}
	
	public List<TranscoderStreamNameGroup> getNameGroups()
	{
		List<TranscoderStreamNameGroup> ret = new ArrayList<TranscoderStreamNameGroup>();
		synchronized(lock)
		{
			ret.addAll(members.values());
		}
		return ret;
	}

}
