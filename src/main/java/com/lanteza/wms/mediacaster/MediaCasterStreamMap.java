/*
 * Tracks the media caster stream items of one application instance, keyed by a caster id built
 * from stream name, packetizer and repeater. A second map links a player's combined source id to
 * the caster id it last registered with. Callers get items through the acquire overloads, which
 * decode the stream name, build the id and go through getOrCreateStreamItem. release, remove, the
 * watchdog and shutdown take items back out. Both maps are guarded by a read-write lock borrowed
 * from the application instance, and item watchdog and shutdown calls run outside that lock on
 * snapshot lists.
 */
package com.lanteza.wms.mediacaster;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamPlay;
import com.lanteza.wms.stream.MediaStream;
import com.lanteza.wms.util.ModuleUtils;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.StreamItem;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MediaCasterStreamMap
{
    private IApplicationInstance applicationInstance = null;
	
	/**
	 * Holds at most one item per caster id; getOrCreateStreamItem replaces an entry whose item has
	 * been marked invalid instead of reusing it.
	 */
	private Map<String, MediaCasterStreamItem> streamItems = new HashMap<String, MediaCasterStreamItem>();	// mediaCasterId to stream item
	/**
	 * Keys are the combined ids from getPlaySrcId and values are caster ids rather than items, so
	 * an entry can remain after the item it names has left streamItems.
	 */
	private Map<Long, String> streamSrcToIdMap = new HashMap<Long, String>();	// src to mediaCasterId map
	
	/**
	 * Not a private lock: it is the object returned by appInstance.getClientsLockObj(), so holding
	 * it here also blocks every other user of the application's clients lock.
	 */
	private WMSReadWriteLock  lock = null;
	
	private MediaCasterStreamManager streamManager = new MediaCasterStreamManager(this);
	
	/**
	 * Only incremented under the write lock in getOrCreateStreamItem, so the first item gets 1 and
	 * each later one a larger value; doWatchdog compares these values to tell an old item from its
	 * replacement under the same key.
	 */
	private long uniqueIdCounter = 0;
	
	public MediaCasterStreamMap(IApplicationInstance appInstance)
	{
		this.applicationInstance = appInstance;
		lock = appInstance.getClientsLockObj();
	}
	
	public WMSReadWriteLock getLock()
	{
		return lock;
	}
	
	public MediaCasterStreamManager getStreamManager()
	{
		return streamManager;
	}
	
	public IApplicationInstance getApplicationInstance()
	{
		return applicationInstance;
	}
	
	/**
	 * Returns 0 if reading the size throws, since count keeps its initial value.
	 */
	public int getMediaCasterCount()
	{
		int count = 0;
		lock.readLock().lock();
		try
		{
			count = streamItems.size();	
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(Base64.lastIndexOf(-8, ""), e);
		}
		finally 
		{			
			lock.readLock().unlock();
		}
		return count;
	}
	
	/**
	 * Returns null, not an empty list, when the map is empty; otherwise a fresh copy that callers
	 * may change without touching the map.
	 */
	public List<MediaCasterStreamItem> getMediaCasterStreamItems()
	{
		List<MediaCasterStreamItem> mediaCasterStreamItems = null;
		lock.readLock().lock();
		try
		{
			if (streamItems.size() > 0)
			{
				mediaCasterStreamItems = new ArrayList<MediaCasterStreamItem>();
				mediaCasterStreamItems.addAll(streamItems.values());
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(JSON.getChars("", 2499), e);
		}
		finally 
		{			
			lock.readLock().unlock();
		}
		
		return mediaCasterStreamItems;
	}
	
	/**
	 * Three phases: snapshot the items under the read lock, run each item's own watchdog with no
	 * lock held and collect those that return true, then remove the collected ones under the write
	 * lock. The validator callbacks bracket only the middle phase and are skipped when no
	 * validator is set.
	 */
	public void doWatchdog()
	{
		List<MediaCasterStreamItem> streamItemList = null;
		
		lock.readLock().lock();
		try
		{
			streamItemList = new ArrayList<MediaCasterStreamItem>(streamItems.values());
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(JSON.getChars("", 77), e);
		}
		finally 
		{			
			lock.readLock().unlock();
		}
		
		List<MediaCasterStreamItem> inactiveStreamItemList = new ArrayList<MediaCasterStreamItem>();
		
		if (streamItemList != null)
		{
			IMediaCasterValidateMediaCaster validator = this.applicationInstance.getMediaCasterValidator();
			if (validator != null)
				validator.onValidateMediaCastersStart(applicationInstance);
			
			for(MediaCasterStreamItem streamItem : streamItemList)
			{
				if (streamItem.doWatchdog())
				{
					inactiveStreamItemList.add(streamItem);
				}
			}
			
			if (validator != null)
				validator.onValidateMediaCastersStop(applicationInstance);
		}
			
		if (inactiveStreamItemList.size() > 0)
		{
			lock.writeLock().lock();
			try
			{
				MediaCasterStreamItem streamItem = null;
				for(MediaCasterStreamItem inactiveStreamItem : inactiveStreamItemList)
				{
					String mediaCasterId = inactiveStreamItem.getMediaCasterId();
					streamItem = streamItems.get(mediaCasterId);
					
					// Removal checks the unique id because the map may have changed while no lock
					// was held. Example: item 3 is snapshotted and reports inactive, but meanwhile
					// getOrCreateStreamItem replaced it with item 4 under the same key; get
					// returns item 4, 4 differs from 3, and the new item stays.
					if (streamItem != null && streamItem.getUniqueId() == inactiveStreamItem.getUniqueId())
						streamItems.remove(mediaCasterId);
				}
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(JSON.getChars("", -16), e);
			}
			finally 
			{			
				lock.writeLock().unlock();
			}
		}
	}
	
	/**
	 * Empties both maps under the write lock first, so no new lookup finds the old items. Each
	 * item is then shut down outside the lock, and a failure in one item is logged without
	 * stopping the rest.
	 */
	public void shutdown(boolean restart)
	{
		List<MediaCasterStreamItem> shutdownList = null;
		
		lock.writeLock().lock();
		try
		{
			shutdownList = new ArrayList<MediaCasterStreamItem>();
			shutdownList.addAll(streamItems.values());
			streamItems.clear();
			streamSrcToIdMap.clear();
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(JSON.getChars("", 2565), e);
		}
		finally 
		{			
			lock.writeLock().unlock();
		}
		
		if (shutdownList != null)
		{
			for(MediaCasterStreamItem streamItem : shutdownList)
			{
				try
				{
					streamItem.shutdown(restart);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(Base64.lastIndexOf(26, ""), e);
				}
			}
		}
	}
	
	/**
	 * mediaCasterDef is not used here; the id depends only on the name, packetizer and encoder
	 * strings.
	 */
	private final String buildMediaCasterId(String streamName, String packetizer, String encoder, MediaCasterItem mediaCasterDef)
	{
		return MediaCasterItem.getIdString(streamName, packetizer, encoder);
	}
	
	/**
	 * Takes all three id parts from the player's parent stream, with its repeater passed in the
	 * encoder position.
	 */
	private final String buildPlayMediaCasterId(IMediaStreamPlay play, MediaCasterItem mediaCasterDef)
	{
		IMediaStream stream = play.getParent();
		return MediaCasterItem.getIdString(stream.getName(), stream.getLiveStreamPacketizer(), stream.getLiveStreamRepeater());
	}
	
	/**
	 * Returns a copy of the current keys, empty when there are none.
	 */
	public List<String> getMediaCasterNames()
	{
		List<String> names = new ArrayList<String>();
		lock.readLock().lock();
		try
		{
			names.addAll(streamItems.keySet());
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(JSON.getChars("", 2), e);
		}
		finally 
		{			
			lock.readLock().unlock();
		}
		
		return names;
	}
	
	/**
	 * Lookup and insert share one write-lock section, so two concurrent callers with the same id
	 * get the same new item. Items made invalid by release are treated as absent and replaced with
	 * a new item under the next unique id.
	 */
	private final MediaCasterStreamItem getOrCreateStreamItem(String mediaCasterId, String streamExt, MediaCasterItem mediaCasterDef, String liveStreamPacketizer, String liveStreamRepeater)
	{
		MediaCasterStreamItem streamItem = null;
		
		lock.writeLock().lock();
		try
		{
			streamItem = streamItems.get(mediaCasterId);
			if (streamItem != null && !streamItem.isValid())
				streamItem = null;
			
			if (streamItem == null)
			{
				uniqueIdCounter++;
				
				streamItem = new MediaCasterStreamItem(uniqueIdCounter);
				streamItem.init(mediaCasterId, streamExt, mediaCasterDef, this, liveStreamPacketizer, liveStreamRepeater);
				streamItems.put(mediaCasterId, streamItem);
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(JSON.getChars("", 1053), e);
		}
		finally 
		{			
			lock.writeLock().unlock();
		}
		
		return streamItem;
	}
	
	/**
	 * Pure lookup with null packetizer and repeater: never creates an item and does not skip items
	 * marked invalid.
	 */
	public MediaCasterStreamItem getMediaCaster(String fullName)
	{
		return getMediaCaster(fullName, null, null);
	}
	
	public MediaCasterStreamItem getMediaCaster(String streamName, String liveStreamPacketizer, String liveStreamRepeater)
	{
		MediaCasterStreamItem streamItem = null;
		
		// The id is built before locking because it reads no shared state.
		String mediaCasterId = MediaCasterItem.getIdString(streamName, liveStreamPacketizer, liveStreamRepeater);
		
		lock.readLock().lock();
		try
		{
			streamItem = streamItems.get(mediaCasterId);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(Base64.lastIndexOf(39, "") + mediaCasterId + Base64.lastIndexOf(110, ""), e);
		}
		finally 
		{			
			lock.readLock().unlock();
		}
		
		return streamItem;
	}
	
	public MediaCasterStreamItem acquire(String streamWPrm, String liveStreamPacketizer, String liveStreamRepeater)
	{
		return acquire(streamWPrm, liveStreamPacketizer, liveStreamRepeater, (String)null);
	}
	
	/**
	 * Passes a null caster name, so the four-argument String overload falls back to the
	 * application's stream type.
	 */
	public MediaCasterStreamItem acquire(String streamWPrm)
	{
		return acquire(streamWPrm, (String)null, (String)null, (String)null);
	}
	
	public MediaCasterStreamItem acquire(String streamWPrm, String mediaCasterName)
	{
		return acquire(streamWPrm, (String)null, (String)null, mediaCasterName);
	}
	
	/**
	 * Uses the given definition directly, skipping the stream-type lookup of the String-name
	 * overloads.
	 */
	public MediaCasterStreamItem acquire(String streamWPrm, MediaCasterItem mediaCasterDef)
	{
		return acquire(streamWPrm, null, null, mediaCasterDef);
	}
	
	/**
	 * decodeStreamExtension splits the input into name and extension, with BASE_STREAM_EXT as the
	 * default extension. The item is then found or created and acquired; acquire is called only
	 * when an item came back.
	 */
	public MediaCasterStreamItem acquire(String streamWPrm, String liveStreamPacketizer, String liveStreamRepeater, MediaCasterItem mediaCasterDef)
	{
		MediaCasterStreamItem streamItem = null;

		String streamNameWPrm = streamWPrm;

		// the extension is either passed down or else we default to the default stream extension
		String streamExt = MediaStream.BASE_STREAM_EXT;

		String params = "";
		String[] streamNameArray = ModuleUtils.decodeStreamExtension(streamNameWPrm, streamExt);
		
		String streamName = streamNameArray[0];
		streamExt = streamNameArray[1];
		
		boolean hasMarker = false;
		
		int markerIdx = streamName.indexOf(Base64.lastIndexOf(4, ""));
		if (markerIdx >= 0)
			hasMarker = true;
		
		int transcoderParamsStartIdx = streamName.indexOf("");
		if (!hasMarker && transcoderParamsStartIdx >= 0)
		{
			params = streamName.substring(transcoderParamsStartIdx + 1);
			streamName = streamName.substring(0, transcoderParamsStartIdx);
		}
		
		String mediaCasterId = buildMediaCasterId(streamName, liveStreamPacketizer, liveStreamRepeater, mediaCasterDef);
		
		streamItem = getOrCreateStreamItem(mediaCasterId, streamExt, mediaCasterDef, liveStreamPacketizer, liveStreamRepeater);
		if (streamItem != null)
			streamItem.acquire();
		
		return streamItem;
	}
	
	/**
	 * Same lookup as acquire, except the item's acquireAndRelease is called instead of acquire.
	 */
	public MediaCasterStreamItem acquireAndRelease(String streamWPrm, String liveStreamPacketizer, String liveStreamRepeater, MediaCasterItem mediaCasterDef)
	{
		MediaCasterStreamItem streamItem = null;

		String streamNameWPrm = streamWPrm;

		// the extension is either passed down or else we default to the default stream extension
		String streamExt = MediaStream.BASE_STREAM_EXT;

		String params = "";
		String[] streamNameArray = ModuleUtils.decodeStreamExtension(streamNameWPrm, streamExt);
		
		String streamName = streamNameArray[0];
		streamExt = streamNameArray[1];
		
		boolean hasMarker = false;
		
		int markerIdx = streamName.indexOf(Base64.lastIndexOf(133, ""));
		if (markerIdx >= 0)
			hasMarker = true;
		
		int transcoderParamsStartIdx = streamName.indexOf("");
		if (!hasMarker && transcoderParamsStartIdx >= 0)
		{
			params = streamName.substring(transcoderParamsStartIdx + 1);
			streamName = streamName.substring(0, transcoderParamsStartIdx);
		}
		
		String mediaCasterId = buildMediaCasterId(streamName, liveStreamPacketizer, liveStreamRepeater, mediaCasterDef);
		
		streamItem = getOrCreateStreamItem(mediaCasterId, streamExt, mediaCasterDef, liveStreamPacketizer, liveStreamRepeater);
		if (streamItem != null)
			streamItem.acquireAndRelease();
		
		return streamItem;
	}

	/**
	 * Resolves the caster definition in three steps: caster name or application stream type to a
	 * stream definition, its property to a player name, then that name to a caster definition on
	 * the vhost. A failed step logs and returns null before any item is created.
	 */
	public MediaCasterStreamItem acquire(String streamWPrm, String liveStreamPacketizer, String liveStreamRepeater, String mediaCasterName)
	{
		MediaCasterStreamItem streamItem = null;

		String streamNameWPrm = streamWPrm;

		// the extension is either passed down or else we default to the default stream extension
		String streamExt = MediaStream.BASE_STREAM_EXT;

		String params = "";
		String[] streamNameArray = ModuleUtils.decodeStreamExtension(streamNameWPrm, streamExt);
		
		String streamName = streamNameArray[0];
		streamExt = streamNameArray[1];
		
		boolean hasMarker = false;
		
		int markerIdx = streamName.indexOf(JSON.getChars("", 9));
		if (markerIdx >= 0)
			hasMarker = true;
		
		int transcoderParamsStartIdx = streamName.indexOf("");
		if (!hasMarker && transcoderParamsStartIdx >= 0)
		{
			params = streamName.substring(transcoderParamsStartIdx + 1);
			streamName = streamName.substring(0, transcoderParamsStartIdx);
		}
		
		
		IVHost vhost = applicationInstance.getVHost();
		String streamType = mediaCasterName;
		if( streamType == null)
			streamType = applicationInstance.getStreamType();
		StreamItem streamDef = vhost.getStreamTypes().getStreamDef(streamType);
		if (streamDef == null)
		{
			WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(JSON.getChars("", 4) + streamType);
			return null;
		}

		String streamPlayer = null;
		WMSProperties props = streamDef.getProperties();
		if (props != null)
			streamPlayer = props.getPropertyStr(JSON.getChars("", 12), streamPlayer);

		if (streamPlayer == null)
		{
			WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(JSON.getChars("", 957) + streamType);
			return null;
		}

		MediaCasterItem mediaCasterDef = vhost.getMediaCasterList().getMediaCasterDef(streamPlayer);
		if (mediaCasterDef == null)
		{
			WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(JSON.getChars("", 52) + streamPlayer);
			return null;
		}
		
		String mediaCasterId = buildMediaCasterId(streamName, liveStreamPacketizer, liveStreamRepeater, mediaCasterDef);
		
		streamItem = getOrCreateStreamItem(mediaCasterId, streamExt, mediaCasterDef, liveStreamPacketizer, liveStreamRepeater);
		if (streamItem != null)
			streamItem.acquire();
		
		return streamItem;
	}
	
	/**
	 * Releases without taking the lock, and never removes or shuts down the item.
	 */
	public void release(MediaCasterStreamItem stream)
	{
		stream.release();
	}
	
	/**
	 * The release, the zero-count check and the removal share one write-lock section, so no
	 * acquirer can get the item from getOrCreateStreamItem between them. The item is marked
	 * invalid before removal so existing references see it as dead, and its shutdown runs after
	 * the lock is released.
	 */
	public void release(MediaCasterStreamItem stream, boolean removeIfUnused)
	{
		boolean doShutdown = false;
		lock.writeLock().lock();
		try
		{
			stream.release();
			
			if (removeIfUnused && stream.getLockCount() == 0)
			{
				stream.setValid(false);
				streamItems.remove(stream.getMediaCasterId());
				doShutdown = true;
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(JSON.getChars("", 901), e);
		}
		finally 
		{			
			lock.writeLock().unlock();
		}
		
		if (doShutdown)
			stream.shutdown(false);
	}
	
	/**
	 * Only drops the map entry: the item is not shut down or marked invalid, and source mappings
	 * to its id stay.
	 */
	public void remove(MediaCasterStreamItem stream)
	{
		lock.writeLock().lock();
		try
		{
			streamItems.remove(stream.getMediaCasterId());
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(Base64.lastIndexOf(1575, ""), e);
		}
		finally 
		{			
			lock.writeLock().unlock();
		}
	}
	
	/**
	 * Non-positive ids return null without locking; getPlaySrcId yields -1 when the player or its
	 * parent stream is missing.
	 */
	public String streamSrcToMediaCaster(long src)
	{
		if (src <= 0)
			return null;
		
		String mediaCasterId = null;
		lock.readLock().lock();
		try
		{
			mediaCasterId = streamSrcToIdMap.get(new Long(src));
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(Base64.lastIndexOf(-49, ""), e);
		}
		finally 
		{			
			lock.readLock().unlock();
		}
		
		return mediaCasterId;
	}
	
	/**
	 * Non-positive ids are ignored; a later call for the same id overwrites the earlier caster id.
	 */
	public void addStreamSrcToMediaCaster(long src, String mediaCasterId)
	{
		if (src <= 0)
			return;
		
		lock.writeLock().lock();
		try
		{
			streamSrcToIdMap.put(new Long(src), mediaCasterId);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(JSON.getChars("", 111), e);
		}
		finally 
		{			
			lock.writeLock().unlock();
		}
		
	}
	
	/**
	 * Non-positive ids are ignored, mirroring addStreamSrcToMediaCaster.
	 */
	public void clearStreamSrcToMediaCaster(long src)
	{
		if (src <= 0)
			return;
		
		lock.writeLock().lock();
		try
		{
			streamSrcToIdMap.remove(new Long(src));
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(Base64.lastIndexOf(665, ""), e);
		}
		finally 
		{			
			lock.writeLock().unlock();
		}
		
	}
	
	/**
	 * Combines the stream source with the client id shifted left 32 bits. Example: source 5 with
	 * client id 2 gives 2<<32 + 5 = 8589934597; without a client the result is just 5, and without
	 * a player or parent it stays -1.
	 */
	private final long getPlaySrcId(IMediaStreamPlay play)
	{
		long srcId = -1;
		
		if (play != null)
		{
			IMediaStream stream = play.getParent();
			
			if (stream != null)
			{
				srcId = stream.getSrc();
				
				IClient client = stream.getClient();
					
				if (client != null)
				{
					long clientId = client.getClientId();
					srcId += (clientId << 32);
				}
			}
		}
		
		return srcId;
	}
	
	/**
	 * A null on either side counts as a mismatch, so a missing source mapping never matches the
	 * current id.
	 */
	private final boolean isSameNonNullId(String id1, String id2)
	{
		if (id1 == null)
			return false;
		if (id2 == null)
			return false;
		return id1.equals(id2);
	}
	
	/**
	 * Moves the player only when its recorded caster id differs from the one built from its parent
	 * stream. It unregisters from the old item, registers with the new one and records the new id.
	 * The old item is fetched through getOrCreateStreamItem, so a fresh item can be created under
	 * the old id just to unregister from it.
	 */
	public void registerPlayer(IMediaStreamPlay play, MediaCasterItem mediaCasterDef)
	{
		long stremSrcId = getPlaySrcId(play);
		String mediaCasterId1 = streamSrcToMediaCaster(stremSrcId);
		String mediaCasterId2 = buildPlayMediaCasterId(play, mediaCasterDef);
		
		String streamExt = play.getParent().getExt();
		
		String liveStreamPacketizer = play.getParent().getLiveStreamPacketizer();
		String liveStreamRepeater = play.getParent().getLiveStreamRepeater();
		
		// When the source id is -1 the lookup gives null and the add below ignores it, so every
		// call for such a player takes this branch again.
		if (!isSameNonNullId(mediaCasterId1, mediaCasterId2))
		{
			MediaCasterStreamItem streamItem = null;
			if (mediaCasterId1 != null)
			{
				streamItem = getOrCreateStreamItem(mediaCasterId1, streamExt, mediaCasterDef, liveStreamPacketizer, liveStreamRepeater);
				if (streamItem != null)
					streamItem.unregisterPlayer(play);
			}
			
			streamItem = getOrCreateStreamItem(mediaCasterId2, streamExt, mediaCasterDef, liveStreamPacketizer, liveStreamRepeater);
			if (streamItem != null)
				streamItem.registerPlayer(play);
	
			addStreamSrcToMediaCaster(stremSrcId, mediaCasterId2);
		}
	}
	
	/**
	 * Builds the id from the parent stream's current name, packetizer and repeater, not from the
	 * recorded mapping. It can create an item just to unregister from it, and the source mapping
	 * is cleared afterwards.
	 */
	public void unregisterPlayer(IMediaStreamPlay play, MediaCasterItem mediaCasterDef)
	{
		long stremSrcId = getPlaySrcId(play);
		String mediaCasterId = buildPlayMediaCasterId(play, mediaCasterDef);
		
		String streamExt = play.getParent().getExt();
		
		String liveStreamPacketizer = play.getParent().getLiveStreamPacketizer();
		String liveStreamRepeater = play.getParent().getLiveStreamRepeater();
		
		MediaCasterStreamItem streamItem = getOrCreateStreamItem(mediaCasterId, streamExt, mediaCasterDef, liveStreamPacketizer, liveStreamRepeater);
		if (streamItem != null)
			streamItem.unregisterPlayer(play);
		
		clearStreamSrcToMediaCaster(stremSrcId);
	}
}
