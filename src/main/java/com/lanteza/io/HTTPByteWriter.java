/*
 * Sends HTTP requests over one reused connection, using either a blocking Socket or a non-blocking
 * SocketChannel chosen at construction. The public delete and write calls build the request head
 * into the shared msgBuf, then retry up to maxRetries times: reconnect if the socket is not open,
 * send the head and any body fragments, and read until parseHeader has found the end of the header
 * and the declared content has arrived. Only a 2xx status with a filled buffer counts as success,
 * and it is copied into an HTTPByteReaderResult. Requests rewrite the same instance fields
 * (msgBuf, reqPath, debugPrefix, socket), so calls on one instance must run one after another.
 */
package com.lanteza.io;

import com.lanteza.util.Base64;
import com.lanteza.util.IPacketFragment;
import com.lanteza.util.JSON;
import com.lanteza.util.PacketFragment;
import com.lanteza.util.PacketFragmentList;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.apache.commons.lang.time.DateUtils;
import org.apache.commons.lang.time.FastDateFormat;

public class HTTPByteWriter
{
	private static final Class<HTTPByteWriter> logClass = HTTPByteWriter.class;
	
	/**
	 * Starting size of each response buffer (plus any extra space the caller asks for); the read
	 * loops grow it by BUFFERINCSIZE whenever it fills.
	 */
	public static final int MAXHEADERSIZE = 1024*4;		// size of the header
	public static final int BUFFERINCSIZE = 1024;			// buffer increment (used when parsing message)
	/**
	 * Milliseconds; the default for both readWriteTimeout and connectionTimeout.
	 */
	public static final int TIMEOUT = 3000;						// default timeout in ms

	/**
	 * Defaults for the socket buffer sizes; only the blocking connect path applies them.
	 */
	public static final int SENDBUFFERSIZE = 65000;
	public static final int RECEIVEBUFFERSIZE = 65000;

	/**
	 * Default number of attempts per delete or write; an attempt whose reconnect fails still uses
	 * one up.
	 */
	public static final int MAXRETRIES = 25;						// default max number of retries

	public static final String CRLF = "\r\n";  					// carriage-return / line-feed
	
	public static final int HEADINDEX_STATUS 				= 0;
	public static final int HEADINDEX_CONTENTLENGTH = 1;
	public static final int HEADINDEX_LASTMODIFIED	= 2;
	public static final int HEADINDEX_SIZE 					= 3;

	/**
	 * State for one request/response. The status starts at 500, so a response without a parsable
	 * status line fails the 2xx check. keepAlive starts true and only a matching header can clear
	 * it.
	 */
	protected class SendResult
	{
		public long contentLength = 0;
		public long headerLength = 0;
		public long contentRead = 0;

		public Date lastModified = null;
		public int status = 500;
		public boolean gotHeader = false;
		public boolean gotMessage = false;
		public byte buffer[] = null;
		public boolean keepAlive = true;
		
		public boolean contentRangeFound = false;
		public long contentRangeStart = 0;
		public long contentRangeStop = 0;

		public SendResult()
		{
		}

		/**
		 * Total bytes the response should occupy; the read loops stop once this many bytes are in.
		 * For example, a 200-byte header with a length value of 1000 gives 1200. With no length
		 * header, contentLength stays 0 and reading stops as soon as the header is complete.
		 */
		public long size()
		{
			return contentLength+headerLength;
		}
	}

	/**
	 * host and port go into the request text, while the socket connects to proxyHost and
	 * proxyPort, which the constructor sets to the same values.
	 */
	protected String host = null;
	protected int port = 80;
	protected String reqPath = null;
	protected String proxyHost = null;
	protected int proxyPort = 80;

	protected FastDateFormat dateFormat = null;

	protected Socket socket = null;
	protected SocketChannel socketChannel = null;
	/**
	 * Reused for every request; each command builder clears it with setLength(0) before appending.
	 */
	protected StringBuffer msgBuf = new StringBuffer();
	protected int maxRetries = MAXRETRIES;
	/**
	 * uses counts finished delete/write calls, not attempts; reaching maxUsesBeforeReconnect
	 * closes the connection so the next call reconnects.
	 */
	protected int maxUsesBeforeReconnect = 12;
	protected int uses = 0;
	protected int readWriteTimeout = TIMEOUT;
	protected int connectionTimeout = TIMEOUT;
	/**
	 * When non-null, parseHeader appends every header line (prefixed with debugPrefix) to it, and
	 * dumpDebug prints it after a failed call; each delete/write sets it back to null.
	 */
	protected List<String> debugInfo = null;
	protected String debugPrefix = null;
	protected boolean requestFullURL = false;
	/**
	 * Patterns handed to DateUtils.parseDate for the header value stored in lastModified.
	 */
	protected String parseDateFormats[] = null;
	protected int sendBufferSize = SENDBUFFERSIZE;
	protected int receiveBufferSize = RECEIVEBUFFERSIZE;

	protected String userAgent = null;
	
	/**
	 * These are Boolean objects tested with auto-unboxing, so setting any of them to null makes
	 * the next test throw a NullPointerException.
	 */
	Boolean nonBlocking = false;
	Boolean debugOn = false;
	Boolean verboseDebug = false;
	
	/**
	 * The proxy defaults to the target itself, so without setProxyAddress the socket connects
	 * straight to host:port.
	 */
	public HTTPByteWriter(String host, int port, Boolean nonBlocking)
	{
		this.host = host;
		this.port = port;

		proxyHost = this.host;
		proxyPort = this.port;
		
		this.nonBlocking = nonBlocking;
		
		dateFormat = FastDateFormat.getInstance(JSON.getChars("", -6 - 10), SystemUtils.defaultTimeZone, Locale.US);	    

		parseDateFormats = new String[1];
		parseDateFormats[0] = Base64.lastIndexOf(-16 - 49, "");
	}

	/**
	 * Only takes effect at the next connect; an open connection keeps its current peer.
	 */
	public void setProxyAddress(String proxyHost, int proxyPort)
	{
		this.proxyHost = proxyHost;
		this.proxyPort = proxyPort;
	}

	/**
	 * Closes the connection to the HTTP host server
	 */
	public void close()
	{
		// Errors on close are ignored. Both fields are cleared so isOpen returns false and the
		// next attempt reconnects.
		try
		{
			if (socket != null)
				socket.close();
		}
		catch (Exception e)
		{
		}
		socket = null;
		socketChannel = null;
	}

	/**
	 * Create a connection to the HTTP host server
	 */
	public void connect()
	{
		// Any existing connection is dropped first, so connect always starts from a fresh socket.
		if (socket != null)
		{
			close();
		}

		if (nonBlocking)
		{
			try
			{
				socketChannel = SocketChannel.open();
				socket = socketChannel.socket();
				// In non-blocking mode connect returns at once, and the loop polls finishConnect
				// every millisecond. The socket options set in the blocking branch are not applied
				// here.
				socketChannel.configureBlocking(false);
				socketChannel.connect(new InetSocketAddress(proxyHost, proxyPort));
	
				long ms = System.currentTimeMillis();
				for(;;)
				{
					if (socketChannel.finishConnect())
					{
						break;
					}
					
					Thread.sleep(1);
					
					// With connectionTimeout 3000 the poll gives up about 3 s after the start and
					// closes, leaving socket null.
					if (System.currentTimeMillis() >= ms+connectionTimeout)
					{
						close();
						break;
					}
				}
			}
			catch (Exception e)
			{
				close();
			}
		}
		else
		{
			try
			{
				// SO_TIMEOUT makes a blocked read throw SocketTimeoutException after
				// readWriteTimeout ms. Any failure here only closes; callers find out through
				// isOpen.
				socket = new Socket();
				socket.setKeepAlive(true);
				socket.setSendBufferSize(sendBufferSize);
				socket.setReceiveBufferSize(receiveBufferSize);	
				socket.setSoTimeout(readWriteTimeout);
				socket.connect(new InetSocketAddress(proxyHost, proxyPort),connectionTimeout);
			}
			catch (Exception e)
			{
				close();
			}
		}
	}

	/**
	 * A full connect, which closes the current socket first.
	 */
	protected void reconnect()
	{
		connect();
	}

	/**
	 * Socket.isConnected stays true after a successful connect even if the peer has since closed.
	 * A closed peer is noticed only when a read returns -1 and the send method closes the socket.
	 */
	public boolean isOpen()
	{
		if (socket != null)
			return socket.isConnected();
		return false;
	}

	/**
	 * Parses out the status code, the content length and the last modified date time
	 */
	protected void parseHeader(SendResult result, byte dataBuffer[],int offset, int size, boolean headerOnly)
	{
		// Scans the bytes from offset for the first CR LF CR LF. Callers pass the whole buffer
		// read so far after every read, so the scan restarts from the beginning each time until
		// the terminator is found. If it is not found, the method returns with gotHeader still
		// false.
		try
		{
			for(int i = 0; i < size; i++)
			{
				if (dataBuffer[i+offset] == '\r')
				{
					// The i+3 < size test requires all four terminator bytes to be present. For
					// example, a terminator starting at i=150 gives headerLength 154 when offset
					// is 0.
					if (i+3 < size && dataBuffer[i+offset] == '\r' && dataBuffer[i+offset+1] == '\n' && dataBuffer[i+offset+2] == '\r' && dataBuffer[i+offset+3] == '\n')
					{
						result.gotHeader = true;
						result.headerLength =  i + 4;
						
						// Decodes the header bytes with the platform default charset.
						String m = new String(dataBuffer,offset,(int)result.headerLength);
						// Strips leading CR/LF characters; the loop stops if the string becomes
						// empty, so substring(0, 1) is never called on an empty string.
						for(;;)
						{
							String s = m.substring(0, 1);
							if (!s.equals("\n") && !s.equals("\r"))
							{
								break;
							}
							m = m.substring(1);
							if (m.length() == 0)
							{
								break;
							}
						}
						
						// Line endings are normalised to LF before splitting, and empty lines
						// produced by the split are skipped below.
						m = m.replace(Base64.lastIndexOf(52 - 23, ""), "\n");
						m = m.replace("\r", "\n");
						String lines[] = m.split("\n");
						for(int x = 0; x < lines.length; x++)
						{
							if (lines[x].length() == 0)
								continue;
							
							if (debugInfo != null)
							{
								String s = debugPrefix + lines[x];
								debugInfo.add(s);
							}
							
							// The first line is the status line; its second space-separated token
							// becomes the status, for example "HTTP/1.1 204 No Content" gives 204.
							// A bad number leaves the status at 500.
							if (x == 0)
							{
								String a[] = lines[x].split(" ");
								if (a.length > 1)
								{
									try
									{
										result.status = Integer.parseInt(a[1]);
									}
									catch (Exception e)
									{
									}
								}
							}
							else
							{
								// Each other line is split at p into a trimmed name and value (the
								// value starts one past p). The name is compared
								// case-insensitively with four fixed header names, and any parse
								// failure leaves the matching field at its default.
								int p = lines[x].indexOf("");
								if (p >= 0)
								{
									String n = lines[x].substring(0, p).trim();
									String v = lines[x].substring(p + 1).trim();
	
									if (n.equalsIgnoreCase(JSON.getChars("", 53*49)))
									{
										try
										{
											result.contentLength = Long.parseLong(v);
										}
										catch (Exception e)
										{
										}
									}
									else if (n.equalsIgnoreCase(JSON.getChars("", -58 - -24)))
									{
										try
										{
											result.lastModified = DateUtils.parseDate(v, parseDateFormats);
										}
										catch (Exception e)
										{
										}
									}
									else if (n.equalsIgnoreCase(Base64.lastIndexOf(343 / 97, "")))
									{
										// An optional prefix is removed, then the value is split
										// twice; the first piece of the first split gives start
										// and stop. contentRangeFound is set only when both
										// numbers parse, and a missing second piece is caught like
										// a bad number.
										v = v.trim();
										if (v.startsWith(JSON.getChars("", 41*49)))
											v = v.substring(JSON.getChars("", 33 - -10).length());
										
										String b[] = v.split(JSON.getChars("", 1623 / 243));	
										String c[] = b[0].split(JSON.getChars("", -18 - 56));
										try 
										{
											result.contentRangeStart = Long.parseLong(c[0]);
											result.contentRangeStop = Long.parseLong(c[1]);
											result.contentRangeFound = true;
										}
										catch (Exception e)
										{
										}
									}
									else if (n.equalsIgnoreCase(Base64.lastIndexOf(37 * 33, ""))) 
									{
										try
										{
											// keepAlive ends up true only if the lowercased value
											// contains the fixed token; any other value for this
											// header clears it.
											v = v.toLowerCase();
											result.keepAlive = v.indexOf(Base64.lastIndexOf(63 * 45, "")) >= 0;
										}
										catch (Exception e)
										{
										}
									}
								}
							}
						}
						// Only the first terminator matters; bytes after headerLength belong to
						// the body.
						return;
					}
				}
			}
		}
		catch (Exception e)
		{
			// Any other exception is logged, and gotHeader may stay false, so the read loop keeps
			// reading.
			WMSLoggerFactory.getLogger(logClass).error(Base64.lastIndexOf(70 + 22, "") + getConextPath() + JSON.getChars("", 15 * 29), e);
		}
	}
	
	/**
	 * Issues an HTTP delete request
	 * 
	 * @return  returns the result of the Delete or null if a failure occurred
	 */
	public HTTPByteReaderResult delete(String path)
	{
		// reqPath is only used to build the context text in log messages.
		reqPath = path;
		return deleteDirect(path);
	}

	protected void getDeleteCommand(String path)
	{
		// Builds a request head with no body: request line, host and port line, optional
		// user-agent line, then fixed closing lines.
		msgBuf.setLength(0);
		msgBuf.append(JSON.getChars("", -48 - -34) + getRequestPath(path, host, port) + Base64.lastIndexOf(59 * 15, "") + Base64.lastIndexOf(67 + 104, ""));
		msgBuf.append(Base64.lastIndexOf(23 - 44, "") + host + "" + port + JSON.getChars("", 28 + 116));
		if (userAgent != null)
			msgBuf.append(Base64.lastIndexOf(55 - 44, "") + userAgent + JSON.getChars("", -7 - 25));
		msgBuf.append(JSON.getChars("", 79 + 46));
		msgBuf.append(JSON.getChars("", 1558 / 248));
		msgBuf.append(Base64.lastIndexOf(-21 - -29, ""));
	}
	
	public HTTPByteReaderResult deleteDirect(String path)
	{
		HTTPByteReaderResult deleteResult = null;

		reqPath = path;
		getDeleteCommand(path);
		// The head is encoded once with the platform default charset, and the same bytes are
		// resent on every retry.
		byte m[] = msgBuf.toString().getBytes();

		for(int i = 0; i < maxRetries; i++)
		{
			debugPrefix = JSON.getChars("", 100 - 52) + i + Base64.lastIndexOf(-41 - 59, "");
			// A failed send closes the socket, so each retry after a failure starts with a fresh
			// connection.
			if (!isOpen())
				reconnect();
			if (isOpen())
			{
				SendResult sendResult = sendRequest(m, false);
				// Success needs a non-null result with a buffer and a status from 200 to 299;
				// anything else leads to another attempt.
				if (sendResult != null && sendResult.buffer != null && sendResult.status >= 200 && sendResult.status < 300)
				{
					deleteResult = new HTTPByteReaderResult();
					deleteResult.buffer = sendResult.buffer;
					deleteResult.contentLength = sendResult.contentLength;
					deleteResult.headerLength = sendResult.headerLength;
					deleteResult.status = sendResult.status;
				}
				if (deleteResult != null)
					break;
			}
		}
		if (deleteResult == null)
			dumpDebug();
		debugInfo = null;
		// Counted once per call whatever the outcome; with the default of 12, the 12th call closes
		// the connection when it finishes and resets the count.
		uses++;
		if (uses >= maxUsesBeforeReconnect)
		{
			uses = 0;
			close();
		}
		return deleteResult;
	}

	/**
	 * Write the data to a host server
	 * 
	 * @param method HTTP request method
	 * @return returns the result of the request or null if a failure occurred
	 */
	public HTTPByteReaderResult write(String method,String path, String value)
	{
		byte b[] = null;
		try
		{
			// The charset is named by a string. An unsupported name, or a null value, is caught
			// and makes the call return null without touching the network.
			b = value.getBytes(Base64.lastIndexOf(13 * 33, ""));
		}
		catch (Exception e)
		{
		}
		if (b != null)
		{
			return write(method,path, b, 0, b.length);
		}
	
		return null;
	}

	/**
	 * Write the data to a host server
	 * 
	 * @param method HTTP request method
	 * @return returns the result of the request or null if a failure occurred
	 */
	public HTTPByteReaderResult write(String method,String path, byte [] data, int offset, int len)
	{
		// The slice becomes the single fragment of the body list.
		PacketFragmentList buf = new PacketFragmentList();
		buf.addPacketFragment(new PacketFragment(data, offset, len));
		return write(method,path, buf);
	}

	/**
	 * Write the data to a host server
	 * 
	 * @param  method HTTP request method
	 * @return returns the result of the request or null if a failure occurred
	 */
	public HTTPByteReaderResult write(String method,String path, PacketFragmentList buf)
	{
		reqPath = path;
		return writeDirect(method,path, buf);
	}

	/**
	 * Same head layout as the delete command, but with the caller's method and a line that carries
	 * the value of buf.size() between two fixed pieces.
	 */
	protected void getPostMessage(String method, String path, PacketFragmentList buf)
	{
		msgBuf.setLength(0);
		msgBuf.append(method + " " + getRequestPath(path, host, port) + Base64.lastIndexOf(21 * 5, "") + Base64.lastIndexOf(104 + 106, ""));
		msgBuf.append(Base64.lastIndexOf(-56 - -7, "") + host + "" + port + Base64.lastIndexOf(1118 / 173, ""));
		if (userAgent != null)
			msgBuf.append(Base64.lastIndexOf(7 * 41, "") + userAgent + JSON.getChars("", 37*53));
		msgBuf.append(Base64.lastIndexOf(29 * 59, ""));
		msgBuf.append(JSON.getChars("", 5 * 15));
		msgBuf.append(JSON.getChars("", -43 - -41) + buf.size() + Base64.lastIndexOf(792 / 242, ""));
		msgBuf.append(Base64.lastIndexOf(17 * 39, ""));
	}
	
	public HTTPByteReaderResult writeDirect(String method, String path, PacketFragmentList buf)
	{
		// wSt marks the start of the whole call, and sSt the start of each attempt; the debug log
		// reports both the attempt time and the total elapsed time.
		long wSt = System.currentTimeMillis();
		HTTPByteReaderResult writeResult = null;

		reqPath = path;
		getPostMessage(method, path, buf);

		byte m[] = msgBuf.toString().getBytes();
		for(int i = 0; i < maxRetries; i++)
		{
			long sSt = System.currentTimeMillis();
			debugPrefix = JSON.getChars("", 252 / 72) + i + JSON.getChars("", -64 - 12);
			if (!isOpen())
				reconnect();

			if (isOpen())
			{
				// No extra buffer space is requested, so the response buffer starts at
				// MAXHEADERSIZE and grows as needed.
				SendResult sendResult = sendRequest(m, buf, 0, false);
				long sEt = System.currentTimeMillis();
				long rt = sEt-sSt;
				long et = sEt-wSt;
				if (debugOn)
				{
					WMSLoggerFactory.getLogger(logClass).info(JSON.getChars("", -22 - -18) + getConextPath() + Base64.lastIndexOf(35 * 3, "") + rt + JSON.getChars("", 266 / 54) + (i + 1) + JSON.getChars("", 76 + 60) + et);
				}

				if (sendResult != null && sendResult.buffer != null && sendResult.status >= 200 && sendResult.status < 300)
				{
					writeResult = new HTTPByteReaderResult();
					writeResult.buffer = sendResult.buffer;
					writeResult.contentLength = sendResult.contentLength;
					writeResult.headerLength = sendResult.headerLength;
					writeResult.status = sendResult.status;
					// retries is the zero-based attempt index, so 0 means the first attempt
					// succeeded.
					writeResult.retries = i;
				}
				if (writeResult != null)
					break;
				else		
				{
					// Logged for each failed attempt with the attempt number and the attempts
					// left; an attempt where the connection could not be opened logs nothing.
					WMSLoggerFactory.getLogger(logClass).warn(JSON.getChars("", 275 / 51) + getConextPath() + JSON.getChars("", 21 * 41) + (i + 1) + JSON.getChars("", 43 * 39) + (maxRetries - (i + 1)) + Base64.lastIndexOf(399 / 60, ""));
				}
			}
		}
		if (writeResult == null)
			dumpDebug();
		debugInfo = null;
		uses++;
		if (uses >= maxUsesBeforeReconnect)
		{
			uses = 0;
			close();
		}
		return writeResult;
	}

	/**
	 * Builds the request path, prefixed with host and port when requestFullURL is set
	 */
	protected String getRequestPath(String path, String xhost, int xport)
	{
		// When requestFullURL is set, the path is prefixed with fixed text, host and port, for
		// example to send an absolute form through a proxy.
		if (requestFullURL)
		{
			path = Base64.lastIndexOf(5 + 59, "") + xhost + "" + xport + (path.startsWith("") ? path : "" + path);
		}
		return path;
	}

	/**
	 * Used for debug messages
	 */
	protected String getConextPath()
	{
		// Builds host, port and the last request path for log messages; a null reqPath becomes an
		// empty path.
		String path = "";
		if (reqPath != null)
			path = reqPath;
		return JSON.getChars("", 15 * 33) + host + "" + port + (path.startsWith("") ? path : "" + path);
	}
	
	/**
	 * Prints the collected header lines to standard output, one per line; it does nothing when
	 * debugInfo is null.
	 */
	protected void dumpDebug()
	{
		if (debugInfo == null)
			return;
		for(String a : debugInfo)
		{
			System.out.println(a);
		}
	}
	
	/**
	 * Sends a head with no body fragments and no extra buffer space, using the mode chosen at
	 * construction.
	 */
	public SendResult sendRequest(byte[] data, boolean headerOnly)
	{
		if (nonBlocking)
			return sendRequestNonBlocked(data, null, 0, headerOnly);
		return sendRequestBlocked(data, null, 0, headerOnly);
	}

	public SendResult sendRequest(byte[] data, PacketFragmentList pfl, int extraResultBufferSpace, boolean headerOnly)
	{
		if (nonBlocking)
			return sendRequestNonBlocked(data, pfl, extraResultBufferSpace, headerOnly);
		return sendRequestBlocked(data, pfl, extraResultBufferSpace, headerOnly);
	}

	/**
	 * Sends an HTTP request over a blocking socket and waits for a response.
	 * 
	 * @return  returns the result of the request or null if a failure occurred
	 */
	public SendResult sendRequestBlocked(byte[] data, PacketFragmentList pfl, int extraResultBufferSpace, boolean headerOnly)
	{
		// A missing socket returns null without closing anything.
		if (socket == null)
		{
			return null;
		}
		InputStream in = null;
		OutputStream out = null;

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

		SendResult sendResult = new SendResult();
		sendResult.buffer = new byte[MAXHEADERSIZE + extraResultBufferSpace];
		try
		{
			// The head goes out first, then each non-empty fragment in list order.
			out.write(data);
			if (pfl != null)
			{
				for (IPacketFragment fragment : pfl.getFragments())
				{
					if (fragment.getLen() <= 0)
						continue;
					out.write(fragment.getBuffer(), fragment.getOffset(), fragment.getLen());
				}
			}
			
			// p counts the bytes filled in the buffer so far.
			int p = 0;
			for (;;)
			{
				int z = sendResult.buffer.length - p;
				if (z <= 0)
				{
					// Grows the full buffer by BUFFERINCSIZE and copies its contents, so a full
					// 4096-byte buffer becomes 5120 bytes with the same first 4096 bytes.
					byte b[] = new byte[sendResult.buffer.length + BUFFERINCSIZE];
					System.arraycopy(sendResult.buffer, 0, b, 0, sendResult.buffer.length);
					sendResult.buffer = b;
					z = sendResult.buffer.length - p;
				}

				// Blocks until bytes arrive or SO_TIMEOUT expires, which throws
				// SocketTimeoutException.
				int l = in.read(sendResult.buffer, p, z);
				// End of stream before the response is complete counts as a failure, even if part
				// of the header was already read.
				if (l == -1)
				{
					sendResult = null;
					break;
				}
				p += l;
				if (!sendResult.gotHeader)
				{
					parseHeader(sendResult, sendResult.buffer, 0, p, headerOnly);
				}
				// With headerOnly the loop stops as soon as the header is complete, keeping
				// whatever body bytes came with it. Otherwise it waits for size() bytes, and the
				// buffer may end up longer than size().
				if (sendResult.gotHeader && (p >= sendResult.size() || headerOnly))
				{
					break;
				}
			}
		}
		catch (SocketException e)
		{
			// SocketTimeoutException is not a SocketException, so timeouts reach the second
			// handler.
			WMSLoggerFactory.getLogger(logClass).warn(Base64.lastIndexOf(699 / 116, "") + getConextPath() + JSON.getChars("", 109 - 31) + e.getMessage());
			sendResult = null;
		}
		catch (SocketTimeoutException e)
		{
			WMSLoggerFactory.getLogger(logClass).warn(JSON.getChars("", 33 * 15) + getConextPath() + Base64.lastIndexOf(37 * 47, "") + e.getMessage());
			sendResult = null;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(JSON.getChars("", 1381 / 226) + getConextPath() + Base64.lastIndexOf(27 + 37, ""), e);
			sendResult = null;
		}
		
		// Every failure closes the connection; a success closes it only when keepAlive was
		// cleared.
		if (sendResult == null)
			close();
		else if (!sendResult.keepAlive)
			close();
		
		return sendResult;
	}
	
	/**
	 * Sends an HTTP request over a non-blocking channel and waits for a response.
	 * 
	 * @return returns the result of the request or null if a failure occurred
	 */
	public SendResult sendRequestNonBlocked(byte[] data, PacketFragmentList pfl, int extraResultBufferSpace, boolean headerOnly)
	{
		// Works like the blocking version, but polls the channel with 1 ms sleeps and enforces
		// readWriteTimeout itself, since SO_TIMEOUT does not apply to channel reads.
		SendResult sendResult = null;

		if (socketChannel == null)
		{
			return null;
		}
		sendResult = new SendResult();
		long startTimeMS = System.currentTimeMillis();
		sendResult.buffer = new byte[MAXHEADERSIZE + extraResultBufferSpace];

		try
		{
			long blockedSinceMS;
			
			int count = 0;
			
			ByteBuffer out = ByteBuffer.wrap(data);
			blockedSinceMS = 0;
			long writeStartMS = System.currentTimeMillis();
			while(out.hasRemaining())
			{
				int n = socketChannel.write(out);
				count += n;
				// write returns 0 while the socket's send buffer is full. blockedSinceMS marks the
				// start of a stretch with no progress and is reset by any successful write.
				if (n == 0)
				{
					long now = System.currentTimeMillis();
					if (blockedSinceMS == 0)
						blockedSinceMS = now;
					long writeBlockedMS = now - blockedSinceMS;
					// Only an unbroken stall counts. With a 3000 ms timeout, writes that make
					// progress every second never fail, but 3 s with zero bytes closes the channel
					// and returns null.
					if (writeBlockedMS >= readWriteTimeout)
					{
						if (debugOn)
						{
							int limit = out.limit();
							int pending = limit - out.position();
							WMSLoggerFactory.getLogger(logClass).warn(JSON.getChars("", 1 + 82) + getConextPath() + Base64.lastIndexOf(1057 / 203, "") + limit + JSON.getChars("", 55*19) + count + Base64.lastIndexOf(21*29, "") + pending + JSON.getChars("", 117 + 59) + writeBlockedMS);
						}
			
						close();
						return null;
					}
					Thread.sleep(1);
				}
				else
				{
					blockedSinceMS = 0;
				}
			}
			if (debugOn)
			{
				long writeMS = System.currentTimeMillis() - writeStartMS;
				WMSLoggerFactory.getLogger(logClass).warn(JSON.getChars("", 379 / 110) + getConextPath() + Base64.lastIndexOf(359 / 65, "") + data.length + Base64.lastIndexOf(39 + 12, "") + count + JSON.getChars("", 57 * 49) + writeMS);
			}
			
			if (pfl != null)
			{
				Iterator<IPacketFragment> iter = pfl.getFragments().iterator();
				long fragmentsStartMS = System.currentTimeMillis();
				long fragmentBytesTotal = 0;
				long fragmentWriteMSMax = 0;
				while(iter.hasNext())
				{
					IPacketFragment fragment = iter.next();
					if (fragment.getLen() <= 0)
						continue;
					long onCount = 0;
					byte[] onData = fragment.getBuffer();
					int writeLen = fragment.getLen();
					// Each non-empty fragment is written with the same stall rule as the head. The
					// counters only feed the debug logs: the total bytes written and the slowest
					// single fragment.
					out = ByteBuffer.wrap(onData, fragment.getOffset(), writeLen);
						
					blockedSinceMS=0;
					writeStartMS = System.currentTimeMillis();
					while(out.hasRemaining())
					{
						int n = socketChannel.write(out);
						onCount += n;
						if (n == 0)
						{
							long now = System.currentTimeMillis();
							if (blockedSinceMS == 0)
								blockedSinceMS = now;
							int limit = out.limit();
							int pending = limit - out.position();
							long writeBlockedMS = now - blockedSinceMS;
							if (writeBlockedMS >= readWriteTimeout)
							{
								if (debugOn)
								{
									WMSLoggerFactory.getLogger(logClass).warn(JSON.getChars("", 61*13) + getConextPath() + JSON.getChars("", 117 + 125) + limit + JSON.getChars("", 37*15) + onCount + Base64.lastIndexOf(27*53, "") + pending + JSON.getChars("", 51*35) + writeBlockedMS);
								}
								close();
								return null;
							}
							Thread.sleep(1);
						}
						else
						{
							blockedSinceMS = 0;
							if (debugOn && verboseDebug)
							{
								WMSLoggerFactory.getLogger(logClass).warn(JSON.getChars("", 27*7) + getConextPath() + Base64.lastIndexOf(407/71, "") + n + Base64.lastIndexOf(39*27, "") + onCount + JSON.getChars("", -51 - -14));
							}		
						}
					}
					fragmentBytesTotal += onCount;
					long writeMS = System.currentTimeMillis() - writeStartMS;
					if (writeMS > fragmentWriteMSMax)
						fragmentWriteMSMax = writeMS;
					if (debugOn && verboseDebug)
					{
						WMSLoggerFactory.getLogger(logClass).warn(JSON.getChars("", 50 - -53) + getConextPath() + Base64.lastIndexOf(417 / 90, "") + fragment.getLen() + JSON.getChars("", 21*47) + onCount + Base64.lastIndexOf(105 - 9, "") + writeMS);
					}
				}
				if (debugOn)
				{
					WMSLoggerFactory.getLogger(logClass).warn(Base64.lastIndexOf(-28 - -17, "") + getConextPath() + Base64.lastIndexOf(-1 - -49, "") + pfl.size() + JSON.getChars("", 31*25) + fragmentBytesTotal + Base64.lastIndexOf(968 / 185, "") + (System.currentTimeMillis() - fragmentsStartMS) + JSON.getChars("", 51 + 121) + fragmentWriteMSMax);
				}
			}

			int p = 0;
			for (;;)
			{
				// copy what was read so far into a (possibly larger) read buffer
				int z = sendResult.buffer.length - p;
				ByteBuffer in = null;
				if (z <= 0)
				{
					in = ByteBuffer.allocate(sendResult.buffer.length + BUFFERINCSIZE);
					z = in.capacity() - p;
				}
				else
					in = ByteBuffer.allocate(sendResult.buffer.length);
				in.put(sendResult.buffer);
				in.position(p);

				int n = 0;
				long startMS = System.currentTimeMillis();
				// poll until data arrives or the read timeout expires
				while (n == 0)
				{
					// read returns 0 while no data is waiting. After readWriteTimeout has elapsed,
					// the read result is treated as a timeout even if that last read returned
					// bytes.
					n = socketChannel.read(in);
					if (System.currentTimeMillis() - startMS < readWriteTimeout)
					{
						Thread.sleep(1);
						continue;
					}
					if (debugOn)
					{
						WMSLoggerFactory.getLogger(logClass).warn(Base64.lastIndexOf(-3 - -56, "") + getConextPath() + Base64.lastIndexOf(-28 - 36, "") + p + Base64.lastIndexOf(39 + 62, "") + (System.currentTimeMillis() - startMS));
					}		
					sendResult = null;
					break;
				}
				if (debugOn && sendResult != null)
				{
					WMSLoggerFactory.getLogger(logClass).warn(Base64.lastIndexOf(114 - 46, "") + getConextPath() + Base64.lastIndexOf(806 / 162, "") + n + JSON.getChars("", 15*47) + (System.currentTimeMillis() - startMS));
				}
				// -1 means the peer closed the connection before the response was complete, which
				// counts as a failure.
				if (n == -1)
					sendResult = null;
				if (sendResult == null)
					break;
				p += n;
				sendResult.buffer = in.array();
				if (!sendResult.gotHeader)
				{
					parseHeader(sendResult, sendResult.buffer, 0, p, headerOnly);
				}
				if (sendResult.gotHeader && (p >= sendResult.size() || headerOnly))
				{
					break;
				}
			}
		}
		catch (SocketException e)
		{
			long nowMS = System.currentTimeMillis();
			long readWriteMS = nowMS - startTimeMS;
			// The three handlers log the time since the method started, then fail the request.
			WMSLoggerFactory.getLogger(logClass).warn(JSON.getChars("", -20 - 55) + getConextPath() + Base64.lastIndexOf(758 / 116, "") + e.getMessage() + Base64.lastIndexOf(17*21, "") + readWriteMS);
			sendResult = null;
		}
		catch (SocketTimeoutException e)
		{
			long nowMS = System.currentTimeMillis();
			long readWriteMS = nowMS - startTimeMS;
			WMSLoggerFactory.getLogger(logClass).warn(JSON.getChars("", 55*61) + getConextPath() + JSON.getChars("", 1221 / 200) + e.getMessage() + JSON.getChars("", 1304 / 233) + readWriteMS);
			sendResult = null;
		}
		catch (Exception e)
		{
			long nowMS = System.currentTimeMillis();
			long readWriteMS = nowMS - startTimeMS;
			WMSLoggerFactory.getLogger(logClass).warn(Base64.lastIndexOf(42 - 31, "") + getConextPath() + JSON.getChars("", 18 + 103) + readWriteMS, e);
			sendResult = null;
		}
		
		// As in the blocking version: a failure always closes, and a success closes only without
		// keep-alive.
		if (sendResult == null)
		{
			close();
		}
		else if (!sendResult.keepAlive)
			close();

		return sendResult;
	}

	public int getMaxUsesBeforeReconnect()
	{
		return maxUsesBeforeReconnect;
	}

	/**
	 * A value of 1 or less closes the connection after every delete or write call.
	 */
	public void setMaxUsesBeforeReconnect(int maxUsesBeforeReconnect)
	{
		this.maxUsesBeforeReconnect = maxUsesBeforeReconnect;
	}
	
	public int getMaxRetries()
	{
		return maxRetries;
	}

	/**
	 * A value of 0 or less makes delete and write return null without sending anything.
	 */
	public void setMaxRetries(int maxRetries)
	{
		this.maxRetries = maxRetries;
	}
	
	public int getReadWriteTimeout()
	{
		return readWriteTimeout;
	}

	/**
	 * Non-blocking sends read this field on every request, but the blocking socket only takes it
	 * as SO_TIMEOUT at the next connect.
	 */
	public void setReadWriteTimeout(int readWriteTimeout)
	{
		this.readWriteTimeout = readWriteTimeout;
	}

	public boolean isRequestFullURL()
	{
		return requestFullURL;
	}

	/**
	 * Affects only requests built after the change.
	 */
	public void setRequestFullURL(boolean requestFullURL)
	{
		this.requestFullURL = requestFullURL;
	}

	public int getConnectionTimeout()
	{
		return connectionTimeout;
	}

	/**
	 * Used by the next connect in either mode.
	 */
	public void setConnectionTimeout(int connectionTimeout)
	{
		this.connectionTimeout = connectionTimeout;
	}

	public int getSendBufferSize()
	{
		return sendBufferSize;
	}

	/**
	 * Applied only when the blocking mode connects; the non-blocking channel ignores both buffer
	 * sizes.
	 */
	public void setSendBufferSize(int sendBufferSize)
	{
		this.sendBufferSize = sendBufferSize;
	}

	public int getReceiveBufferSize()
	{
		return receiveBufferSize;
	}

	public void setReceiveBufferSize(int receiveBufferSize)
	{
		this.receiveBufferSize = receiveBufferSize;
	}
	
	public String getUserAgent()
	{
		return userAgent;
	}

	/**
	 * When null, the user-agent line is left out of the request head.
	 */
	public void setUserAgent(String userAgent)
	{
		this.userAgent = userAgent;
	}

	public Boolean getDebugOn()
	{
		return debugOn;
	}

	/**
	 * Turns on the timing and stall warnings; passing null makes the next debug test throw when
	 * unboxed.
	 */
	public void setDebugOn(Boolean debugOn)
	{
		this.debugOn = debugOn;
	}

}
