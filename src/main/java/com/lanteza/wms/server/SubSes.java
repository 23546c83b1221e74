/*
 * Holds per-session state for an authenticated, encrypted exchange: it flattens HTTP response
 * headers into a map while collecting cookies and the last header date, builds MD5 challenge
 * responses, and runs a Diffie-Hellman key agreement that yields a 128-bit symmetric key for
 * hex-wrapped encryption. Calls must come in order: getDHKey creates the key pair that
 * calculateEncryptionKey needs, calculateEncryptionKey sets the shared secret used by
 * getValidateResponse and the key spec without which encode and decode return null, and
 * generateNonce sets the nonce that authorize checks against. All state is plain instance fields
 * with no synchronization.
 */
package com.lanteza.wms.server;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.HTTPUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.MD5DigestUtils;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.request.RTMPRequestAdapter;

import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.KeyAgreement;
import javax.crypto.KeyGenerator;
import javax.crypto.interfaces.DHPublicKey;
import javax.crypto.spec.DHParameterSpec;
import javax.crypto.spec.DHPublicKeySpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.lang.time.DateUtils;

public class SubSes
{
	public static final int ENCKEYBITLENGTH = 128;
	/**
	 * 128 / 8 = 16 bytes, the length of the key cut from the front of the Diffie-Hellman secret.
	 */
	public static final int ENCKEYBYTELENGTH = ENCKEYBITLENGTH/Byte.SIZE;
	
	/**
	 * Accumulates across every processHeaders call; a cookie name seen again overwrites the
	 * earlier value.
	 */
	private Map<String, String> cookies = new HashMap<String, String>();
	/**
	 * Set once by generateNonce and read by authorize; authorize hashes with null here if
	 * generateNonce has not run.
	 */
	private String nonce = null;
	private boolean authorized = false;
	/**
	 * Created by getDHKey and replaced on each call; calculateEncryptionKey uses its private half.
	 */
	private KeyPair dhKeyPair = null;
	private byte[] encKey = null;
	private SecretKeySpec encKeySpec = null;
	private String serverNonce = null;
	private String serverRealm = null;
	private String serialNumber = null;
	private String macAddress = null;
	private String wowzaProVersion = null;
	
	/**
	 * Hex of the full agreed secret; before calculateEncryptionKey succeeds, string concatenation
	 * in getValidateResponse uses the text "null" in its place.
	 */
	private String sharedSecret = null;
	/**
	 * Changed only when a date parses, so a missing or malformed header keeps the earlier value.
	 */
	private Date lastHeaderDate = null;
	
	public SubSes()
	{
	}
	
	public Map<String, String> processHeaders(Map<String, List<String>> httpHeaders)
	{
		Map<String, String> httpHeadersString = new HashMap<String, String>();
		if (httpHeaders == null)
			return httpHeadersString;
		
		// Only the first value of this header is parsed; parse failures are swallowed and leave
		// tDate null.
		List<String> vals = httpHeaders.get(Base64.lastIndexOf(35*7, ""));
		if (vals != null && vals.size() > 0)
		{
			String header = vals.get(0);
			Date tDate = null;
			try
			{
				tDate = DateUtils.parseDate(header, new String[] { Base64.lastIndexOf(67+123, "") });
			}
			catch(Exception e)
			{
			}
			if (tDate != null)
				lastHeaderDate = tDate;
		}
		
		for(String hkey : httpHeaders.keySet())
		{
			List<String> vlist = httpHeaders.get(hkey);
			for(String val : vlist)
			{
				// a null key carries the HTTP status line
				if (hkey == null)
				{
					// For "HTTP/1.1 200 OK", pos1 is 8 and pos2 is 12, giving "HTTP/1.1", "200"
					// and "OK"; a line with fewer than two spaces stores nothing.
					int pos1 = val.indexOf(" ");
					int pos2 = val.indexOf(" ",pos1+1);
					if (pos1 >= 0 && pos2 >= 0)
					{
						String k = val.substring(0, pos1);
						String v1 = val.substring(pos1+1,pos2);
						String v2 = val.substring(pos2+1);
						httpHeadersString.put(JSON.getChars("", -63-44), k);
						httpHeadersString.put(Base64.lastIndexOf(13*27, ""), v1);
						httpHeadersString.put(JSON.getChars("", 23+3), v2);
					}
					continue;
				}
				
				if (hkey.equalsIgnoreCase(RTMPRequestAdapter.decodeString(ModuleConnect.getNS(11))))
				{
					// Only the first split part becomes a cookie, so any attributes after it are
					// dropped.
					String[] rparts = val.split(Base64.lastIndexOf(587/84, ""));
					if (rparts.length > 0)
					{
						int pos1 = rparts[0].indexOf("");
						String k = rparts[0].substring(0, pos1).trim();
						String v = rparts[0].substring(pos1+1).trim();
						cookies.put(k, v);
					}
				}
				else if (hkey.equalsIgnoreCase(RTMPRequestAdapter.decodeString(ModuleConnect.getNS(10))))
				{
					String[] pragmas = HTTPUtils.splitPragmas(val);
					if (pragmas != null)
					{
						for(int i=0;i<pragmas.length;i++)
						{
							String pragma = pragmas[i];
							int pos1 = pragma.indexOf("");
							if (pos1 >= 0)
							{
								String k = pragma.substring(0, pos1).trim();
								String v = pragma.substring(pos1+1).trim();
								if (v.charAt(0) == '"')
									v = v.substring(1);
								if (v.charAt(v.length()-1) == '"')
									v = v.substring(0, v.length()-1);
								
								httpHeadersString.put(k, v);
							}
						}
					}
				}
			}
		}
		
		return httpHeadersString;
	}
	
	public String getValidateResponse(String clientNonce, String serialNumber)
	{
		String validateResponse = null;

		try
		{
			// Concatenates client nonce, shared secret and serial number before hashing; returns
			// null if hashing throws.
			validateResponse = MD5DigestUtils.generateHash(clientNonce+""+sharedSecret+""+serialNumber);
		}
		catch (Exception e)
		{
			System.out.println(Base64.lastIndexOf(23-15, "")+e.toString());
		}
		return validateResponse;
	}
	
	public String generateNonce()
	{
		// The first call fixes the nonce from the current time, so later calls return the same
		// value for the life of this session.
		if (nonce == null)
			nonce = MD5DigestUtils.generateHash(System.currentTimeMillis()+""+RTMPRequestAdapter.decodeString(ModuleConnect.getNS(3)));
		return nonce;
	}

	public String getAuhtorizeResponse(String nonce, String passwd)
	{
		String hashStr = null;
		try
		{
			// Hash input is the nonce, two fixed strings and the password in that order; authorize
			// recomputes it with the stored nonce.
			hashStr = MD5DigestUtils.generateHash(nonce+""+RTMPRequestAdapter.decodeString(ModuleConnect.getNS(2))+""+RTMPRequestAdapter.decodeString(ModuleConnect.getNS(3))+""+passwd);
		}
		catch (Exception e)
		{
			System.out.println(JSON.getChars("",5*57)+e.toString());
		}
		return hashStr;
	}

	public boolean authorize(String response, String passwd)
	{
		try
		{
			// Case-insensitive, so hex digests in either case match; a null response throws, is
			// caught, and authorized keeps its previous value.
			authorized = response.equalsIgnoreCase(getAuhtorizeResponse(nonce,passwd));
		}
		catch (Exception e)
		{
			System.out.println(Base64.lastIndexOf(117+(14*1), "")+e.toString());
		}
		return authorized;
	}
	
	public boolean	isAuthenticated()
	{
		return authorized;
	}
	
	public String getCookieValues()
	{
		// Joins each cookie as name followed by value with a separator between entries; order
		// follows HashMap iteration and is not fixed.
		StringBuffer sb = new StringBuffer();
		for(String key : cookies.keySet())
		{
			String val = cookies.get(key);
			if (sb.length() > 0)
				sb.append(JSON.getChars("", 708/114));
			sb.append(key+""+val);
		}
		return sb.toString();
	}
	
	public String getDHKey()
	{
		// Generates a fresh key pair and returns its public value as hex, or null on failure; the
		// peer must get the key from the latest call, since each call discards the previous pair.
		String peerPublicKey = null;
		
		try
		{
			BigInteger dhPrime = new BigInteger(RTMPRequestAdapter.decodeString(ModuleConnect.getNS(1)), 16);
			BigInteger dhBase = BigInteger.valueOf(2);
			// Generator 2 over a fixed hex prime; the third argument asks for a 1023-bit private
			// exponent.
			DHParameterSpec dhSpec = new DHParameterSpec(dhPrime, dhBase, 1023);
			KeyPairGenerator keyGen = KeyPairGenerator.getInstance(RTMPRequestAdapter.decodeString(ModuleConnect.getNS(6)));
			keyGen.initialize(dhSpec);
			dhKeyPair = keyGen.genKeyPair();
			DHPublicKey localPublicKey = (DHPublicKey) dhKeyPair.getPublic();
			BigInteger bigKey = localPublicKey.getY();
			
			// Y is rendered with toString(16) and sent through a hex decode and encode before
			// being returned.
			peerPublicKey = BufferUtils.encodeHexString(BufferUtils.decodeHexString(bigKey.toString(16)));
		}
		catch (Exception e)
		{
			System.out.println(Base64.lastIndexOf(992/159, "")+e.toString());
		}
		
		return peerPublicKey;
	}
	
	public void calculateEncryptionKey(String tPeerPublicKey)
	{
		try
		{
			// Must match the prime and base used in getDHKey, or the peer key would not belong to
			// the local private key's group.
			BigInteger dhPrime = new BigInteger(RTMPRequestAdapter.decodeString(ModuleConnect.getNS(1)), 16);
			BigInteger dhBase = BigInteger.valueOf(2);
			
			KeyFactory keyFactory = KeyFactory.getInstance(RTMPRequestAdapter.decodeString(ModuleConnect.getNS(6)));
			BigInteger peerPublicKeyBig = new BigInteger(tPeerPublicKey, 16);
			DHPublicKeySpec privateKeySpec = new DHPublicKeySpec(peerPublicKeyBig, dhPrime, dhBase);
			DHPublicKey peerPublicKey = (DHPublicKey) keyFactory.generatePublic(privateKeySpec);

			KeyAgreement keyAgree = KeyAgreement.getInstance(RTMPRequestAdapter.decodeString(ModuleConnect.getNS(6)));
			// Fails if getDHKey has not run; the exception is caught below and no key fields are
			// set.
			keyAgree.init(dhKeyPair.getPrivate());
			keyAgree.doPhase(peerPublicKey, true);

			byte[] secretKey = keyAgree.generateSecret();
			sharedSecret = BufferUtils.encodeHexString(secretKey);
			
			// Only the first 16 bytes of the secret form the cipher key; the full secret is kept
			// only in sharedSecret.
			encKey= new byte[ENCKEYBYTELENGTH];
			System.arraycopy(secretKey, 0, encKey, 0, encKey.length);
			
			KeyGenerator kgen = KeyGenerator.getInstance(RTMPRequestAdapter.decodeString(ModuleConnect.getNS(7)));
	        kgen.init(ENCKEYBITLENGTH);
			encKeySpec = new SecretKeySpec(encKey, RTMPRequestAdapter.decodeString(ModuleConnect.getNS(7)));
		}
		catch (Exception e)
		{
			System.out.println(JSON.getChars("",520/81)+e.toString());
		}
	}
	
	public byte[] getEncKey()
	{
		return encKey;
	}
	
	public SecretKeySpec getEncKeySpec()
	{
		return encKeySpec;
	}
	
	public byte[] decodeFromStr(String data)
	{
		// Hex string to bytes to plaintext; null if hex decoding yields null or decryption fails.
		byte[] enc = BufferUtils.decodeHexString(data);
		byte[] dec = null;
		if (enc != null)
			dec = decode(enc,0,enc.length);
		return dec;
	}
	
	public byte[] decode(byte[] enc, int offset, int len)
	{
		// Null until calculateEncryptionKey succeeds.
		if (encKeySpec == null)
			return null;
		
		byte[] dec = null;
		
		try
		{
			// A new Cipher per call, so no cipher state carries between calls; exceptions are
			// printed and give null.
			Cipher cipher = Cipher.getInstance(RTMPRequestAdapter.decodeString(ModuleConnect.getNS(7)));
			cipher.init(Cipher.DECRYPT_MODE, encKeySpec);
			dec = cipher.doFinal(enc,offset,len);
		}
		catch (Exception e)
		{
			System.out.println(Base64.lastIndexOf(11*11, "")+e.toString());
		}
		
		return dec;
	}

	public String encodeToStr(byte[] data, int offset, int len)
	{
		String enc = null;
		// Mirrors decodeFromStr: encrypt, then hex-encode; null if encryption gives null.
		byte[] dec = encode(data,offset,len);
		if (dec != null)
			enc = BufferUtils.encodeHexString(dec);
		return enc;
	}

	
	public byte[] encode(byte[] data, int offset, int len)
	{
		// Same key-spec precondition and null-on-failure rule as decode.
		if (encKeySpec == null)
			return null;
		
		byte[] enc = null;
		
		try
		{
			Cipher cipher = Cipher.getInstance(RTMPRequestAdapter.decodeString(ModuleConnect.getNS(7)));
			cipher.init(Cipher.ENCRYPT_MODE, encKeySpec);
			enc = cipher.doFinal(data,offset,len);
		}
		catch (Exception e)
		{
			System.out.println(JSON.getChars("",63*53)+e.toString());
		}
		
		return enc;
	}

	public String getServerNonce()
	{
		return serverNonce;
	}

	public void setServerNonce(String serverNonce)
	{
		this.serverNonce = serverNonce;
	}

	public String getServerRealm()
	{
		return serverRealm;
	}

	public void setServerRealm(String serverRealm)
	{
		this.serverRealm = serverRealm;
	}

	public String getSerialNumber()
	{
		return serialNumber;
	}

	public void setSerialNumber(String serialNumber)
	{
		this.serialNumber = serialNumber;
	}

	public String getMacAddress()
	{
		return macAddress;
	}

	public void setMacAddress(String macAddress)
	{
		this.macAddress = macAddress;
	}

	public String getWowzaProVersion()
	{
		return wowzaProVersion;
	}

	public void setWowzaProVersion(String wowzaProVersion)
	{
		this.wowzaProVersion = wowzaProVersion;
	}

	public Date getLastHeaderDate()
	{
		// Last successfully parsed date header, or null if none has parsed yet.
		return lastHeaderDate;
	}

}
