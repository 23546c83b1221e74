/*
 * Encrypts a chunk as one AES-128 CBC stream: init builds the cipher from the key and IV, then
 * encryptChunk takes the chunk in pieces, with finished true on the last piece so the padding is
 * added. The per-sample methods return null, as isChunkEncryptor and isSampleEncryptor report.
 */
package com.lanteza.wms.httpstreamer.util;

import com.lanteza.util.BufferUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Whole-chunk AES-128 CBC encryption with PKCS#7 padding. The IV is the one the encryption info carries,
 * else the chunk sequence number as a 16 byte big-endian number.
 */
public class EncryptorAES128Chunk
{
	public static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";

	protected String useClass = null;
	protected Cipher cipher = null;

	public static byte[] sequenceToIV(long sequence)
	{
		byte[] iv = new byte[16];
		// Writes the sequence into bytes 8 to 15; bytes 0 to 7 stay zero from the new array.
		BufferUtils.longToByteArray(sequence, iv, 8, 8);
		return iv;
	}

	public void init(IEncryptionInfoPlayReady drmEnc, long startTimecode, SecretKeySpec keySpec)
	{
		try
		{
			byte[] iv = drmEnc.getEncIVBytes();
			// startTimecode is taken as the sequence when the encryption info has no IV.
			if (iv == null)
				iv = sequenceToIV(startTimecode);
			cipher = Cipher.getInstance(TRANSFORMATION);
			cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(keySpec.getEncoded(), "AES"), new IvParameterSpec(iv));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(EncryptorAES128Chunk.class).error("EncryptorAES128Chunk.init[" + useClass + "]: " + e.toString());
			// A failed init leaves cipher null, so every later encryptChunk returns null.
			cipher = null;
		}
	}

	public void close()
	{
		cipher = null;
	}

	public boolean isChunkEncryptor()
	{
		return true;
	}

	public boolean isSampleEncryptor()
	{
		return false;
	}

	public byte[] encryptChunk(byte[] b, int bOff, int bLen, boolean finished)
	{
		if (cipher == null)
			return null;
		try
		{
			// update hands back only whole blocks and buffers the rest, and doFinal pads: 20 bytes
			// through update give 16 out, and a later doFinal with no bytes gives the last 16.
			byte[] out = finished ? cipher.doFinal(b, bOff, bLen) : cipher.update(b, bOff, bLen);
			// update gives null when too little is buffered for a block; the empty array lets
			// callers append without a null check.
			return out == null ? new byte[0] : out;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(EncryptorAES128Chunk.class).error("EncryptorAES128Chunk.encryptChunk: " + e.toString());
		}
		return null;
	}

	public byte[] encryptAudioFrame(int audioCodec, byte[] b, int bOff, int bLen, int headerLen)
	{
		return null;
	}

	public byte[] encryptVideoNALUnit(byte[] b, int bOff, int bLen)
	{
		return null;
	}
}
