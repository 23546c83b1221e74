/*
 * Each queued event is passed to processEvent with its type, packet, timecode and flag, and the
 * subclass decides what it means for its targets. Callers on any thread add events through
 * handlePacket, resetTimecodes or a subclass's own queueing method. runnerLock guards both the
 * queue and the running flag, so only the call that finds the runner idle submits it to the pool.
 */
package com.lanteza.wms.stream.live;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.vhost.ThreadPool;

import java.util.ArrayList;
import java.util.List;

/**
 * Hands a live stream's packets and stream events on to the stream's packetizers, DVR recorders or
 * transcoders, off the receiving thread: events queue up in the order they came and one task at a
 * time on the handler thread pool works them off.
 */
public abstract class LiveStreamRunnerBase implements Runnable
{
	/**
	 * Event types carried in RunnerEvent.type; the packetizer and DVR runners act only on
	 * EVENT_PACKET and EVENT_RESETTIMECODES.
	 */
	public static final int EVENT_PACKET = 0;
	public static final int EVENT_RESETTIMECODES = 1;
	public static final int EVENT_ONMETADATA = 2;
	public static final int EVENT_CLOSE = 3;
	public static final int EVENT_SHUTDOWN = 4;

	class RunnerEvent
	{
		int type = EVENT_PACKET;
		AMFPacket packet = null;
		long timecode = -1;
		boolean flag = false;

		RunnerEvent(int type, AMFPacket packet, long timecode, boolean flag)
		{
			this.type = type;
			this.packet = packet;
			this.timecode = timecode;
			this.flag = flag;
		}
	}

	protected IMediaStream stream = null;
	protected ThreadPool threadPool = null;

	private List<RunnerEvent> events = new ArrayList<RunnerEvent>();
	/**
	 * True from the moment a task is submitted until run finds the queue empty, so events added
	 * meanwhile only join the queue.
	 */
	private boolean isRunning = false;
	private Object runnerLock = new Object();

	public LiveStreamRunnerBase(IMediaStream stream, ThreadPool threadPool)
	{
		this.stream = stream;
		this.threadPool = threadPool;
	}

	protected abstract void processEvent(int type, AMFPacket packet, long timecode, boolean flag);

	public void handlePacket(AMFPacket packet)
	{
		addEvent(new RunnerEvent(EVENT_PACKET, packet, -1, false));
	}

	public void resetTimecodes()
	{
		addEvent(new RunnerEvent(EVENT_RESETTIMECODES, null, -1, false));
	}

	protected void addEvent(RunnerEvent event)
	{
		boolean doStart = false;
		synchronized(runnerLock)
		{
			events.add(event);
			if (!isRunning)
			{
				isRunning = true;
				doStart = true;
			}
		}

		// The pool is called outside the lock, so the lock is never held while a task is
		// submitted.
		if (doStart)
			threadPool.execute(this);
	}

	public void run()
	{
		while(true)
		{
			RunnerEvent event = null;
			synchronized(runnerLock)
			{
				if (events.size() == 0)
				{
					// The flag is cleared under the same lock as the empty check, so an event
					// added right after this starts a new task instead of waiting in the queue.
					isRunning = false;
					break;
				}
				event = events.remove(0);
			}

			// An exception from one event is logged with its type, and the loop goes on with the
			// next event.
			try
			{
				processEvent(event.type, event.packet, event.timecode, event.flag);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(LiveStreamRunnerBase.class).error("LiveStreamRunnerBase.run[" + stream.getContextStr() + "]: event " + event.type, e);
			}
		}
	}
}
