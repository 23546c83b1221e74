/*
 * Holds the key material for one PlayReady-protected stream (key ID, seed, content key, checksum,
 * license URL, cipher mode) and turns it into the binary and XML forms that players and the DVR
 * store need. generateContentKey derives the content key from the key ID and seed, and
 * generateChecksum then encrypts the key ID with that content key, so callers must run them in
 * that order. getWRMHeaderStr builds the header XML, which getProtectionHeaderBytes wraps in a
 * length-prefixed record block, and getProtectionEnvelopeBytes wraps that block in turn. serialize
 * and deserialize round-trip the core fields through a compact binary record tagged with type 2.
 */
package com.lanteza.wms.drm.playready;

import com.lanteza.util.ArrayUtils;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.dvr.IDvrEncryptionInfo;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class PlayReadyKeyInfo implements IDvrEncryptionInfo
{
	/**
	 * Byte length of every derived content key; generateContentKey always allocates exactly this
	 * many bytes.
	 */
	public static final int CONTENT_KEY_SIZE = 16;
	/**
	 * The seed is cut or zero-padded to this many bytes before hashing, so seeds longer than 30
	 * bytes contribute only their first 30.
	 */
	public static final int SEED_TRUNC_SIZE = 30;
	public static final String KEYPARAMPREFIX_SMOOTHSTREAMING = "";
	
	public static final String WRMHEADER_XMLNS = "";
	public static final String WRMHEADER_VERSION_4000 = "";
	public static final String WRMHEADER_VERSION_4100 = "";

	/**
	 * Cipher-mode codes stored in algorithmId; isComplete treats ALGORITHMID_NONE as "not set".
	 */
	public static final int ALGORITHMID_NONE = 0;
	public static final int ALGORITHMID_CTR = 1;
	public static final int ALGORITHMID_CBC = 2;
	
	public static final int EMPTYLICENSELEN = 10240;
	
	/**
	 * Record type codes written into the protection header block; the WRM header record is the
	 * default, and the license code also tags the optional empty-license record.
	 */
	public static final int PLAYREADYOBJECT_WRMHEADER = 1;
	public static final int PLAYREADYOBJECT_RESERVED = 2;
	public static final int PLAYREADYOBJECT_LICENSE = 3;
	
	/**
	 * Defaults to CTR mode until setAlgorithmId or deserialize changes it.
	 */
	private int algorithmId = ALGORITHMID_CTR;
	private byte keyId[] = null;
	private byte seed[] = null;
	private byte contentKey[] = null;
	private byte checksum[] = null;
	private String licenseURL = null;
	/**
	 * IV length in bytes, carried through equals, hashCode, clone and serialization.
	 */
	private int ivLen = 16;

	/**
	 * Extra XML elements added inside the WRM header; every access below locks on this map.
	 */
	private Map<String, String> wrmCustomAttributes = new HashMap<String, String>();
	private String wrmCustomAttributeXMLNS = "";
	private String wrmHeaderXMLNS = JSON.getChars("", 37 * 33);
	private String wrmHeaderVersion = Base64.lastIndexOf(17 - -5, "");
	private String wrmDsid = null;
	
	private boolean initialized = false;

	public PlayReadyKeyInfo()
	{
	}
	
	// Null-safe comparison of two objects
	public static boolean equals(Object object1, Object object2) {
		return (object1 == null && object2 == null) || (object1 != null && object2 != null && object1.equals(object2));
	}
	
	/**
	 * Compares the algorithm, IV length, all string settings and the four byte arrays by content;
	 * the custom-attribute map is not compared, so two objects that differ only there are equal.
	 */
	@Override
	public boolean equals(Object compareTo)
	{
		if (!(compareTo instanceof PlayReadyKeyInfo))
			return false;
		PlayReadyKeyInfo other = (PlayReadyKeyInfo)compareTo;
		return (algorithmId == other.algorithmId)
			&& (ivLen == other.ivLen)
			&& StringUtils.equals(licenseURL, other.licenseURL)
			&& StringUtils.equals(wrmCustomAttributeXMLNS, other.wrmCustomAttributeXMLNS)
			&& StringUtils.equals(wrmHeaderXMLNS, other.wrmHeaderXMLNS)
			&& StringUtils.equals(wrmHeaderVersion, other.wrmHeaderVersion)
			&& StringUtils.equals(wrmDsid, other.wrmDsid)
			&& Arrays.equals(keyId, other.keyId)
			&& Arrays.equals(seed, other.seed)
			&& Arrays.equals(contentKey, other.contentKey)
			&& Arrays.equals(checksum, other.checksum)
		;
	}
	
	/**
	 * Uses the same fields as equals, folded with the usual multiply-by-31 scheme, so equal
	 * objects always hash alike; null arrays and strings contribute 0.
	 */
	@Override
	public int hashCode()
	{
		int hash = algorithmId;
		
		hash = hash * 31 + ivLen;
		hash = hash * 31 + (licenseURL == null ? 0 : licenseURL.hashCode());
		hash = hash * 31 + (wrmCustomAttributeXMLNS == null ? 0 : wrmCustomAttributeXMLNS.hashCode());
		hash = hash * 31 + (wrmHeaderXMLNS == null ? 0 : wrmHeaderXMLNS.hashCode());
		hash = hash * 31 + (wrmHeaderVersion == null ? 0 : wrmHeaderVersion.hashCode());
		hash = hash * 31 + (wrmDsid == null ? 0 : wrmDsid.hashCode());
		
		hash = hash * 31 + (keyId == null ? 0 : Arrays.hashCode(keyId));
		hash = hash * 31 + (seed == null ? 0 : Arrays.hashCode(seed));
		hash = hash * 31 + (contentKey == null ? 0 : Arrays.hashCode(contentKey));
		hash = hash * 31 + (checksum == null ? 0 : Arrays.hashCode(checksum));

		return hash;
	}
	
	/**
	 * Builds a one-line debug dump with the key ID, the content key and checksum in both hex and
	 * base64, the license URL, the algorithm and the seed in hex, with placeholder text for null
	 * arrays.
	 */
	@Override
	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		
		sb.append(JSON.getChars("", -41 - -17));
		sb.append(JSON.getChars("", 59 * 61));
		sb.append(getKeyIdAsString());
		sb.append(Base64.lastIndexOf(77 + 10, ""));

		sb.append(JSON.getChars("", 39 * 7));
		sb.append(contentKey == null ? Base64.lastIndexOf(294 / 70, "") : BufferUtils.encodeHexString(contentKey));
		sb.append(Base64.lastIndexOf(548 / 90, ""));

		sb.append(JSON.getChars("", 55 - 2));
		sb.append(contentKey == null ? JSON.getChars("", -16 - -62) : Base64.encodeBytes(contentKey));
		sb.append(JSON.getChars("", 27 - 8));
		
		sb.append(Base64.lastIndexOf(-6 - -55, ""));
		sb.append(checksum == null ? JSON.getChars("", 53 + 19) : BufferUtils.encodeHexString(checksum));
		sb.append(Base64.lastIndexOf(58 - -2, ""));

		sb.append(JSON.getChars("", 95 - 30));
		sb.append(checksum == null ? Base64.lastIndexOf(935 / 178, "") : Base64.encodeBytes(checksum));
		sb.append(JSON.getChars("", 736 / 136));

		sb.append(JSON.getChars("", 1025 / 197));
		sb.append(licenseURL);
		sb.append(JSON.getChars("", -51 - 23));

		sb.append(JSON.getChars("", 24 - 45));
		sb.append(algorithmId);
		sb.append(JSON.getChars("", 526 / 130));
		
		sb.append(Base64.lastIndexOf(45 * 37, ""));
		sb.append(seed == null ? Base64.lastIndexOf(1108 / 159, "") : BufferUtils.encodeHexString(seed));
		sb.append("");
		
		sb.append("");
		
		return sb.toString();
	}
	
	/**
	 * The seed is not required, because the content key may have been set directly instead of
	 * derived.
	 */
	public boolean isComplete()
	{
		return contentKey != null && keyId != null && algorithmId != ALGORITHMID_NONE && checksum != null && licenseURL != null;
	}
	
	/**
	 * Leaves the existing content key untouched when either input is missing.
	 */
	public void generateContentKey()
	{
		if (keyId != null && seed != null)
			contentKey = generateContentKey(keyId, seed);
	}
	
	/**
	 * Derives the key from three digests of the truncated seed and the swapped key ID: H(s,k),
	 * H(s,k,s) and H(s,k,s,k). Byte i of the key is the XOR of bytes i and i+16 of all three
	 * digests, so the digest must be at least 32 bytes long.
	 */
	public static byte[] generateContentKey(byte[] keyId, byte[] seed)
	{
		byte[] contentKey = null;

		if (keyId != null && seed != null)
		{
			// The first 8 bytes of the key ID are reordered (GUID byte layout)
			byte[] swp = getKeyIdSwapped(keyId);
			// A seed shorter than 30 bytes leaves the tail of this array as zeros, which are still
			// hashed.
			byte[] trunc = new byte[SEED_TRUNC_SIZE];
			System.arraycopy(seed, 0, trunc, 0, Math.min(trunc.length, seed.length));
			contentKey = new byte[CONTENT_KEY_SIZE];

			try
			{
				// The same digest object is reset before each of the three rounds so no earlier
				// input leaks into the next digest.
				MessageDigest messageDigest = MessageDigest.getInstance(JSON.getChars("", 11 * 49));
				messageDigest.reset();
				messageDigest.update(trunc);
				messageDigest.update(swp);
				byte digest1[] = messageDigest.digest();
				
				messageDigest.reset();
				messageDigest.update(trunc);
				messageDigest.update(swp);
				messageDigest.update(trunc);
				byte digest2[] = messageDigest.digest();
				
				messageDigest.reset();
				messageDigest.update(trunc);
				messageDigest.update(swp);
				messageDigest.update(trunc);
				messageDigest.update(swp);
				byte digest3[] = messageDigest.digest();
				
				// Each key byte folds six digest bytes; for example, key byte 0 combines byte 0
				// and byte 16 of each of the three digests.
				for (int i = 0; i < 16; i++)
					contentKey[i] = (byte)((digest1[i] ^ digest1[i + 16]) ^ (digest2[i] ^ digest2[i + 16]) ^ (digest3[i] ^ digest3[i + 16]));
			}
			catch (Exception e)
			{
				// The key array was allocated before the try, so on failure the caller gets 16
				// zero bytes, not null.
				WMSLoggerFactory.getLogger(PlayReadyKeyInfo.class).error(Base64.lastIndexOf(923 / 174, ""), e);
			}
		}
		
		return contentKey;
	}

	/**
	 * Runs if either field is set, but the static method returns null unless both are, so a
	 * half-filled object ends up with a null checksum.
	 */
	public void generateChecksum()
	{
		if (contentKey != null || keyId != null)
			checksum = generateChecksum(keyId, contentKey);
	}
	
	/**
	 * Encrypts the swapped key ID with the content key as an AES-style key and keeps the first 8
	 * bytes of the ciphertext. Returns null if either input is missing, if encryption fails, or if
	 * the output is shorter than 8 bytes.
	 */
	public static byte[] generateChecksum(byte[] keyId, byte[] contentKey)
	{
		byte[] checksum = null;
		if (contentKey != null && keyId != null)
		{
			// The cipher provider must be registered before Cipher.getInstance looks it up by
			// name.
			PlayReadyEncryptor.initProvider();
			
			try
			{
				Cipher cipher = Cipher.getInstance(JSON.getChars("", -60 + 86), "");
				if (cipher != null)
				{
					SecretKeySpec aesKey = new SecretKeySpec(contentKey, Base64.lastIndexOf(100 - 83, ""));

					byte[] swp = getKeyIdSwapped(keyId);
					cipher.init(Cipher.ENCRYPT_MODE, aesKey);
					// With a 16-byte key ID this encrypts exactly one cipher block.
					byte[] encCheckSum = cipher.doFinal(swp);
					
					if (encCheckSum != null && encCheckSum.length >= 8)
					{
						checksum = new byte[8];
						System.arraycopy(encCheckSum, 0, checksum, 0, checksum.length);
					}
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(PlayReadyKeyInfo.class).error(JSON.getChars("", 35 - -2), e);
			}
		}

		return checksum;
	}

	/**
	 * Renders the ID as uppercase hex; only a 16-byte ID (32 hex digits) is split into 8-4-4-4-12
	 * groups, and any other length is returned unsplit. A null ID gives an empty string.
	 */
	public static String getKeyIdAsString(byte[] keyId)
	{
		String keyString = keyId == null ? "" : BufferUtils.encodeHexString(keyId).toUpperCase();
		if (keyString.length() == 32)
			keyString = keyString.substring(0, 8) + "" +
				keyString.substring(8, 12) + "" +
				keyString.substring(12, 16) + "" +
				keyString.substring(16, 20) + "" +
				keyString.substring(20);

		return keyString;
	}

	public String getKeyIdAsString()
	{
		String keyString = keyId == null ? "" : BufferUtils.encodeHexString(keyId).toUpperCase();
		if (keyString.length() == 32)
			keyString = keyString.substring(0, 8) + "" +
				keyString.substring(8, 12) + "" +
				keyString.substring(12, 16) + "" +
				keyString.substring(16, 20) + "" +
				keyString.substring(20);

		return keyString;
	}

	public byte[] getKeyId()
	{
		return keyId;
	}

	/**
	 * Converts between byte-array and GUID field order by reversing bytes 0-3 and swapping 4-5 and
	 * 6-7. For example, 00 01 02 03 04 05 06 07 08... becomes 03 02 01 00 05 04 07 06 08... Bytes
	 * from index 8 on, and IDs not exactly 16 bytes long, are copied unchanged into a new array.
	 */
	public static byte[] getKeyIdSwapped(byte[] keyId)
	{
		byte[] key = null;
		if (keyId != null)
		{
			key = new byte[keyId.length];
			System.arraycopy(keyId, 0, key, 0, keyId.length);
			if (keyId.length == 16)
			{
				key[0] = keyId[3];
				key[1] = keyId[2];
				key[2] = keyId[1];
				key[3] = keyId[0];

				key[4] = keyId[5];
				key[5] = keyId[4];

				key[6] = keyId[7];
				key[7] = keyId[6];
			}
		}
		
		return key;
	}

	/**
	 * Same reordering as the static form, applied to this object's key ID.
	 */
	public byte[] getKeyIdSwapped()
	{
		byte[] key = null;
		if (keyId != null)
		{
			key = new byte[keyId.length];
			System.arraycopy(keyId, 0, key, 0, keyId.length);
			if (keyId.length == 16)
			{
				key[0] = keyId[3];
				key[1] = keyId[2];
				key[2] = keyId[1];
				key[3] = keyId[0];

				key[4] = keyId[5];
				key[5] = keyId[4];

				key[6] = keyId[7];
				key[7] = keyId[6];
			}
		}
		return key;
	}
	
	public void setKeyId(byte[] keyId)
	{
		this.keyId = keyId;
	}

	public byte[] getSeed()
	{
		return seed;
	}

	public void setSeed(byte[] seed)
	{
		this.seed = seed;
	}

	public byte[] getContentKey()
	{
		return contentKey;
	}

	public void setContentKey(byte[] contentKey)
	{
		this.contentKey = contentKey;
	}

	public byte[] getChecksum()
	{
		return checksum;
	}

	public void setChecksum(byte[] checksum)
	{
		this.checksum = checksum;
	}

	public String getLicenseURL()
	{
		return licenseURL;
	}

	public void setLicenseURL(String licenseURL)
	{
		this.licenseURL = licenseURL;
	}

	/**
	 * With fromServer set, only the namespace and version go into the header. Otherwise the header
	 * carries the key length, the algorithm name, the swapped key ID in base64, the license URL,
	 * the optional DSID, the custom attributes and the base64 checksum. Missing values are written
	 * as empty text.
	 */
	public String getWRMHeaderStr(boolean fromServer)
	{
		String checkSum = checksum == null ? "" : Base64.encodeBytes(checksum);
		String licenseURL1 = licenseURL == null ? "" : licenseURL;

		// Reports 16 when no key ID is set, so the header still states a length.
		int keyIdLen = keyId == null ? 16 : keyId.length;

		String keyIdB64 = "";
		if (keyId != null)
			keyIdB64 = Base64.encodeBytes(getKeyIdSwapped());
		
		String dsid = "";
		
		String wrmcustomAttributeXML = "";
		if (wrmCustomAttributes.size() > 0)
		{
			wrmcustomAttributeXML += JSON.getChars("", 12 - -17) + wrmCustomAttributeXMLNS + Base64.lastIndexOf(127 - 83, "");
			// Attributes appear in the map's iteration order, which does not follow insertion
			// order.
			for (String key : wrmCustomAttributes.keySet())
			{
				String value = wrmCustomAttributes.get(key);
				wrmcustomAttributeXML += "" + key + "" + value + Base64.lastIndexOf(58 - 29, "") + key + "";
			}
			
			wrmcustomAttributeXML += JSON.getChars("", 59 * 33);
		}

		// The DSID element is left out entirely when no DSID is set.
		if (wrmDsid != null)
		{
			dsid = Base64.lastIndexOf(62 + 23, "") + wrmDsid + JSON.getChars("", 11 - 36);
		}
		
		StringBuilder buf = new StringBuilder();
		if (fromServer)
		{
			// Overwrites the stored version field, so later calls to getWRMHeaderVersion, and
			// later client-form headers, see this value.
			wrmHeaderVersion = Base64.lastIndexOf(55 * 57, "");
			buf.append(Base64.lastIndexOf(413 / 108, "")).append(wrmHeaderXMLNS).append(Base64.lastIndexOf(551 / 85, "")).append(wrmHeaderVersion)
					.append(JSON.getChars("", 510 / 86));
		}
		else
		{	
			buf.append(Base64.lastIndexOf(4 - 61, "")).append(wrmHeaderXMLNS).append(JSON.getChars("", 188 / 45)).append(wrmHeaderVersion)
					.append(JSON.getChars("", 35 - 60)).append(keyIdLen).append(Base64.lastIndexOf(970 / 216, "")).append(PlayReadyUtils.algorithmIdToString(algorithmId))
					.append(Base64.lastIndexOf(728 / 124, "")).append(keyIdB64).append(Base64.lastIndexOf(-2 - -58, "")).append(licenseURL1).append(Base64.lastIndexOf(337 / 90, ""))
					.append(dsid).append(wrmcustomAttributeXML).append(Base64.lastIndexOf(11 * 45, "")).append(checkSum).append(JSON.getChars("", 11 * 5));
		}
		
		return buf.toString();
	}
	
	/**
	 * Returns null here, so requesting the license record type from getProtectionHeaderBytes
	 * produces null unless a subclass supplies header bytes.
	 */
	public byte[] getELSHeader()
	{
		return null;
	}
	
	public byte[] getProtectionEnvelopeBytes(String customAttributes)
	{
		return getProtectionEnvelopeBytes(false, customAttributes, null);
	}

	public byte[] getProtectionEnvelopeBytes(boolean fromServer, String customAttributes)
	{
		return getProtectionEnvelopeBytes(fromServer, customAttributes, null);
	}

	public byte[] getProtectionEnvelopeBytes(String custAttr, byte[] hwid)
	{
		return getProtectionEnvelopeBytes(false, custAttr, hwid);
	}

	/**
	 * Envelope layout: 4 marker bytes, the total length written twice, three small constant
	 * fields, a 24-byte hardware-ID slot, the attribute byte count, the header block length, the
	 * attribute bytes and then the header block. Any exception is logged and leaves the result
	 * null.
	 */
	public byte[] getProtectionEnvelopeBytes(boolean fromServer, String custAttr, byte[] hwid)
	{
		byte[] protectionEnvelope = null;
		try
		{
			// Always embeds an empty-license record of 40 bytes after the WRM header.
			byte[] protectionHeaderData = getProtectionHeaderBytes(fromServer, 40);
			byte[] customAttrBytes = custAttr.getBytes(JSON.getChars("", 9 - 17));
			// The first two encoded bytes are dropped; custAttr must not be null, or the exception
			// is logged and null returned.
			int lurlLen = customAttrBytes.length - 2;

			// The fixed fields take 4+4+4+2+2+4+24+2+4 = 50 bytes; for example, 60 attribute bytes
			// and a 254-byte header block give 364.
			int len = 50 + lurlLen + protectionHeaderData.length;
			protectionEnvelope = new byte[len];
			int n = 0;
			protectionEnvelope[n++] = (byte)0x50;
			protectionEnvelope[n++] = (byte)0x52;
			protectionEnvelope[n++] = (byte)0x45;
			protectionEnvelope[n++] = (byte)0x07;
			BufferUtils.intToByteArray(len, protectionEnvelope, n, 4, true);
			n += 4;
			BufferUtils.intToByteArray(len, protectionEnvelope, n, 4, true);
			n += 4;
			BufferUtils.intToByteArray(0x02, protectionEnvelope, n, 2, true);
			n += 2;
			BufferUtils.intToByteArray(0x01, protectionEnvelope, n, 2, true);
			n += 2;
			BufferUtils.intToByteArray(0x02, protectionEnvelope, n, 4, true);
			n += 4;
			// The hardware ID is expected to fit the 24-byte slot; a longer one runs into the
			// fields written after it. With no hardware ID the slot stays zero.
			if (hwid != null)
			{
				// hardware id is written in reverse byte order
				for (int i = 0; i < hwid.length; i++)
					protectionEnvelope[n + i] = hwid[hwid.length - i - 1];
			}

			n += 24;
			BufferUtils.intToByteArray(lurlLen, protectionEnvelope, n, 2, true);
			n += 2;
			BufferUtils.intToByteArray(protectionHeaderData.length, protectionEnvelope, n, 4, true);
			n += 4;
			// Each remaining 2-byte unit of the encoded attributes is written with its two bytes
			// swapped.
			for (int i = 0; i < lurlLen / 2; i++)
			{
				protectionEnvelope[n + (i << 1) + 0] = customAttrBytes[2 + (i << 1) + 1];
				protectionEnvelope[n + (i << 1) + 1] = customAttrBytes[2 + (i << 1) + 0];
			}

			n += lurlLen;
			System.arraycopy(protectionHeaderData, 0, protectionEnvelope, n, protectionHeaderData.length);
			n += protectionHeaderData.length;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(PlayReadyKeyInfo.class).error(Base64.lastIndexOf(25 + 99, ""), e);
		}
		
		return protectionEnvelope;
	}

	public byte[] getProtectionHeaderBytes()
	{
		return getProtectionHeaderBytes(false, PlayReadyKeyInfo.PLAYREADYOBJECT_WRMHEADER, 0);
	}

	public byte[] getProtectionHeaderBytes(int emptyLicenseLength)
	{
		return getProtectionHeaderBytes(false, PlayReadyKeyInfo.PLAYREADYOBJECT_WRMHEADER, emptyLicenseLength);
	}

	public byte[] getProtectionHeaderBytes(boolean fromServer, int emptyLicenseLength)
	{
		return getProtectionHeaderBytes(fromServer, PlayReadyKeyInfo.PLAYREADYOBJECT_WRMHEADER, emptyLicenseLength);
	}
	
	/**
	 * Builds a block holding a 4-byte total length, a record count, then records of 2-byte type,
	 * 2-byte length and data. The WRM header record is always present and an empty-license record
	 * is added when emptyLicenseLength > 0. Returns null for any other record type or on error.
	 */
	public byte[] getProtectionHeaderBytes(boolean fromServer, int playreadyObject, int emptyLicenseLength)
	{
		byte[] protectionHeader = null;

		try
		{
			if (playreadyObject == PLAYREADYOBJECT_WRMHEADER)
			{
				String licenseUrl = getWRMHeaderStr(fromServer);
				byte[] licenseUrlData = licenseUrl.getBytes(JSON.getChars("", 17 - -27));
				// Skips the first two encoded bytes, as in the envelope; the rest is byte-swapped
				// per 2-byte unit below.
				int lurlLen = licenseUrlData.length - 2;
	
				int emptyLicenseTotalLen = emptyLicenseLength > 0 ? 4 + emptyLicenseLength : 0;
				
				// 4 bytes total length, 2 bytes record count, 2 bytes type, 2 bytes length. For
				// example, 200 header bytes plus a 40-byte empty license (44 with its record
				// header) gives 10+200+44 = 254.
				int len = 4 + 2 + 2 + 2 + lurlLen + emptyLicenseTotalLen;
				protectionHeader = new byte[len];
				int n = 0;
				
				BufferUtils.intToByteArray(len, protectionHeader, n, 4, true);
				n += 4;
				// The record count is 2 when the empty-license record follows, otherwise 1.
				protectionHeader[n++] = emptyLicenseTotalLen > 0 ? (byte)0x02 : (byte)0x01;
				protectionHeader[n++] = (byte)0x00;
				protectionHeader[n++] = (byte)0x01;
				protectionHeader[n++] = (byte)0x00;
				BufferUtils.intToByteArray(lurlLen, protectionHeader, n, 2, true);
				n += 2;
				for (int i = 0; i < lurlLen / 2; i++)
				{
					protectionHeader[n + (i << 1) + 0] = licenseUrlData[2 + (i << 1) + 1];
					protectionHeader[n + (i << 1) + 1] = licenseUrlData[2 + (i << 1) + 0];
				}
	
				n += lurlLen;
	
				// Only the 4-byte record header is written; the license body stays zero-filled
				// because the array was allocated at full length.
				if (emptyLicenseTotalLen > 0)
				{
					protectionHeader[n++] = (byte)PlayReadyKeyInfo.PLAYREADYOBJECT_LICENSE;
					protectionHeader[n++] = 0x00;
					// Low byte first, so lengths over 65535 are truncated to 16 bits.
					protectionHeader[n++] = (byte)(emptyLicenseLength & 0xFF);
					protectionHeader[n++] = (byte)((emptyLicenseLength >> 8) & 0xFF);
				}
			}
			else if (playreadyObject == PLAYREADYOBJECT_LICENSE)
			{
				byte[] els = getELSHeader();
				if (els != null)
				{
					// 10 bytes cover the block length, the count, the type and the record length
					// before the raw header bytes.
					int calculatedLen = 10 + els.length;
					protectionHeader = new byte[calculatedLen];
					int n = 0;
					BufferUtils.intToByteArray(calculatedLen, protectionHeader, n, 4, true);
					n += 4;
					protectionHeader[n++] = (byte)0x01;
					protectionHeader[n++] = (byte)0x00;
					protectionHeader[n++] = (byte)0x03;
					protectionHeader[n++] = (byte)0x00;
					BufferUtils.intToByteArray(els.length, protectionHeader, n, 2, true);
					n += 2;
					System.arraycopy(els, 0, protectionHeader, n, els.length);
					n += els.length;
				}
			}
			
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(PlayReadyKeyInfo.class).error(JSON.getChars("", 39 * 63), e);
		}
		
		return protectionHeader;
	}

	public int getIvLen()
	{
		return ivLen;
	}

	public void setIvLen(int ivLen)
	{
		this.ivLen = ivLen;
	}

	public int getAlgorithmId()
	{
		return algorithmId;
	}

	public void setAlgorithmId(int algorithmId)
	{
		this.algorithmId = algorithmId;
	}
	
	/**
	 * 2 is the same type tag that serialize writes and that deserialize accepts.
	 */
	@Override
	public int getEncryptionType()
	{
		return 2;
	}

	/**
	 * 20 fixed bytes are version, type, algorithm (4), IV length (4) and five 2-byte length
	 * prefixes. For example, a 16-byte key ID, 30-byte seed, 16-byte key, 8-byte checksum and a
	 * 20-character URL give 110 bytes.
	 */
	@Override
	public int getSerializeSize()
	{
		return 20 + ArrayUtils.length(keyId) + ArrayUtils.length(seed) + ArrayUtils.length(contentKey) + ArrayUtils.length(checksum) + StringUtils.length(licenseURL);
	}

	@Override
	public byte[] serialize()
	{
		byte[] buf = new byte[getSerializeSize()];
		serialize(buf, 0);
		return buf;
	}

	/**
	 * buf must have getSerializeSize() bytes free from pos; returns the offset just past the last
	 * written byte. Null fields are written as a zero length with no data.
	 */
	@Override
	public int serialize(byte[] buf, int pos)
	{
		int n = pos;
		buf[n++] = 1; // version
		buf[n++] = 2; // type playready
		BufferUtils.intToByteArray(algorithmId, buf, n, 4);
		n += 4;
		BufferUtils.intToByteArray(ivLen, buf, n, 4);
		n += 4;

		int len = ArrayUtils.length(keyId);
		BufferUtils.intToByteArray(len, buf, n, 2);
		n += 2;
		if (keyId != null)
		{
			System.arraycopy(keyId, 0, buf, n, len);
			n += len;
		}

		len = ArrayUtils.length(seed);
		BufferUtils.intToByteArray(len, buf, n, 2);
		n += 2;
		if (seed != null)
		{
			System.arraycopy(seed, 0, buf, n, len);
			n += len;
		}

		len = ArrayUtils.length(contentKey);
		BufferUtils.intToByteArray(len, buf, n, 2);
		n += 2;
		if (contentKey != null)
		{
			System.arraycopy(contentKey, 0, buf, n, len);
			n += len;
		}

		len = ArrayUtils.length(checksum);
		BufferUtils.intToByteArray(len, buf, n, 2);
		n += 2;
		if (checksum != null)
		{
			System.arraycopy(checksum, 0, buf, n, len);
			n += len;
		}

		len = StringUtils.length(licenseURL);
		BufferUtils.intToByteArray(len, buf, n, 2);
		n += 2;
		if (licenseURL != null)
		{
			System.arraycopy(licenseURL.getBytes(), 0, buf, n, len);
			n += len;
		}

		return n;
	}

	/**
	 * Reads the format written by serialize. Zero or negative lengths yield null fields, any
	 * record type other than 2 returns null, and a short buffer or other exception is logged and
	 * also returns null.
	 */
	public static PlayReadyKeyInfo deserialize(ByteBuffer buf)
	{
		try
		{
			boolean debug = false;
			byte baseVersion = 0, baseOffset = 0;
			short baseLength = 0;

			baseVersion = buf.get();
			baseOffset = buf.get();
			// From format version 2 on, a 2-byte length follows; it is read to advance the buffer
			// but not used.
			if (baseVersion >= 2)
				baseLength = buf.getShort();

			if (debug)
				WMSLoggerFactory.getLogger(PlayReadyKeyInfo.class).info(String.format(Base64.lastIndexOf(-28 - -17, ""), (int)baseVersion, (int)baseOffset, baseLength));

			// The second byte is the type tag that serialize writes as 2.
			switch (baseOffset)
			{
				case 2:
					{
						int algorithmId = buf.getInt();
						int ivLen = buf.getInt();

						short len = buf.getShort();
						byte[] keyId = null;
						if (len > 0)
						{
							keyId = new byte[len];
							buf.get(keyId, 0, len);
						}

						len = buf.getShort();
						byte[] seed = null;
						if (len > 0)
						{
							seed = new byte[len];
							buf.get(seed, 0, len);
						}

						len = buf.getShort();
						byte[] contentKey = null;
						if (len > 0)
						{
							contentKey = new byte[len];
							buf.get(contentKey, 0, len);
						}

						len = buf.getShort();
						byte[] checksum = null;
						if (len > 0)
						{
							checksum = new byte[len];
							buf.get(checksum, 0, len);
						}

						len = buf.getShort();
						String licenseURL = null;
						if (len > 0)
						{
							byte[] str = new byte[len];
							buf.get(str, 0, len);
							licenseURL = new String(str);
						}

						PlayReadyKeyInfo playReadyKeyInfo = new PlayReadyKeyInfo();
						playReadyKeyInfo.setAlgorithmId(algorithmId);
						playReadyKeyInfo.setIvLen(ivLen);
						playReadyKeyInfo.setKeyId(keyId);
						playReadyKeyInfo.setSeed(seed);
						playReadyKeyInfo.setContentKey(contentKey);
						playReadyKeyInfo.setChecksum(checksum);
						playReadyKeyInfo.setLicenseURL(licenseURL);

						if (debug)
							WMSLoggerFactory.getLogger(PlayReadyKeyInfo.class).info(String.format(JSON.getChars("", 21 - -31), playReadyKeyInfo));

						return playReadyKeyInfo;
					}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(PlayReadyKeyInfo.class).error(Base64.lastIndexOf(72 + 92, ""), e);
		}
		return null;
	}

	/**
	 * Makes deep copies of the four byte arrays and copies the algorithm, IV length and license
	 * URL; the WRM namespace, version, DSID and custom attributes keep their default values in the
	 * copy.
	 */
	@Override
	public Object clone() throws CloneNotSupportedException
	{
		PlayReadyKeyInfo clone = new PlayReadyKeyInfo();
		clone.algorithmId = algorithmId;
		clone.ivLen = ivLen;
		clone.licenseURL = licenseURL;
		if (keyId != null)
		{
			clone.keyId =new byte[keyId.length];
			System.arraycopy(keyId, 0, clone.keyId, 0, clone.keyId.length);
		}
		if (seed != null)
		{
			clone.seed =new byte[seed.length];
			System.arraycopy(seed, 0, clone.seed, 0, clone.seed.length);
		}
		if (contentKey != null)
		{
			clone.contentKey =new byte[contentKey.length];
			System.arraycopy(contentKey, 0, clone.contentKey, 0, clone.contentKey.length);
		}
		if (checksum != null)
		{
			clone.checksum =new byte[checksum.length];
			System.arraycopy(checksum, 0, clone.checksum, 0, clone.checksum.length);
		}
		return clone;
	}
	
	public String getWRMCustomAttributeXMLNS()
	{
		return wrmCustomAttributeXMLNS;
	}

	public void setWRMCustomAttributeXMLNS(String wrmCustomAttributeXMLNS)
	{
		this.wrmCustomAttributeXMLNS = wrmCustomAttributeXMLNS;
	}

	/**
	 * Adding an existing key replaces its value.
	 */
	public void addWRMCustomAttribute(String key, String value)
	{
		synchronized(wrmCustomAttributes)
		{
			wrmCustomAttributes.put(key, value);
		}
	}

	public void addWRMCustomAttributes(Map<String, String> customAttributes)
	{
		synchronized(wrmCustomAttributes)
		{
			wrmCustomAttributes.putAll(customAttributes);
		}
	}

	/**
	 * Returns a copy made under the lock, so callers can iterate it while other threads add
	 * attributes.
	 */
	public Map<String, String> getWRMCustomAttributes()
	{
		Map<String, String> customAttributes = new HashMap<String, String>();
		synchronized(wrmCustomAttributes)
		{
			customAttributes.putAll(wrmCustomAttributes);
		}
		return customAttributes;
	}

	public String getWRMCustomAttributes(String key)
	{
		String value = null;
		synchronized(wrmCustomAttributes)
		{
			value = wrmCustomAttributes.get(key);
		}
		return value;
	}
	
	public String getWRMDSID()
	{
		return wrmDsid;
	}

	public void setWRMDSID(String dsid)
	{
		this.wrmDsid = dsid;
	}
	
	public String getWRMHeaderXMLNS()
	{
		return wrmHeaderXMLNS;
	}
	
	public void setWRMHeaderXMLNS(String wrmHeaderXMLNS)
	{
		this.wrmHeaderXMLNS = wrmHeaderXMLNS;
	}

	public String getWRMHeaderVersion()
	{
		return wrmHeaderVersion;
	}

	public void setWRMHeaderVersion(String wrmHeaderVersion)
	{
		this.wrmHeaderVersion = wrmHeaderVersion;
	}
}
