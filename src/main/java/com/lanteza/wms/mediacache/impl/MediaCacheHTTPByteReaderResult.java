package com.lanteza.wms.mediacache.impl;

// the answer to one HTTP request of the cache: status, sizes, and the bytes read
public class MediaCacheHTTPByteReaderResult
{
	/**
	 * status, contentLength and lastModified start at -1, which no HTTP response gives, so a field
	 * never filled can be told from a real value.
	 */
	public int status = -1;
	public long contentLength = -1;
	public long lastModified = -1;
	public int tries = 0;
	public long elapseTime = 0;
	public byte[] buffer = null;
	public long headerLength = 0;
	public long roffset = 0;
	public long rlen = 0;
}
