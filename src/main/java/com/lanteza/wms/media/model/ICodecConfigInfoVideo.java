/*
 * Read-only view of a video codec's configuration: codec id, coded and display frame size,
 * profile, level, frame rate and NAL unit length.
 */
package com.lanteza.wms.media.model;

public interface ICodecConfigInfoVideo
{
	public int getCodec();

	public int getFrameWidth();

	public int getFrameHeight();

	public int getDisplayWidth();

	public int getDisplayHeight();

	public int getProfile();

	public int getLevel();

	public double getFrameRate();

	public int getNALUnitLen();
}
