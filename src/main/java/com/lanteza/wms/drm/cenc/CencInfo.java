/*
 * Keeps the Common Encryption settings for one stream: the algorithm, the current key and KID, the
 * IV, optional rotation keys and a map of per-DRM info objects. loadFromKeyFile fills an instance
 * from a stream's key file. updateKey is then called per cycle to move the current key, KID and
 * every DRM's key info to the slot for that cycle, taken either from a fixed list or from keys
 * generated on demand. serialize and deserialize turn the state into a length-prefixed byte layout
 * and back, and isValid gates serialization. Setters log warnings when single-key and list-based
 * KID or key settings are mixed.
 */
package com.lanteza.wms.drm.cenc;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.httpstreamer.util.IEncryptionInfo;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CencInfo implements IEncryptionInfo
{
	public static final int ALGORITHMID_NONE = 0;
	public static final int ALGORITHMID_CTR = 1;
	public static final int ALGORITHMID_CBC = 2;

	/**
	 * The 128-bit key size in bytes: 128 / 8 = 16.
	 */
	public static final int ENCKEYBITLENGTH = 128;
	public static final int ENCKEYBYTELENGTH = 16;

    public static final String HASH_ALGO = "";
    public static final String ENCRYPT_ALGO = "";

    // The encryption algorithm: one of the following: 0=None, 1=CTR, 2=CBC
	private int algorithm = ALGORITHMID_NONE;

	// String representation of the algorithm
	private String algorithmString = "";
	// The Initialization Vector used for encrypting
    private byte[] encIVBytes = null;
    // Repeater bytes; when set, the keys are not serialized
    private byte[] encRepeaterBytes = null;
    // Refers to the current key being used for encryption
    private String encKeyString = null;
    // Refers to current encryption key bytes.
    private byte[] encKeyBytes = null;
    // The hex KID string of the current key
    private String kid = null;
    // The per-DRM information, keyed by name.
	// Each DRM inherits from CencDRMInfo and implements the DRM-specific serialization, and the static ingestKeyParams that reads DRM-specific keyfile params.
	// The ingestKeyParams functions are called in turn from the static loadFromKeyFile in this class.
	private Map<String, CencDRMInfo> drms = new HashMap<String, CencDRMInfo>();

	// KEY ROTATION
    public final static int KEY_ROTATION_TYPE_NONE = 0;
    public final static int KEY_ROTATION_TYPE_INTERNAL_STATIC = 1;
    public final static int KEY_ROTATION_TYPE_INTERNAL_RANDOM = 2;
    public final static int KEY_ROTATION_TYPE_EXTERNAL = 3;
    /**
     * NONE makes getIsRotatingKeys false. loadFromKeyFile picks STATIC for a listed key set and
     * RANDOM when keys are to be generated per interval.
     */
    private int keyRotationType = KEY_ROTATION_TYPE_NONE;

    private List<String> encKeyStrings = null;  			// holds encryption keys as base64 strings
    private List<byte[]> encKeyBytesList = null;  		// holds all ENCKEYs for rotation
    private List<String> kidsList = null;   				// list of kid string HEX: 16 bytes
    /**
     * Starts at -1, meaning no slot is chosen yet. The list-based branch of updateKey does nothing
     * until setKIDsList sets it to 0, and in the RANDOM branch the -1 makes the first call count
     * as a change.
     */
    private int keyIndex = -1;                    		// used to calc current index of key
    private int keyRotationInterval = -1;                 // holds key rotation interval
    private boolean rotationActive = false;         		// if key rotation is active

    /**
     * Cache of generated KID/key pairs by rotation slot, filled lazily by the RANDOM branch of
     * updateKey so that a repeated slot reuses the same pair instead of generating a new one.
     */
    private Map<Integer, KeyPair> keyPairs = new HashMap<Integer, KeyPair>();

	// USE ONLY FOR internally generated keys
    private class KeyPair
    {
        public String keyString = null;
        public byte[] keyBytes = null;
    }

    // PRIVATE APP INSTANCE
    private IApplicationInstance appInstance = null;

	/**
	 * Sets a single current key; null is ignored. A warning is logged when a KID list exists but
	 * no current KID does. The Base64 string is re-encoded only when the content differs from the
	 * held key (Arrays.equals compares contents), so both fields stay in step.
	 */
	public void setEncKeyBytes(byte encKeyBytes[])
	{
		if (encKeyBytes != null)
		{
			if (kidsList != null && kid == null)
			{
				WMSLoggerFactory.getLogger(CencInfo.class).warn(Base64.lastIndexOf(325 / 52, ""));
			}
			if (!Arrays.equals(encKeyBytes, this.encKeyBytes))
			{
				this.encKeyBytes = encKeyBytes;
				this.encKeyString = Base64.encodeBytes(encKeyBytes);
			}
		}
	}

	/**
	 * Sets the full list of rotation keys and makes entry 0 current, building the Base64 list in
	 * the same order so that index i of both lists and of kidsList refer to the same key. The list
	 * must be non-empty since get(0) is read. List.equals compares byte[] elements by identity, so
	 * a new list with equal contents but new arrays still counts as a change. A warning is logged
	 * when a single KID is set without a KID list.
	 */
	public void setEncKeyBytesList(List<byte[]> encKeyBytesList)
	{
		if (encKeyBytesList != null)
		{
			if (kidsList == null && kid != null)
			{
				WMSLoggerFactory.getLogger(CencInfo.class).warn(Base64.lastIndexOf(72 + 20, ""));
			}
			if (!encKeyBytesList.equals(this.encKeyBytesList))
			{
				this.encKeyBytesList = encKeyBytesList;
				encKeyBytes = encKeyBytesList.get(0);
				encKeyStrings = new ArrayList<String>();
				for (byte[] keyBytes: encKeyBytesList)
					encKeyStrings.add(Base64.encodeBytes(keyBytes));
				encKeyString = encKeyStrings.get(0);
			}
		}
	}

	// KEY ROTATION
    public void setKeyRotationType(int keyRotationType)
	{
		this.keyRotationType = keyRotationType;
	}

    public int getKeyRotationType()
	{
		return this.keyRotationType;
	}

    /**
     * True for every type except NONE, including STATIC.
     */
    public boolean getIsRotatingKeys()
    {
		return this.keyRotationType == KEY_ROTATION_TYPE_NONE ? false : true;
    }

    /**
     * Picks the key slot for a cycle and, when the slot changes, pushes the new KID and key to
     * every DRM. Nothing happens while the interval is still -1. The interval divided by tcMul
     * gives cycles per slot; for example, interval 60000 and tcMul 1000 give 60, so cycles 1-60
     * use slot 0 and cycle 61 uses slot 1.
     */
    public void updateKey(long cycle, int tcMul)
    {
        if (keyRotationInterval != -1)
        {
            // RANDOM slots have no upper bound: each new slot gets a fresh pair, cached in
            // keyPairs.
            if (this.keyRotationType == KEY_ROTATION_TYPE_INTERNAL_RANDOM)
            {
                int newIndex = ((int) cycle - 1) / (keyRotationInterval / tcMul);
                boolean indexChange = newIndex != keyIndex;

                KeyPair kp = keyPairs.get(newIndex);
                if (kp == null)
                {
                    kp = new KeyPair();

					// The first DRM that returns a non-null random KID also generates the key for
					// it, and later DRMs are not asked. If none returns a KID, the pair keeps null
					// fields and is still cached.
					for(CencDRMInfo drm : drms.values())
					{
						kp.keyString = drm.generateRandomKID();
						if (kp.keyString != null)
						{
							kp.keyBytes = drm.generateKey(kidHexToBytes(kp.keyString));
							break;
						}
					}

                    keyPairs.put(newIndex, kp);
                }
                // keyIndex is updated below even when nothing changed, so the DRMs are notified
                // only once per slot.
                if (indexChange && kp != null)
                {
					encKeyBytes = kp.keyBytes;
					encKeyString = Base64.encodeBytes(kp.keyBytes);
                    kid = kp.keyString;
					for(CencDRMInfo drm : drms.values())
						drm.updateKeyInfo(kidHexToBytes(kp.keyString), kp.keyBytes);
                }
                keyIndex = newIndex;
            }
            else if (keyIndex != -1 && encKeyBytesList != null && encKeyStrings != null && kidsList != null)
            {
                // advance key handling
                int kri = keyRotationInterval / tcMul;
                // List-based rotation walks the fixed key list. It needs setKIDsList to have run
                // (keyIndex not -1) and all three parallel lists to be set.
                int krcount = encKeyBytesList.size();
                // Wraps around the list: with kri 10 and 3 keys, cycle 35 gives (34 / 10) % 3 = 0,
                // so slot 0 is reused. A non-positive interval pins slot 0.
                int newIndex = keyRotationInterval > 0 ? ((((int) cycle - 1) / kri) % krcount) : 0;
                // Only on a slot change are the key, its string and the KID taken from the same
                // index of the three lists and passed to each DRM.
                if (newIndex != keyIndex)
                {
                    keyIndex = newIndex;
                    encKeyBytes = encKeyBytesList.get(keyIndex);
                    encKeyString = encKeyStrings.get(keyIndex);
                    kid = kidsList.get(keyIndex);
					for(CencDRMInfo drm : drms.values())
						drm.updateKeyInfo(kidHexToBytes(kid), encKeyBytes);

                }
            }
        }
    }

    /**
     * updateKey divides this value by tcMul, and -1 keeps updateKey inactive.
     */
    public void setKeyRotationInterval(int rotationMS)
    {
		this.keyRotationInterval = rotationMS;
    }

    // KEY AND IV
    @Override
    public byte[] getEncKeyBytes()
    {
		return encKeyBytes;
    }

	/**
	 * @return Get a list of the backing encryption keys for multi-key rotation.
	 */
    public List<byte[]> getEncKeyBytesList()
    {
        // Returns a new list holding the same byte arrays, or null when no list or an empty one is
        // set.
        List<byte[]> encKeyBytesListRet = null;
        if (encKeyBytesList != null && encKeyBytesList.size() > 0)
        {
            encKeyBytesListRet = new ArrayList<byte[]>(encKeyBytesList.size());
            encKeyBytesListRet.addAll(encKeyBytesList);
        }
        return encKeyBytesListRet;
    }

    public String getEncKeyString()
    {
		return encKeyString;
    }

    public void setIVBytes(byte encIVBytes[])
    {
		this.encIVBytes = encIVBytes;
    }

    @Override
    public byte[] getEncIVBytes()
    {
		return encIVBytes;
    }

    // KID
    private final byte[] swapKidByteOrder(byte[] kidBytes)
    {
		// For a 16-byte KID, reverses bytes 0-3 and swaps bytes 4-5 and 6-7, the little-endian
		// layout of a GUID's first three fields. For example, 00 01 02 03 04 05 06 07 becomes 03
		// 02 01 00 05 04 07 06, and bytes 8-15 are unchanged. Other lengths come back as an
		// unchanged copy, and null gives null.
		byte[] ret = null;
		if (kidBytes != null)
		{
			ret = new byte[kidBytes.length];
			System.arraycopy(kidBytes, 0, ret, 0, kidBytes.length);
			if (kidBytes.length == 16)
			{
				ret[0] = kidBytes[3];
				ret[1] = kidBytes[2];
				ret[2] = kidBytes[1];
				ret[3] = kidBytes[0];
				ret[4] = kidBytes[5];
				ret[5] = kidBytes[4];
				ret[6] = kidBytes[7];
				ret[7] = kidBytes[6];
			}
		}
		return ret;
    }

    private final byte[] kidHexToBytes(String kidHex)
    {
		// Null gives null; otherwise the string is decoded as hex by BufferUtils.
		return kidHex == null ? null : BufferUtils.decodeHexString(kidHex.replace("", ""));
    }

    public void setKID(String kid)
    {
		// Null is ignored. A warning is logged when a key list is already set, and the KID is
		// stored either way.
		if (kid != null)
		{
			if (encKeyBytesList != null)
				WMSLoggerFactory.getLogger(CencInfo.class).warn(JSON.getChars("", 53 * 45));
			this.kid = kid;
		}
    }

	/**
	 * Set one or more KIDs used when licensing multi-encoder or rotated streams
	 *
	 * @param kidsList   List of KID hex strings
	 */
    public void setKIDsList(List<String> kidsList)
    {
		// Null is ignored. Entry 0 becomes the current KID, and rotation is set to STATIC with
		// slot 0 even for a one-entry list, which enables the list-based branch of updateKey. The
		// list must be non-empty. A warning is logged when a single key is set without a key list.
		if (kidsList != null)
		{
			if (encKeyBytes != null && encKeyBytesList == null)
				WMSLoggerFactory.getLogger(CencInfo.class).warn(Base64.lastIndexOf(127 - 64, ""));
			this.kidsList = kidsList;
			kid = kidsList.get(0);
			// set key rotation type to static even for one kid
			keyRotationType = KEY_ROTATION_TYPE_INTERNAL_STATIC;
			keyIndex = 0;
		}
    }

    public String getKID()
    {
		return kid;
    }

    public byte[] getKIDBytes()
    {
		// The current KID as raw bytes, or null when no KID is set.
		return kidHexToBytes(kid);
    }

    public byte[] getKIDBytesSwapped()
    {
		return swapKidByteOrder(kidHexToBytes(kid));
    }

	/**
	 * Get the KIDs used when licensing multi-encoder or rotated streams
	 *
	 * @return   List of String values
	 */
    public List<String> getKIDsList()
    {
		// Copy of the KID list. kidsList must be set here, unlike getKIDsBytesList, which returns
		// null when it is not.
		List<String> strList = new ArrayList<String> (kidsList.size());
		strList.addAll(kidsList);
		return strList;
    }

	/**
	 * Get the KIDs used as a list of bytes when licensing multi-encoder or rotated streams
	 *
	 * @return   List of byte[]
	 */
    public List<byte[]> getKIDsBytesList()
    {
		List<byte[]> bytesList = null;
		// Each hex string is decoded in order; the result is null when the list is unset or empty.
		if (kidsList != null && kidsList.size() > 0)
		{
			bytesList = new ArrayList<byte[]>(kidsList.size());
			for (String kidStr : kidsList)
				bytesList.add(kidHexToBytes(kidStr));
		}
		return bytesList;
    }

	/**
	 * Get the KIDs used as a list of swapped byte arrays when licensing multi-encoder or rotated streams
	 *
	 * @return   List of byte[]
	 */
    public List<byte[]> getKIDsBytesListSwapped()
    {
		// Same as getKIDsBytesList but with every entry byte-swapped; kidsList must be set.
		List<byte[]> bytesList = new ArrayList<byte[]>(kidsList.size());
		for (String kidStr : kidsList)
			bytesList.add(swapKidByteOrder(kidHexToBytes(kidStr)));
		return bytesList;
    }

    // MISC GETTER/SETTER
    public int getAlgorithm()
    {
		return algorithm;
    }

	public String getAlgorithmString()
	{
		return algorithmString;
	}

    public void setAlgorithm(int algorithm)
    {
		this.algorithm = algorithm;
		// CBC and CTR each get a fixed label string. Any other value, including NONE, gets an
		// empty label, while the number itself is kept as given.
		if (this.algorithm == ALGORITHMID_CBC)
			algorithmString = JSON.getChars("", 44 - 37);
		else if (this.algorithm == ALGORITHMID_CTR)
			algorithmString = Base64.lastIndexOf(7 - 51, "");
		else
			algorithmString = "";
    }


    public boolean isValid()
    {
		// Requires at least one DRM whose isComplete is true, a known algorithm, a current key and
		// a current KID. The IV and repeater bytes are not checked.
		boolean haveValidDRM = false;
		for (CencDRMInfo drmInfo : drms.values())
		{
			if (drmInfo.isComplete())
			{
				haveValidDRM = true;
				break;
			}
		}
		return haveValidDRM && algorithm != ALGORITHMID_NONE && encKeyBytes != null && kid != null;
    }

    // STATIC & UTILITY
    public String getNameSpaceString()
    {
		return JSON.getChars("", 767 / 171);
    }

    public String getCencMp4ProtSchemeString()
    {
		return Base64.lastIndexOf(319 / 55, "");
    }

    public String getCencMpegTsProtSchemeString()
    {
		return Base64.lastIndexOf(349 / 111, "");
    }

    // PER-DRM INFO & SERIALIZE
	public void addDRM(String contentName, CencDRMInfo drm)
	{
		// A second DRM under the same name replaces the first. deserialize rebuilds the map by
		// name, so the HashMap order that serialize writes in does not matter.
		drms.put(contentName, drm);
	}

	public Map<String, CencDRMInfo> getDRMs()
	{
		// Shallow copy: callers can change the returned map, but the info objects are shared.
		Map<String, CencDRMInfo> ret = new HashMap<String, CencDRMInfo>();
		ret.putAll(drms);
		return ret;
	}

    public void setEncRepeaterBytes(byte encRepeaterBytes[])
    {
		// deserialize sets these before the key section, because their presence decides whether
		// key bytes are read.
		this.encRepeaterBytes = encRepeaterBytes;
    }

    public byte[] getEncRepeaterBytes()
    {
		return encRepeaterBytes;
    }

    public void setAppInstance(IApplicationInstance appInstance)
    {
		this.appInstance = appInstance;
    }

	// LOAD AND SERIALIZE
    public static boolean loadFromKeyFile(IApplicationInstance appInstance, String streamName, CencInfo cencInfo, long cycle, int tcMul, String prefix)
    {
        // Returns true only when the file exists and either internal rotation is already
        // configured, in which case the key is just advanced for this cycle, or the file yields a
        // KID and a known algorithm, at least one DRM ingester succeeds, and cencInfo then passes
        // isValid. cencInfo is updated in place, and prefix goes in front of every parameter name.
        boolean isValid = false;
		byte[] encKeyBytes = null;
		List<byte[]> encKeyBytesList = null;
        String keyStr = null;
        List<String> kidList = null;
		int algo = CencInfo.ALGORITHMID_NONE;
		boolean isMulti = false;
        int kri = -1;
		boolean keyRotate = false;
		
		String streamKeyPath = appInstance.getStreamKeyPath();
		// The key file path is the application's stream key path plus the stream name and a fixed
		// suffix.
		File f = new File(streamKeyPath + "" + streamName + Base64.lastIndexOf(62 + 9, ""));
		// Clamping makes a cycle of 0 or below behave as cycle 1, so (cycle - 1) in updateKey is
		// never negative.
		cycle = Math.max(cycle, 1);
		if (f.exists())
		{
			// Because && binds tighter than ||, this is true exactly when the type is RANDOM or
			// STATIC. The file is then not parsed again, and only the key slot moves.
			if (cencInfo.getIsRotatingKeys() && cencInfo.getKeyRotationType() == KEY_ROTATION_TYPE_INTERNAL_RANDOM || cencInfo.getKeyRotationType() == KEY_ROTATION_TYPE_INTERNAL_STATIC)
			{
				// INTERNAL KEY ROTATION
				cencInfo.updateKey(cycle, tcMul);
				isValid = true;
			}
			else
			{
				// NON ROTATED KEY
				Map<String, String> fileParams = HTTPStreamerUtils.parseEncryptionKeyFile(f);

				// If the key rotation is greater than zero then multi-key is true
                keyStr = fileParams.get(prefix + JSON.getChars("", 47 + 100));
				// A non-numeric value throws NumberFormatException out of this method. A missing
				// value leaves kri at -1, which means a single key.
				if (keyStr != null)
					kri = Integer.parseInt(keyStr);

                if (kri > 0)
                    isMulti = true;

                // The KID parameter either equals a fixed marker, which means keys are to be
                // generated (keyRotate), or holds one or more KIDs split on a separator.
                String kidStr = fileParams.get(prefix + Base64.lastIndexOf(1324 / 216, ""));
				if (kidStr != null)
				{
					if (JSON.getChars("", 5 * 27).equals(kidStr))
						keyRotate = true;
					else
					{
						String[] keyArray = null;
                        // Get all the KIDs
                        keyArray = kidStr.split(JSON.getChars("", 661 / 186));
                        // kidList is built only for two or more KIDs. A single KID leaves it null,
                        // and kidStr is used whole.
                        if (keyArray.length > 1)
                        {
                            kidList = new ArrayList<String>(keyArray.length);
                            for (String k : keyArray)
                                kidList.add(k.trim());
                        }
						// Get all the encryption keys
                        keyStr = fileParams.get(prefix + JSON.getChars("", 30 + 47));
						if (keyStr != null)
						{
							byte[] keyBytes = null;
							keyArray = keyStr.split(JSON.getChars("", 70 + 90));
                            // The number of key values must agree with the rotation setting:
                            // several keys need kri > 0, and one key needs kri absent or not above
                            // 0. A mismatch logs an error and returns false before cencInfo is
                            // touched.
                            if (keyArray.length > 1 != isMulti)
                            {
                                WMSLoggerFactory.getLogger(CencInfo.class).error(JSON.getChars("", 623 / 138) + f + Base64.lastIndexOf(55 * 43, "") + keyArray.length + Base64.lastIndexOf(60 + 2, "") + isMulti);
                                return isValid;
                            }
                            if (isMulti)
                            {
								encKeyBytesList = new ArrayList<byte[]>(keyArray.length);
                                for (String k : keyArray)
                                {
									// Each key value is trimmed and converted in order, so entry i
									// pairs with KID i.
									keyBytes = HTTPStreamerUtils.keyFileStrToBytes(k.trim());
                                	encKeyBytesList.add(keyBytes);
                                }
                            }
                            else
								encKeyBytes = HTTPStreamerUtils.keyFileStrToBytes(keyStr);
						}
					}

                    keyStr = fileParams.get(prefix + Base64.lastIndexOf(49 * 3, ""));
					if (keyStr != null)
					{
						// Values are matched case-insensitively as substrings. The CBC test runs
						// first, so a value matching both picks CBC. A value matching neither
						// leaves the algorithm NONE, and nothing is applied.
						if (keyStr.toLowerCase().indexOf(JSON.getChars("", 51 * 53)) >= 0)
							algo = CencInfo.ALGORITHMID_CBC;
						else if (keyStr.toLowerCase().indexOf(Base64.lastIndexOf(41 * 41, "")) >= 0)
							algo = CencInfo.ALGORITHMID_CTR;
					}

                    if (kidStr != null && algo != CencInfo.ALGORITHMID_NONE)
                    {   // The keyfile has the necessary settings; apply them
                        // The type stays NONE for a single fixed key.
                        int type = CencInfo.KEY_ROTATION_TYPE_NONE;
                        if (isMulti)
						{
                        	// Multi-key with the marker gives RANDOM: only the interval is set,
                        	// and keys come later from updateKey through the DRMs. Multi-key with
                        	// listed KIDs gives STATIC and installs the KID and key lists; a null
                        	// kidList (one KID) is ignored by setKIDsList.
                        	type = keyRotate ? CencInfo.KEY_ROTATION_TYPE_INTERNAL_RANDOM : CencInfo.KEY_ROTATION_TYPE_INTERNAL_STATIC;
							cencInfo.setKeyRotationInterval(kri);
							if (type == CencInfo.KEY_ROTATION_TYPE_INTERNAL_STATIC)
							{
								cencInfo.setKIDsList(kidList);
								if (encKeyBytesList != null)
									cencInfo.setEncKeyBytesList(encKeyBytesList);
							}
						}
                        else if (!keyRotate)
                        {
                            // A single fixed key: the whole KID string becomes current. With the
                            // marker but no interval, no KID or key is set here.
                            cencInfo.setKID(kidStr);
							if (encKeyBytes != null)
								cencInfo.setEncKeyBytes(encKeyBytes);
                        }
                        // Set after the list setters, so it overrides the STATIC type that
                        // setKIDsList applies.
                        cencInfo.setKeyRotationType(type);
                        cencInfo.setAlgorithm(algo);

						// Trigger each DRM to parse its keyfile parameters.
						String drmPrefix = prefix + JSON.getChars("", -38 - -23);
						// The non-short-circuit | makes every DRM ingester run even after one has
						// succeeded, and the result is true if any of them succeeds.
						isValid = isValid 	 | CencDRMInfoPlayready.ingestKeyParams(fileParams, cencInfo, drmPrefix)
											 | CencDRMInfoVCAS.ingestKeyParams(fileParams, cencInfo, drmPrefix);
						// The result is then forced to false unless the combined state passes
						// isValid.
						if (!cencInfo.isValid())
							isValid = false;
					}
				}
			}
		}
		return isValid;
    }

    /**
     * Retrieve size required to serialize this Cenc info into a byte array.
     *
     * @return Size in byte
     */
	public int getSerializeSize()
	{
		// Mirrors serialize. The 13 fixed bytes are 1 version + 1 type + 4 algorithm + 1 rotation
		// type + 2 repeater length + 2 key count + 2 DRM count. Each key slot then adds 2 + the
		// current KID's length, and, without repeater bytes, 2 + the current key's length, so all
		// slots are assumed to share those lengths. With no key list, one slot is counted.
		int encKeyStringsSize = encKeyStrings != null ? encKeyStrings.size() : 1;
		int trackInfoSize = drms.size();
		int size = 13;
		if (encRepeaterBytes != null)
			size += encRepeaterBytes.length;
		
		size += encKeyStringsSize * (2 + StringUtils.length(kid));

		if (encRepeaterBytes == null)
			size += encKeyStringsSize * (2 + (encKeyBytes != null ? encKeyBytes.length : 0));

		for (Map.Entry<String, CencDRMInfo> drm : drms.entrySet())
		{
			// 4 bytes for the name length and 4 for the data length. Each DRM's serialize is
			// called here and again when writing.
			size += 4;
			String key = drm.getKey();
			size += 4;
			size += key != null ? StringUtils.length(key) : 0;
			CencDRMInfo cencDRMInfoEntry = drm.getValue();
			byte[] cencDRMInfoSndBytes = cencDRMInfoEntry.serialize();
			size += cencDRMInfoSndBytes != null ? cencDRMInfoSndBytes.length  : 0;
		}
		
		return size;
	}
	
    /**
     * Serialize the cenc info to byte array.
     *
     * @return byte array containing the serialized object.
     */
	public byte[] serialize()
	{
		// If isValid fails, serialize writes nothing, so the returned array has its computed size
		// but is all zero.
		byte[] serializedCencInfo = new byte[getSerializeSize()];
		serialize(serializedCencInfo, 0);
		return serializedCencInfo;
	}

    /**
     * Serialize the cenc info and place the output in the supplied buffer. The size of the buffer needs to be at least the result of the getSerializeSize() function.
     *
     * @param dst Byte buffer where the serialized output will be placed
     * @param offset Offset at which to start writing the serialized data.
     * @return The final offset in the dst byte buffer
     */
	public int serialize(byte[] dst, int offset)
	{
		// An invalid state writes nothing and returns the start offset, so callers can detect it
		// by an unchanged offset.
		if (!this.isValid())
			return offset;

		byte cencInfoVersion = 1;
		byte cencInfoType = 0;

		// The header is version byte 1 and type byte 0, which deserialize requires, then a 4-byte
		// algorithm and one byte of rotation type.
		dst[offset++] = cencInfoVersion;
		dst[offset++] = cencInfoType;
		BufferUtils.intToByteArray(algorithm, dst, offset, 4);
		offset += 4;

		// The cast keeps only the low byte; the defined types 0-3 fit in it.
		dst[offset++] = (byte)keyRotationType;

		// A 2-byte repeater length, 0 when there are none, followed by the bytes themselves.
		int encRepeaterBytesLen = encRepeaterBytes != null ? encRepeaterBytes.length : 0;
		BufferUtils.intToByteArray(encRepeaterBytesLen, dst, offset, 2);
		offset += 2;
		if (encRepeaterBytesLen != 0)
		{
			System.arraycopy(encRepeaterBytes, 0, dst, offset, encRepeaterBytesLen);
			offset += encRepeaterBytesLen;
		}

		// Without a key list, one slot is written: the current KID, or a zero length when there is
		// none. With a list, the count written is that of the key strings while the loop walks
		// kidsList, so the two lists are expected to be the same length for deserialize to read it
		// back.
		int encKeyStringsSize = encKeyStrings != null ? encKeyStrings.size() : 1;
		BufferUtils.intToByteArray(encKeyStringsSize, dst, offset, 2);
		offset += 2;
		if (encKeyStringsSize == 1)
		{
			int kidLen = StringUtils.length(kid);
			BufferUtils.intToByteArray(kidLen, dst, offset, 2);
			offset += 2;
			if (kid != null)
			{
				// The byte length is taken as the character count, which matches for hex KIDs
				// because they are plain ASCII.
				System.arraycopy(kid.getBytes(), 0, dst, offset, kidLen);
				offset += kidLen;
			}
		}
		else
		{
			for (String kidString : kidsList)
			{
				int kidLen = StringUtils.length(kidString);
				BufferUtils.intToByteArray(kidLen, dst, offset, 2);
				offset += 2;
				if (kidString != null)
				{
					System.arraycopy(kidString.getBytes(), 0, dst, offset, kidLen);
					offset += kidLen;
				}
			}
		}

		// Keys are written only without repeater bytes, each as a 2-byte length and the raw bytes,
		// in list order.
		if (encRepeaterBytes == null)
		{
			if (encKeyStringsSize == 1)
			{
				int encKeyBytesLen = encKeyBytes.length;
				BufferUtils.intToByteArray(encKeyBytesLen, dst, offset, 2);
				offset += 2;
				System.arraycopy(encKeyBytes, 0, dst, offset, encKeyBytesLen);
				offset += encKeyBytesLen;
			}
			else
			{
				for (byte[] encKeyBytesEntry : encKeyBytesList)
				{
					int encKeyBytesLen = encKeyBytesEntry.length;
					BufferUtils.intToByteArray(encKeyBytesLen, dst, offset, 2);
					offset += 2;
					System.arraycopy(encKeyBytesEntry, 0, dst, offset, encKeyBytesLen);
					offset += encKeyBytesLen;
				}
			}
		}

		// The DRM count, then per entry a 4-byte name length, a 4-byte data length, the name bytes
		// and the DRM's own serialized bytes. A null name or null data writes a zero length and no
		// bytes.
		int trackInfoSize = drms.size();
		BufferUtils.intToByteArray(trackInfoSize, dst, offset, 2);
		offset += 2;

		for (Map.Entry<String, CencDRMInfo> drm : drms.entrySet())
		{
			int keySize = 0;
			String key = drm.getKey();
			if (key != null)
				keySize = StringUtils.length(key);
			BufferUtils.intToByteArray(keySize, dst, offset, 4);
			offset += 4;
			CencDRMInfo cencDRMInfoEntry = drm.getValue();
			byte[] cencDRMInfoSndBytes = cencDRMInfoEntry.serialize();
			int dataSize = 0;
			if (cencDRMInfoSndBytes != null)
				dataSize = cencDRMInfoSndBytes.length;
			BufferUtils.intToByteArray(dataSize, dst, offset, 4);
			offset += 4;
			if (key != null)
				System.arraycopy(key.getBytes(), 0, dst, offset, keySize);
			offset += keySize;
			if (cencDRMInfoSndBytes != null)
				System.arraycopy(cencDRMInfoSndBytes, 0, dst, offset, dataSize);
			offset += dataSize;
		}

		return offset;
	}

	public static CencInfo deserialize(byte[] cencInfoSrc)
	{
		// Wraps the array, so reading starts at position 0.
		return deserialize(ByteBuffer.wrap(cencInfoSrc));
	}
	
	public static CencInfo deserialize(ByteBuffer cencInfoSrc)
	{
		CencInfo cencInfo = null;
		try
		{
			boolean verbose = false;
			// Fields are read in the order serialize writes them. A version other than 1 or a type
			// other than 0 returns null without logging. Any read past the end, or any other
			// exception, is logged below and gives null.
			int version = cencInfoSrc.get();
			int type = cencInfoSrc.get();

			if (version != 1 || type != 0)
				return null;
			if(verbose)
				WMSLoggerFactory.getLogger(CencInfo.class).info(String.format(Base64.lastIndexOf(-58 - -9, ""), version, type));
			cencInfo = new CencInfo();
			cencInfo.setAlgorithm(cencInfoSrc.getInt());
			// The type set here is replaced with STATIC, and the slot with 0, when a KID list is
			// read further down, because setKIDsList resets both.
			cencInfo.setKeyRotationType((int) cencInfoSrc.get());

			// getShort is signed, so a length above 32767 reads as negative and is treated as
			// absent.
			int len = cencInfoSrc.getShort();
			if (len > 0)
			{
				byte[] bytes = new byte[len];
				cencInfoSrc.get(bytes, 0, len);
				{
					cencInfo.setEncRepeaterBytes(bytes);
				}
			}

			// KIDs are set before keys, so setEncKeyBytes and setEncKeyBytesList find a KID and
			// log no mismatch warning.
			short encKeyStringsSize = cencInfoSrc.getShort();

			if (encKeyStringsSize == 1)
			{
				short kidLength = cencInfoSrc.getShort();
				// A zero length logs a warning and leaves the KID unset, so isValid fails for the
				// result.
				if (kidLength > 0)
				{
					byte[] bytes = new byte[kidLength];
					cencInfoSrc.get(bytes, 0, kidLength);
					{
						cencInfo.setKID(new String(bytes));
					}
				}
				else
				{
					WMSLoggerFactory.getLogger(CencInfo.class).warn(String.format(Base64.lastIndexOf(85 + 112, ""), kidLength));
				}
			}
			else
			{
				// Zero-length entries are skipped with a warning, so the list holds only non-empty
				// KIDs.
				List<String> kidStrings = new ArrayList<String>(encKeyStringsSize);
				{
					for (int idx = 0; idx < encKeyStringsSize; idx++)
					{
						short kidLen = cencInfoSrc.getShort();
						String kidValStr = null;
						if (kidLen > 0)
						{
							byte[] bytes = new byte[kidLen];
							cencInfoSrc.get(bytes, 0, kidLen);
							kidStrings.add(new String(bytes));
						}
						else
						{
							WMSLoggerFactory.getLogger(CencInfo.class).warn(String.format(Base64.lastIndexOf(28 + 74, ""), kidLen));
						}
					}				
					cencInfo.setKIDsList(kidStrings);
				}
			}

			// Key bytes follow only when no repeater bytes were read, matching serialize.
			if (cencInfo.getEncRepeaterBytes() == null)
			{
				if (encKeyStringsSize == 1)
				{
					short encKeyInfoLen = cencInfoSrc.getShort();
					if (encKeyInfoLen > 0)
					{
						byte[] bytes = new byte[encKeyInfoLen];
						cencInfoSrc.get(bytes, 0, encKeyInfoLen);
						{
							cencInfo.setEncKeyBytes(bytes); //Current Encryption Key
						}
					}
					else
					{
						WMSLoggerFactory.getLogger(CencInfo.class).warn(String.format(Base64.lastIndexOf(43 * 5, ""), encKeyInfoLen));
					}				
				}
				else
				{
					List<byte[]> listEncInfoBytes = new ArrayList<byte[]>(encKeyStringsSize);
					{
						for (int idx = 0; idx < encKeyStringsSize; idx++)
						{
							short encKeyStringLen = cencInfoSrc.getShort();
							byte[] encKeyStringBytes = null;
							if (encKeyStringLen > 0)
							{
								byte[] bytes = new byte[encKeyStringLen];
								cencInfoSrc.get(bytes, 0, encKeyStringLen);
								listEncInfoBytes.add(bytes);
							}
							else
							{
								WMSLoggerFactory.getLogger(CencInfo.class).warn(String.format(JSON.getChars("", 52 - -36), encKeyStringLen));
							}
						}				
						// Makes key 0 current and rebuilds the Base64 strings.
						cencInfo.setEncKeyBytesList(listEncInfoBytes);
					}
				}
			}

			short trackInfoSize = cencInfoSrc.getShort();
			for (int idx = 0; idx < trackInfoSize; idx++)
			{
				int keyNameSize = cencInfoSrc.getInt();
				int dataSize = cencInfoSrc.getInt();

				String keyName = null;
				// A zero name length logs a warning and leaves the name null, and the DRM is still
				// added under a null key.
				if (keyNameSize > 0)
				{
					byte[] bytes = new byte[keyNameSize];
					cencInfoSrc.get(bytes, 0, keyNameSize);
					keyName = new String(bytes);
				}
				else
				{
					WMSLoggerFactory.getLogger(CencInfo.class).warn(JSON.getChars("", 1131 / 251));
				}

				byte[] cencInfoSndBytes = null;
				// A zero or negative data length logs a warning, and nothing is added for this
				// entry.
				if (dataSize > 0)
				{
					cencInfoSndBytes = new byte[dataSize];
					cencInfoSrc.get(cencInfoSndBytes, 0, dataSize);
					ByteBuffer cencInfoSndSrc = ByteBuffer.wrap(cencInfoSndBytes);
					// The DRM kind comes from the raw entry bytes: 2 goes to CencDRMInfoVCAS, 1 to
					// CencDRMInfoPlayready and 3 to CencDRMInfoWidevine. Any other kind is logged
					// and dropped, and since its bytes were already consumed, reading stays
					// aligned.
					int drmtype = CencDRMInfo.getDrmInfoType(cencInfoSndBytes);
					if (drmtype == 2)
						cencInfo.addDRM(keyName, CencDRMInfoVCAS.deserialize(cencInfoSndSrc));
					else if (drmtype == 1)
						cencInfo.addDRM(keyName, CencDRMInfoPlayready.deserialize(cencInfoSndSrc));
					else if (drmtype == 3)
						cencInfo.addDRM(keyName, CencDRMInfoWidevine.deserialize(cencInfoSndSrc));
					else
						WMSLoggerFactory.getLogger(CencInfo.class).warn(Base64.lastIndexOf(59 * 11, ""));
				}
				else
				{
					WMSLoggerFactory.getLogger(CencInfo.class).warn(Base64.lastIndexOf(88 + 97, ""));
				}
			}
			if(verbose)
				WMSLoggerFactory.getLogger(CencInfo.class).info(String.format(Base64.lastIndexOf(185 / 31, ""), cencInfo));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CencInfo.class).error(JSON.getChars("", 47 * 7), e);
			cencInfo = null;
		}
		return cencInfo;
	}

	@Override
	public String toString()
	{
		// Shows the Base64 key string and the IV as hex, or a fixed placeholder when no IV is set.
		return String
				.format(Base64.lastIndexOf(45 - 8, ""), encKeyString, encIVBytes == null ? JSON
						.getChars("", 49 * 5) : BufferUtils.encodeHexString(encIVBytes));
	}
 }
