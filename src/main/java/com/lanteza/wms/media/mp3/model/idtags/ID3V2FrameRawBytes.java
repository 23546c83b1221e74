/*
 * Holds a frame body as one opaque byte array, copied whole from the frame on read and written
 * back unchanged, so frames whose layout is not parsed can still round-trip.
 */
package com.lanteza.wms.media.mp3.model.idtags;

import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class ID3V2FrameRawBytes extends ID3V2FrameBase
{
	private byte[] rawBytes = null;

	public ID3V2FrameRawBytes(String name, int flags)
	{
		super(name, flags);
	}

	public ID3V2FrameRawBytes(String name)
	{
		super(name, 0);
	}

	@Override
	public int serializeBody(byte[] data, int offset)
	{
		int ndx = 0;

		try
		{
			if (rawBytes != null)
			{
				System.arraycopy(rawBytes, 0, data, offset + ndx, rawBytes.length);
				ndx += rawBytes.length;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(JSON.getChars("", 45 * 43), e); //$NON-NLS-1$
		}

		return ndx;
	}

	@Override
	public void deserializeBody(byte[] data, int offset, int frameEnd)
	{
		// An empty or inverted range leaves rawBytes as it was, which is null on a fresh instance,
		// so getBodySize then reports 0.
		if(offset < frameEnd)
		{
			int len = frameEnd-offset;
			rawBytes = new byte[len];
			System.arraycopy(data, offset, rawBytes, 0, len);
		}
	}

	@Override
	public int getBodySize()
	{
		return rawBytes == null?0:rawBytes.length;
	}


}
