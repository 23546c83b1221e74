/*
 * Holds video track properties for smooth streaming and converts them to and from binary with
 * DataOutputStream and DataInputStream. serialize always writes version 2: bitrate, width and
 * height, track duration, fourCC as a UTF string, a short length with codecPrivateData, then
 * display width and height. deserialize reads the same order but reads the display size only for
 * versions above 1. Version 1 data therefore still decodes and takes its display size from width
 * and height. Exceptions are logged; serialize then returns null, and deserialize returns what it
 * had read so far.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer;

import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

public class SmoothStreamingMediaInfoVideo
{
	/**
	 * -1 marks the bitrate and dimensions as unknown; the display size is kept apart from the
	 * coded width and height.
	 */
	private int bitrate = -1;
	private int width = -1;
	private int height = -1;

	private int displayWidth = -1;
	private int displayHeight = -1;
	private long trackDuration = 0;
	private String fourCC = "";
	private byte[] codecPrivateData = null;

	public static SmoothStreamingMediaInfoVideo deserialize(byte serializedHeader[], int offset, int length)
	{
		SmoothStreamingMediaInfoVideo info = new SmoothStreamingMediaInfoVideo();

		ByteArrayInputStream bis;
		try
		{
			bis = new ByteArrayInputStream(serializedHeader, offset, length);
			DataInputStream dis = new DataInputStream(bis);
			byte version = dis.readByte();

			info.bitrate = dis.readInt();
			info.width = dis.readInt();
			info.height = dis.readInt();

			// The display size falls back to the coded size; only a version above 1 overwrites it
			// below.
			info.displayWidth = info.width;
			info.displayHeight = info.height;

			info.trackDuration = dis.readLong();
			info.fourCC = dis.readUTF();
			short len = dis.readShort();
			// A length of 0 leaves codecPrivateData null.
			if (len > 0)
			{
				info.codecPrivateData = new byte[len];
				dis.read(info.codecPrivateData);
			}

			if (version > 1)
			{
				info.displayWidth = dis.readInt();
				info.displayHeight = dis.readInt();
			}

		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SmoothStreamingMediaInfoVideo.class).error(Base64.lastIndexOf(21 * 33, ""), e);
		}

		return info;
	}

	public byte[] serialize()
	{
		byte[] serializedHeader;

		ByteArrayOutputStream bos;
		try
		{
			bos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(bos);
			// With a 4-character ASCII fourCC and 10 bytes of codec data, this writes 1 + 12 + 8 +
			// 6 + 2 + 10 + 8 = 47 bytes.
			byte version = 2;
			dos.writeByte(version);

			dos.writeInt(bitrate);
			dos.writeInt(width);
			dos.writeInt(height);
			dos.writeLong(trackDuration);
			dos.writeUTF(fourCC == null ? "" : fourCC);

			if (codecPrivateData != null)
			{
				dos.writeShort((short) codecPrivateData.length);
				dos.write(codecPrivateData);
			}
			else
			{
				dos.writeShort((short) 0);
			}

			// The display size goes last, so a reader that stops after the codec data, as
			// deserialize does for version 1, still finds every earlier field in place.
			dos.writeInt(displayWidth);
			dos.writeInt(displayHeight);

			serializedHeader = bos.toByteArray();
		}
		catch (Exception e)
		{
			serializedHeader = null;
			WMSLoggerFactory.getLogger(SmoothStreamingMediaInfoVideo.class).error(Base64.lastIndexOf(103 - 48, ""), e);
		}

		return serializedHeader;
	}

	public int getVideoBitrate()
	{
		return bitrate;
	}

	public void setVideoBitrate(int bitrate)
	{
		this.bitrate = bitrate;
	}

	public String getVideoFourCC()
	{
		return fourCC;
	}

	public void setVideoFourCC(String fourCC)
	{
		this.fourCC = fourCC;
	}

	public int getVideoWidth()
	{
		return width;
	}

	public void setVideoWidth(int width)
	{
		this.width = width;
	}

	public int getVideoHeight()
	{
		return height;
	}

	public void setVideoHeight(int height)
	{
		this.height = height;
	}

	public long getVideoTrackDuration()
	{
		return trackDuration;
	}

	public void setVideoTrackDuration(long trackDuration)
	{
		this.trackDuration = trackDuration;
	}

	public byte[] getVideoCodecPrivateData()
	{
		return codecPrivateData;
	}

	public void setVideoCodecPrivateData(byte[] codecPrivateData)
	{
		this.codecPrivateData = codecPrivateData;
	}

	public int getDisplayWidth()
	{
		return displayWidth;
	}

	public void setDisplayWidth(int displayWidth)
	{
		this.displayWidth = displayWidth;
	}

	public int getDisplayHeight()
	{
		return displayHeight;
	}

	public void setDisplayHeight(int displayHeight)
	{
		this.displayHeight = displayHeight;
	}
	
}
