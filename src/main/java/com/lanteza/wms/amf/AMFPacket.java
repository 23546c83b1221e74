package com.lanteza.wms.amf;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;

/**
 * One media or data message of a stream (audio, video or data): its type, stream id (src),
 * timecodes and body. A packet made with a size fills up with addData until nothing is missing.
 */
public class AMFPacket
{
	public static final int RTMP_PACKET_TYPE_AUDIO = 8;
	public static final int RTMP_PACKET_TYPE_VIDEO = 9;
	public static final int RTMP_PACKET_TYPE_INFO = 18;

	private int type = 0;
	private int src = 0;
	private int size = 0;
	private long timecode = 0;
	private long absTimecode = 0;
	private long seq = 0;
	private byte[] data = null;
	private int level = 0;
	private Map<String, IAMFPacketExtraData> extraData = null;

	public AMFPacket()
	{
	}

	/**
	 * The body is allocated now with level 0, so getMissing starts at size.
	 */
	public AMFPacket(int type, int src, int size)
	{
		this.type = type;
		this.src = src;
		this.size = size;
		this.data = new byte[size];
	}

	/**
	 * A copy that shares the body bytes.
	 */
	public AMFPacket clone()
	{
		return clone(false);
	}

	/**
	 * A copy; with copyData the body bytes are copied too (to change them).
	 */
	public AMFPacket clone(boolean copyData)
	{
		AMFPacket packet = new AMFPacket();
		packet.type = type;
		packet.src = src;
		packet.size = size;
		packet.timecode = timecode;
		packet.absTimecode = absTimecode;
		packet.seq = seq;
		packet.level = level;
		// Without copyData the body array is shared, so a write through getData shows in both
		// packets. The extra data map is copied, but its entries are shared.
		packet.data = (copyData && data != null) ? data.clone() : data;
		if (extraData != null)
			packet.extraData = new HashMap<String, IAMFPacketExtraData>(extraData);
		return packet;
	}

	public int getSize()
	{
		return size;
	}

	/**
	 * Sets the body size; the body keeps what fits.
	 */
	public void setSize(int size)
	{
		// This always makes a new array, so a clone that shared the body no longer shares it
		// afterwards.
		byte[] newData = new byte[size];
		if (data != null)
			System.arraycopy(data, 0, newData, 0, Math.min(size, data.length));
		this.data = newData;
		this.size = size;
		// The fill level never exceeds the size.
		if (level > size)
			level = size;
	}

	/**
	 * Cuts the body down to its first newSize bytes.
	 */
	public void truncatePacket(int newSize)
	{
		// This only shrinks the body; a larger newSize does nothing.
		if (newSize < size)
			setSize(newSize);
	}

	public int getMissing()
	{
		return size - level;
	}

	/**
	 * Appends body bytes where the last ones ended; returns how many are still missing.
	 */
	public int addData(byte[] buf, int offset, int len)
	{
		if (data == null)
			data = new byte[size];
		// Bytes beyond what is missing are dropped. A len of zero or less adds nothing.
		int n = Math.min(len, size - level);
		if (n > 0)
		{
			System.arraycopy(buf, offset, data, level, n);
			level += n;
		}
		return getMissing();
	}

	/**
	 * Copies len bytes from buf[offset] to the body at position dataOffset; returns how many
	 * bytes are still missing.
	 */
	public int addDataEx(byte[] buf, int offset, int dataOffset, int len)
	{
		if (data == null)
			data = new byte[size];
		int n = Math.min(len, size - dataOffset);
		if (n > 0 && buf != null)
		{
			System.arraycopy(buf, offset, data, dataOffset, n);
			// The level becomes the furthest end written, not a byte count. In a 100 byte packet,
			// 10 bytes written at 90 leave 0 missing, even if bytes 0 to 89 were never filled.
			if (dataOffset + n > level)
				level = dataOffset + n;
		}
		return getMissing();
	}

	public void setDataBuffer(byte[] buf)
	{
		// The array is used as is, not copied. All of it becomes the body and counts as filled;
		// null gives an empty body.
		this.data = buf;
		this.size = buf == null ? 0 : buf.length;
		this.level = size;
	}

	/**
	 * Takes the bytes from the buffer's position to its limit as the body.
	 */
	public void setDataBuffer(ByteBuffer buffer)
	{
		byte[] buf = new byte[buffer.remaining()];
		// The duplicate leaves the caller's buffer position unchanged.
		buffer.duplicate().get(buf);
		setDataBuffer(buf);
	}

	public ByteBuffer getDataBuffer()
	{
		// This wraps the body array itself, so writes through it change the packet.
		return data == null ? null : ByteBuffer.wrap(data, 0, size);
	}

	public byte[] getData()
	{
		return data;
	}

	public int getFirstByte()
	{
		// The value is unsigned, 0 to 255. It is also 0 when the body is empty.
		return (data != null && size > 0) ? data[0] & 0xFF : 0;
	}

	public int getSecondByte()
	{
		return (data != null && size > 1) ? data[1] & 0xFF : 0;
	}

	public int getType()
	{
		return type;
	}

	public void setType(int type)
	{
		this.type = type;
	}

	public boolean isAudio()
	{
		return type == RTMP_PACKET_TYPE_AUDIO;
	}

	public boolean isVideo()
	{
		return type == RTMP_PACKET_TYPE_VIDEO;
	}

	public int getSrc()
	{
		return src;
	}

	public void setSrc(int src)
	{
		this.src = src;
	}

	public long getTimecode()
	{
		return timecode;
	}

	public void setTimecode(long timecode)
	{
		this.timecode = timecode;
	}

	public long getAbsTimecode()
	{
		return absTimecode;
	}

	public void setAbsTimecode(long absTimecode)
	{
		this.absTimecode = absTimecode;
	}

	public void setTimecodes(long absTimecode, long timecode)
	{
		this.absTimecode = absTimecode;
		this.timecode = timecode;
	}

	public long getSeq()
	{
		return seq;
	}

	public void setSeq(long seq)
	{
		this.seq = seq;
	}

	public boolean isExtraData()
	{
		return extraData != null && extraData.size() > 0;
	}

	public void putAllExtraData(Map<String, IAMFPacketExtraData> extra)
	{
		if (extra == null)
			return;
		if (extraData == null)
			extraData = new HashMap<String, IAMFPacketExtraData>();
		extraData.putAll(extra);
	}

	public IAMFPacketExtraData getExtraData(String key)
	{
		return extraData == null ? null : extraData.get(key);
	}

	@SuppressWarnings("rawtypes")
	public Map extraDataClone()
	{
		return extraDataClone(extraData);
	}

	@SuppressWarnings({ "rawtypes", "unchecked" })
	public static Map extraDataClone(Map extra)
	{
		return extra == null ? null : new HashMap(extra);
	}

	/**
	 * Packet to bytes: type, src, size, timecode, absolute timecode, sequence, then the body.
	 */
	public byte[] serializePacket()
	{
		try
		{
			// The header is 1 + 4 + 4 + 8 + 8 + 8 = 33 bytes, so the buffer fits the whole result.
			// Extra data and the fill level are not written.
			ByteArrayOutputStream bos = new ByteArrayOutputStream(size + 33);
			DataOutputStream dos = new DataOutputStream(bos);
			dos.writeByte(type);
			dos.writeInt(src);
			dos.writeInt(size);
			dos.writeLong(timecode);
			dos.writeLong(absTimecode);
			dos.writeLong(seq);
			if (size > 0)
				dos.write(data, 0, size);
			dos.flush();
			return bos.toByteArray();
		}
		catch (IOException e)
		{
			return null;
		}
	}

	public static AMFPacket deserializePacket(byte[] buf)
	{
		ByteBuffer in = ByteBuffer.wrap(buf);
		int type = in.get() & 0xFF;
		int src = in.getInt();
		int size = in.getInt();
		AMFPacket packet = new AMFPacket(type, src, size);
		packet.timecode = in.getLong();
		packet.absTimecode = in.getLong();
		packet.seq = in.getLong();
		// Input that is too short throws BufferUnderflowException. The packet read counts as full.
		in.get(packet.data, 0, size);
		packet.level = size;
		return packet;
	}

	public String toString()
	{
		return "AMFPacket[type:" + type + " src:" + src + " size:" + size + " timecode:" + timecode + " absTimecode:" + absTimecode + " seq:" + seq + "]";
	}
}
