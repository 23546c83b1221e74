/*
 * Wraps either one AMF packet or a group of child holders, with timecodes, codec and type, key and
 * codec-config flags, encryption info and running totals. A single holder counts its packet's
 * length and takes its duration from the packet timecode, unless it is codec config. addHolder
 * makes it a group: the first child supplies the packet and timecodes, and each later child
 * stretches the duration to end where that child ends. getFirstPacket and getLastPacket resolve a
 * group down to a packet by recursing into nested groups.
 */
package com.lanteza.wms.dvr;

import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.media.model.IMediaCodecInfo;

import java.util.ArrayList;
import java.util.List;

public class DvrPacketHolder
{
	private AMFPacket packet = null;
	private AMFPacket metaDataPacket = null;
	private List<DvrPacketHolder> holders = null;
	/**
	 * Timecodes stay -1 until they are set, either directly or by the first added child.
	 */
	private long packetTimecode = -1;
	private long packetTimecode90 = -1;
	private long utcTimecode = -1;
	private int duration = 0;
	private int codec = 0;
	private int type = 0;
	private boolean codecConfig = false;
	private boolean key = false;
	private int packetCount = 0;
	private int dataLen = 0;
	private IMediaCodecInfo codecInfo = null;
	private DvrEncryptionInfoHolder encryptions = new DvrEncryptionInfoHolder();

	public DvrPacketHolder()
	{
	}

	public DvrPacketHolder(AMFPacket packet, int type, int codec, boolean codecConfig, long packetTimecode, long packetTimecode90)
	{
		this.packet = packet;
		this.type = type;
		this.codec = codec;
		this.codecConfig = codecConfig;
		this.packetTimecode = packetTimecode;
		this.packetTimecode90 = packetTimecode90;

		// Codec-config packets add neither data length nor duration.
		if (packet != null && !codecConfig)
		{
			this.dataLen += packetSize(packet);
			this.duration = (int) packet.getTimecode();
		}
	}

	private final int packetSize(AMFPacket from)
	{
		// Example: a type 8 packet with audio codec 10 and getSize 100 counts as 105; any other
		// packet counts as getSize.
		int size = from.getSize();

		// AAC audio packets need room for an extra header
		if (from.getType() == 8 && FLVUtils.getAudioCodec(from) == 10)
			size += 5;

		return size;
	}

	public AMFPacket getPacket()
	{
		return packet;
	}

	public void setPacketTimecode(long packetTimecode)
	{
		this.packetTimecode = packetTimecode;
	}

	public long getPacketTimecode()
	{
		return packetTimecode;
	}

	public void setPacketTimecode90(long packetTimecode90)
	{
		this.packetTimecode90 = packetTimecode90;
	}

	public long getPacketTimecode90()
	{
		return packetTimecode90;
	}

	public void setUtcTimecode(long utcTimecode)
	{
		this.utcTimecode = utcTimecode;
	}

	public long getUtcTimecode()
	{
		return utcTimecode;
	}

	public void addHolder(DvrPacketHolder holder)
	{
		if (holders == null)
			holders = new ArrayList<DvrPacketHolder>();

		holders.add(holder);

		if (!holder.isCodecConfig())
		{
			// Only non-config children count toward packetCount and dataLen; both add to whatever
			// the constructor already set.
			this.packetCount++;
			this.dataLen += packetSize(holder.getPacket());
		}

		// The first child overwrites packet, timecodes and metadata packet, but not duration,
		// which keeps its earlier value.
		if (holders.size() == 1)
		{
			this.packet = holder.packet;
			this.packetTimecode = holder.packetTimecode;
			this.packetTimecode90 = holder.packetTimecode90;
			this.metaDataPacket = holder.metaDataPacket;
		}
		else if (holders.size() > 1)
		{
			// Duration runs from the group's start to the end of the newest child: a start of 1000
			// and a child at 1040 with duration 20 give 60.
			this.duration = (int) (holder.packetTimecode - this.packetTimecode + holder.duration);
		}

	}

	public boolean isGroup()
	{
		// A holder is a group once addHolder has been called, so a group's list is never empty.
		return holders != null;
	}

	public List<DvrPacketHolder> getHolders()
	{
		return holders;
	}

	public int getPacketCount()
	{
		return packetCount;
	}

	public int getCodec()
	{
		return codec;
	}

	public void setCodec(int codec)
	{
		this.codec = codec;
	}

	public int getType()
	{
		return type;
	}

	public void setType(int type)
	{
		this.type = type;
	}

	public boolean isCodecConfig()
	{
		return codecConfig;
	}

	public void setCodecConfig(boolean codecConfig)
	{
		this.codecConfig = codecConfig;
	}

	public boolean isKey()
	{
		return key;
	}

	public void setKey(boolean key)
	{
		this.key = key;
	}

	public int getDuration()
	{
		return duration;
	}

	public int getDataLen()
	{
		return dataLen;
	}

	public void setDataLen(int dataLen)
	{
		this.dataLen = dataLen;
	}

	public IMediaCodecInfo getCodecInfo()
	{
		return codecInfo;
	}

	public void setCodecInfo(IMediaCodecInfo codecInfo)
	{
		this.codecInfo = codecInfo;
	}

	public AMFPacket getMetaDataPacket()
	{
		return metaDataPacket;
	}

	public void setMetaDataPacket(AMFPacket metaDataPacket)
	{
		this.metaDataPacket = metaDataPacket;
	}

	static public AMFPacket getLastPacket(DvrPacketHolder dholder)
	{
		// Recursion descends through the last child at each level until it reaches a non-group
		// holder.
		if (dholder.isGroup())
		{
			List<DvrPacketHolder> list = dholder.getHolders();
			return getLastPacket(list.get(list.size() - 1));
		}
		else
			return dholder.getPacket();
	}

	static public AMFPacket getFirstPacket(DvrPacketHolder dholder)
	{
		if (dholder.isGroup())
			return getLastPacket(dholder.getHolders().get(0));
		else
			return dholder.getPacket();
	}

	public void addEncryption(IDvrEncryptionInfo encInfo)
	{
		// Creates the holder again if it is null before adding.
		if (encryptions == null)
			encryptions = new DvrEncryptionInfoHolder();

		encryptions.addEncryption(encInfo);

	}

	public void addEncryptions(List<IDvrEncryptionInfo> list)
	{
		if (encryptions == null)
			encryptions = new DvrEncryptionInfoHolder();
		
		encryptions.addEncryptions(list);
	}

	public DvrEncryptionInfoHolder getEncryptions()
	{
		return encryptions;
	}

	@Override
	public String toString()
	{
		// The key and config labels are included only when their flags are set.
		String extra = String.format(JSON.getChars("", 48 - 40), key ? JSON.getChars("", 53 + 49) : "", codecConfig ? Base64.lastIndexOf(19 * 45, "") : "");
		String type = "";
		if (this.type == 8)
			type = "";
		else if (this.type == 9)
			type = "";

		return String.format(JSON.getChars("", 33 * 19),
				type, packetTimecode, utcTimecode, duration, extra, codec, packetCount, dataLen, encryptions.size(),
				packet);
	}

}
