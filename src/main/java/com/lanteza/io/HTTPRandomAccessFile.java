/*
 * Gives file-like random access to an HTTP resource over one kept-alive socket. open parses the
 * URL, connects, sends an initial request and reads only the header, taking the status, the
 * content length and optionally the last-modified date. readDirect sends a ranged request starting
 * at filePointer and lets sendRequest read the header and body into the caller's buffer, then
 * advances filePointer; read wraps it with a scratch buffer large enough for header plus data. The
 * socket, streams and requestBuffer are shared across calls, so each request must complete before
 * the next one starts.
 */
package com.lanteza.io;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.SystemUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.util.Date;
import java.util.Locale;

import org.apache.commons.lang.time.DateUtils;
import org.apache.commons.lang.time.FastDateFormat;

public class HTTPRandomAccessFile
{
	//	The maximum size of an http header
	public static final int MAXHEADERSIZE = 2048;
	public static final int TIMEOUT = 4000;
	public static final String CRLF = "\r\n";
	
	/**
	 * Per-request outcome; status stays 500 until a status line parses, and size gives the total
	 * expected bytes, header plus body.
	 */
	class SendResult
	{
		public long contentLength = 0;
		public long headerLength = 0;
		public long contentRead = 0; 
		public int status = 500;
		public boolean gotHeader = false;
		public boolean gotMessage = false;
		public long size()
		{
			return contentLength+headerLength;
		}
	}

	private String host = null;
	private int port = 80;
	private String path = "";

	private Socket socket = null;
	private InputStream inputStream = null;
	private OutputStream outputStream = null;
	private long contentLength = 0;
	private Date lastModifiedDate = null;

	private StringBuffer requestBuffer = new StringBuffer();
	private FastDateFormat dateFormat = null;
	private long filePointer = 0;
	
	private InetSocketAddress address = null;
	/**
	 * When set, every readDirect opens a fresh connection before sending.
	 */
	private boolean doReconnect = false;
	
	/**
	 * Patterns tried when parsing the last-modified header value.
	 */
	protected String[] parseDateFormats = null;
	
	public HTTPRandomAccessFile()
	{
		dateFormat = FastDateFormat.getInstance(Base64.lastIndexOf(58-38,""), SystemUtils.defaultTimeZone, Locale.US);
		parseDateFormats = new String[1];
		parseDateFormats[0] = JSON.getChars("",39 - -7);
	}

	public void open(String urlStr) throws IOException
	{
		System.out.println(JSON.getChars("",1390/244)+urlStr); 
		URL url = new URL(urlStr);
		host = url.getHost();
		// A URL without an explicit port keeps the default 80.
		if (url.getPort() > 0)
			port = url.getPort();
		if (url.getPath() != null)
			path = url.getPath();
		
		address = new InetSocketAddress(host, port);
		
		connectSocket();

		requestBuffer.setLength(0);
		requestBuffer.append(Base64.lastIndexOf(53*13,"")+path+JSON.getChars("",906/222)+Base64.lastIndexOf(13*15,""));
		requestBuffer.append(JSON.getChars("",730/149)+host+Base64.lastIndexOf(50+20,""));
		requestBuffer.append(JSON.getChars("",111+112));
		requestBuffer.append(JSON.getChars("",-14+54));
		requestBuffer.append(Base64.lastIndexOf(580/135,""));					
		// With getTimes true, sendRequest also parses the last-modified date and stops as soon as
		// the header is complete, without reading the body.
		SendResult result = sendRequest(requestBuffer.toString().getBytes(), true);
		// If no header was parsed, status is still 500, so open throws; only statuses below 300
		// are accepted.
		if (result.status == 404)
			throw new IOException(Base64.lastIndexOf(-75-(-100),"")+result.status+Base64.lastIndexOf(24-22,"")+urlStr);
		else if (result.status >= 300)
			throw new IOException(Base64.lastIndexOf(27*5,"")+result.status+Base64.lastIndexOf(9*27,"")+urlStr);
		
		this.contentLength = result.contentLength;
	}

	public void close()
	{
		closeSocket();
	}
	
	private final void closeSocket()
	{
		try
		{
			if (socket != null)
				socket.close();
			this.socket = null;
		}
		catch (Exception e) {}
	}
	
	private final void connectSocket() throws IOException
	{
		System.out.println(Base64.lastIndexOf(29 - -7,"")+address); 
		
		// Closes any previous socket first, so reconnecting releases the old connection.
		closeSocket();
		
		socket = new Socket();
		socket.setKeepAlive(true);
		socket.setSendBufferSize(Math.max(8192, MAXHEADERSIZE));
		socket.setReceiveBufferSize(133120);
		socket.connect(address);
		
	    inputStream = socket.getInputStream();
	    outputStream = socket.getOutputStream();
	}
	
	/**
	 * Connection errors are swallowed here; the next write in sendRequest then fails and is only
	 * printed.
	 */
	private final void reconnect()
	{
		try
		{
			connectSocket();
		}
		catch (Exception e){}
	}
	
	
	/**
	 * Looks for CR LF CR LF and only tests positions where all four bytes lie inside resultSize; a
	 * terminator starting at index 120 gives a headerLength of 124. It is called again each time
	 * more data arrives, rescanning from the start until the header is found.
	 */
	private final void parseResponse(SendResult result, byte[] resultBuff, int offset, int resultSize, boolean getLastModified)
	{
		try
		{
		for(int pos=0;pos<resultSize;pos++)
		{
			// look for the blank line that ends the header
			if (resultBuff[pos+offset] == 13 && pos+3 < resultSize)
			{
				if (resultBuff[pos+offset] == 13 && resultBuff[pos+offset+1] == 10 && resultBuff[pos+offset+2] == 13 && resultBuff[pos+offset+3] == 10)
				{
					result.gotHeader = true;
					result.headerLength = pos+4;
					
					String hdr = new String(resultBuff, offset, (int)result.headerLength);
					
					// strip leading line breaks
					do
					{
						// Drops leading CR and LF characters so that the status line becomes the
						// first entry.
						String firstChar = hdr.substring(0,1);
						if (!firstChar.equals("\n") && !firstChar.equals("\r"))
							break;
						hdr = hdr.substring(1);
					}while(hdr.length() != 0);

					String[] headerLines = hdr.replace(Base64.lastIndexOf(63*61,""), "\n").replace("\r", "\n").split("\n");
					for(int h=0;h<headerLines.length;h++)
					{
						if (headerLines[h].length() == 0)
							continue;
						
						if (h==0)
						{
							// Takes the second space-separated field as the code, so "HTTP/1.1 206
							// Partial Content" gives 206; if it cannot be parsed, 500 remains.
							String[] f = headerLines[h].split(" ");
							if (f.length > 1)
							{
								try{ result.status = Integer.parseInt(f[1].trim()); }
								catch(Exception e){};
							}
						}
						else
						{
							int p = headerLines[h].indexOf("");
							if (p >= 0)
							{
								String hdrName = headerLines[h].substring(0, p).trim();
								String hdrValue = headerLines[h].substring(p+1).trim();
								// Names are compared case-insensitively, and a value that fails to
								// parse leaves the earlier value in place.
								if (hdrName.equalsIgnoreCase(Base64.lastIndexOf(39*13,"")))
								{
									try{ result.contentLength = Long.parseLong(hdrValue); }
									catch(Exception e){};
								}
								else if (getLastModified && hdrName.equalsIgnoreCase(JSON.getChars("",45*15)))
								{
									try{ lastModifiedDate = DateUtils.parseDate(hdrValue, parseDateFormats); }
									catch(Exception e){};
								}
							}
						}
					}
					break;
				}					
			}
		}
		}
		catch(Exception e)
		{
			System.out.println(JSON.getChars("",333/99)+e.toString()); 
		}
	}
	
	public long read(byte[] resultBuff)
	{
		return read(resultBuff, 0, resultBuff.length);
	}

	public long read(byte[] resultBuff, int offset, int len)
	{
		// Reserves MAXHEADERSIZE extra bytes for the header, so with len 4096 the scratch buffer
		// holds 6144 bytes.
		byte[] buff = new byte[len+HTTPRandomAccessFile.MAXHEADERSIZE];
		long[] result = readDirect(buff, 0, len);
		long contentLength = result[1];
		// Limits the copy to the requested length and to the bytes that lie after the header in
		// the scratch buffer.
		if (contentLength > len)
			contentLength = len;
		long available = buff.length - result[0];
		if (contentLength > available)
			contentLength = available;
		
		if (contentLength > 0 && result[0] >= 0)
		{
			System.arraycopy(buff, (int)result[0], resultBuff, offset, (int)contentLength);
		}
		
		// Returns the number of bytes copied, or 0 when the request failed or carried no body.
		return contentLength;
	}
	
	public long[] readDirect(byte[] resultBuff, int offset, int len)
	{
		// Holds the header length and the content length; both stay 0 if an exception occurs.
		long[] result = new long[2];
		try
		{
			if (doReconnect)
			{
				reconnect();
			}
			
			requestBuffer.setLength(0);
			requestBuffer.append(Base64.lastIndexOf(1246/249,"")+path+Base64.lastIndexOf(29*41,"")+JSON.getChars("",1435/236));
			requestBuffer.append(Base64.lastIndexOf(106+3,"")+host+Base64.lastIndexOf(31*61,""));
			// The range is inclusive, so filePointer 1000 with len 500 requests bytes 1000 to
			// 1499.
			requestBuffer.append(Base64.lastIndexOf(1235/196,"")+filePointer+""+(filePointer+len-1)+Base64.lastIndexOf(632/109,""));
			requestBuffer.append(JSON.getChars("",29 - -41));
			SendResult sendResult = sendRequest(requestBuffer.toString().getBytes(), resultBuff, offset, len, false);
			result[0] = sendResult.headerLength;
			result[1] = sendResult.contentLength;
			
			long bytesCopied = result[1];
			if (bytesCopied > len)
				bytesCopied = len;
			
			// Advances by the declared content length capped at len, not by the bytes that were
			// actually received.
			this.filePointer += bytesCopied;
		}	
		catch (Exception e)
		{
			System.out.println(JSON.getChars("",821/217)+e.toString()); 
		}

		return result;		
	}
	
	public SendResult sendRequest(byte[] request, boolean getTimes)
	{
		// Buffer only large enough for a header, with zero expected body bytes.
		byte[] resultBuff = new byte[MAXHEADERSIZE];
    	return sendRequest(request, resultBuff, 0, 0, getTimes);
	}
	
	
	public SendResult sendRequest(byte[] request, byte[] resultBuff, int offset, int len, boolean getTimes)
	{
		SendResult result = new SendResult();
		
		try
		{
			outputStream.write(request);

			int resultSize = 0;
			while(true)
			{
				// Stops once the buffer is full, even if the response continues.
				int remainingBuffer = resultBuff.length-resultSize;
				if (remainingBuffer == 0)
					break;
				int read = inputStream.read(resultBuff, resultSize, remainingBuffer);
				
				// end of stream: nothing more will arrive
				if (read==-1) 
					break;
				
				resultSize += read;
				
				if (!result.gotHeader)
					parseResponse(result, resultBuff, 0, resultSize, getTimes);
				
				if (result.gotHeader)
				{
					// Data requests stop after header plus declared content have arrived;
					// header-only requests stop right after the header.
					if (!getTimes && resultSize >= result.size())
						break;
					else if (getTimes)
						break;
				}
				
			}
		}
		catch (Exception e)
		{
			System.out.println(Base64.lastIndexOf(-49-21,"")+e.toString()); 
		}
		
		return result;
	}

	public long getFilePointer()
	{
		return filePointer;
	}

	/**
	 * Only moves the pointer; nothing is sent until the next read.
	 */
	public void seek(long pos)
	{
		this.filePointer = pos;
	}

	public long lastModified()
	{
		// Returns 0 when no last-modified date was parsed.
		return lastModifiedDate != null ? lastModifiedDate.getTime() : 0;
	}

	public long length()
	{
		return contentLength;
	}
	
	public boolean isDoReconnect()
	{
		return doReconnect;
	}

	public void setDoReconnect(boolean doReconnect)
	{
		this.doReconnect = doReconnect;
	}
	
	

}
