package com.lanteza.wms.request;

import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.nio.ByteBuffer;

/**
 * One incoming RTMP message that is not media (command, data, shared object, control): its
 * header values and the body, filled chunk by chunk until it is no longer partial.
 */
public class RequestFunction
{
	private int size = 0;
	private int src = 0;
	private int type = 0;
	private long timecode = 0;
	private int wmsNumber = 0;
	private int headerSize = 0;
	private byte[] data = null;
	private int level = 0;
	private AMFDataList message = null;

	public int getSize()
	{
		return size;
	}

	public void setSize(int size)
	{
		this.size = size;
		// Bytes already received are kept up to the new size. Shrinking below level cuts level, so
		// the message stops being partial.
		byte[] newData = new byte[size];
		if (data != null)
			System.arraycopy(data, 0, newData, 0, Math.min(level, size));
		data = newData;
		if (level > size)
			level = size;
	}

	public int getSrc()
	{
		return src;
	}

	public void setSrc(int src)
	{
		this.src = src;
	}

	public int getType()
	{
		return type;
	}

	public void setType(int type)
	{
		this.type = type;
	}

	public long getTimecode()
	{
		return timecode;
	}

	public void setTimecode(long timecode)
	{
		this.timecode = timecode;
	}

	public int getWmsNumber()
	{
		return wmsNumber;
	}

	public void setWmsNumber(int wmsNumber)
	{
		this.wmsNumber = wmsNumber;
	}

	public int getHeaderSize()
	{
		return headerSize;
	}

	public void setHeaderSize(int headerSize)
	{
		this.headerSize = headerSize;
	}

	/**
	 * Appends body bytes; what goes beyond the size is dropped.
	 */
	public void addData(byte[] buf, int offset, int len)
	{
		if (data == null)
			data = new byte[size];
		// Bytes beyond size are dropped. For example, with size 100, level 90 and len 20, only 10
		// bytes are copied. A len of zero or less copies nothing.
		int n = Math.min(len, size - level);
		if (n > 0)
		{
			System.arraycopy(buf, offset, data, level, n);
			level += n;
			// The cached parse is cleared so that getMessage reads the new bytes.
			message = null;
		}
	}

	public boolean isPartial()
	{
		return level < size;
	}

	public byte[] getData()
	{
		return data;
	}

	/**
	 * The body as a list of AMF values. AMF3 commands and data (types 17 and 15) carry one
	 * format byte before the AMF0 list.
	 */
	public AMFDataList getMessage()
	{
		if (message == null && data != null)
		{
			try
			{
				int offset = (type == 17 || type == 15) ? 1 : 0;
				// The clamp keeps the wrap length from going negative when no bytes have arrived
				// yet.
				if (offset > level)
					offset = level;
				message = new AMFDataList(ByteBuffer.wrap(data, offset, level - offset));
			}
			catch (Exception e)
			{
				// On a parse error message stays null, so the next call parses again.
				WMSLoggerFactory.getLogger(RequestFunction.class).error("RequestFunction.getMessage: ", e);
			}
		}
		return message;
	}

	public String toString()
	{
		return "RequestFunction[type:" + type + " src:" + src + " size:" + size + " cid:" + wmsNumber + "]";
	}
}
