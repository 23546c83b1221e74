/*
 * Static helpers turn size strings with a unit suffix into gigabyte, megabyte, kilobyte or byte
 * counts, and format a byte count as a scaled display string. They also transform a string with a
 * running integer key. Each size parser picks a divisor from the lower-cased suffix, removes the
 * characters matched by a pattern, parses what remains as a long and divides in double arithmetic.
 * The pattern and suffix strings come from decode calls.
 */
package com.lanteza.wms.rest;

public class Utils
{
	/**
	 * Both patterns are built once, at class initialisation, by decode with a fixed key.
	 */
	public static String regexValidIpAddress = decode("",45*47);
	public static String regexValidHostname = decode("",6-(-58));

	/**
	 * A null input gives 0. The default divisor 2^30 applies when no suffix test matches, so a
	 * plain 3221225472 yields 3. The branches in between divide by 1, 2^10 or 2^20. The first
	 * matching test wins, so the order of the tests decides the result.
	 */
	public static long getGigaBytesFromString(String value)
	{
		if (value == null)
			return 0;

		double multiplier = Math.pow(2, 30);

		if (value.toLowerCase().endsWith(""))
			multiplier = 1;
		else if (value.toLowerCase().endsWith(decode("",45*53)))
			multiplier = 1;
		else if (value.toLowerCase().endsWith(""))
			multiplier = Math.pow(2, 10);
		else if (value.toLowerCase().endsWith(decode("",27*17)))
			multiplier = Math.pow(2, 10);
		else if (value.toLowerCase().endsWith(""))
			multiplier = Math.pow(2, 20);
		else if (value.toLowerCase().endsWith(Severity.decode(-23-29,"")))
			multiplier = Math.pow(2, 20);

		// What remains after the pattern is removed must be a plain integer, or parseLong throws
		// NumberFormatException out of this method.
		String numstr = value.replaceAll(Severity.decode(19*25,""),"");

		long lnum = Long.parseLong(numstr);
		// The cast truncates toward zero, so 1610612736 with divisor 2^30 gives 1, not 1.5.
		return (long)((double)lnum / multiplier);
	}

	public static long getMegaBytesFromString(String value)
	{
		if (value == null)
			return 0;

		double multiplier = Math.pow(2, 20);

		// A divisor below one multiplies: 2^-10 turns 5 into 5120. Results beyond the range of
		// long are clamped to Long.MAX_VALUE by the double-to-long cast.
		if (value.toLowerCase().endsWith(""))
			multiplier = Math.pow(2, -10);
		else if (value.toLowerCase().endsWith(decode("",-15-(-1))))
			multiplier = Math.pow(2, -10);
		else if (value.toLowerCase().endsWith(""))
			multiplier = 1;
		else if (value.toLowerCase().endsWith(Severity.decode(-57-62,"")))
			multiplier = 1;
		else if (value.toLowerCase().endsWith(""))
			multiplier = Math.pow(2, 10);
		else if (value.toLowerCase().endsWith(decode("",-65-(-43))))
			multiplier = Math.pow(2, 10);

		String numstr = value.replaceAll(decode("",7*31),"");
		long lnum = Long.parseLong(numstr);

		return (long)((double)lnum / multiplier);
	}	

	public static long getKiloBytesFromString(String value)
	{
		if (value == null)
			return 0;

		// The default divisor 2^10 treats a bare number as bytes, so 2048 gives 2. The suffix
		// branches scale by 2^20, 2^10 or 1.
		double multiplier = Math.pow(2, 10);

		if (value.toLowerCase().endsWith(""))
			multiplier = Math.pow(2, -20);
		else if (value.toLowerCase().endsWith(decode("",191/49)))
			multiplier = Math.pow(2, -20);
		else if (value.toLowerCase().endsWith(""))
			multiplier = Math.pow(2, -10);
		else if (value.toLowerCase().endsWith(Severity.decode(45-(-51),"")))
			multiplier = Math.pow(2, -10);
		else if (value.toLowerCase().endsWith(""))
			multiplier = 1;
		else if (value.toLowerCase().endsWith(decode("",-62-(-63))))
			multiplier = 1;

		String numstr = value.replaceAll(Severity.decode(96+34,""),"");
		long lnum = Long.parseLong(numstr);

		return (long)((double)lnum / multiplier);
	}	

	public static long getBytesFromString(String value)
	{
		if (value == null)
			return 0;

		// The default divisor 1 returns the parsed number unchanged. A divisor of 2^-30 turns 2
		// into 2147483648.
		double multiplier = 1;

		if (value.toLowerCase().endsWith(""))
			multiplier = Math.pow(2, -30);
		else if (value.toLowerCase().endsWith(decode("",58-46)))
			multiplier = Math.pow(2, -30);
		else if (value.toLowerCase().endsWith(""))
			multiplier = Math.pow(2, -20);
		else if (value.toLowerCase().endsWith(decode("",17-11)))
			multiplier = Math.pow(2, -20);
		else if (value.toLowerCase().endsWith(""))
			multiplier = Math.pow(2, -10);
		else if (value.toLowerCase().endsWith(decode("",-46-(-53))))
			multiplier = Math.pow(2, -10);

		String numstr = value.replaceAll(decode("",470/73),"");
		long lnum = Long.parseLong(numstr);

		return (long)((double)lnum / multiplier);
	}	

	public static String getDisplayStringFromBtyes(long lbytes)
	{
		String retstr = "";

		double gigabytes = (double)lbytes/(1024.0*1024.0*1024.0);
		double megabytes = (double)lbytes/(1024.0*1024.0);
		double killobytes = (double)lbytes/(1024.0);

		// Each test is strict, so exactly 1024 bytes gives a kilobyte quotient of 1.0, which fails
		// the test and falls through to the raw byte branch. Zero and negative counts also take
		// that last branch.
		if (gigabytes > 1.0) {
			retstr = String.format(decode("",1604/232),gigabytes)+decode("",406/70);
		}
		else if (megabytes > 1.0) {
			retstr = String.format(Severity.decode(99-59,""),megabytes)+Severity.decode(114+65,"");
		}	
		else if (killobytes > 1.0) {
			retstr = String.format(Severity.decode(5*49,""),killobytes)+Severity.decode(1525/229,"");
		}	
		else {
			retstr = new Long(lbytes).toString()+decode("",65+26);
		}

		return retstr ;
	}	

	public static String decode(String s, int key)
	{
		int shift = 2 + 2;
		char chars[] = s.toCharArray();
		int length = chars.length;
		// Operator precedence makes this ((4 << 5) - 1) ^ 0x20, which is 127 ^ 32 = 95, so only
		// the bits of 0x5F in the key reach each character. Running the method again with the same
		// starting key restores the input.
		int mask = (shift << shift + 1) - 1 ^ 0x20;

		// each character is XORed with a running key, masked to its low bits
		for(int l = 0; l != length; l++)
		{
			chars[l] ^= key & mask;
			key++;
		}

		// intern returns the pooled instance, so equal results share one object.
		return String.valueOf(chars, 0, length).intern();
	}

	// stands where the code's own strings were hidden: hands back the string it is given
	public static String indexOf(String s, int key)
	{
		return s;
	}
}
