package com.lanteza.wms.stream.live;

import com.lanteza.wms.amf.AMFPacket;

import java.util.ArrayList;
import java.util.List;

/**
 * Puts the packets of a live stream back in timecode order: packets wait here for the sort time,
 * and leave ordered by absolute timecode (packets of the same timecode in the order they came).
 */
public class LiveReceiverPacketSorter
{
	class SortHolder
	{
		AMFPacket packet = null;
		long receivedTime = 0;

		SortHolder(AMFPacket packet, long receivedTime)
		{
			this.packet = packet;
			this.receivedTime = receivedTime;
		}
	}

	private List<SortHolder> packets = new ArrayList<SortHolder>();

	public void addAudio(AMFPacket packet, long receivedTime)
	{
		addPacket(packet, receivedTime);
	}

	public void addVideo(AMFPacket packet, long receivedTime)
	{
		addPacket(packet, receivedTime);
	}

	public void addData(AMFPacket packet, long receivedTime)
	{
		addPacket(packet, receivedTime);
	}

	public synchronized void addPacket(AMFPacket packet, long receivedTime)
	{
		long timecode = packet.getAbsTimecode();
		int index = packets.size();
		// Scanning back from the end with a strict greater-than places a packet after all packets
		// of equal timecode, keeping arrival order. The scan is short when packets mostly come in
		// order.
		while (index > 0 && packets.get(index - 1).packet.getAbsTimecode() > timecode)
			index--;
		packets.add(index, new SortHolder(packet, receivedTime));
	}

	/**
	 * Takes out, in timecode order, every packet up to the latest timecode among the packets that
	 * waited sortTime milliseconds or more.
	 */
	public synchronized List<AMFPacket> getPackets(long now, int sortTime)
	{
		List<AMFPacket> ret = new ArrayList<AMFPacket>();

		long cutoffTime = now - sortTime;
		int lastIndex = -1;
		for (int i = 0; i < packets.size(); i++)
		{
			// The list is in timecode order, not receive order, so the last ripe packet is
			// searched for over the whole list.
			if (packets.get(i).receivedTime <= cutoffTime)
				lastIndex = i;
		}

		// Packets before the last ripe one leave too, even if they have not waited, because their
		// timecodes are lower. With none ripe the list comes back empty.
		for (int i = 0; i <= lastIndex; i++)
			ret.add(packets.remove(0).packet);

		return ret;
	}
}
