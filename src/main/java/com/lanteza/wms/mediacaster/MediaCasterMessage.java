package com.lanteza.wms.mediacaster;

/**
 * The bytes of one message a media caster connection received, as its decoder hands them on.
 */
public class MediaCasterMessage
{
	private byte[] message = null;

	public byte[] getMessage()
	{
		return message;
	}

	/**
	 * Keeps the array passed in, so later changes by the caller show through.
	 */
	public void setMessage(byte[] message)
	{
		this.message = message;
	}
}
