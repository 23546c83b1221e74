/*
 * Keeps the started events in a copy-on-write list and runs a CrontabRunnable over them from one
 * daemon Timer. The first addEvent while stopped queues a run at the next whole minute. reschedule
 * queues a run after the given offset, or clears running when no event is left, so a later
 * addEvent starts the timer again.
 */
package com.lanteza.wms.util.crontab;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArrayList;

import org.joda.time.MutableDateTime;

// The one timer of all started crontab events: runs CrontabRunnable at the start of each minute
// while any event is started.
public class CrontabTimer
{
	private static final List<CrontabEvent> events = new CopyOnWriteArrayList<CrontabEvent>();
	private static Timer timer = null;
	private static boolean running = false;

	public static synchronized void addEvent(CrontabEvent event)
	{
		if (!events.contains(event))
			events.add(event);
		if (!running)
		{
			running = true;
			MutableDateTime next = MutableDateTime.now();
			long currTime = next.getMillis();
			next.minuteOfDay().roundFloor();
			next.addMinutes(1);
			// At 12:00:42.300 the floor is 12:00, plus one minute gives 12:01:00.000, an offset of
			// 17700 ms; Math.max keeps it at least 1 ms.
			schedule(Math.max(1, next.getMillis() - currTime));
		}
	}

	public static synchronized void removeEvent(CrontabEvent event)
	{
		events.remove(event);
	}

	public static synchronized void reschedule(long offset)
	{
		if (events.isEmpty())
		{
			running = false;
			return;
		}
		schedule(offset);
	}

	private static void schedule(long offset)
	{
		if (timer == null)
			timer = new Timer("CrontabTimer", true);
		// Each run gets a new runnable over the same live list, so events added or removed since
		// are seen.
		final CrontabRunnable runnable = new CrontabRunnable(events);
		timer.schedule(new TimerTask()
		{
			public void run()
			{
				runnable.run();
			}
		}, offset);
	}
}
