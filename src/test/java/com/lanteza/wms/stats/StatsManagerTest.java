package com.lanteza.wms.stats;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.lanteza.wms.stats.database.StatsDatabaseServer;
import com.lanteza.wms.stats.entry.StatsEntry;
import com.lanteza.wms.stats.entry.StatsEntryServer;
import com.lanteza.wms.stats.utils.StatsUtilsDateTime;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.joda.time.DateTime;
import org.junit.Test;

public class StatsManagerTest
{
	// the server database with its levels kept in memory (the file layer's own settings are hidden strings)
	static class MemoryServerDatabase extends StatsDatabaseServer
	{
		/**
		 * Level maps to a list of tables, indexed by field, and each table to its rows in time
		 * order.
		 */
		Map<Integer, List<List<StatsEntry>>> levels = new HashMap<Integer, List<List<StatsEntry>>>();

		List<StatsEntry> table(int level, int table)
		{
			List<List<StatsEntry>> tables = levels.computeIfAbsent(level, l -> new ArrayList<List<StatsEntry>>());
			// Grows the table list up to the requested index, so reading an unwritten table gives
			// an empty list.
			while (tables.size() <= table)
				tables.add(new ArrayList<StatsEntry>());
			return tables.get(table);
		}

		@Override
		public List<StatsEntryServer> read(int level, int field, DateTime startTime, DateTime endTime)
		{
			List<StatsEntry> rows = table(level, field);
			// like the file database: a start past the last row starts at the last row
			if (!rows.isEmpty() && startTime.isAfter(rows.get(rows.size() - 1).getDateTime()))
				startTime = rows.get(rows.size() - 1).getDateTime();
			List<StatsEntryServer> list = new ArrayList<StatsEntryServer>();
			for (StatsEntry row : rows)
				if (!row.getDateTime().isBefore(startTime) && (endTime == null || !row.getDateTime().isAfter(endTime)))
					list.add((StatsEntryServer)row);
			return list;
		}

		@Override
		public boolean write(int level, StatsEntry[] statsData)
		{
			// like the file database: a row at or after the new time is replaced
			for (int i = 0; i < statsData.length; i++)
			{
				List<StatsEntry> rows = table(level, i);
				// Every table drops rows at or after the first entry's time before appending, so
				// rows stay in time order.
				rows.removeIf(row -> !row.getDateTime().isBefore(statsData[0].getDateTime()));
				rows.add(statsData[i]);
			}
			return true;
		}
	}

	private static StatsEntryServer entry(DateTime time, int in, int out, int connections, int heap)
	{
		StatsEntryServer se = new StatsEntryServer(time);
		se.setBandwidthIn(in);
		se.setBandwidthOut(out);
		se.setConnectionCount(connections);
		se.setHeapMemory(heap);
		return se;
	}

	@Test
	public void collectedCountersRollUpToMinutesHoursAndDays() throws Exception
	{
		// keep the raw rows and the roll-up in one minute
		if (StatsUtilsDateTime.getNow().getSecondOfMinute() > 55)
			Thread.sleep(6000);
		MemoryServerDatabase db = new MemoryServerDatabase();
		DateTime minute = StatsUtilsDateTime.getNormalizedToMinutes();
		db.write(0, new StatsEntry[] {entry(minute, 10, 100, 2, 300)});
		db.write(0, new StatsEntry[] {entry(minute.plusSeconds(5), 30, 50, 9, 310)});
		db.write(0, new StatsEntry[] {entry(minute.plusSeconds(10), 20, 60, 4, 320)});

		// The roll-up reads the raw level 0 and writes levels 1 to 3.
		StatsManager.getInstance().rollup(db);

		// minutes: min, max and average of the raw rows, at the minute
		List<StatsEntryServer> min = db.read(1, 0, minute, null);
		assertEquals(1, min.size());
		assertEquals(minute, min.get(0).getDateTime());
		// Fields are in, out, connections and heap. The minimum of each over the three rows is 10,
		// 50, 2 and 300.
		assertArrayEquals(new int[] {10, 50, 2, 300}, min.get(0).getFieldData());
		assertArrayEquals(new int[] {30, 100, 9, 320}, db.read(1, 1, minute, null).get(0).getFieldData());
		// Averages: (10+30+20)/3 = 20, (100+50+60)/3 = 70, (2+9+4)/3 = 5, (300+310+320)/3 = 310.
		assertArrayEquals(new int[] {20, 70, 5, 310}, db.read(1, 2, minute, null).get(0).getFieldData());

		// hours and days carry the same figures on
		DateTime hour = StatsUtilsDateTime.getNormalizedToHours();
		assertEquals(hour, db.read(2, 0, hour, null).get(0).getDateTime());
		assertArrayEquals(new int[] {30, 100, 9, 320}, db.read(2, 1, hour, null).get(0).getFieldData());
		// The day level is read from the epoch, so the start time is before any day row.
		assertArrayEquals(new int[] {20, 70, 5, 310}, db.read(3, 2, new DateTime(0), null).get(0).getFieldData());
	}
}
