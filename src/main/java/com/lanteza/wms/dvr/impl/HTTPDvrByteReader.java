/*
 * Fetches a resource over a raw socket HTTP GET. readDirect builds the request text in the shared
 * msgBuf, then calls sendRequest once per attempt, up to maxRetries times, and reconnects between
 * attempts. sendRequest reads the header, sizes the buffer from the content length, and reads the
 * body into it. Each path that yields a null result closes the connection so the next attempt
 * reopens it.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.io.HTTPByteReader;
import com.lanteza.io.HTTPByteReaderResult;
import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.InputStream;
import java.io.OutputStream;

public class HTTPDvrByteReader extends HTTPByteReader
{
	private static final Class<HTTPDvrByteReader> logClass = HTTPDvrByteReader.class;

	public HTTPDvrByteReader(String host, int  port)
	{
		super(host, port);
	}
	
	@Override
	protected void getGetCommand(String path)
	{
		// msgBuf is reused by every request, so it is cleared before each command is built.
		msgBuf.setLength(0);
		msgBuf.append(JSON.getChars("", 40 - -59) + getRequestPath(path, host, port) + JSON.getChars("", 109 + 41) + JSON.getChars("", 91 + 125));
		msgBuf.append(Base64.lastIndexOf(-56 - -24, "") + host + "" + port + JSON.getChars("", 5 - 59));
		// The user agent line is appended only when userAgent is set.
		if (userAgent != null)
			msgBuf.append(Base64.lastIndexOf(57 * 13, "") + userAgent + Base64.lastIndexOf(27 * 33, ""));
		msgBuf.append(Base64.lastIndexOf(59 + 77, ""));
		msgBuf.append(JSON.getChars("", -53 + 60));
		msgBuf.append(JSON.getChars("", 17 * 27));
	}
	
	@Override
	public HTTPByteReaderResult readDirect(String path)
	{
		HTTPByteReaderResult result = null;
		reqPath = path;
		getGetCommand(path);
		byte[] requestBytes = msgBuf.toString().getBytes();
		for (int i = 0; i < maxRetries; i++)
		{
			if (!isOpen())
				reconnect();
			// If reconnecting failed, this attempt is skipped but still counts toward maxRetries.
			if (!isOpen()) continue;
			SendResult res = sendRequest(requestBytes, 0, false);
			// Only a 2xx status with a buffer becomes a result; any other answer leads to another
			// attempt.
			if (res != null && res.buffer != null && res.status >= 200 && res.status < 300)
			{
				result = new HTTPByteReaderResult();
				result.buffer = res.buffer;
				result.contentLength = res.contentLength;
				result.headerLength = res.headerLength;
			}
			if (result != null)
				break;
		}
		// The connection is closed after every call, whether or not a result was found.
		close();
		return result;
	}
	
	@Override
	public SendResult sendRequest(byte[] requestBytes, int bufferOffset, boolean readWholeFile)
	{
		if (socket == null) return null;
		OutputStream out = null;
		InputStream in = null;
		try
		{
			out = socket.getOutputStream();
			in = socket.getInputStream();
		}
		catch (Exception e)
		{
			return null;
		}
		if (out == null || in == null)
			return null;

		SendResult result = new SendResult();
		// bufferOffset leaves room before the data; the 4096 extra bytes hold the header. The
		// buffer grows by 1024 bytes while the header is still incomplete.
		result.buffer = new byte[bufferOffset + 4096];

		try
		{
			out.write(requestBytes);

			int bytesRead = 0;
			do
			{
				int spaceLeft = result.buffer.length - bytesRead;
				if (spaceLeft <= 0)
				{
					byte newBuffer[] = new byte[result.buffer.length + 1024];
					System.arraycopy(result.buffer, 0, newBuffer, 0, result.buffer.length);
					result.buffer = newBuffer;
					spaceLeft = result.buffer.length - bytesRead;
				}
				int len = in.read(result.buffer, bytesRead, spaceLeft);

				if (len == -1)
				{
					result = null;
					break;
				}

				bytesRead += len;

				if (!result.gotHeader)
				{
					parseHeader(result, result.buffer, 0, bytesRead, readWholeFile);
					if (result.gotHeader)
					{
						// Rejects a negative length or one whose sum with bytesRead would overflow
						// an int.
						if (result.contentLength < 0 || result.contentLength > Integer.MAX_VALUE - bytesRead)
						{
							result = null;
							break;
						}
						// For example, a header parsed after 300 bytes with contentLength 5000
						// gives a 5300-byte buffer.
						byte newBuffer[] = new byte[bytesRead + (int) result.contentLength];
						System.arraycopy(result.buffer, 0, newBuffer, 0, bytesRead);
						result.buffer = newBuffer;

						spaceLeft = result.buffer.length - bytesRead;
					}
				}
			}
			while (!result.gotHeader || !headRequest && bytesRead < result.size() && !readWholeFile);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(Base64.lastIndexOf(5 * 49, "") + getConextPath() + Base64.lastIndexOf(14 + 52, ""), e);
			result = null;
		}

		// A failed read drops the connection so the next attempt reconnects.
		if (result == null)
			close();	// force a re-open
		else if (!result.keepAlive)
			close();

		return result;
	}
}
