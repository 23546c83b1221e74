/*
 * Builds CrontabEvent rules field by field from expressions and checks matching, error reporting
 * and the runnable that fires handlers. The rule helper gives field i the i-th expression and
 * copies any field error onto the event, so tests can check both isMatch and getErrorField. The
 * run tests hand CrontabRunnable a list of events and count handler calls.
 */
package com.lanteza.wms.util.crontab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.joda.time.MutableDateTime;
import org.junit.Test;

// The crontab rules of the schedule-split recorder: fields, and the per-minute run that calls the handler.
public class CrontabRunnableTest
{
	/**
	 * When several fields fail, each later error overwrites the event's error and index, so the
	 * last failing field is the one reported.
	 */
	private static CrontabEvent rule(String... exprs)
	{
		CrontabEvent event = new CrontabEvent();
		for (int i = 0; i < exprs.length; i++)
		{
			CrontabField field = new CrontabField(false);
			field.init(i, exprs[i]);
			event.setField(i, field);
			if (field.getError() != null)
			{
				event.setError(field.getError());
				event.setErrorField(i);
			}
		}
		return event;
	}

	@Test
	public void runCallsHandlerOfMatchingRuleOncePerMinute()
	{
		final List<CrontabEvent> fired = new ArrayList<CrontabEvent>();
		CrontabEvent event = rule("*", "*", "*", "*", "*", "*");
		event.setEventHandler(new ICrontabEventHandler()
		{
			public void onCronEvent(CrontabEvent crontabEvent)
			{
				fired.add(crontabEvent);
			}
		});
		List<CrontabEvent> list = new ArrayList<CrontabEvent>();
		list.add(event);
		CrontabRunnable runnable = new CrontabRunnable(list);
		// Two runs back to back are expected to fire the handler once between them.
		runnable.run();
		runnable.run();
		assertEquals(1, fired.size());
		CrontabTimer.removeEvent(event);
	}

	// a handler that throws neither keeps the other rules of the minute from firing nor ends the run
	@Test
	public void throwingHandlerDoesNotStopTheRun()
	{
		final List<CrontabEvent> fired = new ArrayList<CrontabEvent>();
		CrontabEvent failing = rule("*", "*", "*", "*", "*", "*");
		failing.setEventHandler(new ICrontabEventHandler()
		{
			public void onCronEvent(CrontabEvent crontabEvent)
			{
				throw new IllegalStateException("split failed");
			}
		});
		CrontabEvent event = rule("*", "*", "*", "*", "*", "*");
		event.setEventHandler(new ICrontabEventHandler()
		{
			public void onCronEvent(CrontabEvent crontabEvent)
			{
				fired.add(crontabEvent);
			}
		});
		List<CrontabEvent> list = new ArrayList<CrontabEvent>();
		// The failing rule comes first, so the second rule firing shows the run went on after the
		// exception.
		list.add(failing);
		list.add(event);
		new CrontabRunnable(list).run();
		assertEquals(1, fired.size());
	}

	@Test
	public void stepsRangesAndDayOfWeek()
	{
		// Every 15 minutes, hours 8 to 17, days of week 1 to 5: 9:45 matches, 9:50 is not a
		// multiple of 15, 18:00 is past 17 and the Sunday falls outside 1 to 5.
		CrontabEvent event = rule("*/15", "8-17", "*", "*", "1-5");
		MutableDateTime t = new MutableDateTime(2024, 3, 4, 9, 45, 0, 0); // a Monday
		assertTrue(event.isMatch(t));
		assertFalse(event.isMatch(new MutableDateTime(2024, 3, 4, 9, 50, 0, 0)));
		assertFalse(event.isMatch(new MutableDateTime(2024, 3, 4, 18, 0, 0, 0)));
		assertFalse(event.isMatch(new MutableDateTime(2024, 3, 3, 9, 45, 0, 0))); // Sunday
	}

	@Test
	public void outOfRangeFieldIsAnError()
	{
		// "24" is the second field, index 1, which the test above uses for hours, where 23 is the
		// highest accepted; an event with an error matches no time.
		CrontabEvent event = rule("0", "24");
		assertEquals(1, event.getErrorField());
		assertNotNull(event.getError());
		assertFalse(event.isMatch(new MutableDateTime(2024, 3, 4, 0, 0, 0, 0)));
		assertNull(rule("0", "23").getError());
	}
}
