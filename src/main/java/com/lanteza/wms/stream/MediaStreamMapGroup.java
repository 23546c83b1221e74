/*
 * A named group of stream names with an id, an optional media list, properties and a transcode
 * flag. The name set is guarded by locking on the set. Every add or remove clears a cached hash
 * string, which toHashString rebuilds from the group name and the sorted member names.
 */
package com.lanteza.wms.stream;

import com.lanteza.util.JSON;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.medialist.MediaList;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class MediaStreamMapGroup
{
	/**
	 * Being a set, it ignores duplicates; add returns false for a name that is already present.
	 */
	private Set<String> names = new HashSet<String>();
	private String name = JSON.getChars("", 57*43);
	private long id = -1;
	/**
	 * Valid only while the member set is unchanged; add, addAll and remove reset it to null.
	 */
	private String hashCache = null;
	private MediaList mediaList = null;
	private WMSProperties properties = null;
	private boolean transcodeResult = false;
	
	public boolean add(String name)
	{
		synchronized(names)
		{
			hashCache = null;
			return names.add(name);
		}
	}
	
	public boolean addAll(Collection<String> collection)
	{
		synchronized(names)
		{
			hashCache = null;
			return names.addAll(collection);
		}
	}
	
	public boolean remove(String name)
	{
		synchronized(names)
		{
			hashCache = null;
			return names.remove(name);
		}
	}
	
	public boolean contains(String name)
	{
		synchronized(names)
		{
			return names.contains(name);
		}
	}
	
	public void addNamesToSet(Set<String> map)
	{
		synchronized(names)
		{
			// Copies under the lock, so the caller gets a consistent snapshot even during
			// concurrent changes.
			map.addAll(this.names);
		}
	}
	
	public List<String> getNames()
	{
		// Returns a copy, so changes to the list do not affect the group.
		List<String> ret = new ArrayList<String>();
		synchronized(names)
		{
			ret.addAll(names);
		}
		return ret;
	}
	
	/**
	 * Builds "|" + group name + "|" followed by each member in sorted order, each followed by "|".
	 * Group "g" with members b and a gives "|g|a|b|", whatever the insertion order.
	 */
	public String toHashString()
	{
		synchronized(names)
		{
			if (hashCache != null)
				return hashCache;
		}
		String nameHash = "|"+name+"|";

		List<String> namesList = new ArrayList<String>();
		synchronized(names)
		{
			namesList.addAll(names);
			Collections.sort(namesList);
			Iterator<String> i = namesList.iterator();
			while(i.hasNext())
			{
				nameHash = nameHash + i.next() + "|";
			}
			hashCache = nameHash;
		}
		
		return nameHash;
	}
	
	public String getName()
	{
		return name;
	}
	
	public void setName(String name)
	{
		this.name = name;
	}
	
	public long getId()
	{
		return id;
	}
	
	public void setId(long id)
	{
		this.id = id;
	}

	public MediaList getMediaList()
	{
		return mediaList;
	}

	public void setMediaList(MediaList mediaList)
	{
		this.mediaList = mediaList;
	}

	public WMSProperties getProperties()
	{
		return properties;
	}

	public WMSProperties getProperties(boolean createIfNull)
	{
		// The properties object is created only on request, so getProperties() may return null
		// until this is called with true.
		if (createIfNull && properties == null)
			properties = new WMSProperties();
		return properties;
	}
	
	public boolean isTranscodeResult()
	{
		return transcodeResult;
	}

	public void setTranscodeResult(boolean transcodeResult)
	{
		this.transcodeResult = transcodeResult;
	}


}
