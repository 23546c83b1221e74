/*
 * Fetches the status, length and modification time, a byte range, or the whole body of a remote
 * file by speaking HTTP/1.1 over a raw socket. head, read and readDirect each store the path,
 * write one request into the shared msgBuf, and then try up to maxRetries times. Each try
 * reconnects if the socket is closed and calls sendRequest. sendRequest writes the request, reads
 * until the header and any needed body have arrived, and uses parseHeader to fill a SendResult.
 * The socket is reused between calls and is closed after a failure or when the server answers with
 * Connection: close.
 */
package com.lanteza.io;

import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Date;

import org.apache.commons.lang.time.DateUtils;

/**
 * Reads bytes from an HTTP server: HEAD for status, length and date, GET of a byte range or of a whole file,
 * over one kept-alive socket.
 */
public class HTTPByteReader
{
	private static final Class<HTTPByteReader> logClass = HTTPByteReader.class;

	/**
	 * Starting size of the response buffer before the header is known; a buffer that fills before
	 * then grows by BUFFERINCSIZE at a time.
	 */
	public static final int MAXHEADERSIZE = 1024 * 4;
	public static final int BUFFERINCSIZE = 1024;
	/**
	 * Milliseconds, used as the default for both the connect timeout and the socket read timeout.
	 */
	public static final int TIMEOUT = 6000;
	public static final int MAXRETRIES = 3;
	public static final String CRLF = "\r\n";

	/**
	 * Slots of the array head returns; HEADINDEX_SIZE is that array's length.
	 */
	public static final int HEADINDEX_STATUS = 0;
	public static final int HEADINDEX_CONTENTLENGTH = 1;
	public static final int HEADINDEX_LASTMODIFIED = 2;
	public static final int HEADINDEX_SIZE = 3;

	/**
	 * Holds the parse state and raw bytes of one response. status starts at 500, so a response
	 * without a readable status line fails the 2xx test in execute.
	 */
	protected class SendResult
	{
		public long contentLength = 0;
		public boolean hasContentLength = false;
		public long headerLength = 0;
		public Date lastModified = null;
		public int status = 500;
		public boolean gotHeader = false;
		public byte buffer[] = null;
		/**
		 * Starts true, and turns false when a Connection header contains close or when the server
		 * ends the stream during a whole-file read.
		 */
		public boolean keepAlive = true;

		public SendResult()
		{
		}

		/**
		 * Total bytes the response should take: header 250 plus content 1000 gives 1250.
		 * sendRequest sizes its buffer to this and stops once this many bytes are in.
		 */
		public long size()
		{
			return contentLength + headerLength;
		}
	}

	protected String host = null;
	protected int port = 80;
	protected String reqPath = null;
	protected String proxyHost = null;
	protected int proxyPort = 80;
	protected Socket socket = null;
	protected StringBuffer msgBuf = new StringBuffer();
	protected int maxRetries = MAXRETRIES;
	/**
	 * Both are in milliseconds; connect applies them to the socket it creates.
	 */
	protected int readTimeout = TIMEOUT;
	protected int connectionTimeout = TIMEOUT;
	/**
	 * When set, the request line carries scheme, host and port instead of the bare path.
	 */
	protected boolean requestFullURL = false;
	protected String[] parseDateFormats = new String[] {"EEE, dd MMM yyyy HH:mm:ss zzz"};
	protected String userAgent = null;
	protected boolean headRequest = false;

	/**
	 * The connect address starts out as the target itself, so requests go directly to it until
	 * setProxyAddress changes it.
	 */
	public HTTPByteReader(String host, int port)
	{
		this.host = host;
		this.port = port;
		this.proxyHost = host;
		this.proxyPort = port;
	}

	/**
	 * Changes only the address the socket connects to, from the next connect on; the Host header
	 * still names host and port.
	 */
	public void setProxyAddress(String proxyHost, int proxyPort)
	{
		this.proxyHost = proxyHost;
		this.proxyPort = proxyPort;
	}

	/**
	 * Errors from closing are ignored. socket ends up null either way, so isOpen reports false and
	 * the next try reconnects.
	 */
	public void close()
	{
		try
		{
			if (socket != null)
				socket.close();
		}
		catch (Exception e)
		{
		}
		socket = null;
	}

	/**
	 * Drops any old socket first. A failure is logged and leaves socket null instead of throwing,
	 * so callers test isOpen afterwards.
	 */
	public void connect()
	{
		close();
		try
		{
			socket = new Socket();
			socket.setKeepAlive(true);
			socket.setSoTimeout(readTimeout);
			socket.connect(new InetSocketAddress(proxyHost, proxyPort), connectionTimeout);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).warn("HTTPByteReader.connect[" + getConextPath() + "]: " + e.toString());
			close();
		}
	}

	protected void reconnect()
	{
		connect();
	}

	public boolean isOpen()
	{
		return socket != null && socket.isConnected();
	}

	protected String getRequestPath(String path, String xhost, int xport)
	{
		if (requestFullURL)
			path = "http://" + xhost + ":" + xport + (path.startsWith("/") ? path : "/" + path);
		return path;
	}

	/**
	 * Used only in log messages; it is built from the path of the latest head, read or readDirect
	 * call.
	 */
	protected String getConextPath()
	{
		String path = reqPath == null ? "" : reqPath;
		return "http://" + host + ":" + port + (path.startsWith("/") ? path : "/" + path);
	}

	private void appendCommonHeaders()
	{
		// Host always names the target host and port, even when the socket goes to a proxy.
		msgBuf.append("Host: " + host + ":" + port + CRLF);
		if (userAgent != null)
			msgBuf.append("User-Agent: " + userAgent + CRLF);
		msgBuf.append("Connection: keep-alive" + CRLF);
	}

	protected void getHeadCommand(String path)
	{
		// Each command builder clears msgBuf first, so it holds only the latest request.
		msgBuf.setLength(0);
		msgBuf.append("HEAD " + getRequestPath(path, host, port) + " HTTP/1.1" + CRLF);
		appendCommonHeaders();
		msgBuf.append(CRLF);
	}

	protected void getGetCommand(String path, long offset, int len)
	{
		msgBuf.setLength(0);
		msgBuf.append("GET " + getRequestPath(path, host, port) + " HTTP/1.1" + CRLF);
		appendCommonHeaders();
		// The Range end is inclusive: offset 1000 with len 500 asks for bytes=1000-1499.
		msgBuf.append("Range: bytes=" + offset + "-" + (offset + len - 1) + CRLF);
		msgBuf.append(CRLF);
	}

	protected void getGetCommand(String path)
	{
		msgBuf.setLength(0);
		msgBuf.append("GET " + getRequestPath(path, host, port) + " HTTP/1.1" + CRLF);
		appendCommonHeaders();
		msgBuf.append(CRLF);
	}

	/**
	 * Finds the end of the header (CRLF CRLF) and reads the status, Content-Length, Last-Modified and Connection.
	 */
	protected void parseHeader(SendResult result, byte[] buffer, int offset, int size, boolean headerOnly)
	{
		// Looks for CRLF CRLF; the bound i + 3 < size keeps all four bytes inside the data read so
		// far. Without a match, gotHeader stays false and sendRequest reads more. A match at i =
		// 120 gives headerLength 124, counting the terminator.
		for (int i = 0; i + 3 < size; i++)
		{
			int p = offset + i;
			if (buffer[p] != '\r' || buffer[p + 1] != '\n' || buffer[p + 2] != '\r' || buffer[p + 3] != '\n')
				continue;
			result.gotHeader = true;
			result.headerLength = i + 4;
			// ISO-8859-1 maps each byte to one char. The decoded text stops before the terminator.
			String[] lines = new String(buffer, offset, i, java.nio.charset.StandardCharsets.ISO_8859_1).split("\r\n");
			for (int x = 0; x < lines.length; x++)
			{
				String line = lines[x];
				// The status code is the second space-separated token: "HTTP/1.1 206 Partial
				// Content" gives 206. A token that is not a number leaves 500.
				if (x == 0)
				{
					String[] parts = line.split(" ");
					if (parts.length > 1)
					{
						try
						{
							result.status = Integer.parseInt(parts[1]);
						}
						catch (NumberFormatException e)
						{
						}
					}
					continue;
				}
				// Lines without a colon are skipped. Header names match case-insensitively, and
				// values are trimmed.
				int c = line.indexOf(':');
				if (c < 0)
					continue;
				String name = line.substring(0, c).trim();
				String value = line.substring(c + 1).trim();
				// A bad value is ignored and its field keeps its default, for example lastModified
				// stays null.
				try
				{
					if (name.equalsIgnoreCase("Content-Length"))
					{
						result.contentLength = Long.parseLong(value);
						result.hasContentLength = true;
					}
					else if (name.equalsIgnoreCase("Last-Modified"))
						result.lastModified = DateUtils.parseDate(value, parseDateFormats);
					else if (name.equalsIgnoreCase("Connection"))
						result.keepAlive = value.toLowerCase().indexOf("close") < 0;
				}
				catch (Exception e)
				{
				}
			}
			// Only the first terminator counts; the rest of the buffer is body.
			return;
		}
	}

	/**
	 * Sends the request and reads the response into result.buffer, starting bufferOffset bytes of room ahead;
	 * readWholeFile: read until the server closes, or to the Content-Length where the answer gives one. During head() only the header is read.
	 */
	public SendResult sendRequest(byte[] requestBytes, int bufferOffset, boolean readWholeFile)
	{
		// Without a socket nothing is sent; the retry loops connect before calling this.
		if (socket == null)
			return null;
		boolean headerOnly = headRequest;
		SendResult result = new SendResult();
		// bufferOffset adds room at the start: read passes the range length, so a range answer can
		// often fit without growing the buffer.
		result.buffer = new byte[MAXHEADERSIZE + bufferOffset];
		try
		{
			OutputStream out = socket.getOutputStream();
			InputStream in = socket.getInputStream();
			out.write(requestBytes);
			out.flush();

			int p = 0;
			while (true)
			{
				// When the buffer is full, it grows by BUFFERINCSIZE and keeps the p bytes already
				// read.
				if (p >= result.buffer.length)
				{
					byte[] b = new byte[result.buffer.length + BUFFERINCSIZE];
					System.arraycopy(result.buffer, 0, b, 0, p);
					result.buffer = b;
				}
				int len = in.read(result.buffer, p, result.buffer.length - p);
				// End of stream completes a whole-file read once the header is in: the body is
				// everything after the header, and the connection cannot be reused. Any other
				// early end counts as a failed request.
				if (len == -1)
				{
					if (readWholeFile && result.gotHeader)
					{
						result.contentLength = p - result.headerLength;
						result.keepAlive = false;
					}
					else
						result = null;
					break;
				}
				p += len;
				if (!result.gotHeader)
				{
					parseHeader(result, result.buffer, 0, p, headerOnly);
					// Once the header is parsed, a non-HEAD buffer grows to exactly header plus
					// content. For example, header 300 and content 100000 give 100300 bytes, so
					// the rest of the body reads straight in.
					if (result.gotHeader && !headerOnly && result.size() > result.buffer.length)
					{
						byte[] b = new byte[(int)result.size()];
						System.arraycopy(result.buffer, 0, b, 0, p);
						result.buffer = b;
					}
				}
				// Stops after the header for HEAD. Otherwise it stops once size() bytes are in,
				// except for a whole-file read with no Content-Length, which goes on until the
				// server closes.
				if (result.gotHeader && (headerOnly || ((!readWholeFile || result.hasContentLength) && p >= result.size())))
					break;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).warn("HTTPByteReader.sendRequest[" + getConextPath() + "]: " + e.toString());
			result = null;
		}

		// Closing here makes the next try or call reconnect.
		if (result == null || !result.keepAlive)
			close();
		return result;
	}

	/**
	 * HEAD request: returns {status, content length, last modified (ms)} or null when no answer came.
	 */
	public long[] head(String path)
	{
		reqPath = path;
		getHeadCommand(path);
		byte[] requestBytes = msgBuf.toString().getBytes();
		// A failed connect also uses up a try. Any non-null response ends the loop, whatever its
		// status; null means every try failed.
		for (int i = 0; i < maxRetries; i++)
		{
			if (!isOpen())
				reconnect();
			if (!isOpen())
				continue;
			// The flag is set only for this call, so sendRequest stops after the header instead of
			// waiting for a body.
			headRequest = true;
			SendResult res = sendRequest(requestBytes, 0, false);
			headRequest = false;
			if (res != null)
			{
				long[] ret = new long[HEADINDEX_SIZE];
				ret[HEADINDEX_STATUS] = res.status;
				ret[HEADINDEX_CONTENTLENGTH] = res.contentLength;
				// Milliseconds since the epoch, or -1 when the header was missing or did not
				// parse.
				ret[HEADINDEX_LASTMODIFIED] = res.lastModified == null ? -1 : res.lastModified.getTime();
				return ret;
			}
		}
		return null;
	}

	/**
	 * GET of len bytes from offset.
	 */
	public HTTPByteReaderResult read(String path, long offset, int len)
	{
		reqPath = path;
		getGetCommand(path, offset, len);
		// The expected range length is passed as extra buffer room.
		return execute(msgBuf.toString().getBytes(), len, false);
	}

	/**
	 * GET of the whole file.
	 */
	public HTTPByteReaderResult readDirect(String path)
	{
		reqPath = path;
		getGetCommand(path);
		// Reads to Content-Length when the server gives one, and otherwise until the server
		// closes.
		return execute(msgBuf.toString().getBytes(), 0, true);
	}

	private HTTPByteReaderResult execute(byte[] requestBytes, int bufferOffset, boolean readWholeFile)
	{
		// Non-2xx answers are retried like failures. retries records the index of the try that
		// succeeded, 0 for the first. The returned buffer holds the header followed by the
		// content, so the content starts at headerLength.
		for (int i = 0; i < maxRetries; i++)
		{
			if (!isOpen())
				reconnect();
			if (!isOpen())
				continue;
			SendResult res = sendRequest(requestBytes, bufferOffset, readWholeFile);
			if (res != null && res.buffer != null && res.status >= 200 && res.status < 300)
			{
				HTTPByteReaderResult result = new HTTPByteReaderResult();
				result.buffer = res.buffer;
				result.contentLength = res.contentLength;
				result.headerLength = res.headerLength;
				result.status = res.status;
				result.retries = i;
				return result;
			}
		}
		return null;
	}

	public int getMaxRetries()
	{
		return maxRetries;
	}

	public void setMaxRetries(int maxRetries)
	{
		this.maxRetries = maxRetries;
	}

	public String getUserAgent()
	{
		return userAgent;
	}

	public void setUserAgent(String userAgent)
	{
		this.userAgent = userAgent;
	}

	public boolean isRequestFullURL()
	{
		return requestFullURL;
	}

	public void setRequestFullURL(boolean requestFullURL)
	{
		this.requestFullURL = requestFullURL;
	}
}
