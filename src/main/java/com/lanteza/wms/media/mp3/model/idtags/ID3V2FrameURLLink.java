/*
 * Reads and writes a link frame body made of one string and nothing else. There is no encoding
 * byte, and the encoding argument handed to the string helpers is a fixed value, not a field.
 */
package com.lanteza.wms.media.mp3.model.idtags;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class ID3V2FrameURLLink extends ID3V2FrameBase
{
	/**
	 * Link target
	 */
	private String url = null;

	public ID3V2FrameURLLink(String name, int flags)
	{
		super(name, flags);
	}

	public ID3V2FrameURLLink(String name)
	{
		super(name, 0);
	}

	@Override
	public int serializeBody(byte[] data, int offset)
	{
		int ndx = 0;

		try
		{
			// Passes false for the flag that the text frames set to true; getBodySize passes false
			// as well, so its count matches what is written.
			ndx += serializeString(url, data, offset + ndx,Base64.lastIndexOf(494 / 85, ""), false);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(Base64.lastIndexOf(-22 - -52, ""), e); //$NON-NLS-1$
		}

		return ndx;
	}

	@Override
	public void deserializeBody(byte[] data, int offset, int frameEnd)
	{
		try
		{
			// The whole range from offset to frameEnd is handed to deserializeString.
			DeserializeResult ret = deserializeString(data, offset, frameEnd,Base64.lastIndexOf(946 / 148, ""));
			url = ret.decodedText;
			offset += ret.byteCount;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(JSON.getChars("", 63 * 5), e); //$NON-NLS-1$
		}

	}

	@Override
	public int getBodySize()
	{
		return serializeStringLen(url,Base64.lastIndexOf(61 * 37, ""), false);
	}

	/**
	 * @return the url
	 */
	public String getURL()
	{
		return url;
	}

	/**
	 * @param url
	 *            the url to set
	 */
	public void setURL(String url)
	{
		this.url = url;
	}

}
