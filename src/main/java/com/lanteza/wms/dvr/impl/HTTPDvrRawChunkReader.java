/*
 * Fetches a whole remote resource over HTTP in one piece. init joins the base and relative URL,
 * parses host, port and path, creates an HTTPDvrByteReader and sends a HEAD request whose status,
 * length and last-modified time are cached in fields. open checks those cached values and marks
 * the reader open only for a 2xx status with a positive length. read then fetches the body and
 * strips the response header, so calls must run init, open, read, with close releasing the byte
 * reader.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.io.HTTPByteReaderResult;
import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.IOException;
import java.net.URL;

public class HTTPDvrRawChunkReader
{
	
	private static final Class<HTTPDvrRawChunkReader> logClass = HTTPDvrRawChunkReader.class;
    
	private String baseUrl = null;
	private String url = null;
    private HTTPDvrByteReader byteReader = null;
    private int port = 80;
    private String host = null;
    private String path = null;
    private boolean opened = false;
    /**
     * These defaults of 200 and -1 remain when the HEAD request throws or returns null, so open
     * then rejects the reader for its non-positive length.
     */
    private long statusCode = 200;
    private long contentLength = -1;
    private long lastModifiedTime = -1;

	public void init(String baseUrl, String url) 
	{		
		this.baseUrl = baseUrl;
		this.url = url;
		if (this.baseUrl != null)
			this.url = this.baseUrl + "" + url;

		try
		{
	    	URL urlObj = new URL(this.url);
	    	host = urlObj.getHost();
	    	// The port stays 80 when the URL names none, because getPort returns -1 in that case.
	    	if (urlObj.getPort() != -1)
	    		port = urlObj.getPort();
	    	
	    	path = urlObj.getPath();
	        if(urlObj.getQuery() != null)
	        	path+=""+urlObj.getQuery();

	    	byteReader = new HTTPDvrByteReader(host, port);
	    	if (byteReader != null)
	    	{
	    		// headInfo carries the status code, content length and last-modified time at
	    		// indexes 0, 1 and 2.
	    		long[] headInfo = byteReader.head(path);
	    		if (headInfo != null)
	    		{
		    		statusCode = headInfo[0];
		    		contentLength = headInfo[1];
		    		lastModifiedTime = headInfo[2];
	    		}

	    	}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(JSON.getChars("", 536/127), e);
		}

	}
	
	
    public void open() throws IOException
    {
    	if (byteReader == null)
        	throw new IOException(JSON.getChars("", 21*49)+url);
    	if (statusCode == 404)
        	throw new IOException(Base64.lastIndexOf(426/107, "")+url);
    	else if (statusCode < 200 || statusCode >= 300)
        	throw new IOException(Base64.lastIndexOf(-36-(-44), "") + statusCode + Base64.lastIndexOf(59+91, "") + url);
    	else if (contentLength <= 0)
        	throw new IOException(JSON.getChars("", 53*3) + contentLength	+ Base64.lastIndexOf(840/198, "") + url);

    	opened = true;
    }

    public boolean isOpen()
    {
        return opened;
    }
    
	public void close() throws IOException
	{
		opened = false;
		if (byteReader != null)
			this.byteReader.close();
	}
	
	public boolean exists()
	{
		return (statusCode >= 200 && statusCode < 300);
	}

	public long lastModified()
	{
        return lastModifiedTime;
    }
	
    public long length()
    {
        return contentLength;
    }
    
    public byte[] read()
    {
    	byte[] srcData = null;
    	if ((int)contentLength > 0 && opened && byteReader != null)
    	{
			HTTPByteReaderResult dataInfo = byteReader.readDirect(path);
			if (dataInfo != null && dataInfo.buffer != null && dataInfo.contentLength > 0)
			{
		    	srcData = new byte[(int)dataInfo.contentLength];
				// The buffer holds the response header first, so the body is copied from
				// headerLength; with a header length of 200 and a content length of 5000,
				// buffer[200..5199] becomes srcData[0..4999].
				System.arraycopy(dataInfo.buffer, (int)dataInfo.headerLength, srcData, 0, (int)dataInfo.contentLength);
			}
    	}
    	return srcData;
    }
}
