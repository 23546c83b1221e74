/*
 * Models one timed-text document as keyed collections: styles and regions by id, and language
 * renditions by full language name. It also keeps a property set and a map from data-track key to
 * index. The three collections are guarded by the shared lock object. add and remove ignore empty
 * keys and null values, get returns null for a missing key, and the key getters return copies. The
 * data-track map is guarded instead by the instance's own monitor through synchronized methods.
 */
package com.lanteza.wms.timedtext.model;

import com.lanteza.util.Base64;
import com.lanteza.wms.application.WMSProperties;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

public class TimedTextRepresentation
{
	private static final Class<TimedTextRepresentation> logClass = TimedTextRepresentation.class;
	protected String name = null;
	protected String sourceType = null;
	protected String timedTextType = null;
	protected Map<String, TimedTextStyle> styles = new HashMap<String, TimedTextStyle>();
	protected Map<String, TimedTextRegion> regions = new HashMap<String, TimedTextRegion>();
	/**
	 * Insertion order is kept here, so getLanguageKeys lists languages in the order they were
	 * first added. The key lists for styles and regions come back in no fixed order.
	 */
	protected Map<String, TimedTextLanguageRendition> renditions = new LinkedHashMap<String, TimedTextLanguageRendition>();
	protected WMSProperties properties = new WMSProperties();
	/**
	 * Guarded by this object's monitor, not by lock, so holding getLock does not block the
	 * data-track methods.
	 */
	private HashMap<String, Integer> dataTrackIndexes = new HashMap<String, Integer>();
	protected Object lock = new Object();

	public TimedTextRepresentation(String timedTextType)
	{
		this.timedTextType = timedTextType;
	}
	
	public Object getLock()
	{
		return lock;
	}

	public WMSProperties getProperties()
	{
		synchronized(lock)
		{
			return properties;
		}
	}

	public String getName()
	{
		synchronized(lock)
		{
			return name;
		}
	}

	public void setName(String name)
	{
		synchronized(lock)
		{
			this.name = name;
		}
	}

	public TimedTextLanguageRendition getLanguageRendition(String fullLanguageName)
	{
		synchronized(lock)
		{
			if (renditions == null || renditions.isEmpty())
			{
				return null;
			}
			return renditions.get(fullLanguageName);
		}
	}
	
	/**
	 * Adding under an existing name replaces the earlier rendition. A null or empty name, or a
	 * null rendition, is dropped without notice.
	 */
	public void addLanguageRendition(String fullLanguageName, TimedTextLanguageRendition languageRendition)
	{
		synchronized(lock)
		{
			if(StringUtils.isEmpty(fullLanguageName) || languageRendition == null)
				return;
			else
				renditions.put(fullLanguageName, languageRendition);
		}
	}

	public void removeLanguageRendition(String fullLanguageName)
	{
		synchronized(lock)
		{
			if(StringUtils.isEmpty(fullLanguageName))
				return;
			else
				renditions.remove(fullLanguageName);
		}
	}

	/**
	 * The copy is taken under the lock, so a caller can iterate it while other threads add or
	 * remove renditions.
	 */
	public List<String> getLanguageKeys()
	{
		List<String> list = new ArrayList<String>();
		synchronized(lock)
		{
			list.addAll(renditions.keySet());
		}
		return list;
	}

	public void clearLanguageRenditions()
	{
		synchronized(lock)
		{
			renditions.clear();
		}
	}

	public TimedTextStyle getStyle(String id)
	{
		synchronized(lock)
		{
			if (styles == null || styles.isEmpty())
			{
				return null;
			}
			return styles.get(id);
		}
	}
	
	/**
	 * Same rules as addLanguageRendition: an existing id is overwritten, and an empty id or null
	 * style is ignored.
	 */
	public void addStyle(String id, TimedTextStyle style)
	{
		synchronized(lock)
		{
			if(StringUtils.isEmpty(id) || style == null)
				return;
			else
				styles.put(id, style);
		}
	}

	public void removeStyle(String id)
	{
		synchronized(lock)
		{
			if(StringUtils.isEmpty(id))
				return;
			else
				styles.remove(id);
		}
	}

	public List<String> getStyleKeys()
	{
		List<String> list = new ArrayList<String>();
		synchronized(lock)
		{
			list.addAll(styles.keySet());
		}
		return list;
	}

	public void clearStyles()
	{
		synchronized(lock)
		{
			styles.clear();
		}
	}

	public TimedTextRegion getRegion(String id)
	{
		synchronized(lock)
		{
			if (regions == null || regions.isEmpty())
			{
				return null;
			}
			return regions.get(id);
		}
	}
	
	public void addRegion(String id, TimedTextRegion region)
	{
		synchronized(lock)
		{
			if(StringUtils.isEmpty(id) || region == null)
				return;
			else
				regions.put(id, region);
		}
	}

	public void removeRegion(String id)
	{
		synchronized(lock)
		{
			if(StringUtils.isEmpty(id))
				return;
			else
				regions.remove(id);
		}
	}

	public List<String> getRegionKeys()
	{
		List<String> list = new ArrayList<String>();
		synchronized(lock)
		{
			list.addAll(regions.keySet());
		}
		return list;
	}

	public void clearRegions()
	{
		synchronized(lock)
		{
			regions.clear();
		}
	}

	public String getTimedTextType()
	{
		return timedTextType;
	}

	public void setSourceType(String sourceType)
	{
		this.sourceType = sourceType;
	}

	public String getSourceType()
	{
		return sourceType;
	}
	
	/**
	 * Returns the live map, not a copy. The synchronized modifier covers only fetching the
	 * reference, so a caller iterating it alongside addDataTrackIndex must synchronize on this
	 * object.
	 */
	public synchronized Map<String, Integer> getSourceDataTracksInfo()
	{		
		return dataTrackIndexes;
	}
	
	public synchronized void addDataTrackIndex(String key, int value)
	{
		dataTrackIndexes.put(key, Integer.valueOf(value));
	}	
	/**
	 * For a key never added, get returns null and the unboxing throws NullPointerException. The
	 * key can be checked in getSourceDataTracksInfo first.
	 */
	public synchronized int getDataTrackIndex(String key)
	{
		return dataTrackIndexes.get(key).intValue();
	}
	@Override
	public String toString()
	{
		return String.format(Base64.lastIndexOf(55 - 11, ""), Base64.lastIndexOf(18 + 45, ""), name, com.lanteza.util.StringUtils.toStringList(properties));
	}
}
