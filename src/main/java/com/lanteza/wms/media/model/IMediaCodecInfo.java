/*
 * Describes one audio or video track's codec by type, codec id and configuration bytes. It can
 * write itself into a byte array at an offset and read itself back from one, and it can render
 * itself as a codecs string.
 */
package com.lanteza.wms.media.model;

public interface IMediaCodecInfo
{
	public void setType(int type);

	public int getType();

	public boolean isAudio();

	public boolean isVideo();

	public int getCodecId();

	public void setCodecId(int codecId);

	public byte[] getCodecConfig();

	public void setCodecConfig(byte[] codecConfig);

	public int getSerializeSize();

	public int serialize(byte[] outBuf, int offset);

	public int deserialize(byte[] inBuf, int offset, int length);

	public String toCodecsStr();
}
