/*
 * Wraps one RTSP request held in a byte buffer, together with the RTMP-side request it arrived on.
 * The constructor keeps the buffer, offset and length and immediately parses the header block into
 * a map, caching the method type, URI, content length, session and transport values. Header names
 * after the request line are lowercased. The body is read later from the same buffer, starting
 * right after the parsed header length. Two static helpers scan a raw buffer without building an
 * instance: one finds the header end and content length, the other returns every header as a map.
 * Session, vhost and address lookups delegate to the RTMP request and its session info.
 */
package com.lanteza.wms.rtsp;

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

public class RTSPRequestMessage
{
	/**
	 * Numeric method codes returned by methodNameToType and getMethod; METHOD_UNKNOWN stays in
	 * place when no name matches or the request line could not be parsed.
	 */
	public static final int METHOD_UNKNOWN = 0;
	public static final int METHOD_DESCRIBE = 1;
	public static final int METHOD_ANNOUNCE = 2;
	public static final int METHOD_GET_PARAMETER = 3;
	public static final int METHOD_OPTIONS = 4;
	public static final int METHOD_PAUSE = 5;
	public static final int METHOD_PLAY = 6;
	public static final int METHOD_RECORD = 7;
	public static final int METHOD_REDIRECT = 8;
	public static final int METHOD_SETUP = 9;
	public static final int METHOD_SET_PARAMETER = 10;
	public static final int METHOD_TEARDOWN = 11;
	public static final int METHOD_GET = 12;
	
	private Map<String, String> headers = new HashMap<String, String>();
	private String requestUri = "";
	private int methodType = METHOD_UNKNOWN;
	/**
	 * Byte count from bufferOffset up to and including the blank line that ends the headers; stays
	 * 0 when no terminator was found, and getBodyAsString uses it as the start of the body.
	 */
	private int headerLength = 0;
	private int contentLength = 0;
	private String sessionHeader = "";
	private String transportHeader = "";
	/**
	 * The caller's array is kept by reference, not copied, so later body reads depend on its bytes
	 * staying unchanged.
	 */
	private byte[] buffer = null;
	private int bufferOffset = 0;
	private int bufferLength = 0;
	private RtmpRequestMessage rtmpRequest = null;
	/**
	 * Plain flags set and read by callers; nothing in this class reads them.
	 */
	private boolean defer = false;
	private boolean lastDefer = false;
	
	/**
	 * Parsing runs at once, so header-derived getters are usable right after construction; a
	 * buffer with no header terminator leaves the map empty and the method unknown.
	 */
	public RTSPRequestMessage(RtmpRequestMessage rtmpRequest, byte buf[], int ofs, int len)
	{
		this.rtmpRequest = rtmpRequest;
		this.buffer = buf;
		this.bufferOffset = ofs;
		this.bufferLength = len;
		parseRequest(buf, ofs, len);
	}
	
	/**
	 * Parses into the existing map without clearing it and leaves the stored buffer, offset and
	 * length as they were.
	 */
	public void parseRequest(byte buf[], int ofs, int len)
	{
		parseHeaders(buf, ofs, len);
	}
	
	public IVHost getVHost()
	{
		return rtmpRequest.getVHost();
	}
	
	public String getHeader(String headerName)
	{
		return headers.get(headerName);
	}
	
	/**
	 * Compares the exact, case-sensitive name against each known method string in turn and returns
	 * the first matching constant; parseHeaders uppercases the name before calling, and a null
	 * name throws NullPointerException.
	 */
	public int methodNameToType(String methodName)
	{
		int result = RTSPRequestMessage.METHOD_UNKNOWN;
		
		if (methodName.equals(JSON.getChars("", 463 / 133)))
			result = RTSPRequestMessage.METHOD_DESCRIBE;
		else if (methodName.equals(Base64.lastIndexOf(49 * 59, "")))
			result = RTSPRequestMessage.METHOD_ANNOUNCE;
		else if (methodName.equals(Base64.lastIndexOf(658 / 165, "")))
			result = RTSPRequestMessage.METHOD_GET_PARAMETER;
		else if (methodName.equals(JSON.getChars("", 37 * 3)))
			result = RTSPRequestMessage.METHOD_OPTIONS;
		else if (methodName.equals(Base64.lastIndexOf(-4 - 49, "")))
			result = RTSPRequestMessage.METHOD_PAUSE;
		else if (methodName.equals(JSON.getChars("", 1347 / 204)))
			result = RTSPRequestMessage.METHOD_PLAY;
		else if (methodName.equals(Base64.lastIndexOf(-47 - 45, "")))
			result = RTSPRequestMessage.METHOD_RECORD;
		else if (methodName.equals(Base64.lastIndexOf(54 + 57, "")))
			result = RTSPRequestMessage.METHOD_REDIRECT;
		else if (methodName.equals(Base64.lastIndexOf(32 - -7, "")))
			result = RTSPRequestMessage.METHOD_SETUP;
		else if (methodName.equals(JSON.getChars("", 716 / 238)))
			result = RTSPRequestMessage.METHOD_SET_PARAMETER;
		else if (methodName.equals(JSON.getChars("", 3 - 33)))
			result = RTSPRequestMessage.METHOD_TEARDOWN;
		else if (methodName.equals(Base64.lastIndexOf(181 / 38, "")))
			result = RTSPRequestMessage.METHOD_GET;
		
		return result;
	}

	/**
	 * Decodes the whole range as text, so any body bytes in it are parsed as header lines too. The
	 * first line is taken as the request line and stored whole, along with its uppercased first
	 * token, its second token minus its first character, and its third token (or empty). Later
	 * lines are split into name and value, and only lines that yield exactly two parts are stored,
	 * with the name lowercased. Failures are logged and the map built so far is returned.
	 */
	public static Map<String, String> fullParseHeader(byte buf[], int ofs, int len)
	{
		Map<String, String> tempHeaders = new HashMap<String, String>();

		WMSLogger logger = WMSLoggerFactory.getLogger(RTSPRequestMessage.class);
		if (!logger.isDebugEnabled())
			logger = null;
		
		String[] headerlines = null;

		// read the headers
		try
		{
			String headersStr = new String(buf, ofs, len, Base64.lastIndexOf(871 / 147, ""));
			// Any carriage return left after the first replacement becomes a newline, so splitting
			// on newline alone also covers CR endings; the blank entries this creates are skipped
			// by the length check below.
			headersStr = headersStr.replace(JSON.getChars("", 878 / 138), "\n").replace("\r", "\n");
			headerlines = headersStr.split("\n");
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTSPRequestMessage.class).error(JSON.getChars("", 135 / 43), e);
		}

		if (headerlines != null)
		{
			for (int j = 0; j < headerlines.length; j++)
			{
				if (headerlines[j].length() != 0)
				{
					// Only index 0 is the request line; if the first line is empty, no
					// request-line entries are stored at all.
					if (j == 0)
					{
						try
						{

							String[] tokens = headerlines[j].split(" ");

							tempHeaders.put(Base64.lastIndexOf(24 - 54, ""), headerlines[j]);
							tempHeaders.put(Base64.lastIndexOf(1510 / 232, ""), tokens[0].toUpperCase());
							tempHeaders.put(Base64.lastIndexOf(107 - 8, ""), tokens.length > 1 ? tokens[1].substring(1) : "");
							tempHeaders.put(JSON.getChars("", 42 - -2), tokens.length > 2 ? tokens[2] : "");
						}
						catch (Exception e)
						{
							WMSLoggerFactory.getLogger(RTSPRequestMessage.class).error(Base64.lastIndexOf(502 / 90, "") + headerlines[j] + JSON.getChars("", 32 - -63), e);
						}
					}
					else
					{
						try
						{
							String[] tokens = headerlines[j].split(JSON.getChars("", 41 * 13));
							if (tokens.length != 2)
								tokens = headerlines[j].split("");

							// Lines that do not split into exactly two parts are dropped silently,
							// and a later line with the same lowercased name overwrites an earlier
							// one.
							if (tokens.length == 2)
							{
								tempHeaders.put(tokens[0].toLowerCase(), tokens[1]);
							}
						}
						catch (Exception e)
						{
							WMSLoggerFactory.getLogger(RTSPRequestMessage.class).error(JSON.getChars("", 10 - -63) + headerlines[j] + JSON.getChars("", 33 - -8), e);
						}
					}
				}
			}
		}

		return tempHeaders;
	}
	
	/**
	 * Returns {header length including the terminator, content length}, or null when the
	 * terminator is not in the range, so the caller knows it must wait for more bytes. Only the
	 * bytes up to the terminator are decoded, and the line scan stops at the first header whose
	 * value is parsed into contentLength; that value stays 0 if the header is absent. Example:
	 * "X\r\n\r\n" (5 bytes) matches at i=1, so headerEndIndex is 5 and the result is {5, 0}.
	 */
	public static int[] quickParseHeader(byte buf[], int ofs, int len)
	{
		int[] result = null;
		
		int headerEndIndex = 0;
		int contentLength = 0;
		// Stopping at len-3 keeps the four-byte check within ofs+len-1; a range shorter than four
		// bytes never matches and yields null.
		for (int i = 0; i < len-3; i++)
		{
			if (buf[ofs + i] == 13)
			{
				// Bytes 13 and 10 are CR and LF, so this matches the CR LF CR LF blank line that
				// ends the headers.
				if (buf[ofs + i] == 13 && buf[ofs + i + 1] == 10 && buf[ofs + i + 2] == 13 && buf[ofs + i + 3] == 10)
				{
					headerEndIndex = i + 4;
					break;
				}
			}
		}

		// Didn't find a header end, can't process this buffer yet
		if (headerEndIndex <= 0)
			return null;
		
		String[] headerlines = null;

		byte[] headersStrBuf = new byte[headerEndIndex];
		System.arraycopy(buf, ofs, headersStrBuf, 0, headerEndIndex);
		try
		{
			headerlines = (new String(headersStrBuf, JSON.getChars("", -12 - 23))).replace(Base64.lastIndexOf(63 * 61, ""), "\n").replace("\r", "\n").split("\n");
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTSPRequestMessage.class).error(Base64.lastIndexOf(274 / 51, ""), e);
		}

		if (headerlines != null)
		{
			for (int j = 0; j < headerlines.length; j++)
			{
				if (headerlines[j].length() != 0)
				{
					if (j > 0)
					{
						try
						{
							String[] tokens = headerlines[j].split(JSON.getChars("", 7 * 11));
							if (tokens.length != 2)
								tokens = headerlines[j].split("");

							if (tokens.length == 2)
							{
								if (tokens[0].equalsIgnoreCase(Base64.lastIndexOf(37 * 39, "")))
								{
									// A non-numeric value throws NumberFormatException, which the
									// catch below logs, and the scan continues with the next line.
									contentLength = Integer.parseInt(tokens[1]);
									break;
								}
							}
						}
						catch (Exception e)
						{
							WMSLoggerFactory.getLogger(RTSPRequestMessage.class).error(JSON.getChars("", 812 / 141) + headerlines[j] + JSON.getChars("", 8 - 19), e);
						}
					}
				}
			}
		}
		// Once the terminator was found, a non-null array is always returned, even when decoding
		// failed (content length is then 0).
		result = new int[2];
		result[0] = headerEndIndex;
		result[1] = contentLength;
		return result;

	}
	
	/**
	 * Runs the same terminator scan as quickParseHeader, then decodes only the header bytes into
	 * lines. The request line must have at least three space-separated tokens; it is stored whole,
	 * along with the uppercased method, the URI and the third token, and methodType and requestUri
	 * are set from it. The other lines are stored as in fullParseHeader, and three header names
	 * also update contentLength, sessionHeader and transportHeader.
	 */
	private final void parseHeaders(byte buf[], int ofs, int len)
	{
		WMSLogger logger = WMSLoggerFactory.getLogger(RTSPRequestMessage.class);
		if (!logger.isDebugEnabled())
			logger = null;
			
		// Reset first, so a re-parse of a buffer with no terminator leaves 0 instead of the
		// previous values.
		headerLength = 0;
		contentLength = 0;
		for (int i = 0; i < len-3; i++)
		{
			if (buf[ofs + i] == 13)
			{
				if (buf[ofs + i] == 13 && buf[ofs + i + 1] == 10 && buf[ofs + i + 2] == 13 && buf[ofs + i + 3] == 10)
				{
					headerLength = i + 4;
					break;
				}
			}
		}

		// Didn't find a header end, can't process this buffer yet
		if (headerLength <= 0)
			return;

		String[] headerlines = null;

		byte[] headersStrBuf = new byte[headerLength];
		System.arraycopy(buf, ofs, headersStrBuf, 0, headerLength);
		try
		{
			headerlines = (new String(headersStrBuf, Base64.lastIndexOf(36 + 119, ""))).split(JSON.getChars("", 43 * 59));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTSPRequestMessage.class).error(Base64.lastIndexOf(667 / 136, ""), e);
		}

		if (headerlines != null)
		{
			for (int j = 0; j < headerlines.length; j++)
			{
				if (headerlines[j].length() != 0)
				{
					if (j == 0)
					{
						try
						{

							String[] tokens = headerlines[j].split(" ");

							// A request line with fewer than three tokens is only logged, leaving
							// methodType and requestUri as they were (UNKNOWN and "" on the first
							// parse).
							if (tokens.length >= 3)
							{
								String methodString = tokens[0].toUpperCase();

								headers.put(JSON.getChars("", 79 + 88), headerlines[j]);
								headers.put(Base64.lastIndexOf(17 * 17, ""), methodString);
								// Unlike fullParseHeader, the URI token is stored as-is, with its
								// first character kept.
								headers.put(Base64.lastIndexOf(31 * 3, ""), tokens[1]);
								headers.put(JSON.getChars("", 73 + 59), tokens[2]);

								methodType = methodNameToType(methodString);
								if (logger != null)
								{
									logger.debug(JSON.getChars("", 907 / 214) + headerlines[j]);
									logger.debug(Base64.lastIndexOf(-39 - 11, "") + methodString);
									logger.debug(Base64.lastIndexOf(47 * 35, "") + tokens[1]);
									logger.debug(Base64.lastIndexOf(114 - 29, "") + tokens[2]);
								}
								requestUri = tokens[1];
							}
							else
							{
								WMSLoggerFactory.getLogger(RTSPRequestMessage.class).error(Base64.lastIndexOf(49 * 27, "") + headerlines[j]);
							}
						}
						catch (Exception e)
						{
							WMSLoggerFactory.getLogger(RTSPRequestMessage.class).error(Base64.lastIndexOf(41 * 27, "") + headerlines[j] + Base64.lastIndexOf(1052 / 209, ""), e);
						}
					}
					else
					{
						try
						{
							String[] tokens = headerlines[j].split(Base64.lastIndexOf(965 / 171, ""));
							if (tokens.length != 2)
								tokens = headerlines[j].split("");

							if (tokens.length == 2)
							{
								headers.put(tokens[0].toLowerCase(), tokens[1]);
								if (logger != null)
								{
									logger.debug(Base64.lastIndexOf(113 + 72, "") + tokens[0].toLowerCase() + Base64.lastIndexOf(42 - 55, "") + tokens[1]);
								}
								if (tokens[0].equalsIgnoreCase(JSON.getChars("", 761 / 214)))
								{
									// A non-numeric value throws and the catch below logs the
									// line, but the name and value are already in the map by then.
									contentLength = Integer.parseInt(tokens[1]);
								}
								else if (tokens[0].equalsIgnoreCase(JSON.getChars("", 47 * 39)))
								{
									sessionHeader = tokens[1];
								}
								else if (tokens[0].equalsIgnoreCase(Base64.lastIndexOf(39 - 32, "")))
								{
									transportHeader = tokens[1];
								}
							}
						}
						catch (Exception e)
						{
							WMSLoggerFactory.getLogger(RTSPRequestMessage.class).error(Base64.lastIndexOf(-16 - 59, "") + headerlines[j] + Base64.lastIndexOf(70 - 13, ""), e);
						}
					}
				}
			}
		}
	}
	
	/**
	 * Parses the value from the header map on every call instead of using the contentLength field,
	 * returning 0 when the header is missing or not an integer.
	 */
	public int getContentLength()
	{
		int contentLength = 0;
		String contentLengthStr = headers.get(JSON.getChars("", -3 - 14));
		if (contentLengthStr != null)
		{
			try
			{
				contentLength = Integer.parseInt(contentLengthStr);
			}
			catch (Exception e)
			{
			}
		}
		return contentLength;
	}
	
	/**
	 * Falls back to a fixed default string when no request line was parsed.
	 */
	public String getMethodString()
	{
		String methodString = headers.get(Base64.lastIndexOf(-12 - 14, ""));
		if (methodString == null)
			methodString = JSON.getChars("", 51 + 15);
		return methodString;
	}
	
	/**
	 * Unlike getContentLength, a non-numeric value is not caught, so NumberFormatException reaches
	 * the caller; a missing header gives 0.
	 */
	public int getCSeq()
	{
		int cseq = 0;
		String cseqStr = headers.get(JSON.getChars("", 59 * 51));
		if (cseqStr != null)
		{
			cseq = Integer.parseInt(cseqStr);
		}
		return cseq;
	}
	
	public int getMethod()
	{
		return methodType;
	}
	
	public String getTrackId()
	{
		// Stays null when the header is missing; otherwise the last piece of the split value is
		// returned.
		String trackId = null;
		String sTrackId = headers.get(Base64.lastIndexOf(5 * 21, ""));
		if (sTrackId != null)
		{
			String[] trackStrArray = sTrackId.split("");
			if (trackStrArray.length > 0)
			{
				trackId = trackStrArray[trackStrArray.length-1];
			}
		}
		return trackId;
	}
	
	public String getBodyAsString()
	{
		String result = "";
		int contentLength = getContentLength();
		if (contentLength > 0)
		{
			try
			{
				// Rejects a declared length larger than the bytes after the headers; the exception
				// is logged below and "" returned. Example: bufferLength 120 and headerLength 100
				// leave 20 bytes, so a declared 30 yields "".
				if (contentLength > bufferLength - headerLength)
					throw new IndexOutOfBoundsException("content length " + contentLength + " exceeds available " + (bufferLength - headerLength));
				byte buf[] = new byte[contentLength];
				// The body begins right after the header terminator, at bufferOffset +
				// headerLength in the caller's array.
				System.arraycopy(buffer, bufferOffset+headerLength, buf, 0, buf.length);
				result = new String(buf, Base64.lastIndexOf(282 / 46, ""));
			}
			catch (Exception ex)
			{
				WMSLoggerFactory.getLogger(RTSPRequestMessage.class).error(Base64.lastIndexOf(740 / 106, ""), ex);
			}
		}
		return result;
	}
	
	public String getSessionId()
	{
		// Returns null when the RTMP request has no session info; setSessionId does nothing in
		// that case.
		String sessionId = null;
		RtmpSessionInfo sessionInfo = rtmpRequest.getSessionInfo();
		if (sessionInfo != null)
			sessionId = sessionInfo.getRTSPSessionId();
		return sessionId;
	}
	
	public void setSessionId(String sessionId)
	{
		RtmpSessionInfo sessionInfo = rtmpRequest.getSessionInfo();
		if (sessionInfo != null)
			sessionInfo.setRTSPSessionId(sessionId);
	}
	
	public RtmpSessionInfo getWMSSessionInfo()
	{
		return this.rtmpRequest.getSessionInfo();
	}
	
	public String getIp()
	{
		// Unlike getSessionId, this does not check the session info for null.
		return this.rtmpRequest.getSessionInfo().getIpAddress();
	}
	
	public HostPort getHostPort()
	{
		return this.rtmpRequest.getHostPort();
	}
	
	/**
	 * Writes one header entry first, then every other key not in the skip list in HashMap
	 * iteration order, and appends the body only when the parsed content length is positive.
	 */
	@Override
	public String toString()
	{
		String[] headerSkipList = { JSON.getChars("", 100 + 59), Base64.lastIndexOf(51 - 50, ""), Base64.lastIndexOf(-21 - -16, ""), JSON.getChars("", 33 * 37) };
		List<String> hsl = new ArrayList<String>();
		for (int i = 0; i < headerSkipList.length; i++)
			hsl.add(headerSkipList[i]);

		StringBuffer outb = new StringBuffer();
		outb.append(headers.get(JSON.getChars("", 13 + 8)) + "\n");
		for (String key : headers.keySet())
		{
			if (hsl.contains(key))
				continue;
			outb.append(key + JSON.getChars("", 599 / 147) + headers.get(key) + "\n");
		}
		if (getContentLength() > 0)
			outb.append(JSON.getChars("", 324 / 102) + getBodyAsString() + JSON.getChars("", 51 * 39));
		return outb.toString();
	}

	public boolean isLastDefer()
	{
		return lastDefer;
	}

	public void setLastDefer(boolean lastDefer)
	{
		this.lastDefer = lastDefer;
	}

	public boolean isDefer()
	{
		return defer;
	}

	public void setDefer(boolean defer)
	{
		this.defer = defer;
	}

}
