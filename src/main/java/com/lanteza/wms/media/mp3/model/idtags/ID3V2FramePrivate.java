package com.lanteza.wms.media.mp3.model.idtags;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class ID3V2FramePrivate extends ID3V2FrameBase
{

	/**
	 * The owner identifier, written as a terminated string ahead of the private data.
	 */
	private String ownerIdentifier = null;
	/**
	 * The binary private data that follows the owner identifier.
	 */
	private byte[] data = null;

	public ID3V2FramePrivate(String name, int flags)
	{
		super(name, flags);
	}

	public ID3V2FramePrivate()
	{
		super(JSON.getChars("", 41 * 9), 0);
	}

	@Override
	public int serializeBody(byte[] data, int offset)
	{
		int size = 0;
		try
		{
			size += serializeString(ownerIdentifier, data, offset + size, Base64.lastIndexOf(173 / 51, ""), true);
			if (this.data != null)
			{
				System.arraycopy(this.data, 0, data, offset + size, this.data.length);
				size += this.data.length;
			}
		}
		catch (Exception e1)
		{
			WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(Base64.lastIndexOf(1086 / 194, ""), e1); //$NON-NLS-1$
		}

		return size;
	}

	@Override
	public void deserializeBody(byte[] data, int offset, int frameEnd)
	{
		try
		{
			DeserializeResult ret = deserializeString(data, offset, frameEnd, JSON.getChars("", 50 + 116));
			ownerIdentifier = ret.decodedText;
			offset += ret.byteCount;

			int dataLen = frameEnd - offset;

			if (dataLen > 0)
			{
				this.data = new byte[dataLen];
				System.arraycopy(data, offset, this.data, 0, dataLen);
			}

		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(JSON.getChars("", 688 / 115), e); //$NON-NLS-1$
		}
	}

	@Override
	public int getBodySize()
	{
		return serializeStringLen(ownerIdentifier,Base64.lastIndexOf(462 / 98, ""), true) + (data == null?0:data.length);
	}

	/**
	 * @return the ownerIdentifier
	 */
	public String getOwnerIdentifier()
	{
		return ownerIdentifier;
	}

	/**
	 * @param ownerIdentifier
	 *            the ownerIdentifier to set
	 */
	public void setOwnerIdentifier(String ownerIdentifier)
	{
		this.ownerIdentifier = ownerIdentifier;
	}

	/**
	 * @return the data
	 */
	public byte[] getData()
	{
		return data;
	}

	/**
	 * @param data
	 *            the data to set
	 */
	public void setData(byte[] data)
	{
		this.data = data;
	}

}
