package com.lanteza.wms.timedtext.cea608;

import com.lanteza.wms.media.h264.H264SEIMessage;
import com.lanteza.wms.media.h264.H264SEIMessages;

/**
 * Finds the H.264 SEI messages that carry CEA-608 captions (user data registered by ITU-T T.35, "GA94", type 3).
 */
public class CEA608SEIMessageUtils
{
	public static final int SEI_PAYLOADTYPE_USERDATA_REGISTERED = 4;

	public static boolean isCEA608Caption(H264SEIMessage seiMessage)
	{
		if (seiMessage == null || seiMessage.getPayloadType() != SEI_PAYLOADTYPE_USERDATA_REGISTERED)
			return false;

		byte[] data = seiMessage.getPayloadBuffer();
		int offset = seiMessage.getPayloadOffset();
		byte[] startCode = ClosedCaptionCEA608Utils.SEI_STARTCODE;
		// There must be at least one byte after the start code. The payload must be longer than
		// the start code, and that byte must lie inside the buffer.
		if (data == null || seiMessage.getPayloadLen() <= startCode.length || offset + startCode.length >= data.length)
			return false;

		for (int i = 0; i < startCode.length; i++)
		{
			if (data[offset + i] != startCode[i])
				return false;
		}
		return data[offset + startCode.length] == 0x03;
	}

	/**
	 * Removes the caption messages; returns true if any was removed (the set is then marked modified).
	 */
	public static boolean removeCEA608Captions(H264SEIMessages seiMessages)
	{
		boolean removed = false;
		if (seiMessages == null)
			return removed;

		// Walks backwards so that removing an index never shifts messages that have not been
		// checked yet.
		for (int i = seiMessages.getMessageCount() - 1; i >= 0; i--)
		{
			if (isCEA608Caption(seiMessages.getMessage(i)))
			{
				seiMessages.removeMessage(i);
				removed = true;
			}
		}
		if (removed)
			seiMessages.setModified(true);
		return removed;
	}
}
