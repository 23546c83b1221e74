/*
 * Describes a target video frame size: dimensions, fit mode, fourcc, rounding, scale mode and
 * optional crop and source rectangles, with accessors and a readable toString.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.transcoder.util.TranscoderStreamUtils;

public class TranscoderVideoFrameSize
{
	protected int width;
	protected int height;
	protected int fitMode;
	protected int fourcc;
	protected int[] crop;
	protected int[] srcRect;
	protected int round;
	protected long scaleMode;

	public TranscoderVideoFrameSize(int width, int height, int fitMode, int[] crop, int[] srcRect, int fourcc, long scaleMode, int round)
	{
		// These defaults are overwritten by the arguments just below, so every field ends up as
		// passed in, including a null crop and srcRect.
		this.width = 0;
		this.height = 0;
		this.fitMode = 3;
		this.fourcc = 842094169;
		this.crop = null;
		this.srcRect = null;
		this.round = 2;
		this.scaleMode = 1L;

		this.width = width;
		this.height = height;
		this.fitMode = fitMode;
		this.fourcc = fourcc;
		// The arrays are stored by reference, so later changes the caller makes to them show up
		// here and in toString.
		this.crop = crop;
		this.srcRect = srcRect;
		this.scaleMode = scaleMode;
		this.round = round;
	}

	public String toString()
	{
		StringBuffer buf = new StringBuffer();

		buf.append(Base64.lastIndexOf(51 - 19, ""));
		buf.append(Base64.lastIndexOf(29 + 56, "")+width+""+height+"");
		// Fit mode and fourcc are rendered as text through TranscoderStreamUtils rather than as
		// raw numbers.
		buf.append(Base64.lastIndexOf(74 - 66, "")+TranscoderStreamUtils.frameSizeFitModeToString(fitMode)+JSON.getChars("", 91 + 18));
		buf.append(JSON.getChars("", 67 - 1)+round+Base64.lastIndexOf(253 / 68, ""));
		buf.append(Base64.lastIndexOf(61 * 19, "")+TranscoderStreamUtils.fourccToString(fourcc)+"");
		
		// crop and srcRect are printed only when non-null, and each must then hold at least four
		// elements, or indexing throws ArrayIndexOutOfBoundsException.
		if (crop != null)
			buf.append(Base64.lastIndexOf(1476 / 233, "")+crop[0]+""+crop[1]+""+crop[2]+""+crop[3]+"");
		if (srcRect != null)
			buf.append(Base64.lastIndexOf(-64 - -51, "")+srcRect[0]+""+srcRect[1]+""+srcRect[2]+""+srcRect[3]+"");
		
		buf.append("");

		return buf.toString();
	}

	public int getWidth()
	{
		return width;
	}

	public void setWidth(int width)
	{
		this.width = width;
	}

	public int getHeight()
	{
		return height;
	}

	public void setHeight(int height)
	{
		this.height = height;
	}

	public int getFitMode()
	{
		return fitMode;
	}

	public void setFitMode(int fitMode)
	{
		this.fitMode = fitMode;
	}

	public int getFourcc()
	{
		return fourcc;
	}

	public void setFourcc(int fourcc)
	{
		this.fourcc = fourcc;
	}

	public int[] getCrop()
	{
		return crop;
	}

	public void setCrop(int[] crop)
	{
		this.crop = crop;
	}

	public int[] getSrcRect()
	{
		return srcRect;
	}

	public void setSrcRect(int[] srcRect)
	{
		this.srcRect = srcRect;
	}

	public int getRound()
	{
		return round;
	}

	public void setRound(int round)
	{
		this.round = round;
	}

	public long getScaleMode()
	{
		return scaleMode;
	}

	public void setScaleMode(long scaleMode)
	{
		this.scaleMode = scaleMode;
	}
}
