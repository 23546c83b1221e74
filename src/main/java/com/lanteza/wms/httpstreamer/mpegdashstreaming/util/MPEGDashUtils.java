/*
 * Static helpers for MPEG-DASH streaming. They resolve CENC encryption parameters for VOD and live
 * chunks, map numeric codec ids to codec strings, format durations, aspect ratios and frame rates,
 * and translate between names and indexes of the IMPEGDashConstants tables. Each getCencInfo
 * overload tries the key file first and calls the module callback only when that load fails.
 * Lookup results are array indexes, so their meaning depends on the order of the constant tables.
 */
package com.lanteza.wms.httpstreamer.mpegdashstreaming.util;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.drm.cenc.CencInfo;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.file.IHTTPStreamerMPEGDashIndex;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.httpstreamer.HTTPStreamerAdapterMPEGDashStreamer;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.httpstreamer.HTTPStreamerSessionMPEGDash;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.livestreampacketizer.LiveStreamPacketizerMPEGDash;
import com.lanteza.wms.media.ac3.AC3Utils;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;

public class MPEGDashUtils
{
	/**
	 * VOD variant. It fills encCencInfoParams, creating one when null. When the key-file load
	 * succeeds, the object is returned without checking KID or key bytes. The VOD chunk callback
	 * runs only when that load fails, and httpSession must then be an HTTPStreamerSessionMPEGDash
	 * or the cast throws ClassCastException.
	 */
	public static CencInfo getCencInfo(IApplicationInstance appInstance, String keyFile,IHTTPStreamerSession httpSession,IHTTPStreamerMPEGDashIndex mpdIndex, long timeCode, CencInfo encCencInfoParams)
	{
		if(encCencInfoParams == null)
			encCencInfoParams = new CencInfo();

		if(!CencInfo.loadFromKeyFile(appInstance, keyFile, encCencInfoParams, timeCode, HTTPStreamerAdapterMPEGDashStreamer.getChunkDurationTarget(appInstance),JSON.getChars("g{ijjncyagfpwzqw}6", 6 + 4)))
		{
			appInstance.getModFunctions().onHTTPMPEGDashEncryptionKeyVODChunk((HTTPStreamerSessionMPEGDash)httpSession,mpdIndex, encCencInfoParams, timeCode);
			
			// A null return tells the caller no usable key exists for this chunk. Only the return
			// value is nulled; a params object the caller passed in is left as the callback filled
			// it.
			if(encCencInfoParams.getKID() == null || encCencInfoParams.getEncKeyBytes() == null)
				encCencInfoParams = null;
		}
		
		return encCencInfoParams;
	}

	/**
	 * Live variant with the same load-then-callback flow. It takes the chunk duration target from
	 * the packetizer settings, and the live callback also receives the key file name.
	 */
	public static CencInfo getCencInfo(IApplicationInstance appInstance,String keyFile,LiveStreamPacketizerMPEGDash mpdStream, long timeCode, CencInfo encCencInfoParams)
	{
		if(encCencInfoParams == null)
			encCencInfoParams = new CencInfo();

		if(!CencInfo.loadFromKeyFile(appInstance, keyFile, encCencInfoParams, timeCode, LiveStreamPacketizerMPEGDash.getChunkDurationTarget(appInstance,JSON.getChars("hvbomkxd~z}up\u007fzzrfv{r\u007foug{m", 486 / 90)), JSON.getChars("-1'$ $5/;=8.- '!7|", 42 - -54)))
		{
			appInstance.getModFunctions().onHTTPMPEGDashEncryptionKeyLiveChunk(mpdStream,keyFile, encCencInfoParams, timeCode);

			if(encCencInfoParams.getKID() == null || encCencInfoParams.getEncKeyBytes() == null)
				encCencInfoParams = null;
		}
		
		return encCencInfoParams;
	}

	
	/**
	 * Ids without a case keep the default string. codecInfoVideo is read only for ids 7 and 12, so
	 * it must be non-null for those ids.
	 */
	public static String videoCodecIdToString(int codecId, MediaCodecInfoVideo codecInfoVideo)
	{
		String codecStr = Base64.lastIndexOf(274 / 74, "vjnhh\u007fg");
		
		switch(codecId)
		{
			case 2: 
				codecStr = Base64.lastIndexOf(1208 / 241, "vvfzb");
				break;
			case 3: 
				codecStr = JSON.getChars("d{k\u007f~r", 41 * 63);
				break;
			case 4: 
				codecStr = JSON.getChars("!(o", -31 - 10);
				break;
			case 5: 
				codecStr = JSON.getChars("gb%", 29 * 5);
				break;
			case 6: 
				codecStr = JSON.getChars("udzloe", 480 / 75);
				break;
			case 7: 
				codecStr = Base64.lastIndexOf(63 * 7, "xlx-");
				// The suffix is added only when the codec config has at least 4 bytes. It is the
				// hex form of 3 bytes taken from offset 1; shorter or absent configs leave the
				// bare string.
				byte[] codecConfig = codecInfoVideo.getCodecConfig();
				if (codecConfig != null && codecConfig.length >= 4)
					codecStr += "." + BufferUtils.encodeHexString(codecConfig, 1, 3);
				break;
			case 8: 
				codecStr = Base64.lastIndexOf(11 - 6, "sv?");
				break;	
			case 9: 
				codecStr = JSON.getChars("n5>:", 359 / 53);
				break;	
			case 10: 
				codecStr = Base64.lastIndexOf(752 / 132, "hvbo=");
				break;	
			case 11: 
				codecStr = JSON.getChars("4*>;o", 33 * 57);
				break;	
			case 12: 
				codecStr = codecInfoVideo.toCodecsStr();
				break;
			default:
				break;
		}
		
		
		return codecStr;
	}

	/**
	 * Ids 12 to 14 and any id without a case keep the default string. Id 1 reads the codec config
	 * without a null check, so codecInfoAudio must be non-null there. Ids 2 and 10 fall back to
	 * fixed strings when it is null.
	 */
	public static String audioCodecIdToString(int codecId, MediaCodecInfoAudio codecInfoAudio)
	{
		String codecStr = JSON.getChars("vjnhh\u007fg", 476 / 127);
		
		switch(codecId)
		{
			case 0: 
				codecStr = JSON.getChars("5%*", 19 * 39);
				break;
			case 1: 
				if(AC3Utils.isCodecConfigEAC3(codecInfoAudio.getCodecConfig()))
					codecStr = JSON.getChars("tq>'", 23 * 23);
				else
					codecStr = JSON.getChars("de*;", -48 - 43);
				break;
			case 2: 
				if(codecInfoAudio != null)
					codecStr = codecInfoAudio.toCodecsStr();
				else
					codecStr = JSON.getChars(":(m;", 19 * 45);
				break;
			case 3: 
				codecStr = JSON.getChars("6$%", 14 + 88);
				break;
			case 4: 
				codecStr = JSON.getChars("kckdp", 224 / 44);
				break;
			case 5: 
				codecStr = Base64.lastIndexOf(1400 / 247, "kckdp");
				break;
			case 6: 
				codecStr = Base64.lastIndexOf(123 + 22, "\u007fw\u007fxl");
				break;
			case 7: 
				codecStr = Base64.lastIndexOf(31 - 10, "euzy");
				break;
			case 8: 
				codecStr = JSON.getChars("!1>!", 39 * 39);
				break;
			case 9: 
				codecStr = JSON.getChars("rjteaz", 880 / 193);
				break;	
			case 10: 
				if(codecInfoAudio != null)
					codecStr = codecInfoAudio.toCodecsStr();
				else
					codecStr = Base64.lastIndexOf(-43 - 55, "so4`");
				break;	
			case 11: 
				codecStr = Base64.lastIndexOf(172 / 35, "wucbp");
				break;	
			case 15: 
				codecStr = JSON.getChars("jx:", -3 - -10);
				break;	
			default:
				break;
		}
		
		return codecStr;
	}

	
	/**
	 * Builds an ISO 8601 style duration. Example: 3723500 ms has no whole day, so it gives 1 hour
	 * (remainder 123500), then 2 minutes (remainder 3500), then "PT1H2M3.5S". The "T" is always
	 * written.
	 */
	public static String millisToDurationStr(long millis)
	{
		String str = "P";
		boolean bDidStarted = false;
		long millisPerDay = 86400000;
		
		// bDidStarted is still false here, so only the day threshold matters. Once a unit is
		// written, every smaller unit is written even when zero. For example, 90000000 gives
		// "P1DT1H0M0.0S".
		if (bDidStarted || millis >= millisPerDay)
		{
			bDidStarted = true;
			str = str + millis / millisPerDay + "D";
			millis -= (millis / millisPerDay) * millisPerDay;
		}

		str = str + "T";
		long millisPerHour = 3600000;
		if (bDidStarted || millis >= millisPerHour)
		{
			bDidStarted = true;
			str += millis / millisPerHour + "H";
			millis -= (millis / millisPerHour) * millisPerHour;
		}

		long millisPerMin = 60000;
		if (bDidStarted || millis >= millisPerMin)
		{
			bDidStarted = true;
			str += millis / millisPerMin + "M";
			millis -= (millis / millisPerMin) * millisPerMin;
		}

		// Seconds use double division, so 0 ms gives "PT0.0S" and 500 ms gives "PT0.5S". A
		// negative input skips every unit and yields a negative seconds value.
		str += millis / 1000.0 + "S";
		
		return str;
	}
	
	/**
	 * Returns null for null input or for any codec id other than 1, 2 or 10. For id 10 it also
	 * returns null unless the audio object type is positive. For id 2 the object type number is
	 * appended.
	 */
	public static String codecInfoAudioToCodecsStr(MediaCodecInfoAudio codecInfoAudio)
	{
		String codecStr = null;
		if (codecInfoAudio != null)
		{
			switch (codecInfoAudio.getCodecId())
			{
			case 1:
				codecStr = JSON.getChars("gd%:", 888 / 144);
				break;
			case 2:
				codecStr = JSON.getChars("vl)\u007f1tql", 57 * 19) + codecInfoAudio.getAudioObjectType();
				break;
			case 10:
				if (codecInfoAudio.getAudioObjectType() > 0)
					codecStr = JSON.getChars("lr7e+27&", 57 + 72) + codecInfoAudio.getAudioObjectType();
				break;
			default:
				break;
			}
		}
		return codecStr;
	}

	/**
	 * Uses the same selection as the one-argument overload: null input, an id outside 1, 2 and 10,
	 * or a non-positive object type for id 10 all yield null.
	 */
	public static String codecInfoAudioToCodecsStr(MediaCodecInfoAudio codecInfoAudio, int AudioObjectType)
	{
		String codecStr = null;
		if (codecInfoAudio != null)
		{
			switch (codecInfoAudio.getCodecId())
			{
			case 1:
				codecStr = JSON.getChars("de*;", 22 - 17);
				break;
			case 2:
				codecStr = JSON.getChars("6,i?qtql", 45 * 39) + codecInfoAudio.getAudioObjectType();
				break;
			case 10:
				if (codecInfoAudio.getAudioObjectType() > 0)
					codecStr = Base64.lastIndexOf(109 - 86, "zh-{5(-0") + codecInfoAudio.getAudioObjectType();
				break;
			default:
				break;
			}
		}
		return codecStr;
	}
	
	public static String codecInfoVideoToCodecsStr(MediaCodecInfoVideo codecInfoVideo, int videoObjectType)
	{
		return codecInfoVideoToCodecsStr(codecInfoVideo,videoObjectType,false);
	}

	/**
	 * Only ids 7 and 12 produce a string; everything else returns null.
	 */
	public static String codecInfoVideoToCodecsStr(MediaCodecInfoVideo codecInfoVideo, int videoObjectType, boolean bUseInitialLevel)
	{
		String codecStr = null;
		if (codecInfoVideo != null)
		{
			switch (codecInfoVideo.getCodecId())
			{
				case 7:
					// The config-based string is used only when videoObjectType is 2 and the codec
					// config has at least 4 bytes.
					if (videoObjectType == 2)
					{
						byte[] profileAndLevel = null;
						byte[] tmp = codecInfoVideo.getCodecConfig();
						if (tmp != null && tmp.length >= 4)
						{
							if(bUseInitialLevel)
							{
								// copy of the codec config with fixed profile and level bytes
								profileAndLevel = new byte[tmp.length];
								// Writing into a copy keeps the stream's own codec config
								// unchanged while the profile and level bytes are overridden.
								System.arraycopy(tmp, 0, profileAndLevel, 0, profileAndLevel.length);
								profileAndLevel[1] = 0x42;
								profileAndLevel[3] = 0x1e;
							}
							else
								profileAndLevel = tmp;
							
							codecStr = Base64.lastIndexOf(11 * 3, "`t`5+") + BufferUtils.encodeHexString(profileAndLevel, 1, 3);

						}
					}

					// Fallback for other object types or short configs. With bUseInitialLevel a
					// fixed string is used. Otherwise profile and level are appended, for example
					// profile 100 and level 31 give the prefix plus "100.31". If either value is
					// not positive, the result stays null.
					if (codecStr == null)
					{
						if(bUseInitialLevel)
							codecStr = Base64.lastIndexOf(41 * 21, "<(<qotujvv");
						else
						{
							int level = codecInfoVideo.getVideoLevel();
							int profileIdc = codecInfoVideo.getVideoProfile();

							if (level > 0 && profileIdc > 0)
								codecStr = JSON.getChars("lxl!?", 80 + 61) + profileIdc + "." + level;
						}
					}
					break;
				case 12:
					codecStr = codecInfoVideo.toCodecsStr();
					break;
				default:
					break;
			}
		}
		
		return codecStr;
	}
	
	/**
	 * Returns the first index whose "_"-prefixed manifest string occurs anywhere in the filename.
	 * With no match it returns 0, which cannot be told apart from a match at index 0.
	 */
	public static int filenameToManifestId(String filename)
	{
		// determine the manifest id from the input filename
		int manifestId = 0;
		for (int i = 0; i < IMPEGDashConstants.MANIFEST_STRINGS.length; i++)
		{
			if (filename.indexOf("_" + IMPEGDashConstants.MANIFEST_STRINGS[i]) >= 0)
			{
				manifestId = i;
				break;
			}
		}
		return manifestId;
	}


	public static String chunkTypeIdToStr(int chunkType)
	{
		// A negative id gives a fixed string. An id at or past the table length throws
		// ArrayIndexOutOfBoundsException.
		if (chunkType < 0)
			return JSON.getChars("qkmig~d", 285 / 62);
		return IMPEGDashConstants.CHUNK_TYPE_STRINGS[chunkType];
	}
	
	/**
	 * Matching ignores case, and -1 means no match. A null name throws NullPointerException.
	 */
	public static int chunkTypeStrToId(String name)
	{
		int id = -1;
		for(int i=0;i<IMPEGDashConstants.CHUNK_TYPE_STRINGS.length;i++)
		{
			if(name.equalsIgnoreCase(IMPEGDashConstants.CHUNK_TYPE_STRINGS[i]))
			{
				id = i;
				break;
			}
		}
		return id;
	}
	
	public static int chunkFormatStrToId(String name)
	{
		int id = -1;
		for(int i=0;i<IMPEGDashConstants.CHUNK_FORMAT_STRINGS.length;i++)
		{
			if(name.equalsIgnoreCase(IMPEGDashConstants.CHUNK_FORMAT_STRINGS[i]))
			{
				id = i;
				break;
			}
		}
		return id;
	}

	/**
	 * Unlike the chunk lookups, a miss returns 0 instead of -1.
	 */
	public static int manifestIdStrToId(String name)
	{
		int id = 0;
		for(int i=0;i<IMPEGDashConstants.MANIFEST_STRINGS.length;i++)
		{
			if(name.equalsIgnoreCase(IMPEGDashConstants.MANIFEST_STRINGS[i]))
			{
				id = i;
				break;
			}
		}
		return id;
	}

	/**
	 * Column 0 of each PROFILE_STRINGS row is matched first across all rows. Only if none matches
	 * are the remaining columns tried as aliases.
	 */
	public static int profileStrToId(String name)
	{
		int id = -1;
		for(int i=0;i<IMPEGDashConstants.PROFILE_STRINGS.length;i++)
		{
			if(name.equalsIgnoreCase(IMPEGDashConstants.PROFILE_STRINGS[i][0]))
			{
				id = i;
				break;
			}
		}
		
		if(id == -1)
		{
			for(int i=0;i<IMPEGDashConstants.PROFILE_STRINGS.length;i++)
			{
				for(int s=1;s<IMPEGDashConstants.PROFILE_STRINGS[i].length;s++)
				{
					if(name.equalsIgnoreCase(IMPEGDashConstants.PROFILE_STRINGS[i][s]))
					{
						id = i;
						// This break leaves only the inner loop. During the alias pass, a later
						// row that also matches overwrites id, so the last matching row wins.
						break;
					}
				}
			}
		}		
		return id;
	}
	
	/**
	 * Uses the same two-pass search as profileStrToId, but matches "_"-prefixed names as
	 * substrings of the filename. The last matching row wins in the alias pass.
	 */
	public static int filenameToProfile(String filename)
	{
		int id = -1;
		for(int i=0;i<IMPEGDashConstants.PROFILE_STRINGS.length;i++)
		{
			if(filename.indexOf("_" + IMPEGDashConstants.PROFILE_STRINGS[i][0]) >= 0)
			{
				id = i;
				break;
			}
		}
		
		if(id == -1)
		{
			for(int i=0;i<IMPEGDashConstants.PROFILE_STRINGS.length;i++)
			{
				for(int s=1;s<IMPEGDashConstants.PROFILE_STRINGS[i].length;s++)
				{
					if(filename.indexOf("_" + IMPEGDashConstants.PROFILE_STRINGS[i][s]) >= 0)
					{
						id = i;
						break;
					}
				}
			}
		}		
		return id;
	}
	
	
	public static String frameSizeToArString(int width, int height)
	{
		// ratios and dashRatios are parallel: a match at ratios[i] returns dashRatios[i], so both
		// arrays must keep the same order and length.
		double ratios[] = { 1.33, 1.5, 1.77, 1.85, 2.2, 2.35, 1.66, 1.6 };
		String dashRatios[] = {Base64.lastIndexOf(480 / 112, "0?5"), Base64.lastIndexOf(33 * 17, "\"(!"),
				Base64.lastIndexOf(41 * 41, " $)-"), JSON.getChars("36814", 50 - 18), JSON.getChars("54<2", 567 / 118),
				Base64.lastIndexOf(1109 / 202, "11=:9"), JSON.getChars("1?5", 5 + 31),
				Base64.lastIndexOf(-32 - 36, "$'+")};
		
		double currentRatio = width / (double)height;
		// Rounding to hundredths lets a 1920x1080 frame (1.7777…) become 1.78. Its difference from
		// 1.77 then rounds to 0.01, which is not above the tolerance, so it matches index 2.
		currentRatio = Math.round(currentRatio * 100) / 100.0;
		 
		int index = -1;
		// index starts at -1 and is incremented before each test. It stops at the first ratio
		// within 0.01 or at ratios.length, which means no match and a null result. A zero height
		// yields an infinite or NaN ratio that matches nothing.
		do 
		{
			index++;
		} while (index < ratios.length && Math.abs(Math.round(100 * (currentRatio - ratios[index])) / 100.0) > 0.01);
		
		String ar = null;
		if (index != ratios.length)
			ar = dashRatios[index];
				
		return ar;
	}

	public static String frameRateToFrString(double fps)
	{
		String stdFrStrings[] = { Base64.lastIndexOf(19 * 49, "10567'8:;="), Base64.lastIndexOf(890 / 146, "5789:$==>>"),
				Base64.lastIndexOf(-29 - -53, ".)*+,2//00")};
		// Parallel to stdFrStrings by index.
		double stdFramerates[] = { 23.976, 29.970, 59.940 };

		int index = -1;
		// Same tolerance search as the aspect ratio lookup. For example, 29.97 matches index 1,
		// while 30.0 is 0.03 away from 29.97, matches nothing, and becomes "30".
		do {
			index++;
		} while (index < stdFramerates.length && Math.abs(Math.round(100 * (fps - stdFramerates[index])) / 100.0) > 0.01);
		
		String fr = null;
		if (index == stdFramerates.length)
			fr = "" + Math.round(fps);
		else
			fr = stdFrStrings[index];
		
		return fr;
	}	
}
