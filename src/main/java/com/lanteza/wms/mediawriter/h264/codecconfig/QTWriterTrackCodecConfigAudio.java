/*
 * Converts an audio sample entry's own fields to bytes and back. When the entry is pre-formatted,
 * getBytes returns the base class's kept bytes; otherwise it builds a fresh 20-byte block from
 * channel count, sample size and rate. parse lets the base skip the 16-byte header, then reads the
 * same three fields.
 */
package com.lanteza.wms.mediawriter.h264.codecconfig;

import com.lanteza.util.BufferUtils;

/**
 * Audio sample entry fields (ISO/IEC 14496-12 AudioSampleEntry after the data reference index):
 * reserved (8), channel count (2), sample size (2), pre-defined (2), reserved (2), sample rate 16.16 (4).
 */
public class QTWriterTrackCodecConfigAudio extends QTWriterTrackCodecConfig
{
	public static final int SIZE = 20;

	private int audioChannelCount = 0;
	private int audioSampleRate = 0;
	private int audioSampleSize = 16;

	public int getAudioChannelCount()
	{
		return audioChannelCount;
	}

	public void setAudioChannelCount(int audioChannelCount)
	{
		this.audioChannelCount = audioChannelCount;
	}

	public int getAudioSampleRate()
	{
		return audioSampleRate;
	}

	public void setAudioSampleRate(int audioSampleRate)
	{
		this.audioSampleRate = audioSampleRate;
	}

	public int getSize()
	{
		return SIZE;
	}

	@Override
	public byte[] getBytes()
	{
		if (isPreFormatted())
			return super.getBytes();

		// A new array is zero-filled, so every reserved and pre-defined field stays 0 without
		// being written.
		byte[] rawData = new byte[SIZE];
		BufferUtils.intToByteArray(audioChannelCount, rawData, 8, 2);
		BufferUtils.intToByteArray(audioSampleSize, rawData, 10, 2);
		// The rate is 16.16 fixed point: 44100 shifted left 16 gives 0xAC440000, with the integer
		// part in the upper two bytes and the fraction zero.
		BufferUtils.longToByteArray(((long)audioSampleRate) << 16, rawData, 16, 4);
		return rawData;
	}

	@Override
	public int parse(byte[] rawData)
	{
		int o = super.parse(rawData);
		// Parsing needs 16 + 20 = 36 bytes; anything shorter gives 0 and leaves the fields
		// unchanged.
		if (o == 0 || rawData.length < o + SIZE)
			return 0;

		audioChannelCount = BufferUtils.byteArrayToInt(rawData, o + 8, 2);
		audioSampleSize = BufferUtils.byteArrayToInt(rawData, o + 10, 2);
		audioSampleRate = (int)(BufferUtils.byteArrayToLong(rawData, o + 16, 4) >> 16);
		return o + SIZE;
	}

	@Override
	public boolean equals(Object obj)
	{
		if (!(obj instanceof QTWriterTrackCodecConfigAudio))
			return false;
		QTWriterTrackCodecConfigAudio audio = (QTWriterTrackCodecConfigAudio)obj;
		// Sample size is not compared, so two entries that differ only in it count as equal when
		// addCodecConfig looks for one to reuse.
		return audioChannelCount == audio.audioChannelCount && audioSampleRate == audio.audioSampleRate && super.equals(obj);
	}

	@Override
	public int hashCode()
	{
		return audioChannelCount * 31 + audioSampleRate;
	}
}
