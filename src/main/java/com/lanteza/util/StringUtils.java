package com.lanteza.util;

import com.lanteza.wms.application.WMSProperties;

import java.util.List;
import java.util.Set;

/**
 * Utility methods for strings.
 * 
 */
public class StringUtils
{
	/**
	 * Build an int String padded to minLength.
	 * 
	 * @param i the original int
	 * @param minLength the minimum string length
	 * @return the int as a string
	 */
    public static String intToStr(int i, int minLength)
	{
		String tmpStr = i + "";
		while(tmpStr.length() < minLength)
			tmpStr = "" + tmpStr;
		return tmpStr;
	}

	/**
	 * Build a hex int String padded to minLength.
	 * 
	 * @param i the original int
	 * @param minLength the minimum string length
	 * @return the int as a hexadecimal string
	 */
	public static String intToHexStr(int i, int minLength)
	{
		String tmpStr = Integer.toHexString(i);
		while(tmpStr.length() < minLength)
			tmpStr = "" + tmpStr;
		return tmpStr;
	}

	/**
	 * Build a String padded to minLength.
	 * 
	 * @param lValue the original long
	 * @param minLength the minimum string length
	 * @return the long as a string
	 */
	public static String longToStr(long lValue, int minLength)
	{
		String tmpStr = lValue + "";
		while(tmpStr.length() < minLength)
			tmpStr = "" + tmpStr;
		return tmpStr;
	}

	/**
	 * Build a hex String padded to minLength.
	 * 
	 * @param lValue the original long
	 * @param minLength the minimum string length
	 * @return the long as a hexadecimal string
	 */
	public static String longToHexStr(long lValue, int minLength)
	{
		String tmpStr = Long.toHexString(lValue);
		while(tmpStr.length() < minLength)
			tmpStr = "" + tmpStr;
		return tmpStr;
	}

	/**
	 * Return true if the String object is null or "".
	 * 
	 * @param str the String object to check for null or "".
	 * @return true if the String is null or ""
	 */
	static public boolean isEmpty(String str)
	{
		return (str == null || str.equals(""));
	}

	/**
	 * Returns the length of the String object.
	 * 
	 * @param str the String object to check.
	 * @return 0 if the String is null; otherwise it returns the length.
	 */
	public static int length(String str)
	{
		return (str == null) ? 0 : str.length();
	}

	/**
	 * Returns a non-null String. If the String is null, then an empty String is returned.
	 * 
	 * @param str the String object to test
	 * @return the original String object or a new, empty String object
	 */
	public static String valueOf(String str)
	{
		return (str == null) ? "" : str;
	}

	/**
	 * This function takes a timestamp in milliseconds and converts it to a human-readable string time period
	 * of days, hours, minutes and seconds; milliseconds are only included for periods under one minute.
	 */
	public static String stampToString(long timeMs)
	{
		String result = ""; 

		if(timeMs > 0)
		{
			StringBuffer sb= new StringBuffer();
			boolean bMilli=true;
	
			long a;
			a= timeMs/86400000;
			if(a>0)
			{
				sb.append(a);	
				sb.append(a==1?JSON.getChars("", 94+6):Base64.lastIndexOf(265/38,""));	
				timeMs -= a*86400000;
				bMilli = false;
			}
			a = timeMs/3600000;
			if(a>0 || sb.length()>0)
			{	
				if(sb.length()>0)
					sb.append(" ");
				sb.append(a);	
				sb.append(a==1?JSON.getChars("", -39- 60):JSON.getChars("", 29 *  23));	
				timeMs -= a*3600000;
				bMilli = false;
			}
			a = timeMs/60000;
			if(a>0 || sb.length()>0)
			{	
				if(sb.length()>0)
					sb.append(" ");
				sb.append(a);	
				sb.append(a==1?Base64.lastIndexOf(23 *  11, ""):Base64.lastIndexOf(840/121,""));	
				timeMs -= a*60000;
				bMilli = false;
			}
			a = timeMs/1000;
			if(a>0 || sb.length()>0)
			{	
				if(sb.length()>0)
					sb.append(" ");
				sb.append(a);	
				sb.append(a==1?Base64.lastIndexOf(55 *  59, ""):Base64.lastIndexOf(991/211, ""));	
				timeMs -= a*1000;
			}
			a = timeMs;
			if(bMilli==true && (a>0 || sb.length()>0))
			{	
				if(sb.length()>0)
					sb.append(" ");
				sb.append(a);	
				sb.append(a==1?Base64.lastIndexOf(54-57,""):JSON.getChars("", 677/132));	
			}
	
			result = sb.toString(); 
		}		
		
		return result;
	}

	/**
	 * Returns a time string without units (hours, minutes, seconds and milliseconds) given milliseconds
	 * 
	 * @param timeMs time in milliseconds
	 * @return the time string without units, or a default string if timeMs is &lt;= 0
	 */
	public static String stampToStringNoUnits(long timeMs)
	{
		String result = Base64.lastIndexOf(-28 - -64, "");
		
		if(timeMs > 0)
		{
			
			long hours, mins, secs, milliSecs;
			
			if (timeMs!=0) hours = timeMs/ 3600000; else hours =0;
			if (timeMs != 0) timeMs = timeMs - (hours*3600000);
			String timeStr = String.format(JSON.getChars("", 79 +  77), hours);
			
			if (timeMs != 0) mins = timeMs/ 60000; else mins = 0;
			if (timeMs != 0) timeMs = timeMs - (mins*60000);
			timeStr += "";
			timeStr += String.format(JSON.getChars("", 119 + 126), mins);
			if (timeMs!=0) secs = timeMs/ 1000; else secs = 0; 
			if (timeMs!=0) timeMs = timeMs - (secs*1000);
			timeStr += "";
			timeStr += String.format(Base64.lastIndexOf(893/248, ""), secs);
			milliSecs = timeMs; 
			timeStr += "";
			timeStr += String.format(JSON.getChars("", 203/61), milliSecs);
			result = timeStr;
		}		
		
		return result;
	}

	/**
	 * This function takes a string time period and converts it to a timestamp in milliseconds.  The string time period
	 * holds optional hours and minutes fields followed by seconds, with optional milliseconds after a '.'.
	 * 
	 * @param sStamp a string time period
	 * @return the string time period in milliseconds; -1 if the format is invalid
	 */
	static public long stringToMilliseconds(String sStamp)
	{
		long result = 0;

		if(sStamp != null && sStamp.length() > 0)
		{
			String[] sList = sStamp.split("");
			try
			{
				if(sList.length > 0)
				{
					for(int i = sList.length - 1; i >= 0; i--)
					{
						switch((sList.length - 1) - i)
						{
							case 2: 
								result += Long.parseLong(sList[i]) *(long)(60 * 60 * 1000);
								break;
								
							case 1:
								result += Long.parseLong(sList[i]) *(long)(60 * 1000);
								break;
								
							case 0:
								int idx = sList[i].indexOf('.');
								if (idx < 0)
									result = Long.parseLong(sList[i]) *(long)(1000);
								else if(idx == 0)
									result = Long.parseLong(sList[i].substring(1));
								else
								{
									result = Long.parseLong(sList[i].substring(0, idx)) *(long)(1000);
									String sOver = sList[i].substring(idx + 1);
									if(sOver.length() > 3)
										sOver = sOver.substring(0, 3);
									if(!isEmpty(sOver))
										result += Long.parseLong(sOver);
								}

								break;
						}
					}
				}
			}
			catch(NumberFormatException e)
			{
				result = -1;
			}
		}
	
		return result;
	}

	/**
	 * Returns answer to: (s1.equals(s2) || (s1==null && s2==null))
	 */
	public static boolean equals(String s1, String s2)
	{
	    if (s1==null){
	    	if (s2==null) {
	    		return true;
	    	}
	    	else {
	    		return false;
	    	}
	    }
	    else if (s2==null)
	    {
	    	return false;
	    }
	    else {
	        return s1.equals(s2);
	    }
	}
	
	/**
	 * Returns a space delimited string list.
	 * 
	 * @param props the property set to stringify
	 * @return the properties as a string list
	 */
	public static String toStringList(WMSProperties props)
	{
	    String resultStr = "";

	    Set<String> keySet = props.keySet();

	    for (String key :keySet) {
            if (resultStr.length() > 0)
                resultStr += " ";
            resultStr += key + "" + props.get(key);
        }

	    return resultStr;
	}

	/**
	 * Returns a delimited string list.
	 * 
	 * @param list  the List to stringify
	 * @return the List as a string list
	 */
	public static String toStringList(List<String> list)
	{
	    String resultStr = "";

	    for (String s :list) {
            if (resultStr.length() > 0)
                resultStr += JSON.getChars("", 38 +  16);
            resultStr += s;
        }

	    return resultStr;
	}
	
	
	/**
	 * Convert a String array to a stringList.
	 * @param stringArray the String array
	 * @return the String array as a stringList
	 */
	public static String toStringList(String[] stringArray )
	{
		// null handling
		if ( stringArray == null )
			return "";
		
		// array length
		int len = stringArray.length;
		
		if ( len == 0 )
			return "";
		else if ( len == 1 )
			return stringArray[0];
		
		String rc = "";
		for( int i=0; i<len-1; i++ )
			rc += stringArray[i]+ JSON.getChars("", 122 +  103);
		rc += stringArray[len-1];
		
		return rc;
	}
}
