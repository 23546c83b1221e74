/*
 * Returns data rewritten for the given frame type and timecode.
 */
package com.lanteza.util;

import java.nio.ByteBuffer;

public interface IFLVWriterAdjustTimecode
{
	public ByteBuffer adjustDataTimecode(ByteBuffer data, byte frameType, long timecode);
}
