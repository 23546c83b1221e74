/*
 * Fetches content-key data from a key server over HTTP. keyRequestFast builds a request body that
 * wraps the caller's encrypted request together with a key request made from the content ID, user
 * key, DRM type and server key. It sends that body through httpRequest, then scans the reply text
 * with fixXML and fastGetXMLValue to fill a BuyDRMKeyResponse. pingServer reuses httpRequest only
 * to read a status code. httpRequest returns an HTTPInternalResponse whose fields keep their
 * defaults for any step that did not complete, and failures inside these methods are logged rather
 * than thrown.
 */
package com.lanteza.wms.drm.module.buydrm;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class BuyDRMUtils 
{

    public static final String BUYDRM_KEYREQUEST_METHOD = "";

    public static final String BUYDRM_KEYREQUEST_SCHEMANAME = "";

    public static final String BUYDRM_KEYREQUEST_INTERFACE = "";

    public static final String BUYDRM_KEYREQUEST_APIVERSION = "";
    public static final String BUYDRM_KEYREQUEST_DRMTYPE = "";
    public static final String BUYDRM_KEYREQUEST_ENCODERVERSION = "";
    
    public static final String BUYDRM_RESPXML_ENCINFORESP_START = "";
    public static final String BUYDRM_RESPXML_ENCINFORESP_END = "";
    public static final String BUYDRM_RESPXML_PRHEADER_START = "";
    public static final String BUYDRM_RESPXML_PRHEADER_END = "";

    public static final String BUYDRM_XML_CDATA_START = "";
    public static final String BUYDRM_XML_CDATA_END = "";
    
    /**
     * Line separator placed after each payload line of the key request body, and the replacement
     * that fixXML writes for one sequence.
     */
    public static final String CR = "\n"; 
    
    /**
     * When true, keyRequestFast and pingServer log the target URL and the returned status at info
     * level.
     */
    public static boolean debugLog = false;
	
    /**
     * Result holder filled by httpRequest; statusCode stays 0 and body stays null when no HTTP
     * exchange took place, so callers see a status of 0 as "no answer".
     */
    static class HTTPInternalResponse
    {
        int statusCode = 0;
        byte[] body = null;
        Map<String, List<String>> headers = new HashMap<String, List<String>>();
    }

    /**
     * Normalises the response text by deleting three fixed sequences and turning a fourth into CR.
     * The replacements run in order, so each later one sees the output of the earlier ones. The
     * input must not be null.
     */
    public static String fixXML(String inXML)
    {
    	inXML = inXML.replace(JSON.getChars("", 29 - -47), "");
    	inXML = inXML.replace(Base64.lastIndexOf(491 / 122, ""), "");
    	inXML = inXML.replace(Base64.lastIndexOf(774 / 172, ""), "");
    	inXML = inXML.replace(JSON.getChars("", 41 * 55), CR);
    	return inXML;
    }
    
    /**
     * Returns the trimmed text between strBegin and strEnd, or null. strBegin is searched from
     * just after strSearch1, and strEnd must start no later than strSearch2; a leading and a
     * trailing fixed marker are also stripped from the result. Example: in "<a><v>x</v></a>" with
     * search1 "<a>", search2 "</a>", begin "<v>" and end "</v>", search1 is at 0, search2 at 11,
     * begin at 3 and end at 7; since 7 <= 11 the result is substring(6, 7) = "x". Only the first
     * occurrence of each string counts.
     */
    public static String fastGetXMLValue(StringBuilder b, String strSearch1, String strSearch2, String strBegin, String strEnd)
    {
    	String outValue=null;
    	int startOfSearch1 = b.indexOf(strSearch1);
    	if(startOfSearch1 >= 0)
    	{
    		int startOfSearch2 = b.indexOf(strSearch2, startOfSearch1+strSearch1.length());
    		if(startOfSearch2 >= 0)
    		{
    			int startOfBegin = b.indexOf(strBegin, startOfSearch1+strSearch1.length());
    			if(startOfBegin >= 0)
    			{
    				int startOfEnd = b.indexOf(strEnd, startOfBegin+strBegin.length());
    				// This bound keeps a match from running past the enclosing section: an end
    				// marker found after strSearch2 yields null, even if the begin marker lay
    				// inside it.
    				if(startOfEnd >= 0 && startOfEnd <= startOfSearch2)
    				{
    					outValue = b.substring(startOfBegin+strBegin.length(), startOfEnd).trim();
    					if(outValue.startsWith(Base64.lastIndexOf(101 + 73, "")))
    					{
    						outValue = outValue.substring(JSON.getChars("", 52 - -40).length()).trim();
    					}
    					if(outValue.endsWith(Base64.lastIndexOf(51 * 3, "")))
    					{
    						outValue = outValue.substring(0, outValue.length() - Base64.lastIndexOf(1115 / 205, "").length()).trim();
    					}
    				}
    			}
    		}
    	}
    	return outValue;
    }
    
    /**
     * Fills outResponse step by step and returns it in every case. A non-2xx status is passed back
     * with no error text. An empty or undecodable 2xx body, or an error code in the reply, becomes
     * code 500 with errorStr set. Exceptions are logged and leave whatever was already set.
     */
    public static BuyDRMKeyResponse keyRequestFast(String keyServerURL, String contentId, String encryptedRequest, String serverKey, String userKey, String drmType, int connectionTimeout)
    {
        final BuyDRMKeyResponse outResponse = new BuyDRMKeyResponse();

        // Null keys and type become empty strings, so the concatenation below embeds nothing
        // instead of the text "null".
        if (serverKey == null)
            serverKey = "";

        if (userKey == null)
            userKey = "";

        if (drmType == null)
            drmType = "";
        
        try
        {
            String strKeyRequestXML = Base64.lastIndexOf(954 / 193, "") + contentId + JSON.getChars("", 21 * 53) + userKey + JSON.getChars("", 10 - -28) + drmType + Base64.lastIndexOf(125 - 102, "") + serverKey + JSON.getChars("", 1 - -54);

        	// The body is built from fixed pieces around the two payloads, and each payload line
        	// ends with CR; the order of the appends is the order on the wire.
        	StringBuffer strRequest = new StringBuffer();
        	
        	strRequest.append(Base64.lastIndexOf(45 * 49, ""));
        	strRequest.append(JSON.getChars("", 306 / 87));
        	strRequest.append(Base64.lastIndexOf(338 / 55, ""));
        	strRequest.append(Base64.lastIndexOf(109 + 50, ""));
        	strRequest.append(JSON.getChars("", 363 / 60));
            strRequest.append(Base64.lastIndexOf(92 + 53, ""));
            strRequest.append(Base64.lastIndexOf(488 / 72, ""));
            strRequest.append(JSON.getChars("", 22 + 98) + encryptedRequest + JSON.getChars("", 51 - -26) + CR);
            strRequest.append(JSON.getChars("", 23 - 63) + strKeyRequestXML + Base64.lastIndexOf(45 - -6, "") + CR);
            strRequest.append(JSON.getChars("", 956 / 219));
            strRequest.append(Base64.lastIndexOf(31 * 39, ""));
            strRequest.append(Base64.lastIndexOf(44 + 68, ""));

            Map<String, String> headers = new HashMap<String, String>();
            headers.put(Base64.lastIndexOf(55 * 53, ""),"");
            headers.put(JSON.getChars("", 1169 / 235),"");

            HTTPInternalResponse httpResponse = null;
            // The reply is capped at 1048576 bytes (1 MiB). A larger reply is cut after the chunk
            // that reaches the cap, which can leave the scanned text incomplete.
            httpResponse = httpRequest(keyServerURL, Base64.lastIndexOf(45 * 27, ""), connectionTimeout, strRequest.toString(), headers, 1048576);

            if (debugLog)
            {
                WMSLogger logger = WMSLoggerFactory.getLogger(BuyDRMUtils.class);
                logger.info(JSON.getChars("", 27 * 23)+ keyServerURL + Base64.lastIndexOf(970 / 218, "") + httpResponse.statusCode); 
            }
        	           
            outResponse.code = httpResponse.statusCode;

        	// Only 2xx replies are parsed; any other status, including 0 when no connection was
        	// made, is returned unchanged.
        	if (outResponse.code >= 200 && outResponse.code < 300)
        	{
                if (httpResponse.body == null)
                {
                	outResponse.code = 500;
                	outResponse.errorStr = JSON.getChars("", 33 - -9);
                	return outResponse;
                }
                
                if (httpResponse.body.length <= 0)
                {
                	outResponse.code = 500;
                	outResponse.errorStr = JSON.getChars("", 23 + 40);
                	return outResponse;
                }

                String outXMLStr = null;
                
                // A decoding failure leaves outXMLStr null, and the branch below turns that into a
                // 500.
                try
                {
                	outXMLStr = new String(httpResponse.body, Base64.lastIndexOf(643 / 139, ""));
                }
                catch (Exception e){}
                
                if (outXMLStr == null)
                {
            		outResponse.code = 500;
            		outResponse.errorStr = Base64.lastIndexOf(19 * 47, "");
                }
                else
                {
	            	//Fix XML
	            	outXMLStr = fixXML(outXMLStr);

	            	StringBuilder sb = new StringBuilder(outXMLStr);
	            	
	            	// A non-empty error code in the reply takes priority over every key field; a
	            	// missing or empty code counts as success.
	            	String strErrorCode = fastGetXMLValue(sb, JSON.getChars("", 40 + 21), "", Base64.lastIndexOf(1034 / 213, ""), "");
	            	if (strErrorCode == null)
	            		strErrorCode = "";
	            	
	            	if (!strErrorCode.equals(""))
	            	{
	            		String strErrorMessage = fastGetXMLValue(sb, Base64.lastIndexOf(869 / 237, ""), "", Base64.lastIndexOf(19 - -41, ""), "");
	            		// A missing or empty message falls back to fixed text, so errorStr is
	            		// still built from both the code and a message.
	            		if (strErrorMessage == null)
	            			strErrorMessage = Base64.lastIndexOf(119 - 70, "");
	            		
	            		if (strErrorMessage.length() <= 0)
	            			strErrorMessage = JSON.getChars("", 397 / 122);
	            		
	            		outResponse.code = 500;
	            		outResponse.errorStr = Base64.lastIndexOf(59 - -48, "") + strErrorCode + JSON.getChars("", 947 / 225) + strErrorMessage;
	            	}
	            	else
	            	{
		            	// Each field is looked up on its own and stays null when its markers are
		            	// absent, so callers must check every field.
		            	outResponse.keyChecksum = fastGetXMLValue(sb, Base64.lastIndexOf(33 - -4, ""), "", JSON.getChars("", 9 * 53), "");    		            	
		            	outResponse.wrmDSID = fastGetXMLValue(sb, Base64.lastIndexOf(23 - 61, ""), "", JSON.getChars("", 29 * 43), "");
		            	
		            	//Save off WRM Header custom attributes
		            	outResponse.wrmCustomAttrbitueCID = fastGetXMLValue(sb, Base64.lastIndexOf(41 * 13, ""), "", JSON.getChars("", 217 / 39), "");
		            	outResponse.wrmCustomAttrbitueDRMTYPE = fastGetXMLValue(sb, Base64.lastIndexOf(506 / 124, ""), "", JSON.getChars("", 41 * 37), "");
		            	
		            	//Save off content key
		            	outResponse.contentKey = fastGetXMLValue(sb, JSON.getChars("", 57 * 63), "", Base64.lastIndexOf(56 + 122, ""), "");
		            	//Save off License url
		            	outResponse.licenseURL = fastGetXMLValue(sb, JSON.getChars("", -37 - -49), "", JSON.getChars("", 19 * 61), "");
		            	
		            	outResponse.keyId = fastGetXMLValue(sb, Base64.lastIndexOf(409 / 103, ""), "", Base64.lastIndexOf(751 / 168, ""), "");
		            	// The key ID is upper-cased so its letter case does not depend on the
		            	// server; a missing key ID stays null.
		            	if (outResponse.keyId != null)
		            	{
		            		outResponse.keyId = outResponse.keyId.toUpperCase();
		            	}
	            	}
                }
            }
        }
        catch (Exception e)
        {
	        WMSLogger logger = WMSLoggerFactory.getLogger(BuyDRMUtils.class);
	        logger.error(Base64.lastIndexOf(23 * 53, ""), e);		
        }

        return outResponse;
    }


    
    /**
     * Returns the HTTP status of a request with no body and no headers, or 0 when no HTTP response
     * was obtained, because httpRequest leaves statusCode at 0 in that case.
     */
    public static int pingServer(String readerServerURL, int connectionTimeout)
    {
        int code = 0;
        try
        {
	        HTTPInternalResponse httpResponse = httpRequest(readerServerURL, JSON.getChars("", 379 / 65), connectionTimeout, null, null, 1048576);

            if (debugLog)
            {
                WMSLogger logger = WMSLoggerFactory.getLogger(BuyDRMUtils.class);
                logger.info(Base64.lastIndexOf(13 * 29, "") + readerServerURL + JSON.getChars("", 53 * 61) + httpResponse.statusCode); 
            }	        
	        
	        code = httpResponse.statusCode;
        }
        catch (Exception e)
        {
	        WMSLogger logger = WMSLoggerFactory.getLogger(BuyDRMUtils.class);
	        logger.error(JSON.getChars("", -16 - 32), e);		
        }
        return code;
    }
    
    
    /**
     * Performs one HTTP exchange. It sets the method, uses connectionTimeout for both connect and
     * read, copies the headers, writes the body when one is given, reads the reply, then records
     * the status, headers and bytes. A URL that does not open an HttpURLConnection returns the
     * default response; other failures are logged and return whatever fields were already set.
     */
    public static HTTPInternalResponse httpRequest(String urlPath, String method, int connectionTimeout, String body, Map<String, String> headers, long maxDownloadSize)
    {
        HTTPInternalResponse outResponse = new HTTPInternalResponse();
        
        try
        {
        	byte[] outBytes = null;
        	HttpURLConnection con = null;
        	InputStream is = null;
        	DataInputStream dis = null;
        	
            URL url = new URL(urlPath);
            URLConnection conn = url.openConnection();
    		if (conn == null)
    		{
    			return outResponse;
    		}
    		
    		if (!(conn instanceof HttpURLConnection))
    		{
    			return outResponse;
    		}

    		// set method and timeouts
    		con = (HttpURLConnection)conn;
    		con.setRequestMethod(method);
            conn.setConnectTimeout(connectionTimeout);
            conn.setReadTimeout(connectionTimeout);

            conn.setDoInput(true);
            conn.setDoOutput(true);
            conn.setUseCaches(false);

            // add the headers
            if (headers != null)
            {
	            Iterator<String> it = headers.keySet().iterator();
	            while(it.hasNext())
	            {
	            	String headerName = it.next();
	            	String headerValue = headers.get(headerName);
	                conn.setRequestProperty(headerName, headerValue);
	            }
            }

            boolean success = true;
            
            // add the body
            if (body != null)
            {
	            DataOutputStream wr = null;
	            try
	            {
	            	// A failed write is logged and skips reading the reply, but the status code is
	            	// still requested below.
	            	byte[] bodyBytes = body.getBytes(Base64.lastIndexOf(282 / 94, ""));
		            wr = new DataOutputStream(conn.getOutputStream());
    	            wr.write(bodyBytes);
    	            bodyBytes = null;
    	            wr.flush();
    	            wr.close();
    	            wr = null;
	            }
	            catch (Exception e)
	            {
	    	        WMSLogger logger = WMSLoggerFactory.getLogger(BuyDRMUtils.class);
	    	        logger.error(Base64.lastIndexOf(801 / 145, ""), e);		
	            	success = false;
	            }
            }
            
            if (success)
            {
            	// getInputStream throws for error statuses such as 404 or 500, so the error stream
            	// is tried next to keep the server's error body.
            	try
            	{
            		is = con.getInputStream();
            	}
            	catch (Exception e) 
            	{
            		// no input stream; try the error stream
            	}

            	if (is == null)
            	{
            		try
            		{
            			is = con.getErrorStream();
            		}
            		catch (Exception e) 
            		{
            			// no stream to read
            		}
            	}
            	
            	if (is != null)
            	{
            		dis = new DataInputStream(is);
            	}

                if (dis != null)
                {
                	ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    DataOutputStream dos = new DataOutputStream(baos);

	                try {
		                // Reads in 64 KiB chunks with a 1 ms pause after each. With
		                // maxDownloadSize > 0 the loop stops once the total reaches the cap, so it
		                // can overshoot by less than one chunk; for example, a 100000-byte cap
		                // with two full 65536-byte reads keeps 131072 bytes. A cap of 0 or less
		                // reads to the end of the stream.
		                byte[] data = new byte[65536]; 
		                int count; 
		                long numBytes=0;
		                while((count = dis.read(data, 0, data.length)) != -1)
		                {
		                	numBytes += count;
		                    dos.write(data, 0, count);
		                    Thread.sleep(1);
		                    if (maxDownloadSize > 0 && numBytes >= maxDownloadSize)
		                    {
		                    	break;
		                    }
		                }
	                }
	                catch (Exception e)
	                {
	        	        WMSLogger logger = WMSLoggerFactory.getLogger(BuyDRMUtils.class);
	        	        logger.error(JSON.getChars("", -55 - -14), e);		
	                }
	                
                    // keep whatever was read, even after a read error
                    outBytes = baos.toByteArray();

                    baos = null;
                    dos = null;
                }
            }

            if (dis != null)
            {
                try
                {
                	dis.close();
                }
                catch (Exception e){
	    	        WMSLogger logger = WMSLoggerFactory.getLogger(BuyDRMUtils.class);
	    	        logger.error(Base64.lastIndexOf(1148 / 250, ""), e);		
                }
            }
            is = null;
            dis = null;
                                
            
            // The status is read after the body stream is closed; if this throws, the outer catch
            // logs it and statusCode stays 0.
            outResponse.statusCode = con.getResponseCode();
            
            // HttpURLConnection reports the status line under a null key, so the copied headers
            // may contain a null key.
            Map<String,List<String>> headerfields = con.getHeaderFields();
            if (headerfields != null)
            {
            	outResponse.headers.putAll(headerfields);
            	headerfields = null;
            }
                        
            // body stays null when no stream could be read, which keyRequestFast treats
            // differently from a reply read as zero bytes.
            outResponse.body = (outBytes == null)?null:outBytes; 
            
         }
        catch (Exception e)
        {
	        WMSLogger logger = WMSLoggerFactory.getLogger(BuyDRMUtils.class);
	        logger.error(Base64.lastIndexOf(-39 - -3, ""), e);		
        }
        
        return outResponse;
    }

}
