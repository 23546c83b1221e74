/*
 * Holds one stream's encryption settings (method code, key as hex text and raw bytes, key URL, key
 * format and version, IV, optional PlayReady key info) and writes them as a length-prefixed binary
 * record through getSerializeSize and serialize. Static helpers tell which playlist headers a
 * method code needs, and CupertinoEncryptorFactory reads getEncMethod to choose an encryptor.
 * setEncKeyBytes keeps the hex key text in step with the raw bytes, and turning on a random IV
 * draws a fresh 16-byte one. equals, hashCode and clone all work on field contents, so instances
 * with matching arrays compare equal and a clone shares no arrays or properties with its source.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.util;

import com.lanteza.util.ArrayUtils;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;
import com.lanteza.wms.dvr.IDvrEncryptionInfo;
import com.lanteza.wms.httpstreamer.util.IEncryptionInfoPlayReady;

import java.security.SecureRandom;
import java.util.Arrays;

public class CupertinoEncInfo implements IDvrEncryptionInfo, IEncryptionInfoPlayReady
{

    public final static String KEYPARAMPREFIX = "cupertinostreaming-aes128-";
    public final static String KEYPARAMPREFIX_PLAYREADY = "cupertinostreaming-playready-";
	
	public final static int METHOD_NONE = 0;
    public final static int METHOD_AES_128 = 1;
    public final static int METHOD_SAMPLE_AES = 2;

    public final static int METHOD_ENVELOPE_PLAYREADY = 100;
    public final static int METHOD_CHUNK_PLAYREADY = 101;
    
    public final static int ENCKEYBITLENGTH = 128;
    /**
     * 128 / 8 gives 16 bytes, the same size as the IV that generateEncIVBytes draws.
     */
    public final static int ENCKEYBYTELENGTH = (ENCKEYBITLENGTH/8);
    public final static String HASH_ALGO = "";
    public final static String ENCRYPT_ALGO = "";
	
	public final static String APPLE_KEYFORMAT_IDENTITY = "identity";
	
	/**
	 * Starts as METHOD_NONE; every constructor except the no-argument one sets it, as do
	 * setEncMethod and setEncMethodIfNotSet.
	 */
	private int encMethod = METHOD_NONE;
	private String encKeyFormat = null;
	private String encKeyFormatVersion = null;
	private PlayReadyKeyInfo playReadyKeyInfo = null;
    private boolean encIVRandom = false;
	
	/**
	 * Holds the hex text form of encKeyBytes when the bytes are set through setEncKeyBytes;
	 * setEncKey alone does not change the bytes.
	 */
	private String encKey = null;
    private String encUrl = null;
    private byte[] encKeyBytes = null;
    private byte[] encIVBytes = null;
    /**
     * Compared, hashed, cloned and shown by toString, but not written by serialize.
     */
    private byte[] encRepeaterBytes = null;
    
    /**
     * Counts in equals and hashCode but is not written by serialize.
     */
    private boolean internal = false;
    /**
     * Created lazily by getProperties; it is left out of equals, hashCode and serialize, but clone
     * copies it into a new map.
     */
    private WMSProperties properties = null;
    
    public static boolean isMethodReportedInPlaylist(int encMethod)
    {
    	// PlayReady envelope and METHOD_NONE produce no playlist entry; unknown codes also return
    	// false.
    	return (encMethod == CupertinoEncInfo.METHOD_AES_128 || encMethod == CupertinoEncInfo.METHOD_SAMPLE_AES || encMethod == CupertinoEncInfo.METHOD_CHUNK_PLAYREADY);
    }

    public static boolean isMethodReportedWithKeyHeader(int encMethod)
    {
    	// Only the two AES methods carry a key header; chunk PlayReady is reported through the
    	// PlayReady header check instead.
    	return (encMethod == CupertinoEncInfo.METHOD_AES_128 || encMethod == CupertinoEncInfo.METHOD_SAMPLE_AES);
    }

    public static boolean isMethodReportedWithPlayReadyHeader(int encMethod)
    {
    	return (encMethod == CupertinoEncInfo.METHOD_CHUNK_PLAYREADY);
    }

    
    
    public static String encMethodToString(int encMethod)
    {
    	// Because the switch has no default branch, any code not listed below returns this initial
    	// text.
    	String strMethod = Base64.lastIndexOf(29 + 111,"");
    	switch(encMethod)
    	{
    		case METHOD_AES_128:
    			strMethod = Base64.lastIndexOf(99 - 72,"");
    			break;
    		case METHOD_SAMPLE_AES:
    			strMethod = JSON.getChars("", -22 - -60);
    			break;
    		case METHOD_ENVELOPE_PLAYREADY:
    			strMethod = JSON.getChars("", 51 * 37);
    			break;
    		case METHOD_CHUNK_PLAYREADY:
    			strMethod = Base64.lastIndexOf(1034/153,"");
    			break;
    		case METHOD_NONE:
    			strMethod = Base64.lastIndexOf(1051/243,"");
    			break;
    	}
    	return strMethod;
    }

    
    
    /**
     * The map exists only after the first call here, so clone copies properties only once this has
     * been called.
     */
    public WMSProperties getProperties(){
        if (properties==null)
        	properties=new WMSProperties();
    	return properties;
    }
    
	public CupertinoEncInfo()
	{
		encKey = null;
		encUrl = null;
		encKeyBytes = null;
	}
	
		
	public CupertinoEncInfo(String encKey,byte[] encKeyBytes,String encUrl)
	{
		// No IV is generated here, so encIVBytes stays null until it is set explicitly or a random
		// IV is turned on.
		this.encKey = encKey;
		this.encUrl = encUrl;
		this.encKeyBytes = encKeyBytes;
		this.encMethod = METHOD_AES_128;
	}
	
	public CupertinoEncInfo(int encMethod,String encKey,byte[] encKeyBytes,String encUrl)
	{
		this.encMethod = encMethod;
		this.encKey = encKey;
		this.encUrl = encUrl;
		this.encKeyBytes = encKeyBytes;
	}
	
	public CupertinoEncInfo(int encMethod,String encKey,byte[] encKeyBytes,String encUrl,String encKeyFormat,String encKeyFormatVersion,boolean encIVRandom)
	{
		this.encMethod = encMethod;
		this.encKey = encKey;
		this.encUrl = encUrl;
		this.encKeyBytes = encKeyBytes;
		this.encKeyFormat = encKeyFormat;
		this.encKeyFormatVersion = encKeyFormatVersion;
		this.encIVRandom = encIVRandom;
		// A fresh IV is drawn only here and in setEncIVRandom(true); with false, encIVBytes stays
		// null.
		if (this.encIVRandom)
			this.generateEncIVBytes();
	}
	
	private final void generateEncIVBytes()
	{
        SecureRandom r = new SecureRandom();
		// 16 bytes is the AES block size, equal to ENCKEYBYTELENGTH.
		encIVBytes = new byte[16];
		r.nextBytes(encIVBytes);
	}
	
	/**
	 * Null-safe equality: two nulls match, a single null does not, otherwise e1.equals(e2)
	 * decides.
	 */
	public static boolean equals(Object e1,Object e2)
	{
		if (e1 == null && e2 == null)
			return true;
		
		if (e1 == null || e2 == null)
			return false;

		return e1.equals(e2);
	}
	
	public boolean equals(Object o)
	{
		if (o == null || !(o instanceof CupertinoEncInfo))
			return false;
		
		CupertinoEncInfo ei = (CupertinoEncInfo)o;
		// Byte arrays are compared by content, and properties are left out, so two infos that
		// differ only in properties are equal.
		return (encMethod == ei.encMethod &&
				internal == ei.internal &&
				StringUtils.equals(this.encKey, ei.encKey) && 
				StringUtils.equals(this.encUrl, ei.encUrl) && 
				StringUtils.equals(this.encKeyFormat, ei.encKeyFormat) && 
				StringUtils.equals(this.encKeyFormatVersion, ei.encKeyFormatVersion) && 
				this.encIVRandom == ei.encIVRandom &&
				Arrays.equals(encKeyBytes, ei.encKeyBytes) &&
				Arrays.equals(encRepeaterBytes, ei.encRepeaterBytes) &&
				Arrays.equals(encIVBytes, ei.encIVBytes) &&
				PlayReadyKeyInfo.equals(playReadyKeyInfo, ei.playReadyKeyInfo));
	}
	
	public int hashCode()
	{
		// Folds the same fields that equals compares, each step multiplying by 31; int overflow
		// simply wraps, which is harmless for a hash.
		int result = 0;
		result = 31 * result + encMethod;
		result = 31 * result + (internal?1:0);
		result = 31 * result + (encKey == null ? 0 : encKey.hashCode());
		result = 31 * result + (encUrl == null ? 0 : encUrl.hashCode());
		result = 31 * result + (encKeyFormat == null ? 0 : encKeyFormat.hashCode());
		result = 31 * result + (encKeyFormatVersion == null ? 0 : encKeyFormatVersion.hashCode());
		result = 31 * result + (encIVRandom ? 1:0);
		// arrays hashed by content to stay consistent with equals
		result = 31 * result + (encKeyBytes == null ? 0 : Arrays.hashCode(encKeyBytes));
		result = 31 * result + (encRepeaterBytes == null ? 0 : Arrays.hashCode(encRepeaterBytes));
		result = 31 * result + (encIVBytes == null ? 0 : Arrays.hashCode(encIVBytes));
		result = 31 * result + (playReadyKeyInfo == null ? 0 : playReadyKeyInfo.hashCode());
		return result;
	}
	
	public CupertinoEncInfo clone()
	{
		// Starts from the no-argument constructor and copies each field; strings are shared
		// because they are immutable, while arrays and properties get fresh copies, so writes to
		// the clone's arrays never reach the source.
		CupertinoEncInfo ei = new CupertinoEncInfo();
		ei.encMethod = this.encMethod;
		ei.encKeyFormat = this.encKeyFormat;
		ei.encKeyFormatVersion = this.encKeyFormatVersion;
		ei.encIVRandom = this.encIVRandom;
		ei.encKey = this.encKey;
		ei.encUrl = this.encUrl;
		ei.internal = this.internal;
		
		try
		{
			// If the PlayReady clone throws, the exception is dropped and the copy keeps a null
			// playReadyKeyInfo.
			ei.playReadyKeyInfo = (playReadyKeyInfo != null?(PlayReadyKeyInfo)playReadyKeyInfo.clone():null);
		}
		catch(Exception e){}

		if (encKeyBytes != null)
		{
			ei.encKeyBytes = new byte[encKeyBytes.length];
			System.arraycopy(encKeyBytes, 0, ei.encKeyBytes, 0, ei.encKeyBytes.length);;
		}

		if (encRepeaterBytes != null)
		{
			ei.encRepeaterBytes = new byte[encRepeaterBytes.length];
			System.arraycopy(encRepeaterBytes, 0, ei.encRepeaterBytes, 0, ei.encRepeaterBytes.length);;
		}
		
		if (this.encIVBytes != null)
		{
			ei.encIVBytes = new byte[this.encIVBytes.length];
			System.arraycopy(this.encIVBytes, 0, ei.encIVBytes, 0, ei.encIVBytes.length);
		}

		if (properties != null)
		{
			ei.properties=new WMSProperties();
			ei.properties.putAll(this.properties);
		}
		return ei;
	}

	public boolean isValid()
	{
		// For PlayReady methods only the key info's completeness counts; key bytes and URL are
		// ignored.
		if (this.encMethod == METHOD_ENVELOPE_PLAYREADY ||
			this.encMethod == METHOD_CHUNK_PLAYREADY)
		{
			if (playReadyKeyInfo != null)
				return playReadyKeyInfo.isComplete();
			return false;
		}
		// Every other code, METHOD_NONE included, is valid once both key bytes and URL are
		// present.
		return (encKeyBytes != null && encUrl != null);
	}

	
	public void setEncMethodIfNotSet()
	{
		// Mirrors the non-PlayReady branch of isValid: an info with key bytes and a URL but no
		// method becomes AES-128, while a method already set is kept.
		if (encMethod == METHOD_NONE && encKeyBytes != null && encUrl != null)
			encMethod = METHOD_AES_128;
	}

	
	public String getEncKey() 
	{
		return encKey;
	}
	
	public void setEncKey(String encKey) 
	{
		this.encKey = encKey;
	}
	
	public String getEncUrl() 
	{
		return encUrl;
	}
	
	public void setEncUrl(String encUrl) 
	{
		this.encUrl = encUrl;
	}
	
	public byte[] getEncKeyBytes() 
	{
		byte[] encKey = encKeyBytes;
		// For chunk PlayReady with no raw key of its own, the PlayReady content key stands in;
		// this is the same key CupertinoEncryptorChunkPlayReady hands to its cipher.
		if (encKey == null && this.encMethod == METHOD_CHUNK_PLAYREADY && playReadyKeyInfo != null)
			encKey = playReadyKeyInfo.getContentKey();
		return encKey;
	}
	
	public void setEncKeyBytes(byte[] encKeyBytes) 
	{
		this.encKeyBytes = encKeyBytes;
		// Keeps encKey as the hex form of the new bytes; passing null clears both.
		if (encKeyBytes != null)
			encKey = BufferUtils.encodeHexString(encKeyBytes); 
		else
			encKey = null;
	}
	
	public byte[] getEncRepeaterBytes() 
	{
		return encRepeaterBytes;
	}
	
	public void setEncRepeaterBytes(byte[] encRepeaterBytes) 
	{
		this.encRepeaterBytes = encRepeaterBytes;
	}
	
	
    public boolean isInternal()
    {
    	return internal;
    }
    
    public void setInternal(boolean internal)
    {
    	this.internal = internal;
    }

    public int getEncMethod()
    {
    	return this.encMethod;
    }
    
    public void setEncMethod(int encMethod)
    {
    	this.encMethod = encMethod;
    }
	
	public String getEncKeyFormat()
	{
		return this.encKeyFormat;
	}

	public void setEncKeyFormat(String encKeyFormat)
	{
		this.encKeyFormat = encKeyFormat;
	}
	
	public String getEncKeyFormatVersion()
	{
		return this.encKeyFormatVersion;
	}
	
	public void setEncKeyFormatVersion(String encKeyFormatVersion)
	{
		this.encKeyFormatVersion = encKeyFormatVersion;
	}
	
	public byte[] getEncIVBytes()
	{
		return this.encIVBytes;
	}
	
	public void setEncIVBytes(byte[] encIVBytes)
	{
		this.encIVBytes = encIVBytes;
	}
    
    public PlayReadyKeyInfo getPlayReadyKeyInfo()
    {
    	return playReadyKeyInfo;
    }
    
    public void setPlayReadyKeyInfo(PlayReadyKeyInfo playReadyKeyInfo)
    {
    	this.playReadyKeyInfo = playReadyKeyInfo;
    }

    
    public int getEncryptionType()
	{
		// Matches the encryption-type byte that serialize writes second.
		return 1;
	}
	
	public int getSerializeSize()
	{
		// The 20 fixed bytes are one version byte, one type byte and nine two-byte fields: the
		// IV-random flag, the method and seven length prefixes. For example, a 32-character key
		// text, a 20-character URL, 16 key bytes and nothing else gives 20 + 32 + 20 + 16 = 88.
		int size = 20;
		size += StringUtils.length(encKey);
		size += StringUtils.length(encUrl);
		size += ArrayUtils.length(encKeyBytes);
		size += StringUtils.length(encKeyFormat);
		size += StringUtils.length(encKeyFormatVersion);
		size += ArrayUtils.length(encIVBytes);
		size += (playReadyKeyInfo == null?0:playReadyKeyInfo.getSerializeSize());
		return size;
	}
	
	public byte[] serialize()
	{
		// Allocates exactly the computed size and fills it from offset 0.
		byte[] c = new byte[getSerializeSize()];
		serialize(c,0);
		return c;
	}
	
	/**
	 * Writes into c from pos and returns the position just past the last byte, so c needs
	 * getSerializeSize() free bytes from pos. Each variable field is a two-byte length followed by
	 * its bytes, in this fixed order; a null or empty field writes length 0 and no bytes.
	 */
	public int serialize(byte[] c,int pos)
	{
		// structure version
		c[pos++] = 2;
		
		// encryption type
		c[pos++] = 1;
		
		// enc iv random
		BufferUtils.intToByteArray(encIVRandom?1:0, c, pos, 2);
		pos += 2;
		
		// encKey
		int encKeyLen = StringUtils.length(encKey);
		BufferUtils.intToByteArray(encKeyLen, c, pos, 2);
		pos += 2;
		if (encKey != null && encKeyLen > 0)
		{
			System.arraycopy(encKey.getBytes(), 0, c, pos, encKeyLen);
			pos += encKeyLen;
		}
		
		// encUrl
		int encUrlLen = StringUtils.length(encUrl);
		BufferUtils.intToByteArray(encUrlLen, c, pos, 2);
		pos += 2;
		if (encUrl != null && encUrlLen > 0)
		{
			System.arraycopy(encUrl.getBytes(), 0, c, pos, encUrlLen);
			pos += encUrlLen;
		}
		
		// encKeyBytes
		int encKeyBytesLen = ArrayUtils.length(encKeyBytes);
		BufferUtils.intToByteArray(encKeyBytesLen, c, pos, 2);
		pos += 2;
		if (encKeyBytes != null && encKeyBytesLen > 0)
		{
			System.arraycopy(encKeyBytes, 0, c, pos, encKeyBytesLen);
			pos += encKeyBytesLen;
		}
		
		// method
		BufferUtils.intToByteArray(encMethod, c, pos, 2);
		pos += 2;
		
		// encKeyFormat
		int encKeyFormatLen = StringUtils.length(encKeyFormat);
		BufferUtils.intToByteArray(encKeyFormatLen, c, pos, 2);
		pos += 2;
		if (encKeyFormat != null && encKeyFormatLen > 0)
		{
			System.arraycopy(encKeyFormat.getBytes(), 0, c, pos, encKeyFormatLen);
			pos += encKeyFormatLen;
		}
		
		// encKeyFormatVersion
		int encKeyFormatVersionsLen = StringUtils.length(encKeyFormatVersion);
		BufferUtils.intToByteArray(encKeyFormatVersionsLen, c, pos, 2);
		pos += 2;
		if (encKeyFormatVersion != null && encKeyFormatVersionsLen > 0)
		{
			System.arraycopy(encKeyFormatVersion.getBytes(), 0, c, pos, encKeyFormatVersionsLen);
			pos += encKeyFormatVersionsLen;
		}
		
		
		// encIV
		int encIVBytesLen = ArrayUtils.length(encIVBytes);
		BufferUtils.intToByteArray(encIVBytesLen, c, pos, 2);
		pos += 2;
		if (encIVBytes != null && encIVBytesLen > 0)
		{
			System.arraycopy(encIVBytes, 0, c, pos, encIVBytesLen);
			pos += encIVBytesLen;
		}
		
		// PlayReady Keys
		byte playreadyInfo[] = null;
		int playReadyInfoLen = 0;
		if (playReadyKeyInfo != null)
		{
			// This output's length must equal the size the key info reported to getSerializeSize,
			// or it will not fit the buffer that serialize() allocated.
			playreadyInfo = playReadyKeyInfo.serialize();
			playReadyInfoLen = playreadyInfo.length;
		}
		BufferUtils.intToByteArray(playReadyInfoLen, c, pos, 2);
		pos += 2;
		if (playreadyInfo != null && playReadyInfoLen > 0)
		{
			System.arraycopy(playreadyInfo, 0, c, pos, playReadyInfoLen);
			pos += playReadyInfoLen;
		}

		return pos;
	}
	
	public boolean isEncIVRandom() 
	{
		return encIVRandom;
	}
	
	public void setEncIVRandom(boolean useRandomIV) 
	{
		this.encIVRandom = useRandomIV;
		// Each call with true replaces any earlier IV with a new random one; false leaves the
		// current IV in place.
		if (this.encIVRandom)
			this.generateEncIVBytes();
	}

	public String getEncPlayReadyHeader()
	{
		String result = null;
		if (playReadyKeyInfo != null)
		{
			byte protectionHeaderBytes[] = playReadyKeyInfo.getProtectionHeaderBytes(); 
			if (protectionHeaderBytes != null)
				result = Base64.encodeBytes(protectionHeaderBytes, 8);
		}
		return result;
	}

	
	public String toString()
	{
		// Null fields are replaced by fixed placeholder text so the format arguments are never
		// null; the key info is printed through its own toString.
		String result = String.format(Base64.lastIndexOf(1293/189,""), 
								encMethod,
								encMethodToString(encMethod),
								encKey==null?JSON.getChars("hrde", 789/125):encKey,
								encKeyBytes==null?JSON.getChars(",6()", 64+2):BufferUtils.encodeHexString(encKeyBytes),
								encUrl==null?Base64.lastIndexOf(11 * 17,""):encUrl,
								encRepeaterBytes==null?JSON.getChars("3+3,", 22-57):BufferUtils.encodeHexString(encRepeaterBytes),
								encKeyFormat==null?Base64.lastIndexOf(463/77,"hrde"):encKeyFormat,
								encKeyFormatVersion==null?Base64.lastIndexOf(98-15, "=!9:"):encKeyFormatVersion,
								encIVRandom,
								encIVBytes==null?Base64.lastIndexOf(17-8,""):BufferUtils.encodeHexString(encIVBytes),
								playReadyKeyInfo==null?JSON.getChars("", 25 * 43):playReadyKeyInfo
								);
		return result;
								 
	}
}
