package com.lanteza.wms.dvr;

/**
 * Maps the packet timecodes of a recorded stream to DVR time: a DVR time and the packet time that
 * falls on it. After a reset the mapping waits for the next packet, which then starts at the
 * DVR time given to the reset.
 */
public class DvrTimeMapper
{
	private long dvrTime = 0;
	/**
	 * -1 means no packet has been mapped yet. The next getDvrTime(packetTime) anchors the mapping
	 * on that packet.
	 */
	private long packetTime = -1;
	private long nextDvrTime = 0;

	public DvrTimeMapper(long nextDvrTime)
	{
		resetNextDvrTime(nextDvrTime);
	}

	public synchronized void setMapping(long dvrTime, long packetTime)
	{
		this.dvrTime = dvrTime;
		this.packetTime = packetTime;
	}

	public synchronized void resetNextDvrTime(long nextDvrTime)
	{
		this.nextDvrTime = nextDvrTime;
		// Until a packet arrives, getDvrTime() reports the reset time.
		this.dvrTime = nextDvrTime;
		this.packetTime = -1;
	}

	public synchronized long getDvrTime(long packetTime)
	{
		// The first packet after a reset lands exactly on nextDvrTime. For example, with
		// nextDvrTime 5000, packets 120000 and 120040 map to 5000 and 5040.
		if (this.packetTime == -1)
			setMapping(this.nextDvrTime, packetTime);
		return this.dvrTime + (packetTime - this.packetTime);
	}

	public synchronized long getDvrTime()
	{
		return this.dvrTime;
	}

	public synchronized long getPacketTime()
	{
		return this.packetTime;
	}

	public synchronized long getNextDvrTime()
	{
		return this.nextDvrTime;
	}

	@Override
	public String toString()
	{
		return "DvrTimeMapper{dvrTime:"+dvrTime+", packetTime:"+packetTime+", nextDvrTime:"+nextDvrTime+"}";
	}
}
