/*
 * One shared instance holds the random source and the set of every id already issued. getNextSSRC
 * is synchronized, so concurrent callers cannot draw the same value.
 */
package com.lanteza.wms.rtp.model;

import java.security.SecureRandom;
import java.util.HashSet;
import java.util.Set;

/**
 * Hands out random 32-bit RTP synchronization source ids, none twice.
 */
public class RTPSSRCGeneratorSingleton
{
	private static final RTPSSRCGeneratorSingleton instance = new RTPSSRCGeneratorSingleton();

	private SecureRandom random = new SecureRandom();
	private Set<Long> used = new HashSet<Long>();

	public static RTPSSRCGeneratorSingleton getInstance()
	{
		return instance;
	}

	public synchronized long getNextSSRC()
	{
		while (true)
		{
			long ssrc = random.nextInt() & 0xFFFFFFFFL;
			// Zero is skipped, and Set.add returns false for an id already issued, so in either
			// case the loop draws again.
			if (ssrc != 0 && used.add(Long.valueOf(ssrc)))
				return ssrc;
		}
	}
}
