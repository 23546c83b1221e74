/*
 * Keeps running totals of message bytes and counts in, out and lost, and of file bytes read and
 * written. Each total has a Rate that records the amount for the current and the previous whole
 * second of wall-clock time. Each increment method updates its totals and rates under the object's
 * lock and returns the new byte total. The rate getters report the last completed second, not a
 * moving average. clone gives an independent snapshot, and addDifference uses two snapshots to add
 * what happened between them.
 */
package com.lanteza.util;

/**
 * Byte and message counts in, out and lost, file bytes read and written, with per-second rates.
 */
public class IOPerformanceCounter implements Cloneable
{
	/**
	 * Amount counted in the current and the last whole second.
	 */
	static class Rate implements Cloneable
	{
		/**
		 * The clock second (milliseconds divided by 1000) that current belongs to.
		 */
		long second = 0;
		long current = 0;
		/**
		 * Total of the second just before second, or 0 when nothing was added in it.
		 */
		long last = 0;

		void add(long value, long now)
		{
			long sec = now / 1000;
			if (sec != second)
			{
				// Moving into the next second carries current over as last; a jump of two or more
				// seconds means the second before had nothing, so last becomes 0. Example: after
				// 150 is added during second 5, an add at 6.2 s gives last 150, but an add at 8.1
				// s gives last 0.
				last = (sec == second + 1) ? current : 0;
				current = 0;
				second = sec;
			}
			current += value;
		}

		/**
		 * Returns the total for the second before now. It gives last while now is still in second,
		 * and current once now is one second past it with no add in between; after that it gives
		 * 0. Example: with second 5 and current 150, a call at 6.4 s returns 150 and a call at 7.0
		 * s returns 0.
		 */
		double get(long now)
		{
			long sec = now / 1000;
			if (sec == second)
				return last;
			if (sec == second + 1)
				return current;
			return 0;
		}

		/**
		 * Rate holds only primitive fields, so the field copy from Object.clone is a full copy.
		 */
		protected Rate clone()
		{
			try
			{
				return (Rate)super.clone();
			}
			catch (CloneNotSupportedException e)
			{
				throw new RuntimeException(e);
			}
		}
	}

	private long messagesInBytes = 0;
	private long messagesInCount = 0;
	private long messagesOutBytes = 0;
	private long messagesOutCount = 0;
	private long messagesLossBytes = 0;
	private long messagesLossCount = 0;
	private long fileInBytes = 0;
	private long fileOutBytes = 0;

	/**
	 * Each Rate is fed the same amounts as its total.
	 */
	private Rate messagesInBytesRate = new Rate();
	private Rate messagesInCountRate = new Rate();
	private Rate messagesOutBytesRate = new Rate();
	private Rate messagesOutCountRate = new Rate();
	private Rate messagesLossBytesRate = new Rate();
	private Rate messagesLossCountRate = new Rate();
	private Rate fileInBytesRate = new Rate();
	private Rate fileOutBytesRate = new Rate();

	public IOPerformanceCounter()
	{
	}

	public synchronized long incrementMessagesIn(long bytes)
	{
		return incrementMessagesIn(bytes, 1);
	}

	/**
	 * Both totals and both rates use one timestamp, so the bytes and the count fall in the same
	 * second.
	 */
	public synchronized long incrementMessagesIn(long bytes, long count)
	{
		long now = System.currentTimeMillis();
		messagesInBytes += bytes;
		messagesInCount += count;
		messagesInBytesRate.add(bytes, now);
		messagesInCountRate.add(count, now);
		return messagesInBytes;
	}

	public synchronized long incrementMessagesOut(long bytes)
	{
		return incrementMessagesOut(bytes, 1);
	}

	public synchronized long incrementMessagesOut(long bytes, long count)
	{
		long now = System.currentTimeMillis();
		messagesOutBytes += bytes;
		messagesOutCount += count;
		messagesOutBytesRate.add(bytes, now);
		messagesOutCountRate.add(count, now);
		return messagesOutBytes;
	}

	public synchronized long incrementMessagesLoss(long bytes, long count)
	{
		long now = System.currentTimeMillis();
		messagesLossBytes += bytes;
		messagesLossCount += count;
		messagesLossBytesRate.add(bytes, now);
		messagesLossCountRate.add(count, now);
		return messagesLossBytes;
	}

	public synchronized long incrementFileIn(long bytes)
	{
		fileInBytes += bytes;
		fileInBytesRate.add(bytes, System.currentTimeMillis());
		return fileInBytes;
	}

	public synchronized long incrementFileOut(long bytes)
	{
		fileOutBytes += bytes;
		fileOutBytesRate.add(bytes, System.currentTimeMillis());
		return fileOutBytes;
	}

	/**
	 * Adds what current counted beyond last (last null: all of current).
	 */
	public void addDifference(IOPerformanceCounter current, IOPerformanceCounter last)
	{
		// A fresh counter is all zeros, so when last is null the whole of current is added. The
		// method itself does not lock; each increment call takes the lock on its own.
		IOPerformanceCounter base = last == null ? new IOPerformanceCounter() : last;
		incrementMessagesIn(current.getMessagesInBytes() - base.getMessagesInBytes(), current.getMessagesInCount() - base.getMessagesInCount());
		incrementMessagesOut(current.getMessagesOutBytes() - base.getMessagesOutBytes(), current.getMessagesOutCount() - base.getMessagesOutCount());
		incrementMessagesLoss(current.getMessagesLossBytes() - base.getMessagesLossBytes(), current.getMessagesLossCount() - base.getMessagesLossCount());
		incrementFileIn(current.getFileInBytes() - base.getFileInBytes());
		incrementFileOut(current.getFileOutBytes() - base.getFileOutBytes());
	}

	public synchronized IOPerformanceCounter clone()
	{
		try
		{
			// Object.clone copies the totals but would share the Rate objects; each Rate is cloned
			// so later adds on either counter leave the other's rates unchanged.
			IOPerformanceCounter ret = (IOPerformanceCounter)super.clone();
			ret.messagesInBytesRate = messagesInBytesRate.clone();
			ret.messagesInCountRate = messagesInCountRate.clone();
			ret.messagesOutBytesRate = messagesOutBytesRate.clone();
			ret.messagesOutCountRate = messagesOutCountRate.clone();
			ret.messagesLossBytesRate = messagesLossBytesRate.clone();
			ret.messagesLossCountRate = messagesLossCountRate.clone();
			ret.fileInBytesRate = fileInBytesRate.clone();
			ret.fileOutBytesRate = fileOutBytesRate.clone();
			return ret;
		}
		catch (CloneNotSupportedException e)
		{
			throw new RuntimeException(e);
		}
	}

	public synchronized long getMessagesInBytes()
	{
		return messagesInBytes;
	}

	public synchronized long getMessagesInCount()
	{
		return messagesInCount;
	}

	public synchronized long getMessagesOutBytes()
	{
		return messagesOutBytes;
	}

	public synchronized long getMessagesOutCount()
	{
		return messagesOutCount;
	}

	public synchronized long getMessagesLossBytes()
	{
		return messagesLossBytes;
	}

	public synchronized long getMessagesLossCount()
	{
		return messagesLossCount;
	}

	public synchronized long getFileInBytes()
	{
		return fileInBytes;
	}

	public synchronized long getFileOutBytes()
	{
		return fileOutBytes;
	}

	public synchronized double getMessagesInBytesRate()
	{
		return messagesInBytesRate.get(System.currentTimeMillis());
	}

	/**
	 * Count rates are truncated to long here, while the byte rates stay double.
	 */
	public synchronized long getMessagesInCountRate()
	{
		return (long)messagesInCountRate.get(System.currentTimeMillis());
	}

	public synchronized double getMessagesOutBytesRate()
	{
		return messagesOutBytesRate.get(System.currentTimeMillis());
	}

	public synchronized long getMessagesOutCountRate()
	{
		return (long)messagesOutCountRate.get(System.currentTimeMillis());
	}

	public synchronized double getMessagesLossBytesRate()
	{
		return messagesLossBytesRate.get(System.currentTimeMillis());
	}

	public synchronized double getMessagesLossCountRate()
	{
		return messagesLossCountRate.get(System.currentTimeMillis());
	}

	public synchronized double getFileInBytesRate()
	{
		return fileInBytesRate.get(System.currentTimeMillis());
	}

	public synchronized double getFileOutBytesRate()
	{
		return fileOutBytesRate.get(System.currentTimeMillis());
	}

	/**
	 * Reads each total through its own synchronized getter, one at a time.
	 */
	public String toString()
	{
		return "IOPerformanceCounter[in:" + getMessagesInBytes() + "/" + getMessagesInCount() + " out:" + getMessagesOutBytes() + "/" + getMessagesOutCount()
			+ " loss:" + getMessagesLossBytes() + "/" + getMessagesLossCount() + " fileIn:" + getFileInBytes() + " fileOut:" + getFileOutBytes() + "]";
	}
}
