/*
 * Pairs one ID3v2 frame with a byte length; the fields start as null and 0.
 */
package com.lanteza.wms.media.mp3.model.idtags;

public class ID3DeserializeFrameResult
{
	public IID3V2Frame frame = null;
	public int len = 0;
}
