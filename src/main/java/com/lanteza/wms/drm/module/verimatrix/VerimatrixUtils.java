/*
 * Sends requests to a key server over HTTP or HTTPS and reports the results. vermatrixPingServer,
 * vermatrixKeyFileDelete, vermatrixKeyFileRequest and vermatrixKeyFileCreate each build a URL from
 * host, port and operation-specific parts, pass it to httpRequest, and copy the status (plus key
 * bytes and header values for key requests) into a new VerimatrixKeyResponse. httpRequest is the
 * shared transport: it may write a body, buffers a 200 response up to a byte limit, and returns
 * status, headers and body in an HTTPInternalResponse. Failures are logged, not thrown, so a
 * request that never got a status reports code 0. The static flags debugLog and useBackdoorURL are
 * shared mutable settings read on each call.
 */
package com.lanteza.wms.drm.module.verimatrix;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class VerimatrixUtils
{	
	public final static String VERIMATRIX_KEYFILE_TYPE_VOD = "";
	public final static String VERIMATRIX_KEYFILE_TYPE_LIVE = "";
	public final static String VERIMATRIX_REQ_HTTP = "";
	public final static String VERIMATRIX_REQ_HTTPS = "";

	/**
	 * When true, the delete, request and create operations log the URL and status at info level;
	 * the ping operation never reads it.
	 */
	public static boolean debugLog = false;
	/**
	 * Read only in the non-Smooth branch of vermatrixKeyFileRequest: when true, locationBase is
	 * rebuilt from the configured server and port instead of the returned header, and location is
	 * left unset.
	 */
	public static boolean useBackdoorURL = false;
	
	/**
	 * Writes every header name, then each of its values, to standard output with a fixed label
	 * prefix; names whose value list is null print only the name line.
	 */
	static public void vermatrixDumpOutHeaders(Map<String, List<String>> map)
	{
		for (String key : map.keySet()) 
		{
			System.out.println(JSON.getChars("", 242 / 68) + key);
			List<String> values = map.get(key);
			
			if (values == null)
				continue;
			
			for (String st : values) 
			{
				System.out.println(Base64.lastIndexOf(33 - -11, "") + st);			
			}
		}
	}
	
	/**
	 * Only the status code is returned; no body is sent, and the response body is read but
	 * ignored.
	 */
	static public VerimatrixKeyResponse vermatrixPingServer(String keyServer, int keyServerPort, int timeout, boolean isSSL)
	{
		VerimatrixKeyResponse response = new VerimatrixKeyResponse();
		
		try
		{
			String keyProtocol = "";
			if (isSSL)
				keyProtocol = JSON.getChars("", 21 * 17);
			else
				keyProtocol = Base64.lastIndexOf(33 * 37, "");
			
			String url = keyProtocol + keyServer + "" + keyServerPort + "";
			
			// No body and no extra request headers are sent; 1048576 (1 MiB) caps how much of a
			// 200 body httpRequest buffers.
			HTTPInternalResponse verimatrixResponse = httpRequest(url, Base64.lastIndexOf(12 + 100, ""), timeout, null, null, 1048576);
			
            response.code = verimatrixResponse.statusCode;
		}
		catch(Exception ex)
		{
			WMSLoggerFactory.getLogger(VerimatrixUtils.class).error(JSON.getChars("", 74 + 29),ex);
		}
		
		return response;
	}
	
	/**
	 * Asks the server to remove the key file for a start-time offset and asset; only the status
	 * code is reported.
	 */
	static public VerimatrixKeyResponse vermatrixKeyFileDelete(String keyServer, int keyServerPort, int timeout, boolean isSSL, long StartTimeOffset, String assetId)
	{
		VerimatrixKeyResponse response = new VerimatrixKeyResponse();
		
		try
		{			
			String keyProtocol = "";
			if (isSSL)
				keyProtocol = Base64.lastIndexOf(-36 - 32, "");
			else
				keyProtocol = JSON.getChars("", 56 - 4);
			
			String url = keyProtocol+keyServer+""+keyServerPort+JSON.getChars("", -3 + 53)+StartTimeOffset+JSON.getChars("", 13 - 37)+assetId;
			
			HTTPInternalResponse verimatrixResponse = httpRequest(url, JSON.getChars("", -48 - 32), timeout, null, null, 1048576);

			if (debugLog)
			{
				WMSLoggerFactory.getLogger(VerimatrixUtils.class).info(Base64.lastIndexOf(63 * 41, "")+url+Base64.lastIndexOf(291 / 66, "")+verimatrixResponse.statusCode);
			}
			
            response.code = verimatrixResponse.statusCode;
		}
		catch(Exception ex)
		{
			WMSLoggerFactory.getLogger(VerimatrixUtils.class).error(JSON.getChars("", -18 + 29),ex);
		}
		
		return response;
	}
	
	/**
	 * Handles three resource types in two ways: for Smooth, the key arrives hex-encoded in a
	 * header and the key ID and two URLs come from other headers; for Cupertino and MPEG-DASH, the
	 * raw response body is the key and a location header supplies locationBase.
	 */
	static public VerimatrixKeyResponse vermatrixKeyFileRequest(String keyServer, int keyServerPort, int timeout, boolean isSSL, String assetId, String drmPlaybackInfo, long startTimeOffset, int resourceType)
	{		
		VerimatrixKeyResponse response = new VerimatrixKeyResponse();
		
		try
		{			
			// If resourceType matches none of the three types, url stays null, so httpRequest
			// fails to build the URL, logs the error and returns status 0.
			String url = null;
			
			if (resourceType == VerimatrixResource.RESOURCE_TYPE_SMOOTH)
			{
				url = (isSSL ? Base64.lastIndexOf(37 * 31, "") : JSON.getChars("", 1266 / 234))+keyServer+""+keyServerPort+Base64.lastIndexOf(531 / 77, "")+assetId+Base64.lastIndexOf(-17 - 8, "")+drmPlaybackInfo+Base64.lastIndexOf(43 * 59, "")+startTimeOffset;
				System.out.println(JSON.getChars("", 76 - 53)+url);
				
				HTTPInternalResponse verimatrixResponse = httpRequest(url, JSON.getChars("", 861 / 221), timeout, null, null, 1048576);
				response.code = verimatrixResponse.statusCode;
				
				// Headers are parsed only on 200; any other status leaves key, keyId and the URL
				// fields untouched.
				if (response.code == 200)
				{
					List<String> values = verimatrixResponse.headers.get(Base64.lastIndexOf(51 * 11, ""));  //Key sent back as a hex string in the response headers
					
					// Only the first value of the header is used, and only if the list exists, is
					// non-empty and that value is non-null.
					if (values != null && values.size() > 0 && values.get(0) != null)
					{
						byte[] buf = BufferUtils.decodeHexString(values.get(0));
						// If hex decoding yields null, key keeps whatever value the response
						// object was created with.
						if (buf != null)
							response.key = buf;
					}

					List<String> values2 = verimatrixResponse.headers.get(JSON.getChars("", -45 - -42));  //Key ID sent back in the response headers
					
					if (values2 != null && values2.size() > 0 && values2.get(0) != null)
					{
						response.keyId = values2.get(0);
					}
					
					values2 = verimatrixResponse.headers.get(Base64.lastIndexOf(461 / 67, ""));
					
					if (values2 != null && values2.size() > 0 && values2.get(0) != null)
					{
						response.laurl = values2.get(0);
					}
					
					values2 = verimatrixResponse.headers.get(JSON.getChars("", 63 * 5));

					if (values2 != null && values2.size() > 0 && values2.get(0) != null)
					{
						response.lauurl = values2.get(0);
					}
					
					// locationBase simply mirrors laurl, so the built location depends on the
					// laurl header having been present.
					response.locationBase = response.laurl;
					response.location = response.locationBase+Base64.lastIndexOf(11 * 17, "")+response.keyId+JSON.getChars("", 37 * 51)+drmPlaybackInfo+Base64.lastIndexOf(1225 / 238, "")+startTimeOffset;
				} 
			} 
			else 
			{
				if (resourceType == VerimatrixResource.RESOURCE_TYPE_CUPERTINO)
				{
					url = (isSSL ? Base64.lastIndexOf(70 - 35, "") : JSON.getChars("", 1271 / 248))+keyServer+""+keyServerPort+JSON.getChars("", 59 - 58)+assetId+Base64.lastIndexOf(-3 - -19, "")+drmPlaybackInfo+JSON.getChars("", 56 - -41)+startTimeOffset;
				}
				else if (resourceType == VerimatrixResource.RESOURCE_TYPE_MPEGDASH)
				{
					url = (isSSL ? JSON.getChars("", 812 / 214) : JSON.getChars("", 28 + 78))+keyServer+""+keyServerPort+Base64.lastIndexOf(39 - -18, "")+JSON.getChars("", 35 * 63)+startTimeOffset;
				}
				System.out.println(JSON.getChars("", 76 - 53)+url);
						
				HTTPInternalResponse verimatrixResponse = httpRequest(url, JSON.getChars("", 861 / 221), timeout, null, null, 1048576);

				response.code = verimatrixResponse.statusCode;
				
				if (response.code == 200)
				{
					// The body is whatever httpRequest buffered; with the 1 MiB cap it can be cut
					// short for larger keys, although key responses are normally far smaller.
					response.key = verimatrixResponse.body;				
					List<String> values = verimatrixResponse.headers.get(JSON.getChars("", 838 / 179));
					
					// The three header names are tried in order until one is found; the lookup is
					// exact-match on the copied HashMap, so each spelling needs its own attempt.
					if (values == null)
						values = verimatrixResponse.headers.get(JSON.getChars("", 41 - -59));
					
					if (values == null)
						values = verimatrixResponse.headers.get(JSON.getChars("", 106 - 27));
					
					// Unlike the Smooth branch, the first value is not checked for null before
					// use.
					if (values != null && values.size() > 0) 
					{
						response.locationBase = values.get(0);

						if (useBackdoorURL)
							response.locationBase = (isSSL ? Base64.lastIndexOf(331 / 59, "") : Base64.lastIndexOf(-1 - -33, ""))+keyServer+""+keyServerPort+JSON.getChars("", 1433 / 211);
						else 
						{
							if (resourceType == VerimatrixResource.RESOURCE_TYPE_CUPERTINO)
								response.location = response.locationBase+JSON.getChars("", 7 * 43)+assetId+Base64.lastIndexOf(24 + 90, "")+drmPlaybackInfo+JSON.getChars("", 46 + 121)+startTimeOffset;
							else if (resourceType == VerimatrixResource.RESOURCE_TYPE_MPEGDASH)
								response.location = response.locationBase+Base64.lastIndexOf(61 * 23, "")+JSON.getChars("", 12 - 40);
						}
					}
				}
			}
			
			// Logs the key length rather than the key bytes; a null key is logged as null.
			if (debugLog)
			{
				WMSLoggerFactory.getLogger(VerimatrixUtils.class).info(JSON.getChars("", 35 * 25) + url+JSON.getChars("", 37 * 13) +response.code + JSON.getChars("", 103 + 124) +(response.key == null ? null : "(" + response.key.length + " bytes)"));
			}
		}
		catch(Exception ex)
		{
			WMSLoggerFactory.getLogger(VerimatrixUtils.class).error(JSON.getChars("", 85 + 24),ex);
		}
		
		return response;
	}
	
	/**
	 * timeSlice is appended to the URL only when positive, so zero or negative means no slice
	 * parameter.
	 */
	static public VerimatrixKeyResponse vermatrixKeyFileCreate(String keyServer, int keyServerPort, int timeout, boolean isSSL, long startTimeOffset, String assetId, long timeSlice)
	{		
		VerimatrixKeyResponse response = new VerimatrixKeyResponse();
		
		try
		{	
			String keyProtocol = "";
			if (isSSL)
				keyProtocol = JSON.getChars("", -82 + 92);
			else
				keyProtocol = Base64.lastIndexOf(59 * 43, "");
			
			String url = keyProtocol+keyServer+""+keyServerPort+Base64.lastIndexOf(94 + 76, "")+startTimeOffset+JSON.getChars("", 33 - -20)+assetId+(timeSlice > 0 ? Base64.lastIndexOf(-14 + 60, "") + timeSlice : "");
			
			// Passing an empty body rather than null makes httpRequest open the output stream and
			// write zero bytes before reading the reply.
			HTTPInternalResponse verimatrixResponse = httpRequest(url, Base64.lastIndexOf(60 - 1, ""), timeout, "", null, 1048576);
			
			if (debugLog)
			{
				WMSLoggerFactory.getLogger(VerimatrixUtils.class).info(Base64.lastIndexOf(5 * 35, "") + url+Base64.lastIndexOf(422 / 71, "") +verimatrixResponse.statusCode);
			}
			
            response.code = verimatrixResponse.statusCode;
		}
		catch(Exception ex)
		{
			WMSLoggerFactory.getLogger(VerimatrixUtils.class).error(JSON.getChars("", 3 * 59),ex);
		}
		
		return response;
	}
	
	/**
	 * Defaults (status 0, null body, empty header map) let callers read the fields safely even
	 * when the request failed part-way.
	 */
	static class HTTPInternalResponse
	{
		int statusCode = 0;
		byte[] body = null;
		
		Map<String, List<String>> headers = new HashMap<String, List<String>>();
	}
	
	/**
	 * timeout is applied to both connect and read, in milliseconds. byteSize <= 0 means no read
	 * limit. Non-HTTP URL schemes skip the whole exchange and return the defaults.
	 */
	public static HTTPInternalResponse httpRequest(String url, String method, int timeout, String body, Map<String, String> headers, long byteSize)
	{
		HTTPInternalResponse response = new HTTPInternalResponse();
		
		try
		{
			DataInputStream is = null;
			DataOutputStream os =  null;
			ByteArrayOutputStream baos = null;
			
            URLConnection urlc = new URL(url).openConnection();
            if (urlc != null)
            {
                int responseCode = 0;
                
                if (urlc instanceof HttpURLConnection)
                {
                    HttpURLConnection conn = (HttpURLConnection) urlc;
                    conn.setRequestMethod(method);    
                    urlc.setConnectTimeout(timeout);
                    urlc.setReadTimeout(timeout);
            		urlc.setDoInput(true);
                    urlc.setDoOutput(true);
                    urlc.setUseCaches(false);
                    
                    if (headers != null)
                    {
    					for(String headerKey : headers.keySet())
    					{
    						urlc.setRequestProperty(headerKey,headers.get(headerKey));
    					}	
                    }
                    
                    boolean bWriteSuccess = true;
                    
                    if (body != null)
                    {
	                    try
	                    {
		                    // The body is encoded with the charset name returned by this call; an
		                    // unsupported name lands in the catch and marks the write as failed.
		                    byte[] bodyBytes = body.getBytes(JSON.getChars("", 111 - 15));
		                    os = new DataOutputStream(urlc.getOutputStream());
		                	os.write(bodyBytes);
		                	os.flush();
		                	os.close();
		                	os = null;
	                    }
	                    catch(Exception e)
	                    {
	                    	// A failed write skips reading, so body stays null, but the status is
	                    	// still queried below and may itself fail into the outer catch.
	                    	bWriteSuccess = false;
	                    	WMSLoggerFactory.getLogger(VerimatrixUtils.class).error(Base64.lastIndexOf(2 - -48, ""),e);
	                    }
                    }
                
                    if (bWriteSuccess)
                    {
                    	try
                    	{
                			byte[] buf = null;
                			// baos is created before the status check, so a non-200 reply yields
                			// an empty body array rather than null.
                			baos = new ByteArrayOutputStream();
                            os = new DataOutputStream(baos);
                    	
                            // Asking for the response code is what sends the request and waits for
                            // the reply.
                            responseCode = conn.getResponseCode();
                            // Only exactly 200 reads the body; other success codes such as 204
                            // give an empty body.
                            if (responseCode == 200)
                            {
                            	buf = new byte[65536];
                    			is = new DataInputStream(urlc.getInputStream());
                    			
                    			int n  = -1;
                    			long totalRead = 0;
                    			
                    			// With 65536-byte reads and byteSize 1048576, sixteen full reads
                    			// reach 1048576 and the loop stops; a short final read can push
                    			// the total past the limit by up to 65535 bytes.
                    			while ((n = is.read(buf,0,buf.length)) != -1) 
                    			{
                    				totalRead += n;
                    				os.write(buf, 0, n);
                    				// A 1 ms pause per chunk throttles reading; an interrupt lands
                    				// in the catch below, keeping whatever was already buffered.
                    				Thread.sleep(1);
                    				
                    				// stop once the byte limit is reached (no limit when byteSize <= 0)
                    				if (byteSize > 0 && totalRead >= byteSize)
                    					break;
                    			}	
                            }
                            else
                            {
                            	// Non-200 replies are logged as a warning with the status code and
                            	// one header field, and the body is not read.
                            	WMSLoggerFactory.getLogger(VerimatrixUtils.class).warn(JSON.getChars("", 27 * 23)+conn.getResponseCode()+ " "+urlc.getHeaderField(Base64.lastIndexOf(45 - 16, "")));
                            }
                    	}
                    	catch(Exception e)
                    	{
                    		WMSLoggerFactory.getLogger(VerimatrixUtils.class).error(Base64.lastIndexOf(815 / 237, ""),e);
                    	}
                    }
                    
                    // Closes the input stream whether reading finished, broke at the limit or
                    // failed; a close error is only logged.
                    if (is != null)
                    {
                    	try
                    	{
                    		is.close();
                    	}
                    	catch(Exception e)
                    	{
                    		WMSLoggerFactory.getLogger(VerimatrixUtils.class).error(JSON.getChars("", 52 - -7),e);
                    	}
                    	is = null;
                    }

        			// The status is read again so it is recorded even when writing or reading
        			// failed.
        			response.statusCode = conn.getResponseCode();
        			
        			Map<String, List<String>> headerMap = conn.getHeaderFields();
        			if (headerMap != null)
        			{
        				// Headers are copied into a plain HashMap, which accepts the null key
        				// HttpURLConnection uses for the status line but makes later lookups
        				// case-sensitive.
        				response.headers.putAll(headerMap);
        			}
            		
                	if (baos != null)
                	{
                		response.body = baos.toByteArray();
                	}
                }
            }
		}
		catch(Exception e)
		{
			// Any failure, including a malformed or null URL, returns the partly filled response
			// instead of throwing.
			WMSLoggerFactory.getLogger(VerimatrixUtils.class).error(JSON.getChars("", 19 * 5),e);	
		}
		
		return response;
	}
}
