package com.lanteza.util;

/**
 * How much a sender may send at a time.
 */
public interface IBandwidthThrottler
{
	// how many of the requested bytes may be sent now
	public long getByteAllocation(int requested);
}
