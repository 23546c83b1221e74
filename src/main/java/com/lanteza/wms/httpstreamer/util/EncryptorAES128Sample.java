package com.lanteza.wms.httpstreamer.util;

import com.lanteza.wms.logging.WMSLoggerFactory;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Sample encryption (AES-128 CBC, no padding, IV restarted for each sample):
 * audio frames keep their first 16 bytes clear, then every whole 16 byte block is encrypted;
 * H.264 slice NAL units (types 1 and 5) longer than 48 bytes keep 32 bytes clear, then one block of
 * every ten is encrypted. Partial blocks at the end stay clear.
 */
public class EncryptorAES128Sample
{
	protected String useClass = null;
	protected Cipher cipher = null;
	protected SecretKeySpec key = null;
	protected IvParameterSpec iv = null;

	/**
	 * Only the key and IV are kept here. The cipher is initialised again for each sample in
	 * encryptBlocks.
	 */
	public void init(IEncryptionInfoPlayReady drmEnc, long startTimecode, SecretKeySpec keySpec)
	{
		try
		{
			byte[] ivBytes = drmEnc.getEncIVBytes();
			if (ivBytes == null)
				ivBytes = EncryptorAES128Chunk.sequenceToIV(startTimecode);
			key = new SecretKeySpec(keySpec.getEncoded(), "AES");
			iv = new IvParameterSpec(ivBytes);
			cipher = Cipher.getInstance("AES/CBC/NoPadding");
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(EncryptorAES128Sample.class).error("EncryptorAES128Sample.init[" + useClass + "]: " + e.toString());
			cipher = null;
		}
	}

	public void close()
	{
		cipher = null;
	}

	public boolean isChunkEncryptor()
	{
		return false;
	}

	public boolean isSampleEncryptor()
	{
		return true;
	}

	public byte[] encryptChunk(byte[] b, int bOff, int bLen, boolean finished)
	{
		return null;
	}

	/**
	 * The result is a copy of the input, so b is not changed. With no cipher, the copy comes back
	 * unencrypted. Example: a 200 byte NAL unit with clearLead 32 and skipBlocks 9 has bytes 32 to
	 * 47 encrypted. The next block would start at 192, but it needs 208 bytes, so the loop stops.
	 */
	private byte[] encryptBlocks(byte[] b, int bOff, int bLen, int clearLead, int skipBlocks)
	{
		byte[] out = new byte[bLen];
		System.arraycopy(b, bOff, out, 0, bLen);
		if (cipher == null)
			return out;
		try
		{
			// Re-initialising restarts the CBC chain at the same IV for every sample.
			cipher.init(Cipher.ENCRYPT_MODE, key, iv);
			int pos = clearLead;
			while (pos + 16 <= bLen)
			{
				// Blocks are encrypted in place. Skipped clear blocks do not enter the chain, so
				// each encrypted block chains on the previous encrypted one.
				cipher.update(out, pos, 16, out, pos);
				pos += 16 * (1 + skipBlocks);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(EncryptorAES128Sample.class).error("EncryptorAES128Sample.encrypt: " + e.toString());
		}
		return out;
	}

	public byte[] encryptAudioFrame(int audioCodec, byte[] b, int bOff, int bLen, int headerLen)
	{
		// A frame of 16 bytes or less has nothing past the clear lead. It gets null, and no copy
		// is made.
		if (bLen <= 16)
			return null;
		return encryptBlocks(b, bOff, bLen, 16, 0);
	}

	public byte[] encryptVideoNALUnit(byte[] b, int bOff, int bLen)
	{
		// The NAL type is the low five bits of the header byte, so b[bOff] must be that header
		// byte and not a start code.
		int nalType = b[bOff] & 0x1f;
		if ((nalType != 1 && nalType != 5) || bLen <= 48)
			return null;
		return encryptBlocks(b, bOff, bLen, 32, 9);
	}
}
