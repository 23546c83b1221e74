/*
 * Pairs a set of ID3 frames with a byte length; the fields start as null and 0.
 */
package com.lanteza.wms.media.mp3.model.idtags;

public class ID3DeserializeFramesResult
{
	public ID3Frames frames = null;
	public int len = 0;
}
