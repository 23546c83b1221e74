package com.lanteza.wms.transcoder.model;

import com.lanteza.util.PacketFragment;
import com.lanteza.util.PacketFragmentList;
import com.lanteza.wms.amf.IAMFPacketExtraData;

import java.util.Map;

/**
 * One encoded packet (8 audio, 9 video, 18 data) held by the packet sorter until its turn comes,
 * then handed to the sender of its destination.
 */
public class TranscoderPacketSorterHolder
{
	public ITranscoderWorkerSorterSender sender = null;
	public int packetType = 0;
	public long packetTimecode = 0;
	/**
	 * Starts at -1 so that an unset submit timecode differs from a real one of zero.
	 */
	public long submitTimecode = -1;
	public long addIndex = 0;
	public Map<String, IAMFPacketExtraData> extraData = null;
	public PacketFragmentList fragmentList = new PacketFragmentList();

	public TranscoderPacketSorterHolder(ITranscoderWorkerSorterSender sender, int packetType, long packetTimecode, Map<String, IAMFPacketExtraData> extraData)
	{
		this.sender = sender;
		this.packetType = packetType;
		this.packetTimecode = packetTimecode;
		this.extraData = extraData;
	}

	/**
	 * Fragments are appended in call order, each covering len bytes of buffer from offset.
	 */
	public void addFragment(byte[] buffer, int offset, int len)
	{
		fragmentList.addPacketFragment(new PacketFragment(buffer, offset, len));
	}

	/**
	 * With no sender the packet is dropped without any notice.
	 */
	public void send()
	{
		if (sender != null)
			sender.addSorterPacket(this);
	}
}
