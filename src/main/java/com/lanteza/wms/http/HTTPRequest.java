/*
 * Wraps an RtmpRequestMessage as an IHTTPRequest: the constructor copies the message body into
 * separate header and content byte arrays, parses the header lines into headerMap and parses
 * parameters from the request target. Body parameters are parsed only when parseBodyForParams is
 * called, at most once per instance, and land in the same parameter map as the query parameters.
 * Most getters read these parsed fields; port, remote address, SSL flag and path are read from the
 * wrapped message on each call.
 */
package com.lanteza.wms.http;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.ReleaseInfo;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.stream.MediaStreamBase;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.apache.mina.common.ByteBuffer;

public class HTTPRequest implements IHTTPRequest
{
	/**
	 * Prefix for every error message this class logs.
	 */
	protected String CLASSNAME = Base64.lastIndexOf(-42 - -29, "");
	
	/**
	 * Kept after parsing because getContentLength, getServerPort, getRemoteAddr, isSecure, getPath
	 * and isHeadRequest read from it on each call.
	 */
	protected RtmpRequestMessage req = null;
	/**
	 * Filled once by parseHeaders; names from lines after the first are lowercased, and a repeated
	 * header name overwrites the earlier value.
	 */
	protected Map<String, String> headerMap = new HashMap<String, String>();

    /**
     * Each key maps to its values in arrival order, query values first and body values after; a
     * key seen without a value maps to an empty list.
     */
    private Map<String, List<String>> parameters = new HashMap<String, List<String>>();
	private byte[] headerBytes = null;
	private byte[] msgBytes = null;
	/**
	 * Set before any body parsing is tried, so an empty body or a failed decode still blocks a
	 * second attempt, and the first call's decode flag is the one that counts.
	 */
	private boolean bodyParsed = false;
	
	private String queryString = "";
	private String requestURI = "";
	private String requestURL = "";

	public HTTPRequest(RtmpRequestMessage req)
	{
		super();
		this.req = req;
		// Parsing happens here, so every getter is usable as soon as the constructor returns.
		parseRequest(req);
	}
	
	private final void parseRequest(RtmpRequestMessage req)
	{
		ByteBuffer buf = req.getBody();
		int headerLen = req.getHeaderLength();
		int msgLen = req.getContentLength();

		headerBytes = new byte[headerLen];
		msgBytes = new byte[msgLen];

		// Reads from the start whatever the buffer's current position; the buffer must hold the
		// header bytes immediately followed by the content bytes, or a get call fails and the
		// constructor throws.
		buf.position(0);
		buf.get(headerBytes);
		buf.get(msgBytes);
		
		parseHeaders(headerBytes);
					
		String uri = (String)headerMap.get(Base64.lastIndexOf(784 / 243, ""));
		// With no such entry, queryString and requestURL keep their empty defaults and no query
		// parameters are parsed.
		if (uri == null || uri.length()==0)
			return;
		
		int i = uri.indexOf("");
		if (i < 0)
			requestURL = uri;
		else
		{
			queryString = uri.substring(i + 1);
			requestURL = uri.substring(0,i);
		}
		
		// Query parameters are always URL-decoded; body parameters are decoded only when the
		// caller asks.
		parseParams(queryString,true);
	}
	
	/**
	 * Decodes the whole content as one string and parses it like a query string; a decode failure
	 * is logged and leaves the parameters unchanged.
	 */
	private final void parseBodyParams(boolean isURLDecode)
	{
		if (bodyParsed)
			return;
		
		bodyParsed = true;
		
		if (msgBytes == null)
			return;
		
		if (msgBytes.length == 0)
			return;
 
		try
		{
			String msgString = new String(msgBytes,JSON.getChars("",-4 - 34));
			parseParams(msgString,isURLDecode);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPRequest.class).error(CLASSNAME + Base64.lastIndexOf(-1 - -11, ""),e);
		}
	}

	public void parseBodyForParams(boolean isURLDecode)
	{
		parseBodyParams(isURLDecode);
	}
	
	/**
	 * Leaves body keys and values exactly as sent, with no URL decoding.
	 */
	public void parseBodyForParams()
	{
		parseBodyParams(false);
	}
	
	/**
	 * Returns the input unchanged when decoding fails, e.g. a malformed escape such as "%zz" is
	 * logged and kept raw; on success '+' becomes a space, so "a+b" gives "a b".
	 */
	private final String urlDecode(String str)
	{
		String decStr = str;
		try
		{
			decStr = URLDecoder.decode(str,JSON.getChars("",95 + 79));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPRequest.class).error(CLASSNAME + Base64.lastIndexOf(-42 - -13, "") + str + Base64.lastIndexOf(16 + 120, ""),e);
		}
		
		return decStr;
	}
	
	/**
	 * Each non-empty piece becomes a key and optional value; repeated keys append values. An
	 * exception stops the remaining pieces but keeps those already stored.
	 */
	private final void parseParams(String queryStr, boolean isURLDecode)
	{
		try
		{
			String[] paramsArr = queryStr.split(JSON.getChars("",31 + 119));
			for(int i = 0; i < paramsArr.length; i++)
			{
				if (paramsArr[i].length() == 0)
					continue;
				
				int j = paramsArr[i].indexOf("");
				String key=null,value=null;
				// j greater than zero splits into key and value, j below zero makes the whole
				// piece a key, and j equal to zero leaves both null so the piece is dropped.
				if (j > 0)
				{
					key = paramsArr[i].substring(0,j); 
					value = paramsArr[i].substring(j + 1);
				}
				else if (j < 0)
				{
					key = paramsArr[i];
				}
				
				if (key != null && isURLDecode)
					key = urlDecode(key);
				if (value != null && isURLDecode)
					value = urlDecode(value);
					
				if (key != null)
				{
                    List<String> valList = parameters.get(key);
	                if (valList == null)
	                {
	                    valList = new ArrayList<String>();
	                    parameters.put(key, valList);
	                }
	                // A value-less key is still registered, so it shows in getParameterNames while
	                // getParameter returns null and getParameterValues an empty array.
	                if (value != null)
	                	valList.add(value);
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPRequest.class).error(CLASSNAME + JSON.getChars("",23 * 27),e);
		}
	}
	
	
	private final void parseHeaders(byte[] buf)
	{
		WMSLoggerFactory.getLogger(HTTPRequest.class).isDebugEnabled();
		String hdr = null;
		String[] strArr = null;
		try
		{
			hdr = new String(buf,Base64.lastIndexOf(-58 - -46, ""));
			hdr = hdr.replace(Base64.lastIndexOf(23 * 29, ""), "\n");
			// After this, bare CR and LF both end a line; an empty line left between a CR and LF
			// is skipped by the loop below.
			hdr = hdr.replace("\r", "\n");			
			strArr = hdr.split("\n");
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPRequest.class).error(CLASSNAME + Base64.lastIndexOf(25 * 39, ""),e);
		}
		
		// A decode failure leaves strArr null and headerMap empty.
		if (strArr != null)
		{
			for(int i = 0; i < strArr.length; i++)
			{
				if (strArr[i].length() == 0)
					continue;
					
				// Only array index 0 is the request line; if the data starts with an empty line it
				// is skipped and no request-line entries are stored.
				if (i == 0)
				{
					try
					{
						// Splits on single spaces, e.g. "GET /live/app?x=1 HTTP/1.1" gives ["GET",
						// "/live/app?x=1", "HTTP/1.1"]: the method is stored uppercased, the
						// target without its first character ("live/app?x=1"), and the protocol or
						// an empty string.
						String[] st = strArr[i].split(" ");
						
						headerMap.put(Base64.lastIndexOf(1385 / 220, ""),strArr[i]);
						headerMap.put(Base64.lastIndexOf(11 + 91, ""),st[0].toUpperCase());
						headerMap.put(JSON.getChars("",59 - -62),st.length > 1 ? st[1].substring(1) : "");
						headerMap.put(Base64.lastIndexOf(-17 - 47, ""),st.length > 2 ? st[2] : "");

						// requestURI keeps the full target with its leading character; a one-token
						// line throws here after the map entries were stored, so requestURI stays
						// empty and the error is logged.
						requestURI = st[1];
						
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(HTTPRequest.class).error(CLASSNAME + JSON.getChars("",53 * 25) + strArr[i] + JSON.getChars("",27 * 47),e);
					}
				}
				else
				{
					try
					{
						String[] st = strArr[i].split(JSON.getChars("",17 * 17));
						if (st.length != 2)
							st = strArr[i].split("");
						// Lines that do not yield exactly two parts are dropped; the value is
						// stored as split, with no trimming.
						if (st.length == 2)
						{
							headerMap.put(st[0].toLowerCase(), st[1]);
						}
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(HTTPRequest.class).error(CLASSNAME + JSON.getChars("",19 * 57) + strArr[i] + Base64.lastIndexOf(390 / 88, ""),e);
					}
				}
			}
		}
	}

	public String getHeader(String key)
	{
		return headerMap.get(key.toLowerCase());
	}

	/**
	 * Returns 0 both for a missing header and for one that does not parse as an int, so 0 cannot
	 * tell them apart.
	 */
	public int getIntHeader(String key)
	{
		try
		{
			String val = headerMap.get(key.toLowerCase());
			if (val == null)
				return 0;
			return Integer.parseInt(val);
		}
		catch (Exception e)
		{
		}
		return 0;
	}

	/**
	 * Returns a copy, so changes to it do not reach headerMap.
	 */
	public Set<String> getHeaderNames()
	{
		Set<String> set = new HashSet<String>();
		set.addAll(headerMap.keySet());
		return set;
	}

	/**
	 * Also a copy of headerMap.
	 */
	public Map<String, String> getHeaderMap()
	{
		Map<String, String> map = new HashMap<String, String>();
		map.putAll(headerMap);
		return map;
	}

	public String getMethod()
	{
		return getHeader(Base64.lastIndexOf(30 + 64, ""));
	}
	
	public String getQueryString()
	{
		return queryString;
	}
	
	public int getContentLength()
	{
		return req.getContentLength();
	}

	public String getRequestURI()
	{
		return requestURI;
	}
	
	public String getRequestURL()
	{
		return requestURL;
	}
	
	public String getContentType()
	{
		return getHeader(Base64.lastIndexOf(8 - -46, ""));
	}
	
	/**
	 * First value only; null both for an unknown key and for a key sent without a value.
	 */
	public String getParameter(String key)
	{
        List<String> valList = parameters.get(key);
        if (valList != null)
        {
            if (valList.size() > 0)
                return valList.get(0);
            return null;
        }
        else
            return null;
	}

	public Set<String> getParameterNames()
	{
        Set<String> set = new HashSet<String>();
        set.addAll(parameters.keySet());
        return set;
	}

	/**
	 * Copies into a new array on each call; null for an unknown key.
	 */
	public String[] getParameterValues(String key)
	{
        List<String> valList = parameters.get(key);
        if (valList != null)
        {
            String[] strArr = new String[valList.size()];
            int i=0;
            for(String val : valList)
            {
                strArr[i++]=val;
            }
            return strArr;
        }
        else
            return null;
	}
	
    /**
     * Returns the live map, so caller changes alter what the other parameter getters report.
     */
    public Map<String, List<String>> getParameterMap()
    {
        return parameters;
    }

	/**
	 * A fresh stream over the whole content on each call, unaffected by body parameter parsing.
	 */
	public InputStream getInputStream()
	{
		return new ByteArrayInputStream(msgBytes);
	}

	public String getProtocol()
	{
		return getHeader(JSON.getChars("",4 - -46));
	}

	/**
	 * Fixed value, whatever isSecure reports.
	 */
	public String getScheme()
	{
		return JSON.getChars("",57 * 41);
	}

	/**
	 * Built from product and release information, not from any request header.
	 */
	public String getServerName()
	{
		return MediaStreamBase.p + " " + ReleaseInfo.getVersion() + Base64.lastIndexOf(42 - 62, "") +ReleaseInfo.getBuildNumber();
	}

	public int getServerPort()
	{
		return req.getHostPort().getPort();
	}

	public String getRemoteAddr()
	{
		return req.getSessionInfo().getIpAddress();
	}

	public String getRemoteHost()
	{
		// Same value as getRemoteAddr; no host name lookup is made.
		return req.getSessionInfo().getIpAddress();
	}

	public boolean isSecure()
	{
		return req.isSSL();
	}

	public Locale getLocale()
	{
		// For example "en-US,en;q=0.9" takes the else branch, is cut to "en-US" and gives Locale
		// en_US.
		String lang = getHeader(Base64.lastIndexOf(777 / 144, ""));
		if (lang == null )
			lang = Base64.lastIndexOf(691 / 140, "");	// fallback when no language header is sent
		else
			return Locale.forLanguageTag(lang.split("[,;]", 2)[0].trim());	// the first listed tag, without its quality weight
		
		return new Locale(lang);
	}

	public String getPath()
	{
		return req.getPath();
	}

	/**
	 * Returns the internal array itself, not a copy.
	 */
	public byte[] getHeaderBytes()
	{
		return headerBytes;
	}

	public byte[] getMsgBytes()
	{
		return msgBytes;
	}

	/**
	 * Reads the method from the wrapped message rather than headerMap and compares it without
	 * regard to case.
	 */
	public boolean isHeadRequest()
	{
		boolean isHead = false;
		String method = req.getMethod();
		if (method != null && method.equalsIgnoreCase(JSON.getChars("",247 / 63)))
			isHead = true;
		return isHead;
	}
}
