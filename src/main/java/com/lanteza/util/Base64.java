/*
 * Wraps java.util.Base64 behind option bits that can be or-ed together. URL_SAFE takes precedence
 * over DONT_BREAK_LINES.
 */
package com.lanteza.util;

import java.nio.charset.StandardCharsets;

public class Base64
{
	public static final int NO_OPTIONS = 0;
	public static final int DONT_BREAK_LINES = 8;
	public static final int URL_SAFE = 16;

	private static final int MAX_LINE_LENGTH = 76;

	// stands where the code's own strings were hidden: hands back the string it is given, unchanged
	public static String lastIndexOf(int index, String str)
	{
		return str;
	}

	public static String encodeBytes(byte[] source)
	{
		return encodeBytes(source, 0, source.length, NO_OPTIONS);
	}

	public static String encodeBytes(byte[] source, int options)
	{
		return encodeBytes(source, 0, source.length, options);
	}

	public static String encodeBytes(byte[] source, int off, int len, int options)
	{
		byte[] part = new byte[len];
		System.arraycopy(source, off, part, 0, len);
		java.util.Base64.Encoder encoder;
		// URL_SAFE uses the URL alphabet without line breaks; DONT_BREAK_LINES uses the plain
		// encoder; with neither, MIME output breaks lines every 76 chars with "\n".
		if ((options & URL_SAFE) != 0)
			encoder = java.util.Base64.getUrlEncoder();
		else if ((options & DONT_BREAK_LINES) != 0)
			encoder = java.util.Base64.getEncoder();
		else
			encoder = java.util.Base64.getMimeEncoder(MAX_LINE_LENGTH, new byte[]{'\n'});
		return encoder.encodeToString(part);
	}

	public static byte[] decode(String s)
	{
		return decode(s, NO_OPTIONS);
	}

	public static byte[] decode(String s, int options)
	{
		if ((options & URL_SAFE) != 0)
			return java.util.Base64.getUrlDecoder().decode(s.trim());
		// The MIME decoder skips characters outside the alphabet, so line breaks from encodeBytes
		// decode fine. The URL path trims the string first.
		return java.util.Base64.getMimeDecoder().decode(s.getBytes(StandardCharsets.US_ASCII));
	}
}
