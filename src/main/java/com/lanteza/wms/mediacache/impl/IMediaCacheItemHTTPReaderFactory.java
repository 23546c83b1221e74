/*
 * Holds one item's origin connection settings and acts as GenericPool's object factory. Because of
 * that, every reader in the pool is built from the same settings. Settings must be in place before
 * the pool asks for objects, because each reader takes them when it is created.
 */
package com.lanteza.wms.mediacache.impl;

import com.lanteza.util.GenericPool;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.mediacache.model.IMediaCacheItem;

// makes the HTTP byte readers of an item's reader pool, all set up alike
public interface IMediaCacheItemHTTPReaderFactory extends GenericPool.IObjectFactory<IMediaCacheHTTPByteReader>
{
	public void setMediaCacheItem(IMediaCacheItem mediaCacheItem);
	public void setDestinationAddress(String host, int port);
	public void setProxyAddress(String proxyHost, int proxyPort);
	public void setRequestFullURL(boolean requestFullURL);
	public void setReadTimeout(int readTimeout);
	public void setConnectionTimeout(int connectionTimeout);
	public void setReadRetries(int readRetries);
	public void setSendBufferSize(int sendBufferSize);
	public void setReceiveBufferSize(int receiveBufferSize);
	public void addProperties(WMSProperties properties);
	public void init();
}
