/*
 * Represents PlayReady DRM settings for CENC packaging: it holds a PlayReadyKeyInfo, renders it as
 * MPEG-DASH content-protection text or raw header bytes, and derives content keys from key IDs and
 * the PlayReady seed. The static ingestKeyParams entry point reads a key prefix, system id and
 * stream names from the parameter map and calls addDRMIfMissing for each stream. That method calls
 * addDRMFromKeyFile, which parses the key file, settles key ID, content key and checksum by key
 * rotation type, and registers the result in CencInfo. serialize and deserialize convert an
 * instance to and from a length-prefixed binary record whose field order must match on both sides.
 */
package com.lanteza.wms.drm.cenc;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;
import com.lanteza.wms.drm.playready.PlayReadyUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.nio.ByteBuffer;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Random;

public class CencDRMInfoPlayready extends CencDRMInfo
{
	/**
	 * Source of key material and of the protection header; while it is null, the header methods
	 * return null.
	 */
	private PlayReadyKeyInfo playReadyKeyInfo = null;
	/**
	 * Created on the first generateRandomKID call and reused after that.
	 */
	private Random random = null;
	
	public CencDRMInfoPlayready()
	{
		// The constructor sets a fixed system id; setSystemId may replace it later, as
		// addDRMFromKeyFile and deserialize do.
		this.systemId = JSON.getChars("", 40 - -52);
	}

	@Override
	public String getMPEGDashCPString(String indent, boolean isiPhoneFmt)
	{
		String cpString = "";
		
		// With no header the result is one line carrying systemId; with a header it is three
		// lines: an opening line with systemId, a line wrapping the Base64 header, and a closing
		// line. Each line starts with indent and ends with a newline.
		String headerBase64 = getProtectionHeaderBase64(isiPhoneFmt);
		if (headerBase64 == null)
		{
			cpString = cpString + indent + JSON.getChars("", 872 / 168) + Base64.lastIndexOf(400 / 119, "") + systemId + Base64.lastIndexOf(-24 - 32, "") + "\n";
		}
		else
		{
			cpString = cpString + indent + JSON.getChars("", 18 - -50) + Base64.lastIndexOf(860 / 220, "") + systemId + JSON.getChars("", -61 - -45) + "\n"
			+ indent + JSON.getChars("$%&'()*+", 235 / 58) + JSON.getChars("", 39 * 29) + headerBase64 + JSON.getChars("", 43 + 114) + "\n" + indent + Base64.lastIndexOf(61 * 21, "") + "\n";
		}

		return cpString;
	}

	@Override
	public byte[] getProtectionBytes(boolean isiPhoneFmt)
	{
		byte[] headerBytes = null;
		// Uses the same arguments (1, 0) as getProtectionHeaderBase64, so the raw bytes and the
		// DASH text describe the same header.
		if (playReadyKeyInfo != null)
			headerBytes = playReadyKeyInfo.getProtectionHeaderBytes(isiPhoneFmt, 1, 0);
		return headerBytes;
	}

	@Override
	public String getNameSpaceString()
	{
		return JSON.getChars("", 39 * 27);
	}
	
	private final String getProtectionHeaderBase64(boolean isiPhoneFmt)
	{
		// Null when there is no key info or it yields no header bytes; option 8 is passed to
		// Base64.encodeBytes.
		String headerBase64 = null;
		if (playReadyKeyInfo != null)
		{
			byte[] headerBytes = playReadyKeyInfo.getProtectionHeaderBytes(isiPhoneFmt, 1, 0);
			if (headerBytes != null)
				headerBase64 = Base64.encodeBytes(headerBytes, 8);
		}
		return headerBase64;
	}
	
	public void setPlayReadyKeyInfo(PlayReadyKeyInfo playReadyKeyInfo)
	{
		this.playReadyKeyInfo = playReadyKeyInfo;
		// Setting key info copies its license URL into url, which serialize writes later, and
		// fills a missing WRMDSID with a fixed default. Passing null clears the key info but
		// leaves url unchanged.
		if (playReadyKeyInfo != null)
		{
			this.url = playReadyKeyInfo.getLicenseURL();
			if (playReadyKeyInfo.getWRMDSID() == null)
				playReadyKeyInfo.setWRMDSID(JSON.getChars("", 9 - -22));
		}
	}
	
	public PlayReadyKeyInfo getPlayReadyKeyInfo()
	{
		return playReadyKeyInfo;
	}

	@Override
	public String generateRandomKID()
	{
		if (random == null)
			random = new SecureRandom();
		// 16 random bytes give 32 hex digits. The groups of 8, 4, 4, 4 and 12 are rejoined with
		// empty separators, so the returned string stays the 32 uppercase hex digits.
		byte[] kidBytes = new byte[16];
		random.nextBytes(kidBytes);
		String keyIdHex = kidBytes == null ? "" : BufferUtils.encodeHexString(kidBytes).toUpperCase();
		if (keyIdHex.length() == 32)
			keyIdHex = keyIdHex.substring(0, 8) + "" + keyIdHex.substring(8, 12) + "" + keyIdHex.substring(12, 16) + "" + keyIdHex.substring(16, 20) + "" + keyIdHex.substring(20);
		return keyIdHex;
	}
	
	@Override
	public byte[] generateKey(byte[] kidBytes)
	{
		byte[] encryptionKeyBytes = null;
		// Needs playReadyKeyInfo to be set; returns null when the KID or the seed is null.
		byte[] seedBytes = playReadyKeyInfo.getSeed();
		
		if (kidBytes != null && seedBytes != null)
			encryptionKeyBytes = PlayReadyKeyInfo.generateContentKey(kidBytes, seedBytes);
		
		return encryptionKeyBytes;
	}
	
	@Override
	public void updateKeyInfo(byte[] kidBytes, byte[] encKeyBytes)
	{
		// The checksum is recomputed from the new pair so it always matches the stored key ID and
		// content key.
		this.playReadyKeyInfo.setKeyId(kidBytes);
		this.playReadyKeyInfo.setContentKey(encKeyBytes);
		byte[] checksumBytes = PlayReadyKeyInfo.generateChecksum(kidBytes, encKeyBytes);
		this.playReadyKeyInfo.setChecksum(checksumBytes);
	}

	
	/**
	 * Returns true only when the key file parses and the resulting key info is complete; any
	 * exception is logged and gives false.
	 */
	private static boolean addDRMFromKeyFile(Map<String, String> cencParams, CencInfo cencInfo, String paramPrefix, String streamName, String systemId)
	{
		boolean isSuccess = false;
		try
		{
			PlayReadyKeyInfo playReadyKeyInfo = PlayReadyUtils.parseKeyFile(cencParams, paramPrefix + "");
			if (playReadyKeyInfo != null)
			{
				CencDRMInfoPlayready playReadyDrm = new CencDRMInfoPlayready();
				
				// The algorithm comes from cencInfo, not from the key file.
				playReadyKeyInfo.setAlgorithmId(cencInfo.getAlgorithm());
				
				// Rotation type 2 uses one KID, generating a random one when cencInfo has none.
				// The content key is always derived from that KID and the seed, replacing any key
				// already held in cencInfo.
				if (cencInfo.getIsRotatingKeys() && cencInfo.getKeyRotationType() == 2)
				{
					byte[] encKeyBytes = null;
					if (cencInfo.getKIDBytes() == null)
						cencInfo.setKID(playReadyDrm.generateRandomKID());
					playReadyKeyInfo.setKeyId(cencInfo.getKIDBytes());

					byte[] kidBytes = playReadyKeyInfo.getKeyId();
					byte[] seedBytes = playReadyKeyInfo.getSeed();
					if (kidBytes != null && seedBytes != null)
						encKeyBytes = PlayReadyKeyInfo.generateContentKey(kidBytes, seedBytes);

					if (encKeyBytes != null && kidBytes != null)
					{
						playReadyKeyInfo.setContentKey(encKeyBytes);
						cencInfo.setEncKeyBytes(encKeyBytes);
						byte[] checksumBytes = PlayReadyKeyInfo.generateChecksum(kidBytes, encKeyBytes);
						playReadyKeyInfo.setChecksum(checksumBytes);

						// the content key itself is masked in the log
						WMSLoggerFactory.getLogger(CencDRMInfoPlayready.class).info(Base64.lastIndexOf(20 - 13, "") + playReadyKeyInfo.getKeyIdAsString()
								+ JSON.getChars("", 56 + 57) + "****" + JSON.getChars("", 24 - 34) + Base64.encodeBytes(checksumBytes));
					}
				}
				else if (cencInfo.getIsRotatingKeys() && cencInfo.getKeyRotationType() == 1)
				{
					// Rotation type 1 works on a list of KIDs. Keys are derived for every KID only
					// when cencInfo has no key list yet; the first KID and key then go into the
					// key info.
					List<byte[]> encKeyBytesList = cencInfo.getEncKeyBytesList();

					List<byte[]> kidBytesList = cencInfo.getKIDsBytesList();

					boolean hasUpdatedKeys = false;
					if (encKeyBytesList == null)
					{
						encKeyBytesList = new ArrayList<byte[]>();

						byte[] seedBytes = playReadyKeyInfo.getSeed();

						if (kidBytesList != null && kidBytesList.size() > 0 && seedBytes != null)
						{
							byte[] encKeyBytes = null;
							for (byte[] kidBytes : kidBytesList)
							{
								encKeyBytes = PlayReadyKeyInfo.generateContentKey(kidBytes, seedBytes);
								encKeyBytesList.add(encKeyBytes);
							}
							cencInfo.setEncKeyBytesList(encKeyBytesList);
							hasUpdatedKeys = true;
						}
					}

					if (kidBytesList != null && kidBytesList.size() > 0 && encKeyBytesList != null && encKeyBytesList.size() > 0)
					{
						playReadyKeyInfo.setKeyId(kidBytesList.get(0));
						playReadyKeyInfo.setContentKey(encKeyBytesList.get(0));
						// The checksum is rebuilt when keys were just derived or none exists. It
						// pairs cencInfo.getKIDBytes() with the first content key.
						if (hasUpdatedKeys || playReadyKeyInfo.getChecksum() == null)
							playReadyKeyInfo.setChecksum(PlayReadyKeyInfo.generateChecksum(cencInfo.getKIDBytes(), playReadyKeyInfo.getContentKey()));

						byte[] kidBytes = null, encKeyBytes = null;
						List<String> keyIDList = cencInfo.getKIDsList();
						// The loop runs over the size of the string KID list and indexes both byte
						// lists with the same index, so all three lists must have matching
						// lengths.
						for (int i = 0; i < keyIDList.size(); i++)
						{
							kidBytes = kidBytesList.get(i);
							encKeyBytes = encKeyBytesList.get(i);
							byte[] checksumBytes = PlayReadyKeyInfo.generateChecksum(kidBytes, encKeyBytes);
							// the content key itself is masked in the log
							WMSLoggerFactory.getLogger(CencDRMInfoPlayready.class).info(JSON.getChars("", 104 + 77) + keyIDList.get(i) + "" + Base64.encodeBytes(kidBytes)
									+ Base64.lastIndexOf(328 / 63, "") + "****" + JSON.getChars("", 253 / 67) + Base64.encodeBytes(checksumBytes));
						}
					}
				}
				else
				{
					// Any other case (no rotation or another type) keeps a content key already in
					// cencInfo and derives one from KID and seed only when it is missing.
					byte[] encKeyBytes = cencInfo.getEncKeyBytes();
					byte[] kidBytes = cencInfo.getKIDBytes();

					// If the content key has not been set yet, generate a new value
					// from the KID and the PlayReady seed and use that value
					boolean hasUpdatedKeys = false;
					if (kidBytes == null)
						cencInfo.setKID(playReadyDrm.generateRandomKID());
					playReadyKeyInfo.setKeyId(cencInfo.getKIDBytes());
					if (encKeyBytes == null)
					{
						kidBytes = playReadyKeyInfo.getKeyId();
						byte[] seedBytes = playReadyKeyInfo.getSeed();

						if (kidBytes != null && seedBytes != null)
						{
							encKeyBytes = PlayReadyKeyInfo.generateContentKey(kidBytes, seedBytes);
							cencInfo.setEncKeyBytes(encKeyBytes);
							hasUpdatedKeys = true;
						}
					}
					// If after all this, the content key is not null, set the key
					// in the DRM info and continue
					if (encKeyBytes != null)
					{
						playReadyKeyInfo.setContentKey(encKeyBytes);
						if (hasUpdatedKeys || playReadyKeyInfo.getChecksum() == null)
							playReadyKeyInfo.setChecksum(PlayReadyKeyInfo.generateChecksum(cencInfo.getKIDBytes(), encKeyBytes));

						// the content key itself is masked in the log
						WMSLoggerFactory.getLogger(CencDRMInfoPlayready.class).info(JSON.getChars("", 53 - -21) + playReadyKeyInfo.getKeyIdAsString() + JSON.getChars("", 6 - -26)
								+ "****" + Base64.lastIndexOf(100 + 4, "") + Base64.encodeBytes(playReadyKeyInfo.getChecksum()));
					}
				}
				// Only complete key info is registered. The map key is fixed text followed by
				// systemId and streamName, so each stream gets its own entry.
				if (playReadyKeyInfo.isComplete())
				{
					playReadyDrm.setPlayReadyKeyInfo(playReadyKeyInfo);
					playReadyDrm.setSystemId(systemId);
					cencInfo.addDRM(JSON.getChars("", 36 - 19) + systemId + "" + streamName, playReadyDrm);
					isSuccess = true;
				}
				else
					WMSLoggerFactory.getLogger(CencDRMInfoPlayready.class).error(Base64.lastIndexOf(354 / 102, ""));
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CencDRMInfoPlayready.class).error(Base64.lastIndexOf(309 / 54, ""), e);
		}
		return isSuccess;
	}
	
	private static boolean addDRMIfMissing(Map<String, String> cencParams, CencInfo cencInfo, String paramPrefix, String streamName, String systemId)
	{
		boolean isSuccess = false;
		
		boolean hasDRM = false;
		// Lookup key from fixed text, systemId and streamName, compared by exact equality. A match
		// returns true without reading the key file again.
		String drmPrefix = Base64.lastIndexOf(75 - 62, "") + systemId + "" + streamName;
		Map<String, CencDRMInfo> drms = cencInfo.getDRMs();
		for (String k : drms.keySet())
		{
			if (k.equals(drmPrefix))
			{
				isSuccess = hasDRM = true;
				break;
			}
		}
		
		if (!hasDRM)
			isSuccess = addDRMFromKeyFile(cencParams, cencInfo, paramPrefix, streamName.trim(), systemId);
		
		return isSuccess;
	}

	public static boolean ingestKeyParams(Map<String, String> cencParams, CencInfo cencInfo, String paramPrefix)
	{
		boolean isSuccess = false;
		
		// All further parameter names are built on this prefix.
		String keyPrefix = paramPrefix + JSON.getChars("", 51 * 51);
		
		// Returns false without changes unless the map has the prefix entry, a system id and a
		// stream-name list.
		if (cencParams.get(keyPrefix) != null)
		{
			String systemId = cencParams.get(keyPrefix + Base64.lastIndexOf(66 + 120, ""));
			if (systemId != null)
			{
				String streamNames = cencParams.get(keyPrefix + JSON.getChars("", 39 * 37));
				if (streamNames != null)
				{
					String[] streamNameList = null;
					streamNameList = streamNames.split(JSON.getChars("", 26 + 122));
					// With several names, for example "a, b", each of "a" and "b" is trimmed and
					// handled, and the OR makes the result true if any stream succeeds. A single
					// name is passed as given.
					if (streamNameList.length > 1)
					{
						for (String streamName : streamNameList)
							isSuccess |= addDRMIfMissing(cencParams, cencInfo, keyPrefix, streamName.trim(), systemId);
					}
					else
						isSuccess = addDRMIfMissing(cencParams, cencInfo, keyPrefix, streamNames, systemId);
				}
			}
		}
		return isSuccess;
	}

	
	@Override
	public boolean isComplete()
	{
		// Requires key info to be set in addition to the checks of the base class.
		return super.isComplete() && playReadyKeyInfo.isComplete();
	}
	
	/**
	 * Must stay in step with serialize. Example: a 36-character systemId, a 20-character url, 100
	 * bytes of key info and no pssh give 2 + 38 + 22 + 104 + 2 = 168 bytes.
	 */
	public int getSerializeSize()
	{
		int size = 2; // <versionNumber 1-byte> <encodingId 1-byte>
		size += 2 + StringUtils.length(systemId); // 2 bytes for string length
		size += 2 + StringUtils.length(url);
		size += 4 + (playReadyKeyInfo == null ? 0 : playReadyKeyInfo.getSerializeSize());
		size += 2 + (pssh != null ? pssh.length : 0);
		return size;
	}
	
	@Override
	public byte[] serialize()
	{
		// The array is sized before writing; if the instance is incomplete it stays all zero at
		// full length.
		byte[] bytes = new byte[getSerializeSize()];
		serialize(bytes, 0);
		return bytes;
	}
	
	@Override
	public int serialize(byte[] bytes, int offset)
	{
		// An incomplete instance writes nothing and returns offset unchanged.
		if (isComplete())
		{
			// Encoding id 2 marks that a pssh field follows; deserialize reads that field only
			// when the encoding is 2 or higher.
			bytes[offset++] = 1; // version number
			bytes[offset++] = 2; // encoding id
			
			int usLen = StringUtils.length(systemId);
			BufferUtils.intToByteArray(usLen, bytes, offset, 2);
			offset += 2;
			if (systemId != null)
			{
				System.arraycopy(systemId.getBytes(), 0, bytes, offset, usLen);
				offset += usLen;
			}
			
			usLen = StringUtils.length(url);
			BufferUtils.intToByteArray(usLen, bytes, offset, 2);
			offset += 2;
			if (url != null)
			{
				System.arraycopy(url.getBytes(), 0, bytes, offset, usLen);
				offset += usLen;
			}
			
			byte[] keyInfoBytes = playReadyKeyInfo.serialize();
			usLen = 0;
			if (keyInfoBytes != null)
				usLen = keyInfoBytes.length;
			// Key info takes a 4-byte length prefix, unlike the 2-byte prefixes of the string
			// fields.
			BufferUtils.intToByteArray(usLen, bytes, offset, 4);
			offset += 4;
			if (keyInfoBytes != null)
				System.arraycopy(keyInfoBytes, 0, bytes, offset, usLen);
			offset += usLen;
			
			usLen = 0;
			if (pssh != null)
				usLen = pssh.length;
			BufferUtils.intToByteArray(usLen, bytes, offset, 2);
			offset += 2;
			// A zero length is still written, so the record always ends with the pssh length
			// field.
			if (usLen != 0)
			{
				System.arraycopy(pssh, 0, bytes, offset, usLen);
				offset += usLen;
			}
		}
		return offset;
	}

	
	public static CencDRMInfoPlayready deserialize(byte[] bytes)
	{
		return deserialize(ByteBuffer.wrap(bytes));
	}
	
	public static CencDRMInfoPlayready deserialize(ByteBuffer buffer)
	{
		try
		{
			boolean hasDebug=false;
			// Fields are read in the order serialize writes them; any version other than 1 gives
			// null.
			byte version = buffer.get(); // versionNumber
			byte encoding = buffer.get(); // encodingId
			if (version != 1)
				return null;
			if (hasDebug)
				WMSLoggerFactory.getLogger(CencDRMInfoPlayready.class).info(String.format(Base64.lastIndexOf(685 / 140, ""), encoding, version));

			String systemId = null;
			// A zero or negative length leaves systemId null and logs a warning.
			short usLen = buffer.getShort();
			if (usLen > 0)
			{
				byte[] ba = new byte[usLen];
				buffer.get(ba, 0, usLen);
				systemId = new String(ba);
			}
			else
				WMSLoggerFactory.getLogger(CencDRMInfoPlayready.class).warn(String.format(JSON.getChars("", 1099 / 233), usLen));
			
			String url = null;
			usLen = buffer.getShort();
			if (usLen > 0)
			{
				byte[] ba = new byte[usLen];
				buffer.get(ba, 0, usLen);
				url = new String(ba);
			}
			else
				WMSLoggerFactory.getLogger(CencDRMInfoPlayready.class).warn(String.format(JSON.getChars("", 23 * 51), usLen));
			
			PlayReadyKeyInfo keyInfo = null;
			// Key info bytes are copied out and parsed from their own buffer, so its parser cannot
			// read past them.
			int uiLen = buffer.getInt();
			if (uiLen > 0)
			{
				byte[] ba = new byte[uiLen];
				buffer.get(ba, 0, uiLen);
				keyInfo = PlayReadyKeyInfo.deserialize(ByteBuffer.wrap(ba));
			}
			else
				WMSLoggerFactory.getLogger(CencDRMInfoPlayready.class).warn(String.format(Base64.lastIndexOf(83 - 6, ""), uiLen));

			byte[] pssh = null;
			// Records with an encoding below 2 have no pssh field, so nothing more is read.
			if (encoding >= 2)
			{
				usLen = buffer.getShort();
				if (usLen > 0)
				{
					pssh = new byte[usLen];
					buffer.get(pssh, 0, usLen);
				}
			}
			
			CencDRMInfoPlayready drm = new CencDRMInfoPlayready();
			
			drm.setSystemId(systemId);
			drm.setURL(url);
			drm.setPssh(pssh);
			// setPlayReadyKeyInfo runs last, so a non-null key info replaces the url just read
			// with its own license URL.
			drm.setPlayReadyKeyInfo(keyInfo);
			if (hasDebug)
				WMSLoggerFactory.getLogger(CencDRMInfoPlayready.class).info(String.format(JSON.getChars("", 23 * 33), drm));
			
			return drm;
		}
		catch (Exception e)
		{
			// Any exception, such as a buffer underflow on truncated input, is logged and null is
			// returned.
			WMSLoggerFactory.getLogger(CencDRMInfoPlayready.class).error(JSON.getChars("", 59 * 29), e);
		}
		return null;
	}

	@Override
	public String toString()
	{
		// The output is systemId, url and the key info text, each between fixed labels; key info
		// shows as empty text when it is null.
		StringBuffer s = new StringBuffer();
		s.append(Base64.lastIndexOf(41 + 84, ""));
		s.append(JSON.getChars("", 646 / 118) + systemId + JSON.getChars("", 2 + 75));
		s.append(JSON.getChars("", 3 + 20) + url + Base64.lastIndexOf(21 - -8, ""));
		s.append(Base64.lastIndexOf(878 / 137, "") + (playReadyKeyInfo != null ? playReadyKeyInfo.toString() : "") + Base64.lastIndexOf(9 + 97, ""));
		s.append("");
		return s.toString();
	}
}
