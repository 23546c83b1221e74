/*
 * Contract for one origin connection. MediaCacheItemHTTPReaderFactory sets the destination, proxy,
 * timeouts, retries and socket buffer sizes first and calls init last. The reader then answers
 * read and head requests with MediaCacheHTTPByteReaderResult objects.
 */
package com.lanteza.wms.mediacache.impl;

// reads byte ranges of a file from an HTTP origin
public interface IMediaCacheHTTPByteReader
{
	public void init();
	public void setDestinationAddress(String host, int port);
	public void setProxyAddress(String proxyHost, int proxyPort);
	public void close();
	public MediaCacheHTTPByteReaderResult read(String reqPath, long offset, int len);
	public MediaCacheHTTPByteReaderResult head(String reqPath);
	public void setMaxRetries(int maxRetries);
	public void setReadTimeout(int readTimeout);
	public void setRequestFullURL(boolean requestFullURL);
	public void setConnectionTimeout(int connectionTimeout);
	public void setSendBufferSize(int sendBufferSize);
	public void setReceiveBufferSize(int receiveBufferSize);
}
