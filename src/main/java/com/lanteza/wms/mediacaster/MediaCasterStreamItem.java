package com.lanteza.wms.mediacaster;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStreamPlay;

import java.util.ArrayList;
import java.util.List;

/**
 * One pulled stream of an application: the media caster that pulls it, who holds it (locks taken
 * by the stream manager, modules and HTTP streamers) and which players play it. The media caster
 * is made when the first user comes; the watchdog shuts it down once nobody has used it for the
 * caster's stream timeout.
 */
public class MediaCasterStreamItem
{
	private long uniqueId = 0;
	private String mediaCasterId = null;
	private String streamExt = null;
	private MediaCasterItem mediaCasterDef = null;
	private MediaCasterStreamMap streamMap = null;
	private String liveStreamPacketizer = null;
	private String liveStreamRepeater = null;

	private IMediaCaster mediaCaster = null;
	private int lockCount = 0;
	private List<IMediaStreamPlay> players = new ArrayList<IMediaStreamPlay>();
	private boolean valid = true;
	/**
	 * Starts at construction time, so a new item gets a full stream timeout before the watchdog
	 * can drop it.
	 */
	private long lastUseTime = System.currentTimeMillis();

	/**
	 * Guards mediaCaster, lockCount, players, valid and lastUseTime.
	 */
	private Object lock = new Object();

	public MediaCasterStreamItem(long uniqueId)
	{
		this.uniqueId = uniqueId;
	}

	public void init(String mediaCasterId, String streamExt, MediaCasterItem mediaCasterDef, MediaCasterStreamMap streamMap, String liveStreamPacketizer, String liveStreamRepeater)
	{
		this.mediaCasterId = mediaCasterId;
		this.streamExt = streamExt;
		this.mediaCasterDef = mediaCasterDef;
		this.streamMap = streamMap;
		this.liveStreamPacketizer = liveStreamPacketizer;
		this.liveStreamRepeater = liveStreamRepeater;
	}

	private IApplicationInstance getAppInstance()
	{
		return streamMap == null ? null : streamMap.getApplicationInstance();
	}

	/**
	 * Makes the media caster if there is none yet (and the item is still in use).
	 */
	private IMediaCaster ensureMediaCaster()
	{
		IMediaCaster created = null;
		// The caster is created under the lock, so concurrent callers cannot make two. The create
		// notification is sent after the lock is left.
		synchronized(lock)
		{
			// An invalid item never gets a new caster; after shutdown this returns null.
			if (mediaCaster != null || !valid)
				return mediaCaster;
			if (mediaCasterDef == null)
			{
				WMSLoggerFactory.getLogger(MediaCasterStreamItem.class).error("MediaCasterStreamItem.ensureMediaCaster: no media caster definition for: " + mediaCasterId);
				return null;
			}
			created = MediaCasterFactory.createMediaCaster(this, mediaCasterDef, getAppInstance(), mediaCasterId, streamExt);
			mediaCaster = created;
		}
		if (created != null && getAppInstance() != null)
			getAppInstance().notifyMediaCasterCreate(created);
		return created;
	}

	public void acquire()
	{
		synchronized(lock)
		{
			lockCount++;
			lastUseTime = System.currentTimeMillis();
		}
		// The lock is counted even when no caster could be made.
		ensureMediaCaster();
	}

	/**
	 * Starts the stream (if needed) without holding it: it stays up until the stream timeout
	 * passes with no other use.
	 */
	public void acquireAndRelease()
	{
		synchronized(lock)
		{
			lastUseTime = System.currentTimeMillis();
		}
		ensureMediaCaster();
	}

	public void release()
	{
		synchronized(lock)
		{
			// Extra releases are ignored, so the count never goes below zero.
			if (lockCount > 0)
				lockCount--;
			lastUseTime = System.currentTimeMillis();
		}
	}

	public int getLockCount()
	{
		synchronized(lock)
		{
			return lockCount;
		}
	}

	public int getPlayerCount()
	{
		synchronized(lock)
		{
			return players.size();
		}
	}

	public void registerPlayer(IMediaStreamPlay play)
	{
		synchronized(lock)
		{
			// A player is listed only once, but the caster's registerPlayer and the notification
			// run again on every call.
			if (!players.contains(play))
				players.add(play);
			lastUseTime = System.currentTimeMillis();
		}
		IMediaCaster caster = ensureMediaCaster();
		if (caster != null)
		{
			caster.registerPlayer(play);
			if (getAppInstance() != null)
				getAppInstance().notifyMediaCasterRegisterPlayer(caster, play);
		}
	}

	public void unregisterPlayer(IMediaStreamPlay play)
	{
		IMediaCaster caster = null;
		boolean removed = false;
		synchronized(lock)
		{
			removed = players.remove(play);
			lastUseTime = System.currentTimeMillis();
			caster = mediaCaster;
		}
		// The caster is told only if the player was really listed, so a repeated call notifies
		// only once.
		if (removed && caster != null)
		{
			caster.unregisterPlayer(play);
			if (getAppInstance() != null)
				getAppInstance().notifyMediaCasterUnRegisterPlayer(caster, play);
		}
	}

	/**
	 * Runs the media caster's watchdog, and shuts the item down when nobody held or played it
	 * for the caster's stream timeout.
	 *
	 * @return true if the item is done and leaves the map
	 */
	public boolean doWatchdog()
	{
		IMediaCaster caster = null;
		boolean unused = false;
		synchronized(lock)
		{
			if (!valid)
				return true;
			caster = mediaCaster;
			// The idle time counts only while there are no locks and no players, and every use
			// resets lastUseTime. For example, with a 60000 ms timeout and a last release at time
			// t, the first watchdog run after t + 60000 drops the item.
			if (lockCount <= 0 && players.size() <= 0)
			{
				long timeout = caster == null ? MediaCaster.DEFAULT_STREAMTIMEOUT : caster.getStreamTimeout();
				unused = (System.currentTimeMillis() - lastUseTime) > timeout;
			}
			// Marked invalid inside the lock before shutdown starts. After that, ensureMediaCaster
			// makes no new caster, and the map replaces the item on the next acquire.
			if (unused)
				valid = false;
		}

		if (unused)
		{
			shutdown(false);
			return true;
		}

		if (caster != null)
			caster.doWatchdog();
		return false;
	}

	/**
	 * Reconnects the media caster.
	 */
	public void reset()
	{
		// Does nothing when there is no caster.
		IMediaCaster caster = getMediaCaster();
		if (caster != null)
			caster.forceReset();
	}

	public void shutdown(boolean restart)
	{
		IMediaCaster caster = null;
		synchronized(lock)
		{
			// The caster is detached under the lock but shut down and announced outside it.
			// Players are cleared; lockCount is left unchanged.
			caster = mediaCaster;
			mediaCaster = null;
			players.clear();
		}
		if (caster != null)
		{
			caster.shutdown(restart);
			if (getAppInstance() != null)
				getAppInstance().notifyMediaCasterDestroy(caster);
		}
	}

	public IMediaCaster getMediaCaster()
	{
		synchronized(lock)
		{
			return mediaCaster;
		}
	}

	public boolean isValid()
	{
		synchronized(lock)
		{
			return valid;
		}
	}

	public void setValid(boolean valid)
	{
		synchronized(lock)
		{
			this.valid = valid;
		}
	}

	public long getUniqueId()
	{
		return uniqueId;
	}

	public String getMediaCasterId()
	{
		return mediaCasterId;
	}

	public String getStreamExt()
	{
		return streamExt;
	}

	public MediaCasterItem getMediaCasterDef()
	{
		return mediaCasterDef;
	}

	public MediaCasterStreamMap getStreamMap()
	{
		return streamMap;
	}

	public String getLiveStreamPacketizer()
	{
		return liveStreamPacketizer;
	}

	public String getLiveStreamRepeater()
	{
		return liveStreamRepeater;
	}
}
