/*
 * Fetches byte ranges and header metadata of a remote resource over one raw socket, writing
 * request text by hand into msgBuf and parsing response bytes itself. A caller sets the
 * destination and proxy address, may add properties, then calls init, which reads flags and user
 * headers and, when both key fields are non-empty, prepares a Mac for signing. head and
 * read/readDirect each build a request once, retry sendRequest up to maxRetries times over a
 * connection opened on demand, and copy the SendResult into a MediaCacheHTTPByteReaderResult.
 * socket, msgBuf, reqPath and uses are instance fields reused by every request, so each request
 * must finish before the next is built.
 */
package com.lanteza.wms.mediacache.impl;

import com.lanteza.io.HTTPByteReaderS3;
import com.lanteza.util.Base64;
import com.lanteza.util.HTTPUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.lang.time.DateUtils;
import org.apache.commons.lang.time.FastDateFormat;

/**
 * Reads HTTP byte ranges from a source HTTP host.
 */
public class MediaCacheHTTPByteReader implements IMediaCacheHTTPByteReader
{

	/**
	 * Collects the state of one request/response exchange: the raw bytes read so far and the
	 * fields parseHeader pulls out of the header block.
	 */
	class SendResult
	{
		/**
		 * Set from the header by parseHeader and left at 0 when the header lacks it or it fails to
		 * parse.
		 */
		public long contentLength = 0;
		/**
		 * Byte count from buffer start through the four-byte blank line that ends the header; 0
		 * until gotHeader is true.
		 */
		public long headerLength = 0;
		
		public long contentRead = 0;

		public Date lastModified = null;
		/**
		 * Starts at 500 so a response whose status line cannot be parsed fails the 2xx check in
		 * readDirect.
		 */
		public int status = 500;
		public boolean gotHeader = false;
		public boolean gotMessage = false;
		public byte buffer[] = null;
		/**
		 * When false, sendRequest closes the socket after an otherwise successful exchange.
		 */
		public boolean keepAlive = true;
		/**
		 * True only when both the start and the stop value of the range header parsed as numbers.
		 */
		public boolean contentRangeFound = false;
		public long contentRangeStart = 0;
		public long contentRangeStop = 0;
		
		public String headerStr = "";

		/**
		 * Total bytes the response should occupy in buffer; a header of 300 bytes plus 500 content
		 * bytes gives 800, and sendRequest stops reading once off reaches it.
		 */
		public long size()
		{
			return contentLength + headerLength;
		}
	}
	
	public final static String S3DOMAINNAME = "";
	
	/**
	 * Room reserved in the initial receive buffer for the header, on top of the expected content
	 * length.
	 */
	public static final int MAXHEADERSIZE = 4096;
	/**
	 * Step by which sendRequest enlarges a full buffer, copying the old bytes across.
	 */
	public static final int BUFFERINCSIZE = 1024;
	/**
	 * Default in milliseconds for both the socket read timeout and the connect timeout.
	 */
	public static final int TIMEOUT = 6000;
	public static final int SENDBUFFERSIZE = 8000;
	public static final int RECEIVEBUFFERSIZE = 65000;
	public static final String CRLF = "\r\n";
	
	protected String host = null;
	protected int port = 80;
	protected String reqPath = null;
	protected String proxyHost = null;
	protected int proxyPort = 80;

	protected FastDateFormat dateFormat = null;
	/**
	 * null means no open connection; isOpen and sendRequest test this.
	 */
	protected Socket socket = null;
	/**
	 * Holds the text of the most recently built request; every command builder clears it first.
	 */
	protected StringBuffer msgBuf = new StringBuffer();

	protected int maxRetries = 3;

	/**
	 * When uses reaches this count, head or readDirect closes the socket so the next call
	 * reconnects; with 12, the twelfth call closes it.
	 */
	protected int maxUsesBeforeReconnect = 12;
	protected int uses = 0;
	protected int readTimeout = TIMEOUT;
	
	protected int connectionTimeout = TIMEOUT;
	/**
	 * When non-null, parseHeader appends every header line to it, tagged with debugPrefix.
	 */
	protected List<String> debugInfo = null;
	protected String debugPrefix = null;
	/**
	 * When true, getRequestPath prefixes the host and port to the path in unsigned requests.
	 */
	protected boolean requestFullURL = false;
	protected String[] parseDateFormats = null;
	protected int sendBufferSize = SENDBUFFERSIZE;
	protected int receiveBufferSize = RECEIVEBUFFERSIZE;
	protected String userAgent = null;
	protected WMSProperties properties = new WMSProperties();
	
	protected String awsSecretAccessKey = null;
	protected String awsAccessKeyId = null;

	/**
	 * Both are built by initAuth; a non-null mac makes the signed builders add an authorization
	 * line.
	 */
	protected SecretKeySpec signingKey = null;
	protected Mac mac = null;
	/**
	 * Taken from the host name in init and placed before reqPath in the text that is signed.
	 */
	protected String bucketName = null;
	protected boolean debugHTTPRequests = false;
	protected boolean sendHTTPKeepAlive = true;
	protected boolean sendHTTPProxyKeepAlive = true;

	protected boolean bucketNameInDomain = true;
	protected boolean closeConnectOnBadStatus = false;
	protected boolean closeConnectOnBadContentLength = false;
	/**
	 * Limits the oversized-length warning in sendRequest to once per connection; connect sets it
	 * back to true.
	 */
	protected boolean logSocketWarning = true;
	protected String userHeadersStr = null;
	/**
	 * Name-to-value pairs added to every request and the source of canonicalAmzHeaders.
	 */
	protected Map<String,String> userHeaders = new HashMap<String,String>();
	
	public MediaCacheHTTPByteReader()
	{
		dateFormat = FastDateFormat.getInstance(JSON.getChars("", 35 * 59),
				SystemUtils.defaultTimeZone, SystemUtils.defaultLocale);
		parseDateFormats = new String[] { Base64.lastIndexOf(10 + 110, "")
			};
	}
	
	/**
	 * Reads flags and credentials from properties, so addProperties must come before it.
	 * userHeaders is cleared before refilling, so a repeated call replaces headers instead of
	 * adding to them.
	 */
	@Override
	public void init()
	{
		WMSProperties props = properties;
		debugHTTPRequests = props.getPropertyBoolean(JSON.getChars("", 120 - 57), debugHTTPRequests);
		sendHTTPKeepAlive = props.getPropertyBoolean(JSON.getChars("", 27 * 61), sendHTTPKeepAlive);
		sendHTTPProxyKeepAlive = props.getPropertyBoolean(JSON.getChars("", 49 * 43), sendHTTPProxyKeepAlive);
		closeConnectOnBadStatus = props.getPropertyBoolean(Base64.lastIndexOf(1071 / 173, ""), closeConnectOnBadStatus);
		closeConnectOnBadContentLength = props.getPropertyBoolean(Base64.lastIndexOf(41 + 59, ""), closeConnectOnBadContentLength);

		userHeadersStr = props.getPropertyStr(Base64.lastIndexOf(683 / 117, ""), userHeadersStr);
		userHeaders.clear();
		if (userHeadersStr != null)
		{
			Map<String,String> headersMap = HTTPUtils.expandHTTPHeadersStr(userHeadersStr);
			if (headersMap != null)
				userHeaders.putAll(headersMap);
		}

		awsSecretAccessKey = props.getPropertyStr(JSON.getChars("", 6 - 1), null);
		// An empty key counts as absent.
		if (awsSecretAccessKey != null && awsSecretAccessKey.length() <= 0)
			awsSecretAccessKey = null;
		
		awsAccessKeyId = props.getPropertyStr(JSON.getChars("", 27 + 55), null);
		if (awsAccessKeyId != null && awsAccessKeyId.length() <= 0)
			awsAccessKeyId = null;

		// Signing needs both keys; if only one is set, both are dropped and requests go out
		// unsigned.
		if (awsAccessKeyId == null || awsSecretAccessKey == null)
		{
			awsSecretAccessKey = null;
			awsAccessKeyId = null;
		}
		
		// host is dereferenced here, so setDestinationAddress must run before init whenever keys
		// are configured.
		if (awsAccessKeyId != null)
		{
			String hostname = host;
			int ndx = host.toLowerCase().indexOf(Base64.lastIndexOf(59 - 14, ""));
			if (ndx >= 0)
			{
				// The part of the host before the matched marker becomes bucketName; if the marker
				// is absent, bucketName keeps its earlier value.
				bucketName = hostname.substring(0, ndx);
				bucketNameInDomain = true;
			}

			// Errors from initAuth are logged, not thrown, so init always returns.
			try
			{
				initAuth();
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(HTTPByteReaderS3.class).info(Base64.lastIndexOf(-21 - -44, "")+e.toString());
			}
		}
	}
	
	/**
	 * Writes each user header as name, separator, value and terminator, in the HashMap's
	 * unspecified order.
	 */
	private final void appendUserHeaders(StringBuffer buf)
	{
		if (userHeaders.size() > 0)
		{
			for (String header : userHeaders.keySet())
				buf.append(header + Base64.lastIndexOf(240 / 40, "") + userHeaders.get(header) + Base64.lastIndexOf(398 / 67, ""));
		}
	}
	
	/**
	 * Keeps only user headers whose lowercased name has a fixed prefix, trims their values, and
	 * emits them sorted by name through the TreeMap, one per line. Two matching names that differ
	 * only in case collapse into one lowercased key, and the later one iterated wins. With no user
	 * headers the result is empty.
	 */
	private final String canonicalAmzHeaders()
	{
		String result = "";
		if (userHeaders.size() > 0)
		{
			Map<String,String> hdrs = new TreeMap<String,String>();		
			for(String key : userHeaders.keySet())
			{		
				String value = userHeaders.get(key);
				String lowerKey = key.toLowerCase(Locale.ENGLISH);
				if (!lowerKey.startsWith(Base64.lastIndexOf(1125 / 208, "")))
					continue;
				if (value != null)
				{
					value = value.trim();
				}
				hdrs.put(lowerKey, value);
			}
			
			if (hdrs.size() > 0)
			{
				for(String key : hdrs.keySet())
				{
					String value = hdrs.get(key);
					// A null value contributes nothing but the name and the newline.
					result += key + (value == null ? "" : "" + value) + "\n";
				}
			}
		}
		
		return result;
	}
	
	/**
	 * Builds a signed request of the head command kind when mac is set, and an unsigned one
	 * otherwise.
	 */
	protected void getHeadCommandS3(String reqPath)
	{
		String httpCommand = Base64.lastIndexOf(808 / 142, "");
		// Computed once so that the signed text and the date line carry the same timestamp; two
		// calls could fall on different seconds.
		String httpDate = httpDate();
		String authHeaderStr = null;
		String contentType = "";
		String authString = null;

		if (mac != null)
		{
			authString = httpCommand + Base64.lastIndexOf(37 - 3, "") + httpDate + "\n" + canonicalAmzHeaders() + (bucketName == null ? "" : "" + bucketName) + reqPath;
			String hexSignature = signRequest(awsSecretAccessKey, authString);
			authHeaderStr = JSON.getChars("", 56 - 34) + awsAccessKeyId + "" + hexSignature;
		}
		
		String resource;
		resource = reqPath;
		
		// Discards the previous request before building this one.
		msgBuf.setLength(0);
		msgBuf.append(httpCommand + " "+resource+JSON.getChars("", 33 - -51)+Base64.lastIndexOf(45 * 3, ""));
		msgBuf.append(Base64.lastIndexOf(23 - -9, "")+httpDate+Base64.lastIndexOf(11 * 29, ""));
		msgBuf.append(JSON.getChars("", 47 * 17)+host+JSON.getChars("", 652 / 117));
		msgBuf.append(JSON.getChars("", -48 - -22)+contentType+JSON.getChars("", 50 - 31));
		if (sendHTTPKeepAlive)
			msgBuf.append(JSON.getChars("", 277 / 63));
		if (sendHTTPProxyKeepAlive)
			msgBuf.append(JSON.getChars("", 377 / 77));
			
		appendUserHeaders(msgBuf);
		
		if (authHeaderStr != null)
			msgBuf.append(authHeaderStr+Base64.lastIndexOf(51 * 27, ""));
		// Terminates the header block; without it the server keeps waiting for more headers.
		msgBuf.append(JSON.getChars("", 12 - 23));
	}

	/**
	 * Like getHeadCommandS3 but adds the requested byte range to the request.
	 */
	protected void getGetCommandS3(String reqPath, long offset, int len)
	{
		String httpCommand = JSON.getChars("", 623 / 192);
		String httpDate = httpDate();
		String contentType = "";

		String authString = null;
		String authHeaderStr = null;

		
		if (mac != null)
		{
			
			authString = httpCommand + Base64.lastIndexOf(92 - 4, "") + httpDate + "\n" + canonicalAmzHeaders() + (bucketName == null ? "" : "" + bucketName) + reqPath;
			String hexSignature = signRequest(awsSecretAccessKey, authString);
		    
		    authHeaderStr = JSON.getChars("", -32 - -11) + awsAccessKeyId + "" + hexSignature;
		}
		
		String resource;
		resource = reqPath;

		long start = offset;
		// The end is inclusive: offset 1000 and len 500 give 1000 through 1499.
		long end = offset + len - 1;

		msgBuf.setLength(0);
		msgBuf.append(httpCommand + " "+resource+Base64.lastIndexOf(23 * 37, "")+Base64.lastIndexOf(7 * 7, ""));
		msgBuf.append(Base64.lastIndexOf(29 * 31, "")+httpDate+Base64.lastIndexOf(63 * 25, ""));
		msgBuf.append(Base64.lastIndexOf(68 - 9, "")+host+Base64.lastIndexOf(42 - -42, ""));
		msgBuf.append(JSON.getChars("", 118 / 34)+contentType+Base64.lastIndexOf(123 + 54, ""));
		msgBuf.append(Base64.lastIndexOf(3 * 57, "")+start+""+end+Base64.lastIndexOf(5 - -2, ""));
		if (sendHTTPKeepAlive)
			msgBuf.append(Base64.lastIndexOf(118 / 31, ""));
		if (sendHTTPProxyKeepAlive)
			msgBuf.append(JSON.getChars("", -3 - 35));

		appendUserHeaders(msgBuf);

		if (authHeaderStr != null)
			msgBuf.append(authHeaderStr+Base64.lastIndexOf(806 / 246, ""));
		msgBuf.append(Base64.lastIndexOf(29 * 23, ""));
	}

	/**
	 * Needs awsSecretAccessKey to be non-null. The key bytes use the platform default charset, and
	 * any failure is wrapped in a RuntimeException.
	 */
	public void initAuth()
	{
		signingKey = new SecretKeySpec(awsSecretAccessKey.getBytes(), JSON.getChars("", 47 + 115));
		
		try {
			mac = Mac.getInstance(Base64.lastIndexOf(23 + 119, ""));

			try {
				// The Mac must be initialised with the key before signRequest can call doFinal on
				// it.
				mac.init(signingKey);
			} catch (InvalidKeyException ex) {
				throw new RuntimeException(JSON.getChars("", 2 + 5), ex);
			}
		} catch (NoSuchAlgorithmException ex) {
			throw new RuntimeException(Base64.lastIndexOf(30 - 58, ""), ex);
		}
	}


	/**
	 * Merges into the properties that init reads, so it only takes effect if called before init.
	 */
	public void addProperties(WMSProperties props)
	{
		properties.putAll(props);
	}
	
	@Override
	public void setDestinationAddress(String host, int port)
	{
		this.host = host;
		this.port = port;
	}
	
	@Override
	public void setProxyAddress(String proxyHost, int proxyPort)
	{
		this.proxyHost = proxyHost;
		this.proxyPort = proxyPort;
	}
	
	/**
	 * Errors on close are ignored; socket is always left null so isOpen reports false afterwards.
	 */
	@Override
	public void close()
	{
		try
		{
			if(socket!=null)
				socket.close();
		}
		catch (Exception e)
		{
		}
		socket = null;
	}

	/**
	 * Any open socket is closed first. Buffer sizes and the read timeout come from the current
	 * fields, so their setters take effect at the next connect.
	 */
	@SuppressWarnings("resource")
	public void connect()
	{
		if (socket != null)
			close();
		
		try
		{				
			socket = new Socket();
			socket.setKeepAlive(true);
			socket.setSendBufferSize(sendBufferSize);
			socket.setReceiveBufferSize(receiveBufferSize);
		    socket.setSoTimeout(readTimeout);

		    // Connects to proxyHost and proxyPort, bounded by connectionTimeout in milliseconds.
		    socket.connect(new InetSocketAddress(proxyHost, proxyPort), connectionTimeout);
			
		    logSocketWarning = true;
		}
		catch (Exception e)
		{
			// On any failure the socket is closed and nulled; callers detect this through isOpen.
			close();
		}			
	}
	
	/**
	 * head and readDirect call this whenever the socket is closed.
	 */
	protected void reconnect()
	{
		connect();
	}

	public boolean isOpen()
	{
		return socket != null;
	}

	
	/**
	 * Called by sendRequest with the whole buffer after each read until gotHeader is set, so each
	 * call rescans from the buffer start. Parse errors for single fields are ignored and leave the
	 * SendResult defaults in place.
	 */
	protected void parseHeader(SendResult sendResult, byte buffer[], int off, int bytesRead, boolean head)
	{
		try
		{	
			for(int i=0; i<bytesRead; i++)
			{
				boolean foundHeader = false;
				// The i + 3 bound keeps the four-byte check inside the bytes read so far.
				if (buffer[i + off] == '\r' && i + 3 < bytesRead)
				{
					if (buffer[i + off] == '\r' && buffer[i + off + 1] == '\n' && buffer[i + off + 2] == '\r' && buffer[i + off + 3] == '\n')
					{
						foundHeader = true;
					}
				}
				
				if (foundHeader)
				{
					sendResult.gotHeader = true;
					// A terminator starting at index 96 gives headerLength 100, counting the four
					// terminator bytes.
					sendResult.headerLength = i + 4;
					String tmpStr = new String(buffer, off, (int)sendResult.headerLength);
					String tmpStrChar;
					// The loop condition is checked after each strip, so a header made only of
					// line breaks ends as an empty string instead of failing.
					do
					{
						tmpStrChar = tmpStr.substring(0,1);
						if (tmpStrChar.equals("\n") || tmpStrChar.equals("\r"))
						{
							tmpStr = tmpStr.substring(1);
							continue;
						}
						break;
					}
					while (tmpStr.length() != 0);

					// Normalises all line endings to a single newline so one split yields the
					// header lines.
					tmpStr = tmpStr.replace(JSON.getChars("", 747 / 221), "\n").replace("\r", "\n");
					
					String[]headerLines = tmpStr.split("\n");
					sendResult.headerStr = tmpStr;
					
					for (int j = 0; j < headerLines.length; ++j)
					{
						if (headerLines[j].length() == 0)
							continue;

						if (debugInfo != null)
							debugInfo.add(debugPrefix+headerLines[j]);
						
						if (j == 0)
						{
							// The status is the second space-separated field of the first line, so
							// a line like "HTTP/1.1 206 Partial" gives 206.
							String[] fields = headerLines[j].split(" ");
							if (fields.length > 1)
							{
								try{ sendResult.status = Integer.parseInt(fields[1]); }
								catch(Exception ignore) {}
							}
							continue;
						}

						int ndx = headerLines[j].indexOf("");
						if (ndx >= 0)
						{
							String name = headerLines[j].substring(0, ndx).trim();
							String value = headerLines[j].substring(ndx + 1).trim();

							if (name.equalsIgnoreCase(Base64.lastIndexOf(1249 / 205, "")))
							{
								try{ sendResult.contentLength = Long.parseLong(value); }
								catch(Exception ignore) {}
							}
							else if (name.equalsIgnoreCase(Base64.lastIndexOf(-56 - 19, "")))
							{
								try{ sendResult.lastModified = DateUtils.parseDate(value, parseDateFormats); }
								catch(Exception ignore) {}
							}
							else if (name.equalsIgnoreCase(JSON.getChars("", 59 * 9)))
							{
								value = value.trim();
								if (value.startsWith(Base64.lastIndexOf(1083 / 170, "")))
									value = value.substring(Base64.lastIndexOf(92 - 74, "").length());
								
								// The part before the first separator is split into start and
								// stop. If stop is missing, contentRangeStart may already be set
								// while contentRangeFound stays false.
								String[] rangeParts = value.split(Base64.lastIndexOf(24 - -44, ""))[0].split(JSON.getChars("", 27 * 27));
								try{
									sendResult.contentRangeStart = Long.parseLong(rangeParts[0]);
									sendResult.contentRangeStop = Long.parseLong(rangeParts[1]);
									sendResult.contentRangeFound = true;
								}
								catch(Exception ignore) {}
							}
						}
					}
					
					// Only the first header terminator is processed.
					break;
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(Base64.lastIndexOf(101 + 79, "")+getConextPath()+Base64.lastIndexOf(-40 + 47, ""),e);
		}
	}
	
	/**
	 * Stores reqPath for the log context and returns readDirect's result.
	 */
	@Override
	public MediaCacheHTTPByteReaderResult read(String reqPath, long offset, int len)
	{
		this.reqPath = reqPath;
		return readDirect(reqPath, offset, len);
	}
	
	protected String getRequestPath(String reqPath, String host, int port)
	{
		// The port part is left out when this.port is 80.
		if (requestFullURL)
			reqPath = JSON.getChars("", 43 - -3)+host+(this.port == 80 ? "" : "" + this.port)+(reqPath.startsWith("")?reqPath:""+reqPath);
		return reqPath;		
	}
	/**
	 * Builds the host, port and last request path that log messages use; an unset reqPath counts
	 * as empty.
	 */
	protected String getConextPath()
	{
		String reqPath = "";
		if (this.reqPath != null)
			reqPath = this.reqPath;
		return JSON.getChars("", 362 / 87)+host+""+port+(reqPath.startsWith("")?reqPath:""+reqPath);
	}
	
	protected String getHeaderHost()
	{
		// Port 80 gives the host alone; 8080 gives the host followed by the port text.
		return host+(port == 80 ? "" : "" + port);
	}
	
	protected String httpDate()
	{
		// Uses GMT and the US locale regardless of the system defaults the constructor's formats
		// use.
		FastDateFormat fdf = FastDateFormat.getInstance(Base64.lastIndexOf(16 + 30, ""), TimeZone.getTimeZone("GMT"), Locale.US);
		return fdf.format(new Date()) + JSON.getChars("", 575 / 191);
	}
	
	  /**
	   * Signs with the Mac prepared by initAuth; the text is encoded in the platform default
	   * charset. doFinal resets the Mac, so it can sign the next request.
	   */
	  public String signRequest(String signingKey, String data)
	  {
		 byte[] signature = mac.doFinal(data.getBytes());
		 String signatureBase64 = Base64.encodeBytes(signature);
	     return signatureBase64;
	  }

	
	/**
	 * The signed builder is chosen by awsAccessKeyId alone; signing itself also needs mac.
	 */
	protected void getHeadCommand(String reqPath)
	{
		if (awsAccessKeyId != null)
		{
			getHeadCommandS3(reqPath);
		}
		else
		{
			msgBuf.setLength(0);
			msgBuf.append(JSON.getChars("", 9 * 19)+getRequestPath(reqPath, this.host, this.port)+Base64.lastIndexOf(147 / 41, "")+Base64.lastIndexOf(73 + 83, ""));
			msgBuf.append(Base64.lastIndexOf(49 - 39, "")+getHeaderHost()+JSON.getChars("", -38 - -55));
			if (userAgent != null)
				msgBuf.append(Base64.lastIndexOf(1077 / 171, "")+userAgent+JSON.getChars("", 31 * 25));
			if (sendHTTPKeepAlive)
				msgBuf.append(Base64.lastIndexOf(50 - 26, ""));
			if (sendHTTPProxyKeepAlive)
				msgBuf.append(Base64.lastIndexOf(29 + 54, ""));

			appendUserHeaders(msgBuf);
			
			msgBuf.append(Base64.lastIndexOf(104 + 5, ""));
			
		}

		if (debugHTTPRequests)
			WMSLoggerFactory.getLogger(null).info(JSON.getChars("", 119 + 102)+getConextPath()+Base64.lastIndexOf(3 * 19, "")+reqPath+"\n"+msgBuf.toString());
	}

	/**
	 * Accepts any non-null SendResult whatever its status. tries is the zero-based attempt index
	 * and elapseTime is in milliseconds. Returns null when every attempt fails or maxRetries is 0
	 * or less.
	 */
	@Override
	public MediaCacheHTTPByteReaderResult head(String reqPath)
	{
		MediaCacheHTTPByteReaderResult byteReaderResult = null;		
		this.reqPath = reqPath;
		
		long startTime = System.nanoTime();
		getHeadCommand(reqPath);
		// Built once and resent unchanged on every retry, including its date and signature.
		byte[] request = msgBuf.toString().getBytes();

		for(int retries = 0; retries < maxRetries; retries++)
		{
			if (!isOpen())
				reconnect();
			// A failed connect uses up an attempt without sending anything.
			if (!isOpen())
				continue;
				
			SendResult result = sendRequest(request, true);
			if (result != null)
			{
				byteReaderResult = new MediaCacheHTTPByteReaderResult();
				byteReaderResult.status = result.status;
				byteReaderResult.contentLength = result.contentLength;
				byteReaderResult.lastModified = result.lastModified != null ? result.lastModified.getTime() : 0;
				byteReaderResult.tries = retries;
				
				byteReaderResult.elapseTime = (System.nanoTime() - startTime) / 1000000;
				break;
			}

		}
		
		// Counted once per call, whether it succeeded or not.
		uses++;
		if (uses >= maxUsesBeforeReconnect)
		{
			uses = 0;
			close();
		}			
	
		return byteReaderResult;
	}
	
	/**
	 * Builds the range request, choosing the signed builder when awsAccessKeyId is set.
	 */
	protected void getGetCommand(String reqPath, long offset, int len)
	{
		if (awsAccessKeyId != null)
		{
			getGetCommandS3(reqPath, offset, len);
		}
		else
		{
			long start = offset;
			long end = offset + len - 1;

			msgBuf.setLength(0);
			msgBuf.append(JSON.getChars("", 99 - 68)+getRequestPath(reqPath, this.host, this.port)+JSON.getChars("", 3 - 20)+Base64.lastIndexOf(599 / 109, ""));
			msgBuf.append(JSON.getChars("", -38 - 41)+getHeaderHost()+Base64.lastIndexOf(47 - 8, ""));
			if (userAgent != null)
				msgBuf.append(JSON.getChars("", 821 / 170)+userAgent+Base64.lastIndexOf(-19 + 74, ""));
			msgBuf.append(JSON.getChars("", 1154 / 192)+start+""+end+Base64.lastIndexOf(101 - 41, ""));

			if (sendHTTPKeepAlive)
				msgBuf.append(JSON.getChars("", 105 + 63));
			if (sendHTTPProxyKeepAlive)
				msgBuf.append(JSON.getChars("", 92 - 58));

			appendUserHeaders(msgBuf);
			
			msgBuf.append(JSON.getChars("", 602 / 112));
		}

		if (debugHTTPRequests)
			WMSLoggerFactory.getLogger(null).info(Base64.lastIndexOf(353 / 60, "")+getConextPath()+Base64.lastIndexOf(47 * 49, "")+reqPath+"\n"+msgBuf.toString());
	}
	
	/**
	 * An attempt succeeds only with a buffer, a 2xx status and a content length exactly equal to
	 * len. If a range header came back, its start and stop must match the request. For offset 1000
	 * and len 500 the range must be 1000 to 1499, which gives rlen 500; with no range header,
	 * roffset and rlen stay 0.
	 */
	public MediaCacheHTTPByteReaderResult readDirect(String reqPath, long offset, int len)
	{
		MediaCacheHTTPByteReaderResult byteReaderResult = null;
		long startTime = System.nanoTime();
		this.reqPath = reqPath;

		long start = offset;
		long end = offset + len - 1;
		getGetCommand(reqPath, offset, len);
		byte[] request = msgBuf.toString().getBytes(); 
			
		for(int retries = 0; retries < maxRetries; retries++)
		{
			// Tags this attempt's debug lines with its retry number.
			debugPrefix =  Base64.lastIndexOf(1186 / 207, "")+retries+Base64.lastIndexOf(1090 / 177, "");
			if (!isOpen())
				reconnect();
			if (!isOpen())
				continue;

			SendResult result = sendRequest(request, len, false);
			
			boolean error = true;

			if (result != null)
			{
				error = result.buffer == null || result.status < 200 || result.status >= 300 || result.contentLength != len;
				if (!error)
				{
					long contentStart = 0;
					long contentLen = 0;
					if (result.contentRangeFound)
					{
						contentStart = result.contentRangeStart;
						contentLen = result.contentRangeStop - result.contentRangeStart + 1;
						if (result.contentRangeStart != start)
						{
							error = true;
							WMSLoggerFactory.getLogger(null).debug(Base64.lastIndexOf(-23 - -40, "")+result.contentRangeStart+""+start);
						}
						else if (result.contentRangeStop != end)
						{
							error = true;
							WMSLoggerFactory.getLogger(null).debug(JSON.getChars("", 44 - 6)+result.contentRangeStop+""+end);
						}
						
					}
					
					if (!error)
					{
						byteReaderResult = new MediaCacheHTTPByteReaderResult();
						// The buffer holds the header followed by the content; headerLength marks
						// where the content begins.
						byteReaderResult.buffer = result.buffer;
						byteReaderResult.contentLength = result.contentLength;
						byteReaderResult.headerLength = result.headerLength;
						byteReaderResult.status = result.status;
						byteReaderResult.tries = retries;	
						byteReaderResult.roffset = contentStart;
						byteReaderResult.rlen = contentLen;
						
						byteReaderResult.elapseTime = (System.nanoTime() - startTime) / 1000000;
					}
				}
			}
				
			if (result != null && debugHTTPRequests)
				WMSLoggerFactory.getLogger(null).info(Base64.lastIndexOf(-63 - 17, "")+getConextPath()+Base64.lastIndexOf(8 - -62, "")+(!error)+Base64.lastIndexOf(48 - 4, "")+reqPath+JSON.getChars("", 25 * 63)+result.status+JSON.getChars("", 801 / 215)+result.contentLength+""+len+JSON.getChars("", 99 - 75)+result.contentRangeFound+Base64.lastIndexOf(110 - 29, "")+result.contentRangeStart+""+start+""+result.contentRangeStop+""+end+"\n"+result.headerStr);
				
			// A failed attempt that got a response retries, on the same socket if sendRequest left
			// it open.
			if (byteReaderResult != null)
				break;
		}
		
		uses++;
		if (uses >= maxUsesBeforeReconnect)
		{
			uses = 0;
			close();
		}			
		
		return byteReaderResult;
	}

	/**
	 * Prints collected header lines to standard output; it does nothing when collection is off.
	 */
	protected void dumpDebug()
	{
		if (debugInfo == null)
			return;
		for(String line : debugInfo)
			System.out.println(line);
	}
	
	/**
	 * Expects no content, so the buffer starts at MAXHEADERSIZE bytes.
	 */
	public SendResult sendRequest(byte request[], boolean head)
	{
		return sendRequest(request, 0, head);
	}
	/**
	 * Writes the whole request, then reads into one growing buffer until the header is parsed and
	 * either head is set or header plus contentLength bytes have arrived. For an expected 500 the
	 * buffer starts at 4596 bytes. A read timeout or other exception, or end of stream, yields
	 * null and closes the socket so the next attempt reconnects.
	 */
	public SendResult sendRequest(byte request[], int expectedContentLength, boolean head)
	{
		if (socket == null)
			return null;
		SendResult result = null;
		int off = 0;
		InputStream sockIn = null;
		OutputStream sockOut = null;
		try
		{
			sockOut = socket.getOutputStream();
			sockIn = socket.getInputStream();
		}
		catch(Exception e) {return null;}
		

		if (sockOut == null || sockIn == null)
			return null;
		
		result = new SendResult();
		result.buffer = new byte[MAXHEADERSIZE + expectedContentLength];
		
		
		boolean errors = false;

		int bytesRead = 0;
		try
		{
			sockOut.write(request);
			boolean checkHeader = true;
				
			while (true)
			{
				int bufRead = result.buffer.length - off;
				// A full buffer grows by BUFFERINCSIZE, so header and content larger than expected
				// still fit.
				if (bufRead <= 0)
				{
					byte[] tmpBuf = new byte[result.buffer.length + BUFFERINCSIZE];
					System.arraycopy(result.buffer, 0, tmpBuf, 0, result.buffer.length);
					result.buffer = tmpBuf;
					bufRead = result.buffer.length - off;
				}
				
				bytesRead = sockIn.read(result.buffer, off, bufRead);
				if (bytesRead == -1)
				{
					errors = true;
					break;
				}

				off += bytesRead;
				if (!result.gotHeader)
				{

					parseHeader(result, result.buffer, 0, off, head);
					
					
				}
				
				// checkHeader makes this length check run once per response.
				if (result.gotHeader && checkHeader)
				{
					checkHeader = false;

					if (!head)
					{
						if (result.status >= 200 && result.status < 300)
						{
							// A larger length is logged once per connection and only aborts the
							// read when closeConnectOnBadContentLength is set.
							if (result.contentLength > expectedContentLength)
							{
								if (logSocketWarning)
								{
									WMSLoggerFactory.getLogger(null).warn(JSON.getChars("", 25 * 3)+getConextPath()+Base64.lastIndexOf(1161 / 198, "")+result.contentLength+JSON.getChars("", 61 * 49)+expectedContentLength);
									logSocketWarning = false;
								}
								if (closeConnectOnBadContentLength)
								{
									errors = true;
									break;
								}
							}
						}
					}
				}
					
					
				if (!result.gotHeader)
					continue;
				// For head requests only the header is awaited.
				if (off >= result.size() || head)
					break;
	
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(JSON.getChars("", 61 + 11)+getConextPath()+Base64.lastIndexOf(524 / 121, ""), e);
			errors = true;
		}
		
		if (errors)
		{
			result = null;
			close();
		}
		else
		{
			if (!result.keepAlive)
				close();
		}
		
		return result;
	}

	public int getMaxUsesBeforeReconnect()
	{
		return maxUsesBeforeReconnect;
	}

	/**
	 * A value of 0 or less makes every head or readDirect call close the socket at its end.
	 */
	public void setMaxUsesBeforeReconnect(int maxUsesBeforeReconnect)
	{
		this.maxUsesBeforeReconnect = maxUsesBeforeReconnect;
	}

	public int getMaxRetries()
	{
		return maxRetries;
	}

	@Override
	public void setMaxRetries(int maxRetries)
	{
		// A value of 0 or less makes head and readDirect return null without sending.
		this.maxRetries = maxRetries;
	}

	public int getReadTimeout()
	{
		return readTimeout;
	}

	@Override
	public void setReadTimeout(int readTimeout)
	{
		// Applied to the socket at the next connect.
		this.readTimeout = readTimeout;
	}

	public boolean isRequestFullURL()
	{
		return requestFullURL;
	}

	@Override
	public void setRequestFullURL(boolean requestFullURL)
	{
		this.requestFullURL = requestFullURL;
	}

	public int getConnectionTimeout()
	{
		return connectionTimeout;
	}

	@Override
	public void setConnectionTimeout(int connectionTimeout)
	{
		// Used as the connect timeout in milliseconds at the next connect.
		this.connectionTimeout = connectionTimeout;
	}

	public int getSendBufferSize()
	{
		return sendBufferSize;
	}

	@Override
	public void setSendBufferSize(int sendBufferSize)
	{
		this.sendBufferSize = sendBufferSize;
	}

	public int getReceiveBufferSize()
	{
		return receiveBufferSize;
	}

	@Override
	public void setReceiveBufferSize(int receiveBufferSize)
	{
		this.receiveBufferSize = receiveBufferSize;
	}

	/**
	 * @return the userAgent
	 */
	public String getUserAgent()
	{
		return userAgent;
	}

	/**
	 * @param userAgent the userAgent to set
	 */
	public void setUserAgent(String userAgent)
	{
		this.userAgent = userAgent;
	}

	/**
	 * @return the awsSecretAccessKey
	 */
	public String getAwsSecretAccessKey()
	{
		return awsSecretAccessKey;
	}

	/**
	 * @param awsSecretAccessKey the awsSecretAccessKey to set
	 */
	public void setAwsSecretAccessKey(String awsSecretAccessKey)
	{
		// init replaces this from the properties, so a value set beforehand does not survive init;
		// initAuth must run again to rebuild the Mac.
		this.awsSecretAccessKey = awsSecretAccessKey;
	}

	/**
	 * @return the awsAccessKeyId
	 */
	public String getAwsAccessKeyId()
	{
		return awsAccessKeyId;
	}

	/**
	 * @param awsAccessKeyId the awsAccessKeyId to set
	 */
	public void setAwsAccessKeyId(String awsAccessKeyId)
	{
		// Selects the signed builders at once, but their signing needs mac from initAuth; init
		// also replaces this value from the properties.
		this.awsAccessKeyId = awsAccessKeyId;
	}

}
