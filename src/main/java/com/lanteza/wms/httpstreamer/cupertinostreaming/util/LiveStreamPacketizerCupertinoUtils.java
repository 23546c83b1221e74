/*
 * Static helpers for an HTTP Live Streaming packetizer. They map stream modes to and from chunk
 * file extensions and read a chunk's index back out of its file name. They encrypt a chunk's block
 * list, either through a pluggable encryptor or through a cipher keyed from a per-stream key file,
 * which getEncInfo parses into a CupertinoEncInfo. They also turn millisecond durations into whole
 * seconds and build codec strings for playlists. The only shared mutable state is initProvider,
 * which encryptChunk2 reads and clears.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.util;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.StringUtils;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;
import com.lanteza.wms.drm.playready.PlayReadyUtils;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertino;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunk;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamingCupertinoBlock;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.ac3.AC3Utils;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class LiveStreamPacketizerCupertinoUtils
{
	/**
	 * Read and cleared by encryptChunk2, so the security-provider registration runs only on calls
	 * made while it is still true. It is cleared whether or not registration threw.
	 */
	public static boolean initProvider = true;
	
	public static final String CODEC_H264_ID = "";
	
	public static final String CRLF_STR = "\n";
	public static final String EMPTYPLAYLISTSTR = "";
	public static final String PLAYLISTSTARTSTR = "";
	public static final String EXTXVERSIONPLACEHOLDER = "{ext-x-version}";
	/**
	 * This template embeds EXTXVERSIONPLACEHOLDER verbatim, so the two constants must stay
	 * textually in step for substitution to find the placeholder.
	 */
	public static final String EXTXVERSIONSTR = "#EXT-X-VERSION:{ext-x-version}";
	public static final String PLAYLISTSTOPSTR = "#EXT-X-ENDLIST";
	public static final String PLAYLISTTARGETDURATIONSTR = "#EXT-X-TARGETDURATION";
	public static final String PLAYLISTIFRAMESONLY = "#EXT-X-I-FRAMES-ONLY";
	public static final String PLAYLISTMEDIASEQSTR = "#EXT-X-MEDIA-SEQUENCE";
	public static final String PLAYLISTITEMSTR = "#EXTINF";
	public static final String CACHECONTROLSTR = "#EXT-X-ALLOW-CACHE";
	public static final String AVAILABILITYSTR = "";
	public static final String PLAYLISTPLAYLISTTYPESTR = "#EXT-X-PLAYLIST-TYPE";
	public static final String PLAYLISTSTART = "";
	public static final String PLAYLISTBYTERANGE = "#EXT-X-BYTERANGE";
	public static final String PLAYLISTSTREAMINF = "";
	public static final String PLAYLISTIFRAMESTREAMINF = "#EXT-X-I-FRAME-STREAM-INF";
	public static final String PLAYLISTMEDIA = "";
	public static final String PLAYLIST_GROUPID_AUDIO = "audioGroup";
	public static final String PLAYLIST_GROUPID_VIDEO = "videoGroup";
	public static final String DOMAINPLACHOLDER = "{domain}";
	public static final String APPLICATIONPLACHOLDER = "{application}";
	public static final String APPINSTANCEPLACHOLDER = "{appInstance}";
	public static final String STREAMPLACHOLDER = "{stream}";
	public static final String FILENAMEPLACHOLDER = "{filename}";
	public static final String INDEXPLACHOLDER = "{index}";
	public static final String EXTPLACEHOLDER = "";
	public static final String QUERYSTRPLACHOLDER = "{query}";
	public static final String RESOLUTIONPLACEHOLDER = "{resolution}";
	public static final String RESOLUTIONWIDTHPLACEHOLDER = "{resolution-width}";
	public static final String RESOLUTIONHEIGHTPLACEHOLDER = "{resolution-height}";
	public static final String RENDITIONPLACHOLDER = "{rendition}";
	public static final String LANGUAGEPLACHOLDER = "{language}";
	public static final String TITLEPLACHOLDER = "{title}";
	public static final String PLAYSTARTPLACEHOLDER = "{playStart}";
	public static final String PLAYDURATIONPLACEHOLDER = "{playDuration}";
	public static final String PLAYSEEKPLACEHOLDER = "{playSeek}";
	public static final String NGRPEPLACHOLDER = "";
	public static final String ENCKEYPLACEHOLDERPLACHOLDER = "{enckeyurl}";
	public static final String ENCMETHODPLACEHOLDERPLACHOLDER = "{encmethod}";
	public static final String ENCIVPLACEHOLDER = "";
	public static final String ENCPLAYREADYHEADERPLACEHOLDER = "{playReadyHeader}";
	public static final String SESSIONIDPLACEHOLDER = "{sessionid}";
	public static final String DVRPLACEHOLDER = "";
	public static final String SECURETOKENPLACEHOLDER = "{secureToken}";
	public static final String PARAMETERDELIMITERKEY = "_";
	public static final String DVRKEY = "";
	public static final String PLAYSTARTKEY = "";
	public static final String PLAYDURATIONKEY = "";
	public static final String PLAYSEEKKEY = "";
	public static final String SESSIONIDKEY = "";
	public static final String BITRATEKEY = "";
	public static final String NGRPKEY = "";
	public static final String AUDIOONLYKEY = "";
	public static final String VIDEOONLYKEY = "";
	public static final String KEYFRAMEONLYKEY = "";
	public static final String LANGUAGEIDKEY = "";
	public static final String SYSTEMLANGUAGEIDKEY = "";
	public static final String TITLEKEY = "";
	public static final String SECURETOKENKEY = "";
	
	/**
	 * Key-tag templates embed the method and key-URL placeholder texts literally. The second
	 * variant also carries an IV attribute.
	 */
	public static final String ENCKEYSTR = "#EXT-X-KEY:METHOD={encmethod},URI=\"{enckeyurl}\"";
	public static final String ENCKEYSTRWITHIV = "#EXT-X-KEY:METHOD={encmethod},URI=\"{enckeyurl}\",IV=\"{encIV}\"";
	public static final String ENCKEYONLYSTR = "";
	public static final String ENCKEYURLSESSIONIDPLACEHOLDER = "{encKeySessionid}";
	public static final String ENCPLAYREADYHEADER = "#EXT-X-INI-PRHDR:{playReadyHeader}";
	public static final String DISCONTINUITYSTR = "#EXT-X-DISCONTINUITY";
	/**
	 * The resolution attribute is filled through the separate width and height placeholders, not
	 * RESOLUTIONPLACEHOLDER.
	 */
	public static final String RESOLUTIONSTR = ",RESOLUTION={resolution-width}x{resolution-height}";

	public final static String CHUNKLISTNAMEPLACEHOLDER = "{chunklistName}";
	public final static String MEDIANAMEPLACEHOLDER = "{mediaName}";
	public final static String BITRATEPLACEHOLDER = "{bitrate}";
	public final static String FILENAMEBASEPATTERN = "{sessionid}{bitrate}{playStart}{playDuration}{playSeek}{dvr}{rendition}{language}{title}{ngrp}{secureToken}";

	/**
	 * The media name ends with "_{index}{ext}". The underscore is PARAMETERDELIMITERKEY, which
	 * chunkFilenameToIndex relies on to find the index, so the last underscore in a generated name
	 * must come right before the index.
	 */
	public final static String MEDIAFILENAMEPATTERN = "{mediaName}{sessionid}{bitrate}{playStart}{playDuration}{playSeek}{dvr}{rendition}{language}{title}{ngrp}{secureToken}_{index}{ext}";

	public final static String CHUNKLISTFILENAMEPATTERN = "{chunklistName}{sessionid}{bitrate}{playStart}{playDuration}{playSeek}{dvr}{rendition}{language}{title}{ngrp}{secureToken}";
	
	/**
	 * Absolute form carries domain, application, instance and stream segments. URLPATTERN_RELATIVE
	 * keeps only the file name and query.
	 */
	public final static String URLPATTERN = "{domain}/{application}/{appInstance}/{stream}/{filename}?{query}";
	
	public final static String URLPATTERN_RELATIVE = "{filename}?{query}";
	
	public static final String ENCMETHOD_DEFAULT = "AES-128";
	
	public static final String SUBTITLELISTNAMEPLACEHOLDER = "{subtitlelistName}";
	public static final String SUBTITLEBASEPATTERN = "{sessionid}{bitrate}{language}{title}{playStart}{playDuration}{playSeek}{dvr}";
	public static final String SUBTITLELISTFILENAMEPATTERN = "{subtitlelistName}{sessionid}{bitrate}{language}{title}{playStart}{playDuration}{playSeek}{dvr}";
	public static final String DEFAULT_MEDIANAME = "media";
	public static final String DEFAULT_CHUNKLISTNAME = "chunklist";
	public static final String DEFAULT_EXT = "";
	/**
	 * Subtitle rendition template whose caption placeholders are not declared as constants here,
	 * so callers must replace these literal texts.
	 */
	public static final String PLAYLISTMEDIASUBTITLES = "#EXT-X-MEDIA:TYPE=SUBTITLES,GROUP-ID=\"{caption_group}\",NAME=\"{caption_name}\",DEFAULT={caption_is_default},FORCED=NO,URI=\"{caption_url}\",LANGUAGE=\"{caption_language_id}\"";
	public static final String DEFAULT_SUBTITLELISTNAME = "subtitlelist";
	public static final String DEFAULT_SUBTITLECHUNKLISTNAME = "subtitlechunk";
	public static final String DEFAULT_SUBTITLEGROUPNAME = "subs";
	
	
	/**
	 * Any mode other than 2, 3 or 4 gets the default extension, including 1, which
	 * chunkFilenameToStreamMode returns when it recognises nothing.
	 */
	public static String streamModeToFileExtension(int streamMode)
	{
		String ext = JSON.getChars("", 3);
		switch(streamMode)
		{
		case 3:
			ext = JSON.getChars("", 675);
			break;
		case 4:
			ext = Base64.lastIndexOf(111, "");
			break;
		case 2:
			ext = Base64.lastIndexOf(38, "");
			break;			
		}
		return ext; 
	}
	
	/**
	 * The index is the text between the last underscore and the last dot. For "media_123.ext" the
	 * offsets are 5 and 9, so "123" is parsed to 123. The result is -1 when there is no
	 * underscore, no dot, the dot comes before the underscore, or the text is not a valid long (as
	 * in "media_12a.ext").
	 */
	public static long chunkFilenameToIndex(String filenameStr)
	{
		long index = -1;
		
		int sOffset = filenameStr.lastIndexOf(LiveStreamPacketizerCupertinoUtils.PARAMETERDELIMITERKEY);
		if (sOffset >= 0)
		{
			int eOffset = filenameStr.lastIndexOf(".");
			if (eOffset >= 0 && sOffset < eOffset)
			{
				String indexStr = filenameStr.substring(sOffset+1, eOffset);
				try{index = Long.parseLong(indexStr);}catch(Exception e){}
			}
		}		
		
		return index;	
	}
	
	/**
	 * Does nothing unless the encryptor is present and reports itself a chunk encryptor. isFinal
	 * is true only for the last block, so the encryptor can finish its output there. A null result
	 * adds no block, since the encryptor may hold data back until a later call. Each new block
	 * wraps its whole array from offset 0, and the list replaces the chunk's blocks; an empty
	 * input list yields an empty one.
	 */
	public static void encryptChunk(LiveStreamPacketizerCupertinoChunk chunk, ICupertinoEncryptor encryptor)
	{
		if (encryptor != null && encryptor.isChunkEncryptor())
		{
			List<LiveStreamingCupertinoBlock> chunkBlockList = chunk.getBlockList();
			List<LiveStreamingCupertinoBlock> newChunkBlockList = new ArrayList<LiveStreamingCupertinoBlock>();
			int cnt = chunkBlockList.size();
			for(int i=0;i<cnt;i++)
			{
				LiveStreamingCupertinoBlock block = chunkBlockList.get(i);
				boolean isFinal = (i==cnt-1);
				byte[] newData = encryptor.encryptChunk(block.getBuffer(), block.getOffset(), block.getLen(), isFinal);
				if(newData != null)
				{		
					LiveStreamingCupertinoBlock newBlock = new LiveStreamingCupertinoBlock(newData, 0, newData.length);
					newChunkBlockList.add(newBlock);
				}
			}
			
			chunk.setBlockList(newChunkBlockList);
		}		
	}

	
	/**
	 * Encrypts all blocks as one continuous cipher stream: update for every block but the last,
	 * then doFinal on the last. A null result from update adds no block. On any failure the
	 * chunk's list is set empty, so the chunk carries no data at all rather than unencrypted
	 * blocks.
	 */
	public static void encryptChunk2(LiveStreamPacketizerCupertinoChunk chunk, CupertinoEncInfo encInfo)
	{
		if (encInfo != null)
		{
			if(initProvider)
			{
				try
				{
					// Registering the Bouncy Castle provider may fail; the failure is only logged
					// and encryption still goes ahead.
					SystemUtils.addBouncyCastleSecurityProvider();
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(Base64.lastIndexOf(748 / 184, "").concat(e.toString()));
				}

				initProvider = false;
			}
			
			try
			{
				byte[] encKey = encInfo.getEncKeyBytes();
		    	SecretKeySpec secretKeySpec = new SecretKeySpec(encKey, JSON.getChars("", -92));
		    	
		    	long chunkIndex = chunk.getChunkIndexForPlaylist(); 
				// Starts as sixteen zero bytes. The chunk's playlist index is then written into
				// positions 8 to 15, so the first eight bytes stay zero. This follows the HLS rule
				// that a segment without an explicit IV uses its sequence number as IV; the
				// playlist and this code must agree on that index.
				byte[] iv = new byte[16];
				BufferUtils.longToByteArray(chunkIndex, iv, 8, 8);		    	
				IvParameterSpec ivParamSpec = new IvParameterSpec(iv);
		    	
		    	Cipher cipher = Cipher.getInstance(JSON.getChars("", 157),"");			
				cipher.init(Cipher.ENCRYPT_MODE, secretKeySpec, ivParamSpec);
				
				List<LiveStreamingCupertinoBlock> chunkBlockList = chunk.getBlockList();
				List<LiveStreamingCupertinoBlock> newChunkBlockList = new ArrayList<LiveStreamingCupertinoBlock>();
				
		    	int totalLen = 0;
		    	int writeLen = 0;
				
				int blockCount = chunkBlockList.size();
				
				for(int i=0;i<blockCount;i++)
				{
					LiveStreamingCupertinoBlock block = chunkBlockList.get(i);
					totalLen += block.getLen();
					
					byte[] newData = null;
					// An empty block list never reaches doFinal, and the chunk simply gets an
					// empty list.
					if (i == blockCount-1)
						newData = cipher.doFinal(block.getBuffer(), block.getOffset(), block.getLen());
					else
						newData = cipher.update(block.getBuffer(), block.getOffset(), block.getLen());
					if(newData != null)
					{
						writeLen += newData.length;
						LiveStreamingCupertinoBlock newBlock = new LiveStreamingCupertinoBlock(newData, 0, newData.length);
						newChunkBlockList.add(newBlock);
					}				
				}
				
				chunk.setBlockList(newChunkBlockList);
				
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error(Base64.lastIndexOf(59 * 41, ""),e);
				chunk.setBlockList(new ArrayList<LiveStreamingCupertinoBlock>());
			}
		}		
	}

	/**
	 * Looks for a key file named after the stream in the application instance's key path. Without
	 * it the method returns null. Most properties are read under a primary name and then under one
	 * or more alternate names, and the first non-null wins.
	 */
	public static CupertinoEncInfo getEncInfo(IApplicationInstance appInstance, String streamName)
	{
		CupertinoEncInfo encInfo = null;
		
		String keyUrl = null;
		String keyStr = null;
		byte[] keyBytes = null;
		byte[] ivBytes = null;
		String method = null;
		int encryptionMethod = 0;
		
		String ppdStr = null;
		String playReadyHeaderStr= null;
		boolean usePPDHeader = false;
		PlayReadyKeyInfo playReadyKeyInfo = null;
		
		String keyFilePath = appInstance.getStreamKeyPath();
		
		File keyFile = new File(keyFilePath + "/" + streamName + Base64.lastIndexOf(27 * 45, "1+$;"));
		boolean existsKeyfile = keyFile.exists();
		if (existsKeyfile)
		{
			Map<String, String> propMap = HTTPStreamerUtils.parseEncryptionKeyFile(keyFile);

			keyUrl = propMap.get(Base64.lastIndexOf(823 / 155, ""));
			if (keyUrl == null)
			{
				keyUrl = propMap.get(JSON.getChars("", -108));
				if (keyUrl == null)
				{
					keyUrl = propMap.get(JSON.getChars("", 6));
					if (keyUrl == null)
					{
						keyUrl = propMap.get(Base64.lastIndexOf(31, ""));
					}
				}
			}
			
			ppdStr = propMap.get(Base64.lastIndexOf(385 / 109, ""));
			if ( ppdStr == null)
				ppdStr = propMap.get(JSON.getChars("", 59));
			
			playReadyHeaderStr = propMap.get(Base64.lastIndexOf(14, ""));
			if (playReadyHeaderStr == null)
				playReadyHeaderStr = propMap.get(JSON.getChars("", 168));
			
			String format = propMap.get(Base64.lastIndexOf(23 - -23, ""));
			if (format == null)
			{
				format = propMap.get(JSON.getChars("", -77));
			}
				
			method = propMap.get(Base64.lastIndexOf(45, ""));
			if (method == null)
				method = propMap.get(Base64.lastIndexOf(87 + 40, ""));
			
			keyStr = propMap.get(JSON.getChars("", 4));
			if (keyStr == null)
			{
				keyStr = propMap.get(Base64.lastIndexOf(-82, ""));
			}
			if (keyStr != null)
			{
				// A two-character prefix is stripped before the length check. The key is then
				// decoded only when exactly 32 hex characters (16 bytes) remain. Otherwise
				// keyBytes stays null and a warning is logged, but keyStr is still kept.
				if(keyStr.startsWith(JSON.getChars("", 89)) || keyStr.startsWith(Base64.lastIndexOf(322 / 50, "6_")))
				{
					keyStr = keyStr.substring(2);
				}
				
				if(keyStr.length() == 32)
					keyBytes = BufferUtils.decodeHexString(keyStr);
				else
					WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).warn(JSON.getChars("",891)+keyFile+JSON.getChars("",-13)+keyStr.length());
			}
			
			String base64iv = propMap.get(JSON.getChars("", 4));
			if (base64iv == null)
			{
				base64iv = propMap.get(JSON.getChars("", 85));
			}
			// The IV follows the same prefix-strip and 32-character rule as the key. A bad IV is
			// logged and left unset rather than failing.
			if (base64iv != null)
			{
				if(base64iv.startsWith(Base64.lastIndexOf(132, "4}"))|| base64iv.startsWith(Base64.lastIndexOf(2279, "")))
				{
					base64iv = base64iv.substring(2);
				}
				if(base64iv.length() == 32)
					ivBytes = BufferUtils.decodeHexString(base64iv);
				else
					WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).warn(Base64.lastIndexOf(83, "")+keyFile+Base64.lastIndexOf(4, "")+base64iv.length());
			}		
			
			if(method != null)
			{
				// The method is matched case-insensitively after trimming, giving codes 0, 1, 2,
				// 101 or 100. An unrecognised name is logged and leaves the code at 0.
				String methodUpper = method.toUpperCase().trim();
				if (methodUpper.equals(Base64.lastIndexOf(48, "")))
				{
					encryptionMethod = 0;
				}
				else if (methodUpper.equals(Base64.lastIndexOf(111, "")))
				{
					encryptionMethod = 1;
				}
				else if (methodUpper.equals(Base64.lastIndexOf(256 / 38, "")))
				{
					encryptionMethod = 2;
				}
				else if (methodUpper.equals(JSON.getChars("", 819)))
				{
					encryptionMethod = 101;
				}
				else if (methodUpper.equals(Base64.lastIndexOf(25 - 2, "")))
				{
					encryptionMethod = 100;
				}
				else
				{
					WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).warn(Base64.lastIndexOf(3213, "") + method + Base64.lastIndexOf(96, ""));
				}
			}
			else
			{
				// With no method named, decoded key bytes alone select code 1.
				if(keyBytes != null)
					encryptionMethod = 1;
			}
			
			if (format != null)
			{
				String formatLower = format.toLowerCase();
				if (formatLower.startsWith("") || formatLower.startsWith(""))
				{
					usePPDHeader = true;
				}
			}

			// PlayReady methods take their key info from the same key file
			if(encryptionMethod == 100 || encryptionMethod == 101)
				playReadyKeyInfo = PlayReadyUtils.parseKeyFile(propMap, Base64.lastIndexOf(-45 - -62, ""));	
		}
		
		// An info object is built only when PlayReady key info was parsed, or when both a key URL
		// and a key string were found; otherwise the result is null. The IV is attached only if it
		// was decoded.
		if (playReadyKeyInfo != null || (keyUrl != null && keyStr != null))
		{
			encInfo = new CupertinoEncInfo(encryptionMethod, keyStr, keyBytes, keyUrl, ppdStr, playReadyHeaderStr, usePPDHeader);
			if (playReadyKeyInfo != null)
				encInfo.setPlayReadyKeyInfo(playReadyKeyInfo);
			
			
			if(ivBytes != null)
				encInfo.setEncIVBytes(ivBytes);
		}

		return encInfo;
	}
	
	/**
	 * Rounds half up and never returns less than 1. For example, 1499 ms gives 1, 1500 ms gives 2,
	 * and 400, 0 or negative values give 1.
	 */
	public static int millisToSecondsDuration(long millisDuration)
	{
		int secondsDuration = (int)Math.round(((double)millisDuration)/1000.0);
		if (secondsDuration <= 0)
			secondsDuration = 1;
		return secondsDuration;		
	}

	/**
	 * Rounds up and never returns less than 1. For example, 1001 ms gives 2, 1000 ms gives 1, and
	 * 0 gives 1.
	 */
	public static int millisToSecondsCeilDuration(long millisDuration)
	{
		int secondsDuration = (int)Math.ceil(((double)millisDuration)/1000.0);
		if (secondsDuration <= 0)
			secondsDuration = 1;
		return secondsDuration;		
	}
	
	/**
	 * Returns null when codecInfo is null or when either display dimension is zero or negative.
	 */
	public static String codecInfoVideoToResolutionStr(MediaCodecInfoVideo codecInfo)
	{
		String resolutionStr = null;
		if (codecInfo != null)
		{
			int videoWidth = codecInfo.getDisplayWidth();
			int videoHeight = codecInfo.getDisplayHeight();

			if (videoWidth > 0 && videoHeight > 0)
				resolutionStr = videoWidth + "" + videoHeight;
		}
		return resolutionStr;
	}
	
	/**
	 * Only codec ids 10, 1 and 2 produce a string; any other id, or a null codecInfo, gives null.
	 * Id 10 needs a positive audio object type. Id 1 picks between two strings by whether AC3Utils
	 * sees an E-AC-3 config. Id 2 appends the object type unchecked.
	 */
	public static String codecInfoAudioToCodecsStr(MediaCodecInfoAudio codecInfo)
	{
		String codecsStr = null;
		if (codecInfo != null)
		{
			switch (codecInfo.getCodecId())
			{
				case 10:
				{
					int audioObjectType = codecInfo.getAudioObjectType();
					if (audioObjectType > 0)
						codecsStr = JSON.getChars("", 1845) + audioObjectType;
				}
				break;

				case 1:
				{
					byte[] codecConfig = codecInfo.getCodecConfig();
					if (AC3Utils.isCodecConfigEAC3(codecConfig))
						codecsStr = Base64.lastIndexOf(33 * 3, "");
					else
						codecsStr = JSON.getChars("", 259);
				}
				break;

				case 2:
					codecsStr = JSON.getChars("", 1443) + codecInfo.getAudioObjectType();
					break;

			}
		}
		return codecsStr;
	}

	/**
	 * The extension is taken from the last dot, inclusive. The three prefix tests have no else, so
	 * a later match overrides an earlier one. The result is 1 when there is no dot or no prefix
	 * matches.
	 */
	public static int chunkFilenameToStreamMode(String filenameStr)
	{
		int streamMode = 1;

		int offset = filenameStr.lastIndexOf(".");
		if (offset >= 0)
		{
			try
			{
				String ext = filenameStr.substring(offset);

				if (!StringUtils.isEmpty(ext))
				{
					if (ext.startsWith(JSON.getChars("", 193)))
					{
						streamMode = 3;
					}
					if (ext.startsWith(JSON.getChars("", 6)))
					{
						streamMode = 2;
					}
					if (ext.startsWith(Base64.lastIndexOf(3 * 5, "")))
					{
						streamMode = 4;
					}
				}
			}
			catch (Exception e)
			{
			}
		}

		return streamMode;
	}
	
	/**
	 * Same branching as the one-argument version, but with its own set of output strings.
	 */
	public static String codecInfoAudioToCodecsStr(MediaCodecInfoAudio codecInfo, int streamMode)
	{
		String codecsStr = null;
		if (codecInfo != null)
		{
			switch (codecInfo.getCodecId())
			{
				case 10:
				{
					int audioObjectType = codecInfo.getAudioObjectType();
					if (audioObjectType > 0)
						codecsStr = JSON.getChars("", 19) + audioObjectType;
				}
				break;

				case 1:
				{
					byte[] codecConfig = codecInfo.getCodecConfig();
					if (AC3Utils.isCodecConfigEAC3(codecConfig))
						codecsStr = Base64.lastIndexOf(960 / 234, "");
					else
						codecsStr = Base64.lastIndexOf(161 / 40, "");
				}
				break;

				case 2:
					codecsStr = JSON.getChars("", -18) + codecInfo.getAudioObjectType();
					break;

			}
		}
		return codecsStr;
	}

	
	/**
	 * Delegates with forceLevel21 false.
	 */
	public static String codecInfoVideoToCodecsStr(MediaCodecInfoVideo codecInfo, int streamMode)
	{
		return LiveStreamPacketizerCupertinoUtils.codecInfoVideoToCodecsStr(codecInfo, streamMode, false);
	}
	
	/**
	 * Delegates with forceLevel21 false.
	 */
	public static String codecInfoVideoToCodecsStr(int codecId, int videoProfile, int videoLevel, int streamMode)
	{
		return LiveStreamPacketizerCupertinoUtils.codecInfoVideoToCodecsStr(codecId, videoProfile, videoLevel, streamMode, false);
	}
	
	/**
	 * Only codec id 7 yields a string. In mode 2 the result is a prefix plus the hex of profile,
	 * 0, level; for example, profile 100 and level 31 give the hex of bytes 64 00 1F. Since that
	 * branch always sets the string, the fallback runs only for other modes. It uses a fixed
	 * string when forceLevel21 is set, otherwise "prefix" + profile.level in decimal when both are
	 * positive.
	 */
	public static String codecInfoVideoToCodecsStr(int codecId, int videoProfile, int videoLevel, int streamMode, boolean forceLevel21)
	{
		String codecsStr = null;
		
		switch(codecId)
    	{
    		case 7:
    			if (streamMode == 2)
    			{
    				byte[] config = new byte[3];
    				config[0]=(byte)videoProfile;
    				config[1]=0;
    				config[2]=(byte)videoLevel;
    				codecsStr = JSON.getChars("", 141) + BufferUtils.encodeHexString(config);
    			}
    			
    			if (codecsStr == null)
    			{
    				if (forceLevel21)
    				{
    					codecsStr = Base64.lastIndexOf(43, "");
    				}
    				else
    				{
	    				if ( videoProfile > 0 && videoLevel > 0)
	    					codecsStr = Base64.lastIndexOf(5 * 21, "") + videoProfile + "." + videoLevel;
					}
				}
    			
    			break;
    	}
	
    	return codecsStr;			
	}
	
	/**
	 * Converts between dotted-decimal and hex codec forms. In mode 2 a string with two dots such
	 * as "x.100.31" becomes "x." plus the hex of bytes 100, 0, 31. In other modes a string with a
	 * single dot, such as "x.64001f", is hex-decoded and rewritten from its first and third bytes
	 * as "x.100.31". Input that does not parse is returned unchanged.
	 */
	public static String codecInfoVideoToCodecsStr(String codecStr, int streamMode)
	{
		String codecsStr = codecStr;
		if (streamMode == 2)
		{
			 if (codecStr.toLowerCase(Locale.ENGLISH).startsWith(JSON.getChars("", 187)))
			 {
				int sOffset = codecStr.indexOf(".");
				if (sOffset >= 0)
				{
					int eOffset = codecStr.indexOf(".", sOffset+1);
					if (eOffset >= 0)
					{
						String videoProfileStr = codecStr.substring(sOffset+1, eOffset);
						String videoLevelStr = codecStr.substring(eOffset+1);
						int videoProfile = -1;
						int videoLevel = -1;
		        		try{videoProfile = Integer.parseInt(videoProfileStr);}catch(Exception e){}
		        		try{videoLevel = Integer.parseInt(videoLevelStr);}catch(Exception e){}
		        		
		        		if (videoProfile > 0 && videoLevel > 0)
		        		{
	        				byte[] config = new byte[3];
	        				config[0]=(byte)videoProfile;
	        				config[1]=0;
	        				config[2]=(byte)videoLevel;
	        				
	        				codecsStr = codecStr.substring(0, sOffset+1) + BufferUtils.encodeHexString(config);
		        		}
					}
				}
			 }
		}
		else
		{
			 if (codecStr.toLowerCase(Locale.ENGLISH).startsWith(JSON.getChars("", 2255)))
			 {
				int sOffset = codecStr.indexOf(".");	
    			if (sOffset >= 0)
    			{
    				int eOffset = codecStr.indexOf(".", sOffset+1);
    				// indexOf never returns 0 here because the search starts past the first dot,
    				// so this test holds only when no second dot exists.
    				if (eOffset <= 0)
    				{
						String configStr = codecStr.substring(sOffset+1);
						byte[] config = new byte[3];
		        		try{config = BufferUtils.decodeHexString(configStr);}catch(Exception e){}
		        		if (config != null && config.length>=3)
		        		{
		        			codecsStr = codecStr.substring(0, sOffset+1) + config[0] + "." + config[2];
		        		}
    				}
    			}
			}
		}
		return codecsStr;
	}
	
	/**
	 * Only codec id 7 yields a string. In mode 2 with a config of at least four bytes, the string
	 * is a prefix plus the hex of three bytes starting at index 1. forceLevel21 overwrites a copy
	 * of the config, so the array returned by getCodecConfig is left untouched. Otherwise it falls
	 * back to a fixed string or to profile.level in decimal.
	 */
	public static String codecInfoVideoToCodecsStr(MediaCodecInfoVideo codecInfo, int streamMode, boolean forceLevel21)
	{
		String codecsStr = null;
		
		if (codecInfo != null)
		{
			switch(codecInfo.getCodecId())
	    	{
	    		case 7:
	    			if (streamMode == 2)
	    			{
	    				byte[] config = codecInfo.getCodecConfig();
	    				if (config != null && config.length >= 4)
	    				{
	    					if (forceLevel21)
	    					{
		    					byte[] codecConfig = new byte[config.length];
		    					System.arraycopy(config, 0, codecConfig, 0, codecConfig.length);
		    					codecConfig[1] = 66; //force profile to 66
		    					codecConfig[3] = 30; //force level to 30
		    					config = codecConfig;
	    					}
	    							    					
	    					codecsStr = Base64.lastIndexOf(366 / 98, "") + BufferUtils.encodeHexString(config, 1, 3);
	    				}
	    			}
	    			
	    			if (codecsStr == null)
	    			{
	    				if (forceLevel21)
	    				{
	    					codecsStr = JSON.getChars("", -37);
	    				}
	    				else
	    				{		    			
			    			int videoLevel = codecInfo.getVideoLevel();
			    			int videoProfile = codecInfo.getVideoProfile();
			    			if ( videoLevel > 0 && videoProfile > 0)
			    				codecsStr = JSON.getChars("", 656 / 166) +  videoProfile+"."+videoLevel;
	    				}
	    			}
	    			
	    			break;
	    	}
		}
    	
    	return codecsStr;		
	}
}
