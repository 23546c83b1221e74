package com.lanteza.wms.mediacache;

import static org.junit.Assert.*;

import com.lanteza.wms.mediacache.impl.MediaCacheSourceBasic;
import com.lanteza.wms.mediacache.model.MediaCache;

import org.junit.Test;

// A media name opened through the cache goes to the source whose prefix it carries
public class MediaCacheTest
{
	/**
	 * The name is what the assertions compare, and the prefix is what media names are matched
	 * against.
	 */
	private static MediaCacheSourceBasic source(String name, String prefix)
	{
		MediaCacheSourceBasic source = new MediaCacheSourceBasic();
		source.setName(name);
		source.setPrefix(prefix);
		return source;
	}

	@Test
	public void routesMediaNamesToTheSourceOfTheirPrefix()
	{
		MediaCache mediaCache = new MediaCache();
		mediaCache.addSource("http", source("http", "amazons3/"));
		mediaCache.addSource("file", source("file", "mediacache/"));

		assertEquals("http", mediaCache.getSourceFromMediaName("amazons3/bucket/sample.mp4").getName());
		assertEquals("file", mediaCache.getSourceFromMediaName("mediacache/sample.mp4").getName());
		// A name that matches no prefix gives null, not some default source.
		assertNull(mediaCache.getSourceFromMediaName("other/sample.mp4"));
		// Adding a source ties it back to the cache it was added to.
		assertSame(mediaCache, mediaCache.getSource("file").getMediaCache());
	}
}
