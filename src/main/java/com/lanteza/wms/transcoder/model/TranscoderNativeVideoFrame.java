/*
 * Holds one picture in public fields with matching getters and setters. None of the setters check
 * their values, so the frame's consistency depends entirely on whoever fills it. A frame whose
 * bytes are still null reports both hasFrameData and isLoaded as false.
 */
package com.lanteza.wms.transcoder.model;

/**
 * A picture handed across the native transcoder boundary: pixel bytes (fourcc, stride, start
 * offset, width, height), where it goes on a destination frame (dst x/y/width/height/align, for
 * overlays) and the timecode of a grabbed frame.
 */
public class TranscoderNativeVideoFrame
{
	public byte[] bytes = null;
	public int fourcc = 0;
	public int stride = 0;
	/**
	 * Index in bytes where the picture starts, so a picture can begin partway into its buffer.
	 */
	public int frameStartOffset = 0;
	public int width = 0;
	public int height = 0;
	public int dstX = 0;
	public int dstY = 0;
	public int dstWidth = 0;
	public int dstHeight = 0;
	public int dstAlign = 0;
	/**
	 * -1 until a timecode is set.
	 */
	public long timecode = -1;

	public boolean hasFrameData()
	{
		return bytes != null;
	}

	/**
	 * The same test as hasFrameData: loaded just means bytes is non-null.
	 */
	public boolean isLoaded()
	{
		return hasFrameData();
	}

	public byte[] getBytes()
	{
		return bytes;
	}

	public void setBytes(byte[] bytes)
	{
		this.bytes = bytes;
	}

	public int getFourcc()
	{
		return fourcc;
	}

	public void setFourcc(int fourcc)
	{
		this.fourcc = fourcc;
	}

	public int getStride()
	{
		return stride;
	}

	public void setStride(int stride)
	{
		this.stride = stride;
	}

	public int getFrameStartOffset()
	{
		return frameStartOffset;
	}

	public void setFrameStartOffset(int frameStartOffset)
	{
		this.frameStartOffset = frameStartOffset;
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

	public int getDstX()
	{
		return dstX;
	}

	public void setDstX(int dstX)
	{
		this.dstX = dstX;
	}

	public int getDstY()
	{
		return dstY;
	}

	public void setDstY(int dstY)
	{
		this.dstY = dstY;
	}

	public int getDstWidth()
	{
		return dstWidth;
	}

	public void setDstWidth(int dstWidth)
	{
		this.dstWidth = dstWidth;
	}

	public int getDstHeight()
	{
		return dstHeight;
	}

	public void setDstHeight(int dstHeight)
	{
		this.dstHeight = dstHeight;
	}

	public int getDstAlign()
	{
		return dstAlign;
	}

	public void setDstAlign(int dstAlign)
	{
		this.dstAlign = dstAlign;
	}

	public long getTimecode()
	{
		return timecode;
	}

	public void setTimecode(long timecode)
	{
		this.timecode = timecode;
	}
}
