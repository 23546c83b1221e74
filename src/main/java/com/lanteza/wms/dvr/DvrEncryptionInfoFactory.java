/*
 * Rebuilds encryption info objects from the bytes a DVR chunk stores. A leading version byte and
 * type byte choose the layout, and version 2 and later also carry a 16-bit flags field. Type 1
 * gives a CupertinoEncInfo, whose version-2 form may embed a PlayReady record decoded by a
 * recursive call; type 2 gives a PlayReadyKeyInfo. Any other type, or any exception while reading,
 * gives null.
 */
package com.lanteza.wms.dvr;

import com.lanteza.util.JSON;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncInfo;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.nio.ByteBuffer;

public class DvrEncryptionInfoFactory
{
	static private final Class<DvrEncryptionInfoFactory> loggerClass = DvrEncryptionInfoFactory.class; 

	public static IDvrEncryptionInfo deserialize(byte[] bv)
	{
		// Wraps the array, so reading starts at its first byte.
		return deserialize(ByteBuffer.wrap(bv));
	}
	
	/**
	 * Reads from the buffer's current position and advances it; multi-byte values are big-endian,
	 * the ByteBuffer default. Each variable field is a signed 16-bit length followed by that many
	 * bytes, and a length of 0 or less leaves the field null and reads nothing more.
	 */
	public static IDvrEncryptionInfo deserialize(ByteBuffer bb)
	{
		try
		{	
			short flags = 0;
			byte version = bb.get();
			byte type = bb.get();
			if (version >= 2)
				flags = bb.getShort();
	
			switch(type)
			{
			case 1: // Cupertino
			{
				String encURL = null;
				String encFormat = null;		
				byte[] encKeyBytes = null;
				short tlen = 0;

				tlen = bb.getShort();
				if (tlen > 0)
				{
					byte[] tbytes = new byte[tlen];
					bb.get(tbytes, 0, tlen);
					// Strings are decoded with the platform default charset.
					encURL = new String(tbytes);
				}
				
				tlen = bb.getShort();
				if (tlen > 0)
				{
					byte[] tbytes = new byte[tlen];
					bb.get(tbytes, 0, tlen);
					encFormat = new String(tbytes);
				}

				tlen = bb.getShort();
				if (tlen > 0)
				{
					encKeyBytes = new byte[tlen];
					bb.get(encKeyBytes, 0, tlen);
				}
				
				// Both branches return, so case 1 never falls through into case 2.
				if (version < 2)
					return new CupertinoEncInfo(encURL, encKeyBytes,encFormat); 
				else
				{
					String encIVConfig = null;
					// Only bit 0 of flags is used; it marks subsample encryption.
					boolean encIsSubsample = (flags & 0x1) == 1;
					int encScheme = bb.getShort();
					
					tlen = bb.getShort();
					if (tlen > 0)
					{
						byte[] tbytes = new byte[tlen];
						bb.get(tbytes, 0, tlen);
						encIVConfig = new String(tbytes);
					}

					String encAttributes = null;
					tlen = bb.getShort();
					if (tlen > 0)
					{
						byte[] tbytes = new byte[tlen];
						bb.get(tbytes, 0, tlen);
						encAttributes = new String(tbytes);
					}

					byte[] encIVBytes = null;
					tlen = bb.getShort();
					if (tlen > 0)
					{
						encIVBytes = new byte[tlen];
						bb.get(encIVBytes, 0, tlen);
					}
			
					PlayReadyKeyInfo prKeyInfo = null;
					tlen = bb.getShort();
					if (tlen > 0)
					{
						byte[] tbytes = new byte[tlen];
						bb.get(tbytes, 0, tlen);
						// A nested record that fails to parse is logged inside the recursive call
						// and comes back null, so prKeyInfo stays null and the outer parse goes
						// on. A nested record of any other type is dropped.
						IDvrEncryptionInfo dvrEncInfo = DvrEncryptionInfoFactory.deserialize(tbytes);
						if (dvrEncInfo != null && dvrEncInfo instanceof PlayReadyKeyInfo)
							prKeyInfo = (PlayReadyKeyInfo)dvrEncInfo;
					}
					
					CupertinoEncInfo encInfo = new CupertinoEncInfo(encScheme, encURL, encKeyBytes,encFormat, encIVConfig, encAttributes, encIsSubsample);
					
					if (prKeyInfo != null)
						encInfo.setPlayReadyKeyInfo(prKeyInfo);
					
					if (encIVBytes != null)
						encInfo.setEncIVBytes(encIVBytes);
					
					return encInfo;
				}
			}
				
			case 2: // PlayReady
				// Two 32-bit integers come first, then five length-prefixed fields in fixed order:
				// key id, seed, content key, checksum and license URL.
				int algorithmId = bb.getInt();
				int ivLen = bb.getInt();
					
				byte[] keyId = null;
				short tlen = bb.getShort();
				if (tlen > 0)
				{
					keyId = new byte[tlen];
					bb.get(keyId, 0, tlen);
				}
				
					
				byte[] seed = null;
				tlen = bb.getShort();
				if (tlen > 0)
				{
					seed = new byte[tlen];
					bb.get(seed, 0, tlen);
				}
					
				byte[] contentKey = null;
				tlen = bb.getShort();
				if (tlen > 0)
				{
					contentKey = new byte[tlen];
					bb.get(contentKey, 0, tlen);
				}
					
					
				byte[] checksum = null;
				tlen = bb.getShort();
				if (tlen > 0)
				{
					checksum = new byte[tlen];
					bb.get(checksum, 0, tlen);
				}
					
				String laURL=null;
				tlen = bb.getShort();
				if (tlen > 0)
				{
					byte[] tbytes = new byte[tlen];
					bb.get(tbytes, 0, tlen);
					laURL = new String(tbytes);
				}
					
				PlayReadyKeyInfo prKeyInfo = new PlayReadyKeyInfo();
				prKeyInfo.setAlgorithmId(algorithmId);
				prKeyInfo.setIvLen(ivLen);
				prKeyInfo.setKeyId(keyId);
				prKeyInfo.setSeed(seed);
				prKeyInfo.setContentKey(contentKey);
				prKeyInfo.setChecksum(checksum);
				prKeyInfo.setLicenseURL(laURL);
				
				return prKeyInfo;
			}
		}
		catch( Exception ex)
		{
			// A buffer shorter than the layout needs throws while reading, for example
			// BufferUnderflowException; it is logged here and the method returns null.
			WMSLoggerFactory.getLogger(loggerClass).error(JSON.getChars("", -10 - 37), ex);
		}
		
		return null;
	}
}
