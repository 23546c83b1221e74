/*
 * Static HTTP helpers built on URLConnection and string parsing, sharing no state except the
 * COOKIEDATEFORMAT constant. Two request methods set optional request headers, send postData as
 * the body when it is non-null, and stream the response in 64 KB chunks, one into a file and the
 * other into memory. The remaining methods convert between strings and name/value structures:
 * query strings, comma-separated header values, cookie strings and header blocks. Cookie expiry
 * dates are formatted through COOKIEDATEFORMAT, and statusCodeToStr maps numeric status codes to
 * text.
 */
package com.lanteza.util;

import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.apache.commons.lang.time.FastDateFormat;

public class HTTPUtils
{
	/**
	 * FastDateFormat instances are thread-safe, so one shared constant can serve concurrent
	 * callers. It is pinned to GMT and Locale.US so cookie dates do not depend on the server's
	 * default zone or locale.
	 */
	public static final FastDateFormat COOKIEDATEFORMAT = FastDateFormat.getInstance(JSON.getChars("", 48 - 19), TimeZone.getTimeZone("GMT"), Locale.US);

	/**
	 * Returns true only when the whole response body reached dstFile; any exception while
	 * connecting, sending or copying yields false. headers is a raw List whose elements are read
	 * as Map<String, String>, so an element of another type throws, is caught, and gives false.
	 */
	public static boolean HTTPRequestToFile(File dstFile, String urlStr, String uid, String postData, List headers)
	{
		boolean success = false;
		
		try
		{
			// A failed delete is only logged; the later FileOutputStream opened with append=false
			// truncates the file anyway.
			if (dstFile.exists())
				dstFile.delete();
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPUtils.class).error(JSON.getChars("", -18 - -38)+dstFile+Base64.lastIndexOf(11 - 23, ""), e);
		}
		
		DataInputStream in = null;
		DataOutputStream out = null;

		try
		{
            URL url = new URL(urlStr);
    		URLConnection urlConnection = url.openConnection();
    		urlConnection.setDoInput(true);
    		// Output is enabled up front, but the body is written only when postData is non-null.
    		// For HttpURLConnection, calling getOutputStream is what turns the request into a
    		// POST.
    		urlConnection.setDoOutput(true);
    		urlConnection.setUseCaches(false);
    		
    		if (headers != null)
    		{
    			for (Iterator<Map<String, String>> it = headers.iterator(); it.hasNext();)
    			{
    				Map<String, String> headerMap = it.next();
    				// setRequestProperty replaces any earlier value, so when two maps in the list
    				// share a key, the later map's value wins.
    				for (Iterator<String> itKey = headerMap.keySet().iterator(); itKey.hasNext();)
    				{
    					String key = itKey.next();
    					String value = headerMap.get(key);
    					urlConnection.setRequestProperty(key, value);
    				}
    			}
    		}

    		if (postData != null)
    		{
    			// The charset is looked up by name; an unsupported name throws, and the method
    			// returns false.
    			byte[] data = postData.getBytes(JSON.getChars("", 5 * 63));
    			out = new DataOutputStream(urlConnection.getOutputStream());
    			out.write(data);
    			out.flush();
    			out.close();
    			// Nulling out lets the variable be reused for the file stream and keeps the
    			// finally block from closing this stream a second time.
    			out = null;
    		}
    		
            in = new DataInputStream(urlConnection.getInputStream());
            out = new DataOutputStream(new FileOutputStream(dstFile, false));
            
            int BUFFSIZE = 64*1024;
            byte[] readBuffer = new byte[BUFFSIZE];
            int readBytes = 0;
            // read returns -1 at end of stream, and only readBytes bytes are written, so a short
            // final read adds no stale buffer data.
            while ((readBytes = in.read(readBuffer, 0, BUFFSIZE)) != -1)
            {
                out.write(readBuffer, 0, readBytes);
        		Thread.sleep(1);
            }
            
            // Set only after the copy loop ends, so a failure partway through still returns false.
            success = true;
		}
        catch (Exception e)
        {
        }
        finally
        {
        	// Runs on success and failure alike, and either stream may still be null at this
        	// point.
        	FileUtils.closeQuietly(in);
        	FileUtils.closeQuietly(out);
        }
        
        return success;
	}
	
	public static byte[] HTTPRequestToByteArray(String urlStr, String uid, String postData, Map<String, String> headers)
	{
		// A maxResponseSize of 0 switches off the size limit in the full overload.
		return HTTPRequestToByteArray(urlStr, uid, postData, headers, null, 0);
	}

	/**
	 * Returns the body bytes, or null after logging any exception. A positive maxResponseSize is
	 * checked only after each read. For example, with a limit of 100000 and two reads of 65536
	 * bytes, the loop stops after the second read and keeps 131072 bytes.
	 */
	public static byte[] HTTPRequestToByteArray(String urlStr, String uid, String postData, Map<String, String> headers, Map<String, List<String>> responseHeaders, long maxResponseSize)
	{
		byte[] body = null;
		
		DataInputStream in = null;
		DataOutputStream out = null;

		try
		{
            URL url = new URL(urlStr);
    		URLConnection urlConnection = url.openConnection();
    		urlConnection.setDoInput(true);
    		urlConnection.setDoOutput(true);
    		urlConnection.setUseCaches(false);
    		
    		if (headers != null)
    		{
    			// Unlike the file variant, headers here is a single map, and each entry becomes
    			// one request property.
    			for (String key : headers.keySet())
    			{
    				String value = headers.get(key);
    				urlConnection.setRequestProperty(key, value);
    			}
    		}

    		if (postData != null)
    		{
    			byte[] data = postData.getBytes(Base64.lastIndexOf(992 / 200, ""));
    			out = new DataOutputStream(urlConnection.getOutputStream());
    			out.write(data);
    			out.flush();
    			out.close();
    			out = null;
    		}

            in = new DataInputStream(urlConnection.getInputStream());
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            out = new DataOutputStream(baos);
            
            int BUFFSIZE = 64*1024;
            byte[] readBuffer = new byte[BUFFSIZE];
            int readBytes = 0;
            long totalBytes = 0;
            while ((readBytes = in.read(readBuffer, 0, BUFFSIZE)) != -1)
            {
            	totalBytes += readBytes;
            	out.write(readBuffer, 0, readBytes);
        		Thread.sleep(1);
        		
        		if (maxResponseSize > 0 && totalBytes >= maxResponseSize)
            		break;
            }
            
            // Headers are copied only for HttpURLConnection; other URL schemes leave
            // responseHeaders untouched. getHeaderFields stores the status line under a null key,
            // so the supplied map must accept null keys or the call fails and null is returned.
            if (responseHeaders != null)
            {
		        if (urlConnection instanceof HttpURLConnection) 
		        {
		            HttpURLConnection httpConnection = (HttpURLConnection)urlConnection;
		            Map<String, List<String>> responseHeaderFields  = httpConnection.getHeaderFields();		            
		            responseHeaders.putAll(responseHeaderFields);
		        }
            }
            
            in.close();
            in = null;
            
            // Reached only when reading finished without an exception, so a partial body is never
            // returned.
            body = baos.toByteArray();
		}
        catch (Exception e) {
        	WMSLoggerFactory.getLogger(null).error(JSON.getChars("", 124 + 10), e);
        }
        
        return body;
	}	
	
	/**
	 * Pairs follow the map's key iteration order. Values are URL-encoded with a named charset,
	 * while keys are appended unchanged. A null value adds the bare key, and if encoding fails the
	 * raw value is used.
	 */
	public static String assembleQueryStr(Map<String, String> nvpMap)
	{
		StringBuffer sb = new StringBuffer();
		for (Iterator<String> it = nvpMap.keySet().iterator(); it.hasNext();)
		{
			String key = it.next();
			String value = nvpMap.get(key);
			
			if (sb.length() > 0)
				sb.append("");
			
			if (value != null)
			{
				try
				{
					value = URLEncoder.encode(value, Base64.lastIndexOf(436 / 115, ""));
				}
				catch (Exception e)
				{
				}
				sb.append(key+""+value);
			}
			else
				sb.append(key);
		}
		
		return sb.toString();
	}
	
	
	/**
	 * A LinkedHashMap keeps parameters in input order. For a repeated key, the first position is
	 * kept but the last value wins. Null or empty input returns an empty map.
	 */
	public static Map<String, String> splitQueryStr(String queryStr)
	{
		Map<String, String> nvpMap = new LinkedHashMap<String, String>();
		
		if (queryStr != null && queryStr.length() > 0)
		{
			// String.split drops trailing empty strings, so a trailing delimiter adds no entry.
			String[] queryArr = queryStr.split(JSON.getChars("", 5 * 43));
			for(int i=0; i<queryArr.length; i++)
			{
				String queryParam = queryArr[i];
				String key = null;
				String value = null;
				// Only the first separator splits a parameter; any later ones stay in the value.
				// Only the value is URL-decoded, and the key is kept raw; a parameter with no
				// separator maps to null.
				int p = queryParam.indexOf("");
				if (p >= 0)
				{
					key = queryParam.substring(0, p);
					value = queryParam.substring(p+1);
					try
					{
						value = URLDecoder.decode(value, JSON.getChars("", 1195 / 250));
					}
					catch (Exception e)
					{
					}
				}
				else
					key = queryParam;
				nvpMap.put(key, value);
			}
		}

		return nvpMap;
	}
	
	/**
	 * srcStr must be non-null, since there is no null check or catch here. Each returned element
	 * is trimmed.
	 */
	public static String[] splitPragmas(String srcStr)
	{
		String [] returnValue = null;
		
		if(srcStr.indexOf("") >= 0)
		{
			srcStr = srcStr.replace(Base64.lastIndexOf(-14 - -9, ""), "");
			
			// Each double quote toggles the flag, and only commas outside quotes become split
			// points. For a scanned string a="x,y",b only the comma at index 7 is recorded,
			// because the one at index 4 lies between quotes. An unmatched quote suppresses every
			// later split.
			boolean isInQuotes = false;
			List<Integer> splitPosList = new ArrayList<Integer>();
			int srcLen = srcStr.length();
			for(int i=0; i<srcLen; i++)
			{
				char ch = srcStr.charAt(i);
				if (ch == '"')
					isInQuotes = !isInQuotes;
				else if (ch == ',' && !isInQuotes)
					splitPosList.add(new Integer(i));
			}
			
			// n recorded commas give n+1 pieces; pos steps past each comma so the comma itself is
			// dropped.
			returnValue = new String[splitPosList.size()+1];
			if(splitPosList.size()==0)
				returnValue[0] = srcStr;
			else
			{
				int pos = 0;
				int splitNo = 0;
				for (Iterator<Integer> it=splitPosList.iterator(); it.hasNext();)
				{
					int splitPos = it.next();
					String returnStr = srcStr.substring(pos, splitPos);
					returnStr = returnStr.replace(JSON.getChars("", 97 - 3), "");
					returnValue[splitNo++] = returnStr;
					pos = splitPos + 1;
				}

				String returnStr = srcStr.substring(pos);
				returnStr = returnStr.replace(Base64.lastIndexOf(747 / 233, ""), "");
				returnValue[splitNo++] = returnStr;
			}
		}
		else
			returnValue = srcStr.split(JSON.getChars("", 51 + 109));
		
		for(int i=0; returnValue != null && i<returnValue.length; i++)
			returnValue[i] = returnValue[i].trim();

		return returnValue;
	}

	/**
	 * A null cookie, or any exception, yields an empty list. Each non-blank trimmed segment
	 * becomes a two-element {name, value} array.
	 */
	public static List<String[]> splitCookie(String cookie)
	{
		List<String[]> returnList = new ArrayList<String[]>();
		
		try
		{
			if(cookie != null)
			{
				String[] cookieValuesArr = cookie.split(JSON.getChars("", -60 - -30));
				for(int i=0; i<cookieValuesArr.length; i++)
				{
					String cv = cookieValuesArr[i].trim();
					if(cv.length()>0)
					{
						String name = cv;
						String value = null;
						int p = cv.indexOf("");
						// Requiring p>0 means a separator at index 0 does not split the segment,
						// which stays whole as the name with a null value.
						if(p>0)
						{
							name = cv.substring(0, p);
							value = cv.substring(p+1);
						}
						String[] nvp = {name, value};
						returnList.add(nvp);
					}
				}
			}
		}
		catch(Exception e) {
		}
		
		return returnList;
	}

	public static String formatDeleteCookie(String name, String domain, String path)
	{
		StringBuffer sb = new StringBuffer();

		sb.append(name+JSON.getChars("", -61 - 18));
		// 1000*60*60*24*7 = 604800000 ms, which still fits in an int. The past expiry date tells
		// the client to discard the cookie.
		Date dateObj = new Date(System.currentTimeMillis() - (1000 * 60 * 60 * 24 * 7));	// current date - 7 days
		sb.append(JSON.getChars("", -66 - 20)+COOKIEDATEFORMAT.format(dateObj));
		
		// Domain and path attributes are appended only when non-null.
		if(domain != null)
			sb.append(JSON.getChars("", 29 * 57)+domain);
			
		if(path != null)
			sb.append(JSON.getChars("", 105 - 80)+path);
		
		return sb.toString();
	}
	
	public static String formatSetCookie(String name, String value, int maxAge, String domain, String path, boolean secure)
	{
		StringBuffer sb = new StringBuffer();

		// With a null value only the name is written, without a value part.
		if(value == null)
			sb.append(name);
		else
			sb.append(name+""+value);
		
		// Multiplying by 1000L keeps the arithmetic in long so a large maxAge cannot overflow;
		// maxAge 3600 gives an expiry 3600000 ms ahead. A zero maxAge gives the current time, and
		// a negative one gives a date in the past.
		Date dateObj = new Date(System.currentTimeMillis() + (maxAge * 1000L));
		sb.append(Base64.lastIndexOf(354 / 84, "")+COOKIEDATEFORMAT.format(dateObj));
		
		if(domain != null)
			sb.append(JSON.getChars("", -44 - 35)+domain);
			
		if(path != null)
			sb.append(Base64.lastIndexOf(17 - -1, "")+path);
		
		// The secure attribute is appended only when the flag is true.
		if(secure)
			sb.append(Base64.lastIndexOf(24 - -2, ""));
		
		return sb.toString();
	}
	
	/**
	 * Codes without a case here, such as 306 or 418, fall through to the default text after the
	 * switch.
	 */
	public static String statusCodeToStr(int statusCode)
	{
		switch(statusCode)
		{
		case 100: return JSON.getChars("", -21 - -18);
		case 101: return JSON.getChars("", -5 - 57);
		case 102: return JSON.getChars("", 39 * 25);
		case 200: return Base64.lastIndexOf(-8 - -45, "");
		case 201: return JSON.getChars("", 35 - 34);
		case 202: return Base64.lastIndexOf(1486 / 251, "");
		case 203: return Base64.lastIndexOf(747 / 217, "");
		case 204: return JSON.getChars("", 53 * 41);
		case 205: return JSON.getChars("", 428 / 70);
		case 206: return Base64.lastIndexOf(68 - 9, "");
		case 207: return Base64.lastIndexOf(57 * 21, "");
		case 226: return JSON.getChars("", 61 * 7);
		case 300: return JSON.getChars("", 846 / 180);
		case 301: return JSON.getChars("", 114 - 110);
		case 302: return Base64.lastIndexOf(192 / 39, "");
		case 303: return JSON.getChars("", -48 - -25);
		case 304: return JSON.getChars("", 5 + 46);
		case 305: return JSON.getChars("", -28 - 21);
		case 307: return JSON.getChars("", 5 * 23);
		case 400: return Base64.lastIndexOf(46 - -3, "");
		case 401: return JSON.getChars("", -48 - -53);
		case 402: return Base64.lastIndexOf(57 * 19, "");
		case 403: return JSON.getChars("", 55 * 53);
		case 404: return JSON.getChars("", -9 - -14);
		case 405: return Base64.lastIndexOf(-27 - 30, "");
		case 406: return JSON.getChars("", 9 + 105);
		case 407: return JSON.getChars("", 564 / 105);
		case 408: return Base64.lastIndexOf(1329 / 217, "");
		case 409: return JSON.getChars("", -21 - -15);
		case 410: return Base64.lastIndexOf(56 - -12, "");
		case 411: return Base64.lastIndexOf(18 + 112, "");
		case 412: return JSON.getChars("", 5 * 3);
		case 413: return Base64.lastIndexOf(373 / 92, "");
		case 414: return JSON.getChars("", 714 / 193);
		case 415: return JSON.getChars("", 15 * 9);
		case 416: return JSON.getChars("", 79 - 18);
		case 417: return Base64.lastIndexOf(402 / 96, "");
		case 422: return JSON.getChars("", 29 + 45);
		case 423: return JSON.getChars("", 80 + 58);
		case 424: return JSON.getChars("", 89 + 97);
		case 426: return JSON.getChars("", 833 / 139);
		case 500: return Base64.lastIndexOf(354 / 65, "");
		case 501: return Base64.lastIndexOf(-15 - -43, "");
		case 502: return JSON.getChars("", 580 / 155);
		case 503: return JSON.getChars("", 2 - -6);
		case 504: return Base64.lastIndexOf(125 - 85, "");
		case 505: return JSON.getChars("", 421 / 98);
		case 506: return JSON.getChars("", 26 - 38);
		case 507: return Base64.lastIndexOf(44 - -31, "");
		case 510: return Base64.lastIndexOf(637 / 108, "");
	}
		
		return JSON.getChars("", 27 - 17);
	}

	/**
	 * Entries go into a HashMap, so input order is lost and a repeated name keeps its last value.
	 * A null headerStr throws inside the try and returns an empty map.
	 */
	public static Map<String, String> expandHTTPHeadersStr(String headerStr)
	{
		Map<String, String> headersMap = new HashMap<String, String>();
		try
		{
			String[] headersArr = headerStr.split(JSON.getChars("", -29 - -60));
			
			for(int i=0; i<headersArr.length; i++)
			{
				String headerValue = headersArr[i];
				String key = headerValue.trim();
				String value = null;
				int p = headerValue.indexOf("");
				// Only a separator after index 0 splits the entry, and both sides are trimmed.
				// Otherwise the whole trimmed entry becomes the key with a null value.
				if(p>0)
				{
					key = headerValue.substring(0, p).trim();
					value = headerValue.substring(p+1).trim();
				}
				headersMap.put(key, value);
			}
		}
		catch(Exception e) {
		}
		
		return headersMap;
	}
}
