/*
 * Runs as a background thread that buffers audio, video and data packets per named stream and
 * releases them in timecode order once they have waited long enough. Producers record submit
 * timecodes with wall-clock times in three capped maps, then add packets. Each added packet gets a
 * submit time looked up from those maps and is appended to its stream's list under the shared
 * lock. Every flush interval, run calls flush, which takes the list heads with the smallest packet
 * timecode while any head is older than the buffer window, sends them, and then lets the session's
 * sort-adder workers run.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

public class TranscoderPacketSorterSession extends Thread
{
	class SorterItemHolder
	{
		SorterListHolder listHolder = null;
		TranscoderPacketSorterHolder packet = null;

		public SorterItemHolder(SorterListHolder listHolder, TranscoderPacketSorterHolder packet)
		{
			this.listHolder = listHolder;
			this.packet = packet;
		}
	}

	/**
	 * Wraps one of a stream's packet lists for flush. items is the stream's own list, not a copy,
	 * so removals made through it change the stream.
	 */
	class SorterListHolder
	{
		LinkedList<TranscoderPacketSorterHolder> items = null;
		SorterStream stream = null;
		int kind = 0;

		public SorterListHolder(SorterStream stream, int kind, LinkedList<TranscoderPacketSorterHolder> items)
		{
			this.stream = stream;
			this.kind = kind;
			this.items = items;
		}
	}

	class SorterStream
	{
		LinkedList<TranscoderPacketSorterHolder> audioPackets = null;
		LinkedList<TranscoderPacketSorterHolder> videoPackets = null;
		LinkedList<TranscoderPacketSorterHolder> dataPackets = null;
		String name = null;

		SorterStream(String name)
		{
			this.name = name;
		}

		/**
		 * Gives each non-null list a new LinkedList holding the same packet objects; lists that
		 * are null stay null.
		 */
		@Override
		public SorterStream clone()
		{
			SorterStream newObj = new SorterStream(name);
			if (audioPackets!=null)
			{
    			newObj.audioPackets = new LinkedList<TranscoderPacketSorterHolder>();
    			newObj.audioPackets.addAll(audioPackets);
			}
			if (videoPackets!=null)
			{
    			newObj.videoPackets = new LinkedList<TranscoderPacketSorterHolder>();
    			newObj.videoPackets.addAll(videoPackets);
			}
			if (dataPackets!=null)
			{
    			newObj.dataPackets = new LinkedList<TranscoderPacketSorterHolder>();
    			newObj.dataPackets.addAll(dataPackets);
			}
			return newObj;
		}
	}

	/**
	 * Maps submit timecodes to the wall-clock time at which they were added.
	 */
	class SorterTimecodeMap
	{
		/**
		 * timecodes keeps insertion order for eviction, while timecodeMap gives sorted lookup;
		 * both are guarded by this map's own lock, which is separate from the session lock.
		 */
		List<Long> timecodes = new ArrayList<Long>();
		SortedMap<Long, Long> timecodeMap = new TreeMap<Long, Long>();
		Object lock = new Object();
		boolean debugEnabled = false;

		final void addTimecode(long timecode)
		{
			long ts = 0L;
			ts = System.currentTimeMillis();
			Long tsL = new Long(ts);
			Long timecodeL = new Long(timecode);
			if (debugEnabled)
			{
				System.out.println(Base64.lastIndexOf(55 * 51, "") + timecodeL.longValue() + JSON.getChars("", 21 * 55) + tsL.longValue());
			}
			synchronized (lock)
			{
				timecodes.add(timecodeL);
				timecodeMap.put(timecodeL, tsL);
				// Evicts entries in insertion order until at most timcodeMapCount remain; a
				// repeated timecode overwrites its time in the map but appears twice in the
				// insertion list.
				while (timecodeMap.size() > timcodeMapCount)
				{
					Long t = timecodes.remove(0);
					timecodeMap.remove(t);
				}
			}
		}

		/**
		 * Returns the value stored for an exact match, otherwise the closest stored timecode, or
		 * -1 when the map is empty. For example, with 100 and 140 stored, 130 gives 140, while 120
		 * is equally close to both, and the strict comparison then picks 100.
		 */
		final long findNearestTimecode(long timecode)
		{
			long ret = -1L;
			Long t = null;
			Long timecodeL = new Long(timecode);
			synchronized (lock)
			{
				// get the timecode
				t = (Long) timecodeMap.get(timecodeL);
				if (t == null && timecodeMap.size() > 0)
				{
					// find closest timecode
					SortedMap<Long, Long> ts0 = timecodeMap.tailMap(timecodeL);
					SortedMap<Long, Long> ts1 = timecodeMap.headMap(timecodeL);

					// An empty head map means every stored key is above the query; an empty tail
					// map means every key is below it.
					if (ts1.size() <= 0)
						t = (Long) ts0.firstKey();
					else if (ts0.size() <= 0)
						t = (Long) ts1.lastKey();
					else
					{
						Long b0 = (Long) ts0.firstKey();
						Long b1 = (Long) ts1.lastKey();
						if (Math.abs(timecode - b0.longValue()) < Math.abs(timecode - b1.longValue()))
							t = b0;
						else
							t = b1;
					}
				}
			}
			if (t != null)
				ret = t.longValue();
			return ret;
		}
	}

	/**
	 * Defaults for the entries kept per timecode map, the milliseconds a packet must wait before
	 * flush may send it, and the milliseconds slept between flushes.
	 */
	public static final int TIMECODEMAPCOUNT = 500;
	public static final int DEFAULTBUFFERSIZE = 750;
	public static final int DEFAULTFLUSHINTERVAL = 75;

	protected Map<String, SorterStream> sorterStreams = new HashMap<String, SorterStream>();
	protected SorterTimecodeMap videoTimecodeMap = new SorterTimecodeMap();
	protected SorterTimecodeMap audioTimecodeMap = new SorterTimecodeMap();
	protected SorterTimecodeMap dataTimecodeMap = new SorterTimecodeMap();

	protected Object lock = new Object();
	protected int timcodeMapCount = TIMECODEMAPCOUNT;
	protected int bufferSize = DEFAULTBUFFERSIZE;
	protected int flushInterval = DEFAULTFLUSHINTERVAL;
	protected boolean running = true;
	protected String sorterName = null;

	/**
	 * Stamped onto every added packet and advanced by one on each flush, so packets added between
	 * two flushes share the same value.
	 */
	protected long addIndex = 0;

	protected TranscoderSession transcoderSession = null;

	public TranscoderPacketSorterSession(TranscoderSession transcoderSession)
	{
		this.transcoderSession = transcoderSession;
		videoTimecodeMap.debugEnabled = false;
	}

	public void shutdown()
	{
		synchronized (lock)
		{
			running = false;
		}
	}

	public void addVideoSubmitTimecode(long timecode)
	{
		videoTimecodeMap.addTimecode(timecode);
	}

	public void addAudioSubmitTimecode(long timecode)
	{
		audioTimecodeMap.addTimecode(timecode);
	}

	public void addDataSubmitTimecode(long timecode)
	{
		dataTimecodeMap.addTimecode(timecode);
	}

	public void addVideoPacket(String streamName, TranscoderPacketSorterHolder packet)
	{
		// With an empty map st is -1, and the packet keeps the submitTimecode it arrived with.
		long st = videoTimecodeMap.findNearestTimecode(packet.packetTimecode);
		if (st >= 0)
			packet.submitTimecode = st;
		synchronized (lock)
		{
			SorterStream s = sorterStreams.get(streamName);
			if (s == null)
			{
				s = new SorterStream(streamName);
				sorterStreams.put(streamName, s);
			}
			if (s.videoPackets == null)
				s.videoPackets = new LinkedList<TranscoderPacketSorterHolder>();
			if (s.videoPackets.size() > 0)
			{
				// check for packets coming in out of order time wise
				// if so then move them to the same ts as the most recent
				TranscoderPacketSorterHolder p = s.videoPackets.get(s.videoPackets.size() - 1);
				// Keeping each list non-decreasing in submit time lets flush judge a whole list by
				// its head alone.
				if (packet.submitTimecode < p.submitTimecode)
					packet.submitTimecode = p.submitTimecode;
			}
			packet.addIndex = addIndex;
			s.videoPackets.add(packet);
		}
	}

	/**
	 * Same steps as addVideoPacket, using the audio map and the audio list.
	 */
	public void addAudioPacket(String streamName, TranscoderPacketSorterHolder packet)
	{
		long st = audioTimecodeMap.findNearestTimecode(packet.packetTimecode);
		if (st >= 0)
			packet.submitTimecode = st;
		synchronized (lock)
		{
			SorterStream s = sorterStreams.get(streamName);
			if (s == null)
			{
				s = new SorterStream(streamName);
				sorterStreams.put(streamName, s);
			}
			if (s.audioPackets == null)
				s.audioPackets = new LinkedList<TranscoderPacketSorterHolder>();
			if (s.audioPackets.size() > 0)
			{
				// check for packets coming in out of order time wise
				// if so then move them to the same ts as the most recent
				TranscoderPacketSorterHolder p = s.audioPackets.get(s.audioPackets.size() - 1);
				if (packet.submitTimecode < p.submitTimecode)
					packet.submitTimecode = p.submitTimecode;
			}
			packet.addIndex = addIndex;
			s.audioPackets.add(packet);
		}
	}

	/**
	 * Same steps as addVideoPacket, using the data map and the data list.
	 */
	public void addDataPacket(String streamName, TranscoderPacketSorterHolder packet)
	{
		long st = dataTimecodeMap.findNearestTimecode(packet.packetTimecode);
		if (st >= 0)
			packet.submitTimecode = st;
		synchronized (lock)
		{
			SorterStream s = sorterStreams.get(streamName);
			if (s == null)
			{
				s = new SorterStream(streamName);
				sorterStreams.put(streamName, s);
			}
			if (s.dataPackets == null)
				s.dataPackets = new LinkedList<TranscoderPacketSorterHolder>();
			if (s.dataPackets.size() > 0)
			{
				// check for packets coming in out of order time wise
				// if so then move them to the same ts as the most recent
				TranscoderPacketSorterHolder p = s.dataPackets.get(s.dataPackets.size() - 1);
				if (packet.submitTimecode < p.submitTimecode)
					packet.submitTimecode = p.submitTimecode;
			}
			packet.addIndex = addIndex;
			s.dataPackets.add(packet);
		}
	}

	public int getTimcodeMapCount()
	{
		return timcodeMapCount;
	}

	public void setTimcodeMapCount(int timcodeMapCount)
	{
		this.timcodeMapCount = timcodeMapCount;
	}

	public int getBufferSize()
	{
		return bufferSize;
	}

	public void setBufferSize(int bufferSize)
	{
		this.bufferSize = bufferSize;
	}

	public int getFlushInterval()
	{
		return flushInterval;
	}

	public void setFlushInterval(int flushInterval)
	{
		this.flushInterval = flushInterval;
	}

	public String getSorterName()
	{
		return sorterName;
	}

	public void setSorterName(String sorterName)
	{
		this.sorterName = sorterName;
	}

	public void flush()
	{
		long minTimecode = -1;
		// A packet submitted before this cutoff has waited more than bufferSize milliseconds; for
		// example, at a current time of 10000 with the default 750, heads submitted before 9250
		// are due.
		long minSubmitTimecode = System.currentTimeMillis() - bufferSize;
		LinkedList<SorterListHolder> minList = null;
		LinkedList<SorterItemHolder> itemList = new LinkedList<SorterItemHolder>();
		long addIndexValue = -1;

		LinkedList<SorterListHolder> allLists = new LinkedList<SorterListHolder>();
		synchronized (lock)
		{
			Collection<SorterStream> ss = sorterStreams.values();
			Iterator<SorterStream> si = ss.iterator();
			while (si.hasNext())
			{
				SorterStream s = si.next();
				if (s.dataPackets != null)
				{
					// Lists are gathered in the order data, audio, video for each stream, so
					// packets with equal timecodes in one stream are sent in that order.
					SorterListHolder l = new SorterListHolder(s, 18, (LinkedList<TranscoderPacketSorterHolder>) s.dataPackets);
					allLists.add(l);
				}

				if (s.audioPackets != null)
				{
					SorterListHolder l = new SorterListHolder(s, 8, (LinkedList<TranscoderPacketSorterHolder>) s.audioPackets);
					allLists.add(l);
				}

				if (s.videoPackets != null)
				{
					SorterListHolder l = new SorterListHolder(s, 9, (LinkedList<TranscoderPacketSorterHolder>) s.videoPackets);
					allLists.add(l);
				}
			}
			addIndexValue = addIndex;
			// The index is advanced under the lock, so packets added from here on carry the next
			// value.
			addIndex++;
		}

		if (allLists.size() <= 0)
			return;

		// Each pass moves the packets that share one timecode; the loop ends once no list head is
		// past the cutoff.
		while (true)
		{

			// check for any items that are older then submitTimecode.
			// if none are older then break, otherwise send
			boolean haveFrame = false;
			synchronized (lock)
			{
				Iterator<SorterListHolder> li = allLists.iterator();
				while (li.hasNext())
				{
					SorterListHolder l = li.next();
					if (l.items.size() > 0)
					{
						TranscoderPacketSorterHolder p = l.items.peek();
						if (p.submitTimecode < minSubmitTimecode)
						{
							haveFrame = true;
							break;
						}
					}
				}
			}
			if (!haveFrame)
				break;

			// search for any packets that have the same timecode
			minTimecode = -1;
			minList = new LinkedList<SorterListHolder>();
			synchronized (lock)
			{
				Iterator<SorterListHolder> li = allLists.iterator();
				while (li.hasNext())
				{
					SorterListHolder l = li.next();
					if (l.items.size() <= 0)
						continue;
					TranscoderPacketSorterHolder p = l.items.peek();
					// The smallest timecode is taken over every non-empty head, not only the
					// overdue ones. For example, with heads 200 (overdue) and 180 (not yet due),
					// this pass sends 180.
					if (minTimecode < 0 || p.packetTimecode < minTimecode)
					{
						minTimecode = p.packetTimecode;
						minList.clear();
					}
					if (p.packetTimecode == minTimecode)
						minList.add(l);
				}
			}
			if (minList.size() <= 0)
				break;
			// using minList move packets to itemList
			synchronized (lock)
			{
				Iterator<SorterListHolder> li = minList.iterator();
				while (li.hasNext())
				{
					SorterListHolder l = li.next();
					TranscoderPacketSorterHolder p = l.items.remove();
					itemList.add(new SorterItemHolder(l, p));
				}
				minList.clear();
			}
		}

		// Sending happens after the lock is released, so producers can keep adding packets
		// meanwhile; the sort-adder workers are run only when at least one packet was sent.
		if (itemList.size() > 0)
		{
			Iterator<SorterItemHolder> ii = itemList.iterator();
			while (ii.hasNext())
			{
				SorterItemHolder i = (SorterItemHolder) ii.next();
				i.packet.send();
			}
			List<TranscoderWorkerSortAdder> sa = transcoderSession.getSortAdderWorkers();
			Iterator<TranscoderWorkerSortAdder> sai = sa.iterator();
			while (sai.hasNext())
			{
				TranscoderWorkerSortAdder worker = sai.next();
				worker.runIfNeeded();
			}
		}

	}

	@Override
	public void run()
	{
		while (true)
		{
			try
			{
				flush();
			}
			catch (Exception e)
			{
				// An exception from flush is logged at info level and the loop carries on.
				WMSLoggerFactory.getLogger(TranscoderPacketSorterSession.class).info(JSON.getChars("", 53 * 61) + sorterName + Base64.lastIndexOf(500 / 126, "") + e.toString());
			}

			// running is checked both before and after the sleep, so a shutdown during either a
			// flush or a sleep ends the thread without another flush; an interrupted sleep is
			// ignored.
			synchronized (lock)
			{
				if (!running)
					break;
			}

			try
			{
				Thread.sleep(flushInterval);
			}
			catch (Exception e)
			{
			}
			
			synchronized (lock)
			{
				if (!running)
					break;
			}
		}
	}
}
