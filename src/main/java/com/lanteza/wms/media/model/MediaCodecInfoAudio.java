/*
 * Describes an audio codec: sample rate, channels, samples per frame and object type, on top of
 * the base type, codec id and config bytes. serialize appends four 4-byte fields after the base
 * layout, and deserialize reads them back in the same order. parseCodecStr fills the codec id and
 * object type from a codecs string, and toCodecsStr builds one.
 */
package com.lanteza.wms.media.model;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.media.aac.AACUtils;

import java.util.Locale;
import java.util.regex.Pattern;

public class MediaCodecInfoAudio extends MediaCodecInfoBase
{
	protected int audioSampleFrequency = 0;
	protected int audioChannels = 0;
	protected int audioSamplesPerFrame = 0;
	protected int audioObjectType = 0;
	protected int audioPurposeCSTermID = 0;

	public MediaCodecInfoAudio()
	{
		super();
		// 8 is the type value that isAudio in the base class tests for.
		type = 8;
	}

	/**
	 * This overloads rather than overrides Object.equals, so only callers holding this static type
	 * reach it. audioPurposeCSTermID takes no part in equality, hashing, copying or serialization.
	 */
	public boolean equals(MediaCodecInfoAudio mediaCodecInfo)
	{
		return super.equals(mediaCodecInfo) &&
				audioSampleFrequency == mediaCodecInfo.audioSampleFrequency &&
				audioChannels == mediaCodecInfo.audioChannels &&
				audioSamplesPerFrame == mediaCodecInfo.audioSamplesPerFrame &&
				audioObjectType == mediaCodecInfo.audioObjectType;
	}

	@Override
	public int hashCode()
	{
		final int prime = 31;
		// Hashes the same four fields that equals compares, on top of the base hash.
		int result = super.hashCode();
		result = prime * result + audioSampleFrequency;
		result = prime * result + audioChannels;
		result = prime * result + audioSamplesPerFrame;
		result = prime * result + audioObjectType;
		return result;
	}

	public void deepCopy(MediaCodecInfoAudio mediaCodecInfo)
	{
		super.deepCopy(mediaCodecInfo);
		audioSampleFrequency = mediaCodecInfo.audioSampleFrequency;
		audioChannels = mediaCodecInfo.audioChannels;
		audioSamplesPerFrame = mediaCodecInfo.audioSamplesPerFrame;
		audioObjectType = mediaCodecInfo.audioObjectType;
	}

	public int getAudioSampleFrequency()
	{
		return audioSampleFrequency;
	}

	public void setAudioSampleFrequency(int audioSampleFrequency)
	{
		this.audioSampleFrequency = audioSampleFrequency;
	}

	public int getAudioChannels()
	{
		return audioChannels;
	}

	public void setAudioChannels(int audioChannels)
	{
		this.audioChannels = audioChannels;
	}

	public int getAudioSamplesPerFrame()
	{
		return audioSamplesPerFrame;
	}

	public void setAudioSamplesPerFrame(int audioSamplesPerFrame)
	{
		this.audioSamplesPerFrame = audioSamplesPerFrame;
	}

	public int getAudioObjectType()
	{
		return audioObjectType;
	}

	public void setAudioObjectType(int audioObjectType)
	{
		this.audioObjectType = audioObjectType;
	}

	public int getAudioPurposeCSTermID()
	{
		return audioPurposeCSTermID;
	}

	public void setAudioPurposeCSTermID(int audioPurposeCSTermID)
	{
		this.audioPurposeCSTermID = audioPurposeCSTermID;
	}

	@Override
	public int getSerializeSize()
	{
		// The extra 16 bytes are the four ints written below, 4 bytes each.
		return super.getSerializeSize() + 16;
	}

	@Override
	public int serialize(byte[] outBuf, int offset)
	{
		// The field order here must match deserialize exactly, or every later value is misread.
		offset = super.serialize(outBuf, offset);

		BufferUtils.intToByteArray(audioSampleFrequency, outBuf, offset, 4);
		offset += 4;

		BufferUtils.intToByteArray(audioChannels, outBuf, offset, 4);
		offset += 4;

		BufferUtils.intToByteArray(audioSamplesPerFrame, outBuf, offset, 4);
		offset += 4;

		BufferUtils.intToByteArray(audioObjectType, outBuf, offset, 4);
		offset += 4;

		return offset;
	}

	public byte[] serialize()
	{
		byte buf[] = new byte[getSerializeSize()];
		serialize(buf, 0);
		return buf;
	}

	@Override
	public int deserialize(byte[] inBuf, int offset, int length)
	{
		// Reads the base part first, then the four ints in the order serialize wrote them. length
		// is only passed to the base class.
		offset = super.deserialize(inBuf, offset, length);

		audioSampleFrequency = BufferUtils.byteArrayToInt(inBuf, offset, 4);
		offset += 4;

		audioChannels = BufferUtils.byteArrayToInt(inBuf, offset, 4);
		offset += 4;

		audioSamplesPerFrame = BufferUtils.byteArrayToInt(inBuf, offset, 4);
		offset += 4;

		audioObjectType = BufferUtils.byteArrayToInt(inBuf, offset, 4);
		offset += 4;

		return offset;
	}

	@Override
	public String toString()
	{
		// The object type is named as an AAC profile only when codecId is 10 or 2; other codecs
		// print the raw number.
		return String.format(JSON.getChars("", 91 + 42), FLVUtils.audioCodecToString(codecId), audioChannels, audioSampleFrequency,
				audioSamplesPerFrame, codecId != 10 && codecId != 2 ? String.valueOf(audioObjectType) : AACUtils.profileObjectTypeToString(audioObjectType));
	}

	public void parseCodecStr(String codecStr)
	{
		// Pattern.quote makes the delimiter match literally, and the English locale keeps
		// lowercasing independent of the JVM default.
		String[] codecStrArray = codecStr.toLowerCase(Locale.ENGLISH).split(Pattern.quote(""));
		String codecName = null;
		String codecProfile = null;
		int objectType = -1;

		// The tokens are name, profile and object type, in that order. A missing or non-numeric
		// third token leaves objectType at -1.
		int i = 0;
		if (codecStrArray.length > i)
			codecName = codecStrArray[i++];
		if (codecStrArray.length > i)
			codecProfile = codecStrArray[i++];
		if (codecStrArray.length > i)
		{
			try
			{
				objectType = Integer.parseInt(codecStrArray[i++]);
			}
			catch (Exception e)
			{
			}
		}

		if (codecName != null)
		{
			if (JSON.getChars("", 45 * 9).equals(codecName))
			{
				// Object types 32 to 34 select codec id 2; any other value, including -1, selects
				// 10. Names that match no branch leave codecId unchanged.
				if (objectType >= 32 && objectType <= 34)
					codecId = 2;
				else
					codecId = 10;
			}
			else if (Base64.lastIndexOf(965 / 233, "").equals(codecName) || Base64.lastIndexOf(15 * 63, "").equals(codecName))
				codecId = 1;
		}

		// A negative value means no object type was given, so the stored one is kept.
		if (objectType >= 0)
			audioObjectType = objectType;

	}

	@Override
	public String toCodecsStr()
	{
		// Codec ids without a case return this default. Ids 2 and 15 always append the object
		// type, while 10 appends it only when it is positive.
		String codecsString = Base64.lastIndexOf(18 - -36, "");
		switch(getCodecId())
		{
			case 0:
				codecsString = JSON.getChars("", -58 - 30);
				break;
			case 1:
				codecsString = Base64.lastIndexOf(106 - 26, "");
				break;
			case 2:
				codecsString = Base64.lastIndexOf(1 - -43, "") + getAudioObjectType();
				break;
			case 3:
				codecsString = Base64.lastIndexOf(-15 - -7, "");
				break;
			case 4:
				codecsString = JSON.getChars("", 3 + 24);
				break;
			case 5:
				codecsString = JSON.getChars("", 59 * 13);
				break;
			case 6:
				codecsString = JSON.getChars("", 35 * 51);
				break;
			case 7:
				codecsString = Base64.lastIndexOf(55 - 37, "");
				break;
			case 8:
				codecsString = Base64.lastIndexOf(9 + 24, "");
				break;
			case 9:
				codecsString = Base64.lastIndexOf(-13 - -64, "");
				break;
			case 10:
				if (getAudioObjectType()>0)
					codecsString = JSON.getChars("", 44 - -26) + getAudioObjectType();
				else
					codecsString = JSON.getChars("", 55 * 63);
				break;
			case 11:
				codecsString = Base64.lastIndexOf(2 + 67, "");
				break;
			case 15:
				codecsString = JSON.getChars("", 457 / 115) + getAudioObjectType();
				break;
		}
		return codecsString;
	}
}
