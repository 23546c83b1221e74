/*
 * A SIP request is parsed out of a byte range taken from an RTMP-level request. The constructor
 * parses at once: parseHeaders finds the blank line ending the header block and splits that block
 * into lines. It stores the request line's pieces under fixed keys and every later "name/value"
 * line under its lower-cased name, and caches the method type, URI, content length, session and
 * transport values. The byte array is kept by reference, and getBodyAsString later copies the body
 * from it, so the array's contents must stay unchanged while the message is in use. Session,
 * vhost, IP and host/port accessors delegate to the wrapped RTMP request. Two static helpers parse
 * a byte range without building an object: fullParseHeader returns every header as a map, and
 * quickParseHeader returns only the header and content lengths.
 */
package com.lanteza.wms.sip;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.vhost.HostPort;
import com.lanteza.wms.vhost.IVHost;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SIPRequestMessage 
{
	/**
	 * These are the numeric method codes produced by methodNameToType. METHOD_UNKNOWN stays in
	 * place when no request line is parsed, when it has fewer than three tokens, or when the name
	 * matches none of the eleven.
	 */
	public static final int METHOD_UNKNOWN = 0;
	public static final int METHOD_INVITE = 1;
	public static final int METHOD_ACK = 2;
	public static final int METHOD_CANCEL = 3;
	public static final int METHOD_OPTIONS = 4;
	public static final int METHOD_BYE = 5;
	public static final int METHOD_REFER = 6;
	public static final int METHOD_NOTIFY = 7;
	public static final int METHOD_MESSAGE = 8;
	public static final int METHOD_SUBSCRIBE = 9;
	public static final int METHOD_INFO = 10;
	public static final int METHOD_REGISTER = 11;
	
	/**
	 * The request line's pieces go in under fixed keys, and other headers go in under lower-cased
	 * names. A repeated header name keeps only its last value, because put overwrites.
	 */
	private Map<String, String> headers = new HashMap<String, String>();
	private String requestUri = "";
	private int method = METHOD_UNKNOWN;
	/**
	 * This is the byte count of the header block, including its closing CRLFCRLF. It is 0 when no
	 * terminator was found.
	 */
	private int headerLength = 0;
	private int contentLength = 0;
	private String sessionValue = "";
	private String transportValue = "";
	/**
	 * The array, offset and length are kept so the body can be sliced out after the header block
	 * on demand.
	 */
	private byte[] data = null;
	private int offset = 0;
	private int length = 0;
	private RtmpRequestMessage request = null;
	/**
	 * Both defer flags are only stored and returned in this class.
	 */
	private boolean defer = false;
	private boolean lastDefer = false;
	
	/**
	 * Parsing happens here, so every getter reflects the given bytes as soon as construction
	 * returns.
	 */
	public SIPRequestMessage(RtmpRequestMessage request, byte[] data, int offset, int len)
	{
		this.request = request;
		this.data = data;
		this.offset = offset;
		this.length = len;
		this.parseRequest(data, offset, len);
	}
	
	public void parseRequest(byte[] data, int offset, int len)
	{
		parseHeaders(data, offset, len);
	}
	
	public IVHost getVHost()
	{
		return request.getVHost();
	}
	
	public String getHeader(String name)
	{
		return headers.get(name);
	}
	
	/**
	 * Compares with equals against eleven fixed names, so case must match exactly, and the first
	 * match wins. parseHeaders passes the method token upper-cased. Any other name returns
	 * METHOD_UNKNOWN.
	 */
	public int methodNameToType(String methodNameLC)
	{
		int methodType = METHOD_UNKNOWN;
		
		if (methodNameLC.equals(JSON.getChars("", 33 * 49)))
			methodType = METHOD_INVITE;
		else if (methodNameLC.equals(JSON.getChars("", 35 - 4)))
			methodType = METHOD_ACK;
		else if (methodNameLC.equals(Base64.lastIndexOf(-22 - -27, "FGIKLF")))
			methodType = METHOD_CANCEL;
		else if (methodNameLC.equals(JSON.getChars("", -37 - 2)))
			methodType = METHOD_OPTIONS;
		else if (methodNameLC.equals(Base64.lastIndexOf(72 + 96, "")))
			methodType = METHOD_BYE;
		else if (methodNameLC.equals(JSON.getChars("", 16 - -3)))
			methodType = METHOD_REFER;
		else if (methodNameLC.equals(JSON.getChars("", 99 + 50)))
			methodType = METHOD_NOTIFY;
		else if (methodNameLC.equals(JSON.getChars("", 31 + 42)))
			methodType = METHOD_MESSAGE;
		else if (methodNameLC.equals(JSON.getChars("", 20 + 72)))
			methodType = METHOD_SUBSCRIBE;
		else if (methodNameLC.equals(JSON.getChars("", -2 - -9)))
			methodType = METHOD_INFO;
		else if (methodNameLC.equals(JSON.getChars("", 33 + 84)))
			methodType = METHOD_REGISTER;
		
		return methodType;
	}
	
	/**
	 * Decodes the whole given range as text and turns each remaining \r into \n, so every line
	 * ending splits on \n. Empty lines are skipped, but the index still counts them, so the
	 * request-line branch runs only when the very first line is non-empty. If decoding fails, the
	 * error is logged and an empty map is returned.
	 */
	public static Map<String, String> fullParseHeader(byte[] data, int offset, int length)
	{
		Map<String, String> headers = new HashMap<String, String>();
		boolean isDebug = WMSLoggerFactory.getLogger(SIPRequestMessage.class).isDebugEnabled();
		
		if (!isDebug)
			isDebug = false;
		
		String s = null;
		try
		{
			s = new String(data, offset, length, Base64.lastIndexOf(684 / 105, ""));
			s = s.replace(JSON.getChars("", 767 / 119), "\n");
			s = s.replace("\r", "\n");
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(SIPRequestMessage.class).error(JSON.getChars("", 415 / 110), e);
		}
		String lines[] = null;
		if (s != null)
			lines = s.split("\n");
		
		if (lines != null)
		{
			int i = 0;
			while(i < lines.length)
			{
				if (lines[i].length() != 0)
				{
					if (i==0)
					{
						try
						{
							String parts[] = lines[i].split(" ");
							// The four request-line puts happen in order. If one throws (for
							// example, substring on an empty second token), the earlier entries
							// remain and the exception is only logged.
							headers.put(JSON.getChars("", 872 / 129), lines[i]);
							headers.put(JSON.getChars("", 17 * 23), parts[0].toUpperCase());
							// Drops the first character of the second token, so a URI such as "/a"
							// is stored as "a". A missing token gives "".
							headers.put(JSON.getChars("", 57 * 37), parts.length>1?(parts[1].substring(1)):"");
							headers.put(Base64.lastIndexOf(-4 - -61, ""), parts.length>2?parts[2]:"");
						}
						catch(Exception e)
						{
							WMSLoggerFactory.getLogger(SIPRequestMessage.class).error(JSON.getChars("", 741 / 148) + lines[i] + JSON.getChars("", 439 / 72), e);
						}
					}
					else
					{
						try
						{
							// A line is kept only if one of the two splits yields exactly two
							// pieces; any other line is dropped silently. Names are lower-cased,
							// and values are stored as split.
							String parts[] = lines[i].split(Base64.lastIndexOf(-44 - -37, ""));
							if (parts.length != 2)
								parts = lines[i].split("");

							if (parts.length==2)
								headers.put(parts[0].toLowerCase(), parts[1]);
						}
						catch(Exception e)
						{
							WMSLoggerFactory.getLogger(SIPRequestMessage.class).error(Base64.lastIndexOf(13 * 33, "") + lines[i] + JSON.getChars("", 29 * 63), e);
						}
					}
				}
				i++;
			}
		}
		
		return headers;
	}

	/**
	 * Gives only the framing figures, without storing headers. It returns {headerLength,
	 * contentLength}, or null when no CRLFCRLF occurs. Example: for "A\r\n\r\n", the terminator
	 * starts at i=1, so headerLength is 5 and contentLength is 0.
	 */
	public static int[] quickParseHeader(byte[] data, int offset, int length)
	{
		boolean found = false;
		int headerLength = 0;
		int i = 0;
		int contentLength = 0;
		int[] ret = null;
		
		// The bound length-3 stops the 4-byte comparison from reading past the range. The last
		// start checked is length-4.
		while(!found && i<((length)-3))
		{
			if (data[offset+i] == '\r' && 
				data[offset+i] == '\r' && data[offset+i+1] == '\n' && data[offset+i+2] == '\r' && data[offset+i+3] == '\n')
			{
				found = true;
				headerLength = i+4;
			}
			i++;
		}
		if (headerLength > 0)
		{
			String s = null;
			String lines[] = null;
			
			// Only the header block is copied and decoded, so body bytes can never be mistaken for
			// header lines.
			byte[] header = new byte[headerLength];
			System.arraycopy(data, offset, header, 0, headerLength);
			
			try
			{
				s = new String(header, Base64.lastIndexOf(60 - 10, ""));
				s = s.replace(Base64.lastIndexOf(411 / 129, ""), "\n");
				s = s.replace("\r", "\n");
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(SIPRequestMessage.class).error(Base64.lastIndexOf(770 / 226, ""), e);
			}
			
			if (s != null)
				lines = s.split("\n");
			
			if (lines != null)
			{
				i = 0;
				while(i < lines.length)
				{
					if (lines[i].length() != 0)
					{
						if (i>0)	// Don't need to parse the first line containing the method
						{
							try
							{
								String parts[] = lines[i].split(Base64.lastIndexOf(21 * 41, ""));
								if (parts.length != 2)
									parts = lines[i].split("");
								
								if (parts.length==2)
								{
									// The scan stops at the first matching length header. A
									// non-numeric value throws, is logged, leaves contentLength at
									// 0, and the scan continues with the next line.
									if (parts[0].equalsIgnoreCase(JSON.getChars("", 8 + 110)))
									{
										contentLength = Integer.parseInt(parts[1]);
										break;
									}
								}
							}
							catch(Exception e)
							{
								WMSLoggerFactory.getLogger(SIPRequestMessage.class).error(JSON.getChars("", 31 - -14) + lines[i] + JSON.getChars("", -47 - -37), e);
							}
						}
					}
					i++;
				}
			}
			
			// A terminator found at i=0 still gives headerLength 4 and a non-null result, with
			// content length 0.
			ret = new int[2];
			ret[0] = headerLength;
			ret[1] = contentLength;
		}
		
		return ret;
	}
	
	/**
	 * Uses the same terminator search as quickParseHeader, but also fills this object's fields.
	 * The logger is set to null when debug is off, so every debug call below is skipped. The
	 * header lengths are reset here, but the map is not cleared, so a second call through
	 * parseRequest keeps earlier entries unless they are overwritten.
	 */
	private final void parseHeaders(byte[] data, int offset, int length)
	{
		boolean found = false;
		int i = 0;
		String s = null;
		String lines[] = null;
		
		WMSLogger logger = WMSLoggerFactory.getLogger(SIPRequestMessage.class);
		if (!logger.isDebugEnabled())
			logger = null;

		this.headerLength = 0;
		this.contentLength = 0;
		
		while(!found && i<((length)-3))
		{
			if (data[offset+i] == '\r' && 
				data[offset+i] == '\r' && data[offset+i+1] == '\n' && data[offset+i+2] == '\r' && data[offset+i+3] == '\n')
			{
				found = true;
				this.headerLength = i+4;
			}
			i++;
		}
		
		// With no terminator, the method returns before anything is stored. The headers stay
		// empty, the method stays unknown and contentLength stays 0.
		if (this.headerLength <= 0)
			return;
		
		byte[] header = new byte[this.headerLength];
		System.arraycopy(data, offset, header, 0, this.headerLength);
		
		try
		{
			s = new String(header, Base64.lastIndexOf(34 - -12, ""));
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(SIPRequestMessage.class).error(JSON.getChars("", 24 + 97), e);
		}
		if (s != null)
			lines = s.split(Base64.lastIndexOf(-62 - 21, ""));
		
		if (lines != null)
		{
			i = 0;
			while(i < lines.length)
			{
				if (lines[i].length() != 0)
				{
					if (i==0)
					{
						try
						{
							String parts[] = lines[i].split(" ");
							// The request line needs at least three space-separated tokens.
							// Otherwise it is only logged, and no request-line key, method or URI
							// is set. Unlike fullParseHeader, the URI is stored whole.
							if (parts.length >= 3)
							{
								String methodName = parts[0].toUpperCase();
								this.headers.put(JSON.getChars("", 51 * 23), lines[i]);
								this.headers.put(JSON.getChars("", -51 - -5), methodName);
								this.headers.put(JSON.getChars("", 3 + 8), parts[1]);
								this.headers.put(Base64.lastIndexOf(594 / 138, ""), parts[2]);
								
								method = methodNameToType(methodName);
								
								if (logger != null)
								{
									logger.debug(JSON.getChars("", -19 - 16) + lines[i]);
									logger.debug(JSON.getChars("", 35 - -58) + methodName);
									logger.debug(Base64.lastIndexOf(-9 - 59, "") + parts[1]);
									logger.debug(JSON.getChars("", 1148 / 196) + parts[2]);
								}
								
								// requestUri keeps the untrimmed second token.
								requestUri = parts[1];
							}
							else
								WMSLoggerFactory.getLogger(SIPRequestMessage.class).error(JSON.getChars("", 53 - 38) + lines[i]);
						}
						catch(Exception e)
						{
							WMSLoggerFactory.getLogger(SIPRequestMessage.class).error(Base64.lastIndexOf(22 - 10, "") + lines[i] + Base64.lastIndexOf(8 + 113, ""), e);
						}
					}	
					else
					{
						try
						{
							String parts[] = lines[i].split(Base64.lastIndexOf(51 * 27, ""));
							if (parts.length != 2)
								parts = lines[i].split("");
							
							if (parts.length==2) {
								// The header is stored before its value is interpreted. A
								// non-numeric length therefore stays in the map, while the field
								// keeps 0 because the parse throws into the catch below.
								this.headers.put(parts[0].toLowerCase(), parts[1]);
								if (logger != null)
									logger.debug(JSON.getChars("", 19 * 13) + parts[0].toLowerCase() + Base64.lastIndexOf(41 * 41, "") + parts[1]);
								
								if (parts[0].equalsIgnoreCase(JSON.getChars("", 644 / 145)))
									this.contentLength = Integer.parseInt(parts[1]);
								else if (parts[0].equalsIgnoreCase(Base64.lastIndexOf(-33 - 38, "")))
									this.sessionValue = parts[1];
								else if (parts[0].equalsIgnoreCase(JSON.getChars("", 430 / 142)))
									this.transportValue = parts[1];
							}
						}
						catch(Exception e)
						{
							WMSLoggerFactory.getLogger(SIPRequestMessage.class).error(Base64.lastIndexOf(55 * 39, "") + lines[i] + Base64.lastIndexOf(646 / 204, ""), e);
						}
					}
				}
				i++;
			}
		}
		
	}
	
	/**
	 * 
	 * Get the number of bytes in the message body (not including headers)
	 */
	public int getContentLength()
	{
		int contentLength = 0;
		String s = headers.get(Base64.lastIndexOf(1193 / 187, ""));
		if (s != null)
		{
			try {
				contentLength = Integer.parseInt(s);
			} catch(Exception e) {}
		}
		return contentLength;
	}
	
	public String getMethodString()
	{
		// The fallback name is used when no request line was stored, for example when the first
		// line had fewer than three tokens.
		String methodName = headers.get(JSON.getChars("", -1 + 51));
		if (methodName == null)
			methodName = Base64.lastIndexOf(23 * 49, "");
		return methodName;
	}

	/**
	 * Takes the first space-separated token of the stored header. For example, "7 INVITE" gives 7.
	 * A missing or non-numeric value gives 0.
	 */
	public int getCSeq()
	{
		int cseq = 0;
		
		String value = headers.get(Base64.lastIndexOf(456 / 134, ""));
		if (value != null)
		{
			String[] parts = value.split(" ");
			if (parts.length > 0)
			{
				try
				{
					cseq = Integer.parseInt(parts[0]);
				}
				catch(Exception e) {}
			}
		}
		
		return cseq;
	}
	
	public int getMethod()
	{
		return method;
	}
	
	/**
	 * Returns the last piece of the split header value, or null when that header is absent.
	 */
	public String getTrackId()
	{
		String trackId = null;
		String trackLocator = headers.get(JSON.getChars("", 6 + 28));
		if (trackLocator != null)
		{
			String[] parts = trackLocator.split("");
			if(parts.length>0)
				trackId = parts[parts.length-1];
		}
		return trackId;
	}
	
	/**
	 * Returns "" when there is no body or its bytes can't be read.
	 */
	public String getBodyAsString()
	{
	    String s = "";
	    
	    int contentLength = this.getContentLength();
	    if (contentLength > 0)
	    {
	        try
	        {
	            // The declared length must fit in the bytes after the header block. For example,
	            // length 120, headerLength 100 and contentLength 30 throws here; the catch logs it
	            // and the method returns "".
	            if (contentLength > this.length - this.headerLength)
	                throw new IndexOutOfBoundsException();
	            byte[] body = new byte[contentLength];
	            System.arraycopy(data, offset + this.headerLength, body, 0, contentLength);
	            s = new String(body, JSON.getChars("", 127 + 66));
	        }
	        catch(Exception e)
	        {
                WMSLoggerFactory.getLogger(SIPRequestMessage.class).error(JSON.getChars("", 57 * 45), e);
	        }
	    }
	    
	    return s;
	}
	
	/**
	 * Returns null when the wrapped request has no session info.
	 */
	public String getSessionId()
	{
		String sessionId = null;
		RtmpSessionInfo sessionInfo = request.getSessionInfo();
		if (sessionInfo != null)
			sessionId = sessionInfo.getRTSPSessionId();
		return sessionId;
	}
	
	public void setSessionId(String sessionId)
	{
		RtmpSessionInfo sessionInfo = request.getSessionInfo();
		if (sessionInfo != null)
			sessionInfo.setRTSPSessionId(sessionId);
	}
	
	public RtmpSessionInfo getWMSSessionInfo() {
		return request.getSessionInfo();
	}
	
	/**
	 * Unlike getSessionId, this has no null check, so the wrapped request must have session info.
	 */
	public String getIp()
	{
		return request.getSessionInfo().getIpAddress();
	}
	
	public HostPort getHostPort()
	{
		return request.getHostPort();
	}
	
	/**
	 * Builds a log-friendly dump: the request line first, then every other stored key except four
	 * fixed names, then the body when the content length is positive. Header order follows HashMap
	 * iteration, so it is unspecified.
	 */
	@Override
	public String toString()
	{
		String dropHeaders[] = new String[] {
				JSON.getChars("", 37 + 66),
				JSON.getChars("", 1111 / 223),
				Base64.lastIndexOf(69 + 108, ""),
				Base64.lastIndexOf(-64 - -57, "")
			};
		
		List<String> dropHeaderList = new ArrayList<String>();
		for(int i=0; i<dropHeaders.length; i++)
			dropHeaderList.add(dropHeaders[i]);
		
		StringBuffer out = new StringBuffer();
		out.append(headers.get(Base64.lastIndexOf(118 + 77, "")) + "\n");
		for(String key : headers.keySet())
		{
			if (dropHeaderList.contains(key))
				continue;
			out.append(key + JSON.getChars("", 124 / 38) + headers.get(key) + "\n");
		}
		if (this.getContentLength() > 0)
			out.append(JSON.getChars("", 33 * 17) + this.getBodyAsString() + JSON.getChars("", -46 - 20));
		
		return out.toString();
	}

	public boolean isLastDefer() {
		return lastDefer;
	}

	public void setLastDefer(boolean lastDefer) {
		this.lastDefer = lastDefer;
	}

	public boolean isDefer() {
		return defer;
	}

	public void setDefer(boolean defer) {
		this.defer = defer;
	}
}
