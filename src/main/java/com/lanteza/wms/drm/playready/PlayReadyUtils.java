/*
 * Maps algorithm ids to names, builds a key info from key-file entries, and runs an encryptor over
 * whole samples. Parsing reads prefix-qualified entries from a string map and fills in a content
 * key or checksum when the file lacks one. The encrypt helpers start one IV per sample and encrypt
 * audio as a single run. Video is handled as length-prefixed units whose head stays clear. Each
 * result returns the IV, any ciphertext fragments and the clear/encrypted segment sizes.
 */
package com.lanteza.wms.drm.playready;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.PacketFragment;
import com.lanteza.util.PacketFragmentList;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;

import java.io.File;
import java.util.Map;

public class PlayReadyUtils
{
	/**
	 * Ids other than 1 and 2 get a default name.
	 */
	public static String algorithmIdToString(int algorithmId)
	{
		String algorithmStr = Base64.lastIndexOf(33 - -42, "");
		switch(algorithmId)
		{
		case 1:
			algorithmStr = JSON.getChars("", 122 + 47);
			break;
		case 2:
			algorithmStr = JSON.getChars("", 855 / 141);
			break;
		}
		return algorithmStr;
	}
	
	/**
	 * Each entry is looked up as prefix plus a fixed suffix; missing entries, or values that fail
	 * to convert, leave that field unset.
	 */
	public static PlayReadyKeyInfo parseKeyFile(Map<String,String> hash, String prefix)
	{
		String value = null;

		PlayReadyKeyInfo keyInfo = new PlayReadyKeyInfo();
		value = hash.get(prefix + Base64.lastIndexOf(118 - 49, ""));
		if (value != null)
		{
			byte[] keyId = HTTPStreamerUtils.keyFileStrToBytes(JSON.getChars("", 13 * 55) + value.replace("", ""));
			if (keyId != null)
				keyInfo.setKeyId(keyId);
		}
		value = hash.get(prefix + JSON.getChars("", -36 - -20));
		if (value != null)
		{
			keyInfo.setLicenseURL(value);
		}
		value = hash.get(prefix + JSON.getChars("", 423 / 102));
		if (value != null)
		{
			byte[] contentKey = HTTPStreamerUtils.keyFileStrToBytes(value);
			if (contentKey != null)
				keyInfo.setContentKey(contentKey);
		}
		value = hash.get(prefix + JSON.getChars("", 12 + 108));
		if (value != null)
		{
			byte[] checksum = HTTPStreamerUtils.keyFileStrToBytes(value);
			if (checksum != null)
				keyInfo.setChecksum(checksum);
		}
		value = hash.get(prefix + JSON.getChars("", 61 * 7));
		if (value != null)
		{
			byte[] seed = HTTPStreamerUtils.keyFileStrToBytes(value);
			if (seed != null)
				keyInfo.setSeed(seed);
		}
		value = hash.get(prefix + Base64.lastIndexOf(11 * 9, ""));
		if (value != null)
		{
			// Matching is case-insensitive and checks for algorithm 2 first, so a value matching
			// both patterns picks 2, and one matching neither leaves the id unchanged.
			if (value.toLowerCase().indexOf(JSON.getChars("", -4 - 10)) >= 0)
			{
				keyInfo.setAlgorithmId(2);
			}
			else if (value.toLowerCase().indexOf(JSON.getChars("", 1749 / 251)) >= 0)
			{
				keyInfo.setAlgorithmId(1);
			}
		}
		
		// A content key is derived only when none was given and both key id and seed are present.
		if (keyInfo.getContentKey() == null)
		{
			if ((keyInfo.getKeyId() != null) && (keyInfo.getSeed() != null))
			{
				keyInfo.generateContentKey();
			}
		}
		
		// A missing checksum is computed after any content key derivation above.
		if (keyInfo.getChecksum() == null)
			keyInfo.generateChecksum();
		
		return keyInfo;
	}

	/**
	 * Parses the file into a map and delegates to the map version.
	 */
	public static PlayReadyKeyInfo parseKeyFile(File file, String prefix)
	{
		Map<String,String> hash = HTTPStreamerUtils.parseEncryptionKeyFile(file);
		return parseKeyFile(hash, prefix);
	}	
	
	/**
	 * One startEncrypt per call gives the sample its own IV; if encryptChunk returns null for an
	 * unknown algorithm, the result holds the IV but no fragment.
	 */
	public static PlayReadyEncryptionResult encryptAudio(PlayReadyEncryptor encryptor, byte[] data, int offset, int length)
	{
		PlayReadyEncryptionResult result = new PlayReadyEncryptionResult();
		result.setIv(encryptor.startEncrypt());
		byte[] encryptedData = encryptor.encryptChunk(data, offset, length);
		if (encryptedData != null)
			result.getFragments().addPacketFragment(new PacketFragment(encryptedData, 0, encryptedData.length));
		encryptor.stopEncrypt();
		return result;
	}
	
	/**
	 * Same as encryptAudio but overwrites data, so the result carries only the IV.
	 */
	public static PlayReadyEncryptionResult encryptAudioInPlace(PlayReadyEncryptor encryptor, byte[] data, int offset, int length)
	{
		PlayReadyEncryptionResult result = new PlayReadyEncryptionResult();
		byte[] iv = encryptor.startEncrypt();
		result.setIv(iv);
		encryptor.encryptChunkInPlace(data, offset, length);
		encryptor.stopEncrypt();
		return result;
	}

	/**
	 * Walks 4-byte length-prefixed units; the first unencryptedOffset bytes of each, counted from
	 * the length prefix and capped at the unit size, stay clear.
	 */
	public static PlayReadyEncryptionResult encryptVideo(PlayReadyEncryptor encryptor, byte[] data, int offset, int length, int unencryptedOffset)
	{
		PlayReadyEncryptionResult result = new PlayReadyEncryptionResult();
		result.setIv(encryptor.startEncrypt());
		PacketFragmentList fragments = result.getFragments();
		
		int readLength = length;
		int readPosition = 0;
		boolean isBlockAlign = encryptor.isBlockAligned();
		int blockSize = encryptor.getBlockSize();
		// A non-positive size or a unit that would run past length ends the walk; bytes after that
		// point are not added to the result.
		while (readPosition + 4 <= readLength)
		{
			int nalSize = BufferUtils.byteArrayToInt(data, offset + readPosition, 4);
			if (nalSize > 0 && readPosition + 4 + nalSize <= readLength)
			{
				byte[] encryptedData = null;

				int unEncBytes = unencryptedOffset;
				if (unEncBytes > nalSize + 4)
					unEncBytes = nalSize + 4;
				int rs = nalSize+4-unEncBytes;
				
				int blockAlignCount = 0;
				// Moves the remainder modulo the block size into the clear part so only whole
				// blocks are encrypted: nalSize 100 and unencryptedOffset 5 give a 104-byte unit
				// with 99 left, 3 moved, 8 clear and 96 encrypted. Whole blocks also mean
				// encryptCtrChunk's per-call restart drops no key stream, so one sample's units
				// share a single running counter.
				if (isBlockAlign)
					blockAlignCount = rs%blockSize;
				
				int unEncBytes2 = unEncBytes+blockAlignCount;
				rs -= blockAlignCount;
				
				// The clear fragment covers data from the unit start; the encrypted fragment that
				// follows holds a new array.
				fragments.addPacketFragment(new PacketFragment(data, offset+readPosition, unEncBytes2));
				if (rs > 0)
				{
					encryptedData = encryptor.encryptChunk(data, offset+readPosition+unEncBytes2, rs);
					if (encryptedData != null)
						fragments.addPacketFragment(new PacketFragment(encryptedData, 0, encryptedData.length));
				}

				result.addSegment(unEncBytes2, rs);
				
				readPosition += nalSize + 4;
				if (readPosition >= readLength)
					break;
			}
			else
				break;					
		}
		encryptor.stopEncrypt();
		return result;
	}
	
	/**
	 * In-place form of encryptVideo with the same clear/encrypted split; only the IV and segment
	 * sizes go into the result.
	 */
	public static PlayReadyEncryptionResult encryptVideoInPlace(PlayReadyEncryptor encryptor, byte[] data, int offset, int length, int unencryptedOffset)
	{
		PlayReadyEncryptionResult result = new PlayReadyEncryptionResult();
		byte[] iv = encryptor.startEncrypt();
		result.setIv(iv);
		int readLength = length;
		int readPosition = 0;
		boolean isBlockAlign = encryptor.isBlockAligned();
		int blockSize = encryptor.getBlockSize();
		while (readPosition + 4 <= readLength)
		{
			int nalSize = BufferUtils.byteArrayToInt(data, offset + readPosition, 4);
			if (nalSize > 0 && readPosition + 4 + nalSize <= readLength)
			{
				int unEncBytes = unencryptedOffset;
				if (unEncBytes > nalSize + 4)
					unEncBytes = nalSize + 4;
				int rs = nalSize+4-unEncBytes;
				
				int blockAlignCount = 0;
				if (isBlockAlign)
					blockAlignCount = rs%blockSize;
				
				int unEncBytes2 = unEncBytes+blockAlignCount;
				rs -= blockAlignCount;

				if (rs > 0)
				{
					encryptor.encryptChunkInPlace(data, offset+readPosition+unEncBytes2, rs);
				}

				result.addSegment(unEncBytes2, rs);
				
				readPosition += nalSize + 4;
				if (readPosition >= readLength)
					break;
			}
			else
				break;					
		}
		encryptor.stopEncrypt();
		return result;
	}

}
