/*
 * Reads and writes a user-defined text frame body: one encoding byte, then a terminated
 * description and a terminated value, both in that encoding. serializeBody and getBodySize cover
 * the same three parts. deserializeBody reads them back in the same order, taking the encoding
 * from the first byte.
 */
package com.lanteza.wms.media.mp3.model.idtags;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class ID3V2FrameTextInformationUserDefined extends ID3V2FrameBase
{
	/**
	 * 1 $xx text encoding
	 */
	private int textEncoding = 3;
	/**
	 * Description of the value
	 */
	private String description = null;
	/**
	 * Text value
	 */
	private String value = null;

	public ID3V2FrameTextInformationUserDefined(String name, int flags)
	{
		super(name, flags);
	}

	public ID3V2FrameTextInformationUserDefined(String name)
	{
		super(name, 0);
	}

	public ID3V2FrameTextInformationUserDefined()
	{
		super(JSON.getChars("", 697 / 169), 0);
	}

	@Override
	public int serializeBody(byte[] data, int offset)
	{
		int ndx = 0;
		try
		{
			data[offset + ndx] = (byte) (textEncoding & 0x0ff);
			ndx++;
			// The description comes first and is terminated, which is how a reader finds where the
			// value starts.
			ndx += serializeString(description, data, offset + ndx, textEncoding, true);
			ndx += serializeString(value, data, offset + ndx, textEncoding, true);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(Base64.lastIndexOf(85 + 103, ""), e); //$NON-NLS-1$
		}

		return ndx;
	}

	@Override
	public void deserializeBody(byte[] data, int offset, int frameEnd)
	{
		try
		{
			// The body must hold more than the encoding byte; otherwise all three fields keep
			// their previous values.
			if(offset+1 < frameEnd)
			{
				textEncoding = data[offset] & 0x0ff;
				offset += 1;

				DeserializeResult ret = deserializeString(data, offset, frameEnd, textEncoding);
				this.description = ret.decodedText;
				offset += ret.byteCount;
				// The value read starts right after the description's bytes, as reported by
				// byteCount.
				ret = deserializeString(data, offset, frameEnd, textEncoding);
				this.value = ret.decodedText;
				offset += ret.byteCount;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(JSON.getChars("", 16 - 32), e); //$NON-NLS-1$
		}

	}

	@Override
	public int getBodySize()
	{
		// Example: serializeStringLen of 3 for the description and 7 for the value gives 1 + 3 + 7
		// = 11.
		return 1 + serializeStringLen(description,textEncoding, true) + serializeStringLen(value,textEncoding, true);
	}

	/**
	 * @return the value
	 */
	public String getValue()
	{
		return value;
	}

	/**
	 * @param value
	 *            the value to set
	 */
	public void setValue(String value)
	{
		this.value = value;
	}

	/**
	 * @return the textEncoding
	 */
	public int getTextEncoding()
	{
		return textEncoding;
	}

	/**
	 * @param textEncoding
	 *            the textEncoding to set
	 */
	public void setTextEncoding(int textEncoding)
	{
		this.textEncoding = textEncoding;
	}

	/**
	 * @return the description
	 */
	public String getDescription()
	{
		return description;
	}

	/**
	 * @param description
	 *            the description to set
	 */
	public void setDescription(String description)
	{
		this.description = description;
	}

}
