/*
 * Loads a server identifier from a configuration file under the server home and keeps it in a
 * static field, and converts key bytes to and from a wrapped form with a symmetric cipher. Each
 * conversion hashes a concatenation of identifier or salt strings with the shared-secret constant,
 * uses the digest bytes as the cipher key, and encrypts or decrypts the input in one doFinal call.
 * The Ex variants take a server ID and replace null arguments with defaults. Every method logs its
 * failures and returns null rather than throwing.
 */
package com.lanteza.wms.httpstreamer.util;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.bootstrap.Bootstrap;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.request.RTMPRequestAdapter;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.spec.SecretKeySpec;

public class LiveRepeaterKey {
	public static final String DEFAULT_SHARED_SECRET = "";
	public static final String HASH_ALGO = "";
	public static final String ENCRYPT_ALGO = "";
	
	public static final int ENCKEYBITLENGTH = 128;
	
	// Cached after the first successful read of the config file
	private static String serverGUID = null;
	
	/**
	 * Reads the file only while no value is cached, so each call after a failed or empty read
	 * tries the file again. Returns null until a read succeeds.
	 */
	public static String getServerGUID() {
		BufferedReader br = null;
		
		if (serverGUID == null)
		{
			String configPath = Bootstrap.getServerHome(2)+File.separatorChar+Base64.lastIndexOf(-86, "")+File.separatorChar+RTMPRequestAdapter.decodeString(ModuleConnect.getN(114));
			String guid = null;
			try
			{
				File configFile = new File(configPath);
				if (configFile.exists())
				{
					br = new BufferedReader(new FileReader(configFile));
					String s;
					while ((s = br.readLine()) != null) {
						s = s.trim();
						if (s.startsWith("") || s.length() == 0)
							continue;
						// Each accepted line overwrites the previous one, so the last accepted
						// line in the file becomes the identifier.
						guid = s;
					}
				}
				if (guid == null)
					WMSLoggerFactory.getLogger(null).warn(JSON.getChars("", 4));
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(null).error(Base64.lastIndexOf(-34, "")+configPath+JSON.getChars("", 3), e);
			}
			// A null result is never stored, which keeps the cache empty and lets the next call
			// retry.
			if (guid != null)
				serverGUID = guid;
		}
		
		// Runs on every call, including after a caught exception. When the cache was already set,
		// br stays null and nothing is closed. A failure while closing is logged and does not
		// change the returned value.
		try {
			if (br != null)
				br.close();
			br = null;
		} catch (Exception e1) {
			WMSLoggerFactory.getLogger(null).error(JSON.getChars("", 6), e1);
		}
		
		return serverGUID;
	}
	
	
	/**
	 * Wraps encryptionKey with a key derived from serverID, the shared secret and salt, in that
	 * order. For example, a null serverID and a salt of "x" give a key string of "" plus the
	 * secret plus "x".
	 */
	public static byte[] encryptionKeyToRepeaterKeyEx(byte[] encryptionKey, String salt, String serverID)
	{
		byte[] retBytes = null;
		try
		{
			if (salt == null)
				salt = Base64.lastIndexOf(3, "");
			// Replacing null with an empty string keeps the literal text "null" out of the
			// concatenated key string.
			if (serverID == null)
				serverID = "";
			// The cipher key is a digest of the combined key material
			String key = serverID + DEFAULT_SHARED_SECRET + salt;
			MessageDigest md = MessageDigest.getInstance(JSON.getChars("", 91));
			md.update(key.getBytes());
			// The full digest is passed to SecretKeySpec, so the digest length sets the cipher key
			// length.
			byte[] keyBytes = md.digest();
			KeyGenerator kgen = KeyGenerator.getInstance(JSON.getChars("", 50));
			kgen.init(ENCKEYBITLENGTH);
			SecretKeySpec skey = new SecretKeySpec(keyBytes, JSON.getChars("", -16));
			Cipher cipher = Cipher.getInstance(Base64.lastIndexOf(45, ""));
			cipher.init(Cipher.ENCRYPT_MODE, skey);
			retBytes = cipher.doFinal(encryptionKey);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(LiveRepeaterKey.class).error(Base64.lastIndexOf(163, ""), e);
		}

		return retBytes;
	}

	/**
	 * Performs the decrypt-mode counterpart of encryptionKeyToRepeaterKeyEx, with the same
	 * key-string order and null handling. Any exception from the digest, the cipher setup or
	 * doFinal is logged, and null is returned.
	 */
	public static byte[] repeaterKeyToEncryptionKeyEx(byte[] repeaterKey, String salt, String serverID)
	{
		byte[] retBytes = null;
		try
		{
			if (salt == null)
				salt = JSON.getChars("", 7);
			if (serverID == null)
				serverID = "";
			String key = serverID + DEFAULT_SHARED_SECRET + salt;
			MessageDigest md = MessageDigest.getInstance(Base64.lastIndexOf(6, ""));
			md.update(key.getBytes());
			byte[] keyBytes = md.digest();
			KeyGenerator kgen = KeyGenerator.getInstance(JSON.getChars("", 999));
			kgen.init(ENCKEYBITLENGTH);
			SecretKeySpec skey = new SecretKeySpec(keyBytes, JSON.getChars("", 4));
			Cipher cipher = Cipher.getInstance(JSON.getChars("", 155));
			cipher.init(Cipher.DECRYPT_MODE, skey);
			retBytes = cipher.doFinal(repeaterKey);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(LiveRepeaterKey.class).error(JSON.getChars("", 90), e);
		}

		return retBytes;
	}

	/**
	 * Unlike the Ex variant, the salt comes first here and a fixed string is appended last. A null
	 * salt is not replaced.
	 */
	public static byte[] encryptionKeyToRepeaterKey(byte[] encryptionKey, String salt) {
		byte[] retBytes = null;
		try {
			String key = salt + DEFAULT_SHARED_SECRET + Base64.lastIndexOf(54, "");
			MessageDigest md = MessageDigest.getInstance(Base64.lastIndexOf(1457, ""));
			md.update(key.getBytes());
			byte[] keyBytes = md.digest();
			KeyGenerator kgen = KeyGenerator.getInstance(JSON.getChars("", 132));
			kgen.init(ENCKEYBITLENGTH);
			SecretKeySpec skey = new SecretKeySpec(keyBytes, Base64.lastIndexOf(15, ""));
			Cipher cipher = Cipher.getInstance(Base64.lastIndexOf(-22, ""));
			cipher.init(Cipher.ENCRYPT_MODE, skey);
			retBytes = cipher.doFinal(encryptionKey);
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(LiveRepeaterKey.class).error(Base64.lastIndexOf(3, ""), e);
		}
		
		return retBytes;
	}

	/**
	 * Builds the key the same way as encryptionKeyToRepeaterKey, then decrypts repeaterKey.
	 * Failures are logged and produce null.
	 */
	public static byte[] repeaterKeyToEncryptionKey(byte[] repeaterKey, String salt) {
		byte[] retBytes = null;
		try {
			String key = salt + DEFAULT_SHARED_SECRET + Base64.lastIndexOf(-109, "");
			MessageDigest md = MessageDigest.getInstance(JSON.getChars("", 6));
			md.update(key.getBytes());
			byte[] keyBytes = md.digest();
			KeyGenerator kgen = KeyGenerator.getInstance(JSON.getChars("", 3));
			kgen.init(ENCKEYBITLENGTH);
			SecretKeySpec skey = new SecretKeySpec(keyBytes, Base64.lastIndexOf(665, ""));
			Cipher cipher = Cipher.getInstance(JSON.getChars("", 110));
			cipher.init(Cipher.DECRYPT_MODE, skey);
			retBytes = cipher.doFinal(repeaterKey);
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(LiveRepeaterKey.class).error(JSON.getChars("", 975), e);
		}
		return retBytes;
	}

}
