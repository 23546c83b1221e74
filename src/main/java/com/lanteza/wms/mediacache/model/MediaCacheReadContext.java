/*
 * Wraps one IMediaCacheReader that is fixed at construction and returned by getReader.
 */
package com.lanteza.wms.mediacache.model;

public class MediaCacheReadContext
{
	private IMediaCacheReader reader = null;

	public MediaCacheReadContext(IMediaCacheReader reader)
	{
		this.reader = reader;
	}

	public IMediaCacheReader getReader()
	{
		return reader;
	}
}
