/*
 * Abstract base for video codec configurations that reports a NAL unit length of 0 unless a
 * subclass overrides it.
 */
package com.lanteza.wms.media.model;

public abstract class CodecConfigInfoVideoBase implements ICodecConfigInfoVideo
{
	public CodecConfigInfoVideoBase()
	{
	}

	public int getNALUnitLen()
	{
		// codecs without NAL units
		return 0;
	}
}
