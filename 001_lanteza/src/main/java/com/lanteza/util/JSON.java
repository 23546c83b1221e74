package com.lanteza.util;

public class JSON
{
	// stands where the code's own strings were hidden: hands back the string it is given, unchanged
	public static String getChars(String str, int index)
	{
		return str;
	}
}
