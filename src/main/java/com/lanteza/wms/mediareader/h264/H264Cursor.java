/*
 * Merges up to three QTMediaCursor objects, built only for non-null track atoms, into one
 * interleaved sample stream. Moves, seeks, flag changes and restores end in select, which
 * recomputes current; the sample getters read from current and fall back to 0 or -1 when no track
 * is active. Per-track flags retire a track without moving its cursor, and the position methods
 * save and restore them with the three sample numbers.
 */
package com.lanteza.wms.mediareader.h264;

import com.lanteza.wms.mediareader.h264.atom.QTAtomtrak;
import com.lanteza.wms.mediareader.h264.atom.QTMediaCursor;

/**
 * Walks the video, audio and data tracks of an MP4 file together, one sample at a time: the current sample is the
 * one of the track that comes next (by decode time, or by file location for cursorType 1); on equal times data
 * goes first, then video, then audio. Types as in FLV: 9 video, 8 audio, 0x12 data.
 */
public class H264Cursor
{
	/**
	 * FLV tag type codes that getCurrentType returns; it returns 0 when no sample is current.
	 */
	public static final int TYPE_VIDEO = 0x09;
	public static final int TYPE_AUDIO = 0x08;
	public static final int TYPE_DATA = 0x12;

	public QTAtomtrak videoTrackAtom = null;
	public QTAtomtrak audioTrackAtom = null;
	public QTAtomtrak dataTrackAtom = null;
	/**
	 * Null when the matching track atom was null, and after close; each per-track helper checks
	 * for that.
	 */
	public QTMediaCursor vCursor = null;
	public QTMediaCursor aCursor = null;
	public QTMediaCursor dCursor = null;

	/**
	 * 1 orders tracks by file location and any other value by decode time; the three-argument
	 * constructor passes 2.
	 */
	protected int cursorType = 2;
	/**
	 * Flags that keep a track out of selection whatever its cursor says; setDataAtEnd, the reset
	 * methods and setCurrentPosition change them.
	 */
	protected boolean videoAtEnd = false;
	protected boolean audioAtEnd = false;
	protected boolean dataAtEnd = false;
	/**
	 * 1 after moveNextSample and setCurrentPosition, -1 after movePrevSample; before() reverses
	 * its comparison on it.
	 */
	protected int direction = 1;
	protected QTMediaCursor current = null;

	public H264Cursor(QTAtomtrak videoTrackAtom, QTAtomtrak audioTrackAtom, QTAtomtrak dataTrackAtom)
	{
		this(videoTrackAtom, audioTrackAtom, dataTrackAtom, 2);
	}

	public H264Cursor(QTAtomtrak videoTrackAtom, QTAtomtrak audioTrackAtom, QTAtomtrak dataTrackAtom, int cursorType)
	{
		this.videoTrackAtom = videoTrackAtom;
		this.audioTrackAtom = audioTrackAtom;
		this.dataTrackAtom = dataTrackAtom;
		this.cursorType = cursorType;
		if (videoTrackAtom != null)
			vCursor = new QTMediaCursor(videoTrackAtom);
		if (audioTrackAtom != null)
			aCursor = new QTMediaCursor(audioTrackAtom);
		if (dataTrackAtom != null)
			dCursor = new QTMediaCursor(dataTrackAtom);
		// Selecting here makes the first sample current straight after construction.
		select();
	}

	/**
	 * A track competes only if its cursor exists, its flag is clear and the cursor itself is not
	 * at end.
	 */
	private boolean active(QTMediaCursor c, boolean atEnd)
	{
		return c != null && !atEnd && !c.isAtEnd();
	}

	// true when a comes before b in the play direction
	private boolean before(QTMediaCursor a, QTMediaCursor b)
	{
		if (b == null)
			return true;
		long ka = cursorType == 1 ? a.getFileLoc() : a.getTimeMillis();
		long kb = cursorType == 1 ? b.getFileLoc() : b.getTimeMillis();
		// The comparison is strict, so on a tie the track checked earlier in select stays chosen;
		// that gives data, video and audio their order.
		return direction >= 0 ? ka < kb : ka > kb;
	}

	// picks the track whose sample comes next
	protected void select()
	{
		QTMediaCursor next = null;
		// Example, forward by time: data 100 ms, video 40, audio 20; data is taken first, video
		// replaces it since 40 < 100, and audio replaces video since 20 < 40.
		if (active(dCursor, dataAtEnd))
			next = dCursor;
		if (active(vCursor, videoAtEnd) && before(vCursor, next))
			next = vCursor;
		if (active(aCursor, audioAtEnd) && before(aCursor, next))
			next = aCursor;
		current = next;
	}

	public boolean isAtEnd()
	{
		return current == null;
	}

	public int getCurrentType()
	{
		if (current == null)
			return 0;
		if (current == vCursor)
			return TYPE_VIDEO;
		if (current == aCursor)
			return TYPE_AUDIO;
		// Data is the fall-through because select only ever picks one of the three cursors.
		return TYPE_DATA;
	}

	public void moveNextSample()
	{
		direction = 1;
		// Only the current track steps; the others keep their samples and compete again in select.
		if (current != null)
			current.moveNextSample();
		select();
	}

	public void movePrevSample()
	{
		direction = -1;
		// Going back, select prefers the largest key, so another track whose unmoved sample lies
		// later may become current instead.
		if (current != null)
			current.movePrevSample();
		select();
	}

	public long getTimeMillis()
	{
		return current == null ? 0 : current.getTimeMillis();
	}

	public long getSample()
	{
		return current == null ? -1 : current.getSample();
	}

	public long getSize()
	{
		return current == null ? 0 : current.getSize();
	}

	public long getFileLoc()
	{
		return current == null ? -1 : current.getFileLoc();
	}

	public long getSampleDesc()
	{
		return current == null ? 0 : current.getSampleDesc();
	}

	public boolean isKeyFrame()
	{
		return current != null && current.isKeyFrame();
	}

	public int getCTTSMillis()
	{
		return current == null ? 0 : (int)current.getCTTSMillis();
	}

	public boolean containsVideo()
	{
		return vCursor != null && vCursor.getSampleCount() > 0;
	}

	public boolean containsAudio()
	{
		return aCursor != null && aCursor.getSampleCount() > 0;
	}

	public boolean containsData()
	{
		return dCursor != null && dCursor.getSampleCount() > 0;
	}

	public long getAudioTimescale()
	{
		return aCursor == null ? -1 : aCursor.getTimescale();
	}

	// timecodes in 100 ns units
	public long videoTimecodeToTimeSL(long timecode)
	{
		// Timecode times 10,000,000 over the track timescale: 90000 at timescale 90000 gives
		// 10,000,000, one second. The product must fit in a long, which keeps timecodes below
		// about 9.2e11.
		return vCursor == null ? -1 : (timecode * 10000000L) / vCursor.getTimescale();
	}

	public long audioTimecodeToTimeSL(long timecode)
	{
		// Same scaling with the audio timescale: 22050 at 44100 gives 5,000,000.
		return aCursor == null ? -1 : (timecode * 10000000L) / aCursor.getTimescale();
	}

	public int getVideoKeyFrameCount()
	{
		return vCursor == null ? 0 : vCursor.getKeyFrameCount();
	}

	public long getVideoKeyFrameSample(int index)
	{
		return vCursor == null ? -1 : vCursor.getKeyFrameSample(index);
	}

	public long getVideoSampleCount()
	{
		return vCursor == null ? 0 : vCursor.getSampleCount();
	}

	public long getAudioSampleCount()
	{
		return aCursor == null ? 0 : aCursor.getSampleCount();
	}

	public long getDataSampleCount()
	{
		return dCursor == null ? 0 : dCursor.getSampleCount();
	}

	public long getVideoSample()
	{
		return vCursor == null ? -1 : vCursor.getSample();
	}

	public long getAudioSample()
	{
		return aCursor == null ? -1 : aCursor.getSample();
	}

	public long getDataSample()
	{
		return dCursor == null ? -1 : dCursor.getSample();
	}

	public void setVideoSample(long sample)
	{
		if (vCursor != null)
			vCursor.moveToSample(sample);
		// Reselect, since the seek may put another track's sample first.
		select();
	}

	public void setAudioSample(long sample)
	{
		if (aCursor != null)
			aCursor.moveToSample(sample);
		select();
	}

	public void setDataSample(long sample)
	{
		if (dCursor != null)
			dCursor.moveToSample(sample);
		select();
	}

	public boolean getVideoSampleValid(long sample)
	{
		return vCursor != null && vCursor.isValidSample(sample);
	}

	public boolean getAudioSampleValid(long sample)
	{
		return aCursor != null && aCursor.isValidSample(sample);
	}

	public boolean getDataSampleValid(long sample)
	{
		return dCursor != null && dCursor.isValidSample(sample);
	}

	public void setDataAtEnd()
	{
		// Retires the data track without moving its cursor; resetDataAtEnd lets it compete again.
		dataAtEnd = true;
		select();
	}

	public boolean isAtDataEnd()
	{
		// True with no data track, the flag set, or the data cursor itself at end.
		return !active(dCursor, dataAtEnd);
	}

	public void resetVideoAtEnd()
	{
		// Clearing the flag only brings the track back if its cursor is not at its own end.
		videoAtEnd = false;
		select();
	}

	public void resetAudioAtEnd()
	{
		audioAtEnd = false;
		select();
	}

	public void resetDataAtEnd()
	{
		dataAtEnd = false;
		select();
	}

	public long videoTimeMillisToTimecode(long millis)
	{
		// These conversions delegate to the track's cursor and return -1 when that track is
		// missing.
		return vCursor == null ? -1 : vCursor.timeMillisToTimecode(millis);
	}

	public long videoTimecodeToSample(long timecode)
	{
		return vCursor == null ? -1 : vCursor.timecodeToSample(timecode);
	}

	public long videoSampleToTimecode(long sample)
	{
		return vCursor == null ? -1 : vCursor.sampleToTimecode(sample);
	}

	public long videoTimecodeToTimeMillis(long timecode)
	{
		return vCursor == null ? -1 : vCursor.timecodeToTimeMillis(timecode);
	}

	public long audioTimeMillisToTimecode(long millis)
	{
		return aCursor == null ? -1 : aCursor.timeMillisToTimecode(millis);
	}

	public long audioTimecodeToSample(long timecode)
	{
		return aCursor == null ? -1 : aCursor.timecodeToSample(timecode);
	}

	public long audioSampleToTimecode(long sample)
	{
		return aCursor == null ? -1 : aCursor.sampleToTimecode(sample);
	}

	public long audioTimecodeToTimeMillis(long timecode)
	{
		return aCursor == null ? -1 : aCursor.timecodeToTimeMillis(timecode);
	}

	public long dataTimeMillisToTimecode(long millis)
	{
		return dCursor == null ? -1 : dCursor.timeMillisToTimecode(millis);
	}

	public long dataTimecodeToSample(long timecode)
	{
		return dCursor == null ? -1 : dCursor.timecodeToSample(timecode);
	}

	public long dataSampleToTimecode(long sample)
	{
		return dCursor == null ? -1 : dCursor.sampleToTimecode(sample);
	}

	public long dataTimecodeToTimeMillis(long timecode)
	{
		return dCursor == null ? -1 : dCursor.timecodeToTimeMillis(timecode);
	}

	// the video key frame at or before (mode 1), at or after (mode 2) or nearest to (mode 3) the sample
	public long videoFindKeySample(long sample, int mode)
	{
		return vCursor == null ? -1 : vCursor.findKeySample(sample, mode);
	}

	public long videoGetTotalTrackSize()
	{
		return vCursor == null ? 0 : vCursor.getTotalTrackSize();
	}

	public long audioGetTotalTrackSize()
	{
		return aCursor == null ? 0 : aCursor.getTotalTrackSize();
	}

	public H264CursorPosition getCurrentPosition()
	{
		// Saves sample numbers (-1 for a missing track) and the flags, not direction or current;
		// select rebuilds current on restore.
		H264CursorPosition position = new H264CursorPosition();
		position.videoSample = getVideoSample();
		position.audioSample = getAudioSample();
		position.dataSample = getDataSample();
		position.videoAtEnd = videoAtEnd;
		position.audioAtEnd = audioAtEnd;
		position.dataAtEnd = dataAtEnd;
		return position;
	}

	public void setCurrentPosition(H264CursorPosition position)
	{
		if (position == null)
			return;
		videoAtEnd = position.videoAtEnd;
		audioAtEnd = position.audioAtEnd;
		dataAtEnd = position.dataAtEnd;
		if (vCursor != null)
			vCursor.moveToSample(position.videoSample);
		if (aCursor != null)
			aCursor.moveToSample(position.audioSample);
		if (dCursor != null)
			dCursor.moveToSample(position.dataSample);
		// Restoring always resumes forward, whatever direction was in use when the position was
		// saved.
		direction = 1;
		select();
	}

	public void close()
	{
		// Only drops references; afterwards isAtEnd is true and per-track calls answer as for
		// missing tracks.
		current = null;
		vCursor = null;
		aCursor = null;
		dCursor = null;
	}
}
