package com.lanteza.wms.mediacache.model;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

// the cache's sources by name, in the order they were added; a media name goes to the first that can handle it
public class MediaCacheSources
{
	private Map<String, IMediaCacheSource> sources = new LinkedHashMap<String, IMediaCacheSource>();

	public void addSource(String sourceName, IMediaCacheSource source)
	{
		// Re-adding a name replaces its source but keeps the name's first place in the lookup
		// order.
		sources.put(sourceName, source);
	}

	public IMediaCacheSource getSourceByName(String sourceName)
	{
		return sources.get(sourceName);
	}

	public IMediaCacheSource getSource(String mediaName)
	{
		for(IMediaCacheSource source : sources.values())
		{
			if (source.canHandle(mediaName))
				return source;
		}
		// Returns null when no source can handle the name.
		return null;
	}

	public List<String> getSourceNames()
	{
		return new ArrayList<String>(sources.keySet());
	}
}
