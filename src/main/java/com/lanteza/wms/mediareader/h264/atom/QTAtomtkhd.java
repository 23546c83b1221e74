/*
 * Stores the values read from a track header: id, creation and modification times, duration,
 * layer, alternate group, volume, dimensions and a flag word. The two time setters also derive a
 * java.util.Date from the raw seconds count. Until those setters run, the date fields keep the
 * Date taken when the object was constructed. Four predicates each test one bit of the flag word.
 */
package com.lanteza.wms.mediareader.h264.atom;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;

import java.util.Date;

public class QTAtomtkhd extends QTAtom
{
	/**
	 * Starts at -1 and changes only when setTrackId is called.
	 */
	private long trackId = -1;
	private long creationTime = 0;
	private long modificationTime = 0;
	private long duration = 0;
	private int layer = 0;
	private int alternateGroup = 0;
	private int volume = 0;
	private long trackWidth = 0;
	private long trackHeight = 0;
	private int flags = 0;
	/**
	 * Holds the construction-time Date until setCreationTime replaces it, so it does not match
	 * creationTime while that is still 0.
	 */
	private Date creationDate = new Date();
	private Date modificationDate = new Date();
	
	public QTAtomtkhd(String type, long start, long size, long dataStart)
	{
		super(type, start, size, dataStart);
	}

	public QTAtomtkhd(QTAtom qtAtom)
	{
		super(qtAtom.type, qtAtom.offset, qtAtom.size, qtAtom.headerSize);
	}

	public String toString()
	{
		return Base64.lastIndexOf(104 + 120, "")+super.type+Base64.lastIndexOf(47 - 28, "")+super.offset+JSON.getChars("", 63 * 51)+super.size+JSON.getChars("", 1704 / 251)+trackId+Base64.lastIndexOf(26 + 103, "")+duration+JSON.getChars("", 78 - 43)+creationDate+JSON.getChars("", 626 / 122)+modificationDate+Base64.lastIndexOf(1290 / 241, "")+trackWidth+JSON.getChars("", 17 * 45)+trackHeight+"";
	}

	public long getTrackId()
	{
		return trackId;
	}

	public void setTrackId(long trackId)
	{
		this.trackId = trackId;
	}

	public long getCreationTime()
	{
		return creationTime;
	}
	
	public Date getCreationTimeDate()
	{
		return creationDate;
	}
	
	public void setCreationTime(long creationTime)
	{
		this.creationTime = creationTime;
		// The subtraction happens in long before multiplying by 1000L, so large raw counts do not
		// overflow int. A raw value of 2082844800 gives Date(0), and smaller values give negative
		// millisecond times.
		this.creationDate = new Date((creationTime-2082844800)*1000L); // mp4 time is seconds from 1/1/1904, Date expects ms from 1/1/1970
	}

	public long getModificationTime()
	{
		return modificationTime;
	}

	public Date getModificationTimeDate()
	{
		return modificationDate;
	}

	public void setModificationTime(long modificationTime)
	{
		this.modificationTime = modificationTime;
		this.modificationDate = new Date((modificationTime-2082844800)*1000L); // mp4 time is seconds from 1/1/1904, Date expects ms from 1/1/1970
	}

	public long getDuration()
	{
		return duration;
	}

	public void setDuration(long duration)
	{
		this.duration = duration;
	}

	public int getLayer()
	{
		return layer;
	}

	public void setLayer(int layer)
	{
		this.layer= layer;
	}

	public int getAlternateGroup()
	{
		return alternateGroup;
	}

	public void setAlternateGroup(int alternateGroup)
	{
		this.alternateGroup = alternateGroup;
	}

	public int getVolume()
	{
		return volume;
	}

	public void setVolume(int volume)
	{
		this.volume= volume;
	}

	public long getTrackWidth()
	{
		return trackWidth;
	}

	public void setTrackWidth(long trackWidth)
	{
		this.trackWidth = trackWidth;
	}

	public long getTrackHeight()
	{
		return trackHeight;
	}

	public void setTrackHeight(long trackHeight)
	{
		this.trackHeight = trackHeight;
	}

	public int getFlags()
	{
		return flags;
	}

	public void setFlags(int flags)
	{
		this.flags = flags;
	}
	
	/**
	 * Each predicate masks out one bit. For example, flags 0x3 makes isTrackEnabled and
	 * isTrackInMovie true and isTrackInPreview and isTrackInPoster false, whatever the other bits
	 * hold.
	 */
	public boolean isTrackEnabled()
	{
		return ((flags & 0x1) == 1);
	}
	
	public boolean isTrackInMovie()
	{
		return ((flags & 0x2) == 2);
	}

	public boolean isTrackInPreview()
	{
		return ((flags & 0x4) == 4);
	}

	public boolean isTrackInPoster()
	{
		return ((flags & 0x8) == 8);
	}
}
