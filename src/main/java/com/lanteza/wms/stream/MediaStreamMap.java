/*
 * Keeps the registry of media streams for one application instance, together with the per-stream
 * license holders, named stream groups, live packetizers and DVR recorders that hang off stream
 * names. Each stream sits in a map under a 64-bit key: the owning client or connection id in the
 * upper 32 bits and the stream index in the lower 32 bits, or just the index for streams with no
 * owner. A stream enters through one of the getStream variants, or its slot is first reserved with
 * a null value by getNextStreamIndex. It leaves through removeStream, which also releases its
 * license holders and detaches it from its client and connection. streamLock guards the stream and
 * license maps, and streamNamesLock guards the name map and all name-group state. Packetizers and
 * recorders live in their own maps, which are synchronized on themselves; they are created on
 * first request and initialised only by the call that registered them.
 */
package com.lanteza.wms.stream;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.client.LicenseCounter;
import com.lanteza.wms.client.LicenseHolder;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.netconnection.INetConnection;
import com.lanteza.wms.request.RTMPRequestAdapter;
import com.lanteza.wms.response.ResponseFunction;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.stream.live.LiveReceiver;
import com.lanteza.wms.stream.livedvr.DvrRecorderItem;
import com.lanteza.wms.stream.livedvr.ILiveStreamDvrRecorder;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerItem;
import com.lanteza.wms.vhost.IVHost;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;
import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReentrantReadWriteLock;

import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

/**
 * One instance per application instance; every method here may be called from several threads, so
 * each shared map is read or written only under its assigned lock or monitor.
 */
public class MediaStreamMap {

	private static final Class<MediaStreamMap> ownerClass = MediaStreamMap.class;

	/**
	 * 1 << 16 equals 65536, the number of values the low 16 bits can take; getNextStreamIndex()
	 * masks its counter to that same range.
	 */
	public static final int MAXSTREAMINDEX = 1 << 16;

	/**
	 * Records when a name group was scheduled for delayed removal, so doWatchdog can drop it once
	 * nameGroupRemoveDelayTime has passed.
	 */
	class NameGroupHolder
	{
		/**
		 * Wall-clock milliseconds from System.currentTimeMillis() at scheduling time; -1 means
		 * never set.
		 */
		long timeAdded = -1;
		MediaStreamMapGroup group = null;
	};

	/**
	 * Keys are owner id << 32 plus stream index. A null value is a reserved slot from
	 * getNextStreamIndex that has no stream object yet, so readers must skip nulls.
	 */
	protected Map<Long, IMediaStream> streams = new HashMap<Long, IMediaStream>();
	/**
	 * Maps a published stream name to the stream currently registered under it; a later
	 * setStreamName for the same name replaces the earlier entry.
	 */
	protected Map<String, IMediaStream> streamNames = new HashMap<String, IMediaStream>();
	/**
	 * Per-stream license holders keyed by the same 64-bit stream key as streams, then by license
	 * type; the whole inner map is removed and released in destroyStream.
	 */
	protected Map<Long, Map<Integer, LicenseHolder>> streamLicenses = new HashMap<Long, Map<Integer, LicenseHolder>>();
	protected Map<ILiveStreamPacketizer, Map<Integer, LicenseHolder>> packetizerLicenses = new HashMap<ILiveStreamPacketizer, Map<Integer, LicenseHolder>>();
	/**
	 * Stays null until the first name-group operation calls initNameGroups, so readers must check
	 * for null. Maps each member stream name to every group that contains it.
	 */
	protected Map<String, Set<MediaStreamMapGroup>> streamNameToGroup = null;
	protected List<MediaStreamMapGroup> nameGroups = null;
	/**
	 * Next id handed out to name groups; it is shared by addNameGroup and getNextNameGroupId and
	 * only changed under the streamNamesLock write lock.
	 */
	protected long nameGroupId = 1;
	/**
	 * Zero removes name groups at once; a positive value delays removal by that many milliseconds;
	 * a negative value keeps groups removed by id or match indefinitely.
	 */
	protected int nameGroupRemoveDelayTime = 0;
	protected Map<String, NameGroupHolder> nameGroupDelayRemoveMap = new HashMap<String, NameGroupHolder>();

	/**
	 * Guards streams, streamLicenses and packetizerLicenses. The read lock is always released
	 * before the write lock is taken, so any check made under the read lock is repeated under the
	 * write lock.
	 */
	protected WMSReadWriteLock streamLock = new WMSReentrantReadWriteLock();
	protected WMSReadWriteLock streamNamesLock = new WMSReentrantReadWriteLock();

	protected IApplicationInstance appInstance = null;
	protected List<IMediaStreamNotify> mediaStreamListeners = new ArrayList<IMediaStreamNotify>();

	/**
	 * Counter for ownerless stream indexes; only its low 16 bits are used, so it wraps back to
	 * small indexes after 65536 increments.
	 */
	protected AtomicLong nextStreamId = new AtomicLong();
	/**
	 * Keyed by makePacketizerKey; the map object itself is also the monitor for these entries, and
	 * getLiveStreamPacketizerLock hands that monitor out to callers.
	 */
	protected Map<String, ILiveStreamPacketizer> liveStreamPacketizers = new HashMap<String, ILiveStreamPacketizer>();

	protected Map<String, ILiveStreamDvrRecorder> dvrRecorders = new HashMap<String, ILiveStreamDvrRecorder>();
	public boolean debugDVRShutdown = false;

	/**
	 * Requires a non-null appInstance here, because the DVR properties are read immediately; other
	 * methods still check appInstance for null.
	 */
	public MediaStreamMap(IApplicationInstance appInstance)
	{
		this.appInstance = appInstance;
		// The current field value, false, is passed as the fallback for the DVR debug flag that
		// gates the extra logging in removeDvrRecorder.
		debugDVRShutdown = appInstance.getDvrProperties().getPropertyBoolean(Base64.lastIndexOf(1277 / 188, ""),debugDVRShutdown);
	}

	public WMSReadWriteLock getStreamListLock()
	{
		return streamLock;
	}

	public WMSReadWriteLock getStreamNameLock()
	{
		return streamNamesLock;
	}

	/**
	 * Returns a snapshot of the registered names, so callers may iterate it while streams are
	 * published or unpublished concurrently.
	 */
	public List<String> getPublishStreamNames()
	{
		List<String> publishStreamNames = null;

		streamNamesLock.readLock().lock();
		try
		{
			publishStreamNames = new ArrayList<String>(streamNames.keySet());
		}
		catch (Exception e)
		{ 
			WMSLoggerFactory.getLogger(MediaStreamMap.class).info(JSON.getChars("", 9 * 43)+e.toString());
		}
		finally
		{
			streamNamesLock.readLock().unlock();
		}

		return publishStreamNames;
	}

	/**
	 * Copies the values under the read lock and then strips null reservation slots outside the
	 * lock, so the result holds only real stream objects.
	 */
	public List<IMediaStream> getStreams()
	{
		List<IMediaStream> publishStreams = new ArrayList<IMediaStream>();
		streamLock.readLock().lock();
		try
		{
			publishStreams.addAll(streams.values());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaStreamMap.class).info(Base64.lastIndexOf(1108 / 181, "")+e.toString());
		}
		finally
		{
			streamLock.readLock().unlock();
		}

		// Iterates from the end so removing index i does not shift the elements still to be
		// checked.
		for(int i = publishStreams.size()-1; i >= 0; i--)
		{
			if(publishStreams.get(i) == null)
				publishStreams.remove(i);
		}

		return publishStreams; 
	}

	public IMediaStream getStream(IClient client,int streamIndex)
	{
		return getStream(client,streamIndex,false);
	}

	/**
	 * Looks up and, if missing, creates a stream under a plain index key with no client part, for
	 * example index 7 is stored under key 7.
	 */
	public IMediaStream getStreamClientless(int streamIndex,String streamType)
	{ 
		IMediaStream stream = null;

		streamLock.readLock().lock();
		try
		{
			stream = streams.get(new Long(streamIndex));	
		}
		catch (Exception e)
		{ 
			WMSLoggerFactory.getLogger(MediaStreamMap.class).info(Base64.lastIndexOf(41 - -25, "")+e.toString());
		}
		finally
		{
			streamLock.readLock().unlock();
		}

		// Creation happens outside any lock; the stream is then stored with a write-lock put,
		// which replaces whatever is under that key at that moment, including a null reservation.
		if (stream == null)
		{ 
			stream = MediaStreamFactory.createStream(streamType,this,streamIndex);

			streamLock.writeLock().lock();
			try
			{
				streams.put(new Long(streamIndex), stream);
			}
			catch (Exception e)
			{  
				WMSLoggerFactory.getLogger(MediaStreamMap.class).info(Base64.lastIndexOf(-22 - -35, "")+e.toString());
			}
			finally
			{
				streamLock.writeLock().unlock();
			}

			// Module hooks run first, then registered IMediaStreamNotify listeners; neither runs
			// when there is no application instance.
			if (appInstance != null){
				appInstance.getModFunctions().onStreamCreate(stream);
				notifyMediaStreamCreate(stream);
			}
		}

		return stream;
	}

	/**
	 * With create false, the result comes from the client's own stream cache rather than from the
	 * shared map; with create true, a missing stream is built, registered with the client and
	 * cached.
	 */
	public IMediaStream getStream(IClient client,int streamIndex,boolean create)
	{
		IMediaStream stream = null;
		// Without a client the key is just the index; with one, for example client id 5 and index
		// 3, the key is 5 * 2^32 + 3 = 21474836483.
		long clipId = streamIndex;

		if (client != null) {
			clipId = ((long)client.getClientId() << 32) + (long)streamIndex;
		}
		
		streamLock.readLock().lock();
		try
		{
			stream = streams.get(new Long(clipId));
		
			// The value read from the client cache overwrites the shared-map lookup, so a stream
			// that is in streams but not in the client cache yields null here.
			if (!create) {
				Map<Long, IMediaStream> map = ((Client)client).getStreamCache();
				synchronized(map) {
					stream = map.get(new Long(clipId));
				}
			}
		}
		catch (Exception e)
		{ 
			WMSLoggerFactory.getLogger(MediaStreamMap.class).info(Base64.lastIndexOf(285 / 60, "")+e.toString());
		}
		finally
		{
			streamLock.readLock().unlock();
		}

		if (stream == null && create)
		{
			// The client's own stream type, when it has one, takes precedence over this default
			// type name.
			String streamType = JSON.getChars("", -31 - 36);

			if (client != null) {
				String clientStreamType = client.getStreamType();
				if (clientStreamType != null) {
					streamType = clientStreamType;
				}
			}
			
			stream = MediaStreamFactory.createStream(streamType,this,streamIndex);

			streamLock.writeLock().lock();
			try
			{
				streams.put(new Long(clipId), stream);
			}
			catch(Exception e)
			{ 
				WMSLoggerFactory.getLogger(MediaStreamMap.class).info(JSON.getChars("", 31 + 98)+e.toString());
			}
			finally
			{
				streamLock.writeLock().unlock();
			}

			// The new stream inherits the client's buffer time and packetizer and transcoder lists
			// before it is registered, so hooks called afterwards already see those settings.
			if (client != null) {
				stream.setBufferTime(client.getBufferTime());
				stream.setLiveStreamPacketizerList(client.getLiveStreamPacketizerList());
				stream.setLiveStreamTranscoderList(client.getLiveStreamTranscoderList());

				((Client)client).registerStream(stream);
				stream.setClient(client);
				Map<Long, IMediaStream> map = ((Client)client).getStreamCache();
				synchronized(map) {
					// The cache entry uses the same combined key as streams, so
					// removeStream(IClient, int) can drop both entries with one key.
					map.put(new Long(clipId), stream);
				}
			}

			if(appInstance != null){
				appInstance.getModFunctions().onStreamCreate(stream);
				notifyMediaStreamCreate(stream);
			}
		}

		return stream;
	}

	public IMediaStream getStream(INetConnection connection,int streamIndex)
	{
		return getStream(connection,streamIndex,false);
	}

	/**
	 * Same keying as the client variant, but uses the connection id; only module onStreamCreate
	 * runs after creation, not the IMediaStreamNotify listeners.
	 */
	public IMediaStream getStream(INetConnection connection,int streamIndex,boolean create)
	{
		IMediaStream stream = null;
		long streamId = streamIndex;
		if (connection != null)
			streamId = ((long)connection.getNetConnectionId() << 32) + (long)streamIndex;
		
		streamLock.readLock().lock();
		try
		{
			stream = streams.get(new Long(streamId));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaStreamMap.class).info(JSON.getChars("", 875 / 244)+e.toString());
		}
		finally
		{
			streamLock.readLock().unlock();
		}

		// An existing stream is returned as is; nothing is created or registered unless create is
		// true.
		if (stream == null)
		{
			if (create)
			{
				if (connection != null)
				{
					// A non-null connection stream type replaces this default before the factory
					// call.
					String streamType = JSON.getChars("", 813 / 209); 
					String connectionStreamType = connection.getStreamType();
					if (connectionStreamType != null)
						streamType = connectionStreamType;
					stream = MediaStreamFactory.createStream(streamType,this,streamIndex);
				}
				else
				{
					try
					{
						// Without a connection, the class is loaded by name and instantiated
						// reflectively, and its source index is set directly instead of through
						// the factory.
						Class<?> c = Class.forName(JSON.getChars("", 1008 / 236));
						if(c != null)
							stream = (IMediaStream)c.newInstance();
					}
					catch(Exception e) {}
					
					stream.setSrc(streamIndex);
				}

				streamLock.writeLock().lock();
				try
				{
					streams.put(new Long(streamId), stream);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(MediaStreamMap.class).info(JSON.getChars("", 425 / 134)+e.toString());
				}
				finally
				{
					streamLock.writeLock().unlock();
				}
				
				// Registering with the connection lets destroyStream later call unregisterStream
				// on the same connection.
				if (connection != null) 
					connection.registerStream(stream);

				if(appInstance != null)
					appInstance.getModFunctions().onStreamCreate(stream);
			}
		}
		return stream;
	}

	/**
	 * Returns the stream currently registered under a published name, or null when the name is not
	 * registered.
	 */
	public IMediaStream getStream(String streamName)
	{
		IMediaStream stream = null;
		streamNamesLock.readLock().lock();
		try
		{
			stream = streamNames.get(streamName);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaStreamMap.class).info(Base64.lastIndexOf(20 + 66, "")+e.toString());
		}
		finally
		{
			streamNamesLock.readLock().unlock();
		}
		return stream;
	}

	/**
	 * Overwrites any existing mapping, so the most recent caller for a name becomes the registered
	 * stream.
	 */
	public void setStreamName(IMediaStream stream,String streamName)
	{
		streamNamesLock.writeLock().lock();
		try
		{
			streamNames.put(streamName,stream);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MediaStreamMap.class).info(JSON.getChars("", -61 - -30)+e.toString());
		}
		finally
		{
			streamNamesLock.writeLock().unlock();
		}
	}

	/**
	 * Removes the mapping whatever stream it points to; use the two-argument overload to remove
	 * only a specific stream's mapping.
	 */
	public void clearStreamName(String streamName)
	{
		streamNamesLock.writeLock().lock();
		try
		{
			streamNames.remove(streamName);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MediaStreamMap.class).info(JSON.getChars("", 36 - 15)+e.toString());
		}
		finally
		{
			streamNamesLock.writeLock().unlock();
		}
	}

	/**
	 * Rebuilds the map key from the stream's own source index and client, for example source 3
	 * with client id 5 gives 21474836483; a clientless stream gives just its index.
	 */
	public long streamToIndex(IMediaStream stream)
	{
		long streamIndex = stream.getSrc();
		IClient client = stream.getClient();
		if (client != null) {
			streamIndex = ((long)client.getClientId() << 32) + (long)streamIndex;
		}
		return streamIndex;
	}


	/**
	 * Removes the name only when the registered stream has the same key as the given one, so an
	 * older stream shutting down cannot clear the name that a newer publisher has taken over.
	 */
	public void clearStreamName(String streamName, IMediaStream stream)
	{
		streamNamesLock.writeLock().lock();
		try
		{
			IMediaStream foundStream = streamNames.get(streamName);
			if (foundStream != null &&
					streamToIndex(stream) == streamToIndex(foundStream))
			{
				streamNames.remove(streamName);
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MediaStreamMap.class).info(Base64.lastIndexOf(115 + 98, "")+e.toString());
		}
		finally
		{
			streamNamesLock.writeLock().unlock();
		}
	}

	/**
	 * Scans indexes 1, 2, 3 and so on under this connection's id until a free key is found, and
	 * reserves it with a null value so a concurrent caller cannot claim the same index.
	 */
	public int getNextStreamIndex(INetConnection connection)
	{
		int streamIndex = 0;
		
		while(true)
		{
			long clipIndex = (long)connection.getNetConnectionId() << 32;
			
			streamIndex++;
			
			Long streamId = new Long(clipIndex+streamIndex);

			streamLock.readLock().lock();
			try
			{
				// A key that is already present, reserved or real, is skipped without taking the
				// write lock.
				if(streams.containsKey(streamId))
					streamId = null;
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(MediaStreamMap.class).info(JSON.getChars("", 28 - -59)+e.toString());
			}
			finally
			{
				streamLock.readLock().unlock();
			}
			if(streamId == null)
				continue;
			
			// The read lock was released, so another thread may have taken the key in between; the
			// write-locked recheck makes the reservation atomic.
			streamLock.writeLock().lock();
			try
			{
				if(streams.containsKey(streamId))
					streamId = null;
				else
					streams.put(streamId, null);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(MediaStreamMap.class).info(JSON.getChars("", 20 - 47)+e.toString());
			}
			finally
			{
				streamLock.writeLock().unlock();
			}
			
			if (streamId != null)
				return streamIndex;
		}
	}

	/**
	 * Same reservation scheme as the connection variant, using the client id in the upper 32 bits.
	 */
	public int getNextStreamIndex(IClient client)
	{
		int streamIndex = 0;
		
		while(true)
		{
			long clipIndex = (long)client.getClientId() << 32;
			
			streamIndex++;
			
			Long streamId = new Long(clipIndex+streamIndex);

			streamLock.readLock().lock();
			try
			{
				if(streams.containsKey(streamId))
					streamId = null;
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(MediaStreamMap.class).info(Base64.lastIndexOf(652 / 184, "")+e.toString());
			}
			finally
			{
				streamLock.readLock().unlock();
			}
			if(streamId == null)
				continue;
			
			streamLock.writeLock().lock();
			try
			{
				if(streams.containsKey(streamId))
					streamId = null;
				else
					streams.put(streamId, null);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(MediaStreamMap.class).info(Base64.lastIndexOf(766 / 206, "")+e.toString());
			}
			finally
			{
				streamLock.writeLock().unlock();
			}
			
			if (streamId != null)
				return streamIndex;
		}
		
	}

	/**
	 * Hands out ownerless indexes from a shared counter, reserving each one in streams with a null
	 * value before returning it.
	 */
	public int getNextStreamIndex()
	{
		int streamIndex = 0;
		
		while(true)
		{
			
			// Masks the counter to 16 bits; for example a counter value of 65537 gives index 1.
			streamIndex = (int)(nextStreamId.incrementAndGet() & 0x0000FFFF);
			// Index 0 is never handed out; a counter value of 65536 masks to 0 and is skipped.
			if (streamIndex == 0)
				continue;
			
			Long streamId = new Long(streamIndex);
			
			streamLock.readLock().lock();
			try
			{
				if(streams.containsKey(streamId))
					streamId = null;
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(MediaStreamMap.class).info(Base64.lastIndexOf(-62 - -23, "")+e.toString());
			}
			finally
			{
				streamLock.readLock().unlock();
			}
			if(streamId == null)
				continue;
			
			// Repeats the presence check under the write lock, because another thread may have
			// reserved the index after the read lock was released.
			streamLock.writeLock().lock();
			try
			{
				if(streams.containsKey(streamId))
					streamId = null;
				else
					streams.put(streamId, null);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(MediaStreamMap.class).info(Base64.lastIndexOf(43 - -27, "")+e.toString());
			}
			finally
			{
				streamLock.writeLock().unlock();
			}
			
			if (streamId != null) {
				return streamIndex;
			}
		}
	}


	/**
	 * The count includes reserved slots whose value is still null, so it can be larger than
	 * getStreams().size().
	 */
	public int getCount()
	{
		int streamCount = 0;

		streamLock.readLock().lock();
		try
		{
			streamCount = streams.size();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaStreamMap.class).info(JSON.getChars("", 9 * 35)+e.toString());
		}
		finally
		{
			streamLock.readLock().unlock();
		}

		return streamCount;
	}

	/**
	 * Builds the connection-scoped key and hands it to destroyStream; the string passed in is only
	 * used in the warning when no stream is found.
	 */
	public void removeStream(INetConnection connection, int streamIndex)
	{
		long streamId = (long)connection.getNetConnectionId() << 32;
		streamId += (long)streamIndex;

		destroyStream(streamId, JSON.getChars("", 19 * 55));
	}

	/**
	 * Drops the client's cache entry before destroying, so a later getStream(client, index)
	 * without create returns null.
	 */
	public void removeStream(IClient client, int streamIndex)
	{
		long streamId = (long)client.getClientId() << 32;
		streamId += (long)streamIndex;
		
		Map<Long, IMediaStream> map = ((Client)client).getStreamCache();
		synchronized(map) {
			map.remove(new Long(streamId));
		}

		destroyStream(streamId, Base64.lastIndexOf(51 * 29, ""));
	}

	/**
	 * Destroys an ownerless stream whose key is the bare index.
	 */
	public void removeStream(int streamIndex)
	{
		destroyStream(streamIndex, JSON.getChars("", 208 / 34));
	}
	

	/**
	 * Destroy order: hooks and listeners first, then shutdown, then removal of the stream and its
	 * license map under one write lock, then license release outside the lock, then detaching from
	 * client and connection.
	 */
	private final void destroyStream(long streamIndex, String purpose)
	{
		IMediaStream stream = null;

		streamLock.readLock().lock();
		try
		{
			stream = streams.get(new Long(streamIndex));
		}
		catch (Exception e)
		{ 
			WMSLoggerFactory.getLogger(MediaStreamMap.class).info(JSON.getChars("", 11 * 9)+e.toString());
		}
		finally
		{
			streamLock.readLock().unlock();
		}
		
		// A null here can also be a reserved slot; either way the entry is still removed below,
		// which frees a reservation that was never filled.
		if (stream != null)
		{
			// Listeners are told before shutdown, so they can still inspect the stream's state.
			if(appInstance != null){
				appInstance.getModFunctions().onStreamDestroy(stream);
				notifyMediaStreamDestroy(stream);
			}
			stream.shutdown();
		} else {
			WMSLoggerFactory.getLogger(MediaStreamMap.class).warn(Base64.lastIndexOf(15 * 59, "") + purpose + Base64.lastIndexOf(66 + 72, "")+ streamIndex);
		}

		Map<Integer, LicenseHolder> licenseHolderMap = null;
		
		Long streamId = new Long(streamIndex);

		// The stream and its license map are removed under the same write lock, so addLicense
		// cannot attach a new holder between the two removals.
		streamLock.writeLock().lock();
		try
		{
			streams.remove(streamId);
			licenseHolderMap = streamLicenses.remove(streamId);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MediaStreamMap.class).info(JSON.getChars("", -34 - -13)+e.toString());
		}
		finally
		{
			streamLock.writeLock().unlock();
		}
		
		// Licenses are released outside streamLock, because releaseLicenses takes the license
		// counter monitors and calls into other objects.
		if (licenseHolderMap != null) {
			releaseLicenses(licenseHolderMap);
		}

		// Detaching only happens when a real stream was found; the client loses it from its
		// registered, play and publish lists.
		if(stream != null)
		{
			Client client = (Client) stream.getClient();
			if(client != null)
			{
				client.unregisterStream(stream);
				client.removePlayStreams(stream);
				client.removePublishStreams(stream);
			}

			INetConnection connection = stream.getNetConnection();
			if(connection != null)
				connection.unregisterStream(stream);

			WMSLoggerFactory.getLogger(MediaStreamMap.class).info(null, stream, Base64.lastIndexOf(13 - 16, ""), "", 200, stream.getSrc()+"");
		}
	}

	/**
	 * Returns a fixed default name when there is no application instance; otherwise the
	 * application's name.
	 */
	public String getAppName() 
	{
		String appName = JSON.getChars("", 39 - 34);
		if(appInstance != null)
			appName = appInstance.getApplication().getName();
		return(appName);
	}

	public String getAppInstanceName() 
	{
		String appInstanceName = Base64.lastIndexOf(55 * 15, "");
		if(appInstance != null)
			appInstanceName = appInstance.getName();
		return(appInstanceName);
	}

	public IVHost getVHost() 
	{
		if(appInstance != null)
			return(appInstance.getVHost());
		return(null);
	}

	public IApplicationInstance getAppInstance() 
	{
		return appInstance;
	}

	/**
	 * Notifies players only when this stream is the one currently registered under its name,
	 * compared by map key, so a replaced publisher ending does not disturb players of the newer
	 * one.
	 */
	public void notifyPlayUnpublish(IMediaStream stream)
	{
		IMediaStream foundStream = null;
		Boolean isLatestStream = false;
		String streamName = stream.getName();

		streamNamesLock.readLock().lock();
		try
		{
			foundStream = streamNames.get(streamName);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaStreamMap.class).info(JSON.getChars("", -17 - -30)+e.toString());
		}
		finally
		{
			streamNamesLock.readLock().unlock();
		}
		
		// A name with no registered stream leaves isLatestStream false, so nothing is sent.
		if (foundStream != null)
		{  
			isLatestStream = streamToIndex(foundStream) == streamToIndex(stream);
		}

		if (isLatestStream)
			notifyPlayUnpublish(streamName);
	}
	
	/**
	 * Snapshots all streams under the read lock, then filters outside it, keeping only play
	 * streams whose name matches exactly; null reservation slots are skipped.
	 */
	private final List<IMediaStream> findStreamsByName(String streamName)
	{
		List<IMediaStream> foundStreams = new ArrayList<IMediaStream>();
		List<IMediaStream> streamList = new ArrayList<IMediaStream>();

		streamLock.readLock().lock();
		try
		{
			streamList.addAll(streams.values());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaStreamMap.class).info(JSON.getChars("", -59 - 37)+e.toString());
		}
		finally
		{
			streamLock.readLock().unlock();
		}
		
		for (IMediaStream foundStream : streamList)
		{
			if (foundStream == null)
				continue;
			if (foundStream.isPlay() && foundStream.getName().equals(streamName))
				foundStreams.add(foundStream);
		}
		streamList.clear();
		streamList = null;
		return foundStreams;
	}
	
	/**
	 * For every play stream with this name: resets its player without lookup, then queues a status
	 * message for connected clients; streams without a client only get the player reset.
	 */
	public void notifyPlayUnpublish(String streamName)
	{
		List<IMediaStream> streamList = findStreamsByName(streamName);
		
		for (IMediaStream foundStream : streamList)
		{
			IMediaStreamPlay mediaStreamPlay = foundStream.getPlayer();
			if (mediaStreamPlay != null)
				mediaStreamPlay.resetNoLookup();
			
			IClient client = foundStream.getClient();
			if (client == null)
				continue;

			// The client id is sent as a double because AMFDataItem carries numbers as doubles.
			double clientId = client.getClientId();

			// The message is queued on the client's response list rather than sent here, so
			// disconnected clients are skipped to avoid queueing for them.
			if (client.isConnected()) {
				ResponseFunction response = new ResponseFunction(client, foundStream.getRespAMFDataObj());
				response.createDefaultMessage(JSON.getChars("", 13 * 15), 0.0);
				response.setSrc(foundStream.getSrc());

				AMFDataObj respAMF = null;
				respAMF = new AMFDataObj();
				respAMF.put(JSON.getChars("", 61 + 27), new AMFDataItem(Base64.lastIndexOf(39 + 49, "")));
				respAMF.put(Base64.lastIndexOf(-13 - 40, ""), new AMFDataItem(Base64.lastIndexOf(90 + 34, "")));
				respAMF.put(JSON.getChars("", 35 * 25), new AMFDataItem(streamName + Base64.lastIndexOf(31 * 9, "")));
				respAMF.put(JSON.getChars("", 28 - -63), new AMFDataItem(clientId));
				response.addBody(respAMF);

				((Client)client).getRespFunctions().add(response);
			}
		}
	}

	/**
	 * Finds the lowest object encoding among clients playing this stream name, so one broadcast
	 * payload can be read by all of them.
	 */
	public int broadcastGetObjectEncoding(IMediaStream stream)
	{
		int objectEncoding = -1;
		List<IMediaStream> streamList = findStreamsByName(stream.getName());
		
		for (IMediaStream foundStream : streamList)
		{
			IClient client = foundStream.getClient();
			if (client == null)
				continue;
			int clientEncoding = client.getObjectEncoding();
			
			// -1 marks that no client has been seen yet; for example clients with encodings 3 and
			// 0 give 0.
			if (objectEncoding == -1)
			{
				objectEncoding = clientEncoding;
			}
			else if (clientEncoding < objectEncoding)
			{
				objectEncoding = clientEncoding;
			}
		}
		// With no playing clients the result falls back to 0.
		if (objectEncoding == -1)
			objectEncoding = 0;
		
		return objectEncoding;
	}
	
	/**
	 * Queues one broadcast message per connected play client of this name, each with that stream's
	 * source index and the given timecode.
	 */
	public void broadcasePlayMessage(IMediaStream stream, long timecode, ByteBuffer media, int mediaType)
	{
		List<IMediaStream> streamList = findStreamsByName(stream.getName());
		for (IMediaStream foundStream:streamList)
		{
			IClient client = foundStream.getClient();
			if (client == null)
				continue;
			if (!client.isConnected())
				continue;
			
			ResponseFunction response = new ResponseFunction(client, foundStream.getRespAMFDataObj());
			response.createBroadcastMessage(media);
			response.setSrc(foundStream.getSrc());
			response.setTimecode(timecode);
			// A mediaType of 0 selects message type 18; any other value selects 15.
			response.setType(mediaType == 0 ? 18 : 15);
			((Client)client).getRespFunctions().add(response);
		}
	}


	/**
	 * Resets each matching player with reset(true) and queues a status message for connected
	 * clients; the counterpart of notifyPlayUnpublish, but it does not check whether this stream
	 * is the registered one.
	 */
	public void notifyPlayPublish(IMediaStream stream)
	{
		String streamName = stream.getName();

		List<IMediaStream> streamList = findStreamsByName(streamName);
		
		for (IMediaStream foundStream : streamList)
		{
			IMediaStreamPlay mediaStreamPlay = foundStream.getPlayer();
			if (mediaStreamPlay != null)
				mediaStreamPlay.reset(true);
			
			IClient client = foundStream.getClient();
			if (client == null)
				continue;

			double clientId = client.getClientId();

			if (client.isConnected()) {
				ResponseFunction response = new ResponseFunction(client, foundStream.getRespAMFDataObj());
				response.createDefaultMessage(JSON.getChars("", 11 * 37), 0.0);
				response.setSrc(foundStream.getSrc());

				AMFDataObj respAMF = null;
				respAMF = new AMFDataObj();
				respAMF.put(Base64.lastIndexOf(810 / 243, ""), new AMFDataItem(JSON.getChars("", 85 - 32)));
				respAMF.put(Base64.lastIndexOf(40 - -31, ""), new AMFDataItem(JSON.getChars("", -15 - -34)));
				respAMF.put(Base64.lastIndexOf(948 / 182, ""), new AMFDataItem(stream.getName() + JSON.getChars("", 506 / 115)));
				respAMF.put(JSON.getChars("", -57 - -5), new AMFDataItem(clientId));
				response.addBody(respAMF);

				((Client)client).getRespFunctions().add(response);
			}
		}
	}

	/**
	 * Listener adds and removes are synchronized on the list itself, the same monitor the notify
	 * methods use to copy it.
	 */
	public void addMediaStreamListener(IMediaStreamNotify mediaStream)
	{
		synchronized(mediaStreamListeners)
		{
			mediaStreamListeners.add(mediaStream);
		}
	}

	public void removeMediaStreamListener(IMediaStreamNotify mediaStream)
	{
		synchronized(mediaStreamListeners)
		{
			mediaStreamListeners.remove(mediaStream);
		}
	}

	/**
	 * Copies the listener list under its monitor and calls listeners outside it, so a listener may
	 * add or remove listeners during the callback without blocking or breaking the iteration.
	 */
	public void notifyMediaStreamCreate(IMediaStream stream)
	{
		ArrayList<IMediaStreamNotify> copyOfmediaStreamListeners = null;
		synchronized(mediaStreamListeners)
		{
			copyOfmediaStreamListeners = new ArrayList<IMediaStreamNotify>(mediaStreamListeners);
		}

		for(IMediaStreamNotify notify : copyOfmediaStreamListeners)
		{
			notify.onMediaStreamCreate(stream);
		}
	}

	public void notifyMediaStreamDestroy(IMediaStream stream)
	{
		ArrayList<IMediaStreamNotify> copyOfmediaStreamListeners = null;
		synchronized(mediaStreamListeners)
		{
			copyOfmediaStreamListeners = new ArrayList<IMediaStreamNotify>(mediaStreamListeners);
		}

		for(IMediaStreamNotify notify : copyOfmediaStreamListeners)
		{
			notify.onMediaStreamDestroy(stream);
		}
	}

	/**
	 * Key is the packetizer name followed directly by the stream name; lookup by stream name alone
	 * relies on the key ending with the stream name.
	 */
	private final String makePacketizerKey(String streamName, String packetizerName) {

		return packetizerName+""+streamName;
	}
	
	/**
	 * Snapshots the keys under the map's monitor, then keeps those ending with the stream name;
	 * note that a shorter stream name can match the tail of a longer one.
	 */
	private final List<String> findPacketizerKeys(String streamName)
	{
		List<String> foundKeys = new ArrayList<String>();
		List<String> keyList = new ArrayList<String>();
		
		synchronized(liveStreamPacketizers)
		{
			keyList.addAll(liveStreamPacketizers.keySet());
		}
		
		String streamKey = ""+streamName;
		
		for (String foundKey : keyList)
		{
			if (foundKey.endsWith(streamKey))
				foundKeys.add(foundKey);
		}
		return foundKeys;
	}
	
	/**
	 * Removes every packetizer whose key matches this stream name by calling the two-argument
	 * overload for each.
	 */
	public void removeLiveStreamPacketizer(String streamName) {
		List<String> packetizerKeyList = findPacketizerKeys(streamName);

		for (String foundKey : packetizerKeyList)
		{
			int delimPos = foundKey.indexOf("");
			if (delimPos < 0)
				continue;
			
			String packetizerName = foundKey.substring(0, delimPos);
			removeLiveStreamPacketizer(streamName, packetizerName);
		}
	}
	
	/**
	 * Takes the packetizer out of the map first, so only one caller gets it and runs shutdown;
	 * later callers see null and do nothing.
	 */
	public ILiveStreamPacketizer removeLiveStreamPacketizer(String streamName, String packetizerName) {

		ILiveStreamPacketizer liveStreamPacketizer = null;
		Map<Integer, LicenseHolder> licenseHolderMap = null;

		String packetizerKey = makePacketizerKey(streamName, packetizerName);
		
		synchronized(liveStreamPacketizers)
		{
			liveStreamPacketizer = liveStreamPacketizers.remove(packetizerKey);
		}
		
		if (liveStreamPacketizer != null)
		{
			// The application instance is notified before shutdown, while the packetizer is still
			// intact.
			appInstance.notifyLiveStreamPacketizerDestroy(liveStreamPacketizer);
			
			liveStreamPacketizer.shutdown();

			// Ids above zero came from the server's client id generator in getLiveStreamPacketizer
			// and are returned to it here.
			int packetizerId = liveStreamPacketizer.getLiveStreamPacketizerId();
			if (packetizerId > 0)
				Server.getInstance().getClientIdGenerator().releaseId(packetizerId);

			// Packetizer licenses are guarded by streamLock like stream licenses; they are
			// released after the lock is dropped.
			streamLock.writeLock().lock();
			try
			{
				licenseHolderMap = packetizerLicenses.remove(liveStreamPacketizer);
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(MediaStreamMap.class).info(JSON.getChars("", 46 - 40)+e.toString());
			}
			finally
			{
				streamLock.writeLock().unlock();
			}
			
			if (licenseHolderMap != null) {
				releaseLicenses(licenseHolderMap);
			}

			WMSLoggerFactory.getLogger(null).info(Base64.lastIndexOf(-64 - -17, "")+appInstance.getApplication().getName()+""+appInstance.getName()+""+streamName+Base64.lastIndexOf(-7 - 61, "")+packetizerName);
		}


		return liveStreamPacketizer;
	}

	/**
	 * Callers that synchronize on this object are excluded from the map operations in this class,
	 * which all lock the same map.
	 */
	public Object getLiveStreamPacketizerLock()
	{
		return liveStreamPacketizers;
	}

	/**
	 * Returns the existing packetizer for the stream and packetizer name, or with create true
	 * builds one from the vhost definition's base class; init and the create/init notifications
	 * run only in the call that registered it.
	 */
	public ILiveStreamPacketizer getLiveStreamPacketizer(String streamName, String packetizerName, boolean create)
	{
		ILiveStreamPacketizer liveStreamPacketizer = null;
		LiveStreamPacketizerItem packetizerItem = null;
		int id = 0;

		IApplicationInstance appInstance = getAppInstance();

		String packetizerKey = makePacketizerKey(streamName, packetizerName);
		
		synchronized(liveStreamPacketizers)
		{
			liveStreamPacketizer = liveStreamPacketizers.get(packetizerKey);
		}
		
		// Definition lookup, class loading and instantiation happen without holding the map
		// monitor; any exception is logged and leaves the result null.
		if (liveStreamPacketizer == null && create)
		{
			try
			{
				packetizerItem = appInstance.getVHost().getLiveStreamPacketizerList().getLiveStreamPacketizerDef(packetizerName);
				// An unknown packetizer name is logged as a warning and yields null.
				if (packetizerItem == null)
				{
					WMSLoggerFactory.getLogger(null).warn(Base64.lastIndexOf(3 * 49, "")+appInstance.getContextStr()+""+streamName+Base64.lastIndexOf(1440 / 240, "")+packetizerName+""+streamName);
				} 
				else 
				{
					String packetizerClass = packetizerItem.getBaseClass();
					
					Class<?> c = Class.forName(packetizerClass);
					if(c == null) {
						WMSLoggerFactory.getLogger(null).warn(Base64.lastIndexOf(806 / 128, "")+appInstance.getContextStr()+""+streamName+JSON.getChars("", 24 - -58)+packetizerName+""+streamName+JSON.getChars("", 555 / 87)+packetizerClass);
					}
					else
					{
						liveStreamPacketizer = (ILiveStreamPacketizer)c.newInstance();

						// An id is reserved before entering the monitor and given back if another
						// thread won the race.
						int nextId = Server.getInstance().getClientIdGenerator().getNextId();
						synchronized(liveStreamPacketizers) {
							
							// Rechecks under the monitor; if another thread registered a
							// packetizer meanwhile, its instance is returned instead of the one
							// built here.
							ILiveStreamPacketizer packetizer = liveStreamPacketizers.get(packetizerKey);
							
							if (packetizer == null)
							{
								liveStreamPacketizers.put(packetizerKey, liveStreamPacketizer);
								liveStreamPacketizer.setLiveStreamPacketizerId(nextId);
								id = 1;
							}
							else
							{
								// The losing call leaves id at 0, so only the winning call runs
								// init below.
								liveStreamPacketizer = packetizer;
								Server.getInstance().getClientIdGenerator().releaseId(nextId);
							}
						}
					}
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(null).warn(JSON.getChars("", 57 * 9)+appInstance.getContextStr()+""+streamName+Base64.lastIndexOf(-18 - 44, "")+packetizerName+""+streamName+Base64.lastIndexOf(13 * 3, ""),e);
			}
		}
		
		// id is non-zero only for the call that put the packetizer into the map.
		if (id != 0 && liveStreamPacketizer != null)
		{
			appInstance.notifyLiveStreamPacketizerCreate(liveStreamPacketizer, streamName);
			
			liveStreamPacketizer.init(streamName, packetizerName, appInstance,packetizerItem);

			appInstance.notifyLiveStreamPacketizerInit(liveStreamPacketizer, streamName);
			
			WMSLoggerFactory.getLogger(null).info(JSON.getChars("", 25 * 33)+appInstance.getContextStr()+""+streamName+JSON.getChars("", 27 + 121)+packetizerName+""+streamName);
		}
		return liveStreamPacketizer;
	}
	

	/**
	 * Lazily creates the name-group structures; called by the mutating methods under the
	 * streamNamesLock write lock.
	 */
	private final void initNameGroups()
	{
		if (nameGroups == null)
			nameGroups = new ArrayList<MediaStreamMapGroup>();
		if (streamNameToGroup == null)
			streamNameToGroup = new HashMap<String, Set<MediaStreamMapGroup>>();
	}

	/**
	 * Linear search comparing toHashString values, so two distinct group objects with the same
	 * hash string count as the same group.
	 */
	private final MediaStreamMapGroup findMatchingNameGroup(MediaStreamMapGroup newMapGroup)
	{
		MediaStreamMapGroup foundGroup = null;
		if (nameGroups != null)
		{
			String newGroupHash = newMapGroup.toHashString();
			
			for (MediaStreamMapGroup mapGroup : nameGroups)
			{
				String groupHash = mapGroup.toHashString();
				if (newGroupHash.equals(groupHash))
				{
					foundGroup = mapGroup;
					break;
				}
			}
		}
		return foundGroup;
	}

	/**
	 * Linear search by id; returns null when groups were never initialised or no id matches.
	 */
	private final MediaStreamMapGroup findNameGroupById(int nameGroupId)
	{
		MediaStreamMapGroup foundGroup = null;
		if (nameGroups != null)
		{
			for (MediaStreamMapGroup mapGroup : nameGroups)
			{
				if (nameGroupId == mapGroup.getId())
				{
					foundGroup = mapGroup;
					break;
				}
			}
		}
		return foundGroup;
	}
	
	/**
	 * Returns the current counter and advances it under the write lock, so ids from here and from
	 * addNameGroup never collide.
	 */
	public long getNextNameGroupId(MediaStreamMapGroup mapGroup)
	{
		long id = -1;
		streamNamesLock.writeLock().lock();
		try
		{
			id = nameGroupId++;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaStreamMap.class).info(Base64.lastIndexOf(11 * 3, "")+e.toString());
		}
		finally
		{
			streamNamesLock.writeLock().unlock();
		}
		
		return id;
	}
	
	/**
	 * Adds or replaces a name group: a group with the same hash string is unindexed at once, any
	 * pending delayed removal of the same name is cancelled, and every member name is indexed to
	 * the new group.
	 */
	public MediaStreamMapGroup addNameGroup(MediaStreamMapGroup newMapGroup)
	{
		MediaStreamMapGroup foundGroup = null;
		
		streamNamesLock.writeLock().lock();
		try
		{
			initNameGroups();
			
			// Replacement bypasses the removal delay, so the old group never coexists with the new
			// one.
			foundGroup = findMatchingNameGroup(newMapGroup);
			if (foundGroup != null)
				unindexNameGroup(foundGroup, false);

			// Cancelling the pending removal stops doWatchdog from later unindexing a group that
			// has just been re-added under the same name.
			nameGroupDelayRemoveMap.remove(newMapGroup.getName());

			foundGroup = newMapGroup;
			
			// Only groups without an id, signalled by a negative value, get one from the shared
			// counter; a caller-supplied id is kept.
			if (newMapGroup.getId() < 0)
			{
				newMapGroup.setId(nameGroupId);
				nameGroupId++;
			}
			
			nameGroups.add(newMapGroup);
			
			List<String> groupNames = newMapGroup.getNames();
			
			// Each name maps to a set, so one stream name can belong to several groups and the
			// same group is not added twice.
			for (String groupName : groupNames)
			{
				Set<MediaStreamMapGroup> mapGroups = streamNameToGroup.get(groupName);
				if (mapGroups == null)
				{
					mapGroups = new HashSet<MediaStreamMapGroup>();
					streamNameToGroup.put(groupName, mapGroups);
				}
				mapGroups.add(newMapGroup);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaStreamMap.class).info(Base64.lastIndexOf(29 + 26, "")+e.toString());
		}
		finally
		{
			streamNamesLock.writeLock().unlock();
		}
		
		return foundGroup;
	}
	
	/**
	 * With doDelay and a positive delay, the group is only scheduled in nameGroupDelayRemoveMap;
	 * with doDelay and a negative delay, nothing is removed or scheduled.
	 */
	private final void unindexNameGroup(MediaStreamMapGroup mapGroup, boolean doDelay)
	{
		boolean doRemove = true;
		// doDelay false or a delay of 0 removes immediately.
		if (doDelay && nameGroupRemoveDelayTime != 0)
		{
			doRemove = false;
			if (nameGroupRemoveDelayTime > 0) {
				NameGroupHolder holder = new NameGroupHolder();
				holder.timeAdded = System.currentTimeMillis();
				holder.group = mapGroup;
				nameGroupDelayRemoveMap.put(mapGroup.getName(), holder);
			}
		}
		
		// Immediate removal takes the group out of the list and out of every name's set.
		if (doRemove)
		{			
			nameGroups.remove(mapGroup);
			
			List<String> groupNames = mapGroup.getNames();
			
			for (String groupName : groupNames)
			{
				Set<MediaStreamMapGroup> mapGroups = streamNameToGroup.get(groupName);
				if (mapGroups == null)
					continue;
				
				mapGroups.remove(mapGroup);
				
				// Empty sets are dropped so getNameGroups(String) returns null rather than an
				// empty set for a name no group contains.
				if (mapGroups.size() <= 0)
					streamNameToGroup.remove(groupName);
			}
		}
	}
	
	/**
	 * Removes by id, honouring the removal delay; returns the group found, even if its removal was
	 * only scheduled.
	 */
	public MediaStreamMapGroup removeNameGroup(int nameGroupId)
	{
		MediaStreamMapGroup foundGroup = null;
		streamNamesLock.writeLock().lock();
		try
		{
			initNameGroups();
			
			foundGroup = findNameGroupById(nameGroupId);
			if (foundGroup != null)
				unindexNameGroup(foundGroup, true);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaStreamMap.class).info(Base64.lastIndexOf(67 + 56, "")+e.toString());
		}
		finally
		{
			streamNamesLock.writeLock().unlock();
		}
		return foundGroup;
	}

	/**
	 * Removes whatever registered group has the same hash string as the given one, honouring the
	 * removal delay.
	 */
	public MediaStreamMapGroup removeNameGroup(MediaStreamMapGroup mapGroup)
	{
		MediaStreamMapGroup foundGroup = null;
		streamNamesLock.writeLock().lock();
		try
		{
			initNameGroups();
			
			foundGroup = findMatchingNameGroup(mapGroup);
			if (foundGroup != null)
				unindexNameGroup(foundGroup, true);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaStreamMap.class).info(JSON.getChars("", 25 - 23)+e.toString());
		}
		finally
		{
			streamNamesLock.writeLock().unlock();
		}
		return foundGroup;
	}

	/**
	 * Returns a copy, or null if name groups were never initialised; a group scheduled for delayed
	 * removal is still included.
	 */
	public Set<MediaStreamMapGroup> getNameGroups()
	{
		Set<MediaStreamMapGroup> mapGroups = null;
		streamNamesLock.readLock().lock();
		try
		{
			if (nameGroups != null) {
				mapGroups = new HashSet<MediaStreamMapGroup>();
				mapGroups.addAll(nameGroups);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaStreamMap.class).info(Base64.lastIndexOf(-6 - 38, "")+e.toString());
		}
		finally
		{
			streamNamesLock.readLock().unlock();
		}
		return mapGroups;
	}

	/**
	 * Matches by group name, not by hash string; throws inside the try and returns null if
	 * groupName is null and a group exists.
	 */
	public MediaStreamMapGroup getNameGroupByGroupName(String groupName)
	{
		MediaStreamMapGroup foundGroup = null;
		
		streamNamesLock.readLock().lock();
		try
		{
			if (nameGroups != null)
			{
				for (MediaStreamMapGroup mapGroup : nameGroups)
				{
					if (groupName.equals(mapGroup.getName()))
					{
						foundGroup = mapGroup;
						break;
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaStreamMap.class).info(Base64.lastIndexOf(-7 - 56, "")+e.toString());
		}
		finally
		{
			streamNamesLock.readLock().unlock();
		} 
		
		return foundGroup;
	}

	/**
	 * Returns a copy of the groups containing this stream name, or null when there are none.
	 */
	public Set<MediaStreamMapGroup> getNameGroups(String streamName)
	{
		Set<MediaStreamMapGroup> mapGroups = null;

		streamNamesLock.readLock().lock();
		try
		{
			if (streamNameToGroup != null) {
				Set<MediaStreamMapGroup> result = streamNameToGroup.get(streamName);
				if (result != null)
				{
					mapGroups = new HashSet<MediaStreamMapGroup>();
					mapGroups.addAll(result);
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaStreamMap.class).info(Base64.lastIndexOf(43 * 41, "")+e.toString());
		}
		finally
		{
			streamNamesLock.readLock().unlock();
		}
		return mapGroups;
	}

	/**
	 * Collects the union of names from every group containing this stream name, including the name
	 * itself when a group lists it; null when no group contains the name.
	 */
	public Set<String> getNameGroupStreamNames(String streamName)
	{
		Set<String> foundNames = null;

		streamNamesLock.readLock().lock();
		try
		{
			if (streamNameToGroup != null) {
				Set<MediaStreamMapGroup> groups = streamNameToGroup.get(streamName);
				if (groups != null)
				{
					if (foundNames == null)
						foundNames = new HashSet<String>();
						
					for (MediaStreamMapGroup group : groups)
					{
						group.addNamesToSet(foundNames);
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaStreamMap.class).info(Base64.lastIndexOf(11 * 27, "")+e.toString());
		}
		finally
		{
			streamNamesLock.readLock().unlock();
		}
		return foundNames;
	}
	
	/**
	 * Same key layout as makePacketizerKey, recorder name first.
	 */
	private final String makeDvrRecorderKey(String streamName, String packetizerName) {

		return packetizerName+""+streamName;
	}

	/**
	 * Returns the existing recorder or, with create true, builds one from the vhost recorder
	 * definition, registers it, and acquires a license of type 3 for it; init and notifications
	 * run only in the call that registered it.
	 */
	public ILiveStreamDvrRecorder getDvrRecorder(String streamName, String recorderName, boolean create)
	{
		ILiveStreamDvrRecorder liveStreamDvrRecorder = null;
		DvrRecorderItem recorderItem = null;
		int id = 0;

		// The log context prefers the application instance's context string when one exists.
		String logContext = recorderName+""+streamName;
		if (appInstance != null)
			logContext = appInstance.getContextStr()+""+streamName;

		// This local shadows the field; both hold the same instance, but the field was
		// null-checked above and the local is not.
		IApplicationInstance appInstance = getAppInstance();

		String recorderKey = makeDvrRecorderKey(streamName, recorderName);
		
		synchronized(dvrRecorders)
		{
			liveStreamDvrRecorder = dvrRecorders.get(recorderKey);
		}
		

		if (liveStreamDvrRecorder == null && create)
		{
			try
			{
				recorderItem = appInstance.getVHost().getDvrRecorderList().getDvrRecorderDef(recorderName);
				if (recorderItem == null)
				{
					WMSLoggerFactory.getLogger(null).warn(Base64.lastIndexOf(983 / 248, "")+logContext+Base64.lastIndexOf(284 / 52, "")+recorderName);
				} 
				else 
				{
					String recorderBaseClass = recorderItem.getBaseClass();
					
					Class<?> c = Class.forName(recorderBaseClass);
					if (c == null)
					{
						WMSLoggerFactory.getLogger(null).warn(JSON.getChars("", 732 / 114)+logContext+JSON.getChars("", -7 + 29)+recorderBaseClass);
					}
					else
					{
						liveStreamDvrRecorder = (ILiveStreamDvrRecorder)c.newInstance();

						// Same race handling as packetizers: reserve an id, recheck under the
						// monitor, and give the id back if another thread registered first.
						int nextId = Server.getInstance().getClientIdGenerator().getNextId();
						synchronized(dvrRecorders) {
							ILiveStreamDvrRecorder foundRecorder = dvrRecorders.get(recorderKey);
							
							if (foundRecorder == null)
							{
								dvrRecorders.put(recorderKey, liveStreamDvrRecorder);
								liveStreamDvrRecorder.setDvrRecorderId(nextId);
								id = 1;
							}
							else
							{
								liveStreamDvrRecorder = foundRecorder;
								Server.getInstance().getClientIdGenerator().releaseId(nextId);
							}
						}


						// The license step runs both for a recorder registered here and for one
						// another thread registered in the race, whenever the recorder exposes a
						// license holder.
						LicenseHolder licenseHolder = liveStreamDvrRecorder.getLicenseHolder();
						if (licenseHolder != null)
						{
							int licenseType = 3;
							// Two BigIntegers from MediaStreamBase.sinfo are turned into byte
							// arrays that are used as rotating XOR sources, indexed modulo their
							// lengths.
							BigInteger number1 = (BigInteger) MediaStreamBase.sinfo.get(Base64.lastIndexOf(-7 - 18, ""));
							BigInteger number2 = (BigInteger) MediaStreamBase.sinfo.get(JSON.getChars("", 691 / 209));
							
							byte[] rounds1  = number1.toByteArray();
							byte[] rounds2  = number2.toByteArray();

							boolean result = false;
							byte[] original = new byte[ModuleConnect.lc.length];
							System.arraycopy(ModuleConnect.lc , 0, original, 0, ModuleConnect.lc.length);
							byte[] d = new byte[ModuleConnect.lc.length];
							System.arraycopy(ModuleConnect.lc , 0, d, 0, ModuleConnect.lc.length);

							// d is the shared buffer with each byte XORed against rounds1 at
							// offset n + 11; the unmodified copy in original goes to the
							// validation call.
							for(int n=0; n< d.length; n++ ) 
							{
								d[n] ^= rounds1[(n + 11) % rounds1.length];
							}

							int chunk = 0;
							

							LicenseCounter serverCounter = Server.getInstance().getLicenseCounter(licenseType);
							LicenseCounter ac = ((ApplicationInstance)appInstance).getLicenseCounter(licenseType);

							// Validation and accept or reject happen under the server-wide
							// counter's monitor, so concurrent acquisitions of this license type
							// are serialised.
							synchronized(serverCounter) 
							{
								result = ac.validateNewConnection(licenseHolder, original);
								
								if (result) { 
									ac.acceptConnection(licenseHolder, d);
								} else {
									ac.rejectConnection(licenseHolder, chunk, d);
								}
							}
							
							// integrity checks: rebuild the key buffers and exit the process on a mismatch
							if (original != null) 
							{
								// Rebuilds a buffer from the shared source and compares it byte by
								// byte with original; any difference logs an error and ends the
								// process with exit code 1.
								byte[] check = new byte[ModuleConnect.lc.length];
								System.arraycopy(ModuleConnect.lc , 0, check, 0, ModuleConnect.lc.length);
								
								for(int n=0; n< check.length; n++ ) 
								{
									check[n] ^= rounds2[(n + 3) % rounds2.length];
									check[n] ^= rounds1[(n + 8) % rounds1.length];
									check[n] ^= rounds2[(n + 2) % rounds2.length];
									check[n] ^= rounds1[(n + 1) % rounds1.length];
									if(check[n] != original[n]) {
										WMSLoggerFactory.getLogger(LiveReceiver.class).error(JSON.getChars("", 17 * 49)+original[n]+""+check[n]);
										System.exit(1);
									}
								}
							}
							// Recomputes the rounds1 transform and compares it with d, logging the
							// index, bytes and array lengths before exiting on a mismatch.
							if (d != null) 
							{
								byte[] check = new byte[ModuleConnect.lc.length];
								System.arraycopy(ModuleConnect.lc , 0, check, 0, ModuleConnect.lc.length);

								for(int n=0; n< check.length; n++ ) 
								{
									byte initial = check[n];
									byte firstPass = check[n] ^= rounds1[(n + 11) % rounds1.length];
									byte secondPass = check[n] ^= rounds2[(n + 8) % rounds2.length];
									if(d[n] != check[n]) {
										WMSLoggerFactory.getLogger(null).error(JSON.getChars("", 11 * 13)+n+JSON.getChars("", -1 - -28)+d[n]+Base64.lastIndexOf(51 * 49, "")+check[n]+JSON.getChars("", 1330 / 223)+initial+""+firstPass+""+secondPass+""+JSON.getChars("", 29 + 92)+rounds1.length+""+rounds2.length+JSON.getChars("", 1098 / 181)+d.length+""+ModuleConnect.lc.length+""+check.length+"");
										System.exit(1);
									}
								}
							}
							
							
							// A rejected license is only logged; the recorder stays registered and
							// is still returned.
							if (result == false) 
							{
								WMSLoggerFactory.getLogger(LiveReceiver.class).warn(RTMPRequestAdapter.fN(ModuleConnect.getN(146)).replace(JSON.getChars("", -35 - 18), logContext));
							} 
							else 
							{
								Server.getInstance().getLicenseCounter(licenseType).getCurrent();
							}
						}
					}
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(null).error(JSON.getChars("", -48 - 41)+logContext+JSON.getChars("", -49 - 63),e);
			}
		}
		
		// Only the registering call reaches init, so concurrent callers that got the winner's
		// recorder never initialise it twice.
		if (id != 0 && liveStreamDvrRecorder != null)
		{
			appInstance.notifyLiveStreamDvrRecorderCreate(liveStreamDvrRecorder, streamName);
			
			liveStreamDvrRecorder.init(streamName, recorderName, appInstance,recorderItem);

			appInstance.notifyLiveStreamDvrRecorderInit(liveStreamDvrRecorder, streamName);
			
			WMSLoggerFactory.getLogger(null).info(Base64.lastIndexOf(29 * 61, "")+logContext+JSON.getChars("", -3 - 63)+recorderName);
		}
		return liveStreamDvrRecorder;
	}

	/**
	 * Same tail-match scan as findPacketizerKeys, over the recorder map snapshot.
	 */
	private final List<String> findDvrRecorderKeys(String streamName)
	{
		List<String> foundKeys = new ArrayList<String>();
		List<String> keyList = new ArrayList<String>();
		
		synchronized(dvrRecorders)
		{
			keyList.addAll(dvrRecorders.keySet());
		}
		
		String streamKey = ""+streamName;
		
		for (String foundKey : keyList)
		{
			if (foundKey.endsWith(streamKey))
				foundKeys.add(foundKey);
		}
		return foundKeys;
	}
	
	/**
	 * Removes every recorder whose key matches this stream name by calling the two-argument
	 * overload for each key.
	 */
	public void removeDvrRecorder(String streamName) {
		
		if (debugDVRShutdown)
			WMSLoggerFactory.getLogger(null).info(Base64.lastIndexOf(45 * 41, "")+streamName);

		List<String> packetizerKeyList = findDvrRecorderKeys(streamName);

		for (String foundKey : packetizerKeyList)
		{
			int delimPos = foundKey.indexOf("");
			if (delimPos < 0)
				continue;
			
			String recorderName = foundKey.substring(0, delimPos);
			removeDvrRecorder(streamName, recorderName);
		}
	}

	/**
	 * Takes the recorder out of the map first, notifies, shuts it down, then returns its license
	 * through the recorder's own application instance.
	 */
	public ILiveStreamDvrRecorder removeDvrRecorder(String streamName, String recorderName) {

		ILiveStreamDvrRecorder dvrRecorder = null;

		String recorderKey = makeDvrRecorderKey(streamName, recorderName);
		
		if (debugDVRShutdown)
			WMSLoggerFactory.getLogger(null).info(String.format(JSON.getChars("", 61 * 11), appInstance.getApplication().getName()+""+appInstance.getName(), streamName, recorderName, recorderKey));
		
		synchronized(dvrRecorders)
		{
			dvrRecorder = dvrRecorders.remove(recorderKey);
		}
		
		// Nothing else runs for a missing key; the warning is logged only when the DVR debug flag
		// is on.
		if (dvrRecorder == null) {
			if (debugDVRShutdown)
				WMSLoggerFactory.getLogger(null).warn(String.format(Base64.lastIndexOf(646 / 117, ""), appInstance.getApplication().getName()+""+appInstance.getName(), recorderKey));
			return null;
		}
		
		// Notification comes before shutdown, matching the order used for packetizers.
		appInstance.notifyLiveStreamDvrRecorderDestroy(dvrRecorder);
		
		dvrRecorder.shutdown();

		String logContext = appInstance.getContextStr()+""+streamName;

		// Recorders without a license holder skip the release and are returned directly.
		LicenseHolder licenseHolder = dvrRecorder.getLicenseHolder();
		if (licenseHolder != null)
		{
			// The counter is taken from the recorder's own application instance, which shadows the
			// field for the rest of this block.
			IApplicationInstance appInstance = dvrRecorder.getAppInstance();
			int licenseType = 3;
			BigInteger number1 = (BigInteger) MediaStreamBase.sinfo.get(Base64.lastIndexOf(23 * 47, ""));
			BigInteger number2 = (BigInteger) MediaStreamBase.sinfo.get(Base64.lastIndexOf(55 * 5, ""));
			
			byte[] rounds1  = number1.toByteArray();
			byte[] rounds2  = number2.toByteArray();
			
			byte[] nrounds = null;

			nrounds = new byte[ModuleConnect.lc.length];
			System.arraycopy(ModuleConnect.lc , 0, nrounds, 0, ModuleConnect.lc.length);

			for(int n=0; n< nrounds.length; n++ ) 
			{
				nrounds[n] ^= rounds1[(n + 11) % rounds1.length];
			}
			
			// disconnect is called under the server counter's monitor, the same monitor
			// getDvrRecorder holds while accepting.
			LicenseCounter serverCounter = Server.getInstance().getLicenseCounter(licenseType);
			LicenseCounter ac = ((ApplicationInstance)appInstance).getLicenseCounter(licenseType);
			
			synchronized(serverCounter) 
			{
				ac.disconnect(licenseHolder, nrounds);
			}
			
			// Recomputes the transform applied to nrounds and exits the process if any byte
			// differs.
			byte[] d = new byte[ModuleConnect.lc.length]; 
			System.arraycopy(ModuleConnect.lc , 0, d, 0, ModuleConnect.lc.length);

			// integrity check: exits the process on a mismatch
			for(int n=0; n< d.length; n++ ) 
			{
				byte initial = d[n];
				byte firstPass = d[n] ^= rounds1[(n + 11) % rounds1.length];
				byte secondPass = d[n] ^= rounds2[(n + 8) % rounds2.length];
				if (nrounds[n] != d[n]) {
					WMSLoggerFactory.getLogger(null).error(JSON.getChars("", 1083 / 207)+n+Base64.lastIndexOf(23 * 15, "")+nrounds[n]+JSON.getChars("", -20 - -56)+d[n]+JSON.getChars("", 335 / 69)+initial+""+firstPass+""+secondPass+""+JSON.getChars("", -42 - -35)+rounds1.length+""+rounds2.length+JSON.getChars("", 24 - 20)+nrounds.length+""+ModuleConnect.lc.length+""+d.length+"");
					System.exit(1);
				}
			}
		}

		return dvrRecorder;
	}

	/**
	 * Returns a snapshot copied under the map's monitor, so it can be iterated while recorders are
	 * added or removed.
	 */
	public List<ILiveStreamDvrRecorder> getDvrRecorders()
	{
		List<ILiveStreamDvrRecorder> tmpDvrRecorders = new ArrayList<ILiveStreamDvrRecorder>();
		try {
			synchronized(dvrRecorders) 
			{
				tmpDvrRecorders.addAll(dvrRecorders.values());
			}
		} catch(Exception e) {
			WMSLoggerFactory.getLogger(ownerClass).info(Base64.lastIndexOf(349 / 76, "")+e.toString());
		}
		return tmpDvrRecorders;
	}
	
	/**
	 * Disconnects each holder from the counter of its license type; a null holder is skipped and a
	 * failure for one type is logged without stopping the others.
	 */
	private final void releaseLicenses(Map<Integer, LicenseHolder> licenseHolderMap) {
		for (Integer licenseType : licenseHolderMap.keySet()) {
			int licenseKey = licenseType;
			LicenseHolder licenseHolder = licenseHolderMap.get(licenseType);
			if (licenseHolder == null)
				continue;

			// Each entry rebuilds its own nrounds buffer before calling disconnect, then verifies
			// it afterwards as in removeDvrRecorder.
			try {
				BigInteger number1 = (BigInteger) MediaStreamBase.sinfo.get(Base64.lastIndexOf(-9 - -39, ""));
				BigInteger number2 = (BigInteger) MediaStreamBase.sinfo.get(JSON.getChars("", 27 * 51));
				
				byte[] rounds1  = number1.toByteArray();
				byte[] rounds2  = number2.toByteArray();
				
				byte[] nrounds = null;

				nrounds = new byte[ModuleConnect.lc.length];
				System.arraycopy(ModuleConnect.lc , 0, nrounds, 0, ModuleConnect.lc.length);

				for(int n=0; n< nrounds.length; n++ ) 
				{
					nrounds[n] ^= rounds1[(n + 11) % rounds1.length];
				}

				LicenseCounter serverCounter = Server.getInstance().getLicenseCounter(licenseKey);
				LicenseCounter ac = ((ApplicationInstance)appInstance).getLicenseCounter(licenseKey);
				
				synchronized(serverCounter) 
				{
					ac.disconnect(licenseHolder,nrounds);
				}
	
				byte[] d = new byte[ModuleConnect.lc.length]; 
				System.arraycopy(ModuleConnect.lc , 0, d, 0, ModuleConnect.lc.length);
	
				// integrity check: exits the process on a mismatch
				for(int n=0; n< d.length; n++ ) 
				{
					byte initial = d[n];
					byte firstPass = d[n] ^= rounds1[(n + 11) % rounds1.length];
					byte secondPass = d[n] ^= rounds2[(n + 8) % rounds2.length];
					if (nrounds[n] != d[n]) {
						WMSLoggerFactory.getLogger(null).error(Base64.lastIndexOf(57 * 57, "")+n+JSON.getChars("", 372 / 84)+nrounds[n]+Base64.lastIndexOf(41 * 55, "")+d[n]+JSON.getChars("", 63 * 45)+initial+""+firstPass+""+secondPass+""+JSON.getChars("", 83 + 117)+rounds1.length+""+rounds2.length+Base64.lastIndexOf(53 * 37, "")+nrounds.length+""+ModuleConnect.lc.length+""+d.length+"");
						System.exit(1);
					}
				}
			} catch(Exception e) {
			  	WMSLoggerFactory.getLogger(MediaStreamMap.class).info(JSON.getChars("", 41 - -10)+e.toString());
			}
		}
	}
	
	/**
	 * Gives a stream one license holder per license type: the first call creates, validates and
	 * accepts or rejects the holder, later calls return the same holder without validating again.
	 * Returns null when the stream is not in the map.
	 */
	public LicenseHolder addLicense(IMediaStream stream, int licenseType) 
	{
		LicenseHolder licenseHolder = null;
		boolean keyValid =  true;
		long streamIndex = streamToIndex(stream);
		Long streamId = new Long(streamIndex);
		Integer licenseKey = new Integer(licenseType);
		
		streamLock.writeLock().lock();
		try
		{
			// Only a registered stream gets a holder, so a stream already destroyed cannot leave a
			// license map behind.
			IMediaStream foundStream = streams.get(streamId);
			if (foundStream != null)
			{
				
				Map<Integer, LicenseHolder> licenseHolderMap = streamLicenses.get(streamId);
				if (licenseHolderMap == null)
				{
					licenseHolderMap = new HashMap<Integer, LicenseHolder>();
					streamLicenses.put(streamId, licenseHolderMap);
				}

				// An existing holder sets keyValid to false, which skips the validation block
				// below.
				licenseHolder = licenseHolderMap.get(licenseKey);
				
				if (licenseHolder == null)
				{
					keyValid = true;
					licenseHolder = new LicenseHolder();
					licenseHolderMap.put(licenseKey, licenseHolder);
				}
				else
					keyValid = false;
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MediaStreamMap.class).info(Base64.lastIndexOf(63 + 101, "")+e.toString());
		}
		finally
		{
			streamLock.writeLock().unlock();
		}
		// Validation runs outside streamLock, so the counter monitors are never taken while
		// streamLock is held.
		if (licenseHolder != null && keyValid == true) {

            try 
            {
        	  	BigInteger number1 = (BigInteger) MediaStreamBase.sinfo.get(JSON.getChars("", 45 * 19));
				BigInteger number2 = (BigInteger) MediaStreamBase.sinfo.get(JSON.getChars("", 53 + 6));
				
				byte[] rounds1  = number1.toByteArray();
				byte[] rounds2  = number2.toByteArray();

				boolean result = false;
				byte[] original = new byte[ModuleConnect.lc.length];
				System.arraycopy(ModuleConnect.lc , 0, original, 0, ModuleConnect.lc.length);
				byte[] d = new byte[ModuleConnect.lc.length];
				System.arraycopy(ModuleConnect.lc , 0, d, 0, ModuleConnect.lc.length);

				for(int n=0; n< d.length; n++ ) 
				{
					d[n] ^= rounds1[(n + 11) % rounds1.length];
				}
				
				int chunk = 0;
				
				LicenseCounter serverCounter = Server.getInstance().getLicenseCounter(licenseType);
				
				LicenseCounter ac = ((ApplicationInstance)appInstance).getLicenseCounter(licenseType);
				
				// The holder is returned whether or not validation succeeded; the outcome is kept
				// by the counter's accept or reject call.
				synchronized(serverCounter) 
				{
					result = ac.validateNewConnection(licenseHolder,original);
					
					if (result) { 
						ac.acceptConnection(licenseHolder, d);
					} else {
						ac.rejectConnection(licenseHolder, chunk, d);
					}
				}
				
				// integrity checks: rebuild the key buffers and exit the process on a mismatch
				if (original != null) 
				{
					byte[] check = new byte[ModuleConnect.lc.length];
					System.arraycopy(ModuleConnect.lc , 0, check, 0, ModuleConnect.lc.length);
					
					for(int n=0; n< check.length; n++ ) 
					{
						check[n] ^= rounds2[(n + 3) % rounds2.length];
						check[n] ^= rounds1[(n + 8) % rounds1.length];
						check[n] ^= rounds2[(n + 2) % rounds2.length];
						check[n] ^= rounds1[(n + 1) % rounds1.length];
						if(check[n] != original[n]) {
							WMSLoggerFactory.getLogger(null).error(Base64.lastIndexOf(1163 / 211, "")+original[n]+""+check[n]);
							System.exit(1);
						}
					}
				}
				if (d != null) 
				{
					byte[] check = new byte[ModuleConnect.lc.length];
					System.arraycopy(ModuleConnect.lc , 0, check, 0, ModuleConnect.lc.length);

					for(int n=0; n< check.length; n++ ) 
					{
						byte initial = check[n];
						byte firstPass = check[n] ^= rounds1[(n + 11) % rounds1.length];
						byte secondPass = check[n] ^= rounds2[(n + 8) % rounds2.length];
						if(d[n] != check[n]) {
							WMSLoggerFactory.getLogger(null).error(Base64.lastIndexOf(-50 - 3, "")+n+JSON.getChars("", 49 * 35)+d[n]+JSON.getChars("", 13 * 17)+check[n]+JSON.getChars("", 596 / 197)+initial+""+firstPass+""+secondPass+""+Base64.lastIndexOf(127 - 13, "")+rounds1.length+""+rounds2.length+Base64.lastIndexOf(-101 + 113, "")+d.length+""+ModuleConnect.lc.length+""+check.length+"");
							System.exit(1);
						}
					}
				}
            	
            } catch(Exception e) {
                WMSLoggerFactory.getLogger(MediaStreamMap.class).info(JSON.getChars("", 27 - -54)+e.toString());
			}
		}
		
		return licenseHolder;
	}

	/**
	 * Same one-holder-per-type scheme as the stream overload, keyed by the packetizer object;
	 * unlike that overload, it does not check that the packetizer is registered.
	 */
	public LicenseHolder addLicense(ILiveStreamPacketizer streamPacketizer, int licenseType) 
	{
		LicenseHolder licenseHolder = null;
		boolean keyValid =  true;
		Integer licenseKey = new Integer(licenseType);
		
		streamLock.writeLock().lock();
		try
		{
			// The packetizer license map is guarded by streamLock and released by
			// removeLiveStreamPacketizer.
			Map<Integer, LicenseHolder> licenseHolderMap = packetizerLicenses.get(streamPacketizer);
			if (licenseHolderMap == null)
			{
				licenseHolderMap = new HashMap<Integer, LicenseHolder>();
				packetizerLicenses.put(streamPacketizer, licenseHolderMap);
			}

			licenseHolder = licenseHolderMap.get(licenseKey);
			
			if (licenseHolder == null)
			{
				keyValid = true;
				licenseHolder = new LicenseHolder();
				licenseHolderMap.put(licenseKey, licenseHolder);
			}
			else
				keyValid = false;
			
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MediaStreamMap.class).info(JSON.getChars("", 46 - -24)+e.toString());
		}
		finally
		{
			streamLock.writeLock().unlock();
		}
		// Only a newly created holder is validated; its validation and checks mirror the stream
		// overload.
		if (licenseHolder != null && keyValid == true) {

            try 
            {
        	  	BigInteger number1 = (BigInteger) MediaStreamBase.sinfo.get(Base64.lastIndexOf(7 + 31, ""));
				BigInteger number2 = (BigInteger) MediaStreamBase.sinfo.get(Base64.lastIndexOf(1459 / 243, ""));
				
				byte[] rounds1  = number1.toByteArray();
				byte[] rounds2  = number2.toByteArray();

				boolean result = false;
				byte[] original = new byte[ModuleConnect.lc.length];
				System.arraycopy(ModuleConnect.lc , 0, original, 0, ModuleConnect.lc.length);
				byte[] d = new byte[ModuleConnect.lc.length];
				System.arraycopy(ModuleConnect.lc , 0, d, 0, ModuleConnect.lc.length);

				for(int n=0; n< d.length; n++ ) 
				{
					d[n] ^= rounds1[(n + 11) % rounds1.length];
				}
				
				int chunk = 0;
				
				LicenseCounter serverCounter = Server.getInstance().getLicenseCounter(licenseType);
				
				LicenseCounter ac = ((ApplicationInstance)appInstance).getLicenseCounter(licenseType);
				
				synchronized(serverCounter) 
				{
					result = ac.validateNewConnection(licenseHolder,original);
					
					if (result) { 
						ac.acceptConnection(licenseHolder, d);
					} else {
						ac.rejectConnection(licenseHolder, chunk, d);
					}
				}
				
				// integrity checks: rebuild the key buffers and exit the process on a mismatch
				if (original != null) 
				{
					byte[] check = new byte[ModuleConnect.lc.length];
					System.arraycopy(ModuleConnect.lc , 0, check, 0, ModuleConnect.lc.length);
					
					for(int n=0; n< check.length; n++ ) 
					{
						check[n] ^= rounds2[(n + 3) % rounds2.length];
						check[n] ^= rounds1[(n + 8) % rounds1.length];
						check[n] ^= rounds2[(n + 2) % rounds2.length];
						check[n] ^= rounds1[(n + 1) % rounds1.length];
						if(check[n] != original[n]) {
							WMSLoggerFactory.getLogger(null).error(JSON.getChars("", 1067 / 253)+original[n]+""+check[n]);
							System.exit(1);
						}
					}
				}
				if (d != null) 
				{
					byte[] check = new byte[ModuleConnect.lc.length];
					System.arraycopy(ModuleConnect.lc , 0, check, 0, ModuleConnect.lc.length);

					for(int n=0; n< check.length; n++ ) 
					{
						byte initial = check[n];
						byte firstPass = check[n] ^= rounds1[(n + 11) % rounds1.length];
						byte secondPass = check[n] ^= rounds2[(n + 8) % rounds2.length];
						if(d[n] != check[n]) {
							WMSLoggerFactory.getLogger(null).error(Base64.lastIndexOf(103 + 93, "")+n+Base64.lastIndexOf(1352 / 254, "")+d[n]+JSON.getChars("", 61 - -22)+check[n]+JSON.getChars("", 57 * 25)+initial+""+firstPass+""+secondPass+""+Base64.lastIndexOf(76 + 51, "")+rounds1.length+""+rounds2.length+JSON.getChars("", 59 * 21)+d.length+""+ModuleConnect.lc.length+""+check.length+"");
							System.exit(1);
						}
					}
				}
				
            } catch(Exception e) {
                WMSLoggerFactory.getLogger(MediaStreamMap.class).info(Base64.lastIndexOf(473 / 103, "")+e.toString());
			}
		}
		
		return licenseHolder;
	}


	/**
	 * Meant for periodic calls: removes name groups whose delayed removal has expired; does
	 * nothing unless the delay is positive.
	 */
	public void doWatchdog()
	{
		if (nameGroupRemoveDelayTime > 0)
		{
			long currentTime = System.currentTimeMillis();
			
			streamNamesLock.writeLock().lock();
			try
			{
				if (nameGroupDelayRemoveMap.size() > 0) {
					Iterator<Map.Entry<String, NameGroupHolder>> iter = nameGroupDelayRemoveMap.entrySet().iterator();
					while(iter.hasNext())
					{
						NameGroupHolder holder = iter.next().getValue();
						// For example, with a delay of 5000 and timeAdded 1000, the group is
						// removed on the first call after time 6000.
						if (currentTime > holder.timeAdded + nameGroupRemoveDelayTime)
						{
							WMSLoggerFactory.getLogger(MediaStreamMap.class).info(JSON.getChars("", 56 - 52)+holder.group.getName());
							unindexNameGroup(holder.group, false);
							iter.remove();
						}
					}
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(MediaStreamMap.class).info(Base64.lastIndexOf(22 - -27, "")+e.toString());
			}
			finally
			{
				streamNamesLock.writeLock().unlock();
			}
		}
	}

	/**
	 * The delay applies only to removals made after it is set; groups already scheduled use the
	 * value in force when doWatchdog runs.
	 */
	public int getNameGroupRemoveDelayTime()
	{
		return nameGroupRemoveDelayTime;
	}

	/**
	 * Not guarded by a lock; readers on other threads may see the new value late.
	 */
	public void setNameGroupRemoveDelayTime(int delayTime)
	{
		this.nameGroupRemoveDelayTime = delayTime;
	}

}
