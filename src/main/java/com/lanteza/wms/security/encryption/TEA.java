/*
 * Encrypts a string under a text key with a Block TEA mixing pass over 32-bit words, and reverses
 * it. The source and the key are converted to bytes and packed little-endian into int arrays. The
 * key is cut to 16 characters and padded with zero words to four. Encryption runs the rounds in
 * place and writes the words out as lowercase hex. Decryption parses the hex, undoes the rounds in
 * reverse order and decodes the bytes into a trimmed string.
 */
package com.lanteza.wms.security.encryption;

import com.lanteza.util.JSON;

import java.util.Arrays;

/**
 * Block TEA encryption of strings, with the ciphertext written as a hex string.
 */
public class TEA
{
	public static String encrypt(String strSource, String strKey)
	{
		int[] v = toIntArray(encodeString(strSource));
		String temp = strKey;
		// A key longer than 16 characters keeps only its first 16; at most four key words are read
		// below in any case.
		if(temp.length()>16) temp = temp.substring(0,16);
		int[] k = toIntArray(encodeString(temp));
		// Short keys are zero-filled, so a key packing into two words gives K = {k0, k1, 0, 0}.
		int[] K = new int[4];
		for(int i=0;i<K.length;i++)
		{
			if(i<k.length)
				K[i] = k[i];
			else
				K[i] = 0x00;
		}
		
		int n = v.length;
		// Empty plaintext encrypts to the empty string rather than to a block.
		if(n==0) return "";
		// the algorithm needs at least two words
		if(n==1)
		{
			// The ring step below mixes each word with two neighbours, so a single word is padded
			// with a zero word, giving 8 output bytes (16 hex characters).
			v = Arrays.copyOf(v, 2);
			n = 2;
		}
		int z=v[n-1],y=v[0],sum=0,e;
        int DELTA=0x9e3779b9;
        // Integer division makes floor a no-op: n=2 gives 6+26=32 rounds, n=4 gives 19, and any n
        // above 52 gives 6.
        int q=(int)Math.floor(6+52/n);
        int p = 0;
        while (q-->0)
        {
            sum+=DELTA;
            // Two bits of the running sum pick the key word together with the low bits of p, so
            // different rounds use the key words in a different order.
            e=(sum>>>2)&3;
            for (p=0;p<n-1;p++)
            {
                y=v[p+1];
                // Each word is mixed with its already-updated left neighbour z and its
                // not-yet-updated right neighbour y; int overflow wraps, giving arithmetic mod
                // 2^32.
                z=v[p]+=(z>>>5^y<<2)+(y>>>3^z<<4)^(sum^y)+(K[p&3^e]^z);
            }
            y=v[0];
            // The last word takes v[0] as its right neighbour, closing the ring; p is n-1 here
            // after the loop.
            z=v[n-1]+=(z>>>5^y<<2)+(y>>>3^z<<4)^(sum^y)+(K[p&3^e]^z);
        }
        // The ciphertext holds 8 hex characters per word, so its length is always a multiple of 8.
        return toHexString(toByteArray(v));
	}
	
	public static String decrypt(String strSource, String strKey)
	{
		int[] v = toIntArray(fromHexString(strSource));
		
		String temp = strKey;
		if(temp.length()>16) temp = temp.substring(0,16);
		
		int[] k = toIntArray(encodeString(temp));
		int[] K = new int[4];
		for(int i=0;i<K.length;i++)
		{
			if(i<k.length)
				K[i] = k[i];
			else
				K[i] = 0x00;
		}

		int n = v.length;
		if(n==0) return "";
		int z=v[n-1],y=v[0],sum=0,e;
        int DELTA=0x9e3779b9;
        // The same word count gives the same round count as in encrypt, which the reverse walk of
        // sum depends on.
        int q=(int)Math.floor(6+52/n);
        int p = 0;

        // sum starts at its final encryption value. Because DELTA is odd, stepping back by DELTA
        // reaches zero after exactly q passes.
        sum=q*DELTA;
        while (sum!=0)
        {
            e=(sum>>>2)&3;

            // Words are undone from n-1 down to 1, the reverse of encryption order, each using its
            // left neighbour v[p-1].
            for (p=n-1;p>0;p--)
            {
                z=v[p-1];
                y=v[p]-=(z>>>5^y<<2)+(y>>>3^z<<4)^(sum^y)+(K[p&3^e]^z);
            }
            z=v[n-1];
            // p is 0 after the loop, so v[0] is undone with the same key word that was used for it
            // in the first step of encryption.
            y=v[0]-=(z>>>5^y<<2)+(y>>>3^z<<4)^(sum^y)+(K[p&3^e]^z);
            sum-=DELTA;
        }
		
		// The trim also strips leading and trailing whitespace that was in the original plaintext.
		return decodeString(toByteArray(v));
	}
	
	/**
	 * Packs four bytes per int with the lowest index in the low byte; a final partial group is
	 * zero-filled, e.g. {0x01,0x02,0x03} becomes 0x00030201.
	 */
	private static int[] toIntArray(byte[] bytes)
	{
		int []ret = new int[(int)Math.ceil(bytes.length/(double)4)];
		int len = ret.length;
		for(int i=0;i<len;i++)
		{
			ret[i]=0;
			if(i*4+3 < bytes.length) ret[i] = ret[i] | bytes[i*4+3] & 0xFF;
			ret[i]=ret[i]<<8;
			if(i*4+2 < bytes.length) ret[i] = ret[i] | bytes[i*4+2] & 0xFF;
			ret[i]=ret[i]<<8; 
			if(i*4+1 < bytes.length) ret[i] = ret[i] | bytes[i*4+1] & 0xFF;
			ret[i]=ret[i]<<8; 
			// Byte i*4 always exists because ret has ceil(length/4) entries.
			ret[i] = ret[i] | bytes[i*4] & 0xFF;
		}
		
		return ret;
	}

	/**
	 * Inverse of toIntArray, giving four bytes per int with the low byte first, so the output
	 * length is 4 times the input.
	 */
	private static byte[] toByteArray(int[] ints)
	{
		byte []ret = new byte[ints.length<<2];
		for(int i=0;i<ints.length;i++)
		{
			ret[i*4+0] = (byte)(ints[i] & 0xFF);
			ret[i*4+1] = (byte)((ints[i] >> 8) & 0xFF);
			ret[i*4+2] = (byte)((ints[i] >> 16) & 0xFF);
			ret[i*4+3] = (byte)((ints[i] >> 24) & 0xFF);
		}
		
		return ret;
	}
	
	private static String toHexString(byte bytes[])
	{
		String ret = "";
		for(int i=0;i<bytes.length;i++)
		{
			String s = Integer.toHexString(bytes[i] & 0xFF);
			// Pads each byte to two digits, e.g. 0x0a becomes "0a" instead of "a".
			if(s.length()<2) s= "0"+s;
			ret = ret + s;
		}
		
		return ret;
	}

	private static byte[] fromHexString(String s)
	{
		// Two characters form one byte; an odd trailing character is ignored, and non-hex text
		// makes parseInt throw.
		byte bytes[] = new byte[s.length()/2];
		for(int i=0;i<s.length()/2;i++)
		{
			bytes[i] = (byte) (Integer.parseInt(s.substring(i<<1, (i<<1)+2), 16) & 0xFF);
		}
		return bytes;
	}
	
	private static String decodeString(byte bytes[])
	{
		// Returns null if decoding throws.
		String ret = null;
		
		try
		{
			ret = new String(bytes,JSON.getChars("", 21 + 7));
			ret = ret.trim();
		}
		catch (Exception e)
		{}
		
		return ret;
	}
	
	private static byte[] encodeString(String s)
	{
		try
		{
			return s.getBytes(JSON.getChars("", 1252 / 189));
		}
		catch (Exception e)
		{
		}
		// Reached only when getBytes throws.
		return null;
	}
}
