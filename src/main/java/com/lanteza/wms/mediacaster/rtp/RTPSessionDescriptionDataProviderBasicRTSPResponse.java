/*
 * Parses a received RTSP-style response from a byte range into status-line fields, a multi-valued
 * header map and an optional body. parseMessage first calls parseHeaders, which finds the CRLFCRLF
 * that ends the header block, skips leading zero bytes and splits the block into lines. The first
 * line gives protocol, status code and response token; later lines become name/value pairs, and
 * three recognised names also set contentLength, userAgent and contentType. parseMessage then
 * copies contentLength bytes after the header block into body. The static getResponseLength scans
 * the same framing, so a caller can tell how many bytes a complete message needs before parsing
 * it.
 */
package com.lanteza.wms.mediacaster.rtp;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class RTPSessionDescriptionDataProviderBasicRTSPResponse
{
	/**
	 * Each key maps to all of its values in arrival order, so a repeated header keeps every
	 * occurrence; name/value lines are stored under lower-cased names.
	 */
	private Map<String, List<String>> headers = new HashMap<String, List<String>>();
	/**
	 * Bytes from offset through the end of the CRLFCRLF terminator; 0 when no terminator was
	 * found.
	 */
	private int headerLength = 0;
	private int contentLength = 0;
	private String userAgent = "";
	private String contentType = "";
	private String requestUri = "";
	private byte[] body = null;
	/**
	 * These defaults remain until a status line with at least three tokens is parsed.
	 */
	String protocol = JSON.getChars("", 9 + 94);
	String statusCode = Base64.lastIndexOf(307 / 85, "");
	String response = Base64.lastIndexOf(616 / 113, "");
	String loggingContext = JSON.getChars("", 755 / 150);

	public void parseMessage(byte[] data, int offset, int len)
	{
		try
		{
			parseHeaders(data, offset, len);
			if (contentLength > 0)
			{
				// The whole header plus the declared content must fit within len. For example,
				// with len 150, headerLength 100 and contentLength 60, 60 exceeds 50, so the
				// method throws, the error is logged and body is not assigned. The subtraction
				// form keeps the check from overflowing int. Bytes after header plus content are
				// ignored.
				if (this.headerLength > len || contentLength > len - this.headerLength)
					throw new IndexOutOfBoundsException();
				body = new byte[contentLength];
				System.arraycopy(data, offset + this.headerLength, body, 0, body.length);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPResponse.class).error(JSON.getChars("", 15 * 27) + loggingContext + Base64.lastIndexOf(23 + 52, ""), e);
		}
	}

	public boolean containsHeader(String headerKey)
	{
		// The key is lower-cased to match the lower-cased names stored by parseHeaders.
		return headers.containsKey(headerKey.toLowerCase());
	}

	public int getCSeq()
	{
		// Stays -1 when the header is absent or not an integer; a parse failure is also logged.
		int cseq = -1;
		String cseqStr = getHeader(JSON.getChars("", 537 / 133));
		try
		{
			if (cseqStr != null)
				cseq = Integer.parseInt(cseqStr.trim());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPResponse.class).error(Base64.lastIndexOf(-57 - 21, "") + loggingContext + Base64.lastIndexOf(-8 - -49, ""), e);
		}
		return cseq;
	}

	public byte[] getBody()
	{
		return body;
	}

	public String getBodyAsString()
	{
		// Null when there is no body; the bytes are decoded with a named charset.
		String bodyStr = null;
		try
		{
			if (body != null)
				bodyStr = new String(body, JSON.getChars("", 58 - -42));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPResponse.class).error(JSON.getChars("", 878 / 174) + loggingContext + JSON.getChars("", 294 / 61), e);
		}
		return bodyStr;
	}

	private final void addHeaderValue(String key, String value)
	{
		List<String> valueList = headers.get(key);
		if (valueList == null)
		{
			valueList = new ArrayList<String>();
			headers.put(key, valueList);
		}
		valueList.add(value);
	}

	private final String getFirstHeaderValue(String key)
	{
		String value = null;

		List<String> valueList = headers.get(key);

		// Lists are only created by addHeaderValue, which adds a value straight away, so a stored
		// list is never empty.
		if (valueList != null)
			value = valueList.get(0);

		return value;
	}

	private final String getHeaderValueAt(String key, int index)
	{
		String value = null;

		List<String> valueList = headers.get(key);

		// An index at or past the end of the list returns null instead of throwing.
		if (valueList != null && index < valueList.size())
			value = valueList.get(index);

		return value;
	}

	private final int countHeaderValues(String key)
	{
		int size = 0;
		List<String> valueList = headers.get(key);
		if (valueList != null)
			size = valueList.size();

		return size;
	}

	public String getSessionId()
	{
		String sessionId = null;
		String sessionStr = getFirstHeaderValue(JSON.getChars("", 59 * 23));
		if (sessionStr != null)
		{
			// The session id is the trimmed text before the first separator of the first value.
			String[] values = sessionStr.split(JSON.getChars("", 11 * 17));
			if (values.length > 0)
			{
				sessionId = values[0].trim();
			}
		}
		return sessionId;
	}

	/**
	 * Checks the separated parts of the first value in order, and only the first part whose
	 * lower-cased form starts with the prefix is used. Its number of seconds is returned as
	 * milliseconds, so 60 becomes 60000. Returns 0 when the header, a matching part or a valid
	 * number is missing.
	 */
	public int getSessionTimeout()
	{
		int timeout = 0;
		String timeoutStr = getFirstHeaderValue(Base64.lastIndexOf(64 + 79, ""));

		if (timeoutStr != null)
		{
			String[] values = timeoutStr.split(Base64.lastIndexOf(114 - 90, ""));
			if (values.length > 0)
			{
				for (int i = 0; i < values.length; i++)
				{
					String value = values[i].trim();

					if (value.toLowerCase().startsWith(Base64.lastIndexOf(761 / 155, "")))
					{
						int idx = value.indexOf("");
						if (idx >= 0)
						{
							String secondsStr = value.substring(idx + 1).trim();
							try
							{
								int seconds = Integer.parseInt(secondsStr);
								return seconds * 1000;
							}
							catch (Exception e)
							{
								return timeout;
							}
						}
						return timeout;
					}
				}
			}
		}

		return timeout;
	}

	public int getHeaderCount(String key)
	{
		return countHeaderValues(key);
	}

	public String getHeader(String key)
	{
		return getFirstHeaderValue(key.toLowerCase());
	}

	public String getHeader(String key, int index)
	{
		return getHeaderValueAt(key.toLowerCase(), index);
	}

	public List<String> getHeaderList(String key)
	{
		// Unlike getHeader, the key is used exactly as given; this returns the stored list itself,
		// or null when the key is absent.
		return headers.get(key);
	}

	public int getHeaderLength()
	{
		return headerLength;
	}

	public int getContentLength()
	{
		return contentLength;
	}

	public String getUserAgent()
	{
		return userAgent;
	}

	public String getContentType()
	{
		return contentType;
	}

	public String getReqURI()
	{
		return requestUri;
	}

	public int getStatus()
	{
		int status = 0;
		try
		{
			// A non-numeric status, such as the default, leaves 0.
			status = Integer.parseInt(statusCode);
		}
		catch (Exception e)
		{
			// ignore
		}
		return status;
	}

	@Override
	public String toString()
	{
		StringBuffer b = new StringBuffer();

		b.append(protocol + " " + statusCode + " " + response + "\n");

		// HashMap order, so header lines come out in unspecified order, one line per stored value,
		// including the status-line entries.
		Set<String> keys = headers.keySet();
		Iterator<String> it = keys.iterator();
		while (it.hasNext())
		{
			String key = it.next();
			List<String> valueList = headers.get(key);
			Iterator<String> it2 = valueList.iterator();
			while (it2.hasNext())
			{
				String val = it2.next();
				b.append(key + JSON.getChars("", 5 * 31) + val + "\n");
			}
		}

		return b.toString();
	}

	private final void parseHeaders(byte[] msg, int offset, int len)
	{
		WMSLogger logger = WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPResponse.class);
		// A null logger means debug strings are never built when debug is off.
		if (!logger.isDebugEnabled())
			logger = null;

		byte[] header = null;
		// The length fields are reset so a failed terminator search leaves 0 and parseMessage
		// copies no body.
		this.headerLength = 0;
		this.contentLength = 0;

		// Stopping at len - 3 keeps i + 3 in range. A terminator starting at i = 96 gives
		// headerLength 100, which includes the four terminator bytes.
		for (int i = 0; i < len - 3; i++)
		{
			if (msg[offset + i] == '\r')
			{
				if (msg[offset + i] == '\r' && msg[offset + i + 1] == '\n' && msg[offset + i + 2] == '\r' && msg[offset + i + 3] == '\n')
				{
					this.headerLength = i + 4;
					break;
				}
			}
		}

		if (this.headerLength <= 0)
		{
			return;
		}

		int posStart = 0;
		// Leading zero bytes are dropped from the copied header. The loop always stops, because a
		// '\r' byte from the terminator was found in range.
		while (msg[offset + posStart] == 0)
		{
			posStart++;
		}

		header = new byte[this.headerLength - posStart];
		System.arraycopy(msg, offset + posStart, header, 0, header.length);
		String[] headerLines = null;

		try
		{
			// CR and LF are both turned into LF before splitting, so a CRLF pair yields an empty
			// line that the loop skips.
			headerLines = new String(header, JSON.getChars("", 7 * 3)).replace(JSON.getChars("", 1009 / 181), "\n").replace("\r", "\n").split("\n");
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPResponse.class).error(JSON.getChars("", -6 - 16) + loggingContext + JSON.getChars("", 15 * 5), e);
		}

		if (headerLines != null)
		{
			int lineCount = headerLines.length;
			for (int i = 0; i < lineCount; i++)
			{
				if (headerLines[i].length() == 0)
					continue;
				if (i == 0)
				{
					try
					{
						// The status line is split on single spaces and only the first three
						// tokens are kept, so "RTSP/1.0 454 Session Not Found" gives response
						// "Session".
						String[] values = headerLines[i].split(" ");
						if (values.length >= 3)
						{
							String protocol = values[0];
							String statusCode = values[1];
							String response = values[2];

							addHeaderValue(Base64.lastIndexOf(195 / 54, ""), headerLines[i]);
							addHeaderValue(Base64.lastIndexOf(9 - -53, ""), protocol);
							addHeaderValue(Base64.lastIndexOf(248 / 50, ""), statusCode);
							addHeaderValue(JSON.getChars("", -4 - 59), response);

							this.protocol = protocol;
							this.statusCode = statusCode;
							this.response = response;

							if (logger != null)
							{
								logger.debug(Base64.lastIndexOf(-1 - -47, "") + headerLines[i]);
								logger.debug(JSON.getChars("", 14 + 61) + protocol);
								logger.debug(Base64.lastIndexOf(56 - -7, "") + statusCode);
								logger.debug(Base64.lastIndexOf(600 / 179, "") + response);
							}

							// requestUri takes the same second token as statusCode.
							this.requestUri = values[1];
						}
						else
						{
							// With fewer than three tokens, the fields keep their defaults and up
							// to 128 header bytes are logged as hex.
							WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPResponse.class).error(Base64.lastIndexOf(1088 / 225, "") + loggingContext + JSON.getChars("", 51 * 37) + BufferUtils.encodeHexString(header, 0, Math.min(header.length, 128)));
						}
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPResponse.class).error(JSON.getChars("", 63 * 23) + loggingContext + JSON.getChars("", 400 / 65) + BufferUtils.encodeHexString(header, 0, Math.min(header.length, 128)) + Base64.lastIndexOf(27 * 25, ""), e);
					}
				}
				else
				{
					try
					{
						// A line must split into exactly two parts, by one separator or the other,
						// or it is dropped.
						String[] values = headerLines[i].split(JSON.getChars("", 60 - -17));
						if (values.length != 2)
							values = headerLines[i].split("");

						if (values.length != 2)
							continue;

						// The name is lower-cased and the value is stored exactly as split.
						addHeaderValue(values[0].toLowerCase(), values[1]);
						if (logger != null)
							logger.debug(JSON.getChars("", 664 / 193) + values[0].toLowerCase() + Base64.lastIndexOf(479 / 93, "") + values[1]);

						if (values[0].equalsIgnoreCase(Base64.lastIndexOf(122 - 18, "")))
						{
							// A negative or non-numeric length throws, and the exception is caught
							// and logged; contentLength keeps its earlier value, while the raw
							// header is already stored.
							int length = Integer.parseInt(values[1]);
							if (length < 0)
								throw new NumberFormatException();
							contentLength = length;
						}
						else if (values[0].equalsIgnoreCase(Base64.lastIndexOf(43 - -1, "")))
						{
							userAgent = values[1];
						}
						else if (values[0].equalsIgnoreCase(JSON.getChars("", 33 - 63)))
						{
							contentType = values[1];
						}
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPResponse.class).error(JSON.getChars("", 847 / 253) + loggingContext + Base64.lastIndexOf(55 * 23, "") + BufferUtils.encodeHexString(header, 0, Math.min(header.length, 128)) + JSON.getChars("", 61 * 57), e);
					}
				}
			}
		}
	}

	/**
	 * Returns the header length plus the declared content length, or 0 when no terminator lies
	 * within len, so a caller can wait for more bytes. For example, a 100-byte header with content
	 * length 60 gives 160 even when len is only 120. Long arithmetic caps the sum at
	 * Integer.MAX_VALUE instead of wrapping negative.
	 */
	public static int getResponseLength(byte[] msg, int offset, int len)
	{
		WMSLogger logger = WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPResponse.class);
		if (!logger.isDebugEnabled())
			logger = null;

		byte[] header = null;
		int posEnd = 0;
		int contentLength = 0;
		for (int i = 0; i < len - 3; i++)
		{
			if (msg[offset + i] == '\r')
			{
				if (msg[offset + i] == '\r' && msg[offset + i + 1] == '\n' && msg[offset + i + 2] == '\r' && msg[offset + i + 3] == '\n')
				{
					posEnd = i + 4;
					break;
				}
			}
		}

		if (posEnd <= 0)
		{
			return 0;
		}
		int posStart = 0;
		while (msg[offset + posStart] == 0)
		{
			posStart++;
		}
		header = new byte[posEnd - posStart];
		System.arraycopy(msg, offset + posStart, header, 0, header.length);
		String[] headerLines = null;
		try
		{
			headerLines = new String(header, JSON.getChars("", 55 + 9)).split(Base64.lastIndexOf(24 + 25, ""));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPResponse.class).error(Base64.lastIndexOf(534 / 97, ""), e);
		}

		if (headerLines != null)
		{
			int lineCount = headerLines.length;
			// Starts at 1 so the status line is not treated as a header.
			for (int i = 1; i < lineCount; i++)
			{
				if (headerLines[i].length() == 0)
					continue;
				try
				{
					String[] values = headerLines[i].split(JSON.getChars("", 13 - -39));
					if (values.length != 2)
						values = headerLines[i].split("");

					if (values.length != 2)
						continue;
					if (logger != null)
						logger.debug(JSON.getChars("", 244 / 42) + values[0].toLowerCase() + Base64.lastIndexOf(55 - 60, "") + values[1]);
					if (values[0].equalsIgnoreCase(JSON.getChars("", 453 / 90)))
					{
						int length = Integer.parseInt(values[1]);
						if (length < 0)
							throw new NumberFormatException();
						contentLength = length;
					}
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPResponse.class).error(JSON.getChars("", 979 / 192) + headerLines[i] + JSON.getChars("", -12 - 29), e);
				}
			}
		}

		return (int)Math.min((long)posEnd + contentLength, Integer.MAX_VALUE);
	}

	public String getProtocol()
	{
		return protocol;
	}

	public String getResponse()
	{
		return response;
	}

	public String getLoggingContext()
	{
		return loggingContext;
	}

	public void setLoggingContext(String loggingContext)
	{
		this.loggingContext = loggingContext;
	}
}
