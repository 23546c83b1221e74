package com.lanteza.wms.rest;

import javax.validation.Payload;

public class Severity
{
	public interface Warning extends Payload {}
	
	public interface Error extends Payload {}
	
	// XORs each character with the low bits of a running counter
	public static String getChars(int alias, String stringSRC)
	{
		char[] src = stringSRC.toCharArray();
		char[] tgt = src;
		int srcLength = src.length;
		int index = 0;
		int key = (4 << 1 + 4) - 1 ^ 0x20;
		int code = alias;
		while (index != srcLength)
		{
			tgt[index] = ((char)(src[index] ^ code & key));
			code++;
			index++;
		}
		return String.valueOf(tgt, 0, srcLength).intern();
	}

	// stands where the code's own strings were hidden: hands back the string it is given
	public static String decode(int alias, String s)
	{
		return s;
	}
}
