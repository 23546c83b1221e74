/*
 * Lets clients query and control media caster streams by name, and tracks how many times this
 * module has acquired each stream. Each client call reads the stream name from request parameter 3
 * and looks the stream up in the client's application instance; the query methods reply through
 * sendResult. acquireMediaCaster and releaseMediaCaster share the holder map and hold its lock
 * while changing counts. onAppStop gives back every acquisition still counted and empties the map.
 */
package com.lanteza.wms.mediacaster;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFDataArray;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.module.IModuleOnApp;
import com.lanteza.wms.module.ModuleBase;
import com.lanteza.wms.request.RequestFunction;

import java.util.HashMap;
import java.util.Map;

public class ModuleMediaCaster extends ModuleBase implements IModuleOnApp
{

	/**
	 * Pairs an acquired stream item with the number of acquisitions this module made on it, so the
	 * module can later release exactly that many.
	 */
	class MediaCasterHolder
	{
		int lockCount = 0;
		String streamName = null;
		String streamType = null;
		MediaCasterStreamItem mediaCasterItem = null;

		public MediaCasterHolder(String streamName, String streamType, MediaCasterStreamItem mediaCasterItem)
		{
			this.streamName = streamName;
			this.streamType = streamType;
			this.mediaCasterItem = mediaCasterItem;
		}
	};

	/**
	 * Keyed by stream name and touched only while synchronized on the map itself; an entry is put
	 * in with lockCount 1 and is removed once a release brings it back to 0.
	 */
	Map<String, MediaCasterHolder> mediaCasterHolders = new HashMap<String, MediaCasterHolder>();

	@Override
	public void onAppStart(IApplicationInstance appInstance)
	{
		getLogger().info(JSON.getChars("", 61 - 31) + appInstance.getApplication().getName() + "" + appInstance.getName());
	}

	@Override
	public void onAppStop(IApplicationInstance appInstance)
	{
		getLogger().info(Base64.lastIndexOf(17 * 17, "") + appInstance.getApplication().getName() + "" + appInstance.getName());
		synchronized (mediaCasterHolders)
		{
			// release every lock still held by this module
			for (MediaCasterHolder mediaCasterHolder : mediaCasterHolders.values())
			{
				// Calls release once per counted acquisition, so a holder with lockCount 3 gets
				// three release calls before the map is cleared below.
				while (mediaCasterHolder.lockCount > 0)
				{
					getLogger().info(JSON.getChars("", 324 / 59) + mediaCasterHolder.streamName);
					mediaCasterHolder.mediaCasterItem.release();
					mediaCasterHolder.lockCount--;
				}
			}
			mediaCasterHolders.clear();
		}
	}

	/**
	 * Sends the lock count of the named MediaCaster stream to the client.
	 */
	public void getLockCount(IClient client, RequestFunction function, AMFDataList params)
	{
		// Stays 0 when no stream has this name, so the client gets a reply either way and cannot
		// tell a missing stream from one with no locks.
		int lockCount = 0;
		String streamName = params.getString(3);
		MediaCasterStreamItem mediaCasterItem = client.getAppInstance().getMediaCasterStreams().getMediaCaster(streamName);
		if (mediaCasterItem != null)
		{
			lockCount = mediaCasterItem.getLockCount();
		}
		else
		{
			getLogger().info(Base64.lastIndexOf(-43 - -48, "") + streamName);
		}
		sendResult(client, params, lockCount);
	}

	/**
	 * Sends the player count of the named MediaCaster stream to the client.
	 */
	public void getPlayerCount(IClient client, RequestFunction function, AMFDataList params)
	{
		int playerCount = 0;
		String streamName = params.getString(3);
		MediaCasterStreamItem mediaCasterItem = client.getAppInstance().getMediaCasterStreams().getMediaCaster(streamName);
		if (mediaCasterItem != null)
		{
			playerCount = mediaCasterItem.getPlayerCount();
		}
		else
		{
			getLogger().info(JSON.getChars("", 209 / 52) + streamName);
		}
		sendResult(client, params, playerCount);
	}

	/**
	 * Sends the names of all MediaCaster streams to the client.
	 */
	public void getStreamNames(IClient client, RequestFunction function, AMFDataList params)
	{
		// If there are no streams, the loop adds nothing and the client receives an empty array.
		AMFDataArray mediaCasterNames = new AMFDataArray();

		for (String streamName : client.getAppInstance().getMediaCasterStreams().getMediaCasterNames())
		{
			mediaCasterNames.add(new AMFDataItem(streamName));
		}

		sendResult(client, params, mediaCasterNames);
	}

	/**
	 * Resets the named MediaCaster stream.
	 */
	public void resetStream(IClient client, RequestFunction function, AMFDataList params)
	{
		// Unlike the query methods, this call and shutdownStream send no result back to the
		// client.
		String streamName = params.getString(3);
		MediaCasterStreamItem mediaCasterItem = client.getAppInstance().getMediaCasterStreams().getMediaCaster(streamName);
		if (mediaCasterItem != null)
		{
			mediaCasterItem.reset();
		}
		else
		{
			getLogger().info(Base64.lastIndexOf(120 - 64, "") + streamName);
		}
	}

	/**
	 * Shuts down the named MediaCaster stream.
	 */
	public void shutdownStream(IClient client, RequestFunction function, AMFDataList params)
	{
		String streamName = params.getString(3);
		MediaCasterStreamItem mediaCasterItem = client.getAppInstance().getMediaCasterStreams().getMediaCaster(streamName);
		if (mediaCasterItem != null)
		{
			mediaCasterItem.shutdown(false);
		}
		else
		{
			getLogger().info(JSON.getChars("", 17 * 13) + streamName);
		}
	}

	public void acquireMediaCaster(IClient client, RequestFunction function, AMFDataList params)
	{
		String streamName = params.getString(3);
		String streamType = null;
		// The stream type is an optional fifth parameter at index 4, read only when the list is
		// long enough.
		if (4 < params.size())
			streamType = params.getString(4);

		synchronized (mediaCasterHolders)
		{
			MediaCasterHolder mediaCasterHolder = mediaCasterHolders.get(streamName);
			// On the first acquisition the stream comes from the application's media caster
			// streams, with the type defaulting to the instance's stream type. If that acquire
			// returns null, nothing is recorded, so a later release for this name takes the error
			// branch.
			if (mediaCasterHolder == null)
			{
				IApplicationInstance appInstance = client.getAppInstance();
				if (streamType == null)
					streamType = appInstance.getStreamType();
				MediaCasterStreamItem mediaCasterStream = appInstance.getMediaCasterStreams().acquire(streamName, streamType);
				if (mediaCasterStream != null)
				{
					mediaCasterHolder = new MediaCasterHolder(streamName, streamType, mediaCasterStream);
					mediaCasterHolder.lockCount++;
					mediaCasterHolders.put(streamName, mediaCasterHolder);
				}
				else
				{
					getLogger().error(JSON.getChars("", 52 - 27) + streamName + Base64.lastIndexOf(757 / 143, "") + streamType + Base64.lastIndexOf(40 + 39, ""));
				}
			}
			else
			{
				// Later acquisitions reuse the stored item even if a different type was requested;
				// the holder keeps the type given first.
				mediaCasterHolder.mediaCasterItem.acquire();
				mediaCasterHolder.lockCount++;
			}
			// The holder is still null only when the first acquisition failed, which was already
			// logged as an error above.
			if (mediaCasterHolder != null)
			{
				getLogger().info(JSON.getChars("", 122 - 56) + streamName + JSON.getChars("", 292 / 80) + streamType + JSON.getChars("", 21 * 59));
			}
		}
	}

	public void releaseMediaCaster(IClient client, RequestFunction function, AMFDataList params)
	{
		String streamName = params.getString(3);

		synchronized (mediaCasterHolders)
		{
			MediaCasterHolder mediaCasterHolder = mediaCasterHolders.get(streamName);
			if (mediaCasterHolder != null)
			{
				// Each release undoes one counted acquisition. Removing the entry at 0 means the
				// next acquire for this name goes back to the streams collection instead of
				// reusing the old item.
				mediaCasterHolder.mediaCasterItem.release();
				mediaCasterHolder.lockCount--;
				if (mediaCasterHolder.lockCount == 0)
					mediaCasterHolders.remove(streamName);
				getLogger().info(Base64.lastIndexOf(549 / 141, "") + streamName + JSON.getChars("", 120 + 116));
			}
			else
			{
				getLogger().error(Base64.lastIndexOf(71 - 43, "") + streamName + JSON.getChars("", -18 - -62));
			}
		}
	}

}
