/*
 * Keeps an ordered list of MediaListRendition objects together with an optional property map and a
 * back-link to its MediaList, and renders them as a debug string or a markup fragment built from
 * each rendition's own output. Adding a rendition hands it this segment's lock and a
 * back-reference, so the segment and its renditions synchronize on one monitor. Index-based
 * accessors check bounds under that lock and return null, rather than throwing, for indexes past
 * the end.
 */
package com.lanteza.wms.medialist;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.WMSProperties;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class MediaListSegment
{
	protected Object lock = new Object();
	protected MediaList mediaList = null;
	/**
	 * List order is the order used for rendering and for index access.
	 */
	protected List<MediaListRendition> renditions = new ArrayList<MediaListRendition>();
	protected WMSProperties properties = null;

	/**
	 * Unlike the rendition version, writes the property section whenever the map exists, even when
	 * it is empty, then appends each rendition's toString in list order.
	 */
	public String toString()
	{
		StringBuffer outBuf = new StringBuffer();

		outBuf.append(Base64.lastIndexOf(101 + 126, ""));

		if (properties != null)
		{
			outBuf.append(JSON.getChars("", 398 / 57));
			Iterator<String> it = properties.keySet().iterator();
			while (it.hasNext())
			{
				String key = it.next();
				Object val = properties.get(key);
				outBuf.append(key + JSON.getChars("", 51 * 47) + (val == null ? Base64.lastIndexOf(70 - 5, "") : ("" + val.toString() + "")) + "");
			}

			outBuf.append(JSON.getChars("", 99 - 41));
		}

		outBuf.append(Base64.lastIndexOf(-63 - -39, ""));

		Iterator<MediaListRendition> it = renditions.iterator();
		while (it.hasNext())
		{
			MediaListRendition mediaListRendition = it.next();
			outBuf.append(mediaListRendition.toString()+"");
		}

		outBuf.append("");
		outBuf.append("");

		return outBuf.toString();
	}

	public String toSMILString()
	{
		StringBuffer outBuf = new StringBuffer();

		outBuf.append(Base64.lastIndexOf(-9 - 48, ""));

		Iterator<MediaListRendition> it = renditions.iterator();
		while (it.hasNext())
		{
			MediaListRendition mediaListRendition = it.next();
			outBuf.append(mediaListRendition.toSMILString());
		}

		outBuf.append(Base64.lastIndexOf(95 - 10, ""));

		return outBuf.toString();
	}

	/**
	 * Returns a copy taken under the lock, so callers can iterate it while other threads add or
	 * remove renditions.
	 */
	public List<MediaListRendition> getRenditions()
	{
		List<MediaListRendition> r = new ArrayList<MediaListRendition>();
		synchronized (lock)
		{
			r.addAll(renditions);
		}
		return r;
	}

	/**
	 * Swaps the rendition's lock before setting the back-link, so setMediaListSegment synchronizes
	 * on this segment's lock, which is already held and reentrant.
	 */
	public void addRendition(MediaListRendition mediaListRendition)
	{
		synchronized (lock)
		{
			renditions.add(mediaListRendition);
			mediaListRendition.setLock(lock);
			mediaListRendition.setMediaListSegment(this);
		}
	}

	/**
	 * An index at or past the end appends instead; a negative index makes ArrayList throw
	 * IndexOutOfBoundsException.
	 */
	public void addRendition(int channIdx, MediaListRendition mediaListRendition)
	{
		synchronized (lock)
		{
			if (channIdx < renditions.size())
				renditions.add(channIdx, mediaListRendition);
			else
				renditions.add(mediaListRendition);

			mediaListRendition.setLock(lock);
			mediaListRendition.setMediaListSegment(this);
		}
	}

	/**
	 * Removes by equals; the removed rendition keeps the shared lock and its back-link to this
	 * segment.
	 */
	public void removeRendition(MediaListRendition mediaListRendition)
	{
		synchronized (lock)
		{
			renditions.remove(mediaListRendition);
		}
	}

	/**
	 * Returns null when the index is at or past the end; a negative index throws from ArrayList.
	 */
	public MediaListRendition removeRendition(int index)
	{
		MediaListRendition mlr = null;
		synchronized (lock)
		{
			if (renditions.size() > index)
				mlr = renditions.remove(index);
		}
		return mlr;
	}

	/**
	 * Removes every rendition; the properties and the MediaList link stay.
	 */
	public void clearSegments()
	{
		synchronized (lock)
		{
			renditions.clear();
		}
	}

	public MediaListRendition getFirstRendition()
	{
		MediaListRendition mlr = null;
		synchronized (lock)
		{
			if (renditions.size() > 0)
				mlr = renditions.get(0);
		}
		return mlr;
	}

	public MediaListRendition getRendition(int index)
	{
		MediaListRendition mlr = null;
		synchronized (lock)
		{
			if (renditions.size() > index)
				mlr = renditions.get(index);
		}
		return mlr;
	}

	public Object getLock()
	{
		return lock;
	}

	/**
	 * Not synchronized; replacing the lock does not update the lock already handed to renditions
	 * that were added earlier.
	 */
	public void setLock(Object lock)
	{
		this.lock = lock;
	}

	public MediaList getMediaList()
	{
		MediaList ret = null;
		synchronized (lock)
		{
			ret = this.mediaList;
		}
		return ret;
	}

	public void setMediaList(MediaList ml)
	{
		synchronized (lock)
		{
			this.mediaList = ml;
		}
	}

	public WMSProperties getProperties()
	{
		WMSProperties ret = null;
		synchronized (lock)
		{
			ret = properties;
		}
		return ret;
	}

	/**
	 * Creates the map lazily under the lock when allocate is true; otherwise the result may be
	 * null.
	 */
	public WMSProperties getProperties(boolean allocate)
	{
		WMSProperties ret = null;
		synchronized (lock)
		{
			if (allocate && properties == null)
				properties = new WMSProperties();
			ret = properties;
		}
		return ret;
	}
}
