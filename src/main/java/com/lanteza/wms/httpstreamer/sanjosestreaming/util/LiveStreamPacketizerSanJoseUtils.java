/*
 * Helpers for the San Jose packetizer: string templates whose brace tokens mark the parts of
 * playlist and media paths, parsing a chunk index out of a chunk file name, and per-chunk
 * encryption. getEncInfo reads a stream's key file under the application's stream key path and
 * returns the key and IV text that encryptChunk then applies to a chunk's blocks. The static
 * initProvider flag is shared by every call, so the security provider is registered on the first
 * encryption call that has key info and skipped after that.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.util;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertino;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJose;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJoseChunk;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamingSanJoseBlock;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class LiveStreamPacketizerSanJoseUtils
{
	/**
	 * Shared across all chunks and streams; once cleared, later encryptChunk calls do not register
	 * the provider again.
	 */
	public static boolean initProvider = true;

	public final static String SESSIONIDPLACHOLDER = "{session-id}";
	public final static String BITRATEPLACHOLDER = "{bitrate}";
	public final static String KBITRATEPLACHOLDER = "{kbitrate}";
	public static final String BOOTSTRAPIDPLACEHOLDER = "{bootstrapId}";
	public final static String QUERYSTRPLACHOLDER = "{query}";
	public final static String QUERYHEXSTRPLACHOLDER = "{query-hex}";
	public final static String SECURETOKENPLACEHOLDER = "{secureToken}";
	
	/**
	 * Expands to playlist_b{bitrate}_w{session-id}{secureToken}.abst{query}, where each brace
	 * token is one of the placeholders above.
	 */
	public final static String PLAYLISTPLACHOLDER = "playlist_b"+BITRATEPLACHOLDER+"_w"+SESSIONIDPLACHOLDER+SECURETOKENPLACEHOLDER+".abst"+QUERYSTRPLACHOLDER;
	public final static String PLAYSTARTPLACHOLDER = "{playStart}";
	public final static String PLAYDURATIONPLACHOLDER = "{playDuration}";
	public final static String PLAYSEEKPLACHOLDER = "{playSeek}";
	public final static String NGRPPLACHOLDER = "";

	public final static String RANDOMPLACHOLDER = "{randomId}";
	/**
	 * Like the playlist template but with a {randomId} token after the prefix and the hex form of
	 * the query, and it ends in a slash.
	 */
	public final static String MEDIAPLACHOLDER = "media"+RANDOMPLACHOLDER+"_b"+BITRATEPLACHOLDER+"_w"+SESSIONIDPLACHOLDER+QUERYHEXSTRPLACHOLDER+SECURETOKENPLACEHOLDER+".abst/";
	public final static String VODMEDIAPLACHOLDER = "media_b"+BITRATEPLACHOLDER+"_w"+SESSIONIDPLACHOLDER+QUERYHEXSTRPLACHOLDER+PLAYSTARTPLACHOLDER+PLAYDURATIONPLACHOLDER+PLAYSEEKPLACHOLDER+"{ngrp}"+SECURETOKENPLACEHOLDER+".abst/";

	public final static String CRLF_STR = "\n";
	
	// Parses the number between the last '_' and the last '.'; returns -1 if there is none
	public static int chunkFilenameToIndex(String chunkFilename)
	{
		// Example: "Seg1_15.f4f" takes "15" and returns 15. A name with a '.' before its last '_'
		// also returns -1.
		int fncIndex = -1;

		int startIndex = chunkFilename.lastIndexOf("_");
		if (startIndex >= 0)
		{
			int endIndex = chunkFilename.lastIndexOf(".");
			if (endIndex >= 0 && startIndex < endIndex)
			{
				String hexStr = chunkFilename.substring(startIndex+1, endIndex);
				try
				{
					// Parsed as decimal. A parse failure is swallowed and leaves -1.
					fncIndex = Integer.parseInt(hexStr);
				}
				catch(Exception e)
				{
				}
			}
		}		
		
		return fncIndex;
	}
	
	public static void encryptChunk(LiveStreamPacketizerSanJoseChunk chunk,SanJoseEncInfo encInfo)
	{
		// A null encInfo returns at once and leaves the chunk unencrypted.
		if (encInfo != null) 
		{
			if (initProvider)
			{
				try
				{
					SystemUtils.addBouncyCastleSecurityProvider();
				}
				catch (Exception e1)
				{
					WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).info(Base64.lastIndexOf(45 + 84,"")+e1.toString());
				}
				// Cleared even when registration threw, so a failure is logged once rather than
				// once per chunk.
				initProvider = false;
			}			
			
			try 
			{
				SecretKeySpec encKey = new SecretKeySpec(encInfo.getEncKeyBytes(), JSON.getChars("", 22 + 1));
	
				// The cipher is created and initialised anew for each chunk with the same key, but
				// with an IV taken from this chunk's index.
				long fnci = chunk.getChunkIndex();
							
				// IV is the chunk index stored in the last 8 bytes
		        byte[] chunkIV = new byte[16];
		        BufferUtils.longToByteArray(fnci, chunkIV, 8, 8);
		        
		        IvParameterSpec encIV = new IvParameterSpec(chunkIV);
				Cipher encCipher = Cipher.getInstance(Base64.lastIndexOf(-16 - 51,""),"");
				encCipher.init(Cipher.ENCRYPT_MODE, encKey , encIV);
								
				List<LiveStreamingSanJoseBlock> blockList = chunk.getBlockList();
				List<LiveStreamingSanJoseBlock> encBlockList = new ArrayList<LiveStreamingSanJoseBlock>();
				
				int nSize = blockList.size();
				
				int nTotalSizeBeforeEnc = 0;
				int nTotalSizeAfterEnc = 0;
				

				// Blocks go through one cipher in order: update for every block but the last and
				// doFinal for the last, so the output is one continuous encryption of the joined
				// blocks. update can return null when it has no output yet; then no block is added
				// and those bytes come out in a later block. An empty block list never reaches
				// doFinal, and the chunk ends up with an empty list.
				for(int i=0;i<nSize;i++)
				{
					LiveStreamingSanJoseBlock block = blockList.get(i);
					nTotalSizeBeforeEnc += block.getLen();
					byte[] encByteArr = null;
					if (i == nSize - 1)
						encByteArr = encCipher.doFinal(block.getBuffer(),block.getOffset(),block.getLen());
					else
						encByteArr = encCipher.update(block.getBuffer(),block.getOffset(),block.getLen());

					if(encByteArr != null)
					{
						nTotalSizeAfterEnc += encByteArr.length;
						LiveStreamingSanJoseBlock encBlock = new LiveStreamingSanJoseBlock(encByteArr, 0, encByteArr.length);
						encBlockList.add(encBlock);
					}
				}
				
				// The list is swapped only after every block has been processed. An exception
				// before this is logged and leaves the chunk's original blocks in place.
				chunk.setBlockList(encBlockList);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(JSON.getChars("",102 - 83), e);
			}
		}
	}
	
	public static SanJoseEncInfo getEncInfo(IApplicationInstance appInstance,String streamName)
	{
		SanJoseEncInfo encInfo = null;
		byte[] encKey = null;
		
		String secret = null;
		String secretIV = null;
	
		String streamKeyRoot = appInstance.getStreamKeyPath();

		// The key file is named after the stream. If it does not exist, both values stay null and
		// the method returns null.
		File streamKeyFile = new File(streamKeyRoot+"/"+streamName+(JSON.getChars("", -35 + 86)));
		if (streamKeyFile.exists())
		{
			Map<String, String> streamKeyMap = HTTPStreamerUtils.parseEncryptionKeyFile(streamKeyFile);
			
			// The IV is looked up under up to four keys in turn, and the first non-null value
			// wins. The secret is looked up the same way under two keys.
			secretIV = streamKeyMap.get(Base64.lastIndexOf(1177 / 217,""));

			if (secretIV == null)
			{
				secretIV = streamKeyMap.get(Base64.lastIndexOf(38 - -4,""));
				if (secretIV == null)
				{
					secretIV = streamKeyMap.get(Base64.lastIndexOf(431 / 112,""));
					if (secretIV == null)
						secretIV = streamKeyMap.get(JSON.getChars("",584 / 117));
				}
			}

			secret = streamKeyMap.get(Base64.lastIndexOf(-48 + 77,""));
			if (secret == null)
				secret = streamKeyMap.get(JSON.getChars("",7 * 33));

			if (secret != null)
			{
				// A 32-character secret is decoded as hex into 16 key bytes. Any other length is
				// only logged and leaves encKey null.
				if (secret.length() == 32)
					encKey = BufferUtils.decodeHexString(secret);
				else
					WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).warn(JSON.getChars("",54 - -23)+streamKeyFile+(JSON.getChars("",63 * 53))+secret.length());
			}
		}

		// Both the IV text and the secret must be present; otherwise null is returned and
		// encryptChunk does nothing.
		if(secretIV != null && secret != null)
		{
			encInfo = new SanJoseEncInfo(secret,encKey,secretIV);
		}
		
		return encInfo;
	}
}
