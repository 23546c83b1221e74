package com.lanteza.wms.httpstreamer.sanjosestreaming.util;

/*
 * The AES key of an encrypted HDS stream: the key (hex and bytes), the URL the player fetches it from, and the key bytes for repeaters.
 */
public class SanJoseEncInfo
{
	private String encKey = null;
	private String encUrl = null;
	private byte[] encKeyBytes = null;
	/**
	 * The repeater bytes are separate from the key bytes and stay null until set.
	 */
	private byte[] encRepeaterBytes = null;
	/**
	 * Starts false and only setInternal changes it.
	 */
	private boolean internal = false;

	/**
	 * The URL is fixed here. The hex key and the key bytes each have their own setter, so a caller
	 * replacing one must keep the other in step.
	 */
	public SanJoseEncInfo(String encKey, byte[] encKeyBytes, String encUrl)
	{
		this.encKey = encKey;
		this.encKeyBytes = encKeyBytes;
		this.encUrl = encUrl;
	}

	public String getEncKey()
	{
		return encKey;
	}

	public void setEncKey(String encKey)
	{
		this.encKey = encKey;
	}

	public String getEncUrl()
	{
		return encUrl;
	}

	public byte[] getEncKeyBytes()
	{
		return encKeyBytes;
	}

	public void setEncKeyBytes(byte[] encKeyBytes)
	{
		this.encKeyBytes = encKeyBytes;
	}

	public byte[] getEncRepeaterBytes()
	{
		return encRepeaterBytes;
	}

	public void setEncRepeaterBytes(byte[] encRepeaterBytes)
	{
		this.encRepeaterBytes = encRepeaterBytes;
	}

	public boolean isInternal()
	{
		return internal;
	}

	public void setInternal(boolean internal)
	{
		this.internal = internal;
	}
}
