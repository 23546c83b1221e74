/*
 * Holds the shared state of one MP4 write: the track list, a stack of open atom start offsets, the
 * movie timescale and creation time, and brand values. When appending, it also holds offsets and
 * atoms taken from the existing file. Tracks are made on first request by type. getDuration and
 * getNextTrackId are derived from the tracks' durations and sample counts. flush closes each
 * track's tables, so durations read after it include each track's last sample.
 */
package com.lanteza.wms.mediawriter.h264.util;

import com.lanteza.wms.mediareader.h264.atom.QTAtom;

import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * State of one MP4 file being written: its tracks, the open atom starts, the movie timescale and,
 * when appending, what was read from the existing file.
 */
public class QTWriterContext
{
	// seconds between 1904-01-01 (MP4 time) and 1970-01-01
	public static final long MP4TIMEOFFSET = 2082844800L;

	private String outPath = null;
	private RandomAccessFile tmpOut = null;
	private List<QTWriterContextTrack> tracks = new ArrayList<QTWriterContextTrack>();
	/**
	 * Start offsets of atoms still open, last in first out: each pushed start is popped by the
	 * matching close, innermost first, and popping an empty stack throws NoSuchElementException.
	 */
	private LinkedList<Long> startLocs = new LinkedList<Long>();
	private byte[] workBuffer = new byte[16];
	/**
	 * Creation time in seconds since 1904, fixed when the context is made.
	 */
	private long time = System.currentTimeMillis() / 1000 + MP4TIMEOFFSET;
	private long timescale = 1000;
	private int highestAtomVersion = 0;
	private long mdatLocation = -1;

	private String majorBrand = "isom";
	private int majorBrandVersion = 512;
	private String[] compatibleBrands = {"isom", "iso2", "avc1", "mp41"};

	// append variables
	private boolean isAppend = false;
	private long appendDuration = 0;
	private long mdatAppendOffset = -1;
	private long moovAppendOffset = -1;
	private QTAtom mdatAppendAtom = null;
	private QTWriterTmpItem moovAtomTmpItem = null;

	public String getOutPath()
	{
		return outPath;
	}

	public void setOutPath(String outPath)
	{
		this.outPath = outPath;
	}

	public RandomAccessFile getTmpOut()
	{
		return tmpOut;
	}

	public void setTmpOut(RandomAccessFile tmpOut)
	{
		this.tmpOut = tmpOut;
	}

	public byte[] getWorkBuffer()
	{
		return workBuffer;
	}

	public String getMajorBrand()
	{
		return majorBrand;
	}

	public int getMajorBrandVersion()
	{
		return majorBrandVersion;
	}

	public String[] getCompatibleBrands()
	{
		return compatibleBrands;
	}

	public void pushStartLoc(long loc)
	{
		startLocs.push(loc);
	}

	public long popStartLoc()
	{
		return startLocs.pop();
	}

	public long getTime()
	{
		return time;
	}

	public long getTimescale()
	{
		return timescale;
	}

	public void setTimescale(long timescale)
	{
		this.timescale = timescale;
	}

	// movie duration in the movie timescale: the longest track
	public long getDuration()
	{
		// Example with movie timescale 1000: a video track of 180000 units at 90000 gives 2000,
		// and an audio track of 88200 at 44100 also gives 2000. The result is 2000, or
		// appendDuration if that is larger when appending.
		long duration = isAppend ? appendDuration : 0;
		for (QTWriterContextTrack track : tracks)
			duration = Math.max(duration, track.getDuration(timescale));
		return duration;
	}

	public int getNextTrackId()
	{
		// Counts one id per track that has samples, starting at 1: with video holding 10 samples
		// and an empty audio track, the result is 2.
		int trackId = 1;
		for (QTWriterContextTrack track : tracks)
		{
			if (track.getTotalSampleCount() > 0)
				trackId++;
		}
		return trackId;
	}

	public void updateHighestAtomVersion(int version)
	{
		if (version > highestAtomVersion)
			highestAtomVersion = version;
	}

	public int getHighestAtomVersion()
	{
		return highestAtomVersion;
	}

	public void setMdatLocation(long mdatLocation)
	{
		this.mdatLocation = mdatLocation;
	}

	public long getMdatLocation()
	{
		return mdatLocation;
	}

	public List<QTWriterContextTrack> getTracks()
	{
		return tracks;
	}

	public void addTrack(QTWriterContextTrack track)
	{
		tracks.add(track);
	}

	/**
	 * Returns the first track of the type, creating and adding one when none exists, so the first
	 * call for a type adds a track to the list.
	 */
	private QTWriterContextTrack getTrack(int trackType)
	{
		for (QTWriterContextTrack track : tracks)
		{
			if (track.getTrackType() == trackType)
				return track;
		}
		QTWriterContextTrack track = new QTWriterContextTrack(this, trackType);
		addTrack(track);
		return track;
	}

	public QTWriterContextTrack getVideoTrack()
	{
		return getTrack(0);
	}

	public QTWriterContextTrack getAudioTrack()
	{
		return getTrack(1);
	}

	public QTWriterContextTrack getDataTrack()
	{
		return getTrack(2);
	}

	// finishes the sample tables of every track (the samples themselves are written as they come)
	public void flush(RandomAccessFile file)
	{
		for (QTWriterContextTrack track : tracks)
			track.flush();
	}

	public boolean isAppend()
	{
		return isAppend;
	}

	public void setIsAppend(boolean isAppend)
	{
		this.isAppend = isAppend;
	}

	public long getAppendDuration()
	{
		return appendDuration;
	}

	public void setAppendDuration(long appendDuration)
	{
		this.appendDuration = appendDuration;
	}

	public long getAppendDurationMillis()
	{
		// Converts the appended duration from the movie timescale to milliseconds: 1200 units at
		// 600 give 2000, and a timescale of 0 or less gives 0.
		return timescale > 0 ? appendDuration * 1000 / timescale : 0;
	}

	public void setMdatAppendOffset(long mdatAppendOffset)
	{
		this.mdatAppendOffset = mdatAppendOffset;
	}

	public void setMoovAppendOffset(long moovAppendOffset)
	{
		this.moovAppendOffset = moovAppendOffset;
	}

	public boolean isMoovAboveMDat()
	{
		// False while either offset is still unset (-1).
		return moovAppendOffset >= 0 && mdatAppendOffset >= 0 && moovAppendOffset < mdatAppendOffset;
	}

	public QTAtom getMdatAppendAtom()
	{
		return mdatAppendAtom;
	}

	public void setMdatAppendAtom(QTAtom mdatAppendAtom)
	{
		this.mdatAppendAtom = mdatAppendAtom;
	}

	public QTWriterTmpItem getMoovAtomTmpItem()
	{
		return moovAtomTmpItem;
	}

	public void setMoovAtomTmpItem(QTWriterTmpItem moovAtomTmpItem)
	{
		this.moovAtomTmpItem = moovAtomTmpItem;
	}
}
