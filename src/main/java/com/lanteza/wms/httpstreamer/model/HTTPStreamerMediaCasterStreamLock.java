/*
 * Acquires repeater streams from the application instance's media caster map on the first lock
 * call and releases them on unlock. A locked flag under a private monitor makes further lock calls
 * do nothing until unlock, and makes unlock without a lock do nothing. Both paths hold the map's
 * write lock while acquiring or releasing. The acquired items stay here until unlock releases and
 * clears them.
 */
package com.lanteza.wms.httpstreamer.model;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.MediaCasterStreamItem;
import com.lanteza.wms.mediacaster.MediaCasterStreamMap;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;

import java.util.ArrayList;
import java.util.List;

/*
 * Holds the repeater (media caster) streams an HTTP session or player plays, so they stay up while it plays.
 */
public class HTTPStreamerMediaCasterStreamLock
{
	private Object lock = new Object();
	private boolean locked = false;
	private List<MediaCasterStreamItem> repeaterStreamItems = new ArrayList<MediaCasterStreamItem>();

	public void lockRepeaterStreams(String streamName, IApplicationInstance appInstance, String liveStreamPacketizer, String liveStreamRepeater, String streamType)
	{
		List<String> streamNames = new ArrayList<String>();
		streamNames.add(streamName);
		lockRepeaterStreams(streamNames, appInstance, liveStreamPacketizer, liveStreamRepeater, streamType);
	}

	public void lockRepeaterStreams(List<String> streamNames, IApplicationInstance appInstance, String liveStreamPacketizer, String liveStreamRepeater, String streamType)
	{
		// These early returns happen before locked is set, so a later call with valid arguments
		// can still lock.
		if (appInstance == null || streamNames == null)
			return;

		synchronized (lock)
		{
			if (locked)
				return;
			// The flag is set before acquiring, so if acquire throws partway, the items acquired
			// so far are kept for unlock and the call is not repeated.
			locked = true;

			MediaCasterStreamMap streams = appInstance.getMediaCasterStreams();
			WMSReadWriteLock streamsLock = streams.getLock();
			streamsLock.writeLock().lock();
			try
			{
				for (String streamName : streamNames)
				{
					// A stream for which acquire returns null is skipped and never released.
					MediaCasterStreamItem streamItem = streams.acquire(streamName, liveStreamPacketizer, liveStreamRepeater, streamType);
					if (streamItem != null)
						repeaterStreamItems.add(streamItem);
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(HTTPStreamerMediaCasterStreamLock.class).error("HTTPStreamerMediaCasterStreamLock.lockRepeaterStreams: " + streamNames, e);
			}
			finally
			{
				streamsLock.writeLock().unlock();
			}
		}
	}

	public void unlockRepeaterStreams(IApplicationInstance appInstance)
	{
		synchronized (lock)
		{
			// With a null application instance, the flag stays set and the held items are kept.
			if (!locked || appInstance == null)
				return;
			locked = false;

			MediaCasterStreamMap streams = appInstance.getMediaCasterStreams();
			WMSReadWriteLock streamsLock = streams.getLock();
			streamsLock.writeLock().lock();
			try
			{
				for (MediaCasterStreamItem item : repeaterStreamItems)
				{
					if (item != null)
						item.release();
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(HTTPStreamerMediaCasterStreamLock.class).error("HTTPStreamerMediaCasterStreamLock.unlockRepeaterStreams", e);
			}
			finally
			{
				// The list is cleared in finally, so items are dropped even if a release threw.
				repeaterStreamItems.clear();
				streamsLock.writeLock().unlock();
			}
		}
	}
}
