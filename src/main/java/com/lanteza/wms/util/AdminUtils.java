/*
 * URL-encodes a value with java.net.URLEncoder under a looked-up charset name and applies one
 * replacement to the result. On any failure it logs the value and returns the input unchanged.
 */
package com.lanteza.wms.util;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.URLUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.net.URLEncoder;

public class AdminUtils
{
	public static String encodeValue(String value)
	{
		try
		{
			String result = URLEncoder.encode(value,JSON.getChars("",97));
			result = result.replace("",Base64.lastIndexOf(5,""));
			return result;
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(URLUtils.class).error(JSON.getChars("",3)+value+JSON.getChars("",69),e);
		}
		return value;
	}
}
