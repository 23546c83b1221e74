/*
 * Holds the description of one video track, meaning coded and display dimensions, profile, level
 * and frame rate, on top of the fields in MediaCodecInfoBase. It converts that description to and
 * from several forms. serialize and deserialize add a fixed 32-byte block after the base class's
 * bytes, so they depend on the base layout and its version field. parseCodecStr fills codecId,
 * profile and level from a codec string, while toCodecsStr and toString go the other way and treat
 * codec ids 7 and 12 specially. The ICodecConfigInfoVideo getters read the same fields as the
 * plain accessors.
 */
package com.lanteza.wms.media.model;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.h265.H265CodecConfigInfo;
import com.lanteza.wms.media.h265.H265Utils;

import java.util.Locale;
import java.util.regex.Pattern;

public class MediaCodecInfoVideo extends MediaCodecInfoBase implements ICodecConfigInfoVideo
{
	protected int videoWidth = 0;
	protected int videoHeight = 0;
	protected int displayWidth = 0;
	protected int displayHeight = 0;
	protected int videoProfile = 0;
	protected int videoLevel = 0;
	protected double frameRate = 0.0;
	
	public MediaCodecInfoVideo()
	{
		// Each instance starts with the base type field set to 9 and every video field at zero.
		this.type = 9;
	}
    
    /**
     * Copies the base fields through super.deepCopy and then all seven video fields; they are all
     * primitives, so afterwards the two objects share no state from this class.
     */
    public void deepCopy(MediaCodecInfoVideo that)
    {
    	super.deepCopy(that);
    	this.videoWidth = that.videoWidth;
    	this.videoHeight = that.videoHeight;
    	this.displayWidth = that.displayWidth;
    	this.displayHeight = that.displayHeight;
    	this.videoProfile = that.videoProfile;
    	this.videoLevel = that.videoLevel;    	
    	this.frameRate = that.frameRate;    	    	
    }
    
	/**
	 * True only when super.equals holds and all seven video fields match, with the frame rates
	 * compared by == on the double values.
	 */
	public boolean equals(MediaCodecInfoVideo that)
	{
		if (super.equals(that)) 
		{
			if (this.videoWidth == that.videoWidth && this.videoHeight == that.videoHeight && this.displayWidth == that.displayWidth && this.displayHeight == that.displayHeight && this.videoProfile == that.videoProfile && this.videoLevel == that.videoLevel && this.frameRate == that.frameRate)
				return true;
		}	
						
		return false;
	}
	
	@Override
	public int hashCode()
	{
		final int prime = 31;
		int result = super.hashCode();
		result = prime * result + videoWidth;
		result = prime * result + videoHeight;
		result = prime * result + displayWidth;
		result = prime * result + displayHeight;
		result = prime * result + videoProfile;
		result = prime * result + videoLevel;
		// The frame rate is folded in as two steps, the high 32 bits of its bit pattern and then
		// the low 32 bits.
		long temp = Double.doubleToLongBits(frameRate);
		result = prime * result + (int) (temp >>> 32);
		result = prime * result + (int) temp;
		return result;
	}

	public int getVideoWidth()
	{
		return videoWidth;
	}

	public void setVideoWidth(int videoWidth)
	{
		this.videoWidth = videoWidth;
	}

	public int getVideoHeight()
	{
		return videoHeight;
	}

	public void setVideoHeight(int videoHeight)
	{
		this.videoHeight = videoHeight;
	}

	public int getVideoProfile()
	{
		return videoProfile;
	}

	public void setVideoProfile(int videoProfile)
	{
		this.videoProfile = videoProfile;
	}

	public int getVideoLevel()
	{
		return videoLevel;
	}

	public void setVideoLevel(int videoLevel)
	{
		this.videoLevel = videoLevel;
	}
	
	@Override
	public int getSerializeSize()
	{
		// Six 4-byte ints (the 8 * 3 = 24 bytes) plus the 8-byte frame rate add 32 bytes to the
		// base size; this must stay in step with serialize, which writes exactly that many.
		return super.getSerializeSize() + 8 * 3 + Double.BYTES;
	}
	
	@Override
	public int serialize(byte[] buffer, int offset)
	{
		// The base class writes first and returns the offset after its bytes. The video block
		// follows as width, height, display width, display height, profile and level, 4 bytes
		// each, then the raw bits of the frame rate in 8 bytes, and the offset just past it is
		// returned.
		offset = super.serialize(buffer, offset);
		
		BufferUtils.intToByteArray(videoWidth, buffer, offset, 4);
		offset += 4;
		
		BufferUtils.intToByteArray(videoHeight, buffer, offset, 4);
		offset += 4;
		
		BufferUtils.intToByteArray(displayWidth, buffer, offset, 4);
		offset += 4;

		BufferUtils.intToByteArray(displayHeight, buffer, offset, 4);
		offset += 4;

		BufferUtils.intToByteArray(videoProfile, buffer, offset, 4);
		offset += 4;

		BufferUtils.intToByteArray(videoLevel, buffer, offset, 4);
		offset += 4;

		BufferUtils.longToByteArray(Double.doubleToLongBits(frameRate), buffer, offset, 8);
		offset += 8;
		
		return offset;
	}

	public byte[] serialize()
	{
		// The buffer is sized by getSerializeSize, so anything written beyond that size would
		// overrun it.
		byte[] result = new byte[getSerializeSize()];
		serialize(result, 0);
		return result;
	}
	
	@Override
	public int deserialize(byte[] buffer, int offset, int len)
	{
		// Continues from the offset the base deserialize returns and reads the six ints in the
		// same order serialize wrote them.
		int p = super.deserialize(buffer, offset, len);
		
		videoWidth = BufferUtils.byteArrayToInt(buffer, p, 4);
		p += 4;

		videoHeight = BufferUtils.byteArrayToInt(buffer, p, 4);
		p += 4;
							
		displayWidth = BufferUtils.byteArrayToInt(buffer, p, 4);
		p += 4;

		displayHeight = BufferUtils.byteArrayToInt(buffer, p, 4);
		p += 4;

		videoProfile = BufferUtils.byteArrayToInt(buffer, p, 4);
		p += 4;

		videoLevel = BufferUtils.byteArrayToInt(buffer, p, 4);
		p += 4;

		// frame rate is only present from version 2 on
		if (version > 1 && p + 8 <= len)
		{
			frameRate = Double.longBitsToDouble(BufferUtils.byteArrayToLong(buffer, p, 8));
			p += 8;
		}
			
		// If the version is 1 or below, or p + 8 exceeds len, frameRate keeps the value it had
		// before the call and p ends just past the level field.
		return p;
	}

	@Override
	public int getDisplayWidth()
	{
		return displayWidth;
	}
	
	public void setDisplayWidth(int displayWidth)
	{
		this.displayWidth = displayWidth;
	}
	
	@Override
	public int getDisplayHeight()
	{
		return displayHeight;
	}
	
	public void setDisplayHeight(int displayHeight)
	{
		this.displayHeight = displayHeight;
	}
	
	@Override
	public double getFrameRate()
	{
		return frameRate;
	}
	
	public void setFrameRate(double frameRate)
	{
		this.frameRate = frameRate;
	}
	
	@Override
	public String toString()
	{
		// For codec ids 7 and 12 the profile and level are rendered by H264Utils; for any other
		// codec they print as plain numbers.
		return String.format(
			JSON.getChars("", 28 - 20), 
			FLVUtils.videoCodecToString(codecId),
			codecId == 7 || codecId == 12 ? H264Utils.profileIDCToString(videoProfile) : videoProfile+"",
			codecId == 7 || codecId == 12 ? H264Utils.levelIDCToString(videoLevel) : videoLevel+"",
			videoWidth, videoHeight,
			displayWidth, displayHeight,
			frameRate
		);
	}
	
	/**
	 * Lowercases and splits the input, then reads part 0 as the codec type, part 1 as the profile
	 * and part 2 as a decimal level. Missing parts stay null, and an absent or non-numeric level
	 * leaves -1, so videoLevel changes here only for a parsed value of zero or more.
	 */
	public void parseCodecStr(String strCodec)
	{
		String[] parts = strCodec.toLowerCase(Locale.ENGLISH).split(Pattern.quote(""));
		
		String strCodecType = null;
		String strCodecProfile = null;
		int numCodecLevel = -1;
		if (parts.length > 0)
			strCodecType = parts[0];
		
		if (parts.length > 1)
			strCodecProfile = parts[1];
		
		if (parts.length > 2)
		{
			try
			{
				numCodecLevel = Integer.parseInt(parts[2]);
			}
			catch (Exception e)
			{}
		}
	
		if (numCodecLevel >= 0)
			this.videoLevel = numCodecLevel;
		
		if (strCodecType != null)
		{
			if (Base64.lastIndexOf(218 / 33, "").equals(strCodecType))
			{			
				// Only a match on this first type sets codecId 7 and reads the profile part; the
				// second type sets codecId 12 and leaves the profile alone.
				this.codecId = 7;
				
				// Recognised profile names map to the fixed ids 66, 77, 88, 100, 110, 122, 244 or
				// 44; any other profile of six or more characters is read as hex.
				if (strCodecProfile != null)					
				{
					if (Base64.lastIndexOf(884 / 182, "").equals(strCodecProfile))
						videoProfile = 66;					
					else if (Base64.lastIndexOf(634 / 96, "").equals(strCodecProfile))
						videoProfile = 77;
					else if (Base64.lastIndexOf(-1 + 64, "").equals(strCodecProfile))
						videoProfile = 88;	
					else if (JSON.getChars("", 117 - 22).equals(strCodecProfile))
						videoProfile = 100;
					else if (Base64.lastIndexOf(43 * 51, "").equals(strCodecProfile))
						videoProfile = 110;	
					else if (JSON.getChars("", 964 / 220).equals(strCodecProfile))
						videoProfile = 122;
					else if (Base64.lastIndexOf(1418 / 239, "").equals(strCodecProfile))
						videoProfile = 244;
					else if (Base64.lastIndexOf(52 - -49, "").equals(strCodecProfile))
						videoProfile = 44;	
					else if (strCodecProfile.length() >= 6)
					{
						// hex form: profile, compatibility flags, level
						int numCodecProfile = -1;
						int numCodecCompat = -1;
						int numCodecLevel2 = -1;
						
						try
						{
							// Example: "4d401f" gives profile 0x4d = 77 from characters 0-1 and
							// level 0x1f = 31 from characters 4-5, while characters 2-3 are not
							// parsed. A pair that is not hex leaves -1, and only values above zero
							// are applied, so a hex level overrides a decimal level taken from
							// part 2.
							numCodecProfile = Integer.parseInt(strCodecProfile.substring(0, 2), 16);
						}
						catch (Exception e) {}
						
						try
						{
							numCodecLevel2 = Integer.parseInt(strCodecProfile.substring(4, 6), 16);
						}
						catch (Exception e) {}
					
						if (numCodecProfile > 0)
							videoProfile = numCodecProfile;

						if (numCodecLevel2 > 0)
							videoLevel = numCodecLevel2;
					}
				}
			}
			else if (Base64.lastIndexOf(63 - 10, "").equals(strCodecType))			
				this.codecId = 12;
		}
	}
	
	@Override
	public String toCodecsStr()
	{
		// This starting value is returned unchanged for any codec id that no case matches.
		String codecStr = Base64.lastIndexOf(115 - 9, "");
		int c = getCodecId();
		
		switch(c)
		{
			case 2:
				codecStr = Base64.lastIndexOf(11 * 51, "");
				break;
			case 3:
				codecStr = JSON.getChars("", 66 + 45);
				break;
			case 4:
				codecStr = JSON.getChars("", 67 + 68);
				break;
			case 5:
				codecStr = JSON.getChars("", 1345 / 244);
				break;
			case 6:
				codecStr = JSON.getChars("", 7 - 43);
				break;
			case 7:
			{
				int profile = getVideoProfile();
				int level = getVideoLevel();
				// The detailed form needs both values positive and appends them as decimal text;
				// for example, profile 100 and level 31 append "100" and then "31" to the prefix.
				if (level > 0 && profile > 0)
					codecStr = Base64.lastIndexOf(29 + 122, "").concat(profile + "").concat(level + ""); 
				else
					codecStr = JSON.getChars("", 116 - 46);
				break;
			}
			case 8:
				codecStr = Base64.lastIndexOf(-39 - -30, "");
				break;
			case 9:
				codecStr = Base64.lastIndexOf(15 * 53, "");
				break;
			case 10:
				codecStr = JSON.getChars("", 58 - 43);
				break;
			case 11:
				codecStr = Base64.lastIndexOf(1144 / 218, "");
				break;
			case 12:
			{
				// Takes the codec string from the decoded HVCC configuration when a config is
				// present and decodes to a non-null result.
				byte[] codecConfig = getCodecConfig();
				if (codecConfig != null)
				{
					H265CodecConfigInfo hvcc = H265Utils.decodeHVCC(codecConfig);
					if (hvcc != null)
						codecStr = hvcc.getCodecStr();
				}
				
				// When codecStr is still null after that attempt, profile and level are used as in
				// case 7, with this codec's own prefix and fallback.
				if (codecStr == null)
				{
					int profile = getVideoProfile();
					int level = getVideoLevel();
					if (level > 0 && profile > 0)
						codecStr = Base64.lastIndexOf(228 / 54, "").concat(profile + "").concat(level + ""); 
					else
						codecStr = Base64.lastIndexOf(-24 - -5, "");
				}
										
				break;
			}
		}
		
		return codecStr;
	}
	
	/**
	 * The interface getters map frame width and height to the coded videoWidth and videoHeight,
	 * and profile, level and codec to the same fields the named accessors use.
	 */
	@Override
	public int getFrameWidth()
	{
		return videoWidth;
	}

	@Override
	public int getFrameHeight()
	{
		return videoHeight;
	}

	@Override
	public int getProfile()
	{
		return videoProfile;
	}

	@Override
	public int getLevel()
	{
		return videoLevel;
	}

	@Override
	public int getCodec()
	{
		return codecId;
	}

	@Override
	public int getNALUnitLen()
	{
		// Always reports a NAL unit length of 0.
		return 0;
	}


}
