/*
 * Sets up a symmetric cipher for one segment from the stream's key and the segment's sequence
 * number, then encrypts that segment's bytes piece by piece. init must run before encryptChunk,
 * and close drops the key and cipher so init is needed again.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.httpstreamer.sanjosestreaming.util.SanJoseEncInfo;
import com.lanteza.wms.logging.WMSLoggerFactory;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class SanJoseEncryptor
{
	public static boolean initProvider = true;
	
	SecretKeySpec keySpec = null;
	Cipher cipher = null;

	public SanJoseEncryptor()
	{
	}
	
	public void init(SanJoseEncInfo encInfo, int sequencenumber)
	{
		if (initProvider)
		{
			try
			{
				SystemUtils.addBouncyCastleSecurityProvider();
			}
			catch (Exception e) 
			{
				WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).info(Base64.lastIndexOf(1235 / 186, "")+e.toString());
			}		
			// Cleared even when registration throws, so the provider is attempted once per class
			// load and not retried.
			initProvider = false;
		}
		keySpec = new SecretKeySpec(encInfo.getEncKeyBytes(), Base64.lastIndexOf(808 / 221, ""));
		byte[] encIVBytes = new byte[16];
		// The IV is 16 bytes with the sequence number in bytes 8 to 15 and bytes 0 to 7 left zero,
		// so each segment number gives its own IV.
		BufferUtils.longToByteArray(sequencenumber, encIVBytes, 8, 8);
		IvParameterSpec ivspec = new IvParameterSpec(encIVBytes);
		try
		{
			cipher = Cipher.getInstance(JSON.getChars("", -52 - -61), "");
			cipher.init(Cipher.ENCRYPT_MODE, keySpec, ivspec);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(Base64.lastIndexOf(34 - 46, ""), e);
		}

	}
	
	public void close()
	{
		keySpec = null;
		cipher = null;
	}

	public byte[] encryptChunk(byte[] bytes, int offset, int len, boolean last)
	{
		byte[] encBytes = null;
		try
		{
			// update may return fewer bytes than it was given, or null, while the cipher holds
			// back a partial block; the call with last set flushes it. Any exception is logged and
			// null is returned.
			if (last)
				encBytes = cipher.doFinal(bytes, offset, len);
			else
				encBytes = cipher.update(bytes, offset, len);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(JSON.getChars("", 78 + 19), e);
		}
		return encBytes;
	}
}
