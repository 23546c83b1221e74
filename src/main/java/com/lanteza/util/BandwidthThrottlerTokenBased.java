package com.lanteza.util;

// token bucket: every fill period the bucket gains rate bytes a second, up to its maximum size;
// an allocation waits until the bucket holds bytes and takes what is there, up to the request
public class BandwidthThrottlerTokenBased extends Thread implements IBandwidthThrottler
{
	private long rate = 0;
	private long maxBucketSize = 0;
	private int fillFrequency = 100;
	private long bucketSize = 0;
	private long allocated = 0;
	private long startTime = System.currentTimeMillis();
	private boolean running = true;

	public void run()
	{
		while (true)
		{
			try
			{
				// Interrupts are ignored; only quit() ends the loop, at its next wake.
				Thread.sleep(fillFrequency);
			}
			catch (InterruptedException e)
			{
			}
			synchronized(this)
			{
				if (!running)
					break;
				long max = maxBucketSize > 0 ? maxBucketSize : rate;
				// rate is in bytes a second: 1,000,000 with fillFrequency 100 adds 100,000 a tick.
				// Without maxBucketSize the bucket holds at most one second's worth.
				bucketSize = Math.min(max, bucketSize + (rate * fillFrequency) / 1000);
				notifyAll();
			}
		}
	}

	public synchronized long getByteAllocation(int requested)
	{
		while (running && bucketSize <= 0)
		{
			try
			{
				// An interrupt stops the wait, and the request then gets 0 bytes.
				wait(fillFrequency);
			}
			catch (InterruptedException e)
			{
				break;
			}
		}
		// After quit() every request is granted whole.
		if (!running)
			return requested;
		// Grants can be partial: asking 64000 with 10000 in the bucket returns 10000.
		long ret = Math.min(requested, bucketSize);
		bucketSize -= ret;
		allocated += ret;
		return ret;
	}

	public synchronized void quit()
	{
		running = false;
		notifyAll();
	}

	// bytes a second allocated since the throttler started
	public synchronized double getThroughput()
	{
		long elapsed = System.currentTimeMillis() - startTime;
		return elapsed <= 0 ? 0 : (allocated * 1000.0) / elapsed;
	}

	public synchronized long getRate()
	{
		return rate;
	}

	public synchronized void setRate(long rate)
	{
		this.rate = rate;
	}

	public synchronized long getMaxBucketSize()
	{
		return maxBucketSize;
	}

	public synchronized void setMaxBucketSize(long maxBucketSize)
	{
		this.maxBucketSize = maxBucketSize;
	}

	public synchronized long getBucketSize()
	{
		return bucketSize;
	}

	public synchronized void setFillFrequency(int fillFrequency)
	{
		this.fillFrequency = fillFrequency;
	}
}
