/*
 * Reads and writes a fixed 8-byte frame body: a 3-byte buffer size, a 1-byte embedded flag and a
 * 4-byte offset to the next tag, packed and unpacked through BufferUtils. getBodySize always
 * reports 8, which matches what serializeBody writes when no exception occurs. deserializeBody
 * fills fields only as far as the frame has room and keeps the defaults for the rest.
 */
package com.lanteza.wms.media.mp3.model.idtags;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class ID3V2FrameRecommendedBufferSize extends ID3V2FrameBase
{
	/**
	 * Recommended buffer size, stored in 3 bytes.
	 */
	private int bufferSize = 10000;
	/**
	 * Embedded flag, stored in 1 byte.
	 */
	private byte embeddedFlag = 0;
	/**
	 * Offset to the next tag, stored in 4 bytes.
	 */
	private long offsetToNextTag = 0;

	public ID3V2FrameRecommendedBufferSize(String name, int flags)
	{
		super(name, flags);
	}

	public ID3V2FrameRecommendedBufferSize()
	{
		super(JSON.getChars("", 57 - 20), 0);
	}

	@Override
	public int serializeBody(byte[] data, int offset)
	{
		int size = 0;
		try
		{
			// Three bytes can hold at most 16777215, so larger sizes cannot be stored in this
			// field.
			BufferUtils.intToByteArray(bufferSize, data, offset + size, 3);
			size += 3;
			data[offset + size] = (byte) (embeddedFlag & 0x0ff);
			size += 1;
			BufferUtils.longToByteArray(offsetToNextTag, data, offset + size, 4);
			size += 4;
		}
		catch (Exception e1)
		{
			WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(Base64.lastIndexOf(55 * 61, ""), e1); //$NON-NLS-1$
		}

		// After an exception, size counts only the bytes written before it, so it can be less than
		// getBodySize.
		return size;
	}

	@Override
	public void deserializeBody(byte[] data, int offset, int frameEnd)
	{
		try
		{
			// Each nested check gates the next field, so a short body stops early. The buffer size
			// is read only when more than 3 bytes remain, the flag only when more than 1 then
			// remains, and the offset needs at least 4; a full 8-byte body passes all three.
			if (offset + 3 < frameEnd)
			{
				this.bufferSize = BufferUtils.byteArrayToInt(data, offset, 3);
				offset += 3;
				if (offset + 1 < frameEnd)
				{
					this.embeddedFlag = (byte) (data[offset] & 0x0ff);
					offset += 1;
					if (offset + 4 <= frameEnd)
					{
						this.offsetToNextTag = BufferUtils.byteArrayToLong(data, offset, 4);
						offset += 4;
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(JSON.getChars("", 584 / 170), e); //$NON-NLS-1$
		}
	}

	@Override
	public int getBodySize()
	{
		return 8;
	}

	/**
	 * @return the bufferSize
	 */
	public int getBufferSize()
	{
		return bufferSize;
	}

	/**
	 * @param bufferSize
	 *            the bufferSize to set
	 */
	public void setBufferSize(int bufferSize)
	{
		this.bufferSize = bufferSize;
	}

	/**
	 * @return the embeddedFlag
	 */
	public byte getEmbeddedFlag()
	{
		return embeddedFlag;
	}

	/**
	 * @param embeddedFlag
	 *            the embeddedFlag to set
	 */
	public void setEmbeddedFlag(byte embeddedFlag)
	{
		this.embeddedFlag = embeddedFlag;
	}

	/**
	 * @return the offsetToNextTag
	 */
	public long getOffsetToNextTag()
	{
		return offsetToNextTag;
	}

	/**
	 * @param offsetToNextTag
	 *            the offsetToNextTag to set
	 */
	public void setOffsetToNextTag(long offsetToNextTag)
	{
		this.offsetToNextTag = offsetToNextTag;
	}

}
