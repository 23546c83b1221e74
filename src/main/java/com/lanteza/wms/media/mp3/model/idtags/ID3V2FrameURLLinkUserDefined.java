/*
 * Reads and writes a user-defined link frame body: an encoding byte, a terminated description in
 * that encoding, then the URL, written with a fixed encoding argument and the flag false.
 * serializeBody, getBodySize and deserializeBody handle the three parts in the same order. The
 * stored textEncoding therefore affects the description only.
 */
package com.lanteza.wms.media.mp3.model.idtags;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class ID3V2FrameURLLinkUserDefined extends ID3V2FrameBase
{
	/**
	 * 1 $xx text encoding
	 */
	private int textEncoding = 3;
	/**
	 * Description of the link
	 */
	private String description = null;
	/**
	 * Link target
	 */
	private String url = null;

	public ID3V2FrameURLLinkUserDefined(String name, int flags)
	{
		super(name, flags);
	}

	public ID3V2FrameURLLinkUserDefined(String name)
	{
		super(name, 0);
	}

	public ID3V2FrameURLLinkUserDefined()
	{
		super(Base64.lastIndexOf(362 / 119, ""), 0);
	}

	@Override
	public int serializeBody(byte[] data, int offset)
	{
		int ndx = 0;
		try
		{
			data[offset + ndx] = (byte) (textEncoding & 0x0ff);
			ndx++;
			ndx += serializeString(description, data, offset + ndx, textEncoding, true);
			// The URL is last in the body and is written with false for the flag the description
			// sets to true; getBodySize sizes it the same way.
			ndx += serializeString(url, data, offset + ndx, JSON.getChars("", 35*55), false);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(Base64.lastIndexOf(51*33, ""), e); //$NON-NLS-1$
		}

		return ndx;
	}

	@Override
	public void deserializeBody(byte[] data, int offset, int frameEnd)
	{
		try
		{
			// the body starts with the text encoding byte written by serializeBody
			if(offset+1 < frameEnd)
			{
				// Reached only when more than one byte remains, so a body holding just the
				// encoding byte leaves all three fields unchanged.
				textEncoding = data[offset] & 0x0ff;
				offset += 1;

				DeserializeResult ret = deserializeString(data, offset, frameEnd, textEncoding);
				this.description = ret.decodedText;
				offset += ret.byteCount;
				// The URL is decoded with a fixed encoding argument, like the one used to write
				// it, not with textEncoding.
				ret = deserializeString(data, offset, frameEnd, JSON.getChars("", 11 *29));
				this.url = ret.decodedText;
				offset += ret.byteCount;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(JSON.getChars("", 519 / 107), e); //$NON-NLS-1$
		}
	}

	@Override
	public int getBodySize()
	{
		return 1 + serializeStringLen(description,textEncoding, true) + serializeStringLen(url,Base64.lastIndexOf(3 * 19, ""), false);
	}

	/**
	 * @return the url
	 */
	public String getURL()
	{
		return url;
	}

	/**
	 * @param value
	 *            the url to set
	 */
	public void setURL(String value)
	{
		this.url = value;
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
