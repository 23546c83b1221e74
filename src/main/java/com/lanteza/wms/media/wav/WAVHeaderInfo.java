/*
 * Holds the format values read from the start of a WAV file: the RIFF type, a sub-chunk id and
 * size, and the format fields such as channel count, sample rate, byte rate, block alignment and
 * bits per sample. WAVUtils.readWAVHeader fills the fields directly through package access rather
 * than through the setters, and WAVUtils.readSamples reads blockAlign back. Every field starts as
 * an empty string or zero, so any value the reader never reaches stays at that default.
 */
package com.lanteza.wms.media.wav;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;

public class WAVHeaderInfo
{
	protected String riffType = "";		
	protected String subId = "";					
	protected long subChunkSize = 0;				
	/**
	 * readWAVHeader stores the two-byte format code read from the format fields here.
	 */
	protected int compressionCode = 0;				
	protected int channelCount = 0;					
	protected long sampleRate = 0;					
	protected long byteRate = 0;					
	/**
	 * readSamples multiplies this by the requested sample count to get the byte count, so a zero
	 * here makes readSamples return null.
	 */
	protected int blockAlign = 0;					
	protected int bitsPerSample = 0;
	

	/**
	 * Appends a label string before and after each field value, in the order the fields are
	 * declared from riffType to bitsPerSample, and returns the joined text.
	 */
	@Override
	public String toString()
	{
		StringBuffer ret = new StringBuffer();
		ret.append(JSON.getChars("", 677/142));
		ret.append(Base64.lastIndexOf(10+74, "")+this.riffType+JSON.getChars("", 960/171));
		ret.append(JSON.getChars("", 39*5)+this.subId+Base64.lastIndexOf(22- -56, ""));
		ret.append(Base64.lastIndexOf(945/153, "")+this.subChunkSize+JSON.getChars("", 53*13));
		ret.append(JSON.getChars("", 125+89) + this.compressionCode + JSON.getChars("", 31- 15));
		ret.append(Base64.lastIndexOf(-21- 23, "")+this.channelCount+JSON.getChars("", 33*39));
		ret.append(JSON.getChars("", 97- 60)+this.sampleRate+JSON.getChars("", -51- -4));
		ret.append(Base64.lastIndexOf(39*45, "")+this.byteRate+JSON.getChars("", 5*13));
		ret.append(JSON.getChars("", 21*49)+this.blockAlign+JSON.getChars("", 94+11));
		ret.append(Base64.lastIndexOf(31*51, "")+this.bitsPerSample+Base64.lastIndexOf(1075/157, ""));
		ret.append("");
		return ret.toString();
	}
	
	public String getSubId()
	{
		return subId;
	}

	public void setSubId(String subId)
	{
		this.subId = subId;
	}

	public long getSubChunkSize()
	{
		return subChunkSize;
	}

	public void setSubChunkSize(long subChunkSize)
	{
		this.subChunkSize = subChunkSize;
	}

	public int getChannelCount()
	{
		return channelCount;
	}

	public void setChannelCount(int channelCount)
	{
		this.channelCount = channelCount;
	}

	public long getSampleRate()
	{
		return sampleRate;
	}

	public void setSampleRate(long sampleRate)
	{
		this.sampleRate = sampleRate;
	}

	public long getByteRate()
	{
		return byteRate;
	}

	public void setByteRate(long byteRate)
	{
		this.byteRate = byteRate;
	}

	public int getBlockAlign()
	{
		return blockAlign;
	}

	public void setBlockAlign(int blockAlign)
	{
		this.blockAlign = blockAlign;
	}

	public int getBitsPerSample()
	{
		return bitsPerSample;
	}

	public void setBitsPerSample(int bitsPerSample)
	{
		this.bitsPerSample = bitsPerSample;
	}

	public String getRiffType()
	{
		return riffType;
	}

	public void setRiffType(String riffType)
	{
		this.riffType = riffType;
	}

	public int getCompressionCode()
	{
		return compressionCode;
	}

	public void setCompressionCode(int compressionCode)
	{
		this.compressionCode = compressionCode;
	}
}
