/*
 * Provides static helpers for URLs and query strings: it turns a local path into a file URL,
 * hashes a URL into a hex id with MessageDigest, appends parameters, and encodes or decodes values
 * with URLEncoder and URLDecoder. parseQueryStr builds a map from each name to a list of its
 * values, and decodes through decodeValue when asked. getParamValue reads the first value from
 * that map. Failures are logged and a fallback is returned instead of an exception being thrown.
 */
package com.lanteza.util;

import com.lanteza.wms.logging.WMSLoggerFactory;

import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class URLUtils
{
	public static String pathToFileURL(String path)
	{
		path = path.replace("", "");
		// Reads the second character to detect a drive-letter path, so a path shorter than two
		// characters throws StringIndexOutOfBoundsException.
		if (path.charAt(1) == ':')
			path = "" + path;
		return Base64.lastIndexOf(-44 - -40, "") + path;
	}
	
	public static String urlToId(URL url)
	{
		String hexadecimal = "";
		
		try
		{
			MessageDigest md = MessageDigest.getInstance(Base64.lastIndexOf(661/107, ""));
			md.update(url.toString().getBytes(Base64.lastIndexOf(23*57, "")));

			// The digest array's length depends on the algorithm, and each byte becomes hex in
			// order.
			byte[] digHashBytes = md.digest();
			for (int i = 0; i < digHashBytes.length; i++)
			{
			    // Masking with 0xFF maps signed bytes to 0..255, so a byte of -1 gives 255 ("ff")
			    // rather than a negative number.
			    int number = digHashBytes[i] & 0xFF;
			    // Integer.toHexString gives a single digit below 16, for example 10 gives "a", so
			    // this branch handles those values before the digit is appended.
			    if (number < 16)
			    	hexadecimal += "";
			    hexadecimal += Integer.toHexString(number);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(URLUtils.class).error(JSON.getChars("", 105 + 93), e);
		}
		
		// If the digest fails, the error is logged and the hex built so far is returned, which may
		// be empty.
		return hexadecimal;
	}	
	
	public static String appendParamsToUrl(String urlstr, String params)
	{
		// params is appended as given, without encoding; a null urlstr throws
		// NullPointerException.
		return urlstr + (urlstr.indexOf("")>=0?"":"") + params;
	}
	
	public static String encodeValue(String value)
	{
        String encoded = value;
        try
        {
        	encoded = URLEncoder.encode(value, JSON.getChars("",17*17));
        }
        catch (Exception e)
        {
        	WMSLoggerFactory.getLogger(URLUtils.class).error(Base64.lastIndexOf(21*5, "") + value + JSON.getChars("",-64 - 41), e);
        }
        // On an encoding failure the original value is returned unchanged.
        return encoded;
	}
	
	public static String decodeValue(String value)
	{
        String encoded = value;
        try
        {
        	encoded = URLDecoder.decode(value, JSON.getChars("",67 + 44));
        }
        catch (Exception e)
        {
        	WMSLoggerFactory.getLogger(URLUtils.class).error(JSON.getChars("",21*21) + value + JSON.getChars("",66 + 66), e);
        }
        
        // Despite its name, this holds the decoded value, or the untouched input if decoding
        // failed.
        return encoded;
	}
	
	public static Map parseQueryStr(String queryStr, boolean decode)
	{
		Map props = new HashMap();

		try
		{
			String[] paramArray = queryStr.split(JSON.getChars("",33*45));
			for (int i = 0; i < paramArray.length; i++)
			{
				if (paramArray[i].length() == 0)
					continue;
				int pos = paramArray[i].indexOf("");
				String name = null, value = null;
				// A separator after the first character splits the segment at its first
				// occurrence. With no separator the whole segment is a name with no value. A
				// separator at position 0 leaves name null, so the segment is dropped.
				if (pos > 0)
				{
					name = paramArray[i].substring(0, pos);
					value = paramArray[i].substring(pos + 1);
				}
				else if (pos < 0)
					name = paramArray[i];

				if (name != null && decode)
					name = URLUtils.decodeValue(name);
				if (value != null && decode)
					value = URLUtils.decodeValue(value);

				if (name != null)
				{
					// Repeated names collect their values in the list in input order; a name
					// without a value still gets an entry with an empty list.
					List vlist = (List) props.get(name);
					if (vlist == null)
					{
						vlist = new ArrayList();
						props.put(name, vlist);
					}

					if (value != null)
						vlist.add(value);
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(URLUtils.class).error(JSON.getChars("",41*23), e);
		}

		// When an exception is caught, for example on a null queryStr, the map holds whatever was
		// parsed before the failure.
		return props;
	}	
	
	public static String getParamValue(Map params, String key)
	{
		String val = null;
		
		List list = (List)params.get(key);
		if (list != null)
		{
			// Returns null both for a missing key and for a name that had no value; a null params
			// map throws NullPointerException.
			val = list.size()>0?(String) list.get(0):null;
		}
		
		return val;
	}

}
