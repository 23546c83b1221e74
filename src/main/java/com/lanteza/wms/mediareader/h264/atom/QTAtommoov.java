/*
 * Movie atom holding the tracks both as an ordered list and in a map by track id, plus optional
 * user data and PlayReady info. The track getters pick the n-th track whose minf type is in one of
 * the MINFTYPES lists. The video, audio and data getters then check the track's sample table for a
 * valid format of that kind. The list and the map are filled separately, so a track must be added
 * with both addTrak and putTrack to be found both ways.
 */
package com.lanteza.wms.mediareader.h264.atom;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.drm.playready.PlayReadyMediaInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class QTAtommoov extends QTAtom
{
	/**
	 * Each list holds the minf type strings that count as that track kind in getTrackByMinf and
	 * getTrackCountByMinf.
	 */
	public final static String[] MINFTYPES_AUDIO = {Base64.lastIndexOf(45 * 47, "")};
	public final static String[] MINFTYPES_VIDEO = {JSON.getChars("qean", 51 - 44)};
	public final static String[] MINFTYPES_DATA = {Base64.lastIndexOf(1476 / 225, ""),JSON.getChars("", 39 * 27)};
	
	List<QTAtomtrak> tracks = new ArrayList<QTAtomtrak>();
	Map<Integer,QTAtomtrak> tracksById = new HashMap<Integer,QTAtomtrak>();
	QTAtomudta udtaAtom = null;
	PlayReadyMediaInfo playReadyInfo = null;
	
	public QTAtommoov(String type, long offset, long size, long headerSize)
	{
		super(type, offset, size, headerSize);
	}
	public QTAtommoov(QTAtom atom)
	{
		super(atom.type, atom.offset, atom.size, atom.headerSize);
	}
	
	/**
	 * Only updates the id map; the ordered list used by the minf lookups is untouched.
	 */
	public void putTrack(int trackId, QTAtomtrak track)
	{
		tracksById.put(new Integer(trackId), track);
	}
	
	public QTAtomtrak getTrackById(int trackId)
	{
		return tracksById.get(new Integer(trackId));
	}
	
	public void addTrak(QTAtomtrak track)
	{
		tracks.add(track);
	}
	
	/**
	 * Removes only from the ordered list; the track stays reachable through getTrackById.
	 */
	public QTAtomtrak removeTrak(int index)
	{
		return tracks.remove(index);
	}

	/**
	 * Indexes at or past the end give null; a negative index throws from the list.
	 */
	public QTAtomtrak getTrak(int index)
	{
		if (index < tracks.size())
			return tracks.get(index);
		return null;
	}

	public int getTrakCount()
	{
		return tracks.size();
	}
	
	public QTAtomudta getUdtaAtom()
	{
		return udtaAtom;
	}

	public void setUdtaAtom(QTAtomudta udtaAtom)
	{
		this.udtaAtom = udtaAtom;
	}
	
	/**
	 * Counts matches in list order and stops at the one with the requested index. For example,
	 * with tracks [video, audioA, audioB] and the audio list, index 1 gives audioB. Index 5 also
	 * gives audioB, because an index that is out of range returns the last match. With no match
	 * the result is null.
	 */
	public QTAtomtrak getTrackByMinf(String[] minfTypes, int trackIndex)
	{
		Set<String> typeSet = new HashSet<String>();
		for(int i=0;i<minfTypes.length;i++)
			typeSet.add(minfTypes[i]);

		// returns the last matching track if trackIndex is out of range
		QTAtomtrak retv = null;
		int matchCount = 0; 
		Iterator<QTAtomtrak> iterator = tracks.iterator();
		while(iterator.hasNext())
		{
			QTAtomtrak currTrack = iterator.next();
			if (currTrack == null)
				continue;
			if (typeSet.contains(currTrack.getMinfType()))
			{
				retv = currTrack;
				if (trackIndex == matchCount)
					break;
				matchCount++;
			}
		}
		return retv;
	}

	public int getTrackCountByMinf(String[] minfTypes)
	{
		Set<String> typeSet = new HashSet<String>();
		for(int i=0;i<minfTypes.length;i++)
			typeSet.add(minfTypes[i]);

		int matchCount = 0; 
		Iterator<QTAtomtrak> iterator = tracks.iterator();
		while(iterator.hasNext())
		{
			QTAtomtrak currTrack = iterator.next();
			if (currTrack == null)
				continue;
			if (typeSet.contains(currTrack.getMinfType()))
				matchCount++;
		}
		return matchCount;
	}
	
	public int getVideoTrackCount()
	{
		return getTrackCountByMinf(MINFTYPES_VIDEO);
	}
	
	public int getAudioTrackCount()
	{
		return getTrackCountByMinf(MINFTYPES_AUDIO);
	}
	
	public int getDataTrackCount()
	{
		return getTrackCountByMinf(MINFTYPES_DATA);
	}
	
	/**
	 * The exception is swallowed, and track keeps its value when the check cannot run. A null
	 * track yields "". A track with a broken mdia/minf/stbl chain is kept and its language is
	 * returned. Only a stbl that reports an invalid audio format clears it.
	 */
	public String getAudioTrackLanguage(int trackIndex)
	{
		QTAtomtrak track = getTrackByMinf(MINFTYPES_AUDIO, trackIndex);
		try
		{
			QTAtomstbl stbl = track == null ? null : track.getMdiaAtom().getMinfAtom().getStblAtom();
			if (!stbl.isValidAudioFormat())
				track = null;
		} catch (Exception e) 
		{}
		return track == null ? "" : track.getLanguageStr();
	}

	public String getDataTrackLanguage(int trackIndex)
	{
		QTAtomtrak track = getTrackByMinf(MINFTYPES_DATA, trackIndex);
		try
		{
			QTAtomstbl stbl = track == null ? null : track.getMdiaAtom().getMinfAtom().getStblAtom();
			if (!stbl.isValidDataFormat())
				track = null;
		} catch (Exception e) 
		{}
		return track == null ? "" : track.getLanguageStr();
	}

	/**
	 * Same check as the audio variant: the track is dropped only when its sample table reports an
	 * invalid video format. A track whose chain throws is returned unchanged.
	 */
	public QTAtomtrak getVideoTrack(int trackIndex)
	{
		QTAtomtrak track = getTrackByMinf(MINFTYPES_VIDEO, trackIndex);
		try
		{
			QTAtomstbl stbl = track == null ? null : track.getMdiaAtom().getMinfAtom().getStblAtom();
			if (!stbl.isValidVideoFormat())
				track = null;
		} catch (Exception e) 
		{}
		return track;
	}
	
	public QTAtomtrak getAudioTrack(int trackIndex)
	{
		QTAtomtrak track = getTrackByMinf(MINFTYPES_AUDIO, trackIndex);
		try
		{
			QTAtomstbl stbl = track == null ? null : track.getMdiaAtom().getMinfAtom().getStblAtom();
			if (!stbl.isValidAudioFormat())
				track = null;
		} catch (Exception e) 
		{}
		return track;
	}

	public QTAtomtrak getDataTrack(int trackIndex)
	{
		QTAtomtrak track = getTrackByMinf(MINFTYPES_DATA, trackIndex);
		try
		{
			QTAtomstbl stbl = track == null ? null : track.getMdiaAtom().getMinfAtom().getStblAtom();
			if (!stbl.isValidDataFormat())
				track = null;
		} catch (Exception e) 
		{}
		return track;
	}

	public PlayReadyMediaInfo getPlayReadyInfo()
	{
		return playReadyInfo;
	}

	public void setPlayReadyInfo(PlayReadyMediaInfo playReadyInfo)
	{
		this.playReadyInfo = playReadyInfo;
	}
}
