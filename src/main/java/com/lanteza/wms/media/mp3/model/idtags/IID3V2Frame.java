package com.lanteza.wms.media.mp3.model.idtags;

/**
 * One ID3v2 frame: 10 byte header (id, synchsafe size, flags) and a body.
 */
public interface IID3V2Frame
{
	public String getIdStr();

	public void setIdStr(String idStr);

	public int getFlags();

	public void setFlags(int flags);

	public int getSize();

	public String getMapIdStr();

	/**
	 * Writes this frame into b from b_offset; b must have room for the 10 byte header and the
	 * body.
	 */
	public int serialize(byte[] b, int b_offset);

	public int getBodySize();

	public void deserializeBody(byte[] b, int offset, int byteCount);

	public int serializeBody(byte[] b, int offset);
}
