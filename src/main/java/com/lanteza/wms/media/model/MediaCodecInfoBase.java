/*
 * Holds the media type, codec id and optional config bytes shared by codec descriptions, and
 * writes them in a binary layout. The layout is a 1-byte version, 4-byte type, 4-byte codec id and
 * 3-byte config length, followed by the config bytes. Subclasses call these methods first and
 * append their own fields after them.
 */
package com.lanteza.wms.media.model;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;

import java.util.Arrays;

public abstract class MediaCodecInfoBase implements IMediaCodecInfo
{
	protected int version = -1;
	protected int type = -1;
	protected int codecId = -1;
	protected byte[] codecConfig = null;

	public MediaCodecInfoBase()
	{
	}

	public void deepCopy(MediaCodecInfoBase mediaCodecInfo)
	{
		// The version field is not copied. The config bytes are duplicated, so the two objects
		// never share an array.
		type = mediaCodecInfo.type;
		codecId = mediaCodecInfo.codecId;
		codecConfig = null;
		if (mediaCodecInfo.codecConfig != null)
		{
			codecConfig = new byte[mediaCodecInfo.codecConfig.length];
			System.arraycopy(mediaCodecInfo.codecConfig, 0, codecConfig, 0, codecConfig.length);
		}
	}

	public boolean equals(MediaCodecInfoBase mediaCodecInfo)
	{
		if (mediaCodecInfo == null)
			return false;
		// Arrays.equals treats two null configs as equal.
		return this.type == mediaCodecInfo.type && this.codecId == mediaCodecInfo.codecId && Arrays.equals(this.codecConfig, mediaCodecInfo.codecConfig);
	}

	@Override
	public int hashCode()
	{
		final int prime = 31;
		int result = 17;
		result = prime * result + type;
		result = prime * result + codecId;
		result = prime * result + Arrays.hashCode(codecConfig);
		return result;
	}

	public void setType(int type)
	{
		this.type = type;
	}

	public int getType()
	{
		return type;
	}

	public boolean isAudio()
	{
		return this.type == 8;
	}

	public boolean isVideo()
	{
		return this.type == 9;
	}

	public int getCodecId()
	{
		return codecId;
	}

	public void setCodecId(int codecId)
	{
		this.codecId = codecId;
	}

	public byte[] getCodecConfig()
	{
		return codecConfig;
	}

	public void setCodecConfig(byte[] codecConfig)
	{
		// Stores the caller's array itself, unlike deepCopy, so later changes to it show through.
		this.codecConfig = codecConfig;
	}

	/**
	 * A 10-byte config gives 9 + 3 + 10 = 22 bytes; with no config the size is 12.
	 */
	@Override
	public int getSerializeSize()
	{
		// version, type and codecId, then the config length and config bytes
		return 9 + (3 + (codecConfig != null ? codecConfig.length : 0));
	}

	@Override
	public int serialize(byte[] outBuf, int offset)
	{
		// Always writes version 2, whatever value deserialize stored in the version field.
		byte version = 2;

		outBuf[offset++] = version;

		BufferUtils.intToByteArray(type, outBuf, offset, 4);
		offset += 4;
		BufferUtils.intToByteArray(codecId, outBuf, offset, 4);
		offset += 4;

		if (codecConfig != null)
		{
			// The 3-byte length field only holds lengths below 16,777,216.
			BufferUtils.intToByteArray(codecConfig.length, outBuf, offset, 3);
			offset += 3;
			System.arraycopy(codecConfig, 0, outBuf, offset, codecConfig.length);
			offset += codecConfig.length;
		}
		else
		{
			BufferUtils.intToByteArray(0, outBuf, offset, 3);
			offset += 3;
		}

		return offset;
	}

	@Override
	public int deserialize(byte[] inBuf, int offset, int length)
	{
		version = inBuf[offset++];

		int configLength = 0;
		type = BufferUtils.byteArrayToInt(inBuf, offset, 4);
		offset += 4;
		codecId = BufferUtils.byteArrayToInt(inBuf, offset, 4);
		offset += 4;
		configLength = BufferUtils.byteArrayToInt(inBuf, offset, 3);
		offset += 3;

		// A zero length leaves any existing codecConfig in place rather than clearing it.
		if (configLength > 0)
		{
			codecConfig = new byte[configLength];
			System.arraycopy(inBuf, offset, codecConfig, 0, configLength);
			offset += configLength;
		}

		return offset;
	}

	@Override
	public String toCodecsStr()
	{
		return Base64.lastIndexOf(1093 / 189, "");
	}
}
