/*
 * Encrypts and decrypts sample buffers with the content key held by a key info object, using
 * either a hand-built counter mode or the cipher's own chained mode, chosen by the key's algorithm
 * id. init or initDecrypt must run first: they register the security provider, build the key spec
 * and cipher and, for encryption, set the 64-bit IV seed. Each sample then goes through
 * startEncrypt or startDecrypt, which fix the IV and reset the block counter. One or more chunk
 * calls follow, sharing the counter block, key stream and counter kept in fields, so one instance
 * must not interleave samples.
 */
package com.lanteza.wms.drm.playready;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * PlayReadyEncryptor
 * <p>
 * A PlayReadyEncryptor is used to encrypt audio/video data for playback with content protection.
 * <p>
 * <b>IV:</b><br />
 * If no Initialization Vector (IV) is passed to <code>init()</code>, a random 64 bit IV seed is generated.
 * Each call to <code>startEncrypt()</code> builds the IV from the seed and then increments the seed by one.
 * <p>
 * <b>usage example: (how to encrypt using the PlayReadyEncryptor)</b><br /><br />
 * <code>
 * PlayReadyEncryptor encryptor = new PlayReadyEncryptor();<br />
 * encryptor.init(keyInfo);<br />
 * encryptor.startEncrypt();<br />
 * encryptor.encryptChunkInPlace(buf, offset, length);<br />
 * encryptor.stopEncrypt();<br />
 * </code>
 */
public class PlayReadyEncryptor
{
	/**
	 * Cleared by the first initProvider call whether or not registration succeeded, so
	 * registration is tried only once unless code sets this back to true.
	 */
	public static boolean initProvider = true;
	/**
	 * Eight bytes hold the 64-bit seed; the 16-byte form, used for algorithm 2, repeats the seed
	 * in both halves.
	 */
	public static final int CTR_IVSIZESMALL = 8;
	public static final int CTR_IVSIZELARGE = 16;
	
	private SecretKeySpec contentKeySpec = null;
	private Cipher cipher = null;
	
	private PlayReadyKeyInfo keyInfo = null;
	/**
	 * Source of the next IV: startEncrypt turns it into IV bytes and then adds one, so consecutive
	 * samples get IVs from seeds s, s+1, s+2 and so on.
	 */
	private long ivSeed = 0;
	/**
	 * Index of the next key stream block, written big-endian into the tail of counterBlock before
	 * each block is generated.
	 */
	private int blockCounter = 0;
	private byte[] iv = null;
	
	// 1: CTR, 2: CBC
	private int algorithmId = 1;
	private int blockSize = 16;	
	/**
	 * IV bytes go in positions 0 to 7 and the counter in the tail; positions 8 to 11 are never
	 * written, so they stay zero.
	 */
	private byte[] counterBlock = new byte[16];
	/**
	 * Holds the current encrypted counter block; keyStreamOffset counts bytes that
	 * encryptChunkCTRChunk has consumed, so it can resume mid-block on the next call.
	 */
	private byte[] keyStream = new byte[16];
	private int keyStreamOffset = 0;
	
	public PlayReadyEncryptor()
	{
	}
	
	/**
	 * Called by both init methods; a registration error is logged, not thrown.
	 */
	public static void initProvider()
	{
		if (initProvider)
		{
			try
			{
				SystemUtils.addBouncyCastleSecurityProvider();
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(PlayReadyEncryptor.class).info(JSON.getChars("", 94 - 75)+e.toString());
			}
			initProvider = false;
		}
	}
	
	/**
	 * Prepares key and cipher for decryption only: unlike init it leaves the IV seed untouched,
	 * since decryption IVs arrive through startDecrypt.
	 */
	public void initDecrypt(PlayReadyKeyInfo keyInfo)
	{
		this.keyInfo = keyInfo;
		algorithmId = keyInfo.getAlgorithmId();
		
		initProvider();
		
		byte[] contentKey = keyInfo.getContentKey();

		contentKeySpec = new SecretKeySpec(contentKey, JSON.getChars("", 448 / 122));

	    try {
	    	switch(algorithmId)
	    	{
	    	case 1:
	    		// The counter-mode cipher is put in encrypt mode even here, because decrypting
	    		// XORs with the same key stream that encryption produced.
	    		cipher = Cipher.getInstance(Base64.lastIndexOf(891 / 238, ""), "");
		    	cipher.init(Cipher.ENCRYPT_MODE, contentKeySpec);	
	    		break;
	    	case 2:
	    		// The chained-mode cipher is only created here; each chunk call initializes it
	    		// with the current IV.
	    		cipher = Cipher.getInstance(JSON.getChars("", 115 + 47), "");
	    		break;
    		default:
    			// An unknown id is logged and cipher keeps its previous value, null on a fresh
    			// instance.
    			WMSLoggerFactory.getLogger(PlayReadyEncryptor.class).error(Base64.lastIndexOf(56 - 43, "")+algorithmId);
    			break;
	    	}
		}
	    catch (Exception e)
	    {
	    	WMSLoggerFactory.getLogger(PlayReadyEncryptor.class).error(Base64.lastIndexOf(31 * 15, ""), e);
	    }
	}

	public void init(PlayReadyKeyInfo keyInfo)
	{
		init(keyInfo, null);
	}
	
	/**
	 * Sets the IV seed from iv if given, otherwise from 8 SecureRandom bytes, then builds the key
	 * spec and cipher for the key's algorithm.
	 */
	public void init(PlayReadyKeyInfo keyInfo, byte[] iv)
	{
		this.keyInfo = keyInfo;
		algorithmId = keyInfo.getAlgorithmId();
		
		initProvider();
		
		if(iv!=null)
		{
			ivSeed = BufferUtils.byteArrayToLong(iv);
		}
		else
		{
 			SecureRandom random = new SecureRandom();
			byte[] seed = new byte[CTR_IVSIZESMALL];
			random.nextBytes(seed);			
			ivSeed = BufferUtils.byteArrayToLong(seed);
		}

		byte[] contentKey = keyInfo.getContentKey();

		contentKeySpec = new SecretKeySpec(contentKey, JSON.getChars("", 64 - 45));

	    try {
	    	switch(algorithmId)
	    	{
	    	case 1:
	    		cipher = Cipher.getInstance(JSON.getChars("", 2 - -53), "");
		    	cipher.init(Cipher.ENCRYPT_MODE, contentKeySpec);	
	    		break;
	    	case 2:
	    		cipher = Cipher.getInstance(JSON.getChars("", 118 - 49), "");
	    		break;
    		default:
    			WMSLoggerFactory.getLogger(PlayReadyEncryptor.class).error(Base64.lastIndexOf(13 * 3, "")+algorithmId);
    			break;
	    	}
		}
	    catch (Exception e)
	    {
	    	WMSLoggerFactory.getLogger(PlayReadyEncryptor.class).error(JSON.getChars("", 41 * 41), e);
	    }
	}

	/**
	 * Replaces only the seed, which the next startEncrypt uses; null is ignored.
	 */
	public void setIV(byte[] iv)
	{
		if(iv!=null)
		{
			ivSeed = BufferUtils.byteArrayToLong(iv);
		}
	}
	
	/**
	 * Algorithm 1 yields 8 bytes, algorithm 2 yields 16 with the seed written into both halves;
	 * any other id yields null.
	 */
	private final byte[] buildIv(long ivSeed)
	{
		byte[] iv = null;
		switch(algorithmId)
		{
			case 1:
				iv = new byte[CTR_IVSIZESMALL];
				BufferUtils.longToByteArray(ivSeed, iv, 0, CTR_IVSIZESMALL);
				break;
			case 2:
				iv = new byte[CTR_IVSIZELARGE];
				BufferUtils.longToByteArray(ivSeed, iv, 0, CTR_IVSIZESMALL);
				BufferUtils.longToByteArray(ivSeed, iv, CTR_IVSIZESMALL, CTR_IVSIZESMALL);
				break;
		}
		return iv;
	}
	
	public byte[] startEncrypt()
	{
		this.iv = buildIv(ivSeed);
		// Only the first 8 bytes seed the counter block, so the second half of a 16-byte IV has no
		// effect on counter mode.
		System.arraycopy(iv, 0, counterBlock, 0, CTR_IVSIZESMALL);
		// Advanced after building, so the returned IV is the one this sample uses; seed 7 gives
		// the IV for 7 and leaves 8 for the next sample.
		ivSeed++;
		blockCounter = 0;
		keyStreamOffset = 0;

		return iv;
	}
	
	
	/**
	 * Uses a caller-supplied IV of at least 8 bytes and leaves the seed unchanged.
	 */
	public byte[] startEncrypt(byte[] iv)
	{
		this.iv = iv;
		System.arraycopy(this.iv, 0, counterBlock, 0, CTR_IVSIZESMALL);
		this.blockCounter = 0;
		this.keyStreamOffset = 0;
			
		return iv;
	}
	
	public void startDecrypt(byte[] iv)
	{
		this.iv = iv;
		System.arraycopy(iv, 0, counterBlock, 0, CTR_IVSIZESMALL);
		blockCounter = 0;
	}
	
	public void stopEncrypt()
	{
	}

	public void stopDecrypt()
	{
	}
	
	/**
	 * Works on a copy, encrypting only the largest multiple of 16 bytes, so the tail stays
	 * plaintext: length 37 encrypts 32 bytes and copies the last 5 unchanged. Re-initializing with
	 * iv on every call makes each chunk chain from the same IV. On error the copy is returned
	 * unencrypted after logging.
	 */
	private final byte[] encryptCbcChunk(byte data[], int offset, int length)
	{
		byte[] cipherText = new byte[length];
		System.arraycopy(data, offset, cipherText, 0, cipherText.length);
		
		try
		{
			cipher.init(Cipher.ENCRYPT_MODE, contentKeySpec, new IvParameterSpec(iv));
			int length2 = length - (length % 16);
			cipher.doFinal(data, offset, length2, cipherText, 0);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(PlayReadyEncryptor.class).error(Base64.lastIndexOf(45 * 37, ""), e);
		}
		
		return cipherText;
	}
	
	/**
	 * Uses the same 16-byte alignment as encryptCbcChunk but decrypts in place, leaving trailing
	 * bytes as they are.
	 */
	private final void decryptCbcInPlace(byte data[], int offset, int length)
	{
		try
		{
			cipher.init(Cipher.DECRYPT_MODE, contentKeySpec, new IvParameterSpec(iv));
			int length2 = length - (length % 16);
			cipher.doFinal(data, offset, length2, data, offset);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(PlayReadyEncryptor.class).error(Base64.lastIndexOf(40 + 47, ""), e);
		}
	}
	
	/*
	 * CTR encryption that keeps the key stream position across calls, so data
	 * can be passed in pieces of any size.
	 */
	public byte[] encryptChunkCTRChunk(byte data[], int offset, int length)
	{
		// Allocates an output of exactly length bytes and writes from index 0.
		return encryptChunkCTRChunk(data, offset, length, new byte[length], 0);
	}
	
	/**
	 * Each output byte is input XOR key stream, and a new key stream block is made whenever
	 * keyStreamOffset reaches a multiple of blockSize. Two 10-byte calls after startEncrypt use
	 * bytes 0 to 9 of block 0, then bytes 10 to 15 of block 0 and bytes 0 to 3 of block 1.
	 */
	public byte[] encryptChunkCTRChunk(byte data[], int srcOffset, int length, byte dest[], int destOffset)
	{
		try
		{
			int i = destOffset;
			int j = srcOffset;
			
			for (int n=0;n<length;n++)
			{
				if (((keyStreamOffset % blockSize) == 0))
				{
					counterBlock[12] = (byte)((blockCounter >> 24) & 0xff);
					counterBlock[13] = (byte)((blockCounter >> 16) & 0xff);
					counterBlock[14] = (byte)((blockCounter >> 8) & 0xff);
					counterBlock[15] = (byte)((blockCounter) & 0xff);

					cipher.update(counterBlock, 0, 16, keyStream, 0);
					blockCounter++;
				}
				dest[i] = (byte) (keyStream[keyStreamOffset % blockSize] ^ data[j]);
				i++;j++;keyStreamOffset++;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(PlayReadyEncryptor.class).error(JSON.getChars("", 28 + 54), e);
		}
		return dest;
	}
	
	/**
	 * Starts a fresh key stream block at every call, so the unused rest of a partial last block is
	 * dropped: length 20 uses one full block and 4 bytes of the next, advancing blockCounter by 2.
	 * Because the loop is do-while, length 0 still consumes one counter value.
	 */
	private final byte[] encryptCtrChunk(byte data[], int offset, int length)
	{
		byte[] cipherText = new byte[length];
		
		try
		{
			counterBlock[12] = (byte)((blockCounter >> 24) & 0xff);
			counterBlock[13] = (byte)((blockCounter >> 16) & 0xff);
			counterBlock[14] = (byte)((blockCounter >> 8) & 0xff);
			counterBlock[15] = (byte)((blockCounter) & 0xff);
		
			int i=0;
			int j=offset;
			
			do
			{
				int l = blockSize;
				if ( (i+l) > length)
					l = length - i;
					
				cipher.update(counterBlock, 0, 16, keyStream, 0);
				for(int k=0;k<l;k++)
				{
					cipherText[i+k] = (byte) (keyStream[k] ^ data[j+k]);
				}

				blockCounter++;
				counterBlock[12] = (byte)((blockCounter >> 24) & 0xff);
				counterBlock[13] = (byte)((blockCounter >> 16) & 0xff);
				counterBlock[14] = (byte)((blockCounter >> 8) & 0xff);
				counterBlock[15] = (byte)((blockCounter) & 0xff);
				i += l;
				j += l;
			}
			while(i<length);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(PlayReadyEncryptor.class).error(Base64.lastIndexOf(633 / 144, ""), e);
		}

		return cipherText;
	}
	
	/**
	 * In-place twin of encryptCtrChunk with the same per-call block boundaries.
	 */
	private final void encryptCtrInPlace(byte data[], int offset, int length)
	{
		try
		{
			counterBlock[12] = (byte)((blockCounter >> 24) & 0xff);
			counterBlock[13] = (byte)((blockCounter >> 16) & 0xff);
			counterBlock[14] = (byte)((blockCounter >> 8) & 0xff);
			counterBlock[15] = (byte)((blockCounter) & 0xff);
		
			int i=0;
			int j=offset;
			
			do
			{
				int l = blockSize;
				if ( (i+l) > length)
					l = length - i;
					
				cipher.update(counterBlock, 0, 16, keyStream, 0);
				for(int k=0;k<l;k++)
				{
					data[j+k] = (byte) (keyStream[k] ^ data[j+k]);
				}

				blockCounter++;
				counterBlock[12] = (byte)((blockCounter >> 24) & 0xff);
				counterBlock[13] = (byte)((blockCounter >> 16) & 0xff);
				counterBlock[14] = (byte)((blockCounter >> 8) & 0xff);
				counterBlock[15] = (byte)((blockCounter) & 0xff);
				i += l;
				j += l;
			}
			while(i<length);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(PlayReadyEncryptor.class).error(JSON.getChars("", 15 - 4), e);
		}
	}

	/**
	 * Skips each entry's bytesClear and XORs its bytesEncrypted, letting the key stream run on
	 * across clear gaps instead of restarting per entry. With entries (2 clear, 20 enc) and (3
	 * clear, 10 enc): bytes 2 to 17 use block 0, and bytes 18 to 21 use block 1 bytes 0 to 3.
	 * Bytes 22 to 24 are skipped, and bytes 25 to 34 use block 1 bytes 4 to 13.
	 */
	private final void encryptSubSamplesCtrInPlace(byte data[], int offset, int length, PlayReadySubSampleInfo subSampleInfo[])
	{
		try
		{
			counterBlock[13] = (byte)((blockCounter >> 16) & 0xff);
			counterBlock[14] = (byte)((blockCounter >> 8) & 0xff);
			counterBlock[15] = (byte)((blockCounter) & 0xff);

			// i counts encrypted bytes handled and j the clear bytes skipped so far, so the data
			// index is offset+i+j+k.
			int i=0;
			int siInx = 0;
			int bc2 = 0;
			int j = subSampleInfo[siInx].bytesClear;
			
			do
			{
				int l = blockSize;
				if ( (i+j+l) > length)
					l = length - (i+j);
					
				cipher.update(counterBlock, 0, 16, keyStream, 0);
				for(int k=0;k<l;k++)
				{
					data[offset+i+j+k] = (byte) (keyStream[k] ^ data[offset+i+j+k]);
					bc2++;
					if (bc2>=subSampleInfo[siInx].bytesEncrypted)
					{
						siInx++;
						if (siInx >= subSampleInfo.length)
							break;
						bc2 = 0;
						j += subSampleInfo[siInx].bytesClear;
					}
				}

				blockCounter++;
				counterBlock[13] = (byte)((blockCounter >> 16) & 0xff);
				counterBlock[14] = (byte)((blockCounter >> 8) & 0xff);
				counterBlock[15] = (byte)((blockCounter) & 0xff);
				
				i += l;
			}
			while((siInx < subSampleInfo.length)&&(i+j<length));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(PlayReadyEncryptor.class).error(JSON.getChars("", 365 / 84), e);
		}
	}
	
	/**
	 * Runs the same XOR pass as encryptCtrInPlace from the counter set by startDecrypt; XOR with
	 * the same key stream undoes encryption, so no decrypt-mode cipher is needed.
	 */
	private final void decryptCtrInPlace(byte data[], int offset, int length)
	{
		try
		{
			counterBlock[13] = (byte)((blockCounter >> 16) & 0xff);
			counterBlock[14] = (byte)((blockCounter >> 8) & 0xff);
			counterBlock[15] = (byte)((blockCounter) & 0xff);

			int i = 0;
			
			do
			{
				int l = blockSize;
				if ( (i+l) > length)
					l = length - i;
					
				cipher.update(counterBlock, 0, 16, keyStream, 0);
				for(int k=0;k<l;k++)
				{
					data[offset+i+k] = (byte) (keyStream[k] ^ data[offset+i+k]);
				}

				blockCounter++;
				counterBlock[13] = (byte)((blockCounter >> 16) & 0xff);
				counterBlock[14] = (byte)((blockCounter >> 8) & 0xff);
				counterBlock[15] = (byte)((blockCounter) & 0xff);
				i += l;
			}
			while(i<length);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(PlayReadyEncryptor.class).error(Base64.lastIndexOf(122 - 74, ""), e);
		}
	}
	
	/**
	 * Returns a new array for algorithms 1 and 2 and null for any other id.
	 */
	public byte[] encryptChunk(byte data[], int offset, int length)
	{
		switch(algorithmId)
		{
		case 1:
			return encryptCtrChunk(data, offset, length);
		case 2:
			return encryptCbcChunk(data, offset, length);
		}
		return null;
	}
	
	public void encryptChunkInPlace(byte data[], int offset, int length)
	{
		switch(algorithmId)
		{
		case 1:
			encryptCtrInPlace(data, offset, length);
			break;
		case 2:
			// The chained mode has no in-place routine, so the returned copy is written back over
			// the input range.
			byte[] d = encryptCbcChunk(data, offset, length);
			if (d != null)
				System.arraycopy(d, 0, data, offset, d.length);
			break;
		}
	}
	
	public void decryptChunk(byte data[], int offset, int length)
	{
		switch(algorithmId)
		{
		case 1:
			decryptCtrInPlace(data, offset, length);
			break;
		case 2:
			decryptCbcInPlace(data, offset, length);
			break;
		}
	}

	/**
	 * With a sub-sample table the encrypt routine is reused, since XOR with the same key stream
	 * reverses it.
	 */
	public void decryptChunk(byte data[], int offset, int length, PlayReadySubSampleInfo subSampleInfo[])
	{
		switch(algorithmId)
		{
		case 1:
			if (subSampleInfo == null)
				decryptCtrInPlace(data, offset, length);
			else
				encryptSubSamplesCtrInPlace(data, offset, length, subSampleInfo);
			break;
		case 2:
			decryptCbcInPlace(data, offset, length);
			break;
		}
	}
	
	public PlayReadyKeyInfo getKeyInfo()
	{
		return keyInfo;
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
	 * Always true; the video helpers in PlayReadyUtils use it to leave each unit's trailing
	 * partial block clear.
	 */
	public boolean isBlockAligned()
	{
		return true;
	}
	
	public int getBlockSize()
	{
		return blockSize;
	}
	
	/**
	 * The counter loops step through data blockSize bytes at a time, each step drawing on one
	 * 16-byte key stream block.
	 */
	public void setBlockSize(int blockSize)
	{
		this.blockSize = blockSize;
	}

}
