package com.lanteza.wms.amf;

import java.util.ArrayList;
import java.util.List;

/**
 * State of one RTMP chunk stream (chunk stream id): the last message header seen or sent
 * (size, type, stream id, timecodes) and, on the way in, the pieces of the message body
 * gathered so far.
 */
public class AMFObj
{
	private int id = 0;
	private int objectEncoding = 0;
	private boolean isNew = true;

	private int size = 0;
	private int type = 0;
	private int src = 0;
	private long timecode = 0;
	private long absTimecode = 0;
	private boolean longTimecode = false;
	private boolean lastSentAbsTimecode = false;

	private int byteContainerLevel = 0;
	private List<AMFObjChunk> chunks = new ArrayList<AMFObjChunk>();
	private long chunkCounter = 0;

	public AMFObj(int id)
	{
		this.id = id;
	}

	public AMFObj(int id, int objectEncoding)
	{
		this.id = id;
		this.objectEncoding = objectEncoding;
	}

	public int getId()
	{
		return id;
	}

	public int getObjectEncoding()
	{
		return objectEncoding;
	}

	public void setObjectEncoding(int objectEncoding)
	{
		this.objectEncoding = objectEncoding;
	}

	public boolean isNew()
	{
		return isNew;
	}

	public void setNew(boolean isNew)
	{
		this.isNew = isNew;
	}

	public int getSize()
	{
		return size;
	}

	public void setSize(int size)
	{
		this.size = size;
	}

	public int getType()
	{
		return type;
	}

	public void setType(int type)
	{
		this.type = type;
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

	/**
	 * Sets the absolute timecode from a full (32 bit or wider) value.
	 */
	public void setAbsTimecodeLong(long absTimecode)
	{
		this.absTimecode = absTimecode;
	}

	/**
	 * Sets the absolute timecode from a 24 bit header value: the bits above 24 are kept, and
	 * move up by one when the 24 bit value wrapped around.
	 */
	public void setAbsTimecodeShort(long timecode)
	{
		// Only the low 24 bits of the header value count.
		timecode &= 0xFFFFFFL;
		long hi = absTimecode & ~0xFFFFFFL;
		long lo = absTimecode & 0xFFFFFFL;
		// A drop of more than half the 24 bit range counts as a wrap. For example, with abs
		// 0x01FFFFF0 and header 0x000010, lo drops by 0xFFFFE0, so hi goes from 0x01000000 to
		// 0x02000000 and abs becomes 0x02000010. A smaller drop keeps hi.
		if (timecode < lo && (lo - timecode) > 0x800000L)
			hi += 0x1000000L;
		absTimecode = hi | timecode;
	}

	public void incAbsTimecode(long delta)
	{
		absTimecode += delta;
	}

	public boolean isLongTimecode()
	{
		return longTimecode;
	}

	public void setLongTimecode(boolean longTimecode)
	{
		this.longTimecode = longTimecode;
	}

	public boolean isLastSentAbsTimecode()
	{
		return lastSentAbsTimecode;
	}

	public void setLastSentAbsTimecode(boolean lastSentAbsTimecode)
	{
		this.lastSentAbsTimecode = lastSentAbsTimecode;
	}

	/**
	 * Keeps a copy of a piece of the message body (the buffer it came in is reused).
	 */
	public void addChunk(byte[] data, int offset, int len)
	{
		// A length of zero or less adds no chunk.
		if (len <= 0)
			return;
		byte[] copy = new byte[len];
		System.arraycopy(data, offset, copy, 0, len);
		chunks.add(new AMFObjChunk(copy, 0, len));
	}

	public List<AMFObjChunk> getChunks()
	{
		return chunks;
	}

	/**
	 * Starts a new message body; a list taken with getChunks before stays as it was.
	 */
	public void clearByteContainer()
	{
		// The message size is not reset here.
		byteContainerLevel = 0;
		chunks = new ArrayList<AMFObjChunk>();
	}

	public int getByteContainerLevel()
	{
		return byteContainerLevel;
	}

	public void incByteContainerLevel(int len)
	{
		byteContainerLevel += len;
	}

	public boolean isByteContainerEmpty()
	{
		return byteContainerLevel == 0;
	}

	/**
	 * With a size of 0, the container counts as full before any byte arrives.
	 */
	public boolean isByteContainerFull()
	{
		return byteContainerLevel >= size;
	}

	public long getChunkCounter()
	{
		return chunkCounter;
	}

	public void setChunkCounter(long chunkCounter)
	{
		this.chunkCounter = chunkCounter;
	}
}
