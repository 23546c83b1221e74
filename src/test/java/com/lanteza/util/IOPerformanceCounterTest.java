package com.lanteza.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class IOPerformanceCounterTest
{
	// an application adds to its vhost only what its counter took in since the last snapshot
	@Test
	public void addDifferenceAddsOnlyNewTraffic()
	{
		IOPerformanceCounter app = new IOPerformanceCounter();
		IOPerformanceCounter vhost = new IOPerformanceCounter();

		app.incrementMessagesIn(100);
		app.incrementMessagesOut(40, 2);
		IOPerformanceCounter snapshot = app.clone();
		// A null previous snapshot adds the whole counter: 100 bytes in.
		vhost.addDifference(snapshot, null);

		app.incrementMessagesIn(50);
		// Only the 50 new bytes are added, so the total is 150 and out stays at 40.
		vhost.addDifference(app.clone(), snapshot);

		assertEquals(150, vhost.getMessagesInBytes());
		assertEquals(2, vhost.getMessagesInCount());
		assertEquals(40, vhost.getMessagesOutBytes());
		assertEquals(2, vhost.getMessagesOutCount());
		// The clone is a copy, so later traffic on app leaves the snapshot at 100.
		assertEquals(100, snapshot.getMessagesInBytes());
	}
}
