/*
 * Holds stream definitions in a map keyed by name that callers change directly through
 * getStreamDefs. A null name returns null instead of a lookup, and the type names come back as a
 * new list of the keys.
 */
package com.lanteza.wms.vhost;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

// The stream types of a vhost (Streams.xml), by name.
public class StreamList
{
	private Map<String, StreamItem> streamDefs = new HashMap<String, StreamItem>();

	public Map<String, StreamItem> getStreamDefs()
	{
		return streamDefs;
	}

	public StreamItem getStreamDef(String name)
	{
		return name == null ? null : streamDefs.get(name);
	}

	public List<String> getStreamTypeNames()
	{
		return new ArrayList<String>(streamDefs.keySet());
	}
}
