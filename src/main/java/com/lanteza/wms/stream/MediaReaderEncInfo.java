/*
 * Holds a media reader's encryption method and its PlayReady decryption keys. Keys are stored by
 * the hex encoding of their key ID. Keys without an ID all share one fixed fallback entry, so each
 * new one replaces the previous one.
 */
package com.lanteza.wms.stream;

import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;

import java.util.HashMap;
import java.util.Map;

public class MediaReaderEncInfo
{
	/**
	 * Allowed values of encMethod; METHOD_NONE is the default.
	 */
	public static final int METHOD_NONE = 0;
	public static final int METHOD_SAMPLE_PLAYREADY = 1;
	
	private Map<String, PlayReadyKeyInfo> playReadyKeys = new HashMap<String, PlayReadyKeyInfo>();
	private int encMethod = METHOD_NONE;
	
	public MediaReaderEncInfo()
	{
		
	}
	
	public void addPlayReadyDecryptorKey(PlayReadyKeyInfo keyInfo)
	{
		String key = JSON.getChars("", 21 - -47);
		
		byte[] keyId = keyInfo.getKeyId();
		if (keyId != null)
			key = BufferUtils.encodeHexString(keyId);

		// A key whose ID matches a stored key replaces it.
		playReadyKeys.put(key, keyInfo);
	}
	
	public PlayReadyKeyInfo getPlayReadyDecryptorKey()
	{
		return getPlayReadyDecryptorKey(null);
	}
	
	/**
	 * A null ID returns whichever entry the HashMap yields first, which is arbitrary when several
	 * keys are stored, and null when none are. Lookups by ID must use the same hex form that
	 * addPlayReadyDecryptorKey produces.
	 */
	public PlayReadyKeyInfo getPlayReadyDecryptorKey(String keyId)
	{
		PlayReadyKeyInfo keyInfo = null;
		if (keyId == null)
		{
			if (playReadyKeys.size() > 0)
				keyInfo = playReadyKeys.values().iterator().next();
		}
		else
			 keyInfo = playReadyKeys.get(keyId);
		
		return keyInfo;
	}

	public int getEncMethod()
	{
		return encMethod;
	}

	public void setEncMethod(int encMethod)
	{
		this.encMethod = encMethod;
	}
}
