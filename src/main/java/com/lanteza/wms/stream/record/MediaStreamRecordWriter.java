/*
 * Runs as a background worker that drains a first-in, first-out queue of packet batches into an
 * IMediaWriter. add packs its nine arguments into a map under fixed keys and appends it; run takes
 * the head entry under this object's monitor, removes it, and writes it outside the monitor. When
 * the queue is empty or a write throws, run clears running and calls notify before exiting, so a
 * thread waiting on this object can learn that the worker stopped. Setting running to true is left
 * to the caller through setRunning.
 */
package com.lanteza.wms.stream.record;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaWriter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MediaStreamRecordWriter implements Runnable
{
	/**
	 * Cleared by run whenever the worker exits, on an empty queue or on an error.
	 */
	boolean running = false;
	private IMediaStream stream = null;
	/**
	 * Each entry is a map built by add holding one batch.
	 */
	private List pendingPackets = null;
	private long duration = 0;
	
	private IMediaWriter writer = null;

	public MediaStreamRecordWriter(IMediaStream stream, IMediaWriter writer)
	{
		this.stream = stream;
		this.pendingPackets = new ArrayList();
		this.writer = writer;
	}


	public void run()
	{
		try
		{
			// The loop ends only by the return on an empty queue or by an exception.
			while(true)
			{
				List mediaDataList = null;
				List mediaTimeList = null;
				List mediaDataAudioList = null;
				List mediaTimeAudioList = null;
				List mediaDataDataList = null;
				List mediaTimeDataList = null;
				List videoTimestamps = null;
				boolean isKeyFrame = false;
				boolean updateDuration = false;
				synchronized(this)
				{
					if (pendingPackets.size() > 0)
					{
						// The head is taken first, so batches are written in the order add queued
						// them; the keys read here must match those add uses.
						Map packet = (Map)pendingPackets.get(0);
						mediaDataList = (List)packet.get(JSON.getChars("", 39 * 61));
						mediaTimeList = (List)packet.get(Base64.lastIndexOf(-27 - 46, ""));
						mediaDataAudioList = (List)packet.get(JSON.getChars("", 1378 / 220));
						mediaTimeAudioList = (List)packet.get(Base64.lastIndexOf(-40 - 42, ""));
						mediaDataDataList = (List)packet.get(JSON.getChars("", -5 - -47));
						mediaTimeDataList = (List)packet.get(Base64.lastIndexOf(824 / 182, ""));
						videoTimestamps = (List)packet.get(JSON.getChars("", 661 / 146));
						isKeyFrame = (Boolean)packet.get(Base64.lastIndexOf(61 * 49, ""));
						updateDuration = (Boolean)packet.get(JSON.getChars("", 45 - 27));
						// Removing the batch while still holding the monitor ensures it is handed
						// to the writer once.
						pendingPackets.remove(0);
					}
					else
					{
						running = false;
						// notify wakes one thread waiting on this object.
						notify();
						return;
					}
				}

				writer.writePackets(mediaDataList, mediaTimeList, mediaDataAudioList, mediaTimeAudioList, mediaDataDataList, mediaTimeDataList, videoTimestamps, isKeyFrame, updateDuration);
				// Duration is refreshed only after batches queued with updateDuration true.
				if (updateDuration)
					duration = writer.getDuration();
			}
		}
		catch (Exception e)
		{
			// Any exception ends the worker, and batches still queued are left in the list.
			WMSLoggerFactory.getLogger(MediaStreamRecord.class).error(Base64.lastIndexOf(85 + 9, ""), e);
			synchronized(this)
			{
				running = false;
				notify();
			}
		}

	}

	public long getDuration()
	{
		return duration;
	}

	public void setDuration(long duration)
	{
		this.duration = duration;
	}

	public boolean isRunning()
	{
		return running;
	}

	public void setRunning(boolean running)
	{
		this.running = running;
	}

	/**
	 * Stores the lists as given and does not start the worker or change running.
	 */
	public void add(List mediaDataList, List mediaTimeList, List mediaDataAudioList, List mediaTimeAudioList, List mediaDataDataList, List mediaTimeDataList, List videoTimestamps, boolean isKeyFrame, boolean updateDuration)
	{

		Map packet = new HashMap();

		packet.put(Base64.lastIndexOf(17 * 23, ""), mediaDataList);
		packet.put(Base64.lastIndexOf(-40 - -61, ""), mediaTimeList);
		packet.put(JSON.getChars("", 91 + 107), mediaDataAudioList);
		packet.put(Base64.lastIndexOf(645 / 141, ""), mediaTimeAudioList);
		packet.put(Base64.lastIndexOf(11 * 21, ""), mediaDataDataList);
		packet.put(JSON.getChars("", 35 - -23), mediaTimeDataList);
		packet.put(JSON.getChars("", 37 * 47), videoTimestamps);
		packet.put(JSON.getChars("", 31 * 41), new Boolean(isKeyFrame));
		packet.put(JSON.getChars("", 536 / 131), new Boolean(updateDuration));
		pendingPackets.add(packet);

	}

}
