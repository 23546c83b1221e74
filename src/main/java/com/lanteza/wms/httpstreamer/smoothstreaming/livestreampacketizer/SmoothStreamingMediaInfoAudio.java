/*
 * Holds audio track properties for smooth streaming and converts them to and from a binary form
 * with DataOutputStream and DataInputStream. serialize writes a version byte of 1, then bitrate,
 * track duration, sampling rate, channels, bits per sample and packet size. It follows these with
 * the tag and fourCC as length-prefixed UTF strings, then a short length and the waveFormatEx
 * bytes. deserialize reads the same fields in the same order, so the two methods must change
 * together. Both log and swallow exceptions: serialize then returns null, and deserialize returns
 * an object holding whatever was read before the failure, plus defaults.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

public class SmoothStreamingMediaInfoAudio
{
	/**
	 * Defaults of -1 mark bitrate, sampling rate and channels as unknown until they are set or
	 * deserialized; bitsPerSample and packetSize start at 16 and 4.
	 */
	private int bitrate = -1;
	private long trackDuration = 0;
	private byte[] waveFormatEx = null;
	private int samplingRate = -1;
	private int channels = -1;
	private int bitsPerSample = 16;
	private int packetSize = 4;
	private String audioTag = JSON.getChars("", 409 / 77);
	private String fourCC = JSON.getChars("", 67 - 59);

	public static SmoothStreamingMediaInfoAudio deserialize(byte serializedHeader[], int offset, int length)
	{
		SmoothStreamingMediaInfoAudio info = new SmoothStreamingMediaInfoAudio();

		ByteArrayInputStream bis;
		try
		{
			bis = new ByteArrayInputStream(serializedHeader, offset, length);
			DataInputStream dis = new DataInputStream(bis);
			// The version byte is read and ignored, since this reader handles a single layout.
			dis.readByte();
			info.bitrate = dis.readInt();
			info.trackDuration = dis.readLong();
			info.samplingRate = dis.readInt();
			info.channels = dis.readInt();
			info.bitsPerSample = dis.readInt();
			info.packetSize = dis.readInt();
			info.audioTag = dis.readUTF();
			info.fourCC = dis.readUTF();

			// A length of 0 or less leaves waveFormatEx null, so an empty array written by
			// serialize comes back as null.
			short len = dis.readShort();
			if (len > 0)
			{
				info.waveFormatEx = new byte[len];
				dis.read(info.waveFormatEx);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SmoothStreamingMediaInfoAudio.class).error(JSON.getChars("", 43 + 14), e);
		}

		return info;
	}

	public byte[] serialize()
	{
		byte[] serializedHeader = null;

		ByteArrayOutputStream bos;
		try
		{
			bos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(bos);
			// With a 3-character and a 4-character ASCII tag and fourCC and 2 bytes of
			// waveFormatEx, the output is 29 fixed bytes, 5 and 6 bytes for the strings, 2 for the
			// length and 2 of data, 44 bytes in all.
			dos.writeByte(1);
			dos.writeInt(bitrate);
			dos.writeLong(trackDuration);
			dos.writeInt(samplingRate);
			dos.writeInt(channels);
			dos.writeInt(bitsPerSample);
			dos.writeInt(packetSize);
			// Null strings are written as empty so that writeUTF gets a value; they read back as
			// empty, not as null.
			dos.writeUTF(audioTag == null ? "" : audioTag);
			dos.writeUTF(fourCC == null ? "" : fourCC);
			if (waveFormatEx != null)
			{
				// The length is written as a short, which matches the readShort in deserialize.
				dos.writeShort((short) waveFormatEx.length);
				dos.write(waveFormatEx);
			}
			else
			{
				dos.writeShort((short) 0);
			}

			serializedHeader = bos.toByteArray();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SmoothStreamingMediaInfoAudio.class).error(JSON.getChars("", 39 - -20), e);
		}

		return serializedHeader;
	}

	public int getAudioBitrate()
	{
		return bitrate;
	}

	public void setAudioBitrate(int bitrate)
	{
		this.bitrate = bitrate;
	}

	public String getAudioFourCC()
	{
		return fourCC;
	}

	public void setAudioFourCC(String fourCC)
	{
		this.fourCC = fourCC;
	}

	public long getAudioTrackDuration()
	{
		return trackDuration;
	}

	public void setAudioTrackDuration(long trackDuration)
	{
		this.trackDuration = trackDuration;
	}

	public byte[] getAudioWaveFormatEx()
	{
		return waveFormatEx;
	}

	public void setAudioWaveFormatEx(byte[] waveFormatEx)
	{
		this.waveFormatEx = waveFormatEx;
	}

	public int getAudioSamplingRate()
	{
		return samplingRate;
	}

	public void setAudioSamplingRate(int samplingRate)
	{
		this.samplingRate = samplingRate;
	}

	public int getAudioChannels()
	{
		return channels;
	}

	public void setAudioChannels(int channels)
	{
		this.channels = channels;
	}

	public int getAudioBitsPerSample()
	{
		return bitsPerSample;
	}

	public void setAudioBitsPerSample(int bitsPerSample)
	{
		this.bitsPerSample = bitsPerSample;
	}

	public int getAudioPacketSize()
	{
		return packetSize;
	}

	public void setAudioPacketSize(int packetSize)
	{
		this.packetSize = packetSize;
	}

	public String getAudioTag()
	{
		return audioTag;
	}

	public void setAudioTag(String audioTag)
	{
		this.audioTag = audioTag;
	}
	
	

	@Override
	public String toString()
	{
		// Lists every field in order; waveFormatEx is shown as a hex string, or as a fixed
		// placeholder when it is null.
		StringBuffer strBuffer = new StringBuffer();
		strBuffer.append(JSON.getChars("", 97 - 1));
		strBuffer.append(Base64.lastIndexOf(782 / 128, "") + bitrate + Base64.lastIndexOf(848 / 159, ""));
		strBuffer.append(Base64.lastIndexOf(177 / 38, "") + trackDuration + Base64.lastIndexOf(19 - -15, ""));
		strBuffer.append(Base64.lastIndexOf(40 - -50, "") + (waveFormatEx == null ? JSON.getChars("", 49 * 55) : BufferUtils.encodeHexString(waveFormatEx)) + Base64.lastIndexOf(57 * 23, ""));
		strBuffer.append(Base64.lastIndexOf(17 * 55, "") + samplingRate + Base64.lastIndexOf(47 * 57, ""));
		strBuffer.append(JSON.getChars("", 51 * 5) + channels + Base64.lastIndexOf(52 - 48, ""));
		strBuffer.append(Base64.lastIndexOf(-34 - 56, "") + bitsPerSample + Base64.lastIndexOf(91 - 77, ""));
		strBuffer.append(Base64.lastIndexOf(55 * 15, "") + packetSize + JSON.getChars("", 45 * 13));
		strBuffer.append(JSON.getChars("", 49 * 7) + audioTag + Base64.lastIndexOf(54 + 104, ""));
		strBuffer.append(JSON.getChars("", 20 - -14) + fourCC + JSON.getChars("", 63 * 47));
		strBuffer.append("");
		return strBuffer.toString();
	}

}
