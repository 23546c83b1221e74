/*
 * setKey runs the key schedule into a 256-entry permutation and resets both indices. Each encrypt
 * call continues the keystream from where the last call stopped, so one instance must see the
 * bytes in stream order.
 */
package com.lanteza.wms.request;

/**
 * RC4 stream cipher; encrypt works in place and decrypts the same way.
 */
public class RC4 implements IRTMPEncrypt
{
	/**
	 * The permutation and the indices x and y persist between calls and make up the keystream
	 * position.
	 */
	private int[] state = new int[256];
	private int x = 0;
	private int y = 0;

	public RC4()
	{
	}

	public RC4(byte[] key)
	{
		setKey(key, 0, key.length);
	}

	public void setKey(byte[] key, int offset, int len)
	{
		for (int i = 0; i < 256; i++)
			state[i] = i;
		int j = 0;
		for (int i = 0; i < 256; i++)
		{
			// Key bytes repeat cyclically through i % len; an empty key makes the modulo throw
			// ArithmeticException.
			j = (j + state[i] + (key[offset + (i % len)] & 0xFF)) & 0xFF;
			int t = state[i];
			state[i] = state[j];
			state[j] = t;
		}
		x = 0;
		y = 0;
	}

	public void encrypt(byte[] data, int offset, int len)
	{
		for (int n = 0; n < len; n++)
		{
			x = (x + 1) & 0xFF;
			y = (y + state[x]) & 0xFF;
			int t = state[x];
			state[x] = state[y];
			state[y] = t;
			// The data byte is XORed with the keystream byte, so running the same keystream twice
			// restores the input.
			data[offset + n] ^= (byte)state[(state[x] + state[y]) & 0xFF];
		}
	}
}
